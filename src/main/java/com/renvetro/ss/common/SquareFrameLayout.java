/*
 * LinearLayout measured with its width spec passed for both dimensions, so an exact width of 300
 * px also gives an exact height of 300 px.
 */
package com.renvetro.ss.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 正方形狙い。幅のMeasureSpecを高さにも渡す <br>
 *
 */
public class SquareFrameLayout extends LinearLayout {
    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
