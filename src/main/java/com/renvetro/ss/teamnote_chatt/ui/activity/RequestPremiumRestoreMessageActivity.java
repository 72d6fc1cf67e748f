/*
 * Shows a screen where a premium member picks a range of days and asks the server to restore past
 * chat data for it. doCreate binds the views, the header and two date pickers. doInitialize runs a
 * premium check and unlocks the controls when it succeeds. A tap on the request button locks the
 * screen and runs doRequest, which checks the date order and that an email address is registered,
 * re-checks premium status and asks for confirmation. executeRequestPremiumBackup then posts the
 * range as UTC. The lock is the request button's enabled flag, shared by onClick, onActivityResult
 * and every dialog and API callback.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumBackupRequestInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.DateUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 有料会員過去データ復元リクエスト送信画面
 */
public class RequestPremiumRestoreMessageActivity extends BaseBoundActivity implements View.OnClickListener {
    // 固定定数
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    /** RequestCode: 有料会員登録動線のメール登録 */
    private static final int REQUEST_REGISTER_MAIL_PREBACKUP = 0;

    // 変数定義
    /** リクエストRestore UI */
    private Button myRequestRestore;
    /** 有料会員サービスについて UI */
    private TextView myAboutPremium;
    /** リクエストRestore From UI */
    private EditText myRestoreFrom;
    /** リクエストRestore To UI */
    private EditText myRestoreTo;
    /** 有料会員判定 */
    private PremiumHelper mPremiumHelper;
    /** プログレスバー UI */
    private ProgressBar myProgressBar;
    /** ヘッダマネージャ */
    private HeaderManager mHeaderManager;
    /** 日付選択ダイアログ From */
    private DatePickerDialog mFromDatePickerDialog;

    /** 日付選択ダイアログ To */
    private DatePickerDialog mToDatePickerDialog;

    /** ヘッダ押下リスナ */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener   = new HeaderManager.BackOnlyHeaderOnClickListener(this);

    @Override
    protected void doStartup() {}

