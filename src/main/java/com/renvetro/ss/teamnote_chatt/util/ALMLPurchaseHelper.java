/*
 * Runs an in-app purchase through an ALMLClient and tracks each purchase in a local payments
 * table. doPurchase stores the SKU, a fresh payload and the target-coin flag, and reservePurchase
 * registers the purchase with the server and inserts a payments row. It then asks the client to
 * issue a receipt. The shared mIItemReceiptCallback checks the receipt's signature and payload,
 * stores the receipt in the row, invalidates the item and marks the row consumed; failures mark
 * the row canceled and cancel it on the server. retryVerifyReceipt re-confirms outstanding
 * receipts, and the static isInappExecuting flag keeps two invalidate calls from overlapping.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;

import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * mApp, mContext, mAlmlClient, mSeed, startSetup, unbind and isShowDialogByLibrary are not
 * declared here, so they come from BaseALMLHelper; mContext is reached as BaseALMLHelper.mContext,
 * so it is static there.
 */
public class ALMLPurchaseHelper extends BaseALMLHelper {

    private static final String TAG = ALMLPurchaseHelper.class.getSimpleName();

    /**
     * Activity given to doPurchase; every dialog is built on it, and it is finished on success
     * when mReachTargetCoin is set. It stays null if only retryVerifyReceipt is used, and then the
     * dialog methods return early.
     */
    private Activity mActivity;

    /**
     * Set true by doPurchase and false by retryVerifyReceipt; all four dialog methods return at
     * once while it is false, so a retry pass reports only through OnRetryVerifyReceiptListener.
     */
    private boolean isPurchasing;
    /**
     * Told when consumption starts and ends; may be null, and every call site checks for that.
     */
    private PurchaseCallback mPurchaseCallback;
    /**
     * Set by retryVerifyReceipt; when present, confirm and invalidate results are reported to it
     * and no error dialog is shown for invalidate failures.
     */
    private OnRetryVerifyReceiptListener mOnRetryVerifyReceiptListener;

    /**
     * Static, so it is shared by every helper instance. It is set true just before invalidateItem
     * is called and set false when an issue or invalidate result arrives. reservePurchase refuses
     * to start while it is true, and the result handlers start no second invalidate while it is
     * true.
     */
    private static AtomicBoolean isInappExecuting = new AtomicBoolean(false);

    // Current purchase item
    private String mPurchasingSku = null;
    /**
     * A random UUID per purchase. It is posted to the server, stored in the payments row, passed
     * to issueReceipt, and must come back as the receipt's summary text for the purchase to count.
     */
    private String mDeveloperPayload = null;
    /**
     * Server log id from the start response; it is the key used to find, cancel or update this
     * purchase's row.
     */
    private long mLogId;
    /**
     * When true, a confirmed purchase finishes the host activity with RESULT_OK from
     * showVerifiedDialog.
     */
    private boolean mReachTargetCoin;

    public ALMLPurchaseHelper(Context context) {
        super(context);
    }

