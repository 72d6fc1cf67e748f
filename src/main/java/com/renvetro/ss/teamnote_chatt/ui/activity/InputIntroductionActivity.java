/*
 * Edits the user's introduction text on the server. doCreate loads the current text through
 * IntroductionTask into the input field, and a watcher keeps a live character count. Save posts
 * the trimmed text when it is non-empty and asks for deletion when it is empty. A post rejected
 * with code 4090 is resent as a put, and a 200 response closes the screen. A spinner dialog covers
 * save requests until a callback hides it or 7 seconds pass.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.task.IntroductionTask;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InputIntroductionActivity extends BaseNonboundActivity implements View.OnClickListener {

    private HeaderManager mHeaderManager;

    private Button mySave;
    private EditText inputIntroduction;
    private TextView textCountView;

    private ProgressDialog mProgressDialog;


    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doCreate() {
        // Large-font mode uses the simpler layout. Both layouts must contain the mySave,
        // inputIntroduction and introductionCount ids that are looked up below.
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_introduction_input_simple);
        } else {
            setContentView(R.layout.activity_introduction_input);
        }
		// This one dialog instance is reused by showProgressDialog and hideProgressDialog.
		mProgressDialog = new ProgressDialog(this);

        // header settings
        mHeaderManager = new HeaderManager(this, null, getString(R.string.com_introduction),
                new HeaderManager.BackOnlyHeaderOnClickListener(this));
        Button myLeft = (Button) this.mHeaderManager.getBtnLeft();
        myLeft.setText(R.string.com_back);
        myLeft.setVisibility(View.VISIBLE);

        mySave = (Button) getViewById(R.id.mySave);
        inputIntroduction = (EditText) getViewById(R.id.inputIntroduction);
        textCountView = (TextView) getViewById(R.id.introductionCount);

        inputIntroduction.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int count = s.length();
                // The count is the length of the untrimmed text, while save trims it. For example,
                // "  hi " shows 5 but saves "hi".
                textCountView.setText(getString(R.string.introduction_count, count));
            }
        });

        mySave.setOnClickListener(this);

        // The load starts without showing the spinner, so the hideProgressDialog call in its
        // callback normally does nothing.
        IntroductionTask.taskGetIntroduction(mApp, getIntroductionCallback());

    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doFinalize() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mySave:
                // Whitespace-only input trims to empty, so saving it sends a delete request
                // instead of a post.
                String value = inputIntroduction.getText().toString().trim();
                // When offline, only a toast is shown, and the spinner is never displayed.
                if (CtxUtil.isActiveNetworkConnected(this)) {
                    showProgressDialog();
                    if (!TextUtils.isEmpty(value)) {
                        Bundle data = new Bundle();
                        data.putString("value", value);
                        IntroductionTask.taskPostIntroduction(mApp, data, getRegisterIntroductionCallback());
                    } else {
                        IntroductionTask.taskDeleteIntroduction(mApp, getDeleteIntroductionCallback());
                    }
                } else {
                    Toast.makeText(this, R.string.msg_err_checkConnection, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }


    public BaseApiTaskWithToken.ApiFinishCallback getRegisterIntroductionCallback() {
        return new BaseApiTaskWithToken.ApiFinishCallback() {
            @Override
            public void callback(String response) {
                // An empty response skips parsing, so no toast appears. The dialog is hidden and
                // the screen stays open.
                if (!TextUtils.isEmpty(response)) {
                    parseJson(response);
                }
                hideProgressDialog();
            }
        };
    }

    private void parseJson(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // optInt returns 0 when http_status is missing, so such a response is treated as a
            // failure.
            int status = jsonObject.optInt("http_status");
            if (status == 200) {
                Toast.makeText(this, R.string.msg_info_saved, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                int code = jsonObject.optInt("code");
                // For example, a post that returns a non-200 status with code 4090 is resent as a
                // put with the same trimmed text and the same callback. A put that then returns
                // 200 shows "saved" and finishes the activity.
                if (code == 4090) {
                    // 既に登録済みのため更新する
                    String value = inputIntroduction.getText().toString().trim();
                    Bundle data = new Bundle();
                    data.putString("value", value);
                    IntroductionTask.taskPutIntroduction(mApp, data, getRegisterIntroductionCallback());
                } else {
                    Toast.makeText(this, R.string.msg_err_failedToSave, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON produces the same failure toast as an error status.
            Toast.makeText(this, R.string.msg_err_failedToSave, Toast.LENGTH_SHORT).show();
        }
    }

    public BaseApiTaskWithToken.ApiFinishCallback getIntroductionCallback() {
        return new BaseApiTaskWithToken.ApiFinishCallback() {
            @Override
            public void callback(String response) {
                if (!TextUtils.isEmpty(response)) {
                    parseIntroduction(response);
                }
                hideProgressDialog();
            }
        };
    }

    private void parseIntroduction(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int status = jsonObject.optInt("http_status");
            if (status == 200) {
                // optString gives an empty string when value is missing. An empty value leaves the
                // field untouched.
                String value = jsonObject.optString("value");
                if (!TextUtils.isEmpty(value)) {
                    inputIntroduction.setText(value);
                }
            }
        } catch (JSONException e) {
            // When the response cannot be parsed, the field simply stays as it is, and no message
            // is shown.
            e.printStackTrace();
        }
    }


    public BaseApiTaskWithToken.ApiFinishCallback getDeleteIntroductionCallback() {
        return new BaseApiTaskWithToken.ApiFinishCallback() {
            @Override
            public void callback(String response) {
                // A message appears only when the status is 200 and is_deleted is true. Every
                // other outcome, including bad JSON, just hides the dialog and keeps the screen
                // open.
                JSONObject jsonObject = null;
                if (!TextUtils.isEmpty(response)) {
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        hideProgressDialog();
                    }
                }
                if (jsonObject != null) {
                    int status = jsonObject.optInt("http_status");
                    if (status == 200) {
                        boolean is_deleted = jsonObject.optBoolean("is_deleted");
                        if (is_deleted) {
                            Toast.makeText(InputIntroductionActivity.this,
                                    getString(R.string.msg_info_deletePiece, getString(R.string.com_introduction)),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                hideProgressDialog();
            }
        };
    }


    // -------------------------------------
    // ProgressDialog for Api Task
    // -------------------------------------

    protected void showProgressDialog() {
        // Dismissing any dialog already showing first means repeated saves show a single spinner.
        hideProgressDialog();
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.msg_inProgress));
        mProgressDialog.show();
		// The spinner is dismissed after 7000 ms even if no callback has run. The Handler posts to
		// the thread that called this method.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}, 7000);
    }

    protected void hideProgressDialog() {
        // The null and isShowing checks let callers, including several callbacks, call this when
        // nothing is showing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
