/*
 * Runs the coin purchase screen: it picks a layout by font mode, sets up the header and the two
 * payment-policy links, and reads an optional target item and coin count from the launching
 * intent. It then sends two parallel requests, one for the user's balance and one for the product
 * list. When the list arrives, the purchase helper is set up, and on success one row with a buy
 * button is drawn per product. A buy click works out whether the purchase would reach the target
 * and hands off to the helper. The helper's callbacks toggle the progress bar after a 500 ms delay
 * and reload both requests once a receipt is verified.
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
import com.renvetro.ss.teamnote_chatt.util.ALMLPurchaseHelper;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.BaseALMLHelper;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CoinPurchaseAupActivity extends BaseNonboundActivity implements View.OnClickListener {
	/**
	 * The anonymous subclass's enclosing class gives this activity's simple name at runtime, so
	 * the tag stays correct if the class is renamed.
	 */
	private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
	private HeaderManager mHeaderManager;
	/**
	 * The left header button sets RESULT_CANCELED and finishes this activity.
	 */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener(this);

	private TextView myCoin;
	private TextView myCoinSub;
	private ViewGroup myTargetItemLayout;
	private TextView myTargetItem;
	private ViewGroup myItemListLayout;
	private TextView myKessaiHo;
	private TextView myTokushoHo;
	private ProgressBar mProgressBar;

	/**
	 * Replaced as a whole whenever the product-list request succeeds; refreshLayout draws one row
	 * per entry.
	 */
	private List<ProductItem> mMasterProductItemList = new ArrayList<ProductItem>();
	/**
	 * The same default-locale instance formats the balance label and later parses it back in
	 * onPurchaseButtonClick, so both sides use the same grouping format.
	 */
	private NumberFormat mNumberFormat = NumberFormat.getNumberInstance();

	private String mTargetItem;
	/**
	 * Stays 0 when the intent carries no target item, so any balance counts as reaching the
	 * target.
	 */
	private long mTargetCoin;
	private boolean mReachTargetCoin;

	private ALMLPurchaseHelper mALMLPurchaseHelper;

	@Override
	protected void doCreate() {
		// Both layouts must define every view id looked up below, since the lookups do not depend
		// on which layout was chosen.
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_coin_purchase_simple);
		} else {
			setContentView(R.layout.activity_coin_purchase);
		}

		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_coin_purchase),
						mHeaderOnClickListener);
		Button btnLeft = mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);

		myCoin = getViewById(R.id.myCoin);
		myCoinSub = getViewById(R.id.myCoinSub);
		myTargetItemLayout = getViewById(R.id.myTargetItemLayout);
		myTargetItem = getViewById(R.id.myTargetItem);
		myItemListLayout = getViewById(R.id.myItemListLayout);
		myKessaiHo = getViewById(R.id.myKessaiHo);
		myKessaiHo.setOnClickListener(this);
		myTokushoHo = getViewById(R.id.myTokushoHo);
		myTokushoHo.setOnClickListener(this);
		mProgressBar = getViewById(R.id.myProgressBar);

		// Created before initByIntent, because the product-list callback started there calls
		// startSetup on this helper.
		mALMLPurchaseHelper = new ALMLPurchaseHelper(this);
		mALMLPurchaseHelper.setPurchaseCallback(mPurchaseCallback);

		initByIntent();
	}

	@Override
	protected void doInitialize() {
		Locale locale = Locale.getDefault();
		// Only the language part is compared, so both ja and ja_JP show the two policy links.
		if (Locale.JAPANESE.getLanguage().equals(locale.getLanguage())) {
			myKessaiHo.setVisibility(View.VISIBLE);
			myTokushoHo.setVisibility(View.VISIBLE);
		} else {
			myKessaiHo.setVisibility(View.GONE);
			myTokushoHo.setVisibility(View.GONE);
		}

	}

	@Override
	protected void doStartup() {

	}

	private void initByIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			// A target is accepted only when the item name is non-empty; the coin extra then
			// defaults to 0 if absent.
			if (!TextUtils.isEmpty(intent.getStringExtra(App.EXTRA_TARGET_ITEM))) {
				mTargetItem = intent.getStringExtra(App.EXTRA_TARGET_ITEM);
				mTargetCoin = intent.getLongExtra(App.EXTRA_TARGET_COIN, 0);
				myTargetItemLayout.setVisibility(View.VISIBLE);
			} else {
				myTargetItemLayout.setVisibility(View.GONE);
			}
		} else {
			myTargetItemLayout.setVisibility(View.GONE);
		}
		// When offline, the screen shows a toast and closes before any request is sent.
		if (mApp.isNetworkAvailable()) {
			doGetItemList();
		} else {
			Toast.makeText(getApplicationContext(),
							getString(R.string.msg_networkDisconnected),
							Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void doFinalize() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The unbind call is static on the base helper; it runs only if this activity created a
		// helper.
		if (mALMLPurchaseHelper != null) {
			BaseALMLHelper.unbind();
		}
	}

	private void doRefresh() {
		refreshLayout();
		hideProgressBar();
	}

	private void refreshLayout() {
		// Clearing first keeps rows from piling up when the list is redrawn after each verified
		// purchase.
		myItemListLayout.removeAllViews();

		for (final ProductItem item : mMasterProductItemList) {
        final ViewGroup itemLayout = createItemToLayout(item);
        myItemListLayout.addView(itemLayout);
    }
	}

	private ViewGroup createItemToLayout(final ProductItem item) {
		final ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.listitem_coin_purchase, null);
		final TextView tvAmount = BaseFragmentActivity.getViewById(layout, R.id.myAmount);
		final TextView tvSubAmount = BaseFragmentActivity.getViewById(layout, R.id.mySubAmount);
		final Button btnBuy = BaseFragmentActivity.getViewById(layout, R.id.myBuy);

		tvAmount.setText(mNumberFormat.format(item.amount));
		// Shows the bonus in parentheses with a full-width plus, e.g. amount_sub 1500 gives
		// "(＋1,500)" in an English locale.
		tvSubAmount.setText("(＋" + mNumberFormat.format(item.amount_sub) + ")");
		btnBuy.setText(item.au_item_price);
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPurchaseButtonClick(item);
			}
		});

		return layout;
	}

	private void doGetItemList() {
		// Hidden again by doRefresh after helper setup succeeds, or by the failure paths of the
		// product-list request.
		showProgressBar();
		ApiRequester.executeParallel(mApp,
						"https://api.example/service/v1/user_cash",
						BaseApiTaskWithToken.METHOD.GET,
						new Bundle(),
						new ApiRequester.ApiVFinishCallback() {
							@Override
							public void callback(String resutTxt) {
								// An empty balance response is ignored, and the labels keep their
								// earlier text.
								if (!TextUtils.isEmpty(resutTxt)) {
									Gson gson = new Gson();
									JsonObject json = gson.fromJson(resutTxt, JsonObject.class);
									if (json.has("code") && json.get("code").getAsInt() == 2000) {
										long amount = json.get("amount").getAsLong();
										long amountSub = json.get("amount_sub").getAsLong();
										myCoin.setText(mNumberFormat.format(amount));
										myCoinSub.setText("(" + mNumberFormat.format(amountSub) + ")");
										// With target 500 and balance 320, the shortfall is 180;
										// with balance 600, "0" is shown instead of a negative
										// number.
										if (amount >= mTargetCoin) {
											myTargetItem.setText(getString(R.string.com_short_coin, mTargetItem,
															mNumberFormat.format(mTargetCoin), "0"));
										} else {
											long diff = mTargetCoin - amount;
											myTargetItem.setText(getString(R.string.com_short_coin, mTargetItem,
															mNumberFormat.format(mTargetCoin), mNumberFormat.format(diff)));
										}
									} else {
										Logger.dbg(TAG, "API_ERROR Failed to Get user cash : " + resutTxt);
									}
								}
							}
						});

		Bundle bundle = new Bundle();
		bundle.putString("lang", App.getApiLanguage());
		ApiRequester.executeParallel(mApp,
						"https://203.0.113.10/service/v1/payment/top",
						BaseApiTaskWithToken.METHOD.GET,
						bundle,
						new ApiRequester.ApiVFinishCallback() {
							@Override
							public void callback(String resutTxt) {
								// An empty product-list response counts as a network failure:
								// toast, hide progress, close the screen.
								if (TextUtils.isEmpty(resutTxt)) {
									Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT)
													.show();
									hideProgressBar();
									finish();
									return;
								}
								Gson gson = new Gson();
								JsonObject json = gson.fromJson(resutTxt, JsonObject.class);
								if (json.has("code") && json.get("code").getAsInt() == 2000) {
									Products products = gson.fromJson(resutTxt, new TypeToken<Products>() {
									}.getType());
									// The new rows are not drawn here but only once the helper
									// setup reports success through mOnSetupListener.
									mMasterProductItemList = products.payment_item_lists;
									mALMLPurchaseHelper.startSetup(mOnSetupListener);
								} else {
									Logger.dbg(TAG, "API_ERROR Failed to Get item List : " + resutTxt);
									hideProgressBar();
									Toast.makeText(mApp, R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						});
	}

	private void onPurchaseButtonClick(ProductItem item) {
		try {
			// Parses the displayed balance back into a number and adds the product's amount_main
			// and amount_sub, e.g. "1,200" + 300 + 50 = 1550, which reaches a target of 1500. If
			// the text cannot be parsed, the exception is caught and no purchase starts.
			if (mTargetCoin <= mNumberFormat.parse((String) myCoin.getText()).longValue() + item.amount_main
							+ item.amount_sub) {
				mReachTargetCoin = true;
			} else {
				mReachTargetCoin = false;
			}
			mALMLPurchaseHelper.doPurchase(this, item, mReachTargetCoin);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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

	public static class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
		protected final Activity mActivity;

		public HeaderOnClickListener(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void onClickBtnLeft(View v) {
			// The check keeps a second tap from setting the result or finishing again once the
			// activity is already closing.
			if (mActivity != null && !mActivity.isFinishing()) {
				mActivity.setResult(Activity.RESULT_CANCELED);
				mActivity.finish();
			}
		}

		@Override
		public void onClickBtnRight(View v) {
		}
	}

	public void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Product rows are drawn only after setup succeeds; a failed setup takes no action here.
	 */
	private BaseALMLHelper.OnSetupListener mOnSetupListener = new BaseALMLHelper.OnSetupListener() {
		@Override
		public void onSetupSuccess() {
			doRefresh();
		}

		@Override
		public void onSetupFailed(int resultCode) {

		}
	};

	private ALMLPurchaseHelper.PurchaseCallback mPurchaseCallback = new ALMLPurchaseHelper.PurchaseCallback() {
		@Override
		public void onStartConsume() {
			// Each progress change is posted to the main handler with a 500 ms delay, so it runs
			// on the UI thread after the helper's step begins or ends.
			mMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showProgressBar();
				}
			}, 500);
		}

		@Override
		public void onFinishConsume() {
			mMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideProgressBar();
				}
			}, 500);
		}

		@Override
		public void onStartVerifyReceipt() {
			mMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showProgressBar();
				}
			}, 500);
		}

		@Override
		public void onFinishVerifyReceipt() {
			mMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// After a verified receipt, a reload reruns both requests and the helper
					// setup, updating the balance and target shortfall; offline, only a toast is
					// shown.
					if (mApp.isNetworkAvailable()) {
						hideProgressBar();
						doGetItemList();
					} else {
						Toast.makeText(getApplicationContext(),
										getString(R.string.msg_networkDisconnected),
										Toast.LENGTH_SHORT).show();
						hideProgressBar();
					}
				}
			}, 500);
		}
	};
}
