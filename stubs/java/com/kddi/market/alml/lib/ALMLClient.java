package com.kddi.market.alml.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the au Market ALML client (au billing and licence, a store service that cannot be
 * had here). Binding succeeds; the licence server always refuses (apass status 2, no signature);
 * billing sells nothing, so every issue, confirm and invalidate request answers
 * {@link #RESULT_NOT_PAID} ("item not registered") and no receipt. Answers come later on the main
 * thread, as a bound market service sends them.
 */
public class ALMLClient {

    /** The answer to every billing request: the item is not registered, nothing is paid. */
    private static final int RESULT_NOT_PAID = -24;

    /** The apass status of a refused licence: the user has not joined. */
    private static final int APASS_NOT_JOINED = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Licence answers. */
    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int resultCode, String signature, String licenseAuthData,
                Map<String, Object> extras);
    }

    /** Billing answers. */
    public interface IItemReceiptCallback {
        void onUpdateReceiptResult(int result, String itemReceiptData, String signature,
                Map<String, Object> userData);

        void onIssueReceiptResult(int result, String itemReceiptData, String signature,
                Map<String, Object> userData);

        void onConfirmReceiptResult(int result, String itemReceiptData, String signature,
                Map<String, Object> userData);

        void onInvalidateItemResult(int result, Map<String, Object> userData);
    }

    /** Binds to the stand-in market: 0 (bound). */
    public int bind(Context context) {
        return 0;
    }

    public void unbind() {
    }

    /** Asks for this package's licence: refused. */
    public void authorizeLicense(String packageName, final IALMLClientCallback callback, String seed) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> extras = new HashMap<String, Object>();
                extras.put("apassStatus", APASS_NOT_JOINED);
                callback.onAuthorizeLicenseResult(0, null, null, extras);
            }
        });
    }

    /** Buys an item: not paid. */
    public void issueReceipt(String seed, final IItemReceiptCallback callback, String itemId,
            Map<String, Object> userData, String summary) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onIssueReceiptResult(RESULT_NOT_PAID, null, null, null);
            }
        });
    }

    /** Looks for receipts not yet used up: none. */
    public void confirmReceipt(String seed, final IItemReceiptCallback callback, String itemId,
            String payInfoNo, Map<String, Object> userData, int kind) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onConfirmReceiptResult(RESULT_NOT_PAID, null, null, null);
            }
        });
    }

    /** Uses up a bought item: there is none. */
    public void invalidateItem(String seed, final IItemReceiptCallback callback, String itemId,
            String payInfoNo, Map<String, Object> userData) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onInvalidateItemResult(RESULT_NOT_PAID, null);
            }
        });
    }
}
