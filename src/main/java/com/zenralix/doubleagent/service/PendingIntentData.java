package com.zenralix.doubleagent.service;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;

/**
 * Who made a PendingIntent: the plugin package and its virtual user.
 */
public class PendingIntentData {
    public String packageName;
    public int uid;

    public PendingIntentData(String packageName, int uid) {
        this.packageName = packageName;
        this.uid = uid;
    }

    /** The PendingIntent of an intent-sender binder; null for a null binder. */
    public static PendingIntent toPendingIntent(IBinder target) {
        if (null == target) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeStrongBinder(target);
            parcel.setDataPosition(0);
            return PendingIntent.readPendingIntentOrNullFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
