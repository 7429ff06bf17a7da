/*
 * Animation listener that runs its optional end action when an animation ends; a null action does
 * nothing.
 */
package com.zenralix.sticker.widgets;

import android.view.animation.Animation;

class RunnableAnimationListener extends BaseFloatWindow.AnimationListenerAdapter {

    Runnable endAction;

    public RunnableAnimationListener() {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (endAction != null) {
            endAction.run();
        }
    }
}
