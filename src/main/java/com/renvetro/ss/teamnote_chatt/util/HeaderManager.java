package com.renvetro.ss.teamnote_chatt.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.renvetro.ss.teamnote_chatt.R;

/**
 * Binds a screen's header: the left button (R.id.myBtnLeft), the right button (R.id.myBtnRight)
 * and the title (R.id.myTitle). The views are looked up in the given header container, or in the
 * activity's window when there is none. The title is set when one is given, and the buttons'
 * clicks go to the listener when one is given.
 */
public class HeaderManager {
    private final View mBtnLeft;
    private final View mBtnRight;
    private final TextView mTitle;

    public HeaderManager(Activity activity, View toolbar, String title, final BaseHeaderOnClickListener listener) {
        View root = (toolbar != null) ? toolbar : activity.getWindow().getDecorView();
        mBtnLeft = root.findViewById(R.id.myBtnLeft);
        mBtnRight = root.findViewById(R.id.myBtnRight);
        mTitle = (TextView) root.findViewById(R.id.myTitle);

        if (title != null) {
            mTitle.setText(title);
        }
        if (listener != null) {
            mBtnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClickBtnLeft(v);
                }
            });
            mBtnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClickBtnRight(v);
                }
            });
        }
    }

    /**
     * The header views are looked up inside the activity's view with the given id.
     */
    public HeaderManager(Activity activity, @IdRes int containerId, String title, BaseHeaderOnClickListener listener) {
        this(activity, activity.findViewById(containerId), title, listener);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getBtnLeft() {
        return (T) mBtnLeft;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getBtnRight() {
        return (T) mBtnRight;
    }

    public TextView getTitle() {
        return mTitle;
    }

    /**
     * Sets the title text with an icon drawn to its left; a null or 0 icon resource shows none.
     */
    public void setTitleText(String text, Integer iconResId) {
        mTitle.setText(text);
        int icon = (iconResId != null) ? iconResId : 0;
        mTitle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    /**
     * Receives the clicks of the header buttons. Both do nothing unless overridden. Set on a
     * header button directly, it tells the click by the button's id.
     */
    public abstract static class BaseHeaderOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.myBtnLeft) {
                onClickBtnLeft(v);
            } else if (v.getId() == R.id.myBtnRight) {
                onClickBtnRight(v);
            }
        }

        public void onClickBtnLeft(View v) {
        }

        public void onClickBtnRight(View v) {
        }
    }

    /**
     * The left button closes the activity; the right one does nothing.
     */
    public static class BackOnlyHeaderOnClickListener extends BaseHeaderOnClickListener {
        private final Activity mActivity;

        public BackOnlyHeaderOnClickListener(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onClickBtnLeft(View v) {
            mActivity.finish();
        }
    }
}
