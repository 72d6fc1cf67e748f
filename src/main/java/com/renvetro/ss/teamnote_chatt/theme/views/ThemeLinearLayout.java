/*
 * Linear layout whose background follows the app theme. The two-argument constructor keeps the
 * ThemeView styled attributes and applies them at once. doRefresh resolves the background names at
 * indices 1 and 4 for the current theme through ThemeUtil. While the view is attached, a local
 * broadcast receiver for App.ACTION_THEME_CHANGED calls doRefresh again. Views built without an
 * AttributeSet keep a null attribute array, and doRefresh and attach skip them.
 */
package com.renvetro.ss.teamnote_chatt.theme.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

public class ThemeLinearLayout extends LinearLayout implements IThemeView {
    private App mApp;
    /**
     * Null unless the view was inflated with attributes; doRefresh reads names from it on every
     * theme change, so it has to stay available after construction.
     */
    private TypedArray mTypedArray;

    public ThemeLinearLayout(Context context) {
        super(context);
        mApp = (App) context.getApplicationContext();
    }
    public ThemeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mApp = (App) context.getApplicationContext();
        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ThemeView);
        doRefresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only themed views register, and the refresh catches any theme change sent while the view
        // was detached.
        if (!isTypedArrayRecycled()) {
            LocalBroadcastManager.getInstance(mApp).registerReceiver(mThemeChangedReceiver,
                    new IntentFilter(App.ACTION_THEME_CHANGED));
            doRefresh();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistered on detach and registered again on the next attach.
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mThemeChangedReceiver);
    }

    @Override
    public void doRefresh() {
        if (isTypedArrayRecycled()) {
            return;
        }
        // Indices refer to attributes of R.styleable.ThemeView
        String imageName = mTypedArray.getString(1);
        int resId;
        // A lookup result of -1 means the theme has no such resource, and the current background
        // is kept. For example, a name missing from the active theme leaves the previous theme's
        // drawable in place.
        if (!TextUtils.isEmpty(imageName)
                && (resId = ThemeUtil.getResourceId(mApp.getThemeId(), imageName)) != -1) {
            setBackgroundResource(resId);
        }
        imageName = mTypedArray.getString(4);
        if (!TextUtils.isEmpty(imageName)
                && (resId = ThemeUtil.getResourceId(mApp.getThemeId(), imageName)) != -1) {
            setBackgroundResource(resId);
        }
    }

    /**
     * Created by a field initializer before the constructor body runs, so it exists by the first
     * attach.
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
