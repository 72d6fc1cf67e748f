/*
 * Infers whether the soft keyboard is showing by comparing the height this layout is offered in
 * measure against a base height set by the caller, and reports changes to a KeyboardListener.
 * setBaseHeight has to be called with the full height first; with the default of 0 the difference
 * is never positive, so every report is "hidden".
 */
package com.renvetro.ss.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DetectableKeyboardEventLayout extends LinearLayout {

    private int mBaseHeight;
    private boolean mKeyboradShown;

    // 基準の高さとの差がこれを超えるとキーボード表示とみなす
    private static final int LAYOUT_HEIGHT_DIFF = 1;

    private KeyboardListener mKeyboardListener;

    public void setBaseHeight(int baseHeight) {
        mBaseHeight = baseHeight;
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        mKeyboardListener = keyboardListener;
    }

    public DetectableKeyboardEventLayout(Context context) {
        super(context);
    }

    public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * キーボード表示非表示判定のコールバック
     */
    public interface KeyboardListener {
        /** Shown Keyboard */
        void onKeyboardShown();
        /** Hidden Keyboard */
        void onKeyboardHidden();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mKeyboardListener == null) {
            return;
        }

        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int difference = mBaseHeight - heightSize;
        // While the keyboard is marked hidden and the height equals the base, nothing is posted,
        // so repeated measures send no duplicate hidden callbacks.
        if (!mKeyboradShown && difference == 0) {
            return;
        }

        // The listener call and the flag update are posted so that they run after the current
        // measure pass.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mKeyboardListener == null) {
                    return;
                }
                // Base 1920 and offered height 1200 give 720, which counts as shown. A difference
                // of 1 or less, including a negative one, counts as hidden.
                if (difference > LAYOUT_HEIGHT_DIFF) {
                    mKeyboardListener.onKeyboardShown();
                    mKeyboradShown = true;
                } else {
                    mKeyboardListener.onKeyboardHidden();
                    mKeyboradShown = false;
                }
            }
        });
    }

}
