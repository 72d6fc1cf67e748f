package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.Res;
import com.renvetro.ss.teamnote_chatt.custom.ViewStampPreview;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.adapter.EmojiPagerAdapter;
import com.renvetro.ss.teamnote_chatt.ui.adapter.StampPagerAdapter;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Emoji and stamp tabs and their pagers: selecting tabs, sending stamps, inserting emoji and scrolling tabs.
public class ChatActivity extends BaseBoundActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String,Object>>, MessageReceivable {

	private View						mSelectedEmojiTab;
	private EmojiPagerAdapter			mEmojiPagerAdapter;

	private View						mSelectedStampTab;
	private StampPagerAdapter			mStampPagerAdapter;

	private ViewStampPreview			mStampPreview;

	private EditTextMessage				myMessage;

	private ViewGroup					myEmojiTabLayout;
	private HorizontalScrollView		myEmojiTabScroll;
	private ViewPager					myEmojiViewPager;

	private ViewGroup					myStampTabLayout;
	private HorizontalScrollView		myStampTabScroll;
	private ViewPager					myStampViewPager;

	private StampManager				mStampManager;

	private boolean						mDenyCloseBottom;
	private boolean						isSending;

	private String				 		targetGroup;

	private SparseArray<List<DbStampEntry>> mStampSparseArray = new SparseArray<>();
	private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<>();

	//----------------------------------------------------------------------------------------------------
	// 絵文字
	//----------------------------------------------------------------------------------------------------

	private void initialEmojiViewPager(){
		mEmojiPagerAdapter = new EmojiPagerAdapter(getApplicationContext(), mEmojiSparseArray, new EmojiPagerAdapter.IEmojiPagerAdapterListener() {

			@Override
			public void onGridItemClicked(Res.Emo emo) {
				doEmojiGridItemClicked(emo);

				//履歴
				refreshEmojiHistory(emo);
			}

		});
		myEmojiViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				//未選択状態に
				if(mSelectedEmojiTab != null){
					mSelectedEmojiTab.setSelected(false);
				}

				//選択
				mSelectedEmojiTab = myEmojiTabLayout.getChildAt(position);
				mSelectedEmojiTab.setSelected(true);

				//前回選択状態を保持
				mApp.setChatEmojiLastSelectCategory((String)mSelectedEmojiTab.getTag());

				scrollToSelectedTabPrompt(position, myEmojiTabScroll, mSelectedEmojiTab);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		myEmojiViewPager.setAdapter(mEmojiPagerAdapter);

		//絵文字のデータを取得
		refreshEmoji();

	}

