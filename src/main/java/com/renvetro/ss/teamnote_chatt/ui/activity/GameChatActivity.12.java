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

/**
 * Chat screen with emoji and stamp pickers. Each tab's tag holds its category or pack code;
 * "TAB_HISTORY" and "TAB_GO_CORNER" mark the history and store tabs.
 */
public class GameChatActivity extends ChatActivity implements MessageReceivable, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Map<String, Object>> {

    private ViewStampPreview mStampPreview;

    private EditTextMessage     myMessage;

    private LinearLayout        myEmojiHistory;
    private GridView            myHistoryGrid;
    private ViewPager                   myEmojiViewPager;
    private ViewGroup                   myEmojiTabLayout;
    private HorizontalScrollView        myEmojiTabScroll;

    private ViewPager                   myStampViewPager;
    private ViewGroup                   myStampTabLayout;
    private HorizontalScrollView        myStampTabScroll;

    private StampPagerAdapter mStampPagerAdapter;

    /**
     * Key is the page index and value the stamps on that page. It is shared with the pager
     * adapter, so every change must be followed by notifyDataSetChanged.
     */
    private SparseArray<List<DbStampEntry>> mStampSparseArray   = new SparseArray<>();

    private EmojiPagerAdapter mEmojiPagerAdapter;

    /**
     * Key is the page index and value the emoji on that page, shared with the pager adapter.
     */
    private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<>();

    private View mSelectedStampTab;

    private View mSelectedEmojiTab;

    private StampManager        mStampManager;

    private boolean isSending;

    private boolean             mDenyCloseBottom;

    private String              targetGroup;

    private void initialEmojiViewPager() {
        mEmojiPagerAdapter = new EmojiPagerAdapter(getApplicationContext(),
                mEmojiSparseArray, new EmojiPagerAdapter.IEmojiPagerAdapterListener() {

            @Override
            public void onGridItemClicked(Res.Emo emo) {
                doEmojiGridItemClicked(emo);
                refreshEmojiHistory(emo);
            }
        });
        myEmojiViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //表情タブのハイライト
                if (mSelectedEmojiTab != null) {
                    mSelectedEmojiTab.setSelected(false);
                }
                // Relies on tab index equalling page index, as built by refreshEmoji.
                mSelectedEmojiTab = myEmojiTabLayout.getChildAt(position);
                mSelectedEmojiTab.setSelected(true);
                mApp.setChatEmojiLastSelectCategory((String) mSelectedEmojiTab.getTag());

                //表情タブの位置調整
                scrollToSelectedTabPrompt(position, myEmojiTabScroll, mSelectedEmojiTab);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        myEmojiViewPager.setAdapter(mEmojiPagerAdapter);
        refreshEmoji();
    }

    private void refreshEmoji() {
        // Cleared first so repeated refreshes do not duplicate tabs or pages.
        mEmojiSparseArray.clear();
        myEmojiTabLayout.removeAllViews();
        SparseArray<List<Res.Emo>> array = Res.getEmojiSparseArray();
        int size = array.size();
        for (int i = 0; i < size; i++) {
            int key = array.keyAt(i);
            List<Res.Emo> list = array.valueAt(i);
            // Each category list must hold at least one emoji, because the tab label comes from
            // its first entry. Tabs follow the array's ascending key order, so tab i matches page
            // i.
            addEmojiTab(list.get(0).getEmoCategory());
            mEmojiSparseArray.put(key, list);
        }
        mEmojiPagerAdapter.notifyDataSetChanged();
        setInitialSelectedEmojiTab();
    }

