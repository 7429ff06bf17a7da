/*
 * Keeps the virtual users, one parsed record per package name shared by all users, and for each
 * user an insertion-ordered map from installed package names to their stopped, hidden and launched
 * state. installPackage parses an APK path or a device package name into a DAPackage and adds it
 * for a user. deletePackage removes it and drops the shared record once no user has it. Queries
 * and resolution answer only for packages installed for the user asked about, and component
 * process names are rewritten by ClientEnvUtils.fixProcessName. Users and each user's package
 * names are saved to preferences and parsed again on construction; state flags are not saved, so
 * every package loads as stopped.
 */
package com.zenralix.doubleagent.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenralix.doubleagent.ClientEnvUtils;
import com.zenralix.doubleagent.PackageData;
import com.zenralix.doubleagent.PackageFilters;
import com.zenralix.doubleagent.ProxyIntentUtils;
import com.zenralix.doubleagent.config.LBELog;
import com.zenralix.doubleagent.service.packageinstaller.PackageInstallInfo;
import com.zenralix.doubleagent.service.parser.DAReceiverInfoCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The engine's package registry: its virtual users and, per user, the packages installed for
 * it with their state. A package comes from an installed app (by package name) or from an APK
 * file. The registry is kept in the preferences file "doubleagent_packages".
 */
public class VirtualPackageManager {
    /**
     * Install results are 0 for success and negative for failures; installFromSession maps success
     * to PackageManager.INSTALL_SUCCEEDED and passes failures through unchanged.
     */
    public static final int INSTALL_SUCCEEDED = 0;
    public static final int INSTALL_FAILED_NOT_FOUND = -1;
    public static final int INSTALL_FAILED_INVALID_APK = -2;
    public static final int DELETE_SUCCEEDED = 0;
    public static final int DELETE_FAILED = -1;

    /**
     * Asks the platform for all four component kinds plus requested permissions and meta-data,
     * which resolution, getReceivers and checkPermission rely on.
     */
    private static final int PARSE_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
            | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS
            | PackageManager.GET_META_DATA;

    /** Actions only the system may send: the service sends them under ProxyIntentUtils.wrapAction. */
    private static final Set<String> PROTECTED_ACTIONS = new HashSet<>(Arrays.asList(
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED,
            Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_CHANGED, Intent.ACTION_PACKAGE_RESTARTED,
            Intent.ACTION_PACKAGE_DATA_CLEARED, Intent.ACTION_PACKAGE_FULLY_REMOVED,
            "android.net.conn.CONNECTIVITY_CHANGE"));

    /** One package's state for one virtual user. */
    private static class PackageState {
        /**
         * A newly installed or loaded package stays stopped until setPackageStopped(false) is
         * called.
         */
        boolean stopped = true;
        boolean hidden;
        boolean launched;
    }

    private final Context mContext;
    private final DAActivityManagerService mService;
    /**
     * When this is set, start parses every package again.
     */
    private final boolean mAbiChanged;
    private final SharedPreferences mPrefs;
    private final SparseArray<DAUser> mUsers = new SparseArray<>();
    /**
     * One record per package name, shared by every user that has the package; replacing it affects
     * all of them.
     */
    private final Map<String, DAPackage> mPackages = new HashMap<>();
    /**
     * Manifest data is read from the APK on first use by getPackageData and cleared on reinstall,
     * so a new APK is read again.
     */
    private final Map<String, PackageData> mPackageData = new HashMap<>();
    /**
     * Each user's map is a LinkedHashMap, so listings come back in install order.
     */
    private final SparseArray<Map<String, PackageState>> mUserPackages = new SparseArray<>();
    /**
     * Stays null until start creates it on the given looper.
     */
    private Handler mHandler;

    public VirtualPackageManager(Context context, DAActivityManagerService service, boolean abiChanged) {
        mContext = context;
        mService = service;
        mAbiChanged = abiChanged;
        mPrefs = context.getSharedPreferences("doubleagent_packages", Context.MODE_PRIVATE);
        // load runs inside the constructor and parses every stored package, so construction calls
        // the device PackageManager and can take time.
        load();
    }

