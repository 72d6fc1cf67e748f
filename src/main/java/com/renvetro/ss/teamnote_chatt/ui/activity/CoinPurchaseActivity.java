/*
 * Shows the user's coin balance and the coin packs offered by the server, and hands a chosen pack
 * to PurchaseHelper for billing. doCreate picks a layout, binds views and registers the purchase
 * callback, then initByIntent reads an optional target item and coin count and calls doGetItemList
 * only when the network is up. doGetItemList sends two parallel requests: one fills the balance
 * and shortfall texts, the other replaces mMasterProductItemList and starts PurchaseHelper setup.
 * After a receipt is verified, both requests run again to pick up the new balance.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ProductItem;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.Products;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PurchaseHelper;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CoinPurchaseActivity extends BaseNonboundActivity implements View.OnClickListener {
    
    /**
     * Resolves to the enclosing class's simple name via an anonymous subclass, so the tag needs no
     * literal class name.
     */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();
    
    private HeaderManager mHeaderManager;
    /**
     * Built during field initialisation around this activity; its left button cancels and finishes
     * the screen.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener(this);
    
    /**
     * Starts empty so a rebuild before the server answers adds no rows; the item-list response
     * replaces the whole list rather than adding to it.
     */
    private List<ProductItem> mMasterProductItemList = new ArrayList<ProductItem>();
    
    private NumberFormat mNumberFormat;

    private TextView myCoin;
    private TextView myCoinSub;
    private ViewGroup myTargetItemLayout;
    private TextView myTargetItem;
    private ViewGroup myItemListLayout;
    private TextView myKessaiHo;
    private TextView myTokushoHo;
    private ProgressBar mProgressBar;
    private String mTargetItem;
    /**
     * Stays 0 when no target item was passed.
     */
    private long mTargetCoin;
    private PurchaseHelper mPurchaseHelper;

    /**
     * Recomputed on each buy click and passed to PurchaseHelper.doPurchase.
     */
    private boolean mReachTargetCoin;

    
    public CoinPurchaseActivity() {
        // Uses the default locale, and the same instance both formats the balance and parses it
        // back in onPurchaseButtonClick, so grouping separators round-trip, e.g. 12345 shown as
        // "12,345" parses back to 12345.
        mNumberFormat = NumberFormat.getNumberInstance();
    }

    @Override
    protected void doCreate() {
        
        // Both layouts must contain every view id bound below, since the lookups and casts do not
        // check which layout was chosen.
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_coin_purchase_simple);
        } else {
            setContentView(R.layout.activity_coin_purchase);
        }
        
        // Header
        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_coin_purchase), mHeaderOnClickListener);
        Button leftBtn = (Button) mHeaderManager.getBtnLeft();
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setText(R.string.com_back);
        
        myCoin = (TextView) getViewById(R.id.myCoin);
        myCoinSub = (TextView) getViewById(R.id.myCoinSub);
        myTargetItemLayout = (ViewGroup) getViewById(R.id.myTargetItemLayout);
        myTargetItem = (TextView) getViewById(R.id.myTargetItem);
        myItemListLayout = (ViewGroup) getViewById(R.id.myItemListLayout);
        myKessaiHo = (TextView) getViewById(R.id.myKessaiHo);
        myKessaiHo.setOnClickListener(this);
        myTokushoHo = (TextView) getViewById(R.id.myTokushoHo);
        myTokushoHo.setOnClickListener(this);
        mProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);

        // The callback is registered before initByIntent so the progress-bar events below reach
        // this screen.
        mPurchaseHelper = PurchaseHelper.getInstance(this);
        mPurchaseHelper.setPurchaseCallback(mPurchaseCallback);

        // Runs last because it uses the bound views and may finish the activity.
        initByIntent();
    }
    
    @Override
    protected void doInitialize() {
        Locale curLocale = Locale.getDefault();
        // Only the language code is compared, so any Japanese region shows the two links and every
        // other language hides them.
        if (Locale.JAPANESE.getLanguage().equals(curLocale.getLanguage())) {
            myKessaiHo.setVisibility(View.VISIBLE);
            myTokushoHo.setVisibility(View.VISIBLE);
        } else {
            myKessaiHo.setVisibility(View.GONE);
            myTokushoHo.setVisibility(View.GONE);
        }
    }
    
    private void initByIntent() {
        
        Intent intent = getIntent();
        if (intent != null) {
            // A target is used only when its name is non-empty; the target coin then defaults to 0
            // if the extra is absent.
            if (!TextUtils.isEmpty(intent.getStringExtra(App.EXTRA_TARGET_ITEM))) {
                mTargetItem = intent.getStringExtra(App.EXTRA_TARGET_ITEM);
                mTargetCoin = intent.getLongExtra(App.EXTRA_TARGET_COIN, 0l);
                myTargetItemLayout.setVisibility(View.VISIBLE);
            } else {
                myTargetItemLayout.setVisibility(View.GONE);
            }
        } else {
            myTargetItemLayout.setVisibility(View.GONE);
        }

        // Without a network the screen closes after a toast and no request is sent.
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }

        doGetItemList();
    }
    
    private void doRefresh() {
        refreshLayout();
        hideProgressBar();
    }
    
    private void refreshLayout() {
        // Clearing first keeps repeated rebuilds from stacking duplicate rows.
        myItemListLayout.removeAllViews();
        for (ProductItem item : mMasterProductItemList) {
            ViewGroup itemLayout = createItemToLayout(item);
            myItemListLayout.addView(itemLayout);
        }
    }
    
    private ViewGroup createItemToLayout(final ProductItem item) {
        ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.listitem_coin_purchase, null);
        TextView myAmount = (TextView) BaseFragmentActivity.getViewById(rootView, R.id.myAmount);
        TextView mySubAmount = (TextView) BaseFragmentActivity.getViewById(rootView, R.id.mySubAmount);
        Button myBuy = (Button) BaseFragmentActivity.getViewById(rootView, R.id.myBuy);
        myAmount.setText(mNumberFormat.format(item.amount));
        // The sub amount is wrapped in a full-width plus sign, e.g. amount_sub 500 shows "(＋500)".
        mySubAmount.setText("(\uff0b" + mNumberFormat.format(item.amount_sub) + ")");

        // The price string from the server is shown unformatted.
        myBuy.setText(item.price);

        myBuy.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onPurchaseButtonClick(item);
            }
        });
        return rootView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        boolean isActivityResultHandled = mPurchaseHelper.handleActivityResult(requestCode, resultCode, data);
        if (!isActivityResultHandled) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.dbg(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    private void doGetItemList() {
        showProgressBar();

        // Get My cash
        ApiRequester.executeParallel(mApp, "https://teamnote.example/service/v1/user_cash", BaseApiTaskWithToken.METHOD.GET, new Bundle(), new ApiRequester.ApiVFinishCallback() {

            @Override
            public void callback(String result) {

                if( !TextUtils.isEmpty( result ) ) {

                    JsonObject jsonObject = new Gson().fromJson(result, JsonObject.class);
                    // Only code 2000 is treated as success by both requests.
                    if (jsonObject.has("code") && jsonObject.get("code").getAsInt() == 2000) {
                        
                        long amount = jsonObject.get("amount").getAsLong();
                        long amount_sub = jsonObject.get("amount_sub").getAsLong();
                        myCoin.setText(mNumberFormat.format(amount));
                        myCoinSub.setText("(" + mNumberFormat.format(amount_sub) + ")");
                        // Shortfall example: target 1,000 with balance 300 shows 700 needed; with
                        // balance 1,200 it shows "0" instead of a negative number.
                        if (amount >= mTargetCoin) {
                            myTargetItem.setText(getString(R.string.com_short_coin, mTargetItem, mNumberFormat.format(mTargetCoin), "0"));
                        } else {
                            long needAmount = mTargetCoin - amount;
                            myTargetItem.setText(getString(R.string.com_short_coin, mTargetItem, mNumberFormat.format(mTargetCoin), mNumberFormat.format(needAmount)));
                        }
                    } else {
                        Logger.dbg(TAG, "API_ERROR Failed to Get user cash : " + result);
                    }
                }
            }
        });
        
        // Get Item List
        Bundle param = new Bundle();
        // The server receives the app's API language for the pack list.
        param.putString("lang", App.getApiLanguage());
        ApiRequester.executeParallel(mApp, "https://teamnote.example/service/v1/payment/top", BaseApiTaskWithToken.METHOD.GET, param, new ApiRequester.ApiVFinishCallback() {
            
            @Override
            public void callback(String result) {
                
                // An empty response is treated as a lost connection and closes the screen.
                if (TextUtils.isEmpty(result) ) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    hideProgressBar();
                    finish();
                    return;
                }

                JsonObject jsonObject = new Gson().fromJson(result, JsonObject.class);
                if (jsonObject.has("code") && jsonObject.get("code").getAsInt() == 2000) {

                    Type type = new TypeToken<Products>(){}.getType();
                    Products tempItem = new Gson().fromJson(result, type);
                    // The parsed list replaces the master list whole.
                    mMasterProductItemList = tempItem.payment_item_lists;

                    // Billing setup starts only after the pack list has arrived, and the progress
                    // bar is not hidden on this path.
                    mPurchaseHelper.startSetup(mOnSetupListener);
                } else {
                    Logger.dbg(TAG, "API_ERROR Failed to Get item List : " + result);
                    hideProgressBar();
                    Toast.makeText(mApp, R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }
    
    private void onPurchaseButtonClick(ProductItem item) {
        try {
            // Parses the displayed balance back to a number, so it depends on the balance request
            // having filled myCoin; if the text does not parse, the ParseException is caught and
            // no purchase starts. The sum uses amount_main, not the displayed amount, e.g. balance
            // 300 + main 500 + sub 100 = 900 against target 1,000 gives false.
            if (mTargetCoin <= (mNumberFormat.parse((String) myCoin.getText()).longValue() + item.amount_main + item.amount_sub)) {
                mReachTargetCoin = true;
            } else {
                mReachTargetCoin = false;
            }

            mPurchaseHelper.doPurchase(this, item, mReachTargetCoin);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onClick(View view) {

        // Only the two link views are registered with this listener; any other id is ignored.
        switch (view.getId()) {
            case R.id.myKessaiHo:
                startActivity(mApp.getKessaiHoIntent());
                break;
            case R.id.myTokushoHo:
                startActivity(mApp.getTokushoHoIntent());
                break;
            default:
                break;
        }
    }
    
    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }
    
    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }
    
    /**
     * Header OnClickListener
     */
    public static class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        
        protected final Activity mActivity;
        
        public HeaderOnClickListener(Activity activity) {
            mActivity = activity;
        }
        
        @Override
        public void onClickBtnLeft(View v) {
            // The finishing check stops a second tap from setting the result and finishing again.
            if (mActivity != null && !mActivity.isFinishing()) {
                mActivity.setResult(RESULT_CANCELED);
                mActivity.finish();
            }
        }
        
        @Override
        public void onClickBtnRight(View v) {
        }
        
    }

    @Override
    protected void doStartup() {

    }
    
    /**
     * Passed to startSetup after the item list loads; both outcomes take no action here.
     */
    private PurchaseHelper.OnSetupListener mOnSetupListener = new PurchaseHelper.OnSetupListener() {

        @Override
        public void onSetupSuccess() {

        }

        @Override
        public void onSetupFailed() {
            
        }
    };

    /**
     * Each start/finish pair toggles the shared progress bar, so consume and verify steps show it
     * while they run.
     */
    private PurchaseHelper.PurchaseCallback mPurchaseCallback = new PurchaseHelper.PurchaseCallback() {

        @Override
        public void onStartConsume() {
            // Show progress bar
            showProgressBar();
        }

        @Override
        public void onFinishConsume() {
            // Hide progress bar
            hideProgressBar();
        }

        @Override
        public void onStartVerifyReceipt() {
            // Show progress bar
            showProgressBar();
        }

        @Override
        public void onFinishVerifyReceipt() {
            // Check Network first
            if (!mApp.isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected),
                        Toast.LENGTH_SHORT).show();
                hideProgressBar();
                return;
            }
            
            // Hide progress bar
            hideProgressBar();

            // refresh.
            doGetItemList();
        }
    };

    /**
     * No teardown is done here, so the purchase callback registered in doCreate is not cleared by
     * this screen.
     */
    @Override
    protected void doFinalize() {
        
    }
}
