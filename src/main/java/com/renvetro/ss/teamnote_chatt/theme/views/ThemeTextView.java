/*
 * Text view whose text color, background and compound drawable follow the app theme. The
 * two-argument constructor keeps the ThemeView styled attributes and applies them at once.
 * doRefresh resolves each name for the current theme id through ThemeUtil. While attached, a local
 * broadcast receiver for App.ACTION_THEME_CHANGED reruns doRefresh. The attribute steps run in a
 * fixed order, and later steps can overwrite what earlier ones set. Views created without an
 * AttributeSet keep a null attribute array and are never themed or registered.
 */
package com.renvetro.ss.teamnote_chatt.theme.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;

public class ThemeTextView extends TextView implements IThemeView {
    private App mApp;
    /**
     * Null for views created in code; otherwise kept so every refresh can resolve all five
     * attribute names again for the active theme.
     */
    private TypedArray mTypedArray;

    public ThemeTextView(Context context) {
        super(context);
        mApp = (App) context.getApplicationContext();
    }

    public ThemeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mApp = (App) context.getApplicationContext();

        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ThemeView);

        doRefresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers only themed views, and the refresh catches theme changes missed while
        // detached.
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
            // Names containing SELECTOR anywhere go through ResUtil as a ColorStateList, so the
            // color can vary by view state; all other names are read as one color.
            if (colorName.indexOf("SELECTOR") > -1) {
                setTextColor(ResUtil.getColorStateList(mApp, ThemeUtil.getResourceId(mApp.getThemeId(), colorName)));
            } else {
                setTextColor(mApp.getResources().getColor(ThemeUtil.getResourceId(mApp.getThemeId(), colorName)));
            }
        }

        // Sets a plain background color first. If index 4 also holds a name, the next step's
        // setBackgroundResource replaces this color.
        String backgroundColorName = mTypedArray.getString(0);
        if (!TextUtils.isEmpty(backgroundColorName)) {
            setBackgroundColor(
                    mApp.getResources().getColor(ThemeUtil.getResourceId(mApp.getThemeId(), backgroundColorName)));
        }

        String backgroundImageName = mTypedArray.getString(4);
        if (!TextUtils.isEmpty(backgroundImageName)) {
            setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), backgroundImageName));
        }

        // This call sets only a top drawable, and it clears any left, right or bottom compound
        // drawable.
        String topImageName = mTypedArray.getString(5);
        if (!TextUtils.isEmpty(topImageName)) {
            setCompoundDrawablesWithIntrinsicBounds(0,
                    ThemeUtil.getResourceId(mApp.getThemeId(), topImageName), 0, 0);
        }

        // Runs after the top image and also passes 0 for the other sides, so when both index 5 and
        // index 3 are set only the left drawable remains.
        String leftImageName = mTypedArray.getString(3);
        if (!TextUtils.isEmpty(leftImageName)) {
            setCompoundDrawablesWithIntrinsicBounds(ThemeUtil.getResourceId(mApp.getThemeId(), leftImageName), 0, 0,
                    0);
        }
    }

    /**
     * Field initializer runs before the constructor body, so the receiver is ready when the view
     * attaches.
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
