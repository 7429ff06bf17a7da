/*
 * Counts process starts per virtual user and package in private preferences, under keys such as
 * "starts_0_com.app"; the pid argument is not used.
 */
package com.zenralix.doubleagent.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts process starts per package (preferences file "doubleagent_stats").
 */
public class StatsHelper {
    private final SharedPreferences prefs;

    public StatsHelper(Context context) {
        prefs = context.getSharedPreferences("doubleagent_stats", Context.MODE_PRIVATE);
    }

    public void onProcessStarted(int vuid, int pid, String packageName) {
        String key = "starts_" + vuid + "_" + packageName;
        // A missing key counts as 0, so the first start stores 1 and a later one turns 3 into 4.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    public int getStartCount(int vuid, String packageName) {
        return prefs.getInt("starts_" + vuid + "_" + packageName, 0);
    }
}
