/*
 * Asks the server whether the current user holds premium status and reports the outcome to a
 * caller through PremiumStateCallBack, optionally showing a ProgressBar while the request runs.
 * executePremiumCheck checks connectivity first, then sends an asynchronous GET. It parses the
 * response into PremiumStatusInfo and maps it to one PREMIUM_CALLBACK_STATUS value.
 * showConfirmPremiumCharge is the follow-up UI for a non-premium user: a dialog whose linked text
 * or purchase button opens AboutPremiumServiceActivity, while backing out finishes the host
 * activity. The constructor's Activity is shared by both paths, and its isFinishing state gates
 * callbacks and dialogs.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.AboutPremiumServiceActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;

public class PremiumHelper {
    private static final String TAG = PremiumHelper.class.getSimpleName();

    /**
     * Host screen; several callbacks and dialogs are skipped once it is finishing.
     */
    private Activity mActivity;
    /**
     * May be null, in which case no progress indicator is shown or hidden.
     */
    private ProgressBar mProgressBar;

    private App mApp;
    private Handler mHandler = new Handler();

    /**
     * Reset to false at the start of each network check and read when a non-empty response
     * arrives; while true, the response is reported as CANCEL instead of being parsed.
     */
    private boolean isCancelled;

    /**
     * Receives at most one status per check; premiumStatusInfo is non-null only for NOT_PREMIUM
     * and SUCCESS.
     */
    public interface PremiumStateCallBack {
        void onFinishExecute(PREMIUM_CALLBACK_STATUS status, PremiumStatusInfo premiumStatusInfo);
    }

    public enum PREMIUM_CALLBACK_STATUS {
        NETWORK_ERROR,
        SERVER_ERROR,
        INSUFFICIENT_COIN,
        DUPLICATE_ERROR,
        NOT_PREMIUM,
        CANCEL,
        SUCCESS
    }

    /**
     * The application context is cast to App, so the activity must belong to an application whose
     * class is App.
     */
    public PremiumHelper(Activity activity, ProgressBar progressBar) {
        this.mActivity = activity;
        this.mApp = (App) activity.getApplicationContext();
        this.mProgressBar = progressBar;
    }

    /**
     * When offline, NETWORK_ERROR is delivered synchronously and no request is made; otherwise the
     * outcome arrives later in the ApiRequester callback. isShowProgress controls both showing the
     * bar now and hiding it when the response comes back.
     */
    public void executePremiumCheck(boolean isShowProgress, final PremiumStateCallBack callback) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (!mApp.isNetworkAvailable()) {
            if (mActivity != null && !mActivity.isFinishing() && callback != null) {
                callback.onFinishExecute(PREMIUM_CALLBACK_STATUS.NETWORK_ERROR, null);
            }
            return;
        }
        isCancelled = false;

        //Loading
        if (mProgressBar != null && isShowProgress) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // The request carries no query parameters.
        Bundle params = new Bundle();
        ApiRequester.executeParallel(mApp, "https://api.service.example/service/v1/users/premium_status",
                BaseApiTaskWithToken.METHOD.GET, params, new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(final String result) {
                        //Hide processing
                        if (mProgressBar != null && isShowProgress) {
                            // The bar is hidden before any branching, so it is cleared on every
                            // outcome, including errors and cancel.
                            mProgressBar.setVisibility(View.GONE);
                        }

                        // A null or empty result is treated as a network failure in the else
                        // branch; only a non-empty one is parsed as JSON.
                        if (!TextUtils.isEmpty(result)) {
                            //Check status cancel
                            if (isCancelled) {
                                if (callback != null) {
                                    //Status is CANCEL
                                    callback.onFinishExecute(PREMIUM_CALLBACK_STATUS.CANCEL, null);
                                }
                                return;
                            }

                            // The body's http_status field must equal 200 before is_premium is
                            // examined; any other value gives SERVER_ERROR with no info.
                            PremiumStatusInfo premiumStatusInfo = new Gson().fromJson(result, PremiumStatusInfo.class);
                            if (premiumStatusInfo.http_status != 200) {
                                if (callback != null) {
                                    //Status is SERVER_ERROR
                                    callback.onFinishExecute(PREMIUM_CALLBACK_STATUS.SERVER_ERROR, null);
                                }
                                return;
                            }

                            // Only is_premium == 1 counts as premium; any other value, for example
                            // 0 or 2, yields NOT_PREMIUM and still passes the parsed info along.
                            if (premiumStatusInfo.is_premium != 1) {
                                if (callback != null) {
                                    //Status is NOT_PREMIUM
                                    callback.onFinishExecute(PREMIUM_CALLBACK_STATUS.NOT_PREMIUM, premiumStatusInfo);
                                }
                                return;

                            } else {
                                if (callback != null) {
                                    //Status is SUCCESS
                                    callback.onFinishExecute(PREMIUM_CALLBACK_STATUS.SUCCESS, premiumStatusInfo);
                                }
                            }

                        } else {
                            // Unlike the parsed branches, this failure path is reported only while
                            // the host activity is still alive.
                            if (mActivity != null && !mActivity.isFinishing()) {
                                if (callback != null) {
                                    //Status is NETWORK_ERROR
                                    callback.onFinishExecute(PREMIUM_CALLBACK_STATUS.NETWORK_ERROR, null);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Convenience overload that always shows the progress bar.
     */
    public void executePremiumCheck(final PremiumStateCallBack callback) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        executePremiumCheck(true, callback);
    }

    public void showConfirmPremiumCharge() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        // The message is built as a SpannableStringBuilder so that only the second paragraph acts
        // as a link; the dialog itself is shown only while the host activity is alive.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String firstLine = mApp.getString(R.string.msg_err_not_premium_member) + "\n\n";
        String secondLine = mApp.getString(R.string.com_premium_abount);
        sb.append(firstLine)
                .append(secondLine)
                .append("\n");

        // The span covers exactly the secondLine characters: with a 3-character firstLine such as
        // "A\n\n" and a 10-character secondLine it spans offsets 3 to 13, leaving the trailing
        // newline unlinked.
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (mActivity != null && !mActivity.isFinishing()) {
                    // Built with the application context but started from the activity, so it
                    // opens in the activity's task without extra flags.
                    Intent intent = new Intent(mApp, AboutPremiumServiceActivity.class);
                    mActivity.startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link in the link_off color with no underline, replacing the default
                // link styling.
                ds.setColor(mApp.getResources().getColor(R.color.link_off));
                ds.setUnderlineText(false);
            }
        }, firstLine.length(), firstLine.length() + secondLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (mActivity != null && !mActivity.isFinishing()) {
            new CustomAlertDialog.Builder(mActivity)
                    .setMessage(sb)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            if (mActivity != null && !mActivity.isFinishing()) {
                                mActivity.finish();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mActivity != null && !mActivity.isFinishing()) {
                                mActivity.finish();
                            }
                        }
                    })
                    .setPositiveButton(R.string.com_purchase, new DialogInterface.OnClickListener() {
                        // Purchase opens the about screen without finishing the host, and unlike
                        // the other handlers it does not check isFinishing first.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mApp, AboutPremiumServiceActivity.class);
                            mActivity.startActivity(intent);
                        }
                    })
                    .create()
                    .show();
        }
    }
}
