/*
 * Facade over VirtualPackageManager that PluginServiceClient builds from the core service's
 * package registry. Nearly every method forwards its arguments unchanged; getUserInfo wraps the
 * result in UserInfo, and requestInstall passes on only part of its arguments.
 */
package com.zenralix.multidroid.service;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zenralix.doubleagent.service.VirtualPackageManager;

public class PluginManager {

    private VirtualPackageManager userService;

    PluginManager(VirtualPackageManager userService)
    {
        this.userService = userService;
    }

    public UserInfo getUserInfo(int origUid)
    {
        // UserInfo.fromUser maps a null user to null, so callers must check for null.
        return UserInfo.fromUser(userService.getUserInfo(origUid));
    }

    public int queryPluginUid(int uid, String packageName, String subtype, int flags)
    {
        return userService.queryPluginUid(uid, packageName, subtype, flags);
    }

    public int getPackageFlags(int virtualUid, String packageName)
    {
        return userService.getPackageFlags(virtualUid, packageName);
    }

    public boolean isPackageInstalled(String packageName)
    {
        return userService.isPackageInstalled(packageName);
    }

    public String[] getPackagesForUid(int uid)
    {
        return userService.getPackagesForUid(uid);
    }

    public void clearPackageData(int virtualUid, String packageName)
    {
        userService.clearPackageData(virtualUid, packageName);
    }

    public int[] getUserIds()
    {
        return userService.getUserIds();
    }

    public ResolveInfo resolveIntent(int uid, Intent intent, int flags)
    {
        return userService.resolveIntent(uid, intent, flags);
    }

    public boolean isPluginEnabled(int origUid, String subtype)
    {
        return userService.isPluginEnabled(origUid, subtype);
    }

    public int getUserCount()
    {
        return userService.getUserCount();
    }

    public int getPackageVuid(int userId, String packageName)
    {
        return userService.getPackageVuid(userId, packageName);
    }

    /**
     * source is an installed app's package name or an APK path; iconUrl and triggerId only say
     * where the request came from. Returns 0 on success, else a negative error code.
     */
    public int requestInstall(int userId, String source, String iconUrl, int triggerId)
    {
        // Only userId and source reach installPackage; the other two parameters are not forwarded.
        return userService.installPackage(userId, source);
    }

    public void markLaunched(int uid, String packageName)
    {
        userService.markLaunched(uid, packageName);
    }

}
