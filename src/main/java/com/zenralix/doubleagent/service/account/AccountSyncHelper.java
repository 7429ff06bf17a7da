/*
 * Keeps in memory, for each virtual uid, the sync settings that ContentResolver's sync calls read
 * and write, without running any sync adapter. Every per-account value sits in a map under a
 * string built by key() from uid, account and authority, while the master switch is stored per
 * uid. Each mutating call changes its map while holding the object's lock, then calls
 * notifyObservers outside the lock with the SYNC_OBSERVER_TYPE_* constant for that change. All
 * state lives only in these fields and starts empty.
 */
package com.zenralix.doubleagent.service.account;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncStatusObserver;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.zenralix.doubleagent.service.DAActivityManagerService;
import com.zenralix.doubleagent.service.VirtualPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sync settings of the virtual users' accounts: per account and authority whether it syncs
 * automatically, is syncable, its periodic syncs and pending requests. Status observers are told
 * of every change.
 */
public class AccountSyncHelper implements SyncService {
    private final Context context;
    private final DAActivityManagerService service;
    private final VirtualPackageManager packageRegistry;
    private final AccountHelper accountHelper;
    /**
     * A plain Binder with no transaction code of its own; asBinder hands out this object.
     */
    private final Binder binder = new Binder();
    /**
     * Stores the automatic-sync flag per key; getSyncAutomatically reads a missing entry as false.
     */
    private final Map<String, Boolean> automatic = new HashMap<>();
    private final Map<String, Integer> syncable = new HashMap<>();
    /**
     * Holds each key's periodic syncs, at most one per set of extras keys, because addPeriodicSync
     * replaces a match before appending.
     */
    private final Map<String, List<PeriodicSync>> periodic = new HashMap<>();
    /**
     * Holds the keys passed to requestSync and not yet removed by cancelSync; isSyncPending
     * answers from this set alone.
     */
    private final Set<String> pending = new HashSet<>();
    private final SparseBooleanArray masterSync = new SparseBooleanArray();
    /**
     * Stores observers per uid, keyed by the callback's binder, so registering the same remote
     * callback again replaces the entry instead of adding a second one.
     */
    private final SparseArray<Map<IBinder, ISyncStatusObserver>> observers = new SparseArray<>();

    public AccountSyncHelper(Context context, DAActivityManagerService service, VirtualPackageManager packageRegistry, AccountHelper accountHelper) {
        this.context = context;
        this.service = service;
        this.packageRegistry = packageRegistry;
        this.accountHelper = accountHelper;
    }

    public void start() {
    }

    /**
     * Example: uid 10, an account of type "t" named "a" and authority "auth" give "10|t/a|auth". A
     * null account gives "10||auth", a slot separate from every real account.
     */
    private static String key(int uid, Account account, String authority) {
        return uid + "|" + (null != account ? account.type + "/" + account.name : "") + "|" + authority;
    }

