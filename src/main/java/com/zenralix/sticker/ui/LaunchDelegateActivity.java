/*
 * Entry point for home-screen shortcuts. It acts only on intents carrying its launch action: it
 * starts the upgrade and condition-access services, then passes a uid and package name on. If the
 * plugin service client is not connected, launchPackage connects on a worker thread and posts the
 * launch back to the main thread. launchMiddleware checks that the package is installed for that
 * uid, then either launches it through MiddlewareActivity or shows an error toast, and finishes
 * the activity. Any intent that fails a check makes the activity finish at once.
 */
package com.zenralix.sticker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenralix.multidroid.service.PluginServiceClient;
import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.R;
import com.zenralix.sticker.service.ConditionAccessService;
import com.zenralix.sticker.ui.upgrade.UpgradeIntentService;

/**
 * 来自桌面快捷方式的入口
 */
public class LaunchDelegateActivity extends Activity {
    private static final String LAUNCH_PACKAGE_ACTION = "com.zenralix.emoticon.ACTION_LAUNCH_PACKAGE";
    private static final String EXTRA_LAUNCH_UID = "EXTRA_LAUNCH_UID";
    private static final String EXTRA_LAUNCH_PACKAGE = "EXTRA_LAUNCH_PACKAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Stays true unless a launch is handed off, and launchMiddleware then takes over finishing
        // the activity.
        boolean needFinish = true;
        if (intent != null && LAUNCH_PACKAGE_ACTION.equals(intent.getAction())) {
            // Failures to start either service are swallowed so the shortcut launch still goes
            // ahead.
            try {
                startService(new Intent(this, UpgradeIntentService.class));
            } catch (Exception e) {
            }
            try {
                startService(new Intent(this, ConditionAccessService.class));
            } catch (RuntimeException e) {
            }
            // A missing uid extra yields -1, which the check below rejects, as it does a null or
            // empty package name.
            int uid = intent.getIntExtra(EXTRA_LAUNCH_UID, -1);
            String packageName = intent.getStringExtra(EXTRA_LAUNCH_PACKAGE);
            if (uid >= 0 && !TextUtils.isEmpty(packageName)) {
                needFinish = false;
                launchPackage(this, uid, packageName);
            }
        }

        if (needFinish) {
            finish();
        }
    }

    public static void launchPackage(final Activity activity, final int uid, final String packageName) {
        if (!PluginServiceClient.isConnected()) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    DAApp.getInstance().connectService();
                    // connectService runs on the worker thread; the launch and the toast are
                    // posted back to the main looper.
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    launchMiddleware(activity, uid, packageName);
                                }
                            }
                    );
                }
            }.start();
        } else {
            launchMiddleware(activity, uid, packageName);
        }
    }

    private static void launchMiddleware(final Activity activity, final int uid, final String packageName) {
        if (PluginServiceClient.getInstance(DAApp.getInstance()).getService().isPackageInstalled(uid, packageName)) {
            MiddlewareActivity.launchPackage(activity, uid, packageName, "shortcut");
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.launch_error, Toast.LENGTH_LONG).show();
        }

        // Skips finish when the activity is already finishing.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
