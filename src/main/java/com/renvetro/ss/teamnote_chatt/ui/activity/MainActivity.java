/*
 * Runs the app's main screen: a footer of tabs, each backed by a fragment in one FragmentTabHost,
 * plus a left side drawer of shortcut buttons. doCreate builds the tabs and the drawer and starts
 * on a hidden blank tab. doInitialize restores any pending tab, redraws the badges and registers
 * four local broadcast receivers, which doFinalize unregisters after saving the current tab.
 * doStartup enables the footer, leaves the blank tab for messages and runs the first-launch, news
 * and popup checks. Contacts picked in ContactSelectActivity come back through onActivityResult
 * and open either a one-to-one chat or a group that the server creates first.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.painter.PainterActivity;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbInviteHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.listener.MessageListener;
import com.renvetro.ss.teamnote_chatt.manager.MaskManager;
import com.renvetro.ss.teamnote_chatt.phone.ViewNormalPhone;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.dialog.WebAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.fragment.AlertPushDefaultDialogFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.MainBlankFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.MainContactsGroupFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.MainListGameFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.MainMemberListFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.MainMessagesFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.MainOthersFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.MainSupplementFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.ScheduleFragment;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.LaunchHelper;
import com.renvetro.ss.teamnote_chatt.util.LruAnimatedStampCache;
import com.renvetro.ss.teamnote_chatt.util.LruStampCache;
import com.loopj.android.image.SmartImageView;
import com.loopj.android.image.WebImage;
import com.navdrawer.SimpleSideDrawer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import library.multiselector.common.LruImageCache;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles tab switches through onTabChanged and keeps tab state in three maps keyed by tab tag.
 * Those maps are filled in the order addTabBlind and addTab are called, so tag order always
 * matches the order of the tab widget's children.
 */
