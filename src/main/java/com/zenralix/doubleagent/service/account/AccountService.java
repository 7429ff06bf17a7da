/*
 * Declares the cross-process account calls that a client process makes to the server, each
 * mirroring an android.accounts operation with an added leading virtual uid. Calls come in two
 * forms: synchronous ones that return a value or change stored data directly, and void ones that
 * take an IAccountManagerResponse. Because the interface extends IInterface, every implementation
 * must also supply asBinder so the object can be handed across processes.
 */
package com.zenralix.doubleagent.service.account;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The server's account manager as a client process sees it. Every call names the virtual uid it
 * acts for; asynchronous calls answer through the given response.
 */
public interface AccountService extends IInterface
{
	boolean hasAuthenticator(int uid, String accountType) throws RemoteException;

	String getPassword(int uid, Account account) throws RemoteException;

	String getUserData(int uid, Account account, String key) throws RemoteException;

	/**
	 * Returns AccountWrapper objects rather than bare Account values; each wrapper is a Parcelable
	 * holding one Account.
	 */
	AccountWrapper[] getAccountWrappers(int uid, String type) throws RemoteException;

	Account[] getAccountsByType(int uid, String type) throws RemoteException;

	AuthenticatorDescription[] getAuthenticatorTypes(int uid) throws RemoteException;

	/**
	 * Void with a response parameter, so the feature check gives nothing back here and the caller
	 * must wait on the response.
	 */
	void checkFeatures(int uid, IAccountManagerResponse response, Account account, String[] features) throws RemoteException;

	void getAccountsByTypeAndFeatures(int uid, IAccountManagerResponse response, String type, String[] features) throws RemoteException;

	/**
	 * Adds an account synchronously and returns a boolean, taking the password and extras in the
	 * same call; addAccount below instead answers through its response and may start an activity
	 * when expectActivityLaunch is set.
	 */
	boolean addAccountExplicitly(int uid, Account account, String password, Bundle extras) throws RemoteException;

	/**
	 * There are two ways to remove an account: this call answers through its response and may
	 * launch an activity, while removeAccountExplicitly returns its boolean at once.
	 */
	void removeAccountAsync(int uid, IAccountManagerResponse response, Account account, boolean expectActivityLaunch) throws RemoteException;

	boolean removeAccountExplicitly(int uid, Account account) throws RemoteException;

	void updateAuthenticatorData(int uid, String type, String data) throws RemoteException;

	/**
	 * Returns the token directly as a String, unlike getAuthToken and getAuthTokenOrPrompt, which
	 * answer through a response.
	 */
	String peekAuthToken(int uid, Account account, String authTokenType) throws RemoteException;

	void setUserData(int uid, Account account, String key, String value) throws RemoteException;

	void invalidateAuthToken(int uid, Account account, String type) throws RemoteException;

	void clearPassword(int uid, Account account) throws RemoteException;

	void removeAuthToken(int uid, Account account, String authTokenType, String authToken) throws RemoteException;

	void getAuthToken(int uid, IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) throws RemoteException;

	void addAccount(int uid, IAccountManagerResponse response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle options) throws RemoteException;

	void getAuthTokenOrPrompt(int uid, IAccountManagerResponse response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle extras) throws RemoteException;

	void getAccountsByTypeAsync(int uid, IAccountManagerResponse response, String type, boolean expectActivityLaunch) throws RemoteException;

	void confirmCredentials(int uid, IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) throws RemoteException;

	boolean isAccountRemovable(int uid, Account account) throws RemoteException;

	void getAuthTokenLabel(int uid, IAccountManagerResponse response, String type, String tokenLabel) throws RemoteException;

	void hasFeatures(int uid, IAccountManagerResponse response, Account account, String feature) throws RemoteException;

	/**
	 * Takes no key, unlike getUserData above, which reads a single value by key.
	 */
	String getAccountUserdata(int uid, Account account) throws RemoteException;
}
