package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.PreferenceItemRightText;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTask;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAppActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener {

	private HeaderManager mHeaderManager;

	// アプリケーション
	private PreferenceItemRightText psLatestVersion;
	private PreferenceItemRightText psCurrentVersion;
	private PreferenceScreen psAppUsePolicy;
	private PreferenceScreen psAppPrivacyPolicy;
	private PreferenceScreen psAuPassAppPrivacyPolicy;
	private PreferenceScreen psCopyright;

	/**
	 * Kept so that onDestroy can reach the task's progress dialog.
	 */
	private VersionTask mVersionTask;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_app);
		boolean isSimpleMode = mApp.getLargeFontMode();
		if (isSimpleMode) {
			setContentView(R.layout.activity_settings_simple);
		} else {
			setContentView(R.layout.activity_settings);
		}

		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_about_app), this.mHeaderOnClickListener);

		psAppUsePolicy = (PreferenceScreen) findPreference("app_use_policy");
		psAppPrivacyPolicy = (PreferenceScreen) findPreference("app_privacy_policy");
		psAuPassAppPrivacyPolicy = (PreferenceScreen) findPreference("aupass_app_privacy_policy");
		psLatestVersion = (PreferenceItemRightText) findPreference("app_latest_version");
		psCurrentVersion = (PreferenceItemRightText) findPreference("app_current_version");
		psCopyright = (PreferenceScreen) findPreference("copyright_information");

		// カレントバージョン表示
		PackageInfo pInfo = CtxUtil.getPackageInfo(getApplicationContext());
		psCurrentVersion.setText(pInfo.versionName);
		// The latest version row starts out as the installed version and is overwritten only when
		// the server answers with status ok.
		psLatestVersion.setText(pInfo.versionName);
		callApi();

		// The aupass item is removed from the screen and set to null, so its listener is never set
		// and its branch in onPreferenceClick never matches.
		getPreferenceScreen().removePreference(psAuPassAppPrivacyPolicy);
		psAuPassAppPrivacyPolicy = null;

		psAppUsePolicy.setOnPreferenceClickListener(this);
		psAppPrivacyPolicy.setOnPreferenceClickListener(this);
		psCopyright.setOnPreferenceClickListener(this);
		if (psAuPassAppPrivacyPolicy != null) {
			psAuPassAppPrivacyPolicy.setOnPreferenceClickListener(this);
		}

		doChangeMode();

		LinearLayout mLayout = (LinearLayout) this.getViewById(R.id.myMainLayout);
        if ((mApp.getAppMode()).equals("office")) {
            mLayout.setBackgroundResource(R.drawable.bg);
        } else {
            mLayout.setBackgroundColor(this.getResources().getColor(R.color.ActBasicThemeWindowBackground));
        }
	}

	/**
	 * Same as in the top settings screen: copies the window background onto a nested screen's
	 * dialog and always returns false.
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
	 * Returns true when the key matches one of the handled items, and false otherwise.
	 */
	public boolean onPreferenceClick(Preference preference) {
		boolean ret = true;
		String key = preference.getKey();

		// アプリケーション_利用規約
		if (key.equals(psAppUsePolicy.getKey())) {
			startActivity(mApp.getUsePolicyIntent());
		}
		// アプリケーション_プライバシーポリシー
		else if (key.equals(psAppPrivacyPolicy.getKey())) {
			startActivity(mApp.getPrivacyPolicyIntent());
		}
		// アプリケーション_AuPassPrivacyPolicy
		else if (psAuPassAppPrivacyPolicy != null && key.equals(psAuPassAppPrivacyPolicy.getKey())) {
			startActivity(mApp.getAupassAppPrivacyPolicyIntent());
		}
		// アプリケーション_著作権情報 (the copyright page is the one getAupassAppPrivacyPolicyIntent opens)
		else if (psCopyright != null && key.equals(psCopyright.getKey())) {
			startActivity(mApp.getAupassAppPrivacyPolicyIntent());
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Builds the request bundle from this app's package name and the agent value "android", and
	 * keeps the task in mVersionTask.
	 */
	private void callApi() {
		Bundle pBundle = new Bundle();
		PackageInfo pInfo = CtxUtil.getPackageInfo(getApplicationContext());
		pBundle.putString("package", pInfo.packageName);
		pBundle.putString("agent", "android");
		mVersionTask = new VersionTask(getApplicationContext());
		AsyncTaskExecutionHelper.executeParallel(mVersionTask, pBundle);
	}

	@Override
	protected void onDestroy() {
		// mProgressDialog stays null until onPreExecute runs, hence the check; dismissing it here
		// stops the dialog from outliving the activity window it was created on.
		if (mVersionTask != null && mVersionTask.mProgressDialog != null) {
			mVersionTask.mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void doChangeMode() {
		Button btn_left = (Button) mHeaderManager.getBtnLeft();
		Button btn_right = (Button) mHeaderManager.getBtnRight();

		btn_left.setVisibility(View.VISIBLE);
		btn_left.setText(R.string.com_back);
		btn_right.setVisibility(View.INVISIBLE);
		btn_right.setText(null);
	}

	/**
	 * 最新バージョン取得
	 */
	private class VersionTask extends BaseApiTask {
		/**
		 * Created in onPreExecute with the activity as its context, and dismissed in onPostExecute
		 * or in the activity's onDestroy.
		 */
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.mProgressDialog = new ProgressDialog(SettingsAppActivity.this);
			this.mProgressDialog.setTitle(R.string.title_checkLatestVersion);
			this.mProgressDialog.setMessage(SettingsAppActivity.this.getString(R.string.com_inProgress));
			this.mProgressDialog.setCancelable(false);
			this.mProgressDialog.show();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			this.mProgressDialog.dismiss();
			// failureMessage has three states. Null means there was no usable answer and it
			// becomes the server-busy text. An empty string means success and shows nothing. Any
			// other text is shown as a long toast.
			String failureMessage = null;
			// エラー処理
			if (TextUtils.isEmpty(result)) {
				failureMessage = getString(R.string.msg_networkDisconnected);
			} else {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(result);
					// ステータス解釈
					if ("ok".equals(jsonObject.getString("status"))) {
						// 正常時処理
						int vCode = jsonObject.getInt("vcode");
						// getInt and getString throw on a missing key, so a response without vcode
						// ends in the catch with failureMessage still null, and the server-busy
						// toast is shown.
						String vName = jsonObject.getString("vname");

						// 最新バージョン反映
						SettingsAppActivity.this.psLatestVersion.setText(vName);
						// anyoneアカウントからグループチャット招待可否
						SettingsAppActivity.this.mApp.mAnyoneChatCall = jsonObject.getBoolean("anyone_chat_call");
						// This is set only after getBoolean succeeds. If anyone_chat_call is
						// missing, the latest version text has already been updated, but the
						// server-busy toast still shows.
						failureMessage = "";
					} else {
						// 詳細を取得
						String detail = jsonObject.getString("detail");

						// getString throws when detail is missing; either way a status other than
						// ok leaves failureMessage null.
						if (detail != null) {
							String[] eids = TextUtils.split(detail, "/");

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// For example, status "ng" or unparsable JSON arrives here with null and shows server
			// busy, while an empty result already carries the network-disconnected text.
			if (failureMessage == null) {
				failureMessage = getString(R.string.msg_serverBusy);
			}

			if (!TextUtils.isEmpty(failureMessage)) {
				Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_LONG).show();
				return;
			}
		}

		/**
		 * Binds the task to the version endpoint, with the application context passed from
		 * callApi.
		 */
		public VersionTask(Context context) {
			super("https://api.example/api/001/version2.php", context);
		}

	}

	/**
	 * ヘッダーマネージャのコールバック設定
	 */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
}
