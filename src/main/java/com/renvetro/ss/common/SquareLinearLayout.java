/*
 * A LinearLayout that stays square, with its height taken from the width it is given.
 */
package com.renvetro.ss.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {

    public SquareLinearLayout(Context context) {
        super(context);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both axes, so the height constraint is ignored; an exact
        // width of 300px measures the layout as 300px tall too.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
