/*
 * Shares one item through the app chosen by a ResolveInfo. share first turns the image URL into a
 * local file through ShareCache. createHandler then picks a ShareTaskFactory from the target
 * package and the isOriginalPackage flag. The factory builds a ShareTask, and the result of its
 * execute is returned.
 */
package com.zenralix.sticker;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

public class ShareHelper {
    private static ShareHelper instance;

    // returns -2 when no handler fits, -1 when no task was created, else the task's result
    public static int share(Activity activity, ResolveInfo resolveInfo, boolean isOriginalPackage, String title, String content, String imageUrl, String targetUrl) {
        String cachedPath = ShareCache.getInstance().findCachedFile(imageUrl);

        if (cachedPath == null) {
            cachedPath = ShareCache.getInstance().getOrDownload(imageUrl);
        }

        // If neither the lookup nor the download yields a path, the remote URL itself is passed on
        // as the path.
        if (cachedPath == null) {
            cachedPath = imageUrl;
        }

        ShareTaskFactory shareTaskFactory = getInstance().createHandler(resolveInfo, isOriginalPackage);
        if (shareTaskFactory == null)
            return -2;
        ShareTask shareTask = shareTaskFactory.createTask(activity, resolveInfo, cachedPath, title, content, targetUrl);
        if (shareTask == null)
            return -1;
        return shareTask.execute();
    }

    private ShareHelper() {

    }

    private static ShareHelper getInstance() {
        if (instance == null)
            instance = new ShareHelper();
        return instance;
    }

    private ShareTaskFactory createHandler(ResolveInfo info, boolean isOriginalPackage) {
        // A ResolveInfo without activityInfo gives no factory, so share returns -2.
        if (info.activityInfo == null) {
            return null;
        }
        // The key decides the factory: without the original flag every target uses the intent
        // path, while in original mode the three named packages get their own factories and any
        // other package is launched directly; for example, com.qzone gives
        // SecondarySocialShareFactory when isOriginalPackage is true but ShareIntentFactory when
        // it is false.
        String pkg = "generic_original_package";
        if (!isOriginalPackage)
            pkg = "dual_package";
        else if (TextUtils.equals(info.activityInfo.packageName, "com.tencent.mobileqq") ||
                TextUtils.equals(info.activityInfo.packageName, "com.tencent.mm") ||
                TextUtils.equals(info.activityInfo.packageName, "com.qzone")) {
            pkg = info.activityInfo.packageName;
        }
        switch (pkg) {
            case "com.tencent.mm":
                return new WeChatShareTask.WeChatShareFactory();
            case "dual_package":
                return new ShareIntentTask.ShareIntentFactory();
            case "com.tencent.mobileqq":
                return new SocialTextShareTask.SocialTextShareFactory();
            case "com.qzone":
                return new SecondarySocialShareTask.SecondarySocialShareFactory();
            case "generic_original_package":
                return new ActivityShareTask.ActivityShareFactory();
            default:
                return null;
        }
    }
}