    /**
     * Package changes of the host are handled on looper. A changed ABI (the 64 bit helper came or
     * went) re-reads every package.
     */
    public void start(Looper looper) {
        mHandler = new Handler(looper);
        if (mAbiChanged) {
            synchronized (this) {
                // Iterates over a copy because put replaces entries in mPackages during the walk.
                // A package whose source no longer parses keeps its old record. A parsed one
                // replaces the record whole, so fields parsePackage does not set, such as hookMode
                // and originalPackage, return to their defaults.
                for (DAPackage daPackage : new ArrayList<>(mPackages.values())) {
                    // Uses the stored APK path when there is one, else the package name.
                    DAPackage parsed = parsePackage(daPackage.sourcePath != null ? daPackage.sourcePath : daPackage.packageName);
                    if (null != parsed) {
                        mPackages.put(parsed.packageName, parsed);
                    }
                }
            }
        }
    }

    // ---- users

    public synchronized DAUser getUserInfo(int vuid) {
        return mUsers.get(vuid);
    }

    public synchronized int[] getUserIds() {
        // SparseArray returns its keys in ascending order, so the ids come back sorted.
        int[] ids = new int[mUsers.size()];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = mUsers.keyAt(i);
        }
        return ids;
    }

    public synchronized int getUserCount() {
        return mUsers.size();
    }

    /**
     * Callers hold the lock or run in the constructor. A missing user is created with the name
     * "User <id>", for example "User 3", and a fresh advertising id.
     */
    private DAUser ensureUser(int vuid) {
        DAUser user = mUsers.get(vuid);
        if (null == user) {
            user = new DAUser(vuid, "User " + vuid);
            mUsers.put(vuid, user);
        }
        return user;
    }

    // ---- install and remove

    /**
     * Installs an app for a virtual user: source is an installed app's package name or the path
     * of an APK. Returns INSTALL_SUCCEEDED or a negative INSTALL_FAILED_ code.
     */
    public int installPackage(int vuid, String source) {
        // An empty source or a negative user is reported as not found before any parsing.
        if (TextUtils.isEmpty(source) || vuid < 0) {
            return INSTALL_FAILED_NOT_FOUND;
        }
        DAPackage daPackage = parsePackage(source);
        if (null == daPackage) {
            // A failed parse reports INVALID_APK only for an existing file ending in .apk; a
            // missing file or an unknown package name gives NOT_FOUND.
            return source.endsWith(".apk") && new File(source).exists() ? INSTALL_FAILED_INVALID_APK : INSTALL_FAILED_NOT_FOUND;
        }
        boolean replaced;
        synchronized (this) {
            // Installing for an unknown user creates that user.
            ensureUser(vuid);
            // replaced is true when any user already had a record under this name, even if this
            // user did not.
            replaced = null != mPackages.put(daPackage.packageName, daPackage);
            mPackageData.remove(daPackage.packageName);
            Map<String, PackageState> packages = userPackages(vuid);
            // A reinstall for the same user keeps its existing state; only a first install adds a
            // fresh, stopped state.
            if (!packages.containsKey(daPackage.packageName)) {
                packages.put(daPackage.packageName, new PackageState());
            }
            // Saved while still locked, so what is written matches memory.
            save();
        }
        LBELog.i("Installed %s for vuid %d from %s", daPackage.packageName, vuid, source);
        if (replaced) {
            // Runs after the lock is released, so the service restarts the processes while this
            // manager is unlocked.
            mService.restartPackageProcesses(vuid, daPackage.packageName);
        }
        return INSTALL_SUCCEEDED;
    }

    public int deletePackage(int vuid, String packageName) {
        synchronized (this) {
            // Checked under the lock, which is then released so that forceStopPackage runs
            // unlocked.
            Map<String, PackageState> packages = mUserPackages.get(vuid);
            if (null == packages || !packages.containsKey(packageName)) {
                return DELETE_FAILED;
            }
        }
        mService.forceStopPackage(vuid, packageName);
        synchronized (this) {
            // Removes the package for this user; the shared record goes only when
            // getUsersForPackage finds no other user with it.
            mUserPackages.get(vuid).remove(packageName);
            if (getUsersForPackage(packageName).isEmpty()) {
                mPackages.remove(packageName);
            }
            save();
        }
        return DELETE_SUCCEEDED;
    }

    /** Installs the APK an install session staged, for every virtual user. */
    public void installFromSession(PackageInstallInfo info) {
        // Looks in files/install_sessions/<sessionId>, for example files/install_sessions/7 for
        // session 7.
        File sessionDir = new File(new File(mContext.getFilesDir(), "install_sessions"), String.valueOf(info.sessionId));
        File[] files = sessionDir.listFiles();
        // Stays NOT_FOUND when the folder is missing or empty, or holds no .apk.
        int status = INSTALL_FAILED_NOT_FOUND;
        if (null != files) {
            for (File file : files) {
                if (file.getName().endsWith(".apk")) {
                    // Installs only the first .apk found, for each existing user in turn; status
                    // keeps the result for the last user.
                    for (int vuid : getUserIds()) {
                        status = installPackage(vuid, file.getAbsolutePath());
                    }
                    break;
                }
            }
        }
        // Only success is translated to the platform's code; failure codes pass through as this
        // class's negative values.
        info.status = status == INSTALL_SUCCEEDED ? PackageManager.INSTALL_SUCCEEDED : status;
        onInstallFinished(info);
    }

    /** Tells the session's observer how the install ended. */
    public void onInstallFinished(PackageInstallInfo info) {
        if (null != info.observer) {
            try {
                // A failing observer is logged, not rethrown, so the install result stands.
                info.observer.onPackageInstalled(info.packageName, info.status, info.statusMessage, null);
            } catch (Exception e) {
                LBELog.w("Unable to report install of %s: %s", info.packageName, e);
            }
        }
    }

    public void reportSessionStatus(PackageInstallInfo info) {
        LBELog.i("Install session %d of %s: %s", info.sessionId, info.packageName, info.statusMessage);
        onInstallFinished(info);
    }

    private DAPackage parsePackage(String source) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo packageInfo = null;
        String sourcePath = null;
        // A source ending in .apk or starting with the path separator is parsed as a file;
        // anything else is looked up as an installed package name.
        if (source.endsWith(".apk") || source.startsWith(File.separator)) {
            packageInfo = pm.getPackageArchiveInfo(source, PARSE_FLAGS);
            sourcePath = source;
            if (null != packageInfo && null != packageInfo.applicationInfo) {
                // Points both source dirs at the APK file, so the package's code and resources
                // load from it.
                packageInfo.applicationInfo.sourceDir = source;
                packageInfo.applicationInfo.publicSourceDir = source;
            }
        } else {
            try {
                packageInfo = pm.getPackageInfo(source, PARSE_FLAGS);
                if (null != packageInfo.applicationInfo) {
                    sourcePath = packageInfo.applicationInfo.sourceDir;
                }
            } catch (PackageManager.NameNotFoundException e) {
                packageInfo = null;
            }
        }
        // Returns null when parsing fails or when the package is the host itself.
        if (null == packageInfo || TextUtils.equals(packageInfo.packageName, mContext.getPackageName())) {
            return null;
        }
        DAPackage daPackage = new DAPackage(packageInfo, sourcePath);
        ApplicationInfo appInfo = packageInfo.applicationInfo;
        // Taken from the native library path: true when the path contains "64", as in
        // .../lib/arm64. A parse with no native library dir gives false.
        daPackage.is64Bit = null != appInfo && null != appInfo.nativeLibraryDir && appInfo.nativeLibraryDir.contains("64");
        return daPackage;
    }

    // ---- queries

    private Map<String, PackageState> userPackages(int vuid) {
        // Creates the user's map on demand; callers hold the lock.
        Map<String, PackageState> packages = mUserPackages.get(vuid);
        if (null == packages) {
            packages = new LinkedHashMap<>();
            mUserPackages.put(vuid, packages);
        }
        return packages;
    }

    private PackageState getState(int vuid, String packageName) {
        Map<String, PackageState> packages = mUserPackages.get(vuid);
        return null != packages ? packages.get(packageName) : null;
    }

    public synchronized boolean isPackageInstalled(int vuid, String packageName) {
        return null != getState(vuid, packageName);
    }

    /** Installed for any virtual user. */
    public synchronized boolean isPackageInstalled(String packageName) {
        return !getUsersForPackage(packageName).isEmpty();
    }

    /** The user a package runs under for userId: that user when it is installed there, else -1. */
    public synchronized int getPackageVuid(int userId, String packageName) {
        // A package runs only under the same user id; otherwise the result is -1.
        return isPackageInstalled(userId, packageName) ? userId : -1;
    }

    public synchronized DAPackage getPackage(int vuid, String packageName) {
        // Returns the shared record only when this user has the package installed.
        return isPackageInstalled(vuid, packageName) ? mPackages.get(packageName) : null;
    }

    public synchronized Map<String, DAPackage> getPackagesForUser(int vuid) {
        Map<String, DAPackage> result = new LinkedHashMap<>();
        Map<String, PackageState> packages = mUserPackages.get(vuid);
        if (null != packages) {
            for (String packageName : packages.keySet()) {
                // A name whose shared record is missing maps to null.
                result.put(packageName, mPackages.get(packageName));
            }
        }
        return result;
    }

    public synchronized String[] getPackagesForUid(int vuid) {
        return getPackagesForUser(vuid).keySet().toArray(new String[0]);
    }

    public synchronized SparseArray<List<String>> getAllUserPackages() {
        SparseArray<List<String>> result = new SparseArray<>();
        for (int i = 0; i < mUserPackages.size(); ++i) {
            // Copies each user's names, so callers can change the result without touching the
            // registry.
            result.put(mUserPackages.keyAt(i), new ArrayList<>(mUserPackages.valueAt(i).keySet()));
        }
        return result;
    }

    public synchronized List<Integer> getUsersForPackage(String packageName) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < mUserPackages.size(); ++i) {
            if (mUserPackages.valueAt(i).containsKey(packageName)) {
                result.add(mUserPackages.keyAt(i));
            }
        }
        return result;
    }

    /** The app uid the package's code belongs to: its own when installed on the device, else the host's. */
    public int getPackageUid(String packageName) {
        // Falls back to the host's uid on any failure, including a name that is not installed on
        // the device.
        try {
            return mContext.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (Exception e) {
            return mContext.getApplicationInfo().uid;
        }
    }

    /** The package record a process of the package runs with. */
    public DAPackage getProcessConfig(int vuid, String packageName, String processName) {
        return getPackage(vuid, packageName);
    }

    /**
     * Sets a package stopped or running for a user. True when that changed its state; false when it
     * already was so or is not installed.
     */
    public synchronized boolean setPackageStopped(int vuid, String packageName, boolean stopped) {
        PackageState state = getState(vuid, packageName);
        // Returns false both when the package is not installed and when it is already in the
        // requested state, so callers cannot tell the two apart.
        if (null == state || state.stopped == stopped) {
            return false;
        }
        state.stopped = stopped;
        return true;
    }

    public synchronized boolean isPackageStopped(int vuid, String packageName) {
        PackageState state = getState(vuid, packageName);
        // A package that is not installed counts as stopped.
        return null == state || state.stopped;
    }

    public synchronized void markLaunched(int vuid, String packageName) {
        PackageState state = getState(vuid, packageName);
        if (null != state) {
            state.launched = true;
        }
        // Tells the service even when the package is not installed for this user.
        mService.setLaunchPackage(packageName);
    }

    public synchronized boolean isPackageHidden(int vuid, String packageName) {
        PackageState state = getState(vuid, packageName);
        // A package is hidden either by the user's own flag or by PackageFilters' global hide set.
        return (null != state && state.hidden) || PackageFilters.hideSet.contains(packageName);
    }

    /** Installed for the user, and neither hidden nor denied. */
    public synchronized boolean isPluginEnabled(int vuid, String packageName) {
        return isPackageInstalled(vuid, packageName) && !isPackageHidden(vuid, packageName) && !isPackageBlocked(packageName);
    }

    public boolean isPackageAccessible(int vuid, String packageName) {
        // Packages in PackageFilters' system set count as accessible to every user without being
        // installed.
        return isPackageInstalled(vuid, packageName) || isSystemPackage(packageName);
    }

    public boolean isPackageBlocked(String packageName) {
        return PackageFilters.denySet.contains(packageName);
    }

    public String[] getSystemPackages() {
        return PackageFilters.systemSet.toArray(new String[0]);
    }

    public boolean isSystemPackage(String packageName) {
        return null != packageName && PackageFilters.systemSet.contains(packageName);
    }

    public synchronized String getOriginalPackage(String packageName) {
        DAPackage daPackage = mPackages.get(packageName);
        return null != daPackage ? daPackage.originalPackage : null;
    }

    /** Flags of a package for a user: ApplicationInfo.FLAG_STOPPED while stopped, 0 when not installed. */
    public synchronized int getPackageFlags(int vuid, String packageName) {
        DAPackage daPackage = getPackage(vuid, packageName);
        if (null == daPackage || null == daPackage.packageInfo.applicationInfo) {
            return 0;
        }
        int flags = daPackage.packageInfo.applicationInfo.flags;
        // FLAG_STOPPED follows this user's state: it is set while the package is stopped and
        // cleared while it runs, whatever the manifest flags held.
        return isPackageStopped(vuid, packageName) ? flags | ApplicationInfo.FLAG_STOPPED : flags & ~ApplicationInfo.FLAG_STOPPED;
    }

    /** The virtual user of the package's component process (subtype names the process); -1 if not installed. */
    public int queryPluginUid(int vuid, String packageName, String subtype, int flags) {
        // The subtype and flags arguments do not affect the result.
        return isPackageInstalled(vuid, packageName) ? vuid : -1;
    }

    /** Stops the package and deletes the files it keeps for that user. */
    public void clearPackageData(int vuid, String packageName) {
        mService.forceStopPackage(vuid, packageName);
        // Deletes files/virtual/<vuid>/<package>, for example files/virtual/0/com.app; the package
        // stays installed.
        deleteRecursive(new File(new File(mContext.getFilesDir(), "virtual/" + vuid), packageName));
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (null != children) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Children are deleted first, so each folder is empty when its own delete runs; failed
        // deletes are ignored.
        file.delete();
    }

    public boolean isProtectedAction(String action) {
        return null != action && PROTECTED_ACTIONS.contains(action);
    }

    /** Granted when the package asks for the permission in its manifest. */
    public int checkPermission(int vuid, String permission, String packageName) {
        DAPackage daPackage = getPackage(vuid, packageName);
        // Granted only for a permission the manifest requests; a package that is not installed, or
        // has no requested list, is denied.
        if (null != daPackage && null != daPackage.packageInfo.requestedPermissions) {
            for (String requested : daPackage.packageInfo.requestedPermissions) {
                if (TextUtils.equals(requested, permission)) {
                    return PackageManager.PERMISSION_GRANTED;
                }
            }
        }
        return PackageManager.PERMISSION_DENIED;
    }

    public int checkHostPermission(String permission, String hostPackage) {
        return mContext.getPackageManager().checkPermission(permission, hostPackage);
    }

    // ---- components

    private static <T extends ComponentInfo> T findComponent(T[] components, String className) {
        if (null != components) {
            for (T component : components) {
                // Matches the exact class name; relative names as written in a manifest are not
                // expanded.
                if (TextUtils.equals(component.name, className)) {
                    return component;
                }
            }
        }
        return null;
    }

    private static void fixProcess(ComponentInfo info) {
        info.processName = ClientEnvUtils.fixProcessName(info.processName, info.packageName);
    }

    /**
     * Resolves an activity of the user's packages: by component, or, for an implicit intent, the
     * first match the device finds among the user's packages.
     */
    public ResolveInfo resolveActivity(int vuid, Intent intent, int flags) {
        ComponentName component = intent.getComponent();
        if (null != component) {
            DAPackage daPackage = getPackage(vuid, component.getPackageName());
            ActivityInfo info = null != daPackage ? findComponent(daPackage.packageInfo.activities, component.getClassName()) : null;
            if (null == info) {
                return null;
            }
            ResolveInfo resolveInfo = new ResolveInfo();
            // Copies the ActivityInfo so that fixProcess does not change the stored manifest.
            resolveInfo.activityInfo = new ActivityInfo(info);
            fixProcess(resolveInfo.activityInfo);
            return resolveInfo;
        }
        // Implicit intents are resolved by the device PackageManager and then filtered to this
        // user's packages, so only packages the device itself can resolve are found here.
        for (ResolveInfo resolveInfo : mContext.getPackageManager().queryIntentActivities(intent, flags)) {
            if (null != resolveInfo.activityInfo && isPackageInstalled(vuid, resolveInfo.activityInfo.packageName)) {
                // Unlike the explicit case, the device's ResolveInfo is changed in place rather
                // than copied.
                fixProcess(resolveInfo.activityInfo);
                return resolveInfo;
            }
        }
        return null;
    }

    public ResolveInfo resolveIntent(int vuid, Intent intent, int flags) {
        return resolveActivity(vuid, intent, flags);
    }

    public ResolveInfo resolveService(int vuid, Intent intent, int flags) {
        ComponentName component = intent.getComponent();
        if (null != component) {
            DAPackage daPackage = getPackage(vuid, component.getPackageName());
            ServiceInfo info = null != daPackage ? findComponent(daPackage.packageInfo.services, component.getClassName()) : null;
            if (null == info) {
                return null;
            }
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.serviceInfo = new ServiceInfo(info);
            fixProcess(resolveInfo.serviceInfo);
            return resolveInfo;
        }
        for (ResolveInfo resolveInfo : mContext.getPackageManager().queryIntentServices(intent, flags)) {
            if (null != resolveInfo.serviceInfo && isPackageInstalled(vuid, resolveInfo.serviceInfo.packageName)) {
                fixProcess(resolveInfo.serviceInfo);
                return resolveInfo;
            }
        }
        return null;
    }

    /** A provider of the user's packages by authority; processName narrows to one process when given. */
    public synchronized ProviderInfo resolveProviderInfo(int vuid, String processName, String authority, int flags) {
        Map<String, PackageState> packages = mUserPackages.get(vuid);
        if (null == packages || null == authority) {
            return null;
        }
        // Packages are searched in install order, and the first match wins.
        for (String packageName : packages.keySet()) {
            ProviderInfo[] providers = mPackages.get(packageName).packageInfo.providers;
            if (null == providers) {
                continue;
            }
            for (ProviderInfo provider : providers) {
                // An authority may list several names separated by ';', so "a.b;a.c" matches
                // "a.c".
                if (null != provider.authority && Arrays.asList(provider.authority.split(";")).contains(authority)) {
                    ProviderInfo info = new ProviderInfo(provider);
                    fixProcess(info);
                    // A match that runs in a different process is skipped, and the search goes on.
                    if (null == processName || TextUtils.equals(processName, info.processName)) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The package's manifest receivers with their intent filters, read from its APK
     * (PackageData); a receiver whose filters cannot be read gets none.
     */
    public List<DAReceiverInfoCache> getReceivers(int vuid, String packageName) {
        DAPackage daPackage = getPackage(vuid, packageName);
        if (null == daPackage || null == daPackage.packageInfo.receivers) {
            return null;
        }
        PackageData packageData = getPackageData(daPackage);
        List<DAReceiverInfoCache> result = new ArrayList<>();
        for (ActivityInfo receiver : daPackage.packageInfo.receivers) {
            ComponentName component = new ComponentName(receiver.packageName, receiver.name);
            // Without readable manifest data, every receiver still appears, with an empty filter
            // array.
            List<IntentFilter> filters = null != packageData ? packageData.getReceiverFilters(component) : null;
            String processName = ClientEnvUtils.fixProcessName(receiver.processName, receiver.packageName);
            result.add(new DAReceiverInfoCache(component, processName,
                    null != filters ? filters.toArray(new IntentFilter[0]) : new IntentFilter[0]));
        }
        return result;
    }

    private synchronized PackageData getPackageData(DAPackage daPackage) {
        PackageData packageData = mPackageData.get(daPackage.packageName);
        // Read once per package and cached; a failed read is not cached, so it is tried again on
        // the next call.
        if (null == packageData && null != daPackage.sourcePath && new File(daPackage.sourcePath).isFile()) {
            try {
                packageData = PackageData.createInstance(mContext, daPackage.sourcePath, PackageData.LOAD_COMPONENTS);
                mPackageData.put(daPackage.packageName, packageData);
            } catch (Exception e) {
                LBELog.w("Unable to read the manifest of %s: %s", daPackage.packageName, e);
            }
        }
        return packageData;
    }

    /**
     * For a filter with protected actions, a copy that also matches them under their wrapped
     * names; null when the filter has none.
     */
    public IntentFilter getHookedFilter(int vuid, IntentFilter filter) {
        IntentFilter hooked = null;
        // The copy is made only at the first protected action, so a filter without any is returned
        // as null at no cost; for example, a filter with BOOT_COMPLETED also gains the wrapped
        // name of that action.
        for (int i = 0; i < filter.countActions(); ++i) {
            String action = filter.getAction(i);
            if (isProtectedAction(action)) {
                if (null == hooked) {
                    hooked = new IntentFilter(filter);
                }
                hooked.addAction(ProxyIntentUtils.wrapAction(action));
            }
        }
        return hooked;
    }

    // ---- storage

    private void load() {
        // Stored layout: "users" holds a comma-separated list of ids, such as "0,1"; "user_<id>"
        // holds that user's package set; and "source_<pkg>" holds the APK path or the package
        // name.
        String users = mPrefs.getString("users", "");
        // Splitting an empty string yields no entries, so a first run loads no users here.
        for (String user : TextUtils.split(users, ",")) {
            int vuid = Integer.parseInt(user);
            ensureUser(vuid);
            Set<String> packages = mPrefs.getStringSet("user_" + vuid, null);
            if (null == packages) {
                continue;
            }
            for (String packageName : packages) {
                DAPackage daPackage = mPackages.get(packageName);
                if (null == daPackage) {
                    String source = mPrefs.getString("source_" + packageName, packageName);
                    // A package whose source no longer parses is skipped for this user and not
                    // added.
                    daPackage = parsePackage(null != source ? source : packageName);
                    if (null == daPackage) {
                        LBELog.w("Package %s of vuid %d is gone", packageName, vuid);
                        continue;
                    }
                    mPackages.put(packageName, daPackage);
                }
                // Every loaded package gets a new, stopped state, because state flags are not
                // stored.
                userPackages(vuid).put(packageName, new PackageState());
            }
        }
        // Makes sure at least user 0 exists.
        if (mUsers.size() == 0) {
            ensureUser(0);
        }
    }

    private void save() {
        SharedPreferences.Editor editor = mPrefs.edit();
        List<String> users = new ArrayList<>();
        for (int i = 0; i < mUsers.size(); ++i) {
            int vuid = mUsers.keyAt(i);
            users.add(String.valueOf(vuid));
            Map<String, PackageState> packages = mUserPackages.get(vuid);
            // Writes a set for every user, an empty one when the user has no packages.
            editor.putStringSet("user_" + vuid, null != packages ? new HashSet<>(packages.keySet()) : new HashSet<String>());
        }
        for (DAPackage daPackage : mPackages.values()) {
            // Keeps the APK path only for a package installed from an .apk that is not also
            // installed on the device; otherwise the package name is stored, so load looks it up
            // on the device.
            editor.putString("source_" + daPackage.packageName, null != daPackage.sourcePath && daPackage.sourcePath.endsWith(".apk")
                    && !isDeviceInstalled(daPackage.packageName) ? daPackage.sourcePath : daPackage.packageName);
        }
        editor.putString("users", TextUtils.join(",", users));
        // apply writes asynchronously; the values can be read from the same preferences at once.
        editor.apply();
    }

    private boolean isDeviceInstalled(String packageName) {
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
