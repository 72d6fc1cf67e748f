/*
 * Drives the app's launch screen: a splash image is shown with the register, login and info links
 * hidden, and after 3000 ms the Google Play services check runs and the app either moves on or
 * shows those links. onNewIntent records what an external start asks for (auth flag, target tab, a
 * VIEW URI for procParams), and doFinal uses the first two to choose between the auth screen, the
 * main screen or the buttons. mSplashed decides whether doEnterSplash shows the splash or goes
 * straight to doFinal, and two local broadcast receivers set the license and passcode flags so the
 * splash is entered once both are set. doCreate also diffs the LP list around install-referrer
 * processing to find entries that were newly added.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaMessage;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaUser;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.task.FindFriendTask;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

import java.util.ArrayList;

import library.passcode.AbstractAppLock;
import library.passcode.AppLockManager;

import org.json.JSONException;
import org.json.JSONObject;

/** スタートアクティビティー クラス */
public class StartActivity extends BaseBoundActivity implements View.OnClickListener {

	/**
	 * Tag for the Logger.dbg calls, including the one in each receiver.
	 */
	private static final String TAG = StartActivity.class.getSimpleName();

	/** ユーザ認証画面からの戻りに使用するコード */
	private static final int REQUEST_CODE_AUTH = 0;

	/** スプラッシュ表示済みかどうか */
	private boolean mSplashed = false;
	/** 外部アプリからの起動で認証をするかどうか */
	private boolean mExtraAuth = false;
	/** 外部アプリからの起動で表示先タブ */
	private String mExtraTab = "";

	/** 内部処理用 */
	private Handler mHandler = new Handler();

	/** スプラッシュ画像とボタン */
	private ImageView mIvSplash;
	private ImageView myBegin;
	private TextView myLogin;
	private TextView mPossibleInTeamnote;

	/** スタンプキャッシュマネージャ */
	private StampManager mStampManager;

	private AbstractAppLock mAppLock;

	/**
	 * Set by the license receiver; together with mPassCodeLockChecked it decides when a receiver
	 * calls doEnterSplash.
	 */
	private boolean mALMLLicenseChecked;

	/**
	 * Already true after onCreate when there is no password lock; otherwise it waits for the
	 * passcode broadcast.
	 */
	private boolean mPassCodeLockChecked;

