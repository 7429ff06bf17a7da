/*
 * Keeps account records for virtual users in memory and mirrors them to shared preferences,
 * answering AccountManager-style calls without running any authenticator. start reads each
 * "uid_<n>" preference entry into a per-uid map from Account to AccountData, so it must run before
 * stored accounts become visible to callers. The synchronous getters and setters read and change
 * that map under the object's lock. Each change to accounts, passwords or user data rewrites that
 * uid's whole list through save. Callback-style methods either answer from the map through reply
 * or report ERROR_CODE_UNSUPPORTED_OPERATION, and authenticator types come from the system,
 * filtered by the packages installed for the uid.
 */
package com.zenralix.doubleagent.service.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenralix.doubleagent.service.DAActivityManagerService;
import com.zenralix.doubleagent.service.VirtualPackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The account manager of the virtual users: each user has its own accounts, with password,
 * user data and cached auth tokens (kept in the preferences file "doubleagent_accounts").
 * Authenticators are those of the user's packages; calls that need an authenticator to run
 * are answered with ERROR_CODE_UNSUPPORTED_OPERATION.
 */
public class AccountHelper implements AccountService {
    /**
     * Per-account record: password and user data are persisted by save, while cached tokens live
     * only in this object.
     */
    private static class AccountData {
        String password;
        Map<String, String> userData = new HashMap<>();
        /**
         * Maps a token type to its token; save never writes this map, so tokens are gone after the
         * stored data is reloaded.
         */
        Map<String, String> authTokens = new HashMap<>();
    }

    private final Context context;
    private final DAActivityManagerService service;
    private final VirtualPackageManager packageRegistry;
    private final SharedPreferences prefs;
    private final Binder binder = new Binder();
    /**
     * Indexed by virtual uid; each value is created on first use by userAccounts and is only
     * touched inside synchronized methods.
     */
    private final SparseArray<Map<Account, AccountData>> accounts = new SparseArray<>();
    /**
     * Keyed by uid and type joined with "|"; written by updateAuthenticatorData and never read
     * back in this class.
     */
    private final Map<String, String> authenticatorData = new HashMap<>();

    public AccountHelper(Context context, DAActivityManagerService service, VirtualPackageManager packageRegistry) {
        this.context = context;
        this.service = service;
        this.packageRegistry = packageRegistry;
        // One private preferences file holds every uid, with one JSON array string per uid.
        this.prefs = context.getSharedPreferences("doubleagent_accounts", Context.MODE_PRIVATE);
    }

