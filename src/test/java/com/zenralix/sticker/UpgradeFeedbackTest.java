/*
 * Robolectric tests of the self-upgrade flow and of the feedback and crash-report uploads, all
 * talking to a StubServer whose selfUpdate and feedback handlers a test may replace. setUp gives
 * every test a mounted external store with free blocks, a Wi-Fi connection and overlay permission.
 * Upgrade tests run UpgradeIntentService.onHandleIntent on a worker thread through
 * runHandleIntent, then read the activity it started and show that activity's dialog with
 * openUpgradeDialog. Feedback tests take the server's request count first, act, then poll with
 * waitFor and waitForToast until a new request or the expected toast appears.
 */
package com.zenralix.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenralix.multidroid.service.PluginHub;
import com.zenralix.sticker.model.UpdateInfo;
import com.zenralix.sticker.service.CrashReportService;
import com.zenralix.sticker.ui.feedback.FeedbackActivity;
import com.zenralix.sticker.ui.upgrade.UpgradeDialogActivity;
import com.zenralix.sticker.ui.upgrade.UpgradeIntentService;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.widgets.dialog.TipDialog;
import com.zenralix.stubs.server.ApiHandler;
import com.zenralix.stubs.server.FeedbackHandler;
import com.zenralix.stubs.server.StubServer;
import com.zenralix.stubs.server.UpgradeHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFeedbackTest {

    private Application app;
    /**
     * received(api) on this server lists the requests an API got; tests take a baseline count
     * first so only their own requests are judged.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PrefsStore.init(app);
        VolleyManager.init(app);
        server = StubServer.start(0);
        // Every test starts with a selfUpdate handler built from null; tests that need an offered
        // version register their own, replacing this one.
        server.addApi("app", "selfUpdate", new UpgradeHandler(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The external storage directory gets 100000 in each of the three block counts, so the
        // download has room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Wi-Fi by default; tests that expect the offer dialog switch to mobile first, since on
        // Wi-Fi the package is queued without one.
        network(ConnectivityManager.TYPE_WIFI);
        // A service may open the upgrade screen over other apps.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void newerVersionAtStandInOpensDownloadDialog() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        server.addApi("app", "selfUpdate", new UpgradeHandler(version(10, false)));
        // Version 10 on mobile data leads to a dialog rather than a direct download.
        runUpgradeCheck();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeDialogActivity.class.getName(), started.getComponent().getClassName());
        // Here update_action is 2 for the download offer; the download test sees 1 for the install
        // prompt.
        assertEquals(2, started.getIntExtra("update_action", 0));
        Dialog dialog = openUpgradeDialog(started);
        // The title built by version(10, false) is what the size view shows.
        assertEquals("Sticker 10", ((TextView) dialog.findViewById(R.id.tv_upgrade_size)).getText().toString());
        assertEquals(app.getString(R.string.button_download_now),
                ((TipDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A normal upgrade can be dismissed, unlike the forced one below.
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void noNewerVersionOpensNoDialog() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        server.addApi("app", "selfUpdate", new UpgradeHandler(version(9, false)));
        int asked = server.received("selfUpdate").size();
        runUpgradeCheck();

        // Exactly one more selfUpdate request shows the check ran, yet version 9 starts no
        // activity.
        assertEquals(asked + 1, server.received("selfUpdate").size());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The check time is still recorded when nothing newer is offered.
        assertTrue(PrefsStore.getInstance().getLong("last_check_update_time") > 0);
    }

    @Test
    public void upgradeDialogsClassNameSkipsTheCheck() throws Exception {
        int asked = server.received("selfUpdate").size();
        UpgradeIntentService service = Robolectric.buildService(UpgradeIntentService.class).create().get();
        // With the upgrade dialog's own class name in the classname extra, no selfUpdate request
        // is sent, so the count stays as before.
        runHandleIntent(service, UpgradeIntentService.class, new Intent(app, UpgradeIntentService.class)
                .putExtra("classname", UpgradeDialogActivity.class.getName()));
        assertEquals(asked, server.received("selfUpdate").size());
    }

    @Test
    public void forcedUpgradeDialogCannotBeCancelled() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        server.addApi("app", "selfUpdate", new UpgradeHandler(version(10, true)));
        runUpgradeCheck();

        Dialog dialog = openUpgradeDialog(shadowOf(app).getNextStartedActivity());
        // forceUpgrade true makes the dialog proof against back and outside touches, hides the
        // skip text and sets the service's static force flag.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.tv_upgrade_skip).getVisibility());
        assertTrue(UpgradeIntentService.isForceUpgradeEnabled());
    }

    @Test
    public void completedDownloadOpensInstallDialogAndUnsignedFileIsNotInstalled() throws Exception {
        server.addApi("app", "selfUpdate", new UpgradeHandler(version(10, false)));
        runUpgradeCheck();
        // On Wi-Fi the package is queued at once, without a dialog.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The service saved the update info as JSON under self_update_info; its download id finds
        // the queued request in the shadow DownloadManager.
        long downloadId = UpdateInfo.parseJsonString(PrefsStore.getInstance().getString("self_update_info")).getDownloadId();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowManager = shadowOf(manager);
        // Marking the request successful means a status query for this id, made when the broadcast
        // arrives, sees a finished download.
        shadowOf(shadowManager.getRequest(downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        // Idling the looper delivers the completion broadcast, carrying the same id, to the app.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("update_action", 0));
        TipDialog dialog = (TipDialog) openUpgradeDialog(started);
        assertEquals(app.getString(R.string.button_install_now), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The downloaded file is not this app signed with this app's key, so nothing is installed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No activity, installer or other, is started after the click.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void feedbackReachesStandIn() throws Exception {
        int sent = server.received("feedback").size();
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.feedback_description_input)).setText("The floating window hides the keyboard");
        ((EditText) activity.findViewById(R.id.feedback_contact_input)).setText("me@example.com");
        activity.findViewById(R.id.feedback_submit).performClick();

        // waitFor returns once the list has grown past sent, so index sent is this test's first
        // request.
        List<ApiHandler.Received> received = waitFor("feedback", sent);
        JSONObject feedback = JSON.parseObject(received.get(sent).text);
        assertEquals("USER_FEEDBACK", feedback.getString("type"));
        assertEquals("The floating window hides the keyboard", feedback.getString("content"));
        assertEquals("me@example.com", feedback.getString("contact"));
        waitForToast(R.string.feedback_success);
        // The user leaves before the screen closes itself
        controller.pause().stop().destroy();
        // Running the looper on after destroy lets any delayed close fire against the destroyed
        // activity; the test passes only if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void feedbackRetriedAfterFailureSendsTheNewTextAndOnlyTheLog() throws Exception {
        server.addApi("app", "feedback", new ApiHandler() {
            @Override
            public Reply handle(Received request) throws Exception {
                // The request still goes to a FeedbackHandler, but the reply is always status 500
                // with an empty body, whatever that handler returned.
                new FeedbackHandler().handle(request);
                return new Reply(500, "text/plain", new byte[0]);
            }
        });
        int sent = server.received("feedback").size();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText description = activity.findViewById(R.id.feedback_description_input);
        description.setText("First try");
        activity.findViewById(R.id.feedback_submit).performClick();
        // The first attempt must reach the server before the failure toast is awaited.
        waitFor("feedback", sent);
        waitForToast(R.string.feedback_failure);

        // A plain FeedbackHandler replaces the failing one, so the retry succeeds.
        server.addApi("app", "feedback", new FeedbackHandler());
        description.setText("Second try");
        activity.findViewById(R.id.feedback_submit).performClick();
        // Index sent + 1 is the retry, the second request after the baseline.
        JSONObject feedback = JSON.parseObject(waitFor("feedback", sent + 1).get(sent + 1).text);
        assertEquals("Second try", feedback.getString("content"));
        // logFiles holds the single USER_FEEDBACK.log name, with no entry repeated from the failed
        // attempt.
        assertEquals("[\"USER_FEEDBACK.log\"]", feedback.getJSONArray("logFiles").toJSONString());
        waitForToast(R.string.feedback_success);
    }

    @Test
    public void emptyFeedbackShowsTheFormsError() {
        int sent = server.received("feedback").size();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.feedback_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.feedback_null), ShadowToast.getTextOfLatestToast());
        // Empty fields give the feedback_null toast and send nothing, so the count stays at its
        // baseline.
        assertEquals(sent, server.received("feedback").size());
    }

    @Test
    public void crashLogIsUploadedAndRemoved() throws Exception {
        String pkg = "com.example.chat";
        File logFolder = PluginHub.getPluginDirectory(app, pkg);
        logFolder.mkdirs();
        // The log goes into the directory PluginHub gives for the package, where the crash service
        // looks for it.
        FileOutputStream out = new FileOutputStream(new File(logFolder, "\u5d29\u6e83.log"));
        out.write("java.lang.IllegalStateException: boom".getBytes("UTF-8"));
        out.close();
        CrashReportService.addPendingReport(app, pkg);
        boolean started = false;
        // Every started service intent is drained, since others may have been started too; it is
        // enough that one names CrashReportService.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            started |= CrashReportService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(started);

        // The recorded start does not run the service here, so the test creates it and runs
        // onHandleIntent itself.
        CrashReportService service = Robolectric.buildService(CrashReportService.class).create().get();
        runHandleIntent(service, CrashReportService.class, new Intent(app, CrashReportService.class));

        List<ApiHandler.Received> received = server.received("feedback");
        // The newest feedback request is the crash report.
        JSONObject report = JSON.parseObject(received.get(received.size() - 1).text);
        assertEquals("auto_report", report.getString("type"));
        assertEquals(pkg, report.getString("packageName"));
        // logFiles lists the file's name, not its path.
        assertEquals("[\"\u5d29\u6e83.log\"]", report.getJSONArray("logFiles").toJSONString());
        // A successful upload removes both the log file and the package's pending mark in
        // PrefsStore.
        assertEquals(0, logFolder.list().length);
        assertTrue(PrefsStore.getInstance().getStringSet("pending_report_crash_packages").isEmpty());
    }

    /**
     * Builds a selfUpdate reply item: for versionCode 10 that is versionName "1.10", title
     * "Sticker 10", a download of 1024 * 1024 = 1048576 bytes at the server's base URL plus
     * "/sticker-10.apk", and the given force flag.
     */
    private UpdateResponse.UpdateResponseItem version(int versionCode, boolean force) {
        UpdateResponse.UpdateResponseItem item = new UpdateResponse.UpdateResponseItem();
        item.versionCode = versionCode;
        item.versionName = "1." + versionCode;
        item.title = "Sticker " + versionCode;
        item.description = "What is new in " + versionCode;
        item.downloadSize = 1024 * 1024;
        item.downloadUrl = server.baseUrl() + "/sticker-" + versionCode + ".apk";
        item.forceUpgrade = force;
        return item;
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of the given type, which decides
        // between the offer dialog and a direct download.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    private void runUpgradeCheck() throws Exception {
        // A fresh service instance per check, run to completion before this method returns.
        UpgradeIntentService service = Robolectric.buildService(UpgradeIntentService.class).create().get();
        runHandleIntent(service, UpgradeIntentService.class, new Intent(app, UpgradeIntentService.class));
    }

    private Dialog openUpgradeDialog(Intent intent) {
        // Checking the intent first makes a missing start fail here rather than inside the
        // activity builder.
        assertNotNull(intent);
        Robolectric.buildActivity(UpgradeDialogActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be a TipDialog already showing once the activity is set up.
        assertTrue(dialog instanceof TipDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Runs a service's onHandleIntent off the main thread, as its worker would, while the main looper delivers the replies. */
    private static void runHandleIntent(Object service, Class<?> type, final Intent intent) throws Exception {
        // onHandleIntent is protected, so it is looked up on the given class rather than the
        // service's runtime class, and made accessible; the given class must declare it.
        final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        final Object target = service;
        final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handle.invoke(target, intent);
                } catch (Throwable t) {
                    // Any throwable, including the InvocationTargetException that wraps the
                    // service's own, is kept and rethrown on the test thread as an AssertionError.
                    failure[0] = t;
                }
            }
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling the main looper between 20 ms joins delivers replies the worker may be
            // waiting on; the final idle after the loop flushes whatever the worker posted just
            // before ending.
            worker.join(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    private void waitForToast(int text) throws InterruptedException {
        // Polls up to 30 seconds, idling the looper every 20 ms, until the latest toast has the
        // given text; the closing assert reports the mismatch if time ran out.
        for (long end = System.currentTimeMillis() + 30000; !app.getString(text).equals(ShadowToast.getTextOfLatestToast())
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private List<ApiHandler.Received> waitFor(String api, int before) throws InterruptedException {
        // Waits while the count still equals before, returning the whole list once any new request
        // arrives and failing after 30 seconds otherwise.
        for (long end = System.currentTimeMillis() + 30000; server.received(api).size() == before && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<ApiHandler.Received> received = server.received(api);
        assertTrue("nothing reached " + api, received.size() > before);
        return received;
    }
}
