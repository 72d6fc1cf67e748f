package com.renvetro.ss.teamnote_chatt.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PhoneStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.UserCashInfo;

/**
 * Coin balance, coin use and free-call time checks against the server, reported through the
 * callbacks below. When the coins do not cover an item it opens the coin purchase screen for
 * request 333, whose result the host activity hands back through onActivityResult.
 */
public class CoinHelper {
    private static final String TAG = CoinHelper.class.getSimpleName();

    /** Request code of the coin purchase screen; the host activities test for 333. */
    public static final int REQUEST_COIN_PURCHASE = 333;

    private Activity mActivity;
    private View mProgressBar;
    private App mApp;

    /** Set by cancel(); a response arriving after it is dropped. */
    private boolean isCancelled;

    /** The coin use waiting for the purchase screen's result. */
    private CoinUsageCallBack mPendingUsage;

    public enum COIN_USAGE_STATUS {
        SUCCESS,
        SUCCESS_COIN_PURCHASED,
        SUCCESS_COIN_USED,
        INSUFFICIENT_COIN,
        DUPLICATE_ERROR,
        NOITEM_ERROR,
        NETWORK_ERROR,
        SERVER_ERROR
    }

    public interface UserCashCallBack {
        void onFinishExecute(COIN_USAGE_STATUS status, UserCashInfo userCashInfo);
    }

    public interface CoinUsageCallBack {
        void onFinishExecute(COIN_USAGE_STATUS status);
    }

    public interface PhoneStateCallBack {
        void onFinishExecute(COIN_USAGE_STATUS status, PhoneStatusInfo phoneStatusInfo);
    }

    public CoinHelper(Activity activity) {
        this(activity, null);
    }

    public CoinHelper(Activity activity, View progressBar) {
        this.mActivity = activity;
        this.mApp = (App) activity.getApplicationContext();
        this.mProgressBar = progressBar;
    }

    public void cancel() {
        isCancelled = true;
        mPendingUsage = null;
        showProgress(false);
    }

    /**
     * Reads the coin balance (amount and amount_sub) from user_cash.
     */
    public void executeUserCash(final UserCashCallBack callback) {
        execute(Api.PATH_USER_CASH, BaseApiTaskWithToken.METHOD.GET, new Bundle(), true, new Result() {
            @Override
            public void onResult(COIN_USAGE_STATUS status, String response) {
                UserCashInfo info = null;
                if (status == COIN_USAGE_STATUS.SUCCESS) {
                    info = new Gson().fromJson(response, UserCashInfo.class);
                }
                callback.onFinishExecute(status, info);
            }
        });
    }

    /**
     * Spends amount coins on one item (usetype 1 stamp, 2 theme, 3 free-call time). The server
     * answers 200 when the coins were used, 402 when they do not cover the item, 409 for an item
     * bought already and 404 for an unknown item. On 402 the coin purchase screen is opened and
     * the outcome arrives through onActivityResult.
     */
    public void executeUseCoin(int usetype, String objectId, final String name, final long amount,
            final CoinUsageCallBack callback) {
        Bundle params = new Bundle();
        params.putString("usetype", String.valueOf(usetype));
        params.putString("object_id", objectId);
        params.putString("name", name);
        params.putString("amount", String.valueOf(amount));
        execute(Api.PATH_ITEMS_BUY, BaseApiTaskWithToken.METHOD.POST, params, true, new Result() {
            @Override
            public void onResult(COIN_USAGE_STATUS status, String response) {
                if (status == COIN_USAGE_STATUS.SUCCESS) {
                    status = COIN_USAGE_STATUS.SUCCESS_COIN_USED;
                } else if (status == COIN_USAGE_STATUS.INSUFFICIENT_COIN && !mActivity.isFinishing()) {
                    mPendingUsage = callback;
                    Intent intent = Intents.getCoinPurchaseActivity(mActivity);
                    intent.putExtra(App.EXTRA_TARGET_ITEM, name);
                    intent.putExtra(App.EXTRA_TARGET_COIN, amount);
                    mActivity.startActivityForResult(intent, REQUEST_COIN_PURCHASE);
                    return;
                }
                callback.onFinishExecute(status);
            }
        });
    }

    /**
     * Reads the free-call time left (phone/check): status "ok" while limit_time lies ahead.
     */
    public void executePhoneCheck(final PhoneStateCallBack callback) {
        executePhoneCheck(true, callback);
    }

    public void executePhoneCheck(boolean isShowProgress, final PhoneStateCallBack callback) {
        execute(Api.PATH_PHONE_CHECK, BaseApiTaskWithToken.METHOD.POST, new Bundle(), isShowProgress, new Result() {
            @Override
            public void onResult(COIN_USAGE_STATUS status, String response) {
                PhoneStatusInfo info = null;
                if (status == COIN_USAGE_STATUS.SUCCESS) {
                    info = new Gson().fromJson(response, PhoneStatusInfo.class);
                }
                callback.onFinishExecute(status, info);
            }
        });
    }

    /**
     * The coin purchase screen's result: coins bought, or still too few.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_COIN_PURCHASE || mPendingUsage == null) {
            return;
        }
        CoinUsageCallBack callback = mPendingUsage;
        mPendingUsage = null;
        callback.onFinishExecute(resultCode == Activity.RESULT_OK
                ? COIN_USAGE_STATUS.SUCCESS_COIN_PURCHASED : COIN_USAGE_STATUS.INSUFFICIENT_COIN);
    }

    private interface Result {
        void onResult(COIN_USAGE_STATUS status, String response);
    }

    /**
     * Sends one request and maps its answer: no network or no reply is NETWORK_ERROR, and the
     * reply's http_status gives the rest. Nothing is reported after cancel() or once the activity
     * is finishing.
     */
    private void execute(String url, BaseApiTaskWithToken.METHOD method, Bundle params,
            final boolean isShowProgress, final Result result) {
        Logger.dbg(TAG, "execute " + url);
        isCancelled = false;
        if (!mApp.isNetworkAvailable()) {
            result.onResult(COIN_USAGE_STATUS.NETWORK_ERROR, null);
            return;
        }
        if (isShowProgress) {
            showProgress(true);
        }
        ApiRequester.executeParallel(mApp, url, method, params, new ApiRequester.ApiVFinishCallback() {
            @Override
            public void callback(String response) {
                if (isShowProgress) {
                    showProgress(false);
                }
                if (isCancelled || mActivity.isFinishing()) {
                    return;
                }
                if (TextUtils.isEmpty(response)) {
                    result.onResult(COIN_USAGE_STATUS.NETWORK_ERROR, null);
                    return;
                }
                UserCashInfo reply = new Gson().fromJson(response, UserCashInfo.class);
                switch (reply.http_status) {
                    case 200:
                        result.onResult(COIN_USAGE_STATUS.SUCCESS, response);
                        break;
                    case 402:
                        result.onResult(COIN_USAGE_STATUS.INSUFFICIENT_COIN, response);
                        break;
                    case 404:
                        result.onResult(COIN_USAGE_STATUS.NOITEM_ERROR, response);
                        break;
                    case 409:
                        result.onResult(COIN_USAGE_STATUS.DUPLICATE_ERROR, response);
                        break;
                    default:
                        result.onResult(COIN_USAGE_STATUS.SERVER_ERROR, response);
                        break;
                }
            }
        });
    }

    private void showProgress(boolean show) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
