/*
 * Handles in-app purchase bookkeeping for a screen: it keeps purchase state in a process-wide
 * singleton, cancels payments on the server, updates locally stored payment rows and shows the
 * result dialogs. doPurchase must run first. It sets the activity, the purchasing SKU, a fresh
 * random developer payload and the coin-target flag that the dialogs read later. Local payment
 * rows live in the SQLite database from DbHelper and are found through DbPayments by log id or
 * developer payload. Outcomes reach the caller through OnVerifyListener, or through the activity
 * being finished when no listener is set.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPayments;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ProductItem;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PurchaseHelper {

    public interface OnSetupListener {
        void onSetupSuccess();

        void onSetupFailed();
    }

    public interface PurchaseCallback {
        void onStartVerifyReceipt();

        void onFinishVerifyReceipt();

        void onStartConsume();

        void onFinishConsume();
    }

    /**
     * Called from the verified dialog's OK button, and only when the coin target was reached and
     * the activity is alive.
     */
    public interface OnVerifyListener {
        void onVerifySuccess();

        void onVerifyFailed();
    }

    private static final String TAG = PurchaseHelper.class.getSimpleName();

    private static final int RC_REQUEST = 10001;

    /**
     * Created by the first getInstance call; later calls return it unchanged and ignore their
     * context argument.
     */
    private static PurchaseHelper instance;

    private static AtomicBoolean isInappExecuting = new AtomicBoolean(false);

    private boolean mReachTargetCoin;//true:coin after purchase is enough. false:otherwise

    private boolean isSetUp;

    private String mPurchasingSku = null;
    /**
     * Set to a new random UUID string by each doPurchase call.
     */
    private String mDeveloperPayload = null;

    private Context mContext;

    private Activity mActivity;

    private OnVerifyListener mOnVerifyListener;

    /**
     * Set by doPurchase; each dialog method returns without showing anything while it is false.
     */
    private boolean isShowDialog = false;

    private long mLogId;

    private AtomicInteger retryCnt = new AtomicInteger();

    private App mApp;

    private PurchaseCallback mPurchaseCallback;

    private PurchaseHelper(Context context) {
        mContext = context;
        mApp = (App) mContext.getApplicationContext();
    }

    public static PurchaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseHelper(context);
        }

        return instance;
    }

    public void startSetup(final OnSetupListener onSetupListener) {

    }

    private void reservePurchase(final ProductItem productItem) {

    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Asks the server to cancel the payment with this log id and, once the server confirms,
     * deletes the matching local row. Does nothing when offline; logId must be non-null because
     * putLong unboxes it.
     */
    private void cancelPurchase(final Long logId) {
        if (!mApp.isNetworkAvailable()) {
            return;
        }

        Bundle params = new Bundle();
        params.putLong("log_id", logId);

        ApiRequester.executeParallel(mApp, "https://api.service.example/service/v1/payment/cancel",
                BaseApiTaskWithToken.METHOD.POST, params, new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String result) {
                        if (TextUtils.isEmpty(result)) {
                            Logger.dbg(TAG, "Cancel purchase is api error.");
                        } else {
                            JsonObject resultObj = new Gson().fromJson(result, JsonObject.class);
                            // Success requires a numeric code field equal to 2000; a missing or
                            // different code is logged as an API error and the local row is kept.
                            if (resultObj.has("code") && resultObj.get("code").getAsInt() == 2000) {
                                Logger.dbg(TAG, "Cancel purchase is success.");

                                SQLiteDatabase db = DbHelper.getInstance(mContext.getApplicationContext()).getWritableDatabase();
                                // The row is looked up by log id; when none exists there is
                                // nothing to delete, and a failed delete is only logged.
                                DbPayments payments = DbPayments.getPaymentsByLogId(db, logId);
                                if (payments != null) {
                                    if (!payments.delete(db)) {
                                        Logger.dbg(TAG, "Error delete payment receipt.");
                                    }
                                }
                            } else {
                                Logger.dbg(TAG, "Cancel purchase is api error.");
                            }
                        }
                    }
                });
    }

    public void retryVerifyReceipt() {
        Logger.dbg(TAG, "retryVerifyReceipt");
    }

    public void doVerifyReceipt(final String identifier, final String receipt, final String price, final long logid) {
        Logger.dbg(TAG, "Do Verify Receipt");
    }

    /**
     * Marks the payment whose developer payload equals token as consumed, then verifies its stored
     * receipt; if no row matches, nothing happens.
     */
    private void doSaveReceipt(String token) {
        SQLiteDatabase db = DbHelper.getInstance(mContext.getApplicationContext()).getWritableDatabase();
        DbPayments payments = DbPayments.getPaymentsByDeveloperPayload(db, token);
        if (payments != null) {
            payments.consumed = 1;
            // Verification below still runs even when saving the consumed flag fails.
            if (!payments.save(db)) {
                Logger.dbg(TAG, "Error update Purchase consumed. ");
            }
            doVerifyReceipt(payments.identifier, payments.receipt, payments.price, payments.logid);
        }
    }

    /**
     * Maps a verification code to a message: 0 success, -1 duplicate, -2 incorrect data; any other
     * code leaves message null and counts as a failure.
     */
    private void showVerifiedDialog(final int code) {
        if (isShowDialog) {
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            Logger.dbg(TAG, "showVerifiedDialog");
            String message = null;
            boolean isSuccess = false;
            switch (code) {
                case 0://success
                    message = mApp.getString(R.string.msg_purchase_succes);
                    isSuccess = true;
                    break;
                case -1://duplicate Đã giao dịch thành công
                    message = mApp.getString(R.string.msg_err_purchase_duplicate);
                    break;
                case -2://incorrect data
                    message = mApp.getString(R.string.msg_purchase_incorrect);
                    break;
            }
            // Copied into an effectively final local so the anonymous click listener can read it.
            final boolean verifySuccess = isSuccess;

            // Not cancelable, so the user must press the positive button to go on.
            new CustomAlertDialog.Builder(mActivity)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Result handling happens only when the purchase reached the coin
                            // target; otherwise OK just closes the dialog. setResult(-1) sets
                            // Activity.RESULT_OK.
                            if (mActivity != null && !mActivity.isFinishing() && mReachTargetCoin) {
                                mActivity.setResult(-1);
                                // A registered listener takes over; without one the activity
                                // finishes right after its result is set.
                                if (mOnVerifyListener != null) {
                                    if (verifySuccess) {
                                        mOnVerifyListener.onVerifySuccess();
                                    } else {
                                        mOnVerifyListener.onVerifyFailed();
                                    }
                                } else {
                                    mActivity.finish();
                                }
                            }

                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Offers to retry verification with the same receipt data: yes calls doVerifyReceipt again, no
     * only dismisses.
     */
    private void showRetryDialog(final String identifier, final String receipt, final String price, final long logid) {
        if (isShowDialog) {
            if (mActivity != null && !mActivity.isFinishing()) {
                Logger.dbg(TAG, "showRetryDialog");
                new CustomAlertDialog.Builder(mActivity)
                        .setMessage(mApp.getString(R.string.msg_err_purchase_buy))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doVerifyReceipt(identifier, receipt, price, logid);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Same retry flow as showRetryDialog, but the message reports a lost network connection.
     */
    private void showRetryDialogWithNetError(final String identifier, final String receipt, final String price, final long logid) {
        if (isShowDialog) {
            if (mActivity != null && !mActivity.isFinishing()) {
                Logger.dbg(TAG, "showRetryDialog");
                new CustomAlertDialog.Builder(mActivity)
                        .setMessage(mApp.getString(R.string.msg_networkDisconnected))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doVerifyReceipt(identifier, receipt, price, logid);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Stores the purchase state before reservePurchase runs, because the dialogs and listeners
     * read these fields later. productItem must be non-null, and each call replaces the previous
     * activity and payload.
     */
    public void doPurchase(final Activity activity, ProductItem productItem, boolean reachTargetCoin) {
        isShowDialog = true;
        mActivity = activity;
        mPurchasingSku = productItem.product_id;
        mDeveloperPayload = UUID.randomUUID().toString();
        mReachTargetCoin = reachTargetCoin;
        reservePurchase(productItem);
    }

    public static class Receipt {
        public String purchaseToken;
        public String productId;
        public long purchaseTime;
        public int purchaseState;
        public String developerPayload;
        public Boolean autoRenewing;
        public String packageName;
        public String orderId;
    }

    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        mPurchaseCallback = purchaseCallback;
    }

    /**
     * With null, the verified dialog finishes the activity instead of calling back.
     */
    public void setOnVerifyListener(OnVerifyListener onVerifyListener) {
        this.mOnVerifyListener = onVerifyListener;
    }
}
