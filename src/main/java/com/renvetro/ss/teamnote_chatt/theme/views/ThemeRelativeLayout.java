/*
 * Relative layout whose background follows the app theme. Inflation keeps the ThemeView styled
 * attributes, and doRefresh sets the background from the names at indices 1 and 4, each resolved
 * for the current theme id through ThemeUtil. While attached, the view listens for the local
 * App.ACTION_THEME_CHANGED broadcast and reruns doRefresh. The one-argument constructor leaves the
 * attribute array null, so such layouts are not themed and do not register.
 */
package com.renvetro.ss.teamnote_chatt.theme.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

public class ThemeRelativeLayout extends RelativeLayout implements IThemeView {
    private App mApp;
    /**
     * Null when the view had no AttributeSet; otherwise it is kept so each theme change can look
     * up the same names again.
     */
    private TypedArray mTypedArray;


    public ThemeRelativeLayout(Context context) {
        super(context);
        mApp = (App) context.getApplicationContext();
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mApp = (App) context.getApplicationContext();
        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ThemeView);
        doRefresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to attachment; the refresh covers theme changes broadcast while the
        // view was detached.
        if (!isTypedArrayRecycled()) {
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
            // The index 1 name is set as a background resource even though it is stored in
            // colorName.
            setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), colorName));
        }
        
        // Set second, so when both indices hold names the index 4 background replaces the index 1
        // one.
        colorName = mTypedArray.getString(4);
        if (!TextUtils.isEmpty(colorName)) {
            setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), colorName));
        }
    }

    /**
     * Created before the constructor body runs, so it is ready for the attach-time registration.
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
