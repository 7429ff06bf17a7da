/*
 * Stores one string per virtual user, user id and package in private preferences; each key joins
 * the three with '|', for example "1|0|com.app".
 */
package com.zenralix.doubleagent.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values a plugin keeps per virtual user, user id and package (preferences file
 * "doubleagent_settings").
 */
public class SettingsStore {
    private final SharedPreferences prefs;

    public SettingsStore(DAActivityManagerService service) {
        prefs = service.getContext().getSharedPreferences("doubleagent_settings", Context.MODE_PRIVATE);
    }

    private static String key(int vuid, int userId, String packageName) {
        return vuid + "|" + userId + "|" + packageName;
    }

    public String getValue(int vuid, int userId, String packageName) {
        // Returns null when nothing was stored under that key.
        return prefs.getString(key(vuid, userId, packageName), null);
    }

    public void putValue(int vuid, int userId, String packageName, String value) {
        // apply writes to disk asynchronously, but getValue sees the new value at once.
        prefs.edit().putString(key(vuid, userId, packageName), value).apply();
    }
}
