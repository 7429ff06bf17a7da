/*
 * Records, in a private preferences file, the last start time of each package per virtual user,
 * under keys such as "0|com.app". shouldRestore only checks that the key exists, so a package that
 * has started once stays restorable. getInstance returns one shared instance built from the
 * application context.
 */
package com.zenralix.doubleagent.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which packages ran, so that their receivers are registered again when the service
 * restarts (preferences file "doubleagent_restart").
 */
public class RestartTracker {
    private static RestartTracker sInstance;
    private final SharedPreferences prefs;

    public static synchronized RestartTracker getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new RestartTracker(context.getApplicationContext());
        }
        return sInstance;
    }

    private RestartTracker(Context context) {
        prefs = context.getSharedPreferences("doubleagent_restart", Context.MODE_PRIVATE);
    }

    public void onPackageStarted(int vuid, String packageName) {
        prefs.edit().putLong(vuid + "|" + packageName, System.currentTimeMillis()).apply();
    }

    public boolean shouldRestore(int vuid, String packageName) {
        return prefs.contains(vuid + "|" + packageName);
    }
}