	/**
	 * Request code for the Play services error dialog; a RESULT_OK reply makes onActivityResult
	 * run doFinal again, which repeats the check.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStampManager = new StampManager(mApp);
		// When a launcher MAIN intent reaches an activity that is not the task root, it is
		// finished. The rest of onCreate still runs afterward.
		if (!super.isTaskRoot()) {
			// ランチャからの起動でタスクのルートでなければ終了する.
			Intent intent = getIntent();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction())) {
				finish();
			}
		}
		mApp.setCheckedLockout(0);

		mAppLock = AppLockManager.getsInstance().getCurrentAppLock();
		// With no password lock there is nothing to wait for, so the passcode condition counts as
		// met right away.
		if (!mAppLock.isPasswordLocked()) {
			mPassCodeLockChecked = true;
		}

		App.start_flg = 1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doCreate() {
		ThemeUtil.initialize();

		// 画面をONにする.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// スクリーンのKEEPON設定を行う.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// レイアウトを作成する.
		setContentView(R.layout.activity_start);
		// The views must be looked up before the onNewIntent call below, because that call may set
		// mIvSplash's image.
		mIvSplash = (ImageView) getViewById(R.id.mySplash);
		// ボタン
		myBegin = (ImageView) getViewById(R.id.myBegin);
		myLogin = (TextView) getViewById(R.id.myLogin);
		mPossibleInTeamnote = (TextView) getViewById(R.id.possibleInTeamnote);

		// The span covers 0..length, so the whole label is underlined; the same is done for the
		// login label next.
		SpannableString spanString = new SpannableString(mPossibleInTeamnote.getText().toString());
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		mPossibleInTeamnote.setText(spanString);
		spanString = new SpannableString(myLogin.getText().toString());
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		myLogin.setText(spanString);

		myBegin.setOnClickListener(this);
		myLogin.setOnClickListener(this);
		mPossibleInTeamnote.setOnClickListener(this);
		// what another app (or BeginActivity's restart) asks of a start that creates this screen
		onNewIntent(getIntent());

		// LPトラッキング用コード
		ArrayList<String> lp_list = mApp.getLpList();
		// The "test" entry is dropped and saved before the snapshot below is taken.
		lp_list.remove("test");
		mApp.setLpList(lp_list);

		// This snapshot is taken before referrer processing, so the loop further down can pick out
		// entries that procParams added.
		ArrayList<String> lpListBefore = mApp.getLpList();
		// キャンペーントラッキング用コード
		if (mApp.getInstallRefDone() == false) {
			String ret = mApp.getInstallReferrer();
			if (!TextUtils.isEmpty(ret)) {
				// The decoded referrer becomes the query string of a custom-scheme URI, so
				// procParams reads it the same way it reads a VIEW intent's URI.
				String url = "fivetalk://app/referrer/?" + Uri.decode(ret);
				Uri referrerUri = Uri.parse(url);
				mApp.procParams(referrerUri);
				mApp.setInstallRefDone(true);
			}
		}

		// Set difference against the snapshot: for example, before [a] and after [a, b] gives [b].
		ArrayList<String> lpNewList = new ArrayList<String>();
		for (String s : mApp.getLpList()) {
			if (!lpListBefore.contains(s)) {
				lpNewList.add(s);
			}
		}
		// setNewLpList is called only when something was added; an empty difference leaves the
		// stored value untouched.
		if (lpNewList.size() > 0) {
			mApp.setNewLpList(lpNewList);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// 各種メッセージの表示
			boolean isAccountDeleted = intent.getBooleanExtra(App.EXTRA_ACCOUNT_DELETED, false);
			boolean isDataCleared = intent.getBooleanExtra(App.EXTRA_DATACLEAR, false);
			String msg = "";
			// If both extras are set, only the account-deleted toast appears because of the
			// else-if.
			if (isAccountDeleted) {
				msg = getString(R.string.msg_account_management_account_deleted);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
			else if (isDataCleared) {
				msg = getString(R.string.msg_account_management_data_deleted);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		}

		// The initial popup is enabled only when no user account exists.
		if (mApp.hasUserAccount()) {
			mApp.setShowInitialPopup(false);
		} else {
			mApp.setShowInitialPopup(true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// 外部アプリからの起動で認証をするかどうか
			if (intent.hasExtra(App.EXTRA_AUTH)) {
				mExtraAuth = intent.getBooleanExtra(App.EXTRA_AUTH, mExtraAuth);
				mIvSplash.setImageResource(mExtraAuth ? R.drawable.img_splash : R.drawable.img_background_splash);
			}
			// 外部アプリからの起動で表示先タブ
			if (intent.hasExtra(App.EXTRA_TAB)) {
				mExtraTab = intent.getStringExtra(App.EXTRA_TAB);
			}
			// 他アプリからのスキーム呼び出し
			String action = intent.getAction();
			// Only ACTION_VIEW intents that carry data are passed to procParams.
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = intent.getData();
				if (uri != null) {
					mApp.procParams(uri);
				}
			}
		}
	}

	@Override
	protected void doStartup() {
		doEnterSplash();
	}

	@Override
	protected void doFinalize() {
	}

	private void doEnterSplash() {
		// Logs the current method's name, taken from a fresh stack trace.
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
		// The first entry shows the splash and then doFinal runs after the delay. Later entries
		// call doFinal at once, until onBackPressed clears the flag.
		if (!mSplashed) {
			mSplashed = true;
			// ******************************
			// スプラッシュ表示
			// ******************************
			doSplash();
		} else {
			doFinal();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The top of the splash view's on-screen rectangle is stored as the status bar height.
			Rect rect = new Rect();
			getViewById(R.id.mySplash).getGlobalVisibleRect(rect);
			mApp.setStatusBarHeight(rect.top);

			// ナビゲーションバーの高さを取得する.
			int navigationBarHeight = 0;
			// Looks up the platform's navigation_bar_height dimension; if it is missing the id is
			// 0 and the height stays 0.
			int resId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			if (resId > 0) {
				navigationBarHeight = getResources().getDimensionPixelSize(resId);
			}
			mApp.setNavigationBarHeight(navigationBarHeight);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful auth, the begin button is disabled, the four GPS settings are sent,
		// and the main screen opens on the extra tab or on "messages".
		if (requestCode == REQUEST_CODE_AUTH && resultCode == RESULT_OK) {
			myBegin.setEnabled(false);

			// GPS状態を設定する。
			Bundle extraData = new Bundle();
			// These four values are sent to the server. The callback stores whatever the server
			// returns for the same keys.
			extraData.putBoolean("is_auto_check_in", false);
			extraData.putBoolean("is_searchable_gps", true);
			extraData.putBoolean("is_approval_display", true);
			extraData.putBoolean("is_approval_invitation", true);
			FindFriendTask.taskPutGpsStatus(mApp, extraData, getGpsStatusCallBack());
			doStartMain(false);
		} else if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST && resultCode == RESULT_OK) {
			doFinal();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// A start made for authentication ignores back entirely; otherwise the task is sent to the
		// background and the next entry shows the splash again.
		if (!mExtraAuth) {
			// 次回表示時にスプラッシュを再表示させる。
			mSplashed = false;
			// バックグランド状態に移行させる。
			moveTaskToBack(true);
		}
	}

	@Override
	public void onClick(View view) {
		// Both register and login first wipe all default shared preferences before starting their
		// screen.
		switch (view.getId()) {
		case R.id.myBegin:
			// 新規登録処理へ紐付ける
			doClearInfo();
			doStartRegister();
			break;
		case R.id.myLogin:
			// ログイン処理へ紐付ける
			doClearInfo();
			doStartLogin();
			break;
		case R.id.possibleInTeamnote:
			// Opens the URI stored in the link string resource with whatever app handles
			// ACTION_VIEW.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_possible_in_teamnote)));
			startActivity(intent);
			break;
		}
	}

	private void doSplash() {
		// スプラッシュ背景画像に切り替え
		mIvSplash.setImageResource(R.drawable.img_background_splash);
		// スプラッシュ表示中は各種ボタンを非表示にしておく
		myBegin.setVisibility(View.INVISIBLE);
		myLogin.setVisibility(View.INVISIBLE);
		mPossibleInTeamnote.setVisibility(View.INVISIBLE);
		// The delayed run posts to this thread's looper, so the buttons stay hidden for the whole
		// 3000 ms before doFinal decides what to show.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doFinal();
			}
		}, 3000);
	}

	// フレンドプラザの自分のIDが未設定の場合、残っているデータを削除する.
	private void cleanupFriendData() {
		// A non-zero own id means the stored friend data is kept.
		if (mApp.getFriendPlazaMyId() != 0) {
			return;
		}
		SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
		// Both table deletions share one transaction, which is committed only if both return true;
		// otherwise endTransaction rolls them back.
		db.beginTransaction();
		try {
			boolean ret = DbFriendplazaUser.deleteAll(db);
			if (ret) {
				ret = DbFriendplazaMessage.deleteAll(db);
				if (ret) {
					db.setTransactionSuccessful();
				}
			}
		} finally {
			db.endTransaction();
		}
	}

	private void doFinal() {
		// When Play services is unavailable, the user sees either a resolvable-error dialog or a
		// toast, and routing stops until doFinal runs again.
		boolean result = isGooglePlayServicesAvailable(StartActivity.this);
		if (!result) {
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			int status = googleAPI.isGooglePlayServicesAvailable(StartActivity.this);
			if (status != ConnectionResult.SUCCESS) {
				if (googleAPI.isUserResolvableError(status)) {
					googleAPI.getErrorDialog(StartActivity.this, status, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} else {
					Toast.makeText(StartActivity.this, googleAPI.getErrorString(status), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(StartActivity.this, googleAPI.getErrorString(status), Toast.LENGTH_LONG).show();
			}
			return;
		}
		// ユーザが登録済みで自動認証の場合はメイン画面または認証処理へ進む
		if (mApp.hasUserAccount() && mApp.isAutoAuth()) {
			if (mExtraAuth) {
				// ユーザー認証処理を開始させる
				doStartAuth();
			} else {
				doStartMain(false);
			}
		} else {
			// 登録・ログインボタンを表示する
			mIvSplash.setImageResource(R.drawable.img_splash);
			myBegin.setVisibility(View.VISIBLE);
			myLogin.setVisibility(View.VISIBLE);
			mPossibleInTeamnote.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * ユーザ登録処理を開始する
	 */
	private void doStartRegister() {
		Intent intent = new Intent(this.getApplicationContext(), BeginActivity.class);
		startActivity(intent);
	}

