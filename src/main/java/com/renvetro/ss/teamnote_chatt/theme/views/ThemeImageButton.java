/*
 * An ImageButton whose image, not its background, is chosen from a theme attribute name in XML.
 * The image is set at inflation and on attach, and again on each App.ACTION_THEME_CHANGED local
 * broadcast while attached. Buttons made without attributes keep whatever image they are given and
 * never listen.
 */
package com.renvetro.ss.teamnote_chatt.theme.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

public class ThemeImageButton extends ImageButton implements
		IThemeView {

	private TypedArray mTypedArray;
	private App mApp;

	private BroadcastReceiver mThemeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doRefresh();
		}
	};

	public ThemeImageButton(Context context) {
		super(context);
		// The application context has to be an App, or this cast throws.
		mApp = (App) context.getApplicationContext();
	}

	public ThemeImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mApp = (App) context.getApplicationContext();
		mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ThemeView);
		// Sets the themed image during inflation, before the button is attached.
		doRefresh();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isTypedArrayRecycled()) {
			LocalBroadcastManager.getInstance(mApp).registerReceiver(
					mThemeChangedReceiver, new IntentFilter(App.ACTION_THEME_CHANGED));
			// Picks up a theme switch that happened while the button was detached.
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

		// Index 4, a background in the other themed views, sets the image content here.
		String src2 = mTypedArray.getString(4);
		if (!TextUtils.isEmpty(src2)) {
			setImageResource(ThemeUtil.getResourceId(
					mApp.getThemeId(), src2));
		}
	}

	@Override
	public boolean isTypedArrayRecycled() {
		// True when no attributes were obtained.
		return mTypedArray==null;
	}

}
