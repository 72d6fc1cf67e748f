/*
 * ListView that grows to show all of its rows when its parent does not fix its height, for example
 * inside a ScrollView. It measures up to 99 adapter rows, each with a divider, and sums their
 * heights. An AT_MOST limit caps the sum, and an exact height is taken as given.
 */
package com.renvetro.ss.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ScrollViewにListViewを入れるとListViewは1行分しか表示されなくなるので、<br>
 * ListView全体の大きさに拡大
 */
public class MesuredListView extends ListView {

    /**
     * Rows from index 99 onward are not measured and add no height.
     */
    private static final int MAX_SIZE = 99;

    public MesuredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = 0;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int mesureHeight = MeasureSpec.getSize(heightMeasureSpec);

        // With an EXACTLY spec, the height super measured is kept unchanged.
        if (mode != MeasureSpec.EXACTLY) {
            ListAdapter adapter = getAdapter();

            if (adapter != null && !adapter.isEmpty()) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (i >= MAX_SIZE) {
                        // 測定する件数の上限
                        break;
                    }

                    // No convertView is passed, so each measure pass inflates a new view for every
                    // measured row.
                    View listItem = adapter.getView(i, null, this);
                    if (listItem instanceof ViewGroup) {
                        // Group rows get WRAP_CONTENT list layout params, so each is measured at
                        // its natural size.
                        listItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(widthMeasureSpec, heightMeasureSpec);
                    height += listItem.getMeasuredHeight();
                    // A divider is added after every row, the last included. Three 100 px rows
                    // with 2 px dividers give 306; an AT_MOST limit of 250 cuts this to 250, and
                    // UNSPECIFIED keeps 306. An empty or missing adapter gives 0.
                    height += getDividerHeight();
                }
            }

            if (mode == MeasureSpec.AT_MOST) {
                if (height > mesureHeight) {
                    if (height > mesureHeight) {
                        height = mesureHeight;
                    }
                }
            }
            mesureHeight = height;
        } else {
            mesureHeight = getMeasuredHeight();
        }

        setMeasuredDimension(getMeasuredWidth(), mesureHeight);
    }
}
