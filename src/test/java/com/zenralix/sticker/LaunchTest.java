/*
 * Tests how a cloned package is launched through the multi-user engine under Robolectric,
 * following the intents Robolectric records: launcher or shortcut, MiddlewareActivity's loading
 * screen, then a StubActivity. setUp waits for the application's initialisation and joins any
 * thread still running an inner class of DAApp. It then clears the engine singletons and registers
 * InitializeProvider, so each case gets a fresh engine. Most cases clone com.example.plugin into
 * the app's user by installing a fake package in the shadow package manager and calling
 * requestInstall. They register one stub provider per process slot when the plugin must actually
 * start. The last two cases check per-user install records and the receivers for added and removed
 * packages.
 */
package com.zenralix.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.zenralix.doubleagent.Constants;
import com.zenralix.doubleagent.service.DAActivityManagerService;
import com.zenralix.doubleagent.service.proxy.InitializeProvider;
import com.zenralix.doubleagent.service.stub.StubActivity;
import com.zenralix.multidroid.PluginServiceTest;
import com.zenralix.multidroid.service.PluginAccessChecker;
import com.zenralix.multidroid.service.PluginServiceClient;
import com.zenralix.sticker.install.AppInstallManager;
import com.zenralix.sticker.install.AppInstallProvider;
import com.zenralix.sticker.ui.LaunchDelegateActivity;
import com.zenralix.sticker.ui.MiddlewareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Opening a cloned app (jobs 13 and 14): loading screen, shortcuts, install records. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The fake package that each cloning case installs on the device and clones.
     */
    private static final String PLUGIN = "com.example.plugin";

    private DAApp app;
    /**
     * The app's user id, read after initialisation; clones, shortcuts, launches and install
     * records in these cases all use it.
     */
    private int uid;

    @Before
    public void setUp() throws InterruptedException {
        app = DAApp.getInstance();
        app.waitForInit();
        uid = app.getUserId();
        // The app's init thread goes on to ask for the engine's client (updateComponentStates): it
        // ends first, so it makes no client on the engine reset below (the plugin's processes would
        // attach to the new one)
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // A frame whose class name starts with DAApp's name plus $ marks a thread running
                // an inner class of the application; that thread is joined once and the frame scan
                // stops.
                if (frame.getClassName().startsWith(DAApp.class.getName() + "$")) {
                    thread.getKey().join();
                    break;
                }
            }
        }
        // The engine's singletons outlive Robolectric's per-test application
        ReflectionHelpers.setStaticField(PluginServiceClient.class, "instance", null);
        ReflectionHelpers.setStaticField(DAActivityManagerService.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PluginAccessChecker.class, "instance", null);
        ReflectionHelpers.setStaticField(AppInstallManager.class, "instance", null);
        // Registered only after the singleton resets above, so it starts from a cleared engine
        // instead of a previous case's instances.
        Robolectric.setupContentProvider(InitializeProvider.class, Constants.PROVIDER_AUTHORITY);
    }

    /** The plugin's processes can start: each stub provider attaches a process to the engine. */
    private void stubProcessesStart() {
        // One stub provider per process slot, numbered from 0 to maxProcesses minus 1, each under
        // STUB_AUTHORITY_PREFIX followed by its slot number; for example, with 3 slots the
        // authorities end in 0, 1 and 2.
        for (int vpid = 0; vpid < Constants.maxProcesses; ++vpid) {
            Robolectric.setupContentProvider(PluginServiceTest.StubProcessStart.class, Constants.STUB_AUTHORITY_PREFIX + vpid);
        }
    }

    /**
     * Puts a minimal package into the shadow package manager: an application labelled Plugin,
     * version 1.0, with one themed main activity. It also makes that activity resolve for a
     * launcher intent limited to the package.
     */
    private void installOnDevice(String packageName) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        appInfo.nonLocalizedLabel = "Plugin";
        ActivityInfo main = new ActivityInfo();
        main.packageName = packageName;
        main.name = packageName + ".MainActivity";
        main.theme = android.R.style.Theme_DeviceDefault;
        main.applicationInfo = appInfo;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = appInfo;
        info.activities = new ActivityInfo[] {main};
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = main;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), resolveInfo);
    }

    /** The plugin is on the device and cloned for the app's user. */
    private void clonePlugin() {
        installOnDevice(PLUGIN);
        // Cloning must return 0 for the case to go on; any other code fails before a launch is
        // tried.
        assertEquals(0, PluginServiceClient.getInstance(app).getPluginManager().requestInstall(uid, PLUGIN, null, 0));
    }

    /** The loading screen the launch from host asked for; the next started activity. */
    private Intent nextMiddlewareIntent() {
        // Takes the next recorded start, so each call moves one step down the queue of started
        // activities.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MiddlewareActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private Intent waitForStubStart(ActivityController<MiddlewareActivity> controller) throws InterruptedException {
        // The plugin starts on a worker thread 500 ms after the screen is created
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Spins the looper with 10 ms real sleeps until the loading screen finishes itself or 30 s
        // pass; the worker thread's results reach the screen only through the main looper.
        for (long end = System.currentTimeMillis() + 30000; !controller.get().isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The start recorded on the application after the screen finished is the plugin's own
        // activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private void assertStartsPluginAndFinishes(Intent middleIntent) throws InterruptedException {
        ActivityController<MiddlewareActivity> controller = Robolectric.buildActivity(MiddlewareActivity.class, middleIntent).setup();
        MiddlewareActivity screen = controller.get();
        TextView loading = screen.findViewById(R.id.tv_loading);
        // The loading text is the main_loading string filled with the label Plugin that
        // installOnDevice gave the package.
        assertEquals(app.getString(R.string.main_loading, "Plugin"), loading.getText().toString());
        assertFalse(screen.isFinishing());

        Intent started = waitForStubStart(controller);
        // The plugin runs inside a stub activity: a nested class of StubActivity whose name goes
        // on with $P.
        assertTrue(started.getComponent().getClassName().startsWith(StubActivity.class.getName() + "$P"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clonedAppStartsBehindLoadingScreen() throws InterruptedException {
        clonePlugin();
        stubProcessesStart();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain host activity asks for the launch with source home; the loading screen's intent
        // is then picked up by nextMiddlewareIntent.
        MiddlewareActivity.launchPackage(home, uid, PLUGIN, "home");

        assertStartsPluginAndFinishes(nextMiddlewareIntent());
    }

    @Test
    public void slowStartOffersToStop() throws InterruptedException {
        clonePlugin();
        // No stub process comes up: the plugin never shows
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MiddlewareActivity.launchPackage(home, uid, PLUGIN, "home");
        MiddlewareActivity screen = Robolectric.buildActivity(MiddlewareActivity.class, nextMiddlewareIntent()).setup().get();

        // 61 s of looper time pass with no stub process attached, which must bring up the screen's
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dialog on its own leaves the loading screen open.
        assertFalse(screen.isFinishing());
        // Pressing the positive button and idling once must finish the loading screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    /**
     * Sends the explicit create-shortcut broadcast for PLUGIN and uid, then idles so the receiver
     * runs. Exactly one pinned shortcut must result, and that shortcut is returned.
     */
    private ShortcutInfo createShortcut() {
        Intent create = new Intent("com.zenralix.emotion.ACTION_CREATE_APP_SHORTCUT").setPackage(app.getPackageName());
        create.putExtra("EXTRA_SINGLE_PACKAGE_NAME", PLUGIN);
        create.putExtra("EXTRA_LAUNCH_UID", uid);
        app.sendBroadcast(create);
        shadowOf(Looper.getMainLooper()).idle();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        return pinned.get(0);
    }

    @Test
    public void shortcutTargetsLaunchDelegate() {
        clonePlugin();
        ShortcutInfo shortcut = createShortcut();
        assertEquals("Plugin", shortcut.getShortLabel().toString());
        Intent intent = shortcut.getIntent();
        // The shortcut opens LaunchDelegateActivity with the package and uid as extras, not the
        // plugin itself; the -1 default makes a missing uid extra fail the check.
        assertEquals("com.zenralix.emoticon.ACTION_LAUNCH_PACKAGE", intent.getAction());
        assertEquals(LaunchDelegateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PLUGIN, intent.getStringExtra("EXTRA_LAUNCH_PACKAGE"));
        assertEquals(uid, intent.getIntExtra("EXTRA_LAUNCH_UID", -1));
    }

    @Test
    public void shortcutOpensClonedApp() throws InterruptedException {
        clonePlugin();
        stubProcessesStart();
        Intent intent = createShortcut().getIntent();
        LaunchDelegateActivity delegate = Robolectric.buildActivity(LaunchDelegateActivity.class, intent).setup().get();
        // The delegate finishes at once after handing the launch on to the loading screen, which
        // is then checked just like a launch from home.
        assertTrue(delegate.isFinishing());

        assertStartsPluginAndFinishes(nextMiddlewareIntent());
    }

    @Test
    public void installIsRecordedForEachUser() {
        // The same package is recorded under two users; querying with uid + 1 must return the
        // second user's record, not the first.
        AppInstallManager manager = AppInstallManager.getInstance();
        assertTrue(manager.recordInstall(uid, PLUGIN, null, "Plugin", null));
        assertTrue(manager.recordInstall(uid + 1, PLUGIN, null, "Plugin", null));
        assertEquals(uid + 1, manager.queryInstallInfo(PLUGIN, uid + 1).getVuid());
    }

    /**
     * Hands a package broadcast to the receivers the manifest declares for it (Robolectric does
     * not route manifest filters with a data scheme itself).
     */
    private void deliver(Intent intent) throws Exception {
        // Exactly one manifest receiver must match the intent; it is created by reflection and
        // called directly on the current thread.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    /**
     * Rows of the install provider whose package_name equals packageName, passed as a bound
     * selection argument.
     */
    private Cursor queryRecord(String packageName) {
        return app.getContentResolver().query(AppInstallProvider.InstallUris.contentUri, null,
                "package_name = ?", new String[] {packageName}, null);
    }

    @Test
    public void wechatInstallIsRecordedAndClearedOnRemoval() throws Exception {
        String wechat = "com.tencent.mm";
        installOnDevice(wechat);
        // A package: data uri, the form package broadcasts carry.
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + wechat)));

        Cursor cursor = queryRecord(wechat);
        assertTrue(cursor.moveToFirst());
        // The added broadcast writes a provider row with install_type 3 for the app's user, and
        // also makes the engine report the package as installed for that user.
        assertEquals(3, cursor.getInt(cursor.getColumnIndexOrThrow("install_type")));
        assertEquals(uid, cursor.getInt(cursor.getColumnIndexOrThrow("vuid")));
        cursor.close();
        assertTrue(PluginServiceClient.getInstance(app).getService().isPackageInstalled(uid, wechat));

        // The package leaves the shadow package manager before the removal broadcast, so the
        // receiver sees it already gone.
        shadowOf(app.getPackageManager()).deletePackage(wechat);
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + wechat)));

        cursor = queryRecord(wechat);
        // Removal deletes the provider row and the engine's install for the user.
        assertEquals(0, cursor.getCount());
        cursor.close();
        assertFalse(PluginServiceClient.getInstance(app).getService().isPackageInstalled(uid, wechat));
    }
}
