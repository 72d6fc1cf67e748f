/*
 * Sells phone-line items for coins. doCreate chooses a layout based on large-font mode, sets up
 * the header and views, and creates a CoinHelper. doInitialize checks the network and calls
 * doRefresh, which sends two requests: one for the coin balance through CoinHelper and one for the
 * item list through an API GET. The list reply is parsed with Gson into PhoneInfo, and
 * refreshLayout builds one row per item, each with a buy button showing its price. Pressing buy
 * calls executePurchasePhone, which passes the item to CoinHelper.executeUseCoin. A success
 * refreshes the balance and the list, and other outcomes show a toast.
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
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PhoneInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PhoneInfoItem;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.UserCashInfo;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 電話回線購入画面
 */
public class PhonePurchaseActivity extends BaseNonboundActivity {
	private static final String TAG = PhonePurchaseActivity.class.getSimpleName();

	private TextView myCoin;
	private TextView myCoinSub;
	private HeaderManager mHeaderManager;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener;
	private CoinHelper mCoinHelper;
	private ProgressBar mProgressBar;
	private List<PhoneInfoItem> mList;
	private ViewGroup myItemListLayout;
	/**
	 * Set when a purchase starts and cleared in the purchase callback or in onActivityResult for
	 * request code 333.
	 */
	private boolean isPurchaseExecuting;
	/**
	 * Uses default-locale grouping, so in an English locale 12345 is shown as "12,345".
	 */
	private NumberFormat mNumberFormat = NumberFormat.getNumberInstance();

	public PhonePurchaseActivity() {
		// Built in the constructor with this activity, so the left header button can finish it.
		mHeaderOnClickListener = new HeaderOnClickListener(this);
	}

