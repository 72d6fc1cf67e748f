/*
 * Restores secret album items from the server one at a time, once a premium check has passed.
 * After the user confirms, executeRestore fetches the item list and sizes the progress bar.
 * executeDownload then gets a token and starts a SecretAlbumRestoreTask for the item at mCurrent.
 * The task reports 0–100 progress by local broadcast, and mRestoreProgressReceiver moves the bar
 * and, at 100, increments mCurrent and chains the next download until the list is done. Error
 * codes from the task show a dialog, and lock() keeps the restore, back and premium-info controls
 * disabled from the tap until an error, a cancel or completion.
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
import com.renvetro.ss.teamnote_chatt.task.SecretAlbumRestoreTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.SecretAlbumInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.SecretAlbumItemInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;

public class RestoreSecretAlbumActivity extends BaseBoundActivity implements View.OnClickListener {
    private static final String TAG = RestoreSecretAlbumActivity.class.getSimpleName();

    private HeaderManager mHeaderManager;

    /**
     * Restore button; its enabled state is also the lock flag that isLock reads, so no separate
     * boolean is kept.
     */
    private Button myRestore;

    private PremiumHelper mPremiumHelper;

    private ProgressBar myProgressBar;

    private TextView myAboutPremium;

    //進度バー（横）
    private ProgressBar myDownloadProgress;
    //進度バー（横）の表示
    private TextView myDownloadProgressTxt;

    //トータル
    private int mTotal;
    //カレントカウント
    private int mCurrent = 0;

    /**
     * Parsed restore list from the last successful list request; secret_list is indexed by
     * mCurrent during the chained downloads.
     */
    private SecretAlbumInfo mSecretAlbumInfo;

    /**
     * Task for the item now being restored, kept so that onDestroy can cancel it.
     */
    private SecretAlbumRestoreTask mSecretAlbumRestoreTask;

    /**
     * Passed to HeaderManager; the left header button also gets its own listener in doCreate,
     * which calls finish.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener =
            new HeaderManager.BackOnlyHeaderOnClickListener(this);

    /**
     * Picks the large-font layout when that mode is on, binds the views and wires clicks to this
     * activity's onClick.
     */
    @Override
    protected void doCreate() {

        //フォントサイズ：大 表示対応
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_restore_secret_album_simple);
        } else {
            setContentView(R.layout.activity_restore_secret_album);
        }

        // ヘッダ初期化
        mHeaderManager = new HeaderManager(this, null,
                getString(R.string.title_restore_secret_album), mHeaderOnClickListener);

        // ヘッダ左側Back 初期化
        Button buttonLeft = (Button) mHeaderManager.getBtnLeft();
        buttonLeft.setText(R.string.com_back);
        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttonLeft.setVisibility(View.VISIBLE);

        myRestore = (Button) getViewById(R.id.tv_restore);

        myDownloadProgress = (ProgressBar) getViewById(R.id.myDownloadProgress);
        myDownloadProgressTxt = (TextView) getViewById(R.id.myDownloadProgressTxt);

        myRestore.setOnClickListener(this);

        myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);
        // PremiumHelper is given the spinner ProgressBar to show while the premium check runs.
        mPremiumHelper = new PremiumHelper(RestoreSecretAlbumActivity.this, myProgressBar);

        myAboutPremium = (TextView) getViewById(R.id.myAboutPremium);
        myAboutPremium.setOnClickListener(this);

    }

    @Override
    protected void doStartup() {
    }

    /**
     * The receiver is registered here and unregistered in doFinalize, so progress broadcasts reach
     * the screen for as long as it is initialized.
     */
    @Override
    protected void doInitialize() {
        //保存処理の進行状況を表すブロードキャストを登録
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_PREMIUM_SECRET_ALBUM_RESTORE_PROGRESS);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mRestoreProgressReceiver, filter);

        //プレミアムチェック実行（Premiumならばロック解除）
        mPremiumHelper.executePremiumCheck(true, new PremiumHelper.PremiumStateCallBack() {

            @Override
            public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS status,
                                        PremiumStatusInfo premiumStatusInfo) {

                // The premium result can arrive after the user has left, so UI work is skipped
                // when the activity is finishing.
                if (isFinishing()) {
                    return;
                }

                //ネットワークエラー
                if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.NETWORK_ERROR) {

                    //エラーを表示して終了
                    Toast.makeText(mApp, R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
                //サーバーエラー
                else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SERVER_ERROR) {

                    //エラーを表示して終了
                    Toast.makeText(mApp, R.string.msg_err_server_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
                //プレミアムではない
                else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.NOT_PREMIUM) {

                    // Unlike the error cases, the screen stays open behind the charge prompt.
                    mPremiumHelper.showConfirmPremiumCharge();

                } else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS) {
                    // Only a SUCCESS result unlocks the controls here.
                    lock(false);
                }
            }
        });
    }

    /**
     * Cancels the running task with interruption; the broadcast receiver is released separately in
     * doFinalize.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mSecretAlbumRestoreTask != null) {
            mSecretAlbumRestoreTask.cancel(true);
        }
    }

    @Override
    protected void doFinalize() {
        //登録したブロードキャストを解除
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(mRestoreProgressReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_restore:
                // The lock is taken before doRestore, so repeated taps are ignored while a restore
                // is in progress; each failure and completion path later calls lock(false).
                if(!isLock()) {
                    lock(true);
                    doRestore();
                }
                break;
            case R.id.myAboutPremium:
                startActivity(new Intent(mApp, AboutPremiumServiceActivity.class));
                break;
        }
    }

    /**
     * Checks the network first, then asks for confirmation. Cancel, whether by button or by back,
     * unlocks the controls; OK resets the counter and starts the list request.
     */
    private void doRestore() {
        Logger.dbg(TAG, '#' + new Throwable().getStackTrace()[0].getMethodName());

        // ネットワーク接続チェック
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_err_checkConnection),
                    Toast.LENGTH_SHORT).show();
            // No dialog follows, so the lock taken in onClick must be released here.
            lock(false);
            return;
        }

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lock(false);
            }
        };

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Resets the counter so a new run starts from the first item, even after an
                // earlier run stopped part-way.
                mCurrent = 0;
                //実行
                executeRestore();
            }
        };
        //開始確認ダイアログ
        showConfirmDialog(getString(R.string.msg_data_restore_ft_album_start_restore),
                negativeListener, positiveListener);

    }

    /**
     * Sends a POST with an empty Bundle. An empty response is handled as a network error, an
     * http_status other than 200 as a server error, and a total_count of 0 as no data. Each of
     * these unlocks the controls.
     */
    private void executeRestore() {
        Logger.dbg(TAG, '#' + new Throwable().getStackTrace()[0].getMethodName());
        //復元リストを取得

        Bundle data = new Bundle();
        String url = "https://api.service.example/service/v1/secret/list";
        ApiRequester.executeParallel(mApp, url, BaseApiTaskWithToken.METHOD.POST, data,
                new ApiRequester.ApiVFinishCallback() {

            @Override
            public void callback(String json) {

                if (!TextUtils.isEmpty(json)) {
                    // The response is assumed to be JSON that maps onto SecretAlbumInfo.
                    mSecretAlbumInfo = new Gson().fromJson(json, SecretAlbumInfo.class);

                    if (mSecretAlbumInfo.http_status == 200) {

                        // total_count from the server drives the bar maximum and the
                        // "current/total" text.
                        mTotal = mSecretAlbumInfo.total_count;

                        //レコード件数が1件以上あること
                        if (mTotal == 0) {
                            //復元データがありません。
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.msg_err_no_restore_secret_data),
                                    Toast.LENGTH_SHORT).show();

                            lock(false);
                            return;
                        }

                        // Each item gets 100 units, so one item's percent can be shown within the
                        // whole bar: with 3 items the maximum is 300, and item index 1 at 40% sets
                        // the bar to 140.
                        myDownloadProgress.setMax(mTotal * 100);
                        // Shows "0/N" because mCurrent was reset to 0 in the confirm handler.
                        myDownloadProgressTxt.setText(mCurrent + "/" + mTotal);

                        //実行
                        executeDownload();

                    } else {
                        //サーバエラー
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.msg_err_server_error),
                                Toast.LENGTH_SHORT).show();

                        lock(false);
                    }

                } else {
                    //ネットワークエラー
                    Toast.makeText(mApp,
                            getString(R.string.msg_networkDisconnected),
                            Toast.LENGTH_SHORT).show();
                    lock(false);
                }
            }
        });
    }

    /**
     * Restores the single item at mCurrent. It asks TokenManager for a token; an empty token
     * triggers one refresh, and if that is empty too, a server-error dialog is shown and the
     * controls are unlocked.
     */
    private void executeDownload() {
        //カレント行を取得
        final SecretAlbumItemInfo item = mSecretAlbumInfo.secret_list.get(mCurrent);

        // The text shows how many items have completed, which is also the index of the item being
        // started.
        myDownloadProgressTxt.setText(mCurrent + "/" + mTotal);

        //ダウンロードを実行（1レコード分）
        TokenManager.getToken(mApp, new TokenManager.TokenCallback() {
            @Override
            public void onLoadFinished(String token) {
                if (!TextUtils.isEmpty(token)) {
                    executeFileDownload(token, item);
                } else {
                    TokenManager.refreshToken(mApp, new TokenManager.TokenCallback() {
                        @Override
                        public void onLoadFinished(String token) {
                            if (!TextUtils.isEmpty(token)) {
                                executeFileDownload(token, item);
                            } else {
                                // サーバーエラー
                                showErrorDialog(getString(R.string.msg_err_server_error));
                                lock(false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores the task in mSecretAlbumRestoreTask for cancellation. Advancing to the next item is
     * not done here but by the progress receiver; onPostExecute only turns negative result codes
     * into error handling.
     */
    private void executeFileDownload(String token, final SecretAlbumItemInfo item) {
        Logger.dbg(TAG, '#' + new Throwable().getStackTrace()[0].getMethodName());
        mSecretAlbumRestoreTask = new SecretAlbumRestoreTask(this, token, item) {

            @Override
            protected void onPostExecute(Integer result) {
                switch (result) {
                    // Codes -4 and -1 are both reported as a server error.
                    case -4:
                    case -1:
                        //サーバーエラー
                        showErrorDialog(getString(R.string.msg_err_server_error));
                        lock(false);
                        break;

                    case -2:
                        //ネットワークエラー
                        showErrorDialog(getString(R.string.msg_networkDisconnected));
                        lock(false);
                        break;

                    case -3:
                        //ディスク容量不足エラー
                        showErrorDialog(getString(R.string.msg_err_insufficient_storage));
                        lock(false);
                        break;

                    // Codes -3, -5 and -6 each map to their own message; showErrorDialog also
                    // resets the counter and the bar.
                    case -5:
                        //データベースエラー
                        showErrorDialog(getString(R.string.msg_err_data_restore_data_database_error));
                        lock(false);
                        break;

                    case -6:
                        //データなしエラー
                        showErrorDialog(getString(R.string.msg_err_data_restore_nodata_error));
                        lock(false);
                        break;

                    // Unlike the other codes, -7 shows no dialog and leaves mCurrent alone; it
                    // only clears the bar to "0/0" and unlocks.
                    case -7:
                        //進捗表示をリセット
                        myDownloadProgress.setProgress(0);
                        myDownloadProgressTxt.setText("0/0");
                        lock(false);
                        break;

                    // Any other result is left to the broadcast receiver, which drives the next
                    // step.
                    default:
                        break;
                }
            }
        };
        // Runs on the parallel executor through the helper, with no parameters.
        AsyncTaskExecutionHelper.executeParallel(mSecretAlbumRestoreTask, new Void[0]);
    }

    //復元の進行状況を受け取るレシーバー
    private BroadcastReceiver mRestoreProgressReceiver = new BroadcastReceiver() {
        // Handles progress for the current item and, when an item completes, either starts the
        // next one or ends the run.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && intent.getAction() == App.ACTION_PREMIUM_SECRET_ALBUM_RESTORE_PROGRESS) {
                //ダウンロードの進行状態[0〜100]
                int progress = intent.getIntExtra(App.EXTRA_SECRET_ALBUM_RESTORE_PROGRESS, 0);
                //0だった場合は何もしない
                if (progress != 0) {
                    // A progress of 0 is ignored. Otherwise the position is completed items times
                    // 100 plus this item's percent: mCurrent 2 and progress 50 give 250.
                    myDownloadProgress.setProgress(mCurrent * 100 + progress);
                    // At 100 the item is done. The counter moves on, and the next download starts
                    // only while mCurrent is still below the list size; this is what chains the
                    // items one after another.
                    if (progress == 100) { //100の場合は1つの保存完了
                        mCurrent++; //カウントを1つ増やす
                        //処理が終わっていなければ次の保存を実行
                        if (mSecretAlbumInfo.secret_list.size() > mCurrent) {
                            executeDownload();
                        } else { //全件数終了している場合は処理自体を停止
                            // With all items processed, the text shows the final count before the
                            // completion toast.
                            myDownloadProgressTxt.setText(mCurrent + "/" + mTotal);

                            //完了メッセージ表示
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.msg_restore_complete),
                                    Toast.LENGTH_SHORT).show();

                            // The whole run is finished, so the controls are released.
                            lock(false);
                        }
                    }
                }
            }
        }
    };

    /**
     * Every way out of the dialog dismisses it and then forwards. A back-press cancel calls the
     * negative listener with which set to 0, so cancelling unlocks the controls just as the Cancel
     * button does.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener negativeListener,
                                   final DialogInterface.OnClickListener positiveListener) {

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.getActivity());
        CustomAlertDialog exitConfirmDialog =
                builder.setMessage(message)
                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           public void onCancel(DialogInterface dialog) {
                               dialog.dismiss();
                               if (negativeListener != null) {
                                   negativeListener.onClick(dialog, 0);
                               }
                           }
                       })
                       .setNegativeButton(android.R.string.cancel,
                               new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                      dialog.dismiss();
                                      if (negativeListener != null) {
                                          negativeListener.onClick(dialog, which);
                                      }
                                  }
                              })
                       .setPositiveButton(R.string.com_ok,
                               new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                      dialog.dismiss();
                                      if (positiveListener != null) {
                                          positiveListener.onClick(dialog, which);
                                      }
                                  }
                              })
                       .create();
        exitConfirmDialog.show();
    }

    /**
     * Resets mCurrent and the bar before showing the message, so callers only need to call
     * lock(false) afterwards. The dialog's OK and cancel only dismiss it.
     */
    private void showErrorDialog(String message) {

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.getActivity());

        mCurrent = 0;
        myDownloadProgress.setProgress(0);
        // After the reset this reads "0/N", with N the last total_count.
        myDownloadProgressTxt.setText(mCurrent + "/" + mTotal);

        CustomAlertDialog exitConfirmDialog =
                builder.setMessage(message)
                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                       .setPositiveButton(R.string.com_ok,
                               new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                       dialog.dismiss();
                                   }
                               })
                       .create();
        exitConfirmDialog.show();
    }

    /**
     * 画面ロック済みか判定
     * @return ロック中ならtrue
     */
    private boolean isLock(){
        // The locked state is derived from the restore button rather than kept in a field, so it
        // always matches what the user sees.
        return !myRestore.isEnabled();
    }

    /**
     * 画面ロック/ロック解除
     * @param isLock trueでロック、falseでロック解除
     */
    private void lock(boolean isLock){
        // Locking disables the restore and premium-info controls and removes the header back
        // button (GONE, not just disabled); unlocking restores all three.
        myRestore.setEnabled(!isLock);
        mHeaderManager.getBtnLeft().setVisibility(isLock?View.GONE:View.VISIBLE);
        myAboutPremium.setEnabled(!isLock);
    }
}
