/*
 * Opens plugin apps inside a per-uid plugin environment. The static entry points launchFromResolve
 * and launchPackage both go through tryLaunch, which has three outcomes: it shows a notice for a
 * blocked package, launches directly when the package is installed and allowed, or starts this
 * activity as a loading screen. The loading screen reads the uid, package, target ActivityInfo and
 * an optional launch intent from its extras, and matches the fullscreen flag of the target theme.
 * After 500 ms it starts a worker thread that marks the package launched and asks
 * PluginServiceClient to start it. A timeout runnable on the main handler shows a dialog if the
 * launch takes 15 or 60 seconds; onPause and onDestroy dismiss that dialog, and onDestroy also
 * reports how long the screen lived.
 */
package com.zenralix.sticker.ui;

import Reflection.com.android.internal.R_DA;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.doubleagent.utility.PackageManagerWrapper;
import com.zenralix.multidroid.service.PluginAccessChecker;
import com.zenralix.multidroid.service.PluginManager;
import com.zenralix.multidroid.service.PluginServiceClient;
import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.IconLoader;
import com.zenralix.sticker.ProcessNameResolver;
import com.zenralix.sticker.ProgressInterpolator;
import com.zenralix.sticker.R;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.utility.AppLaunchTracker;
import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.widgets.dialog.TipDialog;
import com.zenralix.sticker.widgets.smoothprogressbar.CircularProgressBar;

import java.util.HashSet;
import java.util.Set;

/**
 * Loading screen shown while a plugin app is prepared. The plugin is launched on a background
 * thread, and a dialog is offered if the launch takes too long.
 * <p/>
 * The theme of the target activity is read from its resources to match its fullscreen setting.
 */
public class MiddlewareActivity extends Activity implements Handler.Callback {
    /**
     * tryLaunch writes these extra keys and onCreate reads them back, so both sides must use the
     * same constants.
     */
    private static final String INTENT_KEY_UID = "com.zenralix.sticker.ui.MiddlewareActivity.uid";
    private static final String INTENT_KEY_PACKAGE = "com.zenralix.sticker.ui.MiddlewareActivity.package";
    private static final String INTENT_KEY_ACTIVITY_INFO = "com.zenralix.sticker.ui.MiddlewareActivity.activity_info";
    private static final String INTENT_KEY_LAUNCH_INTENT = "com.zenralix.sticker.ui.MiddlewareActivity.launchintent";

    /**
     * Message codes for handler. launchRunnable queues MESSAGE_LAUNCH with a 100 ms delay and then
     * removes it, and handleMessage consumes both codes without doing anything more.
     */
    private static final int MESSAGE_LAUNCH = 1;
    private static final int MESSAGE_FINISH = 2;

    /**
     * Set from the extras in onCreate. A negative value, including the -1 default when the extra
     * is absent, makes onCreate finish at once.
     */
    private int uid;
    private String packageName;
    /**
     * The handler is created along with the activity on the main thread, so timeoutRunnable and
     * the delayed starter posted in onCreate run there, while launchRunnable itself runs on a
     * worker thread.
     */
    private Handler handler = new Handler(this);
    private ImageView iconView;
    private CharSequence appLabel;
    /**
     * Captured at the start of onCreate; onDestroy subtracts it from the current time to report
     * usage in milliseconds.
     */
    private long startTime;
    private PackageInfo packageInfo;
    /**
     * Non-null only when the screen was started via launchFromResolve; when it is null,
     * launchRunnable launches the plugin by package name instead.
     */
    private Intent launchIntent = null;

