/*
 * Republishes the package filter map and sets from PackageFilters as public static fields, so code
 * here reaches them under this class. Each field is assigned once, when the class loads.
 * Reassigning a field here later does not change PackageFilters, though changes made to the shared
 * collections themselves are seen by both.
 */
package com.zenralix.sticker;

import com.zenralix.doubleagent.PackageFilters;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WhitelistConfig {

    public static Map<String, Boolean> flagMap = PackageFilters.flagMap;

    public static Set<String> allowSet = PackageFilters.allowSet;
    public static Set<String> denySet = PackageFilters.denySet;
    public static Set<String> hideSet = PackageFilters.hideSet;
    public static Set<String> kernelSet = PackageFilters.kernelSet;
    public static Set<String> pinSet = PackageFilters.pinSet;
    public static Set<String> systemSet = PackageFilters.systemSet;
    public static Set<String> skipSet = PackageFilters.skipSet;
    public static Set<String> bypassSet = PackageFilters.bypassSet;

    /** Packages for which no home-screen shortcut is made. */
    public static Set<String> sInShortcutNameBlackList = new HashSet<>();

}
