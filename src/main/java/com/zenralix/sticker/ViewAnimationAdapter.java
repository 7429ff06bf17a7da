/*
 * Adapts a TransitionConfig to the TransitionAnimator interface on top of BaseTransition. Each
 * constructor passes the host and a new config to init. Each override casts the inherited
 * transition field to TransitionConfig and passes its arguments on unchanged.
 */
package com.zenralix.sticker;

import android.animation.Animator;
import android.view.ViewGroup;

class ViewAnimationAdapter extends BaseTransition implements TransitionAnimator {

    public ViewAnimationAdapter(TransitionHost host) {
        init(host, new TransitionConfig());
    }

    /**
     * The mode value goes unchanged to the TransitionConfig constructor.
     */
    public ViewAnimationAdapter(TransitionHost host, int mode) {
        init(host, new TransitionConfig(mode));
    }

    @Override
    public boolean canTransition(TransitionState state) {
        // The cast depends on transition holding the TransitionConfig that was given to init.
        return ((TransitionConfig) transition).canTransition(state);
    }

    @Override
    public Animator createAppearAnimator(ViewGroup parent, TransitionState startState, int startVisibility, TransitionState endState, int endVisibility) {
        return ((TransitionConfig) transition).createAppearAnimator(parent, startState, startVisibility, endState, endVisibility);
    }

    @Override
    public Animator createDisappearAnimator(ViewGroup parent, TransitionState startState, int startVisibility, TransitionState endState, int endVisibility) {
        return ((TransitionConfig) transition).createDisappearAnimator(parent, startState, startVisibility, endState, endVisibility);
    }
}
