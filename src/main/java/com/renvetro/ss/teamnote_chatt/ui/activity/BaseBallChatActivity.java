package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import com.braratia.QuickAction.QuickActionBar;
import com.renvetro.ss.common.DetectableKeyboardEventLayout;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.Res;
import com.renvetro.ss.teamnote_chatt.custom.ViewStampPreview;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.manager.GreetingManager;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeImageView;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivedReceiver;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TalkChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.loader.GroupContactLoader;
import com.renvetro.ss.teamnote_chatt.ui.adapter.EmojiPagerAdapter;
import com.renvetro.ss.teamnote_chatt.ui.adapter.HistoryGridAdapter;
import com.renvetro.ss.teamnote_chatt.ui.adapter.StampPagerAdapter;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.simonvt.messagebar.MessageBar;

public class BaseBallChatActivity extends ChatActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>,MessageReceivable
{

    /**
     * A one-to-one chat target. The one-argument constructor leaves targetUserId null.
     */
    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;

        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }

    }

    /**
     * A chat with a party, identified by targetParty.
     */
    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }

    }

    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }

    /**
     * A marker base type; the chat kind is chosen by instanceof checks against its subclasses.
     */
    public static abstract class ChatParam {
    }

    private boolean canUsePhone;

    private static final String TAB_HISTORY = "TAB_HISTORY";

    private static final String TAB_GO_CORNER = "TAB_GO_CORNER";

    private String mExtraFrom;

    /**
     * The left header button goes back to main and the right one requests QR code data.
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        @Override
        public void onClickBtnLeft(View view) {
            doBackToMain();
        }

        @Override
        public void onClickBtnRight(View view) {
            getDataQRCode();
        }

    }

    private HeaderManager mHeaderManager;

    private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

    private ViewGroup myMain;

    private ViewGroup myInput;

    private ViewGroup myInputOverlay;

    private ViewGroup myExtraPad;

    private ViewGroup myIconPad;

    private ViewGroup myIconPadEmoji;

    private ViewGroup myIconPadStamp;

    private int mCurrentOverlayHeight;

    private ListView myListView;

    private int mLastUnreadDrawIndex = -1;

    private String mTitle;

    private String mTargetBuniq;

    private boolean mBlocked = false;

    //Tconnectユーザかどうか
    private boolean isTconnectUser = false;

    private boolean isPublicAccount = false;

    private GreetingManager mGreetingManager;

    private NameManager mNameManager;

    private FriendPlazaUser mFriendPlazaUser;

    private boolean isDeletedFriend = false;

    private boolean isBlockedFriend = false;

    private ViewFlipper myViewFlipper;

    private  ProgressBar myProgressBar;

    private RelativeLayout mySend;

    private MessageBar mMessageBar;

    private BroadcastReceiver mMqttConnectedReceiver;

    private boolean mDenyCloseBottom;

    private String targetGroup;

    private GroupWithDrawReceiver mGroupWithDrawReceiver;

    /**
     * The receiver is given this activity as its MessageReceivable. Being final, the same instance
     * must be used for both register and unregister.
     */
    private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver(this);

    private boolean mRefreshAtFocusChanged = false;

    private boolean firstStartUp = true;

    private VideoManager mVideoManager;

    private ViewGroup mySnapDeco;

    private ViewGroup myScrapBook;

    private ViewGroup myContact;

    private ViewGroup myCamera;

    private ViewGroup myGallery;

    private ViewGroup myMap;

    private ViewGroup myIllust;

    private ViewGroup myDraw;

    private ViewGroup myPhrase;

    private ViewGroup myGreet;

    private ViewGroup myPhonePanel;

    private ViewGroup mVideo;

    private Button myTransferButton;

    private Button myDeleteButton;

    private EditTextMessage myMessage;

    private LinearLayout mySwitchExtraPad;

    private LinearLayout myMenuPhone;

    private LinearLayout myMenuKeyboard;

    private LinearLayout myMenuEmoji;

    private LinearLayout myMenuStamp;

    private ThemeImageView myMenuPhoneImageView;

    private Uri sendUri;

    private LinearLayout mSelectedMenu;

    //スクラップブック保存用
    private ArrayList<String> scrapInfoKey;

    private ViewGroup myEmojiTabLayout;

    private ViewGroup myStampTabLayout;

    private DetectableKeyboardEventLayout myBaseLayout;

    private ViewPager myEmojiViewPager;

    private ViewPager myStampViewPager;

    private HorizontalScrollView myEmojiTabScroll;

    private HorizontalScrollView myStampTabScroll;

    private View mSelectedEmojiTab;

    private View mSelectedStampTab;

    private EmojiPagerAdapter mEmojiPagerAdapter;

    private StampPagerAdapter mStampPagerAdapter;

    private ViewGroup myGroupOverlay;

    private boolean isSending;

    private boolean isForceIncrementRunning;

    private GridView myHistoryGrid;

    private LinearLayout myEmojiHistory;

    private LinearLayout myEmojiBack;

    private HistoryGridAdapter mEmojiHistoryGridAdapter;

    private StampManager mStampManager;

    private ViewStampPreview mStampPreview;

    private PhotoManager mPhotoManager;

    private boolean mOnCheckIsTextEditor = true;

    private QuickActionBar mQuickActionGrid;

    private String restoreTarget;

    private int mPreVisibleCount = 0;

    /**
     * Stamp entries cached per stamp tab index. The stamp update receiver replaces entries in
     * place.
     */
    private SparseArray<List<DbStampEntry>> mStampSparseArray = new SparseArray<>();

    private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<>();

    private List<Res.Emo> mEmojiHistoryList = new ArrayList<>();

    private Handler mHandler = new Handler();

    private String mCurrentMode;

    private List<GroupContactInfo> mGroupContactInfoList;

    private ChatParam mChatParam;

    private ArrayList<ChatInfo> mChatList;

    private CompositeDisposable mCompositeDisposable;

    private RxPermission mRxPermission;

    private ArrayAdapter<ChatInfo> mAdapterChat;

    private ProgressDialog mProgressDialog;

    private Intent mIntent;

    private Animation mAnimMoveInTop;

    private Animation mAnimMoveOutTop;

    private List<String> mUsers;

    /**
     * Request codes must stay distinct so each result can be routed. REQUEST_TRANSFER and
     * REQUEST_ULSEE are public so other classes can use the same values.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 10;

    private static final int REQUEST_GET_CONTENT = 21;

    private static final int REQUEST_PAINTER = 30;

    private static final int REQUEST_GREETING = 40;

    private static final int REQUEST_GREETING_PREVIEW = 50;

    private static final int REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY = 60;

    private static final int REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN = 70;

    private static final int REQUEST_CONTACT_SELECT_FOR_SEND = 80;

    private static final int REQUEST_GET_IMAGE_CHAT_BACKGROUND = 90;

    private static final int REQUEST_GET_CAMERA_CHAT_BACKGROUND = 100;

    private static final int REQUEST_MAP = 102;

    private static final int REQUEST_CROP = 105;

    public static final int REQUEST_TRANSFER = 106;

    public static final int REQUEST_ULSEE = 120;

    /**
     * The delay is in milliseconds, 200 ms.
     */
    private static final int TASK_FOR_REFRESH_DELAY_MILLIS = 200;

    private Runnable mRunnable;

    /**
     * Child indices of myViewFlipper. They must match the order of the children in the layout.
     */
    private static final int CHILD_ID_ICON_PAD = 0;

    private static final int CHILD_ID_EXTRA_PAD = 1;

    private static final int PAD_ANIM_DURATION = 300;

    /**
     * Loader IDs must differ within one LoaderManager, or the group loader would reuse the chat
     * loader's callbacks.
     */
    private static final int LOADER_ID = 0;

    //Group更新用
    private static final int LOADER_ID_GROUP = 1;

    //初回読み込みポジション
    public static final int NEXT_LOAD_POSITION = 5;

    private Game mGame;

    @BindView(R.id.tvTeamName)
    TextView mTvTeamName;

    @BindView(R.id.tvOppTeamName)
    TextView mTvOppTeamName;

    @BindView(R.id.tvInning)
    TextView mTvInning;

    @BindView(R.id.tvScoreCount)
    TextView mTvScoreCount;

    @BindView(R.id.tvOppositionScoreCount)
    TextView mTvOppositionScoreCount;

    @BindView(R.id.tvBatterName)
    TextView mtvBatterName;

    @BindView(R.id.tvBatterOrder)
    TextView mTvBatterOrder;

    @BindView(R.id.imgBatterPostion)
    ImageView mImgBatterPostion;

    @BindView(R.id.imgBallCount)
    ImageView mImgBallCount;

    @BindView(R.id.imgStrikeCount)
    ImageView mImgStrikeCount;

    @BindView(R.id.imgOutCount)
    ImageView mImgOutCount;

    @BindView(R.id.tv_bottom)
    TextView mTvBottom;

    @BindView(R.id.ll_input_live)
    LinearLayout mLlInputLive;

    @BindView(R.id.myteamview)
    View mVmyteam;

    @BindView(R.id.oppteamview)
    View mVoppteam;

    // Closes the chat unless the current user is still a member of the group.
    private final LoaderManager.LoaderCallbacks<List<GroupContactInfo>> mLoaderCallbacksGroup =
            new LoaderManager.LoaderCallbacks<List<GroupContactInfo>>() {
        @Override
        public Loader<List<GroupContactInfo>> onCreateLoader(int id, Bundle args) {
            return new GroupContactLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<List<GroupContactInfo>> loader, List<GroupContactInfo> list) {
            mGroupContactInfoList = list;
            // A null or empty member list is treated as a failure: a toast is shown and the chat
            // closes. Only a non-empty list goes on to the membership check.
            if (list != null && list.size() >= 1) {
                // Membership is matched on the full JID, so the user name has to get the same
                // domain suffix the loader reports in info.user.
                String myJid = mApp.getUsername() + "@chat.example";
                boolean isMember = false;
                for (GroupContactInfo info : list) {
                    // The constant is on the left so an entry with a null state counts as not a
                    // member instead of throwing.
                    if ("member".equals(info.state) && myJid.equals(info.user)) {
                        isMember = true;
                        break;
                    }
                }
                // A user who is not a member leaves the chat with no toast. The failure toast
                // below is only for a missing or empty list.
                if (!isMember) {
                    finish();
                } else {
                    doChangeGroupMode();
                }
                return;
            }
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToGetGroupInfo, Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onLoaderReset(Loader<List<GroupContactInfo>> loader) {
        }
    };

    /**
     * When run, this calls doStartPainter(true).
     */
    private Runnable mCallbackOnFail_painter = new Runnable() {
        @Override
        public void run() {
            doStartPainter(true);
        }
    };

    /**
     * This calls doRefresh(false, true, false) and is the task behind mRunnable-style delayed
     * refreshes through mHandler.
     */
    private final Runnable mTaskForRefresh = new Runnable() {
        @Override
        public void run() {
            Logger.dbg("task", "mTaskForRefresh#run");
            doRefresh(false, true, false);
        }
    };

    // Refreshes the title and the list when a contact shown in this chat was updated.
    private final BroadcastReceiver mContactUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive while the activity is finishing, so no database reads or
            // view updates are done then.
            if (getActivity().isFinishing()) {
                return;
            }
            // Until the chat adapter exists there is nothing to refresh or cast.
            if (mAdapterChat == null) {
                return;
            }
            ChatAdapter adapter = (ChatAdapter) mAdapterChat;
            HashSet<String> titleUsers = new HashSet<>();
            HashSet<String> listUsers = new HashSet<>();
            Long aid = mApp.getAID();
            SQLiteDatabase readableDatabase = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
            // Users in the title are the one-to-one target, or every member of the party for a
            // NewPartyChatParam. Any other ChatParam adds no title users here.
            if (mChatParam instanceof UserChatParam) {
                String targetUser = ((UserChatParam) mChatParam).targetUser;
                titleUsers.add(targetUser);
                listUsers.add(targetUser);
            } else if (mChatParam instanceof PartyChatParam && mChatParam instanceof NewPartyChatParam) {
                for (DbExchangeParty party : DbExchangeParty.findByParty(readableDatabase, aid,
                        ((NewPartyChatParam) mChatParam).targetParty)) {
                    String user = party.user;
                    titleUsers.add(user);
                    listUsers.add(user);
                }
            }
            // Contacts shared inside visible messages affect only the list, not the title.
            for (ChatInfo info : adapter.getVisibleChatInfoList()) {
                if (info instanceof TalkChatInfo) {
                    ChatInfo.Body body = ((TalkChatInfo) info).getBody();
                    if (body instanceof ChatInfo.ContactBody) {
                        listUsers.add(UserUtil.parseJid(((ChatInfo.ContactBody) body).getUsername()));
                    }
                }
            }
            // With no EXTRA_USERS in the intent, neither flag is set and nothing is refreshed.
            String[] users = intent.getStringArrayExtra(App.EXTRA_USERS);
            boolean titleChanged = false;
            if (users != null) {
                for (String user : users) {
                    if (titleUsers.contains(user)) {
                        titleChanged = true;
                        break;
                    }
                }
            }
            boolean listChanged = false;
            if (users != null) {
                for (String user : users) {
                    // Every title user is also put in listUsers, so listChanged is always true
                    // when titleChanged is.
                    if (titleUsers.contains(user) || listUsers.contains(user)) {
                        listChanged = true;
                        break;
                    }
                }
            }
            Logger.dbg("chat", "titleChanged = " + titleChanged);
            if (titleChanged) {
                updateTitle(readableDatabase, aid);
            }
            Logger.dbg("chat", "listChanged = " + listChanged);
            if (listChanged) {
                mAdapterChat.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver mStampUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (App.ACTION_STAMP_UPDATED.equals(action)) {
                String stampCode = intent.getStringExtra(Intents.INTENT_KEY_STAMP_CODE);
                // An empty or missing stamp code reloads all stamps. A known code reloads only its
                // own tab, and an unknown code adds a new tab.
                if (TextUtils.isEmpty(stampCode)) {
                    refreshStamp();
                } else if (getStampTabIndex(stampCode) > -1) {
                    // The tab index is taken before the asynchronous load, and the callback stores
                    // the entries under that index.
                    final int index = getStampTabIndex(stampCode);
                    mStampManager.loadEntryList(stampCode, new StampManager.OnStampEntryListLoadListener() {
                        @Override
                        public void onStampEntryListLoaded(boolean loaded, List<DbStampEntry> list) {
                            // mStampSparseArray is keyed by tab position, so the list replaces
                            // whatever that tab held.
                            mStampSparseArray.put(index, list);
                            if (mStampPagerAdapter != null) {
                                mStampPagerAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    addStamp(stampCode, true);
                }
            }
        }
    };

    private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The origin is set before doStartDraw so the draw flow sees it was opened from the
            // notify dialog.
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            doStartDraw(true);
        }
    };

    // Disables all input once the friend plaza user was deleted.
    private final BroadcastReceiver mFriendPlazaDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing in this receiver turns these controls back on, so input stays disabled for
            // the rest of this screen.
            mySwitchExtraPad.setEnabled(false);
            myMenuKeyboard.setEnabled(false);
            myMessage.setHint(R.string.com_no_send);
            myMessage.setEnabled(false);
            mySend.setEnabled(false);
            myMenuEmoji.setEnabled(false);
            myMenuStamp.setEnabled(false);
        }
    };

    private BroadcastReceiver mGreetingDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (App.ACTION_GREETING_DOWNLOAD_UPDATED.equals(intent.getAction())) {
                // A missing status reads as 0, which falls to the default branch and changes
                // nothing on screen.
                int status = intent.getIntExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, 0);
                // The status is stored in the app before any branch runs, so even codes this
                // switch ignores are recorded.
                mApp.setGreetingDownloadStatus(status);
                switch (status) {
                    // -3, -2, -1 and -4 close the progress dialog and show a failure message, 1
                    // updates the progress, and 2 only closes the dialog.
                    case -3:
                        // The progress dialog may not exist when a status arrives, so every branch
                        // checks it first.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        showDownloadFailedDialog(getString(R.string.msg_err_inSufficentStorage));
                        return;
                    case -2:
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        showDownloadFailedDialog(getString(R.string.msg_networkDisconnected));
                        return;
                    case 1:
                        int progress = intent.getIntExtra(Intents.INTENT_KEY_PROGRESS, 0);
                        if (mProgressDialog != null) {
                            mProgressDialog.setProgress(progress);
                        }
                        return;
                    case 2:
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        return;
                    case -4:
                    // -4 and -1 share the server-busy message.
                    case -1:
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        showDownloadFailedDialog(getString(R.string.msg_serverBusy));
                        return;
                    default:
                        return;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // When the activity is recreated, the saved capture URI is handed to a new PhotoManager so
        // a camera result can still find its file. The key must match the one used when the state
        // was saved.
        if (bundle != null) {
            Uri savedUri = (Uri) bundle.getParcelable("extra_saved_uri");
            if (savedUri != null) {
                // A PhotoManager is only created here if a URI was saved.
                mPhotoManager = new PhotoManager(this);
                mPhotoManager.setSaveUriImageCapture(savedUri);
            }
        }
        // This broadcast goes out on every creation, including recreation from saved state.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(App.ACTION_CHAT_OPEN));
    }

}
