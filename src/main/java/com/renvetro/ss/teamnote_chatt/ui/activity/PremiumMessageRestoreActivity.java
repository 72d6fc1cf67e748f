/*
 * Restores a premium user's backed-up messages from the server, one file at a time. On
 * initialization it registers a local progress receiver and runs a premium check. Only a
 * successful check unlocks the restore controls; a non-premium result shows the charge prompt, and
 * network or server errors close the screen. Pressing restore asks for confirmation, fetches the
 * file list as JSON, then downloads each file with a token-authenticated background task. Progress
 * arrives by local broadcast, and the receiver advances mCurrent and starts the next download, so
 * the file list, the counters and the progress bar are shared state driven by that loop.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.task.PremiumMessageRestoreTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumMessageInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;

public class PremiumMessageRestoreActivity extends BaseBoundActivity implements View.OnClickListener {
	private static final String TAG = PremiumMessageRestoreActivity.class.getSimpleName();
	
	/**
	 * Its enabled state doubles as the lock flag: isLock() reads it, and lock() sets it along with
	 * the back button and the premium link.
	 */
	private Button myRestore;
	private ProgressBar myProgressBar;
	private ProgressBar myDownloadProgress;
	private TextView myDownloadProgressTxt;
	private TextView myAboutPremium;
	
	private HeaderManager mHeaderManager;

	private PremiumHelper mPremiumHelper;
	
    /**
     * File list from the last fileinfo call. message_list is read by index mCurrent, and
     * message_count is the loop bound the progress receiver checks.
     */
    private PremiumMessageInfo mPremiumMessageInfo;
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener =
        new HeaderManager.BackOnlyHeaderOnClickListener(this);
    
    /**
     * Index of the file being downloaded, which also equals the number of files finished. The bar
     * gives each file 100 units, so mTotal files need a maximum of mTotal*100.
     */
    private int mCurrent = 0;
    private int mTotal;
	/**
	 * Kept so onDestroy can cancel the download still in flight.
	 */
	private PremiumMessageRestoreTask mPremiumMessageRestoreTask;
    
    /**
	 * Activity初期化
	 * 
	 */
	protected void doCreate() {
		// Both layouts are expected to supply every id looked up below, because getViewById
		// results are cast directly.
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_message_restore_premium_simple);
		} else {
			setContentView(R.layout.activity_message_restore_premium);
		}
		
		mHeaderManager = new HeaderManager(this, null, this.getString(R.string.title_premium_data_restore), this.mHeaderOnClickListener);
		Button myBtnLeft = (Button) mHeaderManager.getBtnLeft();
		myBtnLeft.setText(R.string.com_back);
		myBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				// 当画面終了
			}
			
		});
		// lock(true) later hides this button, so the user cannot leave the screen while a restore
		// runs.
		myBtnLeft.setVisibility(View.VISIBLE);
		
		myRestore			 = (Button) getViewById(R.id.tv_restore);
		myProgressBar		 = (ProgressBar) getViewById(R.id.myProgressBar);
		myDownloadProgress	 = (ProgressBar) getViewById(R.id.myDownloadProgress);
		myDownloadProgressTxt = (TextView) getViewById(R.id.myDownloadProgressTxt);

		myRestore.setOnClickListener(this);

		//チェック処理クラスの生成
		mPremiumHelper = new PremiumHelper(this, myProgressBar);

		myAboutPremium = (TextView) getViewById(R.id.myAboutPremium);
		myAboutPremium.setOnClickListener(this);
	}
	
	
	/**
	 * Activity初期化
	 * 
	 */
	protected void doInitialize() {

		// Registered on the application context's LocalBroadcastManager. doFinalize unregisters
		// from that same instance.
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.ACTION_PREMIUM_MESSAGE_RESTORE_PROGRESS);
		LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mRestoreProgressReceiver, filter);

		// 課金許諾チェック開始
		mPremiumHelper.executePremiumCheck(true, new PremiumHelper.PremiumStateCallBack() {
			@Override
			public void onFinishExecute(
					PremiumHelper.PREMIUM_CALLBACK_STATUS status,
					PremiumStatusInfo premiumStatusInfo) {

				//===================================================
				// 非同期でエラーを受けても画面遷移済みの場合はreturn
				//===================================================
				if (isFinishing()) {
					return;
				}

				if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.NETWORK_ERROR) {
					finish();					// 当画面終了
				} else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SERVER_ERROR) {
					finish();					// 当画面終了
				} else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.NOT_PREMIUM) {
					mPremiumHelper.showConfirmPremiumCharge();				// 課金確認ダイアログを表示
				} else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS) {
					// Only SUCCESS releases the lock. Any other status leaves the restore controls
					// as they were.
					lock(false);
				}
			}
		});
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(this.mPremiumMessageRestoreTask != null) {
    		// Passing true allows the running download to be interrupted rather than left to
    		// finish.
    		this.mPremiumMessageRestoreTask.cancel(true);
    	}
    }
	
	/**
	 * Activity終了
	 * 
	 */
	protected void doFinalize() {
		LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(this.mRestoreProgressReceiver);
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) {
        switch(view.getId()) {
        case R.id.myAboutPremium:				// プレミアムサービス説明画面へ
        	Intent intent = new Intent(mApp, AboutPremiumServiceActivity.class);
        	startActivity(intent);
        	break;
        	
        case R.id.tv_restore:		// [復元] ボタン

			//==============================================================
			// ネットワーク接続チェック
			//==============================================================
			if ( !mApp.isNetworkAvailable() ) {
				Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
				break;
			}
        	
        	// Skipping the call while locked keeps repeated taps from starting a second restore.
        	if (!isLock()) {
        		lock(true);
        		doRestore();
        	}
            break;
            
		default:
			break;
        }
	}

	@Override
	protected void doStartup() {
	}

	
	private void doRestore() {
		// Logs the current method's name, taken from a fresh stack trace.
		Logger.dbg(TAG,"#" + new Throwable().getStackTrace()[0].getMethodName());

		// 開始しますか？
		showConfirmDialog(
				getString(R.string.msg_data_restore_start_restore),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						lock(false);
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						executeRestore();
					}
		});


	}
	
	private void executeRestore() {
		Bundle params = new Bundle();
		// GET with no parameters. The callback receives the raw JSON body, or an empty string,
		// which is treated as a server error.
		ApiRequester.executeParallel(mApp, "https://api.example/service/v1/backup/fileinfo", BaseApiTaskWithToken.METHOD.GET, params, new ApiRequester.ApiVFinishCallback() {
			@Override
			public void callback(String result) {
				if (!TextUtils.isEmpty(result)) {
					mPremiumMessageInfo = new Gson().fromJson(result, PremiumMessageInfo.class);
					if (mPremiumMessageInfo.http_status == 200) {
						// Zero or negative counts mean the backup holds nothing to restore, so the
						// lock is released right away.
						if (mPremiumMessageInfo.message_count <= 0) {
							Toast.makeText(PremiumMessageRestoreActivity.this.getApplicationContext(), getString(R.string.msg_err_no_restore_secret_data), Toast.LENGTH_SHORT).show();
							lock(false);
						} else {
							// The header file is appended after the messages, so it downloads
							// last. The count is raised so it still matches the list size. For
							// example, 4 messages plus a header gives mTotal 5.
							if (!TextUtils.isEmpty(mPremiumMessageInfo.header)) {
								mPremiumMessageInfo.message_list.add(mPremiumMessageInfo.header);
								mPremiumMessageInfo.message_count++;
							}
							mTotal = mPremiumMessageInfo.message_count;
							// With 5 files the maximum is 500, and each file fills one 100-unit
							// slice.
							myDownloadProgress.setMax(mTotal*100);
							myDownloadProgressTxt.setText(mCurrent+"/"+mTotal);
							executeDownload();
						}
					} else {
						Toast.makeText(PremiumMessageRestoreActivity.this.getApplicationContext(), getString(R.string.msg_err_server_error), Toast.LENGTH_SHORT).show();
						lock(false);
					}
				} else {
					Toast.makeText(PremiumMessageRestoreActivity.this.getApplicationContext(), getString(R.string.msg_err_server_error), Toast.LENGTH_SHORT).show();
					lock(false);
				}
				
			}
		});
	}
	
	private void executeDownload() {
		// The name is captured before the asynchronous token fetch, so mCurrent must already point
		// at a valid list entry.
		final String filename = mPremiumMessageInfo.message_list.get(mCurrent);
		myDownloadProgressTxt.setText(mCurrent+"/"+mTotal);
		
		// Uses the stored token first and falls back to a refresh. If both come back empty, it
		// shows an error and unlocks.
		TokenManager.getToken(mApp, new TokenManager.TokenCallback() {
			@Override
			public void onLoadFinished(String result) {
				if (!TextUtils.isEmpty(result)) {
					executeFileDownload(result, filename);
				} else {
					// トークンを再取得する
					TokenManager.refreshToken(mApp, new TokenManager.TokenCallback() {
						@Override
						public void onLoadFinished(String results) {
							if (!TextUtils.isEmpty(results)) {
								executeFileDownload(results, filename);
							} else {

								showErrorDialog(
										getString(R.string.msg_err_server_error));
								lock(false);

							}
						}
					});
				}
			} 
		});
	}
	
	private void executeFileDownload(String accessToken, String filename) {

		Logger.dbg(TAG,"#" + new Throwable().getStackTrace()[0].getMethodName());

		mPremiumMessageRestoreTask = new PremiumMessageRestoreTask(this, accessToken, filename) {

			@Override
			protected void onPostExecute(Integer result) {
				// Success only broadcasts that the restore finished; the lock is released by the
				// progress receiver when the last file reaches 100. Every error code shows its
				// dialog and unlocks.
				switch (result) {
				case 2:				// 成功
					//リストア完了を通知
					final Intent intent = new Intent(App.ACTION_PREMIUM_RESTORE_FINISHED);
					LocalBroadcastManager.getInstance(PremiumMessageRestoreActivity.this.mApp).sendBroadcast(intent);
					break;

				//--- サーバーエラー
				case -4:
				case -1:
					showErrorDialog(
							getString(R.string.msg_err_server_error));
					lock(false);
					break;

				//--- ネットワークエラー
				case -2:		// ネットワーク接続エラー
					showErrorDialog(
							getString(R.string.msg_networkDisconnected));
					lock(false);
					break;

				case -6:		// 復元するデータなし
					showErrorDialog(
							getString(R.string.msg_err_data_restore_nomessage_error));
					lock(false);
					break;

				case -5:		// メッセージ DB書込みエラー
					showErrorDialog(
							getString(R.string.msg_err_data_restore_message_database_error));
					lock(false);
					break;

				case -3:		// ストレージ容量なし
					showErrorDialog(
							getString(R.string.msg_err_insufficient_storage));
					lock(false);
					break;

				case -7:		// 進捗をリセット
					// Resets the progress display without a dialog and unlocks.
					myDownloadProgress.setProgress(0);
					myDownloadProgressTxt.setText("0/0");
					lock(false);
					break;


				// Codes not listed here leave the screen locked and the progress unchanged.
				default:
					break;
				}
			}
		};

		AsyncTaskExecutionHelper.executeParallel(mPremiumMessageRestoreTask);

	}



	/**
	 * Each button dismisses the dialog before forwarding to its listener; a cancel is forwarded to
	 * the negative listener with which set to 0. Either listener may be null.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener negativeListener, final DialogInterface.OnClickListener opsitiveListener) {

		new CustomAlertDialog.Builder(
				this.getActivity() )
				.setMessage(message)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						if( negativeListener != null) {
							negativeListener.onClick(dialog, 0);
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if( negativeListener != null ) {
					negativeListener.onClick(dialog, which);
				}
			}
		}).setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if( opsitiveListener != null) {
					opsitiveListener.onClick(dialog, which);
				}
			}
		}).create().show();
	}

	private void showErrorDialog(String message) {
		// Clears the progress display before the dialog appears. Callers release the lock
		// themselves.
		myDownloadProgress.setProgress(0);
		myDownloadProgressTxt.setText("0/0");

		new CustomAlertDialog.Builder(
				this.getActivity() )
				.setMessage(message)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
		
	private boolean isLock() {
		// There is no separate flag; the lock is whatever lock() last set on the restore button.
		return !myRestore.isEnabled();
	}
	
	/**
	 * lock(true) disables restore and the premium link and hides the back button. lock(false)
	 * reverses all three.
	 */
	private void lock(boolean bLock) {
		myRestore.setEnabled(!bLock);
		mHeaderManager.getBtnLeft().setVisibility(bLock ? View.GONE : View.VISIBLE);
		myAboutPremium.setEnabled(!bLock);
	}
	
	private BroadcastReceiver mRestoreProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// ACTION_PROGRESS
				if (intent.getAction() == App.ACTION_PREMIUM_MESSAGE_RESTORE_PROGRESS) {
					// The extra is a per-file percentage from 0 to 100. A value of 0, including a
					// missing extra, is ignored.
					int progress = intent.getIntExtra(App.EXTRA_MESSAGE_RESTORE_PROGRESS, 0);
					if (progress != 0) {
						// With 5 files, mCurrent at 2 and progress 40, the bar shows 240 of 500.
						myDownloadProgress.setProgress(mCurrent*100 + progress);
						if (progress == 100) {
							// Reaching 100 marks the file done. If more remain, the next download
							// starts; otherwise the final count is shown, a toast confirms
							// completion and the lock is released.
							mCurrent++;
							if (mPremiumMessageInfo.message_count > mCurrent) {
								// 次に
								executeDownload();
						    } else {
						    	// 完了
		    	    			myDownloadProgressTxt.setText(mCurrent+"/"+mTotal);
						    	Toast.makeText(PremiumMessageRestoreActivity.this.getApplicationContext(), getString(R.string.msg_restore_complete), Toast.LENGTH_SHORT).show();
								lock(false);
						    }
					    }
					}
				}
			}
		}
	};


}