    /**
     * Copies the uid's observers while holding the lock, then calls them outside it, so a callback
     * that re-enters this object cannot block on the lock or change the map during the loop.
     */
    private void notifyObservers(int uid, int which) {
        Map<IBinder, ISyncStatusObserver> map;
        synchronized (this) {
            map = observers.get(uid);
            map = null != map ? new HashMap<>(map) : new HashMap<IBinder, ISyncStatusObserver>();
        }
        for (ISyncStatusObserver observer : map.values()) {
            try {
                observer.onStatusChanged(which);
            } catch (RemoteException e) {
                // A RemoteException means the observer cannot be reached, so it is dropped through
                // its binder key and later notifications skip it.
                removeStatusChangeListener(uid, observer);
            }
        }
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void requestSync(int uid, Account account, String authority, Bundle extras) {
        synchronized (this) {
            pending.add(key(uid, account, authority));
        }
        notifyObservers(uid, ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
    }

    @Override
    public void scheduleSync(int uid, SyncRequest request) {
        notifyObservers(uid, ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
    }

    @Override
    public void cancelSync(int uid, Account account, String type) {
        synchronized (this) {
            pending.remove(key(uid, account, type));
        }
        notifyObservers(uid, ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
    }

    @Override
    public void cancelSyncRequest(int uid, SyncRequest request) {
        notifyObservers(uid, ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
    }

    /** No sync adapter runs inside the engine, so no sync is ever active. */
    @Override
    public boolean isSyncActive(int uid, Account account, String authority) {
        return false;
    }

    @Override
    public void setSyncAutomatically(int uid, Account account, String authority, boolean sync) {
        synchronized (this) {
            automatic.put(key(uid, account, authority), sync);
        }
        notifyObservers(uid, ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Override
    public synchronized List<PeriodicSync> getPeriodicSyncs(int uid, Account account, String authority) {
        List<PeriodicSync> syncs = periodic.get(key(uid, account, authority));
        return null != syncs ? new ArrayList<>(syncs) : new ArrayList<PeriodicSync>();
    }

    @Override
    public void addPeriodicSync(int uid, Account account, String authority, Bundle extras, long pollFrequency) {
        synchronized (this) {
            String key = key(uid, account, authority);
            List<PeriodicSync> syncs = periodic.get(key);
            if (null == syncs) {
                syncs = new ArrayList<>();
                periodic.put(key, syncs);
            }
            removePeriodic(syncs, extras);
            syncs.add(new PeriodicSync(account, authority, null != extras ? extras : new Bundle(), pollFrequency));
        }
        notifyObservers(uid, ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    private static void removePeriodic(List<PeriodicSync> syncs, Bundle extras) {
        Iterator<PeriodicSync> iterator = syncs.iterator();
        while (iterator.hasNext()) {
            Bundle existing = iterator.next().extras;
            // A null or empty filter matches only entries whose extras are empty; otherwise it
            // matches entries with the same set of keys, whatever their values.
            if ((null == extras || extras.isEmpty()) ? existing.isEmpty() : existing.keySet().equals(extras.keySet())) {
                iterator.remove();
            }
        }
    }

    @Override
    public void removePeriodicSync(int uid, Account account, String authority, Bundle extras) {
        // Observers are notified even when no list exists or nothing matched.
        synchronized (this) {
            List<PeriodicSync> syncs = periodic.get(key(uid, account, authority));
            if (null != syncs) {
                removePeriodic(syncs, extras);
            }
        }
        notifyObservers(uid, ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    /** -1 (unknown) until set. */
    @Override
    public synchronized int getIsSyncable(int uid, Account account, String authority) {
        Integer value = syncable.get(key(uid, account, authority));
        return null != value ? value : -1;
    }

    @Override
    public void setIsSyncable(int uid, Account account, String authority, int value) {
        synchronized (this) {
            syncable.put(key(uid, account, authority), value);
        }
        notifyObservers(uid, ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Override
    public List<SyncInfo> getCurrentSyncs(int uid) {
        return new ArrayList<>();
    }

    @Override
    public synchronized boolean getSyncAutomatically(int uid, Account account, String authority) {
        Boolean value = automatic.get(key(uid, account, authority));
        return null != value && value;
    }

    @Override
    public synchronized boolean isSyncPending(int uid, Account account, String authority) {
        return pending.contains(key(uid, account, authority));
    }

    @Override
    public synchronized void addStatusChangeListener(int uid, int mask, ISyncStatusObserver callback) {
        Map<IBinder, ISyncStatusObserver> map = observers.get(uid);
        if (null == map) {
            map = new HashMap<>();
            observers.put(uid, map);
        }
        map.put(callback.asBinder(), callback);
    }

    @Override
    public synchronized void removeStatusChangeListener(int uid, ISyncStatusObserver callback) {
        Map<IBinder, ISyncStatusObserver> map = observers.get(uid);
        if (null != map) {
            map.remove(callback.asBinder());
        }
    }

    /** The packages of the user that carry a sync adapter for the account type. */
    @Override
    public String[] getSyncAdapterPackages(int uid, String accountType) {
        Set<String> packages = new HashSet<>();
        for (android.content.SyncAdapterType type : ContentResolver.getSyncAdapterTypes()) {
            if ((null == accountType || accountType.equals(type.accountType)) && null != type.getPackageName()
                    && packageRegistry.isPackageInstalled(uid, type.getPackageName())) {
                packages.add(type.getPackageName());
            }
        }
        return packages.toArray(new String[0]);
    }

    @Override
    public void setMasterSyncAutomatically(int uid, boolean flag) {
        synchronized (this) {
            masterSync.put(uid, flag);
        }
        notifyObservers(uid, ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    /** On until switched off. */
    @Override
    public synchronized boolean getMasterSyncAutomatically(int uid) {
        return masterSync.get(uid, true);
    }
}
