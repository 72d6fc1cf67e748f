/*
 * Runs the app's startup server checks and pushes their results into the shared App object: GPS
 * setting refresh, version check with an update prompt, account lockout check, push token upload,
 * one-time setting migrations and stamp validity cleanup. Each public method starts its own
 * request and handles the reply in a callback, so they can be called in any order. Replies that
 * need the user go through showDialog on the App's current activity. Replies that end the app go
 * through finishApplication, which only sends a local broadcast. Two instance flags stop a second
 * version or lockout dialog from stacking while one is still open.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.task.FindFriendTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TelephonyInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;

import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchHelper {

    /**
     * Endpoint used by doVersionCheck; the other requests use inline endpoints.
     */
    private static final String TAG_API_VERSIONCHECK = "https://app.example/api/001/version2.php";

    private static final String TAG = LaunchHelper.class.getSimpleName();

    /**
     * May be an activity or any other context; it is used for strings, broadcasts and starting the
     * store intent, while mApp holds credentials and settings.
     */
    private Context mContext;
    private App mApp;

    /**
     * Set to true just before the lockout dialog is shown and cleared in its dismiss listener, so
     * repeated checks on this instance do not stack dialogs.
     */
    private boolean isShowLockOutDialog = false;

    /**
     * Same guard as isShowLockOutDialog, for the update dialog.
     */
    private boolean isShowVersionUpDialog = false;

    /**
     * Replaced with a fresh TelephonyInfo on each refreshFcmToken upload.
     */
    private TelephonyInfo mTelInfo;

    public LaunchHelper(Context ctx) {
        mContext = ctx;
        mApp = (App) ctx.getApplicationContext();
    }

    /**
     * Reads the server's GPS-related flags into App; an empty reply or text that is not JSON
     * changes nothing.
     */
    public void refreshGPSParameter() {
        FindFriendTask.taskGetGpsStatus(mApp, new BaseApiTaskWithToken.ApiFinishCallback() {
            @Override
            public void callback(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonobj = new JSONObject(result);
                        // optInt yields 0 when a key is absent, so a reply without http_status
                        // never takes the success branch.
                        int code = jsonobj.optInt("code");
                        int http_status = jsonobj.optInt("http_status");
                        if (http_status == 200) {
                            //ok
                            mApp.setAutoCheckInMode(jsonobj.optBoolean("is_auto_check_in"));
                            // optBoolean yields false for a missing key, so an absent flag turns
                            // that mode off.
                            mApp.setGpsSearchMode(jsonobj.optBoolean("is_searchable_gps"));
                            mApp.setMapDisplayMode(jsonobj.optBoolean("is_approval_display"));
                            mApp.setAdminInvitation(jsonobj.optBoolean("is_approval_invitation"));
                        } else if (code == 4041) {
                            String errMsg = "errorMessage" + result;
                            Log.d("error",errMsg);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    /**
     * Asks the server for the latest version, stores side values in App, and either shows the
     * update dialog or broadcasts ACTION_VERSIONCHECK_FINISH.
     */
    public void doVersionCheck() {
        Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(mApp));
        // Credentials and regid are sent only when both username and password are non-empty;
        // otherwise only the common parameters go.
        if (!TextUtils.isEmpty(mApp.getUsername()) && !TextUtils.isEmpty(mApp.getPassword())) {
            param.putString("username", mApp.getUsername());
            param.putString("password", mApp.getPassword());
            param.putString("regid", mApp.getRegId());
        }

        AsyncTaskExecutionHelper.executeParallel(new BaseJsonTask(TAG_API_VERSIONCHECK, mApp) {
            @Override
            protected void onPostExecute(JSONObject jsonObj) {
                String verName = "";
                boolean isForceUp = false;
                // A null reply or any status other than "ok" leaves verName empty, which leads to
                // the finish broadcast below.
                if (jsonObj != null && "ok".equals(jsonObj.optString("status"))) {
                    String vname = jsonObj.optString("vname");
                    int vcode = jsonObj.optInt("vcode");
                    int popupSerial = jsonObj.optInt("popup");
                    String forceUpdateVersion = null;
                    // A JSON null reads back as the text "null" through optString, so this check
                    // treats it the same as a missing key.
                    if (jsonObj.has("force_version") && !"null".equals(jsonObj.optString("force_version"))) {
                        forceUpdateVersion = jsonObj.optString("force_version");
                    }
                    // Stored whenever the status is ok, whether or not an update is offered.
                    mApp.mAnyoneChatCall = jsonObj.optBoolean("anyone_chat_call");

                    PackageInfo pInfo = CtxUtil.getPackageInfo(mApp);
                    // An update is offered only when the names differ and the installed code is
                    // lower; e.g. installed 1.4 with code 14 against server 1.5 with code 15 sets
                    // verName to "1.5", but a server code of 14 or less offers nothing.
                    if (!pInfo.versionName.equals(vname) && pInfo.versionCode < vcode) {
                        verName = vname;
                    }
                    // The force flag only matters when verName is set, because the dialog is only
                    // built then.
                    if(!TextUtils.isEmpty(forceUpdateVersion)) {
                        if(isForceUpdate(forceUpdateVersion, pInfo.versionName)) {
                            isForceUp = true;
                        }
                    }
                    mApp.setPopupSerialLatest(popupSerial);
                }

                // Exactly one outcome happens: either the update dialog or the finish broadcast,
                // never both.
                if (!TextUtils.isEmpty(verName)) {
                    String message = mContext.getString(R.string.iso_start_update, verName);
                    String doJobStr = mContext.getString(R.string.com_update);
                    DialogInterface.OnClickListener doJob = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The store URL comes from a string resource formatted with this
                            // package name.
                            Uri uri = Uri.parse(mContext.getString(R.string.url_marketDetails,
                                    mContext.getPackageName()));
                            Intent completeIntent = new Intent(Intent.ACTION_VIEW, uri);
                            // Needed because mContext may not be an activity, and starting an
                            // activity from such a context requires a new task.
                            completeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(completeIntent);

                            // END.
                            finishApplication();
                        }
                    };
                    String cancelStr = null;
                    DialogInterface.OnClickListener cancelJob = null;
                    // On a forced update no negative button is added, and the dialog is not
                    // cancelable, so the update button is the only way out.
                    if (!isForceUp) {
                        cancelStr = mContext.getString(R.string.com_later);
                        cancelJob = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        };
                    }
                    if (!isShowVersionUpDialog) {
                        isShowVersionUpDialog = true;
                        showDialog(message, false, doJobStr, doJob, cancelStr, cancelJob, null,
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        isShowVersionUpDialog = false;
                                    }
                                });
                    }
                }
                else {
                    // Listeners waiting on this action hear nothing while an update dialog is up.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                            new Intent(App.ACTION_VERSIONCHECK_FINISH));
                }
            }
        }, param);
    }

    // アップデートバージョンと、現在のバージョンから強制アップデートするか判断を行う.
    // (true : アップデート要。 false : アップデート不要)
    private static boolean isForceUpdate(String forceVersion, String currentVersion) {
        // 開発者番号がある場合には排除.
        int index = currentVersion.indexOf("-");
        // Drops everything from the first '-' on, so "1.2.3-dev" is compared as "1.2.3".
        if(index > -1) {
            currentVersion = currentVersion.substring(0, currentVersion.indexOf("-"));
        }

        boolean rtn = false;

        // Both strings are padded to the longer character length, so the shorter gains ".0" parts;
        // e.g. force "2.10" (4 chars) and current "2.9" (3 chars) become "2.10" and "2.9.0".
        int versionLength = Math.max(forceVersion.length(), currentVersion.length());

        forceVersion = zeroPadding(forceVersion, versionLength);
        currentVersion = zeroPadding(currentVersion, versionLength);

        // 全く同じだったらダイアログ出す必要なし.
        if(forceVersion.equals(currentVersion)) {
            // Identical versions never force an update.
            return rtn;
        }

        // 1番目から数字を比較して大きい場合には、チェック終了(アップデート不要).
        String dot = ".";
        StringTokenizer stforce = new StringTokenizer(forceVersion, dot);
        StringTokenizer stcurrent = new StringTokenizer(currentVersion, dot);
        // Tokens are compared left to right and the first unequal pair decides; in the "2.10" and
        // "2.9.0" example, 2 equals 2, then 10 beats 9, so the result is true.
        while(stforce.hasMoreTokens()) {
            // Each token must be a decimal integer, or Integer.valueOf throws
            // NumberFormatException.
            int forcetoken = Integer.valueOf(stforce.nextToken()).intValue();
            int currenttoken = Integer.valueOf(stcurrent.nextToken()).intValue();

            if(forcetoken > currenttoken) {
                // ここで１回でも大きかったら強制アップデート.
                rtn = true;
                break;
            }
            else if(forcetoken < currenttoken) {
                // ここで１回でも低ければアップデートしない.
                break;
            }
            // 同じ場合は次の番号チェックへ.
        }

        return rtn;
    }

    // Points単位のバージョンが足りない場合に末端に、ドット文字を付与する.
    private static String zeroPadding(String targetVersionSrc, int versionLength) {
        // Returns null for null input. It appends whole ".0" parts, so the result can end up one
        // character longer than versionLength.
        String rtn = null;
        if(targetVersionSrc != null) {
            rtn = targetVersionSrc;
            while(rtn.length() < versionLength) {
                rtn += ".0";
            }
        }
        return rtn;
    }

    /**
     * Marks the lockout state as 1 before the request and 2 once any JSON reply arrives; a null
     * reply leaves it at 1 and shows nothing.
     */
    public void doLockoutCheck() {
        mApp.setCheckedLockout(1);
        Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(mApp));
        if (!TextUtils.isEmpty(mApp.getUsername()) && !TextUtils.isEmpty(mApp.getPassword())) {
            param.putString("username", mApp.getUsername());
            param.putString("password", mApp.getPassword());
        }

        AsyncTaskExecutionHelper.executeParallel(new BaseJsonTask("https://app.example/service/v1/users/lock", mApp) {
            @Override
            protected void onPostExecute(JSONObject jsonObj) {
                if (jsonObj != null) {
                    mApp.setCheckedLockout(2);
                    // Any status other than "ok" shows a non-cancelable dialog whose single button
                    // closes the app.
                    if (!("ok".equals(jsonObj.optString("status")))
                            && !isShowLockOutDialog) {
                        isShowLockOutDialog = true;
                        showDialog(mContext.getString(R.string.msg_err_account_lockout), false,  mContext.getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finishApplication();
                                    }
                                }, null, null, null,
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss (DialogInterface dialog){
                                        isShowLockOutDialog = false;
                                    }
                                });
                    }
                }
            }
        }, param);
    }

    /**
     * Makes sure a push token is stored, then uploads it with a device id. Nothing happens without
     * a logged-in username or without network.
     */
    public void refreshFcmToken() {
        // ログイン状態のみRegIDを更新.
        if (TextUtils.isEmpty(mApp.getUsername()))
            return;

        // FcmTokenを取得.
        if(mApp.isNetworkAvailable() && TextUtils.isEmpty(mApp.getRegId())) {
            // A token is fetched only when none is stored; the upload below runs only if the
            // stored id is non-empty after this step.
            String token = FirebaseInstanceId.getInstance().getToken();
            mApp.setRegId(token);
        }

        if (mApp.isNetworkAvailable() && !TextUtils.isEmpty(mApp.getRegId())) {
            Bundle param = new Bundle();
            param.putAll(CtxUtil.getCommonApiParam(mApp));
            param.putString("username", mApp.getUsername());
            param.putString("password", mApp.getPassword());
            param.putString("data[regid]", mApp.getRegId());
            param.putString("data[agent]", "android");
            mTelInfo = new TelephonyInfo(mContext);
            String imei = mTelInfo.getDeviceId();
            // The raw device id is never sent; it goes through EncDec.encSHA1 twice first.
            String devid = EncDec.encSHA1(EncDec.encSHA1(imei));
            param.putString("data[devid]", devid);
            // The null callback means the reply is not looked at.
            ApiHelper.callSilent(mApp, "https://app.example/api/001/update.php", param, null);
        }
    }

    /**
     * Runs until the migrated flag is set; that flag is set only on an "ok" reply, so a failed
     * attempt is retried on the next call.
     */
    public void migrateParam() {
        if (!mApp.isPrivateParameterMigrated()) {
            updateCanContactSync();
        }
    }

    private void updateCanContactSync() {
        Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(mContext));
        param.putString("username", mApp.getUsername());
        param.putString("password", mApp.getPassword());

        // Each local boolean setting is sent as "1" or "0".
        param.putString("data[can_contact_sync]", mApp.isAutoAddFriend() ? "1" : "0");
        param.putString("data[permit_notify_contactadd]", mApp.isNotifyAddFriend() ? "1" : "0");
        param.putString("data[is_id_search]", mApp.isPermitIdSearch() ? "1" : "0");

        ApiHelper.callSilent(mContext, "https://app.example/api/001/update.php", param, new ApiHelper.CallAdapter(
                mContext) {
            @Override
            public boolean onSuccess(JSONObject jsonObj) {
                if (jsonObj != null) {
                    try {
                        // A reply without "status" makes getString throw, and that returns false.
                        // Any other parsed status returns true, but only "ok" marks the migration
                        // done.
                        if ("ok".equals(jsonObj.getString("status"))) {
                            mApp.setPrivateParameterMigrated(true);
                        }

                        return true;
                    } catch (JSONException e) {
                        return false;
                    }
                }
                return false;
            }

            @Override
            public void onFailure(JSONObject jsonobj) {
            }
        });
    }

    /**
     * Builds the dialog on the App's current activity. Each button is added only when its click
     * listener is non-null, and an empty label falls back to the platform OK or Cancel text.
     */
    private void showDialog(String msg, boolean cancel, String okText, DialogInterface.OnClickListener okJob,
                            String cancelText, DialogInterface.OnClickListener cancelJob,
                            DialogInterface.OnCancelListener cancelListener,
                            DialogInterface.OnDismissListener dismissListener) {

        Activity activity = mApp.getCurrentActivity();
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity)
                .setMessage(msg).setCancelable(cancel);
        if (okJob != null) {
            builder.setPositiveButton(TextUtils.isEmpty(okText) ? mContext.getString(android.R.string.ok) : okText,
                    okJob);
        }
        if (cancelJob != null) {
            builder.setNegativeButton(
                    TextUtils.isEmpty(cancelText) ? mContext.getString(android.R.string.cancel) : cancelText,
                    cancelJob);
        }
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }

        try {
            Dialog dlg = builder.create();

            // Attached after create(), on the dialog object itself.
            if ( dismissListener != null ) {
                dlg.setOnDismissListener(dismissListener);
            }

            // The dialog is shown only to a live activity; any exception while building or showing
            // it is swallowed.
            if (activity != null && !activity.isFinishing()) {
                dlg.show();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Same one-shot pattern as migrateParam, using its own migrated flag.
     */
    public void migrateFriendCircleDispMenu() {
        if (!mApp.isFriendCircleMenuDispMigrated()) {
            updateFriendCircleDispMenu();
        }
    }

    private void updateFriendCircleDispMenu() {

        // Sends the local plaza-menu setting as the server's friend-circle menu flag.
        boolean disp = mApp.isFriendPlazaDispMenu();

        Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(mContext));
        param.putString("username", mApp.getUsername());
        param.putString("password", mApp.getPassword());
        param.putString("data[is_friend_circle_menu_disp]", disp ? "1" : "0");

        ApiHelper.callSilent(mContext, "https://app.example/api/001/update.php", param,
                new ApiHelper.CallAdapter(mContext) {
                    @Override
                    public boolean onSuccess(JSONObject jsonObj) {
                        if (jsonObj != null) {
                            try {
                                if ("ok".equals(jsonObj.getString("status"))) {
                                    mApp.setFriendCircleMenuDispMigrated(true);
                                }

                                return true;
                            } catch (JSONException e) {
                                return false;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onFailure(JSONObject jsonobj) {
                    }
                });
    }

    /**
     * Only broadcasts ACTION_APPLICATION_FINISH locally; receivers of that action do the actual
     * closing.
     */
    final void finishApplication() {
        Intent broadIntent = new Intent(App.ACTION_APPLICATION_FINISH);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadIntent);
    }

    /**
     * Loads the locally known stamp packs and asks the server which are still valid. The load
     * result flag is ignored and the pack list is used as given.
     */
    public void checkConditionStampAvailable() {
        StampManager manager = new StampManager(mContext);
        manager.loadPackConditionList(new StampManager.OnStampPackListLoadListener() {

            @Override
            public void onStampPackListLoaded(boolean result, List<DbStampPack> packs) {
                executeConditionStampAvailable(packs);
            }
        });
    }

    private void executeConditionStampAvailable(List<DbStampPack> packs) {
        StringBuilder sb = new StringBuilder();

        int count = 0;

        // Builds a comma-separated code list; packs with codes a, b and c give "a,b,c".
        for (DbStampPack pack: packs) {
            if (count > 0) {
                sb.append(",");
            }

            sb.append(pack.code);

            count++;
        }

        // With no packs, no request is sent.
        if (count == 0) {
            return;
        }

        Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(mContext));
        param.putString("stamp_cd", sb.toString());

        ApiRequester.executeParallel(mApp, "https://app.example/service/v1/users/stamp_valid", BaseApiTaskWithToken.METHOD.POST, param, new ApiRequester.ApiVFinishCallback() {
            @Override
            public void callback(String result) {
                // An empty reply is treated as a lost connection and only shows a toast.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mApp, mContext.getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                } else {
                    // Stamps are removed only when the parsed reply's http_status is 200.
                    StampEntity.ValidStamps validStamps = new Gson().fromJson(result, StampEntity.ValidStamps.class);
                    if (validStamps.http_status == 200) {
                        StampManager manager = new StampManager(mContext);
                        SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
                        for (StampEntity.ValidStamp vstamp : validStamps.stamps) {
                            // Each invalid stamp gets its own transaction. Entries, then the pack
                            // row if one exists, then the stamp files are deleted, and the commit
                            // happens only if every step reports success.
                            if (!vstamp.is_valid) {
                                db.beginTransaction();
                                boolean success = true;
                                try {
                                    DbStampEntry.deleteByCode(db, vstamp.code);
                                    DbStampPack dbPack = DbStampPack.getStampPack(db, vstamp.code);
                                    // A missing pack row counts as success, so the file deletion
                                    // still runs.
                                    if (dbPack != null) {
                                        success = dbPack.delete(db);
                                    }
                                    if (success) {
                                        // ここでスタンプ本体ファイルも削除.
                                        success = manager.deleteStampFiles(vstamp.code);
                                    }
                                    if (success) {
                                        db.setTransactionSuccessful();
                                    }
                                } finally {
                                    // Runs even on an exception; without setTransactionSuccessful
                                    // the database deletes are rolled back.
                                    db.endTransaction();
                                }
                            }
                        }
                    }
                }
            }
        });

    }

}
