/*
 * Builds a cubic-bezier interpolator whose 1.46 control value makes output overshoot 1, then
 * settle.
 */
package com.zenralix.sticker.widgets;

import android.view.animation.Interpolator;

import android.support.v4.view.animation.PathInterpolatorCompat;

public class ReboundInterpolator{
    public static Interpolator create() {
        return PathInterpolatorCompat.create(0.40F, 1.46F, 0.48F, 0.96F);
    }
}