    @Override
    protected void doCreate() {
        // Large-font mode picks a simplified layout; both layouts must define every view id looked
        // up below, because the lookups are shared.
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_premium_requet_restore_message_simple);
        } else {
            setContentView(R.layout.activity_premium_requet_restore_message);
        }
        // ヘッダの設定
        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_request_premium_data_restore), mHeaderOnClickListener);
        // This listener on the left header button makes back simply finish the activity; lock()
        // hides this same button while a request is in progress.
        Button leftButton = (Button) mHeaderManager.getBtnLeft();
        leftButton.setText(R.string.com_back);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestPremiumRestoreMessageActivity.this.finish();
            }
        });
        leftButton.setVisibility(View.VISIBLE);

        // The date fields are tapped to open pickers rather than typed into; onClick routes their
        // taps to the matching DatePickerDialog.
        myRestoreFrom = (EditText) getViewById(R.id.myRestoreFrom);
        myRestoreFrom.setOnClickListener(this);
        myRestoreTo = (EditText) getViewById(R.id.myRestoreTo);
        myRestoreTo.setOnClickListener(this);
        myRequestRestore = (Button) getViewById(R.id.myRequestRestore);
        myRequestRestore.setOnClickListener(this);
        myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);
        // 有料会員判定処理初期化
        this.mPremiumHelper = new PremiumHelper(this, myProgressBar);
        myAboutPremium = (TextView) getViewById(R.id.myAboutPremium);
        myAboutPremium.setOnClickListener(this);

        // Must run after myRestoreFrom and myRestoreTo are bound, because it writes the default
        // range into them.
        initialDatePicker(); //datapickerの初期化
    }

    @Override
    protected void doInitialize() {
        // 有料会員判定処理開始
        this.mPremiumHelper.executePremiumCheck(true, new PremiumHelper.PremiumStateCallBack() {
            @Override
            public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS status, PremiumStatusInfo premiumStatusInfo) {
                // Skips all handling once the activity is finishing, so no toast or dialog is
                // shown for a closing screen.
                if (!isFinishing()) {
                    // 判定失敗である場合、エラーメッセージを表示して終了
                    if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.NETWORK_ERROR) {
                        Toast.makeText(mApp, R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                        RequestPremiumRestoreMessageActivity.this.finish();
                        // 判定失敗である場合、エラーメッセージを表示して終了
                    } else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SERVER_ERROR) {
                        Toast.makeText(mApp, R.string.msg_err_server_error, Toast.LENGTH_SHORT).show();
                        RequestPremiumRestoreMessageActivity.this.finish();
                    } else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.NOT_PREMIUM) {
                        // 有料会員判定に "not premium" で返ってきたら有料会員課金ダイアログ表示
                        RequestPremiumRestoreMessageActivity.this.mPremiumHelper.showConfirmPremiumCharge();
                    } else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS) {
                        // In this initial check, SUCCESS is the only status that calls
                        // lock(false).
                        lock(false);
                    }
                }
            }
        });
    }

    @Override
    protected void doFinalize() {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myAboutPremium:
                startActivity(new Intent(mApp, AboutPremiumServiceActivity.class));
                break;
            case R.id.myRequestRestore :
                // Uses the button's own disabled state as a guard, so a second tap during a
                // request does not start a second doRequest.
                if(!isLock()) {
                    lock(true);
                    doRequest();
                }
                break;
            case R.id.myRestoreFrom:
                mFromDatePickerDialog.show();
                break;
            case R.id.myRestoreTo:
                mToDatePickerDialog.show();
                break;
            default :
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns here from the email registration screen; with RESULT_OK and a stored address,
        // the request is resumed without another tap. Any other result does nothing, and the
        // controls stay as the email dialog left them, already unlocked.
        if (requestCode == REQUEST_REGISTER_MAIL_PREBACKUP && resultCode == Activity.RESULT_OK) {
            // 有料会員登録動線のEmail登録画面から折り返してきた
            if (isRegistedMailaddress()) {
                // メールアドレスが登録されていたら、リクエスト実行
                if(!isLock()) {
                    lock(true);
                    doRequest();
                }
            }
        }
    }

    /**
     * Restoreのリクエストを実行する
     */
    private void doRequest() {
        // Logs the current method's name, taken from a fresh stack trace.
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        //from>to だったらエラーメッセージを出す
        try {
            // Both texts come from formatStringDate, which does not pad with zeros, e.g. month
            // index 2 and day 5 end in "-3-5"; parsing numeric fields accepts such one-digit
            // values. Only whole days are compared: a from-day later than the to-day shows an
            // error dialog, unlocks and stops.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String startstr = myRestoreFrom.getText().toString();
            String endstr = myRestoreTo.getText().toString();
            Date    start = sdf.parse(startstr);
            Date    end = sdf.parse(endstr);
            if ( start.compareTo(end) > 0 ) {
                showErrorDialog(getString(R.string.msg_err_premium_restore_request_from_to));
                lock(false);
                return;
            }
        } catch  (ParseException e) {
            // On a parse failure the controls are unlocked and the flow continues to the email
            // check.
            lock(false);
            e.printStackTrace();
        }
        // With an email address, premium status is checked again. Only on SUCCESS does the confirm
        // dialog appear: Cancel (or dismissing it) unlocks, and OK sends the request, whose
        // callback unlocks later.
        if(this.isRegistedMailaddress()) {
            // メールアドレスが登録されている場合
            // 有料会員判定処理開始
            this.mPremiumHelper.executePremiumCheck(true, new PremiumHelper.PremiumStateCallBack() {
                @Override
                public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS status, PremiumStatusInfo premiumStatusInfo) {
                    if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS) {
                        // 有料会員判定処理に成功した場合、リクエスト確認ダイアログを表示
                        RequestPremiumRestoreMessageActivity.this.showConfirmDialog(RequestPremiumRestoreMessageActivity.this.getString(R.string.msg_premium_restore_request_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                RequestPremiumRestoreMessageActivity.this.lock(false);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                executeRequestPremiumBackup();

                            }
                        });

                    }
                }
            });

        } else {
            // メールアドレスが登録されていない場合
            // リクエストできないメッセージ表示
            // OKでメール登録画面へ遷移する
            RequestPremiumRestoreMessageActivity.this.showConfirmDialog(RequestPremiumRestoreMessageActivity.this.getString(R.string.msg_required_mail), new DialogInterface.OnClickListener() {
                // With no email address, OK clears the auth mode, opens the email screen for a
                // result and unlocks; onActivityResult then resumes the request if an address was
                // registered.
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    RequestPremiumRestoreMessageActivity.this.lock(false);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Email登録画面へ遷移
                    mApp.setAuthMode("");
                    Intent intent = Intents.getEmailActivity(getApplicationContext());
                    RequestPremiumRestoreMessageActivity.this.startActivityForResult(intent, REQUEST_REGISTER_MAIL_PREBACKUP);
                    RequestPremiumRestoreMessageActivity.this.lock(false);
                }
            });

        }
    }

    /**
     * Calendar and DatePicker months are zero-based, hence the +1. Day and month are not
     * zero-padded, so month index 11 and day 9 give "-12-9".
     */
    private String formatStringDate(int year, int month, int day) {
        return String.format("%s-%s-%s", String.valueOf(year), String.valueOf(month + 1), String.valueOf(day));
    }

    /**
     * 有料会員バックアップ リクエストAPI 実行
     */
    private void executeRequestPremiumBackup() {
        // UTCに変換
        String from = DateUtil.getUtcStringFromLocalString(myRestoreFrom.getText().toString() + " 00:00:00", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
        String to = DateUtil.getUtcStringFromLocalString(myRestoreTo.getText().toString() + " 23:59:59", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
        // The API body carries exactly two fields, "from" and "to".
        Bundle body = new Bundle();
        body.putString("from", from);
        body.putString("to", to);
        ApiRequester.executeParallel(mApp,
                "https://chat-service.example/service/v1/backup/chat",
                BaseApiTaskWithToken.METHOD.POST,
                body,
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String response) {
                        // Unlocks first, whatever the outcome, so every branch below starts with
                        // the controls enabled.
                        lock(false);
                        // An empty response is treated as a lost connection.
                        if (!TextUtils.isEmpty(response)) {
                            Gson gson = new Gson();
                            PremiumBackupRequestInfo premiumBackupRequestInfo = gson.fromJson(response, PremiumBackupRequestInfo.class);
                            // A non-200 http_status closes the screen. With 200, code 2000 and
                            // premium 1 mean the request was accepted, code 2000 with any other
                            // premium value opens the charge dialog, and any other code shows a
                            // server error.
                            if (premiumBackupRequestInfo.http_status != 200) {
                                Logger.dbg(TAG, "API_ERROR Failed to Get item List : " + response);
                                Toast.makeText(mApp, R.string.msg_err_server_error, Toast.LENGTH_SHORT).show();
                                RequestPremiumRestoreMessageActivity.this.finish();
                            } else {
                                if(premiumBackupRequestInfo.code == 2000) {
                                    if (premiumBackupRequestInfo.premium == 1) {
                                        // Disabling the button after acceptance also makes
                                        // isLock() return true, so neither onClick nor
                                        // onActivityResult can send the request again from this
                                        // screen.
                                        myRequestRestore.setEnabled(false);
                                        Toast.makeText(mApp, getString(R.string.msg_premium_restore_request_accepted), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // 有料会員課金ダイアログ表示
                                        mPremiumHelper.showConfirmPremiumCharge();
                                    }
                                } else {
                                    showErrorDialog(getString(R.string.msg_err_server_error));
                                }
                            }
                        } else {
                            Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void initialDatePicker() {
        // The current time serves as the To default and as the upper bound of both pickers.
        Calendar calendar = Calendar.getInstance();
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // To
        mToDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myRestoreTo.setText(formatStringDate(year, monthOfYear, dayOfMonth));
            }
        }, mYear, mMonth, mDay);
        // today
        myRestoreTo.setText(formatStringDate(mYear, mMonth, mDay));

        // From
        Calendar calendarFrom = Calendar.getInstance();
        // The From default is the same day one year earlier; Calendar.add adjusts the day when
        // that day does not exist in the earlier year.
        calendarFrom.add(Calendar.YEAR, -1);
        int mYearFrom = calendarFrom.get(Calendar.YEAR);
        int mMonthFrom = calendarFrom.get(Calendar.MONTH);
        int mDayFrom = calendarFrom.get(Calendar.DAY_OF_MONTH);
        // the bound is the start of that day: a bound later than the picker's own date is refused
        calendarFrom = new GregorianCalendar(mYearFrom, mMonthFrom, mDayFrom);
        mFromDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myRestoreFrom.setText(formatStringDate(year, monthOfYear, dayOfMonth));
            }
        }, mYearFrom, mMonthFrom, mDayFrom);
        // today 1 year before
        myRestoreFrom.setText(formatStringDate(mYearFrom, mMonthFrom, mDayFrom));

        // set restrict of date
        mFromDatePickerDialog.getDatePicker().setMinDate(calendarFrom.getTimeInMillis());
        // Both pickers are limited to the same window, from midnight one year ago up to now; the
        // upper bound keeps the current time of day, so today can still be chosen.
        mFromDatePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        mToDatePickerDialog.getDatePicker().setMinDate(calendarFrom.getTimeInMillis());
        mToDatePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

    }

    /**
     * A user counts as registered when the stored email string is non-empty.
     */
    private boolean isRegistedMailaddress() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        return !TextUtils.isEmpty(mApp.getUserEmail());
    }

    /**
     * Back, touch-outside cancel and the Cancel button all reach negativeListener, with which 0
     * for a cancel, so each caller's unlock runs however the dialog is closed. Either listener may
     * be null.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener positiveListener) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.getActivity());
        builder.setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        if(null != negativeListener) negativeListener.onClick(dialog, 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(null != negativeListener) negativeListener.onClick(dialog, which);
                    }
                })
                .setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(null != positiveListener) positiveListener.onClick(dialog, which);
                    }
                });
        builder.create().show();
    }

    /**
     * Only dismisses the dialog; callers handle unlocking themselves.
     */
    private void showErrorDialog( String message ){
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.getActivity());
        builder.setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /** ロック状態を取得する */
    private boolean isLock() {
        // No separate lock field exists: the request button being disabled means locked.
        return !myRequestRestore.isEnabled();
    }
    /** ロック状態にする */
    private void lock(boolean isLock) {
        // While locked, the request button and the premium info link are disabled and the back
        // button is hidden, so the user can neither resubmit nor leave in the middle of the flow.
        myRequestRestore.setEnabled(!isLock);
        myAboutPremium.setEnabled(!isLock);
        mHeaderManager.getBtnLeft().setVisibility(isLock ? View.GONE : View.VISIBLE);
    }
}
