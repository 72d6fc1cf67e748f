/*
 * An auto-fitting text view whose text color, background and compound drawables come from theme
 * attribute names given in XML, and are applied again when the app's theme changes. The
 * attribute-set constructor reads the ThemeView attributes and applies them at once. While the
 * view is attached, a local App.ACTION_THEME_CHANGED broadcast runs doRefresh, which resolves each
 * name for the current theme id.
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
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;

import me.grantland.widget.AutofitTextView;

public class ThemeAutoFitTextView extends AutofitTextView implements
		IThemeView {

	/**
	 * Set only by the attribute-set constructor and never cleared, because every refresh reads it
	 * again. It stays null for views built from code, which then neither register nor refresh.
	 */
	private TypedArray mTypedArray;
	private App mApp;

	private BroadcastReceiver mThemeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doRefresh();
		}
	};

	public ThemeAutoFitTextView(Context context) {
		super(context);
		// The application context must be an App, or this cast throws.
		mApp = (App) context.getApplicationContext();
	}

	public ThemeAutoFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mApp = (App) context.getApplicationContext();
		mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ThemeView);
		// Applies the theme at inflation, before the view is attached or listening for changes.
		doRefresh();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The receiver is only held while attached and is removed in onDetachedFromWindow.
		if (!isTypedArrayRecycled()) {
			LocalBroadcastManager.getInstance(mApp).registerReceiver(
					mThemeChangedReceiver, new IntentFilter(App.ACTION_THEME_CHANGED));
			// Catches up on a theme change broadcast while the view was detached and not
			// registered.
			doRefresh();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(mApp).unregisterReceiver(
				mThemeChangedReceiver);
		// The typed array is kept so the view can refresh again if it is attached again.
	}

	@Override
	public void doRefresh() {
		if (isTypedArrayRecycled()) {
			return;
		}

		// The indices are positions in R.styleable.ThemeView, and changing the attributes declared
		// there can shift them. A value containing SELECTOR resolves to a color state list; any
		// other value resolves to a single color.
		String textColor = mTypedArray.getString(1);
		if (!TextUtils.isEmpty(textColor)) {
			if (textColor.indexOf("SELECTOR")>-1) {
				setTextColor(ResUtil.getColorStateList(mApp,
						ThemeUtil.getResourceId(
								mApp.getThemeId(), textColor)));
			} else {
				setTextColor(mApp.getResources().getColor(
						ThemeUtil.getResourceId(mApp.getThemeId(), textColor)));
			}
		}
		String backgroundColor = mTypedArray.getString(0);
		if (!TextUtils.isEmpty(backgroundColor)) {
			setBackgroundColor(mApp.getResources().getColor(
					ThemeUtil.getResourceId(mApp.getThemeId(), backgroundColor)));
		}
		// Applied after the background color, so when both are given this resource replaces the
		// color.
		String background = mTypedArray.getString(4);
		if (!TextUtils.isEmpty(background)) {
			setBackgroundResource(
					ThemeUtil.getResourceId(mApp.getThemeId(),background) );
		}
		String topDrawable = mTypedArray.getString(5);
		if (!TextUtils.isEmpty(topDrawable)) {
			setCompoundDrawablesWithIntrinsicBounds(0,
					ThemeUtil.getResourceId(
							mApp.getThemeId(), topDrawable),0,0);
		}
		// Each compound-drawable call resets all four sides, so a left drawable here clears a top
		// one set just above.
		String leftDrawable = mTypedArray.getString(3);
		if (!TextUtils.isEmpty(leftDrawable)) {
			setCompoundDrawablesWithIntrinsicBounds(
					ThemeUtil.getResourceId(
							mApp.getThemeId(), leftDrawable),0,0,0);
		}
	}

	@Override
	public boolean isTypedArrayRecycled() {
		// True when no attributes were obtained.
		return mTypedArray==null;
	}

}