	@Override
	protected void doCreate() {
		// Both layouts must hold the same view IDs, because the lookups below run whichever layout
		// was chosen.
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_phone_purchase_simple);
		}
		else {
			setContentView(R.layout.activity_phone_purchase);
		}

		// ヘッダ初期化
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_phone_purchase), mHeaderOnClickListener);
		Button btnLeft = (Button)mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);

		myCoin = getViewById(R.id.myCoin);
		myCoinSub = getViewById(R.id.myCoinSub);

		mProgressBar = getViewById(R.id.myProgressBar);

		// The same progress bar is given to CoinHelper and hidden again by hideProgressBar when
		// the item list reply arrives.
		mCoinHelper = new CoinHelper(this, mProgressBar);

		isPurchaseExecuting = false;

		mList = new ArrayList<PhoneInfoItem>();
		myItemListLayout = getViewById(R.id.myItemListLayout);
	}

	@Override
	protected void doStartup() {

	}

	@Override
	protected void doFinalize() {

	}

	@Override
	protected void doInitialize() {
		//ネットワークが切断されている場合は処理しない。
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
			// mList is empty until the first successful load. If the screen opens offline, it
			// closes because there is nothing to show. If items are already loaded, the old list
			// stays visible.
			if (mList.size() == 0) {
				finish();
			}
			return;
		}
		doRefresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code is handled. It clears the purchase flag and is forwarded to
		// CoinHelper, and all other results are ignored.
		if (requestCode == 333) {
			isPurchaseExecuting = false;
			mCoinHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
	}
	public void hideProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}

	private void doRefresh() {

		// Checked again here because doRefresh also runs after a successful purchase, not only
		// from doInitialize.
		if (!mApp.isNetworkAvailable()) {
			String str = getString(R.string.msg_networkDisconnected);
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
			return;
		}

		// ユーザーコイン残高取得
		executeUserCash();

		// アイテムリスト情報取得
		executePhoneList();
	}

	private void executeUserCash() {
		mCoinHelper.executeUserCash(new CoinHelper.UserCashCallBack() {
			@Override
			public void onFinishExecute(CoinHelper.COIN_USAGE_STATUS execuateStatus, UserCashInfo userCash) {
				if (execuateStatus == CoinHelper.COIN_USAGE_STATUS.SUCCESS) {
					myCoin.setText(mNumberFormat.format(userCash.amount));
					// The secondary amount is shown in parentheses. For example, amount 1500 and
					// amount_sub 200 show as "1,500" and "(200)".
					myCoinSub.setText("(" + mNumberFormat.format(userCash.amount_sub) + ")");
				}
				else {
					Logger.dbg(TAG, "API_ERROR Failed to Get user cash");
				}
			}
		});
	}

	private void executePhoneList() {

		String urlString = "https://api.example/service/v1/items/phone_list";
		Bundle paramBundle = new Bundle();

		ApiRequester.ApiVFinishCallback finishMethod = new ApiRequester.ApiVFinishCallback() {
			@Override
			public void callback(String response) {

				// The bar is hidden before the reply is checked, so it also disappears when the
				// request fails.
				hideProgressBar();

				// An empty or null reply is treated as a network failure and closes the screen.
				if (TextUtils.isEmpty(response)) {
					Logger.dbg(TAG, "API_ERROR Failed to Get item List : " + response);
					Toast.makeText(mApp, R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
					finish();
					return;
				}

				// Jsonから変換
				Gson gson = new Gson();
				PhoneInfo item_list_info = gson.fromJson(response, PhoneInfo.class);
				// http_status is read from the JSON body rather than from the transport. Any value
				// other than 200 also closes the screen.
				if (item_list_info.http_status != 200) {
					Logger.dbg(TAG, "API_ERROR Failed to Get item List : " + response);
					Toast.makeText(mApp, R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				// Replaces the list as a whole. After this, the offline check in doInitialize sees
				// loaded items and keeps the screen open.
				mList = item_list_info.phone_list;

				refreshLayout();
			}
		};

		ApiRequester.executeParallel(mApp, urlString, BaseApiTaskWithToken.METHOD.GET, paramBundle, finishMethod);
	}

	private void executePurchasePhone(final PhoneInfoItem item) {

		if (!mApp.isNetworkAvailable()) {
			String str = getString(R.string.msg_networkDisconnected);
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
			return;
		}

		isPurchaseExecuting = true;

		// The item id is sent as a string, together with its name and price, and the leading 3 is
		// passed as it stands.
		mCoinHelper.executeUseCoin(3, String.valueOf(item.id), item.name, item.amount, new CoinHelper.CoinUsageCallBack() {
			@Override
			public void onFinishExecute(CoinHelper.COIN_USAGE_STATUS execuateStatus) {
				isPurchaseExecuting = false;
				// Either kind of success reloads both the balance and the list. A status not
				// listed below only clears the flag.
				if (execuateStatus == CoinHelper.COIN_USAGE_STATUS.SUCCESS_COIN_PURCHASED || execuateStatus == CoinHelper.COIN_USAGE_STATUS.SUCCESS_COIN_USED) {
					doRefresh();
				}
				else if (execuateStatus == CoinHelper.COIN_USAGE_STATUS.INSUFFICIENT_COIN) {
					String str = getString(R.string.msg_err_coin_use_insufficient_error);
					Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
				}
				else if (execuateStatus == CoinHelper.COIN_USAGE_STATUS.DUPLICATE_ERROR) {
					String str = getString(R.string.msg_err_purchase_duplicate);
					Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
				}
				else if (execuateStatus == CoinHelper.COIN_USAGE_STATUS.NOITEM_ERROR) {
					String str = getString(R.string.msg_err_coin_use_noitem_error);
					Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
				}
				else if (execuateStatus == CoinHelper.COIN_USAGE_STATUS.NETWORK_ERROR) {
					String str = getString(R.string.msg_networkDisconnected);
					Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
				}
				else if (execuateStatus == CoinHelper.COIN_USAGE_STATUS.SERVER_ERROR) {
					String str = getString(R.string.msg_err_server_error);
					Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void refreshLayout() {
		// Existing rows are cleared first so that repeated refreshes do not pile up duplicate
		// rows.
		myItemListLayout.removeAllViews();
		for (final PhoneInfoItem item : mList) {
			ViewGroup view = createItemToLayout(item);
			myItemListLayout.addView(view);
		}
	}

	private ViewGroup createItemToLayout(final PhoneInfoItem item) {
		ViewGroup layout = (ViewGroup)getLayoutInflater().inflate(R.layout.listitem_phone_purchase, null);
		TextView myPhoneName = getViewById(layout, R.id.myPhoneName);
		Button myBuy = getViewById(layout, R.id.myBuy);

		myPhoneName.setText(item.name);

		myBuy.setText(mNumberFormat.format(item.amount));
		// Each row's listener captures its own final item, so a tap buys the item on that row.
		myBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executePurchasePhone(item);
			}
		});

		return layout;
	}

	/**
	 * Static and given the activity explicitly, so it keeps only the reference it was handed. The
	 * right button does nothing.
	 */
	public static class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
		protected final Activity mActivity;
		public HeaderOnClickListener(Activity a) {
			this.mActivity = a;
		}

		/**
		 * 左ボタン押下時イベント処理
		 * @see com.renvetro.ss.teamnote_chatt.util.HeaderManager.BaseHeaderOnClickListener#onClickBtnLeft(android.view.View)
		 */
		public void onClickBtnLeft(View v) {
			if(mActivity != null) {
				mActivity.finish();
			}
		}

		/**
		 * 右ボタン押下時イベント処理
		 * @see com.renvetro.ss.teamnote_chatt.util.HeaderManager.BaseHeaderOnClickListener#onClickBtnRight(android.view.View)
		 */
		public void onClickBtnRight(View v) {
		}
	}
}
