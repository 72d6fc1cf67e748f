/*
 * Builds the top settings menu from the settings preference XML and opens the matching screen for
 * each item clicked. On creation it also asks the server for the user's GPS and approval flags and
 * stores them on the shared app object mApp. init handles the layout, the header and the click
 * listeners. It runs from onCreate and again on every onResume, so this setup is redone each time
 * the screen comes back to the front. Three callback factories turn API responses into changes on
 * mApp or on a toggle item, and onCreate passes the GPS status one to FindFriendTask.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.PreferenceItemRightToggle;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.task.FindFriendTask;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener {
	private HeaderManager mHeaderManager; // 固定ヘッダーの設定

	// ---------------------------------------------------
	// 画面
	// ---------------------------------------------------
	private ArrayAdapter<String> mAdapter;

	// ---------------------------------------------------
	// 設定データ
	// ---------------------------------------------------
	// メニュー
	private PreferenceScreen psApp;
	private PreferenceScreen psHelp;
	private PreferenceScreen psTutorial;
	private PreferenceScreen psTeamSetting;
	private PreferenceScreen psNoticeSetting;
	private PreferenceScreen psLogout;
    private PreferenceScreen psTalkSetting;
	private PreferenceScreen psIntroduction;

	// ---------------------------------------------------
	// ライフサイクル
	// ---------------------------------------------------
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be inflated before init runs, because init looks up each item by its
		// key with findPreference.
		addPreferencesFromResource(R.xml.settings);

		// 画面初期化
		mAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1);
		init();

        // GpsSearchモードを取得する
        FindFriendTask.taskGetGpsStatus(this.mApp, getGpsStatusCallback());
	}

	/**
	 * Chooses the large-font or normal layout from mApp, builds a back-only header, looks up the
	 * menu items and registers this activity as their click listener, then sets the office
	 * background image or the theme colour. The items checked for null are the ones the loaded XML
	 * may lack, because findPreference returns null for an absent key. App, help, notice and
	 * introduction are dereferenced directly, so they must exist in the XML.
	 */
	private void init() {
		boolean isSimpleMode = mApp.getLargeFontMode();
		// ヘッダ領域設定
		setListAdapter(mAdapter);

		if (isSimpleMode) {
			setContentView(R.layout.activity_settings_simple);
		} else {
			setContentView(R.layout.activity_settings);
		}

		// mHeaderOnClickListener is a field initializer, so it is already set when init first runs
		// from onCreate.
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_setting), this.mHeaderOnClickListener);

		psApp = (PreferenceScreen) findPreference("app");
		psHelp = (PreferenceScreen) findPreference("help");
		psTutorial = (PreferenceScreen) findPreference("tutorial");
		psTeamSetting = (PreferenceScreen) findPreference("setting_team");
		psTalkSetting = (PreferenceScreen) findPreference("talk_setting");
		psNoticeSetting = (PreferenceScreen) findPreference("notice_setting");
		psLogout = (PreferenceScreen) findPreference("logout");
		psIntroduction = (PreferenceScreen) findPreference("introduction");

		psApp.setOnPreferenceClickListener(this);
		psHelp.setOnPreferenceClickListener(this);
		if (psTutorial != null) {
			psTutorial.setOnPreferenceClickListener(this);
		}
		if (psTeamSetting != null) {
			psTeamSetting.setOnPreferenceClickListener(this);
		}
		if(psTalkSetting != null) {
            psTalkSetting.setOnPreferenceClickListener(this);
        }
		psNoticeSetting.setOnPreferenceClickListener(this);
		psIntroduction.setOnPreferenceClickListener(this);
		if (psLogout != null) {
			psLogout.setOnPreferenceClickListener(this);
		}

		// Must come after the HeaderManager is built, because doChangeMode reads its buttons.
		doChangeMode();

		LinearLayout mLayout = (LinearLayout) this.getViewById(R.id.myMainLayout);
		// Any mode other than "office" gets the plain theme colour; getAppMode must not return
		// null here, or equals throws.
		if ((mApp.getAppMode()).equals("office")) {
			mLayout.setBackgroundResource(R.drawable.bg);
		} else {
			mLayout.setBackgroundColor(this.getResources().getColor(R.color.ActBasicThemeWindowBackground));
		}
	}

	/**
	 * A nested PreferenceScreen opens in its own dialog. When such a screen is tapped, this copies
	 * the activity window's background onto that dialog through a new drawable from the constant
	 * state, so the two windows do not share one drawable instance. It always returns false,
	 * whatever super returned.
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

	/**
	 * Compares the clicked key with each stored item in turn and starts the matching screen. It
	 * returns true when a branch handled the click and false for any other key.
	 */
	public boolean onPreferenceClick(Preference preference) {
		boolean ret = true;

		String key = preference.getKey();
		Bundle bl = new Bundle();

		// アプリ
		if (key.equals(psApp.getKey())) {
			startActivity(new Intent(getApplicationContext(), TeamnoteAboutUsActivity.class));
		}
		// ヘルプ
		else if (key.equals(psHelp.getKey())) {
			startActivity(mApp.getHelpIntent());
		}
		// チュートリアル
		else if (psTutorial != null && key.equals(psTutorial.getKey())) {
			Intent intent = new Intent(getApplicationContext(), TutorialTeamNoteActivity.class);
			// The tutorial receives this class's name under App.EXTRA_FROM.
			intent.putExtra(App.EXTRA_FROM, SettingsActivity.class.getName());
			startActivity(intent);
		}
		// チーム設定
		else if (psTeamSetting != null && key.equals(psTeamSetting.getKey())) {
			startActivity(new Intent(getApplicationContext(), TeamSettingActivity.class));
		}
		// 通知設定
		else if (key.equals(psNoticeSetting.getKey())) {
			startActivity(new Intent(getApplicationContext(), NoticeSettingActivity.class));
		}
		//トーク設定
		else if(psTalkSetting != null && key.equals(psTalkSetting.getKey())) {
            startActivity(new Intent(getApplicationContext(), SettingsTalkActivity.class));
        }
		// 自己紹介
		else if (key.equals(psIntroduction.getKey())) {
			startActivity(Intents.getInputIntroductionActivity(getApplicationContext()));
		}
		else {
			ret = false;
		}
		return ret;
	}

	/**
	 * 画面表示モードを設定します。
	 */
	private void doChangeMode() {
		// Shows the left header button labelled back and hides the right one with its text
		// cleared; INVISIBLE still keeps the right button's space in the header.
		Button btn_left = (Button) mHeaderManager.getBtnLeft();
		Button btn_right = (Button) mHeaderManager.getBtnRight();

		btn_left.setVisibility(View.VISIBLE);
		btn_left.setText(R.string.com_back);
		btn_right.setVisibility(View.INVISIBLE);
		btn_right.setText(null);
	}

	/**
	 * 再表示されるたびに実行されます
	 */
	protected void onResume() {
		// Because init is called here, the layout, header and listeners are set up again on every
		// resume, including the first start right after onCreate.
		super.onResume();

		// 画面初期化
		init();

		doRefresh();
	}

	private void doRefresh() {
	}

	/**
	 * ウインドウへのフォーカス確認時
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		// Locale現在のロケール設定を取得する
		Locale current = Locale.getDefault();
		// Locale.equals compares language, country and variant, so only ja_JP matches; a device
		// set to plain "ja" or to "en_US" enters this branch.
		if (!Locale.JAPAN.equals(current)) {
			PreferenceGroup preferenceCategory_system = (PreferenceGroup) findPreference("category_system");
		}
	}

	/**
	 * GETGpsSearchStatus → コールバック関数生成
	 */
	public BaseApiTaskWithToken.ApiFinishCallback getGpsStatusCallback() {
		// Null or empty results are ignored. optInt gives 0 for a missing http_status, so only an
		// explicit 200 applies the four flags. Each optBoolean gives false for a missing key, so a
		// 200 response without is_auto_check_in turns that mode off. A malformed body is caught
		// and logged, and mApp is left unchanged.
		return new BaseApiTaskWithToken.ApiFinishCallback() {
			@Override
			public void callback(String result) {
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObj = new JSONObject(result);

						if (jsonObj.optInt("http_status") == 200) {
							// 取得実績に成功して、apiのレスポンス値を設定値として設定
							mApp.setAutoCheckInMode(jsonObj.optBoolean("is_auto_check_in"));  				// 自動チェックイン
							mApp.setGpsSearchMode(jsonObj.optBoolean("is_searchable_gps"));   				// GPS位置情報検索可否
							mApp.setMapDisplayMode(jsonObj.optBoolean("is_approval_display")); 				// 地図の表示可否
							mApp.setAdminInvitation(jsonObj.optBoolean("is_approval_invitation"));			// 招待許可可否
							// 非同期タスク完了後、画面更新
							doRefresh();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	/**
	 * DELETEGpsSearchStatus → コールバック関数生成
	 */
	public BaseApiTaskWithToken.ApiFinishCallback getDeleteStatusCallBack() {
		// A null result is skipped, but an empty string reaches JSONObject, throws, and is caught.
		// A missing is_deleted reads as false, so GPS search mode is set to true; only is_deleted
		// true turns it off.
		return new BaseApiTaskWithToken.ApiFinishCallback() {
			@Override
			public void callback(String result) {
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						boolean isDeleted = jsonObj.optBoolean("is_deleted");
						if(isDeleted) {
							SettingsActivity.this.mApp.setGpsSearchMode(false);
						}else{
							SettingsActivity.this.mApp.setGpsSearchMode(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}
	/**
	 * SettingStatus → コールバック関数生成
	 */
	public BaseApiTaskWithToken.ApiFinishCallback getSettingStatusCallBack(final PreferenceItemRightToggle
																			   settingItem) {
		// On an empty result or a parse failure the toggle is left as it is. Any status other than
		// 200, including a missing one read as 0, inverts settingItem's checked state, which
		// returns a toggle flipped before the request to its earlier value. For example, checked
		// true with status 500 becomes false.
		return new BaseApiTaskWithToken.ApiFinishCallback() {
			@Override
			public void callback(String result) {
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObj = new JSONObject(result);

						if (jsonObj.optInt("http_status") != 200) {
							// 実績に失敗
							settingItem.setChecked(!settingItem.getChecked());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}
	/**
	 * ヘッダーマネージャのコールバック設定
	 */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
}
