/*
 * Lets the user turn the app's passcode lock on or off, change the passcode, or open its reminder.
 * Each action starts ThemePasscodeManagePasswordActivity with a type extra. The lock state is read
 * from AppLockManager's current app lock whenever it is needed and is not stored here. doRefresh
 * sets the switch title and enables change and reminder only while a passcode is set. It runs
 * after setup and again whenever a passcode screen returns, so the menu reflects whatever that
 * screen changed.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvetro.ss.passcode.ThemePasscodeManagePasswordActivity;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import library.passcode.AppLockManager;

public class SettingsPasscodeActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener {

	private HeaderManager mHeaderManager; // 固定ヘッダーの設定

	// 設定項目
	private PreferenceScreen psPasscodeSwitch;
	private PreferenceScreen psPasscodeChange;
	private PreferenceScreen psPasscodeReminder;

	// パスコード画面の種別 兼 リクエストコード
	private static final int REQ_PASSWORD_ON = 0;
	/**
	 * The same number is sent both as the type extra and as the request code.
	 */
	private static final int REQ_PASSWORD_OFF = 1;
	private static final int REQ_PASSWORD_CHANGE = 2;
	private static final int REQ_PASSWORD_REMINDER = 3;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings_passcode);

		boolean isSimpleMode = mApp.getLargeFontMode();
		if (isSimpleMode) {
			setContentView(R.layout.activity_settings_simple);
		} else {
			setContentView(R.layout.activity_settings);
		}

		mHeaderManager = new HeaderManager(this, null, getString(R.string.com_passcodeLock), this.mHeaderOnClickListener);
		psPasscodeSwitch = (PreferenceScreen) findPreference("passcode_switch");
		psPasscodeChange = (PreferenceScreen) findPreference("passcode_change");
		psPasscodeReminder = (PreferenceScreen) findPreference("passcode_reminder");

		psPasscodeSwitch.setOnPreferenceClickListener(this);
		psPasscodeChange.setOnPreferenceClickListener(this);
		psPasscodeReminder.setOnPreferenceClickListener(this);

		doChangeMode();
		// Runs after the items are looked up, because doRefresh writes to them.
		doRefresh();

		LinearLayout mLayout = (LinearLayout) this.getViewById(R.id.myMainLayout);
        if ((mApp.getAppMode()).equals("office")) {
            mLayout.setBackgroundResource(R.drawable.bg);
        } else {
            mLayout.setBackgroundColor(this.getResources().getColor(R.color.ActBasicThemeWindowBackground));
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes for every request code and result, including canceled ones, because the lock
		// state is read again rather than taken from data.
		doRefresh();
	}

	/**
	 * Copies the window background onto a nested screen's dialog, as in the other settings
	 * screens, and always returns false.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference != null && preference instanceof PreferenceScreen) {
			PreferenceScreen ps = (PreferenceScreen) preference;
			if (ps.getDialog() != null) {
				ps.getDialog().getWindow().getDecorView()
						.setBackgroundDrawable(getWindow().getDecorView().getBackground().getConstantState().newDrawable());
			}
		}
		return false;
	}

	public boolean onPreferenceClick(Preference preference) {
		boolean ret = true;

		String key = preference.getKey();

		// ON/OFF設定
		if (key.equals(psPasscodeSwitch.getKey())) {

			// The switch acts on the current state: when locked it starts type 1 to remove the
			// passcode, and when unlocked it starts type 0 to set one.
			if (AppLockManager.getsInstance().getCurrentAppLock().isPasswordLocked()) {
				// ON
				int type = REQ_PASSWORD_OFF;
				Intent intent = new Intent(getApplicationContext(), ThemePasscodeManagePasswordActivity.class);
				intent.putExtra("type", type);
				startActivityForResult(intent, type);

			} else {
				// OFF
				int type = REQ_PASSWORD_ON;
				Intent intent = new Intent(getApplicationContext(), ThemePasscodeManagePasswordActivity.class);
				intent.putExtra("type", type);
				startActivityForResult(intent, type);
			}

		}
		// 変更
		else if (key.equals(psPasscodeChange.getKey())) {

			int type = REQ_PASSWORD_CHANGE;
			Intent intent = new Intent(getApplicationContext(), ThemePasscodeManagePasswordActivity.class);
			intent.putExtra("type", type);
			startActivityForResult(intent, type);

		}
		// リマインダー
		else if (key.equals(psPasscodeReminder.getKey())) {

			int type = REQ_PASSWORD_REMINDER;
			Intent intent = new Intent(getApplicationContext(), ThemePasscodeManagePasswordActivity.class);
			intent.putExtra("type", type);
			startActivityForResult(intent, type);

		} else {
			ret = false;
		}
		return ret;
	}

	private void doRefresh() {
		// 無効な場合、数値を非活性
		// ON/OFF設定
		if (AppLockManager.getsInstance().getCurrentAppLock().isPasswordLocked()) {
			// The title names the action a tap will take: turn off while locked, turn on while
			// not. With no passcode set, change and reminder are disabled and cannot be clicked.
			psPasscodeSwitch.setTitle(R.string.passcode_turn_off); // ON
			psPasscodeChange.setEnabled(true); // 変更
			psPasscodeReminder.setEnabled(true); // リマインダ
		} else {
			psPasscodeSwitch.setTitle(R.string.passcode_turn_on); // OFF
			psPasscodeChange.setEnabled(false); // 変更
			psPasscodeReminder.setEnabled(false); // リマインダ
		}
	}

	/**
	 * 画面表示モードを設定します。
	 */
	private void doChangeMode() {
		// Back button on the left; the right button is hidden but still takes up its space.
		Button btn_left = (Button) mHeaderManager.getBtnLeft();
		Button btn_right = (Button) mHeaderManager.getBtnRight();

		btn_left.setVisibility(View.VISIBLE);
		btn_left.setText(R.string.com_back);
		btn_right.setVisibility(View.INVISIBLE);
		btn_right.setText(null);
	}

	/**
	 * ヘッダーマネージャのコールバック設定
	 */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
}
