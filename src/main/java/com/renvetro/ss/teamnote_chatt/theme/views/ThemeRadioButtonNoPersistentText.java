/*
 * Radio button whose text color and background follow the app theme. The two-argument constructor
 * keeps the ThemeView styled attributes and applies them immediately. doRefresh resolves the text
 * color name at index 1 and the background name at index 4 for the current theme id through
 * ThemeUtil. A local broadcast receiver for App.ACTION_THEME_CHANGED reruns doRefresh, but only
 * between attach and detach. Buttons created without an AttributeSet have a null attribute array
 * and are never themed.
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

import com.renvetro.ss.common.RadioButtonNoPersistentText;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;

public class ThemeRadioButtonNoPersistentText extends RadioButtonNoPersistentText implements IThemeView {
    private App mApp;
    /**
     * Null for views created in code; holds the attribute names that every refresh resolves again
     * for the active theme.
     */
    private TypedArray mTypedArray;

    public ThemeRadioButtonNoPersistentText(Context context) {
        super(context);
        mApp = (App) context.getApplicationContext();
    }

    public ThemeRadioButtonNoPersistentText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mApp = (App) context.getApplicationContext();
        
        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ThemeView);
        
        doRefresh();
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers only when there are attributes to apply, then refreshes because a theme change
        // may have been missed while detached.
        if (!isTypedArrayRecycled()) {
            LocalBroadcastManager.getInstance(mApp).registerReceiver(mThemeChangedReceiver, new IntentFilter(
                    App.ACTION_THEME_CHANGED));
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
            // Any name containing SELECTOR, such as ABC_SELECTOR, is loaded as a ColorStateList
            // through ResUtil, so the color can vary with the button's state. Every other name is
            // read as a single color with getColor.
            if (colorName.indexOf("SELECTOR") > -1) 
                setTextColor(ResUtil.getColorStateList(mApp, ThemeUtil.getResourceId(mApp.getThemeId(), colorName)));
            else
                setTextColor(mApp.getResources().getColor(ThemeUtil.getResourceId(mApp.getThemeId(), colorName))); 
        }
        
        // Applied after the text color, so a background theme lookup does not depend on whether a
        // color name was set.
        String imageName = mTypedArray.getString(4);
        if (!TextUtils.isEmpty(imageName)) {
            setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), imageName));
        }
    }

    /**
     * Field initializer runs before the constructor body, so the receiver exists when the view is
     * first attached.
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
