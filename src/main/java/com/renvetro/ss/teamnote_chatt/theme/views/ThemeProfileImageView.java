/*
 * Profile image view whose image follows the app theme. When inflated with attributes, it keeps
 * the ThemeView styled attributes and sets the image from the name at index 4, looked up for the
 * current theme id through ThemeUtil. onAttachedToWindow registers a local broadcast receiver for
 * App.ACTION_THEME_CHANGED and refreshes, and onDetachedFromWindow unregisters it, so theme
 * switches only reach attached views. With the one-argument constructor the attribute array stays
 * null and no theming happens.
 */
package com.renvetro.ss.teamnote_chatt.theme.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

public class ThemeProfileImageView extends ProfileImageView implements IThemeView {
    private App mApp;
    /**
     * Null when the view had no AttributeSet; otherwise it is read again on each refresh, so later
     * theme changes can re-resolve the same name.
     */
    private TypedArray mTypedArray;

    public ThemeProfileImageView(Context context) {
        super(context);
        mApp = (App) context.getApplicationContext();
    }

    public ThemeProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mApp = (App) context.getApplicationContext();
        
        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ThemeView);
        
        // Sets the themed image during inflation, before the view is attached.
        doRefresh();
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isTypedArrayRecycled()) {
            LocalBroadcastManager.getInstance(mApp).registerReceiver(mThemeChangedReceiver, new IntentFilter(
                    App.ACTION_THEME_CHANGED));
            // Catches up on any theme change broadcast while the view was detached and not
            // registered.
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
     * Initialized before the constructor body runs, so registration on attach always finds an
     * instance.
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