    /** Loads the stored accounts. */
    public synchronized void start() {
        // Keys without the "uid_" prefix are skipped; the others carry the uid after the
        // four-character prefix, so "uid_10" loads into uid 10.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith("uid_")) {
                continue;
            }
            int uid = Integer.parseInt(entry.getKey().substring(4));
            try {
                JSONArray array = new JSONArray((String) entry.getValue());
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.getJSONObject(i);
                    AccountData data = new AccountData();
                    // A password stored as null has no "password" key at all, and this default
                    // turns it back into null instead of a string.
                    data.password = object.optString("password", null);
                    JSONObject userData = object.optJSONObject("userData");
                    if (null != userData) {
                        Iterator<String> keys = userData.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            data.userData.put(key, userData.getString(key));
                        }
                    }
                    // Account equality covers both name and type, so the rebuilt Account finds the
                    // same map entry as one passed in by a caller.
                    userAccounts(uid).put(new Account(object.getString("name"), object.getString("type")), data);
                }
            } catch (JSONException e) {
                // A malformed array removes the whole stored entry for that uid from preferences.
                prefs.edit().remove(entry.getKey()).apply();
            }
        }
    }

    /**
     * Rebuilds the uid's full list from memory and replaces the stored string; a JSONException
     * drops the write and leaves the old stored value in place.
     */
    private void save(int uid) {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<Account, AccountData> entry : userAccounts(uid).entrySet()) {
                JSONObject object = new JSONObject();
                object.put("name", entry.getKey().name);
                object.put("type", entry.getKey().type);
                // Putting a null password removes the key instead of storing it, which is why
                // start reads it back with a null default.
                object.put("password", entry.getValue().password);
                object.put("userData", new JSONObject(entry.getValue().userData));
                array.put(object);
            }
        } catch (JSONException e) {
            return;
        }
        prefs.edit().putString("uid_" + uid, array.toString()).apply();
    }

    /**
     * Creates and registers an empty insertion-ordered map on first lookup, so even read calls
     * leave an entry for the uid, and accounts list in the order they were added or loaded.
     */
    private Map<Account, AccountData> userAccounts(int uid) {
        Map<Account, AccountData> map = accounts.get(uid);
        if (null == map) {
            map = new LinkedHashMap<>();
            accounts.put(uid, map);
        }
        return map;
    }

    /**
     * Returns null for a null account or an account unknown to this uid; callers treat both cases
     * the same way.
     */
    private AccountData data(int uid, Account account) {
        return null != account ? userAccounts(uid).get(account) : null;
    }

    /**
     * A null response means nobody is waiting, so the result is silently dropped.
     */
    private static void reply(IAccountManagerResponse response, Bundle result) throws RemoteException {
        if (null != response) {
            response.onResult(result);
        }
    }

    /**
     * Same null rule as reply; this path is used for every operation that would need the
     * authenticator's own code.
     */
    private static void unsupported(IAccountManagerResponse response) throws RemoteException {
        if (null != response) {
            response.onError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "no authenticator in the virtual user");
        }
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public boolean hasAuthenticator(int uid, String accountType) {
        // Only types whose package is installed in the virtual user count, so an authenticator
        // present on the device but not in this uid gives false.
        for (AuthenticatorDescription description : getAuthenticatorTypes(uid)) {
            if (TextUtils.equals(description.type, accountType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized String getPassword(int uid, Account account) {
        AccountData data = data(uid, account);
        return null != data ? data.password : null;
    }

    @Override
    public synchronized String getUserData(int uid, Account account, String key) {
        AccountData data = data(uid, account);
        return null != data ? data.userData.get(key) : null;
    }

    @Override
    public synchronized AccountWrapper[] getAccountWrappers(int uid, String type) {
        Account[] accounts = getAccountsByType(uid, type);
        AccountWrapper[] wrappers = new AccountWrapper[accounts.length];
        for (int i = 0; i < accounts.length; ++i) {
            wrappers[i] = new AccountWrapper(accounts[i]);
        }
        return wrappers;
    }

    /** The user's accounts of a type; all of them for a null type. */
    @Override
    public synchronized Account[] getAccountsByType(int uid, String type) {
        List<Account> result = new ArrayList<>();
        for (Account account : userAccounts(uid).keySet()) {
            // A null type matches every account; otherwise the account type must match exactly.
            if (null == type || TextUtils.equals(type, account.type)) {
                result.add(account);
            }
        }
        return result.toArray(new Account[0]);
    }

    @Override
    public AuthenticatorDescription[] getAuthenticatorTypes(int uid) {
        List<AuthenticatorDescription> result = new ArrayList<>();
        // Starts from the real device's authenticator list and keeps each entry whose package is
        // installed for the uid.
        for (AuthenticatorDescription description : AccountManager.get(context).getAuthenticatorTypes()) {
            if (packageRegistry.isPackageInstalled(uid, description.packageName)) {
                result.add(description);
            }
        }
        return result.toArray(new AuthenticatorDescription[0]);
    }

    @Override
    public void checkFeatures(int uid, IAccountManagerResponse response, Account account, String[] features) throws RemoteException {
        unsupported(response);
    }

    /** Without features the user's accounts of the type; features need the authenticator. */
    @Override
    public void getAccountsByTypeAndFeatures(int uid, IAccountManagerResponse response, String type, String[] features) throws RemoteException {
        // A null or empty feature array falls through to a plain type query, which is how
        // getAccountsByTypeAsync reuses this method.
        if (null != features && features.length > 0) {
            unsupported(response);
            return;
        }
        Bundle result = new Bundle();
        result.putParcelableArray(AccountManager.KEY_ACCOUNTS, getAccountsByType(uid, type));
        reply(response, result);
    }

    @Override
    public synchronized boolean addAccountExplicitly(int uid, Account account, String password, Bundle extras) {
        // Adding an account that already exists returns false and leaves its password and data
        // untouched.
        if (null == account || userAccounts(uid).containsKey(account)) {
            return false;
        }
        AccountData data = new AccountData();
        data.password = password;
        if (null != extras) {
            // Only String values become user data; with extras {"k":"v","n":5} only "k" is kept.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    data.userData.put(key, (String) value);
                }
            }
        }
        userAccounts(uid).put(account, data);
        save(uid);
        return true;
    }

    @Override
    public void removeAccountAsync(int uid, IAccountManagerResponse response, Account account, boolean expectActivityLaunch) throws RemoteException {
        Bundle result = new Bundle();
        // The result is false both for a null account and for one this uid does not hold.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, removeAccountExplicitly(uid, account));
        reply(response, result);
    }

    @Override
    public synchronized boolean removeAccountExplicitly(int uid, Account account) {
        // Save runs only when something was actually removed, so a miss leaves preferences
        // unwritten.
        boolean removed = null != account && null != userAccounts(uid).remove(account);
        if (removed) {
            save(uid);
        }
        return removed;
    }

    @Override
    public synchronized void updateAuthenticatorData(int uid, String type, String data) {
        // For uid 10 and type "mail" the key is "10|mail", so each uid keeps its own value for a
        // type.
        authenticatorData.put(uid + "|" + type, data);
    }

    @Override
    public synchronized String peekAuthToken(int uid, Account account, String authTokenType) {
        AccountData data = data(uid, account);
        return null != data ? data.authTokens.get(authTokenType) : null;
    }

    @Override
    public synchronized void setUserData(int uid, Account account, String key, String value) {
        AccountData data = data(uid, account);
        if (null != data) {
            if (null == value) {
                data.userData.remove(key);
            } else {
                data.userData.put(key, value);
            }
            save(uid);
        }
    }

    /** Drops a cached token of the account type (type is the account type, as in AccountManager). */
    @Override
    public synchronized void invalidateAuthToken(int uid, Account account, String type) {
        // A null account scans every account of the uid; tokens are dropped through the iterator
        // so the map can change while it is being walked.
        for (Map.Entry<Account, AccountData> entry : userAccounts(uid).entrySet()) {
            if (null == account || account.equals(entry.getKey())) {
                Iterator<String> tokens = entry.getValue().authTokens.values().iterator();
                while (tokens.hasNext()) {
                    if (TextUtils.equals(tokens.next(), type)) {
                        tokens.remove();
                    }
                }
            }
        }
    }

    @Override
    public synchronized void clearPassword(int uid, Account account) {
        AccountData data = data(uid, account);
        if (null != data) {
            data.password = null;
            data.authTokens.clear();
            save(uid);
        }
    }

    @Override
    public synchronized void removeAuthToken(int uid, Account account, String authTokenType, String authToken) {
        AccountData data = data(uid, account);
        if (null != data) {
            // A null token removes the cached entry for the type; any other value is stored under
            // that type, and neither path calls save.
            if (null == authToken) {
                data.authTokens.remove(authTokenType);
            } else {
                data.authTokens.put(authTokenType, authToken);
            }
        }
    }

    /** A cached token answers at once; fetching a new one needs the authenticator. */
    @Override
    public void getAuthToken(int uid, IAccountManagerResponse response, Account account, String authTokenType,
                             boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) throws RemoteException {
        // A token is only found when the account exists, so reaching the bundle code below
        // guarantees that account is not null.
        String token = peekAuthToken(uid, account, authTokenType);
        if (null == token) {
            unsupported(response);
            return;
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        reply(response, result);
    }

    @Override
    public void addAccount(int uid, IAccountManagerResponse response, String accountType, String authTokenType,
                           String[] features, boolean expectActivityLaunch, Bundle options) throws RemoteException {
        unsupported(response);
    }

    @Override
    public void getAuthTokenOrPrompt(int uid, IAccountManagerResponse response, Account account, String authTokenType,
                                     boolean expectActivityLaunch, Bundle extras) throws RemoteException {
        getAuthToken(uid, response, account, authTokenType, false, expectActivityLaunch, extras);
    }

    @Override
    public void getAccountsByTypeAsync(int uid, IAccountManagerResponse response, String type, boolean expectActivityLaunch) throws RemoteException {
        // Passing null features makes this a plain type query that replies with KEY_ACCOUNTS.
        getAccountsByTypeAndFeatures(uid, response, type, null);
    }

    @Override
    public void confirmCredentials(int uid, IAccountManagerResponse response, Account account, Bundle options,
                                   boolean expectActivityLaunch) throws RemoteException {
        unsupported(response);
    }

    @Override
    public synchronized boolean isAccountRemovable(int uid, Account account) {
        // True exactly when the uid holds the account, and false for null.
        return null != data(uid, account);
    }

    @Override
    public void getAuthTokenLabel(int uid, IAccountManagerResponse response, String type, String tokenLabel) throws RemoteException {
        unsupported(response);
    }

    @Override
    public void hasFeatures(int uid, IAccountManagerResponse response, Account account, String feature) throws RemoteException {
        unsupported(response);
    }

    /** All user data of the account as one JSON object; null for an unknown account. */
    @Override
    public synchronized String getAccountUserdata(int uid, Account account) {
        AccountData data = data(uid, account);
        // User data {"k":"v"} comes back as the string {"k":"v"}; an account with no user data
        // gives "{}".
        return null != data ? new JSONObject(data.userData).toString() : null;
    }
}
