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

public class GameChatActivity extends ChatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    /**
     * These request codes, together with REQUEST_TRANSFER and REQUEST_ULSEE below, must all
     * differ. Returned activity results are told apart only by their request code.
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

    private static final String TAB_HISTORY = "TAB_HISTORY";
    private static final String TAB_GO_CORNER = "TAB_GO_CORNER";

    private static final int CHILD_ID_ICON_PAD = 0;
    private static final int CHILD_ID_EXTRA_PAD = 1;

    private boolean mRefreshAtFocusChanged = false;

    private boolean isSending;
    private boolean mDenyCloseBottom;

    private boolean isForceIncrementRunning;
    private boolean firstStartUp = true; // 初回起動のとき true

    private ArrayList<ChatInfo> mChatList;
    private GameChatActivity.ChatParam mChatParam;
    private boolean mOnCheckIsTextEditor = true;
    private ArrayAdapter<ChatInfo> mAdapterChat;


    /** ダイアログ */
    private ProgressDialog mProgressDialog;

    private ViewFlipper myViewFlipper;
    /** 送信ボタン */
    private RelativeLayout mySend;
    private Button myDeleteButton;
    private Button myTransferButton;
    private ViewGroup myMain;
    private ViewGroup myInput;
    /** メッセージ入力エディタ */
    private EditTextMessage myMessage;
    private ViewGroup myEmojiTabLayout;
    private ViewGroup myStampTabLayout;
    /** 表情選択ペイン */
    private ViewPager myEmojiViewPager;
    /** スタンプ選択ペイン */
    private ViewPager myStampViewPager;
    /** 表情選択タブスクロール */
    private HorizontalScrollView myEmojiTabScroll;
    /** スタンプ選択タブスクロール */
    private HorizontalScrollView myStampTabScroll;
    /** 履歴グリッドビュー */
    private GridView myHistoryGrid;
    /** スタンプ・プレビュー */
    private ViewStampPreview mStampPreview;
    private ViewGroup myInputOverlay;
    private ViewGroup myGroupOverlay;
    /** アイコンパッド */
    private ViewGroup myIconPad;
    private ViewGroup myPhonePanel;
    /** 選択中メニュー */
    private LinearLayout mSelectedMenu;
    /** 選択メニュー・電話 */
    private LinearLayout myMenuPhone;
    /** 選択メニュー・電話・イメージ */
    private ThemeImageView myMenuPhoneImageView;
    /** 選択メニュー・絵文字 */
    private LinearLayout myMenuEmoji;
    /** 選択メニュー・ｽﾀﾝﾌﾟ */
    private LinearLayout myMenuStamp;
    /** 拡張アイコンパッド表示切替ボタン */
    private LinearLayout mySwitchExtraPad;
    /** 選択メニュー・キーボードに戻る */
    private LinearLayout myMenuKeyboard;

    /** 選択中表情タブ */
    private View mSelectedEmojiTab;
    /** 選択中スタンプタブ */
    private View mSelectedStampTab;

    /** アイコンパッド・写真 */
    private ViewGroup myGallery;
    /** アイコンパッド・ｶﾒﾗ */
    private ViewGroup myCamera;
    /** アイコンパッド・イラスト */
    private ViewGroup myIllust;
    /** アイコンパッド・定型 */
    private ViewGroup myPhrase;
    private ViewGroup myContact;
    private ViewGroup myDraw;
    /** アイコンパッド・あいさつ */
    private ViewGroup myGreet;
    /** アイコンパッド・ＳｎａｐＤｅｃｏ */
    private ViewGroup mySnapDeco;
    private ViewGroup myScrapBook;
    /** アイコンパッド・地図 */
    private ViewGroup myMap;
    /** アイコンパッド・ビデオ */
    private ViewGroup mVideo;
    /** アイコンパッド・絵文字 */
    private ViewGroup myIconPadEmoji;
    /** アイコンパッド・スタンプ */
    private ViewGroup myIconPadStamp;

    /** 拡張アイコンパッド */
    private ViewGroup myExtraPad;

    /** 表情選択・履歴 */
    private LinearLayout myEmojiHistory;
    /** ペイン・戻る */
    private LinearLayout myEmojiBack;

    private ListView myListView;
    private ProgressBar myProgressBar;
    private DetectableKeyboardEventLayout myBaseLayout;

    private int mCurrentOverlayHeight;
    private int mPreVisibleCount = 0;

    private NameManager mNameManager;
    private HeaderManager mHeaderManager;
    private QuickActionBar mQuickActionGrid;
    private BroadcastReceiver mMqttConnectedReceiver;
    private Animation mAnimMoveInTop;
    private Animation mAnimMoveOutTop;

    private String mCurrentMode;

    private String mTargetBuniq;

    private RxPermission mRxPermission;

    private GreetingManager mGreetingManager;
    private PhotoManager mPhotoManager;
    private VideoManager mVideoManager;
    private StampManager mStampManager;

    private CompositeDisposable mCompositeDisposable;

    private GroupWithDrawReceiver mGroupWithDrawReceiver;
    private List<GroupContactInfo> mGroupContactInfoList;
    private MessageBar mMessageBar;
    private boolean mBlocked = false;

    private Game mGame;

    private GameChatActivity.HeaderOnClickListener mHeaderOnClickListener
            = new GameChatActivity.HeaderOnClickListener();

  @BindView(R.id.tvTeamName)              TextView mTvTeamName;
  @BindView(R.id.tvTeamAbbr)              TextView mTvTeamAbbr;
  @BindView(R.id.tvTeamScore_1)           TextView mTvTeamScore1;
  @BindView(R.id.tvTeamScore_2)           TextView mTvTeamScore2;
  @BindView(R.id.tvTeamScore_3)           TextView mTvTeamScore3;
  @BindView(R.id.tvQuarter)               TextView mTvQuarter;
    @BindView(R.id.ivFoul_1)                ImageView mIvFoul1;
    @BindView(R.id.ivFoul_2)                ImageView mIvFoul2;
    @BindView(R.id.ivFoul_3)                ImageView mIvFoul3;
    @BindView(R.id.ivFoul_4)                ImageView mIvFoul4;
  @BindView(R.id.tvTeamOpposition)        TextView mTvTeamOpposition;
  @BindView(R.id.tvTeamOppositionAbbr)    TextView mTvTeamOppositionAbbr;
  @BindView(R.id.tvTeamOppositionScore_1) TextView mTvTeamOppositionScore1;
  @BindView(R.id.tvTeamOppositionScore_2) TextView mTvTeamOppositionScore2;
  @BindView(R.id.tvTeamOppositionScore_3) TextView mTvTeamOppositionScore3;
    @BindView(R.id.ivFoulOpposition_1)      ImageView mIvFoulOpposition1;
    @BindView(R.id.ivFoulOpposition_2)      ImageView mIvFoulOpposition2;
    @BindView(R.id.ivFoulOpposition_3)      ImageView mIvFoulOpposition3;
    @BindView(R.id.ivFoulOpposition_4)      ImageView mIvFoulOpposition4;

    private String mExtraFrom;
    private Uri sendUri;
    private String restoreTarget;
    private ArrayList<String> scrapInfoKey;
    private String targetGroup;

    @BindView(R.id.ll_input_live)           LinearLayout mLlInputLive;
    @BindView(R.id.tv_bottom)               TextView mTvBottom;

    private boolean isTconnectUser = false;
    private boolean isPublicAccount = false;
    private boolean isDeletedFriend = false;
    private boolean isBlockedFriend = false;

    /**
     * The receiver is given this activity as its MessageReceivable, so received messages are
     * delivered back here.
     */
    private final BroadcastReceiver mMessageReceivedReceiver
            = new MessageReceivedReceiver(this);
    private FriendPlazaUser mFriendPlazaUser;
    private List<String> mUsers;


    /**
     * -1 means no unread draw position has been recorded.
     */
    private int mLastUnreadDrawIndex = -1;

    private boolean canUsePhone;

    /**
     * LoaderManager keeps one loader per id, so the chat loader and the group loader need
     * different ids.
     */
    private static final int LOADER_ID = 0;
    private static final int LOADER_ID_GROUP = 1;
    private String mTitle;

    /**
     * Stamp entries are cached per stamp tab, keyed by tab index, the same index that
     * getStampTabIndex returns.
     */
    private SparseArray<List<DbStampEntry>> mStampSparseArray = new SparseArray<>();
    private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<>();
    private List<Res.Emo> mEmojiHistoryList = new ArrayList<>();

    private EmojiPagerAdapter mEmojiPagerAdapter;
    private HistoryGridAdapter mEmojiHistoryGridAdapter;
    private StampPagerAdapter mStampPagerAdapter;

    private Handler mHandler = new Handler();

    private Intent mIntent;

    public static final int NEXT_LOAD_POSITION = 5;

    private Runnable mRunnable;

    private static final int PAD_ANIM_DURATION = 300; // ミリ秒

    public static final int REQUEST_TRANSFER = 106;
    public static final int REQUEST_ULSEE = 120;

    private static final int TASK_FOR_REFRESH_DELAY_MILLIS = 200;

    /** チャット相手／パーティー相手の指定 */
    public static abstract class ChatParam {}

    /** chat ユーザーとのトーク */
    public static class UserChatParam extends GameChatActivity.ChatParam {

        public final String targetUser;
        /**
         * Null when the one-argument constructor is used.
         */
        final Long targetUserId;

        public UserChatParam(String user) {
            this(user, null);
        }

        public UserChatParam(String user, Long targetUserId) {
            this.targetUser = user;
            this.targetUserId = targetUserId;
        }
    }

    /** パーティーとのトーク */
    public static abstract class PartyChatParam extends GameChatActivity.ChatParam {

        public final String targetParty;

        public PartyChatParam(String party) {
            this.targetParty = party;
        }
    }

    /** パーティーの指定 */
    public static class NewPartyChatParam extends GameChatActivity.PartyChatParam {

        public NewPartyChatParam(String party) {
            super(party);
        }
    }

    /**
     * アクション・バーの左・右ボタンが押されたときの共通の Click Listener。
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        @Override
        public void onClickBtnLeft(View view) {
            // The left header button leaves through doBackToMain; the right one requests QR code
            // data.
            GameChatActivity.this.doBackToMain();
        }

        @Override
        public void onClickBtnRight(View view) {
            GameChatActivity.this.getDataQRCode();
        }
    }

    /**
     * グループのメンバー情報を取得する Loader のコールバック。
     */
    private final LoaderManager.LoaderCallbacks<List<GroupContactInfo>> mLoaderCallbacksGroup
            = new LoaderManager.LoaderCallbacks<List<GroupContactInfo>>() {

        @Override
        public Loader<List<GroupContactInfo>> onCreateLoader(int id, Bundle args) {
            // The loader receives the Bundle passed to the loader call unchanged.
            return new GroupContactLoader(GameChatActivity.this.getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<List<GroupContactInfo>> loader,
                                   List<GroupContactInfo> list) {
            mGroupContactInfoList = list;
            // A null or empty member list is treated as a failed load. The user sees a toast, and
            // finish() ends the screen before any membership check runs.
            if (list == null || list.size() < 1) {
                Toast.makeText(getApplicationContext(),
                        R.string.msg_err_failedToGetGroupInfo, Toast.LENGTH_SHORT).show();
                GameChatActivity.this.finish();
                return;
            }

            // 自分が member の状態の場合のみ、グループモードに切り替える
            boolean isMember = false;
            // A member's user field is matched against the account name plus the chat server
            // domain, so the comparison needs that full id; a bare account name would never match
            // and the activity would close.
            String userName = mApp.getUsername() + "@chat-server.example";
            for (GroupContactInfo vo : list) {
                if ("member".equals(vo.state) && userName.equals(vo.user)) {
                    isMember = true;
                    break;
                }
            }
            // Group mode is entered only when this account's own entry has state "member". Any
            // other state, or no entry for this account at all, closes the activity without a
            // message.
            if (isMember) {
                GameChatActivity.this.doChangeGroupMode();
            } else {
                GameChatActivity.this.finish();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<GroupContactInfo>> loader) {}
    };

    private Runnable mCallbackOnFail_painter = new Runnable() {
        @Override
        public void run() {
            // If the painter fails, it is started once more, with the flag set to true.
            GameChatActivity.this.doStartPainter(true);
        }
    };

    private final Runnable mTaskForRefresh = new Runnable() {
        @Override
        public void run() {
            Logger.dbg("task", "mTaskForRefresh#run");
            // The refresh runs with only the second flag set.
            GameChatActivity.this.doRefresh(false, true, false);
        }
    };

    /**
     * 連絡先の更新を受けて、タイトルとトーク一覧を必要に応じて更新する。
     */
    private final BroadcastReceiver mContactUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while the activity is finishing are dropped, so nothing touches
            // views that are going away.
            if (GameChatActivity.this.getActivity().isFinishing()) {
                return;
            }
            // Until the chat adapter exists there is no list to redraw and no title context to
            // rebuild, so the update is skipped.
            if (mAdapterChat == null) {
                return;
            }
            ChatAdapter adapter = (ChatAdapter) mAdapterChat;
            // タイトルに関係するユーザー
            HashSet<String> titleUsers = new HashSet<>();
            // 一覧の表示に関係するユーザー
            HashSet<String> listUsers = new HashSet<>();
            Long aid = mApp.getAID();
            SQLiteDatabase readableDatabase = DbHelper.getInstance(getApplicationContext())
                    .getReadableDatabase();
            // Users collected here affect both the title and the list. Only a NewPartyChatParam
            // adds party members, so any other PartyChatParam subclass leaves both sets empty at
            // this point.
            if (mChatParam instanceof GameChatActivity.UserChatParam) {
                String targetUser = ((GameChatActivity.UserChatParam) mChatParam).targetUser;
                titleUsers.add(targetUser);
                listUsers.add(targetUser);
            } else if (mChatParam instanceof GameChatActivity.PartyChatParam
                    && mChatParam instanceof GameChatActivity.NewPartyChatParam) {
                for (DbExchangeParty party : DbExchangeParty.findByParty(readableDatabase, aid,
                        ((GameChatActivity.NewPartyChatParam) mChatParam).targetParty)) {
                    String user = party.user;
                    titleUsers.add(user);
                    listUsers.add(user);
                }
            }
            // People shown in contact cards among the visible talks go into the list set only. An
            // update to them redraws the list but never the title.
            for (ChatInfo info : adapter.getVisibleChatInfoList()) {
                if (info instanceof TalkChatInfo) {
                    ChatInfo.Body body = ((TalkChatInfo) info).getBody();
                    if (body instanceof ChatInfo.ContactBody) {
                        listUsers.add(UserUtil.parseJid(((ChatInfo.ContactBody) body).getUsername()));
                    }
                }
            }
            String[] updatedUsers = intent.getStringArrayExtra(App.EXTRA_USERS);
            boolean titleChanged = false;
            // A broadcast without the users extra leaves both flags false, so nothing is redrawn.
            if (updatedUsers != null) {
                for (String user : updatedUsers) {
                    if (titleUsers.contains(user)) {
                        titleChanged = true;
                        break;
                    }
                }
            }
            boolean listChanged = false;
            if (updatedUsers != null) {
                for (String user : updatedUsers) {
                    // Every title user was also added to the list set, so a title change always
                    // implies a list change. A list change alone does not alter the title.
                    if (titleUsers.contains(user) || listUsers.contains(user)) {
                        listChanged = true;
                        break;
                    }
                }
            }
            Logger.dbg("chat", "titleChanged = " + titleChanged);
            if (titleChanged) {
                GameChatActivity.this.updateTitle(readableDatabase, aid);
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
                String code = intent.getStringExtra(Intents.INTENT_KEY_STAMP_CODE);
                // An empty or missing stamp code means the whole stamp set changed, so every tab
                // is rebuilt.
                if (TextUtils.isEmpty(code)) {
                    GameChatActivity.this.refreshStamp();
                } else if (GameChatActivity.this.getStampTabIndex(code) > -1) {
                    // The tab index is read before the asynchronous load starts. The loaded
                    // entries are stored under that index, even if the tabs change before the
                    // callback runs.
                    final int index = GameChatActivity.this.getStampTabIndex(code);
                    mStampManager.loadEntryList(code,
                            new StampManager.OnStampEntryListLoadListener() {
                        @Override
                        public void onStampEntryListLoaded(boolean success, List<DbStampEntry> list) {
                            mStampSparseArray.put(index, list);
                            // The pager adapter may not exist yet. The entries are still cached,
                            // so they are available once an adapter is built.
                            if (mStampPagerAdapter != null) {
                                mStampPagerAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    // A code with no existing tab is added as a new stamp tab.
                    GameChatActivity.this.addStamp(code, true);
                }
            }
        }
    };

    private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The caller is recorded before the draw screen opens, so later steps can tell it was
            // opened from a notification dialog.
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            GameChatActivity.this.doStartDraw(true);
        }
    };

    /**
     * 相手が削除されたときは入力と送信を無効にする。
     */
    private final BroadcastReceiver mFriendPlazaDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Input, send and the extra pad are disabled, and the hint says sending is not
            // possible. Nothing in this receiver enables them again.
            mySwitchExtraPad.setEnabled(false);
            myMenuKeyboard.setEnabled(false);
            myMessage.setHint(R.string.com_no_send);
            myMessage.setEnabled(false);
            mySend.setEnabled(false);
            myMenuEmoji.setEnabled(false);
            myMenuStamp.setEnabled(false);
        }
    };
}
