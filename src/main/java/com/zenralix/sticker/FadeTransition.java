/*
 * Adapts the platform Fade transition to this code's TransitionAnimator interface. Both
 * constructors build a Fade, one of them with a mode, and pass it to the inherited init. Each
 * callback casts the stored transition back to Fade and calls the same method, with the holders
 * converted by unwrapValues. The class adds no animation logic of its own.
 */
package com.zenralix.sticker;

import android.animation.Animator;
import android.transition.Fade;
import android.view.ViewGroup;

class FadeTransition extends TransitionImpl implements TransitionAnimator {
    public FadeTransition(Adapter adapter) {
        super();
        init(adapter, new Fade());
    }

    public FadeTransition(Adapter adapter, int mode) {
        super();
        init(adapter, new Fade(mode));
    }

    @Override
    public boolean isVisible(ViewHolder holder) {
        return ((Fade) transition).isVisible(unwrapValues(holder));
    }

    @Override
    public Animator onAppear(ViewGroup container, ViewHolder startHolder, int startVisibility, ViewHolder endHolder, int endVisibility) {
        return ((Fade) transition).onAppear(container, unwrapValues(startHolder), startVisibility, unwrapValues(endHolder), endVisibility);
    }

    @Override
    public Animator onDisappear(ViewGroup container, ViewHolder startHolder, int startVisibility, ViewHolder endHolder, int endVisibility) {
        return ((Fade) transition).onDisappear(container, unwrapValues(startHolder), startVisibility, unwrapValues(endHolder), endVisibility);
    }
}
