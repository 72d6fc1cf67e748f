/*
 * Shows a list of chat themes, each with two downscaled previews, and lets the user apply a free
 * or already bought theme or buy a paid one with coins. The list is built locally at creation.
 * Outside the auth flow, two parallel requests then fill in each theme's price and purchase state
 * and the user's coin balance. The list is redrawn only once both requests have returned, which
 * two shared flags track. Applying stores the theme index on App and sends a local
 * ACTION_THEME_CHANGED broadcast, while buying goes through CoinHelper and repeats both requests
 * on success. When started from AuthActivity, the screen skips the requests and offers a decision
 * button returning RESULT_OK; any failed load shows a network toast and closes the activity.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ThemePaymentInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ThemePaymentInfoItem;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.UserCashInfo;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ThemeSettingActivity extends BaseNonboundActivity {

	/**
	 * Per-theme row model whose local fields are fixed in createThemeInfoList; coin and
	 * isPurchased start at 0 and false and are only filled from the payment-info response, so
	 * until the list is redrawn every theme renders as free.
	 */
	private static class ThemeInfo {
		/**
		 * Matched against each ThemePaymentInfoItem.id; several themes share 0, so one server item
		 * with id 0 sets the price and purchase state of all of them.
		 */
		private int themePublicId;
		/**
		 * Value written with App.setThemeId when applied and compared with App.getThemeId to
		 * decide which row is bound as applied.
		 */
		private int themeIndex;
		private String themeName;
		private int preview1DrawableResourceId;
		private int preview2DrawableResourceId;
		/**
		 * Previews decoded at half size by createShrinkedBitmap; the resource ids above are kept
		 * separately for the full-size viewer opened by scaleImage.
		 */
		private Bitmap preview1Bitmap;
		private Bitmap preview2Bitmap;
		private long coin;
		/**
		 * Written on apply, but rows take their selected state from App.getThemeId, not from this
		 * flag.
		 */
		private boolean isSelected;
		private boolean isPurchased;
		private String limitDate;
	}

	/**
	 * Binds one row per ThemeInfo and handles the apply and buy taps; as a non-static inner class
	 * it reads the activity's mUserCoin and isPurchaseExecuting directly.
	 */
	private class ThemeSetttingAdapter extends ArrayAdapter<ThemeInfo> {
		/**
		 * Locale number format with grouping, e.g. 12000 prints as 12,000 in an English locale.
		 */
		private NumberFormat mNumberFormat = NumberFormat.getNumberInstance();
		/**
		 * Apply button of the row bound as applied; the click handler clears it before marking the
		 * newly tapped button, and it is null until a row matching the current theme has been
		 * bound.
		 */
		private View mSelectedView;
		private Context mContext;
		private App mApp;

		public ThemeSetttingAdapter(Context context, int resource, List<ThemeInfo> objects) {
			super(context, resource, objects);
			mContext = context;
			mApp = (App) context.getApplicationContext();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ThemeInfo themeInfo = getItem(position);

			// Recycled rows reuse the holder kept in the view tag, so findViewById runs once per
			// inflated row.
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.listitem_theme_setting, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.myPreview1.setImageBitmap(themeInfo.preview1Bitmap);
			holder.myPreview2.setImageBitmap(themeInfo.preview2Bitmap);
			holder.myThemeName.setText(themeInfo.themeName);

			// Effectively final copy so the anonymous listeners below can reach the holder.
			final ViewHolder finalHolder = holder;
			holder.myPreview1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Index 0 tells the viewer that the first preview was tapped; the second
					// listener passes 1.
					scaleImage(finalHolder.myPreview1, themeInfo.preview1DrawableResourceId, themeInfo.preview2DrawableResourceId, 0);
				}
			});
			holder.myPreview2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scaleImage(finalHolder.myPreview2, themeInfo.preview1DrawableResourceId, themeInfo.preview2DrawableResourceId, 1);
				}
			});

			// Both buttons carry their ThemeInfo in the tag, which the apply handler reads back
			// for the tapped and the previously applied button.
			holder.myAvailableButton.setTag(themeInfo);
			holder.myBuyButton.setTag(themeInfo);

			// テーマ未設定(0)の場合は2として扱う
			int themeId = mApp.getThemeId() == 0 ? 2 : mApp.getThemeId();
			// Example: with App theme id 0, themeId becomes 2 and only the entry with themeIndex 2
			// is bound as applied.
			if (themeInfo.themeIndex == themeId) {
				holder.myAvailableButton.setSelected(true);
				mSelectedView = holder.myAvailableButton;
			} else {
				holder.myAvailableButton.setSelected(false);
			}

			holder.myAvailableButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps on the already applied button, and any tap while a coin purchase is
					// pending, are ignored.
					if (!v.isSelected() && !isPurchaseExecuting) {

						// The old applied button is cleared first: its ThemeInfo loses isSelected
						// and activateAvailableButton turns its label back to the apply text.
						if (mSelectedView != null) {
							mSelectedView.setSelected(false);
							ThemeInfo nextTheme = (ThemeInfo) v.getTag();
							ThemeInfo prevTheme = (ThemeInfo) mSelectedView.getTag();
							prevTheme.isSelected = false;
							activateAvailableButton((Button) mSelectedView);
						}

						ThemeInfo nextTheme = (ThemeInfo) v.getTag();
						// The id is stored on App before the broadcast, so it is already updated
						// when ACTION_THEME_CHANGED goes out.
						mApp.setThemeId(nextTheme.themeIndex);
						nextTheme.isSelected = true;
						v.setSelected(true);
						mSelectedView = v;

						activateAvailableButton((Button) v);

						// LocalBroadcastManager delivers the change only to receivers in this app
						// process.
						LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mApp);
						Intent intent = new Intent(App.ACTION_THEME_CHANGED);
						lbm.sendBroadcast(intent);
					}
				}
			});

			holder.myBuyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Raised here and lowered in the CoinUsageCallBack or in onActivityResult, so
					// repeated taps cannot start a second purchase of any theme meanwhile.
					if (!isPurchaseExecuting) {
						isPurchaseExecuting = true;
						executePurchaseTheme(themeInfo);
					}
				}
			});

			// Paid themes not yet bought show only the buy button; free or bought ones show the
			// apply button. Example: coin 300 with isPurchased false shows buy, and coin 300 with
			// isPurchased true shows apply.
			if (themeInfo.coin > 0 && !themeInfo.isPurchased) {
				holder.myBuyButton.setVisibility(View.VISIBLE);
				holder.myAvailableButton.setVisibility(View.GONE);
			} else {
				holder.myBuyButton.setVisibility(View.GONE);
				holder.myAvailableButton.setVisibility(View.VISIBLE);
				activateAvailableButton(holder.myAvailableButton);
			}

			// カスタマイズ詳細描画
			if (themeInfo.coin > 0) {
				holder.myPaymentType.setText(getString(R.string.com_pay));
				holder.myCoinLayout.setVisibility(View.VISIBLE);
				// Shows the theme price and the balance from mUserCoin, both grouped by
				// mNumberFormat.
				holder.myCoin.setText(getString(R.string.com_coin_disp, mNumberFormat.format(themeInfo.coin), mNumberFormat.format(mUserCoin)));
			} else {
				holder.myPaymentType.setText(getString(R.string.com_free));
				holder.myCoinLayout.setVisibility(View.INVISIBLE);
			}
			// limitDate is always the no-limit string set in createThemeInfoList; the server
			// response does not change it.
			holder.myLimitDate.setText(getString(R.string.com_limit_date, themeInfo.limitDate));

			return convertView;
		}

		/**
		 * 「適用」ボタン・「適用済み」ボタンを設定します。
		 * @param button
		 */
		private void activateAvailableButton(Button button) {
			// The label follows the selected state, so callers set the selection before calling
			// this.
			if (button.isSelected()) {
				// 適用済み
				button.setText(getString(R.string.com_theme_applied));
			} else {
				button.setSelected(false);
				button.setText(getString(R.string.com_theme_apply));
			}
		}

		/**
		 * サムネ画像タップ時の拡大表示を行います。
		 * @param srcImageView
		 * @param themeResId1
		 * @param themeResId2
		 * @param touchIndex
		 */
		private void scaleImage(ImageView srcImageView, int themeResId1, int themeResId2, int touchIndex) {

			// Opens the image viewer with both preview resource ids and the tapped index,
			// animating from the tapped thumbnail.
			Intent intent = Intents.getImageViewActivity(getApplicationContext());

			int pos[] = new int[2];
			srcImageView.getLocationOnScreen(pos);

			// The scale-up animation starts from the thumbnail's own bounds: offset 0,0 with its
			// width and height.
			ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
				srcImageView,
				0,
				0,
				srcImageView.getWidth(),
				srcImageView.getHeight());

			intent.putExtra("EXTRA_THEME_RESID_1", themeResId1);
			intent.putExtra("EXTRA_THEME_RESID_2", themeResId2);
			intent.putExtra("EXTRA_TOUCH_INDEX", touchIndex);
			intent.putExtra("EXTRA_ANIM_FROM_X", srcImageView.getWidth());
			// The pivot is the thumbnail centre on screen, with y moved up by the status bar
			// height. Example: a thumbnail at (100, 400) sized 200x300 with a 50 px status bar
			// gives pivot (200, 500).
			intent.putExtra("EXTRA_ANIM_PIVOT_X", pos[0] + srcImageView.getWidth() / 2);
			intent.putExtra("EXTRA_ANIM_PIVOT_Y", pos[1] + srcImageView.getHeight() / 2 - mApp.getStatusBarHeight());

			ContextCompat.startActivity(ThemeSettingActivity.this, intent, options.toBundle());
		}

		/**
		 * Holds the row's child views, looked up once when the row is inflated.
		 */
		private class ViewHolder {
			private ImageView myPreview1;
			private ImageView myPreview2;
			private TextView  myThemeName;
			private Button    myAvailableButton;
			private Button    myBuyButton;
			private TextView  myPaymentType;
			private TextView  myLimitDate;
			private ViewGroup myCoinLayout;
			private TextView  myCoin;

			public ViewHolder(View view) {
				myPreview1        = (ImageView) view.findViewById(R.id.myPreview1);       // サムネイル1
				myPreview2        = (ImageView) view.findViewById(R.id.myPreview2);       // サムネイル2
				myThemeName       = (TextView)  view.findViewById(R.id.myThemeName);      // テーマ名
				myAvailableButton = (Button)    view.findViewById(R.id.myAvailableButton);// 適用ボタン
				myBuyButton       = (Button)    view.findViewById(R.id.myBuyButton);      // 購入ボタン
				myPaymentType     = (TextView)  view.findViewById(R.id.myPaymentType);    // 有料 or 無料
				myLimitDate       = (TextView)  view.findViewById(R.id.myLimitDate);      // 有効期限
				myCoinLayout      = (ViewGroup) view.findViewById(R.id.myCoinLayout);     // コイン(View Groups)
				myCoin            = (TextView)  view.findViewById(R.id.myCoin);           // コイン (金額、残高)
			}
		}
	}

	private static final String TAG = ThemeSettingActivity.class.getSimpleName();

	/**
	 * Endpoint for the theme item list carrying id, amount and is_charged; it is requested as a
	 * GET with an empty Bundle.
	 */
	private static final String API_URL                 = "https://teamnote.example/service/v1/items/kisekae_list";

	private FrameLayout myProgressBar;
	private ListView myListView;
	private Button mButtonLeft;
	private HeaderManager mHeaderManager;
	/**
	 * Back-only header handler that doCreate passes to HeaderManager.
	 */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
	private FrameLayout myDecisionFrame;
	private Button myExecButton;
	private List<ThemeInfo> mThemeInfoList;
	private ThemeSetttingAdapter mAdapter;
	private CoinHelper mCoinHelper;
	/**
	 * True when started from AuthActivity; set in doCreate before createThemeInfoList, which reads
	 * it.
	 */
	private boolean isFromAuth;
	/**
	 * Blocks both apply and buy taps while a coin purchase is in progress.
	 */
	private boolean isPurchaseExecuting;
	/**
	 * Coin balance from the user-cash request, shown in every paid row.
	 */
	private long mUserCoin;
	/**
	 * Completion flags for the two parallel requests: doRefresh clears both, and the callback that
	 * finishes second sees the other flag set and redraws the list.
	 */
	private boolean isPurchasedApiFinished;
	private boolean isUserCashApiFinished;

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doCreate() {
		// Large font mode uses a separate, simpler layout and a 24sp header title.
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_theme_setting_simple);
		} else {
			setContentView(R.layout.activity_theme_setting);
		}

		Intent intent = getIntent();
		// The caller is recognised by EXTRA_FROM holding AuthActivity's simple class name; a
		// missing intent or extra leaves isFromAuth false.
		if (intent != null && AuthActivity.class.getSimpleName().equals(intent.getStringExtra(App.EXTRA_FROM))) {
			isFromAuth = true;
		}

		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_theme_setting), mHeaderOnClickListener);
		if(mApp.getLargeFontMode()) {
			mHeaderManager.getTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		}

		// The back button is only shown outside the auth flow; inside it, the decision button is
		// the way out.
		if (!isFromAuth) {
			mButtonLeft = (Button)mHeaderManager.getBtnLeft();
			mButtonLeft.setVisibility(View.VISIBLE);
			mButtonLeft.setText(R.string.com_back);
		}

		myDecisionFrame = (FrameLayout)getViewById(R.id.myDecisionFrame);
		myExecButton    = (Button)getViewById(R.id.myExecButton);
		if (isFromAuth) {
			myDecisionFrame.setVisibility(View.VISIBLE);
			myExecButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In the auth flow the user confirms by returning RESULT_OK to the caller.
					setResult(RESULT_OK);
					finish();
				}
			});
		}
		myProgressBar   = (FrameLayout)getViewById(R.id.myProgressBar);
		myListView      = (ListView)getViewById(R.id.myListView);

		// The list is filled before the adapter is built on it; the adapter keeps this same list,
		// so later field updates appear after notifyDataSetChanged.
		mThemeInfoList = new ArrayList<ThemeInfo>();
		createThemeInfoList();
		mAdapter = new ThemeSetttingAdapter(getApplicationContext(), 0, mThemeInfoList);

		myListView.setAdapter(mAdapter);

		mCoinHelper = new CoinHelper(this);

		isPurchaseExecuting = false;
	}

	@Override
	protected void doStartup() {
		// In the auth flow no request is made, so coin stays 0 and every listed theme shows as
		// free with its apply button.
		if (!isFromAuth) {
			if (!mApp.isNetworkAvailable()) {
				finishOnNetworkError();
			} else {
				doRefresh();
			}
		}
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	protected void doDestroy() {
		// Calls CoinHelper's cancel when the activity is destroyed.
		mCoinHelper.cancel();
	}

	private void doRefresh() {

		// Flags are cleared before the requests start, so completions from an earlier round do not
		// count toward this one.
		isPurchasedApiFinished = false;
		isUserCashApiFinished  = false;

		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
		} else if (!isFromAuth) {
			// Both requests run together; each callback redraws only if the other has already
			// finished.
			executePaymentInfo();
			executeUserCash();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 333 is handled: the purchase lock is released and the result is passed
		// to CoinHelper, while other codes are ignored.
		switch (requestCode) {
			// コイン購入処理の結果
			case 333:
				isPurchaseExecuting = false;
				mCoinHelper.onActivityResult(requestCode, resultCode, data);
				break;

			default:
				break;
		}
	}

	/**
	 * Builds the fixed theme entries in display order, each with two downscaled previews, the
	 * no-limit label and no price, which executePaymentInfo may add later. Only the default entry
	 * starts with isSelected true, and the public id 1 entry is left out in the auth flow, giving
	 * 9 entries there and 10 otherwise.
	 */
	private void createThemeInfoList() {

		// デフォルトテーマ
		ThemeInfo info = new ThemeInfo();
		info.themePublicId            = 0;
		info.themeIndex               = 9;
		info.themeName                = getString(R.string.com_theme_default);
		info.preview1DrawableResourceId = R.drawable.theme_preview_chat_red;
		info.preview2DrawableResourceId = R.drawable.theme_preview_other_red;
		createShrinkedBitmap(
			info,
			info.preview1DrawableResourceId,
			info.preview2DrawableResourceId);
		info.isSelected               = true;
		info.limitDate                = getString(R.string.com_no_limit_date);
		mThemeInfoList.add(info);

		// キャラクター3 (認証画面からの表示時は除く)
		if (!isFromAuth) {
			info = new ThemeInfo();
			// The only entry with public id 1, so only a server item with id 1 prices it.
			info.themePublicId = 1;
			info.themeIndex = 10;
			info.themeName = getString(R.string.com_theme_char3);
			info.preview1DrawableResourceId = R.drawable.theme_preview_chat_char3;
			info.preview2DrawableResourceId = R.drawable.theme_preview_other_char3;
			createShrinkedBitmap(
				info,
				info.preview1DrawableResourceId,
				info.preview2DrawableResourceId);
			info.isSelected = false;
			info.limitDate = getString(R.string.com_no_limit_date);
			mThemeInfoList.add(info);
		}

		// キャラクター1
		info = new ThemeInfo();
		// Shares public id 0 with the default and the colour entries, so all of them take the
		// price of a server item with id 0 if one is returned.
		info.themePublicId            = 0;
		info.themeIndex               = 4;
		info.themeName                = getString(R.string.com_theme_char1);
		info.preview1DrawableResourceId = R.drawable.theme_preview_chat_char1;
		info.preview2DrawableResourceId = R.drawable.theme_preview_other_char1;
		createShrinkedBitmap(
			info,
			info.preview1DrawableResourceId,
			info.preview2DrawableResourceId);
		info.isSelected               = false;
		info.limitDate                = getString(R.string.com_no_limit_date);
		mThemeInfoList.add(info);

		// キャラクター2
		info = new ThemeInfo();
		info.themePublicId            = 0;
		info.themeIndex               = 5;
		info.themeName                = getString(R.string.com_theme_char2);
		info.preview1DrawableResourceId = R.drawable.theme_preview_chat_char2;
		info.preview2DrawableResourceId = R.drawable.theme_preview_other_char2;
		createShrinkedBitmap(
			info,
			info.preview1DrawableResourceId,
			info.preview2DrawableResourceId);
		info.isSelected               = false;
		info.limitDate                = getString(R.string.com_no_limit_date);
		mThemeInfoList.add(info);

		// 紺
		info = new ThemeInfo();
		info.themePublicId            = 0;
		info.themeIndex               = 7;
		info.themeName                = getString(R.string.com_theme_navy_blue);
		info.preview1DrawableResourceId = R.drawable.theme_preview_chat_navy_blue;
		info.preview2DrawableResourceId = R.drawable.theme_preview_other_navy_blue;
		createShrinkedBitmap(
			info,
			info.preview1DrawableResourceId,
			info.preview2DrawableResourceId);
		info.isSelected               = false;
		info.limitDate                = getString(R.string.com_no_limit_date);
		mThemeInfoList.add(info);

		// 水色
		info = new ThemeInfo();
		info.themePublicId            = 0;
		info.themeIndex               = 6;
		info.themeName                = getString(R.string.com_theme_light_blue);
		info.preview1DrawableResourceId = R.drawable.theme_preview_chat_light_blue;
		info.preview2DrawableResourceId = R.drawable.theme_preview_other_light_blue;
		createShrinkedBitmap(
			info,
			info.preview1DrawableResourceId,
			info.preview2DrawableResourceId);
		info.isSelected               = false;
		info.limitDate                = getString(R.string.com_no_limit_date);
		mThemeInfoList.add(info);

		// ピンク
		info = new ThemeInfo();
		info.themePublicId            = 0;
		info.themeIndex               = 1;
		info.themeName                = getString(R.string.com_theme_pink);
		info.preview1DrawableResourceId = R.drawable.theme_preview_chat_pink;
		info.preview2DrawableResourceId = R.drawable.theme_preview_other_pink;
		createShrinkedBitmap(
			info,
			info.preview1DrawableResourceId,
			info.preview2DrawableResourceId);
		info.isSelected               = false;
		info.limitDate                = getString(R.string.com_no_limit_date);
		mThemeInfoList.add(info);

		// 茶
		info = new ThemeInfo();
		info.themePublicId            = 0;
		info.themeIndex               = 3;
		info.themeName                = getString(R.string.com_theme_brown);
		info.preview1DrawableResourceId = R.drawable.theme_preview_chat_brown;
		info.preview2DrawableResourceId = R.drawable.theme_preview_other_brown;
		createShrinkedBitmap(
			info,
			info.preview1DrawableResourceId,
			info.preview2DrawableResourceId);
		info.isSelected               = false;
		info.limitDate                = getString(R.string.com_no_limit_date);
		mThemeInfoList.add(info);

		// 青
		info = new ThemeInfo();
		info.themePublicId            = 0;
		info.themeIndex               = 2;
		info.themeName                = getString(R.string.com_theme_blue);
		info.preview1DrawableResourceId = R.drawable.theme_preview_chat_blue;
		info.preview2DrawableResourceId = R.drawable.theme_preview_other_blue;
		createShrinkedBitmap(
			info,
			info.preview1DrawableResourceId,
			info.preview2DrawableResourceId);
		info.isSelected               = false;
		info.limitDate                = getString(R.string.com_no_limit_date);
		mThemeInfoList.add(info);

		// 紫
		info = new ThemeInfo();
		info.themePublicId            = 0;
		info.themeIndex               = 8;
		info.themeName                = getString(R.string.com_theme_purple);
		info.preview1DrawableResourceId = R.drawable.theme_preview_chat_purple ;
		info.preview2DrawableResourceId = R.drawable.theme_preview_other_purple ;
		createShrinkedBitmap(
			info,
			info.preview1DrawableResourceId,
			info.preview2DrawableResourceId);
		info.isSelected               = false;
		info.limitDate                = getString(R.string.com_no_limit_date);
		mThemeInfoList.add(info);
	}

	private void createShrinkedBitmap(ThemeInfo info, int preview1DrawableResourceId, int preview2DrawableResourceId) {
		// inJustDecodeBounds false makes decodeResource return real bitmaps, and inSampleSize 2
		// halves each side, e.g. a 720x1280 source is sampled to 360x640 before any density
		// scaling.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = 2;  // 元より半分のサイズに縮小
		Resources res = getResources();
		info.preview1Bitmap = BitmapFactory.decodeResource(res, preview1DrawableResourceId, options);
		info.preview2Bitmap = BitmapFactory.decodeResource(res, preview2DrawableResourceId, options);
	}

	private void executePaymentInfo() {

		// The progress overlay stays visible until both requests finish or an error closes the
		// screen.
		if (myProgressBar.getVisibility() != View.VISIBLE) {
			myProgressBar.setVisibility(View.VISIBLE);
		}

		ApiRequester.executeParallel(
			mApp,
			API_URL,
			BaseApiTaskWithToken.METHOD.GET,
			new Bundle(),
			new ApiRequester.ApiVFinishCallback() {
				@Override
				public void callback(String result) {
					// An empty response and any http_status other than 200 both close the screen
					// through finishOnNetworkError.
					if (!TextUtils.isEmpty(result)) {
						ThemePaymentInfo info = new Gson().fromJson(result, ThemePaymentInfo.class);
						if (info.http_status == HttpURLConnection.HTTP_OK) {
							// Locks the list while prices are written into the ThemeInfo objects
							// the adapter displays.
							synchronized (mThemeInfoList) {
								for (ThemeInfo theme : mThemeInfoList) {
									for (ThemePaymentInfoItem paymentItem : info.kisekae_list) {
										// Every theme whose public id equals the item id is
										// updated, so duplicate ids share one price, and a theme
										// with no matching item keeps its values; is_charged 1
										// marks the item as bought.
										if (theme.themePublicId == paymentItem.id) {
											theme.coin = paymentItem.amount;
											theme.isPurchased = paymentItem.is_charged == 1 ? true : false;
										}
									}
								}
							}
							// Checked before this callback sets its own flag: if user cash has
							// already finished, this callback is the second one and redraws;
							// otherwise the user-cash callback will.
							if (isUserCashApiFinished) {
								// 2つのAPIが終了していたら一覧を更新
								mAdapter.notifyDataSetChanged();
								myProgressBar.setVisibility(View.INVISIBLE);
							}
							isPurchasedApiFinished = true;
						} else {
							myProgressBar.setVisibility(View.INVISIBLE);
							finishOnNetworkError();
						}
					} else {
						myProgressBar.setVisibility(View.INVISIBLE);
						finishOnNetworkError();
					}
				}
			}
		);
	}

	private void executeUserCash() {
		if (myProgressBar.getVisibility() != View.VISIBLE) {
			myProgressBar.setVisibility(View.VISIBLE);
		}
		mCoinHelper.executeUserCash(new CoinHelper.UserCashCallBack() {
			@Override
			public void onFinishExecute(CoinHelper.COIN_USAGE_STATUS status, UserCashInfo userCashInfo) {
				// Only SUCCESS records the balance; any other status closes the screen.
				if (status == CoinHelper.COIN_USAGE_STATUS.SUCCESS) {
					mUserCoin = userCashInfo.amount;
					if (isPurchasedApiFinished) {
						// 2つのAPIが終了していたら一覧を更新
						mAdapter.notifyDataSetChanged();
						myProgressBar.setVisibility(View.INVISIBLE);
					}
					isUserCashApiFinished = true;
				} else {
					Logger.dbg(TAG, "API_ERROR Failed to Get user cash");
					finishOnNetworkError();
				}
			}
		});
	}

	/**
	 * 着せ替えコイン購入処理
	 */
	private void executePurchaseTheme(ThemeInfo target) {
		// The network is checked before CoinHelper is called. CoinHelper then gets the public id
		// as a string, a label made of the screen title plus the theme name, and the theme's
		// price.
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
		} else {
			mCoinHelper.executeUseCoin(
				2,
				String.valueOf(target.themePublicId),
				getString(R.string.title_theme_setting) + target.themeName,
				target.coin,
				new CoinHelper.CoinUsageCallBack() {
					@Override
					public void onFinishExecute(CoinHelper.COIN_USAGE_STATUS status) {
						// The lock is released for every outcome before the status is handled.
						isPurchaseExecuting = false;
						if (status == CoinHelper.COIN_USAGE_STATUS.SUCCESS_COIN_PURCHASED ||
							status == CoinHelper.COIN_USAGE_STATUS.SUCCESS_COIN_USED) {
							// After a coin use or a coin purchase both requests run again, so the
							// bought theme switches from buy to apply and the balance updates.
							doRefresh();
						} else {
							// Each listed failure status maps to its own toast; other statuses
							// show nothing.
							if (status == CoinHelper.COIN_USAGE_STATUS.INSUFFICIENT_COIN) {
								Toast.makeText(getApplicationContext(), getString(R.string.msg_err_coin_use_insufficient_error), Toast.LENGTH_SHORT).show();
							} else if (status == CoinHelper.COIN_USAGE_STATUS.DUPLICATE_ERROR) {
								Toast.makeText(getApplicationContext(), getString(R.string.msg_err_purchase_duplicate), Toast.LENGTH_SHORT).show();
							} else if (status == CoinHelper.COIN_USAGE_STATUS.NOITEM_ERROR) {
								Toast.makeText(getApplicationContext(), getString(R.string.msg_err_coin_use_noitem_error), Toast.LENGTH_SHORT).show();
							} else if (status == CoinHelper.COIN_USAGE_STATUS.NETWORK_ERROR) {
								Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
							} else if (status == CoinHelper.COIN_USAGE_STATUS.SERVER_ERROR) {
								Toast.makeText(getApplicationContext(), getString(R.string.msg_err_server_error), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			);
		}
	}

	/**
	 * Shared exit for load failures: hides the overlay, shows the network message and closes the
	 * activity without setting a result.
	 */
	private void finishOnNetworkError() {
		if (myProgressBar.getVisibility() == View.VISIBLE) {
			myProgressBar.setVisibility(View.INVISIBLE);
		}
		Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
		finish();
	}
}
