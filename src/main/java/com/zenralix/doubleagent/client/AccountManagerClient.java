/*
 * Forwards account-manager operations to a single AccountService, passing the value from
 * DAClientManager.getUid() as the first argument of every call. initialize must run before
 * getInstance returns anything but null, and later initialize calls are ignored, so the first
 * service passed in stays in use. Each method catches RemoteException, prints its stack trace and
 * returns a fallback instead: false for booleans, null for strings, an empty array for arrays, and
 * nothing for void methods. Methods that take an IAccountManagerResponse hand it through
 * unchanged, so their results arrive on that response rather than as return values.
 */
package com.zenralix.doubleagent.client;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.account.AccountService;
import com.zenralix.doubleagent.service.account.AccountWrapper;

public class AccountManagerClient {
    /**
     * Shared instance; it stays null until initialize has run.
     */
    private static AccountManagerClient instance = null;

    /**
     * Creates the instance only on the first call; a later call with a different service is
     * ignored and the first service keeps being used.
     */
    public static void initialize(AccountService service) {
        if (instance == null) {
            instance = new AccountManagerClient(service);
        }
    }

    /**
     * Returns null if initialize has not been called yet, so code that can run earlier must check
     * for null before using the result.
     */
    public static AccountManagerClient getInstance() {
        return instance;
    }

    /**
     * Set once in the constructor and used by every forwarding method below.
     */
    private AccountService accountService;

    private AccountManagerClient(AccountService service) {
        accountService = service;
    }

    public boolean hasAuthenticator(String accountType) {
        boolean result = false;
        try {
            // A RemoteException leaves result at false, so a failed call reads the same as "no
            // authenticator for this type".
            result = accountService.hasAuthenticator(DAClientManager.getUid(), accountType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Delegates to hasAuthenticator with the account's type field, so account must not be null.
     */
    public boolean isAccountTypeSupported(Account account) {
        return hasAuthenticator(account.type);
    }

    public String getPassword(Account account) {
        String result = null;
        try {
            // Null covers both "no password stored" and a failed call; callers cannot tell the two
            // apart.
            result = accountService.getPassword(DAClientManager.getUid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getUserData(Account account, String key) {
        String result = null;
        try {
            result = accountService.getUserData(DAClientManager.getUid(), account, key);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public AccountWrapper[] getAccountWrappers(String type) {
        // Starts as an empty array so a failed call returns no wrappers rather than null; on
        // success the service's array is returned as is.
        AccountWrapper[] result = new AccountWrapper[0];
        try {
            result = accountService.getAccountWrappers(DAClientManager.getUid(), type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Account[] getAccountsByType(String type) {
        // Same fallback as getAccountWrappers: an empty array, never null, when the call fails.
        Account[] result = new Account[0];
        try {
            result = accountService.getAccountsByType(DAClientManager.getUid(), type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public AuthenticatorDescription[] getAuthenticatorTypes() {
        AuthenticatorDescription[] res = new AuthenticatorDescription[0];
        try {
            res = accountService.getAuthenticatorTypes(DAClientManager.getUid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns nothing; the outcome goes to response, and a RemoteException here is only printed,
     * so the caller receives no error from this method.
     */
    public void checkFeatures(IAccountManagerResponse response, Account account, String[] features) {
        try {
            accountService.checkFeatures(DAClientManager.getUid(), response, account, features);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void getAccountsByTypeAndFeatures(IAccountManagerResponse response, String type, String[] features) {
        try {
            accountService.getAccountsByTypeAndFeatures(DAClientManager.getUid(), response, type, features);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both when the service refuses the account and when the call fails, so a false
     * result does not say which happened.
     */
    public boolean addAccountExplicitly(Account account, String password, Bundle extras) {
        boolean result = false;
        try {
            result = accountService.addAccountExplicitly(DAClientManager.getUid(), account, password, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The asynchronous removal reports through response; compare removeAccountExplicitly, which
     * returns its result directly.
     */
    public void removeAccountAsync(IAccountManagerResponse response, Account account, boolean expectActivityLaunch) {
        try {
            accountService.removeAccountAsync(DAClientManager.getUid(), response, account, expectActivityLaunch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean removeAccountExplicitly(Account account) {
        boolean result = false;
        try {
            result = accountService.removeAccountExplicitly(DAClientManager.getUid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void updateAuthenticatorData(String type, String data) {
        try {
            accountService.updateAuthenticatorData(DAClientManager.getUid(), type, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when no token is cached or when the call fails.
     */
    public String peekAuthToken(Account account, String authTokenType) {
        String result = null;
        try {
            result = accountService.peekAuthToken(DAClientManager.getUid(), account, authTokenType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setUserData(Account account, String key, String value) {
        try {
            accountService.setUserData(DAClientManager.getUid(), account, key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void invalidateAuthToken(Account account, String type) {
        try {
            accountService.invalidateAuthToken(DAClientManager.getUid(), account, type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void clearPassword(Account account) {
        try {
            accountService.clearPassword(DAClientManager.getUid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeAuthToken(Account account, String authTokenType, String authToken) {
        try {
            accountService.removeAuthToken(DAClientManager.getUid(), account, authTokenType, authToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * All flags and options are passed through untouched; the token, or a prompt, comes back on
     * response.
     */
    public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType,
            boolean notifyOnAuthFailure,
            boolean expectActivityLaunch, Bundle options) {
        try {
            accountService.getAuthToken(DAClientManager.getUid(), response, account, authTokenType, notifyOnAuthFailure, expectActivityLaunch, options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType, String[] features,
            boolean expectActivityLaunch, Bundle options) {
        try {
            accountService.addAccount(DAClientManager.getUid(), response, accountType, authTokenType, features, expectActivityLaunch, options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void getAuthTokenOrPrompt(IAccountManagerResponse response, Account account, String authTokenType,
            boolean expectActivityLaunch, Bundle extras) {
        try {
            accountService.getAuthTokenOrPrompt(DAClientManager.getUid(), response, account, authTokenType, expectActivityLaunch, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void getAccountsByTypeAsync(IAccountManagerResponse response, String type, boolean expectActivityLaunch) {
        try {
            accountService.getAccountsByTypeAsync(DAClientManager.getUid(), response, type, expectActivityLaunch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void confirmCredentials(IAccountManagerResponse response, Account account, Bundle options,
            boolean expectActivityLaunch) {
        try {
            accountService.confirmCredentials(DAClientManager.getUid(), response, account, options, expectActivityLaunch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to false, so a failed call reports the account as not removable.
     */
    public boolean isAccountRemovable(Account account) {
        boolean result = false;
        try {
            result = accountService.isAccountRemovable(DAClientManager.getUid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void getAuthTokenLabel(IAccountManagerResponse response, String type, String tokenLabel) {
        try {
            accountService.getAuthTokenLabel(DAClientManager.getUid(), response, type, tokenLabel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void hasFeatures(IAccountManagerResponse response, Account account, String feature) {
        try {
            accountService.hasFeatures(DAClientManager.getUid(), response, account, feature);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null on failure, like the other String-returning methods.
     */
    public String getAccountUserdata(Account account) {
        String result = null;
        try {
            result = accountService.getAccountUserdata(DAClientManager.getUid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;

    }
}
