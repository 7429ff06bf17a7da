package com.zenralix.doubleagent;

import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Package and action lists the service consults. The sets are shared and filled by the host
 * (sticker.WhitelistConfig hands them out).
 */
public class PackageFilters {
    public static Map<String, Boolean> flagMap = new HashMap<>();
    public static Set<String> allowSet = new HashSet<>();
    public static Set<String> denySet = new HashSet<>();
    public static Set<String> hideSet = new HashSet<>();
    public static Set<String> kernelSet = new HashSet<>();
    public static Set<String> pinSet = new HashSet<>();
    public static Set<String> systemSet = new HashSet<>();
    public static Set<String> skipSet = new HashSet<>();
    public static Set<String> bypassSet = new HashSet<>();

    /** Packages whose processes a non-forced stopUser spares. */
    public static Set<String> protectedPackages = new HashSet<>(Arrays.asList(
            "com.tencent.mm", "com.tencent.mobileqq"));

    /** Receivers for these actions stay registered while their package is not running. */
    public static String[] staticReceiverActions = {
            Intent.ACTION_BOOT_COMPLETED,
            "android.net.conn.CONNECTIVITY_CHANGE",
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REMOVED,
            Intent.ACTION_PACKAGE_REPLACED,
            "com.google.android.c2dm.intent.RECEIVE",
    };

    /** Packages that keep their receivers while stopped: the pinned ones. */
    public static boolean isKeepAlivePackage(String packageName) {
        return null != packageName && pinSet.contains(packageName);
    }

    /** Packages whose starts the settings helper tracks: the kernel ones. */
    public static boolean isTrackedPackage(String packageName) {
        return null != packageName && kernelSet.contains(packageName);
    }

    /** Push messages reach a plugin even while its package is hidden. */
    public static boolean isWhitelistedIntent(Intent intent) {
        return null != intent && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction());
    }

    private PackageFilters() {
    }
}
