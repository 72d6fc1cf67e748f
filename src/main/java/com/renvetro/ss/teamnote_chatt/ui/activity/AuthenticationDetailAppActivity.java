/*
 * Shows one linked app's details, which the list screen passes in as Intent extras, and lets the
 * user release the link. The button wired in createButtonClickListener disables itself and asks
 * for confirmation. On Yes, requestAppList starts RequestReleaseAppTask. A successful reply sets
 * the result to RELEASE_APP with the released app ID and finishes, which makes the list screen
 * drop the row it opened. The failure paths enable the button again.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ViewCooperationAppDetail;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.AuthenticationAppInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationDetailAppActivity extends BaseNonboundActivity {

	/** ログタグ */
	private static final String TAG = AuthenticationDetailAppActivity.class.getSimpleName();

	// key String
	public static final String APP_ID       = "app_id";
	/**
	 * These keys are shared with the list screen, which writes the extras under the same names.
	 */
	public static final String APP_NAME     = "app_name";
	public static final String APP_IMAGE_URL   = "app_image_url";
	public static final String APP_USED_INFO   = "used_info";
	public static final String APP_COOP_DATE   = "coop_date";

	/**
	 * ビュー関連
	 */
	// ヘッダ系
	private HeaderManager mHeaderManager;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

	/** モード（通常モード） */
	private static final int MODE_VIEW = 0;
	private int mMode = MODE_VIEW;

	/** プログレスバー */
	private ProgressBar myProgressBar;
	private ViewCooperationAppDetail myDetail;

	/**
	 * Rebuilt from the extras in doInitialize; its app_id is the value sent in the release
	 * request.
	 */
	AuthenticationAppInfo myInfo;

	/** 連携解除タスク */
	RequestReleaseAppTask mPostReleaseAppTask;

	/**
	 * Intentから連携アプリ情報を取得して表示します
	 */
	@Override
	protected void doInitialize() {
		// Intentを確認
		Intent intent = getIntent();

		// myDetail is used right after this, so doCreate must already have assigned it before
		// doInitialize runs.
		myInfo = new AuthenticationAppInfo();

		myInfo.app_id        = intent.getStringExtra(AuthenticationDetailAppActivity.APP_ID);
		myInfo.app_name      = intent.getStringExtra(AuthenticationDetailAppActivity.APP_NAME);
		myInfo.app_image_url = intent.getStringExtra(AuthenticationDetailAppActivity.APP_IMAGE_URL);
		myInfo.used_info     = intent.getStringArrayListExtra(AuthenticationDetailAppActivity.APP_USED_INFO);
		myInfo.coop_date     = intent.getStringExtra(AuthenticationDetailAppActivity.APP_COOP_DATE);

		// 情報をセット
		myDetail.setData(myInfo, this, createButtonClickListener());

	}

	@Override
	protected void doCreate() {
		boolean largeFont = mApp.getLargeFontMode();
		// The large-font layout is chosen here, and the matching text sizes below are applied only
		// in that case.
		setContentView(!largeFont ? R.layout.activity_authentication_detail
				: R.layout.activity_authentication_detail_simple);

		// 見た目に関わるものの設定
		{
			// ヘッダの設定
			mHeaderManager = new HeaderManager(this, null, getString(R.string.title_authenticationChoice), mHeaderOnClickListener);
			myProgressBar = (ProgressBar)getViewById(R.id.myProgressBar);
			myDetail = (ViewCooperationAppDetail)getViewById(R.id.myAppDetail);

			// セクション見出しを設定します
			TextView sectionView = (TextView)getViewById(R.id.section);
			sectionView.setText(R.string.com_cooperationApp);
			if (largeFont) {
				mHeaderManager.getTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0F);
				sectionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
				// The detail view applies its own large-font sizes.
				myDetail.setLargeFont();
			}
		}
	}

	@Override
	protected void doStartup() {
		// ボタンを変更する
		doChangeMode();
		// リフレッシュ
		doRefresh();
	}

	@Override
	protected void doFinalize() {
		// NOP
	}


	/**
	 * モードを変更します
	 */
	@SuppressWarnings("unused")
	private void doChangeMode(int mode) {
		mMode = mode;
		doChangeMode();
	}

	@SuppressWarnings("deprecation")
	private void doChangeMode() {
		Button leftButton = (Button)mHeaderManager.getBtnLeft();
		Button rightButton = (Button)mHeaderManager.getBtnRight();

		switch(mMode) {
			case MODE_VIEW:
				{
					// モードを戻す
					leftButton.setVisibility(View.VISIBLE);
					leftButton.setText(R.string.com_back);
					leftButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// そのまま戻る
							onBackPressed();
						}
					});
					rightButton.setVisibility(View.INVISIBLE);
					rightButton.setText(null);
				}
				break;
		}
	}

	private View.OnClickListener createButtonClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button stays disabled until a reply, a network failure or a No answer, which
				// blocks repeated release requests.
				myDetail.setButtonClickable(false);
				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestAppList();
					}
				};
				DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						myDetail.setButtonClickable(true);
					}
				};
				Dialog dlg = AuthenticationChoiceAppActivity.createDialogNoTitle(AuthenticationDetailAppActivity.this, R.string.msg_releaseCooperation, yesListener, noListener);
				// Non-cancelable, so the dialog can close only through Yes or No, and each of them
				// restores or advances the button state.
				dlg.setCancelable(false);
				dlg.show();
			}
		};
	}
	/**
	 * 連携を解除要求します
	 */
	private void requestAppList() {
		Context context = getApplicationContext();
		// When offline, the button is enabled again and the closing dialog's OK leaves this
		// screen.
		if (mApp.isNetworkAvailable() == false) {
			myDetail.setButtonClickable(true);
			AuthenticationChoiceAppActivity.createCloseDialog(this, R.string.msg_networkDisconnected).show();
			return;
		}

		// 問題ないので、通信処理を開始させる
		{
			showProgressBar(true);

			Bundle bundle = new Bundle();
			bundle.putAll(CtxUtil.getCommonApiParam(context));
			if(mApp.hasUserAccount()) {
				bundle.putString("username", mApp.getUsername());
				bundle.putString("password", mApp.getPassword());
			}
			// The server identifies the link to release by this app ID.
			bundle.putString("app", myInfo.app_id);
			mPostReleaseAppTask = new RequestReleaseAppTask("https://service.example/api/001/release.php", context);
			AsyncTaskExecutionHelper.executeParallel(mPostReleaseAppTask, new Bundle[]{bundle});
		}
	}

	/***************************************************************************
	 * プログレスバー制御メソッド
	 */
	/**
	 * プログレスバーを表示します
	 * @param bool true:表示 false:非表示
	 */
	public void showProgressBar(boolean bool) {
		myProgressBar.setVisibility(bool ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 表示される要素に対してリフレッシュを行ない、最新の状態にします
	 */
	private void doRefresh() {
	}

	/***************************************************************************
	 * inner class
	 */
	private class RequestReleaseAppTask extends AuthenticationChoiceAppActivity.CallApiTask {

		public RequestReleaseAppTask(String url, Context ctx) {
			super(url, ctx);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result is treated as lost connectivity: the button is enabled again and the
			// closing dialog's OK leaves the screen.
			if(result == null) {
				myDetail.setButtonClickable(true);
				showProgressBar(false);
				AuthenticationChoiceAppActivity.createCloseDialog(AuthenticationDetailAppActivity.this, R.string.msg_networkDisconnected).show();
				return;
			}
			try {
				int code = result.getInt("code");

				// Only code 200 with status ok counts as a release; the server's content.app_id
				// becomes the result extra.
				if (code == 200 && result.getString("status").equals("ok")) {
					Success(result.getJSONObject("content").getString("app_id"));
				} else {
					String title = result.getJSONObject("content").getString("cause");
					String message = result.getJSONObject("content").getString("message");

					AlertDialog.Builder builder = new AlertDialog.Builder(AuthenticationDetailAppActivity.this);
					builder.setTitle(title)
							.setMessage(message)
							.setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											// Error does nothing here, so OK only dismisses the
											// server's dialog and the user stays on this screen.
											Error(CALLBACK_CAUSE_SERVER_ERROR);
										}
									});
					builder.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				AuthenticationChoiceAppActivity.createCloseDialog(AuthenticationDetailAppActivity.this, R.string.msg_serverBusy).show();
			} finally {
				// Also runs after Success, once finish has been requested, so the button and
				// progress bar are reset on every path.
				myDetail.setButtonClickable(true);
				showProgressBar(false);
			}

		}

		@Override
		public void Success(String array) {
			Intent intent = new Intent(AuthenticationDetailAppActivity.this, AuthenticationChoiceAppActivity.class);
			intent.putExtra(AuthenticationDetailAppActivity.APP_ID, array);
			// RELEASE_APP tells onActivityResult on the list screen to remove the row stored in
			// its cacheIndex.
			setResult(AuthenticationChoiceAppActivity.RELEASE_APP, intent);
			finish();
		}

		@Override
		public void Error(String cause) {
			// NOP
		}
	}
}
