package com.zenralix.sticker.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenralix.multidroid.service.PluginServiceClient;
import com.zenralix.sticker.ActivityTracker;
import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.service.ConditionAccessService;

/**
 * Package lookups on the system ("original" copies) and in the engine's container ("dual"
 * copies), labels, the overlay permission, and the gates the tamper check closes.
 */
public class PackageUtils {

    private PackageUtils() {
    }

    /**
     * Null when the package is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static ApplicationInfo getAppInfo(Context context, String packageName, int flags) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return context.getPackageManager().getApplicationInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads an APK file; null when it cannot be parsed.
     */
    public static PackageInfo getApkPackageInfo(Context context, String apkPath) {
        if (context == null || TextUtils.isEmpty(apkPath)) {
            return null;
        }
        return context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
    }

    public static CharSequence getAppLabel(ApplicationInfo info) {
        if (info == null) {
            return null;
        }
        return info.loadLabel(DAApp.getInstance().getPackageManager());
    }

    public static CharSequence getAppLabel(PackageInfo info) {
        return info == null ? null : getAppLabel(info.applicationInfo);
    }

    /**
     * The package name stands in for the label of a package that is not installed.
     */
    public static CharSequence getAppLabel(String packageName) {
        CharSequence label = getAppLabel(getAppInfo(DAApp.getInstance(), packageName, 0));
        return label != null ? label : packageName;
    }

    public static CharSequence getLabel(PackageInfo info) {
        return getAppLabel(info);
    }

    public static CharSequence getApplicationLabel(PackageInfo info) {
        return getAppLabel(info);
    }

    /**
     * Installed on the system.
     */
    public static boolean isPackageInstalled(String packageName) {
        return getPackageInfo(DAApp.getInstance(), packageName, 0) != null;
    }

    public static boolean isInstalled(String packageName) {
        return isPackageInstalled(packageName);
    }

    public static boolean isOriginalAvailable(String packageName) {
        return isPackageInstalled(packageName);
    }

    /**
     * Installed in the engine's container, i.e. a dual copy exists.
     */
    public static boolean isInstalledInContainer(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        return PluginServiceClient.getInstance(DAApp.getInstance()).getPackageHandler()
                .isPackageInstalled(packageName);
    }

    public static boolean isDualAvailable(String packageName) {
        return isInstalledInContainer(packageName);
    }

    public static boolean isPackageSupported(String packageName) {
        return isInstalledInContainer(packageName);
    }

    /**
     * A package with both copies lets the user choose which one to share through.
     */
    public static boolean needsShareChoice(String packageName) {
        return isOriginalAvailable(packageName) && isDualAvailable(packageName);
    }

    /**
     * True when the package has an activity that takes a shared image.
     */
    public static boolean isResolvable(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage(packageName);
        return !DAApp.getInstance().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * Returns whether the overlay permission is granted; when it is not, opens the system screen
     * that grants it.
     */
    public static boolean checkOverlayPermission(Context context) {
        if (hasOverlayPermission(context)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            LogUtils.logError("PackageUtils", "no overlay settings screen: %s", e);
        }
        return false;
    }

    /**
     * A service may open a screen only while one of this app's screens is shown, or with the
     * overlay permission.
     */
    public static boolean canShowDialog(Context context) {
        return ActivityTracker.isForeground() || hasOverlayPermission(context);
    }

    public static boolean canShowUpgradeDialog(Context context) {
        return canShowDialog(context);
    }

    /**
     * Updates go through the system DownloadManager, so they are off while its provider is
     * disabled.
     */
    public static boolean canUpdate(Context context) {
        try {
            int state = context.getPackageManager()
                    .getApplicationEnabledSetting("com.android.providers.downloads");
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            // No such provider on this device: the default DownloadManager is used.
            return true;
        }
    }

    /**
     * Blocked once the tamper check has failed (ConditionAccessService).
     */
    public static boolean isBlocked(Context context) {
        return ConditionAccessService.isConditionAccessInvalid();
    }

    public static boolean isEnabled(Context context) {
        return !isBlocked(context);
    }

    public static boolean isAllowed(Context context) {
        return !isBlocked(context);
    }

    private static final String[] LAUNCHER_AUTHORITIES = {
            "com.android.launcher3.settings",
            "com.android.launcher2.settings",
            "com.android.launcher.settings"
    };

    /**
     * Whether the launcher already holds a shortcut titled label. When no launcher's favourites
     * can be read, the answer is defaultValue.
     */
    public static boolean hasShortcut(Context context, String label, boolean defaultValue) {
        for (String authority : LAUNCHER_AUTHORITIES) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        Uri.parse("content://" + authority + "/favorites?notify=true"),
                        new String[]{"title"}, "title=?", new String[]{label}, null);
                if (cursor != null) {
                    return cursor.moveToFirst();
                }
            } catch (Exception e) {
                // this launcher's favourites are not readable; try the next one
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return defaultValue;
    }
}
