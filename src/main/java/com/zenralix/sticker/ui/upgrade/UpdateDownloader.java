/*
 * Downloads self-update APKs with the system DownloadManager and keeps the update record in
 * preferences as JSON under the key self_update_info. Each enqueue method starts a download into
 * the public Downloads folder under the name from buildApkFileName and returns its id.
 * saveDownloadRecord stores that id with the server info and download type, and saveNotifyUpdate
 * and saveUpdateInfo rewrite the same key. queryDownloadInfo reads size, local path and status
 * back by id, and removeDownload cancels a download and deletes its file. checkDownloadEnvironment
 * tests storage state, free space and the Downloads folder.
 */
package com.zenralix.sticker.ui.upgrade;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenralix.sticker.R;
import com.zenralix.sticker.model.UpdateInfo;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.LogUtils;
import com.zenralix.sticker.utility.PrefsStore;

import java.io.File;

public class UpdateDownloader {
    /**
     * Removes the DownloadManager entry by id, then deletes the file at downloadInfo's path in a
     * separate step; an empty path skips the file step. downloadInfo must be non-null. The remove
     * count and the delete result are only logged and never returned.
     */
    public static void removeDownload(Context context, long removeId, UpdateInfo.DownloadInfo downloadInfo) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        int remove = downloadManager.remove(removeId);
        String downloadFilePath = downloadInfo.getFilePath();
        LogUtils.logInfo("fzy", "removeId: %s  filePath:%s", remove, downloadFilePath);
        if (!TextUtils.isEmpty(downloadFilePath)) {
            File downloadFile = new File(downloadFilePath);
            // A file that does not exist counts as not deleted, and delete is not called for it.
            boolean deleted = downloadFile.exists() ? downloadFile.delete() : false;
            LogUtils.logInfo("fzy", "downloadFile-->exist: %s  deleted:%s", downloadFile.exists(), deleted);
        }
    }

    /**
     * Looks up one download by id and returns its total size, local path and status. It returns
     * null when the cursor is null or empty, has no first row, or a read throws. In the last case
     * nothing is built, because the object is created only after all three columns are read.
     */
    public static UpdateInfo.DownloadInfo queryDownloadInfo(Context context, long downloadId) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        UpdateInfo.DownloadInfo downloadInfo = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = manager.query(query);
        // The cursor is closed here on this branch and in the finally block on the other, so every
        // path releases it.
        if (cursor == null || cursor.getCount() <= 0) {
            LogUtils.logInfo("fzy", "queryDownloadInfo(): empty cursor-->downloadId:%d", downloadId);
            if (cursor != null) {
                cursor.close();
            }
        } else {
            try {
                if (cursor.moveToNext()) {
                    //下载总文件大小
                    int fileSizeIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    long downloadFileSize = cursor.getLong(fileSizeIdx);
                    //下载文件localUri
                    int localUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    String downloadFilePath = cursor.getString(localUriIdx);
                    //下载状态
                    int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(statusIdx);

                    downloadInfo = new UpdateInfo.DownloadInfo();
                    downloadInfo.setFilePath(downloadFilePath != null && downloadFilePath.startsWith("file://") ? downloadFilePath.replace("file://", "") : downloadFilePath);
                    downloadInfo.setFileSize(downloadFileSize);
                    downloadInfo.setStatus(status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        LogUtils.logInfo("fzy", "queryDownloadInfo():%s", downloadInfo);
        return downloadInfo;
    }

    /**
     * Queues the server's APK for download over Wi-Fi only, with the system notification hidden,
     * into Downloads. It returns the DownloadManager id that queryDownloadInfo and removeDownload
     * expect.
     */
    public static long enqueueWifiDownload(Context context, UpdateInfo.ServerInfo serverInfo) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(serverInfo.getDownloadURL()));
        // 仅用于wifi状态下下载.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // 设置下载中每个apk文件的MimeType类型
        request.setMimeType("application/vnd.android");
        Resources resources = context.getResources();
        // 设置进度显示Title
        request.setTitle(resources.getString(R.string.self_update_progress_title, resources.getString(R.string.app_name), serverInfo.getVersionName()));
        // 设置下载的apk路径及文件名称
        String fileName = buildApkFileName(context, serverInfo.getVersionName());
        File downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        LogUtils.logInfo("fzy", "downloadFile:%s", downloadFile.getAbsolutePath());

        // A leftover file with the same name is deleted first, so the destination starts out free.
        if (downloadFile.exists()) {
            downloadFile.delete();
        }
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        LogUtils.logInfo("fzy", "performWiFiDownloadAction: url:%s", serverInfo.getDownloadURL());
        return downloadManager.enqueue(request);

    }

    /**
     * Works like enqueueWifiDownload, except that mobile data is allowed as well as Wi-Fi and the
     * system download notification stays visible.
     */
    public static long enqueueMobileDownload(Context context, UpdateInfo.ServerInfo serverInfo) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(serverInfo.getDownloadURL()));
        // 允许在移动网络和wifi状态下下载.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        // 设置下载中每个apk文件的MimeType类型
        request.setMimeType("application/vnd.android");
        Resources resources = context.getResources();
        // 设置进度显示Title
        request.setTitle(resources.getString(R.string.self_update_progress_title, resources.getString(R.string.app_name), serverInfo.getVersionName()));
        // 设置下载的apk路径及文件名称
        String fileName = buildApkFileName(context, serverInfo.getVersionName());
        File downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        LogUtils.logInfo("fzy", "downloadFile: %s", downloadFile.getAbsolutePath());

        if (downloadFile.exists()) {
            downloadFile.delete();
        }
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        LogUtils.logInfo("fzy", "performMobileDownloadAction: url:%s", serverInfo.getDownloadURL());
        return downloadManager.enqueue(request);
    }

    /**
     * Reads the stored record, sets its download id, server info and type, and writes it back, so
     * other saved fields such as the notify flag are kept. When the stored string parses to null,
     * a fresh record starts with notifying enabled.
     */
    public static UpdateInfo saveDownloadRecord(long downloadId, int downloadType, UpdateInfo.ServerInfo serverInfo) {
        UpdateInfo updateInfo = UpdateInfo.parseJsonString(PrefsStore.getInstance().getString("self_update_info"));
        if (updateInfo == null) {
            updateInfo = new UpdateInfo();
            updateInfo.setNotifyUpdate(true);
        }
        updateInfo.setDownloadId(downloadId);
        updateInfo.setServerInfo(serverInfo);
        updateInfo.setDownloadType(downloadType);
        PrefsStore.getInstance().putString("self_update_info", UpdateInfo.toJsonString(updateInfo));
        return updateInfo;
    }

    public static UpdateInfo saveNotifyUpdate(boolean notifyUpdate) {
        UpdateInfo updateInfo = UpdateInfo.parseJsonString(PrefsStore.getInstance().getString("self_update_info"));
        if (updateInfo == null) {
            updateInfo = new UpdateInfo();
            updateInfo.setNotifyUpdate(true);
        }
        // This replaces the default of true set just above, so a new record holds exactly the
        // caller's notifyUpdate.
        updateInfo.setNotifyUpdate(notifyUpdate);
        PrefsStore.getInstance().putString("self_update_info", UpdateInfo.toJsonString(updateInfo));
        return updateInfo;
    }

    /**
     * Overwrites the whole stored record with updateInfo, while the other two save methods merge
     * into the existing one.
     */
    public static UpdateInfo saveUpdateInfo(UpdateInfo updateInfo) {
        PrefsStore.getInstance().putString("self_update_info", UpdateInfo.toJsonString(updateInfo));
        return updateInfo;
    }

    /**
     * Builds package_version.apk, e.g. package p and version v give p_v.apk. Both enqueue methods
     * use it, so the same version always maps to the same file.
     */
    private static String buildApkFileName(Context context, String versionName) {
        StringBuilder builder = new StringBuilder();
        builder.append(context.getPackageName());
        builder.append("_");
        builder.append(versionName);
        builder.append(".apk");
        return builder.toString();
    }

    /**
     * Returns true only when external storage is ready, free space is at least fileSize, and the
     * public Downloads folder exists or can be created. Each failure shows its own toast when
     * hasToast is set. Example: fileSize 1000 with 400 available fails at the space check, and the
     * folder is never touched.
     */
    public static boolean checkDownloadEnvironment(Context context, long fileSize, boolean hasToast) {
        boolean status = false;
        if (!DensityUtils.isExternalStorageReady(context)) {
            if (hasToast)
                Toast.makeText(context, R.string.sdcard_removed, Toast.LENGTH_SHORT).show();
        } else if (DensityUtils.getAvailableExternalSize(context) < fileSize) {
            if (hasToast)
                Toast.makeText(context, R.string.no_enough_space, Toast.LENGTH_SHORT).show();
        } else {
            File target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            boolean dirExist = target.exists();
            if (!dirExist) {
                // mkdir creates only the last folder level, so a missing parent also gives false.
                status = target.mkdir();
            } else {
                status = dirExist;
            }
            if (!status) {
                if (hasToast)
                    Toast.makeText(context, R.string.download_path_not_found, Toast.LENGTH_SHORT).show();
            }
        }

        return status;
    }
}
