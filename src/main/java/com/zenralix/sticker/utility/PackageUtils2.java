package com.zenralix.sticker.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Home-screen shortcut lookup for making an app's shortcut.
 */
public class PackageUtils2 {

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
