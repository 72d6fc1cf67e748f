/*
 * Lays out one child as a square whose side comes from the width constraint. Both measuring and
 * layout read child 0 without checks, so the view needs at least one child before it is measured.
 */
package com.renvetro.ss.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SquareView extends ViewGroup {

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        this.getChildAt(0).layout(0, 0, r-l, b-t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = this.getChildAt(0);
        int origWidth = widthMeasureSpec;
        // The first pass offers the width spec on both axes, then resolveSize picks the side from
        // the child's wanted width within that spec.
        child.measure(origWidth, origWidth);
        int w = SquareView.resolveSize(child.getMeasuredWidth(), widthMeasureSpec);

        int exact = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
        // The second pass forces the child to exactly w by w, for example 300 by 300, to match the
        // square set below.
        child.measure(exact, exact);
        setMeasuredDimension(w, w);
    }

}
