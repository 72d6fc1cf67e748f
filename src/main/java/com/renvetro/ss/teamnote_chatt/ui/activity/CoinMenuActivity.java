/*
 * Shows the user's coin balance and three menu rows leading to purchase, purchase history and
 * usage history. doCreate sets up the header, finds the views and adds the rows. doInitialize then
 * calls doRefresh, which fetches the balance with a GET request and shows amount and amount_sub
 * formatted by locale. The progress bar is shown while the request runs and hidden in its callback
 * and on destroy. When the network is unavailable, a toast is shown and the balance reads "-". If
 * that happens in doCreate, the activity finishes.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ProductItem;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.text.NumberFormat;
import java.util.List;

public class CoinMenuActivity extends BaseNonboundActivity {
    /**
     * The enclosing class of an anonymous Object gives the simple name "CoinMenuActivity" without
     * writing it out.
     */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    // ===== Fields ===== //
    private LayoutInflater mInflater;

    // Views
    private TextView myCoin, myCoinSub;

    private LinearLayout myItemLayout;
    private ProgressBar mProgressBar;

    // Header Manager
    private HeaderManager mHeaderManager;
    /**
     * A header listener limited to the back action.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

    private List<ProductItem> mMasterProductItemList = null;

    /**
     * Uses the default locale's grouping; for example, 12345 is shown as "12,345" in an English
     * locale.
     */
    private NumberFormat mNumberFormat = NumberFormat.getNumberInstance();

    // ===== Initialize ===== //
    @Override
    protected void doCreate() {
        // Set ContentView
        setContentView(R.layout.activity_coin_menu);

        // LayoutInflater
        mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Initialize Header View
        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_coin_menu), mHeaderOnClickListener);
        // The header's left button is shown as a back button.
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);

        myCoin = (TextView) getViewById(R.id.myCoin);
        myCoinSub = (TextView) getViewById(R.id.myCoinSub);

        myItemLayout = (LinearLayout) getViewById(R.id.myItemLayout);

        mProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);

        initialMenu();
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doInitialize() {
        doRefresh();
    }

    @Override
    protected void doFinalize() {
    }

    @Override
    protected void doDestroy() {
        hideProgressBar();
    }

    private void initialMenu() {
        LinearLayout layoutItem;
        // Each row is inflated from the same item layout with no parent. Only its title text and
        // target activity differ.
        layoutItem = (LinearLayout) mInflater.inflate(R.layout.listitem_coin_menu, null);
        ((TextView) layoutItem.findViewById(R.id.myMidashi)).setText(getString(R.string.title_coin_purchase));
        layoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(Intents.getCoinPurchaseActivity(getApplicationContext()));
            }
        });
        myItemLayout.addView(layoutItem);

        layoutItem = (LinearLayout) mInflater.inflate(R.layout.listitem_coin_menu, null);
        ((TextView) layoutItem.findViewById(R.id.myMidashi)).setText(getString(R.string.title_coin_purchase_history));
        layoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), CoinPurchaseHistoryActivity.class));
            }
        });
        myItemLayout.addView(layoutItem);

        layoutItem = (LinearLayout) mInflater.inflate(R.layout.listitem_coin_menu, null);
        ((TextView) layoutItem.findViewById(R.id.myMidashi)).setText(getString(R.string.title_coin_usage_history));
        layoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), CoinUsageHistoryActivity.class));
            }
        });
        myItemLayout.addView(layoutItem);

        // Here the menu is closed entirely when offline, unlike doRefresh, which stays open.
        if (!mApp.isNetworkAvailable()) {
            // ネットワーク未接続
            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
            myCoin.setText("-");
            finish();
        }
    }

    /**
     * Loads the balance each time doInitialize runs.
     */
    private void doRefresh() {
        if (!mApp.isNetworkAvailable()) {
            // ネットワーク未接続
            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
            myCoin.setText("-");
            return;
        }

        showProgressBar();

        // The callback receives the response body as a string, and an empty result is treated as a
        // lost connection.
        ApiRequester.executeParallel(mApp, "https://app-host.example/service/v1/user_cash", BaseApiTaskWithToken.METHOD.GET, new Bundle(), new ApiRequester.ApiVFinishCallback() {
            @Override
            public void callback(String result) {
                hideProgressBar();

                if (TextUtils.isEmpty(result)) {
                    // ネットワーク未接続
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    return;
                }

                // JSON読み出し
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(result, JsonObject.class);

                // Only code 2000 counts as success. Any other response, including one with no
                // "code", is just logged and the previous balance text stays.
                if (jsonObject.has("code") && jsonObject.get("code").getAsInt() == 2000) {
                    long amount = jsonObject.get("amount").getAsLong();
                    long amount_sub = jsonObject.get("amount_sub").getAsLong();

                    myCoin.setText(mNumberFormat.format(amount));
                    // The sub balance is wrapped in parentheses; for example, 1200 is shown as
                    // "(1,200)".
                    myCoinSub.setText("(" + mNumberFormat.format(amount_sub) + ")");

                } else {
                    Logger.dbg(TAG, "API_ERROR Failed to Get user cash : " + result);
                }
            }
        });
    }

    /**
     * Shown just before the request starts.
     */
    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hidden when the request returns, whatever the result, and again in doDestroy.
     */
    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

}