public class MainActivity extends BaseBoundActivity implements TabHost.OnTabChangeListener, MessageListener {
    /**
     * The empty tag names a hidden tab. Besides being the starting tab, it is a detour used before
     * reselecting a real tab: TabHost ignores a request to select the tab that is already current,
     * so going through the blank tab first makes the switch really happen.
     */
    public static final String TAB_TAG_BLANK = "";
    public static final String TAB_TAG_CONTACTS_GROUP = "contacts_group";
    public static final String TAB_TAG_MESSAGES = "messages";
    public static final String TAB_TAG_IMPORTS = "imports";
    public static final String TAB_TAG_OTHERS = "others";
    public static final String TAB_TAG_CONTACTS = "contacts";
    public static final String TAB_TAG_GAME_LIST = "game_list";
    public static final String TAB_TAG_MEMBERS = "members";
    public static final String TAB_TAG_SCHEDULE = "schedule";
    /**
     * The receivers are created once and kept in final fields, so the instance that doFinalize
     * unregisters is the same one that doInitialize registered.
     */
    private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver();
    private final BroadcastReceiver mFriendPlazaSettingChangedReceiver = new FriendPlazaSettingChangedReceiver();
    private final BroadcastReceiver mThemeChangedReceiver = new ThemeChangedReceiver();
    private final BroadcastReceiver mVersionCheckedReceiver = new VersionCheckedReceiver();
    /**
     * Each request code sends onActivityResult down a different path. A painter result comes back
     * as REQUEST_SHORT_CUT, and the contact pick that follows it comes back as
     * REQUEST_PAINTER_SEND.
     */
    private final static int REQUEST_CREATE_MESSAGE_OLD = 10;
    private final static int REQUEST_SHORT_CUT = 5;
    private final static int REQUEST_PAINTER_SEND = 6;
    private final static int REQUEST_CREATE_MESSAGE_NEW = 20;
    public final static int REQUEST_CREATE_MESSAGE_DRAW = 30;
    private FragmentTabHost mTabHost;
    /**
     * Insertion order matters here: doRefresh walks these keys with a running counter and uses
     * that counter as the child index in the tab widget.
     */
    private LinkedHashMap<String, TabHost.TabSpec> mTabSpecMap = new LinkedHashMap();
    /**
     * Holds unread counts by tag. doRefresh overwrites the messages and others entries and reads
     * every entry when it redraws the badges.
     */
    private HashMap<String, Long> mTabBadgeMap = new HashMap();
    /**
     * Holds the tab widget child index each tag was added at, so updTab can find a tag's indicator
     * view without searching.
     */
    private HashMap<String, Integer> mTabPosIndexByTag = new HashMap();
    private View myFooter;
    private View myDummyFooter;
    private View myDivider;
    /**
     * Armed by the first back press and cleared again after 2000 ms, so the app only exits when
     * back is pressed twice inside that window.
     */
    private boolean mIsFinishable = false;
    private boolean mExtraFirst = false;
    /**
     * The tab still to be shown. getByIntent fills it from the intent, doFinalize stores the
     * current tab here, and doInitialize uses it once and then sets it to null.
     */
    private String mExtraTab = "";
    private String mExtraUser;
    private String mExtraFrom;
    private boolean mExtraLockouted = false;
    /**
     * When true, doPopupCheck marks the latest popup as seen without showing it. getByIntent sets
     * it and doFinalize clears it.
     */
    private boolean mInitialRegistFlow = false;
    private SimpleSideDrawer mSideDrawer;
    private Button mySideCreateGroupBtn;
    private Button mySideEditContactBtn;
    private Button mySideCreateMessageBtn;
    private Button mySideEditMessageBtn;
    private Button mySideDrawSelectBtn;
    private Button mySidePaintSelectBtn;
    private Button mySideFriendPlazaBtn;
    private Button mySidePublicAccountBtn;
    private Button mySideInviteBtn;
    private Button mySideNewsBtn;
    private Button mySideSearchIDBtn;
    private Button mySideSettingBtn;
    private ViewGroup mySideProfile;
    private ProfileImageView mySideProfileAvatar;
    private TextView mySideProfileName;
    private boolean mIsEditContactMode = false;
    private boolean mIsEditMessageMode = false;
    private LaunchHelper mLaunchHelper;
    /**
     * While false, setCurrentTabByTag does nothing. doFinalize clears it and doInitialize sets it
     * again, so no tab switch, and so no fragment transaction, is started between the two.
     */
    private boolean canFragmentCommit = true;
    private AlertPushDefaultDialogFragment mAlertPushDefaultDialogFragment;

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_main);

        // setup has to run before any addTab call: it links the tab host to the support fragment
        // manager and to the realtabcontent container that the fragments are put into.
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // The blank tab is added first, so it sits at child index 0. Every visible tab therefore
        // starts at index 1, which is what addTab's separator rule depends on.
        addTabBlind(TAB_TAG_BLANK, MainBlankFragment.class);
        // The themed tabs get their icons by name for the current theme id. doRefresh looks these
        // names up again, so an icon follows a theme change once the badges are next redrawn.
        addTab(TAB_TAG_CONTACTS_GROUP, ThemeUtil.getResourceId(mApp.getThemeId(), "MAIN_FOOTER_CONTACT"), getString(R.string.tab_contacts), MainContactsGroupFragment.class);
        addTab(TAB_TAG_MESSAGES, ThemeUtil.getResourceId(mApp.getThemeId(), "MAIN_FOOTER_MESSAGE"), getString(R.string.tab_messages), MainMessagesFragment.class);
        addTab(TAB_TAG_GAME_LIST, R.drawable.ic_game_simple, getString(R.string.tab_game_list), MainListGameFragment.class);
        addTab(TAB_TAG_MEMBERS, R.drawable.ic_members_simple, getString(R.string.tab_members), MainMemberListFragment.class);
        addTab(TAB_TAG_SCHEDULE, R.drawable.ic_schedule_simple, getString(R.string.tab_schedule), ScheduleFragment.class);
        addTab(TAB_TAG_IMPORTS, ThemeUtil.getResourceId(mApp.getThemeId(), "MAIN_FOOTER_FRIEND"), getString(R.string.title_main_supplement), MainSupplementFragment.class);
        addTab(TAB_TAG_OTHERS, ThemeUtil.getResourceId(mApp.getThemeId(), "MAIN_FOOTER_OTHER"), getString(R.string.tab_others), MainOthersFragment.class);
        // Starting on the blank tab means no real fragment is shown until doInitialize or
        // doStartup picks a tab. The change listener is set only after this, so onTabChanged fires
        // only for later switches.
        setCurrentTabByTag(TAB_TAG_BLANK);
        mTabHost.setOnTabChangedListener(this);

        myFooter = getViewById(R.id.myFooter);
        myDummyFooter = getViewById(R.id.myDummyFooter);
        myDivider = getViewById(R.id.myDivider);

        // getByIntent can finish this activity and start StartActivity. doCreate still goes on to
        // build the launch helper and the side drawer after it returns.
        getByIntent(getIntent());
        mLaunchHelper = new LaunchHelper(getApplicationContext());
        initSideDrawer();
    }

    @Override
    protected void doInitialize() {
        // This has to come before the setCurrentTabByTag call below, or the restored tab would be
        // silently ignored.
        canFragmentCommit = true;

        // TabWidget.setEnabled passes the flag on to every tab child, so taps on the footer do
        // nothing until doStartup enables it again.
        mTabHost.getTabWidget().setEnabled(false);
        WebImage.getWebImageCache(getApplicationContext()).clear();

        // The pending tab is read and cleared before use, so it is applied only once. For example,
        // if doFinalize saved "messages", the next doInitialize shows messages, and doStartup then
        // leaves it alone because the current tab is no longer blank.
        String initialTabTag = mExtraTab;
        if (!TextUtils.isEmpty(initialTabTag)) {
            mExtraTab = null;
            setCurrentTabByTag(initialTabTag);
            // This is only reached when a tab extra was also present. The user is handed to
            // mApp.setMayFriendList, and both extras are then cleared so the call is not repeated
            // on the next doInitialize.
            if ("FROM_NOTIFY_DIALOG".equals(mExtraFrom)) {
                mApp.setMayFriendList(mExtraUser);
                mExtraFrom = null;
                mExtraUser = null;
            }
        }
        // Badges are redrawn before the receivers are registered, so any change that happened
        // while they were unregistered is shown at once.
        doRefresh();
        // The message receiver listens for both the received and the updated actions, and both
        // lead to doRefresh.
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_MESSAGE_RECEIVED);
        filter.addAction(App.ACTION_MESSAGE_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceivedReceiver, filter);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFriendPlazaSettingChangedReceiver, new IntentFilter(App.ACTION_FRIENDPLAZA_SETTING_CHANGED_RECEIVED));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mThemeChangedReceiver, new IntentFilter(App.ACTION_THEME_CHANGED));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mVersionCheckedReceiver, new IntentFilter(App.ACTION_VERSIONCHECK_FINISH));
        // The drawer's friend plaza button and profile header are brought up to date here, because
        // their settings may have changed while the receivers were unregistered.
        switchDispFriendPlazaMenu();
        setUserProfileToLayout();
    }

    @Override
    protected void doFinalize() {
        canFragmentCommit = false;
        // Saving the current tab lets the next doInitialize reopen it. Because canFragmentCommit
        // was just cleared, nothing switches tabs between the two calls.
        mExtraTab = mTabHost.getCurrentTabTag();
        // A registration flow only lasts one round. Once it ends, later popup checks show popups
        // normally.
        mInitialRegistFlow = false;
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceivedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFriendPlazaSettingChangedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mThemeChangedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mVersionCheckedReceiver);
    }

    @Override
    protected void doStartup() {
        // This reverses the disable done in doInitialize, so the footer accepts taps again.
        mTabHost.getTabWidget().setEnabled(true);
        // Only a screen still on the blank tab, meaning no pending or intent tab was applied, is
        // moved to messages.
        if (TAB_TAG_BLANK.equals(mTabHost.getCurrentTabTag())) {
            setCurrentTabByTag(TAB_TAG_MESSAGES);
        }
        mApp.clearActiveChat();
        // This block runs once per launch intent that carries EXTRA_FIRST true, and mExtraFirst is
        // reset below. The core service is asked to work through its send queue, and a failed
        // connection shows a long toast.
        if (mExtraFirst) {
            CoreService.communicate(getCoreService(), new CoreService.CommunicateTaskListener() {
                @Override
                public void onCommunicated(CoreService serv) {
                    serv.procReadSendQueueAsync();
                }

                @Override
                public void onDisconnected() {
                    // 接続エラー時はトーストで通知
                    Toast.makeText(getApplicationContext(), R.string.msg_err_checkConnection, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onDisauthorized() {
                }
            });

            // Posting these checks to the main handler lets them run after the rest of this
            // startup work has finished, not in the middle of it.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLaunchHelper.doLockoutCheck();
                    mLaunchHelper.doVersionCheck();
                    mLaunchHelper.refreshGPSParameter();
                    mLaunchHelper.checkConditionStampAvailable();
                }
            });
            // Mask syncing only runs on JELLY_BEAN_MR2 (API 18) or later.
            if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
                MaskManager manager = new MaskManager(getApplicationContext());
                manager.syncMaskList();
            }
            mExtraFirst = false;
        }

        // Unlike the block above, these migration steps run on every doStartup.
        mLaunchHelper.migrateParam();
        mLaunchHelper.migrateFriendCircleDispMenu();

        // The news check limits itself to once every five minutes, and the initial popup shows
        // only while its flag is set, so both are cheap to call on each startup.
        doNewsBatchCheck();
        doInitialPopupCheck();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The footer sizes are set again each time the window gains or loses focus, as well as on
        // theme change broadcasts.
        refreshFooter();
    }

    /**
     * Sets the footer, its dummy spacer and the divider from the theme id. The listed ids get a
     * content-sized footer, a taller spacer and no divider. Every other id gets the fixed default
     * heights and a visible divider.
     */
    private void refreshFooter() {
        int themeId = mApp.getThemeId();
        // キャラクターテーマ
        if (4 == themeId || 5 == themeId || 10 == themeId) {
            myFooter.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            myDummyFooter.getLayoutParams().height = (int) getResources().getDimension(R.dimen.main_footer_dummy_character_height);
            myDivider.setVisibility(View.GONE);
        } else {
            myFooter.getLayoutParams().height = (int) getResources().getDimension(R.dimen.main_footer_default_height);
            myDummyFooter.getLayoutParams().height = (int) getResources().getDimension(R.dimen.main_footer_dummy_default_height);
            myDivider.setVisibility(View.VISIBLE);
        }
        // The heights are changed on the existing LayoutParams objects in place, and that does not
        // start a layout pass by itself, so both views ask for one here.
        myFooter.requestLayout();
        myDummyFooter.requestLayout();
    }

    private void showPushDefaultDialog() {
        mAlertPushDefaultDialogFragment = AlertPushDefaultDialogFragment.getInstance();
        mAlertPushDefaultDialogFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onBackPressed() {
        if (PhoneService.isViewOnDisplay && PhoneService.sViewMode == ViewNormalPhone.ViewMode.CONFIRM) {
            // 着信中は無効
            return;
        }
        // Back presses are consumed in this order: an incoming call screen, the contacts tab
        // leaving edit mode, the messages tab leaving edit mode, an open drawer, and finally the
        // two-press exit. A doCancel that returns true stops the chain.
        if (mTabHost.getCurrentTabTag().equals(MainActivity.TAB_TAG_CONTACTS_GROUP)) {
            Fragment tab = getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_TAG_CONTACTS_GROUP);
            if (tab != null) {
                if (((MainContactsGroupFragment) tab).doCancel()) {
                    // 編集モード解除中
                    return;
                }
            }
        }
        if (mTabHost.getCurrentTabTag().equals(MainActivity.TAB_TAG_MESSAGES)) {
            Fragment tab = getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_TAG_MESSAGES);
            if (tab != null) {
                if (((MainMessagesFragment) tab).doCancel()) {
                    // 編集モード解除中
                    return;
                }
            }
        }
        // An open drawer is closed first, so the exit toast never appears while the drawer is
        // showing.
        if (!mSideDrawer.isClosed()) {
            mSideDrawer.closeLeftSide();
            return;
        }
        // Second press inside the window: the stamp, image, animated stamp and smart image caches
        // are cleared before the whole application is finished.
        if (mIsFinishable) {
            LruStampCache.clear();
            LruImageCache.clear();
            LruAnimatedStampCache.clear();
            SmartImageView.clearCache(getApplicationContext());
            mApp.finishApplication();
            return;
        }
        // First press: arm the flag, show the hint and disarm after 2000 ms. Pressing at 0 s and
        // again at 1.5 s exits. A second press at 2.5 s only arms the flag and shows the toast
        // again.
        mIsFinishable = true;
        Toast.makeText(getApplicationContext(), R.string.iso_main_pressAgainToExit, Toast.LENGTH_SHORT).show();
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsFinishable = false;
            }
        }, 2000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent's extras go into the same fields. A tab extra it carries only takes
        // effect when doInitialize next runs.
        getByIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every handled case returns, except REQUEST_PAINTER_SEND, which breaks, so
        // super.onActivityResult also runs for that code and for any code not listed here.
        switch (requestCode) {
            // The painter's output Uri is passed on to the contact picker under "painter_uri". The
            // picker's answer comes back as REQUEST_PAINTER_SEND carrying that Uri.
            case REQUEST_SHORT_CUT:
                if (resultCode == RESULT_OK && data.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null) {
                    final Uri painterUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

                    Intent contactSelectIntent = new Intent(MainActivity.this, ContactSelectActivity.class);
                    contactSelectIntent.putExtra("painter_uri", painterUri);
                    startActivityForResult(contactSelectIntent, REQUEST_PAINTER_SEND);
                }
                return;

            case REQUEST_PAINTER_SEND:
                if (resultCode == RESULT_OK) {
                    Uri paintUri = data.getParcelableExtra("painter_uri");
                    ArrayList<String> lstUser = data.getStringArrayListExtra(App.EXTRA_USER_LIST);

                    // Two or more users go through the server's group creation, with a callback
                    // that attaches the drawing. Exactly one user opens a direct chat with the
                    // drawing, and an empty list does nothing.
                    if (lstUser.size() > 1) {
                        doOpenPartyChatNew(lstUser, setUpCallBack(paintUri));
                    } else {
                        if (lstUser.size() == 1) {
                            doOpenChat(lstUser.get(0), paintUri);
                        }
                    }
                }
                break;

            // In this path a group of several users is opened straight in ChatActivity from the
            // list, without a server call. The NEW path below asks the server to create the group
            // first.
            case REQUEST_CREATE_MESSAGE_OLD:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> lstUser = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (lstUser == null) {
                        return;
                    }
                    int count = lstUser.size();
                    if (count <= 0) {
                        return;
                    } else if (1 < count) {
                        doOpenPartyChatOld(lstUser);
                    } else {
                        String user = lstUser.get(0);
                        doOpenChat(user, null);
                    }
                }
                return;

            case REQUEST_CREATE_MESSAGE_NEW:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> lstUser = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (lstUser == null) {
                        return;
                    }
                    int count = lstUser.size();
                    if (count <= 0) {
                        return;
                    } else if (1 < count) {
                        doOpenPartyChatNew(lstUser, setUpCallBack(null));
                    } else {
                        String user = lstUser.get(0);
                        doOpenChat(user, null);
                    }
                }
                return;

            // Same split as the paths above, but both outcomes open ChatActivity in draw mode.
            case REQUEST_CREATE_MESSAGE_DRAW:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> lstUser = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (lstUser == null) {
                        return;
                    }
                    int count = lstUser.size();
                    if (count <= 0) {
                        return;
                    } else if (1 < count) {
                        doOpenPartyChatNewWithDraw(lstUser);
                    } else {
                        String user = lstUser.get(0);
                        doOpenChatWithDraw(user);
                    }
                }
                return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the server to open a group for the chosen members and opens it in draw mode. On
     * success, the response's userList must contain the own username. The other names get the
     * messaging domain suffix added back before mApp.prepareParty is called, and the chat starts
     * only if prepareParty returns true.
     */
    public void doOpenPartyChatNewWithDraw(List<String> lstName) {
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        ArrayList<String> lstMember = new ArrayList<>();
        for (String user : lstName) {
            if (!TextUtils.isEmpty(user)) {
                // Only the part before the first "@" is sent. For example, "alice@host" becomes
                // "alice", a name without "@" is sent as it is, and empty entries are skipped.
                lstMember.add(user.split("@")[0]);
            }
        }
        params.putStringArray("members[]", lstMember.toArray(new String[lstMember.size()]));

        ApiHelper.call(MainActivity.this, "https://app.example/api/001/party.php", params, new ApiHelper.CallAdapter(MainActivity.this) {
            @Override
            public boolean onSuccess(JSONObject json) {
                String mode = json.optString("mode");
                String partyName = json.optString("partyname");
                JSONArray jsonList = json.optJSONArray("userList");

                String user = mApp.getUsername();
                boolean isPartyOwn = false;
                Set<String> partyUsers = new HashSet<>();

                // jsonList内に自分が含まれていなければグループを作らない
                if (jsonList != null && 0 < jsonList.length()) {
                    final int jsonCount = jsonList.length();
                    for (int index = 0; index < jsonCount; ++index) {
                        String username = jsonList.optString(index);
                        if (!TextUtils.isEmpty(username)) {
                            if (user.equals(username)) {
                                isPartyOwn = true;
                            } else {
                                // The server returns bare usernames, so the suffix is added back
                                // to match the addressed form used elsewhere in this class. The
                                // own name is left out of the member set.
                                partyUsers.add(username + "@messaging.example");
                            }
                        }
                    }
                }

                if (isPartyOwn) {
                    // Office mode is true only when the app mode is exactly "office", and it is
                    // passed on to prepareParty.
                    boolean isOffice = "office".equals(mApp.getAppMode());
                    boolean isFriend = mApp.prepareParty(new Date(), mApp.getUsername(), partyName, partyUsers, isOffice);
                    if (isFriend) {
                        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                        intent.putExtra(App.EXTRA_PARTY, partyName);
                        intent.putExtra(App.EXTRA_MODE, "draw");
                        startActivity(intent);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Drawing with one user needs no server call: the single name is wrapped in a list and handed
     * to ChatActivity in draw mode.
     */
    private void doOpenChatWithDraw(String user) {
        ArrayList<String> lstUser = new ArrayList<>(1);
        lstUser.add(user);
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.putExtra(App.EXTRA_USER_LIST, lstUser);
        intent.putExtra(App.EXTRA_MODE, "draw");
        startActivity(intent);
    }

    /**
     * A null intent is ignored. Each field is overwritten only when its extra is present, so
     * values from an earlier intent stay in place when a later intent leaves that extra out.
     */
    private void getByIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra(App.EXTRA_FIRST)) {
                mExtraFirst = intent.getBooleanExtra(App.EXTRA_FIRST, mExtraFirst);
            }
            if (intent.hasExtra(App.EXTRA_TAB)) {
                mExtraTab = intent.getStringExtra(App.EXTRA_TAB);
                // Reads mExtraFirst, so EXTRA_FIRST must be parsed before EXTRA_TAB. A first
                // launch that opens the contacts group tab marks the initial registration flow; a
                // login's does not, so its launch still shows the latest popup.
                if (mExtraFirst && TAB_TAG_CONTACTS_GROUP.equals(mExtraTab)
                        && !LoginActivity.class.getSimpleName().equals(intent.getStringExtra(App.EXTRA_FROM))) {
                    mInitialRegistFlow = true;
                }
            }
            if (intent.hasExtra(App.EXTRA_USER)) {
                mExtraUser = intent.getStringExtra(App.EXTRA_USER);
            }
            if (intent.hasExtra(App.EXTRA_FROM)) {
                mExtraFrom = intent.getStringExtra(App.EXTRA_FROM);
            }
            // A lockout shows a non-cancelable dialog whose OK button finishes this activity.
            if (intent.hasExtra(App.EXTRA_LOCKOUTED)) {
                mExtraLockouted = intent.getBooleanExtra(App.EXTRA_LOCKOUTED, false);
                if (mExtraLockouted) {
                    showLockoutDialog(getString(R.string.msg_err_account_lockout));
                }
            }
            // 会員解約またはデータクリアが行われた
            if (intent.hasExtra(App.EXTRA_ACCOUNT_DELETED) || intent.hasExtra(App.EXTRA_DATACLEAR)) {
                // If both extras are present, the account-deleted flag wins and StartActivity is
                // given only that one. This activity then finishes.
                Intent goAppStart = new Intent(getApplicationContext(), StartActivity.class);
                if (intent.hasExtra(App.EXTRA_ACCOUNT_DELETED)) {
                    goAppStart.putExtra(App.EXTRA_ACCOUNT_DELETED, true);
                } else if (intent.hasExtra(App.EXTRA_DATACLEAR)) {
                    goAppStart.putExtra(App.EXTRA_DATACLEAR, true);
                }
                startActivity(goAppStart);
                finish();
            }
        }
    }

    /**
     * Adds the blank tab. Its index is the tab count before adding it, its indicator text is
     * empty, and its child view is hidden, so the user can never tap it.
     */
    private void addTabBlind(String id, Class<?> fragClass) {
        FragmentTabHost tabHost = mTabHost;
        TabHost.TabSpec spec = tabHost.newTabSpec(id);
        final int pos = tabHost.getTabWidget().getTabCount();

        spec.setIndicator(TAB_TAG_BLANK);
        tabHost.addTab(spec, fragClass, null);

        tabHost.getTabWidget().getChildAt(pos).setVisibility(View.GONE);

        mTabSpecMap.put(id, spec);
        mTabPosIndexByTag.put(id, pos);
    }

    /**
     * Adds a visible tab with an indicator inflated from tab_main. The index is read before
     * addTab, so it matches the child the new indicator becomes.
     */
    private void addTab(String id, int icon, String text, Class<?> fragClass) {
        FragmentTabHost tabHost = mTabHost;
        TabHost.TabSpec spec = tabHost.newTabSpec(id);
        final int pos = tabHost.getTabWidget().getTabCount();

        final LayoutInflater inflater = LayoutInflater.from(this);
        final View indicator = inflater.inflate(R.layout.tab_main, null);

        // Because the blank tab holds index 0, index 1 is the first visible tab. For example,
        // contacts_group at index 1 loses its leading separator, while messages at index 2 keeps
        // it.
        if (pos <= 1) { // 先頭の表示項目まで
            // セパレータを隠す
            int separatorColor = Color.TRANSPARENT;
            View separator = indicator.findViewById(R.id.separator);
            if (separator != null) {
                separator.setBackgroundColor(separatorColor);
                separator.setVisibility(View.GONE);
            }
        }

        ImageView viewIcon = (ImageView) indicator.findViewById(R.id.icon);
        TextView viewBadge = (TextView) indicator.findViewById(R.id.badge);
        TextView viewText = (TextView) indicator.findViewById(R.id.text);

        viewIcon.setImageResource(icon);
        // Every badge starts hidden. doRefresh shows it once the tab's count is above zero.
        viewBadge.setVisibility(View.GONE);
        viewText.setText(text);

        spec.setIndicator(indicator);
        tabHost.addTab(spec, fragClass, null);

        mTabSpecMap.put(id, spec);
        mTabPosIndexByTag.put(id, pos);
    }

    /**
     * Changes the icon and visibility of a tab that already exists. A tag that was never added is
     * ignored, and the icon is only set when the indicator has an icon view.
     */
    private void updTab(String id, int icon, int visibility) {
        FragmentTabHost tabHost = mTabHost;
        Integer pos = mTabPosIndexByTag.get(id);
        if (pos != null) {
            ImageView viewIcon = (ImageView) tabHost.getTabWidget().getChildAt(pos).findViewById(R.id.icon);
            if (viewIcon != null) {
                viewIcon.setImageResource(icon);
            }
            tabHost.getTabWidget().getChildAt(pos).setVisibility(visibility);
        }
    }

    /**
     * Callers get no sign that a switch was skipped while canFragmentCommit is false.
     */
    public void setCurrentTabByTag(String id) {
        if (canFragmentCommit) {
            mTabHost.setCurrentTabByTag(id);
        }
    }

    /**
     * A count of zero or less removes the entry, which reads as zero. Nothing is redrawn here: the
     * change shows at the next doRefresh, and for the messages and others tags doRefresh
     * overwrites the stored value.
     */
    public void setBadgeByTag(String id, long cnt) {
        if (0 < cnt) {
            mTabBadgeMap.put(id, cnt);
        } else {
            mTabBadgeMap.remove(id);
        }
    }

    /**
     * Reads the unread counts from the database on the calling thread, then posts the drawing to
     * the main handler. The tab widget is only touched on the main thread, even when a broadcast
     * triggered this call.
     */
    @Override
    public void doRefresh() {
        final long AID = mApp.getAID();
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();

        boolean isOffice = "office".equals(mApp.getAppMode());
        long unreadMessageCnt = DbHelper.getUnreadCount(db, AID, isOffice);
        long unreadFriendplazaMsgCnt = DbHelper.getFriendplazaMessageUnreadCount(db);

        // Friend plaza messages count only while its menu is shown. For example, 3 unread messages
        // and 2 unread plaza messages give a badge of 3 with the menu hidden and 5 with it shown.
        long unreadCnt = unreadMessageCnt + (!mApp.isFriendPlazaDispMenu() ? 0 : unreadFriendplazaMsgCnt);
        mTabBadgeMap.put(TAB_TAG_MESSAGES, unreadCnt);

        long unreadPlazaCnt = 0;
        // The others tab shows only the unread news count, which doNewsBatchCheck stores.
        unreadPlazaCnt += mApp.getNewsUnreadCount();
        mTabBadgeMap.put(TAB_TAG_OTHERS, unreadPlazaCnt);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final TabWidget tabWidget = mTabHost.getTabWidget();
                // The counter starts at -1 so that the first key, the blank tab, maps to child 0.
                // This only lines up because mTabSpecMap keeps the order the tabs were added in.
                int tabCount = -1;
                for (String tag : mTabSpecMap.keySet()) {
                    ++tabCount;
                    Long badge = mTabBadgeMap.get(tag);
                    // Tags with no entry, or with a count of zero or less, show nothing: the text
                    // is set to "0" and the badge view is hidden.
                    long unreadCnt = (badge != null && 0 < badge.intValue()) ? badge.intValue() : 0;
                    TextView view = (TextView) tabWidget.getChildAt(tabCount).findViewById(R.id.badge);
                    if (view != null) {
                        view.setText(String.valueOf(unreadCnt));
                        view.setVisibility((0 < unreadCnt) ? View.VISIBLE : View.GONE);
                    }
                }
                // Only the four themed tabs get their icons looked up again and are forced
                // visible. The game list, members and schedule tabs keep the icons and visibility
                // they were given in doCreate.
                updTab(TAB_TAG_CONTACTS_GROUP, ThemeUtil.getResourceId(mApp.getThemeId(), "MAIN_FOOTER_CONTACT"), View.VISIBLE);
                updTab(TAB_TAG_MESSAGES, ThemeUtil.getResourceId(mApp.getThemeId(), "MAIN_FOOTER_MESSAGE"), View.VISIBLE);
                updTab(TAB_TAG_IMPORTS, ThemeUtil.getResourceId(mApp.getThemeId(), "MAIN_FOOTER_FRIEND"), View.VISIBLE);
                updTab(TAB_TAG_OTHERS, ThemeUtil.getResourceId(mApp.getThemeId(), "MAIN_FOOTER_OTHER"), View.VISIBLE);
            }
        });
    }

    @Override
    public void setFooterVisible(boolean isVisible) {
        myFooter.setVisibility(isVisible? View.VISIBLE : View.GONE);
        myDummyFooter.setVisibility(isVisible? View.VISIBLE : View.GONE);
    }

    public boolean isEditContactMode() {
        return mIsEditContactMode;
    }

    /**
     * The drawer's edit contacts button sets this just before sending the contacts tab through the
     * blank tab.
     */
    public void setEditContactMode(boolean isEditContactMode) {
        mIsEditContactMode = isEditContactMode;
    }

    public boolean isEditMessageMode() {
        return mIsEditMessageMode;
    }

    /**
     * The drawer's edit messages button sets this just before sending the messages tab through the
     * blank tab.
     */
    public void setEditMessageMode(boolean isEditMessageMode) {
        mIsEditMessageMode = isEditMessageMode;
    }

    /**
     * Builds the side drawer from sidedrawer_contacts_group and looks up its views after that
     * layout is attached. One shared listener first toggles the drawer, which closes it because a
     * button was just tapped, and then acts on the id of the view that was clicked.
     */
    private void initSideDrawer() {
        mSideDrawer = new SimpleSideDrawer(getActivity());
        mSideDrawer.setLeftBehindContentView(R.layout.sidedrawer_contacts_group);

        mySideProfile = (ViewGroup) getViewById(R.id.mySideProfile);
        mySideProfileAvatar = (ProfileImageView) getViewById(R.id.mySideProfileAvatar);
        mySideProfileName = (TextView) getViewById(R.id.mySideProfileName);
        mySideCreateGroupBtn = (Button) getViewById(R.id.mySideCreateGroupBtn);
        mySideEditContactBtn = (Button) getViewById(R.id.mySideEditContactBtn);
        mySideCreateMessageBtn = (Button) getViewById(R.id.mySideCreateMessageBtn);
        mySideEditMessageBtn = (Button) getViewById(R.id.mySideEditMessageBtn);
        mySideDrawSelectBtn = (Button) getViewById(R.id.mySideDrawSelectBtn);
        mySidePaintSelectBtn = (Button) getViewById(R.id.mySidePainterSelectBtn);
        mySideFriendPlazaBtn = (Button) getViewById(R.id.mySideFriendPlazaBtn);
        mySidePublicAccountBtn = (Button) getViewById(R.id.mySidePublicAccountBtn);
        mySideInviteBtn = (Button) getViewById(R.id.mySideInviteBtn);
        mySideNewsBtn = (Button) getViewById(R.id.mySideNewsBtn);
        mySideSearchIDBtn = (Button) getViewById(R.id.mySideSearchIDBtn);
        mySideSettingBtn = (Button) getViewById(R.id.mySideSettingBtn);
        View.OnClickListener btnClick = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleLeftDrawer();

                switch (v.getId()) {
                    case R.id.mySideProfileAvatar:
                        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.mySideCreateGroupBtn:
                        intent = new Intent(getApplicationContext(), GroupEditActivity.class);
                        startActivity(intent);
                        break;

                    // The edit flag is set first. The blank-then-contacts switch is posted to run
                    // after this click, and it reenters the contacts tab even if contacts is
                    // already the current tab.
                    case R.id.mySideEditContactBtn:
                        setEditContactMode(true);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setCurrentTabByTag(TAB_TAG_BLANK);
                                setCurrentTabByTag(TAB_TAG_CONTACTS_GROUP);
                            }
                        });
                        break;

                    // Posted so the picker is started after the current click has been handled.
                    case R.id.mySideCreateMessageBtn:
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doCreateMessageNew();
                            }
                        });
                        break;

                    case R.id.mySideEditMessageBtn:
                        setEditMessageMode(true);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setCurrentTabByTag(TAB_TAG_BLANK);
                                setCurrentTabByTag(TAB_TAG_MESSAGES);
                            }
                        });
                        break;

                    case R.id.mySideDrawSelectBtn:
                        doStartDrawingChat();
                        break;

                    case R.id.mySidePainterSelectBtn:
                        doStartPainterSelect();
                        break;

                    case R.id.mySideFriendPlazaBtn:
                        doStartFriendPlaza();
                        break;

                    case R.id.mySidePublicAccountBtn:
                        doStartPublicAccount();
                        break;

                    case R.id.mySideInviteBtn:
                        intent = new Intent(getApplicationContext(), BeginInviteActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.mySideNewsBtn:
                        startActivity(mApp.getNewsIntent());
                        break;

                    // Going through the blank tab makes sure the imports tab is really reentered,
                    // even if it is already the current one.
                    case R.id.mySideSearchIDBtn:
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setCurrentTabByTag(TAB_TAG_BLANK);
                                setCurrentTabByTag(TAB_TAG_IMPORTS);
                            }
                        });
                        break;

                    case R.id.mySideSettingBtn:
                        intent = new Intent(getApplicationContext(), SettingsActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        };

        mySideCreateGroupBtn.setOnClickListener(btnClick);
        mySideEditContactBtn.setOnClickListener(btnClick);
        mySideCreateMessageBtn.setOnClickListener(btnClick);
        mySideEditMessageBtn.setOnClickListener(btnClick);

        mySidePaintSelectBtn.setOnClickListener(btnClick);
        mySideDrawSelectBtn.setOnClickListener(btnClick);
        mySideFriendPlazaBtn.setOnClickListener(btnClick);
        mySidePublicAccountBtn.setOnClickListener(btnClick);
        mySideInviteBtn.setOnClickListener(btnClick);
        mySideNewsBtn.setOnClickListener(btnClick);

        mySideProfileAvatar.setOnClickListener(btnClick);

        mySideSearchIDBtn.setOnClickListener(btnClick);
        mySideSettingBtn.setOnClickListener(btnClick);

        // The profile header is filled here at creation, and doInitialize fills it again each time
        // it runs.
        setUserProfileToLayout();
    }

    /**
     * Opens the painter in portrait, with its labels passed as string resource ids. The same cache
     * file path is passed as EXTRA_OUTPUT every time, and the result comes back as
     * REQUEST_SHORT_CUT.
     */
    public void doStartPainterSelect() {
        Intent painterIntent = new Intent(MainActivity.this, PainterActivity.class);
        final File localImageFile = new File(getCacheDir(), "painted.image.png");
        final Uri uri = Uri.fromFile(localImageFile);
        painterIntent.putExtra("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        painterIntent.putExtra("extra_no_contents_text", R.string.com_noSendData);
        painterIntent.putExtra("extra_done_text", R.string.com_send);
        painterIntent.putExtra("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
        painterIntent.putExtra("extra_back_text", R.string.com_back);
        painterIntent.putExtra("extra_back_confirm_text", R.string.msg_confrim_exit);

        painterIntent.putExtra("extra_from_continued", false);
        painterIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(painterIntent, REQUEST_SHORT_CUT);
    }

    /**
     * The contact pick comes back as REQUEST_CREATE_MESSAGE_DRAW. The from extra here is the full
     * class name, while getFrom returns the simple name.
     */
    public void doStartDrawingChat() {
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
        intent.putExtra(App.EXTRA_FROM, MainActivity.class.getName());
        startActivityForResult(intent, REQUEST_CREATE_MESSAGE_DRAW);
    }

    public void doStartCircleLand() {
        Intent intent = new Intent(getApplicationContext(), DrawRoomSelectActivity.class);
        startActivity(intent);
    }

    /**
     * Does nothing while the friend plaza menu is turned off, so calls from elsewhere cannot open
     * it either.
     */
    public void doStartFriendPlaza() {
        if (mApp.isFriendPlazaDispMenu()) {
            Intent intent = new Intent(getApplicationContext(), FriendPlazaActivity.class);
            startActivity(intent);
        }
    }

    public void doStartPublicAccount() {
        Intent intent = new Intent(getApplicationContext(), PublicAccountListActivity.class);
        startActivity(intent);
    }

    @Override
    public void toggleLeftDrawer() {
        if (mSideDrawer.isClosed()) {
            mSideDrawer.openLeftSide();
        } else {
            mSideDrawer.closeLeftSide();
        }
    }

    /**
     * Looks up the own contact row by account id and the suffixed username. If decodeByteArray
     * cannot decode the stored photo bytes it returns null, which leaves the avatar empty. With no
     * row or no photo, the theme's default avatar for that username is shown. A missing nickname
     * falls back to the generic profile label.
     */
    private void setUserProfileToLayout() {
        final long AID = mApp.getAID();
        final String userMe = mApp.getUsername() + "@messaging.example";
        final DbHelper helper = DbHelper.getInstance(getApplicationContext());
        DbPerson myInfo = DbPerson.findByUser(helper.getReadableDatabase(), AID, userMe);
        if (myInfo != null && myInfo.photo1 != null) {
            byte[] photo = myInfo.photo1;
            Bitmap bm = BitmapFactory.decodeByteArray(photo, 0, photo.length);
            mySideProfileAvatar.setImageBitmap(bm);
        } else {
            mySideProfileAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), mApp.getUsername()));
        }
        final String nickname = (myInfo == null) ? null : myInfo.nickname;
        if (nickname != null) {
            mySideProfileName.setText(nickname);
        } else {
            mySideProfileName.setText(R.string.com_profile);
        }
    }

    public FragmentTabHost getTabHost() {
        return mTabHost;
    }

    /**
     * Same picker as doCreateMessageNew. Only the request code differs, and it decides whether a
     * group of several users opens directly or through the server.
     */
    public void doCreateMessageOld() {
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
        startActivityForResult(intent, REQUEST_CREATE_MESSAGE_OLD);
    }

    public void doCreateMessageNew() {
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
        startActivityForResult(intent, REQUEST_CREATE_MESSAGE_NEW);
    }

    public void doOpenPartyChatOld(ArrayList<String> users) {
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.putExtra(App.EXTRA_USER_LIST, users);
        startActivity(intent);
    }

    /**
     * A simple class name. getByIntent compares EXTRA_FROM with the same form of the LoginActivity
     * name.
     */
    @Override
    public String getFrom() {
        return MainActivity.class.getSimpleName();
    }

    /**
     * Builds the same group request as doOpenPartyChatNewWithDraw, stripping the domains and
     * skipping empty names. What happens on success is left to the callAdapter the caller passes
     * in, usually one from setUpCallBack.
     */
    public void doOpenPartyChatNew(List<String> lstName, ApiHelper.CallAdapter callAdapter) {
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        ArrayList<String> lstMember = new ArrayList<>();
        for (String user : lstName) {
            if (!TextUtils.isEmpty(user)) {
                lstMember.add(user.split("@")[0]);
            }
        }
        params.putStringArray("members[]", lstMember.toArray(new String[lstMember.size()]));

        ApiHelper.call(MainActivity.this, "https://app.example/api/001/party.php", params, callAdapter);
    }

    /**
     * The returned callback starts the group chat only when the response lists the own username
     * and mApp.prepareParty returns true. paintUri, which may be null, is attached as
     * "painter_uri" only when present.
     */
    private ApiHelper.CallAdapter setUpCallBack(final Uri paintUri) {
        return new ApiHelper.CallAdapter(this) {
            @Override
            public boolean onSuccess(JSONObject json) {
                JSONArray jsonList;
                String mode = json.optString("mode");
                String partyName = json.optString("partyname");
                jsonList = json.optJSONArray("userList");

                String user = mApp.getUsername();
                boolean isPartyOwn = false;
                Set<String> partyUsers = new HashSet<>();

                // jsonList内に自分が含まれていなければグループを作らない
                if (jsonList != null && 0 < jsonList.length()) {
                    final int jsonCount = jsonList.length();
                    for (int index = 0; index < jsonCount; ++index) {
                        String username = jsonList.optString(index);
                        if (!TextUtils.isEmpty(username)) {
                            if (user.equals(username)) {
                                isPartyOwn = true;
                            } else {
                                partyUsers.add(username + "@messaging.example");
                            }
                        }
                    }
                }

                if (isPartyOwn) {
                    boolean isOffice = "office".equals(mApp.getAppMode());
                    boolean isFriend = mApp.prepareParty(new Date(), mApp.getUsername(), partyName, partyUsers, isOffice);
                    if (isFriend) {
                        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                        intent.putExtra(App.EXTRA_PARTY, partyName);

                        if (paintUri != null) {
                            intent.putExtra("painter_uri", paintUri);
                        }
                        startActivity(intent);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onFailure(JSONObject json) {
                // A null response is treated as a lost connection and shows a toast. Any other
                // failure goes to the default CallAdapter handling.
                if (json == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                } else {
                    super.onFailure(json);
                }
            }
        };
    }

    /**
     * Opens a direct chat with a one-item user list. The drawing Uri is attached only when it is
     * non-null.
     */
    private void doOpenChat(String user, Uri paintUri) {
        ArrayList<String> lstUser = new ArrayList<>(1);
        lstUser.add(user);
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.putExtra(App.EXTRA_USER_LIST, lstUser);

        if (paintUri != null) {
            intent.putExtra("painter_uri", paintUri);
        }
        startActivity(intent);
    }

    @Override
    public void onTabChanged(String tabId) {
        if (!MainActivity.TAB_TAG_MESSAGES.equals(tabId)) {
            MainMessagesFragment frag = (MainMessagesFragment) getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_TAG_MESSAGES);
            if (frag != null) {
                frag.clearAnimation();
            }
        }
    }

    private class MessageReceivedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            doRefresh();
        }
    }

    private class FriendPlazaSettingChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switchDispFriendPlazaMenu();
        }
    }

    private class ThemeChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the footer sizes react at once. The tab icons pick up the new theme on the next
            // doRefresh.
            refreshFooter();
        }
    }

    private class VersionCheckedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The popup serials are compared once the version check has finished, so they are read
            // after that check has run.
            doPopupCheck();
        }
    }

    /**
     * Compares stored popup serials. For example, with current 3 and latest 5, the popup is shown
     * and OK stores 5, so the next check goes straight to checkNewLp. Cancelling does not store
     * the new serial. In a registration flow, 5 is stored without a dialog and checkNewLp is not
     * called.
     */
    private void doPopupCheck() {
        final int serialCurrent = mApp.getPopupSerialCurrent();
        final int serialLatest = mApp.getPopupSerialLatest();
        if (serialCurrent < serialLatest) {
            if (mInitialRegistFlow) {
                mApp.setPopupSerialCurrent(serialLatest);
            } else {
                // The popup address gets the common API parameters plus the language and os as
                // query parameters.
                Uri.Builder builder = Uri.parse("https://app.example/service/v1/news/popup").buildUpon();
                Bundle params = CtxUtil.getCommonApiParam(getApplicationContext());
                params.putString("lang", App.getApiLanguage());
                params.putString("os", "android");
                CtxUtil.appendQueryParameter(builder, params);
                final String url = builder.toString();
                WebAlertDialog dialog = new WebAlertDialog.Builder(MainActivity.this)
                        .setUrl(url)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mApp.setPopupSerialCurrent(serialLatest);
                                checkNewLp();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                checkNewLp();
                            }
                        })
                        .setCancelable(false)
                        .create();
                dialog.show();
            }
        } else {
            checkNewLp();
        }
    }

    private void doNewsBatchCheck() {
        final Date CUR = new Date();
        final Date PRV = mApp.getNewsLastCheckDatetime();
        // Runs at most once every 300000 ms, which is five minutes. After a check at 12:00:00, a
        // call at 12:04 is skipped and one at 12:06 runs. The time is stored before the request is
        // sent, so a second startup inside the window does not send another request.
        if (PRV == null || CUR.getTime() - PRV.getTime() > 300000L) {
            mApp.setNewsLastCheckDatetime(CUR); // 処理前に時刻を更新
            Date lastviewDatetime = mApp.getNewsLastViewDatetime();
            // A missing last-view time is set to now and stored, so the first request asks about
            // news from this moment on.
            if (lastviewDatetime == null) {
                lastviewDatetime = new Date();
                mApp.setNewsLastViewDatetime(lastviewDatetime);
            }

            final String lang = getResources().getConfiguration().locale.getLanguage();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The last-view time is written out as UTC and read back as local time, which moves
            // the epoch value by the zone offset. For example, at UTC+9, 00:00 UTC becomes 15:00
            // UTC on the day before. If parsing fails, the "last" parameter is left out.
            final String datetimeUTC = format.format(lastviewDatetime);
            format.setTimeZone(TimeZone.getDefault());
            Date locatedDateTime = null;
            try {
                locatedDateTime = format.parse(datetimeUTC);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Bundle params = new Bundle();
            params.putString("lang", lang);
            params.putString("os", "android");
            if (locatedDateTime != null) {
                params.putLong("last", locatedDateTime.getTime());
            }

            final Uri apiUrl = Uri.parse("https://app.example/service/v1/news");
            AsyncTaskExecutionHelper.executeParallel(new BaseJsonTask(apiUrl.toString(), getActivity()){
                @Override
                protected void onPostExecute(JSONObject json) {
                    if (json != null) {
                        // The unread count is stored whenever the status is ok, but badges are
                        // only redrawn when it is above zero. A zero count shows up at the next
                        // doRefresh.
                        if ("ok".equals(json.optString("status"))) {
                            int unreadCnt = json.optInt("unread");
                            mApp.setNewsUnreadCount(unreadCnt);
                            if (0 < unreadCnt) {
                                doRefresh();
                            }
                        }
                    } else {
                        Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Bundle[] { params });
        }
    }

    /**
     * One-shot popup: the flag is cleared right after show, so the page appears once no matter how
     * it is closed. Both buttons only close the dialog.
     */
    private void doInitialPopupCheck() {
        if (mApp.isShowInitialPopup()) {
            Uri.Builder builder = Uri.parse("https://app.example/inapp/start.php").buildUpon();
            Bundle params = CtxUtil.getCommonApiParam(getApplicationContext());
            params.putString("user", mApp.getUsername());
            CtxUtil.appendQueryParameter(builder, params);
            final String url = builder.toString();
            WebAlertDialog dialog = new WebAlertDialog.Builder(MainActivity.this)
                    .setUrl(url)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 特に何もしない
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // 特に何もしない
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
            mApp.setShowInitialPopup(false);
        }
    }

    private void checkNewLp() {
        List<String> lptList = mApp.getNewLpList();
        // 招待キャンペーンに当選した場合はお祝いLPに誘導する
        final DbInviteHelper inviteHelper = DbInviteHelper.getInstance(getApplicationContext());
        // Counts the rows in the invite database's mail table. At 10 or more, phase 2 is marked
        // together with phase 1, so camp1 is never added after that. From 5 to 9, only camp1 is
        // added. Each phase adds its entry only once. For example, 7 gives camp1 and a later 12
        // gives camp2.
        final long invited = DatabaseUtils.longForQuery(inviteHelper.getReadableDatabase(), "SELECT COUNT(*) FROM mail", null);
        if (10 <= invited) {
            if (!mApp.getCpInvitePhase2()) {
                mApp.setCpInvitePhase2(true);
                mApp.setCpInvitePhase1(true);
                lptList.add("camp2");
            }
        } else if (5 <= invited) {
            if (!mApp.getCpInvitePhase1()) {
                mApp.setCpInvitePhase1(true);
                lptList.add("camp1");
            }
        }
        final String message = getString(R.string.iso_main_info_gaveYouStamp);
        // The message is the same whatever the list holds. The list is replaced with an empty one
        // after showing the dialog, so it appears once per batch of entries. Its OK button leads
        // to the free stamp page.
        if (lptList != null && 0 < lptList.size()) {
            CustomAlertDialog dialog = new CustomAlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                    doStartStampCorner();
                }
            }).create();
            dialog.show();
            mApp.setNewLpList(new ArrayList<String>());
        }
    }

    /**
     * Opens the stamp screen with the free stamp fragment chosen, then finishes this activity.
     */
    private void doStartStampCorner(){
        Intent intent = new Intent(getApplicationContext(), StampActivity.class);
        intent.putExtra(Intents.INTENT_KEY_TARGET_FRAGMENT_ID, R.id.myFragmentStampFree);
        startActivity(intent);
        finish();
    }

    /**
     * Returns the empty blank tag until a real tab has been selected.
     */
    public String getCurrentFragmentTag() {
        return mTabHost.getCurrentTabTag();
    }

    /**
     * The null checks cover calls made before initSideDrawer has found the button. Otherwise the
     * button is shown or hidden to match the current friend plaza setting.
     */
    private void switchDispFriendPlazaMenu(){
        if (mySideFriendPlazaBtn != null && !mApp.isFriendPlazaDispMenu()) {
            mySideFriendPlazaBtn.setVisibility(View.GONE);
        } else if(mySideFriendPlazaBtn != null && mApp.isFriendPlazaDispMenu()) {
            mySideFriendPlazaBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK also finishes this
     * activity.
     */
    private void showLockoutDialog(String message) {
        CustomAlertDialog.Builder dialogBuilder = new CustomAlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        CustomAlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
