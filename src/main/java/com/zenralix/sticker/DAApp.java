/*
 * Wires the app to the plugin engine and answers the engine's callbacks. attachBaseContext sets up
 * the preference store and crash reporting. onCreate registers the activity tracker and receivers
 * and schedules an 8-hour stats refresh. It then starts a background thread that fetches the user
 * id, opens a latch that waitForInit and connectService block on, and toggles the share
 * components. The engine's onServiceConnected and onServiceDisconnected broadcast show and hide
 * status, and the lifecycle tracker calls the same pair for this app's own activities. Memory is
 * released on trim, on low memory and 5 seconds after the last activity pauses.
 */
package com.zenralix.sticker;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.zenralix.doubleagent.service.proxy.SystemBroadcastReceiver;
import com.zenralix.multidroid.DAApplication;
import com.zenralix.multidroid.service.PluginManager;
import com.zenralix.multidroid.service.PluginServiceClient;
import com.zenralix.sticker.ads.placement.PlacementManager;
import com.zenralix.sticker.receiver.AppShortcutReceiver;
import com.zenralix.sticker.receiver.LocaleAppStatusReceiver;
import com.zenralix.sticker.service.ConditionAccessService;
import com.zenralix.sticker.service.CrashReportService;
import com.zenralix.sticker.ui.NotificationProxyActivity;
import com.zenralix.sticker.ui.upgrade.UpgradeIntentService;
import com.zenralix.sticker.utility.AppLaunchTracker;
import com.zenralix.sticker.utility.LogUtils;
import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.widgets.BaseFloatWindow;
import com.zenralix.sticker.widgets.FloatDialog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Application entry point. The setup in attachBaseContext and onCreate runs only when the process
 * index is negative; other processes get no tracker, receivers or init latch.
 */
public class DAApp extends DAApplication implements PrefsStore.Listener {

    /**
     * Set in attachBaseContext, before onCreate runs; getInstance returns null until then.
     */
    private static DAApp sInstance;

    /**
     * Main-looper handler shared by the 8-hour periodic task and by the device-info report posted
     * from the init thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public static DAApp getInstance() {
        return sInstance;
    }

    /**
     * Written by the init thread: the first id from the engine, or the engine's user count when it
     * returns none. Reading it is only reliable after waitForInit returns true.
     */
    private int userId;

    /**
     * Loaded from the preference key version_code in onCreate; it stays 0 in processes that skip
     * that setup.
     */
    public int versionCode;

    private ActivityLifecycleTracker lifecycleTracker;

    /**
     * Created by initAsync and opened once the user id is set; null in processes where initAsync
     * never ran.
     */
    private ConditionVariable initLatch;

