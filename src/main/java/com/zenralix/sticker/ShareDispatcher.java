/*
 * Static helpers for sharing a sticker with other apps. They find or write the sticker images in
 * the public Pictures directory and query which activities can take a share intent, filtered
 * through the plugin manager's first user id. They also trim those lists for two specific
 * packages, adjust the intent for specific target activities, and launch the share through an
 * in-app activity, a delegate activity or MiddlewareActivity. Several helpers reach the app
 * through DAApp.getInstance(). queryActivities waits for the app's initialization before it uses
 * PluginServiceClient.
 */
package com.zenralix.sticker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.IOUtils;
import com.zenralix.multidroid.service.PluginManager;
import com.zenralix.multidroid.service.PluginServiceClient;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.ui.MiddlewareActivity;
import com.zenralix.sticker.ui.share.shareemoji.ShareEmojiActivity;
import com.zenralix.sticker.ui.share.shareemoji.sharedelegate.ShareDelegateActivity;
import com.zenralix.sticker.utility.HashUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareDispatcher {

    /**
     * Returns Pictures/sticker_thumb.png only if external storage is mounted and the file already
     * exists, otherwise null. It never creates the file; saveImageToPictures does that.
     */
    public static File getThumbFile() {
        File file = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File picturesDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            boolean exists = false;
            // exists() can throw, for example a SecurityException, and any exception here counts
            // as a missing directory.
            try {
                exists = picturesDir.exists();
            } catch (Exception e) {
            }


            if (exists) {
                File thumbFile = new File(picturesDir, "sticker_thumb.png");
                if(thumbFile.exists()) {
                    file = thumbFile;
                }
            }
        }
        return file;
    }

    /**
     * Same lookup as getThumbFile, for sticker.png.
     */
    public static File getStickerFile() {
        File file = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File picturesDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            boolean exists = false;
            try {
                exists = picturesDir.exists();
            } catch (Exception e) {
            }


            if (exists) {
                File stickerFile = new File(picturesDir, "sticker.png");
                if (stickerFile.exists()) {
                    file = stickerFile;
                }
            }
        }
        return file;
    }

    /**
     * For the timeline activity, the text extra is also copied into the Kdescription extra. For
     * the image activity, the text extra is removed. Any other target leaves the intent unchanged.
     */
    public static void adjustIntentForTarget(Intent shareIntent, ResolveInfo target) {
        if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(target.activityInfo.name)) {
            shareIntent.putExtra("Kdescription", shareIntent.getStringExtra(Intent.EXTRA_TEXT));
        } else if ("com.tencent.mm.ui.tools.ShareImgUI".equals(target.activityInfo.name)) {
            shareIntent.removeExtra(Intent.EXTRA_TEXT);
        }
    }

    /**
     * Acts only when three things hold: IntentChecker rejects the intent, it carries EXTRA_STREAM,
     * and its lower-cased MIME type starts with one of ShareConfig's prefixes. A file: stream path
     * is passed through IOUtils.nativeRedirectMediaPath and written back as a new file Uri.
     * content: Uris and a null redirected path leave the extra unchanged.
     */
    public static void fixStreamUri(Intent shareIntent) {
        if (!IntentChecker.isSupportedIntent(shareIntent)) {
            if (shareIntent.hasExtra(Intent.EXTRA_STREAM)) {
                boolean isMimeSupported = false;
                for (String mimePrefix : ShareConfig.getShareSet()) {
                    if (shareIntent.getType().toLowerCase().startsWith(mimePrefix)) {
                        isMimeSupported = true;
                        break;
                    }
                }
                if (isMimeSupported) {
                    Uri uri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if(uri != null) {
                        String scheme = uri.getScheme();
                        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                            String path = uri.getPath();
                            if (path != null) {
                                path = IOUtils.nativeRedirectMediaPath(path, true);
                                if (path != null) {
                                    File file = new File(path);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Changes the given list in place and returns that same list. When packageName is this
     * package, every entry of that package except its JumpActivity entry is removed, and entries
     * of other packages stay.
     */
    public static List<ResolveInfo> filterQqResolves(final String packageName, List<ResolveInfo> resolveInfos) {
        if ("com.tencent.mobileqq".equals(packageName)) {
            for (Iterator<ResolveInfo> iterator = resolveInfos.iterator(); iterator.hasNext(); ) {
                ResolveInfo ri = iterator.next();
                if ("com.tencent.mobileqq".equals(ri.activityInfo.packageName) &&
                        !"com.tencent.mobileqq.activity.JumpActivity".equals(ri.activityInfo.name)
                        ) {
                    iterator.remove();
                }
            }
        }

        return resolveInfos;
    }


    /**
     * Same trimming as filterQqResolves, plus a second package for which only its ShareImgUI entry
     * is kept. For example, a list holding that package's ShareImgUI and ShareToTimeLineUI entries
     * ends with only ShareImgUI.
     */
    public static List<ResolveInfo> filterResolves(final String packageName, List<ResolveInfo> resolveInfos) {
        if ("com.tencent.mobileqq".equals(packageName)) {
            for (Iterator<ResolveInfo> iterator = resolveInfos.iterator(); iterator.hasNext(); ) {
                ResolveInfo ri = iterator.next();
                if ("com.tencent.mobileqq".equals(ri.activityInfo.packageName) &&
                        !"com.tencent.mobileqq.activity.JumpActivity".equals(ri.activityInfo.name)
                        ) {
                    iterator.remove();
                }
            }
        }
        if ("com.tencent.mm".equals(packageName)) {
            for (Iterator<ResolveInfo> iterator = resolveInfos.iterator(); iterator.hasNext(); ) {
                ResolveInfo ri = iterator.next();
                if ("com.tencent.mm".equals(ri.activityInfo.packageName) &&
                        !"com.tencent.mm.ui.tools.ShareImgUI".equals(ri.activityInfo.name)
                        ) {
                    iterator.remove();
                }
            }
        }
        return resolveInfos;
    }

    /**
     * Queries with a copy whose component and package are cleared, so the caller's intent is not
     * modified. If PluginServiceClient is not ready yet, this call blocks on DAApp.waitForInit and
     * creates the client before querying.
     */
    public static List<ResolveInfo> queryActivities(PackageManager packageManager,
                                                    Intent shareIntent, String targetPkg) {
        Intent queryIntent = new Intent(shareIntent);
        queryIntent.setComponent(null);
        queryIntent.setPackage(null);

        if (!PluginServiceClient.isInitialized()) {
            DAApp.getInstance().waitForInit();
            PluginServiceClient.getInstance(DAApp.getInstance());
        }
        return queryActivitiesInternal(packageManager, queryIntent, targetPkg);
    }

    /**
     * Returns null when the plugin manager reports no user ids or the query throws. Without
     * targetPkg, it queries every matching activity and keeps one only if its package is not a key
     * of ShareConfig.getShareCounts() and is enabled for the first user id. With targetPkg, it
     * queries only that package, and only if the package is enabled for the first user id;
     * otherwise it returns null.
     */
    private static List<ResolveInfo> queryActivitiesInternal(PackageManager packageManager,
                                                             Intent shareIntent, String targetPkg) {
        List<ResolveInfo> result = null;
        PluginManager pluginManager =
                PluginServiceClient.getInstance(DAApp.getInstance()).getPackageHandler();
        int[] userIds = pluginManager.getUserIds();
        if (userIds != null && userIds.length > 0) {
            if (TextUtils.isEmpty(targetPkg)) {
                try {
                    // Any Throwable from the query is swallowed and leaves result null.
                    result = packageManager.queryIntentActivities(shareIntent, 0);
                } catch (Throwable throwable) {
                }
                if (result != null) {
                    for (Iterator<ResolveInfo> iterator = result.iterator();iterator.hasNext();) {
                        ResolveInfo ri = iterator.next();
                        // Removal is the default. An entry reaches continue, and is kept, only
                        // when both conditions hold.
                        if (!ShareConfig.getShareCounts().containsKey(ri.activityInfo.packageName)) {
                            if (pluginManager.isPluginEnabled(userIds[0], ri.activityInfo.packageName)) {
                                continue;
                            }
                        }
                        iterator.remove();
                    }
                }
            } else {
                if (pluginManager.isPluginEnabled(userIds[0], targetPkg)) {
                    shareIntent.setPackage(targetPkg);
                    try {
                        result = packageManager.queryIntentActivities(shareIntent, 0);
                    } catch (Throwable throwable) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Cache path: the sticker directory, then image_manager_disk_cache, then HashUtils.hashKey of
     * the relative URL with the suffix ".0".
     */
    public static String getCacheFilePath(EmoticonInfo emoticonInfo, Context context) {
        String cacheDir = StickerFileManager.getStickerDir(context);
        File dir = new File(cacheDir);
        dir = new File(dir, "image_manager_disk_cache");
        String fileName =
                HashUtils.hashKey(emoticonInfo.getRelUrl()) + ".0";
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * Same layout as getCacheFilePath, keyed by a raw url instead of an emoticon.
     */
    static String getCacheFilePathForUrl(String url, Context context) {
        String cacheDir = StickerFileManager.getStickerDir(context);
        File dir = new File(cacheDir);
        dir = new File(dir, "image_manager_disk_cache");
        String fileName = HashUtils.hashKey(url) + ".0";
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * A null emoticon does nothing. A null component, or one whose class name starts with this
     * app's package name, opens ShareEmojiActivity. Any other component goes through
     * ShareDelegateActivity, which also gets the originImage flag.
     */
    public static void startShare(ComponentName component, EmoticonInfo selectedEmoticonInfo, boolean originImage) {
        if (selectedEmoticonInfo != null) {
            ArrayList<EmoticonInfo> shareEmoticonsInfo = new ArrayList<>();
            shareEmoticonsInfo.add(selectedEmoticonInfo);
            if ((component == null)
                || component.getClassName().startsWith(DAApp.getInstance().getPackageName())) {
                startShareEmojiActivity(shareEmoticonsInfo);
            } else {
                startShareDelegateActivity(shareEmoticonsInfo, component, originImage);
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context, not from an Activity.
     */
    private static void startShareEmojiActivity(ArrayList<EmoticonInfo> shareEmoticonsInfo) {
        Intent intent = new Intent();
        intent.setClass(DAApp.getInstance(), ShareEmojiActivity.class);
        intent.putExtra("display_position", 0);
        intent.putExtra("emoticon_json_list", shareEmoticonsInfo);
        intent.putExtra("source_id", "source_id_drag");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DAApp.getInstance().startActivity(intent);
    }

    private static void startShareDelegateActivity(ArrayList<EmoticonInfo> shareEmoticonsInfo,
                                                   ComponentName component, boolean originImage) {
        Intent intent = new Intent();
        intent.setClass(DAApp.getInstance(), ShareDelegateActivity.class);
        intent.putExtra("emoticon_json_list", shareEmoticonsInfo);
        intent.putExtra("component", component);
        intent.putExtra("is_original", originImage);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DAApp.getInstance().startActivity(intent);
    }

    /**
     * Returns false and launches nothing when the plugin manager has no user ids. Otherwise it
     * adds CLEAR_TOP to the caller's shareIntent, launches through MiddlewareActivity as the first
     * user id, and returns true.
     */
    public static boolean startMiddlewareShare(Activity context, Intent shareIntent,
                                           ResolveInfo resolveInfo) {
        int activeUserId = -1;
        PluginManager pluginManager =
                PluginServiceClient.getInstance(DAApp.getInstance()).getPackageHandler();
        int[] userIds = pluginManager.getUserIds();
        if (userIds != null && userIds.length > 0) {
            activeUserId = userIds[0];
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            MiddlewareActivity.launchFromResolve(context, activeUserId, shareIntent, resolveInfo,
                    "share");
            return true;
        }
        return false;
    }

    /**
     * Writes a bundled drawable to Pictures/fileName as a PNG at quality 100. It first creates the
     * directory if needed and deletes any old file. Returns null if storage is not mounted, the
     * directory cannot be made, decoding fails, the file cannot be opened, memory runs out, or
     * compress returns false.
     */
    public static File saveImageToPictures(Context context, String fileName) {
        File file = null;
        FileOutputStream os = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            final File picturesDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            boolean exists = false;
            try {
                exists = picturesDir.exists();
                // mkdir creates only the last directory level, so a missing parent leaves exists
                // false.
                if (!exists) {
                    exists = picturesDir.mkdir();
                }
            } catch (Exception e) {
            }


            if (!exists) {
                return file;
            }

            file = new File(picturesDir, fileName);
            if (file.exists()) {
                file.delete();
            }

            try {
                Bitmap bitmap = null;
                // Only the exact name sticker_thumb.png picks the thumbnail drawable; any other
                // name gets the full sticker drawable.
                if ("sticker_thumb.png".equals(fileName)) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_sticker_thumb);
                } else {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_sticker);
                }

                if (bitmap == null) {
                    return null;
                }
                os = new FileOutputStream(file);
                boolean ret = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                if (!ret) {
                    file = null;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return file;
    }

    /**
     * Returns the activity the system would pick for shareIntent, or null when none matches or the
     * call throws.
     */
    public static ResolveInfo resolveActivity(PackageManager packageManager, Intent shareIntent) {
        ResolveInfo target = null;
        try {
            target = packageManager.resolveActivity(shareIntent, 0);
        } catch (Exception throwable) {
            throwable.printStackTrace();
        }
        return target;
    }

    /**
     * Returns the first queried activity whose package equals shareIntent.getPackage(), or null
     * when none matches or an exception is thrown.
     */
    public static ResolveInfo findResolveInfoForPackage(PackageManager packageManager, Intent shareIntent) {
        List<ResolveInfo> infos;
        try {
            infos = packageManager.queryIntentActivities(shareIntent, 0);
            for (ResolveInfo ri : infos) {
                if (shareIntent.getPackage().equals(ri.activityInfo.packageName)) {
                    return ri;
                }
            }
        } catch (Exception throwable) {
            throwable.printStackTrace();
        }
        return null;
    }


    /**
     * For the two named share activities, this uses a local copy of emoticonPath, found in
     * ShareCache or else fetched through getOrDownload, but only if that copy exists on disk. For
     * any other activity, or when the copy is missing, the given file is returned unchanged.
     */
    public static File resolveSharedFile(File file, String emoticonPath, String activityName) {
        if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(activityName) ||
                "com.tencent.mm.ui.tools.ShareImgUI".equals(activityName)) {
            String localFile = ShareCache.getInstance().findCachedFile(emoticonPath);
            if (localFile == null) {
                localFile = ShareCache.getInstance().getOrDownload(emoticonPath);
            }

            File tmpFile = new File(localFile);
            if(tmpFile.exists()) {
                file = tmpFile;
            }
        }

        return file;
    }
}
