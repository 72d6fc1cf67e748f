/*
 * Runs a chat screen tied to one baseball game. A score panel, polled from the server, sits above
 * the message list, and an input bar with keyboard, emoji, stamp and extra-media pads sits below
 * it. doStartup turns the launch intent into a ChatParam through ChatParamFacotry, then sets up
 * the header, draft, receivers and title, and starts loader 0 through doRefresh. onLoadFinished
 * rebuilds the adapter from the loaded map. Outgoing messages are first written to the local
 * database by doSendMessageNoToast; the refresh that follows ends in onLoadFinished, which asks
 * CoreService to process its send queue or waits for an MQTT connect broadcast. createThread
 * re-posts a score refresh every ten seconds on mHandler until doFinalize removes the pending
 * post.
 */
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
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.simonvt.messagebar.MessageBar;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsListView;
import butterknife.ButterKnife;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatOnTouchListener;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetGameListTask;
import com.renvetro.ss.teamnote_chatt.ui.response.GameListResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import com.vanniktech.rxpermission.RealRxPermission;
import okhttp3.Headers;
import android.graphics.Color;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.SyncBaseballScorePanelTask;
import com.renvetro.ss.teamnote_chatt.ui.response.SyncBaseballScorePanelScorePanelResponse;
import com.soundcloud.android.crop.Crop;
import java.io.File;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import com.renvetro.ss.teamnote_chatt.phone.ViewNormalPhone;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.ImageUtil;
import com.renvetro.ss.teamnote_chatt.util.LruAnimatedStampCache;
import com.renvetro.ss.teamnote_chatt.util.LruStampCache;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import library.multiselector.common.LruImageCache;
import android.content.ContentResolver;
import android.provider.MediaStore;
import android.view.WindowManager.LayoutParams;
import android.webkit.MimeTypeMap;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.manager.MaskManager;
import java.io.InputStream;
import java.util.Date;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import butterknife.OnClick;
import com.renvetro.ss.common.AnimationAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.loader.ChatLoader;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;
import io.reactivex.functions.Consumer;
import com.renvetro.ss.common.EmojiMapUtil;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.GroupManager;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import org.jivesoftware.smack.util.StringUtils;
import android.database.Cursor;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaMessage;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieParam;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieResult;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferParam;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferResult;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferResultMultiple;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferTaskMultiple;
import java.util.UUID;
import org.json.JSONException;
import android.content.pm.ActivityInfo;
import android.widget.PopupWindow;
import com.braratia.QuickAction.QuickAction;
import com.braratia.QuickAction.QuickActionWidget;
import com.renvetro.ss.painter.PainterActivity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.view.animation.AnimationUtils;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import java.util.Iterator;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DeleteAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetQRCodeTask;
import com.renvetro.ss.teamnote_chatt.ui.response.GetQRCodeResponse;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.util.DisplayMetrics;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import java.net.HttpURLConnection;

/**
 * Chat screen for a baseball game. It wires the input bar, emoji, stamp and extra pads, and the
 * message list, and reflects the game's open status in the input area and the header.
 * Chat screen that also shows a live baseball score panel (teams, score, inning, batter, bases,
 * ball/strike/out count) above the chat.
 * Chat screen for baseball games. It adds game score access, menu pads for keyboard, emoji, stamps
 * and extras, and permission-gated media actions. mSelectedMenu tracks which menu is active, and
 * null means none.
 * Chat screen for one conversation. The kind of conversation comes from the ChatParam subclass in
 * mChatParam, and the message list is loaded through loader id 0.
 * Chat screen whose conversation target comes from mChatParam, or from mFriendPlazaUser when that
 * is set; sends are saved locally before any network check.
 * Chat screen with emoji and stamp panels. Tabs live in linear layouts with their category code in
 * the view tag. Pages live in sparse arrays keyed by tab position.
 */
public class BaseBallChatActivity extends ChatActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>,MessageReceivable
{

    /**
     * A one-to-one chat target. The one-argument constructor leaves targetUserId null.
     * One-to-one chat. The numeric id is optional and may be null.
     * The single-argument constructor leaves targetUserId null, so code reading it must allow for
     * that.
     */
    /** 宛先ユーザ指定パラメータ */
    public static class UserChatParam extends ChatParam {
        /**
         * Target user exactly as passed in the launch user list. doRefresh sends it as the
         * loader's "user" argument, doSendMessageNoToast stores it as both user and target user of
         * the saved row, and updateTitle resolves its display name through NameManager.
         */
        public final String targetUser;
        /**
         * Compared with the userId of incoming messages in doMessageReceived for friend plaza
         * chats. ChatParamFacotry passes the plaza user's id here, or 0L for every other chat, so
         * through that factory it is non-null for ordinary user chats too.
         */
        final Long targetUserId;

		/**
		 * The target user id is left null with this constructor.
		 * targetUserId is left null when only the name is known.
		 * Leaves targetUserId null.
		 */
		public UserChatParam(final String targetUser) {
			// The user id stays null when only the user name is known.
			// targetUserId is left null when only the user string is known.
			this(targetUser, null);
		}

		/**
		 * targetUserId may be null. The one-argument constructor always passes null.
		 * コンストラクタ
		 * @param targetUser ユーザID
		 */
		public UserChatParam(final String targetUser, final Long targetUserId) {
			this.targetUser = targetUser;
			this.targetUserId = targetUserId;
		}

    }

