/*
 * Builds an alpha animator on a view that runs an optional action when it ends.
 */
package com.zenralix.sticker.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

public class FadeAnimator {
    public static Animator createFadeAnimator(final View target, int duration, Interpolator interpolator,
            final Runnable endAction, float... value) {
        // value holds the alpha keyframes, e.g. 1, 0 fades out; duration is in milliseconds.
        ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(target, View.ALPHA, value).setDuration(duration);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener removes itself first, so a restarted animator fades again without
                // running endAction a second time.
                valueAnimator.removeListener(this);
                if (endAction != null) {
                    endAction.run();
                }
            }
        });
        return valueAnimator;
    }
}
