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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.renvetro.ss.teamnote_chatt.ui.adapter.HistoryGridAdapter;
import com.renvetro.ss.teamnote_chatt.ui.adapter.StampPagerAdapter;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Chat screen with emoji and stamp panels. Tabs live in linear layouts with their category code in
 * the view tag. Pages live in sparse arrays keyed by tab position.
 */
public class BaseBallChatActivity extends ChatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Map<String, Object>>,
        MessageReceivable {

    private StampPagerAdapter mStampPagerAdapter;
    private EmojiPagerAdapter mEmojiPagerAdapter;

    /**
     * Keys are tab positions in myStampTabLayout, so the pages must be kept in step with the tab
     * views.
     */
    private SparseArray<List<DbStampEntry>> mStampSparseArray = new SparseArray<>();
    private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<>();

    private HistoryGridAdapter mEmojiHistoryGridAdapter;

    private ViewGroup myEmojiTabLayout;

    private View mSelectedEmojiTab;
    private HorizontalScrollView myStampTabScroll;
    private LinearLayout myEmojiHistory;
    private ViewPager myEmojiViewPager;
    private GridView myHistoryGrid;
    private ViewStampPreview mStampPreview;
    private RelativeLayout mySend;

    private StampManager mStampManager;
    private ViewGroup myStampTabLayout;
    private View mSelectedStampTab;
    private ViewPager myStampViewPager;
    private boolean mDenyCloseBottom;
    private EditTextMessage myMessage;

    private List<Res.Emo> mEmojiHistoryList = new ArrayList<>();
    private String targetGroup;
    private boolean isSending;

    private void refreshEmoji() {
        mEmojiSparseArray.clear();
        myEmojiTabLayout.removeAllViews();
        SparseArray<List<Res.Emo>> allSparseArray = Res.getEmojiSparseArray();
        int size = allSparseArray.size();
        for (int i = 0; i < size; i++) {
            int groupKey = allSparseArray.keyAt(i);
            List<Res.Emo> emoItemList = allSparseArray.valueAt(i);
            // Each emoji group takes its tab's category from its first item, so every group must
            // be non-empty. Tabs are added in key order of the source array.
            addEmojiTab(emoItemList.get(0).getEmoCategory());
            mEmojiSparseArray.put(groupKey, emoItemList);
        }
        mEmojiPagerAdapter.notifyDataSetChanged();
        setInitialSelectedEmojiTab();
    }

    private void addEmojiTab(Res.EmoCategory emoCategory) {
        final View view = getLayoutInflater().inflate(R.layout.tab_chat_item, myStampTabLayout, false);
        TextView textView = view.findViewById(R.id.myText);
        SpannableStringBuilder builder = new SpannableStringBuilder(emoCategory.getCode());
        Drawable drawable = emoCategory.getDrawableForAnim(getApplicationContext(), textView);
        Object imageSpan = ResUtil.createSpan(getApplicationContext(), drawable);
        builder.setSpan(imageSpan, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already selected does nothing.
                if (v.isSelected()) {
                    return;
                }
                String code = (String) v.getTag();
                myEmojiViewPager.setCurrentItem(getEmojiTabIndex(code));
                if (mSelectedEmojiTab != null) {
                    mSelectedEmojiTab.setSelected(false);
                }
                mSelectedEmojiTab = v;
                mSelectedEmojiTab.setSelected(true);
                // Stored so that setInitialSelectedEmojiTab can restore this category next time.
                mApp.setChatEmojiLastSelectCategory(code);
                switchHistoryGridVisible(false);
            }
        });
        view.setTag(emoCategory.getCode());
        myEmojiTabLayout.addView(view);
    }

    private void setInitialSelectedEmojiTab() {
        String emojiCode = mApp.getChatEmojiLastSelectCategory();
        // "TAB_HISTORY" means the history grid was the last thing shown, so it is restored instead
        // of a category tab.
        if ("TAB_HISTORY".equals(emojiCode)) {
            switchHistoryGridVisible(true);
        } else {
            switchHistoryGridVisible(false);
            int tabIndex = getEmojiTabIndex(emojiCode);
            // A stored code that matches no tab falls back to the first tab.
            if (tabIndex == -1) {
                tabIndex = 0;
            }
            if (mSelectedEmojiTab != null) {
                mSelectedEmojiTab.setSelected(false);
            }
            mSelectedEmojiTab = myEmojiTabLayout.getChildAt(tabIndex);
            if (mSelectedEmojiTab != null) {
                mSelectedEmojiTab.setSelected(true);
                myEmojiViewPager.setCurrentItem(tabIndex);
            }
        }
    }

    /**
     * Returns the position of the tab whose tag equals the code, or -1 if none matches. getChildAt
     * returns null for an out-of-range index, so the null check also skips i = -1.
     */
    private int getEmojiTabIndex(String code) {
        int tabIndex = -1;
        int tabCount = myEmojiTabLayout.getChildCount();
        for (int i = -1; i < tabCount; i++) {
            View childView = myEmojiTabLayout.getChildAt(i);
            if (childView != null) {
                String tagCode = (String) childView.getTag();
                if (tagCode.equals(code)) {
                    tabIndex = i;
                    break;
                }
            }
        }
        return tabIndex;
    }

    private void doEmojiGridItemClicked(Res.Emo emoItemData) {
        Drawable drawable = emoItemData.getDrawableForAnim(getApplicationContext(), myMessage);
        // The emoji is stored in the text as "(key)" and an image span covers all of it. For
        // example, key "ab" inserted at cursor 3 spans 3..7, and the cursor moves to 7.
        String code = "(" + emoItemData.getKey() + ")";
        Object imageSpan = ResUtil.createSpan(getApplicationContext(), drawable);
        int start = myMessage.getSelectionStart();
        int end = code.length() + start;
        Editable myMessageTextEdit = myMessage.getEditableText();
        myMessageTextEdit.insert(start, code);
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the image span.
        myMessageTextEdit.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        myMessage.setSelection(end);
    }

    private void initialStampViewPager() {
        mStampPagerAdapter = new StampPagerAdapter(getApplicationContext(), mStampSparseArray, new StampPagerAdapter.IStampPagerAdapterListener() {
            public void onGridItemClicked(final String key) {
                // A second tap on the stamp already open in the preview sends it. isSending blocks
                // a new send while one is in progress.
                if (mStampPreview.isOpen() && key.equals(mStampPreview.getStampKey()) && !isSending) {
                    lockSendMessage();
                    if (isFriendPlazaChat()) {
                        // In friend plaza chats the user status is checked first, and the stamp is
                        // sent from the callback.
                        executeCheckUserStatus(true, true, new Runnable() {
                            @Override
                            public void run() {
                                doSendStamp(key);
                            }
                        });
                    } else {
                        doSendStamp(key);
                    }
                } else {
                    // With the preview enabled, a first tap only previews. With it disabled, the
                    // tap sends at once, under the same isSending guard.
                    if (mApp.getEnableStampPreview()) {
                        mStampPreview.setStampKey(key);
                        mStampPreview.open();
                    } else {
                        if (isSending) {
                            return;
                        }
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

            public void onGridItemLongClicked(String key) {
                mStampPreview.setStampKey(key);
                mStampPreview.open();
            }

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
        });
        myStampViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                if (mSelectedStampTab != null) {
                    mSelectedStampTab.setSelected(false);
                }
                mSelectedStampTab = myStampTabLayout.getChildAt(position);
                // The corner tab never takes the selected state and is never stored as the last
                // stamp category.
                if (mSelectedStampTab != null && !"TAB_GO_CORNER".equals((String) mSelectedStampTab.getTag())) {
                    mSelectedStampTab.setSelected(true);
                    // The stored tag is what setInitialSelectedStamp restores.
                    mApp.setChatStampLastSelectCategory((String) mSelectedStampTab.getTag());
                    scrollToSelectedTabPrompt(position, myStampTabScroll, mSelectedStampTab);
                }
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
        myStampViewPager.setAdapter(mStampPagerAdapter);
        refreshStamp();
    }

    /**
     * スタンプのタブリフレッシュ
     */
    private void refreshStamp() {
        // Tabs and pages are cleared before the asynchronous reload. If loading fails, the strip
        // stays empty.
        myStampTabLayout.removeAllViews();
        mStampSparseArray.clear();

        mStampManager.loadPackList(false, true, new StampManager.OnStampPackListLoadListener() {
            @Override
            public void onStampPackListLoaded(boolean success, final List<DbStampPack> mPackCodeList) {
                if (!success) {
                    return;
                }
                // With no packs, only the corner tab is shown.
                if (mPackCodeList.size() == 0) {
                    addStamp("TAB_GO_CORNER", false);
                    if (mStampPagerAdapter != null) {
                        mStampPagerAdapter.notifyDataSetChanged();
                    }
                } else {
                    int size = mPackCodeList.size();
                    for (int i = 0; i < size; i++) {
                        // Each pack gets an empty placeholder page keyed by its position, so the
                        // pager page count matches the packs before their entries finish loading.
                        mStampSparseArray.put(i, new ArrayList<DbStampEntry>());
                        if (mStampPagerAdapter != null) {
                            mStampPagerAdapter.notifyDataSetChanged();
                        }
                    }
                    // The corner sentinel is appended to the received list, so it is always added
                    // as the last tab, after every pack.
                    DbStampPack entry = new DbStampPack();
                    mPackCodeList.add(entry);
                    entry.code = "TAB_GO_CORNER";
                    int size1 = mPackCodeList.size();
                    for (int i = 0; i < size1; i++) {
                        addStamp(mPackCodeList.get(i).code, false);
                    }
                }
            }
        });
    }

    private void addStamp(final String code, final boolean addFirst) {
        final View view = getLayoutInflater().inflate(R.layout.tab_chat_item, myStampTabLayout, false);
        if (!"TAB_GO_CORNER".equals(code)) {
            mStampManager.loadPackTab(code, new StampManager.OnLocalStampLoadListener() {
                @Override
                public void onLocalStampLoaded(boolean success, Bitmap bitmap) {
                    if (success) {
                        // NOTE 320dpiの解像度として扱う
                        bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                        ImageView icon = (ImageView) view.findViewById(R.id.icon);
                        icon.setImageBitmap(bitmap);

                        // サウンドOFFかサウンドONか
                        if (code.startsWith("o")) {
                            view.findViewById(R.id.mySoundCheck).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.mySoundCheck).setVisibility(View.GONE);
                        }

                        mStampManager.loadEntryList(code, new StampManager.OnStampEntryListLoadListener() {
                            @Override
                            public void onStampEntryListLoaded(boolean success, List<DbStampEntry> entryList) {
                                // A pack with no entries gets one placeholder entry carrying the
                                // pack code and id 0, so its page is not empty.
                                if (entryList.size() == 0) {
                                    DbStampEntry entry = new DbStampEntry();
                                    entry.code = code;
                                    entry.id = 0L;
                                    entryList.add(entry);
                                }
                                if (addFirst) {
                                    // Inserting at the front shifts every page up one key, from
                                    // the highest key down so that no list is overwritten before
                                    // it has moved. For example, keys 0,1,2 become 1,2,3 and the
                                    // new list takes 0, which matches the tab view added at index
                                    // 0.
                                    for (int i = mStampSparseArray.size() - 1; i >= 0; i--) {
                                        List<DbStampEntry> valueAt = mStampSparseArray.valueAt(i);
                                        mStampSparseArray.put(i + 1, valueAt);
                                    }
                                    mStampSparseArray.put(0, entryList);
                                    if (mStampPagerAdapter != null) {
                                        mStampPagerAdapter.notifyDataSetChanged();
                                    }
                                    // After the front insert every page index has moved up by one,
                                    // so the pager is pointed back at the previously selected
                                    // tab's new index. If nothing was selected yet, the new tab
                                    // becomes the selection.
                                    if (mSelectedStampTab != null) {
                                        String code = (String) mSelectedStampTab.getTag();
                                        int tabIndex = getStampTabIndex(code);
                                        myStampViewPager.setCurrentItem(tabIndex);
                                    } else {
                                        mSelectedStampTab = view;
                                        mSelectedStampTab.setSelected(true);
                                    }
                                } else {
                                    // The page key is this tab's position in myStampTabLayout, so
                                    // the pager page lines up with its tab. If no tab carries the
                                    // code, the key is -1.
                                    mStampSparseArray.put(getStampTabIndex(code), entryList);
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
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.icon_tab_stamp_corner);
            // The corner tab is added last, so by this point the other tabs are in the layout.
            // That is when the stored selection is restored and the strip is scrolled to it.
            setInitialSelectedStamp();
            scrollToSelectedTab(getStampTabIndex(mApp.getChatStampLastSelectCategory()), myStampTabScroll, mSelectedStampTab);
        }
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the stamp tab that is already selected does nothing.
                if (v.isSelected()) {
                    return;
                }
                if (!"TAB_GO_CORNER".equals(code)) {
                    if (mSelectedStampTab != null) {
                        mSelectedStampTab.setSelected(false);
                    }
                    String tag = (String) v.getTag();
                    myStampViewPager.setCurrentItem(getStampTabIndex(tag));
                    mSelectedStampTab = v;
                    mSelectedStampTab.setSelected(true);
                    mApp.setChatStampLastSelectCategory(tag);
                } else {
                    mDenyCloseBottom = true;
                    Intent intent = new Intent(getApplicationContext(), StampActivity.class);
                    intent.putExtra(App.EXTRA_GROUP, targetGroup);
                    startActivity(intent);
                }
            }
        });
        view.setTag(code);
        if (addFirst) {
            myStampTabLayout.addView(view, 0);
        } else {
            myStampTabLayout.addView(view);
        }
    }

    private int getStampTabIndex(String code) {
        int tabIndex = -1;
        int tabCount = myStampTabLayout.getChildCount();
        for (int i = -1; i < tabCount; i++) {
            View childView = myStampTabLayout.getChildAt(i);
            if (childView != null) {
                String tagCode = (String) childView.getTag();
                if (tagCode.equals(code)) {
                    tabIndex = i;
                    break;
                }
            }
        }
        return tabIndex;
    }

    private void setInitialSelectedStamp() {
        if (mSelectedStampTab != null) {
            mSelectedStampTab.setSelected(false);
        }
        String stampCode = mApp.getChatStampLastSelectCategory();
        int tabIndex = getStampTabIndex(stampCode);
        if (tabIndex == -1) {
            tabIndex = 0;
        }
        mSelectedStampTab = myStampTabLayout.getChildAt(tabIndex);
        // The corner tab is never shown as selected. If the stored category resolves to it, the
        // selection falls back to the first tab. At index 0 it is kept only when it is the only
        // tab, and it is still left unselected.
        if (tabIndex > 0) {
            String code = (String) mSelectedStampTab.getTag();
            if ("TAB_GO_CORNER".equals(code)) {
                mSelectedStampTab = myStampTabLayout.getChildAt(0);
                tabIndex = 0;
            }
        }
        if (mSelectedStampTab != null) {
            String tagCode = (String) mSelectedStampTab.getTag();
            if (!"TAB_GO_CORNER".equals(tagCode)) {
                mSelectedStampTab.setSelected(true);
            }
            myStampViewPager.setCurrentItem(tabIndex);
        }
    }

    /**
     * Scrolls only when the tab is partly outside the visible strip. A tab cut off on the left is
     * aligned to the left edge. A tab cut off on the right has its right edge aligned to the
     * strip's right edge. For example, with a strip width of 300, a tab width of 60 and a left of
     * 500, the scroll goes to 260.
     */
    private void scrollToSelectedTabPrompt(final int tabIndex, final HorizontalScrollView scrollView, final View selectedTab) {
        if (selectedTab != null) {
            String tag = (String) selectedTab.getTag();
            if (!"TAB_HISTORY".equals(tag)) {
                Rect scrollBounds = new Rect();
                scrollView.getGlobalVisibleRect(scrollBounds);

                boolean scrollable = false;
                int locationX = 0;

                int tabStart[] = new int[2];
                selectedTab.getLocationOnScreen(tabStart);
                int tabWidth = selectedTab.getWidth();
                int tabEnd = tabStart[0] + tabWidth;

                if (tabStart[0] < scrollBounds.left) {
                    locationX = selectedTab.getLeft();
                    scrollable = true;

                } else if (tabEnd > scrollBounds.right) {
                    int hintWidth = scrollBounds.right - scrollBounds.left;
                    locationX = selectedTab.getLeft() - (hintWidth - tabWidth);
                    scrollable = true;
                }
                if (scrollable) {
                    scrollView.smoothScrollTo(locationX, 0);
                }
            }
        }
    }

    /**
     * Positions are 0 until layout, so the scroll waits for a layout pass. The listener stays
     * registered until the tab has a nonzero left, or is the first tab, whose left is legitimately
     * 0. It then removes itself, so the scroll happens once.
     */
    private void scrollToSelectedTab(final int tabIndex, final HorizontalScrollView scrollView, final View selectedTab) {
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int locationX = selectedTab.getLeft();
                if (tabIndex == 0 || locationX > 0) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(locationX, 0);
                        }
                    });
                    ViewTreeObserver observer = selectedTab.getViewTreeObserver();
                    // Before API 16 the removal method has the older name.
                    if (Build.VERSION.SDK_INT < 16) {
                        observer.removeGlobalOnLayoutListener(this);
                    } else {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                }
            }
        };
        // With no selected tab, no scroll is scheduled.
        if (selectedTab != null) {
            ViewTreeObserver observer = selectedTab.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void doClickEmojiHistory() {
        switchHistoryGridVisible(true);
    }

    /**
     * The history grid and the category pager are shown one at a time. Showing history clears the
     * category tab's selection and stores "TAB_HISTORY". Hiding it does not reselect a tab, so the
     * caller does that.
     */
    private void switchHistoryGridVisible(boolean isShowHistoryGrid) {
        if (isShowHistoryGrid) {
            myHistoryGrid.setVisibility(View.VISIBLE);
            myEmojiViewPager.setVisibility(View.GONE);
            if (mSelectedEmojiTab != null) {
                mSelectedEmojiTab.setSelected(false);
            }
            myEmojiHistory.setSelected(true);
            mApp.setChatEmojiLastSelectCategory("TAB_HISTORY");
        } else {
            myHistoryGrid.setVisibility(View.GONE);
            myEmojiViewPager.setVisibility(View.VISIBLE);
            myEmojiHistory.setSelected(false);
        }
    }

    private void initialEmojiHistoryGridAdapter() {
        // The adapter holds this list instance, so refreshes clear and refill it rather than
        // replace it.
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter = new HistoryGridAdapter(getApplicationContext(), R.layout.griditem_emo, mEmojiHistoryList);
        myHistoryGrid.setAdapter(mEmojiHistoryGridAdapter);
        myHistoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read before refreshEmojiHistory rebuilds the list, so the tapped
                // position still refers to it.
                Res.Emo item = mEmojiHistoryList.get(position);
                doEmojiGridItemClicked(item);
                refreshEmojiHistory(item);
            }
        });
    }

    private void refreshEmojiHistory(Res.Emo item) {
        mApp.setEmojiHistory(item);
        mEmojiHistoryList.clear();
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter.notifyDataSetChanged();
    }

    /**
     * isSending and the disabled send button are always set together here and released together in
     * releaseSendMessage.
     */
    private void lockSendMessage() {
        isSending = true;
        mySend.setEnabled(false);
    }

    private void releaseSendMessage() {
        isSending = false;
        mySend.setEnabled(true);
    }
}
