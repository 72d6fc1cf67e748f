/*
 * Toggle button whose text color and background follow the app theme. When inflated with
 * attributes, the constructor keeps the ThemeView styled attributes and applies them. doRefresh
 * resolves the text color name at index 1 and the background name at index 4 for the current theme
 * id through ThemeUtil. A local broadcast receiver for App.ACTION_THEME_CHANGED is registered on
 * attach, reruns doRefresh on each theme switch, and is unregistered on detach. Buttons built with
 * the one-argument constructor keep a null attribute array and are not themed.
 */
package com.renvetro.ss.teamnote_chatt.theme.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;

public class ThemeToggleButton extends ToggleButton implements IThemeView {
    private App mApp;
    /**
     * Null when no AttributeSet was given, which is exactly what isTypedArrayRecycled tests;
     * otherwise it is read on each refresh.
     */
    private TypedArray mTypedArray;

    public ThemeToggleButton(Context context) {
        super(context);
        mApp = (App) context.getApplicationContext();
    }

    public ThemeToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mApp = (App) context.getApplicationContext();
        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ThemeView);
        doRefresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Same test as isTypedArrayRecycled, written out directly; the refresh applies any theme
        // change sent while the button was detached.
        if (mTypedArray != null) {
            LocalBroadcastManager.getInstance(mApp).registerReceiver(mThemeChangedReceiver,
                    new IntentFilter(App.ACTION_THEME_CHANGED));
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
        String colorName = mTypedArray.getString(1);
        if (!TextUtils.isEmpty(colorName)) {
            // A name with SELECTOR in it is loaded as a ColorStateList through ResUtil, so the
            // color can follow the button's state; any other name is used as a single color from
            // getColor.
            if (colorName.indexOf("SELECTOR") > -1)
                setTextColor(ResUtil.getColorStateList(mApp, ThemeUtil.getResourceId(mApp.getThemeId(), colorName)));
            else
                setTextColor(mApp.getResources().getColor(ThemeUtil.getResourceId(mApp.getThemeId(), colorName)));
        }

        // Handled separately from the text color, so a button can theme only its text, only its
        // background, or both.
        String imageName = mTypedArray.getString(4);
        if (!TextUtils.isEmpty(imageName)) {
            setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), imageName));
        }
    }

    /**
     * Created before the constructor body runs, so registration on the first attach always has an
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
