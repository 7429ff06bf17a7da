/*
 * Carries a plugin notification between processes together with the host id and tag it is posted
 * under. writeToParcel writes each field in a fixed order, and the private constructor, reached
 * only through CREATOR, reads them back in the same order. It also carries the notification, the
 * plugin component and a client binder.
 */
package com.zenralix.doubleagent.service;

import android.app.Notification;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plugin's notification as posted in the host: the plugin's own id/tag mapped to the id and tag
 * the host posts it under.
 */
public class DANotificationRecord implements Parcelable {
    public int vuid;
    public String packageName;
    public int originalId;
    public String originalTag;
    public int id;
    public String tag;
    public Notification notification;
    public ComponentName component;
    public IBinder client;

    public DANotificationRecord() {
    }

    /**
     * Reads must follow the order of writeToParcel field by field, or later fields pick up the
     * wrong values.
     */
    private DANotificationRecord(Parcel in) {
        vuid = in.readInt();
        packageName = in.readString();
        originalId = in.readInt();
        originalTag = in.readString();
        id = in.readInt();
        tag = in.readString();
        // Notification and ComponentName are framework classes, so their own class loaders are
        // enough to rebuild them.
        notification = in.readParcelable(Notification.class.getClassLoader());
        component = in.readParcelable(ComponentName.class.getClassLoader());
        client = in.readStrongBinder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vuid);
        dest.writeString(packageName);
        dest.writeInt(originalId);
        dest.writeString(originalTag);
        dest.writeInt(id);
        dest.writeString(tag);
        dest.writeParcelable(notification, flags);
        dest.writeParcelable(component, flags);
        // The client travels as a binder reference, not a copy, and a null client is written and
        // read back as null.
        dest.writeStrongBinder(client);
    }

    public static final Creator<DANotificationRecord> CREATOR = new Creator<DANotificationRecord>() {
        @Override
        public DANotificationRecord createFromParcel(Parcel in) {
            return new DANotificationRecord(in);
        }

        @Override
        public DANotificationRecord[] newArray(int size) {
            return new DANotificationRecord[size];
        }
    };
}
