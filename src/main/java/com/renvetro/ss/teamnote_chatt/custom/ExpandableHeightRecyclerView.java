/*
 * Makes a RecyclerView measure to the full height of all its rows instead of the height its parent
 * offers. While expanded, it writes that height into its own layout params. Clearing the flag with
 * setExpanded returns it to normal measuring.
 */
package com.renvetro.ss.teamnote_chatt.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerViewの高さを中身に合わせる実装
 */
public class ExpandableHeightRecyclerView extends RecyclerView {
    /**
     * Defaults to expanded. setExpanded does not request a new layout, so a change only applies on
     * the next measure pass.
     */
    boolean expanded = true;

    public ExpandableHeightRecyclerView(@NonNull Context context) {
        super(context);
    }

    public ExpandableHeightRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs,
                                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (isExpanded()) {
            // Calculate entire height by providing a very large height hint.
            // View.MEASURED_SIZE_MASK represents the largest height possible.
            final int expandSpec = MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            // With AT_MOST and the largest possible size, the children decide the height and
            // nothing is clipped.
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = this.getLayoutParams();
            // Storing the measured height in the layout params keeps later layout passes at the
            // full height. This needs the view to already have layout params, as it does once it
            // is added to a parent.
            params.height = this.getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
