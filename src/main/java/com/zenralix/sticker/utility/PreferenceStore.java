package com.zenralix.sticker.utility;

import android.content.SharedPreferences;

/**
 * Serves the app's default preference file from the PrefsStore file, so preference screens and
 * PrefsStore read and write the same values.
 */
public class PreferenceStore {

    private PreferenceStore() {
    }

    public static SharedPreferences getPreferences() {
        return PrefsStore.getInstance().getPreferences();
    }
}
