package com.zenralix.sticker;

import android.view.animation.Interpolator;

/**
 * Timing of the loading circle: starts and ends slowly, fastest in the middle of each turn.
 */
public class ProgressInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return (float) (Math.cos((input + 1) * Math.PI) / 2.0f) + 0.5f;
    }
}
