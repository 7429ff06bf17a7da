/*
 * Animation listener that clears the view's animation when it ends, then runs an optional end
 * action; view must be set beforehand.
 */
package com.zenralix.sticker.widgets;

import android.view.View;
import android.view.animation.Animation;

class ClearAnimationListener extends BaseFloatWindow.AnimationListenerAdapter {

    View view;
    Runnable endAction;

    public ClearAnimationListener() {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.clearAnimation();
        if (endAction != null) {
            endAction.run();
        }
    }
}
