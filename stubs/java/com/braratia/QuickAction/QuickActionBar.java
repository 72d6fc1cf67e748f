// Stand-in for a class of GreenDroid-style QuickAction popups, outside code that no registry serves: written from
// this app's calls, with the members they use.
package com.braratia.QuickAction;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * QuickActionWidget that lays its actions out in one scrollable row, each an icon above its
 * title, on the given background and in the given text colour.
 */
public class QuickActionBar extends QuickActionWidget {
    private int mBackgroundResource;
    private int mTextColorResource;

    public QuickActionBar(Context context) {
        super(context);
    }

    public void setBackgroundResource(int resId) {
        mBackgroundResource = resId;
    }

    public void setTextColorResource(int resId) {
        mTextColorResource = resId;
    }

    @Override
    protected View createContentView(List<QuickAction> actions) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < actions.size(); i++) {
            QuickAction action = actions.get(i);
            TextView item = new TextView(context);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding, padding, padding);
            item.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
            item.setText(action.mTitle);
            if (mTextColorResource != 0) {
                item.setTextColor(context.getResources().getColorStateList(mTextColorResource));
            }
            final int position = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuickActionClicked(position);
                }
            });
            action.mView = new WeakReference<View>(item);
            row.addView(item);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        if (mBackgroundResource != 0) {
            scroll.setBackgroundResource(mBackgroundResource);
        }
        scroll.addView(row);
        return scroll;
    }
}
