/*
 * Runs on the IntentService worker thread: it checks the server for a newer build at most once a
 * day, stores the result and decides what to do with it. checkForUpdate loads the saved info and,
 * when a check is due, replaces it only for a higher server version, removing the old download.
 * processUpdateInfo then, for a version above 9 with notification on, inspects the download.
 * Missing, paused, failed or mismatched downloads are removed and re-planned through
 * resolveUpdateAction, while a matching completed download brings up the install dialog.
 * dispatchUpdateAction turns each plan into a dialog or a Wi-Fi download.
 */
package com.zenralix.sticker.ui.upgrade;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import com.zenralix.sticker.FeedbackApi;
import com.zenralix.sticker.UpdateMessages;
import com.zenralix.sticker.model.UpdateInfo;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.PrefsStore;

import java.util.ArrayList;
import java.util.Arrays;

public class UpgradeIntentService extends IntentService {


    /**
     * Class names compared against the classname extra; registerDialogActivity adds to it.
     */
    private ArrayList<String> registeredClassNames;

    public UpgradeIntentService() {
        super("UpgradeCheck");
        registeredClassNames = new ArrayList<>();
    }

    /**
     * Due once strictly more than a day has passed since the last successful check; a missing time
     * reads as 0, so that check is due. A check 25 h ago is due; one exactly 24 h ago is not.
     */
    private boolean isUpdateCheckDue() {
        long lastCheckTime = PrefsStore.getInstance().getLong("last_check_update_time", 0);
        return System.currentTimeMillis() - lastCheckTime > DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Null when offline or when fetchUpdate returns null.
     */
    private UpdateMessages.UpdateResponse fetchUpdateResponse(Context context) {
        UpdateMessages.UpdateResponse updateResponse = null;
        if (DensityUtils.isConnected(context)) {
            final UpdateMessages.UpdateRequest updateRequest = FeedbackApi.buildUpdateRequest(getBaseContext());
            updateResponse = FeedbackApi.fetchUpdate(getBaseContext(), updateRequest);
        }
        return updateResponse;
    }

    private UpdateInfo checkForUpdate(Context context) {
        UpdateInfo updateInfo = UpdateInfo.parseJsonString(PrefsStore.getInstance().getString("self_update_info", null));
        if (isUpdateCheckDue()) {
            // The force flag is cleared before each due check; processUpdateInfo sets it again if
            // the saved info is still a forced upgrade.
            PrefsStore.getInstance().putBoolean("enable_force_upgrade", false);
            UpdateMessages.UpdateResponse response = fetchUpdateResponse(context);
            if (response != null && response.resultCode == 1) {
                // The time is stored only for resultCode 1, so an offline or failed check is
                // retried on the next run.
                PrefsStore.getInstance().putLong("last_check_update_time", System.currentTimeMillis());
                if (response.selfUpdate != null) {
                    // Replaces the saved info when none exists or the server version is higher.
                    // With saved 10, server 11 replaces it and server 10 keeps it; saved info with
                    // null server info is kept.
                    if (updateInfo == null || (updateInfo.getServerInfo() != null && response.selfUpdate.versionCode > updateInfo.getServerInfo().getVersionCode())) {
                        if (updateInfo != null) {
                            UpdateInfo.DownloadInfo infoDownload = UpdateDownloader.queryDownloadInfo(context, updateInfo.getDownloadId());
                            if (infoDownload != null) {
                                UpdateDownloader.removeDownload(context, updateInfo.getDownloadId(), infoDownload);
                            }
                        }
                        updateInfo = new UpdateInfo();
                        updateInfo.setNotifyUpdate(true);
                        updateInfo.setSelfUpdate(response.selfUpdate);
                    }
                    // Saved even when unchanged, so a kept record is written back after every
                    // successful check.
                    UpdateDownloader.saveUpdateInfo(updateInfo);
                }
            }
        }
        return updateInfo;
    }

    public static boolean isForceUpgradeEnabled() {
        // Reads the flag that processUpdateInfo sets for forced upgrades and checkForUpdate clears
        // before each check.
        return PrefsStore.getInstance().getBoolean("enable_force_upgrade");
    }

    private void processUpdateInfo(Context context, UpdateInfo updateInfo) {
        // 9 is the version code of this build
        if (9 < updateInfo.getServerInfo().getVersionCode() && updateInfo.isNotifyUpdate()) {
            if (updateInfo.getServerInfo().isForceUpgrade() && !PrefsStore.getInstance().getBoolean("enable_force_upgrade")) {
                PrefsStore.getInstance().putBoolean("enable_force_upgrade", true);
            }

            // Looked up by the saved download id; null means no download is known for it.
            UpdateInfo.DownloadInfo downloadInfo = UpdateDownloader.queryDownloadInfo(context, updateInfo.getDownloadId());
            if (downloadInfo == null) {
                dispatchUpdateAction(resolveUpdateAction(context, updateInfo.getServerInfo().getDownloadSize()), updateInfo);
            } else if (downloadInfo.status == DownloadManager.STATUS_SUCCESSFUL) {
                PackageInfo packageInfo = PackageUtils.getApkPackageInfo(context, downloadInfo.getFilePath());
                // A completed file that yields no package info cannot be installed, so it is
                // removed and the action is planned again.
                if (packageInfo == null) {
                    UpdateDownloader.removeDownload(context, updateInfo.getDownloadId(), downloadInfo);
                    dispatchUpdateAction(resolveUpdateAction(context, updateInfo.getServerInfo().getDownloadSize()), updateInfo);
                } else {
                    // Install is offered only if the file's version equals the server's and the
                    // signatures match. For example, server 12 with a file of 11 is removed and
                    // re-planned.
                    if (updateInfo.getServerInfo().getVersionCode() == packageInfo.versionCode
                            && hasMatchingSignature(context, downloadInfo.getFilePath())) {
                        dispatchUpdateAction(1, updateInfo);
                    } else {
                        UpdateDownloader.removeDownload(context, updateInfo.getDownloadId(), downloadInfo);
                        dispatchUpdateAction(resolveUpdateAction(context, updateInfo.getServerInfo().getDownloadSize()), updateInfo);
                    }
                }
            } else {
                // Paused or failed downloads are dropped and re-planned. Any other status, such as
                // one still running, is left alone so no second download starts.
                switch (downloadInfo.getStatus()) {
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_FAILED:
                        UpdateDownloader.removeDownload(context, updateInfo.getDownloadId(), downloadInfo);
                        dispatchUpdateAction(resolveUpdateAction(context, updateInfo.getServerInfo().getDownloadSize()), updateInfo);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns false for an unreadable archive, missing signatures or an unknown installed package;
     * otherwise it needs the same package name and equal signature arrays.
     */
    private static boolean hasMatchingSignature(Context context, String apkPath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || installed.signatures == null) {
                return false;
            }
            return context.getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void registerDialogActivity() {
        if (registeredClassNames != null) {
            registeredClassNames.add("com.zenralix.sticker.ui.upgrade.UpgradeDialogActivity");
        }
    }

    @Override protected void onHandleIntent(Intent intent) {
        try {
            // A null intent makes this throw inside the try, which is ignored so the update check
            // still runs.
            String classname = intent.getStringExtra("classname");
            if (classname != null) {
                registerDialogActivity();
                // When the extra names the upgrade dialog class, the service returns without
                // checking.
                if (isRegisteredClass(classname)) {
                    return;
                }
            }
        } catch (Exception e) {
            // ignore;
        }
        UpdateInfo updateInfo = checkForUpdate(this);
        if (updateInfo != null && updateInfo.getServerInfo() != null) {
            processUpdateInfo(this, updateInfo);
        }
    }

    private boolean isRegisteredClass(String classname) {
        if (registeredClassNames != null) {
            return registeredClassNames.contains(classname);
        }
        return false;
    }

    // 1: install dialog, 2: download dialog, 3: download right away
    private void dispatchUpdateAction(int action, UpdateInfo updateInfo) {
        // Any other value, such as 0 from resolveUpdateAction, does nothing.
        switch (action) {
            case 1:
                showUpgradeDialog(1);
                break;
            case 2:
                showUpgradeDialog(2);
                break;
            case 3:
                startDownload(updateInfo.getServerInfo());
                break;
            default:
                break;
        }
    }

    public void startDownload(UpdateInfo.ServerInfo serverInfo) {
        // Records the id as a Wi-Fi download so processUpdateInfo finds it by id on its next run.
        final long downloadId = UpdateDownloader.enqueueWifiDownload(this, serverInfo);
        UpdateDownloader.saveDownloadRecord(downloadId, UpdateInfo.DOWNLOAD_TYPE_WIFI, serverInfo);
    }

    /**
     * Returns 3 on Wi-Fi and 2 on other connections, and 0 when the environment check fails or
     * there is no connection.
     */
    private int resolveUpdateAction(Context context, int downloadSize) {
        final boolean environmentOk = UpdateDownloader.checkDownloadEnvironment(context, downloadSize, false);
        final boolean isConnected = DensityUtils.isConnected(context);
        if (environmentOk && isConnected) {
            return DensityUtils.isWifi(context) ? 3 : 2;
        }
        return 0;
    }

    private void showUpgradeDialog(int updateAction) {
        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK; the dialog is started
        // only when canShowUpgradeDialog allows it.
        if (PackageUtils.canShowUpgradeDialog(this)) {
            startActivity(new Intent(this, UpgradeDialogActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("update_action", updateAction));
        }
    }

}
