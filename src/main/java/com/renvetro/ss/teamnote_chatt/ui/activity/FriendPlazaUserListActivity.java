/*
 * Shows a list of friend-plaza users in one of four modes, chosen by the mode extra of the
 * launching intent: a locally stored contact box, a category listing, a search result, or newly
 * listed users. doCreate binds the views and passes the intent to initByIntent, which sets the
 * title, adapter and row listeners for that mode. doStartup then calls doRefresh, which loads from
 * the server and, in box mode, from SQLite first. Category and search results are kept in full in
 * mUserList but shown through mPartialUserList, in pages that a scroll listener grows. Box results
 * are merged into stored rows, saved and read back. Block, unblock and delete call the server and
 * then refresh, and local message broadcasts refresh only the box mode.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaMessage;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaUser;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.entity.OutputPlain;
import com.renvetro.ss.teamnote_chatt.inputfilter.UserNameInputFilter;
import com.renvetro.ss.teamnote_chatt.manager.FeelingManager;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaCategory;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUserInfo;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;
import com.loopj.android.image.RoundWebImageTask;
import com.loopj.android.image.RoundWebImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen controller for every mode. It implements View.OnClickListener for the search button and,
 * in new mode, the three head buttons. All list state lives in the fields below and is read and
 * changed by both the row listeners and the API callbacks.
 */
public class FriendPlazaUserListActivity extends BaseBoundActivity implements View.OnClickListener {
    private static final String TAG = FriendPlazaUserListActivity.class.getSimpleName();

    /**
     * Page size for the category and search modes. Both the first page built by toPartialList and
     * each page added by the scroll listener are anchored on this count.
     */
    private static final int PARTIAL_DISP_COUNT = 50;
    /**
     * How many rows before the end of the current page the next page is shown. With a first page
     * of 50 rows, the trigger index is 50 - 5 = 45.
     */
    private static final int PARTIAL_NEXT_DISP_INDEX = 5;

    /**
     * Mode values compared with the App.EXTRA_MODE extra. initByIntent, doStartup, doRefresh and
     * clearAnimation all branch on these same four strings.
     */
    public static final String MODE_MYBOX = "MODE_MYBOX";
    public static final String MODE_CATEGORY = "MODE_CATEGORY";
    public static final String MODE_SEARCH = "MODE_SEARCH";
    public static final String MODE_NEW = "MODE_NEW";

    /**
     * Rows read from the database in box mode. It is the backing list of UserListMyBoxAdapter, so
     * it is cleared and refilled in place rather than replaced. Readers lock on the list itself.
     */
    private List<DbFriendplazaUser> mDbUserList = new ArrayList<DbFriendplazaUser>(); // MODE_MYBOX

    /**
     * Full server result in the category, search and new modes. It backs the adapter directly in
     * new mode, and item clicks in every non-box mode read it by row position.
     */
    private List<FriendPlazaUser> mUserList = new ArrayList<FriendPlazaUser>();
    /**
     * Shown prefix of mUserList in the category and search modes. Because it always starts at
     * index 0, a visible row position is also a valid index into mUserList.
     */
    private List<FriendPlazaUser> mPartialUserList = new ArrayList<FriendPlazaUser>();
    /**
     * Last-visible-row position at which the scroll listener shows the next page. It is set by
     * toPartialList and moves forward by PARTIAL_DISP_COUNT after each page.
     */
    private int mNextPartialIndex;

    private FeelingManager mFeelingManager;

    /**
     * Holds either adapter type depending on the mode. clearAnimation casts it back to
     * UserListMyBoxAdapter only in box mode.
     */
    private ArrayAdapter mAdapter;
    private HeaderManager mHeaderManager;
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

    /**
     * Loading overlay. It is made visible before each load and hidden again in each API callback
     * or early network-failure exit.
     */
    private FrameLayout myProgressBar;
    private TextView myNoFriendMessage; // MODE_MYBOX
    private TextView myNoExistFriendMessage; // MODE_NEW/CATEGORY/SEARCH
    private ListView myListView;
    private ViewGroup myHeadLayout; // MODE_NEW
    private Button myHeadNew; // MODE_NEW
    private Button myHeadCategory; // MODE_NEW
    private Button myHeadSearch; // MODE_NEW
    private ViewGroup myListHeaderLayout; // MODE_NEW
    private TextView myListHeader; // MODE_NEW
    private ViewGroup myHeadHelp; // MODE_NEW
    private LinearLayout mySearchLayout;
    private EditTextMessage mySearchText;
    private ThemeButton mySearch;

    /**
     * Read once from the intent. It decides the adapter, listeners and visible widgets, and which
     * loader doRefresh calls.
     */
    private String mMode;
    /**
     * Set only in category mode. When it is non-null, executeLoadUser sends its category_id
     * instead of the search bundle.
     */
    private FriendPlazaCategory mFriendPlazaCategory;
    /**
     * Search conditions received in search mode. executeLoadUser sends this same Bundle object as
     * the request body.
     */
    private Bundle mFriendPlazaUserSearchBundle;

    /**
     * Once true, doStartup stops reloading. Only the category, search and new modes set it, so box
     * mode reloads on every startup.
     */
    private boolean isOnceRefresh;

    /**
     * Registered in doInitialize and removed in doFinalize. The same instance must be used for
     * both calls.
     */
    private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver();

