/*
 * A FragmentTabHost whose background is taken from theme attribute names in XML and applied again
 * on attach and on each App.ACTION_THEME_CHANGED local broadcast received while attached. Only the
 * attribute-set constructor captures attributes; without them the host never registers or
 * refreshes.
 */
package com.renvetro.ss.teamnote_chatt.theme.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentTabHost;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

public class ThemeFragmentTabHost extends FragmentTabHost implements
		IThemeView {

	private TypedArray mTypedArray;
	private App mApp;

	private BroadcastReceiver mThemeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doRefresh();
		}
	};

	public ThemeFragmentTabHost(Context context) {
		super(context);
		// The application context must be an App for this cast to succeed.
		mApp = (App) context.getApplicationContext();
	}

	public ThemeFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		mApp = (App) context.getApplicationContext();
		mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ThemeView);
		// Applies the themed background during inflation, before the host is attached.
		doRefresh();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isTypedArrayRecycled()) {
			LocalBroadcastManager.getInstance(mApp).registerReceiver(
					mThemeChangedReceiver, new IntentFilter(App.ACTION_THEME_CHANGED));
			// Covers a theme change that happened while the host was detached and unregistered.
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

		// Index 1, which the text views use for text color, names a background resource here.
		String attrTab = mTypedArray.getString(1);
		if (!TextUtils.isEmpty(attrTab)) {
			int bgRes = ThemeUtil.getResourceId(
					mApp.getThemeId(), attrTab);
			// A result of -1 is treated as not found and leaves the current background in place.
			if( bgRes != -1 ) {
				setBackgroundResource(bgRes);
			}
		}
		// Checked second, so a valid index-4 resource overrides the index-1 background.
		String bg = mTypedArray.getString(4);
		if (!TextUtils.isEmpty(bg)) {
			int bgRes = ThemeUtil.getResourceId(
					mApp.getThemeId(), bg);
			if( bgRes != -1 ) {
				setBackgroundResource(bgRes);
			}
		}
	}

	@Override
	public boolean isTypedArrayRecycled() {
		// True when no attributes were obtained.
		return mTypedArray==null;
	}

}
