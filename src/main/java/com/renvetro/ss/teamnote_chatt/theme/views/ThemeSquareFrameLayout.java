/*
 * Square frame layout whose background follows the app theme. When inflated with attributes, it
 * keeps the ThemeView styled attributes and applies them in the constructor. doRefresh resolves
 * the names at indices 1 and 4 for the current theme through ThemeUtil and sets each as the
 * background resource. A local broadcast receiver for App.ACTION_THEME_CHANGED, registered on
 * attach and removed on detach, reruns doRefresh on each theme switch. Views built without an
 * AttributeSet keep a null attribute array and are skipped.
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

import com.renvetro.ss.common.SquareFrameLayout;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

public class ThemeSquareFrameLayout extends SquareFrameLayout implements IThemeView {
    private App mApp;
    /**
     * Null unless attributes were supplied at construction; read on every refresh so the stored
     * names can be resolved against whichever theme is active.
     */
    private TypedArray mTypedArray;

    public ThemeSquareFrameLayout(Context context) {
        super(context);
        mApp = (App) context.getApplicationContext();
    }

    public ThemeSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mApp = (App) context.getApplicationContext();
        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ThemeView);
        doRefresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only views with attributes listen, and the refresh applies any theme change broadcast
        // while the view was detached.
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
        String colorName = mTypedArray.getString(1);
        if (!TextUtils.isEmpty(colorName)) {
            // Although named colorName, this value is applied as a background resource, not as a
            // color.
            setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), colorName));
        }
        
        // Applied after index 1, so if both are set the index 4 resource is the one that stays
        // visible.
        colorName = mTypedArray.getString(4);
        if (!TextUtils.isEmpty(colorName)) {
            setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), colorName));
        }
    }

    /**
     * Initialized before the constructor body, so the instance exists when onAttachedToWindow
     * registers it.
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