    /** 宛先パーティ指定パラメータ */
    public static abstract class PartyChatParam extends ChatParam {
        /**
         * Party name. It is the loader's "party" argument, the party column of sent rows, and the
         * key for DbExchangeParty member lookups in updateTitle, doChangeMode and DrawParams.
         */
        public final String targetParty;

        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }

    }

    /**
     * Party whose name starts with "party.". ChatParamFacotry builds it directly from that prefix,
     * or from the first stored exchange_party row when several users were passed in. Unlike
     * OldPartyChatParam, it carries no member list, so members are re-read from DbExchangeParty
     * whenever they are needed.
     */
    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }

    /**
     * A marker base type; the chat kind is chosen by instanceof checks against its subclasses.
     * The subclass chosen decides how updateTitle builds the title and which target user the chat
     * adapter gets.
     * Describes whom a chat is with. It is resolved once per startup, and a null value ends the
     * screen.
     * Marker type for what this chat is about. The only subtype shown targets a single user.
     * The concrete subclass decides the chat kind, and click handling branches on it with
     * instanceof.
     * Subclass checks are order-sensitive. OfficialChatParam is also a UserChatParam, and both
     * party types are PartyChatParam, so the more specific type must be tested first.
     * Marks who a chat is with; the send path branches on the concrete subclass.
     * This is the base type for the chat target. The concrete subclass decides which menus,
     * refresh matching and draw extras apply.
     * Base type for the chat kinds. Each action downcasts mChatParam to the subtype it expects, so
     * an action must only be offered for the matching chat kind.
     */
    /** チャットパラメータ */
    public static abstract class ChatParam {
    }

    /**
     * True only when mChatParam is a UserChatParam, which includes OfficialChatParam. doStartup
     * sets it after the chat kind is resolved. It gates the phone panel click, the call intent,
     * and the UserChatParam cast inside canUseIllustOrDrawChat, so that cast is reached only for
     * user chats.
     */
    private boolean canUsePhone;

    /**
     * Sentinel category value. When it is saved as the last emoji category,
     * setInitialSelectedEmojiTab reopens the history grid instead of selecting a tab.
     */
    private static final String TAB_HISTORY = "TAB_HISTORY";

    /**
     * Code of the trailing stamp tab that opens the stamp store instead of showing a pack. It is
     * never marked selected and never saved as the last stamp category; onPageSelected,
     * setInitialSelectedStamp and the tab click handler all test for it.
     */
    private static final String TAB_GO_CORNER = "TAB_GO_CORNER";

    /**
     * Origin marker taken from EXTRA_FROM in doStartup and set by mDrawChatOpenReceiver.
     * doStartDraw honours a continuing draw only when it equals "FROM_NOTIFY_DIALOG" and then
     * clears it. doFinalize also clears it, so it never outlives one visible session.
     */
    private String mExtraFrom;

    /**
     * Header callbacks. The left button returns through doBackToMain, which saves the draft first.
     * The right button requests the game's QR code, which does nothing while mGame is null.
     * doChangeMode also sets its own click listener directly on the left button view.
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

    private BaseBallChatActivity.HeaderOnClickListener mHeaderOnClickListener = new BaseBallChatActivity.HeaderOnClickListener();

    private ViewGroup myMain;

    private ViewGroup myInput;

    private ViewGroup myInputOverlay;

    private ViewGroup myExtraPad;

    private ViewGroup myIconPad;

    private ViewGroup myIconPadEmoji;

    private ViewGroup myIconPadStamp;

    /**
     * Height of the input area, captured each time window focus changes.
     */
    private int mCurrentOverlayHeight;

    private ListView myListView;

    private int mLastUnreadDrawIndex = -1;

    /**
     * Last non-empty title built by updateTitle. DrawParams copies it when it is constructed, so a
     * draw started before the first updateTitle would get null here.
     */
    private String mTitle;

    /**
     * Business id from EXTRA_BUNIQ, or the stored id when the app is already in office mode. A
     * non-empty value marks the chat as biz in loader args, saved rows and draw params, and hides
     * the greeting panel.
     */
    private String mTargetBuniq;

    /**
     * Set by doChangeMode through BlockManager: for a user chat, whether that user is blocked; for
     * a new party, whether any member is. While true, the painter, greeting, draw, contact, phrase
     * and scrapbook launchers all return without doing anything.
     */
    private boolean mBlocked = false;

    //Tconnectユーザかどうか
    private boolean isTconnectUser = false;

    private boolean isPublicAccount = false;

    private GreetingManager mGreetingManager;

    private NameManager mNameManager;

    /**
     * Non-null only when the launch intent carried EXTRA_FRIENDPLAZA_USER, and isFriendPlazaChat
     * tests exactly this. It moves storage to DbFriendplazaMessage and makes sends wait for
     * executeCheckUserStatus. doStartup reads it again on every run.
     */
    private FriendPlazaUser mFriendPlazaUser;

    /**
     * Set by doChangeMode from the plaza user's is_deleted flag, and by executeCheckUserStatus on
     * result codes 2001 to 2003. When the check sets it, that method disables every input control.
     */
    private boolean isDeletedFriend = false;

    private boolean isBlockedFriend = false;

    private ViewFlipper myViewFlipper;

    private  ProgressBar myProgressBar;

    private RelativeLayout mySend;

    /**
     * Bar that announces an incoming message while the list is scrolled away from the bottom.
     * Tapping it scrolls to the last row.
     */
    private MessageBar mMessageBar;

    /**
     * Created lazily in onLoadFinished when CoreService cannot communicate yet. It unregisters
     * itself on the first connect success, and doFinalize unregisters it too.
     */
    private BroadcastReceiver mMqttConnectedReceiver;

    /**
     * Set before opening stamp screens so the next doFinalize skips doCloseBottom once and the pad
     * stays open on return. doFinalize resets it right after checking it.
     */
    private boolean mDenyCloseBottom;

    /**
     * Group JID for group chats, null otherwise. It is passed as EXTRA_GROUP to the painter, map,
     * greeting, contact, scrapbook, phrase editor and stamp store screens.
     */
    private String targetGroup;

    /**
     * Registered in doStartup only when targetName is known, that is for user and group chats, to
     * listen for ACTION_GROUP_WITHDRAW. The null check in doFinalize covers party chats, which
     * never create it.
     */
    private GroupWithDrawReceiver mGroupWithDrawReceiver;

    /**
     * Built around this activity as its MessageReceivable. It is registered for
     * ACTION_MESSAGE_RECEIVED and ACTION_MESSAGE_UPDATED in doInitialize and unregistered in
     * doFinalize.
     */
    private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver(this);

    // set when a message arrives while the keyguard restricts input
    private boolean mRefreshAtFocusChanged = false;

    /**
     * Ensures a painter image handed over in "painter_uri" is uploaded only on the first doStartup
     * of this instance, not again when the screen restarts.
     */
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

    /**
     * Image picked from the camera or gallery, kept by preImageView. sendImage uploads this URI
     * rather than reading the crop output for the file to send.
     */
    private Uri sendUri;

    /**
     * At most one menu view is selected at a time. setSelectedMenu clears the previous selection,
     * and doCloseBottom and onBackPressed close the active pad by re-clicking this view, which
     * runs that menu's close branch in onClick.
     */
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

    /**
     * Guard set by lockSendMessage and cleared by releaseSendMessage. Stamp taps and the send
     * button ignore input while it is true, and that includes the time a friend plaza status check
     * is in flight.
     */
    private boolean isSending;

    /**
     * Set when a camera or video result returns from an external app. The next onStart then calls
     * decrementRunningActivity once, matching the incrementRunningActivity made before launching
     * that app.
     */
    private boolean isForceIncrementRunning;

    private GridView myHistoryGrid;

    private LinearLayout myEmojiHistory;

    private LinearLayout myEmojiBack;

    private HistoryGridAdapter mEmojiHistoryGridAdapter;

    private StampManager mStampManager;

    private ViewStampPreview mStampPreview;

    private PhotoManager mPhotoManager;

    private boolean mOnCheckIsTextEditor = true;

    /**
     * Top menu built once in prepareQuickActionGrid, with actions that depend on the chat kind.
     */
    private QuickActionBar mQuickActionGrid;

    /**
     * Key for the unsent draft: the party name when present; otherwise the target user or group,
     * with the plaza user id appended for plaza chats. doFinalize and doBackToMain save the draft
     * under it, and a successful text send removes it. For group chats it is also ChatAdapter's
     * target user.
     */
    private String restoreTarget;

    /**
     * First visible row seen by the previous onScroll. The older block loads only when this value
     * crosses from above NEXT_LOAD_POSITION to at or below it.
     */
    private int mPreFirstVisibleItem = 0;

    /**
     * Stamp entries cached per stamp tab index. The stamp update receiver replaces entries in
     * place.
     * Keys are tab positions in myStampTabLayout, so the pages must be kept in step with the tab
     * views.
     */
    private SparseArray<List<DbStampEntry>> mStampSparseArray = new SparseArray<>();

    /**
     * Emoji pages keyed by the group keys from Res.getEmojiSparseArray and shared with
     * EmojiPagerAdapter. refreshEmoji clears and refills it together with the tab views.
     */
    private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<>();

    /**
     * Local copy of the app's emoji history shown by the history grid. refreshEmojiHistory reloads
     * it from the app after each pick, so the adapter's list object stays the same.
     */
    private List<Res.Emo> mEmojiHistoryList = new ArrayList<>();

    /**
     * Carries the ten-second score refresh loop started by createThread.
     */
    private Handler mHandler = new Handler();

    /**
     * Launch mode from EXTRA_MODE. Only the first non-null value is kept for this instance, and
     * "draw" schedules doStartDraw once.
     */
    private String mCurrentMode;

    /**
     * Latest result of group loader 1. It is read for member counts, the group edit screen and
     * draw invite lists, and stays null until that load finishes.
     */
    private List<GroupContactInfo> mGroupContactInfoList;

    /**
     * Null until doStartup resolves it. A null result ends the screen in doStartup before anything
     * else reads it.
     */
    private BaseBallChatActivity.ChatParam mChatParam;

    private ArrayList<ChatInfo> mChatList;

    /**
     * Holds the game list, score, QR code and permission subscriptions; doDestroy disposes all of
     * them together.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * Current score poll. getDataScorePanel removes the previous one from the composite before
     * adding the new one, so repeated polls do not accumulate entries in it.
     */
    private Disposable mScoreDisposable;

    private RxPermission mRxPermission;

    /**
     * Always a ChatAdapter and cast back wherever ChatAdapter methods are needed. doDestroy nulls
     * it, and the contact receiver checks for that before using it.
     */
    private ArrayAdapter<ChatInfo> mAdapterChat;

    /**
     * Greeting download progress dialog. mGreetingDownloadReceiver updates or dismisses it, and
     * its own dismiss listener sets this field back to null.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Intent delivered to onNewIntent. The next doStartup consumes it and clears it at the end,
     * falling back to getIntent when none arrived.
     */
    private Intent mIntent;

    private Animation mAnimMoveInTop;

    private Animation mAnimMoveOutTop;

    /**
     * Party members computed by updateTitle: the param's list for old parties, stored rows for new
     * parties.
     */
    private List<String> mUsers;

    /**
     * Request codes for onActivityResult. The video flow uses the literal codes 1 to 4, the crop
     * step 1001, and contact selection for a new chat 20, so these constants must stay clear of
     * those values.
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
     * Debounce delay for doQueueRefresh: a burst of incoming messages within 200 ms causes one
     * reload.
     */
    private static final int TASK_FOR_REFRESH_DELAY_MILLIS = 200;

    /**
     * Score refresh loop built by createThread. doFinalize removes its pending post from mHandler.
     */
    private Runnable mRunnable;

    /**
     * Child indexes of myViewFlipper for the emoji/stamp icon pad and the media extra pad, passed
     * to setDisplayedChild by doOpenPad.
     */
    private static final int CHILD_ID_ICON_PAD = 0;

    private static final int CHILD_ID_EXTRA_PAD = 1;

    private static final int PAD_ANIM_DURATION = 300;

    /**
     * Loader for the message list. doRefresh starts it once and restarts it with fresh args on
     * every later refresh.
     */
    private static final int LOADER_ID = 0;

    //Group更新用
    private static final int LOADER_ID_GROUP = 1;

    //初回読み込みポジション
    public static final int NEXT_LOAD_POSITION = 5;

    /**
     * Game this chat belongs to, from the "game" extra or found by loadGameOfChatKey. While it is
     * null the score rows, the QR code action and the score poll all do nothing.
     */
    private Game mGame;

    /**
     * Score panel views bound by ButterKnife.bind in doCreate. getDataScorePanel fills them on
     * every poll.
     */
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

    /**
     * Tapping it opens contact selection under request 20, handled in onActivityResult.
     */
    @BindView(R.id.tv_bottom)
    TextView mTvBottom;

    /**
     * Shown only while updateStatus finds the game live, meaning its open status is neither 0 nor
     * 1.
     */
    @BindView(R.id.ll_input_live)
    LinearLayout mLlInputLive;

    /**
     * Team color strips. getDataScorePanel paints one red and the other dark, depending on the
     * opposition flag.
     */
    @BindView(R.id.myteamview)
    View mVmyteam;

    @BindView(R.id.oppteamview)
    View mVoppteam;

    // Closes the chat unless the current user is still a member of the group.
    private final LoaderManager.LoaderCallbacks<List<GroupContactInfo>> mLoaderCallbacksGroup =
            new LoaderManager.LoaderCallbacks<List<GroupContactInfo>>() {
        @Override
        public Loader<List<GroupContactInfo>> onCreateLoader(int id, Bundle args) {
            // Args hold aid and the bare group name before "@"; they are built in doStartup and
            // doMessageReceived.
            return new GroupContactLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<List<GroupContactInfo>> loader, List<GroupContactInfo> list) {
            // Kept even when the screen is about to close, for getCountGroupMember,
            // doShowEditGroup and DrawParams.
            mGroupContactInfoList = list;
            // A null or empty list counts as a failed load: it shows an error toast and closes the
            // screen.
            if (list != null && list.size() >= 1) {
                // Membership is matched on the full JID, so the username gets the same domain
                // suffix as the stored users. A row counts only when its state is "member", so an
                // invited user does not pass and the screen closes.
                String myJid = mApp.getUsername() + "@chat.example";
                boolean isMember = false;
                for (GroupContactInfo info : list) {
                    if ("member".equals(info.state) && myJid.equals(info.user)) {
                        isMember = true;
                        break;
                    }
                }
                if (!isMember) {
                    finish();
                } else {
                    // Membership confirmed, so doChangeGroupMode decides whether input is allowed
                    // from the group's member count.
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
     * Fallback for a failed camera-photo transfer: reopens the painter with true. Only request 30
     * passes it.
     * When run, this calls doStartPainter(true).
     */
    private Runnable mCallbackOnFail_painter = new Runnable() {
        @Override
        public void run() {
            BaseBallChatActivity.this.doStartPainter(true);
        }
    };

    /**
     * This calls doRefresh(false, true, false) and is the task behind mRunnable-style delayed
     * refreshes through mHandler.
     * This runs on the main handler and is shared, so removeCallbacks can cancel a pending
     * refresh.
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
            // Broadcasts can arrive while finishing or after doDestroy has nulled the adapter;
            // both cases are ignored.
            if (getActivity().isFinishing()) {
                return;
            }
            if (mAdapterChat == null) {
                return;
            }
            ChatAdapter adapter = (ChatAdapter) mAdapterChat;
            // titleUsers holds the users named in the title. listUsers adds users shown on contact
            // cards in visible rows. An update to either refreshes the list, but only the first
            // rebuilds the title.
            HashSet<String> titleUsers = new HashSet<>();
            HashSet<String> listUsers = new HashSet<>();
            Long aid = mApp.getAID();
            SQLiteDatabase readableDatabase = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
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
            // Contact cards in visible talk rows name other users, whose JIDs are parsed from the
            // card body's username.
            for (ChatInfo info : adapter.getVisibleChatInfoList()) {
                if (info instanceof TalkChatInfo) {
                    ChatInfo.Body body = ((TalkChatInfo) info).getBody();
                    if (body instanceof ChatInfo.ContactBody) {
                        listUsers.add(UserUtil.parseJid(((ChatInfo.ContactBody) body).getUsername()));
                    }
                }
            }
            // EXTRA_USERS lists the changed users. Without it neither refresh happens.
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
                    if (titleUsers.contains(user) || listUsers.contains(user)) {
                        listChanged = true;
                        break;
                    }
                }
            }
            Logger.dbg("chat", "titleChanged = " + titleChanged);
            // updateTitle re-reads party members and names, so a rename shows up in the title.
            if (titleChanged) {
                updateTitle(readableDatabase, aid);
            }
            Logger.dbg("chat", "listChanged = " + listChanged);
            if (listChanged) {
                mAdapterChat.notifyDataSetChanged();
            }
        }
    };

    /**
     * On ACTION_STAMP_UPDATED: with no stamp code every tab is rebuilt; a code already shown as a
     * tab has only its page entries reloaded; an unknown code is added as a new first tab.
     */
    private final BroadcastReceiver mStampUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (App.ACTION_STAMP_UPDATED.equals(action)) {
                String stampCode = intent.getStringExtra(Intents.INTENT_KEY_STAMP_CODE);
                if (TextUtils.isEmpty(stampCode)) {
                    refreshStamp();
                } else if (getStampTabIndex(stampCode) > -1) {
                    // The tab index is taken before the load, and the callback writes the entries
                    // into the page at that position.
                    final int index = getStampTabIndex(stampCode);
                    mStampManager.loadEntryList(stampCode, new StampManager.OnStampEntryListLoadListener() {
                        @Override
                        public void onStampEntryListLoaded(boolean loaded, List<DbStampEntry> list) {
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

    // Opens the drawing chat when requested from a notification dialog
    private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The origin is set before doStartDraw so the draw flow sees it was opened from the
            // notify dialog.
            // mExtraFrom is set before doStartDraw so the draw screen is started with this origin.
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            doStartDraw(true);
        }
    };

    // Disables all input once the friend plaza user was deleted.
    private final BroadcastReceiver mFriendPlazaDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same control set that executeCheckUserStatus disables when the friend turns out to
            // be deleted; the phone menu is left untouched.
            mySwitchExtraPad.setEnabled(false);
            myMenuKeyboard.setEnabled(false);
            myMessage.setHint(R.string.com_no_send);
            myMessage.setEnabled(false);
            mySend.setEnabled(false);
            myMenuEmoji.setEnabled(false);
            myMenuStamp.setEnabled(false);
        }
    };

    /**
     * The status is copied into mApp before acting on it, because the progress dialog's dismiss
     * listener reads the final status from there.
     */
    private BroadcastReceiver mGreetingDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (App.ACTION_GREETING_DOWNLOAD_UPDATED.equals(intent.getAction())) {
                int status = intent.getIntExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, 0);
                mApp.setGreetingDownloadStatus(status);
                // Statuses -3, -2, -4 and -1 dismiss the dialog and show the storage, network or
                // server-busy message. Status 1 only moves the progress bar. Status 2 only
                // dismisses, and the dismiss listener then opens the greeting editor or preview.
                switch (status) {
                    case -3:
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
                        // Progress goes straight to the dialog, whose maximum
                        // showInAvailableGreetingDialog set to 100.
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

    /**
     * When state was saved, a new PhotoManager is given the camera output URI stored by
     * onSaveInstanceState, so a capture result can still be found after recreation. The chat-open
     * broadcast is sent after the base class setup.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            Uri savedUri = (Uri) bundle.getParcelable("extra_saved_uri");
            if (savedUri != null) {
                mPhotoManager = new PhotoManager(this);
                mPhotoManager.setSaveUriImageCapture(savedUri);
            }
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(App.ACTION_CHAT_OPEN));
    }


    /**
     * Inflates the game chat layout, binds views and listeners, builds the stamp, emoji and
     * history pads, and registers the stamp-update and draw-open receivers. Those two receivers
     * are removed in doDestroy, not doFinalize, so they stay active while the screen is stopped.
     */
    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_baseball_game_chat);
        ButterKnife.bind(this);

        mRxPermission = RealRxPermission.getInstance(mApp);
        // Permission requests, the game list, score polls and the QR code call are all added here
        // so that doDestroy can dispose of them together.
        mCompositeDisposable = new CompositeDisposable();

        // Header
        mHeaderManager = new HeaderManager(this, null, null, mHeaderOnClickListener);

        mPhotoManager = new PhotoManager(this);

        mNameManager = new NameManager(this);

        mStampManager = new StampManager(getApplicationContext());
        mGreetingManager = new GreetingManager(mApp);

        myBaseLayout = (DetectableKeyboardEventLayout)getViewById(R.id.myBaseLayout);
        // When the keyboard hides while the keyboard menu is active, the selection is cleared so
        // the bar does not show the keyboard as open.
        myBaseLayout.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
            }

            @Override
            public void onKeyboardHidden() {
                if (mSelectedMenu == myMenuKeyboard) {
                    setUnSelectedMenu();
                }
            }
        });

        myMain = (ViewGroup) getViewById(R.id.myMain);
        mStampPreview = (ViewStampPreview) getViewById(R.id.layout_stamp_preview);
        myGroupOverlay = (ViewGroup) getViewById(R.id.myGroupOverlay);
        myInputOverlay = (ViewGroup) getViewById(R.id.myInputOverlay);
        myInput = (ViewGroup) getViewById(R.id.myInput);

        mySwitchExtraPad = (LinearLayout) getViewById(R.id.mySwitchExtraPad);

        myMessage = (EditTextMessage) getViewById(R.id.myMessage);
        mySend = (RelativeLayout) getViewById(R.id.mySend);
        myMenuKeyboard = (LinearLayout) getViewById(R.id.myMenuKeyboard);
        myMenuEmoji = (LinearLayout) getViewById(R.id.myMenuEmoji);
        myMenuStamp = (LinearLayout) getViewById(R.id.myMenuStamp);
        myMenuPhone = (LinearLayout) getViewById(R.id.myMenuPhone);
        myMenuPhoneImageView = (ThemeImageView) getViewById(R.id.myMenuPhoneImageView);
        myMenuPhoneImageView.setImageResource(R.drawable.selector_button_chat_ready_navy_blue);

        myViewFlipper = (ViewFlipper) getViewById(R.id.myViewFlipper);
        myIconPad = (ViewGroup) getViewById(R.id.myIconPad);
        myExtraPad = (ViewGroup) getViewById(R.id.myExtraPad);

        myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);
        myIconPadEmoji = (ViewGroup) getViewById(R.id.myIconPadEmoji);
        myIconPadStamp = (ViewGroup) getViewById(R.id.myIconPadStamp);
        myEmojiViewPager = (ViewPager) getViewById(R.id.myEmojiViewPager);
        myHistoryGrid = (GridView) getViewById(R.id.myHistoryGrid);
        myEmojiHistory = (LinearLayout) getViewById(R.id.myEmojiHistory);
        myEmojiTabScroll = (HorizontalScrollView) getViewById(R.id.myEmojiTabScroll);
        myEmojiTabLayout = (ViewGroup) getViewById(R.id.myEmojiTabLayout);
        myEmojiBack = (LinearLayout) getViewById(R.id.myEmojiBack);
        myStampViewPager = (ViewPager) getViewById(R.id.myStampViewPager);
        myStampTabScroll = (HorizontalScrollView) getViewById(R.id.myStampTabScroll);
        myStampTabLayout = (ViewGroup) getViewById(R.id.myStampTabLayout);
        myEmojiBack.setOnClickListener(this);

        myGallery = (ViewGroup) getViewById(R.id.myGallery);
        myCamera = (ViewGroup) getViewById(R.id.myCamera);
        myIllust = (ViewGroup) getViewById(R.id.myIllust);
        myPhrase = (ViewGroup) getViewById(R.id.myPhrase);
        myGreet = (ViewGroup) getViewById(R.id.myGreet);
        mySnapDeco = (ViewGroup) getViewById(R.id.mySnapDeco);
        myDraw = (ViewGroup) getViewById(R.id.myDraw);
        myContact = (ViewGroup) getViewById(R.id.myContact);
        myScrapBook = (ViewGroup) getViewById(R.id.myScrapBook);
        myPhonePanel = (ViewGroup) getViewById(R.id.myPhonePanel);
        myMap = (ViewGroup)getViewById(R.id.myMap);

        myListView = (ListView) getViewById(R.id.myListView);
        myTransferButton = (Button) getViewById(R.id.myTransferButton);
        myTransferButton.setOnClickListener(this);
        myDeleteButton = (Button) getViewById(R.id.myDeleteButton);
        myDeleteButton.setOnClickListener(this);

        // The message bar is inflated into myMain itself, so it overlays the chat content.
        View v = getLayoutInflater().inflate(R.layout.mb__messagebar, myMain);
        mMessageBar = new MessageBar(v);
        mMessageBar.setOnClickListener(new MessageBar.OnMessageClickListener() {
            @Override
            public void onMessageClick(Parcelable token) {
                doScrollToLast();
            }
        });

        // The theme background is applied later, in doStartup.
        myMain.setBackgroundDrawable(null);
        // The group member overlay starts hidden and disabled; openGroupOverlay only animates it
        // in when it is enabled.
        myGroupOverlay.setEnabled(false);
        myGroupOverlay.setVisibility(View.GONE);
        myGroupOverlay.setOnClickListener(this);
        myViewFlipper.setVisibility(View.GONE);

        mySwitchExtraPad.setOnClickListener(this);

        myMessage.setText(null);
        // Pasted text that parses as a plain body with emoji codes replaces the field content,
        // rendered with emoji spans.
        myMessage.setOnPasteListener(new EditTextMessage.OnPasteListener() {
            @Override
            public boolean callback(String message) {
                ChatInfo.Body messageBody = ChatInfo.BodyFactory.create(message);
                if (messageBody instanceof ChatInfo.PlainBody) {
                    if (((ChatInfo.PlainBody) messageBody).canEmo()) {
                        SpannableStringBuilder ssb = new SpannableStringBuilder();
                        messageBody.outputMessage(ssb, getApplicationContext(), myMessage, true);
                        myMessage.setText(ssb);
                    }
                }
                return false;
            }
        });
        myMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                Logger.dbg("chat", "action");
                return false;
            }
        });
        myMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!canUsePhone) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Touching the field moves the menu state to the keyboard. With no menu it just selects
        // the keyboard; from the emoji, stamp or extra pad it deselects that menu and closes the
        // pad without reopening the keyboard itself. Returning false keeps normal touch handling,
        // so the field still gets focus.
        myMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (null != event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (null == mSelectedMenu) {
                            setSelectedMenu(myMenuKeyboard);
                        } else if (mSelectedMenu != myMenuKeyboard) {
                            setUnSelectedMenu();
                            setSelectedMenu(myMenuKeyboard);
                            doCloseExtraPad(false);
                        }
                    }
                }
                return false;
            }
        });
        mySend.setOnClickListener(this);
        myMenuPhone.setOnClickListener(this);
        myMenuKeyboard.setOnClickListener(this);
        myMenuEmoji.setOnClickListener(this);
        myMenuStamp.setOnClickListener(this);
        myPhonePanel.setOnClickListener(this);
        myGallery.setOnClickListener(this);
        myCamera.setOnClickListener(this);
        myIllust.setOnClickListener(this);
        myPhrase.setOnClickListener(this);
        myGreet.setOnClickListener(this);
        mySnapDeco.setOnClickListener(this);

        myDraw.setOnClickListener(this);
        myContact.setOnClickListener(this);
        myScrapBook.setOnClickListener(this);
        myMap.setOnClickListener(this);
        // A tap on the preview sends the previewed stamp. lockSendMessage comes first so a second
        // tap during a plaza status check is ignored, and plaza chats send only after the check
        // succeeds.
        mStampPreview.setOnPreviewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSending) {
                    lockSendMessage();
                    if (isFriendPlazaChat()) {
                        executeCheckUserStatus(true, true, new Runnable() {
                            @Override
                            public void run() {
                                doSendStamp(mStampPreview.getStampKey());
                            }
                        });
                    } else {
                        setSelectedMenu(myMenuStamp);
                        doSendStamp(mStampPreview.getStampKey());
                    }
                }
            }
        });
        myEmojiHistory.setOnClickListener(this);

        // The list is backed by ChatAdapter, with scrolling and drawing caches turned off.
        mAdapterChat = new ChatAdapter(this);
        mChatList = new ArrayList<ChatInfo>();
        scrapInfoKey = new ArrayList<>();
        myListView.setAdapter(mAdapterChat);
        myListView.setDividerHeight(0);
        myListView.setScrollingCacheEnabled(false);
        myListView.setDrawingCacheEnabled(false);

        myListView.setOnTouchListener(new ChatOnTouchListener(this));

        // Keeps transcript mode in step with whether the user is at the bottom, closes the group
        // overlay when scrolling stops, and loads the older block as the top comes near.
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.dbg("chat-scroll", "onScrollStateChanged / scrollState = " + scrollState);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    closeGroupOverlay(null);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // At the bottom, or when every row fits, new rows auto-scroll into view. Elsewhere
                // auto-scroll is turned off so arriving messages do not pull the view away from
                // what is being read.
                if (visibleItemCount == 0 || visibleItemCount == totalItemCount ||
                        firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (myListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                        myListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    }
                } else {
                    if (myListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_DISABLED) {
                        myListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    }
                }
                // Fires only on the downward crossing of NEXT_LOAD_POSITION. For example, first
                // visible going from 6 to 5 loads once, while moving from 3 to 2 does not. An
                // empty adapter never triggers it.
                if(mPreFirstVisibleItem > NEXT_LOAD_POSITION && firstVisibleItem <= NEXT_LOAD_POSITION
                        && mAdapterChat != null && mAdapterChat.getCount() > 0){
                    doRefresh(true, false, false);
                }
                // The next onScroll compares against this position.
                mPreFirstVisibleItem = firstVisibleItem;
            }
        };
        myListView.setOnScrollListener(onScrollListener);

        initialStampViewPager();
        initialEmojiViewPager();
        initialEmojiHistoryGridAdapter();

        Res.getEmo("heart3");

        // These two receivers live for the whole activity and are removed in doDestroy, unlike
        // those registered in doInitialize.
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_STAMP_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mStampUpdatedReceiver,
                filter);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(App.ACTION_DRAWCHAT_OPEN);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mDrawChatOpenReceiver,
                filter2);
        mVideoManager = new VideoManager(getApplicationContext());
        mVideo = (ViewGroup) findViewById(R.id.myVideo);
        mVideo.setOnClickListener(this);
    }

    /**
     * Finds this chat's game when none was passed in. It fetches the team's game list and takes
     * the first game whose chat key equals the party name. A match sets mGame with its open status
     * converted, updates the header and input, stores the game as listed into the intent as
     * "game", and starts a score poll. No team, an empty list or no match leaves mGame null.
     */
    private void loadGameOfChatKey(String chatKey) {
        TeamInfo team = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (team != null && !CtxUtil.checkStringEmptyBoolean(team.getTeamId())) {
            String teamId = team.getTeamId();
            BaseCallbackTask<GameListResponse> task = new GetGameListTask(getActivity(), teamId);
            mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object object, Headers headers) {
                    if (object instanceof GameListResponse) {
                        GameListResponse response = (GameListResponse) object;
                        List<Game> games = response.getGames();
                        if (games == null) {
                            return;
                        }
                        if (games.isEmpty()) {
                            return;
                        }
                        for (Game tempGame : games) {
                            if(tempGame.getChatDbKey().equals(chatKey)) {
                                mGame = response.convertOpenStatus(tempGame);
                                updateStatus(mGame);
                                getIntent().putExtra("game", tempGame);
                                getDataScorePanel();
                                return;
                            }
                        }
                    }
                }

                // Errors and failures are dropped, leaving the state set by updateStatus(null) in
                // doStartup.
                @Override
                public void onError(Object object, Headers headers) {
                }

                @Override
                public void onFailed(Integer errorCode) {
                }
            }));
        }
    }

    /**
     * Derives two flags from the open status: live when it is neither 0 nor 1, and the right
     * header button shown when it is not -1. Status 2 is live with the button shown, 0 is not live
     * with the button shown, and -1 is live with the button hidden. A null game hides both the
     * live input and the button.
     */
    private void updateStatus(Game game) {
        boolean isLive = false, isListKage = false;
        if (game != null) {
            // The header title becomes the game name, passed through CtxUtil.checkStringNull
            // first.
            mHeaderManager.setTitleText(CtxUtil.checkStringNull(game.getGameName()), Integer.valueOf(0));
            int openStatus = game.getOpenStatus();
            isLive = openStatus != 0 && openStatus != 1;
            isListKage = openStatus != -1;
        }

        if(isLive) {
            mLlInputLive.setVisibility(View.VISIBLE);
            mTvBottom.setVisibility(View.GONE);
        } else {
            mLlInputLive.setVisibility(View.GONE);
            mTvBottom.setVisibility(View.GONE);
        }

        ImageView ivChatInfo = (ImageView) mHeaderManager.getBtnRight();
        if(isListKage) {
            ivChatInfo.setVisibility(View.VISIBLE);
        } else {
            ivChatInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Members are passed in directly; updateTitle uses this list as is.
     * Carries an explicit member list. Chats of this kind may send even with no text.
     */
    public static class OldPartyChatParam extends PartyChatParam {
        /**
         * Members as stored for the old party. doConvertParty sends them with their domain part
         * removed.
         */
        final List<String> targetUserList;
        public OldPartyChatParam(final String targetParty, final List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }

    /** 宛先グループ指定パラメータ */
    public static class GroupChatParam extends ChatParam {
        /**
         * Full group JID. Loader args and the leave call use only the part before "@".
         */
        public final String targetGroup;
		public GroupChatParam(final String targetGroup) {
			this.targetGroup = targetGroup;
		}
    }

    /**
     * Requests the score panel for mGame's id and copies the response into the bound views. Both
     * the ten-second loop and loadGameOfChatKey call it.
     */
    private void getDataScorePanel() {
        if (mGame != null && !CtxUtil.checkStringEmptyBoolean(String.valueOf(mGame.getGameId()))){
            BaseCallbackTask<SyncBaseballScorePanelScorePanelResponse> syncBaseballPanel = new SyncBaseballScorePanelTask(this,
                    String.valueOf(mGame.getGameId()));
            if (mScoreDisposable != null) mCompositeDisposable.delete(mScoreDisposable);
            mCompositeDisposable.add(mScoreDisposable = syncBaseballPanel.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object body, Headers headers) {
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    JsonParser jsonParser = new JsonParser();
                    String json = gson.toJson(body);
                    SyncBaseballScorePanelScorePanelResponse response = (SyncBaseballScorePanelScorePanelResponse) body;

                    Log.d("!!!!ResponseBaseball", "" + json);

                    if (response == null) {
                        return;
                    }
                    if (response != null) {
                        Log.d("!!!!ApiSuccess", "success!!!!!");

                        mTvTeamName.setText(String.valueOf(response.getTeamAbbr()));
                        mTvOppTeamName.setText(String.valueOf(response.getOppositionTeamAbbr()));

                        mTvScoreCount.setText(String.valueOf(response.getTeamScore()));
                        mTvOppositionScoreCount.setText(String.valueOf(response.getOppositionTeamScore()));

                        // A batter order of "-" or "-1" shows a dash placeholder; otherwise the
                        // order number is followed by the order suffix. An empty batter name falls
                        // back to the uniform number label.
                        if(response.getBatterOrderString().equals("-") || response.getBatterOrderString().equals("-1")){
                            mTvBatterOrder.setText("- 番");
                        } else  mTvBatterOrder.setText(response.getBatterOrderString() + "番");

                        if(response.getBatterName().equals("")) mtvBatterName.setText("背番号 " + String.valueOf(response.getBatterUniformNo()));
                        else mtvBatterName.setText(String.valueOf(response.getBatterName()));


                        // Status -1 shows the finished label. Otherwise "T" gives the 表 label
                        // after the inning number and any other value the ウラ label.
                        if(response.getStatus() == -1){
                            mTvInning.setText("終了");
                        } else {
                            if(response.getTopBottom().equals("T"))
                                mTvInning.setText(response.getInning() + " 表");
                            else mTvInning.setText(response.getInning() + " ウラ");
                        }

                        // An opposition value of 1 paints the opposition strip red and the own
                        // team's dark; any other value does the reverse.
                        if(response.getOpposition().equals(1)) {
                            mVoppteam.setBackgroundColor(Color.rgb(193,81,77));
                            mVmyteam.setBackgroundColor(Color.rgb(35,35,35));
                        }
                        else {
                            mVmyteam.setBackgroundColor(Color.rgb(193,81,77));
                            mVoppteam.setBackgroundColor(Color.rgb(35,35,35));
                        }


                        //1. bat position
                        Integer first = response.getFirstBase();
                        // The three runner flags go to setBatterPosition and the three counts to
                        // setCount, in that order.
                        Integer second = response.getSecondBase();
                        Integer third = response.getThirdBase();

                        setBatterPosition(first,second,third);

                        //2. ball, strike, out
                        Integer ballCount = response.getBallCount();
                        Integer strikeCount = response.getStrikeCount();
                        Integer outCount = response.getOutCount();

                        setCount(ballCount,strikeCount,outCount);
                    }
                }

                @Override
                public void onError(Object body, Headers headers) {

                    Log.d("Error....", "...........");
                }

                @Override
                public void onFailed(Integer id) {

                }

            }));
        }

    }

    /**
     * Picks one of eight base images from three flags expected to be 0 or 1. Third counts as set
     * for any non-zero value. A value other than 0 or 1 in first or second matches no branch and
     * leaves the previous image in place.
     */
    private void setBatterPosition(Integer first, Integer second, Integer third) {
        if(first.equals(0) && second.equals(0)){
            if(third.equals(0) )
                mImgBatterPostion.setImageResource(R.drawable.base_image_0_0_0);
            else
                mImgBatterPostion.setImageResource(R.drawable.base_image_1_0_0);

        } else if(first.equals(0) && second.equals(1)){
            if(third.equals(0) )
                mImgBatterPostion.setImageResource(R.drawable.base_image_0_1_0);
            else
                mImgBatterPostion.setImageResource(R.drawable.base_image_1_1_0);

        } else if(first.equals(1) && second.equals(0)){
            if(third.equals(0) )
                mImgBatterPostion.setImageResource(R.drawable.base_image_0_0_1);
            else
                mImgBatterPostion.setImageResource(R.drawable.base_image_1_0_1);

        } else if(first.equals(1) && second.equals(1)){
            if(third.equals(0) )
                mImgBatterPostion.setImageResource(R.drawable.base_image_0_1_1);
            else
                mImgBatterPostion.setImageResource(R.drawable.base_image_1_1_1);
        }
    }

    /**
     * Maps counts to images. Balls 0 to 3 get their own image and any other value the last ball
     * image. Strikes and outs 0 to 2 get their own image and anything else the last one. For
     * example a ball count of 5 shows ball_image_4.
     */
    private void setCount(Integer ball, Integer strike, Integer out) {
        if(ball.equals(0))
            mImgBallCount.setImageResource(R.drawable.ball_image_0);
        else if( ball.equals(1))
            mImgBallCount.setImageResource(R.drawable.ball_image_1);
        else if( ball.equals(2))
            mImgBallCount.setImageResource(R.drawable.ball_image_2);
        else if( ball.equals(3))
            mImgBallCount.setImageResource(R.drawable.ball_image_3);
        else mImgBallCount.setImageResource(R.drawable.ball_image_4);

        //strike
        if(strike.equals(0))
            mImgStrikeCount.setImageResource(R.drawable.strike_image_0);
        else if( strike.equals(1))
            mImgStrikeCount.setImageResource(R.drawable.strike_image_1);
        else if( strike.equals(2))
            mImgStrikeCount.setImageResource(R.drawable.strike_image_2);
        else mImgStrikeCount.setImageResource(R.drawable.strike_image_3);

        //out
        if(out.equals(0))
            mImgOutCount.setImageResource(R.drawable.out_image_0);
        else if( out.equals(1))
            mImgOutCount.setImageResource(R.drawable.out_image_1);
        else if( out.equals(2))
            mImgOutCount.setImageResource(R.drawable.out_image_2);
        else mImgOutCount.setImageResource(R.drawable.out_image_3);
    }

    /**
     * Matches one earlier incrementRunningActivity made before launching an external camera or
     * video app; the flag is cleared so it happens only once per result.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isForceIncrementRunning) {
            isForceIncrementRunning = false;
            mApp.decrementRunningActivity();
        }
    }

    /**
     * Stores the pending camera output URI under the key that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotoManager != null) {
            outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
        }
    }

    /**
     * Registers the message, friend plaza, contact and greeting receivers, each of which
     * doFinalize unregisters. A transfer index left in the app by another screen is then acted on
     * once and reset to 0, so 0 means nothing is pending.
     */
    @Override
    protected void doInitialize() {
                IntentFilter messageReceivedIntentFilter = new IntentFilter();
                messageReceivedIntentFilter.addAction(App.ACTION_MESSAGE_RECEIVED);
                messageReceivedIntentFilter.addAction(App.ACTION_MESSAGE_UPDATED);
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceivedReceiver, messageReceivedIntentFilter);

                IntentFilter friendplazaDeletedIntentFilter = new IntentFilter();
                friendplazaDeletedIntentFilter.addAction(App.ACTION_FRIEND_PLAZA_DELETED);
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFriendPlazaDeletedReceiver, friendplazaDeletedIntentFilter);

                IntentFilter groupWithDrawReceiver = new IntentFilter();
                groupWithDrawReceiver.addAction(App.ACTION_CONTACT_UPDATED);
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mContactUpdatedReceiver, groupWithDrawReceiver);

                IntentFilter mGreettingDownloadFilter = new IntentFilter();
                mGreettingDownloadFilter.addAction(App.ACTION_GREETING_DOWNLOAD_UPDATED);
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGreetingDownloadReceiver, mGreettingDownloadFilter);

            if (mApp.getChatTransferTouchIndex() != 0) {
                    doTransferMessage(mApp.getChatTransferTouchIndex());
                    mApp.setChatTransferTouchIndex(0);
            }

    }

    /**
     * Undoes doInitialize and keeps the draft. It clears the active chat, stops the score loop,
     * unregisters receivers, closes any open pad unless a stamp screen asked to keep it, and
     * stores the current text under restoreTarget.
     */
    @Override
    protected void doFinalize() {

        mApp.clearActiveChat();

        mHandler.removeCallbacks(mRunnable);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactUpdatedReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceivedReceiver);

        if(mGroupWithDrawReceiver != null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGroupWithDrawReceiver);
        }

        if(mFriendPlazaDeletedReceiver != null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFriendPlazaDeletedReceiver);
        }

        if(mMqttConnectedReceiver != null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMqttConnectedReceiver);
        }

        if(mGreetingDownloadReceiver != null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGreetingDownloadReceiver);
        }

        // The skip applies to one finalize only; the flag is reset right after.
        if(!mDenyCloseBottom) {
            doCloseBottom();
        }
            mDenyCloseBottom = false;

        mExtraFrom = null;

        mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());

        System.gc();
    }

    /**
     * A touch-down closes the extra pad when its switch is selected. Returning false lets the
     * click go through normally.
     */
    private View.OnTouchListener getSendTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(mySwitchExtraPad.isSelected()) {
                        doCloseExtraPad(false);
                    }
                }
                return false;
            }
        };
    }

    /**
     * Builds mTitle by chat kind: the plaza nickname, the target user's display name, the party
     * members' names joined with commas, or the stored group name. It also gives ChatAdapter the
     * target user: the user for user chats, null for parties and restoreTarget for groups. An
     * empty result keeps the previous title.
     */
    private void updateTitle(SQLiteDatabase db, long contactRowId) {
        String title = null;
        // The plaza check comes first, so a plaza chat never takes the NameManager lookup.
        if(isFriendPlazaChat()) {
            title = mFriendPlazaUser.nickname;
        } else if(mChatParam instanceof BaseBallChatActivity.UserChatParam) {
            UserChatParam p = (UserChatParam) mChatParam;
            title = mNameManager.getPriorityName(p.targetUser);
            ((ChatAdapter)mAdapterChat).setTargetUser(p.targetUser);
        } else if (mChatParam instanceof BaseBallChatActivity.PartyChatParam) {
            ((ChatAdapter)mAdapterChat).setTargetUser(null);

            if (mChatParam instanceof OldPartyChatParam) {
                mUsers = ((OldPartyChatParam) mChatParam).targetUserList;
            } else if (mChatParam instanceof NewPartyChatParam) {
                NewPartyChatParam p = (NewPartyChatParam) mChatParam;
                // contactRowId is the account id passed by callers. Members are re-read on every
                // call so title updates see membership changes.
                List<DbExchangeParty> dbExchangePartyList = DbExchangeParty.findByParty(db, contactRowId, p.targetParty);
                mUsers = new ArrayList<>(dbExchangePartyList.size());
                for(DbExchangeParty partyInfo : dbExchangePartyList) {
                    mUsers.add(partyInfo.user);
                }
            }

            List<String> nameList = new ArrayList<>();
            if (mUsers != null) {
                for(String user : mUsers) {
                    nameList.add(mNameManager.getPriorityName(user));
                }
            }
            // A party with no resolved members gets the no-member label instead of an empty title.
            if (nameList.size() > 0) {
                title = TextUtils.join(",", nameList);
                int count = nameList.size();
            } else {
                title = getString(R.string.name_noMember);
            }
        } else if (mChatParam instanceof GroupChatParam) {
            ((ChatAdapter)mAdapterChat).setTargetUser(restoreTarget);
            GroupChatParam p = (GroupChatParam) mChatParam;
            // A group without a stored name gets a fixed placeholder.
            title = DbHelper.getNameByUser(db, contactRowId, UserUtil.parseJid(p.targetGroup), "NO NAME GROUP");
            Integer count = getCountGroupMember(mGroupContactInfoList);
        }
        // タイトルチェック
        if(!TextUtils.isEmpty(title)) {
            mTitle = title;
        }
    }

    /**
     * Starts Crop for a chat background with an aspect of 100 by the scaled height. A 1080 by 1920
     * view gives 100 by 178 (177.78 plus 0.5, truncated), and output is capped at the view size.
     * The result is written to the "cropped" cache file.
     */
    private void beginCrop(Uri source) {
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        // Viewの大きさを指定
        int width = myMain.getMeasuredWidth();
        int height = myMain.getMeasuredHeight();
        new Crop(source).output(destination).withAspect(100, (int) (height * 100.0 / width + 0.5)).withMaxSize(width, height).start(this);
    }

    /**
     * Keeps the chosen image in sendUri and opens Crop through its three-argument constructor with
     * the same aspect rule as beginCrop. The upload happens later in sendImage from sendUri.
     */
    private void preImageView(Uri source) {
        this.sendUri = source;
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        // Viewの大きさを指定
        int width = myMain.getMeasuredWidth();
        int height = myMain.getMeasuredHeight();
        new Crop(sendUri,true,sendUri).output(destination).withAspect(100, (int) (height * 100.0 / width + 0.5)).withMaxSize(width, height).start(this);
    }

	/**
	 * A user chat without an input bar.
	 * As a subclass of UserChatParam, an official chat is handled by every instanceof
	 * UserChatParam check, including the one in DrawParams.
	 */
	static public class OfficialChatParam extends UserChatParam {

		public OfficialChatParam(String targetUser) {
			super(targetUser);
		}
	}

	/**
	 * Turns the cropped file into the chat background. It decodes the file, applies its EXIF
	 * orientation, scales to myMain's measured size and stores a base64 JPEG at quality 90; a
	 * failed compress stores null. On a Crop error the error message is shown instead.
	 */
	private void handleCrop(int resultCode, Intent result) {
		String path = null;
		if (resultCode == RESULT_OK) {
			path = Crop.getOutput(result).getPath();
			// Unreadable EXIF data leaves the matrix as identity, so the image is used as decoded.
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Matrix matrix = new Matrix();
			if (exif != null) {
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.postScale(-1f, 1f);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					matrix.postScale(1f, -1f);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180f);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(-90f);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90f);
					break;
				// Order matters because postScale is applied after the rotation. Transpose is a
				// 90° turn followed by a horizontal flip, and transverse is a -90° turn followed by
				// the same flip.
				case ExifInterface.ORIENTATION_TRANSPOSE:
					matrix.postRotate(90f);
					matrix.postScale(-1f, 1f);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					matrix.postRotate(-90f);
					matrix.postScale(-1f, 1f);
					break;
				case ExifInterface.ORIENTATION_NORMAL:
				case ExifInterface.ORIENTATION_UNDEFINED:
				default:
					break;
				}
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
					true);

			Bitmap scalebitmap = Bitmap.createScaledBitmap(createBitmap, myMain.getMeasuredWidth(),
					myMain.getMeasuredHeight(), true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean isSuccess = scalebitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			String base64 = null;
			if (isSuccess) {
				base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			}
			mApp.setChatBackground(base64);
			if (scalebitmap != null) {
				scalebitmap.recycle();
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Keeps the new intent for the next doStartup instead of acting on it now.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		mIntent = intent;
		setIntent(mIntent);
	}

	/**
	 * Resolves the chat from the current intent and prepares the screen: game status, pushed team
	 * info, chat target, header, draft, receivers, title, notifications, group loader, theme and
	 * the first refresh. It ends by starting the score loop and dropping mIntent, so the next run
	 * reads getIntent unless onNewIntent supplies another.
	 */
	@Override
	protected void doStartup() {
		if (mIntent == null) {
			mIntent = getIntent();
		}
		String atGroup = null;
		String party = null;

		String mode = null;
		String from = null;
		String target = null;
		String friendPlazaUserId = null;
		ArrayList<String> targetList = null;
		Uri paintUri = null;
		if (mIntent != null) {
			TeamInfo team = (TeamInfo) mIntent.getParcelableExtra("NOTIPUSHINFO");
			Serializable ser = mIntent.getExtras().getSerializable("NOTIPUSHINFO");
			// A team pushed with a notification replaces the stored team before loadGameOfChatKey
			// below reads the team id.
			if (null != ser) {
				mApp.clearTeamInfo(getCoreService());
				mApp.setTeamInfo((TeamInfo) ser, getCoreService());
			}
			party = mIntent.getStringExtra(App.EXTRA_PARTY);
			// A game passed in is used directly. Otherwise the live input and header button are
			// hidden until loadGameOfChatKey finds the game by party name.
			mGame = mIntent.getParcelableExtra("game");
			if (mGame != null)
				updateStatus(mGame);
			else {
				updateStatus(null);
				loadGameOfChatKey(party);
			}
			// 通知でグループが設定されている場合
			atGroup = mIntent.getStringExtra(App.EXTRA_GROUP);
			// 通知でユーザーが設定されている場合
			targetList = mIntent.getStringArrayListExtra(App.EXTRA_USER_LIST);
			target = mIntent.getStringExtra(App.EXTRA_BUNIQ);
			mode = mIntent.getStringExtra(App.EXTRA_MODE);
			from = mIntent.getStringExtra(App.EXTRA_FROM);
			paintUri = mIntent.getParcelableExtra("painter_uri");
			mFriendPlazaUser = mIntent.getParcelableExtra(App.EXTRA_FRIENDPLAZA_USER);
			// A friend plaza chat targets exactly one user. Its id goes into friendPlazaUserId, and
			// features that plaza chats do not offer are hidden.
			if (isFriendPlazaChat()) {
				targetList = new ArrayList<String>();
				targetList.add(UserUtil.parseJid(mFriendPlazaUser.username));
				friendPlazaUserId = String.valueOf(mFriendPlazaUser.id);
				mHeaderManager.getBtnRight().setVisibility(View.GONE);
				myScrapBook.setVisibility(View.INVISIBLE);
				myPhonePanel.setVisibility(View.INVISIBLE);// 電話は使えない
				myContact.setVisibility(View.INVISIBLE);
				myPhrase.setVisibility(View.INVISIBLE);
				myMap.setVisibility(View.INVISIBLE);
				// Runs the status check without the contact flag. The offline precheck needs that
				// flag, so it is skipped; codes 2001 to 2003 toast and disable the input.
				executeCheckUserStatus(false, true, null);
			}
		}

		Long aid = mApp.getAID();
		SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

		// general chat
		mChatParam = ChatParamFacotry.create(db, aid, party, atGroup, targetList,
				isFriendPlazaChat() ? mFriendPlazaUser.id : 0L);
		// No matching kind, for example an unknown user prefix or an old party with no stored
		// rows, ends the screen.
		if (mChatParam == null) {
			doBackToMain();
			return;
		}
		// doChangeMode sets the right button for the chat kind, but the visibility chosen before
		// it (hidden for plaza chats and by updateStatus) is restored afterwards.
		int rightVisibility = mHeaderManager.getBtnRight().getVisibility();
		doChangeMode();
		mHeaderManager.getBtnRight().setVisibility(rightVisibility);

		String targetName = null;
		if (mChatParam instanceof UserChatParam) {
			targetName = ((UserChatParam) mChatParam).targetUser;
		} else if (mChatParam instanceof GroupChatParam) {
			targetName = ((GroupChatParam) mChatParam).targetGroup;
			targetGroup = ((GroupChatParam) mChatParam).targetGroup;
		}

		// Example: a plaza chat with target "user.abc" and id 42 stores its draft under
		// "user.abc42".
		if (!TextUtils.isEmpty(party)) {
			restoreTarget = party;
		} else {
			if (isFriendPlazaChat()) {
				restoreTarget = targetName + mFriendPlazaUser.id;
			} else {
				restoreTarget = targetName;
			}
		}
		// The field is cleared first so a draft from an earlier chat in this instance does not
		// linger. A plain body with emoji codes is restored with spans, and any other body as its
		// plain text.
		myMessage.setText("");
		String restoreMessage = mApp.getChatRestoreMessage(restoreTarget);
		if (!TextUtils.isEmpty(restoreMessage)) {
			ChatInfo.Body body = ChatInfo.BodyFactory.create(restoreMessage);
			if (body instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) body).canEmo()) {
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				body.outputMessage(ssb, getApplicationContext(), myMessage, false);
				myMessage.setText(ssb);
			} else {
				StringBuilder sb = new StringBuilder();
				ChatInfo.Body body2 = ChatInfo.BodyFactory.create(restoreMessage);
				body2.outputPlain(sb, getApplicationContext());
				myMessage.setText(sb.toString());
			}
			addMainPadding();
		}

		if (targetName != null) {
			// Only user and group chats reach here, since targetName stays null for parties.
			mGroupWithDrawReceiver = new GroupWithDrawReceiver(this, targetName);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(App.ACTION_GROUP_WITHDRAW);
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGroupWithDrawReceiver,
					intentFilter);
		}

		// A non-null EXTRA_BUNIQ also sets the app mode: non-empty means office, empty means
		// private. Without the extra, office mode reuses the stored business id.
		String _buniq = "";
		if (target != null) {
			_buniq = target;
			if (target.length() > 0) {
				mApp.setAppMode("office");
			} else {
				mApp.setAppMode("private");
			}
		} else if ("office".equals(mApp.getAppMode())) {
			_buniq = mApp.getBuniq();
		}

		mTargetBuniq = _buniq;

		mExtraFrom = from;
		// mode is honoured only on the first startup of this instance. "draw" clears any pending
		// draw target and opens the draw screen 100 ms later.
		if (mode != null) {
			if (mCurrentMode == null) {
				mCurrentMode = mode;
				if ("draw".equals(mCurrentMode)) {
					mApp.setShowDrawChatTarget(null);

					mMainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							doStartDraw(false);
						}
					}, 100);
				}
			}
		}

		// A draw target left by a notification opens the draw screen when it names this chat's
		// user or group or equals this party, and it is cleared so it opens only once.
		if (!TextUtils.isEmpty(mApp.getShowDrawChatTarget())) {
			String target_jid = UserUtil.parseJid(mApp.getShowDrawChatTarget());
			if (target_jid.equals(targetName) || mApp.getShowDrawChatTarget().equals(party)) {
				mApp.setShowDrawChatTarget(null);
				mMainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doStartDraw(false);
					}
				}, 100);
			}
		}
		updateTitle(db, aid);

		// Official chats get no input bar at all.
		myInput.setVisibility((mChatParam instanceof OfficialChatParam) ? (View.GONE) : (View.VISIBLE));

		mApp.setActiveChat(party, targetName, friendPlazaUserId, _buniq);

		// When the last notification belongs to this chat, notification id 0 is cancelled; 1002 is
		// cancelled for the last phone notification.
		if (mApp.checkActiveChatEqLastNotify()) {
			NotificationManager notificationManager = CtxUtil.getNotificationManager(getApplicationContext());
			notificationManager.cancel(0);
		}

		if (mApp.checkActiveChatEqLastPhoneNotify()) {
			NotificationManager notificationManager = CtxUtil.getNotificationManager(getApplicationContext());
			notificationManager.cancel(1002);
		}

		// For group chats the list's top padding follows the overlay height after the first
		// layout, then the listener removes itself. Group loader 1 is restarted when it already
		// exists, so a later startup reloads membership.
		if (mChatParam instanceof GroupChatParam) {
			myGroupOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					int height = myGroupOverlay.getHeight();
					myListView.setPadding(myListView.getPaddingLeft(), height, myListView.getPaddingRight(),
							myListView.getPaddingBottom());
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						myGroupOverlay.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					} else {
						myGroupOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
			Bundle args = new Bundle();
			args.putLong("aid", mApp.getAID());
			args.putString("group", targetName.split("@")[0]);
			Loader<?> loader = getSupportLoaderManager().getLoader(LOADER_ID_GROUP);
			if (loader != null) {
				getSupportLoaderManager().restartLoader(LOADER_ID_GROUP, args, mLoaderCallbacksGroup);
			} else {
				getSupportLoaderManager().initLoader(LOADER_ID_GROUP, args, mLoaderCallbacksGroup);
			}
		} else {
			myListView.setPadding(myListView.getPaddingLeft(), 0, myListView.getPaddingRight(),
					myListView.getPaddingBottom());
		}

		if (!TextUtils.isEmpty(mTargetBuniq)) {
			myGreet.setVisibility(View.INVISIBLE);
		}

		prepareQuickActionGrid();

		myMain.setBackgroundColor(mApp.getResources()
				.getColor(ThemeUtil.getResourceId(mApp.getThemeId(), "BACKGROUND_COLOR")));

		// Two theme ids replace the plain background color with a drawable.
		if (7 == mApp.getThemeId()) {
			myMain.setBackgroundResource(R.drawable.chat_background_navy_blue);
		} else if (9 == mApp.getThemeId()) {
			myMain.setBackgroundResource(R.drawable.chat_background_red);
		}

		doRefreshChatBackground();

		// While the keyguard restricts input, the first load waits until the window regains focus.
		if (!inKeyguardRestrictedInputMode()) {
			doRefresh(false, false, false);
		} else {
			mRefreshAtFocusChanged = true;
		}

		canUsePhone = mChatParam instanceof UserChatParam;

		// Non-user chats get the phone panel replaced by an empty, unclickable label.
		if (!canUsePhone) {
			myPhonePanel.removeAllViews();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView textView = new TextView(getApplicationContext());
			myPhonePanel.addView(textView, params);
			myPhonePanel.setClickable(false);
		}

		// A painter image from "painter_uri" is thumbnailed at 200 and uploaded once; plaza chats
		// run the status check first.
		if (firstStartUp) {
			firstStartUp = false;
			if (paintUri != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(paintUri.getPath());
				final String thumbnail = ImageUtil.getThumb(bitmap, 200);
				bitmap.recycle();

				if (isFriendPlazaChat()) {
					final Uri intent_paintUri = paintUri;
					executeCheckUserStatus(true, false, new Runnable() {
						@Override
						public void run() {
							doCallTransferPut(intent_paintUri, thumbnail, null);
						}
					});
				} else {
					doCallTransferPut(paintUri, thumbnail, null);
				}
			}
		}
		mIntent = null;
		createThread();
	}

	/**
	 * Releases adapters, the list, the stamp and draw receivers, subscriptions and image caches.
	 * mAdapterChat and myListView are nulled here, which is why receivers and onLoadFinished check
	 * them before use.
	 */
	@Override
	protected void doDestroy() {

		super.doDestroy();

		if (mAdapterChat != null) {
			((ChatAdapter) mAdapterChat).clearSpan();
			mAdapterChat.clear();
			mAdapterChat = null;
		}

		if (mStampPagerAdapter != null) {
			mStampPagerAdapter.clear();
			mStampPagerAdapter = null;
		}

		if (mEmojiPagerAdapter != null) {
			mEmojiPagerAdapter.clear();
			mEmojiPagerAdapter = null;
		}

		if (mEmojiHistoryGridAdapter != null) {
			mEmojiHistoryGridAdapter.clear();
			mEmojiHistoryGridAdapter = null;
		}

		if (myListView != null) {
			myListView.setAdapter(null);
			myListView = null;
		}

		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mStampUpdatedReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mDrawChatOpenReceiver);

		if (mCompositeDisposable != null) {
			mCompositeDisposable.dispose();
		}

		LruStampCache.clear();
		LruImageCache.clear();
		LruAnimatedStampCache.clear();

		ViewUtil.cleanupView(getWindow().getDecorView());

		System.gc();
	}

	@Override
	public void onBackPressed() {
		// A pending call confirmation swallows back. Otherwise back first leaves transfer or
		// delete mode, then closes an open pad by re-clicking its menu, and only then leaves the
		// chat.
		if (PhoneService.isViewOnDisplay) {
			if (PhoneService.sViewMode == ViewNormalPhone.ViewMode.CONFIRM) {
				return;
			}
		}
		if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
			changeDisplayNormalMessage();
			return;
		}
		if (mSelectedMenu != null) {
			mSelectedMenu.performClick();
			return;
		} else {
			if (isFriendPlazaChat()) {
				super.onBackPressed();
			} else {
				doBackToMain();
			}
		}
		if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
			changeDisplayNormalMessage();
			return;
		}
		doHideSoftKeyboard(myMessage);
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(App.EXTRA_TAB, "game_list");
		startActivity(intent);
		this.finish();
	}

	/**
	 * Only the thumbnail view gets the transfer context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.myThumb) {
			getMenuInflater().inflate(R.menu.context_transfer, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		// Cancel and save are consumed here without further action.
		case R.id.actCancel:
		case R.id.actSave:
			return true;
		}
		return super.onContextItemSelected(item);
	}

    /**
     * Opens a one-to-one chat for the chosen user and passes an optional painter image along.
     */
    private void doOpenChat(String username, Uri painterUri) {
        ArrayList<String> userList = new ArrayList<>(1);
        userList.add(username);
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.putExtra(App.EXTRA_USER_LIST, userList);

        if (painterUri != null) {
            intent.putExtra("painter_uri", painterUri);
        }
        startActivity(intent);
    }

    /**
     * Asks the party API to open a party with these members. Domains are stripped and empty
     * entries skipped, and the common API params, mode and credentials are sent along.
     */
    public void doOpenPartyChatNew(List<String> userList, ApiHelper.CallAdapter callback) {

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));

        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        ArrayList<String> realUsers = new ArrayList<>();
        for (String it : userList) {
            if (!TextUtils.isEmpty(it))
                realUsers.add(it.split("@")[0]);
        }

        params.putStringArray("members[]", realUsers.toArray(new String[realUsers.size()]));

        ApiHelper.call(this, "https://service.example/api/001/party.php", params, callback);
    }

    /**
     * On success the current user must appear in userList. The other members get the chat domain
     * appended, the party is prepared locally, and a chat opens on it. A missing user or a failed
     * preparation returns false. Only a null failure result shows the network toast.
     */
    private ApiHelper.CallAdapter setUpCallBack(final Uri painterUri){
        return new ApiHelper.CallAdapter(this){
            @Override
            public boolean onSuccess(JSONObject result) {

                String partyname = result.optString("partyname");

                JSONArray jArr = result.optJSONArray("userList");
                boolean bCheckResult = false;

                String username = mApp.getUsername();
                Set<String> userList = new HashSet<>();

                if (jArr != null && jArr.length() > 0) {
                    for (int i = 0; i < jArr.length(); i++) {
                        String u = jArr.optString(i);
                        if (TextUtils.isEmpty(u))continue;

                        if (username.equals(u)) {
                            bCheckResult = true;
                        } else {
                            u += "@chat.example";
                            userList.add(u);
                        }
                    }
                }

                if (bCheckResult) {
                    boolean isOffice = "office".equals(mApp.getAppMode());
                    if (mApp.prepareParty(new Date(), mApp.getUsername(), partyname, userList, isOffice)) {

                        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                        intent.putExtra(App.EXTRA_PARTY, partyname);
                        if (painterUri != null) {
                            intent.putExtra("painter_uri", painterUri);
                        }
                        startActivity(intent);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onFailure(JSONObject result) {
                if (result == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Routes each request code to its flow. Most media flows make a thumbnail at 200 and upload,
     * with a plaza status check first when needed. Codes not listed go to the base class.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
        switch (reqCode) {
            case REQUEST_PAINTER: {
                // Only an existing file that decodes with a known MIME type is sent. If the upload
                // fails, the painter reopens with the drawing continued.
                if (resultCode == RESULT_OK && intent != null) {
                    Uri uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    String imgPath = uri != null ? uri.getPath() : null;
                    if (imgPath != null && new File(imgPath).exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
                        String mimeType = options.outMimeType;
                        if (bitmap != null && !TextUtils.isEmpty(mimeType)) {
                            final String thumb = ImageUtil.getThumb(bitmap, 200);
                            final Uri _file = uri;

                            //Luồng gửi ảnh
                            if (isFriendPlazaChat()) {
                                executeCheckUserStatus(true, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        BaseBallChatActivity.this.doCallTransferPut(_file, thumb, mCallbackOnFail_painter);
                                    }
                                });
                            } else {
                                doCallTransferPut(_file, thumb, mCallbackOnFail_painter);
                            }
                            bitmap.recycle();
                        }
                    }
                }
            }
            break;
            case REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY: {
                if (resultCode == RESULT_OK && intent != null) {
                    ArrayList<String> data = intent.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (data != null && data.size() > 0) {
                        doPartyEntry(data);
                    }
                }
            }
            break;
            case REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN://open party chat
            {
                if (resultCode == RESULT_OK && intent != null) {
                    ArrayList<String> data = intent.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (data != null && data.size() > 0) {
                        // A copy is made, and the current one-to-one partner is added, so the new
                        // party includes them.
                        data = new ArrayList<>(data);

                        ChatParam p = mChatParam;
                        if (p instanceof UserChatParam) {
                            String targetUser = ((UserChatParam) p).targetUser;
                            if (!data.contains(targetUser))
                                data.add(targetUser);
                        }
                        doPartyOpen(data);
                    }
                }
            }
            break;
            case REQUEST_MAP: {
                // The map result's file is thumbnailed and uploaded; the intent is assumed present
                // when the result is OK.
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getParcelableExtra("MAP");
                    final Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
                    final String thumb = ImageUtil.getThumb(bitmap, 200);
                    final Uri _file = uri;

                    //Đoạn gửi ảnh
                    if (isFriendPlazaChat()) {
                        executeCheckUserStatus(true, false, new Runnable() {
                            @Override
                            public void run() {
                                doCallTransferPut(_file, thumb, null);

                            }
                        });
                    } else {
                        doCallTransferPut(_file, thumb, null);

                    }
                    bitmap.recycle();
                }
                break;
            }
            // masked image or video
            case REQUEST_ULSEE: {
                // Masked image or video. Images are thumbnailed from the returned URI, videos from
                // the mask cache file; a video without a thumbnail reports the device as
                // unsupported.
                if (resultCode == RESULT_OK && intent != null) {

                    new MaskManager(mApp);
                    Uri _file = intent.getData();
                    String maskType = intent.getStringExtra(Intents.INTENT_KEY_MASK_TYPE);

                    // Content URIs keep their grant across restarts, persisting only the read and
                    // write flags the caller granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (ContentResolver.SCHEME_CONTENT.equals(_file.getScheme())) {
                            int flags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(_file, flags);
                        }
                    }

                    if (maskType.equals("TYPE_IMAGE")) {
                        final String thumb = getImageThumbnail(_file);
                        if (!TextUtils.isEmpty(thumb)) {
                            if (isFriendPlazaChat()) {
                                executeCheckUserStatus(true, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        BaseBallChatActivity.this.doCallTransferPut(_file, thumb, null);

                                    }
                                });
                            } else {
                                doCallTransferPut(_file, thumb, null);

                            }
                        }
                    } else if (maskType.equals("TYPE_VIDEO")) {
                        final String videoPath = MaskManager.getCacheMovieFilePath(mApp);
                        final String thumb = mVideoManager.getVideoThumbnailData(videoPath);

                        if (!TextUtils.isEmpty(thumb)) {
                            if (isFriendPlazaChat()) {
                                executeCheckUserStatus(true, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        BaseBallChatActivity.this.doCallVideoPut(videoPath, thumb, null);

                                    }
                                });
                            } else {
                                BaseBallChatActivity.this.doCallVideoPut(videoPath, thumb, null);

                            }
                        } else
                            Toast.makeText(getApplicationContext(), getString(R.string.com_notAvailableInThisDevice), Toast.LENGTH_LONG).show();
                    }

                }
            }
            break;
            case REQUEST_CONTACT_SELECT_FOR_SEND: {//send the selected users as contacts
                if (resultCode == RESULT_OK && intent != null) {
                    ArrayList<String> data = intent.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (data != null && data.size() > 0) {
                        for (String user : data) {
                            doSendContact(UserUtil.parseUsername(user));
                        }
                    }

                }
            }
            break;
            // Video chain. Codes 1 to 3 are capture or pick results sent to the video editor under
            // code 4, and code 3 also persists the URI grant. Code 4 uploads the edited file or,
            // when the editor was cancelled from a capture, restarts the capture.
            case 3:
            case 2:
            case 1:
                isForceIncrementRunning = true;
                if (resultCode == RESULT_OK) {
                    Uri videoUri = intent.getData();

                    if (reqCode == 3) {
                        int flags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(videoUri, flags);
                    }

                    Intent videoEditIntent = mVideoManager.createIntentForVideoEdit(videoUri, reqCode);

                    startActivityForResult(videoEditIntent, 4);

                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    final String filePath = intent.getStringExtra("extra_key_edited_video_path_extra");
                    final String thumb = mVideoManager.getVideoThumbnailData(filePath);
                    if (!TextUtils.isEmpty(thumb)) {
                        if (isFriendPlazaChat()) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                @Override
                                public void run() {
                                    doCallVideoPut(filePath, thumb, null);

                                }
                            });
                        } else {
                            doCallVideoPut(filePath, thumb, null);

                        }
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.com_notAvailableInThisDevice), Toast.LENGTH_LONG).show();

                } else if (resultCode == RESULT_CANCELED && intent != null) {
                    // extra_key_request_code tells which source the editor came from, and only 1
                    // restarts the capture.
                    int activityRequestCode = intent.getIntExtra("extra_key_request_code", 0);
                    if (activityRequestCode == 1) {
                        Intent captureVideoPickerIntent = mVideoManager.createIntentForVideoCapture();
                        startActivityForResult(captureVideoPickerIntent, 1);
                    }
                }

                break;
            // After a background photo the window leaves full screen and re-lays out, then falls
            // through to the shared image handling below.
            case REQUEST_GET_CAMERA_CHAT_BACKGROUND: {
                getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                Handler mHandler = new Handler();

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        findViewById(android.R.id.content).requestLayout();
                    }
                });
            }
            // falls through to the picked image handling
            case REQUEST_GET_IMAGE_CHAT_BACKGROUND:
                if (resultCode == RESULT_OK) {
                    mPhotoManager.doGetImageResult(intent, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(Uri sendUri) {
                            BaseBallChatActivity.this.beginCrop(sendUri);

                        }

                        @Override
                        public void onFinishedMultiple(List<Uri> uris) {

                        }

                    });
                }
                break;
            // A result carrying a Crop output: sendImage uploads the kept sendUri, then the
            // background is refreshed.
            case 1001:
                sendImage(resultCode, intent);
                doRefreshChatBackground();
                break;
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, intent);
                doRefreshChatBackground();
                break;
            // One selected user opens a one-to-one chat; several open a new party through the API.
            case 20: {
                if (resultCode == RESULT_OK && intent != null) {
                    ArrayList<String> data = intent.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (data != null && data.size() > 0) {
                        if (data.size() > 1) {
                            doOpenPartyChatNew(data, setUpCallBack(null));
                        } else {
                            doOpenChat(data.get(0), null);
                        }
                    }
                }
            }
            break;
            case REQUEST_IMAGE_CAPTURE:
            case REQUEST_GET_CONTENT: {
                // Camera and gallery share this path. Only the camera path sets the
                // running-activity flag, and a valid thumbnail leads to preImageView, which keeps
                // the URI for upload after the crop step.
                if (reqCode != REQUEST_GET_CONTENT) {
                    isForceIncrementRunning = true;
                }
                if (resultCode == RESULT_OK) {
                    mPhotoManager.doGetImageResult(intent, new PhotoManager.GetImageResultListener() {

                        @Override
                        public void onFinishedSingle(Uri sendUri) {
                            final String thumb = getImageThumbnail(sendUri);
                            if (!TextUtils.isEmpty(thumb)) {
                                BaseBallChatActivity.this.preImageView(sendUri);
                            }
                        }

                        @Override
                        public void onFinishedMultiple(List<Uri> uris) {

                        }
                    });
                }
            }
            break;
            case REQUEST_GREETING: {// greeting
                if (resultCode == RESULT_OK) {

                    // Greeting parts come back as extras; the caligraphy offsets default to 0.
                    final Bundle extras = intent.getExtras();
                    if (extras != null) {
                        final String bgUri = extras.getString("GREETING_BG");
                        final String charaUri = extras.getString("GREETING_CHARA");
                        final String othersUri = extras.getString("GREETING_OTHERS");
                        final String caligraUri = extras.getString("GREETING_CALIGRA");
                        final float caligraX = extras.getFloat("GREETING_CALIGRA_X", 0);
                        final float caligraY = extras.getFloat("GREETING_CALIGRA_Y", 0);

                        if (isFriendPlazaChat()) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                @Override
                                public void run() {
                                    BaseBallChatActivity.this.doSendGreeting(bgUri, charaUri, othersUri, caligraUri, caligraX, caligraY);

                                }
                            });
                        } else {
                            doSendGreeting(bgUri, charaUri, othersUri, caligraUri, caligraX, caligraY);

                        }
                    }
                }
            }
            break;
            default:
                super.onActivityResult(reqCode, resultCode, intent);
        }
    }

    /**
     * Uploads the image kept in sendUri as a one-item multiple transfer, with a status check first
     * in plaza chats.
     */
    private void sendImage(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            final Uri _file = Crop.getOutput(intent);
            getImageThumbnail(_file);
            String imgPath = _file.getPath();

            try {
                new ExifInterface(imgPath);
            } catch (IOException e) {
                e.printStackTrace();
            }


            List<Uri> uris = new ArrayList<>();
            uris.add(sendUri);
            if (isFriendPlazaChat()) {
                executeCheckUserStatus(true, false, new Runnable() {
                    @Override
                    public void run() {
                        BaseBallChatActivity.this.doCallTransferPutMultiple(uris, null);

                    }
                });
            } else {
                doCallTransferPutMultiple(uris, null);

            }

        }
    }

    /**
     * Records the base heights used for keyboard detection and the input overlay. A refresh
     * deferred by the keyguard runs 500 ms after focus returns, after checking again that the
     * device is unlocked and that no other path has refreshed in the meantime.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        myBaseLayout.setBaseHeight(myBaseLayout.getHeight());
        mCurrentOverlayHeight = myInput.getHeight();
        if (hasFocus && mRefreshAtFocusChanged) {
            mMainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!inKeyguardRestrictedInputMode() && mRefreshAtFocusChanged) {
                        mRefreshAtFocusChanged = false;
                        doRefresh(false, false, false);
                    }
                }

            }, 500L);
        }
    }

    private String getImageThumbnail(Uri fileUri) {
        String thumb = null;
        String mimeType = null;

        //Đầu tiên kiểm tra dạng URI
        if (fileUri.getScheme().equals("content")) {
            ContentResolver mCR = getApplicationContext().getContentResolver();
            mimeType = mCR.getType(fileUri);
        } else {
            String doc = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(doc.toLowerCase());
        }

        if (TextUtils.isEmpty(mimeType))
            return thumb;

        if (!("image/png".equals(mimeType) || "image/jpeg".equals(mimeType) || "image/*".equals(mimeType))) return thumb;//Kiểm tra lại mimeType

        InputStream bmpStream = CtxUtil.openImageStream(getApplicationContext(), fileUri, 100, 100, null);
        if (bmpStream != null) {
            Bitmap bmp = BitmapFactory.decodeStream(bmpStream);
            CtxUtil.closeQuietly(bmpStream);

            if (bmp != null) {

                int rotateDegree = CtxUtil.getExifRotation(getApplicationContext(), fileUri);

                if (rotateDegree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotateDegree);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }

                thumb = ImageUtil.getThumb(bmp, 200);
                bmp.recycle();
            }

        }
        return thumb;
    }

    /**
     * Handles every click on the input bar, pads and action buttons. Each tapped view is disabled
     * first and enabled again after 250 ms whatever its handler did to it, so a double tap acts
     * only once.
     */
    @Override
    public void onClick(final View v) {
        // Briefly disable the view to ignore repeated taps
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            public void run() {
                v.setEnabled(true);
            }
        }, 250L);

        switch (v.getId()) {
            // Once camera permission is granted, snap deco only closes the pad or keyboard and
            // reports the device as unsupported.
            case R.id.mySnapDeco:
                mCompositeDisposable.add(
                        mRxPermission.requestEach(Manifest.permission.CAMERA).subscribe(
                                new Consumer<com.vanniktech.rxpermission.Permission>() {
                                    @Override
                                    public void accept(com.vanniktech.rxpermission.Permission permission) throws Exception {
                                        // isGranted is checked again instead of reading the
                                        // emitted permission, so a denial does nothing.
                                        if (mRxPermission.isGranted(Manifest.permission.CAMERA)) {
                                            if (mSelectedMenu == mySwitchExtraPad) {
                                                doHideSoftKeyboard(myMessage);
                                            } else {
                                                doCloseExtraPad(false);
                                            }
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    R.string.msg_err_unsupportedTerminal,
                                                    Toast.LENGTH_SHORT
                                            ).show();
                                            setUnSelectedMenu();
                                        }
                                    }
                                }
                        ));
                break;

            case R.id.myCamera:
                mCompositeDisposable.add(
                        mRxPermission.requestEach(Manifest.permission.CAMERA).subscribe(
                                new Consumer<com.vanniktech.rxpermission.Permission>() {
                                    @Override
                                    public void accept(com.vanniktech.rxpermission.Permission permission) throws Exception {
                                        if (mRxPermission.isGranted(Manifest.permission.CAMERA)) {
                                            onCameraClick();
                                        }
                                    }
                                }
                        ));
                break;

            case R.id.myContact:
                mCompositeDisposable.add(
                        mRxPermission.requestEach(Manifest.permission.READ_CONTACTS).subscribe(
                                new Consumer<com.vanniktech.rxpermission.Permission>() {
                                    @Override
                                    public void accept(com.vanniktech.rxpermission.Permission permission) throws Exception {
                                        if (mRxPermission.isGranted(Manifest.permission.READ_CONTACTS)) {
                                            doStartContact();
                                        }
                                    }
                                }
                        ));
                break;

            case R.id.myGallery:
                mPhotoManager.doReqGetContent(REQUEST_GET_CONTENT);
                break;

            case R.id.myMap:
                // The map screen gets the same painter and draw params as the scrapbook, plus the
                // group.
                Intent mapIntent = new Intent(this, MapActivity.class);
                mapIntent.putExtras(getDrawPainterParams());
                mapIntent.putExtra(App.EXTRA_GROUP, targetGroup);
                startActivityForResult(mapIntent, REQUEST_MAP);
                break;

            case R.id.myVideo:
                mCompositeDisposable.add(
                        mRxPermission.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(
                                new Consumer<com.vanniktech.rxpermission.Permission>() {
                                    @Override
                                    public void accept(com.vanniktech.rxpermission.Permission permission) throws Exception {
                                        // The picker request code depends on the SDK: 2 before
                                        // KitKat and 3 from KitKat on. onActivityResult persists
                                        // the URI grant only for 3.
                                        if (mRxPermission.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            int androidSdk = Build.VERSION.SDK_INT;
                                            int requestCode = (androidSdk < Build.VERSION_CODES.KITKAT) ? 2 : 3;
                                            Intent intent = mVideoManager.createIntentForVideoPick(androidSdk);
                                            if (intent != null) {
                                                mApp.incrementRunningActivity();
                                                startActivityForResult(intent, requestCode);
                                            }
                                        }
                                    }
                                }
                        ));
                break;

            case R.id.myScrapBook:
                doStartScrapBook();
                break;

            case R.id.myIllust:
                doStartPainter(false);
                break;

            case R.id.myDraw:
                doStartDraw(false);
                break;

            case R.id.myGreet:
                if (mApp.isGreetingInitialized()) {
                    doStartGreeting(false);
                } else {
                    showInAvailableGreetingDialog(null);
                }
                break;

            case R.id.myPhrase:
                doShowPhrase();
                break;

            case R.id.myGroupOverlay:
                // Only a visible overlay reacts. It slides out, then opens the group or party
                // member screen.
                if (myGroupOverlay.getVisibility() == View.VISIBLE) {
                    if (mChatParam instanceof GroupChatParam) {
                        closeGroupOverlay(new AnimationAdapter() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                myGroupOverlay.setVisibility(View.GONE);
                                GroupChatParam groupChatParam = (GroupChatParam) mChatParam;
                                Intent i = new Intent(getApplicationContext(), GroupActivity.class);
                                i.putExtra(App.EXTRA_GROUP, groupChatParam.targetGroup);
                                startActivity(i);
                            }
                        });
                    } else if (mChatParam instanceof PartyChatParam) {
                        closeGroupOverlay(new AnimationAdapter() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                myGroupOverlay.setVisibility(View.GONE);
                                Intent intent = new Intent(getApplicationContext(), PartyListActivity.class);
                                intent.putExtra(App.EXTRA_PARTY, getIntent().getStringExtra(App.EXTRA_PARTY));
                                intent.putExtra(App.EXTRA_GROUP, getIntent().getStringExtra(App.EXTRA_GROUP));
                                intent.putStringArrayListExtra(App.EXTRA_USER_LIST, getIntent().getStringArrayListExtra(App.EXTRA_USER_LIST));
                                startActivity(intent);
                            }
                        });
                    }
                }
                break;

            case R.id.myDeleteButton:
                // Premium users choose between deleting for themselves and deleting for everyone;
                // anyone else, or a failed check, is offered local deletion only.
                PremiumHelper premiumHelper = new PremiumHelper(BaseBallChatActivity.this, myProgressBar);
                premiumHelper.executePremiumCheck(true, new PremiumHelper.PremiumStateCallBack() {
                    @Override
                    public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS status, PremiumStatusInfo premiumStatusInfo) {
                        if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS &&
                                premiumStatusInfo.is_premium == 1) {
                            confirmDeleteSyncMessage();
                        } else {
                            confirmDeleteLocalMessage();
                        }
                    }
                });
                break;

            case R.id.myTransferButton:
                doTransferMessage(0);
                break;

            // Three cases: the active keyboard closes everything; with no menu the field is
            // focused and the keyboard shown; from another pad the keyboard is selected and the
            // pad closes, showing the keyboard once it is gone.
            case R.id.myMenuKeyboard:
                if (mSelectedMenu == myMenuKeyboard) {
                    setUnSelectedMenu();
                    doCloseIconPad(false);
                    doHideSoftKeyboard(myMessage);
                } else if (mSelectedMenu == null) {
                    if (myMessage.requestFocus()) {
                        setSelectedMenu(myMenuKeyboard);
                        doShowSoftKeyboard(myMessage);
                    }
                } else {
                    setUnSelectedMenu();
                    setSelectedMenu(myMenuKeyboard);
                    doClosePad(true);
                }
                break;

            case R.id.myMenuStamp:
                // Re-tapping the active stamp menu closes the pad; otherwise the stamp half of the
                // icon pad opens and scrolls to the last used pack.
                if (mSelectedMenu == myMenuStamp) {
                    setUnSelectedMenu();
                    doCloseIconPad(false);
                    doHideSoftKeyboard(myMessage);
                } else {
                    setSelectedMenu(myMenuStamp);
                    myIconPadEmoji.setVisibility(View.GONE);
                    myIconPadStamp.setVisibility(View.VISIBLE);
                    doOpenIconPad();
                    scrollToSelectedTab(getStampTabIndex(mApp.getChatStampLastSelectCategory()), myStampTabScroll, mSelectedStampTab);
                }
                break;

            case R.id.myMenuEmoji:
                // Same toggle for emoji, with the emoji half shown and the last emoji category
                // scrolled into view.
                if (mSelectedMenu == myMenuEmoji) {
                    setUnSelectedMenu();
                    doCloseIconPad(false);
                    doHideSoftKeyboard(myMessage);
                } else {
                    setSelectedMenu(myMenuEmoji);
                    myIconPadEmoji.setVisibility(View.VISIBLE);
                    myIconPadStamp.setVisibility(View.GONE);
                    scrollToSelectedTab(getEmojiTabIndex(mApp.getChatEmojiLastSelectCategory()), myEmojiTabScroll, mSelectedEmojiTab);
                    doOpenIconPad();
                }
                break;

            case R.id.myEmojiHistory:
                doClickEmojiHistory();
                break;

            case R.id.myEmojiBack:
                // Send a soft-keyboard delete key press to the message field
                KeyEvent delEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                myMessage.dispatchKeyEvent(delEvent);
                break;

            case R.id.myMenuPhone:
                // The phone menu always reports the device as unsupported, after closing the
                // keyboard or the pad.
                if (mSelectedMenu == mySwitchExtraPad) {
                    doHideSoftKeyboard(myMessage);
                } else {
                    doCloseExtraPad(false);
                }
                Toast.makeText(getApplicationContext(), R.string.msg_err_unsupportedTerminal, Toast.LENGTH_SHORT).show();
                setUnSelectedMenu();
                break;

            case R.id.myPhonePanel:
                // Starts a call through PhoneService for user chats; the plaza user is passed
                // along and may be null.
                if (canUsePhone) {
                    if (mSelectedMenu == myMenuKeyboard) {
                        doHideSoftKeyboard(myMessage);
                    } else {
                        doCloseExtraPad(false);
                    }

                    Intent intent = new Intent(getApplicationContext(), PhoneService.class);
                    intent.putExtra(App.EXTRA_LAUNCH_TYPE, PhoneService.TYPE.CALL);
                    intent.putExtra(App.EXTRA_USER, ((UserChatParam) mChatParam).targetUser);
                    intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, mFriendPlazaUser);
                    startService(intent);
                    setUnSelectedMenu();
                }
                break;

            case R.id.mySwitchExtraPad:
                if (mSelectedMenu == mySwitchExtraPad) {
                    setUnSelectedMenu();
                    doCloseIconPad(false);
                    doHideSoftKeyboard(myMessage);
                } else {
                    setUnSelectedMenu();
                    setSelectedMenu(mySwitchExtraPad);
                    doOpenExtraPad();
                }
                break;

            case R.id.mySend:
                // Sending needs text, an open stamp preview, or an old-style party, whose send
                // converts the party instead. Nothing happens while a send is in progress.
                if ((mChatParam instanceof OldPartyChatParam || mStampPreview.isOpen() || (myMessage.getText() != null && myMessage.getText().toString().trim().length() > 0)) && !isSending) {
                    if (isFriendPlazaChat()) {
                        executeCheckUserStatus(true, true, new Runnable() {
                            @Override
                            public void run() {
                                doSend();
                            }
                        });
                    } else {
                        doSend();
                    }
                }
                break;

            case R.id.myTitle:
                switchGroupOverlay();
                break;
        }
    }

    /**
     * ButterKnife click handler for the score rows, the bottom label and the keyboard-hide area.
     * Both score rows open the score screen for mGame.
     */
    @OnClick({R.id.rlScore, R.id.rlTime, R.id.tv_bottom, R.id.llHideKeyboard})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.rlTime:
                if (mGame == null) {
                    return;
                }
                Intent intent1 = new Intent(this, CheckGameScoreActivity.class);
                intent1.putExtra("game", mGame);
                startActivity(intent1);
                break;
            case R.id.rlScore:
                if (mGame == null) {
                    return;
                }
                Intent intent = new Intent(this, CheckGameScoreActivity.class);
                intent.putExtra("game", mGame);
                startActivity(intent);
                break;
            case R.id.tv_bottom:

                Intent intent2 = new Intent(getActivity(), ContactSelectActivity.class);
                intent2.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
                getActivity().startActivityForResult(intent2, 20);
                break;
            case R.id.llHideKeyboard:
                setUnSelectedMenu();
                doCloseIconPad(false);
                doHideSoftKeyboard(myMessage);
                break;
        }
    }

    /**
     * Moves the selected state to view; callers always pass a menu view.
     */
    private void setSelectedMenu(LinearLayout view) {
        if (mSelectedMenu != null) {
            mSelectedMenu.setSelected(false);
        }
        mSelectedMenu = view;
        mSelectedMenu.setSelected(true);
    }

    private void setUnSelectedMenu() {
        if (mSelectedMenu != null) {
            mSelectedMenu.setSelected(false);
        }
        mSelectedMenu = null;
    }

    /**
     * Allowed when no call service is running, or in a user chat whose target is the current call
     * partner.
     */
    private boolean canUseIllustOrDrawChat() {
        return !PhoneService.isRunning || (canUsePhone && PhoneService.isInConversation(((UserChatParam) mChatParam).targetUser));
    }

    /**
     * Item 0 captures a photo under request 10, item 1 a video under request 1 when some app can
     * handle it, and item 2 just closes the dialog.
     */
    private void onCameraClick() {
        final String[] items = getResources().getStringArray(R.array.capture_source_type_dialog_items);
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    mPhotoManager.doReqImageCapture(REQUEST_IMAGE_CAPTURE);
                    mApp.incrementRunningActivity();
                } else if (which == 1) {
                    mPhotoManager.doReqVideoCapture(10);

                    Intent intent = mVideoManager.createIntentForVideoCapture();
                    if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, 1);
                        mApp.incrementRunningActivity();
                    }
                } else if (which == 2) {
                    dialog.dismiss();
                }
            }
        }).create().show();
    }

    @Override
    public Loader<Map<String, Object>> onCreateLoader(final int loaderId, final Bundle extras) {
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        return new ChatLoader(this, extras);
    }

    /**
     * Saves the draft under restoreTarget and finishes.
     */
    private void doBackToMain() {
        mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
        finish();
    }

    /**
     * Rebuilds header and input state from mChatParam. The five status flags, the extra pad switch
     * and the message field are reset first, so a later call after blocking starts from a clean
     * state. Old parties, blocked or non-reply user chats and new parties with a blocked member
     * then get input disabled with a matching hint.
     */
    private void doChangeMode() {
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        ImageView btnRight = (ImageView) mHeaderManager.getBtnRight();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Leaves transfer or delete mode first; otherwise it returns to the game list tab
                // of the main screen.
                if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
                    changeDisplayNormalMessage();
                    return;
                }
                doHideSoftKeyboard(myMessage);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(App.EXTRA_TAB, "game_list");
                startActivity(intent);
                finish();
            }
        });

        // Visibility calls are wrapped, and any exception leaves the button as it was.
        try {
            if (this.mChatParam instanceof OfficialChatParam) {
                btnRight.setVisibility(View.GONE);
            } else if (this.mChatParam instanceof OldPartyChatParam) {
                btnRight.setVisibility(View.GONE);
            } else if (this.isFriendPlazaChat()) {
                btnRight.setVisibility(View.GONE);
            } else {
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setEnabled(true);
            }
        } catch (Exception e) {
        }

        Long sys_id = mApp.getAID();

        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        this.mBlocked = false;
        this.isTconnectUser = false;
        this.isPublicAccount = false;
        this.isDeletedFriend = false;
        this.isBlockedFriend = false;
        mySwitchExtraPad.setEnabled(true);
        myMessage.setHint(null);
        myMessage.setEnabled(true);

        if (this.mChatParam instanceof OldPartyChatParam) {
            this.mySwitchExtraPad.setEnabled(false);
            myMessage.setHint(R.string.iso_chat_hint_oldTypeParty);
            myMessage.setEnabled(false);
            myMenuPhone.setEnabled(false);
        } else if (this.mChatParam instanceof UserChatParam) {
            String username = ((UserChatParam) this.mChatParam).targetUser;

            this.mBlocked = BlockManager.getInstance(getApplicationContext()).isBlocked(UserUtil.parseUsername(username));
            this.isTconnectUser = UserUtil.isTconnectUser(username);
            this.isPublicAccount = UserUtil.isPublicAccount(username);
            // The plaza flags apply only when this is a plaza chat.
            this.isDeletedFriend = this.isFriendPlazaChat() && this.mFriendPlazaUser.is_deleted;
            this.isBlockedFriend = this.isFriendPlazaChat() && this.mFriendPlazaUser.is_block == 1;

            /* ブロック・tConectユーザー・公式アカウントの場合
             */
            if (this.mBlocked || this.isTconnectUser || this.isPublicAccount || this.isDeletedFriend || this.isBlockedFriend) {
                btnRight.setEnabled(false);
                this.mySwitchExtraPad.setEnabled(false);
                if (this.mBlocked || this.isBlockedFriend) {
                    myMessage.setHint(R.string.com_inBlocking);
                } else if (this.isTconnectUser || this.isPublicAccount || this.isDeletedFriend) {
                    myMessage.setHint(R.string.com_no_return);
                }
                myMessage.setEnabled(false);
                mySend.setEnabled(false);
                this.myMenuKeyboard.setEnabled(false);
                this.myMenuEmoji.setEnabled(false);
                this.myMenuStamp.setEnabled(false);
                this.myMenuPhone.setEnabled(false);
            }
        } else if (this.mChatParam instanceof NewPartyChatParam) {
            // ブロックチェック
            List<DbExchangeParty> members = DbExchangeParty.findByParty(db, sys_id,
                    ((NewPartyChatParam) this.mChatParam).targetParty);

            List<String> usernames = new ArrayList<>();
            for (DbExchangeParty member : members) {
                // Member JIDs are reduced to names with StringUtils.parseName before the block
                // lookup.
                usernames.add(StringUtils.parseName(member.user));
            }
            this.mBlocked = BlockManager.getInstance(getApplicationContext()).containBlocked(usernames);

            if (this.mBlocked) {
                btnRight.setEnabled(false);
                this.mySwitchExtraPad.setEnabled(false);
                myMessage.setHint(R.string.com_inBlockingMany);
                myMessage.setEnabled(false);
                mySend.setEnabled(false);
                this.myMenuEmoji.setEnabled(false);
                this.myMenuStamp.setEnabled(false);
                this.myMenuPhone.setEnabled(false);
            }
        }
    }

    /**
     * Allows input only when the group has more than one member. With one or none every input
     * control is disabled, and a toast explains why only when no other hint was already set. A
     * failed group load changes nothing.
     */
    private void doChangeGroupMode() {
        if (this.mChatParam instanceof GroupChatParam) {
            String groupname = ((GroupChatParam) this.mChatParam).targetGroup;
            GroupManager gm = GroupManager.getInstance(getApplicationContext());
            GroupManager.GroupData group = gm.obtain(UserUtil.parseUsername(groupname));

            if (gm.load(group)) {
                if (group.getMemberSet().size() <= 1) {
                    if (TextUtils.isEmpty(myMessage.getHint())) {
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_err_no_joingroupmember_cannot_sendmessage), Toast.LENGTH_LONG).show();
                    }
                    mHeaderManager.getBtnRight().setEnabled(false);
                    mySwitchExtraPad.setEnabled(false);
                    myMessage.setHint(R.string.com_no_send);
                    myMessage.setEnabled(false);
                    mySend.setEnabled(false);
                    this.myMenuKeyboard.setEnabled(false);
                    this.myMenuEmoji.setEnabled(false);
                    this.myMenuStamp.setEnabled(false);
                } else {
                    mHeaderManager.getBtnRight().setEnabled(true);
                    mySwitchExtraPad.setEnabled(true);
                    myMessage.setHint("");
                    myMessage.setEnabled(true);
                    mySend.setEnabled(true);
                    this.myMenuKeyboard.setEnabled(true);
                    this.myMenuEmoji.setEnabled(true);
                    this.myMenuStamp.setEnabled(true);
                }
            }
        }
    }

    /**
     * Replaces the adapter contents with the loaded rows and keeps the scroll position sensible.
     * The map keys mirror the args doRefresh put in, including the spelling "reveive_message".
     */
    @Override
    public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> data) {
        Log.d("loader", this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (this.myListView == null) {
            return;
        }
        List<ChatInfo> newList;
        if (this.isFriendPlazaChat()) {
            newList = (List<ChatInfo>) data.get("friendplaza_message_list");
        } else {
            newList = (List<ChatInfo>) data.get("info_list");
        }
        boolean existsNextBlock = (boolean) data.get("next_block");
        boolean receiveMessage = (boolean) data.get("reveive_message");
        boolean sendMessage = (boolean) data.get("send_message");

        // Sampled before the adapter changes, so it describes where the user was before the
        // reload.
        boolean atBottom = this.myListView.getCount() - 1 == this.myListView.getLastVisiblePosition();

        Long sys_id = mApp.getAID();
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        this.updateTitle(db, sys_id);

        int viewBeginCount = mAdapterChat.getCount(); // 画面表示開始時点で表示していた TalkChatInfo 数
        int newCount = newList.size(); // このループで新しく読み込んだ TalkChatInfo 数
        if (existsNextBlock && viewBeginCount == newCount) { // 新しく１件もメッセージが読み込まれなかった場合は処理を終了
            return;
        }

        // Change notifications are paused while the adapter is cleared and refilled, so the list
        // redraws once at notifyDataSetChanged.
        mAdapterChat.setNotifyOnChange(false);
        mAdapterChat.clear();
        if (existsNextBlock) {
            newList.addAll(mChatList);
        }
        scrapInfoKey.clear();

        for (ChatInfo info : newList) {
            mAdapterChat.add(info);
        }

        mAdapterChat.notifyDataSetChanged();

        int cur_pos = this.myListView.getFirstVisiblePosition();
        // 次の未読ブロックを表示しない場合はスクロール位置を移動
        // 未表示のメッセージを表示する場合、メッセージ受信時は移動しない
        if (!(viewBeginCount == newCount && existsNextBlock) && !receiveMessage) {
            // Keeps the same row on screen when rows are prepended: new rows minus old rows, plus
            // the old first visible row, plus one when that row was not the top. Example: 20
            // shown, 40 loaded, first visible 3 gives 40 - 20 + 3 + 1 = 24.
            this.myListView.setSelection(newCount - viewBeginCount + cur_pos + (cur_pos == 0 ? 0 : 1) - (!atBottom && receiveMessage ? 1 : 0));
        }

        // A send always jumps to the end. A receipt while away from the bottom announces the
        // sender in the message bar instead of scrolling.
        if (sendMessage) {
            doScrollToLast();
        } else if (receiveMessage && newList.size() > 0) {
            // 受信メッセージが取得できた場合
            ChatInfo last_info = newList.get(newList.size() - 1);
            if (last_info.getType() == ChatInfo.TYPE_ID_ANOTHER) {
                TalkChatInfo.AnotherChatInfo another_info = (TalkChatInfo.AnotherChatInfo) last_info;

                StringBuilder builder = new StringBuilder();

                ChatInfo.Body body = another_info.getBody();
                // At the bottom, an unread incoming message scrolls into view; a read one leaves
                // the position alone.
                if (atBottom || another_info.getRead() != 0) {
                    if (another_info.getRead() == 0) {
                        this.doScrollToLast();
                    }
                } else if (body instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) body).canEmo()) {
                    ChatInfo.Body plain_body = new ChatInfo.PlainBody(String.format("%s: %s", another_info.getName(), body.toRawBody()));
                    Context context = getApplicationContext();
                    SpannableStringBuilder out = new SpannableStringBuilder();
                    TextView textView = this.mMessageBar.getTextView();
                    plain_body.outputMessage(out, context, textView, true);
                    textView.setText(out);
                    this.mMessageBar.show(null, getString(R.string.com_show));
                } else {
                    another_info.getBody().outputPlain(builder, getApplicationContext());
                    String message_list = String.format("%s: %s", another_info.getName(), builder.toString());
                    this.mMessageBar.show(message_list, getString(R.string.com_show));
                }
            }
        }

        // send messages in queue
        CoreService core_service = this.getCoreService();
        // When CoreService cannot communicate yet, the queue is processed on the MQTT connect
        // broadcast instead.
        if (CoreService.isCommunicable(core_service)) {
            core_service.procReadSendQueueAsync();
        } else {
            if (this.mMqttConnectedReceiver == null)
                this.mMqttConnectedReceiver = new MqttConnectedReceiver();
            LocalBroadcastManager.getInstance(this.getApplicationContext())
                    .registerReceiver(this.mMqttConnectedReceiver, new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_SUCCESS));
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, Object>> loader) {
        Log.d("loader", this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
    }

    /**
     * Starts or restarts loader 0 with the chat target, the biz flag, the current row count and
     * the three flags echoed back to onLoadFinished. existsNextBlock asks for the older block,
     * while receiveMessage and sendMessage steer the scrolling afterwards.
     */
    @Override
    public void doRefresh(final boolean existsNextBlock, final boolean receiveMessage, final boolean sendMessage) {
        Logger.dbg("chat", "refresh");

        Bundle args = new Bundle();

        args.putLong("aid", mApp.getAID());
        if (this.mChatParam instanceof PartyChatParam) {
            args.putString("party", ((PartyChatParam) this.mChatParam).targetParty);
        } else if (this.mChatParam instanceof GroupChatParam) {
            args.putString("group", ((GroupChatParam) this.mChatParam).targetGroup);
        } else if (this.mChatParam instanceof UserChatParam) {
            args.putString("user", ((UserChatParam) this.mChatParam).targetUser);
        }
        args.putBoolean("biz", !TextUtils.isEmpty(this.mTargetBuniq));
        // The loader receives the number of rows now shown, or 0 once the adapter was released.
        args.putInt("current_disp_count", this.mAdapterChat == null ? 0 : this.mAdapterChat.getCount());

        args.putBoolean("next_block", existsNextBlock);
        args.putBoolean("reveive_message", receiveMessage);
        args.putBoolean("send_message", sendMessage);
        if (this.isFriendPlazaChat()) {
            args.putParcelable("friendplaza_use", this.mFriendPlazaUser);
        }

        Loader<Map<String, Object>> loader = this.getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader != null) {
            this.getSupportLoaderManager().restartLoader(LOADER_ID, args, this);
        } else {
            this.getSupportLoaderManager().initLoader(LOADER_ID, args, this);
        }
    }

    private void doRefreshChatBackground() {
        if (this.mFriendPlazaUser != null) {

        }
    }

    /**
     * Old-style parties convert to a new party instead of sending, and an open stamp preview sends
     * its stamp. Otherwise the trimmed text is sent; on success the draft is dropped, the field
     * cleared, and focus restored after the clear. The send lock is always released at the end.
     */
    private void doSend() {
        if (this.mChatParam instanceof OldPartyChatParam) {
            doShowConvertParty();
        } else if (mStampPreview.isOpen()) {
            setSelectedMenu(myMenuStamp);
            doSendStamp(mStampPreview.getStampKey());
        } else {
            Editable message = myMessage.getText();
            String plain = message.toString().trim();

            if (plain.length() > 0 && doSendPlain(plain)) {
                mApp.removeChatRestoreMessage(restoreTarget);
                ViewUtil.cleanupText(message);
                myMessage.setText(null);
                myMessage.post(new Runnable() {

                    @Override
                    public void run() {
                        myMessage.requestFocus();
                    }
                });
            }
        }

        releaseSendMessage();
    }

    /**
     * Text goes through EmojiMapUtil.replaceUnicodeEmojis before storing; a stored message
     * triggers a refresh that scrolls to the end.
     */
    private boolean doSendPlain(String plain) {
        String converted = EmojiMapUtil.replaceUnicodeEmojis(plain);
        Logger.dbg("chat", String.format("PLAIN: %s -> %s", plain, converted));
        boolean result = doSendMessageNoToast(new ChatInfo.PlainBody(converted), null);
        if (result) {
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendMessage, Toast.LENGTH_SHORT).show();
        }
        releaseSendMessage();
        return result;
    }

    /**
     * Closes any open preview before storing the stamp, so the preview does not stay on screen
     * after the send.
     */
    private boolean doSendStamp(String stampKey) {
        Logger.dbg("chat", String.format("STAMP: %s/", stampKey));
        if (mStampPreview.isOpen()) {
            mStampPreview.close();
        }
        boolean result = doSendMessageNoToast(new ChatInfo.StampBody(stampKey), null);
        if (result) {
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendStamp, Toast.LENGTH_SHORT).show();
        }
        releaseSendMessage();
        return result;
    }

    /**
     * On failure the greeting editor reopens with the same content so nothing is lost. On success
     * the pad closes and the refresh is posted to the main handler.
     */
    private boolean doSendGreeting(String imageKey, String bordersImageKey, String layoutType, String text, float xHeightRatio, float xYRatio) {
        Logger.dbg("chat", String.format("GREETING: bg=%s chara=%s others=%s caligra=%s(x=%f,y=%f)",
                imageKey, bordersImageKey, layoutType, text, xHeightRatio, xYRatio));
        boolean result = doSendMessageNoToast(new ChatInfo.GreetingBody(imageKey, bordersImageKey, layoutType, text, xHeightRatio, xYRatio), null);
        if (result) {
            doCloseBottom();
            mMainHandler.post(new Runnable() {

                @Override
                public void run() {
                    doRefresh(false, false, true);
                }

            });
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendGreeting, Toast.LENGTH_SHORT).show();
            doStartGreeting(true, imageKey, bordersImageKey, layoutType, text, xHeightRatio, xYRatio);
        }
        return result;
    }

    /**
     * Unlike the other send helpers, a failure here shows no toast.
     */
    private boolean doSendContact(String contact_username) {
        Logger.dbg("chat", String.format("CONTACT: username=%s)", contact_username));
        boolean result = doSendMessageNoToast(new ChatInfo.ContactBody(contact_username), null);
        if (result) {
            doCloseBottom();
            mMainHandler.post(new Runnable() {

                @Override
                public void run() {
                    doRefresh(false, false, true);
                }

            });
        }
        return result;
    }

    /**
     * Sends an uploaded file as a transfer message, carrying the thumbnail in its extra.
     */
    private boolean doSendTransfer(String transferID, String description, String extra, long amount, String thumbUrl) {
        Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", description, extra, amount));

        ChatInfo.TransferBody body = new ChatInfo.TransferBody(transferID, description, extra, amount);
        ChatInfo.Extra thumbExtra = new ChatInfo.Extra();
        thumbExtra.setThumb(thumbUrl);
        boolean result = doSendMessageNoToast(body, thumbExtra);
        if (result) {
            doCloseBottom();
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.msg_err_failedToSendPhoto, Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * Flushes the send queue once MQTT connects, then unregisters itself so later connects do not
     * flush again through this receiver.
     * Handles only the first MQTT connect success: it flushes the send queue and unregisters
     * itself. It unregisters the mMqttConnectedReceiver field, so that field must hold the
     * instance registered with LocalBroadcastManager.
     */
    private class MqttConnectedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // It unregisters the instance held in mMqttConnectedReceiver, so that field must be
            // the registered one.
            if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(intent.getAction())) {
                // send messages in queue
                BaseBallChatActivity.this.getCoreService().procReadSendQueueAsync();

                // unregister receiver
                LocalBroadcastManager.getInstance(BaseBallChatActivity.this.getApplicationContext())
                        .unregisterReceiver(BaseBallChatActivity.this.mMqttConnectedReceiver);
            }
        }

    }

    /**
     * Hides the keyboard first, then shows the chosen flipper child. When the flipper was hidden,
     * the input area slides up from the flipper's measured height after the first layout, and the
     * layout listener removes itself.
     */
    private void doOpenPad(final int whichChild) {
        doHideSoftKeyboard(myMessage, new Runnable() {
            @Override
            public void run() {
                myViewFlipper.setDisplayedChild(whichChild);
                if (myViewFlipper.getVisibility() != View.VISIBLE) {
                    myViewFlipper.setVisibility(View.VISIBLE);
                    myViewFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Animation iconPadAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F,
                                    Animation.ABSOLUTE, myViewFlipper.getMeasuredHeight(), Animation.ABSOLUTE, 0.0F);
                            iconPadAnim.setDuration(PAD_ANIM_DURATION);
                            iconPadAnim.setInterpolator(new DecelerateInterpolator());
                            iconPadAnim.setAnimationListener(new AnimationAdapter() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    addMainPadding();
                                }
                            });
                            myInputOverlay.startAnimation(iconPadAnim);

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                myViewFlipper.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                myViewFlipper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });

                }
            }
        });
    }

    // 絵文字
    private void doOpenIconPad() {
        // Focus is requested after the pad opens, so emoji insertions land at the message field's
        // cursor.
        doOpenPad(CHILD_ID_ICON_PAD);
        myIconPad.post(new Runnable() {
            @Override
            public void run() {
                myMessage.requestFocus();
                myMessage.requestFocusFromTouch();
            }
        });
    }

    // メニュー
    private void doOpenExtraPad() {
        doOpenPad(CHILD_ID_EXTRA_PAD);
    }

    /**
     * Closes any stamp preview and hides the flipper. The input area then slides from minus the
     * pad height back into place, and the keyboard is shown afterwards when asked and focus
     * succeeds.
     */
    private void doClosePad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-pad");
        if (mStampPreview.isOpen()) {
            mStampPreview.close();
        }

        if (myViewFlipper.getVisibility() == View.VISIBLE) {
            myViewFlipper.setVisibility(View.GONE);

            TranslateAnimation iconPadAnim = new TranslateAnimation(
                    Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F,
                    Animation.ABSOLUTE, -myViewFlipper.getMeasuredHeight(),
                    Animation.ABSOLUTE, 0.0F);
            iconPadAnim.setDuration(PAD_ANIM_DURATION);
            iconPadAnim.setInterpolator(new DecelerateInterpolator());
            iconPadAnim.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    addMainPadding();
                    if (showSoftkeyboard && myMessage.requestFocus()) doShowSoftKeyboard(myMessage);
                }
            });
            myInputOverlay.startAnimation(iconPadAnim);
        }
    }

    private void doCloseIconPad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-iconpad");
        doClosePad(showSoftkeyboard);
    }

    /**
     * Clears the switch's selected look directly and leaves mSelectedMenu to the callers.
     */
    private void doCloseExtraPad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-extra-pad");
        mySwitchExtraPad.setSelected(false);
        doClosePad(showSoftkeyboard);
    }

    /**
     * Closes whatever pad is open by simulating a click on its menu, which runs that menu's close
     * branch in onClick.
     */
    @Override
    public void doCloseBottom() {
        Logger.dbg("chat", "close-bottom");
        if (mSelectedMenu != null) {
            mSelectedMenu.performClick();
        }
    }

    /**
     * The selection is posted so it runs after the list has handled the data change.
     */
    @Override
    public void doScrollToLast() {
        mAdapterChat.notifyDataSetChanged();
        myListView.post(new Runnable() {
            @Override
            public void run() {
                myListView.setSelection(myListView.getCount() - 1);
            }
        });
    }

    /**
     * Stores an outgoing message locally; no network call happens here. A null or blank body
     * returns false. Otherwise the row gets a random UUID with send and read set to 0, and for
     * ordinary chats the latest-message row for this chat is updated by its looked-up id or
     * created. It returns true even offline, only warning about the connection.
     */
    private boolean doSendMessageNoToast(ChatInfo.Body body, ChatInfo.Extra extra) {
        String _body = body != null ? body.toRawBody() : "";
        String _extra = extra != null ? extra.toRawExtra() : "";

        if (TextUtils.isEmpty(_body)) return false;

        if (_body.trim().length() < 1) return false;

        // Delete-sync bodies are stored with type -1 and denypush 1, while normal messages use 1
        // and 0.
        boolean deleteMessage = (ChatInfo.BodyFactory.create(_body) instanceof ChatInfo.MessageDeleteBody);
        String _user = "";
        String _targetuser = "";
        String _targetgroup = "";
        String _targetparty = "";
        try {
            UUID uuid = UUID.randomUUID();
            String uuidStr = uuid.toString();
            if (mChatParam instanceof UserChatParam) {
                _targetuser = _user = ((UserChatParam) mChatParam).targetUser;
            } else if (mChatParam instanceof GroupChatParam) {
                _targetgroup = ((GroupChatParam) mChatParam).targetGroup;
            } else if (mChatParam instanceof PartyChatParam) {
                _targetparty = ((PartyChatParam) mChatParam).targetParty;
            } else {
                _targetuser = _user = null;
                _targetgroup = null;
                _targetparty = null;
            }

            SQLiteDatabase sdb = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
            if (mFriendPlazaUser == null) {
                DbExchange dbExch = new DbExchange();
                dbExch.aid = mApp.getAID();
                dbExch.party = _targetparty;
                dbExch.user = _targetuser;
                dbExch.type = deleteMessage ? -1 : 1;
                dbExch.body = _body;
                dbExch.extra = _extra;
                dbExch.send = 0;
                dbExch.datetime = new Date();
                dbExch.read = 0;
                dbExch.uuid = uuidStr;
                dbExch.guser = _targetgroup;

                dbExch.biz = !TextUtils.isEmpty(mTargetBuniq);
                dbExch.denypush = deleteMessage ? 1 : 0;
                dbExch.save(sdb);

                DbLatestMessage dbLast = new DbLatestMessage();
                Cursor cu;
                // The latest_message lookup matches party first, then group, then a user row with
                // empty party and group, the same order doDeleteLocalMessage uses.
                if (!TextUtils.isEmpty(_targetparty))
                    cu = sdb.rawQuery("SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.party = ?", new String[]{Long.toString(mApp.getAID()), _targetparty});
                else if (!TextUtils.isEmpty(_targetgroup))
                    cu = sdb.rawQuery("SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.guser = ?", new String[]{Long.toString(mApp.getAID()), _targetgroup});
                else
                    cu = sdb.rawQuery("SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.user = ? AND COALESCE(LENGTH(latest_message.party),0) < 1 AND COALESCE(LENGTH(latest_message.guser),0) < 1", new String[]{Long.toString(mApp.getAID()), String.valueOf(_targetuser)});
                if (cu != null && cu.moveToFirst()) {
                    dbLast.id = cu.getLong(0);
                }
                if (cu != null) {
                    cu.close();
                }

                dbLast.aid = dbExch.aid;
                dbLast.party = dbExch.party;
                dbLast.user = dbExch.user;
                dbLast.type = dbExch.type;
                dbLast.body = dbExch.body;
                dbLast.extra = dbExch.extra;
                dbLast.datetime = dbExch.datetime;
                dbLast.uuid = dbExch.uuid;
                dbLast.guser = dbExch.guser;
                dbLast.biz = dbExch.biz;
                dbLast.save(sdb);
            } else {
                // Plaza messages go to their own table and leave latest_message untouched.
                DbFriendplazaMessage dbFpm = new DbFriendplazaMessage();
                dbFpm.userId = mFriendPlazaUser.id;
                dbFpm.user = _user;
                dbFpm.type = deleteMessage ? -1 : 1;
                dbFpm.body = _body;
                dbFpm.extra = _extra;
                dbFpm.send = 0;
                dbFpm.datetime = new Date();
                dbFpm.read = 0;
                dbFpm.uuid = uuidStr;
                dbFpm.save(sdb);
            }

            CoreService _chatServ = getCoreService();
            // Connection problems only warn; the stored row is still reported as sent.
            if (!mApp.isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
            } else if (!CoreService.isCommunicable(_chatServ)) {
                Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Sends a delete body listing the UUIDs of the user's own selected messages, then deletes
     * every selected row locally, own or not. When storing the delete body fails, nothing is
     * removed and a connection toast is shown.
     */
    private boolean doSendSyncDelete(List<TalkChatInfo> list) {
        Logger.dbg("chat", String.format("MESSAGE_SYNC_DELETE"));

        JSONArray jsonSyncDel = new JSONArray();
        List<String> syncUUID = new ArrayList<>();
        try {
            for (int i = 0; i < list.size(); i++) {
                TalkChatInfo chatInfo = list.get(i);
                syncUUID.add(chatInfo.getUuid());
                if (chatInfo.getType() == ChatInfo.TYPE_ID_ONESELF) {
                    jsonSyncDel.put(jsonSyncDel.length(), chatInfo.getUuid());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ChatInfo.Body syncDeleteBody = new ChatInfo.MessageDeleteBody(jsonSyncDel);
        boolean isSend = doSendMessageNoToast(syncDeleteBody, null);
        if (isSend) {
            SQLiteDatabase sdb = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
            if (isFriendPlazaChat()) {
                DbFriendplazaMessage.deleteByUuidList(sdb, syncUUID);
            } else {
                DbExchange.deleteByUuidList(sdb, syncUUID);
            }

            doRefresh(false, false, false);
            changeDisplayNormalMessage();
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failed_checkConnection, Toast.LENGTH_SHORT).show();
        }
        return isSend;
    }

    //動画送信
    private boolean doSendVideo(String _tid, String _fname, String _ftype, long _fsize, String thumb) {
        Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", _fname, _ftype, _fsize));

        final ChatInfo.VideoBody newbody = new ChatInfo.VideoBody(_tid, _fname, _ftype, _fsize);
        ChatInfo.Extra newExtra = new ChatInfo.Extra();
        newExtra.setThumb(thumb);

        boolean iscontinue = doSendMessageNoToast(newbody, newExtra);
        if (iscontinue) {
            doCloseBottom();
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), "Failed to send video. Confirm network connection.", Toast.LENGTH_SHORT).show();
        }

        return iscontinue;
    }

    /**
     * Uploads a file in the background and sends it as a transfer when the server answers "ok". A
     * null result shows the network message and any other status the server-busy message. An empty
     * errmsg marks success; both failure paths post callbackOnFail when given. The capture file is
     * cleaned up in every case.
     */
    private void doCallTransferPut(final Uri _file, final String _thumb, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferParam param = new TransferParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "put";
                param.file = _file;
                AsyncTaskExecutionHelper.executeParallel(new TransferTask(getActivity(), getString(R.string.com_inSending)) {
                    @Override
                    protected void onPostExecute(TransferResult result) {
                        super.onPostExecute(result);
                        String errmsg = null;
                        mPhotoManager.doCleanupImageCapture();
                        if (result == null) {
                            errmsg = getString(R.string.msg_networkDisconnected);
                        } else if ("ok".equals(result.status)) {
                            doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, _thumb);
                            errmsg = "";
                        } else {
                            TextUtils.split(result.detail, "/");
                        }
                        if (errmsg == null) {
                            errmsg = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(errmsg)) {
                            Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG).show();
                            if (callbackOnFail != null) mMainHandler.post(callbackOnFail);
                        }
                    }
                }, new TransferParam[]{param});
            }
        });
    }

    /**
     * Each finished image is reported through onProgressUpdate and handled like a single upload,
     * so each one is sent or reported as failed on its own.
     */
    private void doCallTransferPutMultiple(final List<Uri> uris, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<TransferParam> listParam = new ArrayList<>();
                for (Uri uri : uris) {
                    TransferParam param = new TransferParam();
                    param.username = mApp.getUsername();
                    param.password = mApp.getPassword();
                    param.mode = "put";
                    param.file = uri;
                    listParam.add(param);
                }
                AsyncTaskExecutionHelper.executeParallel(new TransferTaskMultiple(getActivity(), getString(R.string.com_inSending), uris.size()) {
                    @Override
                    protected void onPostExecute(TransferResultMultiple result) {
                        super.onPostExecute(result);
                    }

                    @Override
                    protected void onProgressUpdate(TransferResultMultiple... values) {
                        super.onProgressUpdate(values);
                        singleSendFinish(values[0]);
                    }

                    /**
                     * １枚画像送信完了ごとにここが呼ばれる。
                     */
                    private void singleSendFinish(TransferResultMultiple result) {
                        String errmsg = null;
                        mPhotoManager.doCleanupImageCapture();
                        if (result == null) {
                            errmsg = getString(R.string.msg_networkDisconnected);
                        } else if ("ok".equals(result.status)) {
                            doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, result.thumbBase64);
                            errmsg = "";
                        } else {
                            TextUtils.split(result.detail, "/");
                        }
                        if (errmsg == null) {
                            errmsg = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(errmsg)) {
                            Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG).show();
                            if (callbackOnFail != null) mMainHandler.post(callbackOnFail);
                        }
                    }
                }, new List[]{listParam});
            }
        });
    }

    /**
     * Uploads a local video file and sends it with doSendVideo; the failure handling matches
     * doCallTransferPut.
     */
    private void doCallVideoPut(final String filePath, final String _thumb, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);

                MovieParam param = new MovieParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "put";
                param.file = Uri.fromFile(file);
                AsyncTaskExecutionHelper.executeParallel(new MovieTask(getActivity(), getString(R.string.com_inSending)) {
                    @Override
                    protected void onPostExecute(MovieResult result) {
                        super.onPostExecute(result);
                        String errmsg = null;
                        if (result == null) {
                            errmsg = getString(R.string.msg_networkDisconnected);
                        } else if ("ok".equals(result.status)) {
                            doSendVideo(result.fid, result.fname, result.ftype, result.fsize, _thumb);
                            errmsg = "";
                        } else {
                            TextUtils.split(result.detail, "/");
                        }
                        if (errmsg == null) {
                            errmsg = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(errmsg)) {
                            Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG).show();
                            if (callbackOnFail != null) mMainHandler.post(callbackOnFail);
                        }
                    }
                }, new MovieParam[]{param});
            }
        });
    }

    /**
     * Downloads a transfer. A "system/file/not_found" detail maps to the expired message, and any
     * other failure detail to the save-failed message.
     */
    @Override
    public void doCallTransferGet(final String _tid) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferParam param = new TransferParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "get";
                param.fid = _tid;
                AsyncTaskExecutionHelper.executeParallel(new TransferTask(getActivity(), getString(R.string.com_inReceiving)) {
                    @Override
                    protected void onPostExecute(TransferResult result) {
                        super.onPostExecute(result);
                        String msg = null;
                        if (result == null) {
                            msg = getString(R.string.msg_networkDisconnected);
                        } else if ("ok".equals(result.status)) {
                            Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            String code = result.detail;
                            String[] msgsplit = TextUtils.split(code, "/");
                            if (msgsplit.length > 2 && "system".equals(msgsplit[0]) && "file".equals(msgsplit[1]) && "not_found".equals(msgsplit[2])) {
                                msg = getString(R.string.msg_err_expired);
                            }
                            if (msg == null) {
                                msg = getString(R.string.msg_err_failedToSave);
                            }
                        }
                        if (msg == null) {
                            msg = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(msg)) {
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new TransferParam[]{param});
            }
        });
    }

	/**
	 * This is a menu entry that carries its own action, so a click can run it without a lookup.
	 * Re-declares run as abstract so each concrete quick action must supply its own work.
	 */
	private abstract static class RunnableQuickAction extends QuickAction implements Runnable{

		public RunnableQuickAction(Context ctx, int icon, CharSequence title) {
			super(ctx, icon, title);
		}

		@Override
		public abstract void run();

	};

	
	/**
	 * Video download with the same result mapping as doCallTransferGet.
	 */
	@Override
	public void doCallVideoGet(final String tid) {
		mMainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				final MovieParam param = new MovieParam();
				param.username = mApp.getUsername();
				param.password = mApp.getPassword();
				param.mode = "get";
				param.fid = tid;

				AsyncTaskExecutionHelper.executeParallel(
						new MovieTask(getActivity(), getString(R.string.com_inReceiving)) {
							@Override
							protected void onPostExecute(MovieResult result) {
								super.onPostExecute(result);
								
								String msg = null;
								if ( result == null ) {
									msg = getString(R.string.msg_networkDisconnected);
								} else {
									if ( "ok".equals(result.status) ) {
										msg = "";
										Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_LONG).show();
									} else {
										final String[] token = TextUtils.split(result.detail, "/");
										if ( token.length > 2 
												&& "system".equals(token[0]) 
												&& "file".equals(token[1])
												&& "not_found".equals(token[2]) ) {
											msg = getString(R.string.msg_err_expired);
										}
										if (msg == null) {
											msg = getString(R.string.msg_err_failedToSave);
										}
									}
								}
								
								if ( msg == null ) {
									msg = getString(R.string.msg_serverBusy);
								}
								
								if(!TextUtils.isEmpty(msg)) {
									Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
								}
							}
				
						}, param);
			}
		});
	}

	/**
	 * Opens the painter, writing to a fixed cache file, so each drawing replaces the last one.
	 * Blocked and non-reply chats, and a call with someone else, prevent it.
	 */
	private void doStartPainter(boolean continuing) {
		if (mBlocked || isTconnectUser || isPublicAccount || !canUseIllustOrDrawChat()) return;
		
		final Uri uri = Uri.fromFile(new File(getCacheDir(), "painted.image"));

		final Intent intent = new Intent(getApplicationContext(), PainterActivity.class);
		intent.putExtra(App.EXTRA_GROUP, targetGroup);
		intent.putExtra("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		intent.putExtra("extra_no_contents_text", R.string.com_noSendData);
		intent.putExtra("extra_done_text", R.string.com_send);
		intent.putExtra("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
		intent.putExtra("extra_back_text", R.string.com_back);
		intent.putExtra("extra_back_confirm_text", R.string.msg_confrim_exit);
		intent.putExtra("extra_from_continued", continuing);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, REQUEST_PAINTER);
	}

	
	/**
	 * Reopens the greeting editor with earlier content; the result returns under REQUEST_GREETING.
	 */
	private void doStartGreeting(boolean continuing, String bgImg, String charaImg, String others, String calaText, float calaX, float calaY) {
		if (mBlocked || isTconnectUser || isPublicAccount) return;
		final Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);

		intent.putExtra(App.EXTRA_GROUP, targetGroup);
		intent.putExtra("GREETING_BG", bgImg);
		intent.putExtra("GREETING_CHARA", charaImg);
		intent.putExtra("GREETING_OTHERS", others);
		intent.putExtra("GREETING_CALIGRA", calaText);
		intent.putExtra("GREETING_CALIGRA_X", calaX);
		intent.putExtra("GREETING_CALIGRA_Y", calaY);
		intent.putExtra("restore", continuing);
		startActivityForResult(intent, REQUEST_GREETING);
	}

	
	private void doStartGreeting(boolean continuing) {
		if (mBlocked || isTconnectUser || isPublicAccount) return;
		final Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);

		intent.putExtra("restore", continuing);
		startActivityForResult(intent, REQUEST_GREETING);
	}

	
	/**
	 * Previews a received greeting; call_from tells the preview screen where it was opened from.
	 */
	@Override
	public void doStartPreview(String bgImg, String charaImg, String others, String calaText, float calaX, float calaY) {
		final Intent intent = new Intent(getApplicationContext(), GreetingPreviewActivity.class);
		intent.putExtra("GREETING_BG", bgImg);
		intent.putExtra("GREETING_CHARA", charaImg);
		intent.putExtra("GREETING_OTHERS", others);
		intent.putExtra("GREETING_CALIGRA", calaText);
		intent.putExtra("GREETING_CALIGRA_X", calaX);
		intent.putExtra("GREETING_CALIGRA_Y", calaY);
		intent.putExtra("call_from", 1);
		startActivityForResult(intent, REQUEST_GREETING_PREVIEW);
	}

	
	/**
	 * Starts the shared drawing screen for this chat. A continuing draw is allowed only when the
	 * draw-open broadcast set the notify-dialog origin, and that origin is cleared first. The pad
	 * closes afterwards in every case that gets past the checks.
	 */
	@Override
	public void doStartDraw(boolean continuing){
		
		if (mBlocked || isTconnectUser || isPublicAccount || !canUseIllustOrDrawChat()) return;
		
		if (continuing && !"FROM_NOTIFY_DIALOG".equals(mExtraFrom)) {
			return;
		}
		
		// flag off
		mExtraFrom = null;
		final DrawParams pm = new DrawParams(continuing);
		final String[] elements = pm.getElements();
		final String nickname = pm.getNickname();
		final String account = pm.getAccount();
		final String title = pm.getTitle();
		final String[] invitedList = pm.getInvitedList();
		
		Bundle extrasWithMember = new Bundle();
		boolean chatTypeSet = isChatTypeSet();
		// member information
		extrasWithMember.putString(App.EXTRA_PARTY, pm.getExchange_party());
		extrasWithMember.putString(App.EXTRA_USER,pm.getExchange_user());
		extrasWithMember.putString(App.EXTRA_GROUP,pm.getExchange_guser());
		
		if(chatTypeSet)
		{
			mApp.setShowDrawChatTarget(null);
			final Intent intent = mApp.getPrivateDrawIntent(elements, nickname, account, title, invitedList, mFriendPlazaUser, continuing, extrasWithMember);
	        startActivity(intent);
		}
        
		doCloseBottom();
		
	}

	
	/**
	 * True for user (official included), group and party chats, and false only when mChatParam is
	 * null or of another kind.
	 */
	private boolean isChatTypeSet() {
		boolean chatTypeSet = false;
		if(mChatParam instanceof UserChatParam){
			chatTypeSet = true;
		} else if(mChatParam instanceof GroupChatParam){
			chatTypeSet = true;
		} else if(mChatParam instanceof PartyChatParam){
			chatTypeSet = true;
		}
		return chatTypeSet;
	}

	
	/**
	 * Contact selection returns under REQUEST_CONTACT_SELECT_FOR_SEND, which sends one contact
	 * card per chosen user.
	 */
	private void doStartContact() {
		if ( mBlocked || isTconnectUser || isPublicAccount ) return;

		final Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
		intent.putExtra(App.EXTRA_GROUP, targetGroup);
		
		startActivityForResult(intent, REQUEST_CONTACT_SELECT_FOR_SEND);
	}

	/**
	 * The scrapbook result returns under REQUEST_GET_CONTENT, the same path as the gallery.
	 */
	private void doStartScrapBook() {
		final Intent intent = new Intent(getApplicationContext(), ScrapBookActivity.class);
		try{
			if(mBlocked) return;
			
			intent.putExtra(App.EXTRA_GROUP, targetGroup);
			
			intent.putExtras(getDrawPainterParams());
			
			startActivityForResult(intent, REQUEST_GET_CONTENT);
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * Bundle shared by the map and scrapbook screens: painter texts, member fields from
	 * DrawParams, draw settings, and a party, group or user key for the chat kind.
	 */
	private Bundle getDrawPainterParams() {
		final DrawParams pm = new DrawParams(false);
		Bundle bundle = new Bundle();
		
		// painter information
        bundle.putInt("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        bundle.putInt("extra_no_contents_text", R.string.com_noSendData);
        bundle.putInt("extra_done_text", R.string.com_send);
        bundle.putInt("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
        bundle.putInt("extra_back_text", R.string.com_back);
        bundle.putInt("extra_back_confirm_text", R.string.msg_confrim_exit);
        bundle.putBoolean("extra_from_continued", false);
		
     	// member information
     	bundle.putString(App.EXTRA_PARTY,pm.getExchange_party());
     	bundle.putString(App.EXTRA_GROUP,pm.getExchange_guser());
     	bundle.putString(App.EXTRA_USER, pm.getExchange_user());

     	// draw information
        bundle.putString("draw.url", "http://chat-service.example:8080/draw/private");
        bundle.putString("draw.act", "team");
        bundle.putStringArray("draw.elements", pm.getElements());
        bundle.putString("draw.nickname", pm.getNickname());
        bundle.putString("draw.account", pm.getAccount());
        bundle.putString("draw.title", pm.getTitle());
        bundle.putBoolean("draw.feature_image", true);
        bundle.putBoolean("draw.feature_receiver", pm.getReceiver());
        bundle.putStringArray("draw.invited_list", pm.getInvitedList());
        
        if (mChatParam instanceof PartyChatParam) {
            final PartyChatParam pcpm = (PartyChatParam) mChatParam;
            final String party = pcpm.targetParty;
            bundle.putString("party", party);
        } else if (mChatParam instanceof GroupChatParam) {
            final GroupChatParam gcpm = (GroupChatParam) mChatParam;
            final String group = gcpm.targetGroup;
            bundle.putString("group", group);
        } else if (mChatParam instanceof UserChatParam) {
            final UserChatParam ucpm = (UserChatParam) mChatParam;
            final String targetUser = ucpm.targetUser;
            bundle.putString("user", targetUser);
        }
        
        // draw default parameter
     	bundle.putString("ChatParam",null);
     	
     	bundle.putLong("aid", mApp.getAID());
     	bundle.putBoolean("biz", !TextUtils.isEmpty(mTargetBuniq));

		return bundle;
	}

	/**
	 * Wraps KeyguardManager so message refreshes can wait while the screen is locked.
	 */
	private boolean inKeyguardRestrictedInputMode() {
		return CtxUtil.getKeyguardManager(getApplicationContext()).inKeyguardRestrictedInputMode();
	}

	
	/**
	 * Removing the pending task before posting keeps only the latest request. Three messages 50 ms
	 * apart give one reload 200 ms after the last one.
	 */
	private synchronized void doQueueRefresh() {
		mMainHandler.removeCallbacks(mTaskForRefresh);
		mMainHandler.postDelayed(mTaskForRefresh, TASK_FOR_REFRESH_DELAY_MILLIS);
	}

	/**
	 * Refreshes only when the message belongs to this chat: the same party, group or user, or the
	 * same user id in a plaza chat. For group messages the member loader is also restarted when it
	 * exists. Under the keyguard the refresh waits for the next focus.
	 */
	@Override
	public void doMessageReceived(String party, String group, String user, long userId) {
		
		boolean doRefresh = false;

		if ( inKeyguardRestrictedInputMode() ) {
			mRefreshAtFocusChanged = true;
		} else {
			if (mChatParam instanceof PartyChatParam ) {
				final PartyChatParam pcpm = (PartyChatParam) mChatParam;
				if ( pcpm.targetParty.equals(party) ) {
					doRefresh = true;
				}
			} else if ( mChatParam instanceof GroupChatParam ) {
				final GroupChatParam gcpm = (GroupChatParam) mChatParam;
				if ( gcpm.targetGroup.equals(group) ) {
					
					Bundle args = new Bundle();
					args.putLong("aid", mApp.getAID());
					args.putString("group", group.split("@")[0]);
					
					Loader<?> loader = getSupportLoaderManager().getLoader(LOADER_ID_GROUP);
					if(loader != null){
						getSupportLoaderManager().restartLoader(LOADER_ID_GROUP, args, mLoaderCallbacksGroup);
					}
					
					doRefresh = true;
				}
			} else if ( mChatParam instanceof UserChatParam ){
				final UserChatParam ucpm = (UserChatParam) mChatParam;
				if(ucpm.targetUser.equals(user)
						|| (isFriendPlazaChat() && ucpm.targetUserId.longValue() == userId)){
					doRefresh = true;
				}
			} else if ( mChatParam instanceof UserChatParam && isFriendPlazaChat() ) {
				if(((UserChatParam) mChatParam).targetUserId.longValue() == userId){
					doRefresh = true;
				}
			}
		}

		if ( doRefresh ) {
			doQueueRefresh();
		}
	}

	
	/**
	 * Builds the top menu once: invite, leave and edit for groups; invite and leave for new
	 * parties; invite, block and rename for user chats; and the background setting for all. Clicks
	 * are matched back to actions by position, which follows the order they were added.
	 */
	private void prepareQuickActionGrid() {
		
		if ( mQuickActionGrid == null ) {
			mQuickActionGrid = new QuickActionBar(this);
			mQuickActionGrid.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BG"));
			mQuickActionGrid.setTextColorResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_TEXT"));
			
			final List<QuickAction> actions = new ArrayList<QuickAction>();
			
			if ( mChatParam instanceof BaseBallChatActivity.GroupChatParam) {
				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), 
						getString(R.string.com_invite) ) {
					public void run() { doShowGroupInvite(); }
				});

				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"), 
						getString(R.string.com_leave_group) ) {
					public void run() { doShowGroupLeave(); }
				});

				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_EDIT"), 
						getString(R.string.com_edit) ) {
					public void run() { doShowEditGroup(); }
				});

			}
			
			if (mChatParam instanceof BaseBallChatActivity.NewPartyChatParam) {
				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), 
						getString(R.string.com_invite) ) {
					public void run() { doShowPartyEntry(); }
				});

				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"), 
						getString(R.string.com_leave_party) ) {
					public void run() { doShowPartyLeave(); }
				});
			}
			
			if ( mChatParam instanceof BaseBallChatActivity.UserChatParam ) {
				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), 
						getString(R.string.com_invite) ) {
					public void run() { doShowPartyOpen(); }
				});
					
				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BLOCK"), 
						getString(R.string.com_block) ) {
					public void run() { doBlockUser(); }
				});
				actions.add(new RunnableQuickAction(this,
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_EDITNAME"),
						getString(R.string.com_topeditname)) {

					@Override
					public void run() {
						final Intent intent = new Intent(getApplicationContext(), EditNameActivity.class);
						intent.putExtra(App.EXTRA_USER, ((UserChatParam) mChatParam).targetUser);
						startActivity(intent);
					}
				});
			}
			
			actions.add(new RunnableQuickAction(this, 
					ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BGSETTING"), 
					getString(R.string.com_setting_background) ) {
				public void run() { doShowEditBackground(); }
			});

			for ( QuickAction quick : actions ) {
				mQuickActionGrid.addQuickAction(quick);
				
			}
			
			mQuickActionGrid.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {
					
					if ( actions.size() > position ) {
						final QuickAction action = actions.get(position);
						
						if ( action instanceof RunnableQuickAction ) {
							RunnableQuickAction ra = (RunnableQuickAction) action;
							// runOnUiThread runs the action at once when called on the main
							// thread.
							runOnUiThread( ra );
						}
					}
					
				}
			});
			
			mQuickActionGrid.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
				}
			});
		}
		
	}

	
	/**
	 * Only the first four entries send, trimmed and skipping blank ones; any later item is
	 * ignored.
	 */
	private void doShowPhrase() {
		
		if ( mBlocked || isTconnectUser || isPublicAccount ) return;
		
		final String[] str_items = mApp.getUserCustomMessageList();
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setNegativeButton(android.R.string.cancel, null)
		.setItems(str_items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if ( which < 4 ) {
					String str = str_items[which].trim();
					if ( str.length() > 0 ) {
						doSendPlain(str);
					}
				}
				
			}
		}).setTitle(R.string.com_fixedPhrase);
		
		builder.setPositiveButton( R.string.com_edit, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Intent intent = new Intent(getApplicationContext(), EditCustomMessageActivity.class);
				intent.putExtra(App.EXTRA_GROUP, targetGroup);
				startActivity(intent);
			}
		});
		
		builder.show();
	}

	
	/**
	 * The current members are passed to the selector; the chosen users are added through
	 * doPartyEntry.
	 */
	private void doShowPartyEntry(){
		final Intent intent = new Intent(getApplicationContext(),ContactSelectActivity.class);
		intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
		final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
		final PartyChatParam pcpm = (NewPartyChatParam) mChatParam;
		final List<DbExchangeParty> li = DbExchangeParty.findByParty(db,mApp.getAID(), pcpm.targetParty);
		final ArrayList<String> partyMembers = new ArrayList<String>();
		for (final DbExchangeParty dep : li) {
			partyMembers.add(dep.user);
		}
		intent.putStringArrayListExtra(App.EXTRA_PARTY_MEMBER_LIST, partyMembers);
		
		startActivityForResult(intent, REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY);
	}

	/**
	 * One-shot result callback used by the leave and convert flows.
	 */
	private interface ActionResultListener<T> {
        void onAction(T result);
    }

    /**
     * After the server confirms leaving, the party's local messages and latest-message row are
     * deleted before returning to the main screen.
     */
    private void doShowPartyLeave() {
		new CustomAlertDialog.Builder(getActivity())
			.setMessage(R.string.msg_confirm_leave_party)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.com_leave_party, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					doPartyLeave(new ActionResultListener<Boolean>() {
						@Override
						public void onAction(Boolean result) {
							if (result) {
								final Long aid = mApp.getAID();
								final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
								final boolean officeChatRoom = "office".equals(mApp.getAppMode());
								DbExchange.deleteByParty(db, aid, ((NewPartyChatParam)mChatParam).targetParty, officeChatRoom);
								DbLatestMessage.deleteByParty(db, aid, ((NewPartyChatParam)mChatParam).targetParty, officeChatRoom);

								doBackToMain();
							}
						}
					});
				}
			}).create().show();
	}

	/**
	 * The current partner is excluded from selection, and onActivityResult adds them back.
	 */
	private void doShowPartyOpen() {
		final Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
		intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));

		if (mChatParam instanceof UserChatParam) {
			final String targetUser = ((UserChatParam)mChatParam).targetUser;
			final ArrayList<String> excludeList = new ArrayList<String>(1);
			excludeList.add(targetUser);
			intent.putExtra(App.EXTRA_EXCLUDE_LIST, excludeList);
		}

		startActivityForResult(intent, REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN);
	}

	/**
	 * Adds the chosen users to this party on the server; it toasts on success and on a missing
	 * response.
	 */
	private void doPartyEntry(final List<String> memberList) {
		final Bundle apiBundle = new Bundle();
		apiBundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
		apiBundle.putString("mode", "entry");
		apiBundle.putString("username", mApp.getUsername());
		apiBundle.putString("password", mApp.getPassword());
		apiBundle.putString("partyname", ((NewPartyChatParam)mChatParam).targetParty);
		apiBundle.putStringArray("members[]", memberList.toArray(new String[memberList.size()]));

		ApiHelper.call(this, "https://service.example/api/001/party.php", apiBundle, new ApiHelper.CallAdapter(this) {
			@Override
			public boolean onSuccess(JSONObject result) {
				Toast.makeText(getApplicationContext(), R.string.msg_info_invited, Toast.LENGTH_SHORT)
					.show();
				return true;
			}
			@Override
			public void onFailure(JSONObject result) {
				if (result == null) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT)
					.show();
				}
			}
		});
	}

	/**
	 * The current user must be among the returned users and the rest get the messaging domain.
	 * Only then is the party prepared locally and a chat opened on it.
	 */
	private void doPartyOpen(final List<String> memberList) {
		final Bundle apiBundle = new Bundle();
		apiBundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
		apiBundle.putString("mode", "open");
		apiBundle.putString("username", mApp.getUsername());
		apiBundle.putString("password", mApp.getPassword());
		apiBundle.putStringArray("members[]", memberList.toArray(new String[memberList.size()]));

		ApiHelper.call(this, "https://service.example/api/001/party.php", apiBundle, new ApiHelper.CallAdapter(this) {
			@Override
			public boolean onSuccess(JSONObject result) {
				result.optString("mode");
				final String targetParty = result.optString("partyname");
				final JSONArray jsonUserList = result.optJSONArray("userList");

				boolean participated = false;
				final String username = mApp.getUsername();
				final Set<String> memberSet = new HashSet<String>();
				if ((jsonUserList != null) && (0 < jsonUserList.length())) {
					for (int i = 0, iMax = jsonUserList.length(); i < iMax; i++) {
						final String member = jsonUserList.optString(i);
						if (!TextUtils.isEmpty(member)) {
							if (username.equals(member)) {
								participated = true;
							} else {
								memberSet.add(member + "@messaging.example");
							}
						}
					}
				}

				if (participated) {
					boolean success = false;
					success = mApp.prepareParty(new Date(), mApp.getUsername(), targetParty, memberSet, "office".equals(mApp.getAppMode()));
					if (success) {
						// 遷移先に渡すパラメタ設定
						final Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
						intent.putExtra(App.EXTRA_PARTY, targetParty);

						startActivity(intent);
					}

					return success;
				} else {
					return false;
				}
			}
			@Override
			public void onFailure(JSONObject result) {
				if (result == null) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT)
					.show();
				}
			}
		});
	}

	/**
	 * Runs the leave request behind a blocking progress dialog. Only an "ok" status counts as
	 * success; anything else toasts a connection error.
	 */
	private void doPartyLeave(final ActionResultListener<Boolean> listener) {
		final Bundle apiBundle = new Bundle();
		apiBundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
		apiBundle.putString("mode", "leave");
		apiBundle.putString("username", mApp.getUsername());
		apiBundle.putString("password", mApp.getPassword());
		apiBundle.putString("partyname", ((NewPartyChatParam)mChatParam).targetParty);

		AsyncTaskExecutionHelper.executeParallel(new BaseJsonTask("https://service.example/api/001/party.php", getActivity()) {
			private ProgressDialog mProgressDialog;

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(BaseBallChatActivity.this.getActivity());
				mProgressDialog.setMessage(BaseBallChatActivity.this.getText(R.string.msg_inProgress));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				mProgressDialog.dismiss();

				String message = null;
				if ((result != null) && "ok".equals(result.optString("status"))) {
					message = "";
				}
				if (message == null) {
					message = BaseBallChatActivity.this.getString(R.string.msg_err_failed_checkConnection);
				}
				if (!TextUtils.isEmpty(message)) {
					Toast.makeText(BaseBallChatActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				if (listener != null) {
					listener.onAction(TextUtils.isEmpty(message));
				}
			}
		}, apiBundle);
	}

	private void doShowGroupInvite() {
		final Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
		intent.putExtra(App.EXTRA_GROUP, ((GroupChatParam)mChatParam).targetGroup);
		startActivity(intent);
	}

	/**
	 * Splits the loaded group contacts into members and invitees for the edit screen; it needs
	 * mGroupContactInfoList to be loaded.
	 */
	private void doShowEditGroup() {
		final Intent intent = new Intent(getApplicationContext(), GroupEditActivity.class);
		intent.putExtra(App.EXTRA_GROUP, ((GroupChatParam)mChatParam).targetGroup);

		final ArrayList<String> memberList = new ArrayList<String>();
		final ArrayList<String> inviteList = new ArrayList<String>();
		for (final GroupContactInfo info : mGroupContactInfoList) {
			if (info != null) {
				if ("member".equals(info.state)) {
					memberList.add(info.user);
				} else if ("invite".equals(info.state)) {
					inviteList.add(info.user);
				}
			}
		}
		intent.putStringArrayListExtra(App.EXTRA_MEMBER_LIST, memberList);
		intent.putStringArrayListExtra(App.EXTRA_INVITE_LIST, inviteList);

		startActivity(intent);
	}

	private void doShowGroupLeave() {
		new CustomAlertDialog.Builder(getActivity())
			.setMessage(R.string.msg_confirm_leave_group)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.com_leave_group, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					doGroupLeave(new ActionResultListener<Boolean>() {
						@Override
						public void onAction(Boolean result) {
							if (result) {
								doBackToMain();
							}
						}
					});
				}
			}).create().show();
	}

	/**
	 * Leaves the group by its bare name and reports true on success and false on failure.
	 */
	private void doGroupLeave(final ActionResultListener<Boolean> listener) {
		final Bundle groupApiBundle = new Bundle();
		groupApiBundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
		groupApiBundle.putString("mode", "leave");
		groupApiBundle.putString("username", mApp.getUsername());
		groupApiBundle.putString("password", mApp.getPassword());
		final String targetGroupName = ((GroupChatParam)mChatParam).targetGroup.split("@")[0];
		groupApiBundle.putString("groupname", targetGroupName);

		ApiHelper.call(this, "https://service.example/api/001/group.php", groupApiBundle, new ApiHelper.CallAdapter(this) {
			@Override
			public boolean onSuccess(JSONObject result) {
				Toast.makeText(getApplicationContext(), R.string.msg_info_leavedGroup, Toast.LENGTH_SHORT)
					.show();

				if (listener != null) {
					listener.onAction(true);
				}

				return true;
			}
			@Override
			public void onFailure(JSONObject result) {
				super.onFailure(result);
				if (result == null) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT)
					.show();
				}

				if (listener != null) {
					listener.onAction(false);
				}
			}
		});
	}

	private void doShowConvertParty() {
		doConvertParty(new ActionResultListener<Boolean>() {
			@Override
			public void onAction(Boolean result) {
				if (result) {
					doBackToMain();
				}
			}
		});
	}

	/**
	 * Removes the user from the contact roster when present, adds them to the block list and
	 * uploads the whole list. Local block changes are committed only after the server accepts, and
	 * doChangeMode then disables the input. Offline or without a connection it stops early with a
	 * toast.
	 */
	private void doBlockUser() {
		final String targetUser = ((UserChatParam)mChatParam).targetUser;

		// ターゲットのステータス解除
		final CoreService service = getCoreService();
		final boolean success;
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
				.show();
			success = false;
		} else if (!CoreService.isCommunicable(service)) {
			Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT)
				.show();
			success = false;
		} else if (service.exiContact2(targetUser) && !service.delContact2(targetUser)) {
			success = false;
		} else {
			success = true;
		}
		if (success) {
			// Block設定更新
			final BlockManager.BlockEditor blockEditor = BlockManager.getInstance(getApplicationContext()).edit();
			blockEditor.add(UserUtil.parseUsername(targetUser));

			final Bundle apiBundle = new Bundle();
			apiBundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
			apiBundle.putString("username", mApp.getUsername());
			apiBundle.putString("password", mApp.getPassword());

			final Iterator<Map.Entry<String, String>> blockIt = blockEditor.iterator();
			if (blockIt.hasNext()) {
				do {
					final Map.Entry<String, String> item = blockIt.next();
					final String user = item.getKey();
					final String status = item.getValue();
					// Each entry becomes a key like data[block][user.abc][status]; an empty list
					// sends data[block] as empty.
					apiBundle.putString(String.format("%s[%s][status]", "data[block]", user), status);
				} while (blockIt.hasNext());
			} else {
				apiBundle.putString("data[block]", "");
			}
			ApiHelper.call(getActivity(), "https://service.example/api/001/update.php", apiBundle, new ApiHelper.CallAdapter(getActivity()) {
				@Override
				public boolean onSuccess(JSONObject result) {
					blockEditor.commit();
					doChangeMode();
					return true;
				}
			});
		}
	}

	/**
	 * Opens a new party with the old members, then renames the old party in exchange_party and
	 * exchange inside one transaction. Both updates must touch at least one row, or the whole
	 * transaction rolls back.
	 */
	private void doConvertParty(final ActionResultListener<Boolean> listener) {
		final OldPartyChatParam oldChatParam = (OldPartyChatParam)mChatParam;

		final Bundle partyApiBundle = new Bundle();
		partyApiBundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
		partyApiBundle.putString("mode", "open");
		partyApiBundle.putString("username", mApp.getUsername());
		partyApiBundle.putString("password", mApp.getPassword());

		final List<String> members = new ArrayList<String>();
		for (final String targetUser : oldChatParam.targetUserList) {
			// ドメイン部分があれば取り除き、ユーザ名のみを使う
			if (!TextUtils.isEmpty(targetUser)) {
				final String targetName = targetUser.split("@")[0];
				members.add(targetName);
			}
		}
		partyApiBundle.putStringArray("members[]", members.toArray(new String[members.size()]));

		ApiHelper.call(this, "https://service.example/api/001/party.php", partyApiBundle, new ApiHelper.CallAdapter(this) {
			@Override
			public boolean onSuccess(JSONObject result) {
				if (result == null) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT)
					.show();
					if (listener != null) {
						listener.onAction(Boolean.FALSE);
					}
					return true;
				}
				final String newPartyName = result.optString("partyname");
				if (TextUtils.isEmpty(newPartyName)) {
					return false;
				}

				boolean success = true;
				final Long aid = mApp.getAID();
				final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
				db.beginTransaction();
				try {
					ContentValues values = new ContentValues();
					values.put("party", newPartyName);
					int updateCount = db.update("exchange_party", values, String.format("%s = ? AND %s = ?", "aid", "party"), new String[]{String.valueOf(aid), oldChatParam.targetParty});
					success = 1 <= updateCount;

					if (success) {
						values = new ContentValues();
						values.put("party", newPartyName);
						updateCount = db.update("exchange", values, String.format("%s = ? AND %s = ?", "aid", "party"), new String[]{String.valueOf(aid), oldChatParam.targetParty});
						success = 1 <= updateCount;
					}

					if (success) {
						db.setTransactionSuccessful();
					}
				} finally {
					db.endTransaction();
				}

				if (success) {
					Toast.makeText(getApplicationContext(), R.string.msg_info_convertedIntoNewType, Toast.LENGTH_SHORT)
						.show();
					if (listener != null) {
						listener.onAction(Boolean.TRUE);
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.msg_err_failedToConvertIntoNewType, Toast.LENGTH_SHORT)
						.show();
					if (listener != null) {
						listener.onAction(Boolean.FALSE);
					}
				}

				return true;
			}
			@Override
			public void onFailure(JSONObject result) {
				super.onFailure(result);
				if (listener != null) {
					listener.onAction(Boolean.FALSE);
				}
			}
		});
	}

	/**
	 * Three options: pick a gallery image, take a photo, or clear the background.
	 */
	private void doShowEditBackground() {
		final Resources res = getResources();

		final String[] items = res.getStringArray(R.array.chat_select_backgrond);
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						mPhotoManager.doReqGetContent(REQUEST_GET_IMAGE_CHAT_BACKGROUND);
						break;
					case 1:
						mPhotoManager.doReqImageCapture(REQUEST_GET_CAMERA_CHAT_BACKGROUND);
						break;
					case 2:
						mApp.setChatBackground("");
						doRefreshChatBackground();
						break;
					default:
						break;
					}
				}
			}).create();
		dialog.show();
	}

    private void switchGroupOverlay() {
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            closeGroupOverlay(null);
        } else {
            openGroupOverlay();
        }
    }

	/**
	 * The overlay is made visible at animation start, so it shows while it slides in.
	 */
	private void openGroupOverlay() {
		if (myGroupOverlay.isEnabled() && myGroupOverlay.getVisibility() != View.VISIBLE) {
		    if (mAnimMoveInTop == null) {
                mAnimMoveInTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_in_top_self);
                mAnimMoveInTop.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        myGroupOverlay.setVisibility(View.VISIBLE);
                    }
                });
            }
			myGroupOverlay.startAnimation(mAnimMoveInTop);
		}
	}

    /**
     * GroupContactInfos#state が指定値の数をカウントします。
     *
     * @param contactInfos 調査対象
     * @return カウント
     */
    private Integer getCountGroupMember(List<GroupContactInfo> contactInfos) {
        Integer count = 0;
        if (contactInfos != null) {
            for (GroupContactInfo contactInfo : contactInfos) {
                if ("member".equals(contactInfo.state)) {
                    count += 1;
                }
            }
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeGroupOverlay(Animation.AnimationListener listener) {
        // The shared animation's listener is replaced on every call; without a caller listener the
        // default one just hides the overlay at the end.
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            if (mAnimMoveOutTop == null) {
                mAnimMoveOutTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_out_top_self);
            }
            if (listener != null) {
                mAnimMoveOutTop.setAnimationListener(listener);
            } else {
                mAnimMoveOutTop.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        myGroupOverlay.setVisibility(View.GONE);
                    }
                });
            }
            myGroupOverlay.startAnimation(mAnimMoveOutTop);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showInAvailableGreetingDialog(final ChatInfo.GreetingBody greetingBody) {
        // Confirms, then downloads greeting data with a progress dialog fed by
        // mGreetingDownloadReceiver. When the dialog closes, status 2 opens the editor or the
        // preview of the given greeting, and status 1 cancels the download.
        new CustomAlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_confirm_greeting_download))
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mProgressDialog = new ProgressDialog(BaseBallChatActivity.this);
                        mProgressDialog.setMessage(getString(R.string.com_downloading_update));
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mProgressDialog.setMax(100);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        mGreetingManager.download();

                        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                switch (mApp.getGreetingDownloadStatus()) {
                                    case 2:
                                        if (greetingBody == null) {
                                            doStartGreeting(false);
                                        } else {
                                            doStartPreview(greetingBody.getGreetingBg(), greetingBody.getGreetingChara(),
                                                    greetingBody.getGreetingOthers(), greetingBody.getGreetingCaligra(),
                                                    greetingBody.getGreetingCaligraX(), greetingBody.getGreetingCaligraY());
                                        }
                                        break;

                                    case 1:
                                        mGreetingManager.cancelDownload();
                                        break;
                                }

                                mProgressDialog = null;
                            }
                        });
                    }
                })
                .create()
                .show();
    }

    /**
     * Needs mGame and a stored team id. A non-null response opens the QR code screen.
     */
    private void getDataQRCode() {

        if (mGame == null) return;

        TeamInfo teaminfo = TeamSharePreferences.getInstance(this).getTeam();

        if (teaminfo != null && !CtxUtil.checkStringEmptyBoolean(teaminfo.getTeamId())) {

            BaseCallbackTask<GetQRCodeResponse> requestGetQRCodeTask = new GetQRCodeTask(getActivity(), teaminfo.getTeamId(),String.valueOf(mGame.getGameId()));
            mCompositeDisposable.add(requestGetQRCodeTask.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object result, Headers headers) {

                    GetQRCodeResponse response = (GetQRCodeResponse) result;

                    if ( response != null) {
                        CreateQRCodeActivity.start(BaseBallChatActivity.this, response);
                    }

                }

                @Override
                public void onError(Object error, Headers headers) {

                    Log.d("Error....", "...........");
                }

                @Override
                public void onFailed(Integer errorCode) {

                }
            }));

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeDisplayTransferMessage(final int position) {
        // Puts the list into multiple choice with the pressed row checked and the input hidden.
        // Changes are posted to the main handler.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                myInputOverlay.setVisibility(View.INVISIBLE);
                myDeleteButton.setVisibility(View.GONE);
                myTransferButton.setVisibility(View.VISIBLE);
                myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                ChatAdapter.sViewMode = "VIEW_MODE_TRANSFER";
                myListView.clearChoices();
                myListView.setItemChecked(position, true);
                myListView.invalidateViews();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeDisplayDeleteMessage(final int position) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                myInputOverlay.setVisibility(View.INVISIBLE);
                myDeleteButton.setVisibility(View.VISIBLE);
                myTransferButton.setVisibility(View.GONE);
                myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                ChatAdapter.sViewMode = "VIEW_MODE_DELETE";
                myListView.clearChoices();
                myListView.setItemChecked(position, true);
                myListView.invalidateViews();
            }
        });
    }

    /**
     * 広送モード解除
     */
    @Override
    public void changeDisplayNormalMessage() {
        // Restores single-row mode, shows the input and clears all checks.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                myInputOverlay.setVisibility(View.VISIBLE);
                myDeleteButton.setVisibility(View.GONE);
                myTransferButton.setVisibility(View.GONE);
                myListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                ChatAdapter.sViewMode = "VIEW_MODE_DEFAULT";
                myListView.clearChoices();
                myListView.invalidateViews();
            }
        });
    }

    /**
     * リスト内の選択項目の有無確認
     *
     * @return 選択項目あり: true
     */
    private boolean isCheckedAnyMessage() {
        boolean isChecked = false;
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                isChecked = true;
                break;
            }
        }

        return isChecked;
    }

    /**
     * 広送の実行処理
     *
     * @param firstSelectedCheckboxPos 最初に選択したメッセージ
     */
    private void doTransferMessage(int firstSelectedCheckboxPos) {
        // Position 0 means use the checked rows; any other value forwards just that row. So row 0
        // can only be forwarded through the checked path.
        ArrayList<Integer> exchageList = new ArrayList<Integer>();
        if (firstSelectedCheckboxPos == 0) {
            if (isCheckedAnyMessage() == false) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
                return;
            }
            for (int i = 0; i < myListView.getCount(); i++) {
                if (myListView.isItemChecked(i)) {
                    ChatInfo info = (ChatInfo) myListView.getItemAtPosition(i);
                    if (info instanceof TalkChatInfo) {
                        exchageList.add(((TalkChatInfo) info).getExchangeId());
                    }
                }
            }
        } else {
            ChatInfo info = (ChatInfo) myListView.getItemAtPosition(firstSelectedCheckboxPos);
            if (info instanceof TalkChatInfo) {
                exchageList.add(((TalkChatInfo) info).getExchangeId());
            }
        }
        //宛先リストの選択
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putIntegerArrayListExtra(App.EXTRA_EXCHANGE_ID_LIST, exchageList);
        startActivity(intent);
        changeDisplayNormalMessage();
    }

    /**
     * 自分のみ削除の確認ダイアログ表示
     */
    private void confirmDeleteLocalMessage() {
        // Nothing checked gives a toast and no dialog.
        if (isCheckedAnyMessage() == false) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
            return;
        }
        new CustomAlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.msg_confirm_message_local_delete))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.com_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doDeleteLocalMessage();
                    }
                })
                .create()
                .show();
    }

    /**
     * 全員削除の確認ダイアログ表示
     */
    private void confirmDeleteSyncMessage() {
        if (isCheckedAnyMessage() == false) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
            return;
        }
        String message = getString(R.string.msg_confirm_message_sync_delete);

        new DeleteAlertDialog.Builder(getActivity())
                .setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.com_delete_myself, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDeleteLocalMessage();
                        dialog.dismiss();
                    }
                })
                .setSubButton(R.string.com_delete_sync, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDeleteSyncMessage();
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .create()
                .show();
    }

    /**
     * 自分のみ削除の実行
     */
    private void doDeleteLocalMessage() {
        // Deletes checked rows locally by row id, then rebuilds latest_message from the newest
        // remaining message of this chat, or deletes it when none is left. Plaza chats only delete
        // their own rows.
        List<Integer> list = new ArrayList<>();
        List<Long> friendPlazaUserIdList = new ArrayList<>();
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo info = (ChatInfo) myListView.getItemAtPosition(i);
                if (info instanceof TalkChatInfo) {
                    TalkChatInfo chatInfo = (TalkChatInfo) info;
                    if (isFriendPlazaChat()) {
                        list.add(chatInfo.getFriendPlazaMessageId());
                        friendPlazaUserIdList.add(chatInfo.getFriendPlazaUserId());
                    } else {
                        list.add(chatInfo.getExchangeId());
                    }
                }
            }
        }
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        if (isFriendPlazaChat()) {
            DbFriendplazaMessage.deleteByIdList(db, list);
            doRefresh(false, false, false);
            changeDisplayNormalMessage();
            return;
        }

        DbExchange.deleteByIdList(db, list);

        // 宛先の種別ごとに対象を取得
        String typeValue;
        String party = "";
        String guser = "";
        if (mChatParam instanceof UserChatParam) {
            typeValue = ((UserChatParam) mChatParam).targetUser;
        } else if (mChatParam instanceof GroupChatParam) {
            typeValue = ((GroupChatParam) mChatParam).targetGroup;
            guser = ((GroupChatParam) mChatParam).targetGroup;
        } else if (mChatParam instanceof PartyChatParam) {
            typeValue = ((PartyChatParam) mChatParam).targetParty;
            party = ((PartyChatParam) mChatParam).targetParty;
        } else {
            typeValue = null;
            party = null;
        }

        DbExchange dbExchange = null;
        if(mChatParam instanceof UserChatParam){
            dbExchange = DbExchange.getLatestExchangeByUser(db, typeValue);
        }else if(mChatParam instanceof GroupChatParam){
            dbExchange = DbExchange.getLatestExchangeByGroup(db, typeValue);
        }else if(mChatParam instanceof PartyChatParam){
            dbExchange = DbExchange.getLatestExchangeByParty(db, typeValue);
        }

        if(dbExchange != null) {
            DbLatestMessage dbLatestMessage = new DbLatestMessage();
            String sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 ";
            sql += "AND latest_message.aid = ? ";
            String targetValue;
            // Same party, group, then user order as in doSendMessageNoToast.
            if (!TextUtils.isEmpty(party)) { // try party
                sql += "AND latest_message.party = ?";
                targetValue = party;
            } else if(!TextUtils.isEmpty(guser)) {
                sql += "AND latest_message.guser = ?";
                targetValue = guser;
            }else {
                sql += "AND latest_message.user = ? AND COALESCE(LENGTH(latest_message.party),0) < 1 AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                targetValue = String.valueOf(typeValue);
            }

            Cursor cursor = db.rawQuery(sql, new String[] {
                    Long.toString(mApp.getAID()), targetValue
            });
            if(cursor != null && cursor.moveToFirst()) {
                dbLatestMessage.id = cursor.getLong(0);
            }
            if (cursor != null) {
                cursor.close();
            }

            dbLatestMessage.aid = dbExchange.aid;
            dbLatestMessage.party = dbExchange.party;
            dbLatestMessage.user = dbExchange.user;
            dbLatestMessage.type = dbExchange.type;
            dbLatestMessage.body = dbExchange.body;
            dbLatestMessage.extra = dbExchange.extra;
            dbLatestMessage.datetime = dbExchange.datetime;
            dbLatestMessage.uuid = dbExchange.uuid;
            dbLatestMessage.guser = dbExchange.guser;
            dbLatestMessage.biz = dbExchange.biz;
            dbLatestMessage.save(db);
        }else{
            // latest message が存在しない場合は、削除
            if (mChatParam instanceof UserChatParam) {
                DbLatestMessage.deleteByUser(db, mApp.getAID(), ((UserChatParam) mChatParam).targetUser, "office".equals(mApp.getAppMode()));
            } else if (mChatParam instanceof GroupChatParam) {
                DbLatestMessage.deleteByGroup(db, mApp.getAID(), ((GroupChatParam) mChatParam).targetGroup, "office".equals(mApp.getAppMode()));
            } else if (mChatParam instanceof PartyChatParam) {
                DbLatestMessage.deleteByParty(db, mApp.getAID(), ((PartyChatParam) mChatParam).targetParty, "office".equals(mApp.getAppMode()));
            }
        }

        doRefresh(false, false, false);
        changeDisplayNormalMessage();
    }

    /**
     * 全員削除の実行
     */
    private void doDeleteSyncMessage() {
        // Collects the checked talk rows and sends them as a sync delete.
        List<TalkChatInfo> list = new ArrayList<>();
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo info = (ChatInfo) myListView.getItemAtPosition(i);
                if (info instanceof TalkChatInfo) {
                    TalkChatInfo chatInfo = (TalkChatInfo) info;
                    list.add(chatInfo);
                }
            }
        }
        doSendSyncDelete(list);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setItemChecked(int position, boolean value) {
        myListView.setItemChecked(position, value);
    }

    /**
     * A tapped emoji is inserted and recorded in history. Swiping pages moves the tab selection
     * and remembers the category.
     */
    private void initialEmojiViewPager() {
        mEmojiPagerAdapter = new EmojiPagerAdapter(getApplicationContext(), mEmojiSparseArray, new EmojiPagerAdapter.IEmojiPagerAdapterListener() {
            @Override
            public void onGridItemClicked(Res.Emo emo) {
                doEmojiGridItemClicked(emo);
                refreshEmojiHistory(emo);
            }
        });
        myEmojiViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int pixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (mSelectedEmojiTab != null) {
                    mSelectedEmojiTab.setSelected(false);
                }
                mSelectedEmojiTab = myEmojiTabLayout.getChildAt(position);
                mSelectedEmojiTab.setSelected(true);

                mApp.setChatEmojiLastSelectCategory((String) mSelectedEmojiTab.getTag());
                scrollToSelectedTabPrompt(position, myEmojiTabScroll, mSelectedEmojiTab);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        myEmojiViewPager.setAdapter(mEmojiPagerAdapter);
        refreshEmoji();
    }

    /**
     * Rebuilds tabs and pages together from Res: one tab per emoji group, in the sparse array's
     * order, named after the first emoji's category.
     */
    private void refreshEmoji() {
        mEmojiSparseArray.clear();
        myEmojiTabLayout.removeAllViews();
        SparseArray<List<Res.Emo>> allSparseArray = Res.getEmojiSparseArray();
        int size = allSparseArray.size();
        for (int i = 0; i < size; i++) {
            int groupKey = allSparseArray.keyAt(i);
            List<Res.Emo> emoItemList = allSparseArray.valueAt(i);
            addEmojiTab(emoItemList.get(0).getEmoCategory());
            mEmojiSparseArray.put(groupKey, emoItemList);
        }
        mEmojiPagerAdapter.notifyDataSetChanged();
        setInitialSelectedEmojiTab();
    }

    /**
     * The tab shows its category code covered by the category image; the tag holds the code for
     * lookups.
     */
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
                mApp.setChatEmojiLastSelectCategory(code);
                switchHistoryGridVisible(false);
            }
        });
        view.setTag(emoCategory.getCode());
        myEmojiTabLayout.addView(view);
    }

    /**
     * Restores the last emoji category. The history value shows the grid, and an unknown code
     * falls back to the first tab.
     */
    private void setInitialSelectedEmojiTab() {
        String emojiCode = mApp.getChatEmojiLastSelectCategory();
        if ("TAB_HISTORY".equals(emojiCode)) {
            switchHistoryGridVisible(true);
        } else {
            switchHistoryGridVisible(false);
            int tabIndex = getEmojiTabIndex(emojiCode);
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
     * Returns the position of the tab whose tag equals code, or -1.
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

    /**
     * Inserts the key wrapped in parentheses at the cursor and covers it with an image span. The
     * key "smile" inserts "(smile)", spanning 7 characters, and the cursor moves past it.
     */
    private void doEmojiGridItemClicked(Res.Emo emoItemData) {
        Drawable drawable = emoItemData.getDrawableForAnim(getApplicationContext(), myMessage);
        String code = "(" + emoItemData.getKey() + ")";
        Object imageSpan = ResUtil.createSpan(getApplicationContext(), drawable);
        int start = myMessage.getSelectionStart();
        int end = code.length() + start;
        Editable myMessageTextEdit = myMessage.getEditableText();
        myMessageTextEdit.insert(start, code);
        myMessageTextEdit.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        myMessage.setSelection(end);
    }

    /**
     * With preview enabled, the first tap previews a stamp and a second tap on the same stamp
     * sends it. With preview off, a tap sends directly. A long press always previews.
     */
    private void initialStampViewPager() {
        mStampPagerAdapter = new StampPagerAdapter(getApplicationContext(), mStampSparseArray, new StampPagerAdapter.IStampPagerAdapterListener() {
            public void onGridItemClicked(final String key) {
                if (mStampPreview.isOpen() && key.equals(mStampPreview.getStampKey()) && !isSending) {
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
                } else {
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

            // Opens the stamp detail for a pack, or the free stamp corner for the store tab; both
            // keep the pad open on return.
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

            // The store tab is never selected or remembered when swiped to.
            public void onPageSelected(int position) {
                if (mSelectedStampTab != null) {
                    mSelectedStampTab.setSelected(false);
                }
                mSelectedStampTab = myStampTabLayout.getChildAt(position);
                if (mSelectedStampTab != null && !"TAB_GO_CORNER".equals(mSelectedStampTab.getTag())) {
                    mSelectedStampTab.setSelected(true);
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
        // Clears tabs and pages, then reloads the pack list. No packs gives only the store tab.
        // Otherwise one empty page per pack is reserved, the store entry is appended, and addStamp
        // fills each page when its entries load.
        myStampTabLayout.removeAllViews();
        mStampSparseArray.clear();

        mStampManager.loadPackList(false, true, new StampManager.OnStampPackListLoadListener() {
            @Override
            public void onStampPackListLoaded(boolean success, final List<DbStampPack> mPackCodeList) {
                if (!success) {
                    return;
                }
                if (mPackCodeList.size() == 0) {
                    addStamp("TAB_GO_CORNER", false);
                    if (mStampPagerAdapter != null) {
                        mStampPagerAdapter.notifyDataSetChanged();
                    }
                } else {
                    int size = mPackCodeList.size();
                    for (int i = 0; i < size; i++) {
                        mStampSparseArray.put(i, new ArrayList<DbStampEntry>());
                        if (mStampPagerAdapter != null) {
                            mStampPagerAdapter.notifyDataSetChanged();
                        }
                    }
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

    /**
     * Adds a tab for a pack code or for the store. Pack tabs load an icon, mark codes starting
     * with "o" with the sound mark, and load entries; an empty pack gets one placeholder entry
     * with id 0 so its page still exists. With addFirst, pages shift up by one and the new pack
     * becomes page 0, matching the tab added at index 0.
     */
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
                                if (entryList.size() == 0) {
                                    DbStampEntry entry = new DbStampEntry();
                                    entry.code = code;
                                    entry.id = 0L;
                                    entryList.add(entry);
                                }
                                if (addFirst) {
                                    // Shifting runs from the last index down so no page is
                                    // overwritten before it moves: pages 0, 1, 2 become 1, 2, 3.
                                    for (int i = mStampSparseArray.size() - 1; i >= 0; i--) {
                                        List<DbStampEntry> valueAt = mStampSparseArray.valueAt(i);
                                        mStampSparseArray.put(i + 1, valueAt);
                                    }
                                    mStampSparseArray.put(0, entryList);
                                    if (mStampPagerAdapter != null) {
                                        mStampPagerAdapter.notifyDataSetChanged();
                                    }
                                    if (mSelectedStampTab != null) {
                                        String code = (String) mSelectedStampTab.getTag();
                                        int tabIndex = getStampTabIndex(code);
                                        myStampViewPager.setCurrentItem(tabIndex);
                                    } else {
                                        mSelectedStampTab = view;
                                        mSelectedStampTab.setSelected(true);
                                    }
                                } else {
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
            // The store tab is the last one added by refreshStamp, and every pack tab view is
            // already in place, so the initial selection is restored and scrolled to here.
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.icon_tab_stamp_corner);
            setInitialSelectedStamp();
            scrollToSelectedTab(getStampTabIndex(mApp.getChatStampLastSelectCategory()), myStampTabScroll, mSelectedStampTab);
        }
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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

    /**
     * Returns the position of the stamp tab whose tag equals code, or -1.
     */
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

    /**
     * Falls back to the first tab when the saved category is unknown or is the store tab. The
     * store tab is never marked selected.
     */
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
     * Smoothly scrolls so the tab is fully visible. A tab cut off on the left is aligned to the
     * left edge, one cut off on the right to the right edge. Example: visible width 1000, tab left
     * 1500 and width 120 scroll to 1500 - (1000 - 120) = 620.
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
     * Waits for a layout in which the tab has a position, then jumps to its left edge and removes
     * the listener. Tab 0 may stay at 0. A null tab does nothing.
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
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        observer.removeGlobalOnLayoutListener(this);
                    } else {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                }
            }
        };
        if (selectedTab != null) {
            ViewTreeObserver observer = selectedTab.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void doClickEmojiHistory() {
        switchHistoryGridVisible(true);
    }

    /**
     * Switches between the history grid and the emoji pager; showing the history also saves it as
     * the last category.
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

    /**
     * The grid shares mEmojiHistoryList, so refreshEmojiHistory only refills that list and
     * notifies.
     */
    private void initialEmojiHistoryGridAdapter() {
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter = new HistoryGridAdapter(getApplicationContext(), R.layout.griditem_emo, mEmojiHistoryList);
        myHistoryGrid.setAdapter(mEmojiHistoryGridAdapter);
        myHistoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
     * Pairs with releaseSendMessage, which every send path calls when it finishes or fails.
     */
    private void lockSendMessage() {
        isSending = true;
        mySend.setEnabled(false);
    }

    private void releaseSendMessage() {
        isSending = false;
        mySend.setEnabled(true);
    }

	
	@Override
	public boolean isFriendPlazaChat() {
	    return (mFriendPlazaUser != null) ? true : false;
	}

    /**
     * Asks the server whether the plaza friend can still be messaged. Code 2000 with isContact
     * runs runnable, or releases the lock when it is null. 2001 to 2003 optionally toast and mark
     * the friend deleted, disabling input. Other codes and errors release the lock. The offline
     * precheck runs only when both flags are true.
     */
    private void executeCheckUserStatus(final boolean isContact, final boolean shouldToast, final Runnable runnable) {
        // ネットワーク未接続
        if (!mApp.isNetworkAvailable() && shouldToast && isContact) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
            releaseSendMessage();
            return;
        }

        Bundle params = new Bundle();
        params.putLong("id", mFriendPlazaUser.id);
        if (isContact) {
            params.putBoolean("is_contact", isContact);
        }

        ApiRequester.executeParallel(mApp, "https://api.example/service/v1/friend_circle/send_confirm",
                BaseApiTaskWithToken.METHOD.POST, params, new ApiRequester.ApiVFinishCallback() {
            @Override
            public void callback(String aResponse) {
                if (TextUtils.isEmpty(aResponse)) {
                    // 応答が空の場合
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    releaseSendMessage();
                    return;
                }

                try {
                    JSONObject json = new JSONObject(aResponse);
                    if (json.getInt("http_status") == HttpURLConnection.HTTP_OK) {
                        // success
                        if (json.getString("code").equals("2000")) {
                            if (isContact) {
                                if (runnable != null) {
                                    runnable.run();
                                } else {
                                    releaseSendMessage();
                                }
                            } else {
                                releaseSendMessage();
                            }
                            // エラーコード(2001)
                        } else if (json.getString("code").equals("2001")) {
                            if (shouldToast) {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_err_friend_not_open), Toast.LENGTH_SHORT).show();
                            }
                            isDeletedFriend = true;

                            // エラーコード(2002)
                        } else if (json.getString("code").equals("2002")) {
                            if (shouldToast) {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                            }
                            isDeletedFriend = true;
                            // エラーコード(2003)
                        } else if (json.getString("code").equals("2003") ) {
                            if (shouldToast) {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                            }
                            isDeletedFriend = true;

                        } else {
                            releaseSendMessage();
                        }

                        // 友達ではない場合
                        if (isDeletedFriend) {
                            mySwitchExtraPad.setEnabled(false);
                            myMenuKeyboard.setEnabled(false);
                            myMessage.setHint(R.string.com_no_send);
                            myMessage.setEnabled(false);
                            mySend.setEnabled(false);
                            myMenuEmoji.setEnabled(false);
                            myMenuStamp.setEnabled(false);
                        }

                        // error
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
                        releaseSendMessage();
                    }
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                    releaseSendMessage();
                    return;
                }

            }
        });
    }

	/**
	 * Picks the chat kind in priority order: party name, then group, then user list. "party."
	 * names become new parties; other party names become old parties from stored rows, or null
	 * when there are none. A single user becomes a user chat for "user." or "public.", an official
	 * chat for "official.", and null otherwise. Several users map to the party their first stored
	 * row names.
	 */
	public static class ChatParamFacotry {

        public static ChatParam create(final SQLiteDatabase aDatabase, final Long aAID, String aTargetParty,
                String aTargetGroup, List<String> aTargetUserList, Long aTargetUserId) {
	        ChatParam param = null;

	        if (!TextUtils.isEmpty(aTargetParty)) {
                if (aTargetParty.startsWith("party.")) {
                    param = new NewPartyChatParam(aTargetParty);
                } else {
                    final List<DbExchangeParty> exchangeParties = DbExchangeParty.findByParty(aDatabase, aAID, aTargetParty);
                    if (exchangeParties.size() > 0) {
                        final String targetParty = exchangeParties.get(0).party;
                        List<String> targetUserList = new ArrayList<String>();
                        for (final DbExchangeParty exchangeParty : exchangeParties) {
                            targetUserList.add(exchangeParty.user);
                        }
                        param = new OldPartyChatParam(targetParty, targetUserList);
                    }
                }
            } else if (!TextUtils.isEmpty(aTargetGroup)) {
                param = new GroupChatParam(aTargetGroup);
            } else if (aTargetUserList != null && aTargetUserList.size() > 0) {
	            if (aTargetUserList.size() == 1) {
	                String targetUser = aTargetUserList.get(0);
	                if (!TextUtils.isEmpty(targetUser)) {
	                    if (targetUser.startsWith("user.")
	                            || targetUser.startsWith("public.")) {

	                        if (aTargetUserId != null) {
	                            param = new UserChatParam(targetUser, aTargetUserId);
	                        } else {
	                            param = new UserChatParam(targetUser);
	                        }

	                    } else if (targetUser.startsWith("official.")) {
	                        param = new OfficialChatParam(targetUser);
	                    }
	                }
	            } else {
	                final List<DbExchangeParty> exchangeParties = DbExchangeParty.obtainByUsers(aDatabase, aAID, aTargetUserList);
	                if (exchangeParties.size() > 0) {
	                    final DbExchangeParty exchangeParty = exchangeParties.get(0);
	                    if (exchangeParty.party.startsWith("party.")) {
	                        param = new NewPartyChatParam(exchangeParty.party);
	                    } else {
	                        final String targetParty = exchangeParty.party;
	                        List<String> targetUserList = new ArrayList<String>();
	                        for (final DbExchangeParty exchangeParty2 : exchangeParties) {
	                            targetUserList.add(exchangeParty2.user);
	                        }
	                        param = new OldPartyChatParam(targetParty, targetUserList);
	                    }
	                }
	            }
	        }

	        return param;
	    }
    }

	/**
	 * Snapshot of the chat's draw and member data, taken at construction from mTitle, mChatParam
	 * and the database.
	 */
	public class DrawParams implements Serializable {
		String[] invitedList;
		String title = mTitle;
		String account;
		String nickname;
		String[] elements;
		String exchange_party;
		String exchange_user;
		String exchange_guser;
		boolean receiver ;
		
		public String[] getInvitedList() {
			return invitedList;
		}
	
		public String getTitle() {
			return title;
		}
		
		public String getAccount() {
			return account;
		}
	
		public String getNickname() {
			return nickname;
		}
	
		public String[] getElements() {
			return elements;
		}
	
		public String getExchange_party() {
			return exchange_party;
		}
	
		public String getExchange_user() {
			return exchange_user;
		}
	
		public String getExchange_guser() {
			return exchange_guser;
		}
	
		public boolean getReceiver() {
			return receiver;
		}

		public DrawParams(boolean  brec) {
			receiver = brec;
			
			// The nickname is looked up only outside plaza chats, from the account's own person
			// row.
			long aid = mApp.getAID();
			SQLiteDatabase database = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
			account = mApp.getUsername();
			if (mFriendPlazaUser == null) {
				String id = account + "@messaging.example";
				DbPerson person = DbPerson.findByUser(database, aid, id);
				nickname = person.nickname;
			}
			
			// OfficialChatParam also makes isUserChat true. If mChatParam is null or of another
			// type, elements, invitedList and the exchange fields all stay null.
			boolean isUserChat = mChatParam instanceof UserChatParam;
			boolean isGroupChat = mChatParam instanceof GroupChatParam;
			boolean isPartyChat = mChatParam instanceof PartyChatParam;
			
    		if (isUserChat) {
    			UserChatParam chatParam = (UserChatParam) mChatParam;
    			elements = new String[]{account, StringUtils.parseName(chatParam.targetUser)};
    			exchange_party="";
    			exchange_user=chatParam.targetUser;
    			exchange_guser="";
    			invitedList = new String[]{account, StringUtils.parseName(exchange_user)}; 
    		} else if (isGroupChat) {
    			GroupChatParam chatParam = (GroupChatParam) mChatParam;
    			elements = new String[]{StringUtils.parseName(chatParam.targetGroup)};
    			exchange_party="";
    			exchange_user="";
    			exchange_guser=chatParam.targetGroup;
    			// The group invite list holds current members only and stays null until the group
    			// loader has run.
    			if (mGroupContactInfoList != null) {
    				List<String> list = new ArrayList<String>();
    				for (GroupContactInfo item : mGroupContactInfoList) {
    					if ("member".equals(item.state)) {
    						list.add(StringUtils.parseName(item.user));
    					}
    				}
    				invitedList = list.toArray(new String[list.size()]);
    			}
    		} else if (isPartyChat) {
    			PartyChatParam chatParam = (PartyChatParam) mChatParam;
    			elements = new String[]{chatParam.targetParty};
    			exchange_party = chatParam.targetParty;
    			exchange_user = "";
    			exchange_guser = "";
    			// The party list starts with the account, followed by each stored member's name.
    			List<String> invitedList = new ArrayList<String>();
    			invitedList.add(account);
    			List<DbExchangeParty> exchangeParties = DbExchangeParty.findByParty(database, aid, chatParam.targetParty);
    			for (DbExchangeParty exchangeParty : exchangeParties) {
    				invitedList.add(StringUtils.parseName(exchangeParty.user));
    			}
    			this.invitedList = invitedList.toArray(new String[invitedList.size()]);
    		}
		}
	}

    /**
     * Starts the score poll now and every 10 seconds after, with the runnable re-posting itself on
     * mHandler; doFinalize removes the pending post.
     */
    private void createThread() {
        // 每10秒刷新比分面板
        mRunnable = new Runnable() {
            @Override
            public void run() {
                getDataScorePanel();
                Log.d("--------------------", "11111111~~~~~~~~~~~~~~~");
                mHandler.postDelayed(mRunnable, 10000);
            }
        };
        mHandler.post(mRunnable);
    }

	private void addMainPadding() {
        
    }

    /**
     * Shows a non-cancelable error dialog that only an OK tap closes.
     */
    private void showDownloadFailedDialog(String message) {

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
}