	/**
	 * ユーザ登録処理を開始する(旧)
	 */
	private void doStartBegin() {
		Intent intent = Intents.getBeginActivity(getApplicationContext());
		startActivity(intent);
	}

	/**
	 * ログイン処理を開始する
	 */
	private void doStartLogin() {
		Intent intent = Intents.getLoginActivity(getApplicationContext());
		startActivity(intent);
	}

	/**
	 * ユーザ認証処理を開始する
	 */
	private void doStartAuth() {
		Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
		startActivityForResult(intent, REQUEST_CODE_AUTH);
	}

	/**
	 * メイン画面への遷移処理を開始する
	 * 
	 * @param isContactsGroup
	 *            true:連絡先グループタブ表示 false:トークリストタブ表示
	 */
	private void doStartMain(boolean isContactsGroup) {
		// A non-empty tab from the extra always wins. For example, an empty extra with false gives
		// "messages".
		String tab = mExtraTab;
		if (TextUtils.isEmpty(tab)) {
			tab = isContactsGroup ? "contacts_group" : "messages";
		}
		Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
		intent.putExtra(App.EXTRA_TAB, tab);
		intent.putExtra(App.EXTRA_FIRST, true);
		startActivity(intent);
		// This screen finishes, so back from the main screen does not return here.
		finish();
	}