	private void refreshEmoji(){

		//追加済みのタブを全削除
		mEmojiSparseArray.clear();
		myEmojiTabLayout.removeAllViews();

		//絵文字のデータを取得
		SparseArray<List<Res.Emo>> _sparseArray = Res.getEmojiSparseArray();
		int size = _sparseArray.size();
		for (int i = 0; i < size; i++) {
			int key = _sparseArray.keyAt(i);
			List<Res.Emo> _emoList = _sparseArray.valueAt(i);

			//タブを追加
			addEmojiTab(_emoList.get(0).getEmoCategory());
			//絵文字一覧を追加
			mEmojiSparseArray.put(key, _emoList);
		}

		mEmojiPagerAdapter.notifyDataSetChanged();

		//前回選択していたタブを表示する
		setInitialSelectedEmojiTab();

	}
	private void addEmojiTab(Res.EmoCategory emoCategory){

		View _view = getLayoutInflater().inflate(R.layout.tab_chat_item, myStampTabLayout, false);
		// The tab's text is the category code, drawn by an image span that covers the whole text.
		TextView _textView = (TextView)_view.findViewById(R.id.myText);
		SpannableStringBuilder builder = new SpannableStringBuilder(emoCategory.getCode());
		Drawable _drawable = emoCategory.getDrawableForAnim(getApplicationContext(), _textView);
		builder.setSpan(ResUtil.createSpan(getApplicationContext(), _drawable),
				0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		_textView.setText(builder);
		_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// A tap on the tab that is already selected does nothing.
				if(view.isSelected()){
					return;
				}

				//タブカテゴリ
				String code = (String)view.getTag();

				//タブに対応した絵文字一覧を表示する
				myEmojiViewPager.setCurrentItem(getEmojiTabIndex(code));

				//選択状態を維持
				if(mSelectedEmojiTab != null){
					mSelectedEmojiTab.setSelected(false);
				}
				mSelectedEmojiTab = view;
				mSelectedEmojiTab.setSelected(true);

				//前回選択状態を保持
				mApp.setChatEmojiLastSelectCategory(code);

				//履歴から戻ってきた場合、一時的に絵文字表示
				switchHistoryGridVisible(false);
			}
		});
		//タブカテゴリでViewを探す
		_view.setTag(emoCategory.getCode());
		myEmojiTabLayout.addView(_view);
	}

	/**
	 * 選択されている絵文字タブを表示
	 *
	 */
	private void setInitialSelectedEmojiTab(){

		// TAB_HISTORY の場合は、履歴タブ表示
		String code = mApp.getChatEmojiLastSelectCategory();
		if("TAB_HISTORY".equals(code)){
			switchHistoryGridVisible(true);
			return;
		}

		switchHistoryGridVisible(false);

		//インデックス取得
		int index = getEmojiTabIndex(code);
		if(index == -1){
			index = 0;
		}

		if(mSelectedEmojiTab != null){
			mSelectedEmojiTab.setSelected(false);
		}
		mSelectedEmojiTab = myEmojiTabLayout.getChildAt(index);
		if(mSelectedEmojiTab != null){
			mSelectedEmojiTab.setSelected(true);
			myEmojiViewPager.setCurrentItem(index);
		}
	}

	/**
	 * Returns the position of the emoji tab whose tag equals code, or -1 when no tab matches.
	 */
	private int getEmojiTabIndex(String code){
		//最後に選択された絵文字タブのindexを取得する
		final int VIEW_POSITION_START		= -1;
		int index = -1;
		int tabCount = myEmojiTabLayout.getChildCount();
		// The loop starts at -1, where getChildAt returns null, so the null check skips that pass
		// and the first real tab is still index 0.
		for (int i = VIEW_POSITION_START; i < tabCount; i++) {
			View view = myEmojiTabLayout.getChildAt(i);
			// タブカテゴリー目的のタブをindexを取得
			if(view != null && ((String)view.getTag()).equals(code)){
				// タブカテゴリIDからインデックスを取得する。
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Inserts "(key)" at the cursor start and covers it with an image span, so the text holds the
	 * key while the field shows the image. For key "abc" with the cursor at 3, the tag is 5
	 * characters, the span covers 3 to 8 and the cursor moves to 8.
	 */
	private void doEmojiGridItemClicked(Res.Emo emo){

		Drawable _drawable = emo.getDrawableForAnim(getApplicationContext(), myMessage);

		String _emoTag = "(" + emo.getKey() + ")";

		Object _imageSpan = ResUtil.createSpan(getApplicationContext(), _drawable);
		int startIndex = myMessage.getSelectionStart();
		int endIndex = startIndex + _emoTag.length();
		Editable editable = myMessage.getEditableText();
		editable.insert(startIndex, _emoTag);
		editable.setSpan(_imageSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		myMessage.setSelection(endIndex);
	}

	//----------------------------------------------------------------------------------------------------
	// スタンプ
	//----------------------------------------------------------------------------------------------------

	private void initialStampViewPager(){
		mStampPagerAdapter = new StampPagerAdapter(getApplicationContext(), mStampSparseArray, new StampPagerAdapter.IStampPagerAdapterListener() {

			@Override
			public void onGridItemClicked(final String key) {

				// A second tap on the stamp already shown in the open preview sends it. isSending
				// blocks a repeat send until the send is done.
				if(mStampPreview.isOpen() && key.equals(mStampPreview.getStampKey()) && !isSending){
					//選択したスタンプを送信する
					lockSendMessage();
					// In friend plaza chats the user status is checked first, and the stamp is
					// sent only from that callback.
					if (isFriendPlazaChat()) {
						executeCheckUserStatus(true, true, new Runnable() {
							@Override
							public void run() {
								doSendStamp(key);
							}
						});

					} else {
						doSendStamp(key);
					}
				}
				else{
					if(mApp.getEnableStampPreview()){
						mStampPreview.setStampKey(key);
						mStampPreview.open();
					}
					else{
						//選択したスタンプを送信する
						if (!isSending) {
							lockSendMessage();
							if (isFriendPlazaChat()) {
								executeCheckUserStatus(true, true, new Runnable() {
									@Override
									public void run() {
										doSendStamp(key);
									}
								});

							} else {
								doSendStamp(key);
							}
						}
					}
				}


			}

			@Override
			public void onGridItemLongClicked(final String key) {
				//スタンププレビュー表示
				mStampPreview.setStampKey(key);
				mStampPreview.open();
			}

			@Override
			public void onDownloadClicked(String key) {

				//bottomクローズ禁止
				mDenyCloseBottom = true;

				if("TAB_GO_CORNER".equals(key)){
					Intent intent = new Intent(getApplicationContext(), StampActivity.class);
					intent.putExtra(Intents.INTENT_KEY_TARGET_FRAGMENT_ID, R.id.myFragmentStampFree);
					startActivity(intent);
				}
				else{
					Intent intent = new Intent(getApplicationContext(), StampDetailActivity.class);
					intent.putExtra(Intents.INTENT_KEY_CODE, key);
					startActivity(intent);
				}

			}

		});

		//タブ選択時の処理
		myStampViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				//未選択状態に
				if(mSelectedStampTab != null){
					mSelectedStampTab.setSelected(false);
				}

				//選択
				mSelectedStampTab = myStampTabLayout.getChildAt(position);
				// The GO corner tab is never marked selected or saved as the last category, and
				// the scroll step is skipped for it.
				if(mSelectedStampTab == null || "TAB_GO_CORNER".equals((String)mSelectedStampTab.getTag())){
					return;
				}
				mSelectedStampTab.setSelected(true);

				//前回選択状態を保持
				mApp.setChatStampLastSelectCategory((String)mSelectedStampTab.getTag());

				scrollToSelectedTabPrompt(position, myStampTabScroll, mSelectedStampTab);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		myStampViewPager.setAdapter(mStampPagerAdapter);

		//スタンプのデータを取得
		refreshStamp();

	}
	private void refreshStamp(){

		//追加済みのタブを全削除
		myStampTabLayout.removeAllViews();
		mStampSparseArray.clear();

		//スタンプパックのデータを取得
		mStampManager.loadPackList(false, true, new StampManager.OnStampPackListLoadListener() {

			@Override
			public void onStampPackListLoaded(boolean success, List<DbStampPack> stampPackList) {
				if(!success){
					return;
				}

				// With no packs only the GO corner tab is added, and no page list is put for it.
				if(stampPackList.size() == 0){
					//スタンプパックがない場合、スタンプGOタブのみ表示する
					addStamp("TAB_GO_CORNER", false);

					if(mStampPagerAdapter != null){
						mStampPagerAdapter.notifyDataSetChanged();
					}
				}
				else{

					int stampPackSize = stampPackList.size();
					for(int i = 0; i < stampPackSize; i++){
						// Each pack gets an empty placeholder list at its position, so the pager
						// has pages before the entry lists arrive.
						mStampSparseArray.put(i, new ArrayList<DbStampEntry>());
						if(mStampPagerAdapter != null){
							mStampPagerAdapter.notifyDataSetChanged();
						}
					}

					//スタンプGO追加
					DbStampPack stampPack = new DbStampPack();
					// The GO corner entry is added to the end of the loaded list, so its tab is
					// always created last.
					stampPackList.add(stampPack);
					stampPack.code = "TAB_GO_CORNER";

					int size = stampPackList.size();
					for(int i = 0; i < size; i++){
						addStamp(stampPackList.get(i).code, false);
					}
				}
			}
		});

	}
	/**
	 * The tab view is added to the layout right away, while its icon and entries arrive later in
	 * callbacks. By then getStampTabIndex can find the tab's position by key.
	 */
	private void addStamp(final String key, final boolean isFirst){

		final View _view = getLayoutInflater().inflate(R.layout.tab_chat_item, myStampTabLayout, false);

		if(!"TAB_GO_CORNER".equals(key)) {
			//スタンプパックのタブアイコンを取得
			mStampManager.loadPackTab(key, new StampManager.OnLocalStampLoadListener() {

				@Override
				public void onLocalStampLoaded(boolean success, Bitmap resource) {
					if(!success){
						return;
					}

					// The bitmap is marked as xhdpi, so it is scaled by that density when drawn.
					resource.setDensity(DisplayMetrics.DENSITY_XHIGH);
					ImageView icon = (ImageView) _view.findViewById(R.id.icon);
					icon.setImageBitmap(resource);
					// The sound mark is shown only for pack keys that start with "o".
					if (key.startsWith("o")) {
						_view.findViewById(R.id.mySoundCheck).setVisibility(View.VISIBLE);
					}
					else {
						_view.findViewById(R.id.mySoundCheck).setVisibility(View.GONE);
					}

					//スタンプリストデータを取得
					mStampManager.loadEntryList(key, new StampManager.OnStampEntryListLoadListener() {

						@Override
						public void onStampEntryListLoaded(boolean success, List<DbStampEntry> stampEntryList) {
							//空の場合はダミーのエントリを追加
							if(stampEntryList.size() == 0){
								// An empty pack gets one placeholder entry with the pack code and
								// id 0, so its page is not empty.
								DbStampEntry stampEntry = new DbStampEntry();
								stampEntry.code = key;
								stampEntry.id = 0L;
								stampEntryList.add(stampEntry);
							}

							if(isFirst){
								// Existing lists are moved up one key, starting from the last, so
								// none is overwritten. Keys 0,1,2 become 1,2,3 and key 0 is free
								// for the new pack. This assumes the keys run from 0 to size-1
								// with no gaps.
								int size = mStampSparseArray.size();
								for (int i = size - 1; i >= 0; i--) {
									List<DbStampEntry> _stampEntryList = mStampSparseArray.valueAt(i);
									mStampSparseArray.put(i + 1, _stampEntryList);
								}
								//先頭に追加
								mStampSparseArray.put(0, stampEntryList);
								if(mStampPagerAdapter != null){
									mStampPagerAdapter.notifyDataSetChanged();
								}

								// Every page moved one place, so the pager is pointed again at the
								// tab that was selected.
								if(mSelectedStampTab != null){
									String selectedKey = (String)mSelectedStampTab.getTag();
									int selectedIndex = getStampTabIndex(selectedKey);
									myStampViewPager.setCurrentItem(selectedIndex);
								}
								else{
									//スタンプ一覧画面がselectされていない場合
									//初回パック追加時は追加したスタンプをselect状態とする
									mSelectedStampTab = _view;
									mSelectedStampTab.setSelected(true);
								}
							}
							else{
								// Stores the entries at this tab's current position, replacing the
								// placeholder list that refreshStamp put there.
								mStampSparseArray.put(getStampTabIndex(key), stampEntryList);
								if(mStampPagerAdapter != null){
									mStampPagerAdapter.notifyDataSetChanged();
								}
							}
						}
					});
				}
			});
		}
		else{
			//new stamp get go
			ImageView _icon = (ImageView)_view.findViewById(R.id.icon);
			_icon.setImageResource(R.drawable.icon_tab_stamp_corner);

			//選択設定
			setInitialSelectedStamp();

			// タブを指定場所まで移動させる
			int position = getStampTabIndex(mApp.getChatStampLastSelectCategory());
			scrollToSelectedTab(position, myStampTabScroll, mSelectedStampTab);
		}

		_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				//選択にする
				if(view.isSelected()){
					return;
				}

				if(!"TAB_GO_CORNER".equals(key)){
					//未選択状態に
					if(mSelectedStampTab != null){
						mSelectedStampTab.setSelected(false);
					}

					//タブカテゴリ
					String code = (String)view.getTag();

					//タブに対応したスタンプ一覧を表示する
					myStampViewPager.setCurrentItem(getStampTabIndex(code));

					//選択状態を維持
					mSelectedStampTab = view;
					mSelectedStampTab.setSelected(true);

					//前回選択状態を保持
					mApp.setChatStampLastSelectCategory(code);
				}
				else{
					//bottomクローズ禁止
					mDenyCloseBottom = true;
					// The GO corner tab opens the stamp screen for the current group instead of
					// becoming selected.
					startActivity(new Intent(getApplicationContext(), StampActivity.class).putExtra(App.EXTRA_GROUP, targetGroup));
				}

			}
		});

		//タブカテゴリでViewを探す
		_view.setTag(key);

		if(isFirst){
			//先頭に追加
			myStampTabLayout.addView(_view, 0);
		}
		else{
			myStampTabLayout.addView(_view);
		}

	}
	private int getStampTabIndex(String key){
		//最後に選択されたタブのindexを取得する
		final int VIEW_POSITION_START		= -1;
		int index = -1;
		int lastIndex = myStampTabLayout.getChildCount();
		// The loop starts at -1, where getChildAt returns null and is skipped. The method returns
		// -1 when no tab has the key.
		for (int i = VIEW_POSITION_START; i < lastIndex; i++) {

			View view = myStampTabLayout.getChildAt(i);

			if(view != null && ((String)view.getTag()).equals(key)){
				// タブカテゴリIDからインデックスを取得する。
				index = i;
				break;
			}
		}
		return index;
	}
	private void setInitialSelectedStamp(){

		if(mSelectedStampTab != null){
			mSelectedStampTab.setSelected(false);
		}

		//最後に選択したスタンプを取得
		String key = mApp.getChatStampLastSelectCategory();
		int index = getStampTabIndex(key);
		// When the saved category has no tab, the first tab is used.
		if(index == -1){
			//初期値
			index = 0;
		}
		mSelectedStampTab = myStampTabLayout.getChildAt(index);
		// A saved GO corner tab after other tabs is replaced by the first tab. When it is the only
		// tab, it stays current but is not marked selected.
		if(index > 0 && "TAB_GO_CORNER".equals((String)mSelectedStampTab.getTag())){
			//スタンプGOタブは選択させない
			mSelectedStampTab = myStampTabLayout.getChildAt(0);
			index = 0;
		}
		if(mSelectedStampTab != null){
			if(!"TAB_GO_CORNER".equals(mSelectedStampTab.getTag())){
				mSelectedStampTab.setSelected(true);
			}
			myStampViewPager.setCurrentItem(index);
		}

	}

	//----------------------------------------------------------------------------------------------------
	// タブ
	//----------------------------------------------------------------------------------------------------

	/**
	 * 選択したタブが表示領域にない場合はスクロールする。
	 */
	private void scrollToSelectedTabPrompt(int index, final HorizontalScrollView bar, final View target){

		if(target == null){
			return;
		}
		if ("TAB_HISTORY".equals((String)target.getTag())) {
			return;
		}

		Rect rectf = new Rect();
		bar.getGlobalVisibleRect(rectf);
		int[] location = new int[2];
		target.getLocationOnScreen(location);
		boolean scroll = false;
		int pos = 0;
		// The tab is moved to the left edge of the bar when it is cut off on the left, or to the
		// right edge when it is cut off on the right. With a bar from 0 to 720, a tab 100 wide and
		// getLeft 900 shown at x 750, the scroll goes to 900 - (720 - 100) = 280.
		if (location[0] < rectf.left) {
			scroll = true;
			pos = target.getLeft();
		}
		else if (location[0] + target.getWidth() > rectf.right) {
			scroll = true;
			pos = target.getLeft() - (rectf.right - rectf.left - target.getWidth());
		}

		if (scroll) {
			bar.smoothScrollTo(pos, 0);
		}

	}

	/**
	 * Waits for layout, because getLeft is 0 until the tab has been laid out.
	 */
	private void scrollToSelectedTab(final int index, final HorizontalScrollView bar, final View target){

		ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final int pos = target.getLeft();
				// A position of 0 counts as laid out only for the first tab. Until then the
				// listener stays and tries again on the next layout.
				if(index == 0 || pos > 0){
					// タブを指定位置に移動する
					bar.post(new Runnable() {
						public void run() {
							bar.scrollTo(pos, 0);
						}
					});

					// removeOnGlobalLayoutListener exists only from API 16, so older versions use
					// the older name.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						target.getViewTreeObserver().removeGlobalOnLayoutListener(this); // 重複してはいけないため
					}
					else {
						target.getViewTreeObserver().removeOnGlobalLayoutListener(this); // 重複してはいけないため
					}
				}
			}
		};
		if(target != null){
			target.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
		}

	}

	private void doClickEmojiHistory(){
		//履歴タブのグリッドを表示する
		switchHistoryGridVisible(true);
	}

}
