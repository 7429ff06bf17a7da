/*
 * Lets a BroadcastReceiver.PendingResult be referred to across processes by a fresh Binder token.
 * The constructor stores the result under the token in a static map, and only the token is
 * parceled. getPendingResult on an unparcelled copy then looks the result up in that map.
 */
package com.zenralix.doubleagent.service;

import android.content.BroadcastReceiver;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A held-open broadcast of the service's process, sent to a plugin process under a token. The
 * PendingResult itself stays in the service: a copy unparcelled there finds it again by token.
 */
public class PendingResultInfo implements Parcelable {
    /**
     * Keys are weak, so an entry can disappear once nothing holds its token; after that, lookups
     * return null.
     */
    private static final Map<IBinder, BroadcastReceiver.PendingResult> sResults = new WeakHashMap<>();

    public IBinder token;
    private BroadcastReceiver.PendingResult pendingResult;

    public PendingResultInfo(BroadcastReceiver.PendingResult pendingResult) {
        this.token = new Binder();
        this.pendingResult = pendingResult;
        synchronized (sResults) {
            sResults.put(token, pendingResult);
        }
    }

    /**
     * Leaves pendingResult null; getPendingResult fills it in on first use.
     */
    private PendingResultInfo(Parcel in) {
        this.token = in.readStrongBinder();
    }

    public BroadcastReceiver.PendingResult getPendingResult() {
        // Looks the result up once per instance and caches it. The map is static and lives in one
        // process, so in any other process there is no entry and this returns null.
        if (null == pendingResult) {
            synchronized (sResults) {
                pendingResult = sResults.get(token);
            }
        }
        return pendingResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(token);
    }

    public static final Creator<PendingResultInfo> CREATOR = new Creator<PendingResultInfo>() {
        @Override
        public PendingResultInfo createFromParcel(Parcel in) {
            return new PendingResultInfo(in);
        }

        @Override
        public PendingResultInfo[] newArray(int size) {
            return new PendingResultInfo[size];
        }
    };
}
