/*
 * Any failure, whether the method is not found, access is refused or onKey itself throws, is
 * logged as a warning and reported as false.
 */
package com.zenralix.sticker;

import android.preference.Preference;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.lang.reflect.Method;

/**
 * Calls {@link Preference#onKey} via reflection.
 */
public class PreferenceKeyInvoker {
    static boolean invokeOnKey(Preference preference, View view, int keyCode, KeyEvent keyEvent) {
        try {
            Method onKeyMethod = Preference.class.getDeclaredMethod("onKey", View.class, int.class, KeyEvent.class);

            // setAccessible lets the invoke go through whatever the method's Java access level is.
            onKeyMethod.setAccessible(true);

            return (Boolean) onKeyMethod.invoke(preference, view, keyCode, keyEvent);
        } catch (Exception e) {
            Log.w("andjoye", "Couldn't call Preference.onKey by reflection", e);
            return false;
        }
    }
}