    /**
     * Runs on the worker thread started from onCreate. The plugin manager is told about the launch
     * before the launch call, and the intent form of launchPlugin is used whenever launchIntent
     * was passed.
     */
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessageDelayed(MESSAGE_LAUNCH, 100);
            notifyPluginLaunch();
            handler.removeMessages(MESSAGE_LAUNCH);
            handler.sendEmptyMessage(MESSAGE_FINISH);
            Log.i("LBE-Sec", "start plugin activity");
            AppLaunchTracker.getInstance().recordLaunch(packageName);
            PluginServiceClient client = PluginServiceClient.getInstance(MiddlewareActivity.this);
            if (null != launchIntent) {
                client.launchPlugin(uid, launchIntent);
            } else {
                client.launchPlugin(uid, packageName);
            }
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };
    /**
     * Posted from onCreate with a 15 s or 60 s delay. The first dialog button stops the plugin
     * service and then finishes; the other button only finishes. Any exception while building or
     * showing the dialog is swallowed.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String message = getString(R.string.main_launching_dialog_content, appLabel);
                tipDialog = new TipDialog.Builder(MiddlewareActivity.this)
                        .setCancelable(false)
                        .setIcon(R.drawable.lbe_logo_72)
                        .setMessage(Html.fromHtml(message))
                        .setPositiveButton(R.string.common_iknow_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PluginServiceClient.getInstance(MiddlewareActivity.this).stopService();
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            } catch (Exception e) {
            }
        }
    };
    /**
     * Kept so that onPause and onDestroy can dismiss the timeout dialog; it stays null until
     * timeoutRunnable fires.
     */
    private TipDialog tipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DAApp.getInstance().register(this);

        startTime = System.currentTimeMillis();

        try {

            Intent intent = getIntent();
            uid = intent.getIntExtra(INTENT_KEY_UID, -1);
            packageName = intent.getStringExtra(INTENT_KEY_PACKAGE);
            ActivityInfo targetActivity = intent.getParcelableExtra(INTENT_KEY_ACTIVITY_INFO);
            launchIntent = intent.getParcelableExtra(INTENT_KEY_LAUNCH_INTENT);
            // Any missing required extra ends the screen before a layout is set. launchIntent is
            // optional and is not checked.
            if (uid < 0 || TextUtils.isEmpty(packageName) || null == targetActivity) {
                finish();
                return;
            }

            Drawable icon = null;
            // Label and icon are filled only when PackageUtils finds the package; otherwise
            // appLabel stays null and showIcon draws nothing.
            packageInfo = PackageUtils.getPackageInfo(this, packageName, 0);
            if (null != packageInfo) {
                appLabel = PackageUtils.getAppLabel(packageInfo);
                // getPackageIconRes gives 0 for packages without a bundled icon, and that 0 is
                // passed to IconLoader unchanged.
                int iconId = getPackageIconRes(packageName);
                icon = IconLoader.loadIcon(getResources(), iconId, null);
            }

            // Follow the fullscreen setting of the target activity's theme
            ComponentName componentName = new ComponentName(targetActivity.packageName, targetActivity.name);
            PackageManagerWrapper packageManager = new PackageManagerWrapper(this);
            // Resources come from the target's own package so that its theme id resolves. Applying
            // that theme to a fresh Theme and reading the Window styleable yields
            // windowFullscreen, which defaults to false.
            Resources resources = packageManager.getResourcesForActivity(componentName);
            Resources.Theme theme = resources.newTheme();
            theme.applyStyle(targetActivity.getThemeResource(), true);
            TypedArray typedArray = theme.obtainStyledAttributes(R_DA.styleable.Window.get());
            boolean isFullscreen = typedArray.getBoolean(R_DA.styleable.Window_windowFullscreen.get(), false);
            typedArray.recycle();
            // requestWindowFeature has to run before setContentView below, which is why the target
            // theme is read first.
            if (isFullscreen) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setContentView(R.layout.activity_middle);

            iconView = (ImageView) findViewById(R.id.iv_avatar);
            CircularProgressBar progressBar = (CircularProgressBar) findViewById(R.id.cpb_progress_loading);
            progressBar.setInterpolator(new ProgressInterpolator());
            showIcon(iconView, icon);

            TextView loadingView = (TextView) findViewById(R.id.tv_loading);
            loadingView.setText(getString(R.string.main_loading, appLabel));

            // A package launched for the first time gets a longer wait before the timeout dialog
            Set<String> launchedPackageNameSet = PrefsStore.getInstance().getStringSet("launched_package_set");
            if (null == launchedPackageNameSet) {
                launchedPackageNameSet = new HashSet<String>();
            }
            // Example: the first open of a package waits 60000 ms and adds the package to the
            // stored set, so every later open of that package waits 15000 ms.
            int delayMs;
            if (launchedPackageNameSet.contains(packageName)) {
                delayMs = 15000;
            } else {
                delayMs = 60000;
                launchedPackageNameSet.add(packageName);
                PrefsStore.getInstance().putStringSet("launched_package_set", launchedPackageNameSet);
            }
            handler.postDelayed(timeoutRunnable, delayMs);

        } catch (Exception e) {
            // A failure while reading extras, resources or the theme closes the screen, and the
            // return skips scheduling the launch.
            e.printStackTrace();
            finish();
            return;
        }
        // The launch starts 500 ms after onCreate, on a new thread rather than the main one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Thread thread = new Thread(launchRunnable);
                thread.start();
            }
        }, 500);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_LAUNCH:
                break;
        }
        return true;
    }

    private void notifyPluginLaunch() {
        PluginServiceClient.getInstance(this).getPluginManager().markLaunched(uid, packageName);
    }

    /**
     * Maps two hard-coded package names to bundled drawables; any other name, including null,
     * gives 0.
     */
    private int getPackageIconRes(String packageName) {
        return TextUtils.equals(packageName, "com.tencent.mobileqq") ? R.drawable.pkg_icon_qq :
                TextUtils.equals(packageName, "com.tencent.mm") ? R.drawable.pkg_icon_wechat : 0;
    }

    /**
     * Does nothing for a null icon. The pre-draw listener removes itself on the first frame and
     * returns true so that drawing goes ahead.
     */
    private void showIcon(final ImageView view, Drawable icon) {
        if (null == icon) {
            return;
        }
        view.setImageDrawable(icon);
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatsReporter.reportStart(this);
    }

    @Override
    protected void onPause() {
        // Dismissing here keeps the dialog from outliving the visible screen. The timeout is not
        // cancelled here, so if it fires later it builds a new dialog.
        if (null != tipDialog) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatsReporter.reportStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes a pending timeout so that no dialog is built for a destroyed activity.
        handler.removeCallbacks(timeoutRunnable);

        if (null != tipDialog) {
            tipDialog.dismiss();
            tipDialog = null;
        }

        // Usage is reported only when onCreate found package info. For example, a screen destroyed
        // 3200 ms after onCreate reports the string "3200".
        if (null != packageInfo) {
            long usage = System.currentTimeMillis() - startTime;
            StatsReporter.reportUsage(packageName, appLabel == null ? null : appLabel.toString(),
                    packageInfo.versionName, String.valueOf(usage));
        }

        if (null != iconView) {
            iconView.clearAnimation();
        }
    }

    /**
     * Entry point for an already resolved intent. info and info.activityInfo must be non-null
     * because the package name is read from them. fromResolve=true makes both launch paths use the
     * given intent.
     */
    public static void launchFromResolve(Activity activity, int uid, Intent intent, ResolveInfo info, String source) {
        tryLaunch(activity, uid, intent, info, source, info.activityInfo.packageName, true);
    }

    /**
     * Builds the package's launch intent and resolves it in the given uid. If either step yields
     * null, nothing happens and no dialog or message is shown.
     */
    public static void launchPackage(Activity activity, int uid, String packageName, String source) {
        PluginManager pluginManager = PluginServiceClient.getInstance(activity).getPluginManager();
        PackageManagerWrapper packageManager = new PackageManagerWrapper(activity);
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (null != intent) {
            ResolveInfo resolveInfo = pluginManager.resolveIntent(uid, intent, 0);
            if (null != resolveInfo) {
                tryLaunch(activity, uid, intent, resolveInfo, source, packageName, false);
            }
        }
    }

    /**
     * Builds a plain first line followed by three bulleted lines. Each is formatted with the app
     * label, or with the package name when the package is unknown.
     */
    private static void showLaunchNoticeDialog(Activity activity, String packageName) {
        CharSequence appName = packageName;
        PackageInfo pluginPackageInfo = PackageUtils.getPackageInfo(activity, packageName, 0);
        if (null != pluginPackageInfo) {
            appName = PackageUtils.getAppLabel(pluginPackageInfo);
        }
        Resources resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The bullet gap is 4 dp in pixels, for example 8 px at density 2.0.
        int margin = (int) (2 * metrics.density * 2);
        String message1 = resources.getString(R.string.sticker_launch_notice_message1, appName);

        SpannableStringBuilder message = new SpannableStringBuilder(message1 + "\n");
        String message2 = resources.getString(R.string.sticker_launch_notice_message2, appName) + "\n";
        SpannableString span1 = new SpannableString(message2);
        span1.setSpan(new BulletSpan(margin), 0, span1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.append(span1);

        String message3 = resources.getString(R.string.sticker_launch_notice_message3, appName) + "\n";
        SpannableString span2 = new SpannableString(message3);
        span2.setSpan(new BulletSpan(margin), 0, span2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.append(span2);

        String message4 = resources.getString(R.string.sticker_launch_notice_message4, appName, appName) + "\n";
        SpannableString span3 = new SpannableString(message4);
        span3.setSpan(new BulletSpan(margin), 0, span3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.append(span3);

        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.common_iknow_btn, null)
                .show();
    }

    /**
     * Outcomes in order: a blocked package only shows the notice; an installed and allowed package
     * launches at once from the caller's activity; otherwise this activity is started as a loading
     * screen, which needs a non-null ResolveInfo with activityInfo.
     */
    private static void tryLaunch(Activity activity, int uid, Intent intent, ResolveInfo info, String source,
                                  String packageName, boolean fromResolve) {

        PluginServiceClient client = PluginServiceClient.getInstance(activity);
        PluginManager pluginManager = client.getPluginManager();

        // A package the engine denies only shows the notice dialog and is never launched from this path.
        if (client.getService().isPackageBlocked(packageName)) {
            showLaunchNoticeDialog(activity, packageName);
        } else {
            String processName = packageName;
            if (info != null && info.activityInfo != null) {
                // The process name is taken from the resolved activity when one is available;
                // otherwise the package name is used.
                processName = ProcessNameResolver.resolve(info.activityInfo.processName, info.activityInfo.packageName);
            }
            // isInstalledSuccess ends up true only when installation succeeds and the access
            // checker also allows this uid and package.
            boolean isInstalledSuccess = client.ensureInstalled(uid, packageName, processName);
            if (isInstalledSuccess) {
                PluginAccessChecker checker = PluginAccessChecker.getInstance(
                        activity.getApplicationContext());
                isInstalledSuccess = checker.isAllowed(uid, packageName);
            }
            // The launch is reported with its success flag and source only when the host knows the
            // package.
            PackageInfo pi = PackageUtils.getPackageInfo(activity, packageName, 0);
            if (null != pi) {
                CharSequence appName = PackageUtils.getAppLabel(pi);
                StatsReporter.reportLaunch(packageName, appName == null ? null : appName.toString(), pi.versionName,
                        isInstalledSuccess, source);
            }

            if (isInstalledSuccess) {
                client.markLaunched(uid, packageName);

                if (fromResolve) {
                    client.launchPlugin(uid, intent);
                } else {
                    client.launchPlugin(uid, packageName);
                }
            } else if (null != info && info.activityInfo != null) {
                // For an activity alias, the real target class is resolved instead, and an
                // explicit caller intent is pointed at that class. If this resolution returns
                // null, the loading screen is skipped.
                if (null != info.activityInfo.targetActivity) {
                    ComponentName cn = new ComponentName(info.activityInfo.packageName,
                            info.activityInfo.targetActivity);
                    Intent toIntent = new Intent().setComponent(cn);
                    info = pluginManager.resolveIntent(uid, toIntent, 0);
                    if (null != intent.getComponent()) {
                        intent.setComponent(cn);
                    }
                }

                if (null != info) {
                    Intent middleIntent = new Intent(activity, MiddlewareActivity.class);
                    middleIntent.putExtra(INTENT_KEY_UID, uid);
                    middleIntent.putExtra(INTENT_KEY_PACKAGE, packageName);
                    middleIntent.putExtra(INTENT_KEY_ACTIVITY_INFO, info.activityInfo);
                    // Only the resolve path passes its intent; for launchPackage, launchRunnable
                    // falls back to the package name.
                    if (fromResolve) {
                        middleIntent.putExtra(INTENT_KEY_LAUNCH_INTENT, intent);
                    }
                    activity.startActivity(middleIntent);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        }
    }
}
