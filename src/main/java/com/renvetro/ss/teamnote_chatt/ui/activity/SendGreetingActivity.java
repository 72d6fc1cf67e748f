/*
 * Lets the user edit a greeting pre-filled with their display name and send it, as a friend
 * application through FindFriendTask.taskPostFriendsApply, to the user named in the "userName"
 * extra. Tapping send disables the button and shows a spinner with a 7-second timeout. The API
 * callback cancels the timeout, enables the button again and hands a non-empty result to
 * doCallback. doCallback finishes with RESULT_OK on http_status 200, and otherwise shows a failure
 * toast, also closing the screen when the code is 4090. mHandler, mTimeoutRunnable and
 * mProgressDialog are shared by showProgressDialog, hideProgressDialog and the callback.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.task.FindFriendTask;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * あいさつ文を送信する画面です。
 */
public class SendGreetingActivity extends BaseBoundActivity implements View.OnClickListener {

    private EditText greetingMessage;
    private Button sendGreetingBtn;
    private FrameLayout frameLayout;
    private String userName = "";
    private ProgressDialog mProgressDialog;
    private NameManager nameManager;
    private final Handler mHandler = new Handler();
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // After 7 s a still-open dialog is closed. The send button stays disabled until the
            // API callback arrives and runs doCallback.
            if (mProgressDialog.isShowing()) {
                hideProgressDialog();
            }
        }
    };

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_send_greeting);

        // Intentの中に格納されている値を取得します。
        userName = getIntent().getStringExtra("userName");
        // NameManager must exist before bindView, which uses it to fill in the greeting.
        nameManager = new NameManager(this);
        setUpToolbar();
        bindView();
        // The dialog is created in doCreate, so mTimeoutRunnable can call isShowing on it without
        // a null check.
        mProgressDialog = new ProgressDialog(this);
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doFinalize() {
    }

    private void bindView() {
        sendGreetingBtn = (Button) findViewById(R.id.sendGreetingBtn);
        greetingMessage = (EditText) findViewById(R.id.greetingMessage);
        // あいさつ文に名前の書き込み
        String greeting = getString(R.string.com_greeting_template, nameManager.getName(mApp.getUsername()));
        // The template's placeholder is filled with the name NameManager returns for the current
        // user's username, and the user can edit the text before sending.
        greetingMessage.setText(greeting);

        sendGreetingBtn.setOnClickListener(this);
    }

    /**
     * ヘッダー設定
     */
    private void setUpToolbar() {
        frameLayout = (FrameLayout) findViewById(R.id.toolbar_container);
        View header = View.inflate(this, R.layout.include_header, null);
        frameLayout.addView(header);
        HeaderManager mHeaderManager = new HeaderManager(this, header, getString(R.string.com_send_greetings), null);
        Button myBtnLeft = (Button) mHeaderManager.getBtnLeft();
        myBtnLeft.setVisibility(View.VISIBLE);
        myBtnLeft.setText(getString(R.string.com_back));
        // The back button and the send button share this activity's onClick, which tells them
        // apart by view id.
        myBtnLeft.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId() /*to get clicked view id**/) {
            case R.id.myBtnLeft:

                finish();
                setResult(RESULT_CANCELED);
                break;

            case R.id.sendGreetingBtn:
                if (greetingMessage != null) {
                    // Empty text is ignored without a message, and the button stays enabled.
                    if (!TextUtils.isEmpty(greetingMessage.getText().toString())) {
                        String message = greetingMessage.getText().toString();
                        Bundle bundle = new Bundle();
                        // "sendTo" and "message" are the keys the task reads from this bundle.
                        bundle.putString("sendTo", userName);
                        bundle.putString("message", message);
                        // The button is disabled before the request goes out, so a second tap
                        // cannot send twice while it is pending.
                        sendGreetingBtn.setEnabled(false);
                        showProgressDialog();
                        FindFriendTask.taskPostFriendsApply(mApp, bundle, getFinishCallback());
                    }
                }
                break;
        }
    }

    /**
     * @return 招待送信時のコールバック
     */
    private BaseApiTaskWithToken.ApiFinishCallback getFinishCallback() {
        return new BaseApiTaskWithToken.ApiFinishCallback() {
            @Override
            public void callback(String result) {
                // The button is enabled again even on success. doCallback then disables it again
                // for status 200 before finishing. A null or empty result gives only the failure
                // toast.
                mHandler.removeCallbacks(mTimeoutRunnable);
                sendGreetingBtn.setEnabled(true);
                if (!TextUtils.isEmpty(result)) {
                    doCallback(result);
                } else {
                    Toast.makeText(SendGreetingActivity.this, getString(R.string.fb_err_failedToSend), Toast.LENGTH_SHORT).show();
                }
                hideProgressDialog();
            }
        };
    }

    private void doCallback(final String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // optInt returns 0 when the key is missing, which counts as failure. For example,
            // {"http_status":409,"code":4090} shows the failure toast, then closes the screen with
            // RESULT_CANCELED.
            int status_code = obj.optInt("http_status");
            if (status_code == 200) {
                sendGreetingBtn.setEnabled(false);
                Toast.makeText(SendGreetingActivity.this, getString(R.string.fb_info_sent), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                Toast.makeText(SendGreetingActivity.this, getString(R.string.fb_err_failedToSend), Toast.LENGTH_SHORT).show();
                if (obj.optInt("code") == 4090) {
                    sendGreetingBtn.setEnabled(false);
                    finish();
                    setResult(RESULT_CANCELED);
                }
            }
        } catch (JSONException e) {
            // A malformed response is logged and reported as a failed send; the caller still hides the dialog.
            e.printStackTrace();
            Toast.makeText(SendGreetingActivity.this, getString(R.string.fb_err_failedToSend), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * プログレスダイアログを表示します。
     */
    protected void showProgressDialog() {
        // An open dialog is dismissed first, and the pending timeout is removed before posting, so
        // each call restarts the 7000 ms timer instead of stacking runnables.
        hideProgressDialog();
        //プログレスダイアログ設定
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.msg_inProgress));
        //プログレスダイアログ表示
        mProgressDialog.show();
        //一定時間表示されたらプログレスダイアログを強制的に消す
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, 7000);
    }

    /**
     * プログレスダイアログを非表示にします。
     */
    protected void hideProgressDialog() {
        // The null check covers calls that could arrive before doCreate has created the dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
