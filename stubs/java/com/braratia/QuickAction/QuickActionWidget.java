// Stand-in for a class of GreenDroid-style QuickAction popups, outside code that no registry serves: written from
// this app's calls, with the members they use.
package com.braratia.QuickAction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup that offers a list of QuickActions next to an anchor view. A click on an action is
 * reported with its position in the order the actions were added, and closes the popup.
 */
public abstract class QuickActionWidget extends PopupWindow {
    /** Receives the position of the clicked action. */
    public interface OnQuickActionClickListener {
        void onQuickActionClicked(QuickActionWidget widget, int position);
    }

    private final Context mContext;
    private final List<QuickAction> mQuickActions = new ArrayList<QuickAction>();
    private OnQuickActionClickListener mOnQuickActionClickListener;

    public QuickActionWidget(Context context) {
        super(context);
        mContext = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background is what lets an outside touch dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    protected Context getContext() {
        return mContext;
    }

    public void addQuickAction(QuickAction action) {
        if (action != null) {
            mQuickActions.add(action);
        }
    }

    public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
        mOnQuickActionClickListener = listener;
    }

    /** Builds the content from the actions added so far and shows it below the anchor. */
    public void show(View anchor) {
        setContentView(createContentView(mQuickActions));
        showAsDropDown(anchor);
    }

    /** The view of all the actions; each action's view calls onQuickActionClicked when clicked. */
    protected abstract View createContentView(List<QuickAction> actions);

    protected void onQuickActionClicked(int position) {
        if (mOnQuickActionClickListener != null) {
            mOnQuickActionClickListener.onQuickActionClicked(this, position);
        }
        dismiss();
    }
}
