/*
 * Uploads queued crash logs for named packages, limited by network type. addPendingReport adds a
 * package name to a set kept in PrefsStore and starts the service. On Wi-Fi, onHandleIntent
 * reports only if more than five minutes have passed since the last report; otherwise it posts a
 * delayed retry on a static Handler. On mobile data it reports after 24 hours; otherwise it
 * registers a one-shot receiver that restarts the service when Wi-Fi appears. reportPendingCrashes
 * uploads each package's zipped logs, drops the successful ones from the set and records the time.
 */
package com.zenralix.sticker.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;

import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.model.FeedbackPkgItem;
import com.zenralix.sticker.FeedbackApi;
import com.zenralix.sticker.UpdateResponse;
import com.zenralix.sticker.StatsReporter;
import com.zenralix.sticker.utility.ViewUtils;
import com.zenralix.sticker.utility.LogUtils;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.utility.DensityUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrashReportService extends IntentService {
    /**
     * Static so that the static retryRunnable can reach it. It is replaced on every construction
     * with a Handler on the constructing thread's looper, so delayed retries outlive the worker
     * thread.
     */
    private static volatile Handler handler;
    /**
     * Set to true when networkReceiver is registered and cleared atomically before unregistering.
     * Only one registration and one restart can happen per cycle.
     */
    private static volatile AtomicBoolean receiverRegistered = new AtomicBoolean(false);
    private static Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (handler != null && DAApp.getInstance() != null) {
                // Drops any other pending copy of this retry before restarting the service.
                handler.removeCallbacks(this);
                try {
                    DAApp.getInstance().startService(new Intent(DAApp.getInstance(), CrashReportService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public CrashReportService() {
        super("CrashReport");
        handler = new Handler();
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for mobile or lost connections are ignored, and the receiver stays
            // registered until Wi-Fi is seen.
            if (DensityUtils.isWifiConnected(context)) {
                if (receiverRegistered.getAndSet(false)) {
                    // Unregistered through the application context, matching where it was
                    // registered.
                    context.getApplicationContext().unregisterReceiver(this);
                    try {
                        context.startService(new Intent(context, CrashReportService.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    };

    @Override
    protected void onHandleIntent(Intent intent) {

        LogUtils.logInfo("fzy", "onHandleIntent()");
        try {
            long lastReportTimestamp = PrefsStore.getInstance().getLong("last_report_crash_time");
            // Example: a report 10 minutes ago gives diff = 600000 ms. That passes the Wi-Fi limit
            // of 300000 but not the mobile limit of 86400000, so on mobile data the receiver is
            // registered instead.
            long diff = System.currentTimeMillis() - lastReportTimestamp;
            if (DensityUtils.isWifiConnected(this)) {
                // Math.abs means a stored time more than five minutes in the future also allows a
                // report.
                if (Math.abs(System.currentTimeMillis() - lastReportTimestamp) > 5 * 60 * 1000) {
                    reportPendingCrashes();
                } else {
                    /** 时间过短，5分钟之后执行一次 */
                    handler.removeCallbacks(retryRunnable);
                    handler.postDelayed(retryRunnable, 5 * 60 * 1000);
                }
            } else if (DensityUtils.isMobileConnected(this)) {
                LogUtils.logInfo("fzy", "processReportCrash()-->MOBILE");
                if (diff > 24 * 60 * 60 * 1000) {
                    reportPendingCrashes();

                } else if (!receiverRegistered.getAndSet(true)) {
                    IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    // On the application, since this service is destroyed once the intent is
                    // handled.
                    getApplicationContext().registerReceiver(networkReceiver, intentFilter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportPendingCrashes() {
        Set<String> packageNames = PrefsStore.getInstance().getStringSet("pending_report_crash_packages");
        LogUtils.logInfo("fzy", "before pending report pkgs:%s", ViewUtils.joinSet(PrefsStore.getInstance().getStringSet("pending_report_crash_packages")));
        // With nothing pending, the timestamp is left alone, so the next run is not held back.
        if (packageNames != null && packageNames.size() > 0) {
            Iterator<String> iterator = packageNames.iterator();
            while (iterator.hasNext()) {
                String packageName = iterator.next();
                // Failed packages stay in the set for a later run. Removing through the iterator
                // keeps the loop valid.
                if (reportCrashLog(this, packageName)) {
                    iterator.remove();
                }
            }
            PrefsStore.getInstance().putStringSet("pending_report_crash_packages", packageNames);
            // Recorded even when every upload failed, which also holds back the next attempt.
            PrefsStore.getInstance().putLong("last_report_crash_time", System.currentTimeMillis());
            LogUtils.logInfo("fzy", " after pending report pkgs:%s", ViewUtils.joinSet(PrefsStore.getInstance().getStringSet("pending_report_crash_packages")));
        }
    }

    public static void addPendingReport(Context context, String packageName) {
        Set<String> packageNames = PrefsStore.getInstance().getStringSet("pending_report_crash_packages");
        if (!TextUtils.isEmpty(packageName)) {
            if (packageNames == null) {
                packageNames = new HashSet<>();
            }
            packageNames.add(packageName);
            PrefsStore.getInstance().putStringSet("pending_report_crash_packages", packageNames);
            // Each call reports the whole pending set, not just the newly added name.
            StatsReporter.reportThirdPartyCrash(new ArrayList<String>(packageNames));
            LogUtils.logInfo("fzy", "updatePendingReportPackages:%s", ViewUtils.joinSet(PrefsStore.getInstance().getStringSet("pending_report_crash_packages")));
        }
        try {
            // Starts the service even when packageName is empty, so this call also flushes the
            // existing queue.
            context.startService(new Intent(context, CrashReportService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean reportCrashLog(Context context, String packageName) {
        boolean result = false;
        FeedbackPkgItem pkgItem = new FeedbackPkgItem(packageName);

        String[] files = pkgItem.getLogFolder().list();
        // A missing or empty log folder counts as done, so the package leaves the queue.
        if (files == null || files.length == 0) {
            LogUtils.logInfo("fzy", "performReportCrashLogAction --> no log files:%s", pkgItem.getPackageName());
            return true;
        }
        byte[] buffer = pkgItem.readZipFileToBytes();
        // Without Wi-Fi only small log archives are uploaded
        if (DensityUtils.isWifiConnected(context) || buffer.length <= 150 * 0x400) {

            UpdateResponse.FeedbackResult feedbackResult = FeedbackApi.sendFeedback(context, FeedbackApi.createFeedbackRequest(context, "auto_report", packageName, "auto_report", "auto_report", buffer));

            // Only status 1 counts as success. Log files are deleted only in that case.
            if (feedbackResult != null && feedbackResult.status == 1) {
                LogUtils.logInfo("fzy", "performReportCrashLogAction() success-->issuePackage:%s", pkgItem.getPackageName());
                pkgItem.deleteLogFiles();
                result = true;

            } else {
                LogUtils.logInfo("fzy", "performReportCrashLogAction() failed-->issuePackage:%s", pkgItem.getPackageName());
                result = false;
            }
        }

        return result;
    }

}