	/**
	 * GPS状態設定の完了コールバック
	 */
	private BaseApiTaskWithToken.ApiFinishCallback getGpsStatusCallBack() {
		return new BaseApiTaskWithToken.ApiFinishCallback() {
			@Override
			public void callback(final String result) {
				// Empty or unparsable responses are ignored. On http_status 200 the four modes are
				// stored, and optBoolean yields false for any key that is missing. Code 4041 is
				// only logged.
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						final int code = json.optInt("code");
						int http_status = json.optInt("http_status");
						if (http_status == 200) {
							mApp.setAutoCheckInMode(json.optBoolean("is_auto_check_in"));
							mApp.setGpsSearchMode(json.optBoolean("is_searchable_gps"));
							mApp.setMapDisplayMode(json.optBoolean("is_approval_display"));
							mApp.setAdminInvitation(json.optBoolean("is_approval_invitation"));
						} else {
							if (code == 4041) {
								Log.d("error", "errorMessage" + result);
							}
						}
					} catch (JSONException e) {
						// JSONの解析エラーを無視する.
					}
				}
			}
		};
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS.
	 */
	public boolean isGooglePlayServicesAvailable(Activity activity) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
		if (status != ConnectionResult.SUCCESS) {
			return false;
		}
		return true;
	}

	private void doClearInfo() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		// Removes every key in the default preferences; apply writes them asynchronously.
		editor.clear();
		editor.apply();
	}

	BroadcastReceiver mAuSmartpassLicenceCheckedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A true result sets the license flag and enters the splash if the passcode check is
			// already done, while false clears the flag. Either way the receiver unregisters
			// itself, so only the first matching broadcast is handled.
			if (App.ACTION_AUSMARTPASS_LICENSE_CHECKED.equals(intent.getAction())) {
				if (intent.getBooleanExtra(App.EXTRA_AUSMARTPASS_LICENSE_CHECK_RESULT, false)) {
					Logger.dbg(TAG, "onReceive license check broadcast license is true");
					mALMLLicenseChecked = true;
					if (mPassCodeLockChecked) {
						doEnterSplash();
					}
				} else {
					Logger.dbg(TAG, "onReceive license check broadcast license is false");
					mALMLLicenseChecked = false;
				}
				LocalBroadcastManager
						.getInstance(StartActivity.this.getApplicationContext())
						.unregisterReceiver(mAuSmartpassLicenceCheckedReceiver);
			}
		}
	};

	BroadcastReceiver mPassCodeLockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Marks the passcode check as done and enters the splash if the license check has
			// already succeeded.
			if (App.ACTION_PASSCODE_LOCK_CHECKED.equals(intent.getAction())) {
				Logger.dbg(TAG, "onReceive passcode lock check broadcast license is true");
				mPassCodeLockChecked = true;
				if (mALMLLicenseChecked) {
					doEnterSplash();
				}
				LocalBroadcastManager
						.getInstance(StartActivity.this.getApplicationContext())
						.unregisterReceiver(mAuSmartpassLicenceCheckedReceiver);
			}
		}
	};
}
