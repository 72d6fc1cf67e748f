/*
 * A Button that takes text color, background and top, left or bottom drawables from theme
 * attribute names in XML, and applies them again whenever the app's theme changes. The
 * attribute-set constructor captures the ThemeView attributes and applies them right away.
 * Attaching registers for App.ACTION_THEME_CHANGED local broadcasts and refreshes, and detaching
 * unregisters. A button built without attributes never registers and never refreshes.
 */
package com.renvetro.ss.teamnote_chatt.theme.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;

public class ThemeButton extends Button implements IThemeView {

    /**
     * Assigned only in the attribute-set constructor and kept for the view's life; null means the
     * button has nothing to theme.
     */
    private TypedArray mTypedArray;
    private App mApp;

    private BroadcastReceiver mThemeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doRefresh();
        }
    };

    public ThemeButton(Context context) {
        super(context);
        mApp = (App) context.getApplicationContext();
    }

    public ThemeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Requires the application context to be an App, or the cast throws.
        mApp = (App) context.getApplicationContext();
        mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ThemeView);
        // Themes the button during inflation, before it is attached.
        doRefresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The receiver is only held while the view is attached.
        if (!isTypedArrayRecycled()) {
            LocalBroadcastManager.getInstance(mApp).registerReceiver(
                    mThemeChangedReceiver, new IntentFilter(App.ACTION_THEME_CHANGED));
            // Refreshes on attach so a theme switch made while the button was detached is picked
            // up.
            doRefresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // For a button without attributes, which never registered, LocalBroadcastManager just
        // returns here.
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(
                mThemeChangedReceiver);
    }

    @Override
    public void doRefresh() {
        if (isTypedArrayRecycled()) {
            return;
        }

        // Any RuntimeException, such as a missing resource, is swallowed. Steps already applied
        // stay, the rest are skipped, and nothing reaches the caller or the broadcast.
        try {
            String val = mTypedArray.getString(1);
            if (!TextUtils.isEmpty(val)) {
                // A name containing SELECTOR is loaded as a color state list with per-state
                // colors; other names load a single color.
                if (val.indexOf("SELECTOR") > -1) {
                    setTextColor(ResUtil.getColorStateList(mApp,
                            ThemeUtil.getResourceId(
                                    mApp.getThemeId(), val)));
                } else {
                    setTextColor(mApp.getResources().getColor(
                            ThemeUtil.getResourceId(mApp.getThemeId(), val)));
                }
            }

            // Index 4 is a background resource; this class reads no background color from index 0.
            String bg = mTypedArray.getString(4);
            if (!TextUtils.isEmpty(bg)) {
                setBackgroundResource(
                        ThemeUtil.getResourceId(mApp.getThemeId(), bg));
            }

            String topDrawable = mTypedArray.getString(5);
            if (!TextUtils.isEmpty(topDrawable)) {
                setCompoundDrawablesWithIntrinsicBounds(0,
                        ThemeUtil.getResourceId(
                                mApp.getThemeId(), topDrawable), 0, 0);
            }

            String leftDrawable = mTypedArray.getString(3);
            if (!TextUtils.isEmpty(leftDrawable)) {
                setCompoundDrawablesWithIntrinsicBounds(
                        ThemeUtil.getResourceId(
                                mApp.getThemeId(), leftDrawable), 0, 0, 0);
            }

            // Bottom is set last and each call resets all four sides, so when top, left and bottom
            // are all given, only the bottom drawable remains.
            String bottomDrawable = mTypedArray.getString(2);
            if (!TextUtils.isEmpty(bottomDrawable)) {
                setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                        ThemeUtil.getResourceId(mApp.getThemeId(),
                                bottomDrawable));
            }
        } catch (RuntimeException e) {
        }
    }

    @Override
    public boolean isTypedArrayRecycled() {
        // True when no attributes were obtained.
        return mTypedArray==null;
    }

}
