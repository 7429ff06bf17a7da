package com.zenralix.sticker;

import android.view.animation.Interpolator;

/**
 * Ease-out: starts fast and slows to a stop, as the splash image fades in.
 */
public class AnimationInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return 1.0f - (1.0f - input) * (1.0f - input);
    }
}
