/*
 * Maps each plugin notification, identified by virtual user, package, id and tag, to a record
 * holding the host id and tag under which the host actually posts it through NotificationManager.
 * enqueueNotification creates or reuses the record and posts the notification. cancelNotification,
 * cancelNotifications and removeClient drop records and cancel the host notifications.
 * setServiceForeground keeps a set of foreground service keys, which cancelNotifications consults
 * to spare those services' notifications. Every public method is synchronized on this instance,
 * which guards the record list, the foreground set and the id counter.
 */
package com.zenralix.doubleagent.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Plugin notifications. A plugin's notification is posted by the host under its own id and a
 * tag naming the user and package; this keeps the mapping and takes them down again.
 */
public class NotificationService {
    private final DAActivityManagerService service;
    /**
     * Searched linearly by find; there is one entry per distinct user, package, id and tag.
     */
    private final List<DANotificationRecord> records = new ArrayList<>();
    /**
     * Each entry joins the user id and the flattened component with '|', for example
     * "0|com.app/.PlayerService".
     */
    private final Set<String> foregroundServices = new HashSet<>();
    /**
     * Each new record takes the next value, starting at 1; a cancelled record's id is not handed
     * out again.
     */
    private int nextId = 1;

    public NotificationService(DAActivityManagerService service) {
        this.service = service;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) service.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The caller must hold the lock; TextUtils.equals lets a null package or tag match a null.
     */
    private DANotificationRecord find(int vuid, String packageName, int id, String tag) {
        for (DANotificationRecord record : records) {
            if (record.vuid == vuid && record.originalId == id && TextUtils.equals(record.packageName, packageName)
                    && TextUtils.equals(record.originalTag, tag)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Posts a plugin notification under the host's id and tag (the same one keeps its record); a
     * tap on it goes through the host (getActivityPendingIntent) to the plugin's own intent.
     */
    public synchronized DANotificationRecord enqueueNotification(int vuid, String packageName, int id, String tag,
                                                                 Notification notification, ComponentName component, IBinder client) {
        DANotificationRecord record = find(vuid, packageName, id, tag);
        if (null == record) {
            record = new DANotificationRecord();
            record.vuid = vuid;
            record.packageName = packageName;
            record.originalId = id;
            record.originalTag = tag;
            // The host id is new for each record, and the tag joins user, package and plugin tag.
            // For example, user 2, com.app and tag null give "2|com.app|null", so two users'
            // copies of one notification never collide.
            record.id = nextId++;
            record.tag = vuid + "|" + packageName + "|" + tag;
            records.add(record);
        }
        record.notification = notification;
        record.component = component;
        record.client = client;
        // Only a notification that has a content intent gets it replaced, and the replacement is
        // the host's activity PendingIntent, so taps reach the host first.
        if (null != notification.contentIntent) {
            notification.contentIntent = service.getActivityPendingIntent(vuid, packageName, id, tag, notification.contentIntent);
        }
        // Posting again under the same tag and id updates the host notification already shown
        // instead of adding another.
        notificationManager().notify(record.tag, record.id, notification);
        return record;
    }

    public synchronized DANotificationRecord getNotification(int vuid, String packageName, int id, String tag) {
        return find(vuid, packageName, id, tag);
    }

    public synchronized void cancelNotification(int vuid, String packageName, int id, String tag) {
        DANotificationRecord record = find(vuid, packageName, id, tag);
        if (null != record) {
            records.remove(record);
            // Cancels using the host tag and id kept in the record, not the plugin's own.
            notificationManager().cancel(record.tag, record.id);
        }
    }

    /**
     * Takes down a package's notifications; those of its foreground services stay unless all.
     */
    public synchronized void cancelNotifications(int vuid, String packageName, boolean all) {
        Iterator<DANotificationRecord> iterator = records.iterator();
        while (iterator.hasNext()) {
            DANotificationRecord record = iterator.next();
            if (record.vuid != vuid || !TextUtils.equals(record.packageName, packageName)) {
                continue;
            }
            // Unless all is set, a record whose component is currently marked foreground for this
            // user survives; a record without a component is removed.
            if (!all && null != record.component && foregroundServices.contains(vuid + "|" + record.component.flattenToString())) {
                continue;
            }
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // list is being walked.
            iterator.remove();
            notificationManager().cancel(record.tag, record.id);
        }
    }

    public synchronized void setServiceForeground(int vuid, ComponentName component, boolean foreground) {
        String key = vuid + "|" + component.flattenToString();
        if (foreground) {
            foregroundServices.add(key);
        } else {
            foregroundServices.remove(key);
        }
    }

    /** A plugin process died: its notifications go with it. */
    public synchronized void removeClient(IBinder client) {
        Iterator<DANotificationRecord> iterator = records.iterator();
        while (iterator.hasNext()) {
            DANotificationRecord record = iterator.next();
            // Binders are compared by reference, and a null client matches nothing, so records
            // posted without a client are never removed here.
            if (null != client && client == record.client) {
                iterator.remove();
                notificationManager().cancel(record.tag, record.id);
            }
        }
    }
}