    private void addEmojiTab(Res.EmoCategory emoCategory) {
        View v = getLayoutInflater().inflate(R.layout.tab_chat_item, myStampTabLayout, false);
        TextView text = (TextView) v.findViewById(R.id.myText);
        Drawable drawable;
        final SpannableStringBuilder ssb = new SpannableStringBuilder(emoCategory.getCode());
        drawable = emoCategory.getDrawableForAnim(getApplicationContext(), text);
        Object span = ResUtil.createSpan(getApplicationContext(), drawable);
        ssb.setSpan(span, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(ssb);


        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.isSelected()) {
                    return;
                }
                String category = (String) view.getTag();
                myEmojiViewPager.setCurrentItem(getEmojiTabIndex(category));
                if (mSelectedEmojiTab != null) {
                    mSelectedEmojiTab.setSelected(false);
                }
                mSelectedEmojiTab = view;
                mSelectedEmojiTab.setSelected(true);
                mApp.setChatEmojiLastSelectCategory(category);

                switchHistoryGridVisible(false);
            }
        });

        v.setTag(emoCategory.getCode());

        myEmojiTabLayout.addView(v);
    }

    private void setInitialSelectedEmojiTab() {
        String category = mApp.getChatEmojiLastSelectCategory();
        if ("TAB_HISTORY".equals(category)) {
            switchHistoryGridVisible(true);
        } else {
            switchHistoryGridVisible(false);
            int index = getEmojiTabIndex(category);
            // An unknown or missing saved category falls back to the first tab. With no tabs,
            // nothing is selected.
            if (index == -1) {
                index = 0;
            }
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

    private int getEmojiTabIndex(String category) {
        int size = myEmojiTabLayout.getChildCount();
        // Starting at -1 finds nothing, because getChildAt returns null outside 0..count-1 and the
        // null check skips it. Returns -1 when no tab carries the code.
        for (int i = -1; i < size; i++) {
            View view = myEmojiTabLayout.getChildAt(i);
            if (view != null && ((String) view.getTag()).equals(category)) {
                return i;
            }
        }
        return -1;
    }

    private void doEmojiGridItemClicked(Res.Emo emo) {
        Drawable drawable = emo.getDrawableForAnim(getApplicationContext(), myMessage);
        // Inserts "(key)" at the cursor with the image span over the whole inserted text. For
        // example, a 3-letter key inserted at 4 spans 4..9, and the cursor moves to 9.
        String text = "(" + emo.getKey() + ")";
        final Object span = ResUtil.createSpan(getApplicationContext(), drawable);

        int start = myMessage.getSelectionStart();
        int end = start + text.length();

        Editable editable = myMessage.getEditableText();
        editable.insert(start, text);
        editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        myMessage.setSelection(end);
    }

    private void initialStampViewPager() {
        mStampPagerAdapter = new StampPagerAdapter(getApplicationContext(),
                mStampSparseArray, new StampPagerAdapter.IStampPagerAdapterListener() {

            @Override
            public void onGridItemClicked(final String imageName) {
                // A second tap on the stamp already shown in the open preview sends it. isSending
                // plus lockSendMessage keep a stamp from being sent twice.
                if(mStampPreview.isOpen() && imageName.equals(mStampPreview.getStampKey()) && !isSending){
                    lockSendMessage();
                    // In friend plaza chats the send waits until the user status check calls back.
                    if(isFriendPlazaChat()){
                        executeCheckUserStatus(true, true, new Runnable() {
                            @Override
                            public void run() {
                                doSendStamp(imageName);
                            }
                        });
                    }else {
                        doSendStamp(imageName);
                    }
                }else {
                    if(mApp.getEnableStampPreview()){
                        mStampPreview.setStampKey(imageName);
                        mStampPreview.open();
                    } else {
                        if(!isSending){
                            lockSendMessage();
                            if(isFriendPlazaChat()){
                                executeCheckUserStatus(true, true, new Runnable() {
                                    @Override
                                    public void run() {
                                        doSendStamp(imageName);
                                    }
                                });
                            }else {
                                doSendStamp(imageName);
                            }
                        }
                    }
                }
            }

            @Override
            public void onGridItemLongClicked(String imageName) {
                mStampPreview.setStampKey(imageName);
                mStampPreview.open();
            }

            @Override
            public void onDownloadClicked(String stampCode) {
                // Set before leaving this screen in both branches.
                mDenyCloseBottom = true;

                if (!"TAB_GO_CORNER".equals(stampCode)) {
                    // 詳細画面
                    Intent intentDetail = new Intent(getApplicationContext(), StampDetailActivity.class);
                    intentDetail.putExtra(Intents.INTENT_KEY_CODE, stampCode);
                    startActivity(intentDetail);
                } else if ("TAB_GO_CORNER".equals(stampCode)) {
                    // 表示するフラグメントを直接指定
                    Intent i = new Intent(getApplicationContext(), StampActivity.class);
                    i.putExtra(Intents.INTENT_KEY_TARGET_FRAGMENT_ID, R.id.myFragmentStampFree);
                    startActivity(i);
                }
            }
        });
        myStampViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (mSelectedStampTab != null) {
                    mSelectedStampTab.setSelected(false);
                }
                mSelectedStampTab = myStampTabLayout.getChildAt(position);
                if(mSelectedStampTab != null){
                    String category = (String) mSelectedStampTab.getTag();
                    // The store tab is never highlighted or saved as the last category, so it is
                    // never restored as the starting tab.
                    if (!"TAB_GO_CORNER".equals(category)) {
                        mSelectedStampTab.setSelected(true);
                        mApp.setChatStampLastSelectCategory((String) mSelectedStampTab.getTag());
                        scrollToSelectedTabPrompt(position, myStampTabScroll, mSelectedStampTab);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        myStampViewPager.setAdapter(mStampPagerAdapter);
        refreshStamp();
    }

    private void refreshStamp() {
        myStampTabLayout.removeAllViews();
        mStampSparseArray.clear();
        mStampManager.loadPackList(false, true, new StampManager.OnStampPackListLoadListener() {

            @Override
            public void onStampPackListLoaded(boolean done, List<DbStampPack> list) {
                if (!done)
                    return;

                // With no packs, only the store tab is shown, with no pages.
                if(list.size() == 0){
                    addStamp("TAB_GO_CORNER", false);
                    if(mStampPagerAdapter != null){
                        mStampPagerAdapter.notifyDataSetChanged();
                    }
                }else {
                    int size = list.size();
                    // Placeholder lists keyed 0..n-1 give the pager one page per pack before the
                    // entries load asynchronously. addStamp later replaces each one under its tab
                    // index.
                    for(int index = 0; index < size; index++){
                        mStampSparseArray.put(index, new ArrayList<DbStampEntry>());
                        if(mStampPagerAdapter != null){
                            mStampPagerAdapter.notifyDataSetChanged();
                        }
                    }
                    //スタンプストアタブを追加
                    DbStampPack storeStampPack = new DbStampPack();
                    list.add(storeStampPack);
                    storeStampPack.code = "TAB_GO_CORNER";
                    int nBackSize = list.size();
                    for (int i = 0; i < nBackSize; i++) {
                        addStamp(list.get(i).code, false);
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
                public void onLocalStampLoaded(boolean done, Bitmap bitmap) {
                    if (!done) {
                        return;
                    }
                    // The bitmap is drawn as if made for 320 dpi. On a 480 dpi screen a 100 px
                    // icon therefore shows at 150 px.
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(bitmap);
                    if(code.startsWith("o")){
                        view.findViewById(R.id.mySoundCheck).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.mySoundCheck).setVisibility(View.GONE);
                    }
                    mStampManager.loadEntryList(code, new StampManager.OnStampEntryListLoadListener() {

                        @Override
                        public void onStampEntryListLoaded(boolean done, List<DbStampEntry> list) {
                            // An empty pack still gets a single entry, id 0 with the pack code, so
                            // its page is not blank.
                            if (list.size() == 0) {
                                DbStampEntry e = new DbStampEntry();
                                e.code = code;
                                e.id = 0L;
                                list.add(e);
                            }
                            if(addFirst){
                                int size = mStampSparseArray.size();
                                // Shifts every page up one key, walking from the highest key down
                                // so no list is overwritten before it has moved. This assumes keys
                                // are contiguous from 0; for example keys 0,1,2 become 1,2,3, and
                                // the new pack then takes key 0.
                                for(int i = size - 1; i >= 0; i--){
                                    List<DbStampEntry> list1 = mStampSparseArray.valueAt(i);
                                    mStampSparseArray.put(i + 1, list1);
                                }
                                mStampSparseArray.put(0, list);
                                if(mStampPagerAdapter != null){
                                    mStampPagerAdapter.notifyDataSetChanged();
                                }
                                //タブ位置調整
                                if (mSelectedStampTab != null) {
                                    String keyCode = (String) mSelectedStampTab.getTag();
                                    int index = getStampTabIndex(keyCode);
                                    myStampViewPager.setCurrentItem(index);
                                } else {
                                    mSelectedStampTab = view;
                                    mSelectedStampTab.setSelected(true);
                                }
                            }else {
                                // Keyed by the tab's current position, so the page order follows
                                // the tab order.
                                mStampSparseArray.put(getStampTabIndex(code), list);
                                if(mStampPagerAdapter != null){
                                    mStampPagerAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
            });
        } else {
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.icon_tab_stamp_corner);
            // Runs when the store tab is added, which is always last. The pack tabs are already in
            // the layout because addView below happens synchronously. The store tab itself is not
            // attached until the end of this call.
            setInitialSelectedStamp();
            scrollToSelectedTab(getStampTabIndex(mApp.getChatStampLastSelectCategory()), myStampTabScroll, mSelectedStampTab);
        }

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view.isSelected()) {
                    return;
                }

                if (!"TAB_GO_CORNER".equals(code)) {
                    if (mSelectedStampTab != null) {
                        mSelectedStampTab.setSelected(false);
                    }
                    String category = (String) view.getTag();
                    myStampViewPager.setCurrentItem(getStampTabIndex(category));
                    mSelectedStampTab = view;
                    mSelectedStampTab.setSelected(true);
                    mApp.setChatStampLastSelectCategory(category);
                } else {
                    //ストアタブをユーザーが選択した場合
                    mDenyCloseBottom = true;
                    startActivity(new Intent(getApplicationContext(), StampActivity.class).putExtra(App.EXTRA_GROUP, targetGroup));
                }
            }
        });

        view.setTag(code);
        if(addFirst){
            myStampTabLayout.addView(view, 0);
        }else {
            myStampTabLayout.addView(view);
        }
    }

    private int getStampTabIndex(String code){
        int count = myStampTabLayout.getChildCount();
        // Same lookup as for emoji tabs. Out-of-range indexes give null children, which are
        // skipped.
        for(int index = -1; index < count; index++){
            View view = myStampTabLayout.getChildAt(index);
            if(view == null) {
                continue;
            }
            if(((String) view.getTag()).equals(code)) {
                return index;
            }
        }
        return -1;
    }

    private void setInitialSelectedStamp() {
        if (mSelectedStampTab != null) {
            mSelectedStampTab.setSelected(false);
        }
        int index = getStampTabIndex(mApp.getChatStampLastSelectCategory());
        if (index == -1) {
            index = 0;
        }
        mSelectedStampTab = myStampTabLayout.getChildAt(index);

        //ストアタブが選ばれていた場合は先頭のタブにする
        if(index > 0 && "TAB_GO_CORNER".equals(mSelectedStampTab.getTag())){
            index = 0;
            mSelectedStampTab = myStampTabLayout.getChildAt(index);
        }
        if (mSelectedStampTab != null) {
            if(!"TAB_GO_CORNER".equals(mSelectedStampTab.getTag())){
                mSelectedStampTab.setSelected(true);
            }
            myStampViewPager.setCurrentItem(index);
        }
    }

    private void scrollToSelectedTabPrompt(int index, HorizontalScrollView scrollView, View selectedTab) {
        if (selectedTab == null) {
            return;
        }
        if ("TAB_HISTORY".equals((String) selectedTab.getTag())) {
            return;
        }

        Rect rect = new Rect();
        scrollView.getGlobalVisibleRect(rect);
        int[] selectedLocation = new int[2];
        selectedTab.getLocationOnScreen(selectedLocation);
        int left = selectedLocation[0];
        int right = selectedLocation[0] + selectedTab.getWidth();
        boolean scroll;
        int tabLeft;
        // Visibility is tested in screen coordinates, but the scroll target uses the tab's left
        // within the strip.
        if (left < rect.left) {
            scroll = true;
            tabLeft = selectedTab.getLeft();
        } else if (right > rect.right) {
            scroll = true;
            // Scrolls so the tab's right edge meets the viewport's right edge. For example, with a
            // viewport 300 wide and a tab at left 500 with width 100, it scrolls to 300, showing
            // 300..600.
            tabLeft = selectedTab.getLeft() - (rect.right - rect.left - selectedTab.getWidth());
        } else {
            scroll = false;
            tabLeft = 0;
        }

        if (scroll) {
            scrollView.smoothScrollTo(tabLeft, 0);
        }
    }

    private void scrollToSelectedTab(final int index, final HorizontalScrollView scrollView, final View selectedTab) {
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int x = selectedTab.getLeft();
                // Before layout a tab's left is 0. The listener therefore stays registered until a
                // real position arrives, except for the first tab, whose true left is 0.
                if (index == 0 || x > 0) {
                    // Posted so the scroll runs after the current layout pass has finished.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(x, 0);
                        }
                    });

                    //リスナーの登録解除
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        //noinspection deprecation
                        selectedTab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        selectedTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        };

        if (selectedTab != null) {
            selectedTab.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }
    private void doClickEmojiHistory() {
        switchHistoryGridVisible(true);
    }

    /**
     * The history grid and the emoji pager are mutually exclusive. "TAB_HISTORY" is saved only
     * when showing the history; when hiding it, callers save the real category.
     */
    private void switchHistoryGridVisible(boolean sw) {
        if (sw) {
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
}
