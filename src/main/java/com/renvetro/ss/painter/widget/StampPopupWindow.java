/*
 * Shows a full-width popup with a row of stamp pack tabs above a paged grid of the selected pack's
 * stamps, and passes a picked stamp image to a listener. Construction inflates the layout,
 * registers for stamp-updated broadcasts and calls loadIcons. loadIcons fetches the pack list,
 * drops sound packs, appends a corner pseudo-pack, and builds tabs one pack at a time through
 * startCreateCategoryByOrder and createCategories. Each pack gets a pager adapter in
 * mPagerAdapterMap whose entries arrive asynchronously, and clickTab swaps that adapter into the
 * ViewPager. When the corner tab is created, its first layout selects the initial tab.
 */
package com.renvetro.ss.painter.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvetro.ss.painter.adapter.PainterStampsPagerAdapter;
import com.renvetro.ss.painter.manager.StampLoader;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.StampActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.StampDetailActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class StampPopupWindow extends PopupWindow {
	private final String TAG = getClass().getSimpleName();
	private static final String CORNER_ID = "corner";

	OnSelectStampListener mListener;

	private Activity mActivity;
	/**
	 * Keyed by pack code. loadIcons replaces the whole map, so adapters from an earlier load are
	 * dropped.
	 */
	private HashMap<String, PagerAdapter> mPagerAdapterMap;

	/**
	 * The tab view currently marked selected. clickTab clears its selected state before replacing
	 * it.
	 */
	View mSelectedTab;

	StampLoader mStampLoader;
	ImageView myStampMenuClose;
	/**
	 * Grid cell clicked most recently. Each grid click moves the selected state from this view to
	 * the new cell.
	 */
	View selectedStampView;
	LinearLayout myStampList;
	ViewPager myViewPager;
	CirclePageIndicator myPageIndicator;
	PagerAdapter selectedPager;

	List<String> activeCodes = new ArrayList<String>();

	/**
	 * Null until the first clickTab. It is not cleared by loadIcons, so setSelectInitialTab can
	 * return to the same pack after a reload.
	 */
	String selectedTabId;
	/**
	 * Index in packList of the next pack to request. loadIcons resets it to 0, and each entry-list
	 * callback increments it, on success or failure.
	 */
	int downloadedNum;

	public StampPopupWindow(Activity context, StampLoader stampLoader) {
		super(context);
		this.mActivity = context;
		this.mStampLoader = stampLoader;
		init();
	}

	public void setOnStampSelectListener(OnSelectStampListener listener) {
		mListener = listener;
	}

	/**
	 * Stops the stamp updates that init registered, once the owner lets go of the popup.
	 */
	public void unregisterStampUpdatedReceiver() {
		LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).unregisterReceiver(mStampUpdatedReceiver);
	}

	private void init() {
		// レイアウト
		View layout = getActivity().getLayoutInflater().inflate(R.layout.painter_popup_stamp, null);
		Resources resources = getActivity().getResources();


		// ボタン
		myStampMenuClose = (ImageView)findView(layout, R.id.myStampMenuClose);
		myStampList = (LinearLayout)findView(layout, R.id.myStampList);
		myViewPager = (ViewPager)findView(layout, R.id.myStampViewPager);
		myPageIndicator = (CirclePageIndicator)findView(layout, R.id.myStampPageIndicator);

		// イベントバインド
		myStampMenuClose.setOnClickListener(stampCloseListener);
		myStampMenuClose.setOnTouchListener(generalTouchListener);

		// サイズ
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(resources.getDimensionPixelSize(library.painter.R.dimen.stamp_menu));

		// その他
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(layout);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setAnimationStyle(library.draw.R.style.Painter_PopupPenColor);

		IntentFilter filter = new IntentFilter();
		filter.addAction(App.ACTION_STAMP_UPDATED);
		// Registered on the application context's LocalBroadcastManager, so updates arrive even
		// when the popup is not showing, until its owner calls unregisterStampUpdatedReceiver.
		LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).registerReceiver(mStampUpdatedReceiver,
				filter);

		loadIcons();

	}

	private void loadIcons() {
		// Clearing the tabs and counter here makes a broadcast-driven reload rebuild the row from
		// scratch.
		downloadedNum = 0;
		myStampList.removeAllViews();

		mPagerAdapterMap = new HashMap<String, PagerAdapter>();

		mStampLoader.loadPackList(true, true, new StampManager.OnStampPackListLoadListener() {

			@Override
			public void onStampPackListLoaded(boolean isSuccess, List<DbStampPack> packList) {
				if (!isSuccess) {
					return;
				}

				// The removal goes through the iterator so that the list can be changed while
				// walking it. For example, codes "o12" and "a5" leave only "a5".
				if (packList != null && packList.size() > 0) {

					Iterator<DbStampPack> it = packList.iterator();
					while (it.hasNext()) {
						DbStampPack pack = it.next();
						if (isSoundStamp(pack.code)) {
							it.remove();
						}
					}
				}

				// The corner pseudo-pack goes last, so its tab is built after every real pack that
				// loaded before it.
				final DbStampPack pack = new DbStampPack();
				pack.code = "corner";
				packList.add(pack);

				if (packList.size() < 1) {

					createCategories(packList.get(0).code, false);
				} else {
					startCreateCategoryByOrder(packList);
				}
			}
		});
	}

	List<DbStampPack> packList;

	/**
	 * Requests the entry list for packList[downloadedNum]. On success it hands off to
	 * createCategories, which calls back here once the tab is added, so tabs appear in list order,
	 * one request at a time.
	 */
	private void startCreateCategoryByOrder(List<DbStampPack> list) {
		packList = list;

		final String code = packList.get(downloadedNum).code;

		mStampLoader.loadEntryList(code, new StampManager.OnStampEntryListLoadListener() {
			@Override
			public void onStampEntryListLoaded(boolean isSuccess, List<DbStampEntry> entryList) {
				// The counter moves past this pack before the success check, so a failed pack is
				// skipped and the next one is tried.
				downloadedNum++;
				if (!isSuccess) {
					if (downloadedNum < packList.size()) {
						startCreateCategoryByOrder(packList);
					}
					return;
				}

				activeCodes.add(code);
				createCategories(code, false);
			}
		});
	}

	private void createCategories(final String code, boolean isFirst) {

		// InflateするViewを選択
		final View view = mActivity.getLayoutInflater().inflate(R.layout.tab_stamp, myStampList, false);

		// The corner tab opens the stamp store when tapped instead of switching the pager. It gets
		// a fixed icon rather than a loaded bitmap.
		if (code.equalsIgnoreCase(CORNER_ID)) {
			// If the stamp pack is for corner, we should open up stamp corner
			// When user touches it.

			// Add as tab by switching the icon
			ImageView mCornerTabIcon = (ImageView) view.findViewById(butterknife.R.id.icon);
			mCornerTabIcon.setImageResource(R.drawable.icon_tab_stamp_corner);

			final ViewGroup parent = (ViewGroup) view.findViewById(butterknife.R.id.icon).getParent();


			// Go to corner when clicked.
			parent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().startActivity(new Intent(getActivity(), StampActivity.class));
				}
			});

			parent.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The press highlight returns false so the click listener still fires.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						parent.setBackgroundResource(library.draw.R.drawable.painter_button_tool_bg);
					}
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						parent.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
					}
					return false;
				}
			});


			// A one-shot listener removes itself on the first layout, then selects a tab once the
			// row has children to choose from.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					setSelectInitialTab();
				}

			});


			view.setTag(CORNER_ID);
			myStampList.addView(view);
			addPagerAdapter(code);

		} else {

			// The adapter is registered before the tab bitmap loads, so it exists in the map by
			// the time the tab can be clicked.
			addPagerAdapter(code);

			mStampLoader.loadPackTab(code, new StampManager.OnLocalStampLoadListener() {

				@Override
				public void onLocalStampLoaded(boolean isSuccess, Bitmap bitmap) {
					if (!isSuccess) {
						return;
					}


					// Marking the bitmap xhdpi makes the ImageView scale it relative to the screen
					// density instead of drawing it at raw pixel size.
					bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
					ImageView iconView = (ImageView) view.findViewById(butterknife.R.id.icon);
					iconView.setImageBitmap(bitmap);
					view.setTag(code);
					// isFirst is true for a pack added by a broadcast, which puts the new tab at
					// the front of the row.
					if (isFirst) {
						myStampList.addView(view, 0);
					} else {
						myStampList.addView(view);
					}
					bindCategoryImageView(view, code);
					// The chain continues only from this success path. For a broadcast-added pack,
					// downloadedNum already equals packList.size() after a full load, so nothing
					// more is requested.
					if (downloadedNum < packList.size()) {
						startCreateCategoryByOrder(packList);
					}
				}
			});
		}
	}

	/**
	 * Reselects selectedTabId if a tab with that tag still exists, with case ignored; otherwise it
	 * selects the first child. For example, with tabs "a5", "b2", "corner" and a saved "b2", the
	 * second tab is chosen; with a saved "x9", "a5" is chosen.
	 */
	public void setSelectInitialTab() {
		if (selectedTabId == null) {
			clickTab((String) myStampList.getChildAt(0).getTag(), myStampList.getChildAt(0));
		} else {
			boolean isSelectInitial = true;

			for (int i = 0; i < myStampList.getChildCount(); i++) {
				if (((String) myStampList.getChildAt(i).getTag()).equalsIgnoreCase(selectedTabId)) {
					isSelectInitial = false;
					clickTab(selectedTabId, myStampList.getChildAt(i));
					break;
				}
			}

			if (isSelectInitial) {
				clickTab((String) myStampList.getChildAt(0).getTag(), myStampList.getChildAt(0));
			}
		}
	}

	/**
	 * The adapter starts with an empty list and is filled when its entry list arrives, so the grid
	 * can show before the data does.
	 */
	private void addPagerAdapter(String code) {
		// ViewPagerのアダプター
		mPagerAdapterMap.put(
				code,
				new PainterStampsPagerAdapter(mActivity, code, new ArrayList<DbStampEntry>(),
						new PainterStampsPagerAdapter.IStampPagerAdapterListener() {

							@Override
							public void onGridItemLongClicked(String code) {
								// Nothing
							}

							@Override
							public void onGridItemClicked(String code, View view, Drawable stampImage) {

								// Only one grid cell is shown selected at a time. After notifying
								// the listener, the popup closes.
								if (selectedStampView != null) {
									selectedStampView.setSelected(false);
								}
								selectedStampView = view;
								selectedStampView.setSelected(true);

								if (mListener != null) {
									mListener.onSelectStamp(stampImage);
								}
								dismiss();
							}

							@Override
							public void onDownloadClicked(String code) {

								// The corner pack opens the store screen at its free-stamps
								// fragment; any other code opens that pack's detail screen.
								if (code.equalsIgnoreCase(CORNER_ID)) {
									// ストアのスタンプパックを開く
									Intent itn = new Intent(mActivity, StampActivity.class);
									itn.putExtra(Intents.INTENT_KEY_TARGET_FRAGMENT_ID, R.id.myFragmentStampFree);
									mActivity.startActivity(itn);
								} else {
									// スタンプパックを開く
									Intent itn = new Intent(mActivity, StampDetailActivity.class);
									itn.putExtra("INTENT_KEY_CODE", code);
									mActivity.startActivity(itn);
								}
							}
						}, this));

		mStampLoader.loadEntryList(code, new StampManager.OnStampEntryListLoadListener() {
			@Override
			public void onStampEntryListLoaded(boolean isSuccess, List<DbStampEntry> entryList) {
				if (!isSuccess) {
					return;
				}

				// The adapter is looked up by code when the callback runs, so if loadIcons has
				// rebuilt the map in the meantime, the current adapter for that code receives the
				// list.
				PagerAdapter adapter = mPagerAdapterMap.get(code);
				if (adapter != null && adapter instanceof PainterStampsPagerAdapter) {
					((PainterStampsPagerAdapter) adapter).refreshList(entryList);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}



	private View.OnTouchListener generalTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// This listener is attached only to the close ImageView, which makes the cast hold.
			ImageView img = (ImageView) v;
			if (img.getDrawable() == null) {
				return false;
			}

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				img.getDrawable().clearColorFilter();
				img.invalidate();
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Tints only the drawable's opaque pixels (SRC_ATOP) while pressed; up or cancel
				// removes the tint.
				img.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
				img.invalidate();
			}

			// Returning false leaves the event unconsumed, so the click listener still runs.
			return false;
		}
	};

	View.OnClickListener stampCloseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getPopupWindow().dismiss();
		}
	};

	/**
	 * Gives a pack tab its pressed background and routes clicks to clickTab with that tab's code.
	 */
	private void bindCategoryImageView(final View view, final String code) {


		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d("debug", "touchdown");
					view.setBackgroundResource(library.draw.R.drawable.painter_button_tool_bg);
				}
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					view.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
				}
				return false;
			}
		});
		// クリックイベント
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickTab(code, v);
			}
		});

	}

	/**
	 * Moves the selected state to v, then shows that code's adapter in the pager and reattaches
	 * the page indicator to it. It also records the code in selectedTabId and selectedPager.
	 */
	private void clickTab(String selection, View v) {
		if (mSelectedTab != null) {
			mSelectedTab.setSelected(false);
		}

		mSelectedTab = v;
		mSelectedTab.setBackgroundResource(library.draw.R.drawable.painter_button_tool_bg);
		mSelectedTab.setSelected(true);

		myViewPager.setAdapter(mPagerAdapterMap.get(selection));
		myPageIndicator.setViewPager(myViewPager);
		selectedPager = mPagerAdapterMap.get(selection);
		selectedTabId = selection;
	}


	private PopupWindow getPopupWindow() {
		return this;
	}

	private Activity getActivity() {
		return mActivity;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T findView(View parent, int id) {
		return (T) parent.findViewById(id);
	}

	public interface OnSelectStampListener {
		public void onSelectStamp(Drawable stampImage);
	}

	public View getSelectedStampView() {
		return selectedStampView;
	}


	public PagerAdapter getSelectedPager() {
		return selectedPager;
	}

	/**
	 * Returns the child position whose tag matches packCode exactly, or -1. getChildAt returns
	 * null for out-of-range positions, and the null check skips them.
	 */
	private int getStampTabIndex(String packCode) {
		int index = -1;
		int max = myStampList.getChildCount();

		for (int i = index; i < max; i++) {
			View item = myStampList.getChildAt(i);
			if (item == null) {
				continue;
			}
			String code = (String) item.getTag();
			if (code.equals(packCode)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True only for codes of two or more characters starting with "o". For example, "o12" gives
	 * true, while "o" and "a1" give false.
	 */
	private boolean isSoundStamp(String code) {
		boolean result = false;
		if (TextUtils.isEmpty(code)) {
			return false;
		}

		if (code.length() > 1) {
			String prefix = code.substring(0, 1);
			if (prefix.equals("o")) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Reacts to stamp-updated broadcasts while registered, even when the popup is hidden.
	 */
	private final BroadcastReceiver mStampUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (App.ACTION_STAMP_UPDATED.equals(action)) {
				// スタンプ更新
				String packCode = intent.getStringExtra(Intents.INTENT_KEY_STAMP_CODE);

				if (TextUtils.isEmpty(packCode)) {
					loadIcons();
					return;
				}

				// 存在しているか確認
				int index = getStampTabIndex(packCode);
				// A pack that already has a tab triggers a full reload rather than an in-place
				// update.
				if (index > -1) {
					// 再読み込み
					loadIcons();
				} else {
					// An unknown non-sound pack gets a new tab at the front without reloading the
					// rest; unknown sound packs are ignored.
					if (!isSoundStamp(packCode)) {
						// スタンプのロード 追加
						createCategories(packCode, true);
					}
				}
			}
		}

	};

}
