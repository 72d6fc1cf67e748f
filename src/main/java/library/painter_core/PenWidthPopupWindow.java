/*
 * Pop-up with one button per preset pen width in dp, listed from thickest to thinnest and sized
 * one button wide by six buttons tall. init inflates the buttons, tags each with its width and
 * marks the one equal to the default. A tap clears all buttons, selects the tapped one and, when a
 * callback is set, stores its width and calls back. setPenWidthInDp selects the first button
 * within half a dp, and getPenWidth converts the stored dp to pixels.
 */
package library.painter_core;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * ペン幅に関するPopupWindow
 */
public class PenWidthPopupWindow extends PopupWindow {
    /**
     * Preset widths in dp; their count also sets the window height.
     */
    private final static Float[] DEFAULT_PEN_WIDTHS_IN_DP = new Float[]{
            4.0f, 8.0f, 16.0f, 20.0f, 24.0f, 32.0f
    };
    /**
     * Index 1 makes 8 dp the default width.
     */
    private final static int DEFAULT_PEN_WIDTHS_IN_DP_INDEX = 1;

    private Activity mActivity;
    private Callback mCallback;

    private View mContentView;

    /**
     * May hold a value not among the presets when set through setPenWidthInDp.
     */
    private float mPenWidthInDp;

    /**
     * Holds every width button so a click or setPenWidthInDp can clear all selections before
     * marking one.
     */
    private final List<View> mChildren = new ArrayList<View>();
    private final View.OnClickListener mChildOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (View child : mChildren) {
                child.setSelected(false);
            }
            view.setSelected(true);
            if (mCallback != null) {
                Object object = view.getTag();
                // Only updated when a callback exists; with a null callback the button highlights
                // but getPenWidthInDp keeps its old value.
                mPenWidthInDp = (Float) object;
                mCallback.onItemClick(getPopupWindow());
            }
        }
    };

    public PenWidthPopupWindow(Activity activity, Callback callback) {
        super(activity);
        mActivity = activity;
        mCallback = callback;
        init();
    }

    private void init() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        mContentView = layoutInflater.inflate(R.layout.painter_popup_painter_pen_width, null);

        Resources resources = getActivity().getResources();

        // Set before the loop so Float.compare below can mark the default button.
        mPenWidthInDp = getDefaultPenWidthInDp();

        // 太い順にボタンを並べる.
        ViewGroup contentContainer = (ViewGroup) mContentView;
        // Runs i from 5 down to 0, so the first added child is the 32 dp button.
        for (int i = DEFAULT_PEN_WIDTHS_IN_DP.length - 1; i >= 0; i--) {
            float penWidthInDp = DEFAULT_PEN_WIDTHS_IN_DP[i];
            View view = layoutInflater.inflate(R.layout.painter_view_pen_width, contentContainer, false);
            ImageButton myButton = (ImageButton) view;
            // Icon side equals the width in pixels, e.g. 8 dp at density 2 gives 16.5, truncated
            // to 16 px; a fixed color is used and the strokes are turned off.
            PenDrawable penDrawable = PenDrawable.newInstance(resources, 0xFF222222, (int) (penWidthInDp * getActivity().getResources().getDisplayMetrics().density + 0.5f), false);
            myButton.setImageDrawable(penDrawable);

            myButton.setTag(penWidthInDp);
            myButton.setOnClickListener(mChildOnClickListener);
            holdChildView(myButton);

            // Exact float comparison; only the preset equal to mPenWidthInDp, 8.0f by default,
            // starts selected.
            int result = Float.compare(mPenWidthInDp, penWidthInDp);
            myButton.setSelected(result == 0);

            contentContainer.addView(view);
        }

        setWidth(resources.getDimensionPixelSize(R.dimen.painter_popup_pen_width_buttonWidth));
        setHeight(resources.getDimensionPixelSize(R.dimen.painter_popup_pen_width_buttonHeight) * DEFAULT_PEN_WIDTHS_IN_DP.length);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(mContentView);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * The flag stays false until a match, so buttons before it are cleared and the loop stops at
     * the first width within 0.5 dp: 15.7 selects 16, while 18 selects nothing because 16 and 20
     * are both 2 away.
     */
    public void setPenWidthInDp(float penWidthInDp) {
        for (View view : mChildren) {
            view.setSelected(false);
        }
        boolean selected = false;
        for (View view : mChildren) {
            Object object = view.getTag();
            if (object instanceof Float) {
                float penWidthInDp_ = (Float) object;
                float offsets = Math.abs(penWidthInDp - penWidthInDp_);
                if (offsets < 0.5f) {
                    selected = true;
                }
            }
            view.setSelected(selected);
            if (selected) {
                break;
            }
        }

        // Kept as passed and not snapped to the preset, so 15.7 stays 15.7 for getPenWidth.
        mPenWidthInDp = penWidthInDp;
    }

    public float getPenWidthInDp() {
        return mPenWidthInDp;
    }

    public float getPenWidth(Resources resources) {
        // No rounding, e.g. 8 dp at density 3 gives 24.0 px.
        return getPenWidthInDp() * resources.getDisplayMetrics().density;
    }

    public static float getDefaultPenWidthInDp() {
        return DEFAULT_PEN_WIDTHS_IN_DP[DEFAULT_PEN_WIDTHS_IN_DP_INDEX];
    }

    public static float getDefaultPenWidth(Resources resources) {
        return getDefaultPenWidthInDp() * resources.getDisplayMetrics().density;
    }

    private Activity getActivity() {
        return mActivity;
    }

    private void holdChildView(View view) {
        mChildren.add(view);
    }

    private PopupWindow getPopupWindow() {
        return this;
    }

    public static interface Callback {
        /**
         * タップした時のコールバック.
         */
        public void onItemClick(PopupWindow popupWindow);
    }
}
