/*
 * Runs two account teardown flows, each finishing through one CallBack. executeWithdraw removes
 * the partner contact group. When a friend-plaza id is set, it resets the friend-plaza profile on
 * the server and in the local tables. It then runs WithdrawTask, which wipes stamps, the database,
 * preferences and any app-lock password before sending the withdraw request. executeClear asks the
 * server to lock the account and, once the lock is confirmed, wipes local data through doClear.
 * Both entry calls store the callback and service in fields that later async steps read, so
 * starting a second flow on the same instance redirects the first flow's reports.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbContactGroup;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaMessage;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaUser;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTask;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.SecretAlbumHelper;

import library.passcode.AppLockManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class AccountManager {
    /**
     * Used only for the partner lookup; every other step goes through the application object mApp.
     */
    private Context mContext;
    private App mApp;

    /**
     * Created once per manager; both flows reset it before the database is cleared.
     */
    private StampManager mStampManager;
    /**
     * Set by each entry call and read by the async callbacks; every call site checks it, so a null
     * callback simply drops results.
     */
    private CallBack mCallBack;
    /**
     * Must be non-null for executeWithdraw when a partner group exists, since deleteContactGroup
     * calls it without a check; WithdrawTask checks it before resetting MQTT.
     */
    private CoreService mCoreService;

    /**
     * The context's application object must be an App, or the cast throws ClassCastException.
     */
    public AccountManager(Context context) {
        mContext = context;
        mApp = (App) context.getApplicationContext();
        mStampManager = new StampManager(mApp);
    }

    /**
     * Starts the withdraw chain of deleteContactGroup, then executeProfileInitialize when needed,
     * then doWithdraw; the result arrives later through callBack.
     */
    public void executeWithdraw(CoreService coreService, CallBack callBack) {
        mCallBack = callBack;
        mCoreService = coreService;

        deleteContactGroup();
    }

    /**
     * Starts the clear chain: doLockoutMyself, then doClear only after the server confirms the
     * lock.
     */
    public void executeClear(CoreService coreService, CallBack callBack) {
        mCallBack = callBack;
        mCoreService = coreService;

        doLockoutMyself();
    }

    /**
     * Removes the partner group if DbContactGroup finds one, then chooses the next step. A
     * non-zero friend-plaza id means the server profile is reset first; otherwise withdrawal
     * starts directly.
     */
    private void deleteContactGroup() {
        String myid = DbContactGroup.findPartner(mContext);
        if ( myid != null ) {
            mCoreService.delContactGroup(":par", myid);
        }

        if (mApp.getFriendPlazaMyId()!=0) {
            executeProfileInitialize();
        } else {
            doWithdraw();
        }
    }
    
    /**
     * ユーザー情報のロックアウト
     */
    private void doLockoutMyself() {
        // The lock request carries only the stored username as its parameter.
        Bundle params = new Bundle();
        params.putString("username", mApp.getUsername());

        ApiRequester.executeParallel(
                mApp,
                "https://api.example/service/admin/user_account/lock",
                BaseApiTaskWithToken.METHOD.GET,
                params,
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String jsonString) {
                        // Only http_status 200 with result "ok" leads to doClear. An empty
                        // response, any other status or result, or a JSON error reports a failure
                        // through the callback.
                        boolean locked = false;
                        if ( !TextUtils.isEmpty(jsonString)) {
                            try {
                                JSONObject json = new JSONObject(jsonString);
                                String result = json.optString("result");
                                // optString yields an empty string when result is absent. getInt
                                // throws when http_status is absent or not numeric, which lands in
                                // the catch and reports failure.
                                int http_status = json.getInt("http_status");

                                if (http_status == HttpURLConnection.HTTP_OK) {
                                    if ( "ok".equals(result)) {
                                        locked = true;
                                        // Setting locked keeps the check below from adding a
                                        // failure report after doClear has already reported
                                        // success.
                                        doClear();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if ( locked==false && mCallBack!=null ) {
                            mCallBack.onFinishExecute(false, mApp.getString(R.string.msg_serverBusy));
                        }
                    }
                }
        );
    }

    private void executeProfileInitialize() {
        // Sends an empty POST. Success is not reported here; it continues into doWithdraw, whose
        // task sends the final result.
        ApiRequester.executeParallel(
                mApp,
                "https://api.example/service/v1/friend_circle/reset",
                BaseApiTaskWithToken.METHOD.POST,
                new Bundle(),
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String jsonString) {
                        // result stays false on an empty response, a non-200 status, a JSON
                        // error or a failed local clear. Any of those reports the
                        // profile-initialization error.
                        boolean result = false;

                        if ( !TextUtils.isEmpty(jsonString)) {
                            try {
                                JSONObject json = new JSONObject(jsonString);
                                result = (json.getInt("http_status")==HttpURLConnection.HTTP_OK);
                                if ( result==true ) {
                                    // The local friend-plaza tables are cleared only after the
                                    // server answered 200, and doWithdraw runs only if that clear
                                    // succeeded.
                                    result = executeProfileInitializeDatabase();
                                    if ( result==true ) {
                                        doWithdraw();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if ( result==false && mCallBack!=null ) {
                            String errMsg = mApp.getString(R.string.msg_err_failed_friendplaza_profile_initial);
                            mCallBack.onFinishExecute(false, errMsg);
                        }
                    }
                }
        );
    }

    /**
     * Both tables are deleted inside one transaction. Because of &&, the message delete runs only
     * if the user delete succeeded. Settings are reset only when both succeed; otherwise
     * endTransaction rolls the deletes back.
     *
     * @return whether both tables were cleared
     */
    private boolean executeProfileInitializeDatabase() {
        boolean result = false;

        SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
        db.beginTransaction();
        try {
            result =
                    ( DbFriendplazaUser.deleteAll(db) &&
                      DbFriendplazaMessage.deleteAll(db)
                    );
            if ( result==true ) {
                db.setTransactionSuccessful();
                // These App settings change only on the success path, so a failed delete leaves
                // both the tables and the settings as they were.
                mApp.setFriendPlazaDispMenu(true);
                mApp.setFriendPlazaOpen(false);
                mApp.setFriendPlazaNotifySound(false);
                mApp.setFriendPlazaNotifyVibration(false);
                mApp.setFriendPlazaAgree(false);

                // Resetting the id to 0 makes a later deleteContactGroup skip the server reset and
                // go straight to doWithdraw.
                mApp.setFriendPlazaMyId(0);
                mApp.setFriendPlazaMyName("");
            }
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * 初期化
     */
    private void doClear() {
        // The steps run one after another and none of their results is checked. Once they all
        // return, success is reported below. The friend-plaza step also resets the App
        // friend-plaza settings when its deletes succeed.
        mStampManager.reset();

        // マスクをリセットする
        MaskManager.reset(mApp);

        // フレンドプラザのデータの初期化
        executeProfileInitializeDatabase();

        // データベースの初期化
        DbHelper.clearDatabase();

        // preferenceの削除
        mApp.deleteMayPreference();

        // プレファレンスユーザー情報の初期化
        mApp.clearUserAccount(true);

        // オートログインの初期化
        mApp.setAutoAuth(false);

        // APITokenの初期化
        TokenManager.clearToken();

        if (mCallBack != null) {
            mCallBack.onFinishExecute(true, null);
        }
    }

    /**
     * 脱退処理の実行
     */
    private void doWithdraw() {
        // Gathers the stored username, password and device id into a WithdrawParam and runs
        // WithdrawTask in parallel, with that bundle as its only parameter.
        WithdrawParam params = new WithdrawParam();
        params.username = mApp.getUsername();
        params.password = mApp.getPassword();
        params.devid = mApp.getDevid();
        AsyncTaskExecutionHelper.executeParallel(new WithdrawTask(mApp), new Bundle[] { params.toBundle() });
    }

    /**
     * 脱退パラメータ
     */
    private class WithdrawParam {
        /**
         * Bundle keys under which toBundle stores the three credential fields handed to
         * WithdrawTask.
         */
        private static final String USERNAME = "username";
        private static final String PASSWORD = "password";
        private static final String DEVID = "devid";

        public String username;
        public String password;
        public String devid;

        public Bundle toBundle() {
            Bundle retval = new Bundle();
            retval.putString(USERNAME, username);
            retval.putString(PASSWORD, password);
            retval.putString(DEVID, devid);
            return retval;
        }
    }

    /**
     * Withdraw API task that wipes local data in the background before its request runs, then
     * interprets the server reply in onPostExecute.
     */
    private class WithdrawTask extends BaseApiTask {

        public WithdrawTask(Context context) {
            super("https://api.example/api/001/withdraw.php", context);
        }

        /**
         * The local wipe happens before super.doInBackground sends the request, so stamps, the
         * database and preferences are gone even when the network call fails or the server
         * refuses.
         */
        @Override
        protected String doInBackground(Bundle... params) {
            // データベースの初期化
            mStampManager.reset();

            DbHelper.clearDatabase();

            // preferenceの削除
            mApp.deleteMayPreference();

            // パスフレーズの初期化
            if (AppLockManager.getsInstance().getCurrentAppLock().isPasswordLocked()) {
                // A password is cleared only when the current app lock has one set.
                AppLockManager.getsInstance().getCurrentAppLock().setPassword(null);
            }

            //実行
            return super.doInBackground(params);
        }

        /**
         * errMsg acts as a three-way marker. Null means an unrecognized failure and becomes the
         * server-busy text. An empty string means success. Any other text is reported as the
         * failure reason.
         */
        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);

            // 例外のときのエラーメッセージ
            String errMsg = null;

            // An empty reply is treated as lost connectivity rather than as a server error.
            if (TextUtils.isEmpty(data)) {
                errMsg = mApp.getString(R.string.msg_networkDisconnected);
            } else {
                try {
                    JSONObject json = new JSONObject(data);
                    String status = json.getString("status");
                    if ("ok".equals(status)) {
                        // サービスからMQTTを切断させる
                        if (mCoreService != null) {
                            // MQTT is reset only when a service was passed to executeWithdraw.
                            mCoreService.resetMqttManager();
                        }

                        // APITokenの初期化
                        TokenManager.clearToken();

                        SecretAlbumHelper.clear(mApp);

                        //ユーザー情報の初期化
                        mApp.clearUserAccount();
                        //オートログインの初期化
                        mApp.setAutoAuth(false);

                        // 例外のときのエラーメッセージを消す
                        errMsg = "";

                        // Success is reported here. Because errMsg is already empty, the block at
                        // the end only redeploys stamps instead of reporting again.
                        if (mCallBack != null) {
                            // 正常終了を通知する
                            mCallBack.onFinishExecute(true, null);
                        }
                    } else {
                        // getString throws when detail is missing; the catch then leaves errMsg
                        // null, which ends in the server-busy message.
                        String detail = json.getString("detail");
                        String[] detailAry = TextUtils.split(detail, "/");

                        // すでに脱退済みの場合
                        if (detailAry.length > 2) {
                            if ("user".equals(detailAry[0])) {
                                if ("service".equals(detailAry[1])) {
                                    if ("already_withdrawed".equals(detailAry[2])) {
                                        errMsg = mApp.getString(R.string.iso_withdraw_err_alreadyWithdrawed);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (errMsg == null) {
                errMsg = mApp.getString(R.string.msg_serverBusy);
            }

            if (!TextUtils.isEmpty(errMsg)) {
                if (mCallBack != null) {
                    mCallBack.onFinishExecute(false, errMsg);
                }
            } else {
                //ステッカーの更新
                mApp.deployStamp();
            }
        }
    }

    /**
     * Every completed path through either flow ends in one call of onFinishExecute, made only when
     * the stored callback is non-null.
     */
    public interface CallBack {
        /**
         * オペレーションのコールバッククラス
         * @param result オペレーションの結果、true なら成功、 false なら失敗
         * @param errorMessage 失敗の理由を示すメッセージ。result が true なら null であるものとする
         */
        public void onFinishExecute(boolean result, String errorMessage);
    }
}
