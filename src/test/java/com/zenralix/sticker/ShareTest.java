/*
 * Drives sticker sharing under Robolectric using a real image file. setUp writes the file from the
 * share_sticker raw resource to the cache path ShareDispatcher computes for the sticker. Each case
 * fakes the receiving apps in the shadow package manager and starts a share. It then polls, idling
 * the main looper and sleeping briefly, until the expected activity, service, dialog or toast
 * shows up, because loaders and the copy service run on real threads. Results are read from the
 * intents Robolectric records, on the application or on the activity that started them, and from
 * files on disk.
 */
package com.zenralix.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.service.CopyFileService;
import com.zenralix.sticker.thirdparty.share.wechat.WXEntryActivity;
import com.zenralix.sticker.ui.share.shareapp.ShareAppActivity;
import com.zenralix.sticker.ui.share.shareemoji.ShareEmojiActivity;
import com.zenralix.sticker.ui.share.shareemoji.sharedelegate.ShareDelegateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Jobs 6-9: a sticker shared to an app, to WeChat through its SDK, to an absent QQ, saved, and
 * WeChat's answer shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Application app;
    private EmoticonInfo sticker;
    /**
     * The cached image each share should point to; its length is the reference for files that are
     * copied or saved.
     */
    private File stickerFile;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        sticker = new EmoticonInfo();
        sticker.setRelUrl("http://stickers.test/theme7/cat.png");
        sticker.setEmotionId("11");
        sticker.setThemeId("7");
        sticker.setTopicId("3");
        // The sticker as Glide's disk cache holds it after the image was shown.
        stickerFile = new File(ShareDispatcher.getCacheFilePath(sticker, app));
        stickerFile.getParentFile().mkdirs();
        // Copies the raw resource in 4096-byte chunks; read returns -1 at the end of the stream,
        // which stops the loop.
        InputStream in = app.getResources().openRawResource(R.drawable.share_sticker);
        FileOutputStream out = new FileOutputStream(stickerFile);
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }

    private void installSharingApp(String packageName, String activity, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Runs the share straight to one app (job 7) up to the screen that ShareDispatcher starts. */
    private Activity startShare(ComponentName target) {
        ShareDispatcher.startShare(target, sticker, true);
        // ShareDispatcher records a ShareDelegateActivity start; the delegate is built from that
        // intent and set up, and it carries the share on.
        Intent delegate = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareDelegateActivity.class.getName(), delegate.getComponent().getClassName());
        return Robolectric.buildActivity(ShareDelegateActivity.class, delegate).setup().get();
    }

    /** Lets the loaders' background threads finish and their results reach the main thread. */
    private Intent awaitStarted(Activity activity) {
        // Polls for up to 30 s: idle the looper, look for a recorded start, then sleep 10 ms. With
        // activity null it reads the application's record, for starts made from the application
        // context; otherwise it reads that activity's record.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = activity == null ? shadowOf(app).getNextStartedActivity()
                    : shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            pause();
        }
        throw new AssertionError("nothing was started");
    }

    /** The loaders and the copy service work on real background threads. */
    private static void pause() {
        try {
            // A short real sleep that lets background threads run; an interrupt is turned into a
            // failure.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sharesStickerFileToRegisteredApp() {
        installSharingApp("com.example.chat", "com.example.chat.SendActivity", null);

        Activity delegate = startShare(new ComponentName("com.example.chat", "com.example.chat.SendActivity"));

        Intent shared = awaitStarted(delegate);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(new ComponentName("com.example.chat", "com.example.chat.SendActivity"), shared.getComponent());
        // The stream is a file uri pointing straight at the cache file written in setUp.
        assertEquals(Uri.fromFile(stickerFile), shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharesStickerToWeChatThroughItsSdk() {
        Bundle metaData = new Bundle();
        // The package carries the open SDK version meta-data that the WeChat SDK reads from the
        // installed app.
        metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        installSharingApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", metaData);

        startShare(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));

        // The SDK hands its request to WeChat from the application context.
        Intent request = awaitStarted(null);
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // Rebuilds the SDK request from the intent extras: a chat-session image message whose
        // transaction id starts with img and whose image path is the cache file.
        SendMessageToWX.Req req = new SendMessageToWX.Req(request.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(req.transaction.startsWith("img"));
        assertEquals(stickerFile.getPath(),
                ((com.tencent.mm.opensdk.modelmsg.WXImageObject) req.message.mediaObject).imagePath);
    }

    @Test
    public void sharesThemeWhoseCoverUrlHasNoExtension() {
        // The theme screen's share of its cover, which Glide holds under the cover's url.
        String cover = "http://stickers.test/theme7/cover";
        long size = stickerFile.length();
        // Moves the cached image to the path computed for the extension-less cover url, so that
        // path holds the only copy; size is kept for the comparison at the end.
        assertTrue(stickerFile.renameTo(new File(ShareDispatcher.getCacheFilePathForUrl(cover, app))));
        StickerFileManager.initDirectories(app); // as home does at the app's start
        Activity theme = Robolectric.buildActivity(Activity.class).setup().get();
        // A ResolveInfo for the chat app, built by hand and handed straight to ShareHelper, so
        // nothing needs installing.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.SendActivity";

        // share must return 0 and start the target from the theme activity.
        assertEquals(0, ShareHelper.share(theme, chat, true, "Hello Rabbit", "A rabbit says hi", cover, "http://stickers.test/7"));

        Intent shared = shadowOf(theme).getNextStartedActivity();
        // The text sent is the description and the link joined by one space.
        assertEquals("A rabbit says hi http://stickers.test/7", shared.getStringExtra(Intent.EXTRA_TEXT));
        File sent = new File(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attached file has the cover's byte count, so the cover url without an extension
        // still led to the cached image.
        assertEquals(size, sent.length());
    }

    @Test
    public void shareToAbsentQqFallsBackToThePicker() {
        // Nothing is installed under com.tencent.mobileqq, so the share falls back to the picker
        // with the sticker still offered.
        startShare(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));

        Intent picker = awaitStarted(null);
        assertEquals(ShareEmojiActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<?> offered = (ArrayList<?>) picker.getSerializableExtra("emoticon_json_list");
        assertEquals("11", ((EmoticonInfo) offered.get(0)).getEmotionId());
    }

    /** Opens the share screen (job 6) on the sticker and waits for its targets. */
    private GridView openShareScreen() {
        // Opens the share screen with one sticker and source id source_id_drag, then polls the
        // latest dialog's grid until its adapter holds at least two targets or 30 s pass.
        ArrayList<EmoticonInfo> stickers = new ArrayList<>();
        stickers.add(sticker);
        Intent intent = new Intent(app, ShareEmojiActivity.class)
                .putExtra("emoticon_json_list", stickers)
                .putExtra("source_id", "source_id_drag");
        Robolectric.buildActivity(ShareEmojiActivity.class, intent).setup();
        GridView grid = null;
        for (long end = System.currentTimeMillis() + 30000; (grid == null || grid.getAdapter() == null || grid.getAdapter().getCount() < 2) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
            pause();
        }
        assertNotNull(grid.getAdapter());
        return grid;
    }

    @Test
    public void savesStickerAndSaysWhere() {
        GridView grid = openShareScreen();
        // Save is always the last target.
        int save = grid.getAdapter().getCount() - 1;
        // The listener is called directly with the position; the clicked view is passed as null.
        grid.getOnItemClickListener().onItemClick(grid, null, save, save);

        // Saving starts CopyFileService; the service is built from that intent and run with
        // startCommand, using flags 0 and start id 1.
        Intent copy = shadowOf(app).getNextStartedService();
        assertEquals(CopyFileService.class.getName(), copy.getComponent().getClassName());
        Robolectric.buildService(CopyFileService.class, copy).create().startCommand(0, 1);
        File saved = new File(StickerFileManager.getSaveDir(app));
        // The copy runs on a real thread, and its toast marks that it has finished.
        for (long end = System.currentTimeMillis() + 30000; ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; ) {
            pause();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.save_Toast, StickerFileManager.getSaveDir(app)),
                ShadowToast.getTextOfLatestToast());
        // Exactly one file lands in the save directory, with the same length as the cached
        // sticker.
        String[] names = saved.list();
        assertNotNull(names);
        assertEquals(1, names.length);
        assertEquals(stickerFile.length(), new File(saved, names[0]).length());
    }

    @Test
    public void secondFavouriteClickTakesTheStickerBack() {
        GridView grid = openShareScreen();
        // Favourite comes just before save.
        int favourite = grid.getAdapter().getCount() - 2;
        grid.getOnItemClickListener().onItemClick(grid, null, favourite, favourite);
        // Two clicks queue two service starts, read back in order: database_favorite_type 0 and
        // then 1. The -1 default means the extra is missing.
        grid.getOnItemClickListener().onItemClick(grid, null, favourite, favourite);

        assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("database_favorite_type", -1));
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("database_favorite_type", -1));
    }

    @Test
    public void sharesThisAppToAChosenApp() {
        installSharingApp("com.example.chat", "com.example.chat.SendActivity", null);
        // The app's own sticker image goes to Pictures first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShareAppActivity screen = Robolectric.buildActivity(ShareAppActivity.class, new Intent()).setup().get();

        RecyclerView apps = null;
        // Waits until the dialog's share_list lays out at least one row; com.example.chat, the one
        // app registered here, is expected at row 0.
        for (long end = System.currentTimeMillis() + 30000; (apps == null || apps.getChildCount() == 0) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            apps = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.share_list);
            pause();
        }
        apps.getChildAt(0).performClick();

        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.chat", "com.example.chat.SendActivity"), shared.getComponent());
        File sticker = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sticker.png");
        assertEquals(Uri.fromFile(sticker), shared.getParcelableExtra(Intent.EXTRA_STREAM));
        // sticker.png was written to Pictures with some content, and the screen closes after
        // sharing.
        assertTrue(sticker.length() > 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void weChatEntryShowsTheAnswerItIsHanded() {
        // WeChat answers through the SDK's own channel, from its own package.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        // An ERR_AUTH_DENIED response is packed into the SDK's argument bundle along with the
        // token key, addressed to this app's wxapi.WXEntryActivity.
        SendMessageToWX.Resp denied = new SendMessageToWX.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
        args.bundle = new Bundle();
        denied.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(weChat, args);
        // send records the start on the application, and WXEntryActivity is then built from that
        // intent.
        Intent answer = shadowOf(app).getNextStartedActivity();

        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();

        // The denied code must be shown as the wechat_share_denied text in a toast.
        assertEquals(app.getString(R.string.wechat_share_denied), ShadowToast.getTextOfLatestToast());
    }
}
