/*
 * Image view whose picture follows the app theme. When inflated from XML, the constructor keeps
 * the ThemeView styled attributes, and doRefresh looks up the image name at attribute index 4 for
 * the current theme id through ThemeUtil. While the view is attached, a local broadcast receiver
 * for App.ACTION_THEME_CHANGED reruns doRefresh, so a theme switch swaps the image in place. Views
 * built with the one-argument constructor keep a null attribute array and are never themed.
 */
package com.renvetro.ss.teamnote_chatt.theme.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

public class ThemeImageView extends ImageView implements IThemeView {
    private App mApp;
    /**
     * Kept for the life of the view so each refresh can read the attribute names again; it stays
     * null when no AttributeSet was given, and that null is what isTypedArrayRecycled reports.
     */
    private TypedArray mTypedArray;

    public ThemeImageView(Context context) {
        super(context);
        mApp = (App) context.getApplicationContext();
    }

    public ThemeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mApp = (App) context.getApplicationContext();

        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ThemeView);

        // Applies the theme once during inflation, so the right image shows before the view is
        // attached and starts listening.
        doRefresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isTypedArrayRecycled()) {
            LocalBroadcastManager.getInstance(mApp).registerReceiver(mThemeChangedReceiver, new IntentFilter(
                    App.ACTION_THEME_CHANGED));
            // Refreshes again because a theme change sent while the view was detached was not
            // received.
            doRefresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mThemeChangedReceiver);
    }

    @Override
    public void doRefresh() {
        if (isTypedArrayRecycled()) {
            return;
        }
        // Indices refer to attributes of R.styleable.ThemeView
        String imageName = mTypedArray.getString(4);
        if (!TextUtils.isEmpty(imageName))
            setImageResource(ThemeUtil.getResourceId(mApp.getThemeId(), imageName));
    }

    /**
     * The field initializer runs before any constructor body, so the receiver already exists when
     * onAttachedToWindow registers it.
     */
    private BroadcastReceiver mThemeChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            doRefresh();
        }
    };

    @Override
    public boolean isTypedArrayRecycled() {
        return mTypedArray == null;
    }
}
