package com.renvetro.ss.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * View with Gesture detection.
 *
 */
public class GestureDetectableFrameLayout extends FrameLayout {

    private GestureDetector mGestureDetector;

    /**
     * @see android.view.View#View(Context)
     */
    public GestureDetectableFrameLayout(Context context) {
        super(context);
        init();
    }

    /**
     * @see android.view.View#View(Context, AttributeSet)
     */
    public GestureDetectableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * @see android.view.View#View(Context, AttributeSet, int)
     */
    public GestureDetectableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The detector sees every event passing to children but never intercepts, so children still
     * receive them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a detector set, this layout consumes nothing. If no child takes ACTION_DOWN, later
        // events of that gesture skip onInterceptTouchEvent and the detector only sees the down.
        if (mGestureDetector != null) {
            return false;
        }
        return super.onTouchEvent(event);
    }
    //-----------------------------------
    // Private
    //-----------------------------------
    /** Initialize */
    private void init() {
    }

    //-----------------------------------
    // Public
    //-----------------------------------
    /**
     * Set Gesture Detector
     */
    public void setGestureDetector(GestureDetector detector) {
        mGestureDetector = detector;
    }
}
