/*
 * Wraps a parsed package object and reads its fields through the PackageParser reflection mirrors.
 * It caches every component by ComponentName in sorted maps of raw objects, resolved info and
 * intent filters, and keeps permissions and permission groups in maps keyed by name.
 * createInstance picks a subclass for the running API level, and the construction path then runs
 * init, which calls loadComponents to fill the caches. Subclasses supply the version-specific
 * query methods and clearCache. The public resolve and get methods pass each result through
 * fixApplicationProcess, so that process names are never left null.
 */
package com.zenralix.doubleagent;

import Reflection.android.content.pm.PackageParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class PackageData {
    /**
     * Shared by all instances: the gids are looked up once, on the first createInstance call that
     * has a non-null context.
     */
    protected static boolean gidsLoaded = false;
    protected static int[] gids;

    /**
     * The parser's package object. Every PackageParser.Package getter below reads from it, so it
     * must be set before those getters run.
     */
    protected Object packageObject;
    /**
     * Returned by getAttachedObject. This class never assigns it, so it keeps whatever value a
     * subclass stores there.
     */
    protected Object attachedObject;

    protected String packageName;
    protected int userId = 0;

    protected File packageFile;

    /**
     * Every component map is a TreeMap ordered by ComponentNameComparator. Each one is locked on
     * its own monitor by loadComponents and by the lookup methods.
     */
    private final Map<ComponentName, Object> activityObjects = new TreeMap<ComponentName, Object>(
            new ComponentNameComparator());
    private final Map<ComponentName, Object> providerObjects = new TreeMap<ComponentName, Object>(
            new ComponentNameComparator());
    private final Map<ComponentName, Object> serviceObjects = new TreeMap<ComponentName, Object>(
            new ComponentNameComparator());
    private final Map<ComponentName, Object> receiverObjects = new TreeMap<ComponentName, Object>(
            new ComponentNameComparator());

    private final Map<ComponentName, List<IntentFilter>> activityFilters = new TreeMap<ComponentName, List<IntentFilter>>(
            new ComponentNameComparator());
    private final Map<ComponentName, List<IntentFilter>> serviceFilters = new TreeMap<ComponentName, List<IntentFilter>>(
            new ComponentNameComparator());
    private final Map<ComponentName, List<IntentFilter>> providerFilters = new TreeMap<ComponentName, List<IntentFilter>>(
            new ComponentNameComparator());
    private final Map<ComponentName, List<IntentFilter>> receiverFilters = new TreeMap<ComponentName, List<IntentFilter>>(
            new ComponentNameComparator());

    private final Map<ComponentName, ActivityInfo> activityInfos = new TreeMap<ComponentName, ActivityInfo>(
            new ComponentNameComparator());
    private final Map<ComponentName, ServiceInfo> serviceInfos = new TreeMap<ComponentName, ServiceInfo>(
            new ComponentNameComparator());
    private final Map<ComponentName, ProviderInfo> providerInfos = new TreeMap<ComponentName, ProviderInfo>(
            new ComponentNameComparator());
    private final Map<ComponentName, ActivityInfo> receiverInfos = new TreeMap<ComponentName, ActivityInfo>(
            new ComponentNameComparator());

    /**
     * Permission maps are keyed by permission name and are filled without locking.
     */
    private final Map<String, PermissionInfo> permissions = new HashMap<String, PermissionInfo>();
    private final Map<String, PermissionGroupInfo> permissionGroups = new HashMap<String, PermissionGroupInfo>();

    /**
     * Flag bits for loadComponents: LOAD_COMPONENTS (1) fills the caches and RESET_STATE (2) calls
     * clearCache first.
     */
    public static final int LOAD_COMPONENTS = 1;
    public static final int RESET_STATE = 1 << 1;

    /**
     * FLAG_BIT_4 is the mode that the three-argument createInstance passes on.
     */
    public static final int FLAG_BIT_4 = 1 << 2;
    public static final int FLAG_BIT_8 = 1 << 3;

    public static final int FLAG_BIT_16 = 1 << 4;
    public static final int FLAG_BIT_32 = 1 << 5;
    public static final int FLAG_BIT_64 = 1 << 6;
    public static final int FLAG_BIT_128 = 1 << 7;
    public static final int FLAG_BIT_256 = 1 << 8;
    public static final int FLAG_BIT_512 = 1 << 9;

    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;

    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;

    /**
     * init runs inside this constructor, before any subclass field initializer or constructor
     * body. A subclass must therefore have packageObject available when init runs, for example by
     * overriding init.
     */
    protected PackageData(String apkPath, int flags, int mode) {
        this.packageFile = new File(apkPath);
        this.init(flags, mode);
    }

    /**
     * The base version reads only flags, and mode is left for overrides.
     */
    protected void init(int flags, int mode) {
        packageName = this.getPackageName();
        loadComponents(flags);
    }

    public static PackageData createInstance(Context context, String apkPath,
            int flags) {
        return createInstance(context, apkPath, flags, FLAG_BIT_4);
    }

    /**
     * Returns null below Ice Cream Sandwich, because none of the branches match those API levels.
     */
    public static PackageData createInstance(Context context, String apkPath,
            int flags, int mode) {
        if (!gidsLoaded && context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                gids = info.gids;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Set even when the lookup throws, so a failed lookup is not retried and gids stays
            // null.
            gidsLoaded = true;
        }

        PackageData data = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            data = new PackageDataV23(apkPath, flags, mode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            data = new PackageDataV22(apkPath, flags, mode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop 5.0, a failure in constructing PackageDataV21 falls back to
            // PackageDataV22.
            try {
                data = new PackageDataV21(apkPath, flags, mode);
            } catch (Exception e) {
                data = new PackageDataV22(apkPath, flags, mode);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            data = new PackageDataV17(apkPath, flags, mode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            data = new PackageDataV16(apkPath, flags, mode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            data = new PackageDataV14(apkPath, flags, mode);
        }

        return data;
    }

    public File getPackageFile() {
        return packageFile;
    }

    /**
     * The flags are checked in a set order. For example, flags 3 resets the cache and then loads
     * the components, while flags 2 only resets the cache and returns.
     */
    protected void loadComponents(int flags) {
        if ((flags & RESET_STATE) != 0)
            clearCache(0);
        if ((flags & LOAD_COMPONENTS) == 0)
            return;
        // Each component kind follows the same steps: it builds a key from the package name and
        // class name, then stores the raw object, the resolved info and a copy of the filter list.
        for (Object activityObject : this.getActivities()) {
            ComponentName activityName = new ComponentName(packageName,
                    getClassName(activityObject));

            synchronized (activityObjects) {
                activityObjects.put(activityName, activityObject);
            }

            synchronized (activityInfos) {
                ActivityInfo info = resolveActivity(activityObject, 0);
                // fixApplicationProcess can still leave an empty process name, and that empty name
                // is also replaced here by the package name.
                if (TextUtils.isEmpty(info.processName)) {
                    info.processName = info.packageName;
                }

                activityInfos.put(activityName, info);
            }

            List<IntentFilter> intentFilters = this
                    .getIntentFilters(activityObject);

            synchronized (activityFilters) {
                // Removing the entry before putting the new one also replaces the stored key,
                // because a TreeMap put on an existing key keeps the old key object.
                activityFilters.remove(activityName);
                // The filter list is copied, so the cached list and the parser's list can change
                // independently.
                activityFilters.put(activityName, new ArrayList<IntentFilter>(
                        intentFilters));
            }
        }

        for (Object recvObject : this.getReceivers()) {
            ComponentName recvName = new ComponentName(packageName,
                    getClassName(recvObject));

            synchronized (receiverObjects) {
                receiverObjects.put(recvName, recvObject);
            }

            synchronized (receiverInfos) {
                ActivityInfo info = resolveReceiver(recvObject, 0);
                if (TextUtils.isEmpty(info.processName)) {
                    info.processName = info.packageName;
                }

                receiverInfos.put(recvName, info);
            }

            List<IntentFilter> intentFilters = this
                    .getIntentFilters(recvObject);
            synchronized (receiverFilters) {
                receiverFilters.remove(recvName);
                receiverFilters.put(recvName, new ArrayList<IntentFilter>(
                        intentFilters));
            }
        }

        for (Object srvObject : this.getServices()) {
            ComponentName srvName = new ComponentName(packageName,
                    getClassName(srvObject));

            synchronized (serviceObjects) {
                serviceObjects.put(srvName, srvObject);
            }

            synchronized (serviceInfos) {
                ServiceInfo info = resolveService(srvObject, 0);
                if (TextUtils.isEmpty(info.processName)) {
                    info.processName = info.packageName;
                }

                serviceInfos.put(srvName, info);
            }
            List<IntentFilter> intentFilters = this.getIntentFilters(srvObject);

            synchronized (serviceFilters) {
                serviceFilters.remove(srvName);
                serviceFilters.put(srvName, new ArrayList<IntentFilter>(
                        intentFilters));
            }
        }

        for (Object providerObject : this.getProviders()) {
            ComponentName providerName = new ComponentName(packageName,
                    getClassName(providerObject));

            synchronized (providerObjects) {
                providerObjects.put(providerName, providerObject);
            }

            synchronized (providerInfos) {
                ProviderInfo info = resolveProvider(providerObject, 0);
                if (TextUtils.isEmpty(info.processName)) {
                    info.processName = info.packageName;
                }

                providerInfos.put(providerName, info);
            }

            List<IntentFilter> filters = this.getIntentFilters(providerObject);

            synchronized (providerFilters) {
                providerFilters.remove(providerName);
                providerFilters.put(providerName, new ArrayList<IntentFilter>(
                        filters));
            }
        }
        // Permissions are keyed by name, so a later entry with the same name overwrites an earlier
        // one; the permission groups below work the same way.
        for (Object permission : getPermissionList()) {
            PermissionInfo info = getPermissionInfo(permission);
            permissions.put(info.name, info);
        }
        for (Object permissionGroup : getPermissionGroupList()) {
            PermissionGroupInfo info = getPermissionGroupInfo(permissionGroup);
            permissionGroups.put(info.name, info);
        }
    }

    public Object getActivityObject(ComponentName name) {
        synchronized (activityObjects) {
            return activityObjects.get(name);
        }
    }

    public Object getReceiverObject(ComponentName name) {
        synchronized (receiverObjects) {
            return receiverObjects.get(name);
        }
    }

    public Object getServiceObject(ComponentName name) {
        synchronized (serviceObjects) {
            return serviceObjects.get(name);
        }
    }

    public Object getProviderObject(ComponentName name) {
        synchronized (providerObjects) {
            return providerObjects.get(name);
        }
    }

    /**
     * Each call returns a new list in comparator order, so callers can change the list without
     * touching the cache.
     */
    public List<ActivityInfo> getActivityInfos() {
        return new ArrayList<ActivityInfo>(activityInfos.values());
    }

    public List<ActivityInfo> getReceiverInfos() {
        return new ArrayList<ActivityInfo>(receiverInfos.values());
    }

    public List<ServiceInfo> getServiceInfos() {
        return new ArrayList<ServiceInfo>(serviceInfos.values());
    }

    public List<ProviderInfo> getProviderInfos() {
        return new ArrayList<ProviderInfo>(providerInfos.values());
    }

    /**
     * Returns the cached list itself rather than a copy, or null for a name that was never loaded.
     */
    public List<IntentFilter> getActivityFilters(ComponentName name) {
        synchronized (activityFilters) {
            return activityFilters.get(name);
        }
    }

    public List<IntentFilter> getReceiverFilters(ComponentName name) {
        synchronized (receiverFilters) {
            return receiverFilters.get(name);
        }
    }

    public List<IntentFilter> getServiceFilters(ComponentName name) {
        synchronized (serviceFilters) {
            return serviceFilters.get(name);
        }
    }

    public List<IntentFilter> getProviderFilters(ComponentName name) {
        synchronized (providerFilters) {
            return providerFilters.get(name);
        }
    }

    /**
     * @return Map of permissions.
     */
    public Map<String, PermissionInfo> getPermissions() {
        // Returns the internal map itself, so changes made by the caller show up in this instance.
        return permissions;
    }

    /**
     * @return Map of permission groups.
     */
    public Map<String, PermissionGroupInfo> getPermissionGroups() {
        return permissionGroups;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return this.userId;
    }

    /**
     * This getter and the ones that follow read fields of packageObject through the reflection
     * mirrors, so each one depends on packageObject being set.
     */
    public List getActivities() {
        return PackageParser.Package.activities.get(packageObject);
    }

    public List getReceivers() {
        return PackageParser.Package.receivers.get(packageObject);
    }

    public List getServices() {
        return PackageParser.Package.services.get(packageObject);
    }

    public List getProviders() {
        return PackageParser.Package.providers.get(packageObject);
    }

    public String getPackageName() {
        return PackageParser.Package.packageName.get(packageObject);
    }

    public List getPermissionList() {
        return PackageParser.Package.permissions.get(packageObject);
    }

    public List getPermissionGroupList() {
        return PackageParser.Package.permissionGroups.get(packageObject);
    }

    /**
     * Takes a component object, such as an element of getActivities, rather than the package
     * object.
     */
    public String getClassName(Object componentObject) {
        return PackageParser.Component.className.get(componentObject);
    }

    public List<IntentFilter> getIntentFilters(Object componentObject) {
        return PackageParser.Component.intents.get(componentObject);
    }

    /**
     * The stored version code is narrowed to an int.
     */
    public int getVersionCode() {
        return PackageParser.Package.mVersionCode.get(packageObject).intValue();
    }

    public String getSharedUserId() {
        return PackageParser.Package.mSharedUserId.get(packageObject);
    }

    public List<String> getRequestedPermissions() {
        return PackageParser.Package.requestedPermissions.get(packageObject);
    }

    public List<String> getProtectedBroadcasts() {
        return PackageParser.Package.protectedBroadcasts.get(packageObject);
    }

    public Bundle getAppMetaData() {
        return PackageParser.Package.mAppMetaData.get(packageObject);
    }

    /**
     * These static getters read the info field of the component object and then apply the
     * component overload of fixApplicationProcess.
     */
    public static ActivityInfo getActivityInfo(Object componentObject) {
        return (ActivityInfo) fixApplicationProcess((ComponentInfo) PackageParser.Activity.info.get(componentObject));
    }

    public static ProviderInfo getProviderInfo(Object componentObject) {
        return (ProviderInfo) fixApplicationProcess((ComponentInfo) PackageParser.Provider.info.get(componentObject));
    }

    public static ServiceInfo getServiceInfo(Object componentObject) {
        return (ServiceInfo) fixApplicationProcess((ComponentInfo) PackageParser.Service.info.get(componentObject));
    }

    public static IntentFilter[] getIntentFilterArray(Object componentObject) {
        return PackageParser.Component.intents.get(componentObject).toArray(new IntentFilter[0]);
    }

    public static PermissionInfo getPermissionInfo(Object permission) {
        return PackageParser.Permission.info.get(permission);
    }

    public static PermissionGroupInfo getPermissionGroupInfo(Object permissionGroup) {
        return PackageParser.PermissionGroup.info.get(permissionGroup);
    }

    /**
     * Writes the signatures into the parsed package object itself.
     */
    public void setSignatures(Signature[] signatures) {
        PackageParser.Package.mSignatures.set(packageObject, signatures);
    }

    /**
     * loadComponents calls this with 0 when RESET_STATE is set.
     */
    public abstract void clearCache(int flags);

    /**
     * This query method and the ones that follow are the version-specific lookups. Callers go
     * through the final resolve and get wrappers, which fix process names.
     */
    protected abstract ActivityInfo queryActivity(Object componentObject, int flags);

    protected abstract ActivityInfo queryReceiver(Object componentObject, int flags);

    protected abstract PackageInfo queryPackageInfo(int flags);

    protected abstract ApplicationInfo queryApplicationInfo(int flags);

    protected abstract ServiceInfo queryService(Object componentObject, int flags);

    protected abstract ProviderInfo queryProvider(Object componentObject, int flags);

    /**
     * A null PackageInfo, or one without applicationInfo, is returned as it is.
     */
    public final PackageInfo getPackageInfo(int flags) {
        final PackageInfo packageInfo = queryPackageInfo(flags);
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            fixApplicationProcess(packageInfo.applicationInfo);
        }
        return packageInfo;
    }

    /**
     * fixApplicationProcess reads the returned info directly, so queryApplicationInfo must not
     * return null here.
     */
    public final ApplicationInfo getApplicationInfo(int flags) {
        return fixApplicationProcess(queryApplicationInfo(flags));
    }

    public final ActivityInfo resolveActivity(Object component, int flags) {
        return fixApplicationProcess(queryActivity(component, flags));
    }

    public final ActivityInfo resolveReceiver(Object component, int flags) {
        return fixApplicationProcess(queryReceiver(component, flags));
    }

    public final ServiceInfo resolveService(Object component, int flags) {
        return fixApplicationProcess(queryService(component, flags));
    }

    public final ProviderInfo resolveProvider(Object component, int flags) {
        return fixApplicationProcess(queryProvider(component, flags));
    }

    /**
     * Fixes the application first, so that a component inheriting the process name takes the
     * already fixed value. For example, with package "a.b" and both names null, the application
     * process and the component process both become "a.b".
     */
    private static <T extends ComponentInfo> T fixApplicationProcess(T componentInfo) {
        if (componentInfo.applicationInfo.processName == null) {
            componentInfo.applicationInfo.processName = componentInfo.applicationInfo.packageName;
        } else {
            componentInfo.applicationInfo.processName = ClientEnvUtils.fixProcessName(componentInfo.applicationInfo.processName, componentInfo.applicationInfo.packageName);
        }
        if (componentInfo.processName == null) {
            componentInfo.processName = componentInfo.applicationInfo.processName;
        } else {
            // A name that is already set goes through ClientEnvUtils.fixProcessName, together with
            // the component's own package name.
            componentInfo.processName = ClientEnvUtils.fixProcessName(componentInfo.processName, componentInfo.packageName);
        }
        return componentInfo;
    }

    /**
     * Java picks this overload for ApplicationInfo arguments and the overload above for
     * ComponentInfo subtypes, because their bounds differ.
     */
    private static <T extends ApplicationInfo> T fixApplicationProcess(T applicationInfo) {
        if (applicationInfo.processName == null) {
            applicationInfo.processName = applicationInfo.packageName;
        } else {
            applicationInfo.processName = ClientEnvUtils.fixProcessName(applicationInfo.processName, applicationInfo.packageName);
        }
        return applicationInfo;
    }


    public Object getAttachedObject() {
        return this.attachedObject;
    }

    public Object getPackageObject() {
        return packageObject;
    }

    /**
     * Orders {@link android.content.ComponentName}s by
     * {@link android.content.ComponentName#compareTo(android.content.ComponentName)}, treating names with equal
     * package and short class names as equal. A null name sorts before any other name.
     */
    public static class ComponentNameComparator implements Comparator {

        @Override
        public int compare(Object o, Object o2) {
            return compareComponents((ComponentName) o, (ComponentName) o2);
        }

        /**
         * A null name sorts first. Names with equal packages and equal short class names compare
         * as 0, even when their full class strings differ. For example, ("a.b", "a.b.Main") and
         * ("a.b", ".Main") both have the short name ".Main" and so compare equal.
         */
        public int compareComponents(ComponentName first, ComponentName second) {
            if (first != null && second == null) {
                return 1;
            } else if (first == null && second != null) {
                return -1;
            } else if (first == null && second == null) {
                return 0;
            } else if (!TextUtils.equals(first.getPackageName(), second.getPackageName())) {
                return first.compareTo(second);
            } else if (!TextUtils.equals(first.getShortClassName(), second.getShortClassName())) {
                return first.compareTo(second);
            } else {
                return 0;
            }
        }
    }
}
