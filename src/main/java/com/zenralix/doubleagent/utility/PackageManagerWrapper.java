/*
 * Presents a PackageManager that speaks for one virtual user while the platform's own package
 * manager supplies every answer. The constructors capture the context's package manager and the
 * vuid. Each override passes its arguments unchanged to that captured instance and returns its
 * result, or its exception, as is. getInstalledPackages is the one override that uses the vuid:
 * for a vuid of zero or more, once the engine service is initialized, it asks the engine's package
 * registry which packages belong to that user and keeps only those. Every other query and change
 * reaches the real device state.
 */
package com.zenralix.doubleagent.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenralix.doubleagent.service.DAActivityManagerService;

import java.util.ArrayList;
import java.util.List;

/**
 * A PackageManager for one virtual user (vuid; -1 is the host's own view). Calls go to the
 * context's package manager; the installed-package list of a virtual user holds only the packages
 * installed for that user.
 */
public class PackageManagerWrapper extends PackageManager {
    /**
     * The platform package manager that every call is forwarded to. It is set at construction, so
     * all calls on one wrapper reach the same instance.
     */
    private final PackageManager base;
    /**
     * The virtual user this wrapper filters for. Any negative value, not only -1, turns filtering
     * off, because getInstalledPackages tests vuid < 0. Values of zero and above go to the
     * registry as given, with no range check.
     */
    private final int vuid;

    /**
     * Builds the host view: the same as the two-argument constructor with vuid -1, so
     * getInstalledPackages returns the platform list untouched.
     */
    public PackageManagerWrapper(Context context) {
        this(context, -1);
    }

    public PackageManagerWrapper(Context context, int vuid) {
        // The package manager is read once here. A null context throws before the wrapper exists.
        // Later calls never go back to the context.
        this.base = context.getPackageManager();
        this.vuid = vuid;
    }

    /**
     * Returns the vuid given at construction, which is -1 for the host view. The field is final,
     * so the value never changes for a wrapper.
     */
    public int getVuid() {
        return vuid;
    }

