/*
 * Shows five notification switches, and each one writes its preference to the application object
 * as soon as it changes. doStartup sets the header buttons for the current mode and then copies
 * the stored preferences into the switches. While push notices are off, the rows that hold the
 * other four switches are disabled, and toggling push notices updates those rows at once.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

public class NoticeSettingActivity extends BaseBoundActivity implements CompoundButton.OnCheckedChangeListener {
	private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

	private static final int MODE_VIEW = 0;

	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener;
	private HeaderManager mHeaderManager;
	private SwitchCompat myPushNotice;
	private SwitchCompat myShowPopup;
	private SwitchCompat myShowContents;
	private SwitchCompat myVibration;
	private SwitchCompat mySound;

	/**
	 * Picks the header button setup in doChangeMode; MODE_VIEW is the only value it handles.
	 */
	private int mMode;

	public NoticeSettingActivity() {
		mMode = MODE_VIEW;
		mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
	}

	@Override
	protected void doCreate() {
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_notice_setting_simple);
		} else {
			setContentView(R.layout.activity_notice_setting);
		}

		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_noticeSetting), mHeaderOnClickListener);
		myPushNotice = (SwitchCompat) getViewById(R.id.myPushNotice);
		myShowPopup = (SwitchCompat) getViewById(R.id.myShowPopup);
		myShowContents = (SwitchCompat) getViewById(R.id.myShowContents);
		myVibration = (SwitchCompat) getViewById(R.id.myVibration);
		mySound = (SwitchCompat) getViewById(R.id.mySound);

		myPushNotice.setOnCheckedChangeListener(this);
		myShowPopup.setOnCheckedChangeListener(this);
		myShowContents.setOnCheckedChangeListener(this);
		myVibration.setOnCheckedChangeListener(this);
		mySound.setOnCheckedChangeListener(this);

		LinearLayout mainLayout = (LinearLayout) getViewById(R.id.myMainLayout);
		// The "office" app mode gets the drawable background; every other mode uses the theme's
		// window background color.
		if(mApp.getAppMode().equals("office")) {
			mainLayout.setBackgroundResource(R.drawable.bg);
		} else {
			mainLayout.setBackgroundColor(getResources().getColor(R.color.ActBasicThemeWindowBackground));
		}
	}

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doStartup() {
		doChangeMode();
		doRefresh();
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.myPushNotice:
			mApp.setNoticeEnabled(isChecked);
			// Refreshing right after the write enables or disables the dependent rows to match the
			// new push setting.
			doRefresh();
			break;
		case R.id.myShowPopup:
			// The stored value is read before setNoticePopup changes it, so on API 23 and later
			// the overlay permission screen opens when the popup setting goes from off to on;
			// turning it off does not open the screen.
			if (!mApp.getNoticePopup() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
				startActivity(intent);
			}
			mApp.setNoticePopup(isChecked);
			break;
		case R.id.myShowContents:
			mApp.setNoticeBody(isChecked);
			break;
		case R.id.myVibration:
			mApp.setNoticeVibration(isChecked);
			break;
		case R.id.mySound:
			mApp.setNoticeSound(isChecked);
			break;
		default:
			break;
		}
	}

	private void doRefresh() {
		myPushNotice.setChecked(mApp.getNoticeEnabled());
		myShowPopup.setChecked(mApp.getNoticePopup());
		myShowContents.setChecked(mApp.getNoticeBody());
		myVibration.setChecked(mApp.getNoticeVibration());
		mySound.setChecked(mApp.getNoticeSound());
		// Every child of each switch's parent is enabled or disabled, so labels in the same row
		// follow their switch; myPushNotice's own parent is not in this list.
		final boolean enabled = mApp.getNoticeEnabled();
		final ViewParent[] peers = {
				myShowPopup.getParent(),
				myShowContents.getParent(),
				myVibration.getParent(),
				mySound.getParent(),
		};
		for (final ViewParent peer : peers) {
			if ((peer != null) && (peer instanceof ViewGroup)) {
				final ViewGroup p = (ViewGroup) peer;
				for (int i = 0; i < p.getChildCount(); ++i) {
					final View child = p.getChildAt(i);
					child.setEnabled(enabled);
				}
			}
		}
	}

	private void doChangeMode(int mode) {
		mMode = mode;
		doChangeMode();
	}

	/**
	 * Only MODE_VIEW changes the header: the back button is shown, and the right button is hidden
	 * with INVISIBLE, which keeps its space, and its text is cleared. Other modes leave both
	 * buttons as they were.
	 */
	private void doChangeMode() {
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		Button btnRight = (Button) mHeaderManager.getBtnRight();

		switch (mMode) {
		case MODE_VIEW:
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setText(R.string.com_back);
			btnRight.setVisibility(View.INVISIBLE);
			btnRight.setText(null);
			break;
		default:
			break;
		}
	}
}