    /**
     * All fields are set before reservePurchase because the asynchronous callbacks read them
     * later. A second call before the first purchase completes overwrites them, so earlier
     * callbacks then see the new payload and SKU.
     */
    public void doPurchase(Activity activity, ProductItem item, boolean reachTargetCoin) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        mActivity = activity;
        isPurchasing = true;
        // Used later by issueReceipt and by invalidateItem, and cleared once the issued receipt
        // has been handled.
        mPurchasingSku = item.au_item_id;
        mDeveloperPayload = UUID.randomUUID().toString();
        mReachTargetCoin = reachTargetCoin;
        reservePurchase(item);
    }

    private void reservePurchase(ProductItem item) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        // Without a network only a toast is shown; no server call is made and no row is written.
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(mApp, R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
            return;
        }

        // An invalidate is still running (see isInappExecuting), so a new purchase is refused with
        // a toast.
        if (isInappExecuting.get()) {
            Toast.makeText(mApp, R.string.msg_err_cannot_start_purchase_flow, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("developerPayload", mDeveloperPayload);
        // Posts the payload to the payment start endpoint; the callback receives the raw response
        // body, or an empty string or null on failure.
        ApiRequester.executeParallel(mApp, "https://api.example/service/v1/payment/start",
                BaseApiTaskWithToken.METHOD.POST, bundle,
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String json) {
                        // An empty or null body means the request failed, so the flow stops with a
                        // toast and nothing is stored.
                        if (TextUtils.isEmpty(json)) {
                            Toast.makeText(mApp, R.string.msg_err_cannot_start_purchase_flow,
                                    Toast.LENGTH_SHORT).show();

                            return;
                        }

                        Gson gson = new Gson();
                        JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
                        // Only a response whose code equals 2000 counts as success; a missing code
                        // or any other value shows the toast. log_id is read only on that success
                        // branch.
                        if (jsonObject.has("code") && (jsonObject.get("code").getAsInt() == 2000)) {
                            mLogId = jsonObject.get("log_id").getAsLong();

                            // The row is inserted before the receipt is requested, so the log id
                            // is already stored when the issue result arrives and needs to cancel
                            // or update it.
                            SQLiteDatabase db = DbHelper.getInstance(mContext.getApplicationContext()).getWritableDatabase();

                            // insert payment item
                            DbPayments payment = new DbPayments();
                            // identifier, receipt, itemtype and signature start empty and consumed
                            // and canceled start at 0; onIssueReceiptResult or
                            // onConfirmReceiptResult fill them in later.
                            payment.identifier = "";
                            payment.developerPayload = mDeveloperPayload;
                            payment.logid = mLogId;
                            payment.receipt = "";
                            payment.price = item.au_item_price;
                            payment.itemtype = "";
                            payment.signature = "";
                            payment.consumed = 0;
                            payment.canceled = 0;
                            payment.datetime = new Date().getTime();

                            // The receipt is requested only when the row was saved and an activity
                            // is set; if either fails the flow stops here without any message.
                            if (payment.save(db)) {
                                if (mActivity != null) {
                                    startSetup(new OnSetupListener() {
                                        @Override
                                        public void onSetupSuccess() {
                                            Logger.dbg(TAG, "#reservePurchase issueReceipt DeveloperPayload = " + mDeveloperPayload);
                                            // The result arrives asynchronously in
                                            // onIssueReceiptResult of mIItemReceiptCallback, which
                                            // compares the receipt's summary against this same
                                            // payload.
                                            mAlmlClient.issueReceipt(mSeed, mIItemReceiptCallback, mPurchasingSku, null, mDeveloperPayload);
                                        }

                                        @Override
                                        public void onSetupFailed(int result) {
                                        }
                                    });
                                }
                            }
                        } else {
                            Toast.makeText(mApp, R.string.msg_err_cannot_start_purchase_flow,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Asks the server to cancel the given log id and, on code 2000, deletes the matching local
     * row. With no network, or on any failed or non-2000 response, it only returns or logs, so the
     * row stays in the table with canceled set by the caller.
     */
    private void cancelPurchase(final Long logId) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (!mApp.isNetworkAvailable()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putLong("log_id", logId);

        ApiRequester.executeParallel(mApp, "https://api.example/service/v1/payment/cancel",
                BaseApiTaskWithToken.METHOD.POST, bundle, new ApiRequester.ApiVFinishCallback() {
            @Override
            public void callback(String json) {
                if (TextUtils.isEmpty(json)) {
                    Logger.dbg(TAG, "Cancel purchase is api error.");
                    return;
                }

                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
                if (jsonObject.has("code") && (jsonObject.get("code").getAsInt() == 2000)) {
                    Logger.dbg(TAG, "Cancel purchase is success.");

                    SQLiteDatabase db = DbHelper.getInstance(mContext.getApplicationContext()).getWritableDatabase();

                    // delete payment item
                    DbPayments item = DbPayments.getPaymentsByLogId(db, logId);
                    // A row that is not found counts as already gone; only a failed delete of an
                    // existing row is logged.
                    if (item != null && !item.delete(db)) {
                        Logger.dbg(TAG, "Error delete payment receipt.");
                    }
                } else {
                    Logger.dbg(TAG, "Cancel purchase is api error.");
                }
            }
        });
    }

    /**
     * Clears isPurchasing so that no dialog appears during the retry, then starts two independent
     * things: a confirmReceipt call answered in onConfirmReceiptResult, and a loop over the stored
     * rows.
     */
    public void retryVerifyReceipt(OnRetryVerifyReceiptListener listener) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        mOnRetryVerifyReceiptListener = listener;
        isPurchasing = false;

        Logger.dbg(TAG, "#retryVerifyReceipt confirmReceipt");
        // Asynchronous: the loop below runs before onConfirmReceiptResult is delivered.
        mAlmlClient.confirmReceipt(mSeed, mIItemReceiptCallback, null, null, null, 1);

        SQLiteDatabase db = DbHelper.getInstance(
                mContext.getApplicationContext()).getWritableDatabase();
        // Rows with an empty receipt never got a receipt from the issue step, so they are skipped.
        // Every row that has one is passed to doVerifyReceipt, including rows already marked
        // consumed or canceled.
        List<DbPayments> payments = DbPayments.getPaymentsList(db);
        for (DbPayments payment : payments) {
            if (!TextUtils.isEmpty(payment.receipt)) {
                Logger.dbg(TAG, "#retryVerifyReceipt doVerifyReceipt");
                doVerifyReceipt(payment.identifier, payment.receipt, payment.price, payment.logid);
            }
        }
    }

    public void doVerifyReceipt(String identifier, String receipt, String price, long logid) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
    }

    /**
     * True only when a payload is stored and userData equals it exactly. For example, a stored
     * payload "abc" and summary "abc" give true, and an empty stored payload gives false. userData
     * must not be null; both callers check the summary with TextUtils.isEmpty first.
     */
    private boolean verifyDeveloperPayload(String userData) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        if (TextUtils.isEmpty(mDeveloperPayload) || !userData.equals(mDeveloperPayload)) {
            return false;
        }
        return true;
    }

    /**
     * Checks a receipt against its signature. The Base64 signature is RSA-decrypted with the
     * public key into an expected hex string. The receipt text is MD5-hashed and written as hex,
     * and the two strings are compared. It returns false when decryption yields nothing.
     */
    private boolean verifySignature(String itemReceiptData, String signature) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        byte[] signData = Base64.decode(signature, 2);
        Cipher cp = null;
        try {
            cp = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        try {
            cp.init(Cipher.DECRYPT_MODE, decodePublicKey());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        byte[] cipherText = null;
        try {
            cipherText = cp.doFinal(signData);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        if (cipherText == null) {
            return false;
        }

        // The decrypted bytes are read with the platform default charset and are expected to be
        // the lowercase hex MD5 of the receipt.
        String md5s = new String(cipherText);
        MessageDigest md5Inst = null;
        try {
            md5Inst = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The receipt is also encoded with the default charset, so both sides of the comparison
        // depend on the same platform setting.
        md5Inst.update(itemReceiptData.getBytes());
        byte[] md5bytes = md5Inst.digest();
        StringBuilder builder = new StringBuilder();
        // Each byte becomes exactly two hex digits, so the 16-byte MD5 digest gives 32 characters.
        // The mask turns a signed byte into 0..255, so (byte)-1 becomes 255 and then "ff". Values
        // below 16 get a leading zero: 0x0a gives "a" from toHexString, which becomes "0a".
        for (int index = 0; index < md5bytes.length; index++) {
            if ((md5bytes[index] & 0xff) < 16) {
                builder.append("0").append(Integer.toHexString(md5bytes[index] & 0xff));
            } else {
                builder.append(Integer.toHexString(md5bytes[index] & 0xff));
            }
        }
        // The comparison is case-sensitive and toHexString emits lowercase, so an uppercase
        // expected string never matches.
        boolean result = builder.toString().equals(md5s);

        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName() + " : result = "
                + result);

        return result;
    }

    private PublicKey decodePublicKey() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        // The DER key bytes come from the ConstDecrypter.decrypt result, Base64-decoded with flag
        // 2, and are read as an X.509 SubjectPublicKeyInfo.
        byte[] derKey = Base64.decode(ConstDecrypter.decrypt(""), 2);

        try {
            // On a missing algorithm or a malformed key spec, the trace is printed and null is
            // returned.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(derKey));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the outcome of a purchase: 0 gives success, -1 duplicate and -2 incorrect; any other
     * value leaves the message null. The dialog is not cancelable, so it closes only through its
     * button.
     */
    private void showVerifiedDialog(int result) {
        if (!isPurchasing) {
            return;
        }

        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        Logger.dbg(TAG, "showVerifiedDialog");

        String message = null;

        switch (result) {
            case 0:
                message = mApp.getString(R.string.msg_purchase_succes);
                break;
            case -1:
                message = mApp.getString(R.string.msg_err_purchase_duplicate);
                break;
            case -2:
                message = mApp.getString(R.string.msg_purchase_incorrect);
                break;
        }

        new CustomAlertDialog.Builder(mActivity).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Ends the host activity with RESULT_OK only for purchases started with
                        // reachTargetCoin; otherwise the user stays on the screen.
                        if (mActivity != null && !mActivity.isFinishing() && mReachTargetCoin) {
                            mActivity.setResult(Activity.RESULT_OK);
                            mActivity.finish();
                        }
                    }
                }).create().show();
    }

    /**
     * Bound to the main looper, so the delayed error dialog is always built on the UI thread,
     * whatever thread the ALML callback ran on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Result codes with no text in getResultCodeErrorMsg produce no dialog at all. For example, -9
     * returns here, even though isApplicationFinishByError(-9) is true, so no finish broadcast is
     * sent for it. The dialog appears 500 ms after the call.
     */
    private void showErrorDialog(final int resultCode) {
        if (!isPurchasing) {
            return;
        }

        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }

        String message = getResultCodeErrorMsg(resultCode);
        if (TextUtils.isEmpty(message)) {
            return;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new CustomAlertDialog.Builder(mActivity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // For codes such as -98, which has both a message and a finish
                                // flag, the user first sees the message. The service is then
                                // unbound, and App.ACTION_APPLICATION_FINISH is broadcast locally
                                // when OK is tapped.
                                if (isApplicationFinishByError(resultCode)) {
                                    Logger.dbg(TAG, "#showErrorDialog broadcast application finish");
                                    unbind();
                                    LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(new Intent(App.ACTION_APPLICATION_FINISH));
                                }
                            }
                        }).create().show();
            }
        }, 500);
    }

    /**
     * Offers to run doVerifyReceipt again for one stored purchase, using the buy-error message;
     * "no" only closes the dialog.
     */
    private void showRetryDialog(final String identifier, final String receipt, final String price,
            final long logid) {
        if (!isPurchasing) {
            return;
        }

        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }

        new CustomAlertDialog.Builder(mActivity)
                .setMessage(mApp.getString(R.string.msg_err_purchase_buy))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doVerifyReceipt(identifier, receipt, price, logid);
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();

    }

    /**
     * Same choice as showRetryDialog, but worded as a lost network connection.
     */
    private void showRetryDialogWithNetError(final String identifier, final String receipt, final String price,
            final long logid) {
        if (!isPurchasing) {
            return;
        }

        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }

        new CustomAlertDialog.Builder(mActivity)
                .setMessage(mApp.getString(R.string.msg_networkDisconnected))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doVerifyReceipt(identifier, receipt, price, logid);
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public void setPurchaseCallback(PurchaseCallback listener) {
        mPurchaseCallback = listener;
    }

    /**
     * isConsumed is true when consumption succeeded, when the confirmed receipt lacks a
     * pay_info_no or summary, or when an invalidate is already running. It is false on a signature
     * mismatch, a failed invalidate or a failed confirm.
     */
    public static interface OnRetryVerifyReceiptListener {
        public void onRetryVerifyReceipt(boolean isConsumed, int resultCode);
    }

    /**
     * onStartConsume is called just before invalidateItem is requested, and onFinishConsume when
     * its result arrives, whether it succeeded or not.
     */
    public static interface PurchaseCallback {
        public void onFinishVerifyReceipt();

        /**
         * Callback start consume purchase.
         */
        public void onStartConsume();

        public void onFinishConsume();

        /**
         * Callback start verify receipts.
         */
        public void onStartVerifyReceipt();
    }

    /*
     * <?xml version="1.0" encoding="UTF-8"?> <receiptList> <receipt>
     * <item_id>aup101013010101</item_id> <pay_info_no>1000202311</pay_info_no>
     * <validity_count/> <used_count/> <validity_term/>
     * <pay_date>130130111558</pay_date> <issue_date>130130111559</issue_date>
     * <issue_id>userdata20130130111559</issue_id>
     * <commodity_id>au101013010101</commodity_id> <summary>TEST</summary>
     * </receipt> </receiptList>
     */
    private List<Receipt> parseReceiptXml(String xml) {
        // Walks the pull events. A start tag records its name and, for receipt, starts a new
        // Receipt. A text event stores its text in the field named by the last tag. The end tag of
        // receipt appends the current Receipt. For the sample above this yields one Receipt with
        // item_id, pay_info_no, pay_date, issue_date, issue_id, commodity_id and summary set, and
        // the three self-closing elements left null.
        List<Receipt> receiptList = new ArrayList<Receipt>();

        XmlPullParser myParser = Xml.newPullParser();

        int event;
        // Still null until the first start tag, so text before any tag throws inside the try; the
        // catch then returns the receipts completed so far.
        String lastNode = null;

        Receipt receipt = null;
        try {
            myParser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    lastNode = myParser.getName();
                    if (myParser.getName().equals("receipt")) {
                        receipt = new Receipt();
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if (lastNode.equals("item_id")) {
                        receipt.item_id = myParser.getText();
                    } else if (lastNode.equals("pay_info_no")) {
                        receipt.pay_info_no = myParser.getText();
                    } else if (lastNode.equals("validity_count")) {
                        receipt.validity_count = myParser.getText();
                    } else if (lastNode.equals("used_count")) {
                        receipt.used_count = myParser.getText();
                    } else if (lastNode.equals("validity_term")) {
                        receipt.validity_term = myParser.getText();
                    } else if (lastNode.equals("pay_date")) {
                        receipt.pay_date = myParser.getText();
                    } else if (lastNode.equals("issue_date")) {
                        receipt.issue_date = myParser.getText();
                    } else if (lastNode.equals("issue_id")) {
                        receipt.issue_id = myParser.getText();
                    } else if (lastNode.equals("commodity_id")) {
                        receipt.commodity_id = myParser.getText();
                    } else if (lastNode.equals("summary")) {
                        receipt.summary = myParser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // Cleared so that whitespace text between elements matches no field name and
                    // cannot overwrite the value just read.
                    lastNode = "";
                    if (myParser.getName().equals("receipt")) {
                        receiptList.add(receipt);
                    }
                }
                event = myParser.next();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        return receiptList;
    }

    /**
     * Holds the text of each child element of one receipt element; elements that are absent or
     * empty stay null.
     */
    public static class Receipt {
        public String item_id;
        public String pay_info_no;
        public String validity_count;
        public String used_count;
        public String validity_term;
        public String pay_date;
        public String issue_date;
        public String issue_id;
        public String commodity_id;
        public String summary;
    }

    /**
     * One callback object is passed to issueReceipt, invalidateItem and confirmReceipt, so all
     * three flows share the helper's fields: mLogId, mDeveloperPayload and mPurchasingSku.
     */
    private ALMLClient.IItemReceiptCallback mIItemReceiptCallback = new ALMLClient.IItemReceiptCallback() {

        @Override
        public void onUpdateReceiptResult(int result, String itemReceiptData, String signature,
                Map<String, Object> userData) {
        }

        // Handles the receipt of the purchase started by doPurchase. It validates the result code,
        // signature, XML and payload, in that order. On any failure it cancels the row; otherwise
        // it stores the receipt and starts invalidateItem.
        @Override
        public void onIssueReceiptResult(int result, String itemReceiptData, String signature,
                Map<String, Object> userData) {
            Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName()
                    + " / result code = " + result);

            // Cleared first so that the guard before invalidateItem below can pass.
            isInappExecuting.set(false);

            boolean isError = false;

            // Because of short-circuit evaluation, verifySignature runs only when the result code
            // is 0.
            if (result != 0 || !verifySignature(itemReceiptData, signature)) {
                isError = true;
            }

            Receipt receipt = null;

            Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName()
                    + " / receipt = " + itemReceiptData);

            if (!isError) {
                if (!TextUtils.isEmpty(itemReceiptData)) {

                    // Only the first receipt element is used; an empty list or empty receipt data
                    // is treated as an error.
                    List<Receipt> receiptList = parseReceiptXml(itemReceiptData);
                    if (receiptList == null || receiptList.size() == 0) {
                        isError = true;
                    } else {
                        receipt = receiptList.get(0);
                    }
                } else {
                    isError = true;
                }
            }

            if (!isError) {
                // The summary must carry the payload generated in doPurchase, which ties the
                // receipt to this purchase rather than to an earlier one.
                if (TextUtils.isEmpty(receipt.summary)
                        || !verifyDeveloperPayload(receipt.summary)) {
                    isError = true;
                }
            }

            // The row is looked up by mLogId and marked canceled. cancelPurchase runs only if that
            // save worked, and it deletes the row only after the server confirms, so a failed
            // cancel leaves a canceled row behind.
            if (isError) {
                SQLiteDatabase db = DbHelper.getInstance(
                        mContext.getApplicationContext()).getWritableDatabase();

                // canceled payment item
                DbPayments item = DbPayments.getPaymentsByLogId(db, mLogId);
                item.canceled = 1;

                if (item.save(db)) {
                    cancelPurchase(mLogId);
                }

                // When the library shows its own dialog for this code, only the finish check runs
                // here; otherwise showErrorDialog shows this class's message, and it only does so
                // while a doPurchase flow is active.
                if (isShowDialogByLibrary(result)) {
                    if (isApplicationFinishByError(result)) {
                        Logger.dbg(TAG, "#onIssueReceiptResult broadcast application finish");
                        unbind();
                        LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(new Intent(App.ACTION_APPLICATION_FINISH));
                    }
                } else {
                    showErrorDialog(result);
                }

                return;
            }
            Logger.dbg(TAG, "Purchase successful.");

            if (receipt.summary.equals(mDeveloperPayload)) {

                Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName()
                        + " / LogId = " + mLogId);

                Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName()
                        + " / issue_id = " + receipt.issue_id);

                Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName()
                        + " / pay_info_no = " + receipt.pay_info_no);


                // Save receipt in payment item if it possible. Then we can
                // retry verify receipt.
                SQLiteDatabase db = DbHelper.getInstance(mContext.getApplicationContext()).getWritableDatabase();
                // The placeholders written by reservePurchase are replaced: identifier takes
                // issue_id and receipt takes the raw XML. This is what lets retryVerifyReceipt
                // find and resend it later.
                DbPayments item = DbPayments.getPaymentsByLogId(db, mLogId);
                item.identifier = receipt.issue_id;
                item.receipt = itemReceiptData;
                item.itemtype = "";
                item.signature = "";
                boolean isSaved = item.save(db);

                if (isSaved) {
                    // The item is invalidated only when the row was saved and no other invalidate
                    // is running; a failed save leaves the purchase for onConfirmReceiptResult to
                    // pick up.
                    if (!isInappExecuting.get()) {
                        if (mPurchaseCallback != null) {
                            mPurchaseCallback.onStartConsume();
                        }
                        isInappExecuting.set(true);

                        Logger.dbg(TAG, "#onIssueReceiptResult invalidateItem mPurchasingSku = "
                                + mPurchasingSku);

                        // Uses the SKU from doPurchase and the receipt's pay_info_no; the result
                        // comes back to onInvalidateItemResult.
                        mAlmlClient.invalidateItem(mSeed, mIItemReceiptCallback, mPurchasingSku,
                                receipt.pay_info_no, null);
                    }
                }

                // Cleared whether or not the invalidate was started.
                mPurchasingSku = null;
            }
        }

        // Ends a consume step, from either the purchase path or the confirm path. On success it
        // marks the row consumed and calls doVerifyReceipt. On failure it reports to the retry
        // listener or shows or delegates an error.
        @Override
        public void onInvalidateItemResult(int result, Map<String, Object> userData) {
            Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName()
                    + " / result code = " + result);

            // Cleared before anything else, so a new purchase or confirm can start even if the
            // code below throws.
            isInappExecuting.set(false);

            if (mPurchaseCallback != null) {
                mPurchaseCallback.onFinishConsume();
            }

            if (result == 0) {
                Logger.dbg(TAG, "Purchase is consumed.");
                if (mOnRetryVerifyReceiptListener != null) {
                    mOnRetryVerifyReceiptListener.onRetryVerifyReceipt(true, result);
                }

                SQLiteDatabase db = DbHelper.getInstance(
                        mContext.getApplicationContext()).getWritableDatabase();
                // The row is found by the payload of the latest doPurchase; if none matches,
                // nothing is marked and doVerifyReceipt is not called.
                DbPayments item = DbPayments.getPaymentsByDeveloperPayload(db, mDeveloperPayload);
                if (item != null) {
                    item.consumed = 1;
                    if (!item.save(db)) {
                        Logger.dbg(TAG, "Error update Purchase consumed. ");
                    }

                    doVerifyReceipt(item.identifier, item.receipt, item.price, item.logid);
                }
            } else {
                Logger.dbg(TAG, "Error while consuming: " + String.valueOf(result));

                // Failures go to the retry listener when one is set, and then no dialog or finish
                // broadcast happens here. Otherwise the same library-or-own dialog split as in
                // onIssueReceiptResult applies.
                if (mOnRetryVerifyReceiptListener != null) {
                    mOnRetryVerifyReceiptListener.onRetryVerifyReceipt(false, result);
                } else if (isShowDialogByLibrary(result)) {
                    if (isApplicationFinishByError(result)) {
                        Logger.dbg(TAG, "#onInvalidateItemResult broadcast application finish");
                        unbind();
                        LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(new Intent(App.ACTION_APPLICATION_FINISH));
                    }
                } else {
                    showErrorDialog(result);
                }
            }
        }

        // Picks up a receipt that was issued but never invalidated. It checks the receipt's fields
        // and signature, updates the row found by summary, and starts invalidateItem; every
        // outcome that starts no invalidate is reported to the retry listener when set.
        @Override
        public void onConfirmReceiptResult(int result, String itemReceiptData, String signature,
                Map<String, Object> userData) {
            Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName()
                    + " / result code = " + result);

            if (result == 0) {
                Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName()
                        + " / receipt = " + itemReceiptData);

                List<Receipt> receiptList = parseReceiptXml(itemReceiptData);

                if (receiptList != null && receiptList.size() > 0) {
                    Receipt receipt = receiptList.get(0);

                    // A receipt without a pay_info_no or summary is treated as having nothing left
                    // to consume, so it is reported as consumed.
                    if (TextUtils.isEmpty(receipt.pay_info_no)
                            || TextUtils.isEmpty(receipt.summary)) {

                        if (mOnRetryVerifyReceiptListener != null) {
                            mOnRetryVerifyReceiptListener.onRetryVerifyReceipt(true, result);
                        }

                        return;
                    }

                    // The signature is checked only after the field checks; an empty signature
                    // fails without calling verifySignature.
                    if (TextUtils.isEmpty(signature) || !verifySignature(itemReceiptData, signature)) {
                        Logger.dbg(TAG, "#onConfirmReceiptResult signature mismatch");

                        if (mOnRetryVerifyReceiptListener != null) {
                            mOnRetryVerifyReceiptListener.onRetryVerifyReceipt(false, result);
                        }

                        return;
                    }

                    if (!isInappExecuting.get()) {
                        Logger.dbg(TAG,
                                "Not Invalidate item is exist so start Invalidate ");

                        if (mPurchaseCallback != null) {
                            mPurchaseCallback.onStartConsume();
                        }

                        SQLiteDatabase db = DbHelper.getInstance(
                                mContext.getApplicationContext()).getWritableDatabase();
                        // The summary is the payload stored when the row was created, so it
                        // locates the matching row. The invalidate below runs even when no row is
                        // found.
                        DbPayments item = DbPayments.getPaymentsByDeveloperPayload(db,
                                receipt.summary);
                        if (item != null) {

                            item.identifier = receipt.issue_id;
                            item.receipt = itemReceiptData;
                            item.itemtype = "";
                            item.signature = "";
                            item.save(db);
                        }

                        isInappExecuting.set(true);
                        // Here the receipt's summary is passed in the position where the purchase
                        // path passes mPurchasingSku.
                        mAlmlClient.invalidateItem(mSeed, mIItemReceiptCallback, receipt.summary,
                                receipt.pay_info_no, null);
                    } else if (mOnRetryVerifyReceiptListener != null) {
                        mOnRetryVerifyReceiptListener.onRetryVerifyReceipt(true, result);
                    }
                }
            } else {
                // A non-zero confirm result is reported as not consumed, together with the code.
                if (mOnRetryVerifyReceiptListener != null) {
                    mOnRetryVerifyReceiptListener.onRetryVerifyReceipt(false, result);
                }
            }
        }
    };

    /**
     * Maps a result code to a string resource for showErrorDialog. Codes not listed, including 0,
     * -4, -6 and -9, return null, and showErrorDialog then shows nothing.
     */
    public String getResultCodeErrorMsg(int resultCode) {
        String errorMsg = null;

        switch (resultCode) {
            case -93:
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_disabled_auidsetting);
                break;
            case -40:
                // au ID を設定してください
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_auone_token_not_setup);
                break;
            case -24:
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_item_not_registered);
                break;
            case -98:
                // マーケットアプリと接続できません
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_market_app_disconnect);
                break;
            case -90:
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_pc_relation_error);
                break;
            case -27:
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_item_setting_excluded);
                break;
            case -21:
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_item_already_bought);
                break;
            case -8:
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_input_error);
                break;
            case -5:
                // メンテナンス中
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_updating);
                break;
            case -91:
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_over_credit_limit);
                break;
            case -99:
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_application_error);
                break;
            case -2:
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_server_error);
                break;
            case -1:
                errorMsg = BaseALMLHelper.mContext.getString(R.string.aup_msg_blng_alml_connect_error);
                break;
        }

        return errorMsg;
    }

    /**
     * True for exactly six codes: -98, -93, -40, -9, -6 and -4. -98, -93 and -40 also have
     * messages, so they can end the app after the error dialog. -9, -6 and -4 can do so only
     * through the library-dialog branch of the result handlers.
     */
    public boolean isApplicationFinishByError(int resultCode) {
        boolean isError = false;

        switch (resultCode) {
            case -98:
            case -93:
            case -40:
            case -9:
            case -6:
            case -4:
                isError = true;
                break;
        }

        return isError;
    }
}
