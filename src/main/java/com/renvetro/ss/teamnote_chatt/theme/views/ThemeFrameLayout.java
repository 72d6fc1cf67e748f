/*
 * A FrameLayout that sets its background from theme attribute names given in XML. It applies the
 * background at inflation and on attach, and again on every App.ACTION_THEME_CHANGED local
 * broadcast while attached. Layouts built from code hold no attributes and do none of this.
 */
package com.renvetro.ss.teamnote_chatt.theme.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

public class ThemeFrameLayout extends FrameLayout implements
		IThemeView {

	private TypedArray mTypedArray;
	private App mApp;

	private BroadcastReceiver mThemeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doRefresh();
		}
	};

	public ThemeFrameLayout(Context context) {
		super(context);
		// Casting throws unless the application context is an App.
		mApp = (App) context.getApplicationContext();
	}

	public ThemeFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mApp = (App) context.getApplicationContext();
		mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ThemeView);
		// The background is themed during inflation, before the layout is attached or listening.
		doRefresh();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isTypedArrayRecycled()) {
			LocalBroadcastManager.getInstance(mApp).registerReceiver(
					mThemeChangedReceiver, new IntentFilter(App.ACTION_THEME_CHANGED));
			// Refreshing on attach picks up any theme change made while the layout was detached.
			doRefresh();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(mApp).unregisterReceiver(
				mThemeChangedReceiver);
	}

	@Override
	public void doRefresh() {
		if (isTypedArrayRecycled()) {
			return;
		}

		// Index 1 is read as a background resource, not a text color as in the themed text views.
		String attrTab = mTypedArray.getString(1);
		if (!TextUtils.isEmpty(attrTab)) {
			int tabResId = ThemeUtil.getResourceId(
					mApp.getThemeId(), attrTab);
			// A -1 lookup result is skipped, so the current background stays.
			if (tabResId != -1) {
				setBackgroundResource(tabResId);
			}
		}
		// Runs after index 1, so when both resolve, this background is the one shown.
		String bg = mTypedArray.getString(4);
		if (!TextUtils.isEmpty(bg)) {
			int bgResId = ThemeUtil.getResourceId(
					mApp.getThemeId(), bg);
			if (bgResId != -1) {
				setBackgroundResource(bgResId);
			}
		}
	}

	@Override
	public boolean isTypedArrayRecycled() {
		// True when no attributes were obtained.
		return mTypedArray==null;
	}

}
