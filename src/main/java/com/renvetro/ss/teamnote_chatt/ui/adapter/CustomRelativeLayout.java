/*
 * A LinearLayout that measures itself square by passing the width constraint as the height
 * constraint as well.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomRelativeLayout extends LinearLayout {

    public CustomRelativeLayout(final Context context) {
        super(context);
    }

    public CustomRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    // 高さにも幅の指定を使い、正方形に測定する
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The incoming height spec is ignored entirely, so a height given in layout XML has no
        // effect on measuring.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