    /**
     * Returns false without waiting when there is no latch. Otherwise it blocks until the init
     * thread opens the latch; a ConditionVariable stays open, so later calls return at once.
     */
    public boolean waitForInit() {
        boolean initFinished;
        if (initLatch != null) {
            initLatch.block();
            initFinished = true;
        } else {
            initFinished = false;
        }
        return initFinished;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Connects to the engine and blocks until the user id is known. Not for the main thread.
     */
    public void connectService() {
        PluginServiceClient.getInstance(this);
        waitForInit();
    }

    /**
     * Held weakly so a finished loading screen is not kept alive; onActivityLaunched clears it
     * after closing it.
     */
    private WeakReference<Activity> launchScreen;

    /**
     * Keeps the loading screen of a launch, so it closes once the plugin's activity is shown.
     */
    public void register(Activity activity) {
        launchScreen = new WeakReference<>(activity);
    }

    private void initAsync() {
        initLatch = new ConditionVariable();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locks on the class, so this query never runs alongside other code that locks
                // DAApp.class.
                synchronized (DAApp.class) {
                    PluginServiceClient client = PluginServiceClient.getInstance(DAApp.this);
                    PluginManager manager = client.getPackageHandler();
                    int[] userIds = manager.getUserIds();
                    // Example: ids {10, 11} give userId 10; a null or empty array falls back to
                    // getUserCount().
                    if (userIds == null || userIds.length == 0) {
                        userId = manager.getUserCount();
                    } else {
                        userId = userIds[0];
                    }
                }
                // Opened before the report and the component updates, so waiters resume as soon as
                // userId is set instead of waiting for the package queries below.
                initLatch.open();
                // Posted to the main looper so the report runs on the main thread, not on this
                // worker.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ReportManager.getInstance(DAApp.getInstance()).reportDefaultDeviceInfo();
                    }
                });
                updateComponentStates();
            }
        }).start();
    }

    /**
     * Enables or disables this app's share-target components by whether any engine user has a
     * matching plugin enabled. A component is disabled when nothing matches or when
     * ProcessNameResolver.isFlagEnabled() is true. Runs on the init thread.
     */
    private void updateComponentStates() {
        PluginServiceClient client = PluginServiceClient.getInstance(this);
        PluginManager manager = client.getPackageHandler();
        int[] userIds = manager.getUserIds();
        // With no user ids, each isPluginEnabled loop below is skipped, so found stays false and
        // both component kinds end up disabled.
        if (userIds == null) {
            userIds = new int[0];
        }
        Set<String> keySet = ShareConfig.getShareCounts().keySet();
        boolean found = false;
        for (String packageName : keySet) {
            // Only one hard-coded package in the share map gets a component here; the other keys
            // only act as exclusions in the second pass.
            if (!TextUtils.equals(packageName, "com.tencent.mm")) {
                continue;
            }
            // Example: userIds {0, 10} with the plugin enabled only for user 10. User 0 gives
            // false, user 10 sets found and breaks, so the component is enabled unless the flag is
            // set.
            for (int userId : userIds) {
                if (manager.isPluginEnabled(userId, packageName)) {
                    found = true;
                    break;
                }
            }
            // The component class name is the share key prefix followed by the package name.
            ComponentName componentName = new ComponentName(getPackageName(), ShareConfig.getShareKeyPrefix() + packageName);
            getPackageManager().setComponentEnabledSetting(componentName, !found || ProcessNameResolver.isFlagEnabled() ?
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
        found = false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        try {
            List<ResolveInfo> packageManagerList = getPackageManager().queryIntentActivities(intent, 0);
            if (packageManagerList != null && packageManagerList.size() > 0) {
                for (ResolveInfo info : packageManagerList) {
                    // Packages in the share map have their own components and are not counted
                    // here.
                    if (ShareConfig.getShareCounts().containsKey(info.activityInfo.packageName)) {
                        continue;
                    }
                    for (int userId : userIds) {
                        if (manager.isPluginEnabled(userId, info.activityInfo.packageName)) {
                            found = true;
                            break;
                        }
                    }
                    // Stops at the first enabled match, since one is enough to enable the
                    // component.
                    if (found) {
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            // A failing query leaves found false, so the component below is disabled.
            e.printStackTrace();
        }

        ComponentName componentName = new ComponentName(getPackageName(), ShareConfig.getShareRemainKey());
        getPackageManager().setComponentEnabledSetting(componentName, !found || ProcessNameResolver.isFlagEnabled() ?
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("18ee4f57d1b365837e0b695560ed04331b3ba481");
        // This branch runs only when the process index is negative; other processes skip all of
        // the setup below.
        if (DAApplication.getProcessIndex() < 0) {
            lifecycleTracker = new ActivityLifecycleTracker();
            registerActivityLifecycleCallbacks(lifecycleTracker);
            VolleyManager.init(this);
            PrefsStore.getInstance();
            StatsReporter.init(this);
            this.versionCode = PrefsStore.getInstance().getInt("version_code");

            // The first run comes 8 hours (28,800,000 ms) after start; periodicTask then reposts
            // itself at the same interval.
            mainHandler.postDelayed(periodicTask, TimeUnit.HOURS.toMillis(8));
            registerReceivers();
            updateBootReceiverState();

            // Started after the receivers are registered; the latch it creates is what waitForInit
            // checks.
            initAsync();
            StatsReporter.reportLaunchApplication();
            // A stored version code below 9, such as 8, triggers a placement refresh on this
            // start.
            if (versionCode < 9) {
                PlacementManager.getInstance(this).refresh();
            }
        }
    }

    /**
     * Re-initialises stats reporting and then schedules itself again, so it repeats every 8 hours
     * while the process lives.
     */
    private Runnable periodicTask = new Runnable() {
        public void run() {
            StatsReporter.init(DAApp.this);
            mainHandler.postDelayed(periodicTask, TimeUnit.HOURS.toMillis(8));
        }
    };

    /**
     * Turns the boot-completed receiver on only when start_apps_when_boot_completed is set;
     * DONT_KILL_APP keeps this process alive through the change.
     */
    private void updateBootReceiverState() {
        ComponentName componentName = new ComponentName(this, SystemBroadcastReceiver.class);
        boolean enable = PrefsStore.getInstance().getBoolean("start_apps_when_boot_completed");
        getPackageManager().setComponentEnabledSetting(componentName, enable ?
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public void onEvent(Object event) {
    }

    @Override
    public void onValueChanged(PrefsStore.Value<?> value) {

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The store is needed by everything below, so it is set up first.
        PrefsStore.init(this);
        // Assigned before the process check, so every process has an instance, but only the branch
        // below gets network and crash setup.
        sInstance = this;
        if (DAApplication.getProcessIndex() < 0) {
            VolleyManager.init(this);
            setupCrashReporting();
        }
    }

    private void setupCrashReporting() {
        // The setting defaults to on when absent. When it is on, any saved last error is reported
        // and the previous default handler is wrapped, so crashes still reach it.
        boolean sendReport = PrefsStore.getInstance().getBoolean("send_error_report", true);
        if (sendReport) {
            ErrorReporter.reportLastError(this);
            Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter.CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        }
    }

    /**
     * Registers the shortcut and screen-off receiver at runtime, then subscribes this object to
     * store changes through onValueChanged.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter("com.zenralix.emotion.ACTION_CREATE_APP_SHORTCUT");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new AppShortcutReceiver(), intentFilter);

        PrefsStore.getInstance().addListener(this);
    }

    /**
     * Every call queues a pending crash report 10 seconds later; a launch may also show a one-time
     * crash dialog for the package.
     */
    @Override
    public void onPackageStateChanged(final String packageName, boolean launch) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CrashReportService.addPendingReport(DAApp.getInstance(), packageName);
            }
        }, 10 * 1000);

        // Packages in the whitelist skip set never get the dialog.
        if (launch && !WhitelistConfig.skipSet.contains(packageName)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The packages already shown the dialog persist in the store, so each package
                    // gets it at most once.
                    Set<String> packages = PrefsStore.getInstance().getStringSet("had_show_crash_dialog_packages");
                    if (packages == null) {
                        packages = new HashSet<>();
                    }
                    if (packages.contains(packageName)) {
                        return;
                    }
                    PackageInfo packageInfo = PackageUtils.getPackageInfo(DAApp.getInstance(), packageName, 0);
                    // An unknown or uninstalled package records nothing, so a later call may still
                    // show the dialog.
                    if (packageInfo != null) {
                        CharSequence label = PackageUtils.getLabel(packageInfo);
                        // The package is saved before the dialog is shown, so it counts as shown
                        // even if showing fails.
                        packages.add(packageName);
                        PrefsStore.getInstance().putStringSet("had_show_crash_dialog_packages", packages);
                        FloatDialog.showDialog(DAApp.getInstance(), getString(R.string.ps_dialog_crash_title, label),
                                getString(android.R.string.ok), new BaseFloatWindow.WindowButtonClickListener() {
                                    @Override
                                    public void onButtonClick(BaseFloatWindow self, View button) {
                                        self.dismiss();
                                    }
                                }, null, null,
                                new BaseFloatWindow.FloatWindowDismissListener() {
                                    @Override
                                    public void onDismiss(BaseFloatWindow floatWindow) {
                                    }
                                });
                    }
                }
            });
        }
    }

    @Override
    public void onConfigUpdated(int category, Map configMap) {
    }

    @Override
    public void onProcessStateChanged(int progress, int total, String packageName, String userInfo) {
        //PackageLaunchCostTime
        LogUtils.logInfo("dev", "reportThirdAppLauncherActivityStart:%s", packageName);
        // Only a running timer is reported, with the elapsed time, label and version name. The
        // timer is stopped even when the package info cannot be read, and in that case nothing is
        // sent.
        if (AppLaunchTracker.getInstance().isTimerRunning(packageName)) {
            long costTime = AppLaunchTracker.getInstance().stopTimer(packageName);
            String costTimeStr = String.valueOf(costTime);
            PackageInfo info = PackageUtils.getPackageInfo(getInstance(), packageName, 0);
            if (info != null) {
                CharSequence label = PackageUtils.getLabel(info);
                String appName = label != null ? label.toString() : null;
                StatsReporter.reportPackageLaunchCostTime(packageName, appName, info.versionName, costTimeStr);
            }
        }
    }

    @Override
    public int queryPackageIcon(String packageName) {
        return PackageIconMap.getIconRes(packageName);
    }

    @Override
    public void onPackageLaunched(String packageName) {
    }

    @Override
    public void onProcessAttached(String packageName) {
    }

    @Override
    public void onPackageDead(String packageName) {
    }

    @Override
    public String queryDeviceId() {
        return ReportManager.getInstance(this).getDeviceId();
    }

    @Override
    public void onPackageMarkedLaunched(String packageName) {
    }


    /**
     * Records the launch request with its component, then always answers false.
     */
    @Override
    public boolean isPluginAllowed(int userId, String packageName, String componentName) {
        StatsReporter.reportLaunchPsApp(packageName, componentName);
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        releaseMemory();
    }

    /**
     * Memory is released at every trim level, not only the critical ones.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        releaseMemory();
    }

    @Override
    public void onInstallReferrer(int userId, ComponentName service, Intent intent) {
    }

    @Override
    public int getCurrentUserId() {
        return 0;
    }

    /**
     * Called by the engine and also by the lifecycle tracker each time an activity resumes.
     */
    @Override
    public void onServiceConnected(ComponentName componentName) {
        if (UpgradeIntentService.isForceUpgradeEnabled()) {
            Intent intent = new Intent(this, UpgradeIntentService.class);
            intent.putExtra("classname", componentName.getClassName());
            // A failure to start the upgrade service is ignored, so the broadcast below still goes
            // out.
            try {
                startService(intent);
            } catch (Exception e) {
            }
        }
        if (ConditionAccessService.isConditionAccessInvalid()) {
            ConditionAccessService.launchIfNeeded(this, componentName);
        }
        // Broadcasts the show status with the component's package and class; onServiceDisconnected
        // sends the matching hide status.
        Intent intent = new Intent();
        intent.putExtra(LocaleAppStatusReceiver.packageNameKey, componentName.getPackageName());
        intent.putExtra(LocaleAppStatusReceiver.classNameKey, componentName.getClassName());
        intent.putExtra(LocaleAppStatusReceiver.statusKey, LocaleAppStatusReceiver.showValue);
        intent.setAction(LocaleAppStatusReceiver.activityStatusAction);
        sendBroadcast(intent);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        String packageName = componentName.getPackageName();
        Intent intent = new Intent();
        intent.putExtra(LocaleAppStatusReceiver.packageNameKey, packageName);
        intent.putExtra(LocaleAppStatusReceiver.classNameKey, componentName.getClassName());
        intent.putExtra(LocaleAppStatusReceiver.statusKey, LocaleAppStatusReceiver.hideValue);
        intent.setAction(LocaleAppStatusReceiver.activityStatusAction);
        sendBroadcast(intent);
    }

    @Override
    public void onReceiverRegistered(ComponentName componentName) {
    }

    @Override
    public void onProcessStart() {
    }

    @Override
    public void onProcessStop() {
    }

    /**
     * Closes the registered loading screen on the first activity launch after register. The
     * reference is cleared first, so later launches do nothing until register is called again.
     */
    @Override
    public void onActivityLaunched(ComponentName componentName) {
        Activity activity = launchScreen != null ? launchScreen.get() : null;
        if (activity != null) {
            launchScreen = null;
            activity.finish();
        }
    }

    @Override
    public String getDataDirectory() {
        return "sticker";
    }

    @Override
    public String getLibraryPath() {
        return getPackageName() + ".provider";
    }

    @Override
    public boolean isDebugMode() {
        return true;
    }

    @Override
    public boolean isSandboxed() {
        return false;
    }

    @Override
    public boolean isInstrumented() {
        return isLowMemoryDevice(this);
    }

    @Override
    public int getNotificationTitleRes() {
        return R.string.engine_notification_title;
    }

    @Override
    public int getNotificationIconRes() {
        return R.drawable.ic_engine_notification;
    }

    @Override
    public PendingIntent createPendingIntent(int userId, String targetPackage, int requestCode, String action, PendingIntent pendingIntent) {
        return NotificationProxyActivity.createProxyIntent(this, userId, targetPackage, requestCode, action, pendingIntent);
    }

    @Override
    public String getAccountName() {
        return "(斗图)";
    }

    @Override
    public String getAuthority() {
        return "com.zenralix.parallel.intl.arm64";
    }

    @Override
    public String getSignature() {
        return "doubleagentintlarm64";
    }

    /**
     * Clears the Volley bitmap cache and Glide's memory cache, then requests a GC. Glide needs
     * clearMemory on the main thread, and each caller here runs there.
     */
    public void releaseMemory() {
        VolleyManager.clearBitmapCache();
        Glide.get(this).clearMemory();
        Runtime.getRuntime().gc();
    }

    /**
     * Tracks this app's resumed activities to send show and hide broadcasts and to free memory
     * once none is in the foreground.
     */
    private class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {
        /**
         * Holds activities between resume and pause; it is empty when none of this app's
         * activities is in the foreground.
         */
        private Set<Activity> activities = new HashSet<>();
        private Handler handler = new Handler(Looper.getMainLooper());
        private Runnable releaseTask = new Runnable() {
            @Override
            public void run() {
                releaseMemory();
            }
        };

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        /**
         * Cancels any pending release, since an activity is visible again.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            onServiceConnected(activity.getComponentName());
            activities.add(activity);
            handler.removeCallbacks(releaseTask);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            onServiceDisconnected(activity.getComponentName());
            activities.remove(activity);
            // Example: leaving A for B pauses A, empties the set and schedules a release in 5
            // seconds; B resuming within that time cancels it.
            if (activities.size() == 0) {
                handler.removeCallbacks(releaseTask);
                // Removing before posting keeps at most one release pending.
                handler.postDelayed(releaseTask, 5 * 1000);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
