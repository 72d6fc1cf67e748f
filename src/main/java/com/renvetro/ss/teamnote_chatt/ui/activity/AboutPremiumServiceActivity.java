/*
 * Describes the premium service and runs its in-app purchase. doCreate picks a layout by
 * large-font mode, registers purchase and verify callbacks on the PurchaseHelper instance, leaves
 * the purchase button disabled through refreshLayout(null), and then requests the premium item
 * list. The first purchasable item is stored in mMasterProductItemList and PurchaseHelper setup is
 * started. Tapping purchase first requires a stored email and second user ID, offering dialogs
 * that open the email or profile screen, and only then calls doPurchase. The result returns
 * through onActivityResult; a successful verification closes this screen and opens the premium
 * menu.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumInfoItem;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ProductItem;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PurchaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AboutPremiumServiceActivity extends BaseNonboundActivity implements View.OnClickListener {

    private static final String TAG = AboutPremiumServiceActivity.class.getSimpleName();

    private HeaderManager mHeaderManager;
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

    private Button myBack;
    private Button myPurchase;
    private TextView myTokushoHo;
    private TextView myText;

    private ProgressBar mProgressBar;
    /**
     * Holds at most one item, because executePremiumList clears it and stops after the first
     * product that passes its filters; executePurchasePremium reads index 0.
     */
    private List<ProductItem> mMasterProductItemList = new ArrayList<ProductItem>();
    private PurchaseHelper mPurchaseHelper;
    /**
     * Blocks repeated purchase taps: set true after doPurchase is called, and cleared in
     * onActivityResult or when the purchase is refused for lack of network.
     */
    private boolean isPurchaseExecuting;

    @Override
    protected void doCreate() {
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_about_premium_service_simple);
        } else {
            setContentView(R.layout.activity_about_premium_service);
        }

        // The callbacks must be registered before executePremiumList starts setup, so that setup,
        // consume and receipt events reach this activity's progress bar.
        mPurchaseHelper = PurchaseHelper.getInstance(this);
        mPurchaseHelper.setPurchaseCallback(mPurchaseCallback);
        mPurchaseHelper.setOnVerifyListener(mOnVerifyListener);

        mProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);
        isPurchaseExecuting = false;
        myTokushoHo = (TextView) getViewById(R.id.myTokushoHo);
        myTokushoHo.setOnClickListener(this);

        // ヘッダ設定
        mHeaderManager = new HeaderManager(this, null, getString(R.string.com_premium_abount), mHeaderOnClickListener);
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        myText = (TextView) findViewById(R.id.myText);
        myBack = (Button) findViewById(R.id.myBack);
        myBack.setOnClickListener(this);
        myPurchase = (Button) findViewById(R.id.myPurchase);
        myPurchase.setOnClickListener(this);

        // With null the purchase button is disabled and the message receives two spaces as its
        // format argument.
        refreshLayout(null);

        // プレミアム取得
        executePremiumList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.dbg(TAG, "onActivityResult requestCode = " + requestCode);
        // Cleared before delegating, so a new purchase tap is accepted again whether or not the
        // helper recognises the request code.
        isPurchaseExecuting = false;
        // handleActivityResult returns true when the helper consumes the result; only results it
        // does not take are passed to the default handling.
        if (!mPurchaseHelper.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            Logger.dbg(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Reached after a purchase receipt has been verified: on success this screen is closed and the
     * premium menu opened in its place. On failure nothing happens here, and the progress bar is
     * left to the receipt callbacks.
     */
    private PurchaseHelper.OnVerifyListener mOnVerifyListener = new PurchaseHelper.OnVerifyListener() {
        @Override
        public void onVerifySuccess() {
            finish();
            startActivity(new Intent(mApp, PremiumMenuActivity.class));
        }

        // 失敗時
        @Override
        public void onVerifyFailed() {
        }
    };

    /**
     * Pairs each start event with showing the progress bar and each finish event with hiding it,
     * so the bar stays visible across consume and receipt verification.
     */
    private PurchaseHelper.PurchaseCallback mPurchaseCallback = new PurchaseHelper.PurchaseCallback() {
        @Override
        public void onStartConsume() {
            showProgressBar();
        }

        @Override
        public void onFinishConsume() {
            hideProgressBar();
        }

        @Override
        public void onStartVerifyReceipt() {
            showProgressBar();
        }

        @Override
        public void onFinishVerifyReceipt() {
            // Both branches hide the progress bar. The offline branch also shows a disconnected
            // toast.
            if (!mApp.isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT)
                        .show();
                hideProgressBar();
                return;
            }
            hideProgressBar();
        }
    };

    /**
     * Passed to startSetup once the item list has loaded. Only failure hides the progress bar
     * shown by executePremiumList; on success the bar is left as it is.
     */
    private PurchaseHelper.OnSetupListener mOnSetupListener = new PurchaseHelper.OnSetupListener() {

        @Override
        public void onSetupSuccess() {
        }

        @Override
        public void onSetupFailed() {
            // 失敗時
            hideProgressBar();
        }
    };

    @Override
    protected void doInitialize() {
        // The link is shown only when the default locale's language matches Locale.JAPANESE: a
        // ja_JP device shows it, while an en_US device hides it with GONE, so it takes no space.
        Locale locale = Locale.getDefault();
        if (Locale.JAPANESE.getLanguage().equals(locale.getLanguage())) {
            myTokushoHo.setVisibility(View.VISIBLE);
        } else {
            myTokushoHo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.myTokushoHo:
            startActivity(mApp.getTokushoHoIntent());
            break;
        case R.id.myBack:
            finish();
            break;
        case R.id.myPurchase:
            // 購入処理の実行中は受け付けない
            if (isPurchaseExecuting) {
                return;
            }
            // Email is checked before the ID, so when both are empty only the email dialog
            // appears. The purchase starts only when both are present.
            if (TextUtils.isEmpty(mApp.getUserEmail())) {
                // mail アドレスの入力確認
                checkMailAddress();
            } else if (TextUtils.isEmpty(mApp.getUserId_2())) {
                // ID の入力確認
                checkId();
            } else {
                executePurchasePremium();
            }
            break;
        }
    }

    private void checkMailAddress() {
        // The negative listener only cancels the dialog. The positive one opens the email screen
        // after setting the auth mode on the app object.
        showConfirmDialog(getString(R.string.msg_required_mail), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlag, int which) {
                dlag.cancel();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlag, int which) {
                mApp.setAuthMode("");
                Intent intent = Intents.getEmailActivity(getApplicationContext());
                startActivity(intent);
            }
        });
    }

    private void checkId() {
        // Same pattern as checkMailAddress, but OK leads to the profile screen where the ID is
        // entered.
        showConfirmDialog(getString(R.string.msg_required_id), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlag, int which) {
                dlag.cancel();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlag, int which) {
                Intent intent = Intents.getProfileActivity(getApplicationContext());
                startActivity(intent);
            }
        });
    }

    /**
     * Either listener may be null. A cancel by back press or outside touch is treated like the
     * Cancel button: the dialog is dismissed and the negative listener runs, with 0 passed as
     * which.
     */
    private void showConfirmDialog(String msg, final DialogInterface.OnClickListener negativeListener,
            final DialogInterface.OnClickListener positiveListener) {
        new CustomAlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        if (negativeListener != null)
                            negativeListener.onClick(dialog, 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (negativeListener != null)
                            negativeListener.onClick(dialog, which);
                    }
                })
                .setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (positiveListener != null)
                            positiveListener.onClick(dialog, which);
                    }
                })
                .create()
                .show();
    }

    /**
     * Clearing first means a repeated call never keeps a stale product. The progress bar stays
     * visible until a failure path or a PurchaseHelper callback hides it.
     */
    private void executePremiumList() {
        mMasterProductItemList.clear();

        showProgressBar();
        ApiRequester.executeParallel(mApp, "https://service.example/service/v1/items/premium_item_list",
                BaseApiTaskWithToken.METHOD.GET,
                new Bundle(), new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String str) {

                        // An empty response or a non-200 http_status in the parsed body both hide
                        // the progress bar, show a disconnected toast and close the screen.
                        if (!TextUtils.isEmpty(str)) {
                            PremiumInfo premiumInfo = new Gson().fromJson(str, PremiumInfo.class);
                            if (premiumInfo.http_status == 200) {
                                // 購入可能な最初の商品のみ使用する
                                for (PremiumInfoItem premiumInfoItem : premiumInfo.premium_item_list) {
                                    // Skips items with no product ID or with is_purchasable other
                                    // than 1, then breaks after the first match. For
                                    // [{"",1},{"a",0},{"b",1},{"c",1}] only "b" is stored.
                                    if (TextUtils.isEmpty(premiumInfoItem.product_id))
                                        continue;

                                    if (premiumInfoItem.is_purchasable != 1) {
                                        continue;
                                    }

                                    ProductItem item = new ProductItem();
                                    item.product_id = premiumInfoItem.product_id;
                                    item.amount = premiumInfoItem.amount;

                                    mMasterProductItemList.add(item);
                                    break;
                                }

                                // Setup starts even when no item passed the filter, in which case
                                // the list stays empty.
                                mPurchaseHelper.startSetup(mOnSetupListener);

                            } else {
                                hideProgressBar();
                                Logger.dbg(TAG, "API_ERROR Failed to Get item List : " + str);
                                Toast.makeText(mApp, R.string.msg_networkDisconnected,
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            hideProgressBar();

                            Logger.dbg(TAG, "API_ERROR Failed to Get item List : " + str);
                            Toast.makeText(mApp, R.string.msg_networkDisconnected,
                                    Toast.LENGTH_SHORT).show();

                            finish();
                        }
                    }
                });
    }

    private void executePurchasePremium() {
        // Offline: the flag is reset and no purchase is attempted, so the button can be tapped
        // again later.
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_networkDisconnected),
                    Toast.LENGTH_SHORT).show();
            isPurchaseExecuting = false;
            return;
        }

        // とりあえず０固定
        mPurchaseHelper.doPurchase(this, mMasterProductItemList.get(0), true);
        // Set only after doPurchase returns, so the flag marks a purchase that has been handed to
        // the helper.
        isPurchaseExecuting = true;
    }

    /**
     * An empty or null string disables purchase and substitutes two spaces into the message
     * format. Any other value enables the button. The button is made visible in both cases.
     */
    private void refreshLayout(String str) {
        if(TextUtils.isEmpty(str)) {
            myPurchase.setEnabled(false);
            str = "  ";
        } else {
            myPurchase.setEnabled(true);
        }

        myPurchase.setVisibility(View.VISIBLE);

        myText.setText(getString(R.string.msg_about_premium_service, str));
    }

    /**
     * プログレスバーを表示する。<br>
     * サブクラスでオーバーライド可能
     */
    public void showProgressBar() {
        // ProgressBarの表示
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * プログレスバーを非表示にする。<br>
     * サブクラスでオーバーライド可能
     */
    public void hideProgressBar() {
        // ProgressBarの非表示
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doFinalize() {
    }

}
