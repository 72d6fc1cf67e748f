package com.renvetro.ss.common;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Scales a view from one size to another around a pivot given in pixels; setReverse makes the
 * same animation run back from the end size to the start size.
 */
public class ImageScaleAnimation extends Animation {
    private float mFromX;
    private float mToX;
    private float mFromY;
    private float mToY;
    private final float mPivotX;
    private final float mPivotY;

    public ImageScaleAnimation(float fromX, float toX, float fromY, float toY, int pivotX, int pivotY) {
        mFromX = fromX;
        mToX = toX;
        mFromY = fromY;
        mToY = toY;
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    public void setReverse() {
        float x = mFromX;
        mFromX = mToX;
        mToX = x;
        float y = mFromY;
        mFromY = mToY;
        mToY = y;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float sx = mFromX + (mToX - mFromX) * interpolatedTime;
        float sy = mFromY + (mToY - mFromY) * interpolatedTime;
        t.getMatrix().setScale(sx, sy, mPivotX, mPivotY);
    }
}
