/*
 * Picks a transition implementation by platform level and forwards start and end value capture and
 * animator creation to it. On KitKat and later it uses FadeTransition, otherwise
 * ViewAnimationAdapter. A positive id is handed to the chosen implementation; zero or negative
 * selects its id-less constructor.
 */
package com.zenralix.sticker;

import android.animation.Animator;
import android.os.Build;
import android.view.ViewGroup;

public class ChangeTransition extends BaseTransition {
  public ChangeTransition(int id) {
    super(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (id > 0) {
        mImpl = new FadeTransition(this, id);
      } else {
        mImpl = new FadeTransition(this);
      }
    } else {
      if (id > 0) {
        mImpl = new ViewAnimationAdapter(this, id);
      } else {
        mImpl = new ViewAnimationAdapter(this);
      }
    }
  }

  public ChangeTransition() {
    // -1 is not positive, so this selects the id-less constructors.
    this(-1);
  }
  @Override
  public void captureEndValues(CapturedValues endValues) {
    mImpl.captureEndValues(endValues);
  }
  @Override
  public void captureStartValues(CapturedValues startValues) {
    mImpl.captureStartValues(startValues);
  }
  @Override
  public Animator createAnimator(ViewGroup sceneRoot, CapturedValues startValues, CapturedValues endValues) {
    return mImpl.createAnimator(sceneRoot, startValues, endValues);
  }
}
