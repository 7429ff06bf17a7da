/*
 * Keeps, per DownloadManager download id, the virtual user, package and listener id that
 * registered it, and tells listeners when records are added or removed and when a completed
 * download matches. handleDownloadComplete acts as the filter: it is given each receiver's
 * broadcast, and the broadcast is delivered only when it returns the intent. Every access to
 * records and listeners is synchronized on this instance.
 */
package com.zenralix.doubleagent.service;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads plugins started through the device's DownloadManager, by download id: a finished
 * download is announced only to the plugin that started it.
 */
public class DownloadHelper {
    /** Told of plugin downloads. */
    public static abstract class DownloadListener {
        public abstract void onDownloadEvent(int event, long downloadId, String originProcessName, String cloneProcessName);

        public abstract void onDownloadsChanged(long... downloadIds);

        public abstract void onDownloadComplete(long downloadId);
    }

    private static class DownloadRecord {
        int vuid;
        String packageName;
        String listenerId;
    }

    private final DAActivityManagerService service;
    /**
     * Keyed by download id; registering the same id again replaces the earlier record.
     */
    private final LongSparseArray<DownloadRecord> downloads = new LongSparseArray<>();
    private final List<DownloadListener> listeners = new ArrayList<>();

    public static DownloadHelper create(DAActivityManagerService service) {
        return new DownloadHelper(service);
    }

    private DownloadHelper(DAActivityManagerService service) {
        this.service = service;
    }

    public void start() {
    }

    public synchronized void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    /**
     * The record is filled before the lock is taken; only the map update and the listener calls
     * run under it, so listeners are called while this instance is locked.
     */
    public void registerDownload(int vuid, long downloadId, String packageName, String listenerId) {
        DownloadRecord record = new DownloadRecord();
        record.vuid = vuid;
        record.packageName = packageName;
        record.listenerId = listenerId;
        synchronized (this) {
            downloads.put(downloadId, record);
            for (DownloadListener listener : listeners) {
                listener.onDownloadsChanged(downloadId);
            }
        }
    }

    /**
     * Removes each id, including ids that are not present, without error, then tells every
     * listener once with the whole array.
     */
    public synchronized void removeDownloads(long[] downloadIds) {
        for (long downloadId : downloadIds) {
            downloads.remove(downloadId);
        }
        for (DownloadListener listener : listeners) {
            listener.onDownloadsChanged(downloadIds);
        }
    }

    /**
     * The DOWNLOAD_COMPLETE broadcast for one receiver: the intent when the download is that
     * user's package's, else null.
     */
    public synchronized Intent handleDownloadComplete(int vuid, Intent intent, ComponentName receiver) {
        // A broadcast without EXTRA_DOWNLOAD_ID yields -1, which finds no record unless -1 itself
        // was registered, so that broadcast is withheld.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadRecord record = downloads.get(downloadId);
        // Withholds the broadcast when the id is unknown, was registered by another virtual user,
        // or belongs to a package other than the receiver's; for example, a download by user 0's
        // copy of a package that reaches user 1's copy is dropped.
        if (null == record || record.vuid != vuid || !record.packageName.equals(receiver.getPackageName())) {
            return null;
        }
        for (DownloadListener listener : listeners) {
            listener.onDownloadComplete(downloadId);
        }
        return intent;
    }
}
