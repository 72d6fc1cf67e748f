/*
 * Runs the chat screen for one conversation. doStartup reads the launching or newest intent, and
 * ChatParamFacotry turns its party, group or user-list extras into a ChatParam subtype. That
 * subtype then decides the title, which controls are enabled, the loader arguments and which
 * target column outgoing messages are stored under. Sending writes an unsent row plus a
 * latest-message summary locally, then doRefresh restarts the ChatLoader; its onLoadFinished
 * rebuilds the list and asks CoreService to drain its send queue. Pictures, videos, paintings,
 * greetings, maps and contacts return through onActivityResult, are uploaded by parallel tasks
 * where needed and are then recorded the same way. The bottom area is a ViewFlipper with an
 * emoji/stamp pad and an attachment pad, and mSelectedMenu tracks which menu button currently owns
 * it.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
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
import java.util.Set;

import net.simonvt.messagebar.MessageBar;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsListView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import butterknife.ButterKnife;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatOnTouchListener;
import com.vanniktech.rxpermission.RealRxPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import com.soundcloud.android.crop.Crop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import android.os.Build;
import android.util.Log;
import android.view.ViewTreeObserver;
import androidx.core.content.ContextCompat;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.fragment.MainContactsGroupFragment;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.ImageUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import android.content.ContentResolver;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import com.renvetro.ss.teamnote_chatt.manager.MaskManager;
import com.renvetro.ss.teamnote_chatt.phone.ViewNormalPhone;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.util.LruAnimatedStampCache;
import com.renvetro.ss.teamnote_chatt.util.LruStampCache;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;
import com.soundcloud.android.crop.Util;
import java.io.InputStream;
import library.multiselector.common.LruImageCache;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import com.renvetro.ss.common.AnimationAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.loader.ChatLoader;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;
import com.vanniktech.rxpermission.Permission;
import io.reactivex.functions.Consumer;
import android.widget.ImageButton;
import com.renvetro.ss.common.EmojiMapUtil;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.GroupManager;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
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
import java.util.Date;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.MediaStore;
import android.widget.PopupWindow;
import butterknife.OnClick;
import com.braratia.QuickAction.QuickAction;
import com.braratia.QuickAction.QuickActionWidget;
import com.renvetro.ss.painter.PainterActivity;
import android.content.ContentValues;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import java.util.Iterator;
import org.json.JSONObject;
import android.view.animation.AnimationUtils;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DeleteAlertDialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.util.DisplayMetrics;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;
import android.widget.FrameLayout;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetUserProfileTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.response.UserProfileTeamAppliedResponse;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import java.io.Serializable;
import java.net.HttpURLConnection;
import okhttp3.Headers;

// Emoji and stamp tabs and their pagers: selecting tabs, sending stamps, inserting emoji and scrolling tabs.
/**
 * Chat screen for one target, which is one user, a party or a group as chosen by mChatParam; it
 * also keeps the unsent draft and the chat background.
 * Chat screen for one user, group, party, official account or friend plaza user. The target comes
 * from the launching intent.
 * Chat screen for one conversation, either with a user, a group or a party. The ChatParam subtype
 * in mChatParam decides which actions apply. Each action casts mChatParam to the subtype it needs,
 * so calling an action for another kind of chat throws ClassCastException.
 */
