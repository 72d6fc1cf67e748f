package com.renvetro.ss.common;

import android.view.animation.Animation;

/**
 * Animation listener whose callbacks do nothing, so that callers override only those they need.
 */
public abstract class AnimationAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
