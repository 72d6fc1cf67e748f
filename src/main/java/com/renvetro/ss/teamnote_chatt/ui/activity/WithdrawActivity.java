/*
 * Confirms and performs account withdrawal. The withdraw button is disabled in doCreate and
 * enabled in doStartup. A tap checks network availability and the core service connection, shows a
 * non-cancelable progress dialog and calls AccountManager.executeWithdraw with a callback. On
 * success the callback sets theme id 2, broadcasts the theme change locally, moves to
 * StartActivity and broadcasts license-check success. On failure it toasts the returned message,
 * and Cancel simply finishes.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.AccountManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

/**
 * 退会画面
 *
 */
public class WithdrawActivity extends BaseBoundActivity implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

	private AccountManager mAccountManager;
	
	/** ヘッダ管理 */
	private HeaderManager mHeaderManager;
	
	/**ヘッダ操作のイベントリスナ */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
	
	/** ボタン:退会 */
	private Button myWithdraw;
	/** ボタン：キャンセル */
	private Button myCancel;
	
	/** プログレスダイアログ */
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doCreate() {
		
		setContentView(R.layout.activity_withdraw);
		
		// ヘッダ管理の初期化
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_withdraw), mHeaderOnClickListener);
		mAccountManager = new AccountManager(getApplicationContext());
		// ビューの参照の取得
		myWithdraw = (Button) getViewById(R.id.myWithdraw);
		// Taps on this button do nothing until doStartup enables it.
		myWithdraw.setEnabled(false);
		myCancel = (Button) getViewById(R.id.myCancel);
		
		// リスナを設定
		myWithdraw.setOnClickListener(this);
		myCancel.setOnClickListener(this);
		
		// モード設定
		doChangeMode();
	}

	@Override
	protected void doStartup() {
		myWithdraw.setEnabled(true);
	}

	@Override
	protected void doFinalize() {
	}

	/**
	 * クリック時の処理
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		/*
		 * 退会ボタン
		 */
		case R.id.myWithdraw:
			
			// ネットワーク接続有無の判定、無ければ処理しない
			if(!mApp.isNetworkAvailable()) {
				Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
				break;
			}
			// The device network and the core service connection must both be up; either failure
			// shows a toast and stops before any request is sent.
			boolean connected = CoreService.isCommunicable(getCoreService());

			if (!connected) {
				// mqtt未接続検出
				Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
				break;
			}

			// プログレス表示
			showProgressBar();
			// The callback hides the dialog as its first step on both outcomes.
			mAccountManager.executeWithdraw(getCoreService(), new AccountManager.CallBack() {

				/**
				 * 処理終了時のコールバック
				 */
				@Override
				public void onFinishExecute(boolean result, String message) {

					hideProgressBar();

					if (result) {

						// テーマを戻して変更を通知する
						mApp.setThemeId(2);
						LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(App.ACTION_THEME_CHANGED));

						// 開始画面へ遷移
						doRestart();

						// ライセンスチェック成功を通知する
						mApp.broadcastLicenseCheckSuccess();
					} else {
						//サーバーエラーの表示
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
				}
			});

			break;
			
			
		/*
		 * キャンセルボタン
		 */
		case R.id.myCancel:
			
			doBack();
			
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * ヘッダーの表示を切替る
	 */
	private void doChangeMode(){
		
		Button myBtnLeft = (Button) mHeaderManager.getBtnLeft();
		Button myBtnRight = (Button) mHeaderManager.getBtnRight();
		
		// 左側ボタン部の制御
		myBtnLeft.setVisibility(View.VISIBLE);
		myBtnLeft.setText(R.string.com_back);
		
		// 右側ボタン部の制御
		myBtnRight.setVisibility(View.INVISIBLE);
		myBtnRight.setText(null);
	}
	
	/**
	 * プログレスバー表示
	 */
	private void showProgressBar() {
		// The null check keeps repeated taps from stacking dialogs. hideProgressBar dismisses and
		// nulls the field, so it expects this method to have run first.
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(WithdrawActivity.this);
			mProgressDialog.setTitle(R.string.title_withdraw);
			mProgressDialog.setMessage(getString(R.string.com_inProgress));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}
	
	/**
	 * プログレスバー非表示
	 */
	private void hideProgressBar() {
		// Nulling the field lets the next showProgressBar create a fresh dialog.
		mProgressDialog.dismiss();
		mProgressDialog = null;
	}
	
	/**
	 * 退会成功時の遷移処理
	 */
	private void doRestart(){
		Intent intent = new Intent(getApplicationContext(), StartActivity.class);
		// If StartActivity is already in the task, CLEAR_TOP removes the activities above it, this
		// one included; this activity does not finish itself.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * キャンセル時の動作定義
	 */
	private void doBack(){
		finish();
	}
}
