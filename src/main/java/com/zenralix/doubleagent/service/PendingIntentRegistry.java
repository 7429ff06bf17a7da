/*
 * Maps intent-sender binders to the package and virtual user that created them. Registering a
 * binder again overwrites its entry, get returns null for an unknown binder, and each method locks
 * this instance.
 */
package com.zenralix.doubleagent.service;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * PendingIntents plugins made, by intent-sender binder.
 */
public class PendingIntentRegistry {
    private final Map<IBinder, PendingIntentData> records = new HashMap<>();

    public synchronized void register(IBinder token, String packageName, int vuid) {
        records.put(token, new PendingIntentData(packageName, vuid));
    }

    public synchronized PendingIntentData get(IBinder token) {
        return records.get(token);
    }

    public synchronized void unregister(IBinder token) {
        records.remove(token);
    }
}
