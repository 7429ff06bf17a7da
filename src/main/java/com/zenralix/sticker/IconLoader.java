package com.zenralix.sticker;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

/**
 * Drawables and colours from resources, with a theme where the release supports one.
 */
public class IconLoader {

    private IconLoader() {
    }

    /**
     * A resource id of 0 (no icon) gives null.
     */
    public static Drawable loadIcon(Resources resources, int resId, Resources.Theme theme) {
        if (resId == 0) {
            return null;
        }
        return loadDrawable(resources, resId, theme);
    }

    public static Drawable loadDrawable(Resources resources, int resId, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(resources, resId, theme);
    }

    public static int getColor(Resources resources, int resId, Resources.Theme theme) {
        return ResourcesCompat.getColor(resources, resId, theme);
    }
}
