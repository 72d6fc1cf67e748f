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
        // With a detector set, this layout takes the gesture when no child takes ACTION_DOWN. Later
        // events of that gesture skip onInterceptTouchEvent, so they are passed to the detector here.
        if (mGestureDetector != null) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                mGestureDetector.onTouchEvent(event);
            }
            return true;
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
