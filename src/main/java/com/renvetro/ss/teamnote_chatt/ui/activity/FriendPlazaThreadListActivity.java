/*
 * Shows a list of friend plaza board threads in one of four modes, chosen by the mode extra in the
 * launching intent: new threads, one category, favorites, or search results. doCreate binds the
 * views and the header, registers for list-update broadcasts, then calls initByIntent to set up
 * the title, buttons and adapter for the mode, then loads the list. executeThreadList posts
 * mode-specific parameters to the board list API and fills mFullThreadList from the JSON reply. In
 * new mode the adapter shows that full list; in the other modes it shows mPartialThreadList, a
 * prefix of the full list that grows in pages of 50 as the user scrolls. Row avatars are loaded
 * from the web or, for deleted users, cropped and drawn as circles here.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaCategory;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryCountry;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryPref;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryRegion;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaThread;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaThreadInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.DateUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.TeritoryUtil;
import com.loopj.android.image.RoundResourceTask;
import com.loopj.android.image.RoundWebImageTask;
import com.loopj.android.image.RoundWebImageView;
import com.loopj.android.image.WebImage;

import java.util.ArrayList;
import java.util.List;

public class FriendPlazaThreadListActivity extends BaseBoundActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Evaluates to the simple name of this activity, taken from the anonymous class's enclosing
     * class.
     */
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
    /**
     * Page size for the paged modes: the partial list grows by this many rows at a time.
     */
    private static final int PARTIAL_DISP_COUNT = 50;
    /**
     * How many rows before the end of a page the next page is loaded.
     */
    private static final int PARTIAL_NEXT_DISP_INDEX = 5;

    /**
     * Values of the mode extra; mMode is compared against them everywhere, so an unknown mode sets
     * up no adapter and sends no list parameters.
     */
    public static final String MODE_NEW = "MODE_NEW";
    public static final String MODE_CATEGORY = "MODE_CATEGORY";
    public static final String MODE_FAVORITE = "MODE_FAVORITE";
    public static final String MODE_SEARCH = "MODE_SEARCH";

    private HeaderManager mHeaderManager;
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
    private ArrayAdapter<FriendPlazaThread> mAdapter;
    /**
     * Every thread from the last successful reply; onItemClick indexes into it, which works in
     * every mode because the partial list is always a prefix of it.
     */
    private List<FriendPlazaThread> mFullThreadList = new ArrayList<FriendPlazaThread>();
    /**
     * Rows shown in category, search and favorite modes; rebuilt from mFullThreadList by
     * toPartialList and the scroll listener.
     */
    private List<FriendPlazaThread> mPartialThreadList = new ArrayList<FriendPlazaThread>();
    private FriendPlazaCategory mFriendPlazaCategory;
    private String mMode;
    /**
     * Visible row position that triggers the next page; 0 means paging has not been set up yet,
     * and the scroll listener then does nothing.
     */
    private int mNextPartialIndex;
    /**
     * Request parameters built by the search screen, sent to the list API unchanged in search
     * mode.
     */
    private Bundle mFriendPlazaThreadSearchBundle;

    private ViewGroup myHeadLayout;
    private Button myHeadNew;
    private Button myHeadCategory;
    private Button myHeadFavorite;
    private Button myHeadSearch;
    private ViewGroup myListHeaderLayout;
    private TextView myListHeader;
    private ListView myListView;
    private View myProgressBar;
    private TextView myNoThreadMessage;
    private ViewGroup myHeadHelp;
    private TextView myHeadHelpText;

    @Override
    protected void doCreate() {
        // Large font mode uses a separate layout; both must contain every view id looked up below.
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_friend_plaza_thread_list_simple);
        } else {
            setContentView(R.layout.activity_friend_plaza_thread_list);
        }

        {
            // The right button starts as a plain create button with no category; initByIntent
            // replaces its listener in category mode and hides it in favorite mode.
            mHeaderManager = new HeaderManager(this, null, "", mHeaderOnClickListener);
            Button btn = mHeaderManager.getBtnLeft();
            btn.setVisibility(View.VISIBLE);
            btn.setText(R.string.com_back);

            btn = mHeaderManager.getBtnRight();
            btn.setVisibility(View.VISIBLE);
            btn.setText(R.string.com_create);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), FriendPlazaThreadCreateActivity.class);
                    startActivity(intent);
                }
            });
        }

        myListView = getViewById(R.id.myListView);
        myListView.setOnItemClickListener(this);
        myNoThreadMessage = getViewById(R.id.myNoThreadMessage);
        {
            myProgressBar = getViewById(R.id.myProgressBar);
            myHeadLayout = getViewById(R.id.myHeadLayout);
            myHeadNew = getViewById(R.id.myHeadNew);
            myHeadCategory = getViewById(R.id.myHeadCategory);
            myHeadFavorite = getViewById(R.id.myHeadFavorite);
            myHeadSearch = getViewById(R.id.myHeadSearch);

            myListHeaderLayout = getViewById(R.id.myListHeaderLayout);
            myListHeader = getViewById(R.id.myListHeader);

            myHeadHelp = getViewById(R.id.myHeadHelp);
            myHeadHelpText = getViewById(R.id.myHeadHelpText);
        }

        // スレッド一覧更新のブロードキャストを受信
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.ACTION_FRIENDPLAZA_THREAD_LIST_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mThreadListUpdatedReceiver, intentFilter);

        // Must run after the header and all views are bound, because it sets their text and
        // visibility, and before doRefresh, which reads mMode and the adapter it chooses.
        initByIntent(getIntent());

        doRefresh();
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void onDestroy() {
        // Logs the current method name, read from a fresh stack trace.
        Log.d("lifecycle-activity", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onDestroy();
        // ブロードキャストの受信を停止する
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mThreadListUpdatedReceiver);
    }

    @Override
    protected void doFinalize() {
    }

    /**
     * Sets up the screen for the mode in the intent: title, help banner, right button and which
     * list backs the adapter.
     */
    private void initByIntent(final Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        mMode = intent.getStringExtra(App.EXTRA_MODE);
        if (MODE_CATEGORY.equals(mMode)) {
            // Category mode requires this extra; its name becomes the title and its id is sent
            // with each list request.
            mFriendPlazaCategory = intent.getParcelableExtra(Intents.INTENT_KEY_FRIEND_PLAZA_CATEGORY);
            mHeaderManager.getTitle().setText(mFriendPlazaCategory.category_name);
            myHeadHelp.setVisibility(View.GONE);

            Button btn = mHeaderManager.getBtnRight();
            btn.setVisibility(View.VISIBLE);
            btn.setText(R.string.com_create);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A friend plaza id of 0 means the user cannot post, so a toast is shown
                    // instead of opening the create screen.
                    if(mApp.getFriendPlazaMyId()==0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_err_not_friendplaza_available), Toast.LENGTH_SHORT).show();
                    } else{
                        Intent intent = new Intent(getApplicationContext(), FriendPlazaThreadCreateActivity.class);
                        intent.putExtra(Intents.INTENT_KEY_FRIEND_PLAZA_CATEGORY, mFriendPlazaCategory);
                        startActivity(intent);
                    }
                }
            });
            // Backed by the partial list, so only the first page is visible until scrolling adds
            // more.
            mAdapter = new ThreadListAdapter(getApplicationContext(), R.layout.listitem_friend_plaza_thread, mPartialThreadList);
        } else if (MODE_NEW.equals(mMode)) {
            mHeaderManager.getTitle().setText(R.string.title_friendplaza_board);
            myHeadLayout.setVisibility(View.VISIBLE);
            myListHeaderLayout.setVisibility(View.VISIBLE);
            myListHeader.setVisibility(View.VISIBLE);
            myHeadHelp.setVisibility(View.VISIBLE);
            myListHeader.setText(R.string.com_new_thread);
            myHeadHelpText.setText(R.string.msg_friend_plaza_new_thread_help);
            myHeadNew.setOnClickListener(this);
            myHeadCategory.setOnClickListener(this);
            myHeadFavorite.setOnClickListener(this);
            myHeadSearch.setOnClickListener(this);
            // Backed by the full list directly, so new mode never pages.
            mAdapter = new ThreadListAdapter(getApplicationContext(), R.layout.listitem_friend_plaza_thread, mFullThreadList);
        } else if (MODE_SEARCH.equals(mMode)) {
            mFriendPlazaThreadSearchBundle = intent.getBundleExtra(Intents.INTENT_KEY_FRIEND_PLAZA_THREAD_SEARCH);
            mHeaderManager.getTitle().setText(R.string.title_friendplaza_search_result);
            myHeadHelp.setVisibility(View.GONE);
            mAdapter = new ThreadListAdapter(getApplicationContext(), R.layout.listitem_friend_plaza_thread, mPartialThreadList);
        } else if (MODE_FAVORITE.equals(mMode)) {
            mHeaderManager.getTitle().setText(R.string.com_favorite);

            Button btn = mHeaderManager.getBtnRight();
            // INVISIBLE rather than GONE keeps the button's space in the header.
            btn.setVisibility(View.INVISIBLE);
            myHeadHelp.setVisibility(View.GONE);
            mAdapter = new ThreadListAdapter(getApplicationContext(), R.layout.listitem_friend_plaza_thread, mPartialThreadList);
        }
        myListView.setAdapter(mAdapter);

        // Paging is attached only to the modes whose adapter reads the partial list.
        if (!MODE_NEW.equals(mMode)) {
            myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                boolean isRefreshing;
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Advances only when paging is set up, the last visible row has reached the
                    // trigger index, and more rows exist past the current page. Example with 120
                    // threads: the trigger is 45. Scrolling to row 45 shows 95 rows and moves the
                    // trigger to 95. Reaching row 95 shows all 120 rows and sets the trigger to
                    // 145. After that, 120 > 120 fails and paging stops.
                    if (!isRefreshing && mNextPartialIndex != 0 && mNextPartialIndex <= (firstVisibleItem + visibleItemCount) && mFullThreadList.size() > mPartialThreadList.size()) {
                        isRefreshing = true;
                        {
                            int endIndex = mNextPartialIndex + PARTIAL_DISP_COUNT;
                            if (mFullThreadList.size() < endIndex) {
                                endIndex = mFullThreadList.size();
                            }
                            // Rebuilding from index 0 keeps the partial list a prefix of the full
                            // list, so list positions still match mFullThreadList in onItemClick.
                            mPartialThreadList.clear();
                            mPartialThreadList.addAll(mFullThreadList.subList(0, endIndex));
                            mAdapter.notifyDataSetChanged();
                            // Moves the trigger by a full page from its old value, not from the
                            // new end index.
                            mNextPartialIndex += PARTIAL_DISP_COUNT;
                        }
                        isRefreshing = false;
                    }
                }
            });
        }
    }

    /**
     * Single entry point for reloading, used at creation, by the new tab and by the update
     * broadcast.
     */
    private void doRefresh() {
        executeThreadList();
    }

    /**
     * Handles the tab row, whose listeners are set only in new mode; the new tab reloads in place
     * while the other tabs open separate screens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myHeadNew:
                // Stays in new mode; only the header text is reset before the reload.
                mMode = MODE_NEW;
                myListHeader.setText(R.string.com_new_thread);
                myHeadHelpText.setText(R.string.msg_friend_plaza_new_thread_help);
                doRefresh();
                break;
            case R.id.myHeadCategory:
                // Opens the category list with a mode string telling it the choice is for browsing
                // threads.
                Intent intentCategory = new Intent(getApplicationContext(), FriendPlazaCategoryActivity.class);
                intentCategory.putExtra(App.EXTRA_MODE, "MODE_SEARCH_THREAD");
                startActivity(intentCategory);
                break;
            case R.id.myHeadFavorite:
                // Favorites open as a new instance of this activity rather than switching this
                // one.
                Intent intentFavorite = new Intent(getApplicationContext(), FriendPlazaThreadListActivity.class);
                intentFavorite.putExtra(App.EXTRA_MODE, FriendPlazaThreadListActivity.MODE_FAVORITE);
                startActivity(intentFavorite);
                break;
            case R.id.myHeadSearch:
                Intent intentSearch = new Intent(getApplicationContext(), FriendPlazaThreadSearchActivity.class);
                startActivity(intentSearch);
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the list whenever another screen broadcasts that the thread list changed; registered
     * in doCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mThreadListUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doRefresh();
        }
    };

    /**
     * Requests the thread list for the current mode and, on reply, refreshes both lists and the
     * adapter on the callback.
     */
    private void executeThreadList() {
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
            // With nothing loaded yet the screen has nothing to show, so it closes; an already
            // filled list stays on screen.
            if (mFullThreadList.size() == 0) finish();
            return;
        }

        myProgressBar.setVisibility(View.VISIBLE);

        // Each mode sends one flag or id: new and favorite send 1 under their own keys, category
        // sends the category id.
        Bundle param = new Bundle();
        if (MODE_NEW.equals(mMode)) {
            param.putLong("new", 1);
        } else if (MODE_CATEGORY.equals(mMode)) {
            param.putLong("category_id", mFriendPlazaCategory.category_id);
        } else if (MODE_FAVORITE.equals(mMode)) {
            param.putLong("favorite", 1);
        } else if (MODE_SEARCH.equals(mMode)) {
            // Replaces the empty bundle with the one from the search screen.
            param = mFriendPlazaThreadSearchBundle;
        }
        // POST request run in parallel; the callback receives the response body as a string, or an
        // empty one on failure.
        ApiRequester.executeParallel(mApp, "https://api.example/service/v1/friend_circle_board/list", BaseApiTaskWithToken.METHOD.POST, param, new ApiRequester.ApiVFinishCallback() {
            @Override
            public void callback(String json) {
                // Hidden first so every branch below, including early returns, clears the spinner.
                myProgressBar.setVisibility(View.GONE);
                // An empty reply keeps any list already shown and only shows the empty message
                // when nothing was ever loaded.
                if (TextUtils.isEmpty(json)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    if (mFullThreadList.size() == 0) {
                        myNoThreadMessage.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                // Parsed with Gson into the thread info model; http_status carries the API's
                // status code.
                FriendPlazaThreadInfo threadInfo = new Gson().fromJson(json, FriendPlazaThreadInfo.class);
                if (threadInfo.http_status == 200) {
                    // The full list is cleared first, so an empty boards list leaves both lists
                    // empty and shows the empty message.
                    synchronized (mFullThreadList) {
                        mFullThreadList.clear();
                        if (threadInfo == null || threadInfo.boards == null || threadInfo.boards.size() == 0) {
                            myNoThreadMessage.setVisibility(View.VISIBLE);
                            mPartialThreadList.clear();
                        } else {
                            myNoThreadMessage.setVisibility(View.GONE);
                            mFullThreadList.addAll(threadInfo.boards);
                            // Paged modes copy the first page into the partial list; new mode
                            // needs no copy because its adapter reads the full list.
                            if (MODE_SEARCH.equals(mMode) || MODE_CATEGORY.equals(mMode) || MODE_FAVORITE.equals(mMode)) {
                                toPartialList();
                            }
                        }
                        // One notify covers both cases because each adapter is bound to one of the
                        // two lists; the view then scrolls back to the first row.
                        mAdapter.notifyDataSetChanged();
                        myListView.setSelection(0);
                    }
                } else {
                    // Any status other than 200 is reported like a network failure; the screen
                    // closes only if nothing was loaded yet.
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    if (mFullThreadList.size() == 0) {
                        // 初期表示できない場合は呼び出し元へ戻る
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Copies up to the first 50 threads into the partial list and sets the trigger index 5 rows
     * before the end of the last full page. Example: 30 threads gives 1 page and a trigger of 45,
     * and 30 > 30 is false, so paging never starts. 120 threads gives 50 shown and a trigger
     * of 45.
     */
    private void toPartialList() {
        mPartialThreadList.clear();
        if (mFullThreadList.size() <= PARTIAL_DISP_COUNT) {
            mPartialThreadList.addAll(mFullThreadList.subList(0, mFullThreadList.size()));
        } else {
            mPartialThreadList.addAll(mFullThreadList.subList(0, PARTIAL_DISP_COUNT));
        }

        // Rounds the page count up; here the partial list always holds 1 to 50 rows, since this
        // runs only for a non-empty reply, so count is always 1 and the trigger always 45.
        int count = (mPartialThreadList.size() / PARTIAL_DISP_COUNT);
        if (mPartialThreadList.size() % PARTIAL_DISP_COUNT != 0) {
            count += 1;
        }
        mNextPartialIndex = (count * PARTIAL_DISP_COUNT) - PARTIAL_NEXT_DISP_INDEX;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads from the full list even in paged modes; this works because visible rows are always
        // its first entries.
        FriendPlazaThread item = mFullThreadList.get(position);
        Intent intent = new Intent(getApplicationContext(), FriendPlazaThreadActivity.class);
        intent.putExtra(Intents.INTENT_KEY_FRIEND_PLAZA_THREAD, item);
        startActivity(intent);
        overridePendingTransition(R.anim.move_in_left,R.anim.move_out_left);
    }

    /**
     * Builds one thread row: title, category, territory path, created and updated times, comment
     * count, author name and round avatar.
     */
    private class ThreadListAdapter extends ArrayAdapter<FriendPlazaThread> {
        private LayoutInflater inflater;
        private int mResId;

        public ThreadListAdapter(final Context context, final int resId, final List<FriendPlazaThread> threads) {
            super(context, resId, threads);
            inflater = LayoutInflater.from(context);
            mResId = resId;
        }

        @Override
        public View getView(int position, View convertView_, ViewGroup parent) {
            final View convertView;
            ViewHolder holder;

            // Reads from whichever list was passed to the constructor, so it follows the adapter's
            // mode.
            final FriendPlazaThread item = getItem(position);
            final FriendPlazaUser user = item.user;

            // Rows are recycled, so every view in the holder is set on every call to clear values
            // left from an earlier thread.
            if (convertView_ == null) {
                convertView = inflater.inflate(mResId, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                convertView = convertView_;
                holder = (ViewHolder) convertView.getTag();
            }

            holder.myThreadTitle.setText(item.title);
            // The category appears in brackets, for example "[Sports]", and is hidden when missing
            // or empty.
            if(item.category != null && (!TextUtils.isEmpty(item.category.category_name))) {
                holder.myCategory.setText("[" + item.category.category_name + "]");
                holder.myCategory.setVisibility(View.VISIBLE);
            } else {
                holder.myCategory.setVisibility(View.GONE);
            }
            {
                // Builds a bracketed path from country to prefecture to area; each level is added
                // only if the one above it is present.
                StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(item.country)) {
                    FriendPlazaTeritoryCountry country = TeritoryUtil.getCountry(getResources(), item.country);
                    sb.append("[").append(country.name);
                    if (!TextUtils.isEmpty(item.prefectures)) {
                        // Prefecture and area are stored as strings and parsed with
                        // Integer.valueOf, so they must hold decimal numbers.
                        FriendPlazaTeritoryPref pref = TeritoryUtil.getPref(getResources(), Integer.valueOf(item.prefectures));
                        sb.append(" > ").append(pref.name);
                        if (!TextUtils.isEmpty(item.area)) {
                            // The region is looked up by prefecture and area together, so with
                            // country, prefecture and area set the text reads "[country > pref >
                            // region]".
                            FriendPlazaTeritoryRegion region = TeritoryUtil.getRegion(getResources(), Integer.valueOf(item.prefectures), Integer.valueOf(item.area));
                            sb.append(" > ").append(region.name).append("]");
                        } else {
                            sb.append("]");
                        }
                    } else {
                        sb.append("]");
                    }
                    holder.myTerritory.setText(sb.toString());
                    holder.myTerritory.setVisibility(View.VISIBLE);
                } else {
                    holder.myTerritory.setVisibility(View.GONE);
                }
            }
            holder.myThreadListFooter.setVisibility(View.VISIBLE);
            // Both timestamps are converted by DateUtil from the dash-separated input pattern to
            // the slash-separated display pattern.
            String dateFormatIn  = "yyyy-MM-dd HH:mm:ss";
            String dateFormatOut = "yyyy/MM/dd HH:mm:ss";
            holder.myCreateTime.setText(DateUtil.getLocalStringFromUtcString(item.created_at, dateFormatIn, dateFormatOut));
            dateFormatIn  = "yyyy-MM-dd HH:mm:ss";
            dateFormatOut = "yyyy/MM/dd HH:mm:ss";
            holder.myUpdateTime.setText(DateUtil.getLocalStringFromUtcString(item.updated_at, dateFormatIn, dateFormatOut));
            holder.myResCount.setText(String.valueOf(item.comment_count));
            // The delete label is never shown in this list.
            holder.myDelete.setVisibility(View.GONE);

            // A null user means the author was deleted: gray deleted label and a placeholder
            // avatar, with no click, spinner or gender icons.
            if (user == null) {
                holder.myName.setText(R.string.com_deleted);
                holder.myName.setTextColor(getResources().getColor(android.R.color.darker_gray));
                // The rounded placeholder is cached under its drawable id as a string, so it is
                // built once and then reused from the cache.
                Bitmap noImage = WebImage.getWebImageCache(getApp()).get(String.valueOf(R.drawable.ic_contact_picture));
                if(noImage != null) {
                    final Bitmap rounded = toRoundedBitmap(noImage);
                    holder.myFriendPlazaAvatar.setImageBitmap(rounded);
                } else {
                    final ViewHolder innerHolder = holder;
                    // On a cache miss the placeholder is loaded off the UI thread, rounded, set on
                    // this row's holder and stored for later rows.
                    new RoundResourceTask(getApp(), R.drawable.ic_contact_picture){
                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            final Bitmap rounded = toRoundedBitmap(bitmap);
                            innerHolder.myFriendPlazaAvatar.setImageBitmap(rounded);
                            WebImage.getWebImageCache(getApp()).put(String.valueOf(R.drawable.ic_contact_picture), rounded);
                        }
                    }.execute();
                }
                // Cleared because a recycled row may still hold a listener from a row with a
                // public user.
                holder.myFriendPlazaAvatar.setOnClickListener(null);
                holder.myAvatarProgressBar.setVisibility(View.GONE);
                holder.myMale.setVisibility(View.GONE);
                holder.myFemale.setVisibility(View.GONE);
                return convertView;
            }

            // A present user overrides the gray text a recycled deleted-user row may have left.
            String userName = user.nickname;
            holder.myName.setText(userName);
            holder.myName.setTextColor(getResources().getColor(android.R.color.black));
            {
                final ViewHolder innerHolder = holder;

                // The spinner shows until RoundWebImageView reports completion, with or without an
                // error.
                holder.myAvatarProgressBar.setVisibility(View.VISIBLE);
                String photoPath = "https://api.example/" + user.photo;
                // The photo path is appended to the API host; the theme default and the contact
                // drawable act as fallback images.
                holder.myFriendPlazaAvatar.setImage(
                        photoPath,
                        ThemeUtil.getUserDefault(mApp.getThemeId(), user.username),
                        R.drawable.ic_contact_picture,
                        null,
                        new RoundWebImageTask.OnCompleteListener() {
                            @Override
                            public void onComplete(boolean error, Bitmap bitmap) {
                                innerHolder.myAvatarProgressBar.setVisibility(View.GONE);
                            }
                        });
                // Exactly one gender icon shows: male when sex equals "1", female for any other
                // value, including null.
                holder.myMale.setVisibility("1".equals(user.sex) ? View.VISIBLE : View.GONE);
                holder.myFemale.setVisibility("1".equals(user.sex) ? View.GONE : View.VISIBLE);
                // Only public profiles open the user popup, and tapping one's own avatar does
                // nothing.
                if("1".equals(user.is_public)) {
                    holder.myFriendPlazaAvatar.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if(!mApp.getUsername().equals(user.username)) {
                                Intent intent = new Intent(getApplicationContext(), FriendPlazaPopupUserActivity.class);
                                intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, user);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    // Clears any listener left from a recycled row whose user was public.
                    holder.myFriendPlazaAvatar.setOnClickListener(null);
                }
            }

            return convertView;
        }

        /**
         * Holds one row's child views so each recycled row looks them up only once, when it is
         * inflated.
         */
        class ViewHolder {
            private TextView myThreadTitle;
            private TextView myCategory;
            private TextView myTerritory;
            private ViewGroup myThreadListFooter;
            private TextView myCreateTime;
            private TextView myUpdateTime;
            private TextView myResCount;
            private TextView myDelete;

            private TextView myName;
            private RoundWebImageView myFriendPlazaAvatar;
            private ProgressBar myAvatarProgressBar;
            private ViewGroup myUserInfoLayout;
            private ImageView myMale;
            private ImageView myFemale;

            ViewHolder(View v) {
                myThreadTitle = BaseFragmentActivity.getViewById(v, R.id.myThreadTitle);
                myCategory = BaseFragmentActivity.getViewById(v, R.id.myCategory);
                myTerritory = BaseFragmentActivity.getViewById(v, R.id.myTerritory);
                myThreadListFooter = BaseFragmentActivity.getViewById(v, R.id.myThreadListFooter);
                myCreateTime = BaseFragmentActivity.getViewById(v, R.id.myCreateTime);
                myUpdateTime = BaseFragmentActivity.getViewById(v, R.id.myUpdateTime);
                myResCount = BaseFragmentActivity.getViewById(v, R.id.myResCount);
                myDelete = BaseFragmentActivity.getViewById(v, R.id.myDelete);
                myName = BaseFragmentActivity.getViewById(v, R.id.edtFirstNameJP);
                myFriendPlazaAvatar = BaseFragmentActivity.getViewById(v, R.id.myFriendPlazaAvatar);
                myAvatarProgressBar = BaseFragmentActivity.getViewById(v, R.id.myAvatarProgressBar);
                myUserInfoLayout = BaseFragmentActivity.getViewById(v, R.id.myUserInfoLayout);
                myMale = BaseFragmentActivity.getViewById(v, R.id.myMale);
                myFemale = BaseFragmentActivity.getViewById(v, R.id.myFemale);
            }
        }
    }

    /**
     * Returns a circular copy of the bitmap: the centered square is cropped out, then drawn only
     * inside a circle on a transparent ARGB_8888 bitmap.
     */
    public Bitmap toRoundedBitmap(Bitmap b){
        Bitmap src = getCroppedBitmap(b);
        Bitmap dest = Bitmap.createBitmap(
                src.getWidth(),
                src.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(dest);
        Paint p = new Paint();
        Rect r = new Rect(0, 0, src.getWidth(), src.getHeight());
        p.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so pixels outside the circle stay
        // transparent.
        c.drawARGB(0, 0, 0, 0);
        p.setColor(Color.BLUE);
        // The circle fills the square, for example center (30,30) and radius 30 for a 60 by 60
        // crop; only its opaque alpha matters, not the blue color.
        c.drawCircle(
                src.getWidth() / 2,
                src.getHeight() / 2,
                src.getWidth() / 2,
                p);
        // SRC_IN keeps source pixels only where the circle was drawn, which cuts the image to the
        // circle.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(src, r, r, p);

        return dest;
    }

    /**
     * Cuts the largest centered square out of the bitmap, with side equal to the shorter edge.
     */
    private Bitmap getCroppedBitmap(Bitmap b){
        int BM_width = b.getWidth();
        int BM_height = b.getHeight();
        Bitmap newb = null;
        // For 100 by 60 the square is 60 by 60, starting at x = 50 - 30 = 20; for 60 by 100 it
        // starts at y = 20; an already square image takes the else branch with offset 0.
        if(BM_width > BM_height){
            newb = Bitmap.createBitmap(b, (BM_width/2 - BM_height/2), 0, BM_height, BM_height);
        }
        else {
            newb = Bitmap.createBitmap(b, 0, (BM_height/2-BM_width/2), BM_width, BM_width);
        }
        return newb;
    }
}
