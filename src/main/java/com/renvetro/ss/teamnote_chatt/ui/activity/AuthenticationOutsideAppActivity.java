/*
 * Runs a sign-in hand-off for another app that opens this screen with a URI. handleIntent reads
 * the x-source, x-success, x-error and x-view-url query values from that URI and shows the
 * x-view-url page in a WebView. Tapping request posts the saved account credentials and x-source
 * to the cooperation API, and AuthenticationTask reads the JSON reply. A token, a denial or a
 * server error is then sent back by opening the x-success or x-error URI, and the activity closes.
 * The parameter fields are shared state between these steps, and each new intent that carries data
 * replaces them.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cooperation authentication API for external app.
 * 外部アプリからの起動時に認証用コードを取得し、外部アプリへ渡す
 */
public class AuthenticationOutsideAppActivity extends BaseBoundActivity implements View.OnClickListener {

    private HeaderManager mHeaderManager;

    private WebView mWebView;
    /**
     * Holds the most recent request; each tap of the request button replaces it with a new task.
     */
    private AuthenticationTask mGetAuthTokenTask;

    // 連携アプリ側から渡される引数群
    private String mXViewUrl;
    /**
     * Filled only in handleIntent. x-source must be non-empty or the screen closes. x-success and
     * x-error are set to null when they are http or https addresses, so results can only go back
     * through other schemes.
     */
    private String mXSource;
    private String mXSuccess;
    private String mXError;

    private static final String CALLBACK_CAUSE_DENIED = "denied";
    private static final String CALLBACK_CAUSE_SERVER_ERROR = "server_error";
    /**
     * Query keys added to the x-success and x-error URIs when results are returned.
     */
    private static final String FIVETALK_AUTH_KEY_TOKEN = "token";
    private static final String FIVETALK_AUTH_KEY_CAUSE = "cause";

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doCreate() {

    }

    @Override
    protected void doStartup() {

    }

    @Override
    protected void doFinalize() {

    }

    @Override
    protected void doDestroy() {
        super.doDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_outside_app);

        // header
        mHeaderManager = new HeaderManager(this, null, null, null);
        mHeaderManager.getTitle().setText(this.getString(R.string.com_auth));
        mWebView = (WebView) this.findViewById(R.id.webview);
        handleIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mApp.hasUserAccount()) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_auth_request:
                requestAuth();
                break;
            case R.id.btn_auth_cancel:
                cancelAuth();
                break;
            default:
                break;
        }
    }

    /**
     * The fields change only when the intent has a data URI. A new intent without data keeps the
     * earlier values and reloads the earlier page. With no x-source ever received, the activity
     * finishes before any page loads.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            mXSource = data.getQueryParameter("x-source");
            mXSuccess = data.getQueryParameter("x-success");
            mXError = data.getQueryParameter("x-error");
            mXViewUrl = data.getQueryParameter("x-view-url");
            // x-success、x-errorのhttp(s)スキームは除外
            if (mXSuccess != null && (mXSuccess.startsWith("http://") || mXSuccess.startsWith("https://"))) {
                mXSuccess = null;
            }
            if (mXError != null && (mXError.startsWith("http://") || mXError.startsWith("https://"))) {
                mXError = null;
            }
        }

        if (TextUtils.isEmpty(mXSource)) {
            finish();
            return;
        } else {
            // Setting a WebViewClient makes the WebView load links itself rather than passing them
            // to another app.
            mWebView.setWebViewClient(createSimpleWebViewClient());
            mWebView.loadUrl(mXViewUrl);
        }
    }

    // 認証要求
    private void requestAuth() {
        if (!mApp.isNetworkAvailable()) {
            createCloseDialog(this, R.string.msg_networkDisconnected).show();
            return;
        }

        // リクエストの作成
        Bundle postParams = new Bundle();
        postParams.putAll(CtxUtil.getCommonApiParam(this.getApplicationContext()));

        // Credentials are sent only when an account exists, and are left out otherwise.
        if (mApp.hasUserAccount()) {
            postParams.putString("username", mApp.getUsername());
            postParams.putString("password", mApp.getPassword());
        }

        postParams.putString("app", mXSource);
        mGetAuthTokenTask = new AuthenticationTask("https://teamnote.renvetro.com/api/001/coop.php", this.getApplicationContext());
        // The task runs on the parallel executor, and its reply arrives in
        // AuthenticationTask.onPostExecute on the UI thread.
        AsyncTaskExecutionHelper.executeParallel(mGetAuthTokenTask, new Bundle[]{postParams});
    }

    // 認証キャンセル
    private void cancelAuth() {
        // The user's refusal is reported with the cause "denied".
        callbackError(CALLBACK_CAUSE_DENIED);
    }

    // 認証結果取得コールバック(成功)通知
    private void callbackSuccess(String token) {
        if (mXSuccess != null) {
            Uri uri = Uri.parse(mXSuccess).buildUpon().appendQueryParameter(FIVETALK_AUTH_KEY_TOKEN, token).build();
            Intent i = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // 外部アプリ起動失敗
            }
        }
        // The activity finishes in every case, including when x-success is null or no app can
        // handle the URI.
        finish();
    }

    // 認証結果取得コールバック(失敗)通知
    private void callbackError(String cause) {
        if (mXError != null) {
            Uri uri = Uri.parse(mXError).buildUpon().appendQueryParameter(FIVETALK_AUTH_KEY_CAUSE, cause).build();
            Intent i = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // 外部アプリ起動失敗
            }
        }
        finish();
    }

    /**
     * The override only calls the default, which lets the WebView keep every navigation.
     */
    private WebViewClient createSimpleWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    /**
     * The OK button finishes the given activity without sending a result to the external app.
     */
    private static Dialog createCloseDialog(final Activity activity, int message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        return ad.create();
    }

    private static Dialog createCloseDialog(final Activity activity, String title, String message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        return ad.create();
    }

    private class AuthenticationTask extends BaseJsonTask {
        public AuthenticationTask(String url, Context context) {
            super(url, context);
        }

        /**
         * A null result is treated as a network failure. In that case only the closing dialog
         * appears and no callback is made.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null) {
                createCloseDialog(AuthenticationOutsideAppActivity.this, R.string.msg_networkDisconnected).show();
                return;
            }
            try {
                // Success needs both code 200 and status "ok". Any other reply shows the server's
                // cause and message from the content object.
                if (result.getInt("code") == 200 && result.getString("status").equals("ok")) {
                    String token = result.getJSONObject("content").getString("token");
                    callbackSuccess(token);
                } else {
                    String error_title = result.getJSONObject("content").getString("cause");
                    String error_message = result.getJSONObject("content").getString("message");
                    AlertDialog.Builder builder = new AlertDialog.Builder(AuthenticationOutsideAppActivity.this.getActivity());
                    builder.setTitle(error_title)
                            .setMessage(error_message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The server's own cause is only displayed; the
                                            // external app always receives "server_error".
                                            callbackError(CALLBACK_CAUSE_SERVER_ERROR);
                                        }
                                    });
                    builder.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                createCloseDialog(AuthenticationOutsideAppActivity.this, R.string.msg_serverBusy).show();
            }
        }
    }
}
