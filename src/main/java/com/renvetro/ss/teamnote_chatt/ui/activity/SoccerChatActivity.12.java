package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class SoccerChatActivity extends ChatActivity
		implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

	private StampManager mStampManager;
	private SparseArray<List<DbStampEntry>> mStampSparseArray = new SparseArray<List<DbStampEntry>>();

	private EmojiPagerAdapter mEmojiPagerAdapter;
	private StampPagerAdapter mStampPagerAdapter;

	private boolean mDenyCloseBottom;
	private boolean isSending;
	private String targetGroup;

	// emoji
    private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<List<Res.Emo>>();

	// stamp
	private View mSelectedStampTab;

	// emoji
    private View mSelectedEmojiTab; // 選択したエモジタブView

	// UI
	private LinearLayout myEmojiHistory; // エモジ履歴ボタン
	private GridView myHistoryGrid; // エモジ履歴グリッド

	// emoji
	private ViewGroup myEmojiTabLayout;
	private ViewPager myEmojiViewPager;
	private HorizontalScrollView myEmojiTabScroll;

	// stamp
	private ViewGroup myStampTabLayout;
	private ViewPager myStampViewPager;
	// スタンププレビュー
	private ViewStampPreview mStampPreview;
	private HorizontalScrollView myStampTabScroll;

	// UI
	private EditTextMessage myMessage;

	// EmojiViewPagerの初期化
	private void initialEmojiViewPager() {
		// アダプターを作成する
		mEmojiPagerAdapter = new EmojiPagerAdapter(
				getApplicationContext(), mEmojiSparseArray,
				new EmojiPagerAdapter.IEmojiPagerAdapterListener() {

					@Override
					public void onGridItemClicked(Res.Emo emo) {
						doEmojiGridItemClicked(emo);
						refreshEmojiHistory(emo);
					}

				}
		);

		// リスナーを設定する
		myEmojiViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// タブの選択状態を更新する
				if (null != mSelectedEmojiTab) {
					mSelectedEmojiTab.setSelected(false);
				}
				// Tab i and page i correspond, so the new page's tab is found by position and
				// saved as the last category.
				mSelectedEmojiTab = myEmojiTabLayout.getChildAt(position);
				mSelectedEmojiTab.setSelected(true);
				// 選択中のタブを保存する
				mApp.setChatEmojiLastSelectCategory((String) mSelectedEmojiTab.getTag());
				scrollToSelectedTabPrompt(position, myEmojiTabScroll, mSelectedEmojiTab);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// アダプターを設定する
		myEmojiViewPager.setAdapter(mEmojiPagerAdapter);

		// タブと中身を作る
		refreshEmoji();
	}

	private void refreshEmoji() {
		// フルセットのエモジを用意する
		mEmojiSparseArray.clear();
		myEmojiTabLayout.removeAllViews();

		// フルセットエモジを追加する
		final SparseArray<List<Res.Emo>> sa = Res.getEmojiSparseArray();

        int cnt = sa.size();
        for (int i = 0; i < cnt; i++) {
            int key = sa.keyAt(i);
            List<Res.Emo> emoList = sa.valueAt(i);
            // Each tab is built from the first emoji of its list, so every list must be non-empty.
            // Tabs are added in the same key order the lists are put in, so tab i matches list i.
            Res.EmoCategory category = emoList.get(0).getEmoCategory();
            addEmojiTab(category);
            mEmojiSparseArray.put(key, emoList);
        }

		// 反映する
		mEmojiPagerAdapter.notifyDataSetChanged();

		// 初期タブの選択状態を設定する
		setInitialSelectedEmojiTab();
	}

	private void addEmojiTab(Res.EmoCategory category) {
		String label = category.getCode();
		View v = getLayoutInflater().inflate(R.layout.tab_chat_item, myStampTabLayout, false);

		// レイアウトを設定する
		TextView text = (TextView) v.findViewById(R.id.myText);

        // テキストを設定する
        SpannableStringBuilder ssb = new SpannableStringBuilder(label);
        Drawable drawable = category.getDrawableForAnim(getApplicationContext(), text);
        ssb.setSpan(ResUtil.createSpan(getApplicationContext(), drawable), 0,
                ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(ssb);

		// リスナーを設定する
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// While history is shown no category tab is marked, so any tab tap switches back
				// to the pager.
				if (arg0.isSelected()) {
					return;
				}

				String code = (String) arg0.getTag();

				// 選択肢を更新する
				int index = getEmojiTabIndex(code);
				myEmojiViewPager.setCurrentItem(index);
				if (mSelectedEmojiTab != null) {
					mSelectedEmojiTab.setSelected(false);
				}
				mSelectedEmojiTab = arg0;
				mSelectedEmojiTab.setSelected(true);

				// 選択中のタブを保存する
				mApp.setChatEmojiLastSelectCategory(code);

				// エモジ履歴を消す
				switchHistoryGridVisible(false);
			}
		});

		// タグは切り替えする用のIDとして使う
		v.setTag(category.getCode());

		// 追加する
		myEmojiTabLayout.addView(v);
	}

	private void setInitialSelectedEmojiTab() {
		int index = -1;

		// エモジ履歴かどうかを確認する
		final String code = mApp.getChatEmojiLastSelectCategory();
		// The history grid has no tab in myEmojiTabLayout, so it is restored by showing the grid
		// instead of selecting a page.
		if ("TAB_HISTORY".equals(code)) {
			// エモジ履歴を表示する
			switchHistoryGridVisible(true);
		} else {
			// エモジ履歴を消す
			switchHistoryGridVisible(false);

			// フルセットエモジに目当てのタブを探す
			index = getEmojiTabIndex(code);

			// An unknown or missing saved category falls back to the first tab; with no tabs
			// getChildAt(0) is null and the pager is left alone.
			if (index == -1) {
				// タブがない場合、最初のタブを選ぶ
				index = 0;
			}

			// タブの選択状態を更新する
			if (mSelectedEmojiTab != null) {
				mSelectedEmojiTab.setSelected(false);
			}
			mSelectedEmojiTab = myEmojiTabLayout.getChildAt(index);

			if (mSelectedEmojiTab != null) {
				mSelectedEmojiTab.setSelected(true);
				myEmojiViewPager.setCurrentItem(index);
			}
		}
	}

	private int getEmojiTabIndex(String code) {
		// タブが一致するものを探す
		int index = -1;
		int count = myEmojiTabLayout.getChildCount();
		// Starting at -1 costs one extra pass: getChildAt returns null for an out-of-range index,
		// so the null check skips it. Every tab is tagged with its code before it is added, so
		// view_code is non-null for real children.
		for (int i = index; i < count; i++) {
			View view = myEmojiTabLayout.getChildAt(i);
			if (view == null) {
				continue;
			}
			String view_code = (String) view.getTag();
			if (view_code.equals(code)) {
				return i;
			}
		}
		return -1;
	}

	// EmojiGridItemがClickした
	private void doEmojiGridItemClicked(Res.Emo emo) {
		// テキスト入力カーソルに追加する
		Drawable drawable = emo.getDrawableForAnim(getApplicationContext(), myMessage);
		// The emoji is stored in the text as "(key)" with an image span over exactly those
		// characters; key "abc" at cursor 4 inserts 5 characters, and the span and cursor end at
		// 9.
		String key = "(" + emo.getKey() + ")";
		Object span = ResUtil.createSpan(getApplicationContext(), drawable);
		int startIndex = myMessage.getSelectionStart();
		int endIndex = startIndex + key.length();
		Editable editable = myMessage.getEditableText();
		editable.insert(startIndex, key);
		editable.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		myMessage.setSelection(endIndex);
	}

	// StampViewPagerの初期化
	private void initialStampViewPager() {
		// Stamp
        // アダプターを作成する
        mStampPagerAdapter = new StampPagerAdapter(
                getApplicationContext(), mStampSparseArray,
                new StampPagerAdapter.IStampPagerAdapterListener() {

                    @Override
                    public void onGridItemClicked(final String key) {
                        // A tap on the stamp already shown in the open preview sends it; with
                        // previews enabled any other tap only opens the preview. Sending starts
                        // only while isSending is false.
                        if (mStampPreview.isOpen() && key.equals(mStampPreview.getStampKey()) && !SoccerChatActivity.this.isSending) {
                            SoccerChatActivity.this.lockSendMessage();
                            if (isFriendPlazaChat()) {
                                // ユーザー状態を確認してから送信する
                                executeCheckUserStatus(true, true, new Runnable() {
                                    @Override
                                    public void run() {
                                        doSendStamp(key);
                                    }
                                });
                            } else {
                                doSendStamp(key);
                            }
                        } else if (mApp.getEnableStampPreview()) {
                            mStampPreview.setStampKey(key);
                            mStampPreview.open();
                        } else if (!SoccerChatActivity.this.isSending) {
                            SoccerChatActivity.this.lockSendMessage();
                            if (isFriendPlazaChat()) {
                                // ユーザー状態を確認してから送信する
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

					@Override
					public void onGridItemLongClicked(String key) {
						// プレビュー
						mStampPreview.setStampKey(key);
						mStampPreview.open();
					}

				@Override
				public void onDownloadClicked(String code) {
					mDenyCloseBottom = true;
					if (!"TAB_GO_CORNER".equals(code)) {
						Intent intent = new Intent(getApplicationContext(), StampDetailActivity.class);
						intent.putExtra(Intents.INTENT_KEY_CODE, code);
						startActivity(intent);
					} else if ("TAB_GO_CORNER".equals(code)) {
						Intent intent = new Intent(getApplicationContext(), StampActivity.class);
						intent.putExtra(Intents.INTENT_KEY_TARGET_FRAGMENT_ID, R.id.myFragmentStampFree);
						startActivity(intent);
					}
				}
                }
        );

        // リスナーを設定する
        myStampViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // タブの選択状態を更新する

                if (null != mSelectedStampTab) {
                    mSelectedStampTab.setSelected(false);
                }
                mSelectedStampTab = myStampTabLayout.getChildAt(position);

                // Paging onto the corner tab's position neither marks it nor saves it as the last
                // category.
                if (mSelectedStampTab != null &&
                    !"TAB_GO_CORNER".equals((String) mSelectedStampTab.getTag())) {
                    mSelectedStampTab.setSelected(true);

                    // 選択中のタブを保存する
                    mApp.setChatStampLastSelectCategory((String) mSelectedStampTab.getTag());
                    scrollToSelectedTabPrompt(position, myStampTabScroll, mSelectedStampTab);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // アダプターを設定する
        myStampViewPager.setAdapter(mStampPagerAdapter);

        // タブと中身を作る
        refreshStamp();
	}

	private void refreshStamp() {
		// Tabs and pages are cleared first so a repeated refresh does not duplicate them.
		myStampTabLayout.removeAllViews();
		// 一旦クリアする
		mStampSparseArray.clear();
		// ローカルスタンプを用意する
		mStampManager.loadPackList(false, true, new StampManager.OnStampPackListLoadListener() {
			@Override
			public void onStampPackListLoaded(boolean success, List<DbStampPack> list) {
				// On failure the stamp area stays empty, since tabs and pages were already
				// cleared.
				if (!success) {
					// 異常終了
					return;
				}
				if(list.size() == 0) {
					// スタンプが未保有の場合
					// タブを表示
					addStamp("TAB_GO_CORNER", false);
					if (mStampPagerAdapter
											!= null) {
										// 反映する
										mStampPagerAdapter
											.notifyDataSetChanged();
									}
				} else {
					// 先にリストを作っておく
					int size = list.size();
					// One empty list per pack is put first so the pager has a page for each pack
					// before the entry lists load; addStamp later fills each slot by tab index.
					for (int i = 0; i < size; i++) {
					    mStampSparseArray.put(i, new ArrayList<DbStampEntry>());
						// 反映する
						if (mStampPagerAdapter != null) {
							mStampPagerAdapter.notifyDataSetChanged();
						}
					}
					// リスト終端にコーナーへのタブを追加する
					DbStampPack entry = new DbStampPack();
					list.add(entry);
					entry.code = "TAB_GO_CORNER";
					// タブを表示
	                size = list.size();
	                for (int i = 0; i < size; i++) {
	                    addStamp(list.get(i).code, false);
	                }
				}
			}
		});
	}

	private void addStamp(final String code, final boolean addFirst) {
		// UI用意
		// レイアウトを読み込み
		final View view = getLayoutInflater().inflate(R.layout.tab_chat_item, myStampTabLayout, false);

		if (!"TAB_GO_CORNER".equals(code)) {
			// スタンプ
			mStampManager.loadPackTab(code, new StampManager.OnLocalStampLoadListener() {
				@Override
				public void onLocalStampLoaded(boolean success, Bitmap bitmap) {
					// On failure the tab is still added, but its page keeps the empty list.
					if (success) {
					    bitmap.setDensity(320);
						// 画像を設定する
						ImageView iconView = (ImageView) view.findViewById(R.id.icon);
						iconView.setImageBitmap(bitmap);
						// 音マークを表示する
						if (code.startsWith("o")) {
							view.findViewById(R.id.mySoundCheck).setVisibility(View.VISIBLE);
						} else {
							view.findViewById(R.id.mySoundCheck).setVisibility(View.GONE);
						}
						// パック中身を読み込む
						mStampManager.loadEntryList(code, new StampManager.OnStampEntryListLoadListener() {
							@Override
							public void onStampEntryListLoaded(boolean success, List<DbStampEntry> list) {
								// 中身がない場合の応急手当
								if (list.size() == 0) {
									DbStampEntry entry = new DbStampEntry();
									entry.code = code;
									entry.id = 0L;
									list.add(entry);
								}
								if (addFirst) {
									// 追加した時の設定
									// 先に中身アダプタ
									for (int i = (mStampSparseArray.size() - 1); i >= 0; i--) {
										List<DbStampEntry> l = mStampSparseArray.valueAt(i);
										mStampSparseArray.put(i + 1, l);
									}
									mStampSparseArray.put(0, list);
									// 反映する
									if (mStampPagerAdapter != null) {
										mStampPagerAdapter.notifyDataSetChanged();
									}
									// The new tab at index 0 moves every existing tab right by
									// one, so the selected tab is looked up again by its tag to
									// keep the pager on the same pack.
									if (null != mSelectedStampTab) {
										// タブの選択状態を移動させる
										String targetTag = (String) mSelectedStampTab.getTag();
										int targetNo = getStampTabIndex(targetTag);
										// タブの選択状態を更新
										myStampViewPager.setCurrentItem(targetNo);
									} else {
										mSelectedStampTab = view;
										mSelectedStampTab.setSelected(true);
									}

								} else {
									// 新規追加ではない
									int index = getStampTabIndex(code);
									mStampSparseArray.put(index, list);
									// 反映する
									if (mStampPagerAdapter != null) {
										mStampPagerAdapter.notifyDataSetChanged();
									}
								}
							}
						});
					}
				}
			});
		} else {
			// GO! TO CORNER
			// アイコンをセットする
			ImageView iconView = (ImageView) view.findViewById(R.id.icon);
			iconView.setImageResource(R.drawable.icon_tab_stamp_corner);

			// 初期タブの選択状態を設定し、選択中のタブまでスクロールする
			setInitialSelectedStamp();
			scrollToSelectedTab(getStampTabIndex(mApp.getChatStampLastSelectCategory()), myStampTabScroll, mSelectedStampTab);
		}

		// リスナーを設定する
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Tapping the tab that is already selected does nothing.
				if (arg0.isSelected()) {
					return;
				}

				if (!"TAB_GO_CORNER".equals(code)) {
					if (mSelectedStampTab != null) {
						mSelectedStampTab.setSelected(false);
					}

					String code = (String) arg0.getTag();

					// 選択肢を更新する
					int index = getStampTabIndex(code);
					myStampViewPager.setCurrentItem(index);
					mSelectedStampTab = arg0;
					mSelectedStampTab.setSelected(true);

					// 選択中のタブを保存する
					mApp.setChatStampLastSelectCategory(code);
				} else {
					// スタンプ画面へ行く
					mDenyCloseBottom = true;
					startActivity(new Intent(getApplicationContext(), StampActivity.class)
							.putExtra(App.EXTRA_GROUP, targetGroup));
				}
			}
		});

		// タグは切り替えする用のIDとして使う
		view.setTag(code);

		if (addFirst) {
			// 先頭に追加する
			myStampTabLayout.addView(view, 0);
		} else {
			// 追加する
			myStampTabLayout.addView(view);
		}
	}

	private int getStampTabIndex(String code) {
		// タブが一致するものを探す
		int index = -1;
		int count = myStampTabLayout.getChildCount();
		// Same search as getEmojiTabIndex; returns -1 when no tab carries the code.
		for (int i = index; i < count; i++) {
			View view = myStampTabLayout.getChildAt(i);
			if (view == null) {
				continue;
			}
			String view_code = (String) view.getTag();
			if (view_code.equals(code)) {
				return i;
			}
		}
		return -1;
	}

	// 初期タブの選択状態を設定する
	private void setInitialSelectedStamp() {
		// 前回の選択状態を解除する
		if (null != mSelectedStampTab) {
			mSelectedStampTab.setSelected(false);
		}

		// 目当てのスタンプタブを探す
		int index = getStampTabIndex(mApp.getChatStampLastSelectCategory());

		if (index == -1) {
			// スタンプタブがない場合、最初のタブを選ぶ
			index = 0;
		}

		// タブの選択状態を更新する
		mSelectedStampTab = myStampTabLayout.getChildAt(index);

		// A saved category pointing at the corner tab falls back to the first tab, since the
		// corner tab opens another screen instead of a page.
		if (index > 0) {
			if ("TAB_GO_CORNER".equals((String)mSelectedStampTab.getTag())) {
				// 一番最後のタブだった場合
				index = 0;
				// 最初のタブを再度取得
				mSelectedStampTab = myStampTabLayout.getChildAt(index);
			}
		}

		if (mSelectedStampTab != null) {
			// The corner tab is never marked selected, so the isSelected early return in its click
			// listener never blocks it.
			if (!"TAB_GO_CORNER".equals((String)mSelectedStampTab.getTag())) {
				mSelectedStampTab.setSelected(true);
			}

			myStampViewPager.setCurrentItem(index);
		}

	}

	private void scrollToSelectedTabPrompt(int tabIndex, final HorizontalScrollView scrollView, final View selectedTab) {
		// The history tab is skipped; a tab that is fully visible causes no scroll.
		if (selectedTab != null && !"TAB_HISTORY".equals((String) selectedTab.getTag())) {

			// タブの位置を調整する
			int moveValue = 0;

			Rect rect = new Rect();
			scrollView.getGlobalVisibleRect(rect);

			int[] location = new int[2];
			selectedTab.getLocationOnScreen(location);

			int widthBefore = location[0];
			int widthAfter = location[0] + selectedTab.getWidth();

			boolean doScroll = false;

			// Screen position decides visibility, while getLeft is the offset inside the scrolled
			// content, which smoothScrollTo takes. A tab cut off on the left is scrolled to the
			// start of the view.
			if (widthBefore < rect.left) {
				moveValue = selectedTab.getLeft();
				doScroll = true;
			} else if (widthAfter > rect.right) {
				// A tab cut off on the right is scrolled until its right edge meets the view's
				// right edge: view width 300, tab left 500, width 80 gives 500 - (300 - 80) = 280.
				moveValue = selectedTab.getLeft() - (rect.right - rect.left - selectedTab.getWidth());
				doScroll = true;
			}

			if (doScroll) {
				scrollView.smoothScrollTo(moveValue, 0);
			}
		}
	}

	// レイアウト後に選択中のタブの位置までスクロールする
	private void scrollToSelectedTab(final int tabIndex, final HorizontalScrollView scrollView, final View selectedTab) {
		// グローバルレイアウトのコールバックを作る
		final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int scrollX = selectedTab.getLeft();

				// Before layout getLeft is 0; for any tab but the first, 0 means it is not placed
				// yet, so the listener stays registered and waits for the next layout pass.
				if (tabIndex != 0 && scrollX <= 0) {
					return;
				}

				// Posted so the scroll runs on a later turn of the message loop instead of inside
				// the layout callback.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(scrollX, 0);
					}
				});

				// もうコールバックは不要なので削除する
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					selectedTab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					selectedTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		};

		// With no selected tab nothing is registered and no scroll happens.
		if (selectedTab != null) {
			// レイアウトが変化した時にコールバックが呼び出されるようにする
			selectedTab.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		}
	}

	// エモジ履歴タブを動作させる
	private void doClickEmojiHistory() {
		switchHistoryGridVisible(true);
	}

	/**
	 * Only showing the history saves a category; when hiding it the caller saves the tab it
	 * switches to. Showing it clears the emoji tab's mark, so that tab can be tapped again.
	 */
	private void switchHistoryGridVisible(boolean visible) {
		if (visible) {
			myHistoryGrid.setVisibility(View.VISIBLE);
			myEmojiViewPager.setVisibility(View.GONE);

			if (null != mSelectedEmojiTab) {
			    mSelectedEmojiTab.setSelected(false);
			}

			myEmojiHistory.setSelected(true);

			// 最後のタブとして保存する
			mApp.setChatEmojiLastSelectCategory("TAB_HISTORY");
		} else {
			myHistoryGrid.setVisibility(View.GONE);
			myEmojiViewPager.setVisibility(View.VISIBLE);

			myEmojiHistory.setSelected(false);
		}
	}

}