    @Override
    public List<PackageInfo> getInstalledPackages(int flags) {
        // The platform list is fetched first in every case, with the caller's flags, so the
        // filtered result carries the same PackageInfo detail the flags asked for.
        List<PackageInfo> packages = base.getInstalledPackages(flags);
        // There are three ways out without filtering: a host view, an engine service that is not
        // yet initialized, or a null platform list. In each case the platform's own list object is
        // returned. So a virtual user queried before the service starts sees every installed
        // package, not an empty list.
        if (vuid < 0 || !DAActivityManagerService.isInitialized() || null == packages) {
            return packages;
        }
        // A fresh list is built instead of removing entries from the platform list. This leaves
        // that list unmodified and keeps the platform's order. If the platform list is empty, the
        // loop does nothing and an empty list comes back.
        List<PackageInfo> result = new ArrayList<>();
        for (PackageInfo info : packages) {
            // getInstance(null) is reached only after isInitialized() returned true above, and the
            // registry is asked once per package. Example: the platform list is [a, b, c], vuid is
            // 2, and the registry holds only b for user 2, so the result is [b]. A package
            // registered for vuid 2 but absent from the platform list cannot appear, since only
            // platform entries are tested.
            if (DAActivityManagerService.getInstance(null).getPackageRegistry().isPackageInstalled(vuid, info.packageName)) {
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public android.content.pm.PackageInfo getPackageInfo(java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        // From here on, each override hands its arguments to base in the same order and returns
        // what base returns. Flags, user ids and component names are not translated, and
        // NameNotFoundException passes through unchanged. This lookup answers for any package on
        // the device, whether or not it is registered for this vuid.
        return base.getPackageInfo(arg0, arg1);
    }

    @Override
    public android.content.pm.PackageInfo getPackageInfo(android.content.pm.VersionedPackage arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        // The VersionedPackage form behaves the same way: there is no vuid check, and the platform
        // result is returned.
        return base.getPackageInfo(arg0, arg1);
    }

    @Override
    public android.content.pm.PackageInfo getPackageInfoAsUser(java.lang.String arg0, int arg1, int arg2) throws android.content.pm.PackageManager.NameNotFoundException {
        // The int user argument here is the platform's user id and is passed as is. The vuid plays
        // no part.
        return base.getPackageInfoAsUser(arg0, arg1, arg2);
    }

    @Override
    public java.lang.String[] currentToCanonicalPackageNames(java.lang.String[] arg0) {
        // Name mapping is done by the platform alone and is the same for every vuid. The same
        // applies to the reverse mapping below.
        return base.currentToCanonicalPackageNames(arg0);
    }

    @Override
    public java.lang.String[] canonicalToCurrentPackageNames(java.lang.String[] arg0) {
        return base.canonicalToCurrentPackageNames(arg0);
    }

    @Override
    public android.content.Intent getLaunchIntentForPackage(java.lang.String arg0) {
        // The platform resolves the launch entry for the named package. When the platform finds
        // none, the null it returns reaches the caller.
        return base.getLaunchIntentForPackage(arg0);
    }

    @Override
    public android.content.Intent getLeanbackLaunchIntentForPackage(java.lang.String arg0) {
        return base.getLeanbackLaunchIntentForPackage(arg0);
    }

    @Override
    public android.content.Intent getCarLaunchIntentForPackage(java.lang.String arg0) {
        return base.getCarLaunchIntentForPackage(arg0);
    }

    @Override
    public int[] getPackageGids(java.lang.String arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        // The group ids are those the platform assigned to the real package, not values tied to
        // the vuid.
        return base.getPackageGids(arg0);
    }

    @Override
    public int[] getPackageGids(java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getPackageGids(arg0, arg1);
    }

    @Override
    public int getPackageUid(java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        // Returns the package's real uid from the platform, not an id derived from the vuid.
        return base.getPackageUid(arg0, arg1);
    }

    @Override
    public int getPackageUidAsUser(java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        // Both user-scoped forms take a platform user id and forward it untouched.
        return base.getPackageUidAsUser(arg0, arg1);
    }

    @Override
    public int getPackageUidAsUser(java.lang.String arg0, int arg1, int arg2) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getPackageUidAsUser(arg0, arg1, arg2);
    }

    @Override
    public android.content.pm.PermissionInfo getPermissionInfo(java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        // Permission definitions come from the platform and are the same whichever vuid the
        // wrapper was made for.
        return base.getPermissionInfo(arg0, arg1);
    }

    @Override
    public java.util.List<android.content.pm.PermissionInfo> queryPermissionsByGroup(java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.queryPermissionsByGroup(arg0, arg1);
    }

    @Override
    public boolean arePermissionsIndividuallyControlled() {
        return base.arePermissionsIndividuallyControlled();
    }

    @Override
    public boolean isWirelessConsentModeEnabled() {
        return base.isWirelessConsentModeEnabled();
    }

    @Override
    public android.content.pm.PermissionGroupInfo getPermissionGroupInfo(java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getPermissionGroupInfo(arg0, arg1);
    }

    @Override
    public java.util.List<android.content.pm.PermissionGroupInfo> getAllPermissionGroups(int arg0) {
        return base.getAllPermissionGroups(arg0);
    }

    @Override
    public android.content.pm.ApplicationInfo getApplicationInfo(java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        // The ApplicationInfo comes from the platform, so the paths and uid in it describe the
        // real installation.
        return base.getApplicationInfo(arg0, arg1);
    }

    @Override
    public android.content.pm.ApplicationInfo getApplicationInfoAsUser(java.lang.String arg0, int arg1, int arg2) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getApplicationInfoAsUser(arg0, arg1, arg2);
    }

    @Override
    public android.content.pm.ActivityInfo getActivityInfo(android.content.ComponentName arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        // The component lookups (activity, receiver, service, provider) all go to the platform by
        // ComponentName. A component of a package not registered for this vuid is still found.
        return base.getActivityInfo(arg0, arg1);
    }

    @Override
    public android.content.pm.ActivityInfo getReceiverInfo(android.content.ComponentName arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getReceiverInfo(arg0, arg1);
    }

    @Override
    public android.content.pm.ServiceInfo getServiceInfo(android.content.ComponentName arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getServiceInfo(arg0, arg1);
    }

    @Override
    public android.content.pm.ProviderInfo getProviderInfo(android.content.ComponentName arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getProviderInfo(arg0, arg1);
    }

    @Override
    public java.util.List<android.content.pm.PackageInfo> getPackagesHoldingPermissions(java.lang.String[] arg0, int arg1) {
        // This is not narrowed to the vuid as getInstalledPackages is, so it can list packages
        // outside this user's set.
        return base.getPackagesHoldingPermissions(arg0, arg1);
    }

    @Override
    public java.util.List<android.content.pm.PackageInfo> getInstalledPackagesAsUser(int arg0, int arg1) {
        // Forwarded with no filtering. The result depends only on the platform user id argument,
        // and only getInstalledPackages narrows to the vuid's subset.
        return base.getInstalledPackagesAsUser(arg0, arg1);
    }

    @Override
    public int checkPermission(java.lang.String arg0, java.lang.String arg1) {
        // Permission checks reflect the grants the platform holds for the named package. They are
        // the same for every vuid.
        return base.checkPermission(arg0, arg1);
    }

    @Override
    public boolean isPermissionRevokedByPolicy(java.lang.String arg0, java.lang.String arg1) {
        return base.isPermissionRevokedByPolicy(arg0, arg1);
    }

    @Override
    public boolean addPermission(android.content.pm.PermissionInfo arg0) {
        return base.addPermission(arg0);
    }

    @Override
    public boolean addPermissionAsync(android.content.pm.PermissionInfo arg0) {
        return base.addPermissionAsync(arg0);
    }

    @Override
    public void removePermission(java.lang.String arg0) {
        base.removePermission(arg0);
    }

    @Override
    public void grantRuntimePermission(java.lang.String arg0, java.lang.String arg1, android.os.UserHandle arg2) {
        // Grants and revocations go to the platform for the given UserHandle. They change real
        // permission state, not state kept per vuid.
        base.grantRuntimePermission(arg0, arg1, arg2);
    }

    @Override
    public void revokeRuntimePermission(java.lang.String arg0, java.lang.String arg1, android.os.UserHandle arg2) {
        base.revokeRuntimePermission(arg0, arg1, arg2);
    }

    @Override
    public int getPermissionFlags(java.lang.String arg0, java.lang.String arg1, android.os.UserHandle arg2) {
        return base.getPermissionFlags(arg0, arg1, arg2);
    }

    @Override
    public void updatePermissionFlags(java.lang.String arg0, java.lang.String arg1, int arg2, int arg3, android.os.UserHandle arg4) {
        // Flag updates use the mask and values as given, for the platform user in the UserHandle.
        base.updatePermissionFlags(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(java.lang.String arg0) {
        return base.shouldShowRequestPermissionRationale(arg0);
    }

    @Override
    public int checkSignatures(java.lang.String arg0, java.lang.String arg1) {
        // Signature comparison is done entirely by the platform. The int overload below compares
        // by uid instead of package name.
        return base.checkSignatures(arg0, arg1);
    }

    @Override
    public int checkSignatures(int arg0, int arg1) {
        return base.checkSignatures(arg0, arg1);
    }

    @Override
    public java.lang.String[] getPackagesForUid(int arg0) {
        // This takes a platform uid. When base returns null for a uid it does not know, that null
        // reaches the caller.
        return base.getPackagesForUid(arg0);
    }

    @Override
    public java.lang.String getNameForUid(int arg0) {
        return base.getNameForUid(arg0);
    }

    @Override
    public java.lang.String[] getNamesForUids(int[] arg0) {
        return base.getNamesForUids(arg0);
    }

    @Override
    public int getUidForSharedUser(java.lang.String arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        // Shared user names are resolved to the real uid the platform assigned.
        return base.getUidForSharedUser(arg0);
    }

    @Override
    public java.util.List<android.content.pm.ApplicationInfo> getInstalledApplications(int arg0) {
        // Returns every application the platform lists. This is not narrowed to the vuid as
        // getInstalledPackages is, so the two lists can differ for the same wrapper.
        return base.getInstalledApplications(arg0);
    }

    @Override
    public java.util.List<android.content.pm.ApplicationInfo> getInstalledApplicationsAsUser(int arg0, int arg1) {
        // The user-scoped form takes a platform user id, and the vuid does not filter it either.
        return base.getInstalledApplicationsAsUser(arg0, arg1);
    }

    @Override
    public java.util.List<android.content.pm.InstantAppInfo> getInstantApps() {
        // The instant app queries describe the device's real instant apps.
        return base.getInstantApps();
    }

    @Override
    public android.graphics.drawable.Drawable getInstantAppIcon(java.lang.String arg0) {
        return base.getInstantAppIcon(arg0);
    }

    @Override
    public boolean isInstantApp() {
        return base.isInstantApp();
    }

    @Override
    public boolean isInstantApp(java.lang.String arg0) {
        return base.isInstantApp(arg0);
    }

    @Override
    public int getInstantAppCookieMaxBytes() {
        return base.getInstantAppCookieMaxBytes();
    }

    @Override
    public int getInstantAppCookieMaxSize() {
        return base.getInstantAppCookieMaxSize();
    }

    @Override
    public byte[] getInstantAppCookie() {
        // The cookie calls read and write through base, with no separation per vuid.
        return base.getInstantAppCookie();
    }

    @Override
    public void clearInstantAppCookie() {
        base.clearInstantAppCookie();
    }

    @Override
    public void updateInstantAppCookie(byte[] arg0) {
        base.updateInstantAppCookie(arg0);
    }

    @Override
    public boolean setInstantAppCookie(byte[] arg0) {
        return base.setInstantAppCookie(arg0);
    }

    @Override
    public java.lang.String[] getSystemSharedLibraryNames() {
        return base.getSystemSharedLibraryNames();
    }

    @Override
    public java.util.List<android.content.pm.SharedLibraryInfo> getSharedLibraries(int arg0) {
        // Shared library information is device-wide. The flags are passed to the platform as
        // given.
        return base.getSharedLibraries(arg0);
    }

    @Override
    public java.util.List<android.content.pm.SharedLibraryInfo> getSharedLibrariesAsUser(int arg0, int arg1) {
        return base.getSharedLibrariesAsUser(arg0, arg1);
    }

    @Override
    public java.lang.String getServicesSystemSharedLibraryPackageName() {
        return base.getServicesSystemSharedLibraryPackageName();
    }

    @Override
    public java.lang.String getSharedSystemSharedLibraryPackageName() {
        return base.getSharedSystemSharedLibraryPackageName();
    }

    @Override
    public android.content.pm.ChangedPackages getChangedPackages(int arg0) {
        // The sequence number is the platform's, so the changes reported here can include packages
        // outside this vuid.
        return base.getChangedPackages(arg0);
    }

    @Override
    public android.content.pm.FeatureInfo[] getSystemAvailableFeatures() {
        return base.getSystemAvailableFeatures();
    }

    @Override
    public boolean hasSystemFeature(java.lang.String arg0) {
        // Feature checks describe the real device and do not depend on the vuid. The versioned
        // overload below works the same way.
        return base.hasSystemFeature(arg0);
    }

    @Override
    public boolean hasSystemFeature(java.lang.String arg0, int arg1) {
        return base.hasSystemFeature(arg0, arg1);
    }

    @Override
    public android.content.pm.ResolveInfo resolveActivity(android.content.Intent arg0, int arg1) {
        // Intent resolution runs over every package on the device. A match can belong to a package
        // not registered for this vuid, and no result is rewritten here.
        return base.resolveActivity(arg0, arg1);
    }

    @Override
    public android.content.pm.ResolveInfo resolveActivityAsUser(android.content.Intent arg0, int arg1, int arg2) {
        return base.resolveActivityAsUser(arg0, arg1, arg2);
    }

    @Override
    public java.util.List<android.content.pm.ResolveInfo> queryIntentActivities(android.content.Intent arg0, int arg1) {
        // The returned list comes straight from the platform, so its order and contents are the
        // platform's own.
        return base.queryIntentActivities(arg0, arg1);
    }

    @Override
    public java.util.List<android.content.pm.ResolveInfo> queryIntentActivitiesAsUser(android.content.Intent arg0, int arg1, int arg2) {
        return base.queryIntentActivitiesAsUser(arg0, arg1, arg2);
    }

    @Override
    public java.util.List<android.content.pm.ResolveInfo> queryIntentActivityOptions(android.content.ComponentName arg0, android.content.Intent[] arg1, android.content.Intent arg2, int arg3) {
        return base.queryIntentActivityOptions(arg0, arg1, arg2, arg3);
    }

    @Override
    public java.util.List<android.content.pm.ResolveInfo> queryBroadcastReceivers(android.content.Intent arg0, int arg1) {
        // Receiver queries, like the activity ones, cover every package on the device.
        return base.queryBroadcastReceivers(arg0, arg1);
    }

    @Override
    public java.util.List<android.content.pm.ResolveInfo> queryBroadcastReceiversAsUser(android.content.Intent arg0, int arg1, int arg2) {
        return base.queryBroadcastReceiversAsUser(arg0, arg1, arg2);
    }

    @Override
    public android.content.pm.ResolveInfo resolveService(android.content.Intent arg0, int arg1) {
        // Service resolution is not mapped to stub services here. The platform's match is returned
        // as is.
        return base.resolveService(arg0, arg1);
    }

    @Override
    public android.content.pm.ResolveInfo resolveServiceAsUser(android.content.Intent arg0, int arg1, int arg2) {
        return base.resolveServiceAsUser(arg0, arg1, arg2);
    }

    @Override
    public java.util.List<android.content.pm.ResolveInfo> queryIntentServices(android.content.Intent arg0, int arg1) {
        return base.queryIntentServices(arg0, arg1);
    }

    @Override
    public java.util.List<android.content.pm.ResolveInfo> queryIntentServicesAsUser(android.content.Intent arg0, int arg1, int arg2) {
        return base.queryIntentServicesAsUser(arg0, arg1, arg2);
    }

    @Override
    public java.util.List<android.content.pm.ResolveInfo> queryIntentContentProvidersAsUser(android.content.Intent arg0, int arg1, int arg2) {
        return base.queryIntentContentProvidersAsUser(arg0, arg1, arg2);
    }

    @Override
    public java.util.List<android.content.pm.ResolveInfo> queryIntentContentProviders(android.content.Intent arg0, int arg1) {
        // Provider queries are answered by the platform over all installed packages.
        return base.queryIntentContentProviders(arg0, arg1);
    }

    @Override
    public android.content.pm.ProviderInfo resolveContentProvider(java.lang.String arg0, int arg1) {
        // The authority is looked up by the platform. When no provider matches, the null it
        // returns reaches the caller.
        return base.resolveContentProvider(arg0, arg1);
    }

    @Override
    public android.content.pm.ProviderInfo resolveContentProviderAsUser(java.lang.String arg0, int arg1, int arg2) {
        return base.resolveContentProviderAsUser(arg0, arg1, arg2);
    }

    @Override
    public java.util.List<android.content.pm.ProviderInfo> queryContentProviders(java.lang.String arg0, int arg1, int arg2) {
        return base.queryContentProviders(arg0, arg1, arg2);
    }

    @Override
    public android.content.pm.InstrumentationInfo getInstrumentationInfo(android.content.ComponentName arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        // Instrumentation lookups go to the platform unchanged.
        return base.getInstrumentationInfo(arg0, arg1);
    }

    @Override
    public java.util.List<android.content.pm.InstrumentationInfo> queryInstrumentation(java.lang.String arg0, int arg1) {
        return base.queryInstrumentation(arg0, arg1);
    }

    @Override
    public android.graphics.drawable.Drawable getDrawable(java.lang.String arg0, int arg1, android.content.pm.ApplicationInfo arg2) {
        // Drawables, text and resources are loaded by the platform from the given package or
        // ApplicationInfo, so icons and labels are the real app's.
        return base.getDrawable(arg0, arg1, arg2);
    }

    @Override
    public android.graphics.drawable.Drawable getActivityIcon(android.content.ComponentName arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getActivityIcon(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable getActivityIcon(android.content.Intent arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getActivityIcon(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable getActivityBanner(android.content.ComponentName arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getActivityBanner(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable getActivityBanner(android.content.Intent arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getActivityBanner(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable getDefaultActivityIcon() {
        return base.getDefaultActivityIcon();
    }

    @Override
    public android.graphics.drawable.Drawable getApplicationIcon(android.content.pm.ApplicationInfo arg0) {
        // Icon loading by ApplicationInfo needs no lookup by name. The String form below can throw
        // NameNotFoundException.
        return base.getApplicationIcon(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable getApplicationIcon(java.lang.String arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getApplicationIcon(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable getApplicationBanner(android.content.pm.ApplicationInfo arg0) {
        return base.getApplicationBanner(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable getApplicationBanner(java.lang.String arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getApplicationBanner(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable getActivityLogo(android.content.ComponentName arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getActivityLogo(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable getActivityLogo(android.content.Intent arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getActivityLogo(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable getApplicationLogo(android.content.pm.ApplicationInfo arg0) {
        return base.getApplicationLogo(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable getApplicationLogo(java.lang.String arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getApplicationLogo(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable getUserBadgedIcon(android.graphics.drawable.Drawable arg0, android.os.UserHandle arg1) {
        // Badging uses the platform UserHandle passed in, and the vuid does not affect which badge
        // is drawn.
        return base.getUserBadgedIcon(arg0, arg1);
    }

    @Override
    public android.graphics.drawable.Drawable getUserBadgedDrawableForDensity(android.graphics.drawable.Drawable arg0, android.os.UserHandle arg1, android.graphics.Rect arg2, int arg3) {
        return base.getUserBadgedDrawableForDensity(arg0, arg1, arg2, arg3);
    }

    @Override
    public android.graphics.drawable.Drawable getUserBadgeForDensity(android.os.UserHandle arg0, int arg1) {
        return base.getUserBadgeForDensity(arg0, arg1);
    }

    @Override
    public android.graphics.drawable.Drawable getUserBadgeForDensityNoBackground(android.os.UserHandle arg0, int arg1) {
        return base.getUserBadgeForDensityNoBackground(arg0, arg1);
    }

    @Override
    public java.lang.CharSequence getUserBadgedLabel(java.lang.CharSequence arg0, android.os.UserHandle arg1) {
        return base.getUserBadgedLabel(arg0, arg1);
    }

    @Override
    public java.lang.CharSequence getText(java.lang.String arg0, int arg1, android.content.pm.ApplicationInfo arg2) {
        return base.getText(arg0, arg1, arg2);
    }

    @Override
    public android.content.res.XmlResourceParser getXml(java.lang.String arg0, int arg1, android.content.pm.ApplicationInfo arg2) {
        return base.getXml(arg0, arg1, arg2);
    }

    @Override
    public java.lang.CharSequence getApplicationLabel(android.content.pm.ApplicationInfo arg0) {
        // The label is read from the given ApplicationInfo by the platform.
        return base.getApplicationLabel(arg0);
    }

    @Override
    public android.content.res.Resources getResourcesForActivity(android.content.ComponentName arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getResourcesForActivity(arg0);
    }

    @Override
    public android.content.res.Resources getResourcesForApplication(android.content.pm.ApplicationInfo arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        // Resources are opened from the real package. The String form below throws
        // NameNotFoundException for an unknown name.
        return base.getResourcesForApplication(arg0);
    }

    @Override
    public android.content.res.Resources getResourcesForApplication(java.lang.String arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getResourcesForApplication(arg0);
    }

    @Override
    public android.content.res.Resources getResourcesForApplicationAsUser(java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.getResourcesForApplicationAsUser(arg0, arg1);
    }

    @Override
    public int installExistingPackage(java.lang.String arg0) throws android.content.pm.PackageManager.NameNotFoundException {
        // Install requests are sent to the platform and do not update the engine's package
        // registry, so the vuid's installed set is unchanged by them.
        return base.installExistingPackage(arg0);
    }

    @Override
    public int installExistingPackage(java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.installExistingPackage(arg0, arg1);
    }

    @Override
    public int installExistingPackageAsUser(java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return base.installExistingPackageAsUser(arg0, arg1);
    }

    @Override
    public void verifyPendingInstall(int arg0, int arg1) {
        // The verification ids and codes are the platform's and are forwarded untouched.
        base.verifyPendingInstall(arg0, arg1);
    }

    @Override
    public void extendVerificationTimeout(int arg0, int arg1, long arg2) {
        base.extendVerificationTimeout(arg0, arg1, arg2);
    }

    @Override
    public void verifyIntentFilter(int arg0, int arg1, java.util.List<java.lang.String> arg2) {
        base.verifyIntentFilter(arg0, arg1, arg2);
    }

    @Override
    public int getIntentVerificationStatusAsUser(java.lang.String arg0, int arg1) {
        return base.getIntentVerificationStatusAsUser(arg0, arg1);
    }

    @Override
    public boolean updateIntentVerificationStatusAsUser(java.lang.String arg0, int arg1, int arg2) {
        return base.updateIntentVerificationStatusAsUser(arg0, arg1, arg2);
    }

    @Override
    public java.util.List<android.content.pm.IntentFilterVerificationInfo> getIntentFilterVerifications(java.lang.String arg0) {
        return base.getIntentFilterVerifications(arg0);
    }

    @Override
    public java.util.List<android.content.IntentFilter> getAllIntentFilters(java.lang.String arg0) {
        // The intent filters returned are those the platform holds for the package.
        return base.getAllIntentFilters(arg0);
    }

    @Override
    public java.lang.String getDefaultBrowserPackageNameAsUser(int arg0) {
        return base.getDefaultBrowserPackageNameAsUser(arg0);
    }

    @Override
    public boolean setDefaultBrowserPackageNameAsUser(java.lang.String arg0, int arg1) {
        // The default browser is a device setting for the given platform user.
        return base.setDefaultBrowserPackageNameAsUser(arg0, arg1);
    }

    @Override
    public void setInstallerPackageName(java.lang.String arg0, java.lang.String arg1) {
        base.setInstallerPackageName(arg0, arg1);
    }

    @Override
    public void setUpdateAvailable(java.lang.String arg0, boolean arg1) {
        base.setUpdateAvailable(arg0, arg1);
    }

    @Override
    public void deletePackage(java.lang.String arg0, android.content.pm.IPackageDeleteObserver arg1, int arg2) {
        // Deletion goes to the platform. The engine's package registry is not touched here.
        base.deletePackage(arg0, arg1, arg2);
    }

    @Override
    public void deletePackageAsUser(java.lang.String arg0, android.content.pm.IPackageDeleteObserver arg1, int arg2, int arg3) {
        base.deletePackageAsUser(arg0, arg1, arg2, arg3);
    }

    @Override
    public java.lang.String getInstallerPackageName(java.lang.String arg0) {
        return base.getInstallerPackageName(arg0);
    }

    @Override
    public void clearApplicationUserData(java.lang.String arg0, android.content.pm.IPackageDataObserver arg1) {
        // Clears the data the platform holds for the package. If an observer is given, the
        // platform reports the result to it.
        base.clearApplicationUserData(arg0, arg1);
    }

    @Override
    public void deleteApplicationCacheFiles(java.lang.String arg0, android.content.pm.IPackageDataObserver arg1) {
        base.deleteApplicationCacheFiles(arg0, arg1);
    }

    @Override
    public void deleteApplicationCacheFilesAsUser(java.lang.String arg0, int arg1, android.content.pm.IPackageDataObserver arg2) {
        base.deleteApplicationCacheFilesAsUser(arg0, arg1, arg2);
    }

    @Override
    public void freeStorageAndNotify(java.lang.String arg0, long arg1, android.content.pm.IPackageDataObserver arg2) {
        // Storage is freed by the platform, and the outcome arrives through the observer or
        // IntentSender given.
        base.freeStorageAndNotify(arg0, arg1, arg2);
    }

    @Override
    public void freeStorage(java.lang.String arg0, long arg1, android.content.IntentSender arg2) {
        base.freeStorage(arg0, arg1, arg2);
    }

    @Override
    public void getPackageSizeInfoAsUser(java.lang.String arg0, int arg1, android.content.pm.IPackageStatsObserver arg2) {
        // Size stats are computed by the platform for a platform user id.
        base.getPackageSizeInfoAsUser(arg0, arg1, arg2);
    }

    @Override
    public void addPackageToPreferred(java.lang.String arg0) {
        base.addPackageToPreferred(arg0);
    }

    @Override
    public void removePackageFromPreferred(java.lang.String arg0) {
        base.removePackageFromPreferred(arg0);
    }

    @Override
    public java.util.List<android.content.pm.PackageInfo> getPreferredPackages(int arg0) {
        return base.getPreferredPackages(arg0);
    }

    @Override
    public void addPreferredActivity(android.content.IntentFilter arg0, int arg1, android.content.ComponentName[] arg2, android.content.ComponentName arg3) {
        // Preferred-activity changes are stored by the platform and affect intent resolution for
        // the real device user.
        base.addPreferredActivity(arg0, arg1, arg2, arg3);
    }

    @Override
    public void replacePreferredActivity(android.content.IntentFilter arg0, int arg1, android.content.ComponentName[] arg2, android.content.ComponentName arg3) {
        base.replacePreferredActivity(arg0, arg1, arg2, arg3);
    }

    @Override
    public void clearPackagePreferredActivities(java.lang.String arg0) {
        base.clearPackagePreferredActivities(arg0);
    }

    @Override
    public int getPreferredActivities(java.util.List<android.content.IntentFilter> arg0, java.util.List<android.content.ComponentName> arg1, java.lang.String arg2) {
        return base.getPreferredActivities(arg0, arg1, arg2);
    }

    @Override
    public android.content.ComponentName getHomeActivities(java.util.List<android.content.pm.ResolveInfo> arg0) {
        return base.getHomeActivities(arg0);
    }

    @Override
    public void setComponentEnabledSetting(android.content.ComponentName arg0, int arg1, int arg2) {
        // Enabling or disabling a component changes the real component state through base. The
        // flags argument is passed as given.
        base.setComponentEnabledSetting(arg0, arg1, arg2);
    }

    @Override
    public int getComponentEnabledSetting(android.content.ComponentName arg0) {
        return base.getComponentEnabledSetting(arg0);
    }

    @Override
    public void setApplicationEnabledSetting(java.lang.String arg0, int arg1, int arg2) {
        // The application enabled state is likewise changed on the platform for the whole package.
        base.setApplicationEnabledSetting(arg0, arg1, arg2);
    }

    @Override
    public int getApplicationEnabledSetting(java.lang.String arg0) {
        return base.getApplicationEnabledSetting(arg0);
    }

    @Override
    public void flushPackageRestrictionsAsUser(int arg0) {
        // This takes a platform user id, not the vuid.
        base.flushPackageRestrictionsAsUser(arg0);
    }

    @Override
    public boolean setApplicationHiddenSettingAsUser(java.lang.String arg0, boolean arg1, android.os.UserHandle arg2) {
        // Hiding an application acts on the real package for the given UserHandle.
        return base.setApplicationHiddenSettingAsUser(arg0, arg1, arg2);
    }

    @Override
    public boolean getApplicationHiddenSettingAsUser(java.lang.String arg0, android.os.UserHandle arg1) {
        return base.getApplicationHiddenSettingAsUser(arg0, arg1);
    }

    @Override
    public boolean isSafeMode() {
        // Safe mode is a device-wide state.
        return base.isSafeMode();
    }

    @Override
    public void addOnPermissionsChangeListener(android.content.pm.PackageManager.OnPermissionsChangedListener arg0) {
        // The listener is handed to base, so base holds it until removeOnPermissionsChangeListener
        // passes the same object back.
        base.addOnPermissionsChangeListener(arg0);
    }

    @Override
    public void removeOnPermissionsChangeListener(android.content.pm.PackageManager.OnPermissionsChangedListener arg0) {
        base.removeOnPermissionsChangeListener(arg0);
    }

    @Override
    public android.content.pm.KeySet getKeySetByAlias(java.lang.String arg0, java.lang.String arg1) {
        // Key set lookups read the real package's signing data.
        return base.getKeySetByAlias(arg0, arg1);
    }

    @Override
    public android.content.pm.KeySet getSigningKeySet(java.lang.String arg0) {
        return base.getSigningKeySet(arg0);
    }

    @Override
    public boolean isSignedBy(java.lang.String arg0, android.content.pm.KeySet arg1) {
        return base.isSignedBy(arg0, arg1);
    }

    @Override
    public boolean isSignedByExactly(java.lang.String arg0, android.content.pm.KeySet arg1) {
        return base.isSignedByExactly(arg0, arg1);
    }

    @Override
    public boolean isPackageSuspendedForUser(java.lang.String arg0, int arg1) {
        // Suspension is the platform's state for the given user id.
        return base.isPackageSuspendedForUser(arg0, arg1);
    }

    @Override
    public void setApplicationCategoryHint(java.lang.String arg0, int arg1) {
        base.setApplicationCategoryHint(arg0, arg1);
    }

    @Override
    public int getMoveStatus(int arg0) {
        return base.getMoveStatus(arg0);
    }

    @Override
    public void registerMoveCallback(android.content.pm.PackageManager.MoveCallback arg0, android.os.Handler arg1) {
        // The callback and Handler are handed to base. unregisterMoveCallback forwards the same
        // object back to it.
        base.registerMoveCallback(arg0, arg1);
    }

    @Override
    public void unregisterMoveCallback(android.content.pm.PackageManager.MoveCallback arg0) {
        base.unregisterMoveCallback(arg0);
    }

    @Override
    public int movePackage(java.lang.String arg0, android.os.storage.VolumeInfo arg1) {
        // Package moves run on the platform for the real package and volume.
        return base.movePackage(arg0, arg1);
    }

    @Override
    public android.os.storage.VolumeInfo getPackageCurrentVolume(android.content.pm.ApplicationInfo arg0) {
        return base.getPackageCurrentVolume(arg0);
    }

    @Override
    public java.util.List<android.os.storage.VolumeInfo> getPackageCandidateVolumes(android.content.pm.ApplicationInfo arg0) {
        return base.getPackageCandidateVolumes(arg0);
    }

    @Override
    public int movePrimaryStorage(android.os.storage.VolumeInfo arg0) {
        // Primary storage moves act on the whole device, not per vuid.
        return base.movePrimaryStorage(arg0);
    }

    @Override
    public android.os.storage.VolumeInfo getPrimaryStorageCurrentVolume() {
        return base.getPrimaryStorageCurrentVolume();
    }

    @Override
    public java.util.List<android.os.storage.VolumeInfo> getPrimaryStorageCandidateVolumes() {
        return base.getPrimaryStorageCandidateVolumes();
    }

    @Override
    public android.content.pm.VerifierDeviceIdentity getVerifierDeviceIdentity() {
        // The verifier identity is the device's own.
        return base.getVerifierDeviceIdentity();
    }

    @Override
    public boolean isUpgrade() {
        return base.isUpgrade();
    }

    @Override
    public android.content.pm.PackageInstaller getPackageInstaller() {
        // Returns the platform's installer. Sessions opened through it install on the real device
        // and do not go into the vuid's registry.
        return base.getPackageInstaller();
    }

    @Override
    public void addCrossProfileIntentFilter(android.content.IntentFilter arg0, int arg1, int arg2, int arg3) {
        // The cross-profile filters use platform user ids.
        base.addCrossProfileIntentFilter(arg0, arg1, arg2, arg3);
    }

    @Override
    public void clearCrossProfileIntentFilters(int arg0) {
        base.clearCrossProfileIntentFilters(arg0);
    }

    @Override
    public android.graphics.drawable.Drawable loadItemIcon(android.content.pm.PackageItemInfo arg0, android.content.pm.ApplicationInfo arg1) {
        // Item icons are loaded by the platform from the given PackageItemInfo and
        // ApplicationInfo.
        return base.loadItemIcon(arg0, arg1);
    }

    @Override
    public android.graphics.drawable.Drawable loadUnbadgedItemIcon(android.content.pm.PackageItemInfo arg0, android.content.pm.ApplicationInfo arg1) {
        return base.loadUnbadgedItemIcon(arg0, arg1);
    }

    @Override
    public boolean isPackageAvailable(java.lang.String arg0) {
        // Availability comes from the platform's record, so a package not registered for this vuid
        // can still read as available.
        return base.isPackageAvailable(arg0);
    }

    @Override
    public int getInstallReason(java.lang.String arg0, android.os.UserHandle arg1) {
        return base.getInstallReason(arg0, arg1);
    }

    @Override
    public boolean canRequestPackageInstalls() {
        // This answers for the caller the platform sees, whatever the vuid.
        return base.canRequestPackageInstalls();
    }

    @Override
    public android.content.ComponentName getInstantAppResolverSettingsComponent() {
        return base.getInstantAppResolverSettingsComponent();
    }

    @Override
    public android.content.ComponentName getInstantAppInstallerComponent() {
        return base.getInstantAppInstallerComponent();
    }

    @Override
    public java.lang.String getInstantAppAndroidId(java.lang.String arg0, android.os.UserHandle arg1) {
        // The android id is computed by the platform for the given package and UserHandle.
        return base.getInstantAppAndroidId(arg0, arg1);
    }

    @Override
    public void registerDexModule(java.lang.String arg0, android.content.pm.PackageManager.DexModuleRegisterCallback arg1) {
        // Dex module registration is done by the platform, which reports the outcome through the
        // callback.
        base.registerDexModule(arg0, arg1);
    }
}
