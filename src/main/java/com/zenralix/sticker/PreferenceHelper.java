package com.zenralix.sticker;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.lang.reflect.Constructor;

/**
 * Builds the PreferenceManager an activity's preference screens use, through the framework's
 * PreferenceManager(Activity, int firstRequestCode) constructor, which is not public.
 */
public class PreferenceHelper {

    private PreferenceHelper() {
    }

    public static PreferenceManager getPreferenceManager(Activity activity, int firstRequestCode) {
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(activity, firstRequestCode);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager(Activity, int) is not available", e);
        }
    }
}
