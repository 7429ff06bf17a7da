/*
 * Forwards sync-framework operations to a single SyncService, passing the value from
 * DAClientManager.getUid() as the first argument of every call. As with the account client,
 * initialize must run before getInstance returns non-null, and only the first call has any effect.
 * Each method catches RemoteException, prints it and returns a fallback: false for most booleans,
 * true for getMasterSyncAutomatically, -1 for getIsSyncable, empty lists for list results and null
 * for getSyncAdapterPackages.
 */
package com.zenralix.doubleagent.client;

import android.accounts.Account;
import android.content.ISyncStatusObserver;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.os.Bundle;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.account.SyncService;

import java.util.ArrayList;
import java.util.List;

public class SyncClient {
    /**
     * Shared instance; null until initialize has run.
     */
    private static SyncClient instance = null;

    /**
     * Creates the instance only once; a later call with another service is ignored.
     */
    public static void initialize(SyncService syncService) {
        if (instance == null) {
            instance = new SyncClient(syncService);
        }
    }

    /**
     * Returns null before initialize, so early callers must check for null.
     */
    public static SyncClient getInstance() {
        return instance;
    }

    /**
     * Set once in the constructor and used by every forwarding method.
     */
    private SyncService syncService;

    private SyncClient(SyncService syncService) {
        this.syncService = syncService;
    }

    /**
     * Returns nothing, and a failed call is only printed, so the caller cannot see whether the
     * request reached the service.
     */
    public void requestSync(Account account, String authority, Bundle extras) {
        try {
            syncService.requestSync(DAClientManager.getUid(), account, authority, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void scheduleSync(SyncRequest request) {
        try {
            syncService.scheduleSync(DAClientManager.getUid(), request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void cancelSync(Account account, String type) {
        try {
            syncService.cancelSync(DAClientManager.getUid(), account, type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void cancelSyncRequest(SyncRequest request) {
        try {
            syncService.cancelSyncRequest(DAClientManager.getUid(), request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed call yields false, which reads the same as "no sync running".
     */
    public boolean isSyncActive(Account account, String authority) {
        boolean result = false;
        try {
            result = syncService.isSyncActive(DAClientManager.getUid(), account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setSyncAutomatically(Account account, String authority, boolean sync) {
        try {
            syncService.setSyncAutomatically(DAClientManager.getUid(), account, authority, sync);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public List<PeriodicSync> getPeriodicSyncs(Account account, String authority) {
        // A new empty list is returned if the call fails; on success the service's list replaces
        // it.
        List<PeriodicSync> result = new ArrayList<>();
        try {
            result = syncService.getPeriodicSyncs(DAClientManager.getUid(), account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void addPeriodicSync(Account account, String authority, Bundle extras, long pollFrequency) {
        try {
            syncService.addPeriodicSync(DAClientManager.getUid(), account, authority, extras, pollFrequency);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removePeriodicSync(Account account, String authority, Bundle extras) {
        try {
            syncService.removePeriodicSync(DAClientManager.getUid(), account, authority, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getIsSyncable(Account account, String authority) {
        // -1 is returned on failure, so callers cannot tell a failed call from a service that
        // itself answered -1.
        int result = -1;
        try {
            result = syncService.getIsSyncable(DAClientManager.getUid(), account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setIsSyncable(Account account, String authority, int intSyncable) {
        try {
            syncService.setIsSyncable(DAClientManager.getUid(), account, authority, intSyncable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public List<SyncInfo> getCurrentSyncs() {
        List<SyncInfo> result = new ArrayList<>();
        try {
            result = syncService.getCurrentSyncs(DAClientManager.getUid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean getSyncAutomatically(Account account, String authority) {
        boolean result = false;
        try {
            result = syncService.getSyncAutomatically(DAClientManager.getUid(), account, authority);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public boolean isSyncPending(Account account, String authority) {
        boolean result = false;
        try {
            result = syncService.isSyncPending(DAClientManager.getUid(), account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The mask and observer are passed through unchanged; whether registration succeeded is not
     * reported back.
     */
    public void addStatusChangeListener(int mask, ISyncStatusObserver callback) {
        try {
            syncService.addStatusChangeListener(DAClientManager.getUid(), mask, callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeStatusChangeListener(ISyncStatusObserver callback) {
        try {
            syncService.removeStatusChangeListener(DAClientManager.getUid(), callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String[] getSyncAdapterPackages(String accountType) {
        // Unlike the list methods, this falls back to null rather than an empty result, so callers
        // must check for null.
        String[] result = null;
        try {
            result = syncService.getSyncAdapterPackages(DAClientManager.getUid(), accountType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setMasterSyncAutomatically(boolean flag) {
        try {
            syncService.setMasterSyncAutomatically(DAClientManager.getUid(), flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean getMasterSyncAutomatically() {
        // Defaults to true, so a failed call reads as master sync being enabled, the opposite of
        // the false fallback the other boolean getters in this class use.
        boolean mySyncAutomatically = true;
        try {
            mySyncAutomatically = syncService.getMasterSyncAutomatically(DAClientManager.getUid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return mySyncAutomatically;
    }
}