    /**
     * Builds the views: it picks the simple layout in large-font mode, prepares the header, list
     * and search box, and only then calls initByIntent. The order matters, because initByIntent
     * changes the visibility of these views and attaches the adapter to myListView.
     */
    @Override
    protected void doCreate() {
        // View
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_friend_plaza_user_list_simple);
        } else {
            setContentView(R.layout.activity_friend_plaza_user_list);
        }

        // Shared by both adapters to turn feeling values into styled text.
        mFeelingManager = new FeelingManager(getApplicationContext());

        // ヘッダ初期化
        mHeaderManager = new HeaderManager(this, null, "", mHeaderOnClickListener);
        // The left header button acts as the back button for every mode.
        Button left = (Button) mHeaderManager.getBtnLeft();
        left.setVisibility(View.VISIBLE);
        left.setText(R.string.com_back);

        // メンバ変数初期化
        myListView = (ListView) getViewById(R.id.myListView);
        // No choice mode, and rows cannot take focus, so a tap goes to the list's item-click
        // listener rather than to a child view.
        myListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        myListView.setItemsCanFocus(false);

        myHeadLayout = (ViewGroup) getViewById(R.id.myHeadLayout);
        myHeadNew = (Button) getViewById(R.id.myHeadNew);
        myHeadCategory = (Button) getViewById(R.id.myHeadCategory);
        myHeadSearch = (Button) getViewById(R.id.myHeadSearch);
        myListHeaderLayout = (ViewGroup) getViewById(R.id.myListHeaderLayout);
        myListHeader = (TextView) getViewById(R.id.myListHeader);

        myHeadHelp = (ViewGroup) getViewById(R.id.myHeadHelp);

        mySearchLayout = (LinearLayout) getViewById(R.id.mySearchLayout);

        mySearchText = (EditTextMessage) getViewById(R.id.mySearchText);
        // Search keyword filters: the user-name filter plus a 20-character limit. setFilters
        // replaces any filters the view already had, so both must be listed here.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new UserNameInputFilter();
        filters[1] = new InputFilter.LengthFilter(20);
        mySearchText.setFilters(filters);

        mySearch = (ThemeButton) getViewById(R.id.mySearch);
        // Routed to onClick under the mySearch case, which runs a keyword search.
        mySearch.setOnClickListener(this);

        myProgressBar = (FrameLayout) getViewById(R.id.myProgressBar);
        myNoFriendMessage = (TextView) getViewById(R.id.myNoFriendMessage);
        myNoExistFriendMessage = (TextView) getViewById(R.id.myNoExistFriendMessage);

        // Must run after every view above has been found.
        initByIntent(getIntent());
    }

    /**
     * Listens on the application-wide LocalBroadcastManager for both the message-received and
     * message-updated actions. It is paired with doFinalize, which unregisters the same receiver.
     */
    @Override
    protected void doInitialize() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_MESSAGE_RECEIVED);
        filter.addAction(App.ACTION_MESSAGE_UPDATED);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(
                this.mMessageReceivedReceiver, filter);
    }

    @Override
    protected void doFinalize() {
        // Uses the same application context and receiver instance as the registration, so the
        // removal matches it.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(
                this.mMessageReceivedReceiver);
    }

    /**
     * After the base teardown, clearAnimation releases the emoji spans cached by the box adapter;
     * it does nothing in the other modes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearAnimation();
    }

    /**
     * The first startup always refreshes. The category, search and new modes then set
     * isOnceRefresh, so returning to the screen keeps their loaded list and scroll position. Box
     * mode never sets it and reloads each time.
     */
    @Override
    protected void doStartup() {
        if (!this.isOnceRefresh) {
            doRefresh();

            // 1回のみ自動更新とするMODE
            if (MODE_CATEGORY.equals(this.mMode)
                    || MODE_SEARCH.equals(this.mMode)
                    || MODE_NEW.equals(this.mMode)) {
                this.isOnceRefresh = true;
            }
        }
    }

    /**
     * Configures the screen for mMode. Each branch sets the title, the search bar visibility, the
     * row click listener and the adapter. The paging scroll listener is added only for category
     * and search, whose adapters show mPartialUserList.
     */
    private void initByIntent(Intent intent) {
        // Logs the current method name, taken from a fresh stack trace.
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        // モード
        this.mMode = intent.getStringExtra(App.EXTRA_MODE);

        // The row layout follows the same large-font switch as the screen layout.
        int layoutId;
        if (mApp.getLargeFontMode()) {
            layoutId = R.layout.listitem_friend_plaza_user_simple;
        } else {
            layoutId = R.layout.listitem_friend_plaza_user;
        }

        if (MODE_MYBOX.equals(this.mMode)) {
            // マイBOX
            mHeaderManager.getTitle().setText(getString(R.string.title_friendplaza_mybox));

            mySearchLayout.setVisibility(View.GONE);

            // アダプター
            mAdapter = new UserListMyBoxAdapter(getApplicationContext(), layoutId, mDbUserList);

            // リスナー
            myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Locks the list so that a refill in loadDatabase cannot change it while the
                    // row is read.
                    synchronized (mDbUserList) {
                        DbFriendplazaUser item = mDbUserList.get(position);

                        // Copies the stored row into a FriendPlazaUser for ChatActivity.
                        // is_deleted is stored as an int and becomes true only for 1. The two
                        // casts need the getters to return ArrayList instances.
                        FriendPlazaUser user = new FriendPlazaUser();
                        user.id = item.userId;
                        user.username = item.username;
                        user.nickname = item.nickname;
                        user.photo = item.photo;
                        user.sex = item.sex;
                        user.message = item.message;
                        user.age = item.age;
                        user.country = item.country;
                        user.prefectures = item.prefectures;
                        user.area = item.area;
                        user.is_deleted = (item.is_deleted == 1);
                        user.is_block = item.is_block;
                        user.feeling = (ArrayList<Integer>) item.getFeelingList();
                        user.categories = (ArrayList<String>) item.getCategoryNameList();

                        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                        intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, user);
                        startActivity(intent);
                    }
                }
            });

            // Long press opens a menu of actions for the pressed contact.
            myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    synchronized (mDbUserList) {
                        final DbFriendplazaUser user = mDbUserList.get(position);
                        // listAct runs parallel to the labels and maps the dialog index to an
                        // action code. For a deleted user, the labels are [Delete, Cancel] and the
                        // codes are [1, 9], so which=0 deletes. For any other user, the codes are
                        // [0, 1, 9].
                        final List<Integer> listAct = new ArrayList<Integer>();
                        List<String> list = new ArrayList<String>();
                        if (user.is_deleted != 1) {
                            listAct.add(0);
                            String block = getString(R.string.com_block);
                            // The same action code 0 is shown as Unblock when is_block is 1, and
                            // as Block otherwise.
                            list.add(user.is_block == 1 ? getString(R.string.com_unblock) : block);
                        }
                        listAct.add(1);
                        list.add(getString(R.string.com_delete));
                        listAct.add(9);
                        list.add(getString(android.R.string.cancel));
                        String[] items = list.toArray(new String[list.size()]);
                        AlertDialog dialog = new AlertDialog.Builder(FriendPlazaUserListActivity.this)
                                .setItems(items,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                int act = listAct.get(which);
                                                switch (act) {
                                                    case 0:
                                                        // executeBlock reads the current is_block value to
                                                        // decide whether to block or unblock.
                                                        executeBlock(user);
                                                        break;
                                                    case 1:
                                                        executeDelete(user);
                                                        break;
                                                    case 9:
                                                        dialog.dismiss();
                                                        break;
                                                }
                                            }
                                        }).create();
                        dialog.show();
                        // Returning true consumes the long press, so the item click that opens the
                        // chat does not also fire.
                        return true;
                    }
                }
            });
        } else if (MODE_SEARCH.equals(this.mMode)) {
            mHeaderManager.getTitle().setText(R.string.title_friendplaza_search_result);

            // 検索条件Bundleを取得
            mFriendPlazaUserSearchBundle = intent.getBundleExtra(Intents.INTENT_KEY_FRIEND_PLAZA_USER_SEARCH);

            mySearchLayout.setVisibility(View.GONE);

            // リスナー
            myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position comes from mPartialUserList, but because that list is a prefix
                    // of mUserList, the same index reads the same user.
                    synchronized (mUserList) {
                        Intent intent = new Intent(getApplicationContext(), FriendPlazaPopupUserActivity.class);
                        intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, mUserList.get(position));
                        startActivity(intent);
                    }
                }
            });

            // アダプター
            mAdapter = new UserListAdapter(getApplicationContext(), layoutId, mPartialUserList);
        } else if (MODE_CATEGORY.equals(this.mMode)) {
            // 選択されたカテゴリを取得
            this.mFriendPlazaCategory = (FriendPlazaCategory) intent
                    .getParcelableExtra(Intents.INTENT_KEY_FRIEND_PLAZA_CATEGORY);

            // Category mode needs the category extra, because its name is read here without a null
            // check.
            mHeaderManager.getTitle().setText(mFriendPlazaCategory.category_name);

            // Category mode uses the right header button to open the feeling settings screen.
            Button right = (Button) mHeaderManager.getBtnRight();
            right.setVisibility(View.VISIBLE);
            right.setText(R.string.com_feeling);
            right.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), FriendPlazaFeelingSettingActivity.class);
                    startActivity(intent);
                }
            });

            // The keyword search bar is shown only in category mode, where it narrows the category
            // listing by nickname.
            mySearchLayout.setVisibility(View.VISIBLE);

            // リスナー
            myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    synchronized (mUserList) {
                        Intent intent = new Intent(getApplicationContext(), FriendPlazaPopupUserActivity.class);
                        intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, mUserList.get(position));
                        startActivity(intent);
                    }
                }
            });

            // アダプター
            mAdapter = new UserListAdapter(getApplicationContext(), layoutId, mPartialUserList);
        } else if (MODE_NEW.equals(this.mMode)) {
            // 新規
            mHeaderManager.getTitle().setText(R.string.title_friendplaza_chat);

            // The head buttons, list header and help area are made visible only in new mode.
            myHeadLayout.setVisibility(View.VISIBLE);
            myListHeaderLayout.setVisibility(View.VISIBLE);

            mySearchLayout.setVisibility(View.GONE);

            myHeadHelp.setVisibility(View.VISIBLE);

            // All three buttons are routed to onClick.
            myHeadNew.setOnClickListener(this);
            myHeadCategory.setOnClickListener(this);
            myHeadSearch.setOnClickListener(this);

            // リスナー
            myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    synchronized (mUserList) {
                        Intent intent = new Intent(getApplicationContext(), FriendPlazaPopupUserActivity.class);
                        intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, mUserList.get(position));
                        startActivity(intent);
                    }
                }
            });

            // アダプター
            mAdapter = new UserListAdapter(getApplicationContext(), layoutId, mUserList);
        }

        myListView.setAdapter(mAdapter);

        // Paging is attached only to the modes whose adapter is backed by mPartialUserList.
        if (MODE_CATEGORY.equals(this.mMode) || MODE_SEARCH.equals(this.mMode)) {
            myListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                // Guards the page step so that it is not entered again while it is running.
                boolean isRefreshing = false;

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // Loads the next page once the last visible row reaches mNextPartialIndex. It
                    // requires more users than the rows already shown. With 120
                    // users: at index 45 it shows rows 0..94 and moves to 95. At 95 (120 > 95) it
                    // shows all 120 and moves to 145. After that it never fires again. A value of
                    // 0 means paging has not been set up yet.
                    if (!this.isRefreshing
                            && mNextPartialIndex != 0
                            && mNextPartialIndex <= (firstVisibleItem + visibleItemCount)
                            && (mUserList.size() > mPartialUserList.size())) {
                        // 次のページを表示
                        this.isRefreshing = true;
                        // The new prefix ends at the trigger index plus 50, not at the old end
                        // plus 50. The first step takes 50 shown rows to 95, adding 45 rows, and
                        // later steps add 50, up to the size of mUserList.
                        int endIndex = mNextPartialIndex + PARTIAL_DISP_COUNT;
                        if (mUserList.size() < endIndex) {
                            endIndex = mUserList.size();
                        }
                        // The page is rebuilt as a fresh prefix of mUserList, so shown positions
                        // keep matching mUserList indexes for the click listeners.
                        mPartialUserList.clear();
                        mPartialUserList.addAll(mUserList.subList(0, endIndex));
                        mAdapter.notifyDataSetChanged();
                        mNextPartialIndex += PARTIAL_DISP_COUNT;
                        this.isRefreshing = false;
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });
        }
    }

    /**
     * Handles the head buttons and the search button. myHeadNew reloads the new-user list.
     * myHeadCategory opens the category screen in MODE_SEARCH_USER. myHeadSearch opens the search
     * form. mySearch runs a keyword search.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myHeadNew:
                doRefresh();
                break;
            case R.id.myHeadCategory:
                Intent category = new Intent(getApplicationContext(), FriendPlazaCategoryActivity.class);
                category.putExtra(App.EXTRA_MODE, "MODE_SEARCH_USER");
                startActivity(category);
                break;
            case R.id.myHeadSearch:
                Intent user = new Intent(getApplicationContext(), FriendPlazaUserSearchActivity.class);
                startActivity(user);
                break;
            case R.id.mySearch:
                // executeLoadUser does not show the overlay itself, so it is shown here. The
                // keyboard is hidden before the request starts.
                myProgressBar.setVisibility(View.VISIBLE);
                doHideSoftKeyboard(mySearch, null);
                executeLoadUser();
                break;
        }
    }

    /**
     * Used only by box mode. It shows the no-friend text instead of the list when mDbUserList is
     * empty, and the list otherwise.
     */
    private void showNodataMessage() {
        synchronized (mDbUserList) {
            if (mDbUserList.size() == 0) {
                myNoFriendMessage.setVisibility(View.VISIBLE);
                myListView.setVisibility(View.GONE);
            } else {
                myNoFriendMessage.setVisibility(View.GONE);
                myListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reloads data for the current mode after showing the overlay. Box mode first shows the stored
     * rows, then syncs with the server, which saves and reloads them again. A mode that matches no
     * branch only shows the overlay.
     */
    private void doRefresh() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        myProgressBar.setVisibility(View.VISIBLE);

        if (MODE_MYBOX.equals(this.mMode)) {
            loadDatabase();
            executeLoadMyBoxUser();
        } else if (MODE_CATEGORY.equals(this.mMode)
                || MODE_SEARCH.equals(this.mMode)) {
            executeLoadUser();
        } else if (MODE_NEW.equals(this.mMode)) {
            executeLoadNewUser();
        }
    }

    /**
     * Reads the box contacts synchronously on the calling thread. It refills the adapter's backing
     * list in place under its lock and then notifies the adapter.
     */
    private void loadDatabase() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        synchronized (mDbUserList) {
            SQLiteDatabase mDb = DbHelper.getInstance(mApp).getReadableDatabase();
            List<DbFriendplazaUser> list = DbFriendplazaUser.getFriendplazaMyBoxUserList(mDb);

            mDbUserList.clear();
            mDbUserList.addAll(list);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the category or search listing. Without a network it hides the overlay, shows a
     * message, and finishes the screen only when nothing was loaded before. Otherwise it posts the
     * request, and the callback replaces mUserList and shows its first page.
     */
    private void executeLoadUser() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (!mApp.isNetworkAvailable()) {
            // ネットワーク未接続
            this.myProgressBar.setVisibility(View.GONE);

            // メッセージ表示
            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected),
                    Toast.LENGTH_SHORT).show();

            if (this.mUserList.size() == 0) {
                // Activityの終了
                finish();
            }

            return;
        }

        // 検索条件セット
        Bundle data = new Bundle();
        if (mFriendPlazaCategory != null) {
            data.putLong("category_id", mFriendPlazaCategory.category_id);
        } else if (mFriendPlazaUserSearchBundle != null) {
            data = mFriendPlazaUserSearchBundle;
        }

        // キーワード
        final String searchText = this.mySearchText.getText().toString();
        if (!TextUtils.isEmpty(searchText)) {
            data.putString("nickname", searchText);
        }

        // Posts the request, and the callback receives the raw JSON text. An empty string is
        // handled as a failed call.
        ApiRequester.executeParallel(
                mApp,
                "https://chat-api.example/service/v1/friend_circle/search",
                BaseApiTaskWithToken.METHOD.POST,
                data,
                new ApiRequester.ApiVFinishCallback() {

                    public void callback(String jsonData) {
                        FriendPlazaUserListActivity.this.myProgressBar.setVisibility(View.GONE);
                        // If the initial listing fails, the screen is closed. If a keyword search
                        // fails, the screen stays with its current rows.
                        if (TextUtils.isEmpty(jsonData)) {
                            // API実行失敗
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                            if (TextUtils.isEmpty(searchText)) {
                                FriendPlazaUserListActivity.this.finish();
                            }
                        } else {
                            // The status is read from the http_status field of the parsed body,
                            // not from the transport.
                            FriendPlazaUserInfo info = new Gson().fromJson(jsonData, FriendPlazaUserInfo.class);
                            if (info.http_status == 200) {
                                synchronized (FriendPlazaUserListActivity.this.mUserList) {
                                    // An empty result for the initial listing only shows the
                                    // no-user message. For a keyword search, it also clears
                                    // mUserList and hides the list.
                                    if (info == null || info.users == null || info.users.size() == 0) {
                                        if (TextUtils.isEmpty(searchText)) {
                                            FriendPlazaUserListActivity.this.myNoExistFriendMessage.setVisibility(View.VISIBLE);
                                        } else {
                                            FriendPlazaUserListActivity.this.mUserList.clear();
                                            FriendPlazaUserListActivity.this.mAdapter
                                                    .notifyDataSetChanged();
                                            FriendPlazaUserListActivity.this.myListView
                                                    .setVisibility(View.GONE);
                                            FriendPlazaUserListActivity.this.myNoExistFriendMessage
                                                    .setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        // A non-empty result replaces mUserList, marks locally
                                        // blocked users, rebuilds the first page and then redraws.
                                        FriendPlazaUserListActivity.this.myListView
                                                .setVisibility(View.VISIBLE);
                                        FriendPlazaUserListActivity.this.myNoExistFriendMessage
                                                .setVisibility(View.GONE);

                                        FriendPlazaUserListActivity.this.mUserList
                                                .clear();
                                        FriendPlazaUserListActivity.this.mUserList
                                                .addAll(info.users);

                                        // Sets is_block on the same user objects that the partial
                                        // page holds, and the adapter disables those rows.
                                        syncUserListBlocked();
                                        toPartialList();
                                        FriendPlazaUserListActivity.this.mAdapter
                                                .notifyDataSetChanged();
                                    }
                                }
                            } else {
                                // API実行失敗
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.msg_networkDisconnected),
                                        Toast.LENGTH_SHORT).show();
                                // On a non-200 status, the screen closes only for an initial
                                // listing that has nothing loaded yet.
                                if (mUserList.size() == 0 && TextUtils.isEmpty(searchText)) {
                                    FriendPlazaUserListActivity.this.finish();
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Fills mPartialUserList with the first min(size, 50) users and sets the first paging trigger.
     * maxPage is ceil(shown / 50). For 120 users, 50 are shown, maxPage is 1 and the trigger is
     * 45. For 30 users, the trigger is also 45, but the listener's size check (30 > 30 is false)
     * blocks it. For 0 users, maxPage is 0 and the trigger is -5, and the size check blocks it as
     * well.
     */
    private void toPartialList() {
        mPartialUserList.clear();
        if (mUserList.size() <= PARTIAL_DISP_COUNT) {
            // subList over the whole range copies every user when there are 50 or fewer.
            mPartialUserList.addAll(mUserList.subList(0, mUserList.size()));
        } else {
            mPartialUserList.addAll(mUserList.subList(0, PARTIAL_DISP_COUNT));
        }

        int maxPage = mPartialUserList.size() / PARTIAL_DISP_COUNT;
        if (mPartialUserList.size() % PARTIAL_DISP_COUNT != 0) {
            maxPage++;
        }
        mNextPartialIndex = (maxPage * PARTIAL_DISP_COUNT) - PARTIAL_NEXT_DISP_INDEX;
    }

    /**
     * Loads the new-user list. It sends no body fields and uses no paging. Unlike executeLoadUser,
     * failures never close the screen: when nothing is loaded yet, they show the no-user message,
     * and otherwise the earlier rows stay.
     */
    private void executeLoadNewUser() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (!mApp.isNetworkAvailable()) {
            // ネットワーク未接続
            this.myProgressBar.setVisibility(View.GONE);

            // メッセージ表示
            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected),
                    Toast.LENGTH_SHORT).show();

            if (this.mUserList.size() == 0) {
                this.myNoExistFriendMessage.setVisibility(View.VISIBLE);
            }

            return;
        }

        // 検索条件セット
        Bundle data = new Bundle();

        ApiRequester.executeParallel(
                mApp,
                "https://chat-api.example/service/v1/friend_circle/new_users",
                BaseApiTaskWithToken.METHOD.POST,
                data,
                new ApiRequester.ApiVFinishCallback() {

                    public void callback(String jsonData) {
                        FriendPlazaUserListActivity.this.myProgressBar.setVisibility(View.GONE);
                        if (TextUtils.isEmpty(jsonData)) {
                            // API実行失敗
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                            if (mUserList.size() == 0) {
                                FriendPlazaUserListActivity.this.myNoExistFriendMessage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            FriendPlazaUserInfo info = new Gson().fromJson(jsonData, FriendPlazaUserInfo.class);
                            if (info.http_status == 200) {
                                synchronized (FriendPlazaUserListActivity.this.mUserList) {
                                    if (info == null || info.users == null || info.users.size() == 0) {
                                        // An empty response keeps any rows already shown, and the
                                        // message appears only when the list is empty.
                                        if (FriendPlazaUserListActivity.this.mUserList.size() == 0) {
                                            FriendPlazaUserListActivity.this.myNoExistFriendMessage.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        FriendPlazaUserListActivity.this.myNoExistFriendMessage.setVisibility(View.GONE);

                                        FriendPlazaUserListActivity.this.mUserList
                                                .clear();
                                        FriendPlazaUserListActivity.this.mUserList
                                                .addAll(info.users);

                                        // Blocked flags are set before the redraw so that blocked
                                        // rows are drawn disabled. The adapter reads mUserList
                                        // directly, so no page is built.
                                        syncUserListBlocked();
                                        FriendPlazaUserListActivity.this.mAdapter
                                                .notifyDataSetChanged();
                                    }
                                }
                            } else {
                                // API実行失敗
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.msg_networkDisconnected),
                                        Toast.LENGTH_SHORT).show();
                                if (mUserList.size() == 0) {
                                    FriendPlazaUserListActivity.this.myNoExistFriendMessage
                                            .setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Syncs the server contact list into the local table. Users are matched by id: matched rows
     * are updated, new users are added, and stored users missing from the response are kept but
     * marked deleted. Every row is then saved, read back through loadDatabase, and the empty state
     * is updated.
     */
    private void executeLoadMyBoxUser() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (!mApp.isNetworkAvailable()) {
            // ネットワーク未接続
            this.myProgressBar.setVisibility(View.GONE);

            showNodataMessage();
        }

        // 検索条件セット
        Bundle data = new Bundle();

        ApiRequester.executeParallel(
                mApp,
                "https://chat-api.example/service/v1/friend_circle/contact",
                BaseApiTaskWithToken.METHOD.POST,
                data,
                new ApiRequester.ApiVFinishCallback() {

                    public void callback(String jsonData) {
                        FriendPlazaUserListActivity.this.myProgressBar.setVisibility(View.GONE);
                        // On an empty or failed response, the stored rows stay as they are and
                        // only the empty or list state is refreshed.
                        if (TextUtils.isEmpty(jsonData)) {
                            // API実行失敗
                            showNodataMessage();
                        } else {
                            FriendPlazaUserInfo info = new Gson().fromJson(jsonData, FriendPlazaUserInfo.class);
                            if (info == null || info.http_status != 200) {
                                // API実行失敗
                                showNodataMessage();
                                return;
                            }

                            // 一旦更新・新規分を洗い出し
                            final List<FriendPlazaUser> list = info.users != null ? info.users
                                    : new ArrayList<FriendPlazaUser>();
                            // Ids present in the response, whether they matched a stored row or
                            // not. The second pass uses it to find rows that vanished.
                            final List<Long> listApiUsers = new ArrayList<Long>();
                            // Shallow copy: the list is new, but its elements are the same objects
                            // the adapter shows. Field changes below therefore affect visible rows
                            // even before the reload.
                            List<DbFriendplazaUser> listDb = new ArrayList<DbFriendplazaUser>(mDbUserList);
                            Iterator<FriendPlazaUser> itrA = list.iterator();
                            // For each server user, it scans the stored rows for the same id. The
                            // cost is the product of the two list sizes.
                            while (itrA.hasNext()) {
                                FriendPlazaUser userA = itrA.next();

                                boolean isFind = false;
                                Iterator<DbFriendplazaUser> itrB = listDb.iterator();
                                while (itrB.hasNext()) {
                                    DbFriendplazaUser userB = itrB.next();

                                    if (userA.id == userB.userId) {
                                        isFind = true;
                                        listApiUsers.add(userA.id);

                                        // Overwrites the server-owned fields, but username is not
                                        // updated. Setting is_deleted to 0 restores a user who
                                        // appears in the response again.
                                        userB.nickname = userA.nickname;
                                        userB.sex = userA.sex;
                                        userB.age = userA.age;
                                        userB.message = userA.message;
                                        userB.photo = userA.photo;
                                        userB.country = userA.country;
                                        // Feelings are stored as a string made by FeelingManager.
                                        // A missing prefecture or area is stored as 0.
                                        userB.feeling = FeelingManager.toStringFeeling(userA.feeling);
                                        userB.prefectures = userA.prefectures == null ? 0
                                                : userA.prefectures;
                                        userB.area = userA.area == null ? 0 : userA.area;
                                        userB.is_block = userA.is_block;
                                        userB.is_deleted = 0;
                                        // Categories are stored comma-joined, so ["a","b"] is
                                        // stored as "a,b".
                                        userB.category_names = toStringCategories(userA.categories);

                                        // Only the first stored row with this id is updated.
                                        break; // 次のユーザへ
                                    }
                                }

                                if (!isFind) {
                                    // DB無しの場合はリストに追加
                                    DbFriendplazaUser userC = new DbFriendplazaUser();

                                    userC.userId = userA.id;
                                    userC.username = userA.username;
                                    userC.nickname = userA.nickname;
                                    userC.sex = userA.sex;
                                    userC.age = userA.age;
                                    userC.message = userA.message;
                                    userC.photo = userA.photo;
                                    userC.country = userA.country;
                                    userC.prefectures = userA.prefectures == null ? 0
                                            : userA.prefectures;
                                    userC.area = userA.area == null ? 0 : userA.area;
                                    userC.feeling = FeelingManager.toStringFeeling(userA.feeling);
                                    userC.is_block = userA.is_block;
                                    userC.category_names = toStringCategories(userA.categories);

                                    listDb.add(userC);

                                    listApiUsers.add(userA.id);
                                }
                            }

                            // Every stored or new row whose id is not in listApiUsers is kept, but
                            // its nickname is replaced by the deleted label and it is flagged
                            // deleted.
                            Iterator<DbFriendplazaUser> itrC = listDb.iterator();
                            while (itrC.hasNext()) {
                                DbFriendplazaUser userB = itrC.next();

                                boolean isFind = false;
                                Iterator<Long> itrD = listApiUsers.iterator();
                                while (itrD.hasNext()) {
                                    Long userId = itrD.next();

                                    if (userB.userId == userId) {
                                        isFind = true;
                                        break; // 次のDBユーザへ
                                    }
                                }

                                if (!isFind) {
                                    userB.nickname = getString(R.string.com_deleted);
                                    userB.is_deleted = 1;
                                }
                            }

                            // 保存
                            SQLiteDatabase mDb = DbHelper.getInstance(mApp).getWritableDatabase();
                            Iterator<DbFriendplazaUser> itrE = listDb.iterator();
                            while (itrE.hasNext()) {
                                DbFriendplazaUser userC = itrE.next();

                                userC.save(mDb);
                            }

                            // 読込み
                            loadDatabase();
                            showNodataMessage();
                        }
                    }
                }
        );
    }

    /**
     * Toggles the block state of one stored contact. Both directions send only block_id to the
     * same endpoint. toBlock picks the messages, and a success triggers doRefresh, which reloads
     * is_block from the server.
     */
    private void executeBlock(DbFriendplazaUser user) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (!mApp.isNetworkAvailable()) {
            // メッセージ表示
            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected),
                    Toast.LENGTH_SHORT).show();

            return;
        }

        this.myProgressBar.setVisibility(View.VISIBLE);

        // パラメータセット
        Bundle data = new Bundle();
        // For example, is_block of 1 gives false, so the unblock messages are used.
        final boolean toBlock = (user.is_block == 1 ? false : true);

        data.putLong("block_id", user.userId);

        ApiRequester.executeParallel(
                mApp,
                "https://chat-api.example/service/v1/friend_circle/friend_block",
                BaseApiTaskWithToken.METHOD.POST,
                data,
                new ApiRequester.ApiVFinishCallback() {

                    public void callback(String jsonData) {
                        FriendPlazaUserListActivity.this.myProgressBar.setVisibility(View.GONE);
                        if (TextUtils.isEmpty(jsonData)) {
                            // API実行失敗
                            String result = toBlock ?
                                    getString(R.string.msg_err_failed_block) :
                                    getString(R.string.msg_err_failed_release_block);
                            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONObject json = new JSONObject(jsonData);

                                // getInt throws when http_status is absent. The catch below then
                                // only logs, after the overlay has already been hidden.
                                if (json.getInt("http_status") == 200) {
                                    String result = toBlock ?
                                            getString(R.string.msg_info_blocked) :
                                            getString(R.string.msg_info_released_block);
                                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();

                                    doRefresh();
                                } else {
                                    // API実行失敗
                                    String result = toBlock ?
                                            getString(R.string.msg_err_failed_block) :
                                            getString(R.string.msg_err_failed_release_block);
                                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Deletes one stored contact on the server. Only after a 200 status does it delete that user's
     * local messages and then the user row, and then refresh.
     */
    private void executeDelete(DbFriendplazaUser user) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (!mApp.isNetworkAvailable()) {
            // メッセージ表示
            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected),
                    Toast.LENGTH_SHORT).show();

            return;
        }

        this.myProgressBar.setVisibility(View.VISIBLE);

        // パラメータセット
        Bundle data = new Bundle();

        data.putLong("delete_id", user.userId);

        ApiRequester.executeParallel(
                mApp,
                "https://chat-api.example/service/v1/friend_circle/friend_delete",
                BaseApiTaskWithToken.METHOD.POST,
                data,
                new ApiRequester.ApiVFinishCallback() {

                    public void callback(String jsonData) {
                        FriendPlazaUserListActivity.this.myProgressBar.setVisibility(View.GONE);
                        if (TextUtils.isEmpty(jsonData)) {
                            // API実行失敗
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.msg_err_failed_delete), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            try {
                                JSONObject json = new JSONObject(jsonData);

                                if (json.getInt("http_status") == 200) {
                                    // メッセージとユーザをDBから削除
                                    SQLiteDatabase mDb = DbHelper.getInstance(mApp).getWritableDatabase();

                                    // Messages are deleted first. Because of the short-circuit, a
                                    // failed message delete skips the user delete and the refresh,
                                    // and shows the failure message instead.
                                    if (!DbFriendplazaMessage.deleteByUserId(mDb, user.userId)
                                            || !user.delete(mDb)) {
                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.msg_err_failed_delete),
                                                Toast.LENGTH_SHORT).show();

                                        return;
                                    }

                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.msg_info_deleted), Toast.LENGTH_SHORT)
                                            .show();

                                    doRefresh();
                                } else {
                                    // API実行失敗
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.msg_err_failed_delete),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Replaces each line break with one space for one-line previews. CRLF counts as a single
     * break, and LF, CR, U+2028, U+2029 and U+0085 also count, so "a\r\nb\nc" becomes "a b c". The
     * box adapter calls it only on a non-empty body.
     */
    public String replaceLineSeparator(String body) {
        // 一覧での本文中の改行は、半角スペースと置き換えを行う。
        Pattern pattern = Pattern.compile("\r\n|[\n\r\u2028\u2029\u0085]");
        Matcher matcher = pattern.matcher(body);
        return matcher.replaceAll(" ");
    }

    /**
     * Only the box adapter keeps rendered emoji spans, so only box mode has anything to release.
     */
    public void clearAnimation() {
        if (mAdapter != null && MODE_MYBOX.equals(this.mMode)) {
            ((UserListMyBoxAdapter) mAdapter).clearSpan();
        }
    }

    /**
     * Rows for FriendPlazaUser in the category, search and new modes. Child views are cached in a
     * ViewHolder stored as the row's tag, so recycled rows skip the lookups.
     */
    private class UserListAdapter extends ArrayAdapter<FriendPlazaUser> {

        private int mResId;
        private LayoutInflater inflater;

        public UserListAdapter(Context context, int resId, List<FriendPlazaUser> users) {
            super(context, resId, users);

            this.inflater = LayoutInflater.from(context);
            this.mResId = resId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            FriendPlazaUser item = this.getItem(position);

            // Inflated without attaching to the parent, because the ListView adds the row itself.
            if (convertView == null) {
                convertView = this.inflater.inflate(this.mResId, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ViewHolder itemHolder = holder;

            // Blocked users' rows are drawn disabled.
            holder.myItemLayout.setEnabled((item.is_block == 1 ? false : true));

            // 写真
            holder.myFriendPlazaAvatar.setImageBitmap(null);
            holder.myFriendPlazaAvatarLayout.setVisibility(View.VISIBLE);
            holder.myAvatarProgressBar.setVisibility(View.VISIBLE);
            // The photo address is a fixed base followed by item.photo. The placeholder depends on
            // the theme and username, and the spinner hides when the load completes or is
            // cancelled.
            holder.myFriendPlazaAvatar.setImage(
                    "https://chat-api.example/" + item.photo,
                    ThemeUtil.getUserDefault(mApp.getThemeId(), item.username),
                    R.drawable.ic_contact_picture, null, new RoundWebImageTask.OnCompleteListener() {
                        public void onComplete(boolean isCancell, Bitmap bitmap) {
                            itemHolder.myAvatarProgressBar.setVisibility(View.GONE);
                        }
                    }
            );

            // 性別
            holder.myMale.setVisibility("1".equals(item.sex) ? View.VISIBLE : View.GONE);
            holder.myFemale.setVisibility("1".equals(item.sex) ? View.GONE : View.VISIBLE);

            // ニックネーム
            holder.myName.setText(item.nickname);

            // ユーザ本文
            holder.myMessage.setText(item.message);
            // Each bind adds a one-time layout listener that ellipsizes the body and sets its top
            // padding. The listener removes itself after the first layout.
            holder.myMessage.getViewTreeObserver().addOnGlobalLayoutListener(
                    new OnBodyGlobalLayoutListener(holder.myMessage));

            // 最終ログイン時間
            if (!TextUtils.isEmpty(item.last_access_time)) {
                holder.myDatetime.setText("[" + item.last_access_time + "]");
            } else {
                holder.myDatetime.setText("");
            }

            // 感情
            holder.myFeelingText.setText(mFeelingManager.getFeelingSpannableString(item.feeling));

            return convertView;
        }

        /**
         * Child views looked up once for each inflated row.
         */
        class ViewHolder {
            final LinearLayout myItemLayout;
            final FrameLayout myFriendPlazaAvatarLayout;
            final RoundWebImageView myFriendPlazaAvatar;
            final ProgressBar myAvatarProgressBar;
            final ImageView myMale;
            final ImageView myFemale;
            final TextView myName;
            final TextView myMessage;
            final TextView myDatetime;
            final TextView myFeelingText;

            ViewHolder(View view) {
                myItemLayout = (LinearLayout) BaseFragmentActivity.getViewById(view, R.id.myItemLayout);
                myFriendPlazaAvatarLayout = (FrameLayout) BaseFragmentActivity.getViewById(view, R.id.myFriendPlazaAvatarLayout);
                myFriendPlazaAvatar = (RoundWebImageView) BaseFragmentActivity.getViewById(view, R.id.myFriendPlazaAvatar);
                myAvatarProgressBar = (ProgressBar) BaseFragmentActivity.getViewById(view, R.id.myAvatarProgressBar);
                myMale = (ImageView) BaseFragmentActivity.getViewById(view, R.id.myMale);
                myFemale = (ImageView) BaseFragmentActivity.getViewById(view, R.id.myFemale);
                myName = (TextView) BaseFragmentActivity.getViewById(view, R.id.edtFirstNameJP);
                myMessage = (TextView) BaseFragmentActivity.getViewById(view, R.id.myMessage);
                myDatetime = (TextView) BaseFragmentActivity.getViewById(view, R.id.myDatetime);
                myFeelingText = (TextView) BaseFragmentActivity.getViewById(view, R.id.myFeelingText);
            }
        }
    }

    /**
     * Rows for stored box contacts. It shows the latest message body, with emoji bodies rendered
     * in the background and the result cached per holder and per position. It also shows a short
     * date and an unread badge.
     */
    private class UserListMyBoxAdapter extends ArrayAdapter<DbFriendplazaUser> {

        private int mResId;
        private LayoutInflater inflater;
        private DateFormat timeFormat;
        /**
         * Rendered spans keyed by row position. Only clearSpan reads them, in order to release
         * them.
         */
        private SparseArray<SpannableStringBuilder> mSparseArray; // キャッシュ
        /**
         * Parses the JSON form of a plain body into OutputPlain.
         */
        private Gson mGson;

        public UserListMyBoxAdapter(Context context, int resId, List<DbFriendplazaUser> users) {
            super(context, resId, users);

            this.inflater = LayoutInflater.from(context);
            this.mResId = resId;
            // The system time format follows the user's 12- or 24-hour setting. It is used for
            // dates that fall on today.
            this.timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
            this.mSparseArray = new SparseArray<SpannableStringBuilder>();
            this.mGson = new Gson();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final DbFriendplazaUser item = this.getItem(position);

            if (convertView == null) {
                convertView = this.inflater.inflate(this.mResId, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

                // When a recycled holder cached a span for a different body, that span is released
                // and dropped so it is not shown on this row.
                if (holder.ssb != null) {
                    if (!holder.ssb.toString().equals(item.body)) {
                        ViewUtil.cleanupText(holder.ssb);
                        holder.ssb = null;
                    }
                }
            }
            final ViewHolder itemHolder = holder;

            // ユーザ
            // 性別: "1"が男性、それ以外は女性
            holder.myItemLayout.setEnabled((item.is_deleted == 1 || item.is_block == 1 ? false : true));
            holder.myMale.setVisibility("1".equals(item.sex) ? View.VISIBLE : View.GONE);
            holder.myFemale.setVisibility("1".equals(item.sex) ? View.GONE : View.VISIBLE);
            holder.myName.setText(item.nickname);

            // 写真
            holder.myFriendPlazaAvatar.setImageBitmap(null);
            holder.myFriendPlazaAvatarLayout.setVisibility(View.VISIBLE);
            holder.myAvatarProgressBar.setVisibility(View.VISIBLE);
            holder.myFriendPlazaAvatar.setImage(
                    "https://chat-api.example/" + item.photo,
                    ThemeUtil.getUserDefault(mApp.getThemeId(), item.username),
                    R.drawable.ic_contact_picture, null, new RoundWebImageTask.OnCompleteListener() {
                        public void onComplete(boolean isCancell, Bitmap bitmap) {
                            itemHolder.myAvatarProgressBar.setVisibility(View.GONE);
                        }
                    }
            );

            // 本文
            holder.boundItem = item;
            // Resets the body and spinner visibility, which a recycled holder may have left in the
            // middle of a load.
            holder.myMessage.setVisibility(View.VISIBLE);
            holder.myEmoProgressBar.setVisibility(View.GONE);
            if (TextUtils.isEmpty(item.body)) {
                holder.myMessage.setText("");
            } else {
                // Line breaks are flattened before parsing. Only plain bodies that canEmo take the
                // background rendering path.
                final ChatInfo.Body body = ChatInfo.BodyFactory.create(replaceLineSeparator(item.body));
                if (body instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) body).canEmo()) {
                    // The kept span matches this body, because the recycle check above drops any
                    // mismatch, so rendering is skipped.
                    if (holder.ssb != null) {
                        holder.myMessage.setText(holder.ssb);
                        holder.myMessage.getViewTreeObserver().addOnGlobalLayoutListener(
                                new OnBodyGlobalLayoutListener(holder.myMessage));
                    } else {
                        // The body is hidden and the spinner shown before the work starts. The
                        // span is built in the background and applied on the main thread. The task
                        // runs through AsyncTaskExecutionHelper.executeParallel.
                        AsyncTaskExecutionHelper.executeParallel(new AsyncTask<String, Void, SpannableStringBuilder>() {

                            @Override
                            protected void onPreExecute() {
                                itemHolder.myMessage.setVisibility(View.INVISIBLE);
                                itemHolder.myEmoProgressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            protected SpannableStringBuilder doInBackground(String... params) {
                                SpannableStringBuilder ssb = new SpannableStringBuilder();
                                body.outputMessage(ssb, getApplicationContext(),
                                        itemHolder.myMessage, true);
                                return ssb;
                            }

                            @Override
                            protected void onPostExecute(SpannableStringBuilder result) {
                                // When the holder was rebound during rendering, the result is
                                // dropped. For example, if the row was reused for item 17 while
                                // item 3 rendered, item 3's span is discarded and the newer bind
                                // owns the views.
                                if (itemHolder.boundItem != item) {
                                    return;
                                }
                                itemHolder.myEmoProgressBar.setVisibility(View.GONE);
                                itemHolder.ssb = result;
                                itemHolder.myMessage.setText(result);
                                // Caching by position lets clearSpan release the span later.
                                mSparseArray.put(position, result);

                                itemHolder.myMessage.setVisibility(View.VISIBLE);
                                itemHolder.myMessage.getViewTreeObserver().addOnGlobalLayoutListener(
                                        new OnBodyGlobalLayoutListener(itemHolder.myMessage));
                            }
                        }, new String[0]);
                    }
                } else {
                    // Other bodies are written as plain text. When that text is JSON, the
                    // list_message field of OutputPlain is shown instead.
                    StringBuilder stringBuilder = new StringBuilder();
                    body.outputPlain(stringBuilder, getApplicationContext());

                    if (OutputPlain.isJson(stringBuilder.toString())) {
                        OutputPlain option = mGson.fromJson(stringBuilder.toString(), OutputPlain.class);
                        stringBuilder = new StringBuilder(option.list_message);
                    }
                    holder.myMessage.setText(stringBuilder);
                    holder.myMessage.getViewTreeObserver().addOnGlobalLayoutListener(
                            new OnBodyGlobalLayoutListener(holder.myMessage));
                }
            }

            // 日付
            CharSequence datetime = null;
            // A time from today shows the clock time, and older times show relative text such as
            // "2 days ago". With no time, datetime stays null and the view shows empty text.
            if (item.datetime != null) {
                if (DateUtils.isToday(item.datetime.getTime())) {
                    datetime = this.timeFormat.format(item.datetime);
                } else {
                    datetime = DateUtils.getRelativeTimeSpanString(getApplicationContext(),
                            item.datetime.getTime());
                }
            }
            holder.myDatetime.setText(datetime);

            /// 未読数
            if (item.unread != null && item.unread > 0) {
                holder.myUnread.setVisibility(View.VISIBLE);
                holder.myUnread.setText(String.valueOf(item.unread));
            } else {
                holder.myUnread.setVisibility(View.INVISIBLE);
            }

            // 感情
            holder.myFeelingText.setText(mFeelingManager.getFeelingSpannableString(item.getFeelingList()));

            return convertView;
        }

        /**
         * Releases the cached span for one position. The entry itself stays in the array.
         */
        public void clearSpan(int position) {
            SpannableStringBuilder ssb = this.mSparseArray.get(position);
            if (ssb != null) {
                ViewUtil.cleanupText(ssb);
            }
        }

        /**
         * Releases every cached span, walking the array by index with keyAt because positions are
         * sparse keys.
         */
        public void clearSpan() {
            // キャッシュの絵文字削除
            int size = this.mSparseArray.size();
            for (int i = 0; i < size; i++) {
                SpannableStringBuilder ssb = this.mSparseArray.get(this.mSparseArray.keyAt(i));
                if (ssb != null) {
                    ViewUtil.cleanupText(ssb);
                }
            }
        }

        /**
         * ssb and boundItem change on each bind. The view fields are found once per inflated row.
         */
        class ViewHolder {
            SpannableStringBuilder ssb;
            DbFriendplazaUser boundItem;
            final LinearLayout myItemLayout;
            final ProfileImageView myAvatar;
            final FrameLayout myFriendPlazaAvatarLayout;
            final RoundWebImageView myFriendPlazaAvatar;
            final ProgressBar myAvatarProgressBar;
            final TextView myName;
            final ImageView myMale;
            final ImageView myFemale;
            final TextView myMessage;
            final ProgressBar myEmoProgressBar;
            final TextView myDatetime;
            final TextView myUnread;
            final TextView myFeelingText;

            ViewHolder(View view) {
                myItemLayout = (LinearLayout) BaseFragmentActivity.getViewById(view, R.id.myItemLayout);
                myAvatar = (ProfileImageView) BaseFragmentActivity.getViewById(view, R.id.myAvatar);
                myFriendPlazaAvatarLayout = (FrameLayout) BaseFragmentActivity.getViewById(view, R.id.myFriendPlazaAvatarLayout);
                myFriendPlazaAvatar = (RoundWebImageView) BaseFragmentActivity.getViewById(view, R.id.myFriendPlazaAvatar);
                myAvatarProgressBar = (ProgressBar) BaseFragmentActivity.getViewById(view, R.id.myAvatarProgressBar);
                myName = (TextView) BaseFragmentActivity.getViewById(view, R.id.edtFirstNameJP);
                myMale = (ImageView) BaseFragmentActivity.getViewById(view, R.id.myMale);
                myFemale = (ImageView) BaseFragmentActivity.getViewById(view, R.id.myFemale);
                myMessage = (TextView) BaseFragmentActivity.getViewById(view, R.id.myMessage);
                myEmoProgressBar = (ProgressBar) BaseFragmentActivity.getViewById(view, R.id.myEmoProgressBar);
                myDatetime = (TextView) BaseFragmentActivity.getViewById(view, R.id.myDatetime);
                myUnread = (TextView) BaseFragmentActivity.getViewById(view, R.id.myUnread);
                myFeelingText = (TextView) BaseFragmentActivity.getViewById(view, R.id.myFeelingText);
            }
        }
    }

    /**
     * One-time layout hook for a body TextView. It ellipsizes to 1 line in large-font mode and 2
     * lines otherwise. In normal mode it gives a single-line text top padding and a multi-line
     * text none, then unregisters itself.
     */
    private class OnBodyGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private TextView mTextView;

        public OnBodyGlobalLayoutListener(TextView textView) {
            this.mTextView = textView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // The line count is read before ellipsizing, which can change it.
            int line = this.mTextView.getLineCount();
            if (mApp.getLargeFontMode()) {
                App.setMultilineEllipsize(this.mTextView, 1, TextUtils.TruncateAt.END);
            } else {
                App.setMultilineEllipsize(this.mTextView, 2, TextUtils.TruncateAt.END);

                if (line > 1) {
                    this.mTextView.setPadding(0, 0, 0, 0);
                } else {
                    // Adding 0.5 before the int cast rounds to the nearest pixel: 7.6 becomes 8.1,
                    // which becomes 8.
                    int top = (int) (getResources().getDimension(
                            R.dimen.message_body_row_padding_top) + 0.5f);
                    this.mTextView.setPadding(0, top, 0, 0);
                }
            }

            // Before Jelly Bean, only the older removeGlobalOnLayoutListener name exists. Removing
            // the listener makes each one run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.mTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.mTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }

    /**
     * Hides the keyboard for the given view, or for the focused view when the argument is null,
     * and clears its focus. finishListener is posted to the main handler, either from the hide
     * result or directly when nothing was hidden.
     */
    @Override
    public void doHideSoftKeyboard(View view, final Runnable finishListener) {
        if (view == null) {
            view = getCurrentFocus(); // カレントActivityにフォーカスしているViewがあるか
        }

        boolean isDone = false;

        if (view != null) {
            InputMethodManager imm = CtxUtil.getInputMethodManager(this.getApplicationContext());
            view.clearFocus();

            // With a null handler, the ResultReceiver's callback is not bound to the main thread,
            // so the listener is posted to mMainHandler.
            isDone = imm.hideSoftInputFromWindow(view.getWindowToken(), 0, new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    if (finishListener != null) {
                        mMainHandler.post(finishListener);
                    }
                }
            });
        }

        // Covers the cases where there was no view or the hide call returned false, so the
        // listener still runs.
        if (!isDone && finishListener != null) {
            mMainHandler.post(finishListener);
        }
    }

    /**
     * Joins category names with commas. null gives "", an empty list gives "", and ["a","b"] gives
     * "a,b".
     */
    private String toStringCategories(ArrayList<String> categories) {
        if (categories == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        int size = categories.size();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                builder.append(",");
            }

            builder.append(categories.get(i));
        }

        return builder.toString();
    }

    /**
     * Sets is_block to 1 on each user in mUserList whose id is among the blocked ids stored
     * locally. It never clears the flag. executeLoadUser and executeLoadNewUser call it while
     * holding the mUserList lock.
     */
    private void syncUserListBlocked() {
        SQLiteDatabase mDb = DbHelper.getInstance(mApp).getReadableDatabase();
        List<Long> userIdList = DbFriendplazaUser.getBlockedFriendUserIds(mDb);
        Iterator<FriendPlazaUser> itrA = mUserList.iterator();
        while (itrA.hasNext()) {
            FriendPlazaUser user = itrA.next();
            if (userIdList.contains(user.id)) {
                user.is_block = 1;
            }
        }
    }

    /**
     * Only box mode reacts to a message broadcast, and it does so with a full doRefresh, including
     * the server sync.
     */
    private class MessageReceivedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MODE_MYBOX.equals(mMode)) {
                doRefresh();
            }
        }
    }
}