public class ChatActivity extends BaseBoundActivity implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>,
        MessageReceivable {

    /**
     * Tag of the stamp tab that opens the stamp store instead of showing a pack. refreshStamp
     * appends a tab with this tag after all packs, and the selection code never marks it selected
     * or remembers it as the last category.
     */
    private static final String TAB_GO_CORNER = "TAB_GO_CORNER";
    /**
     * Value saved as the last emoji category while the history grid is shown.
     * setInitialSelectedEmojiTab reads it back and reopens the history grid instead of a category
     * page.
     */
    private static final String TAB_HISTORY = "TAB_HISTORY";

    /**
     * Child indexes of myViewFlipper passed to doOpenPad: doOpenIconPad shows child 0 (emoji and
     * stamps) and doOpenExtraPad shows child 1 (attachment buttons).
     */
    private static final int CHILD_ID_ICON_PAD = 0;
    private static final int CHILD_ID_EXTRA_PAD = 1;

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. Several share a
     * value with a REQUEST_CODE_* constant below (30, 40, 50, 20, 80), and the switch uses only
     * one name per value, so both names reach the same case.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 10;
    private static final int REQUEST_GET_CONTENT = 20;
    private static final int REQUEST_PAINTER = 30;
    private static final int REQUEST_GREETING = 40;
    private static final int REQUEST_GREETING_PREVIEW = 50;
    private static final int REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY = 60;
    private static final int REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN = 70;
    private static final int REQUEST_CONTACT_SELECT_FOR_SEND = 80;

    /**
     * Chat background sources: an album pick (90) and a camera shot (100) both end in beginCrop.
     * The crop result is handled under Crop.REQUEST_CROP, and REQUEST_MAP receives the map
     * screen's image.
     */
    private static final int REQUEST_GET_IMAGE_CHAT_BACKGROUND = 90;
    private static final int REQUEST_GET_CAMERA_CHAT_BACKGROUND = 100;
    private static final int REQUEST_CROP = 105;
    private static final int REQUEST_MAP = 102;

    /**
     * Scroll threshold in list positions. When the first visible row moves from above 5 to 5 or
     * less, the scroll listener loads the previous block of messages; moving around within rows 0
     * to 5 does not trigger it again.
     */
    public static final int NEXT_LOAD_POSITION = 5;

    /**
     * Public request codes. A REQUEST_ULSEE result carries a media URI plus INTENT_KEY_MASK_TYPE,
     * and onActivityResult uploads it as an image or as the cached movie.
     */
    public static final int REQUEST_TRANSFER = 106;
    public static final int REQUEST_ULSEE = 120;

    /**
     * Length in milliseconds of the slide animation used when a pad opens or closes.
     */
    private static final int PAD_ANIM_DURATION = 300;
    /**
     * Delay used by doQueueRefresh. Because a pending reload is removed before a new one is
     * posted, several incoming messages arriving within 200 ms cause a single reload.
     */
    private static final int TASK_FOR_REFRESH_DELAY_MILLIS = 200;

    // SubClasses
    // アクティビティパラメータ
    /**
     * Base type for what a chat is opened on. Receivers branch on the concrete subclass with
     * instanceof.
     * Marker base type; updateTitle picks the title and member count by the concrete subclass.
     * Base type for what the chat is opened for; mChatParam holds one.
     * The concrete subclass selects the chat kind. onClick branches on it with instanceof checks.
     * チャット情報保持用パラメータ.
     * Callers test the subclasses with instanceof. NewPartyChatParam is also a PartyChatParam, so
     * the order of those checks decides which branch it takes.
     * Marker base type. The concrete subclass is the only thing that tells the chat kinds apart.
     * The chat target is a user, a group or a party. PartyChatParam is abstract, so only its
     * subclasses can be created.
     * Describes which conversation the screen opens: a user, official account, group or party.
     */
    public abstract static class ChatParam {
    }

    // Party モード
    /**
     * パーティーチャット保持用パラメータ.
     */
    public abstract static class PartyChatParam extends ChatParam {
        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }

        /**
         * Party name. doRefresh passes it as the loader's "party" argument, and
         * doSendMessageNoToast stores it in the party column and the summary lookup.
         */
        public final String targetParty;
    }

    // User モード
    /**
     * Chat with a single user. targetUserId is null when the one-argument constructor is used.
     * Chat with one user; targetUserId is null when only the name is given.
     * 単一ユーザーチャット保持用パラメータ.
     */
    public static class UserChatParam extends ChatParam {
        /**
         * Leaves targetUserId null.
         * targetUserId stays null when only the user name is known.
         * The user id stays null when only a name is given.
         */
        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        /**
         * Keeps both values as given. ChatParamFacotry receives 0L as the id for chats that are
         * not friend plaza chats, so targetUserId holds 0 there rather than null; it is compared
         * with the sender id only in friend plaza chats.
         */
        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }

        /**
         * Target user name exactly as it came from the intent's user list. ChatParamFacotry builds
         * this class for names starting with "user." or "public.", and builds the
         * OfficialChatParam subclass for names starting with "official.".
         */
        public final String targetUser;
        /**
         * Null when the one-argument constructor is used.
         * Null when the single-argument constructor is used.
         * May be null when the caller has no numeric id for the user.
         */
        final Long targetUserId;
    }

    /**
     * Party chat whose members are looked up from DbExchangeParty by targetParty.
     * Party whose members are looked up in DbExchangeParty when the title is built.
     * 新パーティーチャットパラメータ.
     * A party whose name carries the "party." prefix; only the name is kept.
     */
    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }

    /** メッセージバー. */
    private MessageBar mMessageBar;

    /**
     * LOADER_ID drives the message list through this activity's LoaderCallbacks. LOADER_ID_GROUP
     * drives the group member list through mLoaderCallbacksGroup.
     */
    private static final int LOADER_ID = 0;
    private static final int LOADER_ID_GROUP = 1;

    // Root
    // (その他)
    private DetectableKeyboardEventLayout myBaseLayout;
    /**
     * Input row. doStartup hides it for OfficialChatParam chats, and onWindowFocusChanged samples
     * its height into mCurrentOverlayHeight.
     */
    private ViewGroup myInput;
    /** 入力オーバーレイ. */
    /** 下部パネル */
    private ViewGroup myInputOverlay;
    private ImageView mImgBanner;

    // メニュー
    private LinearLayout myMenuLayout;

    /**
     * Runtime permission requester. Every subscription made through it is added to
     * mCompositeDisposable, which doDestroy disposes.
     */
    private RxPermission mRxPermission;

	// Main Content
	private ViewFlipper myViewFlipper; // padの切替に使用
    // メイン
    private ViewGroup myMain;
    /** 上部パネル */
    private ViewGroup myGroupOverlay;
    private ViewGroup myCamera;
    // 操作パネル (画像/イラスト/他)
    private ViewGroup myGallery;
    private ViewGroup myScrapBook;
    private ViewGroup myIllust;
    private ViewGroup myDraw;
    private ViewGroup myPhrase;
    private ViewGroup myGreet;
    private ViewGroup myMap;
    private ViewGroup myContact;
    private ViewGroup mVideo;
    private ViewGroup mySnapDeco;
    /**
     * Title bar. doStartup colours it differently when a user-list chat targets a public account.
     */
    private RelativeLayout rlName;

    // Phone Panel
    private ViewGroup myPhonePanel;

    // Main
    // UI関連
    /** リストビュー. */
    private ListView myListView;
    /** 送信ボタン. */
    private RelativeLayout mySend;
    // extra pad
    /** エクストラ切替. */
    private LinearLayout mySwitchExtraPad;
	// チャットボックス
	/** メッセージ入力. */
	private EditTextMessage myMessage; // padを出す時のフォーカス制御に使用
    /**
     * Passed to PremiumHelper while the premium check behind the delete button runs.
     */
    private ProgressBar myProgressBar;
    /**
     * Header menu popup. prepareQuickActionGrid builds it once, and the right header button shows
     * it.
     */
    private QuickActionBar mQuickActionGrid;

    /**
     * Buttons of the multi-select modes. changeDisplayTransferMessage shows the transfer button,
     * changeDisplayDeleteMessage shows the delete button, and changeDisplayNormalMessage hides
     * both.
     */
    private Button myDeleteButton;
    private Button myTransferButton;
    /**
     * Menu button whose pad or keyboard is currently open, or null. onBackPressed and
     * doCloseBottom close the open pad by calling performClick on it; this works because each
     * button's onClick branch closes its pad when that button is already the selected one.
     */
    private LinearLayout mSelectedMenu;

    private boolean mOnCheckIsTextEditor = true;

    /**
     * Height of myInput, sampled each time window focus changes.
     */
    private int mCurrentOverlayHeight;

    // IconPad
    // メニュー
    private ViewGroup myIconPad;
    /** Phoneアイコン. */
    private LinearLayout myMenuPhone;
    /** SMILEアイコン. */
    private LinearLayout myMenuEmoji;
    /** Stampアイコン. */
    private LinearLayout myMenuStamp;
    // UI 入力・送受信
    /** KBDアイコン. */
    private LinearLayout myMenuKeyboard;
    /** DrawMailアイコン. */
    private LinearLayout myMenuDrawMail;
    private ThemeImageView myMenuPhoneImageView;

    // StampPad
    private ViewGroup myIconPadStamp;
    /**
     * Stamp pad views. Child i of myStampTabLayout, page i of myStampViewPager and key i of
     * mStampSparseArray all describe the same pack, and the tab-index lookups rely on that match.
     */
    private HorizontalScrollView myStampTabScroll;
    private ViewPager myStampViewPager;
    private ViewGroup myStampTabLayout;

    // EmojiPad
    // 絵文字・スタンプ Panel
    private ViewGroup myIconPadEmoji;
    /**
     * Emoji pad views. Tabs and pager pages are matched by index. myEmojiHistory switches
     * myHistoryGrid in place of the pager, and myEmojiBack sends a delete key to the message
     * field.
     */
    private HorizontalScrollView myEmojiTabScroll;
    private LinearLayout myEmojiHistory;
    private GridView myHistoryGrid;
    private ViewPager myEmojiViewPager;
    private ViewGroup myEmojiTabLayout;
    private LinearLayout myEmojiBack;

    // ExtraPad
    private ViewGroup myExtraPad;

    /** スタンププレビュー表示. */
    private ViewStampPreview mStampPreview;

    /**
     * Adapter over mStampSparseArray. doDestroy clears it and sets it to null, so the asynchronous
     * stamp callbacks check it before notifying.
     */
    private StampPagerAdapter mStampPagerAdapter;

    /**
     * Stamp entries keyed by tab index. refreshStamp first fills keys 0 to n-1 with empty lists,
     * and each pack's real entries replace its key once they are loaded.
     */
    private SparseArray<List<DbStampEntry>> mStampSparseArray = new SparseArray<>();

    private EmojiPagerAdapter mEmojiPagerAdapter;

    /**
     * Emoji lists keyed as in Res.getEmojiSparseArray, filled by refreshEmoji in the same order as
     * the tabs.
     */
    private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<>();

    private HistoryGridAdapter mEmojiHistoryGridAdapter;

    /**
     * Backing list of the history grid. refreshEmojiHistory replaces its contents in place, so the
     * adapter always holds the same list object.
     */
    private List<Res.Emo> mEmojiHistoryList = new ArrayList<>();

    // 共有
    /**
     * 背景編集展開用
     */
    private PhotoManager mPhotoManager;
    private VideoManager mVideoManager;

    private NameManager mNameManager;

    /** チャットリスト用アダプター. */
    private ArrayAdapter<ChatInfo> mAdapterChat; /*チャットAdapter */

    /** 追加読み込み時に連結するチャットリスト. */
    private ArrayList<ChatInfo> mChatList; /* Adapter用ArrayList */

    // State
    // 対話画面引数
    /** チャット情報保持用パラメータ. */
    private ChatParam mChatParam;
    private String mTitle;
    private String mExtraFrom;
    /**
     * Intent read by doStartup. onNewIntent sets it; when it is null, doStartup takes getIntent().
     * doStartup clears it when it ends, so a later startup without a new intent reads getIntent()
     * again.
     */
    private Intent mIntent;
    /** 引き継ぎメッセージ対象ユーザー名. */
    private String restoreTarget;
    /**
     * Picture picked for sending. preImageView stores it before opening the crop screen, and
     * sendImage uploads this original URI rather than the crop output.
     */
    private Uri sendUri;
    /**
     * Double-send guard. lockSendMessage sets it and disables the send button; releaseSendMessage
     * clears it and enables the button. The send button and the stamp paths check it before
     * sending.
     */
    private boolean isSending = false;

    // Stamp
    private StampManager mStampManager;

    // Greeting
    /**
     * グリーティング処理を実行するクラス
     */
    private GreetingManager mGreetingManager;

    /** アニメーション */
    private Animation mAnimMoveInTop;
    /**
     * doStartup also reads this field: the group or party overlay is made visible only while it is
     * still null, that is, before closeGroupOverlay has run for the first time.
     */
    private Animation mAnimMoveOutTop;

    /**
     * Holds permission and API subscriptions; doDestroy disposes all of them together.
     */
    private CompositeDisposable mCompositeDisposable;

    /** フレンドプラザユーザー. */
    private FriendPlazaUser mFriendPlazaUser;

    /**
     * Set once from EXTRA_MODE. While it is non-null, later startups ignore the mode extra, so a
     * "draw" mode opens the draw screen only on the first startup.
     */
    private String mCurrentMode;

    /**
     * Created in doStartup for chats that have a user or group target name, and unregistered in
     * doFinalize.
     */
    private GroupWithDrawReceiver mGroupWithDrawReceiver;

    /**
     * Created lazily in onLoadFinished when CoreService cannot communicate. On a successful
     * connect broadcast it drains the send queue and unregisters itself.
     */
    private BroadcastReceiver mMqttConnectedReceiver;

    /**
     * Set when a capture or video-pick result returns. onStart then calls
     * mApp.decrementRunningActivity once, balancing the incrementRunningActivity made before the
     * external screen was launched, and clears the flag.
     */
    private boolean isForceIncrementRunning;

    // Fields
    private HeaderManager mHeaderManager;

    private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

    /**
     * Shows the chat title, with a member count in brackets for parties and groups. Clicking it
     * toggles the group overlay.
     */
    private TextView mTvSubTitle;

    /**
     * Emoji tab view currently marked selected, or null. It stays unchanged while the history grid
     * is shown, but is unselected.
     */
    private View mSelectedEmojiTab = null;

    /**
     * Stamp tab view currently marked selected; it can also point at the store tab without that
     * tab being marked.
     */
    private View mSelectedStampTab;
    /**
     * Set before the stamp store is opened. The next doFinalize then leaves the open pad alone and
     * resets the flag.
     */
    private boolean mDenyCloseBottom;
    private int mLastUnreadDrawIndex = -1;

    /** 対象グループ. */
    private String targetGroup;

    // パラメータ
    private String mTargetBuniq;

    /**
     * Party members used to build the title. For an OldPartyChatParam it is the param's own list;
     * for a new party it is rebuilt from DbExchangeParty on each updateTitle.
     */
    private List<String> mUsers;

    /**
     * Group member rows delivered by GroupContactLoader. It is null until the first group load
     * finishes; updateTitle, DrawParams and doShowEditGroup all read it.
     */
    private List<GroupContactInfo> mGroupContactInfoList;

    /**
     * グリーティングダウンロードプログレスダイアログ
     */
    private ProgressDialog mProgressDialog;

    /** ブロック中か否か. */
    private boolean mBlocked = false;
    /** T-Connectユーザーか否か. */
    private boolean isTconnectUser = false;
    /** 公式アカウントか否か. */
    private boolean isPublicAccount = false;
    /** フレンドプラザで削除済みユーザーか否か. */
    private boolean isDeletedFriend = false;
    /** フレンドプラザでブロック中ユーザーか否か. */
    private boolean isBlockedFriend = false;

    /** 公式アカウント判定用 -2 デフォルト -1 それ以外は0で読み込む. */
    private long public_aid = -2L;

    // message receiver
    private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver(
            this);

    /**
     * Set when a refresh is due while the keyguard restricts input. The next window-focus gain
     * runs the deferred doRefresh and clears it.
     */
    private boolean mRefreshAtFocusChanged = false;

    /** scrapのinfo key一覧. */
    private ArrayList<String> scrapInfoKey;

    /**
     * The painter_uri file in the intent is sent only on the first doStartup, so a restart of the
     * screen does not send it again.
     */
    private boolean firstStartUp = true;

    /**
     * Reacts to contact updates. It collects the chat's own members and every user shown in a
     * contact-card message, always refreshes the title, and redraws the list only when EXTRA_USERS
     * names one of those users.
     */
    private final BroadcastReceiver mContactUpdatedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (getActivity().isFinishing()) {
                return;
            }
            if (mAdapterChat == null)
                return;
            ChatAdapter adapter = (ChatAdapter) mAdapterChat;
            boolean listChanged = false;
            // targets holds the chat's own members; exchangers holds those plus any user appearing
            // in a visible contact-card message.
            Set<String> targets = new HashSet<String>();
            Set<String> exchangers = new HashSet<String>();
            Long aid = mApp.getAID();

            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext())
                    .getReadableDatabase();

            // Only user chats and new-party chats contribute members. Group and old-party chats
            // depend on contact cards alone for the redraw check.
            if (mChatParam instanceof UserChatParam) {
                String target = ((UserChatParam) mChatParam).targetUser;
                targets.add(target);
                exchangers.add(target);
            } else {
                if (mChatParam instanceof PartyChatParam) {
                    if (mChatParam instanceof NewPartyChatParam) {
                        List<DbExchangeParty> list = DbExchangeParty
                                .findByParty(
                                        db,
                                        aid,
                                        ((NewPartyChatParam) mChatParam).targetParty);
                        for (DbExchangeParty e : list) {
                            String u = e.user;
                            targets.add(u);
                            exchangers.add(u);
                        }
                    }
                }
            }

            // Each visible contact card adds its username, passed through UserUtil.parseJid, to
            // exchangers.
            for (ChatInfo ci : adapter.getVisibleChatInfoList()) {
                if ((ci instanceof TalkChatInfo)) {
                    ChatInfo.Body b = ((TalkChatInfo) ci).getBody();
                    if ((b instanceof ChatInfo.ContactBody)) {
                        exchangers
                                .add(UserUtil
                                        .parseJid(((ChatInfo.ContactBody) b)
                                                .getUsername()));
                    }
                }
            }
            String[] users = intent.getStringArrayExtra(App.EXTRA_USERS);
            if (users != null) {
                for (String user : users) {
                    if (targets.contains(user)) {
                        break;
                    }
                }
            }
            // Example: EXTRA_USERS is [a, b] and a visible contact card shows b, so listChanged
            // becomes true and the adapter is notified.
            if (users != null) {
                for (String user : users) {
                    boolean isTarget = targets.contains(user);
                    boolean isExchanger = exchangers.contains(user);
                    if ((isTarget) || (isExchanger)) {
                        listChanged = true;
                        break;
                    }
                }
            }
            Logger.dbg("chat", "titleChanged = " + listChanged);
            // updateTitle runs whether or not listChanged is set, so a renamed member shows in the
            // title even when the list is not redrawn.
            updateTitle(db, aid);
            Logger.dbg("chat", "listChanged = " + listChanged);
            if (listChanged) {
                mAdapterChat.notifyDataSetChanged();
            }
        }
    };

    // 前回のonScroll時のfirstVisibleItem
    private int mPreFirstVisibleItem = 0;

    /**
     * Header buttons. The left button leaves the chat and keeps the draft. The right button dims
     * the screen and shows the quick action menu, whose dismiss listener hides the dim layer
     * again.
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        @Override
        public void onClickBtnLeft(View v) {
            doBackToMain();
        }

        public void onClickBtnRight(View v) {
            showBackgroundGray();
            mQuickActionGrid.show(v);
        }

        private HeaderOnClickListener() {
        }
    }

    /**
     * Receives the group member list. A null or empty list shows an error and closes the screen.
     * Otherwise it shows the member count, closes the screen when this user is no longer among the
     * members, and finally re-evaluates whether sending is allowed.
     */
    private final LoaderManager.LoaderCallbacks<List<GroupContactInfo>> mLoaderCallbacksGroup = new LoaderManager.LoaderCallbacks<List<GroupContactInfo>>() {

        @Override
        public void onLoaderReset(Loader<List<GroupContactInfo>> loader) {

        }

        @Override
        public void onLoadFinished(Loader<List<GroupContactInfo>> loader, List<GroupContactInfo> data) {
            mGroupContactInfoList = data;
            if (mGroupContactInfoList == null || mGroupContactInfoList.size() < 1) {
                Toast.makeText(getApplicationContext(),
                        R.string.msg_err_failedToGetGroupInfo,
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Example: title "Team" with three rows in state member shows "Team (3)"; with no
            // member rows it shows just "Team".
            mTvSubTitle.setText(getCountGroupMember(mGroupContactInfoList) == 0 ? mTitle
                    : (mTitle + " (" + String
                    .valueOf(getCountGroupMember(mGroupContactInfoList)) + ")"));
            // This user's entry starts with its username (a teammate stands under its team chat
            // name, "<username>.<teamId>"), as GroupActivity finds its own row.
            String myuid = mApp.getUsername();
            // leave the chat when this user is no longer a member of the group
            boolean isGroupMember = false;
            for (GroupContactInfo info : mGroupContactInfoList) {
                if ("member".equals(info.state)) {
                    if (info.user.startsWith(myuid)) {
                        isGroupMember = true;
                        break;
                    }
                }
            }
            if (!isGroupMember) {
                finish();
                return;
            }
            // Runs only after the member check has passed, so the send controls are decided from a
            // member list that includes this user.
            doChangeGroupMode();
        }

        @Override
        public Loader<List<GroupContactInfo>> onCreateLoader(int id, Bundle bundle) {
            return new GroupContactLoader(getActivity(), bundle);
        }

    };

    /**
     * Passed as the failure callback when starting the painter, and reruns it with true.
     * Reopens the painter when sending a painted image fails.
     */
    private Runnable mCallbackOnFail_painter = new Runnable() {
        @Override
        public void run() {
            doStartPainter(true);
        }
    };

    /**
     * True only for user chats, including official ones. It decides whether the phone panel works
     * and whether canUseIllustOrDrawChat may compare the call partner.
     */
    private boolean canUsePhone;

    /**
     * Reload scheduled by doQueueRefresh. The isReceiveMessage flag makes onLoadFinished keep the
     * scroll position and show the new-message bar instead of jumping.
     */
    private final Runnable mTaskForRefresh = new Runnable() {
        public void run() {
            Logger.dbg("task", "mTaskForRefresh#run");
            doRefresh(false, true, false);
        }
    };

    /**
     * Handles stamp updates. Without a stamp code the whole strip is rebuilt. A code that already
     * has a tab reloads only that tab's entries. An unknown code adds a new tab at the front.
     */
    private final BroadcastReceiver mStampUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!App.ACTION_STAMP_UPDATED.equals(action)) {
                return;
            }

            String stampCode = intent.getStringExtra(Intents.INTENT_KEY_STAMP_CODE);
            if (TextUtils.isEmpty(stampCode)) {
                // getStampTabIndex returns -1 for a code with no tab, so the check below separates
                // known tabs from new packs.
                refreshStamp();
            } else if (getStampTabIndex(stampCode) > -1) {
                // reload the entries of an already shown stamp tab
                final int index = getStampTabIndex(stampCode);
                mStampManager.loadEntryList(stampCode,
                        new StampManager.OnStampEntryListLoadListener() {
                            @Override
                            public void onStampEntryListLoaded(boolean result, List<DbStampEntry> list) {
                                mStampSparseArray.put(index, list);
                                if (mStampPagerAdapter != null) {
                                    mStampPagerAdapter.notifyDataSetChanged();
                                }
                            }
                        });
            } else {
                // isFirst inserts the tab at position 0 and moves every existing page up by one
                // key.
                addStamp(stampCode, true);
            }
        }
    };

    private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is set before doStartDraw so the draw screen is started with the notify-dialog
            // origin.
            // Set before doStartDraw so the draw screen is started with this origin.
            // Marks the notification dialog as the origin before opening the drawing
            // screen.
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            doStartDraw(true);
        }
    };

    /**
     * Makes the chat read-only when the friend plaza partner has been deleted. It only disables
     * input controls; it neither finishes the screen nor clears the list.
     */
    private final BroadcastReceiver mFriendPlazaDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mySwitchExtraPad.setEnabled(false);
            myMessage.setHint(R.string.com_no_send);
            myMessage.setEnabled(false);
            mySend.setEnabled(false);
            myMenuEmoji.setEnabled(false);
            myMenuStamp.setEnabled(false);
            myMenuDrawMail.setEnabled(false);
        }
    };

    /**
     * Copies the greeting download status into mApp and drives mProgressDialog. Dismissing the
     * dialog fires the listener set in showInAvailableGreetingDialog, which reads the stored
     * status.
     */
    private BroadcastReceiver mGreetingDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!App.ACTION_GREETING_DOWNLOAD_UPDATED.equals(action)) {
                return;
            }

            int downloadStatus = intent.getIntExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, 0);
            // The status is stored before the dialog is dismissed, so the dismiss listener already
            // sees the final value.
            mApp.setGreetingDownloadStatus(downloadStatus);
            switch (downloadStatus) {
                // in progress
                case 1:

                    int progress = intent.getIntExtra(Intents.INTENT_KEY_PROGRESS, 0);
                    if (mProgressDialog != null) {
                        mProgressDialog.setProgress(progress);
                    }

                    break;

                // complete
                case 2:

                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;

                // failed: insufficient storage
                case -3:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    showDownloadFailedDialog(getString(R.string.msg_err_inSufficentStorage));
                    break;

                // failed: network disconnected
                case -2:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    showDownloadFailedDialog(getString(R.string.msg_networkDisconnected));
                    break;

                // failed: other errors
                case -4:
                case -1:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    showDownloadFailedDialog(getString(R.string.msg_serverBusy));
                    break;

                default:
                    break;
            }
        }
    };

	/**
	 * doStartDraw(true) proceeds only when mExtraFrom equals this value; mDrawChatOpenReceiver
	 * sets it just before calling.
	 */
	private static final String EXTRA_FROM_NOTIFY_DIALOG = "FROM_NOTIFY_DIALOG";

	/**
	 * Bundle key under which getDrawPainterParams stores whether mTargetBuniq is non-empty.
	 */
	private static final String TAG_BUNIQ = "biz";

	/**
	 * Fixed address and act value written under KEY_URL and KEY_ACT.
	 */
	private static final String DRAW_URL = "http://draw.example:8080/draw/private";
	private static final String DRAW_ACT = "team";
	/**
	 * Keys of the bundle built by getDrawPainterParams for the map and scrapbook screens.
	 */
	private static final String KEY_URL = "draw.url";
	private static final String KEY_ACT = "draw.act";
	private static final String KEY_AID = "aid";
	private static final String KEY_ELEMS = "draw.elements";
	private static final String KEY_NICKNAME = "draw.nickname";
	private static final String KEY_ACCOUNT = "draw.account";
	private static final String KEY_TITLE = "draw.title";
	private static final String KEY_FEATURE_IMAGE = "draw.feature_image";
	private static final String KEY_FEATURE_RECEIVER = "draw.feature_receiver";
	private static final String KEY_INVITED = "draw.invited_list";
	private static final String KEY_PARTY = "party";
	private static final String KEY_GROUP = "group";
	private static final String KEY_USER = "user";

	/**
	 * These codes repeat REQUEST_PAINTER, REQUEST_GREETING and REQUEST_GREETING_PREVIEW;
	 * onActivityResult switches on the REQUEST_CODE_* names.
	 */
	private static final int REQUEST_CODE_PAINTING = 30;

	private static final int REQUEST_CODE_GREETING = 40;

	private static final int REQUEST_CODE_PREVIEW_GREETING = 50;

	/**
	 * Same value as REQUEST_GET_CONTENT, so a scrapbook result is handled by the gallery case
	 * through PhotoManager.doGetImageResult. REQUEST_CODE_CONTACT likewise equals
	 * REQUEST_CONTACT_SELECT_FOR_SEND.
	 */
	private static final int REQUEST_CODE_SCARP_BOOK = 20;

	private static final int REQUEST_CODE_CONTACT = 80;


    /**
     * Builds everything that does not depend on the chat target: views, managers, click and touch
     * listeners, the chat list with scroll-driven loading, the stamp and emoji pagers, and the
     * stamp-update and draw-open receivers that doDestroy removes. The target itself is read
     * later, in doStartup.
     */
    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_chat);
        ButterKnife.bind(this);

        mRxPermission = RealRxPermission.getInstance(mApp);
        mCompositeDisposable = new CompositeDisposable();

        mPhotoManager = new PhotoManager(this);

        mNameManager = new NameManager(this);
        mStampManager = new StampManager(getApplicationContext());

        mGreetingManager = new GreetingManager(mApp);


        myBaseLayout = (DetectableKeyboardEventLayout) getViewById(R.id.myBaseLayout);

        // When the keyboard hides while the keyboard menu is selected, the selection is cleared,
        // so the next tap on the field or menu opens the keyboard again.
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

        mImgBanner = (ImageView) findViewById(R.id.imgBanner);
        rlName = (RelativeLayout) findViewById(R.id.rlName);
        mTvSubTitle = (TextView) findViewById(R.id.tvSubTitle);

        myMain = (ViewGroup) getViewById(R.id.myMain);
        mStampPreview = (ViewStampPreview) getViewById(R.id.layout_stamp_preview);
        myGroupOverlay = (ViewGroup) getViewById(R.id.myGroupOverlay);
        myInputOverlay = (ViewGroup) getViewById(R.id.myInputOverlay);

        myInput = (ViewGroup) getViewById(R.id.myInput);
        mySwitchExtraPad = (LinearLayout) getViewById(R.id.mySwitchExtraPad);
        myMessage = (EditTextMessage) getViewById(R.id.myMessage);
        mySend = (RelativeLayout) getViewById(R.id.mySend);

        myMenuLayout = (LinearLayout) getViewById(R.id.myMenuLayout);
        myMenuKeyboard = (LinearLayout) getViewById(R.id.myMenuKeyboard);
        myMenuEmoji = (LinearLayout) getViewById(R.id.myMenuEmoji);
        myMenuStamp = (LinearLayout) getViewById(R.id.myMenuStamp);
        myMenuDrawMail = (LinearLayout) getViewById(R.id.myMenuDrawMail);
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
        myMap = (ViewGroup) getViewById(R.id.myMap);


        myListView = (ListView) getViewById(R.id.myListView);

        myTransferButton = (Button) getViewById(R.id.myTransferButton);
        myTransferButton.setOnClickListener(this);
        myDeleteButton = (Button) getViewById(R.id.myDeleteButton);
        myDeleteButton.setOnClickListener(this);

        mTvSubTitle.setOnClickListener(this);

        // The message bar layout is inflated into myMain. Tapping the bar scrolls to the newest
        // message.
        View messageView = getLayoutInflater().inflate(R.layout.mb__messagebar, myMain);
        mMessageBar = new MessageBar(messageView);
        mMessageBar.setOnClickListener(new MessageBar.OnMessageClickListener() {
            @Override
            public void onMessageClick(Parcelable token) {
                doScrollToLast();
            }
        });

        // メイン領域の背景を外す
        myMain.setBackgroundDrawable(null);

        myGroupOverlay.setOnClickListener(this);

        // ViewFlipperは非表示にしておく
        myViewFlipper.setVisibility(View.GONE);

        mySwitchExtraPad.setOnClickListener(this);

        // 変更通知つきのテキストエディットの初期設定
        myMessage.setText(null);
        // When the pasted text consists only of emoji codes, the field's whole content is replaced
        // with the rendered pasted text, so any text typed before the paste is dropped.
        myMessage.setOnPasteListener(new EditTextMessage.OnPasteListener() {
            @Override
            public boolean callback(String text) {
                ChatInfo.Body body = ChatInfo.BodyFactory.create(text);
                if (body instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) body).canEmo()) {
                    // 全部絵文字だけからなるなら入力欄に絵文字を反映した状態にする。
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    body.outputMessage(builder,
                            getApplicationContext(),
                            myMessage,
                            true);
                    myMessage.setText(builder);
                }
                return false;
            }
        });

        // メッセージ入力各種リスナー
        myMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.dbg("chat", "action");
                return false;
            }
        });
        myMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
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
        // A press on the field marks the keyboard menu as selected and closes any open pad.
        // Returning false leaves the event unconsumed, so the field still takes focus.
        myMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mSelectedMenu == null) {
                        setSelectedMenu(myMenuKeyboard);
                    } else if (mSelectedMenu != myMenuKeyboard) {
                        setUnSelectedMenu();
                        setSelectedMenu(myMenuKeyboard);
                        doCloseExtraPad(false);
                    }
                }
                return false;
            }
        });
        mySend.setOnClickListener(this);

        // メニューボタン
        myMenuPhone.setOnClickListener(this);
        myMenuKeyboard.setOnClickListener(this);
        myMenuEmoji.setOnClickListener(this);
        myMenuStamp.setOnClickListener(this);
        myMenuDrawMail.setOnClickListener(this);

        myPhonePanel.setOnClickListener(this);

        // 画像・イラスト等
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

        // Tapping the preview sends its stamp. lockSendMessage runs first. In friend plaza chats
        // the stamp is sent from the status check's callback, so nothing is sent when the check
        // fails.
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
                        doSendStamp(mStampPreview.getStampKey());
                    }
                }
            }
        });

        myEmojiHistory.setOnClickListener(this);



        // Adapterを登録
        mAdapterChat = new ChatAdapter(this);
        mChatList = new ArrayList<ChatInfo>();
        scrapInfoKey = new ArrayList<String>();
        // リストビューを登録
        myListView.setAdapter(mAdapterChat);
        myListView.setDividerHeight(0);
        myListView.setScrollingCacheEnabled(false);
        myListView.setDrawingCacheEnabled(false);
        myListView.setOnTouchListener(new ChatOnTouchListener(this));
        // Scroll handling: when scrolling stops, the group overlay is closed.
        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.dbg("chat-scroll", "onScrollStateChanged / scrollState = " + scrollState);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    closeGroupOverlay(null);
                }
            }

            // Transcript mode follows the user. While the last row is visible, or all rows fit,
            // new rows scroll into view automatically; once the user scrolls up, automatic
            // scrolling is switched off. Example: 50 rows, first visible 40, 10 visible gives 40 +
            // 10 = 50, so ALWAYS_SCROLL.
            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
                // TranscriptModeの切り替え
                if ((visibleItemCount == 0) || (visibleItemCount == totalItemCount) || (visibleItemCount + firstVisibleItem == totalItemCount)) {
                    if (myListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                        myListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    }
                } else {
                    if (myListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_DISABLED) {
                        myListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    }
                }

                // 先頭付近までスクロールしたら過去のメッセージを読み込む
                if (mPreFirstVisibleItem > NEXT_LOAD_POSITION && firstVisibleItem <= NEXT_LOAD_POSITION) {
                    // Example: the first visible row goes from 6 to 5, and since 6 > 5 and 5 <= 5
                    // one older block loads. An empty adapter never starts such a load.
                    if (mAdapterChat != null && mAdapterChat.getCount() > 0) {
                        doRefresh(true, false, false);
                    }
                }
                // It must be stored after the check above, so the next callback compares against
                // this position.
                mPreFirstVisibleItem = firstVisibleItem;
            }
        });

        // スタンプ一覧
        initialStampViewPager();
        // 絵文字一覧
        initialEmojiViewPager();

        // 最近使った絵文字一覧
        initialEmojiHistoryGridAdapter();


        Res.getEmo("heart3");

        // These two receivers are removed in doDestroy, unlike those registered in doInitialize,
        // which doFinalize removes.
        IntentFilter iFilterStamp = new IntentFilter();
        iFilterStamp.addAction(App.ACTION_STAMP_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mStampUpdatedReceiver, iFilterStamp);

        IntentFilter iFilterDrawChatOpen = new IntentFilter();
        iFilterDrawChatOpen.addAction(App.ACTION_DRAWCHAT_OPEN);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mDrawChatOpenReceiver, iFilterDrawChatOpen);

        mVideoManager = new VideoManager(getApplicationContext());
        mVideo = (ViewGroup) findViewById(R.id.myVideo);
        mVideo.setOnClickListener(this);
    }

    /**
     * Restores the pending capture URI saved by onSaveInstanceState into a PhotoManager, then
     * broadcasts ACTION_CHAT_OPEN locally.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            final Uri savedUri = savedInstanceState.getParcelable("extra_saved_uri");
            if (savedUri != null) {
                mPhotoManager = new PhotoManager(this);
                mPhotoManager.setSaveUriImageCapture(savedUri);
            }
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(App.ACTION_CHAT_OPEN));
    }

    /**
     * Balances the increment made before a capture or picker was launched; clearing the flag
     * limits this to one decrement per return.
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
     * Saves the pending camera output URI under "extra_saved_uri" so onCreate can restore it after
     * the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotoManager != null) {
            outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
        }
    }

    /**
     * Registers the receivers that doFinalize unregisters. A non-zero transfer index stored in
     * mApp opens the transfer picker for that list row and is then reset to 0, which means no
     * pending transfer.
     */
    @Override
    protected void doInitialize() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_MESSAGE_RECEIVED);
        filter.addAction(App.ACTION_MESSAGE_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceivedReceiver, filter);

        IntentFilter mFriendPlazaDeletedFilter = new IntentFilter();
        mFriendPlazaDeletedFilter.addAction(App.ACTION_FRIEND_PLAZA_DELETED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFriendPlazaDeletedReceiver, mFriendPlazaDeletedFilter);

        IntentFilter mContactUpdatedFilter = new IntentFilter();
        mContactUpdatedFilter.addAction(App.ACTION_CONTACT_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mContactUpdatedReceiver, mContactUpdatedFilter);

        IntentFilter mGreetingDownloadFilter = new IntentFilter();
        mGreetingDownloadFilter.addAction(App.ACTION_GREETING_DOWNLOAD_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGreetingDownloadReceiver, mGreetingDownloadFilter);

        if (mApp.getChatTransferTouchIndex() != 0) {
            doTransferMessage(mApp.getChatTransferTouchIndex());
            mApp.setChatTransferTouchIndex(0);
        }
    }

    /**
     * Party whose members are given by the caller in targetUserList, with no database lookup.
     * 旧パーティーチャットパラメータ.
     * Party identified by name plus an explicit member list. doConvertParty reads that list to
     * open a new party with the same members.
     * A party resolved from stored rows, with the member users found for it.
     */
    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;

        public OldPartyChatParam(String targetParty, List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }

    // Group モード
    /**
     * グループユーザーチャット保持用パラメータ.
     */
    public static class GroupChatParam extends ChatParam {
        /**
         * Group name as received. The group loader and the leave request use only the part before
         * the first "@"; doRefresh and stored messages use the whole value.
         */
        public final String targetGroup;

        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }

    /**
     * Undoes doInitialize and doStartup: clears the active chat and unregisters their receivers.
     * It closes the open pad unless the stamp store was just opened, and saves the typed text as
     * the draft under restoreTarget.
     */
    @Override
    protected void doFinalize() {
        mApp.clearActiveChat();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactUpdatedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceivedReceiver);

        if (mGroupWithDrawReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGroupWithDrawReceiver);
        }

        if (mFriendPlazaDeletedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFriendPlazaDeletedReceiver);
        }

        if (mMqttConnectedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMqttConnectedReceiver);
        }

        if (mGreetingDownloadReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGreetingDownloadReceiver);
        }

        // extra pad
        if (!mDenyCloseBottom) {
            // Closes the pad through the selected menu button's toggle branch.
            doCloseBottom();
        }
        mDenyCloseBottom = false;

        // Cleared so a later background draw request needs a new notify-dialog origin.
        mExtraFrom = null;

        // save message
        mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
        // release memory
        System.gc();
    }

    /**
     * Touch listener that closes the extra pad when a press starts while the switch is selected.
     * It never consumes the event.
     */
    private View.OnTouchListener getSendTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mySwitchExtraPad.isSelected()) {
                        doCloseExtraPad(false);
                    }
                }

                return false;
            }
        };
    }

    /**
     * Sets the subtitle for each chat kind and keeps mTitle in step. Friend plaza chats use the
     * nickname, user chats the priority name, parties the members' names joined by commas, and
     * groups the stored group name. Every caller passes the account id as groupId. An empty title
     * leaves the subtitle unchanged.
     */
    private void updateTitle(final SQLiteDatabase db, final long groupId) {
        String title = null;
        Integer countMember = null;
        if (isFriendPlazaChat()) {
            title = mFriendPlazaUser.nickname;
        } else if (mChatParam instanceof UserChatParam) {
            final UserChatParam param = (UserChatParam) mChatParam;

            title = mNameManager.getPriorityName(param.targetUser);

            ((ChatAdapter) mAdapterChat).setTargetUser(param.targetUser);
        } else if (mChatParam instanceof PartyChatParam) {
            ((ChatAdapter) mAdapterChat).setTargetUser(null);

            if (mChatParam instanceof OldPartyChatParam) {
                mUsers = ((OldPartyChatParam) mChatParam).targetUserList;
            } else if (mChatParam instanceof NewPartyChatParam) {
                final NewPartyChatParam param = (NewPartyChatParam) mChatParam;
                final List<DbExchangeParty> list = DbExchangeParty.findByParty(
                        db, groupId, param.targetParty);
                mUsers = new ArrayList<String>(list.size());
                for (final DbExchangeParty party : list) {
                    mUsers.add(party.user);
                }
            }

            final List<String> joinUsers = new ArrayList<String>();
            if (mUsers != null) {
                for (final String user : mUsers) {
                    joinUsers.add(mNameManager.getPriorityName(user));
                }
            }
            if (joinUsers.size() > 0) {
                title = TextUtils.join(",", joinUsers);
                // Example: members a and b produce "A,B (3)", because this user counts as the
                // third member.
                countMember = joinUsers.size() + 1;
            } else {
                title = getString(R.string.name_noMember);
            }
        } else if (mChatParam instanceof GroupChatParam) {
            ((ChatAdapter) mAdapterChat).setTargetUser(restoreTarget);

            final GroupChatParam param = (GroupChatParam) mChatParam;
            title = DbHelper.getNameByUser(db,
                    groupId,
                    UserUtil.parseJid(param.targetGroup),
                    "NO NAME GROUP");
            // Before the group loader finishes, the list is null and the count is 0, giving "Name
            // (0)". The loader's callback later rewrites the subtitle without "(0)".
            countMember = getCountGroupMember(mGroupContactInfoList);
        }

        if (!TextUtils.isEmpty(title)) {
            mTvSubTitle.setText((countMember != null) ? title + " (" + countMember + ")" : title);
            mTitle = title;
        }
    }

    /**
     * Opens the crop screen for a chat background with the chat area's shape. mainHW is the height
     * per 100 width units, rounded: a 1080 x 1920 area gives 1920 * 100 / 1080 = 177.8, plus 0.5
     * gives 178, so the aspect is 100:178. Output is capped at the area size and written to the
     * cache file "cropped".
     */
    private void beginCrop(final Uri source) {
        final Uri output = Uri.fromFile(new File(getCacheDir(), "cropped"));
        int mainW = myMain.getMeasuredWidth();
        int mainH = myMain.getMeasuredHeight();
        int mainHW = (int) ((mainH * 100.0 / mainW) + 0.5);

        new Crop(source)
                .output(output)
                .withAspect(100, mainHW)
                .withMaxSize(mainW, mainH)
                .start(ChatActivity.this);
    }

    /**
     * Same crop setup as beginCrop, but for a picture that will be sent. It first stores the
     * source in sendUri and passes it to the Crop constructor. sendImage, which handles result
     * code 1001, uploads sendUri.
     */
    private void preImageView(final Uri source) {
        sendUri = source;
        final Uri output = Uri.fromFile(new File(getCacheDir(), "cropped"));
        int mainW = myMain.getMeasuredWidth();
        int mainH = myMain.getMeasuredHeight();
        int mainHW = (int) ((mainH * 100.0 / mainW) + 0.5);

        new Crop(source, true, sendUri)
                .output(output)
                .withAspect(100, mainHW)
                .withMaxSize(mainW, mainH)
                .start(ChatActivity.this);
    }

    /**
     * On RESULT_OK it uploads sendUri, the picture chosen before cropping, as a one-item list. In
     * friend plaza chats the upload starts only from the status check's callback. Other result
     * codes do nothing.
     */
    private void sendImage(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            final Uri source = Crop.getOutput(result);
            getImageThumbnail(source);
            final String croppedPath = source.getPath();

            try {
                new ExifInterface(croppedPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            final List<Uri> uris = new ArrayList<Uri>();
            uris.add(sendUri);

            if (isFriendPlazaChat()) {
                executeCheckUserStatus(true, false, new Runnable() {
                    @Override
                    public void run() {
                        doCallTransferPutMultiple(uris, null);
                    }
                });
            } else {
                doCallTransferPutMultiple(uris, null);
            }
        }
    }

    /**
     * Turns the cropped picture into the stored chat background. It rotates or flips the bitmap by
     * its EXIF orientation, scales it to the chat area, compresses it as JPEG at quality 90 and
     * stores the Base64 text in mApp. A failed compression stores null.
     */
    private void handleCrop(final int resultCode, final Intent result) {
        if (resultCode == RESULT_OK) {
            final Uri source = Crop.getOutput(result);
            final String croppedPath = source.getPath();

            ExifInterface exif = null;
            try {
                exif = new ExifInterface(croppedPath);
            } catch (final IOException e) {
                e.printStackTrace();
            }

            Bitmap bitmap;
            Bitmap cropingBitmap;

            final Matrix matrix = new Matrix();

            if (exif != null) {
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                // Example: ORIENTATION_ROTATE_90 adds a 90 degree rotation, so a 400 x 300 crop
                // becomes 300 x 400 before it is scaled to the chat area. Transpose and transverse
                // combine a rotation with a horizontal mirror.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.postRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.postRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_UNDEFINED:
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            bitmap = BitmapFactory.decodeFile(croppedPath, options);
            cropingBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            Bitmap resizebitmap = Bitmap.createScaledBitmap(cropingBitmap, myMain.getMeasuredWidth(), myMain.getMeasuredHeight(), true);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            boolean compressed = resizebitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);

            String background = null;

            if (compressed) {
                background = Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
            }

            mApp.setChatBackground(background);

            if (resizebitmap != null) {
                resizebitmap.recycle();
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // A crop error toasts the library's error message; a cancelled crop does nothing.
            Toast.makeText(this.getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only stores the intent for the next doStartup; nothing is reloaded here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        mIntent = intent;
        setIntent(intent);
    }

    /**
     * User chat for names starting with "official.". doStartup hides the input row for it, and as
     * a UserChatParam it also goes through every user-chat branch.
     */
    public static class OfficialChatParam extends UserChatParam {
        public OfficialChatParam(String _targetUser) {
            super(_targetUser);
        }
    }

    // Methods

    @Override
    protected void doStartup() {
        // Rebuilds the screen for the target named in mIntent. It handles team info, departed
        // users and friend plaza limits, then builds the ChatParam, restores the draft and sets
        // the app mode. It also opens a pending draw, sets the title, cancels notifications, shows
        // the overlay, starts the group loader, sets the menu and enabled state, and runs the
        // first load.
        if (mIntent == null) {
            mIntent = getIntent();
        }

        String _targetParty = null, _targetUser = null, _targetBuniq = null, _extraMode = null, _extraFrom = null;
        ArrayList<String> _targetList = null;
        String _targetUserId = null;
        Uri _file = null;
        String _thumb = null;

        if (mIntent != null) {
            _targetParty = mIntent.getStringExtra(App.EXTRA_PARTY);
            // The group name is read from EXTRA_GROUP into _targetUser and later passed as the
            // factory's group argument.
            _targetUser = mIntent.getStringExtra(App.EXTRA_GROUP);
            _targetList = mIntent.getStringArrayListExtra(App.EXTRA_USER_LIST);
            TeamInfo pushTeamParcel = (TeamInfo) mIntent.getParcelableExtra("NOTIPUSHINFO");
            TeamInfo pushTeam = (TeamInfo) mIntent.getExtras().getSerializable("NOTIPUSHINFO");
            // A TeamInfo under "NOTIPUSHINFO" replaces the stored team first. The admin flag is
            // then fetched and the member list reloaded for it.
            if (pushTeam != null) {
                mApp.clearTeamInfo(getCoreService());
                mApp.setTeamInfo(pushTeam, getCoreService());
                checkIsAdmin(pushTeam.getTeamId());
                new MainContactsGroupFragment().onReloadMember(getCoreService());
            }

            // The header shows the stored team's name. The HeaderManager is created only when
            // mIntent is non-null.
            TeamInfo item = TeamSharePreferences.getInstance(getActivity())
                    .getTeam();

            mHeaderManager = new HeaderManager(getActivity(), null, null, mHeaderOnClickListener);
            if (item != null) {
                mHeaderManager.setTitleText(item.getTeamName(), 0);
            }
            _targetBuniq = mIntent.getStringExtra(App.EXTRA_BUNIQ);
            _extraMode = mIntent.getStringExtra(App.EXTRA_MODE);
            _extraFrom = mIntent.getStringExtra(App.EXTRA_FROM);
            _file = (Uri) mIntent.getParcelableExtra("painter_uri");
            Log.d("!!!!!!ChatCall1", String.valueOf(_targetParty));
            Log.d("!!!!!!ChatCall2", String.valueOf(_targetUser));
            Log.d("!!!!!!ChatCall3", String.valueOf(_targetList));
            Log.d("!!!!!!ChatCall4", String.valueOf(_targetBuniq));
            Log.d("!!!!!!ChatCall5", String.valueOf(_extraMode));
            Log.d("!!!!!!ChatCall6", String.valueOf(_file));

            // A user list whose first entry CoreService does not know disables all input and the
            // header's right button, with a toast.
            if ((_targetList != null)) {
                String target = _targetList.get(0);
                CoreService coreService = getCoreService();
                boolean existUser = coreService.exiContact2(target);
                if (!existUser) { //以離退員工Check 如果找不到可能塔檔了
                    Log.d("!!!!!!ChatCallLeave","taidan");
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_err_no_user_cannot_sendmessage), Toast.LENGTH_LONG).show();
                    mHeaderManager.getBtnRight().setEnabled(false);
                    mySwitchExtraPad.setEnabled(false);
                    myMessage.setHint(R.string.com_no_send);
                    myMessage.setEnabled(false);
                    mySend.setEnabled(false);
                    myMenuKeyboard.setEnabled(false);
                    myMenuEmoji.setEnabled(false);
                    myMenuStamp.setEnabled(false);
                } else {
                    // public_aid selects the loader's account id: -1 and the default -2 load with
                    // this account's id, 0 loads with 0. Targets containing "public." other than
                    // one excluded name get 0.
                    if (!target.contains("public.")) {
                        public_aid = -1;
                        existUser = coreService.exiContact2(target);
                        if (!existUser) { //以離退員工Check 如果找不到可能塔檔了
                            Log.d("!!!!!!ChatCallLeave", "taidan");
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_no_user_cannot_sendmessage), Toast.LENGTH_LONG).show();
                            mHeaderManager.getBtnRight().setEnabled(false);
                            mySwitchExtraPad.setEnabled(false);
                            myMessage.setHint(R.string.com_no_send);
                            myMessage.setEnabled(false);
                            mySend.setEnabled(false);
                            myMenuKeyboard.setEnabled(false);
                            myMenuEmoji.setEnabled(false);
                            myMenuStamp.setEnabled(false);
                        }
                    } else if (!target.contains("public.fivetalk_official")) {
                        public_aid = 0;
                    }
                }
            }
            // A friend plaza user in the intent replaces the target list with that user's name.
            // The features not offered to friend plaza users are hidden, and the user's status is
            // checked without a callback.
            mFriendPlazaUser = (FriendPlazaUser) mIntent.getParcelableExtra(App.EXTRA_FRIENDPLAZA_USER);

            if (isFriendPlazaChat()) {
                _targetList = new ArrayList<String>();
                _targetList.add(UserUtil.parseJid(mFriendPlazaUser.username));
                _targetUserId = String.valueOf(mFriendPlazaUser.id);

                // hide 連絡名片/手機...等功能
                mHeaderManager.getBtnRight().setVisibility(View.GONE);
                myScrapBook.setVisibility(View.INVISIBLE);
                myPhonePanel.setVisibility(View.INVISIBLE);
                myContact.setVisibility(View.INVISIBLE);
                myPhrase.setVisibility(View.INVISIBLE);
                myMap.setVisibility(View.INVISIBLE);

                executeCheckUserStatus(false, true, null);
            }
        }

        Long _AID = mApp.getAID();

        // 設定 ChatParam
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext())
                .getWritableDatabase();

        // The friend plaza id is passed as userId; every other chat passes 0L. A null result means
        // no usable party, group or user, and the screen returns to the main screen.
        mChatParam = ChatParamFacotry.create(db, _AID, _targetParty,
                _targetUser, _targetList, isFriendPlazaChat() ? mFriendPlazaUser.id.longValue() : 0L);
        if (mChatParam == null) {
            doBackToMain();
            return;
        }
        if (mIntent.hasExtra(App.EXTRA_USER_LIST) && mChatParam instanceof UserChatParam) {
            // The cast needs a UserChatParam; a party chat from a user list takes the else branch.
            if (UserUtil.isPublicAccount(((UserChatParam) mChatParam).targetUser)) {
                myInputOverlay.setVisibility(View.GONE);
                rlName.setBackgroundColor(ContextCompat.getColor(this, R.color.background_title_official_account));
                mTvSubTitle.setTextColor(getResources().getColor(R.color.white));
            } else {
                myInputOverlay.setVisibility(View.VISIBLE);
                rlName.setBackgroundColor(ContextCompat.getColor(this, R.color.background_gray));
                mTvSubTitle.setTextColor(getResources().getColor(R.color.color_textView_black));
            }
        } else {
            rlName.setBackgroundColor(ContextCompat.getColor(this, R.color.background_gray));
            myInputOverlay.setVisibility(View.VISIBLE);
            mTvSubTitle.setTextColor(getResources().getColor(R.color.color_textView_black));
        }

        // init some variables
        String targetName = null;

        if (mChatParam instanceof UserChatParam) {
            targetName = ((UserChatParam) mChatParam).targetUser;
        } else if (mChatParam instanceof GroupChatParam) {
            targetName = ((GroupChatParam) mChatParam).targetGroup;
            targetGroup = targetName;
        }

        // Draft key: the party name; else the target name plus the friend plaza id; else the user
        // or group name. Example: target "user.x" with friend plaza id 12 gives "user.x12", so
        // each friend plaza partner has a separate draft.
        if (!TextUtils.isEmpty(_targetParty)) {
            restoreTarget = _targetParty;
        } else if (isFriendPlazaChat()) {
            restoreTarget = targetName + mFriendPlazaUser.id;
        } else {
            restoreTarget = targetName;
        }

        myMessage.setText("");

        String msg = mApp.getChatRestoreMessage(restoreTarget);

        // A draft made only of emoji codes is restored as image spans; any other draft is restored
        // as plain text.
        if (!TextUtils.isEmpty(msg)) {
            ChatInfo.Body body = ChatInfo.BodyFactory.create(msg);

            if (body instanceof ChatInfo.PlainBody
                    && ((ChatInfo.PlainBody) body).canEmo()) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                body.outputMessage(builder, getApplicationContext(), myMessage,
                        false);
                myMessage.setText(builder);
            } else {
                StringBuilder builder = new StringBuilder();
                ChatInfo.BodyFactory.create(msg).outputPlain(builder,
                        getApplicationContext());
                myMessage.setText(builder.toString());
            }

            addMainPadding();
        }

        // Party chats have no targetName, so they get no withdraw receiver.
        if (targetName != null) {
            mGroupWithDrawReceiver = new GroupWithDrawReceiver(this, targetName);
            IntentFilter filter = new IntentFilter();
            filter.addAction(App.ACTION_GROUP_WITHDRAW);
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(mGroupWithDrawReceiver, filter);
        }

        // An explicit EXTRA_BUNIQ switches the app mode: non-empty selects office, empty selects
        // private. Without the extra, office mode uses the stored buniq and private mode uses an
        // empty one.
        if (_targetBuniq != null) {
            if (_targetBuniq.length() > 0) {
                mApp.setAppMode("office");
            } else {
                mApp.setAppMode("private");
            }
        } else {
            if ("office".equals(mApp.getAppMode())) {
                _targetBuniq = mApp.getBuniq();
            } else {
                _targetBuniq = "";
            }
        }

        mTargetBuniq = _targetBuniq;
        mExtraFrom = _extraFrom;

        // In "draw" mode the draw screen is started from a post 100 ms later rather than called
        // directly, and the pending draw target is cleared first.
        if (_extraMode != null) {
            if (mCurrentMode == null) {
                mCurrentMode = _extraMode;
                if ("draw".equals(_extraMode)) {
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

        // A pending draw target that matches this chat's user, group or party opens the draw
        // screen once; it is cleared before the post so it cannot fire again.
        if (!TextUtils.isEmpty(mApp.getShowDrawChatTarget())) {
            if (UserUtil.parseJid(mApp.getShowDrawChatTarget()).equals(targetName)
                    || mApp.getShowDrawChatTarget().equals(_targetParty)) {
                mApp.setShowDrawChatTarget(null);
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doStartDraw(false);
                    }
                }, 100);
            }
        }

        updateTitle(db, _AID);

        myInput.setVisibility(mChatParam instanceof OfficialChatParam ? View.GONE : View.VISIBLE);

        // Records this chat as the active one, then cancels notification 0 or 1002 when the latest
        // matching notification belongs to this chat.
        mApp.setActiveChat(_targetParty, targetName, _targetUserId, _targetBuniq);

        if (mApp.checkActiveChatEqLastNotify()) {
            CtxUtil.getNotificationManager(this.getApplicationContext()).cancel(0);
        }
        if (mApp.checkActiveChatEqLastPhoneNotify()) {
            CtxUtil.getNotificationManager(this.getApplicationContext()).cancel(1002);
        }


        // Group and party chats show the tappable overlay, but only before the overlay's close
        // animation has been created. User chats disable and hide it.
        if (mAnimMoveOutTop == null && (mChatParam instanceof GroupChatParam || mChatParam instanceof PartyChatParam)) {
            myGroupOverlay.setEnabled(true);
            myGroupOverlay.setVisibility(View.VISIBLE);
        } else if (mChatParam instanceof UserChatParam) {
            myGroupOverlay.setEnabled(false);
            myGroupOverlay.setVisibility(View.GONE);
        }

        if (mChatParam instanceof GroupChatParam) {

            myGroupOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    myGroupOverlay.getHeight();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        myGroupOverlay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        myGroupOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
            // The loader receives the group name before "@". restartLoader replaces a loader left
            // from an earlier startup, so the new arguments take effect.
            Bundle b = new Bundle();
            b.putLong("aid", mApp.getAID());
            b.putString("group", targetName.split("@")[0]);

            if (getSupportLoaderManager().getLoader(LOADER_ID_GROUP) != null)
                getSupportLoaderManager().restartLoader(LOADER_ID_GROUP, b, mLoaderCallbacksGroup);
            else
                getSupportLoaderManager().initLoader(LOADER_ID_GROUP, b, mLoaderCallbacksGroup);



        }

        if (!TextUtils.isEmpty(mTargetBuniq)) {
            myGreet.setVisibility(View.INVISIBLE);
        }

        // prepareQuickActionGrid returns early once the menu exists, so the chat kind at the first
        // startup fixes the menu's actions.
        prepareQuickActionGrid();

        doChangeMode();
        myMain.setBackgroundColor(mApp.getResources().getColor(
                ThemeUtil.getResourceId(mApp.getThemeId(),
                        "BACKGROUND_COLOR")));

        // 設定聊天室 聊天室背景自訂顯示
        if (mApp.getThemeId() == 7) {
            myMain.setBackgroundResource(R.drawable.chat_background_navy_blue);
        } else if (mApp.getThemeId() == 9) {
            myMain.setBackgroundResource(R.drawable.chat_background_red);
        }
        doRefreshChatBackground();

        // While the keyguard restricts input, the first load waits for onWindowFocusChanged.
        if (!inKeyguardRestrictedInputMode()) {
            doRefresh(false, false, false);
        } else {
            mRefreshAtFocusChanged = true;
        }

        // Chats other than user chats get an empty phone panel that ignores clicks.
        canUsePhone = mChatParam instanceof UserChatParam;

        if (!canUsePhone) {
            myPhonePanel.removeAllViews();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView disableView = new TextView(getApplicationContext());
            myPhonePanel.addView(disableView, lp);
            myPhonePanel.setClickable(false);
        }
        // The painter_uri file is decoded once to build a thumbnail with ImageUtil.getThumb(b,
        // 200) and is then uploaded; friend plaza chats upload only after the status check passes.
        if (firstStartUp) {
            firstStartUp = false;
            if (_file != null) {
                Bitmap b = BitmapFactory.decodeFile(_file.getPath());
                _thumb = ImageUtil.getThumb(b, 200);
                b.recycle();

                if (isFriendPlazaChat()) {
                    final Uri file = _file;
                    final String thumb = _thumb;
                    executeCheckUserStatus(true,
                            false,
                            new Runnable() {
                                @Override
                                public void run() {
                                    doCallTransferPut(file, thumb, null);
                                }
                            });
                } else {
                    doCallTransferPut(_file, _thumb, null);
                }
            }
        }

        mIntent = null;
    }

    /**
     * Releases what doCreate built. Adapters are cleared and dropped, the list is detached, the
     * doCreate receivers are unregistered, subscriptions are disposed and the stamp and image
     * caches are emptied. Code that may run afterwards checks myListView or mAdapterChat for null.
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

    /**
     * Order of checks: a phone confirm view swallows Back, a non-default list mode returns to
     * normal view, and an open pad is closed through its menu toggle. Friend plaza chats use the
     * default Back and others save the draft. After those two branches execution continues: the
     * keyboard is hidden and MainActivity is brought forward on its messages tab before finish.
     */
    @Override
    public void onBackPressed() {
        if (PhoneService.isViewOnDisplay &&
                PhoneService.sViewMode == ViewNormalPhone.ViewMode.CONFIRM) {
            return;
        } else if(ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
            changeDisplayNormalMessage();
            return;
        }

        if (mSelectedMenu != null) {
            mSelectedMenu.performClick();
            return;
        } else if (isFriendPlazaChat()) {
            super.onBackPressed();
        } else {
            doBackToMain();
        }

        if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
            changeDisplayNormalMessage();
            return;
        }

        doHideSoftKeyboard(myMessage);
        Intent intentTalk = new Intent(getApplicationContext(), MainActivity.class);
        intentTalk.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentTalk.putExtra(App.EXTRA_TAB, "messages");
        startActivity(intentTalk);

        finish();
    }

    /**
     * Only the thumbnail view gets the transfer context menu.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int id = v.getId();
        if (id == R.id.myThumb) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_transfer, menu);
        }
    }

    /**
     * Cancel and save are consumed and return true without any further action; other items go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        if (id == R.id.actCancel) {
            return true;
        } else if (id == R.id.actSave) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Handles results of every screen this activity starts. Codes 1 to 3 are a video capture and
     * video picks (2 below KITKAT, 3 from KITKAT on); they go to the video editor as request 4,
     * and case 4 uploads the edited file. The other cases upload media, send greetings or
     * contacts, open parties, or crop pictures for the background or for sending.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // Tells onStart to undo the running-activity increment made before capture or the
                // picker was launched.
                isForceIncrementRunning = true;
                if (resultCode == RESULT_OK) {
                    Uri fileUri = data.getData();
                    if (requestCode == 3) {
                        int takeFlags = data.getFlags();
                        // Only the read and write grant bits are kept, the only flags
                        // takePersistableUriPermission accepts.
                        takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(fileUri, takeFlags);
                    }
                    Intent intent = mVideoManager.createIntentForVideoEdit(fileUri, requestCode);
                    startActivityForResult(intent, 4);
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    String editedVideoPath = data.getStringExtra("extra_key_edited_video_path_extra");
                    final String thumb2 = mVideoManager.getVideoThumbnailData(editedVideoPath);
                    if (!TextUtils.isEmpty(thumb2)) {
                        if (isFriendPlazaChat()) {
                            final String editedVideoPath2 = editedVideoPath;
                            Runnable successAction = new Runnable() {

                                @Override
                                public void run() {
                                    doCallVideoPut(editedVideoPath2, thumb2, null);
                                }
                            };
                            executeCheckUserStatus(true, false, successAction);
                        } else {
                            doCallVideoPut(editedVideoPath, thumb2, null);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.com_notAvailableInThisDevice),
                                Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RESULT_CANCELED && data != null) {
                    // When the editor returns cancelled with request code extra 1, meaning it was
                    // fed by a capture, a new capture starts.
                    int requestCodeOfMask = data.getIntExtra("extra_key_request_code", 0);
                    if(requestCodeOfMask == 1) {
                        Intent intent = mVideoManager.createIntentForVideoCapture();
                        startActivityForResult(intent, 1);
                    }
                }
                break;
            case REQUEST_IMAGE_CAPTURE:
            case REQUEST_GET_CONTENT:
                // The flag is set only for camera results; the gallery pick is not preceded by an
                // increment in this class.
                if (requestCode != REQUEST_GET_CONTENT) {
                    isForceIncrementRunning = true;
                }
                if (resultCode == RESULT_OK) {
                    // A single picture goes through the crop preview and is sent by sendImage.
                    // Several pictures upload at once without a preview and without the friend
                    // plaza check.
                    mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(Uri file) {
                            final String thumb = getImageThumbnail(file);
                            if (!TextUtils.isEmpty(thumb)) {
                                preImageView(file);
                            }
                        }

                        @Override
                        public void onFinishedMultiple(List<Uri> listFile) {
                            doCallTransferPutMultiple(listFile, null);
                        }
                    });
                }
                break;
            case REQUEST_CODE_PAINTING:
                // result of the painter
                if (resultCode == RESULT_OK && data != null) {
                    // The painter returns its file under "output". It is decoded once to confirm
                    // it is an image and to build the thumbnail, and a failed upload reopens the
                    // painter through mCallbackOnFail_painter.
                    String path = null;
                    final Uri uri = data.getParcelableExtra("output");
                    if (uri != null) {
                        path = uri.getPath();
                    }
                    if (path != null && new File(path).exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                        String mimeType = options.outMimeType;
                        if (bitmap != null && !TextUtils.isEmpty(mimeType)) {
                            final String thumb = ImageUtil.getThumb(bitmap, 200);
                            if (isFriendPlazaChat()) {
                                Runnable successAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        doCallTransferPut(uri, thumb, mCallbackOnFail_painter);
                                    }
                                };
                                executeCheckUserStatus(true, false, successAction);
                            } else {
                                doCallTransferPut(uri, thumb, mCallbackOnFail_painter);
                            }
                            bitmap.recycle();
                        }
                    }
                }
                break;
            case REQUEST_CODE_GREETING:
                // The greeting screen returns its layers and text offsets as extras, which become
                // a greeting message; missing offsets default to 0.
                if (resultCode == RESULT_OK) {
                    final Bundle extras = data.getExtras();
                    if (extras != null) {
                        if (isFriendPlazaChat()) {
                            Runnable successAction = new Runnable() {
                                @Override
                                public void run() {
                                    doSendGreeting(extras.getString("GREETING_BG"),
                                            extras.getString("GREETING_CHARA"),
                                            extras.getString("GREETING_OTHERS"),
                                            extras.getString("GREETING_CALIGRA"),
                                            extras.getFloat("GREETING_CALIGRA_X", 0.0F),
                                            extras.getFloat("GREETING_CALIGRA_Y", 0.0F));
                                }
                            };
                            executeCheckUserStatus(true, false, successAction);
                        } else {
                            doSendGreeting(extras.getString("GREETING_BG"),
                                    extras.getString("GREETING_CHARA"),
                                    extras.getString("GREETING_OTHERS"),
                                    extras.getString("GREETING_CALIGRA"),
                                    extras.getFloat("GREETING_CALIGRA_X", 0.0F),
                                    extras.getFloat("GREETING_CALIGRA_Y", 0.0F));
                        }
                    }
                }
                break;
            case REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Users picked for an existing new party are added through the party entry
                        // request.
                        final ArrayList<String> users = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                        if (users != null && users.size() > 0) {
                            doPartyEntry(users);
                        }
                    }
                }
                break;
            case REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        final ArrayList<String> friends = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                        if (friends != null && friends.size() > 0) {

                            // The selected friends plus the current user-chat partner, added when
                            // missing, become the new party's members.
                            final List<String> users = new ArrayList<String>(friends);
                            final ChatParam chatParam = mChatParam;
                            if (chatParam instanceof UserChatParam) {
                                final UserChatParam userChatParam = (UserChatParam) chatParam;
                                if (!users.contains(userChatParam.targetUser)) {
                                    // add the target user.
                                    users.add(userChatParam.targetUser);
                                }
                            }
                            doPartyOpen(users);
                        }
                    }

                }
                break;
            case REQUEST_CODE_CONTACT:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        final ArrayList<String> users = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                        if (users != null && users.size() > 0) {
                            // Each selected contact is sent as a separate contact message, after
                            // UserUtil.parseUsername.
                            for (String user : users) {
                                String email = UserUtil.parseUsername(user);
                                doSendContact(email);
                            }
                        }
                    }
                }
                break;
            // Background crop result: handleCrop stores the image, then doRefreshChatBackground
            // runs.
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, data);
                doRefreshChatBackground();
                break;
            // A camera background first leaves fullscreen and requests a layout on the next loop,
            // then falls through to the album case to crop the picture.
            case REQUEST_GET_CAMERA_CHAT_BACKGROUND:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(android.R.id.content).requestLayout();
                    }
                });
                // falls through
            case REQUEST_GET_IMAGE_CHAT_BACKGROUND:
                if (resultCode == RESULT_OK) {
                    mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(Uri file) {
                            beginCrop(file);
                        }

                        @Override
                        public void onFinishedMultiple(List<Uri> listFile) {
                        }
                    });
                }
                break;
            case REQUEST_MAP: {
                if (resultCode == RESULT_OK) {
                    // The map screen returns an image file under "MAP". It is decoded only to
                    // build the thumbnail, and the file itself is uploaded.
                    final Uri uri = data.getParcelableExtra("MAP");
                    final Bitmap bitmap = BitmapFactory
                            .decodeFile(uri.getPath());
                    final String thumbnail = ImageUtil.getThumb(bitmap, 200);

                    if (isFriendPlazaChat()) {
                        Runnable successAction = new Runnable() {
                            @Override
                            public void run() {
                                doCallTransferPut(uri, thumbnail, null);
                            }
                        };
                        executeCheckUserStatus(true, false, successAction);
                    } else {
                        doCallTransferPut(uri, thumbnail, null);
                    }

                    bitmap.recycle();

                }
                break;
            }
            // Result of the preview crop started by preImageView.
            case 1001: {
                sendImage(resultCode, data);
                doRefreshChatBackground();
                break;
            }
            case REQUEST_ULSEE: {
                if (resultCode == RESULT_OK && data != null) {
                    MaskManager manager = new MaskManager(mApp);

                    Uri mediaUri = data.getData();
                    final String mediaType = data.getStringExtra(Intents.INTENT_KEY_MASK_TYPE);

                    // From KITKAT on, content URIs get a persistable read/write grant before use.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        if (ContentResolver.SCHEME_CONTENT.equals(mediaUri.getScheme())) {
                            int takeFlags = data.getFlags();
                            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(mediaUri, takeFlags);
                        }
                    }

                    // TYPE_IMAGE uploads the returned URI. TYPE_VIDEO ignores the URI and uploads
                    // the movie file cached by MaskManager.
                    if (mediaType.equals("TYPE_IMAGE")) {
                        final String thumb = getImageThumbnail(mediaUri);
                        if (!TextUtils.isEmpty(thumb)) {
                            final Uri uri = mediaUri;
                            if (isFriendPlazaChat()) {
                                Runnable successAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        doCallTransferPut(uri, thumb, null);
                                    }
                                };
                                executeCheckUserStatus(true, false, successAction);
                            } else {
                                doCallTransferPut(uri, thumb, null);
                            }
                        }
                    } else if (mediaType.equals("TYPE_VIDEO")) {
                        final String editedVideoPath = MaskManager.getCacheMovieFilePath(mApp);
                        final String thumb = mVideoManager.getVideoThumbnailData(editedVideoPath);
                        if (!TextUtils.isEmpty(thumb)) {
                            if (isFriendPlazaChat()) {
                                Runnable successAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        doCallVideoPut(editedVideoPath, thumb, null);
                                    }
                                };
                                executeCheckUserStatus(true, false, successAction);
                            } else {
                                doCallVideoPut(editedVideoPath, thumb, null);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.com_notAvailableInThisDevice),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Gives myBaseLayout its current height as the base height and samples the input row's height.
     * When focus returns with a refresh pending, it reloads 500 ms later; the posted task
     * re-checks the keyguard and the flag, so two posts reload only once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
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
                }, 500);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getImageThumbnail(Uri file) {

        String thumb = null;
        String mediaType = "";
        if (file.getScheme().equals("content")) {
            ContentResolver cr = getApplicationContext().getContentResolver();
            mediaType = cr.getType(file);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
            mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        if (!TextUtils.isEmpty(mediaType)) {
            if ("image/png".equals(mediaType) || "image/jpeg".equals(mediaType) || "image/*".equals(mediaType)) {
                int thumbSize = 100;
                InputStream in = CtxUtil.openImageStream(getApplicationContext(), file, thumbSize, thumbSize, null);
                if (in != null) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            int rotation = Util.getExifRotation(in);
                            if (rotation != 0) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(rotation);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                        bitmap.getHeight(), matrix, true);
                            }
                            thumb = ImageUtil.getThumb(bitmap, 200);
                            bitmap.recycle();
                        }
                    } finally {
                        CtxUtil.closeQuietly(in);
                    }
                }
            }
        }
        return thumb;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {
        // ダブルクリック防止
        view.setEnabled(false);
        // The clicked view is enabled again 250 ms later, so a second tap within that time is
        // ignored.
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                // もう一度有効に戻す
                view.setEnabled(true);
            }
        }, 250);

        // Each menu button toggles: tapping the selected one closes its pad and the keyboard, and
        // tapping another one selects it and opens its pad.
        switch (view.getId()) {
        case R.id.mySend:
            // A send is attempted for an old party, which converts instead, for an open stamp
            // preview, or for text that is not blank.
            if (mChatParam instanceof OldPartyChatParam || mStampPreview.isOpen() //スタンプ選択ポップアップが表示されている場合
                    || myMessage.getText() != null && myMessage.getText().toString().trim().length() > 0
            ) {
                if (!isSending) {
                    //状態（プレミアムかどうか）チェックをして、プレミアムが無効 or 送信先が退会してる場合はステータスアイコンを消す
                    if(isFriendPlazaChat()) {
                        executeCheckUserStatus(true, true, new Runnable() {
                            @Override
                            public void run() {
                                doSend();
                            }
                        });
                    }else {
                        doSend();
                    }
                }
            }
            break;
        case R.id.myMenuDrawMail:
            doStartPainter(false);
            setUnSelectedMenu();
            break;
        case R.id.myMenuStamp:
            if (mSelectedMenu == myMenuStamp) {
                setUnSelectedMenu();
                doCloseIconPad(false);
                doHideSoftKeyboard(myMessage);
            } else {
                setSelectedMenu(myMenuStamp);
                myIconPadEmoji.setVisibility(View.GONE);
                myIconPadStamp.setVisibility(View.VISIBLE);
                doOpenIconPad();
                //前回選択時のタブを選択した状態にする
                int selectedIndex = getStampTabIndex(mApp.getChatStampLastSelectCategory());
                // Reopens the last used stamp category. scrollToSelectedTab waits for a layout
                // pass before it scrolls.
                scrollToSelectedTab(selectedIndex, myStampTabScroll, mSelectedStampTab );
            }
            break;
        case R.id.myMenuEmoji:
            if (mSelectedMenu == myMenuEmoji) {
                setUnSelectedMenu();
                doCloseIconPad(false);
                doHideSoftKeyboard(myMessage);
            } else {
                setSelectedMenu(myMenuEmoji);
                myIconPadEmoji.setVisibility(View.VISIBLE);
                myIconPadStamp.setVisibility(View.GONE);
                //前回選択時のタブを選択した状態にする
                int selectedIndex = getEmojiTabIndex(mApp.getChatEmojiLastSelectCategory());
                scrollToSelectedTab(selectedIndex, myEmojiTabScroll, mSelectedEmojiTab );
                doOpenIconPad();
            }
            break;
        // With nothing selected, the field takes focus and the keyboard shows. With another pad
        // open, that pad closes and the keyboard shows when the close animation ends.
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
        // Calls are not offered here: the button only closes the pad or keyboard and shows the
        // unsupported-device toast.
        case R.id.myMenuPhone:
            if (mSelectedMenu == mySwitchExtraPad) {
                doHideSoftKeyboard(myMessage);
            } else {
                doCloseExtraPad(false);
            }
            //コール機能は非対応端末として扱う
            Toast.makeText(getApplicationContext(), R.string.msg_err_unsupportedTerminal, Toast.LENGTH_SHORT).show();
            setUnSelectedMenu();
            break;
        case R.id.myGreet:
            // Greetings need their data downloaded first. Otherwise the download dialog opens, and
            // the greeting screen starts when the download completes.
            if( !mApp.isGreetingInitialized() ) {
                showInAvailableGreetingDialog(null);
            } else {
                doStartGreeting(false);
            }
            break;
        case R.id.myPhonePanel:
            // The phone panel acts only in user chats. On M and later without overlay permission,
            // it opens the overlay permission settings instead of starting the call service.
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
                //オーバレイ権限の確認
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (Settings.canDrawOverlays(this) == false)) {
                    //オーバレイ権限を設定する確認ダイアログを開く
                    intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1234);
                } else {
                    startService(intent);
                }
                setUnSelectedMenu();
            }
            break;
        case R.id.mySnapDeco:
            // Even when the camera permission is granted, this only closes the pad and shows the
            // unsupported-device toast.
            mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.CAMERA)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(final Permission permission) throws Exception {
                            if (mRxPermission.isGranted(Manifest.permission.CAMERA)) {
                                //スタンプカメラ機能は起動させず、非対応端末として扱う
                                if (mSelectedMenu == mySwitchExtraPad) {
                                    doHideSoftKeyboard(myMessage);
                                } else {
                                    doCloseExtraPad(false);
                                }

                                Toast.makeText(getApplicationContext(),
                                        R.string.msg_err_unsupportedTerminal, Toast.LENGTH_SHORT)
                                        .show();
                                setUnSelectedMenu();
                            }
                        }
                    }));
            break;
        case R.id.myGallery:
            mPhotoManager.doReqGetContentByChat(REQUEST_GET_CONTENT, new DrawParams(false));
            break;
        case R.id.myCamera:
            mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.CAMERA)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(final Permission permission) throws Exception {
                            if (mRxPermission.isGranted(Manifest.permission.CAMERA)) {
                                onCameraClick();
                            }
                        }
                    }));
            break;
        case R.id.myIllust:
            doStartPainter(false);
            break;
        case R.id.myDraw:
            doStartDraw(false);
            break;
        case R.id.myMap:
            // The map screen gets the draw parameter bundle plus the group, and returns its image
            // under REQUEST_MAP.
            mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(final Permission permission) throws Exception {
                            if (mRxPermission.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                Intent intent = new Intent(ChatActivity.this, MapActivity.class);
                                intent.putExtras(getDrawPainterParams());
                                intent.putExtra(App.EXTRA_GROUP, targetGroup);
                                startActivityForResult(intent, REQUEST_MAP);
                            }
                        }
                    }));
            break;
        case R.id.myContact:
            mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.READ_CONTACTS)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(final Permission permission) throws Exception {
                            if (mRxPermission.isGranted(Manifest.permission.READ_CONTACTS)) {
                                doStartContact();
                            }
                        }
                    }));
            break;
        case R.id.myScrapBook:
            doStartScrapBook();
            break;
        case R.id.myPhrase:
            doShowPhrase();
            break;
        case R.id.tvSubTitle: //footerGroupが存在する場合
            switchGroupOverlay();
            break;
        // Clicking the visible overlay slides it out and then opens the group feed, or for parties
        // the recipient list built from getIntent()'s party, group and user-list extras.
        case R.id.myGroupOverlay: //overlayが表示されている場合のみ
            if (myGroupOverlay.getVisibility() == View.VISIBLE) {
                if (mChatParam instanceof GroupChatParam) {
                    closeGroupOverlay(new AnimationAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            myGroupOverlay.setVisibility(View.GONE);
                            GroupChatParam param = (GroupChatParam) mChatParam;
                            //グループフィードへ遷移
                            Intent intent = new Intent(getApplicationContext(),
                                    GroupActivity.class);
                            intent.putExtra(App.EXTRA_GROUP, param.targetGroup);
                            startActivity(intent);
                        }
                    });
                } else if (mChatParam instanceof PartyChatParam) {
                    closeGroupOverlay(new AnimationAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            myGroupOverlay.setVisibility(View.GONE);
                            //宛先一覧に遷移
                            Intent intent = new Intent(getApplicationContext(),
                                    PartyListActivity.class);
                            intent.putExtra(App.EXTRA_PARTY,
                                    ChatActivity.this.getIntent().getStringExtra(App.EXTRA_PARTY));
                            intent.putExtra(App.EXTRA_GROUP,
                                    ChatActivity.this.getIntent().getStringExtra(App.EXTRA_GROUP));
                            intent.putStringArrayListExtra(App.EXTRA_USER_LIST,
                                    ChatActivity.this.getIntent()
                                            .getStringArrayListExtra(App.EXTRA_USER_LIST));
                            startActivity(intent);
                        }
                    });
                }
            }
            break;
        case R.id.myTransferButton:
            //転送クリック
            doTransferMessage(0);
            break;
        // Premium accounts choose between deleting locally and deleting on both sides; everyone
        // else deletes locally only. A failed premium check counts as not premium.
        case R.id.myDeleteButton:
            //削除クリック
            new PremiumHelper(this, myProgressBar).executePremiumCheck(true,new PremiumHelper.PremiumStateCallBack() {
                @Override
                public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS flg, PremiumStatusInfo premiumStatusInfo) {
                    if(flg == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS && premiumStatusInfo.is_premium == 1) {
                        //プレミアムが有効な場合はオンライン削除を表示
                        confirmDeleteSyncMessage();
                    } else {
                        //プレミアムが無効な場合はローカル削除
                        confirmDeleteLocalMessage();
                    }
                }
            });
            break;
        case R.id.myVideo:
            mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            if (mRxPermission.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Video pick: request code 2 below KITKAT and 3 from KITKAT on,
                                // where case 3 keeps the URI grant. The running-activity count is
                                // incremented only when the intent exists.
                                final int requestCode;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    requestCode = 2;
                                } else {
                                    requestCode = 3;
                                }
                                Intent intent = mVideoManager.createIntentForVideoPick(Build.VERSION.SDK_INT);
                                if (intent != null) {
                                    mApp.incrementRunningActivity();
                                    ChatActivity.this.startActivityForResult(intent, requestCode);
                                }
                            }
                        }
                    }));
            break;
        case R.id.myEmojiHistory:
            doClickEmojiHistory();
            break;
        case R.id.myEmojiBack:
            // ソフトキーボードからの削除キー入力として送る
            KeyEvent event = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            myMessage.dispatchKeyEvent(event);
            break;
        }
    }

    /**
     * Moves the selected state from the previous menu button to this one; no pad is opened or
     * closed here.
     */
    private void setSelectedMenu(LinearLayout menu) {
        if (mSelectedMenu != null) {
            mSelectedMenu.setSelected(false);
        }
        mSelectedMenu = menu;
        mSelectedMenu.setSelected(true);
    }

    /**
     * Clears the selected state only; open pads stay open.
     */
    private void setUnSelectedMenu() {
        if (mSelectedMenu != null) {
            mSelectedMenu.setSelected(false);
        }
        mSelectedMenu = null;
    }

    /**
     * True when no phone service is running, or when a call runs with this user-chat partner. The
     * && is evaluated before the ||, so the cast happens only when canUsePhone is true.
     */
    private boolean canUseIllustOrDrawChat() {
        return !PhoneService.isRunning || canUsePhone && PhoneService.isInConversation(((UserChatParam)mChatParam).targetUser);
    }

    /**
     * Item 0 takes a photo with result REQUEST_IMAGE_CAPTURE. Item 1 records a video with result 1
     * when an app can handle it. Item 2 dismisses. Each launch increments the running-activity
     * count that onStart later decrements.
     */
    private void onCameraClick() {
        String[] items = getResources().getStringArray(R.array.capture_source_type_dialog_items);

        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case 0: {
                    mPhotoManager.doReqImageCapture(REQUEST_IMAGE_CAPTURE);
                    mApp.incrementRunningActivity();
                    break;
                }
                case 1: {
                    mPhotoManager.doReqVideoCapture(10);
                    Intent intent = mVideoManager.createIntentForVideoCapture();
                    if (intent != null) {
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, 1);
                            mApp.incrementRunningActivity();
                        }
                    }
                    break;
                }
                case 2: {
                    dialog.dismiss();
                    break;
                }
                }
            }
        }).create().show();
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Map<String, Object>> onCreateLoader(final int id, final Bundle args) {
        // Every message-list load uses a new ChatLoader with the arguments built in doRefresh.
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        return new ChatLoader(this, args);
    }

	/**
	 * Drains the send queue on the first successful connect after registration and then
	 * unregisters itself; onLoadFinished reuses the same instance next time.
	 */
	private class MqttConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(action)) {
                getCoreService().procReadSendQueueAsync();
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMqttConnectedReceiver);
            }
        }

	}

	/**
	 * Rebuilds the list from a ChatLoader result. It picks the list for this chat kind from the
	 * map, refreshes the title, and refills the adapter without intermediate notifications. It
	 * then keeps the scroll position after older rows are added and handles new incoming messages.
	 * Finally it flushes the send queue now or after the next MQTT connect.
	 */
	@Override
	public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> data) {

		Log.d("loader", this.getClass().getSimpleName() + "#"
				+ new Throwable().getStackTrace()[0].getMethodName());

		if (myListView == null) {
			return;
		}

		List<ChatInfo> aryList = null;
		if (isFriendPlazaChat()) {
			aryList = (List<ChatInfo>) data.get("friendplaza_message_list");
		} else {
			aryList = (List<ChatInfo>) data.get("info_list");
		}
		boolean nextBlock = (Boolean) data.get("next_block");
		boolean receiveMessage = (Boolean) data.get("reveive_message");
		boolean sendMessage = (Boolean) data.get("send_message");

		// Measured before the adapter changes: true when the last row was visible.
		int lastIndex = myListView.getCount() - 1;
		int currentIndex = myListView.getLastVisiblePosition();
		boolean atLastItem = (lastIndex == currentIndex);

		Long aid = mApp.getAID();
		SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
		updateTitle(db, aid);
		int totalCount = mAdapterChat.getCount();
		int validCount = aryList.size();
		// An older-block load that returns as many rows as are already shown changes nothing and
		// returns early.
		if (nextBlock && totalCount == validCount) {
			// メッセージ表示数量と全メッセージ数が同じであれば
			// 特別な動作をせずに抜ける
			return;
		}

		// いったんクリア
		mAdapterChat.setNotifyOnChange(false);
		mAdapterChat.clear();

		if (nextBlock) {
			aryList.addAll(mChatList);
		}

		// scrapのinfo key一覧をクリアする
		scrapInfoKey.clear();

		for (ChatInfo info : aryList) {
			mAdapterChat.add(info);
		}
		mAdapterChat.notifyDataSetChanged();

		int selectIndex = myListView.getFirstVisiblePosition();
		// 受信時以外は追加分だけ表示位置を調整する
		if ((!(totalCount == validCount) || !nextBlock) && !receiveMessage) {
			// Example: 40 rows shown, first visible 3, and the older block brings the total to 60.
			// selectIndex = 3 + (60 - 40) + 1 = 24, so the same message stays at the top. At the
			// very top (0) no 1 is added.
			int adjust = 0;
			if (selectIndex != 0) {
				// 最上ページでなければプラス1する
				adjust = 1;
			}
			selectIndex += validCount - totalCount + adjust;
			if (!atLastItem && receiveMessage) {
				selectIndex -= 1;
			}

			myListView.setSelection(selectIndex);
		}

		// A send always scrolls to the end. An unread message from the other side shows the
		// message bar when the user was scrolled up, and scrolls to the end when the last row was
		// visible.
		if (sendMessage) {
			doScrollToLast();
		} else if (receiveMessage && (aryList.size() > 0)) {
			ChatInfo lastInfo = aryList.get(aryList.size() - 1);// 受信情報の最後の行；受信メッセージを取得するため
			// 受信時
			if (lastInfo.getType() == ChatInfo.TYPE_ID_ANOTHER) {
				TalkChatInfo.AnotherChatInfo anotherInfo = (TalkChatInfo.AnotherChatInfo) lastInfo;

				// 最新メッセージ表示
				StringBuilder time = new StringBuilder();
				// 左からの吹き出し
				ChatInfo.Body b = anotherInfo.getBody();

				if (!atLastItem && anotherInfo.getRead() == 0) {
					// Emoji-only messages are rendered as spans into the bar's TextView, prefixed
					// with the sender name, and the bar is then shown with null text.
					if (b instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) b).canEmo()) {
						String name = anotherInfo.getName();
						String body = b.toRawBody();
						String emoMsg = String.format("%s: %s", name, body);
						b = new ChatInfo.PlainBody(emoMsg);

						SpannableStringBuilder buf = new SpannableStringBuilder();
						TextView tv = mMessageBar.getTextView();
						b.outputMessage(buf, getApplicationContext(), tv, true);
						tv.setText(buf);

						mMessageBar.show(null, getString(R.string.com_show));
					} else {
						anotherInfo.getBody().outputPlain(time, getApplicationContext());
						String name = anotherInfo.getName();// 相手情報の名前を名前に設定
						mMessageBar.show(String.format("%s: %s", name, time.toString()), getString(R.string.com_show));
					}
				} else if (anotherInfo.getRead() == 0) {
					// 最下部表示中の未読は最下部へスクロールする
					doScrollToLast();
				}
			}
		}

		CoreService coreService = getCoreService();
		// Queued outgoing rows are sent now when CoreService can communicate; otherwise the MQTT
		// receiver sends them after the next connect.
		if (CoreService.isCommunicable(coreService)) {
			coreService.procReadSendQueueAsync();
		} else {
			if (mMqttConnectedReceiver == null) {
				mMqttConnectedReceiver = new MqttConnectedReceiver();
			}
			// MQTT再接続成功で読みとった未送信データキューを送信する
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMqttConnectedReceiver,
					new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_SUCCESS));

		}

	}

	@Override
	public void onLoaderReset(Loader<Map<String, Object>> arg0) {
		Log.d("loader", this.getClass().getSimpleName() + "#"
				+ new Throwable().getStackTrace()[0].getMethodName());
	}

	/**
	 * 入力中メッセージを保持して終了する.
	 */
	private void doBackToMain() {
		// Saves the draft under restoreTarget before finishing, so the next doStartup can restore
		// it.
		mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
		finish();
	}

	/**
	 * パラメータによってモードを変更させる.
	 */
	private void doChangeMode() {
		// パラメータからモード取得、解釈
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		// Sets the header's Back button, then decides which input controls this chat allows.
		ImageButton btnRight = (ImageButton) mHeaderManager.getBtnRight();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);
		// Header Back first leaves a selection mode; otherwise it hides the keyboard and brings
		// MainActivity forward on its messages tab.
		btnLeft.setOnClickListener(new View.OnClickListener() {//クリック関数：リスト画面に戻る
			@Override
			public void onClick(View view) {
				if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
					changeDisplayNormalMessage();
					return;
				}

				doHideSoftKeyboard(myMessage);
				// メイン画面戻り
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.putExtra(App.EXTRA_TAB, "messages");
				startActivity(i);
				finish();
			}
		});
		// ユーザ関連
		Long aid = mApp.getAID();
		SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
		// All restriction flags are reset before they are recomputed, so a call after blocking a
		// user starts from scratch. This method only disables controls; it does not enable them
		// again.
		mBlocked = false;
		isTconnectUser = false;
		isPublicAccount = false;
		isDeletedFriend = false;
		isBlockedFriend = false;
		// Old parties cannot take new messages: the pad switch, the field and the phone button are
		// disabled, while the send button stays enabled and converts the party (see doSend).
		if (mChatParam instanceof OldPartyChatParam) {

			//旧パーティーは選択不可
			mySwitchExtraPad.setEnabled(false);

			//旧パーティーはテキストエリアに「送信できないことを明記して、、」
			myMessage.setHint(R.string.iso_chat_hint_oldTypeParty);

			myMessage.setEnabled(false);

			//旧パーティーは電話ボタンも非活性とする
			myMenuPhone.setEnabled(false);

		} else if (mChatParam instanceof UserChatParam) {

			String target = ((UserChatParam) mChatParam).targetUser;

			// ブロックか否か判定
			String username = UserUtil.parseUsername(target);
			BlockManager blockManager = BlockManager.getInstance(getApplicationContext());
			mBlocked = blockManager.isBlocked(username);
			isTconnectUser = UserUtil.isTconnectUser(target);
			isPublicAccount = UserUtil.isPublicAccount(target);
			isDeletedFriend = isFriendPlazaChat() && mFriendPlazaUser.is_deleted;
			isBlockedFriend = isFriendPlazaChat() && mFriendPlazaUser.is_block == 1;

			// Any of the five conditions makes the chat read-only and hides the input overlay. The
			// hint says whether it is a block or an account that cannot be replied to.
			if (mBlocked || isTconnectUser || isPublicAccount || isDeletedFriend || isBlockedFriend) {

				//送信、スイッチ、エクストラ入力系をすべて封じ込める
				mySwitchExtraPad.setEnabled(false);

				//ブロック中と公式アカウントとフレンドを処理する
				if (mBlocked || isBlockedFriend) {
					//対象がブロック中はテキストエリアに「ブロック中では、、、」
					myMessage.setHint(R.string.com_inBlocking);
				} else if (isTconnectUser || isPublicAccount || isDeletedFriend) {
					//公式アカウントからのテキストエリアは「送信しないことを明記して、、」
					myMessage.setHint(R.string.com_no_return);
				}
				myMessage.setEnabled(false);

				mySend.setEnabled(false);

				myMenuKeyboard.setEnabled(false);
				myMenuEmoji.setEnabled(false);
				myMenuStamp.setEnabled(false);
				myMenuDrawMail.setEnabled(false);
				myMenuPhone.setEnabled(false);

				myInputOverlay.setVisibility(View.GONE);

			} else {
				myInputOverlay.setVisibility(View.VISIBLE);
			}
		} else if (mChatParam instanceof NewPartyChatParam) {
			// 個別にもっていたBlockと比較
			String partyId = ((NewPartyChatParam) mChatParam).targetParty;
			// Every member's name part, from StringUtils.parseName, is checked against the block
			// list; one blocked member disables sending for the whole party.
			List<DbExchangeParty> joinmember = DbExchangeParty.findByParty(db, aid, partyId);

			List<String> targetUserList = new ArrayList<String>();
			for (DbExchangeParty member : joinmember) {
				targetUserList.add(StringUtils.parseName(member.user));
			}
			BlockManager blockManager = BlockManager.getInstance(getApplicationContext());
			mBlocked = blockManager.containBlocked(targetUserList);

			if (mBlocked) {

				//送信、スイッチ、エクストラ入力系をすべて封じ込める
				mySwitchExtraPad.setEnabled(false);

				//ブロック中のメンバーがいれば、テキストエリアに「ブロック中のメンバーを含むグループです、、、」
				myMessage.setHint(R.string.com_inBlockingMany);
				myMessage.setEnabled(false);

				mySend.setEnabled(false);

				myMenuEmoji.setEnabled(false);
				myMenuStamp.setEnabled(false);
				myMenuDrawMail.setEnabled(false);
				myMenuPhone.setEnabled(false);

			}
		}
	}

	/**
	 * グループメンバ数による送信可否の切替
	 */
	private void doChangeGroupMode() {
		// Enables or disables sending by the group size from GroupManager: one member or fewer
		// disables it. When GroupManager.load fails, nothing changes.
		if (mChatParam instanceof GroupChatParam) {
			String targetgroup = ((GroupChatParam) mChatParam).targetGroup;
			GroupManager groupManager = GroupManager.getInstance(getApplicationContext());
			GroupManager.GroupData groupData = groupManager.obtain(UserUtil.parseUsername(targetgroup));
			if (groupManager.load(groupData)) {
				int myGroupCnt = groupData.getMemberSet().size();
				// The toast shows only while the hint is empty, so it appears when the restriction
				// first applies and not on repeated calls.
				if (myGroupCnt <= 1) {
					// グループメンバが対象者のみの場合送信不可
					if (TextUtils.isEmpty(myMessage.getHint())) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.msg_err_no_joingroupmember_cannot_sendmessage),
								Toast.LENGTH_LONG).show();
					}

					//送信、スイッチ、エクストラ入力系をすべて封じ込める
					mySwitchExtraPad.setEnabled(false);
					//対象者のみのグループは、テキストエリアに送信不可を表示
					myMessage.setHint(R.string.com_no_send);
					myMessage.setEnabled(false);
					mySend.setEnabled(false);
					myMenuKeyboard.setEnabled(false);
					myMenuEmoji.setEnabled(false);
					myMenuStamp.setEnabled(false);
					myMenuDrawMail.setEnabled(false);
				} else {
					//送信、スイッチ、エクストラ入力系をアクティブに戻す
					mySwitchExtraPad.setEnabled(true);
					//通常のテキストエリアに戻す。
					myMessage.setHint("");
					myMessage.setEnabled(true);
					mySend.setEnabled(true);
					myMenuKeyboard.setEnabled(true);
					myMenuEmoji.setEnabled(true);
					myMenuStamp.setEnabled(true);
					myMenuDrawMail.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Loader呼び出し.
	 */
	public void doRefresh(boolean isNextBlock, boolean isReceiveMessage, boolean isSendMessage) {
		// Builds the ChatLoader arguments and starts or restarts the loader. onLoadFinished reads
		// the three flags back to decide how to scroll.
		Logger.dbg("chat", "refresh");

		Bundle args = new Bundle();
		// public_aid -2 and -1 both load with this account's id; 0 loads with id 0.
		if (public_aid == -2) {
			args.putLong("aid", mApp.getAID());
		} else if (public_aid == -1) {
			args.putLong("aid", mApp.getAID());
		} else {
			args.putLong("aid", 0);
		}
		if (mChatParam instanceof PartyChatParam) {
			String partyId = ((PartyChatParam) mChatParam).targetParty;
			args.putString("party", partyId);
		} else if (mChatParam instanceof GroupChatParam) {
			String groupId = ((GroupChatParam) mChatParam).targetGroup;
			args.putString("group", groupId);
		} else if (mChatParam instanceof UserChatParam) {
			String userId = ((UserChatParam) mChatParam).targetUser;
			args.putString("user", userId);
		}
		// 公式アカウント判定
		if (TextUtils.isEmpty(mTargetBuniq)) {
			args.putBoolean("biz", false);
		} else {
			args.putBoolean("biz", true);
		}

		// The current row count goes to the loader as "current_disp_count"; it is 0 after
		// doDestroy has dropped the adapter.
		int totalCount = mAdapterChat == null ? 0 : mAdapterChat.getCount();
		args.putInt("current_disp_count", totalCount);
		args.putBoolean("next_block", isNextBlock);
		args.putBoolean("reveive_message", isReceiveMessage);
		args.putBoolean("send_message", isSendMessage);
		// フレンドプラザなら
		if (isFriendPlazaChat()) {
			args.putParcelable("friendplaza_use", mFriendPlazaUser);
		}

		if (getSupportLoaderManager().getLoader(LOADER_ID) != null) {
			getSupportLoaderManager().restartLoader(LOADER_ID, args, this);
		} else {
			getSupportLoaderManager().initLoader(LOADER_ID, args, this);
		}

	}

	private void doRefreshChatBackground() {
		if (mFriendPlazaUser != null) {

		}
	}

	/**
	 * 送信.
	 */
	private void doSend() {
		// An old party converts instead of sending. An open stamp preview sends its stamp.
		// Otherwise trimmed text is sent, and on success the draft is removed, the field cleared
		// and focus restored on the next loop. The send lock is released on every path.
		if (mChatParam instanceof OldPartyChatParam) {

			// 旧パーティーチャットへのメッセージ送信
			doShowConvertParty();

		} else {
			if (mStampPreview.isOpen()) {
				setSelectedMenu(myMenuStamp);
				// StampKey送信
				String stampKey = mStampPreview.getStampKey();

				doSendStamp(stampKey);

			} else {
				Editable editable = myMessage.getText();
				String plain = editable.toString().trim();
				if (plain.length() > 0) {
					// テキスト送信
					if (doSendPlain(plain)) {
						mApp.removeChatRestoreMessage(restoreTarget);
						ViewUtil.cleanupText(editable);
						myMessage.setText(null);

						myMessage.post(new Runnable() {
							@Override
							public void run() {
								myMessage.requestFocus();
							}
						});
					}
				}
			}
		}
		releaseSendMessage();
	}

	/**
	 * プレーンメッセージ送信.
	 */
	private boolean doSendPlain(String plain) {

		// Unicode emoji are replaced by the app's emoji codes before the plain body is stored.
		// Success reloads with isSendMessage, so the list scrolls to the end.
		String converted = EmojiMapUtil.replaceUnicodeEmojis(plain);
		Logger.dbg("chat", String.format("PLAIN: %s -> %s", plain, converted));

		ChatInfo.Body body = new ChatInfo.PlainBody(converted);

		boolean sent = doSendMessageNoToast(body, null);
		if (sent) {
			doRefresh(false, false, true);
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.msg_err_failedToSendMessage, Toast.LENGTH_SHORT)
					.show();
		}

		releaseSendMessage();

		return sent;
	}

	/**
	 * スタンプ送信.
	 */
	private boolean doSendStamp(String stampKey) {

		// Closes an open preview, stores a stamp message and reloads; a failure toasts. The send
		// lock is released either way.
		Logger.dbg("chat", String.format("STAMP: %s/", stampKey));

		if (mStampPreview.isOpen()) {
			mStampPreview.close();
		}

		boolean sent = doSendMessageNoToast(new ChatInfo.StampBody(stampKey), null);

		if (sent) {
			doRefresh(false, false, true);
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.msg_err_failedToSendStamp, Toast.LENGTH_SHORT)
					.show();
		}

		releaseSendMessage();

		return sent;
	}

	/**
	 * 挨拶送信.
	 */
	private boolean doSendGreeting(String background, String character, String others, String calligraphy,
			float offsetX, float offsetY) {

		// Success closes the open pad and reloads on the next loop. Failure reopens the greeting
		// screen with the same layers, text and offsets, flagged as a restore.
		Logger.dbg("chat", String.format("GREETING: bg=%s chara=%s others=%s caligra=%s(x=%f,y=%f)",
				background, character, others, calligraphy, offsetX, offsetY));

		final ChatInfo.Body body = new ChatInfo.GreetingBody(background, character, others, calligraphy, offsetX, offsetY);

		boolean sent = doSendMessageNoToast(body, null);
		if (sent) {
			// 挨拶フォーム閉じる
			doCloseBottom();

			// 再描写
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {

					doRefresh(false, false, true);
				}
			});
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.msg_err_failedToSendGreeting, Toast.LENGTH_SHORT)
					.show();

			// リトライ実行
			doStartGreeting(true, background, character, others, calligraphy, offsetX, offsetY);
		}

		return sent;
	}

	/**
	 * コンタクト送信.
	 */
	private boolean doSendContact(String username) {

		// Failure is silent here; the caller sends one contact at a time.
		Logger.dbg("chat", String.format("CONTACT: username=%s)", username));

		final ChatInfo.Body body = new ChatInfo.ContactBody(username);

		boolean sent = doSendMessageNoToast(body, null);
		if (sent) {
			// コンタクトフォーム閉じる
			doCloseBottom();

			// 再描写
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {

					doRefresh(false, false, true);
				}
			});
		}

		return sent;
	}

	/**
	 * Transfer送信.
	 */
	private boolean doSendTransfer(String did, String to, String subject, long amount, String url) {

		// Stores an uploaded file as a message. The url argument holds the thumbnail string and
		// goes into the message's extra.
		Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", to, subject, amount));

		ChatInfo.Body body = new ChatInfo.TransferBody(did, to, subject, amount);

		ChatInfo.Extra extra = new ChatInfo.Extra();
		extra.setThumb(url);

		boolean sent = doSendMessageNoToast(body, extra);
		if (sent) {
			doCloseBottom();
			doRefresh(false, false, true);
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.msg_err_failedToSendPhoto, Toast.LENGTH_SHORT)
					.show();
		}

		return sent;
	}

	//====================================================================================================
	// メッセージ送信関連（テキストメッセージのみ別）
	//====================================================================================================

	/**
	 * ファイル送信（動画）
     */
	private boolean doSendVideo(String fid, String fname, String ftype, long fsize, String thumbBase64) {
		// Stores an uploaded video as a message with its thumbnail in the extra; failure toasts a
		// fixed text.
		Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", fname, ftype, fsize));
		final ChatInfo.VideoBody body = new ChatInfo.VideoBody(fid, fname, ftype, fsize);
		final ChatInfo.Extra extra = new ChatInfo.Extra(); extra.setThumb(thumbBase64);

		// 追加されたmsgを表示するためにリロードする
		final boolean ok = doSendMessageNoToast(body, extra);
		if (ok) {
			doCloseBottom();
			doRefresh(false, false, true);
		} else {
			Toast.makeText(getApplicationContext(), "Failed to send video. Confirm network connection.", Toast.LENGTH_SHORT).show();
		}
		return ok;
	}

	/**
	 * 削除時の同期用
     */
	private boolean doSendSyncDelete(List<TalkChatInfo> deleteChatInfoList) {
		// Local rows are removed only when the delete message could be stored. Otherwise a
		// connection toast shows and the selection stays, so the user can retry.
		final String metaLabel = String.format("MESSAGE_SYNC_DELETE");
		Logger.dbg("chat", metaLabel);

		boolean ok = false;
		final JSONArray array = new JSONArray();
		List<String> uuids = new ArrayList<>();
		try {
			for(int i = 0; i < deleteChatInfoList.size(); i++) {
				TalkChatInfo chatInfo = deleteChatInfoList.get(i);
				uuids.add(chatInfo.getUuid());
				// Every UUID is removed locally, but only TYPE_ID_ONESELF entries go into the sync array.
				if (chatInfo.getType() == ChatInfo.TYPE_ID_ONESELF) {
					array.put(array.length(), chatInfo.getUuid());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The delete body is stored and queued like any other message; doSendMessageNoToast gives
		// it type -1 and denypush 1.
		ok = doSendMessageNoToast(new ChatInfo.MessageDeleteBody(array), null);

		if (ok) {
			final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
			if (isFriendPlazaChat()) {
				// fpチャット
				DbFriendplazaMessage.deleteByUuidList(db, uuids);
			} else {
				// 通常のチャット
				DbExchange.deleteByUuidList(db, uuids);
			}
			doRefresh(false, false, false);

			changeDisplayNormalMessage();
		} else {
			Toast.makeText(getApplicationContext(), R.string.msg_err_failed_checkConnection, Toast.LENGTH_SHORT).show();
		}
		return ok;
	}

	/**
	 * テキストメッセージ以外（通知のみの送信）
	 * 送信失敗時のトーストは表示しない
     */
	private boolean doSendMessageNoToast(ChatInfo.Body body, ChatInfo.Extra extra) {
		// Stores an outgoing message locally rather than sending it. The body becomes an unsent
		// row (send = 0) with a new UUID, and ordinary chats also update or create the
		// conversation summary. CoreService's queue does the actual sending. It returns true once
		// the rows are written, even offline, where it only toasts.
		final String rawBodySrc = (body != null) ? body.toRawBody() : "";
		final String rawExtraSrc = (extra != null) ? extra.toRawExtra() : "";

		final String rawBody = rawBodySrc;
		final String rawExtra = rawExtraSrc;
		// An empty or blank raw body is refused before anything is written.
		if (TextUtils.isEmpty(rawBody) || rawBody.trim().length() < 1) {
			return false;
		}
		// Delete messages are stored with type -1 and denypush 1; all others with type 1 and
		// denypush 0.
		final boolean isDelete = ChatInfo.BodyFactory.create(rawBody) instanceof ChatInfo.MessageDeleteBody;

		boolean ok = false;
		try {
			final String msguuid = UUID.randomUUID().toString();
			// send
			final String targetUser;
			final String targetParty;
			final String targetGroup;
			// Exactly one of user, party and group is filled and the others are empty strings, so
			// the summary query below can tell the chat kinds apart.
			if (mChatParam instanceof UserChatParam) {
				targetUser = ((UserChatParam) mChatParam).targetUser;
				targetParty = "";
				targetGroup = "";
			} else if (mChatParam instanceof GroupChatParam) {
				targetUser = "";
				targetParty = "";
				targetGroup = ((GroupChatParam) mChatParam).targetGroup;
			} else if (mChatParam instanceof PartyChatParam) {
				targetUser = "";
				targetParty = ((PartyChatParam) mChatParam).targetParty;
				targetGroup = "";
			} else {
				targetUser = null;
				targetParty = null;
				targetGroup = null;
			}
			// db
			final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
			if (mFriendPlazaUser == null) {
				DbExchange chatMessage = new DbExchange();
				chatMessage.aid = mApp.getAID();
				chatMessage.party = targetParty; // receiver
				chatMessage.user = targetUser; // receiver
				chatMessage.type = isDelete ? -1 : 1; // request
				chatMessage.body = rawBody;
				chatMessage.extra = rawExtra; // extra
				chatMessage.send = 0; // send
				chatMessage.datetime = new Date(); // send
				chatMessage.read = 0; // send
				chatMessage.uuid = msguuid; // send
				chatMessage.guser = targetGroup; // group
				chatMessage.biz = !TextUtils.isEmpty(mTargetBuniq);
				chatMessage.denypush = isDelete ? 1 : 0;
				chatMessage.save(db);

				DbLatestMessage message = new DbLatestMessage();
				// ヒストリの更新
				String query = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ?";
				// Finds the existing summary row for this conversation; when found, its id is
				// copied into the new summary before save. User chats also require empty party and
				// group, so party or group rows for the same user do not match.
				final String target;
				if (!TextUtils.isEmpty(targetParty)) {
					query += " AND latest_message.party = ?";
					target = targetParty;
				} else if (!TextUtils.isEmpty(targetGroup)){
					query += " AND latest_message.guser = ?";
					target = targetGroup;
				} else {
					query += " AND latest_message.user = ?"
							+ " AND COALESCE(LENGTH(latest_message.party),0) < 1"
							+ " AND COALESCE(LENGTH(latest_message.guser),0) < 1"
					;
					target = String.valueOf(targetUser);
				}
				// The account id and the target go in as bound arguments.
				Cursor cur = db.rawQuery(query, new String[]{Long.toString(mApp.getAID()), target});
				try {
					if (cur != null && cur.moveToFirst()) {
						message.id = cur.getLong(0);
					}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
				message.aid = chatMessage.aid;
				message.party = chatMessage.party;
				message.user = chatMessage.user;
				message.type = chatMessage.type;
				message.body = chatMessage.body;
				message.extra = chatMessage.extra;
				message.datetime = chatMessage.datetime;
				message.uuid = chatMessage.uuid;
				message.guser = chatMessage.guser;
				message.biz = chatMessage.biz;
				message.save(db);
			} else {
				// fp user
				DbFriendplazaMessage chatMessage = new DbFriendplazaMessage();
				// Friend plaza messages keep only the partner id and user; no summary row is
				// written for them.
				chatMessage.userId = mFriendPlazaUser.id;
				chatMessage.user = targetUser; // receiver
				chatMessage.type = isDelete ? -1 : 1; // request
				chatMessage.body = rawBody;
				chatMessage.extra = rawExtra; // extra
				chatMessage.send = 0; // send
				chatMessage.datetime = new Date(); // send
				chatMessage.read = 0; // send
				chatMessage.uuid = msguuid; // send

				chatMessage.save(db);
			}

			final CoreService service = getCoreService();
			// Offline or MQTT-disconnected states only toast; the row stays stored as unsent.
			if (mApp.isNetworkAvailable() == false) {
				Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
			} else if (CoreService.isCommunicable(service) == false) {
				Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
			}

			// success
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * scroll to last message.
	 */
	public void doScrollToLast() {
		// The selection is posted so it runs after the list has taken the new row count.
		mAdapterChat.notifyDataSetChanged();
		myListView.post(new Runnable() {
			@Override
			public void run() {
				myListView.setSelection(myListView.getCount() - 1);
			}
		});
	}

	//====================================================================================================
	// ボトムメニュー
	//====================================================================================================

	// ピッカー：アイコン選択
	private void doOpenPad(final int whichChild) {
		// Hides the keyboard and, in the callback, shows the chosen flipper child. When the
		// flipper was hidden, it waits for a layout pass to learn the flipper's height, then
		// slides the input overlay up from that height and removes the listener.
		doHideSoftKeyboard(myMessage, new Runnable() {
			@Override
            public void run() {
				myViewFlipper.setDisplayedChild(whichChild);
				if (myViewFlipper.getVisibility() != View.VISIBLE) {
					myViewFlipper.setVisibility(View.VISIBLE);
					// The layout listener removes itself after one run, so the animation plays
					// once per opening.
					myViewFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							Animation anim = new TranslateAnimation(
									Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
									Animation.ABSOLUTE, myViewFlipper.getMeasuredHeight(), Animation.ABSOLUTE, 0.0f);
							anim.setDuration(PAD_ANIM_DURATION);
							anim.setInterpolator(new DecelerateInterpolator());
							anim.setAnimationListener(new AnimationAdapter() {
								@Override
								public void onAnimationEnd(Animation animation) {
									addMainPadding();
								}
							});
							myInputOverlay.startAnimation(anim);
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

	/**
	 * Focus returns to the message field after the pad is shown, so doEmojiGridItemClicked inserts
	 * at the field's cursor.
	 */
	private void doOpenIconPad() {
		doOpenPad(CHILD_ID_ICON_PAD);
		myIconPad.post(new Runnable() {
			@Override
			public void run() {
				myMessage.requestFocus();
				myMessage.requestFocusFromTouch();
			}
		});
	}

	private void doOpenExtraPad() {
		doOpenPad(CHILD_ID_EXTRA_PAD);
	}

	/**
	 * Closes the stamp preview, hides the flipper at once and slides the overlay in from above by
	 * the flipper's height. After the animation it can focus the field and show the keyboard.
	 * Nothing happens when the flipper is already hidden.
	 */
	private void doClosePad(final boolean showSoftkeyboard) {
		Logger.dbg("chat", "close-pad");
		if (mStampPreview.isOpen()) {
			mStampPreview.close();
		}
		if (myViewFlipper.getVisibility() == View.VISIBLE) {
			myViewFlipper.setVisibility(View.GONE);
			Animation anim = new TranslateAnimation(
					Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
					Animation.ABSOLUTE, -myViewFlipper.getMeasuredHeight(), Animation.ABSOLUTE, 0.0f);
			anim.setDuration(PAD_ANIM_DURATION);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setAnimationListener(new AnimationAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					addMainPadding();
					if (showSoftkeyboard) {
						if (myMessage.requestFocus()) {
							doShowSoftKeyboard(myMessage);
						}
					}
				}
			});
			myInputOverlay.startAnimation(anim);
		}
	}

	private void doCloseIconPad(boolean showSoftkeyboard) {
		Logger.dbg("chat", "close-iconpad");
		doClosePad(showSoftkeyboard);
	}

	/**
	 * Also clears the extra-pad switch's selected state, even when mSelectedMenu still names it.
	 */
	private void doCloseExtraPad(boolean showSoftkeyboard) {
		Logger.dbg("chat", "close-extra-pad");
		mySwitchExtraPad.setSelected(false);
		doClosePad(showSoftkeyboard);
	}

	/**
	 * Closes whatever is open by clicking the selected menu button, whose onClick branch closes an
	 * already selected pad. Does nothing when no menu is selected.
	 */
	public void doCloseBottom() {
		Logger.dbg("chat", "close-bottom");
		if (mSelectedMenu != null) {
			mSelectedMenu.performClick();
		}
	}

	//====================================================================================================
	// 送信後のリクエスト
	//====================================================================================================

	private void doCallTransferPut(final Uri _file, final String _thumb, final Runnable callbackOnFail) {
		// Uploads one file with a parallel TransferTask, started from a main-handler post. Status
		// "ok" turns the returned file id into a transfer message with the given thumbnail. A null
		// result toasts the network message, any other status the server-busy message, and both
		// run callbackOnFail. The capture file is cleaned up after every upload.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				final TransferParam param = new TransferParam();
				param.username = mApp.getUsername();
				param.password = mApp.getPassword();
				param.mode = "put";
				param.file = _file;

				AsyncTaskExecutionHelper.executeParallel(new TransferTask(getActivity(), getString(R.string.com_inSending)) {
					@Override
					protected void onPostExecute(TransferResult result) {
						super.onPostExecute(result);
						mPhotoManager.doCleanupImageCapture();

						// errorMsg stays null on failure and becomes empty on success, so only
						// failures toast.
						String errorMsg = null;
						if (result == null) {
							errorMsg = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							// success
							doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, _thumb);
							errorMsg = "";
						} else {
							// error
							TextUtils.split(result.detail, "/");
						}
						if (errorMsg == null) {
							errorMsg = getString(R.string.msg_serverBusy);
						}
						if (!TextUtils.isEmpty(errorMsg)) {
							Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
							if (callbackOnFail != null) {
								mMainHandler.post(callbackOnFail);
							}
						}
					}
				}, param);
			}
		});
	}

	/**
	 * One TransferTaskMultiple uploads every file. Each finished file arrives through
	 * onProgressUpdate and is handled like a single upload, so a failure toasts once per file.
	 */
	private void doCallTransferPutMultiple(final List<Uri> _files, final Runnable callbackOnFail) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {

				List<TransferParam> params = new ArrayList<>();
				for (Uri _file : _files) {
					final TransferParam param = new TransferParam();
					param.username = mApp.getUsername();
					param.password = mApp.getPassword();
					param.mode = "put";
					param.file = _file;
					params.add(param);
				}
				// The file count goes to the task.
				final int size = _files.size();
				// noinspection unchecked
				AsyncTaskExecutionHelper.executeParallel(new TransferTaskMultiple(getActivity(), getString(R.string.com_inSending), size) {
					@Override
					protected void onPostExecute(TransferResultMultiple transferResultMultiple) {
						super.onPostExecute(transferResultMultiple);
					}

					@Override
					protected void onProgressUpdate(TransferResultMultiple... values) {
						super.onProgressUpdate(values);
						TransferResultMultiple transferResultMultiple = values[0];
						singleSendFinish(transferResultMultiple);
					}

					// Records one finished upload as a message, with the thumbnail the task
					// produced.
					private void singleSendFinish(TransferResultMultiple result) {
						mPhotoManager.doCleanupImageCapture(); // 後始末
						String errorMsg = null;
						if (result == null) {
							errorMsg = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							// success
							doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, result.thumbBase64);
							errorMsg = ""; // 送信後、表示
						} else {
							// error
							TextUtils.split(result.detail, "/");
						}
						if (errorMsg == null) {
							errorMsg = getString(R.string.msg_serverBusy);
						}
						if (!TextUtils.isEmpty(errorMsg)) {
							Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
							if (callbackOnFail != null) {
								mMainHandler.post(callbackOnFail);
							}
						}
					}

				}, params);
			}
		});
	}

	/**
	 * Same flow for a video path with a MovieTask; the capture file is not cleaned up here.
	 */
	private void doCallVideoPut(final String filePath, final String _thumb, final Runnable callbackOnFail) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				File file = new File(filePath);
				final MovieParam param = new MovieParam();
				param.username = mApp.getUsername();
				param.password = mApp.getPassword();
				param.mode = "put";
				param.file = Uri.fromFile(file);

				AsyncTaskExecutionHelper.executeParallel(new MovieTask(getActivity(), getString(R.string.com_inSending)) {
					@Override
					protected void onPostExecute(MovieResult result) {
						super.onPostExecute(result);

						String errorMsg = null;
						if (result == null) {
							errorMsg = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							// success

							// サムネイル
							doSendVideo(result.fid, result.fname, result.ftype, result.fsize, _thumb);
							errorMsg = ""; // 送信後、表示
						} else {
							// error
							TextUtils.split(result.detail, "/");
						}
						if (errorMsg == null) {
							errorMsg = getString(R.string.msg_serverBusy);
						}
						if (!TextUtils.isEmpty(errorMsg)) {
							Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
							if (callbackOnFail != null) {
								mMainHandler.post(callbackOnFail);
							}
						}
					}
				}, param);
			}
		});
	}

    /**
     * Quick action that carries its own behaviour; the grid's click listener runs it on the UI
     * thread.
     */
    private abstract static class RunnableQuickAction extends QuickAction implements Runnable {
        public RunnableQuickAction(Context ctx, int drawableId, CharSequence title) {
            super(ctx, drawableId, title);
        }

        @Override
        public abstract void run();
    }

	/**
	 * Downloads a file by id. A detail of the form "system/file/not_found" reports expiry; any
	 * other failed status reports failed-to-save, and a null result reports the network message.
	 */
	public void doCallTransferGet(final String _tid) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				TransferParam params = new TransferParam();
				params.username = mApp.getUsername();
				params.password = mApp.getPassword();
				params.mode = "get";
				params.fid = _tid;
				AsyncTaskExecutionHelper.executeParallel(new TransferTask(getActivity(), getString(R.string.com_inReceiving)) {
					@Override
					protected void onPostExecute(TransferResult result) {
						super.onPostExecute(result);

						String msg = null;

						if (result == null) {
							msg = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_LONG).show();
							msg = "";
						} else {
							// Example: detail "system/file/not_found" splits into three parts and
							// matches; "system/file" has only two parts, so failed-to-save is
							// shown.
							String[] split = TextUtils.split(result.detail, "/");
							if (split.length > 2) {
								if ("system".equals(split[0])) {
									if ("file".equals(split[1])) {
										if ("not_found".equals(split[2])) {
											msg = getString(R.string.msg_err_expired);
										}
									}
								}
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
				}, params);
			}
		});
	}

	/**
	 * Same download and error mapping as doCallTransferGet, for videos.
	 */
	public void doCallVideoGet(final String _tid) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				MovieParam params = new MovieParam();
				params.username = mApp.getUsername();
				params.password = mApp.getPassword();
				params.mode = "get";
				params.fid = _tid;
				AsyncTaskExecutionHelper.executeParallel(new MovieTask(getActivity(), getString(R.string.com_inReceiving)) {
					@Override
					protected void onPostExecute(MovieResult result) {
						super.onPostExecute(result);

						String msg = null;

						if (result == null) {
							msg = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_LONG).show();
							msg = "";
						} else {
							String[] split = TextUtils.split(result.detail, "/");
							if (split.length > 2) {
								if ("system".equals(split[0])) {
									if ("file".equals(split[1])) {
										if ("not_found".equals(split[2])) {
											msg = getString(R.string.msg_err_expired);
										}
									}
								}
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
				}, params);
			}
		});
	}

	/**
	 * Does nothing for restricted chats or while a call with someone else runs. The painter
	 * returns under REQUEST_CODE_PAINTING, and resume is passed as "extra_from_continued".
	 */
	private void doStartPainter(boolean resume) {
		if (mBlocked || isTconnectUser || isPublicAccount) {
			return;
		}

		if (!canUseIllustOrDrawChat()) {
			return;
		}

		// The painter writes to this fixed cache file, passed as MediaStore.EXTRA_OUTPUT.
		final File infile = new File(getCacheDir(), "painted.image");
		Uri uri = Uri.fromFile(infile);

		Intent intent = new Intent(getApplicationContext(), PainterActivity.class);
        intent.putExtra(App.EXTRA_GROUP, targetGroup);
		intent.putExtra("extra_screen_orientation", Configuration.ORIENTATION_PORTRAIT);
		intent.putExtra("extra_no_contents_text", R.string.com_noSendData);
		intent.putExtra("extra_done_text", R.string.com_send);
		intent.putExtra("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
		intent.putExtra("extra_back_text", R.string.com_back);
		intent.putExtra("extra_back_confirm_text", R.string.msg_confrim_exit);
		intent.putExtra("extra_from_continued", resume);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		startActivityForResult(intent, REQUEST_CODE_PAINTING);
	}

	/**
	 * Starts the greeting screen prefilled with a greeting, flagged as a restore; doSendGreeting
	 * uses it to retry a failed send.
	 */
	private void doStartGreeting(boolean resume, String bg, String chara, String others, String text,
			float x, float y) {
		if (mBlocked || isTconnectUser || isPublicAccount) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);
        intent.putExtra(App.EXTRA_GROUP, targetGroup);
		intent.putExtra("GREETING_BG", bg);
		intent.putExtra("GREETING_CHARA", chara);
		intent.putExtra("GREETING_OTHERS", others);
		intent.putExtra("GREETING_CALIGRA", text);
		intent.putExtra("GREETING_CALIGRA_X", x);
		intent.putExtra("GREETING_CALIGRA_Y", y);
		intent.putExtra("restore", resume);
		startActivityForResult(intent, REQUEST_CODE_GREETING);
	}

	/**
	 * Starts an empty greeting screen unless resume is set; the result comes back under
	 * REQUEST_CODE_GREETING.
	 */
	private void doStartGreeting(boolean resume) {
		if (mBlocked || isTconnectUser || isPublicAccount) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);
		intent.putExtra("restore", resume);
		startActivityForResult(intent, REQUEST_CODE_GREETING);
	}

	/**
	 * Result code 50 has no case in onActivityResult, so the preview's result goes to the
	 * superclass.
	 */
	public void doStartPreview(String bg, String chara, String others, String caligra, float calix,
			float caliy) {
		Intent intent = new Intent(getApplicationContext(), GreetingPreviewActivity.class);
		intent.putExtra("GREETING_BG", bg);
		intent.putExtra("GREETING_CHARA", chara);
		intent.putExtra("GREETING_OTHERS", others);
		intent.putExtra("GREETING_CALIGRA", caligra);
		intent.putExtra("GREETING_CALIGRA_X", calix);
		intent.putExtra("GREETING_CALIGRA_Y", caliy);
		intent.putExtra("call_from", 1);

		startActivityForResult(intent, REQUEST_CODE_PREVIEW_GREETING);
	}

	/**
	 * お絵かきアプリ起動
	 *
	 * @param isBackground 通知ダイアログからの呼び出し時のみ有効な起動フラグ
	 */
	public void doStartDraw(boolean isBackground) {
		// A background start, from the notify dialog, proceeds only while mExtraFrom holds that
		// origin. The origin is cleared on every call that gets this far, so it applies once. The
		// pending draw target is cleared before launch, and the pad is closed afterwards.
		if (mBlocked || isTconnectUser || isPublicAccount || !canUseIllustOrDrawChat()) {
			return;
		}
		if (isBackground && !EXTRA_FROM_NOTIFY_DIALOG.equals(mExtraFrom)) {
			return;
		}
		mExtraFrom = null;

		DrawParams info = new DrawParams(isBackground);
		final String[] element = info.getElements();
		//userinfo
		final String nickname = info.getNickname();
		final String account = info.getAccount();
		final String title = info.getTitle();
		final String[] invited = info.getInvitedList();

		Bundle extra = new Bundle();
		final boolean chatTypeSet = isChatTypeSet();
		extra.putString(App.EXTRA_PARTY, info.getExchange_party());
		extra.putString(App.EXTRA_USER, info.getExchange_user());
		extra.putString(App.EXTRA_GROUP, info.getExchange_guser());

		if (chatTypeSet) {
			//お絵かきチャットの表示対象をリセットする
			mApp.setShowDrawChatTarget(null);
			startActivity(mApp.getPrivateDrawIntent(element, nickname, account, title, invited, mFriendPlazaUser, isBackground, extra));
		}
		//一度閉じる
		doCloseBottom();
	}

	/**
	 * チャット種別(ユーザ・グループ・パーティ)が設定されているか
	 */
	private boolean isChatTypeSet() {
		// True for any of the three base kinds. Every param produced by ChatParamFacotry is one of
		// them, so it is false only while mChatParam is null.
		boolean chatTypeSet = false;

        if (mChatParam instanceof UserChatParam) {
            chatTypeSet = true;
        } else if (mChatParam instanceof GroupChatParam) {
            chatTypeSet = true;
        } else if (mChatParam instanceof PartyChatParam) {
            chatTypeSet = true;
        }
		return chatTypeSet;
	}

	/**
	 * Tapping the chat header closes the selected menu, the pad and the keyboard.
	 */
	@OnClick(R.id.chat_header)
	public void onViewClicked() {
		setUnSelectedMenu();
		doCloseIconPad(false);
		doHideSoftKeyboard(myMessage);
	}

	/**
	 * Contact selection for sending contact cards; the result comes back as REQUEST_CODE_CONTACT.
	 */
	private void doStartContact() {
		if (mBlocked || isTconnectUser || isPublicAccount) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
		intent.putExtra(App.EXTRA_GROUP, targetGroup);
		startActivityForResult(intent, REQUEST_CODE_CONTACT);
	}

	/**
	 * Scrapbook screen with the draw parameter bundle. Its result comes back as 20, the code of
	 * REQUEST_GET_CONTENT.
	 */
	private void doStartScrapBook() {
		Intent intent = new Intent(getApplicationContext(), ScrapBookActivity.class);
		try {
			if (mBlocked) {
				return;
			}
			intent.putExtra(App.EXTRA_GROUP, targetGroup);
			intent.putExtras(getDrawPainterParams());
			startActivityForResult(intent, REQUEST_CODE_SCARP_BOOK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * お絵かき用のパラメータを作成する
	 *
	 * @return お絵かき起動用のパラメータ
	 */
	private Bundle getDrawPainterParams() {
		// Bundle for the map and scrapbook screens. It carries the painter texts and the exchange
		// party, group and user from DrawParams. It also has the fixed draw address and act,
		// participants, the current chat key under party, group or user, the account id and the
		// biz flag.
		DrawParams info = new DrawParams(false);

		Bundle param = new Bundle();
		param.putInt("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		param.putInt("extra_no_contents_text", R.string.com_noSendData);
		param.putInt("extra_done_text", R.string.com_send);
		param.putInt("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
		param.putInt("extra_back_text", R.string.com_back);
		param.putInt("extra_back_confirm_text", R.string.msg_confrim_exit);
		param.putBoolean("extra_from_continued", false);

		//お絵かき戻し受信部分
		param.putString(App.EXTRA_PARTY, info.getExchange_party());
		param.putString(App.EXTRA_GROUP, info.getExchange_guser());
		param.putString(App.EXTRA_USER, info.getExchange_user());

		//お絵かき起動用のパラメータ
		param.putString(KEY_URL, DRAW_URL);
		param.putString(KEY_ACT, DRAW_ACT);
		param.putStringArray(KEY_ELEMS, info.getElements());
		param.putString(KEY_NICKNAME, info.getNickname());
		param.putString(KEY_ACCOUNT, info.getAccount());
		param.putString(KEY_TITLE, info.getTitle());
		param.putBoolean(KEY_FEATURE_IMAGE, true);
		param.putBoolean(KEY_FEATURE_RECEIVER, info.getReceiver());
		param.putStringArray(KEY_INVITED, info.getInvitedList());
		// 現在開いているチャット画面(party,group,user)のパラメータ
        if (mChatParam instanceof PartyChatParam) {
            param.putString(KEY_PARTY, ((PartyChatParam) mChatParam).targetParty);
        } else if (mChatParam instanceof GroupChatParam) {
            param.putString(KEY_GROUP, ((GroupChatParam) mChatParam).targetGroup);
        } else if (mChatParam instanceof UserChatParam) {
            param.putString(KEY_USER, ((UserChatParam) mChatParam).targetUser);
        }
        param.putString("ChatParam", null);

		param.putLong(KEY_AID, mApp.getAID());
		param.putBoolean(TAG_BUNIQ, !TextUtils.isEmpty(mTargetBuniq));
		return param;
	}

	/**
	 * True while the keyguard restricts input; refreshes are deferred in that state.
	 */
	private boolean inKeyguardRestrictedInputMode() {
		return CtxUtil.getKeyguardManager(getApplicationContext()).inKeyguardRestrictedInputMode();
	}

	/**
	 * Removes a pending reload before posting a new one, so at most one reload waits at any time;
	 * the method is synchronized on the activity.
	 */
	private synchronized void doQueueRefresh() {
		mMainHandler.removeCallbacks(mTaskForRefresh);
		mMainHandler.postDelayed(mTaskForRefresh, TASK_FOR_REFRESH_DELAY_MILLIS);
	}

	/**
	 * Decides whether an incoming message belongs to this chat: the party, group or user name must
	 * match, and friend plaza chats also match by sender id. A group match also reloads the member
	 * list. While the keyguard restricts input, the reload waits for window focus.
	 */
	@Override
    public void doMessageReceived(String party, String group, String user, long who) {
		final boolean doRefresh;

		if (inKeyguardRestrictedInputMode()) {
			mRefreshAtFocusChanged = true;
			doRefresh = false;
		} else {
            if (mChatParam instanceof PartyChatParam) {
                String targetParty = ((PartyChatParam) mChatParam).targetParty;
                doRefresh = targetParty.equals(party);
            } else if (mChatParam instanceof GroupChatParam) {
                String targetGroup = ((GroupChatParam) mChatParam).targetGroup;
                if (targetGroup.equals(group)) {
                    Bundle args = new Bundle();
                    args.putLong("aid", mApp.getAID());
                    args.putString("group", group.split("@")[0]);
                    Loader<Map<String, Object>> loader = getSupportLoaderManager().getLoader(LOADER_ID_GROUP);
                    if (loader != null) {
                        getSupportLoaderManager().restartLoader(LOADER_ID_GROUP, args, mLoaderCallbacksGroup);
                    }
                    doRefresh = true;
                } else {
                    doRefresh = false;
                }
            } else if (mChatParam instanceof UserChatParam) {
                String targetUser = ((UserChatParam) mChatParam).targetUser;
                // For ordinary user chats targetUserId is 0, but that comparison runs only in
                // friend plaza chats.
                doRefresh = targetUser.equals(user) || (isFriendPlazaChat()
                        && ((UserChatParam) mChatParam).targetUserId.longValue() == who);
            } else if (mChatParam instanceof UserChatParam && isFriendPlazaChat()) {
                doRefresh = ((UserChatParam) ChatActivity.this.mChatParam).targetUserId.longValue() == who;
            } else {
                doRefresh = false;
            }
        }

		if (doRefresh) {
			doQueueRefresh();
		}
	}

	/**
	 * Builds the header menu once from the chat kind at that time. Groups get invite, leave and
	 * edit; new parties get invite and leave; user chats get start-party, block and rename; every
	 * chat gets background setting.
	 */
	private void prepareQuickActionGrid() {
		if (mQuickActionGrid != null) {
			return;
		}
		mQuickActionGrid = new QuickActionBar(this);
		mQuickActionGrid.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BG"));
		mQuickActionGrid.setTextColorResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_TEXT"));
                
		final List<QuickAction> actions = new ArrayList<>();

		if (mChatParam instanceof GroupChatParam) {
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), getString(R.string.com_invite)) {
				@Override
				public void run() {
					doShowGroupInvite();
				}
			});
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"), getString(R.string.com_leave_group)) {
				@Override
				public void run() {
					doShowGroupLeave();
				}
			});
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_EDIT"), getString(R.string.com_edit)) {
				@Override
				public void run() {
					doShowEditGroup();
				}
			});
		}
		
		if (mChatParam instanceof NewPartyChatParam) {

			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), getString(R.string.com_invite)) {
				@Override
				public void run() {
					doShowPartyEntry();
				}
			});
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"), getString(R.string.com_leave_party)) {
				@Override
				public void run() {
					doShowPartyLeave();
				}
			});
		}

		if (mChatParam instanceof UserChatParam) {
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), getString(R.string.com_invite)) {
				@Override
				public void run() {
					doShowPartyOpen();
				}
			});
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BLOCK"), getString(R.string.com_block)) {
				@Override
				public void run() {
					doBlockUser();
				}
			});
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_EDITNAME"), getString(R.string.com_topeditname)) {
				@Override
				public void run() {
					Intent it = new Intent(getApplicationContext(), EditNameActivity.class);
					it.putExtra(App.EXTRA_USER, ((UserChatParam)mChatParam).targetUser);
					startActivity(it);
				}
			});
		}

		actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BGSETTING"), getString(R.string.com_setting_background)) {
			@Override
			public void run() {
				doShowEditBackground();

			}
		});

		// Grid positions follow the order of actions, which the click listener relies on to find
		// the action.
		for (QuickAction a : actions) {
			mQuickActionGrid.addQuickAction(a);
		}

		// Positions beyond the list are ignored.
		mQuickActionGrid.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				if (actions.size() > position) {
					QuickAction action = actions.get(position);
					if (action instanceof RunnableQuickAction) {
						runOnUiThread((RunnableQuickAction)action);
					}
				}
			}
		});

		mQuickActionGrid.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				hideBackgroundGray();
			}
		});
	}

    /**
     * Callback used by the leave, block and convert flows to report success.
     */
    private interface ActionResultListener<T> {
        void onAction(T result);
    }

    /**
     * Lists the user's custom phrases. Picking one of the first four sends it at once as plain
     * text unless it is blank. Edit opens the phrase editor.
     */
    private void doShowPhrase() {
        if(mBlocked)
            return;
        if(isTconnectUser)
            return;

        if(isPublicAccount)
            return;


            String[] str_items = mApp.getUserCustomMessageList();

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setItems(str_items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Only indexes 0 to 3 send; any later item is ignored.
                            if (which < 4) {
                                String message = str_items[which].trim();

                                if (message.length() > 0) {
                                    doSendPlain(message);
                                }
                            }

                        }
                    }).setTitle(R.string.com_fixedPhrase);
            builder.setPositiveButton(R.string.com_edit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getApplicationContext(), EditCustomMessageActivity.class);
                    intent.putExtra(App.EXTRA_GROUP, targetGroup);
                    startActivity(intent);
                }
            });
            builder.show();
    }

    /**
     * Picks contacts to invite, excluding current members. The result returns as
     * REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY and goes to doPartyEntry.
     */
    private void doShowPartyEntry() {
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));

        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        List<DbExchangeParty> list = DbExchangeParty.findByParty(db,
                                                                 mApp.getAID(),
                                                                 ((NewPartyChatParam)mChatParam).targetParty);

        // Current members, taken from DbExchangeParty, are passed as the exclude list.
        ArrayList<String> exclude = new ArrayList<>();
        for(DbExchangeParty ex : list) {
            exclude.add(ex.user);
        }

        intent.putStringArrayListExtra(App.EXTRA_PARTY_MEMBER_LIST, exclude);
        startActivityForResult(intent, REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY);
    }

    /**
     * After a confirmed leave succeeds on the server, the party's messages and summary are deleted
     * locally before the screen returns to the main screen.
     */
    private void doShowPartyLeave() {
        CustomAlertDialog.Builder b = new CustomAlertDialog.Builder(getActivity());
        b.setMessage(R.string.msg_confirm_leave_party)
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
             public void onCancel(DialogInterface dialog) {
                 dialog.dismiss();
             }
         })
         .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
             }
         })
         .setPositiveButton(R.string.com_leave_party, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();

                 doPartyLeave(new ActionResultListener<Boolean>() {
                                  @Override
                                  public void onAction(Boolean result) {
                                      // Office mode is passed so the deletes match the rows stored
                                      // for that mode.
                                      if (result) {
                                          Long aid = mApp.getAID();

                                          SQLiteDatabase db = DbHelper.getInstance(getApplicationContext())
                                                                      .getWritableDatabase();
                                          boolean isOffice = "office".equals(mApp.getAppMode());
                                          DbExchange.deleteByParty(db, aid, ((NewPartyChatParam) mChatParam).targetParty, isOffice);
                                          DbLatestMessage.deleteByParty(db, aid, ((NewPartyChatParam) mChatParam).targetParty, isOffice);

                                          doBackToMain();
                                      }
                                  }
                              }
                 );

             }
         });
        b.create().show();
    }

    /**
     * Starts a new party from a user chat. The current partner is excluded from selection and
     * added back in onActivityResult.
     */
    private void doShowPartyOpen() {
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));

        if(mChatParam instanceof UserChatParam) {
            String   exclude = ((UserChatParam) mChatParam).targetUser;
            ArrayList<String> array = new ArrayList<String>(1);
            array.add(exclude);
            intent.putExtra(App.EXTRA_EXCLUDE_LIST, array);
        }
        startActivityForResult(intent, REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN);
    }

    /**
     * Sends an entry request for the new party with the picked members; only a null response
     * toasts the network message.
     */
    private void doPartyEntry(List<String> userlist) {

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(this.getActivity()));
        params.putString("mode", "entry");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        params.putString("partyname", ((NewPartyChatParam)mChatParam).targetParty);
        params.putStringArray("members[]", userlist.toArray(new String[userlist.size()]));

        ApiHelper.call(this, "https://chat-service.example/api/001/party.php", params,
                new ApiHelper.CallAdapter(this) {
                    @Override
                    public boolean onSuccess(JSONObject json) {
                        Toast.makeText(getApplicationContext(),
                                       R.string.msg_info_invited,
                                       Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    @Override
                    public void onFailure(JSONObject json) {
                        if(json == null) {
                            Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Asks the server to open a party with these members. The returned user list must include this
     * user. The other users are stored with the fixed domain suffix, and prepareParty records the
     * party before a new ChatActivity opens on it.
     */
    private void doPartyOpen(List<String> userlist) {

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(this.getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        params.putStringArray("members[]", userlist.toArray(new String[userlist.size()]));

        ApiHelper.call(this, "https://chat-service.example/api/001/party.php", params,
                       new ApiHelper.CallAdapter(this) {
                           @Override
                           public boolean onSuccess(JSONObject json) {
                               String mode = json.optString("mode");
                               String partyname = json.optString("partyname");
                               JSONArray array = json.optJSONArray("userList");

                               // selfIncluded guards the local party setup; a response without
                               // this user opens nothing.
                               boolean selfIncluded = false;
                               String username = mApp.getUsername();

                               Set<String> userSet = new HashSet<>();
                               if(array != null && array.length() > 0) {
                                   for(int i = 0; i < array.length(); i++) {
                                       String user = array.optString(i);
                                       if(!TextUtils.isEmpty(user)) {
                                           if(username.equals(user)) {
                                               selfIncluded = true;
                                           } else {
                                               // other members are stored with their full address
                                               userSet.add(user + "@messaging.example");
                                           }
                                       }
                                   }
                               }

                               // Office mode decides which stored set the party is prepared in.
                               if(selfIncluded) {
                                   Date date = new Date();
                                   boolean isOffice = "office".equals(mApp.getAppMode());
                                   if (mApp.prepareParty(date, mApp.getUsername(), partyname, userSet, isOffice)) {
                                       Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                                       intent.putExtra(App.EXTRA_PARTY, partyname);
                                       startActivity(intent);
                                       return true;
                                   } else {
                                       return false;
                                   }
                               } else {
                                   return false;
                               }
                           }
                           @Override
                           public void onFailure(JSONObject json) {
                               if(json == null) {
                                   Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                               }
                           }
                       });
    }

                /**
                 * Runs the leave request on a BaseJsonTask with a progress dialog that cannot be
                 * cancelled. The listener receives true only when the response status is "ok".
                 */
                private void doPartyLeave(final ActionResultListener<Boolean> listener) {

                    Bundle params = new Bundle();
                    params.putAll(CtxUtil.getCommonApiParam(this.getActivity()));
                    params.putString("mode", "leave");
                    params.putString("username", mApp.getUsername());
                    params.putString("password", mApp.getPassword());
                    params.putString("partyname", ((NewPartyChatParam)mChatParam).targetParty);

                    AsyncTaskExecutionHelper.executeParallel(
                            new BaseJsonTask("https://chat-service.example/api/001/party.php", this.getActivity()) {
                    private ProgressDialog mProgressDialog;
                    protected void onPreExecute() {
                    mProgressDialog = new ProgressDialog(ChatActivity.this.getActivity());
                    mProgressDialog.setMessage(ChatActivity.this.getText(R.string.msg_inProgress));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
                @Override
                protected void onPostExecute(JSONObject res) {
                    mProgressDialog.dismiss();

                    // null means failure, an empty message means success
                    String errorMessage = null;
                    // errorMessage stays null for a null response or a status other than "ok", and
                    // becomes empty on success.
                    do {
                        if (res != null) {
                            String status = res.optString("status");
                            if (!"ok".equals(status)) {
                                break;
                            }
                        } else {
                            break;
                        }
                        errorMessage = "";
                    } while (false);

                    if (errorMessage == null) {
                        errorMessage = ChatActivity.this.getString(R.string.msg_err_failed_checkConnection);
                    }

                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(ChatActivity.this.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }

                    // An empty errorMessage means success, so the listener gets true exactly when
                    // no toast was shown.
                    if (listener != null) {
                        listener.onAction(TextUtils.isEmpty(errorMessage));
                    }
                }

            }, params);}

    /**
     * Opens the group screen on this group for inviting.
     */
    private void doShowGroupInvite() {
        Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
        intent.putExtra(App.EXTRA_GROUP, ((GroupChatParam)mChatParam).targetGroup);
        startActivity(intent);
    }

    /**
     * Splits the loaded member rows into members and invites for the edit screen; it reads
     * mGroupContactInfoList, which the group loader fills.
     */
    private void doShowEditGroup() {
        Intent intent = new Intent(getApplicationContext(), GroupEditActivity.class);
        intent.putExtra(App.EXTRA_GROUP, ((GroupChatParam)mChatParam).targetGroup);
        ArrayList<String> members  = new ArrayList<String>();
        ArrayList<String> invites  = new ArrayList<String>();
        for(GroupContactInfo ex: mGroupContactInfoList){
            if(ex != null) {
                if ("member".equals(ex.state)) {
                    members.add(ex.user);
                } else if ("invite".equals(ex.state)) {
                    invites.add(ex.user);
                }
            }
        }
        intent.putStringArrayListExtra(App.EXTRA_MEMBER_LIST, members);
        intent.putStringArrayListExtra(App.EXTRA_INVITE_LIST, invites);
        startActivity(intent);
    }

    /**
     * Confirms and leaves the group; on success the screen returns to the main screen.
     */
    private void doShowGroupLeave() {
        CustomAlertDialog.Builder b = new CustomAlertDialog.Builder(getActivity());
        b.setMessage(R.string.msg_confirm_leave_group)
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
             public void onCancel(DialogInterface dialog) {
                 dialog.dismiss();
             }
         })
         .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
             }
         })
         .setPositiveButton(R.string.com_leave_group, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();

                 doGroupLeave(new ActionResultListener<Boolean>() {
                                  @Override
                                  public void onAction(Boolean result) {
                                      if (result) {
                                          doBackToMain();
                                      }
                                  }
                              }
                 );
             }
         });
        b.create().show();
    }

    /**
     * Leaves the group by the name before "@". The listener receives true on success and false on
     * any failure, including a network failure.
     */
    private void doGroupLeave(final ActionResultListener<Boolean> listener) {
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(this.getActivity()));
        params.putString("mode", "leave");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        params.putString("groupname", ((GroupChatParam)mChatParam).targetGroup.split("@")[0]);

        ApiHelper.call(this, "https://chat-service.example/api/001/group.php", params,
                       new ApiHelper.CallAdapter(this) {
                           @Override
                           public boolean onSuccess(JSONObject json) {
                               Toast.makeText(getApplicationContext(),
                                              R.string.msg_info_leavedGroup,
                                              Toast.LENGTH_SHORT
                               ).show();
                               if(listener != null) {
                                   listener.onAction(true);
                               }
                               return true;
                           }

                           @Override
                           public void onFailure(JSONObject json) {
                               super.onFailure(json);
                               if(json == null) {
                                   Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                               }
                               if(listener != null) {
                                   listener.onAction(false);
                               }
                           }
                       }
        );
    }

    /**
     * Converts the old party and returns to the main screen when that succeeds.
     */
    private void doShowConvertParty() {
        doConvertParty(new ActionResultListener<Boolean>() {
                           @Override
                           public void onAction(Boolean result) {
                               if(result) {
                                   doBackToMain();
                               }
                           }
                       }
        );
    }

    /**
     * Blocks the partner. It needs network and MQTT and removes the contact from CoreService when
     * present. It then adds the name to a block editor and sends the whole block list; the editor
     * is committed and restrictions recomputed only when the server accepts.
     */
    private void doBlockUser() {

        String targetUser = ((UserChatParam)mChatParam).targetUser;

        boolean canProceed = false;

        CoreService service = getCoreService();
        do {

            if (!mApp.isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                break;
            }

            if (!CoreService.isCommunicable(service)) {
                Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                break;
            }

            // A failed contact removal stops the block before anything is sent.
            if(service.exiContact2(targetUser)) {
                if (!service.delContact2(targetUser)) {
                    break;
                }
            }
            Log.d("!!!!!!LeaveUser","taidan");

            canProceed = true;
        } while(false);

        // When canProceed is false, a toast has already explained why.
        if(canProceed) {

            BlockManager.BlockEditor blockEditor = BlockManager.getInstance(getApplicationContext()).edit();

            blockEditor.add(UserUtil.parseUsername(targetUser));

            Bundle params = new Bundle();
            params.putAll(CtxUtil.getCommonApiParam(this.getActivity()));
            params.putString("username", mApp.getUsername());
            params.putString("password", mApp.getPassword());
            // send the whole block list; an empty list is sent as an empty value
            {
                // Example: entries {a: x, b: y} become "data[block][a][status]" = x and
                // "data[block][b][status]" = y. An empty list is sent as "data[block]" = "".
                Iterator<Map.Entry<String, String>> entries = blockEditor.iterator();
                if(entries.hasNext()) {
                    do {
                        Map.Entry<String, String> entry = entries.next();
                        String key = entry.getKey();
                        String val = entry.getValue();
                        params.putString(String.format("%s[%s][status]", "data[block]", key), val);
                    } while (entries.hasNext());

                } else {
                    params.putString("data[block]", "");
                }
            }

            // The editor is committed only inside onSuccess, so a rejected request leaves the
            // stored block list unchanged.
            ApiHelper.call(this.getActivity(), "https://chat-service.example/api/001/update.php", params,
                           new ApiHelper.CallAdapter(this.getActivity()) {
                @Override
                public boolean onSuccess(JSONObject json) {
                    blockEditor.commit();
                    doChangeMode();
                    return true;
                }
            });
        }
    }

    /**
     * Turns an old party into a new server party with the same members, using names before "@". It
     * then renames the party in exchange_party and exchange inside one transaction. When either
     * update changes no row, the transaction is rolled back and failure is reported.
     */
    private void doConvertParty(final ActionResultListener<Boolean> listener) {

        OldPartyChatParam chatParam = (OldPartyChatParam) mChatParam;

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(this.getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        // Empty member names are skipped.
        List<String> array = new ArrayList<>();
        for(String user : chatParam.targetUserList) {
            if(!TextUtils.isEmpty(user)) {
                array.add(user.split("@")[0]);
            }
        }

        params.putStringArray("members[]", array.toArray(new String[array.size()]));

        ApiHelper.call(this, "https://chat-service.example/api/001/party.php", params,
                       new ApiHelper.CallAdapter(this) {
                           @Override
                           public boolean onSuccess(JSONObject json) {
                               do {
                                   if(json == null) {
                                       Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                                       if(listener != null) {
                                           listener.onAction(false);
                                       }
                                       break;
                                   }
                                   String partyname = json.optString("partyname");
                                   if(TextUtils.isEmpty(partyname)) {
                                       return false;
                                   }

                                   Long aid = mApp.getAID();
                                   SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
                                   boolean status = false;

                                   // move the old party's members and messages to the new party name
                                   db.beginTransaction();
                                   try {
                                       ContentValues cv;

                                       do {
                                           cv = new ContentValues();
                                           cv.put("party", partyname);
                                           // 1 > count means no row was updated, which ends the
                                           // attempt with status false.
                                           if (1 > db.update("exchange_party", cv,
                                                             String.format("%s = ? AND %s = ?",
                                                                           "aid", "party"),
                                                             new String[]{String.valueOf(aid), chatParam.targetParty})) {
                                               break;
                                           }

                                           cv = new ContentValues();
                                           cv.put("party", partyname);
                                           if (1 > db.update("exchange", cv,
                                                             String.format("%s = ? AND %s = ?",
                                                                           "aid", "party"),
                                                             new String[]{String.valueOf(aid), chatParam.targetParty})) {
                                               break;
                                           }

                                           status = true;
                                       } while(false);
                                       // Only a fully successful pair of updates is committed;
                                       // endTransaction in finally rolls back otherwise.
                                       if (status) {
                                           db.setTransactionSuccessful();
                                       }
                                   } finally {
                                       db.endTransaction();
                                   }

                                   if (status) {
                                       Toast.makeText(getApplicationContext(), R.string.msg_info_convertedIntoNewType, Toast.LENGTH_SHORT).show();
                                       if(listener != null) {
                                           listener.onAction(true);
                                       }
                                   } else {
                                       Toast.makeText(getApplicationContext(), R.string.msg_err_failedToConvertIntoNewType, Toast.LENGTH_SHORT).show();
                                       if(listener != null) {
                                           listener.onAction(false);
                                       }
                                   }
                               } while (false);
                               return true;
                           }
                           @Override
                           public void onFailure(JSONObject json) {
                                super.onFailure(json);
                                if(listener != null) {
                                    listener.onAction(false);
                                }
                           }
                       }
        );
    }

    /**
     * 背景編集ダイアログを表示する
     */
    private void doShowEditBackground() {
        // Item 0 picks from the album, item 1 takes a photo, and item 2 clears the stored
        // background by setting it to an empty string.
        AlertDialog dlg = new AlertDialog.Builder(ChatActivity.this)
                .setItems(getResources().getStringArray(R.array.chat_select_backgrond),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            // アルバムから選択
                            mPhotoManager.doReqGetContent(REQUEST_GET_IMAGE_CHAT_BACKGROUND);
                            break;
                        case 1:
                            // カメラから撮影
                            mPhotoManager.doReqImageCapture(REQUEST_GET_CAMERA_CHAT_BACKGROUND);
                            break;
                        case 2:
                            // 設定されている画像を解除
                            mApp.setChatBackground("");
                            doRefreshChatBackground();
                            break;
                        }
                    }
                }).create();

        dlg.show();
    }

    /**
     * Toggles the overlay by its current visibility.
     */
    private void switchGroupOverlay() {
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            closeGroupOverlay(null);
        } else {
            openGroupOverlay();
        }
    }

    /**
     * Ignores a disabled or already visible overlay. The slide-in animation is created once and
     * makes the view visible when it starts.
     */
    private void openGroupOverlay() {
        if (!myGroupOverlay.isEnabled()) {
            return;
        }
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            return;
        }

        // アニメーション設定
        if (mAnimMoveInTop == null) {
            // Created once and reused for every opening.
            mAnimMoveInTop = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.move_in_top_self);
            mAnimMoveInTop.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    myGroupOverlay.setVisibility(View.VISIBLE);
                }
            });
        }
        myGroupOverlay.startAnimation(mAnimMoveInTop);
    }

    /**
     * Does nothing when the overlay is not visible. A given listener replaces the default
     * hide-on-end listener, so it must hide the overlay itself, as both onClick listeners do.
     */
    public void closeGroupOverlay(final Animation.AnimationListener listener) {
        if (myGroupOverlay.getVisibility() != View.VISIBLE) {
            return;
        }

        // アニメーション設定
        if (mAnimMoveOutTop == null) {
            mAnimMoveOutTop = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.move_out_top_self);
        }
        // The listener is set on the shared animation object, so the latest caller's listener is
        // the one that runs.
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

    /**
     * Counts only rows in state "member"; invited rows are not counted, and a null list counts as
     * 0.
     */
    private Integer getCountGroupMember(List<GroupContactInfo> parties) {
        Integer countMember = 0;
        if (parties != null) {
            for (GroupContactInfo party : parties) {
                if ("member".equals(party.state)) {
                    countMember++;
                }
            }
        }
        return countMember;
    }

    /**
     * ダウンロード前のグリーティングがある場合に表示されるダイアログ
     * 
     * @param greetingBody
     *            使用できないグリーティング情報
     */
    public void showInAvailableGreetingDialog(final ChatInfo.GreetingBody greetingBody) {

        // Asks to download greeting data. OK shows a 0 to 100 progress dialog and starts the
        // download, and mGreetingDownloadReceiver updates and dismisses the dialog.
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_confirm_greeting_download)).setCancelable(false);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mProgressDialog = new ProgressDialog(ChatActivity.this);
                mProgressDialog.setMessage(getString(R.string.com_downloading_update));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMax(100);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                mGreetingManager.download();
                // ダイアログを閉じる(ダウンロードキャンセル or ダウンロード完了)
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // On dismiss, status 2 opens the greeting screen or the preview of
                        // greetingBody, and status 1 cancels the download; other values only drop
                        // the dialog.
                        int status = mApp.getGreetingDownloadStatus();
                        if (status == 2) {
                            if (greetingBody == null) {
                                doStartGreeting(false);
                            } else {
                                doStartPreview(greetingBody.getGreetingBg(),
                                        greetingBody.getGreetingChara(),
                                        greetingBody.getGreetingOthers(),
                                        greetingBody.getGreetingCaligra(),
                                        greetingBody.getGreetingCaligraX(),
                                        greetingBody.getGreetingCaligraY());
                            }
                        } else if (status == 1) {
                            mGreetingManager.cancelDownload();
                        }
                        mProgressDialog = null;
                    }
                });
            }
        });
        builder.create().show();
    }

    /**
     * 転送選択画面を表示する
     * 
     * @param position 選択するメッセージ位置
     */
    public void changeDisplayTransferMessage(final int position) {
        // Switches the list to multiple choice with the given row checked and shows the transfer
        // button. ChatAdapter.sViewMode is static, so every ChatAdapter sees the mode.
        mMainHandler.post(new Runnable() {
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
     * メッセージ削除画面を表示する
     * 
     * @param position 選択するメッセージ位置
     */
    public void changeDisplayDeleteMessage(final int position) {
        // Same switch for deletion, showing the delete button instead.
        mMainHandler.post(new Runnable() {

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
     * 通常メッセージ画面を表示する
     */
    public void changeDisplayNormalMessage() {
        // Returns to the normal list view. The input overlay stays hidden for restricted chats and
        // is shown for the others.
        mMainHandler.post(new Runnable() {

            public void run() {
                // The same five flags as in doChangeMode decide whether input is shown.
                if (mBlocked || isTconnectUser || isPublicAccount || isDeletedFriend
                        || isBlockedFriend) {
                    myInputOverlay.setVisibility(View.GONE);
                } else {
                    myInputOverlay.setVisibility(View.VISIBLE);
                }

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
     * True when at least one row is checked.
     */
    private boolean isCheckedAnyMessage() {
        boolean result = false;
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Position 0 means use the checked rows, with a toast when none is checked. Any other position
     * transfers only that row, as requested from doInitialize. The exchange ids go to
     * ContactSelectActivity and the list returns to normal view.
     */
    private void doTransferMessage(int position) {
        ArrayList<Integer> exchangeIds = new ArrayList<Integer>();
        // Only talk rows carry an exchange id; other rows are skipped.
        if (position != 0) {
            ChatInfo chatInfo = (ChatInfo) myListView.getItemAtPosition(position);
            if (chatInfo instanceof TalkChatInfo) {
                exchangeIds.add(((TalkChatInfo) chatInfo).getExchangeId());
            }
        } else {
            boolean checked = isCheckedAnyMessage();
            if (!checked) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection),
                        Toast.LENGTH_LONG).show();
                return;
            }

            for (int i = 0; i < myListView.getCount(); i++) {
                if (myListView.isItemChecked(i)) {
                    ChatInfo chatInfo = (ChatInfo) myListView.getItemAtPosition(i);
                    if (chatInfo instanceof TalkChatInfo) {
                        exchangeIds.add(((TalkChatInfo) chatInfo).getExchangeId());
                    }
                }
            }
        }

        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putIntegerArrayListExtra(App.EXTRA_EXCHANGE_ID_LIST, exchangeIds);
        startActivity(intent);

        changeDisplayNormalMessage();
    }

    /**
     * Confirms before deleting the checked rows locally; with no rows checked it only toasts.
     */
    private void confirmDeleteLocalMessage() {
        boolean checked = isCheckedAnyMessage();
        if (!checked) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection),
                    Toast.LENGTH_LONG).show();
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
                }).create().show();
    }

    /**
     * Offers deleting for this user only, deleting on both sides, or cancel; with no rows checked
     * it only toasts.
     */
    private void confirmDeleteSyncMessage() {
        boolean checked = isCheckedAnyMessage();
        if (!checked) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection),
                    Toast.LENGTH_LONG).show();
            return;
        }

        String message = getString(R.string.msg_confirm_message_sync_delete);

        // The positive button deletes locally and the sub button sends the sync delete.
        new DeleteAlertDialog.Builder(getActivity()).setMessage(message)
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
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Deletes the checked rows locally by id. For ordinary chats it then rewrites the conversation
     * summary from the newest remaining message, or deletes the summary when no message is left.
     */
    private void doDeleteLocalMessage() {
        List<Integer> ids = new ArrayList<Integer>();
        List<Long> fpUserids = new ArrayList<Long>();
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo chatInfo = (ChatInfo) myListView.getItemAtPosition(i);
                if (chatInfo instanceof TalkChatInfo) {
                    TalkChatInfo info = (TalkChatInfo) chatInfo;
                    if (isFriendPlazaChat()) {
                        ids.add(info.getFriendPlazaMessageId());
                        fpUserids.add(info.getFriendPlazaUserId());
                    } else {
                        ids.add(info.getExchangeId());
                    }
                }
            }
        }
        // Friend plaza rows are deleted by their own ids and keep no summary.
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        if (isFriendPlazaChat()) {
            DbFriendplazaMessage.deleteByIdList(db, ids);
        } else {
            DbExchange.deleteByIdList(db, ids);

            String strUser = "";
            String strGUser = "";
            String strParty = "";
            DbExchange latestExchange = null;
            if (mChatParam instanceof UserChatParam) {
                strUser = ((UserChatParam) mChatParam).targetUser;
            } else if (mChatParam instanceof GroupChatParam) {
                strGUser = ((GroupChatParam) mChatParam).targetGroup;
            } else if (mChatParam instanceof PartyChatParam) {
                strParty = ((PartyChatParam) mChatParam).targetParty;
            }

            // The newest remaining message of this conversation becomes the new summary.
            if (mChatParam instanceof UserChatParam) {
                latestExchange = DbExchange.getLatestExchangeByUser(db, strUser);
            } else if (mChatParam instanceof GroupChatParam) {
                latestExchange = DbExchange.getLatestExchangeByGroup(db, strGUser);
            } else if (mChatParam instanceof PartyChatParam) {
                latestExchange = DbExchange.getLatestExchangeByParty(db, strParty);
            }

            // The summary row is found by the same query shape as in doSendMessageNoToast; its id,
            // when found, is copied into the new summary before save.
            if (latestExchange != null) {
                DbLatestMessage msg = new DbLatestMessage();
                StringBuilder sb = new StringBuilder();
                String target;
                if (!TextUtils.isEmpty(strParty)) {
                    sb.append("SELECT latest_message._id FROM latest_message WHERE 1=1");
                    sb.append(" AND latest_message.aid = ?");
                    sb.append(" AND latest_message.party = ?");
                    target = strParty;
                } else if (!TextUtils.isEmpty(strGUser)) {
                    sb.append("SELECT latest_message._id FROM latest_message WHERE 1=1");
                    sb.append(" AND latest_message.aid = ?");
                    sb.append(" AND latest_message.guser = ?");
                    target = strGUser;
                } else {
                    sb.append("SELECT latest_message._id FROM latest_message WHERE 1=1");
                    sb.append(" AND latest_message.aid = ?");
                    sb.append(" AND latest_message.user = ?");
                    sb.append(" AND COALESCE(LENGTH(latest_message.party),0) < 1");
                    sb.append(" AND COALESCE(LENGTH(latest_message.guser),0) < 1");
                    target = String.valueOf(strUser);
                }
                // 対象名はバインド引数で渡す
                Cursor c = db.rawQuery(sb.toString(),
                        new String[] {
                            Long.toString(mApp.getAID()), target
                        });
                if (c != null && c.moveToFirst()) {
                    msg.id = c.getLong(0);
                }
                if (c != null) {
                    c.close();
                }

                msg.aid = latestExchange.aid;
                msg.party = latestExchange.party;
                msg.user = latestExchange.user;
                msg.type = latestExchange.type;
                msg.body = latestExchange.body;
                msg.extra = latestExchange.extra;
                msg.datetime = latestExchange.datetime;
                msg.uuid = latestExchange.uuid;
                msg.guser = latestExchange.guser;
                msg.biz = latestExchange.biz;

                msg.save(db);
            } else {
                // No message left: the summary for this conversation is deleted, matched by mode.
                if (mChatParam instanceof UserChatParam) {
                    DbLatestMessage.deleteByUser(db, mApp.getAID(), strUser,
                            "office".equals(mApp.getAppMode()));
                } else if (mChatParam instanceof GroupChatParam) {
                    DbLatestMessage.deleteByGroup(db, mApp.getAID(), strGUser,
                            "office".equals(mApp.getAppMode()));
                } else if (mChatParam instanceof PartyChatParam) {
                    DbLatestMessage.deleteByParty(db, mApp.getAID(), strParty,
                            "office".equals(mApp.getAppMode()));
                }
            }
        }

        // Reloads and leaves selection mode.
        doRefresh(false, false, false);
        changeDisplayNormalMessage();
    }

    /**
     * Collects the checked talk rows and passes them to doSendSyncDelete.
     */
    private void doDeleteSyncMessage() {
        List<TalkChatInfo> targets = new ArrayList<TalkChatInfo>();
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo chatInfo = (ChatInfo) myListView.getItemAtPosition(i);
                if (chatInfo instanceof TalkChatInfo) {
                    targets.add((TalkChatInfo) chatInfo);
                }
            }
        }

        doSendSyncDelete(targets);
    }

    /**
     * Lets list rows check or uncheck themselves.
     */
    public void setItemChecked(final int position, final boolean value) {
        myListView.setItemChecked(position, value);
    }

	//----------------------------------------------------------------------------------------------------
	// 絵文字
	//----------------------------------------------------------------------------------------------------

	private void initialEmojiViewPager(){
		// The pager reads mEmojiSparseArray, which refreshEmoji fills. A tapped emoji is inserted
		// and recorded in the history.
		mEmojiPagerAdapter = new EmojiPagerAdapter(getApplicationContext(), mEmojiSparseArray, new EmojiPagerAdapter.IEmojiPagerAdapterListener() {

			@Override
			public void onGridItemClicked(Res.Emo emo) {
				doEmojiGridItemClicked(emo);

				//履歴
				refreshEmojiHistory(emo);
			}

		});
		// Swiping to a page selects its tab, remembers its category and scrolls the tab into view.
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

	/**
	 * Rebuilds tabs and pages together. Each category from Res.getEmojiSparseArray adds one tab,
	 * labelled by its first emoji's category, and one page in the same order; then the last used
	 * category is selected again.
	 */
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

		// The adapter is notified once, after all pages are in place.
		mEmojiPagerAdapter.notifyDataSetChanged();

		//前回選択していたタブを表示する
		setInitialSelectedEmojiTab();

	}

	/**
	 * Creates one emoji category tab showing the category's image. Its tag holds the category
	 * code, which getEmojiTabIndex matches.
	 */
	private void addEmojiTab(Res.EmoCategory emoCategory){

		// Inflated with myStampTabLayout only to get layout parameters (attachToRoot false); the
		// view is added to myEmojiTabLayout below.
		View _view = getLayoutInflater().inflate(R.layout.tab_chat_item, myStampTabLayout, false);
		TextView _textView = (TextView)_view.findViewById(R.id.myText);
		SpannableStringBuilder builder = new SpannableStringBuilder(emoCategory.getCode());
		Drawable _drawable = emoCategory.getDrawableForAnim(getApplicationContext(), _textView);
		builder.setSpan(ResUtil.createSpan(getApplicationContext(), _drawable),
				0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		_textView.setText(builder);
		_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Tapping the selected tab does nothing; tapping another one also leaves the
				// history grid.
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
		// When history was last shown, the grid appears and no category tab is marked. Otherwise
		// an unknown category falls back to tab 0.
		if("TAB_HISTORY".equals(code)){
			switchHistoryGridVisible(true);
			return;
		}

		switchHistoryGridVisible(false);

		//インデックス取得
		int index = getEmojiTabIndex(code);
		// -1 means the remembered category has no tab.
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
	 * Finds the tab whose tag equals code, or returns -1. getChildAt returns null for a position
	 * outside the group, so the first step at -1 is skipped by the null check.
	 */
	private int getEmojiTabIndex(String code){
		//最後に選択された絵文字タブのindexを取得する
		final int VIEW_POSITION_START		= -1;
		int index = -1;
		int tabCount = myEmojiTabLayout.getChildCount();
		// Example: tags [a, b, c] with code "b" returns 1.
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
	 * Inserts the code "(key)" at the cursor, covers exactly those characters with an image span
	 * and moves the cursor after it. Example: key "smile" inserted at 4 gives "(smile)", 7
	 * characters, spanned from 4 to 11.
	 */
	private void doEmojiGridItemClicked(Res.Emo emo){

		Drawable _drawable = emo.getDrawableForAnim(getApplicationContext(), myMessage);

		String _emoTag = "(" + emo.getKey() + ")";

		Object _imageSpan = ResUtil.createSpan(getApplicationContext(), _drawable);
		int startIndex = myMessage.getSelectionStart();
		// endIndex is measured from the insert position, so the span covers only the inserted
		// code.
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
		// The pager reads mStampSparseArray. Taps send or preview a stamp, a long press previews
		// it, and the download button opens the store or the pack's detail screen.
		mStampPagerAdapter = new StampPagerAdapter(getApplicationContext(), mStampSparseArray, new StampPagerAdapter.IStampPagerAdapterListener() {

			@Override
			public void onGridItemClicked(final String key) {

				// A second tap on the stamp already in the preview sends it. Otherwise the tap
				// previews it when previews are enabled, or sends it at once when they are not.
				if(mStampPreview.isOpen() && key.equals(mStampPreview.getStampKey()) && !isSending){
					//選択したスタンプを送信する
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
				else{
					// Previews are switched on or off by a setting stored in mApp.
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

			// A long press always previews, whatever the preview setting.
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

				// Opening the store or a pack's detail screen sets mDenyCloseBottom, so the pad
				// stays open while the activity is in the background.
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

			// Swiping to a page selects its tab and remembers its code.
			@Override
			public void onPageSelected(int position) {

				//未選択状態に
				if(mSelectedStampTab != null){
					mSelectedStampTab.setSelected(false);
				}

				//選択
				mSelectedStampTab = myStampTabLayout.getChildAt(position);
				// Selecting the store tab's page returns before the tab is marked or remembered.
				if(mSelectedStampTab == null || "TAB_GO_CORNER".equals(mSelectedStampTab.getTag())){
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

	/**
	 * Rebuilds the strip. Keys 0 to n-1 get empty lists first so the pager has a page per pack,
	 * then a store tab is appended and each code gets a tab through addStamp, whose load callback
	 * fills that tab's page. With no packs only the store tab exists. A failed load leaves the
	 * strip empty.
	 */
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

				// With no packs the store tab is the only tab and the only page.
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
						// Every pack gets a placeholder page first, so page and tab indexes agree
						// before the entries arrive.
						mStampSparseArray.put(i, new ArrayList<DbStampEntry>());
						if(mStampPagerAdapter != null){
							mStampPagerAdapter.notifyDataSetChanged();
						}
					}

					//スタンプGO追加
					DbStampPack stampPack = new DbStampPack();
					// The store tab goes last, after every pack.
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
	 * Creates one stamp tab. For a pack it loads the tab icon and then the entries. With isFirst
	 * the new tab is inserted at index 0 and the pages move up by one. The store tab gets a fixed
	 * icon and triggers the initial selection and scroll.
	 */
	private void addStamp(final String key, final boolean isFirst){

		final View _view = getLayoutInflater().inflate(R.layout.tab_chat_item, myStampTabLayout, false);

		// Pack tabs load their icon first; the entry list is loaded only when the icon loads.
		if(!"TAB_GO_CORNER".equals(key)) {
			//スタンプパックのタブアイコンを取得
			mStampManager.loadPackTab(key, new StampManager.OnLocalStampLoadListener() {

				@Override
				public void onLocalStampLoaded(boolean success, Bitmap resource) {
					if(!success){
						return;
					}

					resource.setDensity(DisplayMetrics.DENSITY_XHIGH);
					ImageView icon = (ImageView) _view.findViewById(R.id.icon);
					icon.setImageBitmap(resource);
					// Codes starting with "o" show the mySoundCheck view on the tab.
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
								// An empty pack gets one placeholder entry with its code and id 0,
								// so its page is not empty.
								DbStampEntry stampEntry = new DbStampEntry();
								stampEntry.code = key;
								stampEntry.id = 0L;
								stampEntryList.add(stampEntry);
							}

							// isFirst places the new pack at key 0, matching its tab at index 0.
							if(isFirst){
								int size = mStampSparseArray.size();
								// Example: keys 0, 1, 2 become 1, 2, 3. Copying runs from the top
								// down, so no list is overwritten before it is moved.
								for (int i = size - 1; i >= 0; i--) {
									List<DbStampEntry> _stampEntryList = mStampSparseArray.valueAt(i);
									mStampSparseArray.put(i + 1, _stampEntryList);
								}
								//先頭に追加
								mStampSparseArray.put(0, stampEntryList);
								if(mStampPagerAdapter != null){
									mStampPagerAdapter.notifyDataSetChanged();
								}

								// An existing selection keeps showing its pack, now at a shifted
								// index. Without a selection the new tab becomes the selected one.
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
								// The page key is the tab's position in the strip at the time the
								// entries arrive.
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

		// A pack tab selects its page and remembers its code. The store tab opens the store and
		// keeps the pad open.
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
					startActivity(new Intent(getApplicationContext(), StampActivity.class).putExtra(App.EXTRA_GROUP, targetGroup));
				}

			}
		});

		//タブカテゴリでViewを探す
		_view.setTag(key);

		// isFirst inserts the tab at the front to match key 0; otherwise it is appended.
		if(isFirst){
			//先頭に追加
			myStampTabLayout.addView(_view, 0);
		}
		else{
			myStampTabLayout.addView(_view);
		}

	}

	/**
	 * Finds the stamp tab whose tag equals key, or returns -1. getChildAt returns null outside the
	 * group, so the step at -1 is skipped.
	 */
	private int getStampTabIndex(String key){
		//最後に選択されたタブのindexを取得する
		final int VIEW_POSITION_START		= -1;
		int index = -1;
		int lastIndex = myStampTabLayout.getChildCount();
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

	/**
	 * Selects the remembered pack tab, falling back to index 0. When the remembered index points
	 * at the store tab (index above 0), tab 0 is used instead. The store tab itself is never
	 * marked selected.
	 */
	private void setInitialSelectedStamp(){

		if(mSelectedStampTab != null){
			mSelectedStampTab.setSelected(false);
		}

		//最後に選択したスタンプを取得
		String key = mApp.getChatStampLastSelectCategory();
		int index = getStampTabIndex(key);
		if(index == -1){
			//初期値
			index = 0;
		}
		mSelectedStampTab = myStampTabLayout.getChildAt(index);
		// Only indexes above 0 are redirected, so a strip holding just the store tab still shows
		// its page.
		if(index > 0 && "TAB_GO_CORNER".equals(mSelectedStampTab.getTag())){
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

		// A null target and the history tab are never scrolled to.
		if(target == null){
			return;
		}
		if ("TAB_HISTORY".equals(target.getTag())) {
			return;
		}

		// Scrolls only when the tab is partly outside the strip's visible rectangle: to its left
		// edge when cut off on the left, or so that its right edge meets the strip's right edge.
		Rect rectf = new Rect();
		bar.getGlobalVisibleRect(rectf);
		int[] location = new int[2];
		target.getLocationOnScreen(location);
		boolean scroll = false;
		int pos = 0;
		// Example: strip visible from 0 to 720, tab 100 wide with left 1500 in the strip: pos =
		// 1500 - (720 - 100) = 880.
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
	 * Waits for layout so the tab's left is known, then scrolls to it. The listener removes itself
	 * once it has a position (pos above 0, or index 0), so later layouts do not move the strip. A
	 * null target registers nothing.
	 */
	private void scrollToSelectedTab(final int index, final HorizontalScrollView bar, final View target){

		ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final int pos = target.getLeft();
				// A tab not yet laid out has left 0. Unless it is the first tab, the listener
				// keeps waiting for a later layout.
				if(index == 0 || pos > 0){
					// タブを指定位置に移動する
					bar.post(new Runnable() {
						public void run() {
							bar.scrollTo(pos, 0);
						}
					});

					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						target.getViewTreeObserver().removeGlobalOnLayoutListener(this); // 重複してはいけないため
					}
					else {
						target.getViewTreeObserver().removeOnGlobalLayoutListener(this); // 重複してはいけないため
					}
				}
			}
		};
		// The listener is created before the null check, but it is only registered for a real
		// view.
		if(target != null){
			target.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
		}

	}

	/**
	 * Shows the history grid and records it as the last emoji category.
	 */
	private void doClickEmojiHistory(){
		//履歴タブのグリッドを表示する
		switchHistoryGridVisible(true);
	}

    /**
     * Maps intent extras to a ChatParam. A party name wins over a group, and a group over users. A
     * single user becomes a user, public or official param by prefix, and several users are looked
     * up as an existing party. A party name starting with "party." is a new party; any other
     * becomes an old party with its stored members. Input that matches nothing gives null.
     */
    public static class ChatParamFacotry {
        public static ChatParam create(
                SQLiteDatabase db,
                Long aid,
                String party,
                String group,
                List<String> user, Long userId) {
            ChatParam result = null;
            // Without a party the group is checked next, then the user list.
            if (TextUtils.isEmpty(party)) {
                if (!TextUtils.isEmpty(group)) {
                    result = new GroupChatParam(group);
                } else {
                    if (user != null && user.size() > 0) {
                        // Example: ["official.x"] gives OfficialChatParam; ["foo"], with no known
                        // prefix, gives null.
                        if (user.size() == 1) {
                            String u = user.get(0);
                            if (!TextUtils.isEmpty(u)) {
                                if (u.startsWith("user.") || u.startsWith("public.")) {
                                    result = (userId != null) ?  new ChatActivity.UserChatParam(u, userId) : new ChatActivity.UserChatParam(u);
                                } else if (u.startsWith("official.")) {
                                    result = new ChatActivity.OfficialChatParam(u);
                                }
                            }
                        } else {
                            // Several users are matched to a stored party. The first row's party
                            // name decides the kind, and for an old party every row's user joins
                            // the member list.
                            List<DbExchangeParty> partyList = DbExchangeParty.obtainByUsers(db, aid, user);
                            if (partyList.size() > 0) {
                                DbExchangeParty p0 = partyList.get(0);
                                if (p0.party.startsWith("party.")) {
                                    result = new NewPartyChatParam(p0.party);
                                } else {
                                    String partyName = p0.party;
                                    List<String> userList = new ArrayList<>();
                                    for (DbExchangeParty p : partyList) {
                                        userList.add(p.user);
                                    }
                                    result = new OldPartyChatParam(partyName, userList);
                                }
                            }
                        }
                    }
                }
            } else {
                // A "party." prefix needs no lookup. Any other name must have stored rows, or the
                // result stays null.
                if (party.startsWith("party.")) {
                    result = new NewPartyChatParam(party);
                } else {
                    List<DbExchangeParty> partyList = DbExchangeParty.findByParty(db, aid, party);
                    if (partyList.size() > 0) {
                        String partyName = partyList.get(0).party;
                        List<String> userList = new ArrayList<>();
                        for (DbExchangeParty p : partyList) {
                            userList.add(p.user);
                        }
                        result = new OldPartyChatParam(partyName, userList);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Showing history also records TAB_HISTORY as the last emoji category and unmarks the category
     * tab. Hiding it leaves the stored category to the caller.
     */
    private void switchHistoryGridVisible(boolean b) {
        if (b) {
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
     * Loads the stored history into the grid's list. A tap inserts that emoji and moves it into
     * the history again.
     */
    private void initialEmojiHistoryGridAdapter() {
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter = new HistoryGridAdapter(
                getApplicationContext(), R.layout.griditem_emo, mEmojiHistoryList);
        myHistoryGrid.setAdapter(mEmojiHistoryGridAdapter);
        myHistoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Res.Emo emo = mEmojiHistoryList.get(position);
                doEmojiGridItemClicked(emo);
                refreshEmojiHistory(emo);
            }
        });
    }

    /**
     * Records the emoji in mApp, then refills the shared list from mApp's history and notifies the
     * grid.
     */
    private void refreshEmojiHistory(Res.Emo emo) {
        mApp.setEmojiHistory(emo);
        mEmojiHistoryList.clear();
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter.notifyDataSetChanged();
    }

    /**
     * Pair with releaseSendMessage; every send path ends by releasing the lock.
     */
    private void lockSendMessage() {
        isSending = true;
        mySend.setEnabled(false);
    }

    private void releaseSendMessage() {
        isSending = false;
        mySend.setEnabled(true);
    }

    /**
     * Asks the server whether the friend plaza partner can receive. Code "2000" runs the callback
     * when is_contact is set and a callback exists; otherwise it releases the send lock. Codes
     * "2001" to "2003" mark the partner deleted and disable input. Other codes, HTTP errors, JSON
     * errors and empty responses release the lock.
     */
    private void executeCheckUserStatus(boolean is_contact, boolean isShowToast, Runnable callback) {
        // Offline with is_contact and isShowToast both set, the check stops before calling the
        // server and releases the lock.
        if (!mApp.isNetworkAvailable() && isShowToast && is_contact) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
            releaseSendMessage();
            return;
        }

        Bundle parameters = new Bundle();
        parameters.putLong("id", mFriendPlazaUser.id);
        if (is_contact) {
            parameters.putBoolean("is_contact", is_contact);
        }

        ApiRequester.executeParallel(mApp, "https://chat-service.example/service/v1/friend_circle/send_confirm", BaseApiTaskWithToken.METHOD.POST, parameters, new ApiRequester.ApiVFinishCallback() {
            @Override
            public void callback(String jsonContent) {
                if(!TextUtils.isEmpty(jsonContent)){
                    try {
                        JSONObject api_res_localobj = new JSONObject(jsonContent);
                        // The HTTP status is read from the JSON text itself, under "http_status".
                        int locResponseStatusCode = api_res_localobj.getInt("http_status");
                        if (locResponseStatusCode == HttpURLConnection.HTTP_OK) {
                            // Example: code "2000" with is_contact true and a callback runs the
                            // send; with is_contact false it only releases the lock.
                            if (api_res_localobj.getString("code").equals("2000")) {
                                if (is_contact) {
                                    if (callback != null) {
                                        callback.run();
                                    } else {
                                        releaseSendMessage();
                                    }
                                } else {
                                    releaseSendMessage();
                                }
                            } else if (api_res_localobj.getString("code").equals("2001")) {
                                if (isShowToast) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.msg_err_friend_not_open), Toast.LENGTH_SHORT).show();
                                }
                                ChatActivity.this.isDeletedFriend = true;
                            } else if (api_res_localobj.getString("code").equals("2002")) {
                                if (isShowToast) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                                }
                                ChatActivity.this.isDeletedFriend = true;
                            } else if (api_res_localobj.getString("code").equals("2003")) {
                                if (isShowToast) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                                }
                                ChatActivity.this.isDeletedFriend = true;
                            }else {
                                releaseSendMessage();
                            }
                            // Once the partner is marked deleted, the same input controls as in
                            // the deleted receiver are disabled.
                            if (isDeletedFriend) {
                                mySwitchExtraPad.setEnabled(false);
                                myMenuKeyboard.setEnabled(false);
                                myMessage.setHint(R.string.com_no_send);
                                myMessage.setEnabled(false);
                                mySend.setEnabled(false);
                                myMenuEmoji.setEnabled(false);
                                myMenuStamp.setEnabled(false);
                                myMenuDrawMail.setEnabled(false);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
                            releaseSendMessage();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        releaseSendMessage();
                    }
                } else {
                    //ネットワーク切断
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    releaseSendMessage();
                    return;
                }
            }
        });
    }

    /**
     * A friend plaza chat is one opened with a FriendPlazaUser extra; many send paths first run
     * executeCheckUserStatus for it.
     */
    public boolean isFriendPlazaChat(){
        return mFriendPlazaUser != null;
    }

    /**
     * Shows a download error that can only be closed with OK.
     */
    private void showDownloadFailedDialog(String message) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(ChatActivity.this)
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

    /**
     * Dim layer shown behind the quick action menu; hideBackgroundGray runs when the menu is
     * dismissed.
     */
    private void showBackgroundGray() {
        FrameLayout backgroundGray = findViewById(R.id.backgroundGray);
        backgroundGray.setVisibility(View.VISIBLE);
    }

    private void hideBackgroundGray() {
        FrameLayout backgroundGray = findViewById(R.id.backgroundGray);
        backgroundGray.setVisibility(View.GONE);
    }

    /**
     * Fetches the user's team profile and writes its administrator value into the stored team,
     * which mApp then saves. Errors and failures are ignored.
     */
    private void checkIsAdmin(String userId) {
        BaseCallbackTask<UserProfileTeamAppliedResponse> baseCallbackTask = new GetUserProfileTeamTask(getActivity(), userId);
        mCompositeDisposable.add(baseCallbackTask.observable(new BaseCallback.OnFinishCallbackListener() {

            @Override
            public void onSuccess(Object response, Headers headers) {
                UserProfileTeamAppliedResponse userProfileTeamAppliedResponse = (UserProfileTeamAppliedResponse) response;
                if (userProfileTeamAppliedResponse != null && TeamSharePreferences.getInstance(getActivity()) != null) {
                    TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
                    teamInfo.setTeamAdministrator(CtxUtil.checkStringNull(userProfileTeamAppliedResponse.getTeamAdministrator()));
                    mApp.setTeamInfo(teamInfo, getCoreService());
                }
            }

            @Override
            public void onError(Object requestCode, Headers headers) {
            }
            @Override
            public void onFailed(Integer errorCode) {
            }
        }));
    }

    /**
     * Draw participants for the current chat, computed at construction. Users: this account and
     * the partner. Groups: the group name and the members in state "member", with invitedList left
     * null before the group loads. Parties: the party name, this account and every stored member.
     */
    public class DrawParams implements Serializable {

        String account, nickname;
        String[] elements;
        String exchange_party;
        String exchange_user;
        String exchange_guser;
        boolean receiver;
        /**
         * Initialised from mTitle when the object is created, before the constructor body runs.
         */
        String title = mTitle;
        String[] invitedList;

        public DrawParams(boolean receiver) {
            this.receiver = receiver;

            // The nickname is looked up only outside friend plaza chats and stays null there.
            final long aid = mApp.getAID();
            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
            this.account = mApp.getUsername();
            if(mFriendPlazaUser == null){
                this.nickname = DbPerson.findByUser(db, aid, account + "@messaging.example").nickname;
            }
            if (mChatParam instanceof UserChatParam) {
                UserChatParam userChatParam = (UserChatParam) mChatParam;
                this.elements = new String[]{this.account, StringUtils.parseName(userChatParam.targetUser)};
                this.exchange_user = userChatParam.targetUser;
                this.exchange_party = "";
                this.exchange_guser = "";
                this.invitedList = new String[]{this.account, StringUtils.parseName(userChatParam.targetUser)};
            } else if (mChatParam instanceof GroupChatParam) {
                GroupChatParam groupChatParam = (GroupChatParam) mChatParam;
                this.elements = new String[]{StringUtils.parseName(groupChatParam.targetGroup)};
                this.exchange_guser = groupChatParam.targetGroup;
                this.exchange_user = "";
                this.exchange_party = "";
                // Only rows in state "member" join the invited list; invited rows are left out.
                if(mGroupContactInfoList != null) {
                    List<String> array = new ArrayList<>();
                    //「member」ステータスのみ
                    for (GroupContactInfo dbListInfo : mGroupContactInfoList) {
                        if ("member".equals(dbListInfo.state)) {
                            array.add(StringUtils.parseName(dbListInfo.user));
                        }
                    }
                    this.invitedList = array.toArray(new String[array.size()]);
                }
            } else if (mChatParam instanceof PartyChatParam) {
                PartyChatParam partyChatParam = (PartyChatParam) mChatParam;
                this.exchange_party = partyChatParam.targetParty;
                this.elements = new String[]{exchange_party};
                this.exchange_user = "";
                this.exchange_guser = "";
                // This account comes first, followed by the stored party members.
                List<String> array = new ArrayList<>();
                array.add(this.account);
                List<DbExchangeParty> dbList = DbExchangeParty.findByParty(db, aid, partyChatParam.targetParty);
                for (DbExchangeParty dbListInfo : dbList) {
                    array.add(StringUtils.parseName(dbListInfo.user));
                }
                this.invitedList = array.toArray(new String[array.size()]);
            }
        }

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

    }

    private void addMainPadding() {
    }
}
