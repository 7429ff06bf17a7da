/*
 * Wraps an installed app: its PackageInfo is looked up once, with flags 0, when the object is
 * built. enabled starts true and nothing changes it, so isEnabled always returns true.
 */
package com.zenralix.sticker.install;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zenralix.sticker.utility.PackageUtils;

public class InstalledPackage extends InstallTarget {
    private Context context;
    private PackageInfo packageInfo;
    private boolean enabled = true;

    public InstalledPackage(Context context, String packageName) {
        super(packageName);
        this.context = context;
        packageInfo = PackageUtils.getPackageInfo(context, packageName, 0);
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
