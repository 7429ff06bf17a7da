/*
 * Declares the cross-process sync calls that a client process makes to the server, each matching a
 * ContentResolver sync operation with an added leading virtual uid. AccountSyncHelper implements
 * them with in-memory maps and no real sync adapter. Status observers registered here are called
 * back through ISyncStatusObserver whenever a setting changes.
 */
package com.zenralix.doubleagent.service.account;

import android.accounts.Account;
import android.content.ISyncStatusObserver;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The server's sync manager as a client process sees it. Every call names the virtual uid it
 * acts for.
 */
public interface SyncService extends IInterface
{
	/**
	 * The account, authority and uid together name a single sync slot; AccountSyncHelper joins
	 * them into one map key.
	 */
	void requestSync(int uid, Account account, String authority, Bundle extras) throws RemoteException;

	void scheduleSync(int uid, SyncRequest request) throws RemoteException;

	void cancelSync(int uid, Account account, String type) throws RemoteException;

	void cancelSyncRequest(int uid, SyncRequest request) throws RemoteException;

	boolean isSyncActive(int uid, Account account, String authority) throws RemoteException;

	void setSyncAutomatically(int uid, Account account, String authority, boolean sync) throws RemoteException;

	List<PeriodicSync> getPeriodicSyncs(int uid, Account account, String authority) throws RemoteException;

	void addPeriodicSync(int uid, Account account, String authority, Bundle extras, long pollFrequency) throws RemoteException;

	void removePeriodicSync(int uid, Account account, String authority, Bundle extras) throws RemoteException;

	/**
	 * Returns an int rather than a boolean; AccountSyncHelper stores whatever value setIsSyncable
	 * was given and returns -1 for an unset slot.
	 */
	int getIsSyncable(int uid, Account account, String authority) throws RemoteException;

	void setIsSyncable(int uid, Account account, String authority, int syncable) throws RemoteException;

	List<SyncInfo> getCurrentSyncs(int uid) throws RemoteException;

	boolean getSyncAutomatically(int uid, Account account, String authority) throws RemoteException;

	boolean isSyncPending(int uid, Account account, String authority) throws RemoteException;

	/**
	 * Listeners are registered per uid, and AccountSyncHelper tells each of them about every
	 * change for that uid.
	 */
	void addStatusChangeListener(int uid, int mask, ISyncStatusObserver callback) throws RemoteException;

	void removeStatusChangeListener(int uid, ISyncStatusObserver callback) throws RemoteException;

	/**
	 * A null accountType asks for the packages of every account type.
	 */
	String[] getSyncAdapterPackages(int uid, String accountType) throws RemoteException;

	void setMasterSyncAutomatically(int uid, boolean flag) throws RemoteException;

	/**
	 * In AccountSyncHelper this is a single switch per uid, separate from the per-account
	 * setSyncAutomatically values.
	 */
	boolean getMasterSyncAutomatically(int uid) throws RemoteException;
}
