package com.navdrawer;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SimpleSideDrawer library (a jar not served): a left drawer laid over the
 * activity's content, four fifths of the screen wide over a dimmed backdrop; tapping the backdrop
 * closes it. Its views belong to the activity, so the activity finds them by id.
 */
public class SimpleSideDrawer {

    private final Activity mActivity;
    private FrameLayout mOverlay;

    public SimpleSideDrawer(Activity activity) {
        mActivity = activity;
    }

    /** Inflates the drawer's layout over the content set so far; it starts closed. */
    public View setLeftBehindContentView(int layoutId) {
        final ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        mOverlay = new FrameLayout(mActivity);
        mOverlay.setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLeftSide();
            }
        });
        final View drawer = LayoutInflater.from(mActivity).inflate(layoutId, mOverlay, false);
        if (drawer.getBackground() == null) {
            drawer.setBackgroundColor(Color.WHITE);
        }
        drawer.setClickable(true);
        final int width = mActivity.getResources().getDisplayMetrics().widthPixels * 4 / 5;
        mOverlay.addView(drawer, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        mOverlay.setVisibility(View.GONE);
        content.addView(mOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return drawer;
    }

    public void openLeftSide() {
        mOverlay.bringToFront();
        mOverlay.setVisibility(View.VISIBLE);
    }

    public void closeLeftSide() {
        mOverlay.setVisibility(View.GONE);
    }

    public boolean isClosed() {
        return mOverlay.getVisibility() != View.VISIBLE;
    }
}
