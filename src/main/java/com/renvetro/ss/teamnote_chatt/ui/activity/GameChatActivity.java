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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import butterknife.ButterKnife;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatOnTouchListener;
import com.vanniktech.rxpermission.RealRxPermission;
import android.util.Log;
import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetGameListTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.SyncScorePanelTask;
import com.renvetro.ss.teamnote_chatt.ui.response.GameListResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.GameTalkCurrentResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.SyncScorePanelResponse;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import java.net.HttpURLConnection;
import okhttp3.Headers;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Base64;
import android.view.ViewTreeObserver;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.ImageUtil;
import com.soundcloud.android.crop.Crop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import android.content.ContentResolver;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.AdapterView;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.manager.MaskManager;
import com.renvetro.ss.teamnote_chatt.phone.ViewNormalPhone;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.util.LruAnimatedStampCache;
import com.renvetro.ss.teamnote_chatt.util.LruStampCache;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;
import java.util.Date;
import java.util.Set;
import library.multiselector.common.LruImageCache;
import org.json.JSONArray;
import org.json.JSONObject;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.MimeTypeMap;
import butterknife.OnClick;
import com.renvetro.ss.common.AnimationAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.loader.ChatLoader;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;
import com.vanniktech.rxpermission.Permission;
import io.reactivex.functions.Consumer;
import java.io.InputStream;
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
import android.app.KeyguardManager;
import android.content.pm.ActivityInfo;
import android.provider.MediaStore;
import android.widget.PopupWindow;
import com.braratia.QuickAction.QuickAction;
import com.braratia.QuickAction.QuickActionWidget;
import com.renvetro.ss.painter.PainterActivity;
import android.content.ContentValues;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import java.util.Iterator;
import android.view.animation.AnimationUtils;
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
import java.io.Serializable;

/**
 * Chat screen with a message list, text input, emoji and stamp pads and an extra pad of attachment
 * actions. Layout binding and listener setup happen in doCreate, not onCreate.
 * チャット画面
 * メッセージ一覧画面
 * Chat screen whose actions depend on the runtime type of mChatParam. Each party or group action
 * casts it to the subtype it needs.
 * トーク会話画面.
 * Chat screen with emoji and stamp pickers. Each tab's tag holds its category or pack code;
 * "TAB_HISTORY" and "TAB_GO_CORNER" mark the history and store tabs.
 */
public class GameChatActivity extends ChatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on these together with
     * the literal codes 1 to 4, 20 and 1001 used by the video, invite and image-send flows, so a
     * new code must not collide with any of those values.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 10;
    private static final int REQUEST_GET_CONTENT = 21;
    private static final int REQUEST_PAINTER = 30;
    /**
     * Result of the greeting editor: the extras GREETING_BG, GREETING_CHARA, GREETING_OTHERS,
     * GREETING_CALIGRA and the two float coordinates are read back and sent as one greeting
     * message, or passed on after a partner status check in friend plaza chats.
     */
    private static final int REQUEST_GREETING = 40;
    private static final int REQUEST_GREETING_PREVIEW = 50;
    private static final int REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY = 60;
    private static final int REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN = 70;
    private static final int REQUEST_CONTACT_SELECT_FOR_SEND = 80;
    /**
     * Chat background requests. The camera variant first restores the non-fullscreen window flags
     * and then falls through into the gallery branch, so both end in beginCrop and finally in
     * handleCrop.
     */
    private static final int REQUEST_GET_IMAGE_CHAT_BACKGROUND = 90;
    private static final int REQUEST_GET_CAMERA_CHAT_BACKGROUND = 100;
    private static final int REQUEST_MAP = 102;
    private static final int REQUEST_CROP = 105;

    /**
     * Tag values of the special tabs. Most of the code compares against the same text written as a
     * literal, so the constants and those literals have to stay identical. TAB_HISTORY is also
     * stored in App as the last emoji category, and TAB_GO_CORNER tags the store tab appended
     * after the stamp packs.
     */
    private static final String TAB_HISTORY = "TAB_HISTORY";
    private static final String TAB_GO_CORNER = "TAB_GO_CORNER";

    /**
     * Child positions inside myViewFlipper handed to setDisplayedChild. They must follow the order
     * of the flipper's children in the layout: icon pad first, extra pad second.
     */
    private static final int CHILD_ID_ICON_PAD = 0;
    private static final int CHILD_ID_EXTRA_PAD = 1;

    /**
     * Set when a refresh is skipped because the keyguard restricts input, either in doStartup or
     * in doMessageReceived. onWindowFocusChanged performs the postponed doRefresh once focus
     * returns and clears the flag again.
     */
    private boolean mRefreshAtFocusChanged = false;

    /**
     * Send lock set by lockSendMessage and cleared by releaseSendMessage. Stamp taps, the preview
     * tap and the send button are ignored while it is true, so every path that locks must reach
     * releaseSendMessage; doSend, doSendPlain, doSendStamp and the failure branches of
     * executeCheckUserStatus call it.
     */
    private boolean isSending;
    /**
     * Set before opening the stamp detail or store screen so that doFinalize leaves the open pad
     * in place while the user is away; doFinalize resets it after checking it.
     */
    private boolean mDenyCloseBottom;

    /**
     * True after a camera or video result arrived. onStart then calls decrementRunningActivity
     * once, matching the incrementRunningActivity done before those external screens were started,
     * and clears the flag.
     */
    private boolean isForceIncrementRunning;
    /**
     * Guards the painter_uri extra so the painted image passed with the launch intent is uploaded
     * only on the first doStartup and not again on later runs.
     */
    private boolean firstStartUp = true; // 初回起動のとき true

    /**
     * Created empty in doCreate; onLoadFinished appends its contents behind the loaded rows when a
     * next-block load arrives.
     */
    private ArrayList<ChatInfo> mChatList;
    /**
     * Current chat target built by ChatParamFacotry in doStartup. Its runtime subtype decides the
     * title, the quick actions, the loader arguments, the enabled inputs and which column a saved
     * message fills; doStartup leaves the screen when the factory returns null.
     */
    private GameChatActivity.ChatParam mChatParam;
    private boolean mOnCheckIsTextEditor = true;
    // chat list
    private ArrayAdapter<ChatInfo> mAdapterChat;


    /** ダイアログ */
    private ProgressDialog mProgressDialog;

    /**
     * Holds the icon pad and the extra pad as its two children. It is GONE while neither pad is
     * open, and doOpenPad and doClosePad use that visibility to decide whether the input bar
     * slides.
     */
    private ViewFlipper myViewFlipper;
    /** 送信ボタン */
    private RelativeLayout mySend;
    /**
     * Visible only in delete selection mode set by changeDisplayDeleteMessage; myTransferButton
     * takes its place in transfer mode and both are hidden in normal mode.
     */
    private Button myDeleteButton;
    // Transfer & Delete
    private Button myTransferButton;
    /**
     * Root content container. Its measured width and height set both the crop aspect and the final
     * size of the chat background bitmap, and the unread message bar is inflated into it.
     */
    private ViewGroup myMain;
    // input group
    private ViewGroup myInput;
    /** メッセージ入力エディタ */
    private EditTextMessage myMessage;
    /**
     * Tab strips of the emoji and stamp pickers. Each child is a tab tagged with its category or
     * pack code, and a child's index is the page index of the matching pager, which
     * getEmojiTabIndex and getStampTabIndex rely on.
     */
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
    /** スタンププレビュー表示領域 */
    private ViewStampPreview mStampPreview;
    /**
     * Input bar container. Pad openings and closings animate it, and the transfer and delete
     * selection modes hide it so the action buttons take over the bottom of the screen.
     */
    private ViewGroup myInputOverlay;
    // overlay
    private ViewGroup myGroupOverlay;
    /** アイコンパッド */
    private ViewGroup myIconPad;
    /**
     * Phone entry in the extra pad. For chats other than one-to-one its children are replaced by
     * an empty TextView and it stops being clickable.
     */
    private ViewGroup myPhonePanel;
    /** 選択中メニュー */
    /** 選択中のメニュー */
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
    // Extra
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
    // Emoji & Stamp
    private ViewGroup myIconPadEmoji;
    /** アイコンパッド・スタンプ */
    private ViewGroup myIconPadStamp;

    /** 拡張アイコンパッド */
    private ViewGroup myExtraPad;

    /** 表情選択・履歴 */
    private LinearLayout myEmojiHistory;
    /** ペイン・戻る */
    private LinearLayout myEmojiBack;

    // members
    private ListView myListView;
    /**
     * Handed to PremiumHelper while the premium check behind the delete button runs.
     */
    private ProgressBar myProgressBar;
    // main group
    private DetectableKeyboardEventLayout myBaseLayout;

    /**
     * Input bar height captured at each window focus change.
     */
    private int mCurrentOverlayHeight;
    /**
     * First visible list position seen by the previous onScroll call. Comparing it with the new
     * position detects the moment the user scrolls up into the top rows, which starts loading the
     * older block.
     */
    private int mPreFirstVisibleItem = 0;

    private NameManager mNameManager;
    private HeaderManager mHeaderManager;
    private QuickActionBar mQuickActionGrid;
    /**
     * Created lazily in onLoadFinished when the messaging service cannot communicate yet. It
     * drains the send queue on the next connect success and then unregisters itself; doFinalize
     * also unregisters it.
     */
    private BroadcastReceiver mMqttConnectedReceiver;
    /**
     * Overlay slide animations, loaded on first use and reused for every later open and close.
     */
    private Animation mAnimMoveInTop;
    private Animation mAnimMoveOutTop;

    /**
     * Mode taken from the first intent that carries one. Because it is assigned only while still
     * null, a later intent with mode draw does not start the draw screen a second time.
     */
    private String mCurrentMode;

    /**
     * Business unique id of the chat. A non-empty value marks office mode: it becomes the biz flag
     * on saved rows and loader arguments, and it hides the greeting action.
     */
    private String mTargetBuniq;

    private RxPermission mRxPermission;

    private GreetingManager mGreetingManager;
    private PhotoManager mPhotoManager;
    private VideoManager mVideoManager;
    private StampManager mStampManager;

    /**
     * Holds the network and permission subscriptions of this screen; doDestroy disposes it, which
     * ends pending score, game list, QR and permission callbacks together.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * Latest score panel subscription. getDataScorePanel removes it from the composite before
     * adding the next one so the composite does not grow with every ten-second poll; delete takes
     * it out without disposing it.
     */
    private Disposable mScoreDisposable;

    /**
     * Registered in doStartup only when a user or group destination name exists, and released in
     * doFinalize.
     */
    private GroupWithDrawReceiver mGroupWithDrawReceiver;
    /**
     * Group members delivered by the group loader; null until the loader first finishes. The
     * membership check in the loader callback, the group editor and DrawParams read it.
     */
    private List<GroupContactInfo> mGroupContactInfoList;
    /**
     * Bar that shows a new unread message from the other side while the list is not at the bottom;
     * tapping it scrolls to the last message.
     */
    private MessageBar mMessageBar;
    /**
     * Set by doChangeMode when the one-to-one partner, or any member of a new party, is blocked.
     * The painter, greeting, draw, contact, phrase and scrapbook starters return early while it is
     * true.
     */
    private boolean mBlocked = false;

    /**
     * Game shown in the header, taken from the intent extra game or found later by
     * loadGameOfChatKey. While it is null the score panel request, its polling and the QR action
     * do nothing.
     */
    private Game mGame;

    /**
     * Shared header handler: the left button saves the draft and leaves, the right button loads
     * the game's QR code.
     */
    private GameChatActivity.HeaderOnClickListener mHeaderOnClickListener
            = new GameChatActivity.HeaderOnClickListener();

  /**
   * Score digit cells filled by setScoreCount, three per side from hundreds to units.
   * ButterKnife.bind in doCreate must run before any score response arrives, or these fields are
   * still null.
   */
  @BindView(R.id.tvTeamName)              TextView mTvTeamName;
  @BindView(R.id.tvTeamAbbr)              TextView mTvTeamAbbr;
  @BindView(R.id.tvTeamScore_1)           TextView mTvTeamScore1;
  @BindView(R.id.tvTeamScore_2)           TextView mTvTeamScore2;
  @BindView(R.id.tvTeamScore_3)           TextView mTvTeamScore3;
  @BindView(R.id.tvQuarter)               TextView mTvQuarter;
    /**
     * Four foul markers per side; setFoulCount colors them from the right for counts one to three
     * and turns all four red from four on.
     */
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

    /**
     * Records where the current launch came from. doStartDraw with continued set to true proceeds
     * only when this holds FROM_NOTIFY_DIALOG; the value is cleared after each draw start and in
     * doFinalize.
     */
    private String mExtraFrom;
    /**
     * Original image picked for sending. preImageView stores it before cropping, and sendImage
     * uploads this URI once the crop screen returns OK.
     */
    private Uri sendUri;
    /**
     * Key under which the unsent draft text is saved and restored: the party name when present,
     * otherwise the destination name, with the friend plaza user id appended for friend plaza
     * chats.
     */
    private String restoreTarget;
    /**
     * Cleared on every load result in onLoadFinished.
     */
    private ArrayList<String> scrapInfoKey;
    /**
     * Group id of group chats, set in doStartup and passed as EXTRA_GROUP to the painter,
     * greeting, map, contact, phrase editor, scrapbook and store screens; null for other chats.
     */
    private String targetGroup;

    /**
     * Live input area and bottom text. updateStatus shows the input area according to the game's
     * open status and keeps the bottom text hidden.
     */
    @BindView(R.id.ll_input_live)           LinearLayout mLlInputLive;
    @BindView(R.id.tv_bottom)               TextView mTvBottom;

    /**
     * Flags computed in doChangeMode for one-to-one chats; any of them disables input. The first
     * two also make the painter, greeting, draw, contact and phrase starters return early, like
     * mBlocked.
     */
    private boolean isTconnectUser = false;
    private boolean isPublicAccount = false;
    private boolean isDeletedFriend = false;
    private boolean isBlockedFriend = false;

    /**
     * Forwards message received and message updated broadcasts to doMessageReceived through the
     * MessageReceivable interface; registered in doInitialize and released in doFinalize.
     */
    private final BroadcastReceiver mMessageReceivedReceiver
            = new MessageReceivedReceiver(this);
    /**
     * Partner of a friend plaza chat, from the launch intent. Being non-null is what
     * isFriendPlazaChat tests; it routes saved messages into the friend plaza table and puts a
     * server status check before each send.
     */
    private FriendPlazaUser mFriendPlazaUser;
    /**
     * Party members used to build the party title: the stored list of an old party, or the
     * exchange_party rows of a new party.
     */
    private List<String> mUsers;


    private int mLastUnreadDrawIndex = -1;

    /**
     * True only when the chat target is a UserChatParam, official chats included. It keeps the
     * phone panel usable and lets canUseIllustOrDrawChat check the running call against the
     * partner.
     */
    private boolean canUsePhone;

    /**
     * Loader ids: the chat list loader uses this activity as its callbacks, the group member
     * loader uses mLoaderCallbacksGroup.
     */
    private static final int LOADER_ID = 0;
    private static final int LOADER_ID_GROUP = 1;
    /**
     * Last non-empty title computed by updateTitle; DrawParams copies it as the draw title. An
     * empty result keeps the previous value.
     */
    private String mTitle;

    /**
     * Stamp entries are cached per stamp tab, keyed by tab index, the same index that
     * getStampTabIndex returns.
     * Key is the page index and value the stamps on that page. It is shared with the pager
     * adapter, so every change must be followed by notifyDataSetChanged.
     */
    private SparseArray<List<DbStampEntry>> mStampSparseArray = new SparseArray<>();
    /**
     * Emoji pages shared with EmojiPagerAdapter, keyed as in Res.getEmojiSparseArray. refreshEmoji
     * fills it and adds the tabs in the same loop, so tab order and page order agree.
     */
    private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<>();
    /**
     * Backing list of the history grid adapter. It is cleared and refilled from the App history
     * after each pick, so the adapter keeps working on the same list instance.
     */
    private List<Res.Emo> mEmojiHistoryList = new ArrayList<Res.Emo>();

    private EmojiPagerAdapter mEmojiPagerAdapter;
    private HistoryGridAdapter mEmojiHistoryGridAdapter;
    private StampPagerAdapter mStampPagerAdapter;

    /**
     * Main-thread handler that runs the score polling loop; doFinalize removes mRunnable from it.
     */
    private Handler mHandler = new Handler();

    // private変数
    private Intent mIntent;

    public static final int NEXT_LOAD_POSITION = 5;

    /**
     * Score polling task created by createThread; it reposts itself every ten seconds until its
     * callbacks are removed.
     */
    private Runnable mRunnable;

    /**
     * Duration in milliseconds of the input bar slide when a pad opens or closes.
     */
    private static final int PAD_ANIM_DURATION = 300; // ミリ秒

    public static final int REQUEST_TRANSFER = 106;
    /**
     * Result of the mask editor: the returned data carries a content or file URI and a mask type
     * of TYPE_IMAGE or TYPE_VIDEO, handled in onActivityResult.
     */
    public static final int REQUEST_ULSEE = 120;

    /**
     * Delay used by doQueueRefresh. Each new message removes the pending refresh and posts it
     * again, so a burst of messages arriving less than 200 ms apart causes a single reload after
     * the last one.
     */
    private static final int TASK_FOR_REFRESH_DELAY_MILLIS = 200;

    /** チャット相手／パーティー相手の指定 */
    // ////////////////////////////////////////////////////////////////////////////////////////////
    // public inner classes
    // -------------------------------------------------------------------------
    // inner class
    /**
     * チャット情報（基底）
     * Marker base type for the chat target. doSendMessageNoToast tells the subclasses apart with
     * instanceof to decide which of the user, group or party columns gets the target.
     * The chat target. Callers tell the kinds apart with instanceof, so a new subclass needs a
     * branch wherever that is done.
     * Base of the chat targets; the subtype decides which actions apply.
     */
    public static abstract class ChatParam {}

    /** chat ユーザーとのトーク */
    /**
     * targetUserId is optional and stays null when only the username is given.
     * チャット情報（1対1）
     * Target of a one-to-one chat. targetUserId is optional.
     */
    public static class UserChatParam extends GameChatActivity.ChatParam {

        /**
         * Account of the partner. doMessageReceived compares it with the sender account, and
         * doSendMessageNoToast stores it in the user column of saved messages.
         */
        public final String targetUser;
        /**
         * Null when the one-argument constructor is used.
         * Null when the single-argument constructor is used.
         */
        final Long targetUserId;

        /**
         * targetUserId stays null when only the user is given.
         * Leaves targetUserId null.
         * targetUserId is null when this constructor is used.
         */
        public UserChatParam(String user) {
            // Delegates with a null id; OfficialChatParam is built through this form.
            this(user, null);
        }

        /**
         * Keeps both values as given. ChatParamFacotry passes the friend plaza id, or 0 for other
         * chats, as doStartup supplies it.
         */
        public UserChatParam(String user, Long targetUserId) {
            this.targetUser = user;
            this.targetUserId = targetUserId;
        }
    }

    /** パーティーとのトーク */
    /**
     * チャット情報（（暫定）グループ）
     * Target of a party chat. It is abstract, so a concrete subclass must be made to use it.
     * Abstract. In this class only NewPartyChatParam extends it.
     * Abstract: a party chat always goes through a concrete subclass.
     */
    public static abstract class PartyChatParam extends GameChatActivity.ChatParam {

        /**
         * Party name as stored in exchange_party. It is the party column of saved messages, the
         * loader argument and the key for member lookups.
         */
        public final String targetParty;

        public PartyChatParam(String party) {
            this.targetParty = party;
        }
    }

    /** パーティーの指定 */
    /**
     * チャット情報（（正式）グループ）
     */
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
            // Saves the draft and finishes through doBackToMain.
            GameChatActivity.this.doBackToMain();
        }

        @Override
        public void onClickBtnRight(View view) {
            // Requests the QR code for the current game; nothing happens until mGame and a stored
            // team id are known.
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
            // Creates the group member loader. The args carry aid and the group name without its
            // domain, as built in doStartup and doMessageReceived.
            return new GroupContactLoader(GameChatActivity.this.getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<List<GroupContactInfo>> loader,
                                   List<GroupContactInfo> list) {
            // The result is stored even when empty or null, so later readers see the latest
            // outcome.
            mGroupContactInfoList = list;
            // No members means the group could not be read, so the screen closes after a toast.
            if (list == null || list.size() < 1) {
                Toast.makeText(getApplicationContext(),
                        R.string.msg_err_failedToGetGroupInfo, Toast.LENGTH_SHORT).show();
                GameChatActivity.this.finish();
                return;
            }

            // 自分が member の状態の場合のみ、グループモードに切り替える
            boolean isMember = false;
            // Builds the own account id with the chat server domain so it can be compared with the
            // user field of each member row.
            String userName = mApp.getUsername() + "@chat-server.example";
            // Only a row in member state for the own account counts; invited or other rows do not.
            for (GroupContactInfo vo : list) {
                if ("member".equals(vo.state) && userName.equals(vo.user)) {
                    isMember = true;
                    break;
                }
            }
            // A member gets the input enabled or disabled by doChangeGroupMode; anyone else is
            // sent out of the chat.
            if (isMember) {
                GameChatActivity.this.doChangeGroupMode();
            } else {
                GameChatActivity.this.finish();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<GroupContactInfo>> loader) {}
    };

    // reopens the painter when sending a painted image fails
    private Runnable mCallbackOnFail_painter = new Runnable() {
        @Override
        public void run() {
            // Reopens the painter with continued set after a painted image failed to upload;
            // doCallTransferPut posts this runnable on failure.
            GameChatActivity.this.doStartPainter(true);
        }
    };

    /**
     * Refresh task posted by doQueueRefresh. It is kept as one field so removeCallbacks can cancel
     * the pending copy before a new one is posted.
     */
    private final Runnable mTaskForRefresh = new Runnable() {
        @Override
        public void run() {
            Logger.dbg("task", "mTaskForRefresh#run");
            // Arguments mean no next block, a message was received and nothing was sent, so
            // onLoadFinished may show the unread notice bar instead of jumping to the end.
            GameChatActivity.this.doRefresh(false, true, false);
        }
    };

    /**
     * 連絡先の更新を受けて、タイトルとトーク一覧を必要に応じて更新する。
     */
    private final BroadcastReceiver mContactUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the update when the screen is finishing or doDestroy has already released the
            // list adapter.
            if (GameChatActivity.this.getActivity().isFinishing()) {
                return;
            }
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
            // Collects the users whose names appear in the title, the partner or each new-party
            // member, and adds them to the list users as well.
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
            // Contact cards in visible messages show names, so their users count for the list but
            // not for the title.
            for (ChatInfo info : adapter.getVisibleChatInfoList()) {
                if (info instanceof TalkChatInfo) {
                    ChatInfo.Body body = ((TalkChatInfo) info).getBody();
                    if (body instanceof ChatInfo.ContactBody) {
                        listUsers.add(UserUtil.parseJid(((ChatInfo.ContactBody) body).getUsername()));
                    }
                }
            }
            // Users changed by this broadcast; a null array leaves both flags false.
            String[] updatedUsers = intent.getStringArrayExtra(App.EXTRA_USERS);
            boolean titleChanged = false;
            if (updatedUsers != null) {
                for (String user : updatedUsers) {
                    if (titleUsers.contains(user)) {
                        titleChanged = true;
                        break;
                    }
                }
            }
            // Example: title users {a}, list users {a, b} and an update for b give listChanged
            // true and titleChanged false, so only the adapter is notified.
            boolean listChanged = false;
            if (updatedUsers != null) {
                for (String user : updatedUsers) {
                    if (titleUsers.contains(user) || listUsers.contains(user)) {
                        listChanged = true;
                        break;
                    }
                }
            }
            Logger.dbg("chat", "titleChanged = " + titleChanged);
            if (titleChanged) {
                // Recomputes mTitle from the database with the new names.
                GameChatActivity.this.updateTitle(readableDatabase, aid);
            }
            Logger.dbg("chat", "listChanged = " + listChanged);
            if (listChanged) {
                // Redraws the rows so updated names show.
                mAdapterChat.notifyDataSetChanged();
            }
        }
    };

    /**
     * Keeps the stamp tabs in step with pack changes made elsewhere; registered in doCreate and
     * released in doDestroy.
     */
    private final BroadcastReceiver mStampUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only stamp-updated broadcasts are handled.
            String action = intent.getAction();
            if (App.ACTION_STAMP_UPDATED.equals(action)) {
                String code = intent.getStringExtra(Intents.INTENT_KEY_STAMP_CODE);
                // No code means the whole pack list changed, so every stamp tab and page is
                // rebuilt.
                if (TextUtils.isEmpty(code)) {
                    GameChatActivity.this.refreshStamp();
                } else if (GameChatActivity.this.getStampTabIndex(code) > -1) {
                    final int index = GameChatActivity.this.getStampTabIndex(code);
                    mStampManager.loadEntryList(code,
                            new StampManager.OnStampEntryListLoadListener() {
                        @Override
                        public void onStampEntryListLoaded(boolean success, List<DbStampEntry> list) {
                            // The pager adapter shares this array, so it is told about the change
                            // right after.
                            mStampSparseArray.put(index, list);
                            if (mStampPagerAdapter != null) {
                                mStampPagerAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    // An unknown pack gets a new tab inserted at the front, with its page at index
                    // 0.
                    GameChatActivity.this.addStamp(code, true);
                }
            }
        }
    };

    /**
     * Registered in doCreate for draw-open broadcasts and released in doDestroy.
     */
    private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The caller is recorded before the draw screen opens, so later steps can tell it was
            // opened from a notification dialog.
            // mExtraFrom is set before doStartDraw, so it already holds the notify-dialog marker
            // when the draw screen is started.
            // Marks the draw screen as opened from the notification dialog before starting it.
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            GameChatActivity.this.doStartDraw(true);
        }
    };

    /**
     * 相手が削除されたときは入力と送信を無効にする。
     */
    private final BroadcastReceiver mFriendPlazaDeletedReceiver = new BroadcastReceiver() {
        // Disables the extra pad, keyboard menu, message field, send button and both pickers once
        // the friend plaza partner is deleted. executeCheckUserStatus disables the same set when
        // the server reports the partner gone.
        @Override
        public void onReceive(Context context, Intent intent) {
            mySwitchExtraPad.setEnabled(false);
            myMenuKeyboard.setEnabled(false);
            myMessage.setHint(R.string.com_no_send);
            myMessage.setEnabled(false);
            mySend.setEnabled(false);
            myMenuEmoji.setEnabled(false);
            myMenuStamp.setEnabled(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first; then a saved capture URI is put back into a fresh
        // PhotoManager so a camera result that arrives after the activity was recreated can still
        // find the captured file.
        super.onCreate(savedInstanceState);
        // For internal camera
        if (null != savedInstanceState) {
            Uri photoUri = savedInstanceState.getParcelable("extra_saved_uri");
            if (null != photoUri) {
                mPhotoManager = new PhotoManager(this);
                mPhotoManager.setSaveUriImageCapture(photoUri);
            }
        }

        // Announces the opened chat to other receivers in the app through a local broadcast.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(App.ACTION_CHAT_OPEN));
    }

    /**
     * Builds the view layer: binds the score panel with ButterKnife, creates the managers, looks
     * up the pads and menus, wires click, touch and scroll listeners, sets up the list and both
     * pickers, and registers the stamp and draw-open receivers that stay registered until
     * doDestroy.
     */
    @Override
    protected void doCreate() {
        // change main layout
        setContentView(R.layout.activity_game_chat);

        // Apply widget from binding
        ButterKnife.bind(this);

        // permission
        mRxPermission = RealRxPermission.getInstance(mApp);
        // Collects permission, network and score subscriptions; disposed in doDestroy.
        mCompositeDisposable = new CompositeDisposable();

        // Header support
        mHeaderManager = new HeaderManager(this, null, null, mHeaderOnClickListener);

        // photo manager
        mPhotoManager = new PhotoManager(this);

        // name manager
        mNameManager = new NameManager(this);

        // stamp manager
        mStampManager = new StampManager(getApplicationContext());
        mGreetingManager = new GreetingManager(mApp);

        // block for keyboard (begin)
        myBaseLayout = (DetectableKeyboardEventLayout) getViewById(R.id.myBaseLayout);
        // When the keyboard hides while the keyboard menu is selected, the selection is dropped so
        // the menu state follows the keyboard.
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
        // block for keyboard (end)

        // main view
        myMain = (ViewGroup) getViewById(R.id.myMain);

        // stamp preview
        mStampPreview = (ViewStampPreview) getViewById(R.id.layout_stamp_preview);

        // group overlay
        myGroupOverlay = (ViewGroup) getViewById(R.id.myGroupOverlay);
        myInputOverlay = (ViewGroup) getViewById(R.id.myInputOverlay);

        // input group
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

        // Emoji & Stamp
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

        // event binding
        myEmojiBack.setOnClickListener(this);

        // Extra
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

        // Transfer Button
        myTransferButton = (Button) getViewById(R.id.myTransferButton);
        // The transfer and delete buttons go through onClick like the other controls.
        myTransferButton.setOnClickListener(this);

        // Delete Button
        myDeleteButton = (Button) getViewById(R.id.myDeleteButton);
        myDeleteButton.setOnClickListener(this);

        //
        // create messagebar
        //
        View mMessageBarView = getLayoutInflater().inflate(R.layout.mb__messagebar, myMain);
        // With a non-null root, inflate attaches the bar layout to myMain and returns myMain
        // itself, so MessageBar is built on the container.
        mMessageBar = new MessageBar(mMessageBarView);
        // Tapping the unread notice scrolls to the newest message.
        mMessageBar.setOnClickListener(new MessageBar.OnMessageClickListener() {
            @Override
            public void onMessageClick(Parcelable token) {
                doScrollToLast();
            }
        });

        myMain.setBackgroundDrawable(null);

        // group overlay (close overlay)
        myGroupOverlay.setEnabled(false);
        myGroupOverlay.setVisibility(View.GONE);
        myGroupOverlay.setOnClickListener(this);

        // input group
        myViewFlipper.setVisibility(View.GONE);
        mySwitchExtraPad.setOnClickListener(this);
        myMessage.setText(null);
        // Pasted text that can hold emoji is re-rendered as spans; the listener returns false in
        // every case.
        myMessage.setOnPasteListener(new EditTextMessage.OnPasteListener() {
            @Override
            public boolean callback(String text) {
                // create body
                ChatInfo.Body body = ChatInfo.BodyFactory.create(text);
                if (body instanceof ChatInfo.PlainBody) {
                    // Only plain bodies that can hold emoji are converted, and then the whole
                    // field is replaced by the span version.
                    if (((ChatInfo.PlainBody) body).canEmo()) {
                        SpannableStringBuilder sb = new SpannableStringBuilder();
                        body.outputMessage(sb, getApplicationContext(), myMessage, true);

                        myMessage.setText(sb);
                    }
                }

                return false;
            }
        });


        // Editor actions are only logged and not consumed.
        myMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                Logger.dbg("chat", "action");

                return false;
            }
        });
        myMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (canUsePhone) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // A press on the input selects the keyboard menu; if another menu was active its pad
        // closes without raising the keyboard here. Returning false lets the field handle the
        // touch as usual.
        myMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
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
                return false; //pass on to other listeners.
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

        // Tapping the stamp preview sends the previewed stamp; the send lock blocks double sends.
        // Friend plaza chats confirm the partner's status on the server first and send only when
        // the server allows it.
        mStampPreview.setOnPreviewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSending) {
                    // already sending
                } else {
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

        // emoji button
        myEmojiHistory.setOnClickListener(this);

        // The adapter holds the rows onLoadFinished supplies. Drawing and scrolling caches are
        // turned off for the list.
        mAdapterChat = new ChatAdapter(this);
        mChatList = new ArrayList<ChatInfo>();
        scrapInfoKey = new ArrayList<>();
        myListView.setAdapter(mAdapterChat);
        myListView.setDividerHeight(0);
        myListView.setScrollingCacheEnabled(false);
        myListView.setDrawingCacheEnabled(false);

        myListView.setOnTouchListener(new ChatOnTouchListener(this));

        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.dbg("chat-scroll", "onScrollStateChanged / scrollState = " + scrollState);
                // When scrolling stops, the member overlay closes.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    closeGroupOverlay(null);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Number of rows from the top at which older messages are requested.
                final int TRANSCRIPT_MODE_LENGTH = 5;

                // Make the list scroll to the bottom as data changes only while it shows the last item
                if (visibleItemCount != 0 && visibleItemCount != totalItemCount
                        && visibleItemCount + firstVisibleItem != totalItemCount) {
                    // Scrolled away from the bottom
                    if (myListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_DISABLED) {
                        // Away from the bottom, new rows must not pull the view down while the
                        // user reads older messages. Example: 10 visible of 50 with the first at
                        // 30 gives 40, not 50, so auto-scroll is turned off.
                        myListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    }
                } else {
                    // All of the items are visible, or the bottom is reached
                    if (myListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                        // At the bottom, or when everything fits, new rows keep the list pinned to
                        // the end. Example: first 40 plus 10 visible equals the 50 total.
                        myListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    }
                }
                // to list top
                if (mPreFirstVisibleItem > TRANSCRIPT_MODE_LENGTH && firstVisibleItem <= TRANSCRIPT_MODE_LENGTH
                        && mAdapterChat != null && mAdapterChat.getCount() > 0) {
                    // Fires only when crossing into the top rows. Previous first 8 and new first 5
                    // triggers one next-block load; moving on from 5 to 3 does not, because the
                    // previous value is no longer above 5. An empty adapter never triggers it.
                    doRefresh(true, false, false);
                }

                mPreFirstVisibleItem = firstVisibleItem;
            }
        });

        // Both pickers and the history grid are built before any tab can be selected from the
        // menus.
        initialStampViewPager();
        initialEmojiViewPager();
        initialEmojiHistoryGridAdapter();

        // load emoji resource
        Res.getEmo("heart3");

        // receiver for stamp updates
        IntentFilter filter = new IntentFilter();
        // Stamp updates stay registered until doDestroy, unlike the receivers registered in
        // doInitialize.
        filter.addAction(App.ACTION_STAMP_UPDATED);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mStampUpdatedReceiver,
                filter);

        // receiver for opening draw chat
        IntentFilter drawFilter = new IntentFilter();
        // A draw-open broadcast starts the draw screen as if it were opened from the notification
        // dialog.
        drawFilter.addAction(App.ACTION_DRAWCHAT_OPEN);
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .registerReceiver(mDrawChatOpenReceiver, drawFilter);

        mVideoManager = new VideoManager(this.getApplicationContext());
        mVideo = (ViewGroup) findViewById(R.id.myVideo);
        mVideo.setOnClickListener(this);
    }

    /*----------------------------------------------------------------------*
     * Updates the progress dialog from greeting download status broadcasts.
     *----------------------------------------------------------------------*/
    private BroadcastReceiver mGreetingDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only download-update broadcasts are handled. The status is stored in App before any
            // dismissal, because the dismiss listener in showInAvailableGreetingDialog reads it to
            // decide what to open.
            if (App.ACTION_GREETING_DOWNLOAD_UPDATED.equals(intent.getAction())) {
                int status = intent.getIntExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, 0);
                mApp.setGreetingDownloadStatus(status);
                switch (status) {
                    // Negative statuses are failures: the progress dialog closes and an error
                    // dialog follows. -3 shows the storage text, -2 the network text, and -1 and
                    // -4 share the server busy text.
                    case -3:
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        showDownloadFailedDialog(getString(R.string.msg_err_inSufficentStorage));
                        break;
                    case -2:
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        showDownloadFailedDialog(getString(R.string.msg_networkDisconnected));
                        break;
                    case -1:
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        showDownloadFailedDialog(getString(R.string.msg_serverBusy));
                        break;
                    case -4:
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        showDownloadFailedDialog(getString(R.string.msg_serverBusy));
                        break;
                    // A running download updates the bar, whose maximum is 100.
                    case 1:
                        int progress = intent.getIntExtra(Intents.INTENT_KEY_PROGRESS, 0);
                        if (mProgressDialog != null)
                            mProgressDialog.setProgress(progress);
                        break;
                    // Completion closes the dialog; its dismiss listener then opens the greeting
                    // editor or preview.
                    case 2:
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        break;
                }
            }
        }
    };

    /**
     * Fetches the team's game list and picks the game whose chat key equals the party of this
     * chat; used when the intent carried no game.
     */
    private void loadGameOfChatKey(final String chatKey) {
        TeamInfo mTeamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
        String srtTeamId = null;

        // Without a stored team with an id nothing is requested, and the header stays as
        // updateStatus(null) left it.
        if (mTeamInfo != null && !CtxUtil.checkStringEmptyBoolean(mTeamInfo.getTeamId())) {
            srtTeamId = mTeamInfo.getTeamId();

            BaseCallbackTask<GameListResponse> mGetGameListTask = new GetGameListTask(getActivity(), srtTeamId);
            // The subscription joins the composite so doDestroy disposes it.
            mCompositeDisposable.add(mGetGameListTask.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object o, Headers headers) {
                    if (o instanceof GameListResponse) {
                        GameListResponse model = (GameListResponse) o;
                        List<Game> mGameList = model.getGames();

                        // A missing or empty list leaves the screen without a game.
                        if (mGameList == null) {
                            return;
                        }
                        if (mGameList.isEmpty()) {
                            return;
                        }
                        for (Game game : mGameList) {
                            if (game.getChatDbKey().equals(chatKey)) {
                                // The converted game drives the header. The raw one is written
                                // into the intent extra game, so a later doStartup reading
                                // getIntent finds it directly and skips this request.
                                mGame = model.convertOpenStatus(game);
                                updateStatus(mGame);
                                getIntent().putExtra("game", game);
                                // The score panel fetch starts as soon as the game is known.
                                getDataScorePanel();
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onError(Object o, Headers headers) {
                }

                @Override
                public void onFailed(Integer code) {
                }
            }));
        }
    }

    /**
     * Sets the header title and chooses which parts show from the game's open status: 0 and 1 show
     * only the right header button, -1 shows only the input area, any other value shows both. A
     * null game hides both.
     */
    private void updateStatus(Game game) {
        boolean isShowInput = false;
        boolean isShowDetail = false;

        if (game != null) {
            mHeaderManager.setTitleText(CtxUtil.checkStringNull(game.getGameName()), Integer.valueOf(0));

            switch (game.getOpenStatus()) {
                case 0:
                case 1:
                    isShowDetail = true;
                    break;
                case -1:
                    isShowInput = true;
                    break;
                default:
                    isShowInput = true;
                    isShowDetail = true;
                    break;
            }
        }

        // The bottom text stays hidden in either case.
        if (isShowInput) {
            mLlInputLive.setVisibility(View.VISIBLE);
            mTvBottom.setVisibility(View.GONE);
        } else {
            mLlInputLive.setVisibility(View.GONE);
            mTvBottom.setVisibility(View.GONE);
        }

        // The right header button is an ImageView here. doStartup saves and restores its
        // visibility around doChangeMode so this choice stands.
        final ImageView imageViewRight = (ImageView) mHeaderManager.getBtnRight();
        if (isShowDetail) {
            imageViewRight.setVisibility(View.VISIBLE);
        } else {
            imageViewRight.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the current score for the game through the token API and fills the same panel views as
     * getDataScorePanel; nothing is requested without a game.
     */
    private void loadScoreToken() {
        if (null == mGame) return;

        String URL = "https://score-service.example/service/v1/score" + "/"+mGame.getGameId();
        ApiRequester.executeParallel(mApp, URL, BaseApiTaskWithToken.METHOD.GET, new Bundle(),
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String framentToken) {
                        // An empty reply leaves the panel untouched.
                        if (TextUtils.isEmpty(framentToken)) return;
                        final Gson gson = new Gson();
                        try {
                            GameTalkCurrentResponse TokenModel = gson.fromJson(framentToken, GameTalkCurrentResponse.class);

                            // Only a body reporting HTTP 200 is applied. The integer counts are
                            // turned into strings, so setScoreCount pads them to three cells, and
                            // setFoulCount colors the markers.
                            if (TokenModel != null && HttpURLConnection.HTTP_OK == TokenModel.getHttpStatus()) {
                                mTvQuarter.setText(String.valueOf(TokenModel.getQuater()));
                                int numTeamScore = TokenModel.getScoreCount();
                                int numTeamScoreOpposition = TokenModel.getOppositionScoreCount();
                                int numTeamFoul = TokenModel.getFoulCount();
                                int numTeamFoulOpposition = TokenModel.getOppositionFoulCount();

                                setScoreCount(String.valueOf(numTeamScore),mTvTeamScore1,mTvTeamScore2,mTvTeamScore3);
                                setScoreCount(String.valueOf(numTeamScoreOpposition),mTvTeamOppositionScore1,mTvTeamOppositionScore2,mTvTeamOppositionScore3);
                                setFoulCount(String.valueOf(numTeamFoul),mIvFoul1,mIvFoul2,mIvFoul3,mIvFoul4);
                                setFoulCount(String.valueOf(numTeamFoulOpposition),mIvFoulOpposition1,mIvFoulOpposition2,mIvFoulOpposition3,mIvFoulOpposition4);

                                mTvTeamAbbr.setText(CtxUtil.checkStringNull(TokenModel.getTeamAbbr()));
                                mTvTeamName.setText(CtxUtil.checkStringNull(TokenModel.getTeamName()));
                                mTvTeamOpposition.setText(CtxUtil.checkStringNull(TokenModel.getOppositionTeamName()));
                                mTvTeamOppositionAbbr.setText(CtxUtil.checkStringNull(TokenModel.getOppositionTeamAbbr()));
                            }

                        } catch (Exception e) {
                            // A malformed reply is logged and ignored.
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Requests the score panel for mGame and writes quarter, scores, fouls and team names into the
     * panel. It runs once the game is known and then every ten seconds from the polling runnable.
     */
    private void getDataScorePanel() {
        String strGameId = null;
        // Without a game there is nothing to request; the polling loop keeps calling and returns
        // here.
        if (null != mGame && !CtxUtil.checkStringEmptyBoolean(String.valueOf(mGame.getGameId()))) {
            strGameId = String.valueOf(mGame.getGameId());
        } else {
            return;
        }

        BaseCallbackTask<SyncScorePanelResponse> mSyncScorePanelTask = new SyncScorePanelTask(this, strGameId);
        // The previous poll's subscription is taken out of the composite before the new one is
        // added.
        if (mScoreDisposable != null) mCompositeDisposable.delete(mScoreDisposable);
        mCompositeDisposable.add(mScoreDisposable = mSyncScorePanelTask.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object o, Headers headers) {
                SyncScorePanelResponse model = (SyncScorePanelResponse) o;

                if (model != null) {
                    if(model!=null){
                        // Scores and fouls arrive as strings and are passed on as they are;
                        // setScoreCount and setFoulCount expect non-null digit strings.
                        mTvQuarter.setText(String.valueOf(model.getQuater()));
                        String numTeamScore = model.getTeamScore();
                        String numTeamScoreOpposition = model.getOppositionTeamScore();
                        String numTeamFoul = model.getTeamFoulCount();
                        String numTeamFoulOpposition = model.getOppositionTeamFoulCount();

                        setScoreCount(numTeamScore,mTvTeamScore1,mTvTeamScore2,mTvTeamScore3);
                        setScoreCount(numTeamScoreOpposition,mTvTeamOppositionScore1,mTvTeamOppositionScore2,mTvTeamOppositionScore3);
                        setFoulCount(numTeamFoul,mIvFoul1,mIvFoul2,mIvFoul3,mIvFoul4);
                        setFoulCount(numTeamFoulOpposition,mIvFoulOpposition1,mIvFoulOpposition2,mIvFoulOpposition3,mIvFoulOpposition4);

                        mTvTeamAbbr.setText(CtxUtil.checkStringNull(model.getTeamAbbr()));
                        mTvTeamName.setText(CtxUtil.checkStringNull(model.getTeamName()));
                        mTvTeamOpposition.setText(CtxUtil.checkStringNull(model.getOppositionTeamName()));
                        mTvTeamOppositionAbbr.setText(CtxUtil.checkStringNull(model.getOppositionTeamAbbr()));

                    }
                }
            }

            @Override
            public void onError(Object o, Headers headers) {
                Log.d("Error....","...........");
            }

            @Override
            public void onFailed(Integer code) {
            }
        }));
    }

    /**
     * Examples: 7 gives 0, 0, 7; 42 gives 0, 4, 2; 105 gives 1, 0, 5. Any other length, empty or
     * four digits, leaves the cells as they were. A null score is not accepted.
     */
    private void setScoreCount(String numScore,TextView _first,TextView _second,TextView _third)
    {
        // Shows the score as three digits, padding with leading zeros
        switch (numScore.length()) {
            case 1:
                _first.setText(getActivity().getResources().getString(R.string.zero_number));
                _second.setText(getActivity().getResources().getString(R.string.zero_number));
                _third.setText(numScore);
                break;
            case 2:
                _first.setText(getActivity().getResources().getString(R.string.zero_number));
                _second.setText(numScore.substring(0, 1));
                _third.setText(numScore.substring(1, 2));
                break;
            case 3:
                _first.setText(numScore.substring(0, 1));
                _second.setText(numScore.substring(1, 2));
                _third.setText(numScore.substring(2, 3));
                break;
        }
    }

    /**
     * Colors the four foul markers for a count given as a string. For 1 to 3 the markers turn blue
     * from the right: 2 gives default, default, blue, blue. 4 and any other text, 5 for instance,
     * turn all four red. A null count is not accepted.
     */
    private void setFoulCount(String numFoul,ImageView _ivFoul_1,ImageView _ivFoul_2,ImageView _ivFoul_3,ImageView _ivFoul_4) {
        switch (numFoul) {
            case "0":
                _ivFoul_1.setImageResource(R.drawable.img_score_default);
                _ivFoul_2.setImageResource(R.drawable.img_score_default);
                _ivFoul_3.setImageResource(R.drawable.img_score_default);
                _ivFoul_4.setImageResource(R.drawable.img_score_default);
                break;
            case "1":
                _ivFoul_1.setImageResource(R.drawable.img_score_default);
                _ivFoul_2.setImageResource(R.drawable.img_score_default);
                _ivFoul_3.setImageResource(R.drawable.img_score_default);
                _ivFoul_4.setImageResource(R.drawable.img_score_blue);
                break;
            case "2":
                _ivFoul_1.setImageResource(R.drawable.img_score_default);
                _ivFoul_2.setImageResource(R.drawable.img_score_default);
                _ivFoul_3.setImageResource(R.drawable.img_score_blue);
                _ivFoul_4.setImageResource(R.drawable.img_score_blue);
                break;
            case "3":
                _ivFoul_1.setImageResource(R.drawable.img_score_default);
                _ivFoul_2.setImageResource(R.drawable.img_score_blue);
                _ivFoul_3.setImageResource(R.drawable.img_score_blue);
                _ivFoul_4.setImageResource(R.drawable.img_score_blue);
                break;
            case "4":
                _ivFoul_1.setImageResource(R.drawable.img_score_red);
                _ivFoul_2.setImageResource(R.drawable.img_score_red);
                _ivFoul_3.setImageResource(R.drawable.img_score_red);
                _ivFoul_4.setImageResource(R.drawable.img_score_red);
                break;
            default:
                _ivFoul_1.setImageResource(R.drawable.img_score_red);
                _ivFoul_2.setImageResource(R.drawable.img_score_red);
                _ivFoul_3.setImageResource(R.drawable.img_score_red);
                _ivFoul_4.setImageResource(R.drawable.img_score_red);
                break;
        }
    }

    // LifeCycle events.
    @Override
    protected void onStart() {
        super.onStart();

        // Balances the running-activity count raised before an external camera or video screen was
        // opened; the flag makes this happen at most once per result.
        if (isForceIncrementRunning) {
            isForceIncrementRunning = false;
            mApp.decrementRunningActivity();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the pending capture URI under the key onCreate reads back.
        if (mPhotoManager != null) {
            outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
        }
    }

    @Override
    protected void doInitialize() {

        // Registers the message, friend plaza deletion, contact and greeting download receivers;
        // doFinalize unregisters each of them.
        final IntentFilter filterMessaging = new IntentFilter();
        filterMessaging.addAction(App.ACTION_MESSAGE_RECEIVED);
        filterMessaging.addAction(App.ACTION_MESSAGE_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceivedReceiver, filterMessaging);
        // FriendPlaza
        final IntentFilter filterFriendPlazaDeleted = new IntentFilter();
        filterFriendPlazaDeleted.addAction(App.ACTION_FRIEND_PLAZA_DELETED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFriendPlazaDeletedReceiver, filterFriendPlazaDeleted);
        final IntentFilter filterContactUpdated = new IntentFilter();
        filterContactUpdated.addAction(App.ACTION_CONTACT_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mContactUpdatedReceiver, filterContactUpdated);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_GREETING_DOWNLOAD_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGreetingDownloadReceiver, filter);

        // A transfer started elsewhere leaves a non-zero list position in App; it is handled once
        // and reset. Zero is the 'none' value here, and doTransferMessage(0) means 'use the
        // checked rows', so position 0 cannot be requested this way.
        if (mApp.getChatTransferTouchIndex() != 0) {
            doTransferMessage(mApp.getChatTransferTouchIndex());
            mApp.setChatTransferTouchIndex(0);
        }
    }

    @Override
    protected void doFinalize() {
        // Undoes doInitialize and doStartup: clears the active chat, stops score polling,
        // unregisters receivers, closes the open pad unless a stamp screen asked to keep it, and
        // saves the draft.
        mApp.clearActiveChat();
        // Removing mRunnable stops the ten-second score loop.
        mHandler.removeCallbacks(mRunnable);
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

        // doCloseBottom clicks the selected menu, which closes its pad; mDenyCloseBottom skips
        // this once.
        if (!mDenyCloseBottom) {
            doCloseBottom();
        }
        mDenyCloseBottom = false;
        mExtraFrom = null;

        // The draft is saved under restoreTarget so doStartup can put it back.
        mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
        System.gc();
    }

    /**
     * Builds a touch listener that closes the extra pad on a press while the extra pad switch is
     * selected, and returns false so the touched view still gets its click.
     */
    private View.OnTouchListener getSendTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent != null
                        && motionEvent.getAction() == MotionEvent.ACTION_DOWN
                        && mySwitchExtraPad.isSelected()) {
                    doCloseExtraPad(false);
                }
                return false;
            }
        };
    }

	/**
	 * Reads the pending intent, builds mChatParam and sets up the header, draft, receivers,
	 * loaders, background, first load and score polling for that chat target.
	 */
	@Override
	protected void doStartup() {

		// mIntent is set by onNewIntent or taken from getIntent here, and cleared at the end so a
		// later run falls back to getIntent.
		if(mIntent == null) {
			mIntent = this.getIntent();
		}

		String target = null;
		String targetBuniq = null;
		String mode = null;
		String from = null;
		Uri paint = null;
		String friendPlazaUserId = null;
		ArrayList<String> users = null;
		String group = null;
		TeamInfo notiTeam = null;

		if(mIntent != null) {

			//通知からの起動で、チーム情報がある場合>>保存
			notiTeam = mIntent.getParcelableExtra("NOTIPUSHINFO");
			// A team carried by a notification replaces the stored team before anything reads it.
			notiTeam = (TeamInfo) mIntent.getExtras().getSerializable("NOTIPUSHINFO");
			if(notiTeam != null) {
				mApp.clearTeamInfo(this.getCoreService());
				mApp.setTeamInfo(notiTeam, this.getCoreService());
			}

			// The party extra is also the game's chat key, used to look up the game when none was
			// passed.
			target = mIntent.getStringExtra(App.EXTRA_PARTY);
			mGame = mIntent.getParcelableExtra("game");
			// A passed game fills the header at once; otherwise the header starts empty and
			// loadGameOfChatKey fills it when the list arrives.
			if(mGame != null) {
				updateStatus(mGame);
			} else {

				updateStatus(null);
				this.loadGameOfChatKey(target);

			}

			group = mIntent.getStringExtra(App.EXTRA_GROUP);
			users = mIntent.getStringArrayListExtra(App.EXTRA_USER_LIST);
			targetBuniq = mIntent.getStringExtra(App.EXTRA_BUNIQ);
			mode = mIntent.getStringExtra(App.EXTRA_MODE);
			from = mIntent.getStringExtra(App.EXTRA_FROM);
			paint = mIntent.getParcelableExtra("painter_uri");

			mFriendPlazaUser = mIntent.getParcelableExtra(App.EXTRA_FRIENDPLAZA_USER);
			// Friend plaza chats treat the partner as the single user and hide the header right
			// button and the scrapbook, phone, contact, phrase and map actions.
			if(this.isFriendPlazaChat()) {
				users = new ArrayList<String>();
				users.add(UserUtil.parseJid(mFriendPlazaUser.username));
				friendPlazaUserId = String.valueOf(mFriendPlazaUser.id);

				mHeaderManager.getBtnRight().setVisibility(View.GONE); // ヘッダー右ボタンは非表示
				myScrapBook.setVisibility(View.INVISIBLE);       // スクラップブックは非表示
				myPhonePanel.setVisibility(View.INVISIBLE);      // 電話パネルは非表示
				myContact.setVisibility(View.INVISIBLE);         // 連絡先は非表示
				myPhrase.setVisibility(View.INVISIBLE);          // 定型文は非表示
				myMap.setVisibility(View.INVISIBLE);             // 位置情報は非表示

				// Status check without sending: with isSend false no action runs, and a reply
				// saying the partner is gone only marks isDeletedFriend and disables input.
				this.executeCheckUserStatus(false, true, null);
			}
		}

		final Long aid = mApp.getAID();

		SQLiteDatabase database = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

		// Friend plaza chats pass the partner id, others pass 0, so a one-to-one target gets a
		// UserChatParam whose id is 0.
		mChatParam = ChatParamFacotry.create(database, aid, target
				, group, users, this.isFriendPlazaChat() ? mFriendPlazaUser.id.longValue() : 0L);
		// No usable target: save the draft and leave.
		if (mChatParam == null) {
			doBackToMain();
			return;
		}
		// doChangeMode resets the right header button; its earlier visibility is restored so the
		// game status and friend plaza choices made above stand.
		int rightVisibility = mHeaderManager.getBtnRight().getVisibility();
		doChangeMode();
		mHeaderManager.getBtnRight().setVisibility(rightVisibility);

		String destName = null;
		// destName is set for one-to-one and group chats only; party chats leave it null.
		if (mChatParam instanceof UserChatParam) {
			UserChatParam userInfo = (UserChatParam)mChatParam;
			destName = userInfo.targetUser;
		} else if (mChatParam instanceof GroupChatParam) {
			GroupChatParam groupInfo = (GroupChatParam)mChatParam;
			targetGroup = groupInfo.targetGroup;
			destName = targetGroup;
		}

		// Draft key choice. Example: a destination user.a with friend plaza id 7 gives user.a7; a
		// party chat uses its party name as the key.
		if (!TextUtils.isEmpty(target)) {
			restoreTarget = target;
		} else if (this.isFriendPlazaChat()) {
			restoreTarget = destName + mFriendPlazaUser.id;
		} else {
			restoreTarget = destName;
		}

		// 入力エリアのテキストをクリア
		myMessage.setText("");

		// 入力エリアに表示すべき文字列があるか確認
		String inMsg = mApp.getChatRestoreMessage(restoreTarget);
		// A saved draft is put back: emoji-capable plain text as spans, anything else as its plain
		// rendering.
		if (!TextUtils.isEmpty(inMsg)) {
			// 文字列を復元
			ChatInfo.Body inBody = ChatInfo.BodyFactory.create(inMsg);
			if (inBody instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) inBody).canEmo()) {
				SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
				inBody.outputMessage(spanBuilder, getApplicationContext(),
						myMessage, false);
				
				myMessage.setText(spanBuilder);
			} else {
				//EditTextMessageに入力させるテキストの編集
				StringBuilder builder = new StringBuilder();
				ChatInfo.BodyFactory.create(inMsg).outputPlain(builder, getApplicationContext());
				myMessage.setText(builder.toString());
			}
			
			addMainPadding();
		}

		// The withdraw receiver is bound to the destination name; party chats, having no destName,
		// get none.
		if(destName != null) {
			mGroupWithDrawReceiver = new GroupWithDrawReceiver(this, destName);
			IntentFilter filter = new IntentFilter();
			filter.addAction(App.ACTION_GROUP_WITHDRAW);
			LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mGroupWithDrawReceiver, filter);
		}

		// An explicit buniq switches the app mode: non-empty means office, empty means private.
		// Without one, office mode supplies the stored buniq and any other mode uses an empty one.
		if (targetBuniq != null) {
			if (targetBuniq.length() > 0) {
				mApp.setAppMode("office");
			} else {
				mApp.setAppMode("private");
			}
		} else {
			if ("office".equals(mApp.getAppMode())) {
				targetBuniq = mApp.getBuniq();
			} else {
				targetBuniq = "";
			}
		}
		mTargetBuniq = targetBuniq;
		mExtraFrom = from;

		// Only the first mode seen is used. Mode draw clears any pending draw target and starts
		// the draw screen after a 100 ms delay.
		if (mode != null && mCurrentMode == null) {
			mCurrentMode = mode;
			if("draw".equals(mode)) {
				mApp.setShowDrawChatTarget(null);

				mMainHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						doStartDraw(false);
					}
				}, 100);
			}
		}

		// 描画表示対象が指定されている場合の処理
		if (!TextUtils.isEmpty(mApp.getShowDrawChatTarget())) {
			// 表示対象が一致した時　destName と App.EXTRA_PARTY の値で比較
			if (UserUtil.parseJid(mApp.getShowDrawChatTarget()).equals(destName) || mApp.getShowDrawChatTarget().equals(target)) {
				// A pending draw target set elsewhere opens the draw screen when it matches this
				// chat, by parsed account against destName or as-is against the party. It is
				// cleared first so it fires once.
				mApp.setShowDrawChatTarget(null);

				mMainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doStartDraw(false);
						return;
					}
				}, 100);
			}
		}

		updateTitle(database, aid);

		// Official chats are read-only: the input bar is hidden.
		myInput.setVisibility(mChatParam instanceof OfficialChatParam ? View.GONE : View.VISIBLE);

		// Marks this chat as the active one, with the party, destination, friend plaza id and
		// buniq.
		mApp.setActiveChat(target, destName, friendPlazaUserId, targetBuniq);
		// 表示中のチャットの通知であれば消す
		if (mApp.checkActiveChatEqLastNotify()) {
			// Notifications with ids 0 and 1002 are cancelled when they belong to the chat now
			// shown.
			CtxUtil.getNotificationManager(this.getApplicationContext()).cancel(0);
		}
		if (mApp.checkActiveChatEqLastPhoneNotify()) {
			CtxUtil.getNotificationManager(this.getApplicationContext()).cancel(1002);
		}

		if (mChatParam instanceof GroupChatParam) {
			// Once the overlay has its height, the list gets that much top padding so the first
			// rows are not covered. The listener removes itself after the first layout.
			myGroupOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					int h = myGroupOverlay.getHeight();
					myListView.setPadding(myListView.getPaddingLeft(), h, myListView.getPaddingRight(), myListView
						.getPaddingBottom());
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						myGroupOverlay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						myGroupOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});

			// Group members are loaded with the group name before the @. An existing loader is
			// restarted with the new arguments, otherwise one is created.
			Bundle args = new Bundle();
			args.putLong("aid", mApp.getAID());
			args.putString("group", destName.split("@")[0]);
			Loader<List<GroupContactInfo>> loader = this.getSupportLoaderManager()
				.getLoader(LOADER_ID_GROUP);
			if (loader != null) {
				this.getSupportLoaderManager().restartLoader(LOADER_ID_GROUP, args, this.mLoaderCallbacksGroup);
			} else {
				this.getSupportLoaderManager().initLoader(LOADER_ID_GROUP, args, this.mLoaderCallbacksGroup);
			}
		} else {
			// Other chats have no overlay, so the top padding is reset to 0.
			myListView.setPadding(myListView.getPaddingLeft(), 0, myListView.getPaddingRight(), myListView.getPaddingBottom());
		}

		// QuickActionを更新
		if (!TextUtils.isEmpty(mTargetBuniq)) {
			// Office chats hide the greeting action.
			myGreet.setVisibility(View.INVISIBLE);
		}
		// Built once; later runs keep the first grid.
		prepareQuickActionGrid();

		// レイアウト変更(背景色)
		myMain.setBackgroundColor(mApp.getResources().getColor(ThemeUtil.getResourceId(mApp.getThemeId(), "BACKGROUND_COLOR")));

		// Themeの背景色
		if(mApp.getThemeId() == 7) {
			// Two themes replace the plain background color with a background drawable.
			myMain.setBackgroundResource(R.drawable.chat_background_navy_blue);
		} else if(mApp.getThemeId() == 9) {
			myMain.setBackgroundResource(R.drawable.chat_background_red);
		}

		// チャット背景画像を反映
		this.doRefreshChatBackground();

		// チャットリスト読み込み
		if (!inKeyguardRestrictedInputMode()) {
			// With the keyguard up the first load waits for window focus; see
			// mRefreshAtFocusChanged.
			doRefresh(false, false, false);
		}
		else {
			this.mRefreshAtFocusChanged = true;
		}
		// The phone panel keeps its content only for one-to-one chats; otherwise it is emptied and
		// made unclickable, and onClick also checks canUsePhone.
		canUsePhone = mChatParam instanceof UserChatParam;
		if (!canUsePhone) {
			myPhonePanel.removeAllViews();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView view = new TextView(this.getApplicationContext());
			myPhonePanel.addView(view, params);
			myPhonePanel.setClickable(false);
		}

		// 初回のみペイント画像があれば送信
		if (firstStartUp) {
			firstStartUp = false;

			// A painted image from the intent is thumbnailed at 200 and uploaded; friend plaza
			// chats first confirm the partner status.
			if (paint != null) {

				Bitmap bitmap = BitmapFactory.decodeFile(paint.getPath());
				final String thumb = ImageUtil.getThumb(bitmap, 200);
				bitmap.recycle();
				final Uri intent_paintUri = paint;
				if (this.isFriendPlazaChat()) {

					this.executeCheckUserStatus(true, false, new Runnable() {

						@Override
						public void run() {
							doCallTransferPut(intent_paintUri, thumb, null);
						}
					});
				} else {

					this.doCallTransferPut(paint, thumb, null);
				}
			}
		}

		// 処理済みのIntentをクリア
		this.mIntent = null;

		// Starts score polling; the first fetch runs on the next turn of mHandler.
		createThread();
	}

	/**
	 * チャット情報（公式パブリックアカウント）
	 * Official chats extend UserChatParam, so instanceof UserChatParam checks, such as the one in
	 * DrawParams, treat them as user chats.
	 */
	public static class OfficialChatParam extends UserChatParam {

		public OfficialChatParam(String _targetUser) {

			super(_targetUser);
		}

	}

	/**
	 * チャット情報（（旧)グループ）
	 */
	public static class OldPartyChatParam extends PartyChatParam {

		/**
		 * Members of an old-type party as stored account ids; doConvertParty sends them without
		 * domain to open a new party.
		 */
		final List<String> targetUserList;

        public OldPartyChatParam(String targetParty, List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
	}

	/**
	 * チャット情報（グループ）
	 * Target of a group chat. It is stored in the guser column when saving.
	 */
	public static class GroupChatParam extends ChatParam {

		/**
		 * Group id with domain; the part before the @ is the group name sent to the API and the
		 * loaders.
		 */
		final public String targetGroup;

        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
	}

	/**
	 * Computes the chat title into mTitle and tells the adapter which user the conversation is
	 * with.
	 */
	private void updateTitle(SQLiteDatabase database, long aid) {
		String casedTitle = null;

		// Friend plaza chats use the partner's nickname.
		if (this.isFriendPlazaChat()){
			casedTitle = mFriendPlazaUser.nickname;
		} else {
			if (mChatParam instanceof UserChatParam) {
				UserChatParam userInfo = (UserChatParam)mChatParam;
				// One-to-one chats use the partner's priority name.
				casedTitle = mNameManager.getPriorityName(userInfo.targetUser);
				((ChatAdapter)mAdapterChat).setTargetUser(userInfo.targetUser);
			} else if (mChatParam instanceof PartyChatParam) {
				// 連絡先名取得用にUserListを保持しておく
				((ChatAdapter)mAdapterChat).setTargetUser(null);
				// Party members come from the old party's stored list, or from exchange_party rows
				// for a new party.
				if (mChatParam instanceof OldPartyChatParam) {
					OldPartyChatParam partyInfo = (OldPartyChatParam)mChatParam;
					mUsers = partyInfo.targetUserList;
				} else if (mChatParam instanceof NewPartyChatParam) {
					NewPartyChatParam partyInfo = (NewPartyChatParam)mChatParam;
					List<DbExchangeParty> partyUserList = DbExchangeParty.findByParty(
						database, aid, partyInfo.targetParty);
					mUsers = new ArrayList<String>(partyUserList.size());
					for (DbExchangeParty party : partyUserList) {
						mUsers.add(party.user);
					}
				}

				// Names are joined with commas: members a and b give 'NameA,NameB'. No members
				// gives the name_noMember text.
				List<String> nameList = new ArrayList<String>();
				if (mUsers != null) {
					for (String user : mUsers) {
						nameList.add(mNameManager.getPriorityName(user));
					}
				}
				if (nameList.size() > 0) {
					casedTitle = TextUtils.join(",", nameList);
					nameList.size();
				} else {
					casedTitle = getString(R.string.name_noMember);
				}
			}
			else if (mChatParam instanceof GroupChatParam) {
				((ChatAdapter)mAdapterChat).setTargetUser(restoreTarget);
				GroupChatParam groupInfo = (GroupChatParam)mChatParam;
				// Group title from the database, with a fixed fallback when no name is stored.
				casedTitle = DbHelper.getNameByUser(
					database, aid, UserUtil.parseJid(groupInfo.targetGroup), "NO NAME GROUP");

				this.getCountGroupMember(mGroupContactInfoList);
			}
		}		
		// An empty title keeps the previous mTitle.
		if (!TextUtils.isEmpty(casedTitle)) {
			mTitle = casedTitle;
		}
	}

	/**
	 * Starts cropping a background picture to the shape of myMain into the cache file cropped. The
	 * aspect is 100 by the height scaled to width 100, rounded: a 1080 by 1920 area gives 100 by
	 * 178, and the output is capped at the area's size.
	 */
	private void beginCrop(Uri source) {
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		int w = myMain.getMeasuredWidth();
		int h = myMain.getMeasuredHeight();
		new Crop(source).output(outputUri).withAspect(100
			, (int)(100.0d * h / w + 0.5)).withMaxSize(w, h).start(this);
	}

	/**
	 * Remembers the picked image in sendUri and opens the crop screen with the same shape as the
	 * background crop; sendImage later uploads sendUri.
	 */
	private void preImageView(Uri source) {
		sendUri = source;

		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		int w = myMain.getMeasuredWidth();
		int h = myMain.getMeasuredHeight();
		new Crop(sendUri, true, sendUri).output(outputUri).withAspect(100
			, (int)(100.0d * h / w + 0.5)).withMaxSize(w, h).start(this);
	}

	/**
	 * Turns the crop output into the stored chat background: reads the EXIF orientation, rotates
	 * or flips the bitmap, scales it to myMain's measured size, encodes it as JPEG at quality 90
	 * and saves it as Base64. A crop error shows its message instead.
	 */
	private void handleCrop(int resultCode, Intent result) {

		if (resultCode == RESULT_OK) {

			String filePath = Crop.getOutput(result).getPath();
			// If EXIF cannot be read, the image is used as decoded with an identity matrix.
			ExifInterface exifInterface = null;
			try {
				exifInterface = new ExifInterface(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}

			Matrix mat = new Matrix();

			if (exifInterface != null) {

				// Each orientation maps to the transform that shows the image upright: ROTATE_90
				// becomes postRotate(90), TRANSPOSE a 90 degree turn followed by a horizontal
				// flip.
				switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {

					case ExifInterface.ORIENTATION_NORMAL:
						break;
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						mat.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						mat.postRotate(180);
						break;
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						mat.postScale(1, -1);
						break;
					case ExifInterface.ORIENTATION_TRANSPOSE:
						mat.postRotate(90);
						mat.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						mat.postRotate(90);
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						mat.postRotate(-90);
						mat.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						mat.postRotate(-90);
						break;
				}
			}


			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
			bitmap = Bitmap.createScaledBitmap(bitmap, myMain.getMeasuredWidth(), myMain.getMeasuredHeight(), true);

			String base64;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// A failed encode stores null as the background.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)) {
				base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			} else {
				base64 = null;
			}

			mApp.setChatBackground(base64);

			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the new intent for the next doStartup and also sets it as getIntent, so code reading
	 * getIntent sees the same extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		this.mIntent = intent;

		// getIntent にも設定
		this.setIntent(intent);
	}

    /**
     * Releases what doCreate built: disposes the subscriptions, empties and drops the adapters,
     * detaches the list, unregisters the stamp and draw-open receivers and clears the stamp and
     * image caches.
     */
    @Override
    protected void doDestroy() {
        super.doDestroy();
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }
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
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mStampUpdatedReceiver);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mDrawChatOpenReceiver);
        LruStampCache.clear();
        LruImageCache.clear();
        LruAnimatedStampCache.clear();
        ViewUtil.cleanupView(getWindow().getDecorView());
        System.gc();
    }

    @Override
    public void onBackPressed() {
        if( !(PhoneService.isViewOnDisplay && PhoneService.sViewMode == ViewNormalPhone.ViewMode.CONFIRM)) {
            // In transfer or delete mode, back returns to the normal list.
            if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
                changeDisplayNormalMessage();
            }else {
                // An open menu is closed by clicking it again, and back stops there.
                if (mSelectedMenu != null) {
                    // selected message menu
                    mSelectedMenu.performClick();
                    return;
                } else {
                    // Friend plaza chats use the default back, other chats save the draft and
                    // finish; in both cases the code below then opens the game list tab of
                    // MainActivity.
                    if( isFriendPlazaChat() )
                        super.onBackPressed();
                    else
                        doBackToMain();
                }
                if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
                    changeDisplayNormalMessage();
                } else {
                    doHideSoftKeyboard(myMessage);
                    // exit to TalkList
                    Intent it = new Intent(getApplicationContext(), MainActivity.class);
                    // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
                    // a new one.
                    it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    it.putExtra(App.EXTRA_TAB, "game_list");
                    startActivity(it);
                    finish(); // terminate current activity
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the thumbnail view gets the transfer context menu.
        switch (v.getId()) {
        case R.id.myThumb:
            getMenuInflater().inflate(R.menu.context_transfer, menu);
            break;
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Save and cancel are consumed without further action; other items go to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.actSave:
            return true;
        case R.id.actCancel:
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks the party API to open a party with the given members, sending each account without its
     * domain and skipping empty entries; the callback handles the reply.
     */
    public void doOpenPartyChatNew(List<String> userList, ApiHelper.CallAdapter callback) {
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        List<String> memberList = new ArrayList<String>();
        for (String str : userList) {
            if (!TextUtils.isEmpty(str)) {
                // Example: user.a@host becomes user.a.
                memberList.add(str.split("@")[0]);
            }
        }
        String[] members = new String[memberList.size()];
        members = memberList.toArray(members);

        params.putStringArray("members[]", members);

        ApiHelper.call(this, "https://chat-service.example/api/001/party.php", params, callback);
    }

    /**
     * Opens a one-to-one ChatActivity for the user, passing the painted image URI when one is
     * given.
     */
    private void doOpenChat(final String username, final Uri uri) {
        List<String> userList = new ArrayList<String>(1);
        userList.add(username);

        Intent it = new Intent(getApplicationContext(), ChatActivity.class);
        it.putExtra(App.EXTRA_USER_LIST, (ArrayList<String>) userList);
        if(uri != null) {
            it.putExtra("painter_uri", uri);
        }
        startActivity(it);
    }

    /**
     * Builds the reply handler for opening a party. It stores the party locally and opens it only
     * when the reply lists the own account among the members.
     */
    private ApiHelper.CallAdapter setUpCallBack(final Uri uri) {
        ApiHelper.CallAdapter callback = new ApiHelper.CallAdapter(this) {

            @Override
            public boolean onSuccess(JSONObject jsonResult) {
                String partyname = jsonResult.optString("partyname");
                JSONArray userList = jsonResult.optJSONArray("userList");

                String self = mApp.getUsername(); // current username

                // Other members are kept with the chat domain appended; the own account only sets
                // isSelfAdded.
                boolean isSelfAdded = false;
                final Set<String> users = new HashSet<String>(); // userList
                                                                 // without
                                                                 // self

                if (userList != null && userList.length() > 0) {
                    for (int i = 0; i < userList.length(); i++) {
                        String row = userList.optString(i);
                        if (!TextUtils.isEmpty(row)) {
                            if (self.equals(row)) {
                                isSelfAdded = true;
                            } else {
                                // save without self
                                //
                                // transform to jid
                                users.add(row + "@talk.example");
                            }
                        }
                    }
                }

                // when members are saved on server
                if (isSelfAdded) {
                    // The app mode is passed so the party is stored for office or private use.
                    String mode = mApp.getAppMode();
                    boolean isOfficeMode = "office"
                            .equals(mode);
                    // save to local storage with jabber ID
                    if (mApp.prepareParty(new Date(), mApp.getUsername(),
                            partyname, users, isOfficeMode)) {
                        // open the party chat
                        Intent it = new Intent(GameChatActivity.this.getApplicationContext(),
                                ChatActivity.class);
                        it.putExtra(App.EXTRA_PARTY, partyname);
                        if(uri != null) {
                            it.putExtra("painter_uri", uri);
                        }
                        GameChatActivity.this.startActivity(it);
                        // true marks the reply as handled; false is returned when the own account
                        // is missing or prepareParty fails.
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onFailure(JSONObject jsonResult) {
                // A null reply means no connection.
                if (jsonResult == null) {
                    Toast.makeText(mApp,GameChatActivity.this.getString(R.string.msg_networkDisconnected),Toast.LENGTH_SHORT).show();
                }
            }

        };
        return callback;
    }

    /**
     * Routes results by request code. Image, painter, map, greeting, mask and video results are
     * uploaded or sent; contact picks open parties or send contact cards; crop results set the
     * background or send the picked image.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
            case REQUEST_GET_CONTENT:
                // Only camera captures mark the running-activity count for onStart; gallery picks
                // do not.
                if (requestCode != REQUEST_GET_CONTENT) {
                    isForceIncrementRunning = true;
                }
                if (resultCode == RESULT_OK) {
                    // A single image with a usable thumbnail is opened for cropping before
                    // sending; several images are uploaded together.
                    mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(Uri uri) {
                            String thumb = getImageThumbnail(uri);
                            if (!TextUtils.isEmpty(thumb)) {
                                preImageView(uri);
                            }
                        }
                        @Override
                        public void onFinishedMultiple(List<Uri>uriList) {
                            doCallTransferPutMultiple(uriList, null);
                        }
                    });
                }
                break;
            case REQUEST_GET_CAMERA_CHAT_BACKGROUND:
                // Back from the camera, the fullscreen flag is cleared and a layout pass is
                // requested, then the code continues into the gallery branch.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // ...and force the screen to refresh
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(android.R.id.content).requestLayout();
                    }
                });
                // fall through
            case REQUEST_GET_IMAGE_CHAT_BACKGROUND:
                if (resultCode == RESULT_OK) {
                    mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(Uri uri) {
                            // A single picture goes to the background crop; several picks are
                            // ignored.
                            beginCrop(uri);
                        }
                        @Override
                        public void onFinishedMultiple(List<Uri>uriList) {
                        }
                    });
                }
                break;
            case 1:
            case 2:
            case 3:
                // Codes 1 to 3 are video capture and the two video pickers; each of them started
                // an external screen counted in mApp.
                isForceIncrementRunning = true;

                if (resultCode == RESULT_OK) {
                    Uri videoUri = data.getData();
                    // Code 3 is the picker for newer platforms; its content URI gets a persistable
                    // permission from the granted flags.
                    if(requestCode == 3) {
                        final int takeFlags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        ContentResolver resolver = getContentResolver();
                        resolver.takePersistableUriPermission(videoUri, takeFlags);
                    }
                    // Every chosen video goes through the video editor, started with request code
                    // 4.
                    Intent videoEditIntent = mVideoManager.createIntentForVideoEdit(videoUri, requestCode);
                    startActivityForResult(videoEditIntent, 4);
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    // The editor returns the edited file path. Without a thumbnail the device is
                    // reported as unsupported and nothing is sent.
                    final String videoPath = data.getStringExtra("extra_key_edited_video_path_extra");
                    final String thumb = mVideoManager.getVideoThumbnailData(videoPath);
                    if (!TextUtils.isEmpty(thumb)) {
                        if( isFriendPlazaChat() ) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                public void run() {
                                    doCallVideoPut(videoPath, thumb, null);
                                }
                            });
                        }else {
                            doCallVideoPut(videoPath, thumb, null);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.com_notAvailableInThisDevice),
                                Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RESULT_CANCELED && data != null) {
                    // A cancelled editor may ask to record again; code 1 restarts capture.
                    int requestCodeForDialog = data.getIntExtra("extra_key_request_code", 0);
                    if (requestCodeForDialog == 1) {
                        // Start record video
                        startActivityForResult(mVideoManager.createIntentForVideoCapture(), 1);
                    }
                }
                break;
            case 20:
                // Code 20 comes from the bottom text's invite picker: several users open a new
                // party, one user opens a direct chat.
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> userList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (userList != null && userList.size() > 0) {
                        if( userList.size() > 1)
                            doOpenPartyChatNew(userList, setUpCallBack(null));
                        else
                            doOpenChat(userList.get(0), null);
                    }
                }
                break;
            case REQUEST_PAINTER:
                // The painter writes to the output URI. A decodable image is thumbnailed and
                // uploaded, and on failure mCallbackOnFail_painter reopens the painter.
                if (resultCode == RESULT_OK && data != null) {
                    final Uri uri = data.getParcelableExtra("output");
                    String path = null;
                    if (uri != null) {
                        path = uri.getPath();
                    }
                    if (path != null && new File(path).exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                        // outMimeType is non-empty only when the decoder recognised the file.
                        if (bitmap != null && !TextUtils.isEmpty(options.outMimeType)) {
                            final String thumb = ImageUtil.getThumb(bitmap, 200);
                            if( isFriendPlazaChat() ) {
                                executeCheckUserStatus(true, false, new Runnable() {
                                    public void run() {
                                        doCallTransferPut(uri, thumb, mCallbackOnFail_painter);
                                    }
                                });
                            } else {
                                doCallTransferPut(uri, thumb, mCallbackOnFail_painter);
                            }
                            bitmap.recycle();
                        }
                    }
                }
                break;
            case REQUEST_GREETING:
                if (resultCode == RESULT_OK) {
                    // The greeting parts come back in the extras and are sent as one greeting
                    // message.
                    final Bundle extra = data.getExtras();
                    if (extra != null) {
                        if( isFriendPlazaChat() ) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                public void run() {
                                    doSendGreeting(extra.getString("GREETING_BG"),
                                            extra.getString("GREETING_CHARA"),
                                            extra.getString("GREETING_OTHERS"),
                                            extra.getString("GREETING_CALIGRA"),
                                            extra.getFloat("GREETING_CALIGRA_X", 0),
                                            extra.getFloat("GREETING_CALIGRA_Y", 0));
                                }
                            });
                        }else {
                            doSendGreeting(extra.getString("GREETING_BG"),
                                    extra.getString("GREETING_CHARA"),
                                    extra.getString("GREETING_OTHERS"),
                                    extra.getString("GREETING_CALIGRA"),
                                    extra.getFloat("GREETING_CALIGRA_X", 0),
                                    extra.getFloat("GREETING_CALIGRA_Y", 0));
                        }
                    }
                }
                break;
            case REQUEST_MAP:
                if(resultCode == RESULT_OK){
                    // The map screen returns its snapshot as the MAP extra; the file is
                    // thumbnailed and uploaded.
                    final Uri filePath = (Uri)data.getParcelableExtra("MAP");
                    Bitmap bm = BitmapFactory.decodeFile(filePath.getPath());
                    final String path = ImageUtil.getThumb(bm, 200);
                    if( isFriendPlazaChat() ) {
                        executeCheckUserStatus(true, false, new Runnable() {
                            public void run() {
                                doCallTransferPut(filePath, path, null);
                            }
                        });
                    }else
                        doCallTransferPut(filePath, path, null);
                    bm.recycle();
                }
                break;
            case REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY:
                // Invites the picked users into the current new party.
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> members = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (members != null && members.size() > 0) {
                        doPartyEntry(members);
                    }
                }
                break;
            case REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> reqMembers = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (reqMembers != null && reqMembers.size() > 0) {
                        List<String> members = new ArrayList<String>(reqMembers);
                        // In a one-to-one chat the partner is added to the picked users, so the
                        // new party includes them.
                        if (mChatParam instanceof UserChatParam) {
                            String targetUser = ((UserChatParam) mChatParam).targetUser;
                            if (!members.contains(targetUser)) {
                                members.add(targetUser);
                            }
                        }
                        doPartyOpen(members);
                    }
                }
                break;
            case REQUEST_CONTACT_SELECT_FOR_SEND:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> contactList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if(contactList != null && contactList.size() > 0) {
                        // Each picked contact is sent as its own contact card message.
                        for (String contact : contactList) {
                            doSendContact(UserUtil.parseUsername(contact));
                        }
                    }
                }
                break;
            case Crop.REQUEST_CROP:
                // A finished background crop is stored, then the background is refreshed.
                handleCrop(resultCode, data);
                doRefreshChatBackground();
                break;
            case 1001:
                // Code 1001 is handled by sendImage, which reads a crop output from the result.
                sendImage(resultCode, data);
                doRefreshChatBackground();
                break;
            case REQUEST_ULSEE:
                if(resultCode == RESULT_OK && data != null) {
                    new MaskManager(mApp);
                    final Uri uri = data.getData();
                    final String type = data.getStringExtra(Intents.INTENT_KEY_MASK_TYPE);
                    // On newer platforms a content URI from the mask editor gets a persistable
                    // permission from the granted flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if ("content".equals(uri.getScheme())) {
                            final int takeFlags = data.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            ContentResolver resolver = getContentResolver();
                            resolver.takePersistableUriPermission(uri, takeFlags);
                        }
                    }
                    // Masked images upload as pictures; masked videos are read from the mask cache
                    // file and upload as videos.
                    if (type.equals("TYPE_IMAGE")) {
                        final String path = getImageThumbnail(uri);

                        if (!TextUtils.isEmpty(path)) {
                            if( isFriendPlazaChat() )
                                executeCheckUserStatus(true, false, new Runnable() {
                                    public void run() {
                                        doCallTransferPut(uri, path, null);
                                    }
                                });
                            else
                                doCallTransferPut(uri, path, null);
                        }
                    } else if (type.equals("TYPE_VIDEO")) {
                        final String editedVideoPath = MaskManager.getCacheMovieFilePath(mApp);
                        final String thumb = mVideoManager.getVideoThumbnailData(editedVideoPath);
                        if (!TextUtils.isEmpty(thumb)) {
                            if( isFriendPlazaChat() )
                                executeCheckUserStatus(true, false, new Runnable() {
                                public void run() {
                                    doCallVideoPut(editedVideoPath, thumb, null);
                                }
                            });
                            else
                                doCallVideoPut(editedVideoPath, thumb, null);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.com_notAvailableInThisDevice),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            default:
                // Unknown codes go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
    }

    /**
     * Uploads sendUri, the original picked image, through the multi-file uploader once the crop
     * screen returns OK; friend plaza chats first confirm the partner status.
     */
    private void sendImage(final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            Uri resultUri = Crop.getOutput(data);
            final String thumb = getImageThumbnail(resultUri);
            String path = resultUri.getPath();

            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(path);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            final List<Uri> sendList = new ArrayList<Uri>(); //For Multiple file send
            sendList.add(sendUri);
            if (isFriendPlazaChat()) {
                executeCheckUserStatus(true, false, new Runnable() {
                    public void run() {
                        doCallTransferPutMultiple(sendList, null);
                    }
                });
            } else
                doCallTransferPutMultiple(sendList, null);

        }
    }

    /**
     * Click handlers bound by ButterKnife for the hide-keyboard strip, the score panel and the
     * bottom text.
     */
    @OnClick({R.id.llHideKeyboard, R.id.rlScore, R.id.tv_bottom})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.llHideKeyboard:
                // Hide keyboard: drop the menu selection, close the pad and hide the keyboard.
                setUnSelectedMenu();
                doCloseIconPad(false);
                doHideSoftKeyboard(myMessage);
                break;
            case R.id.tv_bottom:
                Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
                intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
                // Invite picker started with code 20, handled in onActivityResult.
                getActivity().startActivityForResult(intent, 20);
                break;
            case R.id.rlScore://进入游戏积分界面
                // The score screen needs a game.
                if (mGame == null)
                    return;
                Intent intent_score = new Intent(this, CheckGameScoreActivity.class);
                intent_score.putExtra("game", mGame);
                startActivity(intent_score);
                break;
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Records the layout height as the base for keyboard detection, and the input bar height.
        myBaseLayout.setBaseHeight(myBaseLayout.getHeight());
        mCurrentOverlayHeight = myInput.getHeight();
        // A refresh skipped under the keyguard runs 500 ms after focus returns; the keyguard and
        // the flag are checked again, and the flag is cleared before loading.
        if ((hasFocus) && (mRefreshAtFocusChanged)) {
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
    }

    private String getImageThumbnail(Uri _Uri) {
        String thumb = null;
        String mime = null;
        if (_Uri.getScheme().equals("content")) {
            ContentResolver cr = getApplicationContext().getContentResolver();
            mime = cr.getType(_Uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(_Uri.toString());
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        if (!TextUtils.isEmpty(mime) &&
                ("image/png".equals(mime) || "image/jpeg".equals(mime) || "image/*".equals(mime))) {
            InputStream input = CtxUtil.openImageStream(getApplicationContext(), _Uri, 100, 100, null);
            if (input != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                // The stream is closed as soon as the bitmap is decoded.
                CtxUtil.closeQuietly(input);
                if (bitmap != null) {
                    int rotation = CtxUtil.getExifRotation(getApplicationContext(), _Uri);
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    thumb = ImageUtil.getThumb(bitmap, 200);
                    bitmap.recycle();
                }
            }
        }
        return thumb;
    }

    /**
     * Handles all view clicks. Each clicked view is disabled for 250 ms first, which swallows
     * double taps.
     */
    @Override
    public void onClick(final View _View) {
        _View.setEnabled(false);
        _View.postDelayed(new Runnable() {
            @Override
            public void run() {
                _View.setEnabled(true);
            }
        }, 250);
        switch (_View.getId()) {
            case R.id.mySend:
                // Send is ignored while sending, and when the text is blank with no stamp preview
                // open, except in old party chats, where send converts the party instead.
                if ((!(mChatParam instanceof GameChatActivity.OldPartyChatParam) && !mStampPreview.isOpen() && (myMessage.getText() == null || myMessage.getText().toString().trim().length() <= 0)) || isSending)
                    break;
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

                break;
            case R.id.myGreet:
                // The greeting editor needs its data set; without it a download prompt appears.
                if (mApp.isGreetingInitialized()) {
                    doStartGreeting(false);
                } else {
                    showInAvailableGreetingDialog(null);
                }
                break;
            case R.id.myDeleteButton:
                // Premium users may delete for everyone; others get the local delete confirmation.
                new PremiumHelper(this, myProgressBar).executePremiumCheck(true, new PremiumHelper.PremiumStateCallBack() {
                    @Override
                    public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS status, PremiumStatusInfo statusInfo) {
                        if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS && statusInfo.is_premium == 1) {
                            confirmDeleteSyncMessage();
                        } else {
                            confirmDeleteLocalMessage();
                        }
                    }
                });
                break;

            case R.id.myTransferButton:
                // Zero means transfer the checked rows.
                doTransferMessage(0);
                break;

            case R.id.myMenuKeyboard:
                // Keyboard menu toggles: when selected it closes everything; with no selection it
                // raises the keyboard; with another menu selected it switches to the keyboard and
                // closes the pad, showing the keyboard afterwards.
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
            case R.id.myMenuEmoji:
                // Emoji menu toggles the icon pad with the emoji page shown and scrolls the tab
                // strip to the last used category.
                if (mSelectedMenu == myMenuEmoji) {
                    setUnSelectedMenu();
                    doCloseIconPad(false);
                    doHideSoftKeyboard(myMessage);
                } else {
                    setSelectedMenu(myMenuEmoji);
                    myIconPadEmoji.setVisibility(View.VISIBLE);
                    myIconPadStamp.setVisibility(View.GONE);
                    int index = getEmojiTabIndex(mApp.getChatEmojiLastSelectCategory());
                    scrollToSelectedTab(index, myEmojiTabScroll, mSelectedEmojiTab);
                    doOpenIconPad();
                }
                break;
            case R.id.myMenuStamp:
                // Stamp menu does the same with the stamp page and the last stamp category.
                if (mSelectedMenu == myMenuStamp) {
                    setUnSelectedMenu();
                    doCloseIconPad(false);
                    doHideSoftKeyboard(myMessage);
                } else {
                    setSelectedMenu(myMenuStamp);
                    myIconPadEmoji.setVisibility(View.GONE);
                    myIconPadStamp.setVisibility(View.VISIBLE);
                    doOpenIconPad();
                    int index = getStampTabIndex(mApp.getChatStampLastSelectCategory());
                    scrollToSelectedTab(index, myStampTabScroll, mSelectedStampTab);
                }
                break;
            case R.id.myMenuPhone:
                // Phone menu only reports that the device is unsupported, after hiding the
                // keyboard or closing the extra pad.
                if (mSelectedMenu == mySwitchExtraPad) {
                    doHideSoftKeyboard(myMessage);
                } else {
                    doCloseExtraPad(false);
                }
                Toast.makeText(getApplicationContext(), R.string.msg_err_unsupportedTerminal, Toast.LENGTH_SHORT).show();
                setUnSelectedMenu();
                break;
            case R.id.myPhonePanel:
                // Starts a call through PhoneService to the partner in one-to-one chats.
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
            case R.id.mySnapDeco:
                // SnapDeco asks for the camera permission and then reports the device as
                // unsupported.
                mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.CAMERA)
                        .subscribe(new Consumer<Permission>() {
                            @Override
                            public void accept(Permission permission) throws Exception {
                                if (mRxPermission.isGranted(Manifest.permission.CAMERA)) {
                                    if (mSelectedMenu == mySwitchExtraPad) {
                                        doHideSoftKeyboard(myMessage);
                                    } else {
                                        doCloseExtraPad(false);
                                    }
                                    Toast.makeText(getApplicationContext(), R.string.msg_err_unsupportedTerminal, Toast.LENGTH_SHORT).show();
                                    setUnSelectedMenu();
                                }
                            }
                        }));
                break;
            case R.id.myCamera:
                // Camera opens the photo or video chooser once the camera permission is granted.
                mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.CAMERA)
                        .subscribe(new Consumer<Permission>() {
                            @Override
                            public void accept(Permission permission) throws Exception {
                                if (mRxPermission.isGranted(Manifest.permission.CAMERA)) {
                                    onCameraClick();
                                }
                            }
                        }));
                break;
            case R.id.myGallery:
                // Gallery uses the game chat picker with the draw parameters of this chat; results
                // come back as REQUEST_GET_CONTENT.
                mPhotoManager.doReqGetContentByGameChat(REQUEST_GET_CONTENT, new DrawParams(false));
                break;
            case R.id.myVideo:
                mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer<Permission>() {
                            @Override
                            public void accept(Permission permission) throws Exception {
                                if (mRxPermission.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    // Video pick uses code 2 before KitKat and 3 on later
                                    // versions; onActivityResult handles both.
                                    int requestCode = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 2 : 3;
                                    Intent intent = mVideoManager.createIntentForVideoPick(Build.VERSION.SDK_INT);
                                    if (intent != null) {
                                        mApp.incrementRunningActivity();
                                        startActivityForResult(intent, requestCode);
                                    }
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
                // The map screen gets the draw parameters and the group, and returns a snapshot.
                Intent intent_map = new Intent(this, MapActivity.class);
                intent_map.putExtras(getDrawPainterParams());
                intent_map.putExtra(App.EXTRA_GROUP, targetGroup);
                startActivityForResult(intent_map, REQUEST_MAP);

                break;
            case R.id.myScrapBook:
                doStartScrapBook();
                break;
            case R.id.myContact:
                mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.READ_CONTACTS)
                        .subscribe(new Consumer<Permission>() {
                            @Override
                            public void accept(Permission permission) throws Exception {
                                if (mRxPermission.isGranted(Manifest.permission.READ_CONTACTS)) {
                                    doStartContact();
                                }
                            }
                        }));
                break;
            case R.id.myEmojiBack:
                // Emoji back sends a soft-keyboard DEL key to the input, deleting the character or
                // span before the cursor as the keyboard would.
                KeyEvent backPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                myMessage.dispatchKeyEvent(backPressEvent);
                break;
            case R.id.myEmojiHistory:
                doClickEmojiHistory();
                break;
            case R.id.mySwitchExtraPad:
                // The extra pad switch toggles the extra pad.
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
            case R.id.myPhrase:
                doShowPhrase();
                break;
            case R.id.myTitle:
                // A title tap toggles the member overlay.
                switchGroupOverlay();
                break;
            case R.id.myGroupOverlay:
                // Tapping the open overlay closes it and then opens the group screen, or for
                // parties the party list with the original intent extras.
                if (myGroupOverlay.getVisibility() == View.VISIBLE) {
                    if (mChatParam instanceof GroupChatParam) {
                        //部屋選択
                        closeGroupOverlay(new AnimationAdapter() {
                            @Override
                            public void onAnimationEnd(Animation _Animation) {
                                myGroupOverlay.setVisibility(View.GONE);
                                GroupChatParam groupChatParam = (GroupChatParam) mChatParam;
                                Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
                                intent.putExtra(App.EXTRA_GROUP, groupChatParam.targetGroup);
                                startActivity(intent);
                            }
                        });
                    } else if (mChatParam instanceof PartyChatParam) {
                        //パーティ一覧に戻る
                        closeGroupOverlay(new AnimationAdapter() {
                            @Override
                            public void onAnimationEnd(Animation _Animation) {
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
            default:
                break;
        }
    }

    /**
     * One menu is selected at a time; the previous one is deselected first.
     */
    private void setSelectedMenu(LinearLayout _Layout) {
        if (mSelectedMenu != null) {
            mSelectedMenu.setSelected(false);
        }
        mSelectedMenu = _Layout;
        mSelectedMenu.setSelected(true);
    }

    private void setUnSelectedMenu() {
        if (mSelectedMenu != null) {
            mSelectedMenu.setSelected(false);
        }
        mSelectedMenu = null;
    }

    /**
     * Painter and draw are allowed when no phone service runs, or in a one-to-one chat whose
     * partner is in the current call.
     */
    private boolean canUseIllustOrDrawChat() {
        return (!PhoneService.isRunning) || ((canUsePhone) && PhoneService.isInConversation(((UserChatParam) mChatParam).targetUser));
    }

    /**
     * Offers photo, video or cancel. Photo and video start an external screen and raise the
     * running-activity count, which onStart lowers after the result.
     */
    private void onCameraClick() {
        String[] cameraItems = getResources().getStringArray(R.array.capture_source_type_dialog_items);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(cameraItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == 0) {
                            // 写真撮影の場合
                            mPhotoManager.doReqImageCapture(REQUEST_IMAGE_CAPTURE);
                            mApp.incrementRunningActivity();
                        } else if (which == 1) {
                            // ビデオ録画の場合
                            mPhotoManager.doReqVideoCapture(10);
                            // Video capture starts only when an app can handle the intent, with
                            // request code 1.
                            Intent intent = mVideoManager.createIntentForVideoCapture();
                            if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(intent, 1);
                                mApp.incrementRunningActivity();
                            }
                        } else if (which == 2) {
                            // キャンセルを選択した場合
                            dialogInterface.dismiss();
                        }
                    }
                }).create();
        dialog.show();
    }

    @Override
    public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
        // Logs the method name and creates the chat loader from the doRefresh arguments.
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        return new ChatLoader(this, args);
    }

    /**
     * Saves the draft under restoreTarget, then finishes.
     */
    private void doBackToMain() {
        mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
        finish();
    }

    private class MqttConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver unregisters itself on the first connect-success broadcast. The send
            // queue is drained once per registration, and later reconnects need a new
            // registration.
            // Drains the send queue on the first connect success, then unregisters so later
            // connects do not trigger it again.
            if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(action)) {
                getCoreService().procReadSendQueueAsync();
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                        mMqttConnectedReceiver);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> map) {
        // Applies a chat load: replaces the adapter rows, keeps the reading position for
        // older-block loads, scrolls or shows the unread bar for new messages, then asks the
        // service to send queued messages.
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        // The list is gone after doDestroy, so a late result is dropped.
        if (myListView == null) {
            return;
        }

        List<ChatInfo> info_list;

        // フレンズプラザのチャットとそれ以外で取得するリストが異なる
        if (isFriendPlazaChat()) {
            // Friend plaza chats read a different key from the result map.
            info_list = (List<ChatInfo>) map.get("friendplaza_message_list");
        } else {
            info_list = (List<ChatInfo>) map.get("info_list");
        }

        // The three flags echo the doRefresh arguments; the map must contain all of them.
        boolean next_block = (Boolean) map.get("next_block");
        boolean reveive_message = (Boolean) map.get("reveive_message");
        boolean send_message = (Boolean) map.get("send_message");
        // Whether the last row was visible is taken before the rows change.
        final boolean isScrollLast = (myListView.getCount() - 1 == myListView.getLastVisiblePosition());

        Long aid = mApp.getAID();
        // The title is recomputed on each load.
        updateTitle(DbHelper.getInstance(getApplicationContext()).getReadableDatabase(), aid);

        int current_disp_count = mAdapterChat.getCount();
        int info_count = info_list.size();

        // An older-block load that returned as many rows as are shown means there is nothing
        // older.
        if (next_block && current_disp_count == info_count) {
            // リストは既に最後まで表示されているので、何もしない
            return;
        }

        // Notifications are paused while the rows are replaced and sent once at the end.
        mAdapterChat.setNotifyOnChange(false);
        mAdapterChat.clear();

        if (next_block) {
            // For older-block loads, mChatList is appended behind the loaded rows.
            info_list.addAll(mChatList);
        }

        scrapInfoKey.clear();

        for (ChatInfo item : info_list) {

            mAdapterChat.add(item);
        }
        mAdapterChat.notifyDataSetChanged();

        int prevTop = myListView.getFirstVisiblePosition();
        // Keeps the row that was at the top in place after older rows are added. Example: 20 rows
        // shown, 40 loaded, top at 3 gives 40 - 20 + 3 + 1 = 24. Inside this branch
        // reveive_message is false, so the last term is 0.
        if (current_disp_count != info_count || !next_block) {
            if (!reveive_message) {
                // リストの先頭は旧状態のリスト表示位置の先頭に合わせる
                myListView.setSelection(info_count - current_disp_count + prevTop + (prevTop == 0 ? 0 : 1) - (!isScrollLast && reveive_message ? 1 : 0));
            }
        }


        // After sending, jump to the newest message.
        if (send_message) {
            // メッセージ送信後は最新位置に移動する
            doScrollToLast();
        } else {
            if (reveive_message && info_list.size() > 0) {
                // For received messages only the newest row matters, and only when it comes from
                // the other side.
                ChatInfo lastMessage = info_list.get(info_list.size() - 1);

                // 最後のメッセージが相手からのものであれば通知する
                if (lastMessage.getType() == ChatInfo.TYPE_ID_ANOTHER) {
                    TalkChatInfo.AnotherChatInfo another = (TalkChatInfo.AnotherChatInfo) lastMessage;
                    StringBuilder builder = new StringBuilder();
                    ChatInfo.Body body = another.getBody();
                    // Unread while not at the bottom: show 'name: text' in the message bar, with
                    // emoji as spans when the body supports them; unread at the bottom scrolls to
                    // the end instead.
                    if (!isScrollLast && another.getRead() == 0) {
                        // 最新位置を表示していない場合、未読メッセージをメッセージバーに表示する
                        if (body instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) body).canEmo()) {
                            final ChatInfo.Body biggerEmojiBody = new ChatInfo.PlainBody(String.format("%s: %s", another.getName(), body.toRawBody()));
                            SpannableStringBuilder text = new SpannableStringBuilder();
                            TextView msgView = mMessageBar.getTextView();
                            biggerEmojiBody.outputMessage(text, getApplicationContext(), msgView, true);
                            msgView.setText(text);
                            mMessageBar.show(null, getString(R.string.com_show));
                        } else {
                            another.getBody().outputPlain(builder, getApplicationContext());
                            mMessageBar.show(String.format("%s: %s", another.getName(), builder.toString()),
                                    getString(R.string.com_show));
                        }
                    } else if (another.getRead() == 0) {
                        // 最新位置を表示している場合はそのまま最新位置に移動する
                        doScrollToLast();
                    }
                }
            }
        }

        // 未送信メッセージを送信する(MQTT通信可能状態ならば)
        // sending not sent message (if MQTT communicatable
        CoreService service = getCoreService();
        // Sends queued messages now, or registers the connect receiver to do it once the service
        // connects.
        if (CoreService.isCommunicable(service)) {
            service.procReadSendQueueAsync();
        } else {
            if (mMqttConnectedReceiver == null) {
                mMqttConnectedReceiver = new MqttConnectedReceiver();
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMqttConnectedReceiver,
                    new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_SUCCESS));
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<Map<String, Object>> loader) {
        // Only logs; the adapter keeps its rows.
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
    }

    /**
     * チャット相手に応じてヘッダーと入力欄の状態を切り替える
     */
    private void doChangeMode() {
        // Sets the header buttons and enables or disables input by kind of chat and block state.
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        final ImageView btnRight = (ImageView) mHeaderManager.getBtnRight();

        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
        // Back leaves selection mode first; otherwise it opens the game list tab of MainActivity
        // and finishes.
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        try {
            // Official, old party and friend plaza chats hide the right header button; other chats
            // show and enable it.
            if ( mChatParam instanceof OfficialChatParam) {
                // 画面右上のアイコンを非表示に
                btnRight.setVisibility(View.GONE);
            } else if (mChatParam instanceof OldPartyChatParam) {
                // 画面右上のアイコンを非表示に
                btnRight.setVisibility(View.GONE);
            } else if(!isFriendPlazaChat()) {
                // 画面右上のアイコンを表示
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setEnabled(true);
            } else{
                // 画面右上のアイコンを非表示に
                btnRight.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        Long aid = mApp.getAID();
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();

        // The flags and the extra pad switch, hint and message field are reset first, so a later
        // call starts from enabled for these controls.
        mBlocked = false;
        isTconnectUser = false;
        isPublicAccount = false;
        isDeletedFriend = false;
        isBlockedFriend = false;
        mySwitchExtraPad.setEnabled(true);
        myMessage.setHint(null);
        myMessage.setEnabled(true);
        // Old parties cannot send text; the hint explains, and send converts the party.
        if (mChatParam instanceof OldPartyChatParam) {
            // OldPartyは送話不可
            mySwitchExtraPad.setEnabled(false);
            myMessage.setHint(R.string.iso_chat_hint_oldTypeParty);
            myMessage.setEnabled(false);
            myMenuPhone.setEnabled(false);
        } else if (mChatParam instanceof UserChatParam) {
            // ユーザはブロックされているか
            String targetName = ((UserChatParam) mChatParam).targetUser;
            // One-to-one chats are locked when the partner is blocked locally, is a special
            // account type, or is a deleted or blocked friend plaza partner. Blocked cases show
            // the blocking hint, the others the no-reply hint.
            String targetUser = UserUtil.parseUsername(targetName);
            mBlocked = BlockManager.getInstance(getApplicationContext()).isBlocked(targetUser);
            isTconnectUser = UserUtil.isTconnectUser(targetName);
            isPublicAccount = UserUtil.isPublicAccount(targetName);
            isDeletedFriend = (isFriendPlazaChat() && mFriendPlazaUser.is_deleted) ? true : false;
            isBlockedFriend = (isFriendPlazaChat() && (mFriendPlazaUser.is_block == 1)) ? true : false;
            if (mBlocked || isTconnectUser || isPublicAccount || isDeletedFriend || isBlockedFriend) {
                btnRight.setEnabled(false);
                mySwitchExtraPad.setEnabled(false);
                if (mBlocked || isBlockedFriend) {
                    myMessage.setHint(R.string.com_inBlocking);
                } else if(isTconnectUser || isPublicAccount || isDeletedFriend){
                    myMessage.setHint(R.string.com_no_return);
                }
                myMessage.setEnabled(false);
                mySend.setEnabled(false);
                myMenuKeyboard.setEnabled(false);
                myMenuEmoji.setEnabled(false);
                myMenuStamp.setEnabled(false);
                myMenuPhone.setEnabled(false);
            }

        } else if (mChatParam instanceof NewPartyChatParam) {
            // グループはメンバーにブロックユーザが含まれていないか
            List<DbExchangeParty> members = DbExchangeParty.findByParty(db, aid, ((NewPartyChatParam) mChatParam).targetParty);
            List<String> partyMember = new ArrayList<String>();
            for (DbExchangeParty dep : members) {
                partyMember.add(StringUtils.parseName(dep.user));
            }
            mBlocked = BlockManager.getInstance(getApplicationContext()).containBlocked(partyMember);
            if (mBlocked) {
                btnRight.setEnabled(false);
                mySwitchExtraPad.setEnabled(false);
                myMessage.setHint(R.string.com_inBlockingMany);
                myMessage.setEnabled(false);
                mySend.setEnabled(false);
                myMenuEmoji.setEnabled(false);
                myMenuStamp.setEnabled(false);
                myMenuPhone.setEnabled(false);
            }
        }

    }

    /**
     * グループに対する処理
     */
    private void doChangeGroupMode () {

        // Loads the group. With one member or fewer the chat cannot send; otherwise all input is
        // enabled.
        if (mChatParam instanceof GroupChatParam) {
            String groupuniq = ((GroupChatParam) mChatParam).targetGroup;
            GroupManager groupManager = GroupManager.getInstance(getApplicationContext());
            GroupManager.GroupData group = groupManager.obtain(UserUtil.parseUsername(groupuniq));
            // Nothing changes when the group cannot be loaded.
            if (groupManager.load(group)) {
                // グループがロードできた場合は画面に反映する
                if (group.getMemberSet().size() <= 1) {
                    // メンバーが1人以下の場合、メッセージの送信を不可にする
                    if(TextUtils.isEmpty(myMessage.getHint())) {
                        // The toast shows only when no hint is set yet, so it is not repeated once
                        // the no-send hint is in place.
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.msg_err_no_joingroupmember_cannot_sendmessage),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    mHeaderManager.getBtnRight().setEnabled(false);
                    mySwitchExtraPad.setEnabled(false);
                    myMessage.setHint(R.string.com_no_send);
                    myMessage.setEnabled(false);
                    mySend.setEnabled(false);
                    myMenuKeyboard.setEnabled(false);
                    myMenuEmoji.setEnabled(false);
                    myMenuStamp.setEnabled(false);
                } else {
                    mHeaderManager.getBtnRight().setEnabled(true);
                    mySwitchExtraPad.setEnabled(true);
                    myMessage.setHint("");
                    myMessage.setEnabled(true);
                    mySend.setEnabled(true);
                    myMenuKeyboard.setEnabled(true);
                    myMenuEmoji.setEnabled(true);
                    myMenuStamp.setEnabled(true);
                }
            }
        }
    }

    /**
     * Starts or restarts the chat loader with arguments for the current target and the reason for
     * the load; results arrive in onLoadFinished.
     */
    @Override
    public void doRefresh(boolean next_block, boolean reveive_message, boolean send_message) {
        Logger.dbg("chat", "refresh");
        Bundle args = new Bundle();
        args.putLong("aid", mApp.getAID());

        // Party is tested first, then group, then user; the current row count is passed as
        // current_disp_count.
        if (mChatParam instanceof PartyChatParam)
            args.putString("party", ((PartyChatParam) mChatParam).targetParty);
        else if (mChatParam instanceof GroupChatParam)
            args.putString("group", ((GroupChatParam) mChatParam).targetGroup);
        else if (mChatParam instanceof UserChatParam) {
            args.putString("user", ((UserChatParam) mChatParam).targetUser);
        }
        args.putBoolean("biz", !TextUtils.isEmpty(mTargetBuniq));

        args.putInt("current_disp_count", mAdapterChat == null ? 0 : mAdapterChat.getCount());
        args.putBoolean("next_block", next_block);
        args.putBoolean("reveive_message", reveive_message);
        args.putBoolean("send_message", send_message);
        if (isFriendPlazaChat()) {
            args.putParcelable("friendplaza_use", mFriendPlazaUser);
        }
        // restartLoader discards the old run so the newest arguments win; initLoader is used only
        // when no loader exists yet.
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
     * 送信ボタン処理
     */
    private void doSend() {

        // Old parties convert to a new party; an open stamp preview sends the stamp; otherwise the
        // trimmed text is sent.
        if (mChatParam instanceof OldPartyChatParam) {
            doShowConvertParty();
        } else if (mStampPreview.isOpen()) {
            setSelectedMenu(myMenuStamp);
            String key = mStampPreview.getStampKey();
            doSendStamp(key);
        } else {
            Editable editable = myMessage.getText();
            String text = editable.toString().trim();
            // On success the draft is removed, the spans are cleaned up, the field is emptied and
            // focus is requested again after the update.
            if (text.length() > 0 && doSendPlain(text)) {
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

        // The send lock is released on every path.
        releaseSendMessage();
    }

    /**
     * プレーンテキスト送信
     *
     * @param text テキスト
     */
    private boolean doSendPlain(String text) {
        // Unicode emoji are replaced by the app's codes before the text is saved as a plain body.
        String emoji = EmojiMapUtil.replaceUnicodeEmojis(text);
        Logger.dbg("chat", String.format("PLAIN: %s -> %s", text, emoji));

        boolean result = doSendMessageNoToast(new ChatInfo.PlainBody(emoji), null);
        // A saved message triggers a send refresh, which scrolls to the newest row.
        if (result) {
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendMessage, Toast.LENGTH_SHORT).show();
        }

        releaseSendMessage();

        return result;
    }

    /**
     * スタンプタグ送信
     *
     * @param key スタンプキー
     */
    private boolean doSendStamp(String key) {
        Logger.dbg("chat", String.format("STAMP: %s/", key));
        // The preview closes before the stamp is saved.
        if (mStampPreview.isOpen()) mStampPreview.close();

        boolean result = doSendMessageNoToast(new ChatInfo.StampBody(key), null);
        if (result) {
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendStamp, Toast.LENGTH_SHORT).show();
        }

        releaseSendMessage();
        return result;
    }

    /**
     * 挨拶の送信
     *
     * @param x       挨拶のX座標
     * @param y       挨拶のY座標
     */
    private boolean doSendGreeting(String bg, String chara, String others, String caligra, float x, float y) {
        Logger.dbg("chat", String.format("GREETING: bg=%s chara=%s others=%s caligra=%s(x=%f,y=%f)", bg, chara, others, caligra, x, y));

        // On success the pad closes and the refresh is posted; on failure the greeting editor
        // reopens with the same parts so the user can retry.
        boolean result = doSendMessageNoToast(new ChatInfo.GreetingBody(bg, chara, others, caligra, x, y), null);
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
            doStartGreeting(true, bg, chara, others, caligra, x, y);
        }
        return result;
    }

    /**
     * 連絡先の送信
     *
     */
    private boolean doSendContact(String username) {
        Logger.dbg("chat", String.format("CONTACT: username=%s)", username));

        // Sends a contact card for the given account; failures are silent.
        boolean result = doSendMessageNoToast(new ChatInfo.ContactBody(username), null);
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
     * 送金メッセージの送信
     */
    private boolean doSendTransfer(String num, String amount, String remark, long transfer_id, String icon_path) {

        Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", num, amount, transfer_id));
        // Wraps an uploaded file as a transfer body with the thumbnail in the extra. The upload
        // callers pass file id, name, type and size positionally into these parameters.
        ChatInfo.Body body = new ChatInfo.TransferBody(num, amount, remark, transfer_id);
        ChatInfo.Extra extra = new ChatInfo.Extra();
        extra.setThumb(icon_path);

        boolean result = doSendMessageNoToast(body, extra);
        if (result) {
            // 自分のメッセージは送信後にすぐ表示
            doCloseBottom();
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendPhoto, Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * 【機能】 メッセージを DB に保存する（トーストは通信状態の警告のみ）
     * メッセージ送信、メッセージ削除処理で呼び出される
     *
     * @param body メッセージ本文
     * @param extra 付加情報
     * @return 保存できた場合 true
     */
    private boolean doSendMessageNoToast(
            ChatInfo.Body body,
            ChatInfo.Extra extra) {

        // A null body or extra becomes an empty string.
        String _body = body != null ? body.toRawBody() : "";
        String _extra = extra != null ? extra.toRawExtra() : "";

        // An empty or blank body is rejected with false. A message-delete body is stored with type
        // -1 and denypush 1, any other body with type 1.
        if (!TextUtils.isEmpty(_body) && _body.trim().length() >= 1) {
            // メッセージ削除の場合
            boolean isDelete = ChatInfo.BodyFactory.create(_body) instanceof ChatInfo.MessageDeleteBody;

            try {
                String guid = UUID.randomUUID().toString();

                String party;
                String user;
                String group;

                // Exactly one of user, group or party gets the target and the others are empty
                // strings. Example: a group chat saves guser as the group id, user as '' and party
                // as ''.
                if (mChatParam instanceof UserChatParam) {
                    user = ((UserChatParam) mChatParam).targetUser;
                    party = "";
                    group = "";
                } else if (mChatParam instanceof GroupChatParam) {
                    group = ((GroupChatParam) mChatParam).targetGroup;
                    user = "";
                    party = "";
                } else if (mChatParam instanceof PartyChatParam) {
                    party = ((PartyChatParam) mChatParam).targetParty;
                    user = "";
                    group = "";
                } else {
                    user = null;
                    party = null;
                    group = null;
                }

                // メッセージ削除は -1、通常メッセージは 1
                int type = isDelete ? -1 : 1;
                // Rows start with send and read at 0.
                int send = 0;
                int read = 0;

                SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
                // Normal chats write an exchange row and update the conversation's latest_message
                // row; friend plaza chats write only a friend plaza message.
                if (mFriendPlazaUser == null) {
                    DbExchange model = new DbExchange();
                    model.aid = mApp.getAID();
                    model.party = party;
                    model.user = user;
                    model.type = type;
                    model.body = _body;
                    model.extra = _extra;
                    model.send = send;
                    model.datetime = new Date();
                    model.read = read;
                    model.uuid = guid;
                    model.guser = group;
                    model.biz = !TextUtils.isEmpty(mTargetBuniq);
                    // メッセージ削除の場合はプッシュ通知しない
                    model.denypush = isDelete ? 1 : 0;
                    model.save(db);

                    DbLatestMessage lm = new DbLatestMessage();
                    String sql;
                    String[] args;
                    // Finds the existing latest_message row of this conversation. For one-to-one
                    // chats rows with a party or group are excluded, so a user's direct chat stays
                    // apart from the parties and groups they belong to.
                    if (!TextUtils.isEmpty(party)) {
                        // パーティーチャットの場合
                        sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.party = ?";
                        args = new String[]{Long.toString(mApp.getAID()), party};
                    } else if (!TextUtils.isEmpty(group)) {
                        // グループチャットの場合
                        sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.guser = ?";
                        args = new String[]{Long.toString(mApp.getAID()), group};
                    } else {
                        // 個人チャットの場合
                        sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.user = ? AND COALESCE(LENGTH(latest_message.party),0) < 1 AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                        args = new String[]{Long.toString(mApp.getAID()), String.valueOf(user)};
                    }
                    Cursor latestCursor = db.rawQuery(sql, args);
                    if (latestCursor != null && latestCursor.moveToFirst()) {
                        // lm.id is set only when a row already exists; the other fields are copied
                        // from the saved message.
                        lm.id = latestCursor.getLong(0);
                    }
                    if (latestCursor != null) {
                        latestCursor.close();
                    }
                    lm.aid = model.aid;
                    lm.party = model.party;
                    lm.user = model.user;
                    lm.type = model.type;
                    lm.body = model.body;
                    lm.extra = model.extra;
                    lm.datetime = model.datetime;
                    lm.uuid = model.uuid;
                    lm.guser = model.guser;
                    lm.biz = model.biz;
                    lm.save(db);

                } else {
                    DbFriendplazaMessage model = new DbFriendplazaMessage();
                    model.userId = mFriendPlazaUser.id;
                    model.user = user;
                    model.type = type;
                    model.body = _body;
                    model.extra = _extra;
                    model.send = send;
                    model.datetime = new Date();
                    model.read = read;
                    model.uuid = guid;
                    model.save(db);
                }

                // Network or service trouble only shows a warning; the row is already saved and
                // true is returned.
                CoreService service = getCoreService();
                // 通信/サービス障害通知
                if (!mApp.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                } else if (!CoreService.isCommunicable(service)) {
                    Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any exception while saving reports failure to the caller.
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * リスト最下項へスクロール
     */
    @Override
    public void doScrollToLast() {
        // Notifies the adapter, then selects the last row on the list's next message, after the
        // new rows are laid out.
        mAdapterChat.notifyDataSetChanged();

        myListView.post(new Runnable() {
            @Override
            public void run() {
                myListView.setSelection(myListView.getCount() - 1);
            }
        });
    }

    /**
     * 【機能】
     * Padを開く
     */
    private void doOpenPad(final int whichChild) {
        // Hides the keyboard, then shows the chosen pad. When the flipper was hidden, the input
        // bar slides up from the pad's height to its place after the first layout, over
        // PAD_ANIM_DURATION.
        doHideSoftKeyboard(myMessage, new Runnable() {
            @Override
            public void run() {
                myViewFlipper.setDisplayedChild(whichChild);
                // If a pad is already open only the child switches, with no animation.
                if (myViewFlipper.getVisibility() != View.VISIBLE) {
                    myViewFlipper.setVisibility(View.VISIBLE);
                    myViewFlipper.getViewTreeObserver()
                            .addOnGlobalLayoutListener(new
                                                               ViewTreeObserver.OnGlobalLayoutListener() {

                                                                   @Override
                                                                   public void onGlobalLayout() {
                                                                       Animation anim = new
                                                                               TranslateAnimation(TranslateAnimation.ABSOLUTE,

                                                                               0, TranslateAnimation.ABSOLUTE,
                                                                               0, TranslateAnimation.ABSOLUTE,
                                                                               myViewFlipper.getMeasuredHeight(), TranslateAnimation.ABSOLUTE, 0
                                                                       );
                                                                       anim.setDuration(PAD_ANIM_DURATION);
                                                                       anim.setInterpolator(new
                                                                               DecelerateInterpolator());
                                                                       anim.setAnimationListener(new AnimationAdapter() {

                                                                           @Override
                                                                           public void onAnimationEnd(Animation animation) {
                                                                               addMainPadding();
                                                                           }
                                                                       });
                                                                       myInputOverlay.startAnimation(anim);

                                                                       // The layout listener removes itself so the slide
                                                                       // runs once per opening.
                                                                       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                                                           myViewFlipper.getViewTreeObserver()
                                                                                   .removeGlobalOnLayoutListener(this);
                                                                       } else {
                                                                           myViewFlipper.getViewTreeObserver()
                                                                                   .removeOnGlobalLayoutListener(this);
                                                                       }
                                                                   }
                                                               });
                }
            }
        });
    }

    /**
     * 【機能】
     * アイコンPadを開く
     */
    private void doOpenIconPad() {
        // Focus stays in the input after the icon pad opens, so emoji go in at the cursor.
        doOpenPad(CHILD_ID_ICON_PAD);

        myIconPad.post(new Runnable() {
            @Override
            public void run() {
                myMessage.requestFocus();
                myMessage.requestFocusFromTouch();
            }
        });
    }

    /**
     * 【機能】
     * Extra Padを開く
     */
    private void doOpenExtraPad() {
        doOpenPad(CHILD_ID_EXTRA_PAD);
    }

    /**
     * 【機能】
     * Padを閉じる
     */
    private void doClosePad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-pad");
        // An open stamp preview closes with the pad.
        if (mStampPreview.isOpen()) {
            mStampPreview.close();
        }
        if (myViewFlipper.getVisibility() == View.VISIBLE) {
            // The flipper hides at once and the input bar slides from the pad's former offset to
            // its place; the keyboard comes back after the slide when asked for.
            myViewFlipper.setVisibility(View.GONE);

            Animation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE,

                    0, TranslateAnimation.ABSOLUTE,
                    0, TranslateAnimation.ABSOLUTE,
                    -myViewFlipper.getMeasuredHeight(), TranslateAnimation.ABSOLUTE, 0
            );
            anim.setDuration(PAD_ANIM_DURATION);
            anim.setInterpolator(new
                    DecelerateInterpolator());
            anim.setAnimationListener(new AnimationAdapter() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    addMainPadding();

                    if (showSoftkeyboard) {
                        if(myMessage.requestFocus()) {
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

    private void doCloseExtraPad(boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-extra-pad");
        // Also clears the extra pad switch's selected state.
        mySwitchExtraPad.setSelected(false);
        doClosePad(showSoftkeyboard);
    }

    /**
     * メニューバーを閉じる
     */
    @Override
    public void doCloseBottom() {
        // Clicking the selected menu runs its toggle in onClick, which deselects it and closes its
        // pad.
        Logger.dbg("chat", "close-bottom");
        // 選択状態のものをもう一度押すとメニューバーが閉じる
        if (mSelectedMenu != null) {
            mSelectedMenu.performClick();
        }
    }

    /**
     * 【機能】
     * ファイルを転送（プット）し、成功したらメッセージとして送信する
     */
    private void doCallTransferPut(final Uri _file, final String _thumb, final Runnable callbackOnFail) {
        // Uploads one file and, if the server answers ok, sends it as a transfer message with the
        // given thumbnail. Runs on the main handler and uses a parallel executor.
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                TransferParam params = new TransferParam();
                params.username = mApp.getUsername();
                params.password = mApp.getPassword();
                params.mode = "put";
                params.file = _file;

                AsyncTaskExecutionHelper.executeParallel(new TransferTask(getActivity(), getString(R.string.com_inSending)) {
                    @Override
                    protected void onPostExecute(TransferResult result) {
                        super.onPostExecute(result);

                        // The camera capture file is cleaned up whatever the result.
                        mPhotoManager.doCleanupImageCapture();

                        String err = null;
                        // A null result is a connection error; ok leaves err empty and sends; any
                        // other status leaves err null, which becomes the server busy text.
                        if (result == null) {
                            // 通信エラー
                            err = getString(R.string.msg_networkDisconnected);
                        } else {
                            // ステータスチェック
                            if ("ok".equals(result.status)) {
                                // 成功
                                doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, _thumb);
                                err = "";
                            } else {
                                TextUtils.split(result.detail, "/");
                            }
                        }

                        if (err == null) {
                            err = getString(R.string.msg_serverBusy);
                        }

                        // On any error a toast shows and the failure callback, if given, is
                        // posted.
                        if (!TextUtils.isEmpty(err)) {
                            Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();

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
     * 【機能】
     * 複数ファイルを一括転送（プット）し、1件ごとにメッセージとして送信する
     *
     * @param uris 送信ファイル
     * @param callbackOnFail 失敗時のコールバック
     */
    private void doCallTransferPutMultiple(final List<Uri> uris, final Runnable callbackOnFail) {
        // Uploads several files in one task. Each finished file arrives through onProgressUpdate
        // and is sent or reported on its own, with the thumbnail from the upload result.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<TransferParam> list = new ArrayList<>();
                for (Uri file: uris) {
                    TransferParam params = new TransferParam();
                    params.username = mApp.getUsername();
                    params.password = mApp.getPassword();
                    params.mode = "put";
                    params.file = file;
                    list.add(params);
                }

                AsyncTaskExecutionHelper.executeParallel(new TransferTaskMultiple(getActivity(), getString(R.string.com_inSending), uris.size()) {
                    @Override
                    protected void onPostExecute(TransferResultMultiple transferResultMultiple) {
                        super.onPostExecute(transferResultMultiple);
                    }

                    @Override
                    protected void onProgressUpdate(TransferResultMultiple... values) {
                        super.onProgressUpdate(values);
                        // values[0] is the result of one file.
                        singleSendFinish(values[0]);
                    }

                    private void singleSendFinish(TransferResultMultiple result) {
                        mPhotoManager.doCleanupImageCapture();

                        String err = null;
                        if (result == null) {
                            // 通信エラー
                            err = getString(R.string.msg_networkDisconnected);
                        } else {
                            // ステータスチェック
                            if ("ok".equals(result.status)) {
                                // 成功
                                doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, result.thumbBase64);
                                err = "";
                            } else {
                                TextUtils.split(result.detail, "/");
                            }
                        }

                        if (err == null) {
                            err = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(err)) {
                            Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();

                            if (callbackOnFail != null) {
                                mMainHandler.post(callbackOnFail);
                            }
                        }
                    }
                }, list);
            }
        });
    }

    /**
     * 【機能】
     * 動画ファイルを転送（プット）し、成功したらメッセージとして送信する
     *
     * @param filePath ファイルパス
     * @param _thumb サムネイル
     * @param callbackOnFail 失敗時のコールバック
     */
    private void doCallVideoPut(final String filePath, final String _thumb, final Runnable callbackOnFail) {
        // Uploads a video file and sends it as a video message on ok; errors follow the same rules
        // as doCallTransferPut.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                File videoFile = new File(filePath);

                // アップロード
                MovieParam putParams = new MovieParam();
                putParams.username = mApp.getUsername();
                putParams.password = mApp.getPassword();
                putParams.mode = "put";
                putParams.file = Uri.fromFile(videoFile);

                AsyncTaskExecutionHelper.executeParallel(new MovieTask(getActivity(), getString(R.string.com_inSending)) {
                    @Override
                    protected void onPostExecute(MovieResult result) {
                        super.onPostExecute(result);

                        String err = null;
                        if (result == null) {
                            // 通信エラー
                            err = getString(R.string.msg_networkDisconnected);
                        } else {
                            // ステータスチェック
                            if ("ok".equals(result.status)) {
                                // 成功
                                doSendVideo(result.fid, result.fname, result.ftype, result.fsize, _thumb);
                                err = "";
                            } else {
                                TextUtils.split(result.detail, "/");
                            }
                        }

                        if (err == null) {
                            err = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(err)) {
                            Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();

                            if (callbackOnFail != null) {
                                mMainHandler.post(callbackOnFail);
                            }
                        }
                    }
                }, putParams);
            }
        });
    }

    /**
     * 【機能】
     * 動画メッセージを送信する
     *
     * @param fid
     * @param fname
     * @param ftype
     * @param fsize
     * @param thumb
     * @return 送信できた場合 true
     */
    private boolean doSendVideo(
            String fid, String fname, String ftype, long fsize, String thumb) {

        Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", fname, ftype, fsize));

        // The thumbnail goes in the extra; on success the pad closes and the list scrolls to the
        // new row.
        ChatInfo.VideoBody _body = new ChatInfo.VideoBody(fid, fname, ftype, fsize);
        ChatInfo.Extra _extra = new ChatInfo.Extra();
        _extra.setThumb(thumb);
        boolean result = doSendMessageNoToast(_body, _extra);
        if (result) {
            doCloseBottom();
            doRefresh(false, false, true);
        } else {
            Toast.makeText(
                    getApplicationContext(), "Failed to send video. Confirm network connection.", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Deletes the selected messages here and tells the other side. All selected uuids are removed
     * locally, but only own messages are listed in the delete notice; local rows go only after the
     * notice is saved.
     */
    private boolean doSendSyncDelete(List<TalkChatInfo> talkChatInfoList) {
        Logger.dbg("chat", String.format("MESSAGE_SYNC_DELETE"));

        JSONArray array = new JSONArray();
        List<String> list = new ArrayList<String>();
        try {
            for (int i = 0; i < talkChatInfoList.size(); i++) {
                TalkChatInfo talkChatInfo = talkChatInfoList.get(i);
                list.add(talkChatInfo.getUuid());
                // 通常メッセージのみ削除通知に含める
                if (talkChatInfo.getType() == ChatInfo.TYPE_ID_ONESELF) {
                    // put at the current length appends.
                    array.put(array.length(), talkChatInfo.getUuid());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ChatInfo.MessageDeleteBody _body = new ChatInfo.MessageDeleteBody(array);

        // The notice is saved like any message, with type -1 and no push.
        boolean result = doSendMessageNoToast(_body, null);
        if (result) {
            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
            if (isFriendPlazaChat()) {
                DbFriendplazaMessage.deleteByUuidList(db, list);
            } else {
                DbExchange.deleteByUuidList(db, list);
            }
            doRefresh(false, false, false);
            changeDisplayNormalMessage();

        } else {
            // A failed save leaves the rows in place.
            Toast.makeText(getApplicationContext(), R.string.msg_err_failed_checkConnection, Toast.LENGTH_SHORT).show();
        }
        return result;

    }

    /**
     * Each menu entry carries its own action, so the click listener needs no switch on position.
     * Re-declares run as abstract so each quick action must supply its own action.
     */
    private static abstract class RunnableQuickAction extends QuickAction implements Runnable {

        public RunnableQuickAction(Context context, int drawable, CharSequence title) {
            super(context, drawable, title);
        }

        @Override
        public abstract void run();
    }

    /**
     * Downloads a stored file by id and reports the result with toasts. A detail of
     * system/file/not_found means the file expired; other failures show the save failure text.
     */
    @Override
    public void doCallTransferGet(String _tid) {
        final String tid = _tid;

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                TransferParam param = new TransferParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "get";
                param.fid = tid;

                AsyncTaskExecutionHelper.executeParallel(new TransferTask(
                        GameChatActivity.this.getActivity(),
                        GameChatActivity.this.getString(R.string.com_inReceiving)) {

                    @Override
                    protected void onPostExecute(TransferResult result) {
                        super.onPostExecute(result);

                        String msg = null;
                        if (result == null) {
                            msg = GameChatActivity.this
                                    .getString(R.string.msg_networkDisconnected);
                        } else if ("ok".equals(result.status)) {
                            Toast.makeText(GameChatActivity.this.getApplicationContext(),
                                    R.string.msg_info_saved, Toast.LENGTH_LONG).show();
                            msg = "";
                        } else {
                            String reason = null;
                            String[] values = TextUtils.split(result.detail, "/");
                            // Example: detail system/file/not_found splits into three parts and
                            // selects the expired text.
                            if (values.length > 2 && "system".equals(values[0])
                                    && "file".equals(values[1]) && "not_found".equals(values[2])) {
                                reason = GameChatActivity.this.getString(R.string.msg_err_expired);
                            }
                            msg = reason;
                            if (msg == null) {
                                msg = GameChatActivity.this
                                        .getString(R.string.msg_err_failedToSave);
                            }
                        }

                        if (msg == null) {
                            msg = GameChatActivity.this
                                    .getString(R.string.msg_serverBusy);
                        }
                        if (!TextUtils.isEmpty(msg)) {
                            Toast.makeText(GameChatActivity.this.getApplicationContext(), msg,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                }, new TransferParam[] {
                    param
                });
            }
        });
    }

    /**
     * Same flow as doCallTransferGet, for videos.
     */
    @Override
    public void doCallVideoGet(String _tid) {
        final String tid = _tid;

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                MovieParam param = new MovieParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "get";
                param.fid = tid;

                AsyncTaskExecutionHelper.executeParallel(new MovieTask(GameChatActivity.this.getActivity(),
                        GameChatActivity.this.getString(R.string.com_inReceiving)) {

                    @Override
                    protected void onPostExecute(MovieResult result) {
                        super.onPostExecute(result);

                        String msg = null;
                        if (result == null) {
                            msg = GameChatActivity.this
                                    .getString(R.string.msg_networkDisconnected);
                        } else if ("ok".equals(result.status)) {
                            Toast.makeText(GameChatActivity.this.getApplicationContext(),
                                    R.string.msg_info_saved, Toast.LENGTH_LONG).show();
                            msg = "";
                        } else {
                            String reason = null;
                            String[] values = TextUtils.split(result.detail, "/");
                            if (values.length > 2 && "system".equals(values[0])
                                    && "file".equals(values[1]) && "not_found".equals(values[2])) {
                                reason = GameChatActivity.this.getString(R.string.msg_err_expired);
                            }
                            msg = reason;
                            if (msg == null) {
                                msg = GameChatActivity.this
                                        .getString(R.string.msg_err_failedToSave);
                            }
                        }

                        if (msg == null) {
                            msg = GameChatActivity.this
                                    .getString(R.string.msg_serverBusy);
                        }
                        if (!TextUtils.isEmpty(msg)) {
                            Toast.makeText(GameChatActivity.this.getApplicationContext(), msg,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                }, new MovieParam[] {
                    param
                });
            }
        });
    }

    /**
     * イラスト送信を開始します。
     * 
     * @param continued 継続
     */
    private void doStartPainter(boolean continued) {
        // Opens the painter for a picture to send unless the chat is locked or a call blocks it.
        // The result returns as REQUEST_PAINTER with the image at painted.image in the cache.
        if (mBlocked) {
            return;
        }
        if (isTconnectUser) {
            return;
        }
        if (isPublicAccount) {
            return;
        }
        if (!canUseIllustOrDrawChat()) {
            return;
        }

        Uri output = Uri.fromFile(new File(this.getCacheDir(), "painted.image"));
        Intent intent = new Intent(getApplicationContext(), PainterActivity.class);
        intent.putExtra(App.EXTRA_GROUP, this.targetGroup);
        intent.putExtra("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        intent.putExtra("extra_no_contents_text", R.string.com_noSendData);
        intent.putExtra("extra_done_text", R.string.com_send);
        intent.putExtra("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
        intent.putExtra("extra_back_text", R.string.com_back);
        intent.putExtra("extra_back_confirm_text", R.string.msg_confrim_exit);
        // continued tells the painter it was reopened after a failed send.
        intent.putExtra("extra_from_continued", continued);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

        startActivityForResult(intent, REQUEST_PAINTER);
    }

    /**
     * あいさつ送信を開始します。
     * 
     * @param fromContinued 復元
     * @param background 背景画像コード
     * @param chara キャラ画像コード
     * @param characomm 見切れキャラ画像コード
     * @param caligra カリグラファイル名
     * @param xcoord 文字のX座標
     * @param ycoord 文字のY座標
     */
    private void doStartGreeting(boolean fromContinued, String background, String chara,
            String characomm, String caligra, float xcoord, float ycoord) {
        // Opens the greeting editor prefilled with the given parts; restore marks a retry.
        if (mBlocked) {
            return;
        }
        if (isTconnectUser) {
            return;
        }
        
        if (isPublicAccount) {
			return;
		}
        
        Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);
        intent.putExtra(App.EXTRA_GROUP, this.targetGroup);
        intent.putExtra("GREETING_BG", background);
        intent.putExtra("GREETING_CHARA", chara);
        intent.putExtra("GREETING_OTHERS", characomm);
        intent.putExtra("GREETING_CALIGRA", caligra);
        intent.putExtra("GREETING_CALIGRA_X", xcoord);
        intent.putExtra("GREETING_CALIGRA_Y", ycoord);
        intent.putExtra("restore", fromContinued);

        startActivityForResult(intent, REQUEST_GREETING);
    }

    // あいさつ画面をただ起動させるだけの場合
    private void doStartGreeting(boolean fromContinued) {
        // Opens the greeting editor empty.
        if (mBlocked) {
            return;
        }
        if (isTconnectUser) {
            return;
        }
        
        if (isPublicAccount) {
			return;
		}
        
        Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);
        intent.putExtra("restore", fromContinued);

        startActivityForResult(intent, REQUEST_GREETING);
    }

    /**
     * プレビュー送信を開始します。
     * 
     * @param background 背景画像コード
     * @param chara キャラ画像コード
     * @param characomm 見切れキャラ画像コード
     * @param caligra カリグラファイル名
     * @param xcoord 文字のX座標
     * @param ycoord 文字のY座標
     */
    @Override
    public void doStartPreview(String background, String chara, String characomm,
            String caligra, float xcoord, float ycoord) {
        // Opens the greeting preview with all parts of a greeting; it has no lock checks.
        Intent intent = new Intent(getApplicationContext(), GreetingPreviewActivity.class);
        intent.putExtra("GREETING_BG", background);
        intent.putExtra("GREETING_CHARA", chara);
        intent.putExtra("GREETING_OTHERS", characomm);
        intent.putExtra("GREETING_CALIGRA", caligra);
        intent.putExtra("GREETING_CALIGRA_X", xcoord);
        intent.putExtra("GREETING_CALIGRA_Y", ycoord);
        intent.putExtra("call_from", 1);

        startActivityForResult(intent, REQUEST_GREETING_PREVIEW);
    }

    /**
     * お絵かき送信を開始します。
     * 
     * @param continued 継続
     */
    @Override
    public void doStartDraw(boolean continued) {
        // Starts the shared draw screen for this chat, after the same lock and call checks as the
        // painter.
        if (mBlocked) {
            return;
        }
        if (isTconnectUser) {
            return;
        }
        
        if (isPublicAccount) {
			return;
		}
        
        if (!canUseIllustOrDrawChat()) {
            return;
        }

        // 復元
        if (continued) {
            // 通知ダイアログから起動された場合のみ復元する
            if (!"FROM_NOTIFY_DIALOG".equals(mExtraFrom)) {
                // A continued start is allowed only when launched from the notification dialog.
                return;
            }
        }
        // The marker is used up here.
        mExtraFrom = null;

        // Draw parameters come from the chat target: members, nickname, account, title and invite
        // list.
        DrawParams dp = new DrawParams(continued);
        String[] elements = dp.getElements();
        String min = dp.getNickname();
        String account = dp.getAccount();
        String target = dp.getTitle();
        String[] invitedList = dp.getInvitedList();
        Bundle exchange = new Bundle();
        boolean chatTypeSet = isChatTypeSet();
        exchange.putString(App.EXTRA_PARTY, dp.getExchange_party());
        exchange.putString(App.EXTRA_USER, dp.getExchange_user());
        exchange.putString(App.EXTRA_GROUP, dp.getExchange_guser());
        
        // Only user, group and party targets open the draw screen; the pad closes in every case.
        if(chatTypeSet){
	        mApp.setShowDrawChatTarget(null);
	        Intent intent = mApp.getPrivateDrawIntent(elements, min, account, target, invitedList,
	                mFriendPlazaUser, continued, exchange);
	        startActivity(intent);
        }
        doCloseBottom();
    }

    
    /**
     * True for user, group and party targets; old and new parties count as party.
     */
    private boolean isChatTypeSet(){
    	if (mChatParam instanceof UserChatParam) {
			return true;
		}else if (mChatParam instanceof GroupChatParam) {
			return true;
		}else if (mChatParam instanceof PartyChatParam) {
			return true;
		}else{
			return false;
		}
    }

    
    /**
     * Opens the contact picker; each picked contact is then sent as a card.
     */
    private void doStartContact() {
        if (mBlocked) {
            return;
        }
        if (isTconnectUser) {
            return;
        }
        
        if (isPublicAccount) {
			return;
		}
        
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_GROUP, this.targetGroup);
        startActivityForResult(intent, REQUEST_CONTACT_SELECT_FOR_SEND);
    }

    /**
     * スクラップブックを開きます。
     */
    private void doStartScrapBook() {
        // Opens the scrapbook with the draw parameters; its result comes back as
        // REQUEST_GET_CONTENT, like a gallery pick.
        Intent intent = new Intent(getApplicationContext(), ScrapBookActivity.class);
        try {
            if (mBlocked) {
                return;
            }
            
            intent.putExtra(App.EXTRA_GROUP, this.targetGroup);
            intent.putExtras(this.getDrawPainterParams());
            startActivityForResult(intent, REQUEST_GET_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bundles the painter texts, the chat target and the draw settings used by the map and
     * scrapbook screens. draw.feature_receiver is false here because DrawParams is built with
     * false.
     */
    private Bundle getDrawPainterParams() {
        DrawParams dp = new DrawParams(false);

        Bundle bundle = new Bundle();

        bundle.putInt("extra_screen_orientation",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        bundle.putInt("extra_no_contents_text", R.string.com_noSendData);
        bundle.putInt("extra_done_text", R.string.com_send);
        bundle.putInt("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
        bundle.putInt("extra_back_text", R.string.com_back);
        bundle.putInt("extra_back_confirm_text", R.string.msg_confrim_exit);
        bundle.putBoolean("extra_from_continued", false);

        bundle.putString(App.EXTRA_PARTY, dp.getExchange_party());
        bundle.putString(App.EXTRA_GROUP, dp.getExchange_guser());
        bundle.putString(App.EXTRA_USER, dp.getExchange_user());

        bundle.putString("draw.url", "http://chat.example:8080/draw/private");
        bundle.putString("draw.act", "team");
        bundle.putStringArray("draw.elements", dp.getElements());
        bundle.putString("draw.nickname", dp.getNickname());
        bundle.putString("draw.account", dp.getAccount());
        bundle.putString("draw.title", dp.getTitle());
        bundle.putBoolean("draw.feature_image", true);
        bundle.putBoolean("draw.feature_receiver", dp.getReceiver());
        bundle.putStringArray("draw.invited_list", dp.getInvitedList());

        if (mChatParam instanceof PartyChatParam) {
            bundle.putString("party",
                    ((PartyChatParam) mChatParam).targetParty);

        } else if (mChatParam instanceof GroupChatParam) {
            bundle.putString("group",
                    ((GroupChatParam) mChatParam).targetGroup);

        } else if (mChatParam instanceof UserChatParam) {
            bundle.putString("user",
                    ((UserChatParam) mChatParam).targetUser);
        }

        // ChatParam is put as null.
        bundle.putString("ChatParam", null);

        bundle.putLong("aid", mApp.getAID());
        bundle.putBoolean("biz", !TextUtils.isEmpty(mTargetBuniq));
        return bundle;
    }

    /**
     * True while the keyguard is shown or input is restricted.
     */
    private boolean inKeyguardRestrictedInputMode() {
        KeyguardManager mgr = CtxUtil.getKeyguardManager(getApplicationContext());
        return mgr.inKeyguardRestrictedInputMode();
    }

    /**
     * Coalesces refreshes: the pending one is removed and a new one posted 200 ms later.
     */
    private synchronized void doQueueRefresh() {
        mMainHandler.removeCallbacks(mTaskForRefresh);
        mMainHandler.postDelayed(mTaskForRefresh, TASK_FOR_REFRESH_DELAY_MILLIS);
    }

    /**
     * Decides whether an incoming message belongs to this chat and queues a refresh when it does.
     */
    @Override
    public void doMessageReceived(String chatId, String groupId, String account, long userId) {
        boolean refresh = false;

        // ロック画面表示中は、フォーカス取得時に更新する
        if (inKeyguardRestrictedInputMode()) {
            // Under the keyguard the refresh waits for window focus.
            mRefreshAtFocusChanged = true;
            return;
        }

        if (mChatParam instanceof PartyChatParam) {
            PartyChatParam pp = (PartyChatParam) mChatParam;
            // Party chats match on the chat id.
            if (pp.targetParty.equals(chatId)) {
                refresh = true;
            }
        } else if (mChatParam instanceof GroupChatParam) {
            GroupChatParam gp = (GroupChatParam) mChatParam;
            // Group chats match on the group id and also restart the member loader when it exists.
            if (gp.targetGroup.equals(groupId)) {
                {
                    Bundle options = new Bundle();
                    options.putLong("aid", mApp.getAID());
                    options.putString("group", groupId.split("@")[0]);

                    Loader<?> loader = this.getSupportLoaderManager().getLoader(LOADER_ID_GROUP);
                    if (loader != null) {
                        this.getSupportLoaderManager().restartLoader(LOADER_ID_GROUP, options,
                                mLoaderCallbacksGroup);
                    }
                }

                refresh = true;
            }
        } else if (mChatParam instanceof UserChatParam) {
            UserChatParam up = (UserChatParam) mChatParam;
            // One-to-one chats match on the account, or on the friend plaza user id in friend
            // plaza chats.
            if (up.targetUser.equals(account)
                    || (isFriendPlazaChat() && up.targetUserId.longValue() == userId)) {
                refresh = true;
            }
        } else if (mChatParam instanceof UserChatParam) {
            UserChatParam up = (UserChatParam) mChatParam;
            if (isFriendPlazaChat() && up.targetUserId.longValue() == userId) {
                refresh = true;
            }
        }

        if (refresh) {
            doQueueRefresh();
        }
    }

    /**
     * Builds the header quick action menu once, with actions for the chat type plus a background
     * setting for all; a click runs the matching action on the UI thread.
     */
    private void prepareQuickActionGrid() {
        if (null != mQuickActionGrid) {
            return;
        }

        mQuickActionGrid = new QuickActionBar(this);
        mQuickActionGrid.setBackgroundResource(ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_BG"));
        mQuickActionGrid.setTextColorResource(ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_TEXT"));

        final List<RunnableQuickAction> quickActions = new ArrayList<RunnableQuickAction>();
        // Groups get invite, leave and edit.
        if (mChatParam instanceof GroupChatParam) {
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_INVITE"),
                    getString(R.string.com_invite)) {
                
                @Override
                public void run() {
                    GameChatActivity.this.doShowGroupInvite();
                }
            });
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
            			mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"),
                    getString(R.string.com_leave_group)) {
                
                @Override
                public void run() {
                    GameChatActivity.this.doShowGroupLeave();
                }
            });
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
            			mApp.getThemeId(), "CHAT_TOPMENU_EDIT"), getString(R.string.com_edit)) {
                
                @Override
                public void run() {
                    GameChatActivity.this.doShowEditGroup();
                }
            });
        }

        // New parties get invite and leave.
        if (mChatParam instanceof NewPartyChatParam) {
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_INVITE"),
                    getString(R.string.com_invite)) {
                    
                @Override
                public void run() {
                    GameChatActivity.this.doShowPartyEntry();
                }
            });
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"),
                    getString(R.string.com_leave_party)) {
                
                @Override
                public void run() {
                    GameChatActivity.this.doShowPartyLeave();
                }
            });
        }

        // One-to-one chats get invite to a new party, block and edit name.
        if (mChatParam instanceof UserChatParam) {
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_INVITE"),
                    getString(R.string.com_invite)) {
                
                @Override
                public void run() {
                    GameChatActivity.this.doShowPartyOpen();
                }
            });
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_BLOCK"),
                    getString(R.string.com_block)) {
                
                @Override
                public void run() {
                    GameChatActivity.this.doBlockUser();
                }
            });
            
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_EDITNAME"),
                    getString(R.string.com_topeditname)) {
                
                @Override
                public void run() {
                    Intent intent = new Intent(GameChatActivity.this.getApplicationContext(),
                            EditNameActivity.class);
                    intent.putExtra(App.EXTRA_USER,
                            ((UserChatParam) GameChatActivity.this.mChatParam).targetUser);
                    GameChatActivity.this.startActivity(intent);
                }
            });
        }

        quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
    			mApp.getThemeId(), "CHAT_TOPMENU_BGSETTING"),
                getString(R.string.com_setting_background)) {
            
            @Override
            public void run() {
                GameChatActivity.this.doShowEditBackground();
            }
        });
        
        for (QuickAction qa : quickActions) {
            mQuickActionGrid.addQuickAction(qa);
        }

        mQuickActionGrid.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                // Positions past the list are ignored.
                if (quickActions.size() > position) {
                    QuickAction qa = quickActions.get(position);
                    if (qa instanceof RunnableQuickAction) {
                        GameChatActivity.this.runOnUiThread((RunnableQuickAction) qa);
                    }
                }
            }
        });

        mQuickActionGrid.setOnDismissListener(new PopupWindow.OnDismissListener() {
            
            @Override
            public void onDismiss() {
                // ダイアログを閉じるタイミングで呼ばれるが
                //  特に処理は必要ないのでなにもしない
            }
        });
    }

    /**
     * Callback with the outcome of a party or group API action.
     */
    private static interface ActionResultListener<T> {
        void onAction(T result);
    }

    /**
     * 定型文を選択して送信するダイアログを表示する
     */
    private void doShowPhrase() {
        // Shows the stored fixed phrases; picking one sends it as plain text. Locked chats get
        // nothing.
        if (mBlocked || isTconnectUser || isPublicAccount) {
            return;
        }
        final String [] str_items = mApp.getUserCustomMessageList();

        AlertDialog.Builder builder =
                new AlertDialog.Builder(GameChatActivity.this)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setItems(str_items,
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        
                                        // Only the first four entries are sent, and blank ones are
                                        // skipped.
                                        if (which < 4) {
                                            String message = str_items[which].trim();
                                            if (0 < message.length()) {
                                                doSendPlain(message);
                                            }
                                        }
                                    }
                                })
                        .setTitle(R.string.com_fixedPhrase);

        // Edit opens the phrase editor.
        builder.setPositiveButton(R.string.com_edit,
                                  new DialogInterface.OnClickListener() {
                                      
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {

                                          // 定型文編集画面へ
                                          Intent intent =
                                                  new Intent(
                                                          getApplicationContext(),
                                                          EditCustomMessageActivity.class);
                                          intent.putExtra(App.EXTRA_GROUP, targetGroup);
                                          startActivity(intent);
                                      }
                                  });

        builder.show();

    }

    /**
     * Opens the contact picker for inviting into this new party, passing the current members; only
     * new party chats reach it through the quick actions.
     */
    private void doShowPartyEntry() {

        // 連絡先一覧を表示し、複数選択可能とする
        Intent intent =
                new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));

        // Partyメンバーを取得する
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        List<DbExchangeParty> ret =
                DbExchangeParty.findByParty(db, mApp.getAID(), ((NewPartyChatParam)mChatParam).targetParty);
        
        ArrayList<String> userList =
                new ArrayList<String>();
        for (DbExchangeParty entry : ret) {
            userList.add(entry.user);
        }
        intent.putStringArrayListExtra(App.EXTRA_PARTY_MEMBER_LIST, userList);

        startActivityForResult(intent, REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY);
    }

    /**
     * Confirms leaving the party; on success the party's messages and latest message row are
     * deleted locally and the screen closes.
     */
    private void doShowPartyLeave() {

        // パーティから脱退するか確認する

        new CustomAlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_confirm_leave_party)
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
                .setPositiveButton(R.string.com_leave_party, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        doPartyLeave(new ActionResultListener<Boolean>() {
                                         
                                         @Override
                                         public void onAction(Boolean result) {

                                             // 参加パーティから退会することに成功した場合の処理を行う
                                             if (result.booleanValue()) {
                                                 // ローカルデータベースの該当パーティごとの情報を削除する

                                                 Long aid = mApp.getAID();
                                                 SQLiteDatabase db =
                                                         DbHelper.getInstance(
                                                                 getApplicationContext())
                                                                 .getWritableDatabase();
                                                 boolean office =
                                                         "office".equals(mApp.getAppMode());
                                                 DbExchange.deleteByParty(db, aid,
                                                                          ((NewPartyChatParam)mChatParam).targetParty,
                                                                          office);
                                                 DbLatestMessage.deleteByParty(db, aid,
                                                                               ((NewPartyChatParam)mChatParam).targetParty,
                                                                               office);

                                                 doBackToMain();
                                             }
                                         }
                                     });
                    }
                })
                .create()
                .show();
    }

    /**
     * Opens the contact picker to start a new party, excluding the current partner, who is added
     * back in onActivityResult.
     */
    private void doShowPartyOpen() {
        
        // 連絡先一覧を表示し、複数選択可能とする
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
        
        if(mChatParam instanceof UserChatParam) {
            String from = ((UserChatParam) mChatParam).targetUser;
            ArrayList<String> fromAccount = new ArrayList<String>(1);
            fromAccount.add(from);
            intent.putExtra(App.EXTRA_EXCLUDE_LIST, fromAccount);
        }
        
        startActivityForResult(intent, REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN);
    }

    /**
     * Sends the invite to the party API; success shows a toast.
     */
    private void doPartyEntry(List<String> inviteList) {

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "entry");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        params.putString("partyname", ((NewPartyChatParam)mChatParam).targetParty);

        // 招待先を指定する
        params.putStringArray("members[]", inviteList.toArray(new String[inviteList.size()]));

        ApiHelper.call(this, "https://teamnote.example/api/001/party.php", params, new ApiHelper.CallAdapter(this) {

            
            @Override
            public boolean onSuccess(JSONObject res) {

                Toast.makeText(getApplicationContext(), R.string.msg_info_invited, Toast.LENGTH_SHORT)
                    .show();
                    
                return true;
            }

            @Override
            public void onFailure(JSONObject res) {
                if (res == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Opens a new party and switches to it when the reply lists the own account; same rules as
     * setUpCallBack.
     */
    private void doPartyOpen(List<String> inviteList) {
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        // 招待先を指定する
        params.putStringArray("members[]", inviteList.toArray(new String[inviteList.size()]));

        ApiHelper.call(this, "https://teamnote.example/api/001/party.php", params, new ApiHelper.CallAdapter(this) {

            @Override
            public boolean onSuccess(JSONObject res) {
                
                res.optString("mode");
                String partyname = res.optString("partyname");

                // メンバ一覧を抽出する
                JSONArray array = res.optJSONArray("userList");
                
                String accountId = mApp.getUsername();
                
                Set<String> userList = new HashSet<String>();

                boolean includeSelf = false;
                if (null != array && 0 < array.length()) {
                    for (int i = 0; array.length() > i; i++) {
                        String user = array.optString(i);
                        if (TextUtils.isEmpty(user)) {
                            continue;
                        }
                        if (accountId.equals(user)) {
                            includeSelf = true;
                        } else {
                            userList.add(user + "@talk.example");
                        }
                    }
                }

                if (includeSelf) {
                    boolean office = "office".equals(mApp.getAppMode());
                    if (false == mApp.prepareParty(new Date(), mApp.getUsername(),
                                                   partyname, userList, office)) {
                        return false;
                    }

                    Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                    intent.putExtra(App.EXTRA_PARTY, partyname);
                    startActivity(intent);
                    return true;
                }

                return false;
            }

            @Override
            public void onFailure(JSONObject res) {
                if (res == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    
    /**
     * Posts a leave request under a blocking progress dialog. A reply with status ok reports true;
     * anything else, no reply included, shows the failure text and reports false.
     */
    private void doPartyLeave(final ActionResultListener<Boolean> listener) {

        // 退会指示を行う

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "leave");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        params.putString("partyname", ((NewPartyChatParam)mChatParam).targetParty);

        AsyncTaskExecutionHelper.executeParallel(new BaseJsonTask("https://teamnote.example/api/001/party.php",
                                                                  getActivity()) {

                                                     private ProgressDialog mProgressDialog;

                                                     
                                                     @Override
                                                     protected void onPreExecute() {
                                                         mProgressDialog =
                                                                 new ProgressDialog(GameChatActivity.this.getActivity());
                                                         mProgressDialog
                                                                 .setMessage(getText(R.string.msg_inProgress));
                                                         mProgressDialog.setCancelable(false);
                                                         mProgressDialog.show();
                                                     }

                                                     
                                                     @Override
                                                     protected void onPostExecute(JSONObject res) {
                                                         mProgressDialog.dismiss();

                                                         String error = null;
                                                         if (null != res &&
                                                                 "ok".equals(res.optString("status"))) {
                                                             // Empty error means success; null gets the failure
                                                             // text below.
                                                             error = "";
                                                         }

                                                         // 何らかの理由で失敗しているので、メッセージを通知する
                                                         if (null == error) {
                                                             error =
                                                                     getString(R.string.msg_err_failed_checkConnection);
                                                         }

                                                         if (false == TextUtils.isEmpty(error)) {
                                                             Toast.makeText(
                                                                     getApplicationContext(),
                                                                     error, Toast.LENGTH_LONG)
                                                                     .show();
                                                         }

                                                         if (null != listener) {
                                                             listener.onAction(TextUtils
                                                                     .isEmpty(error));
                                                         }
                                                     }
                                                 }, params);
    }

    /**
     * 新たに受信先を招待する
     */
    private void doShowGroupInvite() {

        // 招待し直すことが可能な画面へ遷移する
        Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
        // The group screen handles inviting again.
        intent.putExtra(App.EXTRA_GROUP, ((GroupChatParam)mChatParam).targetGroup);
        startActivity(intent);
    }

    /**
     *
     * 編集可能なグループ編集画面へ遷移する
     */
    private void doShowEditGroup() {

        // Opens the group editor with members and pending invites split by state. It iterates
        // mGroupContactInfoList, which the group loader fills.
        Intent intent = new Intent(getApplicationContext(), GroupEditActivity.class);
        intent.putExtra(App.EXTRA_GROUP, ((GroupChatParam)mChatParam).targetGroup);

        // リスト部分の生成→画面へ
        
        ArrayList<String> memberList = new ArrayList<String>();
        ArrayList<String> inviteList = new ArrayList<String>();
        
        for (GroupContactInfo info : mGroupContactInfoList) {
            if (null == info) {
                continue;
            }
            
            if ("member".equals(info.state)) {
                memberList.add(info.user);
            } else if ("invite".equals(info.state)){
                inviteList.add(info.user);
            }
        }
        intent.putStringArrayListExtra(App.EXTRA_MEMBER_LIST, memberList);
        intent.putStringArrayListExtra(App.EXTRA_INVITE_LIST, inviteList);
        
        startActivity(intent);
    }

    /**
     * グループから脱会する旨を確認する
     */
    private void doShowGroupLeave() {

        // Confirms leaving the group and closes the chat on success.
        new CustomAlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_confirm_leave_group)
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
                .setPositiveButton(R.string.com_leave_group, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        doGroupLeave(new ActionResultListener<Boolean>() {
                                         
                                         @Override
                                         public void onAction(Boolean result) {

                                             // グループメンバから外すことに成功した場合の処理を行う
                                             if (result.booleanValue()) {
                                                 doBackToMain();
                                             }
                                         }
                                     });
                    }
                })
                .create()
                .show();
    }

    /**
     * Sends the leave request with the group name before the @; success and failure are reported
     * to the listener.
     */
    private void doGroupLeave(final ActionResultListener<Boolean> listener) {

        // リモートAPIのコンテキスト情報を構築する
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "leave");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        // 脱会するグループを指定する
        params.putString("groupname", ((GroupChatParam)mChatParam).targetGroup.split("@")[0]);

        ApiHelper.call(this, "https://teamnote.example/api/001/group.php", params, new ApiHelper.CallAdapter(this) {

            
            @Override
            public boolean onSuccess(JSONObject res) {

                // TOASTを表示する
                Toast.makeText(getApplicationContext(), R.string.msg_info_leavedGroup, Toast.LENGTH_SHORT)
                        .show();

                if (null != listener) {
                    listener.onAction(Boolean.TRUE);
                }
                return true;
            }

            
            @Override
            public void onFailure(JSONObject res) {
                super.onFailure(res);
                
                if (res == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
                
                if (null != listener) {
                    listener.onAction(Boolean.FALSE);
                }
            }
        });
    }

    private void doShowConvertParty() {
        // Converts an old party into a new one and leaves the chat when that succeeds.
        doConvertParty(new ActionResultListener<Boolean>() {
                           
                           @Override
                           public void onAction(Boolean result) {
                               if (result.booleanValue()) {
                                   doBackToMain();
                               }
                           }
                       });
    }

    /**
     * 着信拒否処理
     */
    private void doBlockUser() {

        // Blocks the partner: removes them from the contact roster through the service, then sends
        // the whole block list to the API and commits it locally only on success.
        String accountId = ((UserChatParam) mChatParam).targetUser;

        boolean next = true;
        CoreService service = getCoreService();
        // Needs both network and a communicable service; otherwise a toast and no change.
        if (false == mApp.isNetworkAvailable()) {
            next = false;
            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected,
                           Toast.LENGTH_SHORT).show();
        } else if (false == CoreService.isCommunicable(service)) {
            next = false;
            Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection,
                           Toast.LENGTH_SHORT).show();
        } else {
            // A roster entry that exists but cannot be removed stops the block.
            if (service.exiContact2(accountId)) {
                if (false == service.delContact2(accountId)) {
                    next = false;
                }
            }
        }
        
        if (!next) {
            return;
        }
        
        // APIに送信するための情報を構築する
        final BlockManager.BlockEditor blockEditor = BlockManager.getInstance(getApplicationContext()).edit();
        // The partner is added to a pending edit that is committed after the API accepts it.
        blockEditor.add(UserUtil.parseUsername(accountId));
        
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        {
            int index = 0;
            for (Iterator<Map.Entry<String, String>> iter = blockEditor.iterator(); iter.hasNext();) {
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                String status = entry.getValue();
                // Each entry becomes a field named data[block][key][status] holding its status
                // value.
                params.putString(String.format("%s[%s][status]", "data[block]", key), status);
                index++;
            }
            // An empty list still sends data[block] as an empty field.
            if (0 == index) {
                params.putString("data[block]", "");
            }
        }
        
        ApiHelper.call(getActivity(), "https://teamnote.example/api/001/update.php", params, new ApiHelper.CallAdapter(getActivity()) {
                
            @Override
            public boolean onSuccess(JSONObject res) {
                
                // APIへの送信に成功しているので、ブロック情報を反映させる
                blockEditor.commit();

                // doChangeMode then reads the committed block and locks the input.
                doChangeMode();
                
                return true;
            }
        });
    }

    
    private void doConvertParty(final ActionResultListener<Boolean> listener) {

        // Opens a new party on the server with the old party's members and renames the old party's
        // rows to the new name in one transaction.
        final OldPartyChatParam chatParam = ((OldPartyChatParam)mChatParam);

        // リモートAPIのコンテキスト情報を構築する
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        // 招待先を指定する
        ArrayList<String> users = new ArrayList<String>();
        for (String user : chatParam.targetUserList) {
            if (TextUtils.isEmpty(user)) {
                continue;
            }
            String[] tmp = user.split("@");
            // Members are sent without domain.
            users.add(tmp[0]);
        }
        params.putStringArray("members[]", users.toArray(new String[users.size()]));

        ApiHelper.call(this, "https://teamnote.example/api/001/party.php", params, new ApiHelper.CallAdapter(this) {

            @Override
            public boolean onSuccess(JSONObject res) {

                if (null == res) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    
                    if (null != listener) {
                        listener.onAction(Boolean.FALSE);
                    }
                    return true;
                }
                
                // 結果を調べる
                String partyname = res.optString("partyname");
                // No party name in the reply reports the call as not handled.
                if (TextUtils.isEmpty(partyname)) {
                    return false;
                }
                
                boolean committed = false;

                Long aid = mApp.getAID();
                String oldParty = chatParam.targetParty;
                
                SQLiteDatabase db =
                        DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

                // exchange_party and exchange are renamed together; if either update touches no
                // row, nothing is committed.
                db.beginTransaction();

                try {

                    int affected = 0;
                    ContentValues values = new ContentValues();
                    values.put("party", partyname);
                    affected = db.update("exchange_party", values,
                                         String.format("%s = ? AND %s = ?", "aid", "party"),
                                         new String [] { String.valueOf(aid), oldParty });
                    committed = (1 <= affected);

                    if (committed) {
                        ContentValues innerValues = new ContentValues();
                        innerValues.put("party", partyname);
                        affected = db.update("exchange", innerValues,
                                         String.format("%s = ? AND %s = ?", "aid", "party"),
                                         new String [] { String.valueOf(aid), oldParty });
                        committed = (1 <= affected);
                    }

                    if (committed) {
                        db.setTransactionSuccessful();
                    }
                } finally {
                    db.endTransaction();
                }

                // A failed rename reports false after a toast, and the screen stays.
                if(!committed) {
                    Toast.makeText(getApplicationContext(),
                                   R.string.msg_err_failedToConvertIntoNewType,
                                   Toast.LENGTH_SHORT).show();
                    if (null != listener) {
                        listener.onAction(Boolean.FALSE);
                    }
                    return true;
                }

                Toast
                        .makeText(getApplicationContext(),
                                  R.string.msg_info_convertedIntoNewType,
                                  Toast.LENGTH_SHORT).show();

                if (null != listener) {
                    listener.onAction(Boolean.TRUE);
                }
                return true;
            }

            @Override
            public void onFailure(JSONObject res) {
                super.onFailure(res);
                
                if (null != listener) {
                    listener.onAction(Boolean.FALSE);
                }
            }
        });
    }

    /**
     * 背景編集ダイアログ.
     */
    private void doShowEditBackground() {
        // Offers gallery, camera or the default background; the first two go through the crop
        // flow, the third clears the stored background.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String[] listItems = getResources().getStringArray(R.array.chat_select_backgrond);
        dialog.setItems(listItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:// ギャラリーを表示
                        mPhotoManager.doReqGetContent(REQUEST_GET_IMAGE_CHAT_BACKGROUND);
                        break;

                    case 1:// カメラを表示
                        mPhotoManager.doReqImageCapture(REQUEST_GET_CAMERA_CHAT_BACKGROUND);
                        break;

                    case 2:// デフォルトに戻す
                        mApp.setChatBackground("");
                        doRefreshChatBackground();
                        break;
                }
            }
        });
        dialog.create().show();
    }

    /**
     * グループメンバーの一覧表示の開閉
     */
    private void switchGroupOverlay() {
        // Closes the overlay when visible, opens it otherwise.
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            // オーバーレイを非表示にする
            this.closeGroupOverlay(null);
        } else {
            // オーバーレイを表示する
            this.openGroupOverlay();
        }
    }

    /**
     * グループメンバーの一覧表示 非表示->表示に
     */
    private void openGroupOverlay() {
        // Opens only when enabled and hidden; the overlay becomes visible as the slide-in starts.
        if (!myGroupOverlay.isEnabled() || (myGroupOverlay.getVisibility() == View.VISIBLE)) {
            return;
        }

        // オーバーレイを表示する
        if (mAnimMoveInTop == null) {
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
     * グループメンバーの一覧表示を閉じる
     *
     * @param listener アニメーションリスナー(nullの場合は終了時に非表示にする)
     */
    @Override
    public void closeGroupOverlay(Animation.AnimationListener listener) {
        // A caller's listener replaces the default one, which hides the overlay at the end; the
        // shared animation keeps the listener last set.
        if (myGroupOverlay.getVisibility() != View.VISIBLE) {
            return;
        }

        if (mAnimMoveOutTop == null) {
            // オーバーレイを非表示にするアニメーションを設定する
            mAnimMoveOutTop = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.move_out_top_self);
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

    /**
     * @param groupContactInfos
     * @return In case of null will return 0
     */
    private Integer getCountGroupMember(List<GroupContactInfo> groupContactInfos) {
        // Counts entries in member state; a null list counts 0.
        Integer countGroupMember = 0;

        if (groupContactInfos != null) {
            for (GroupContactInfo item : groupContactInfos) {
                if ("member".equals(item.state)) {
                    countGroupMember += 1;
                }
            }
        }

        return countGroupMember;
    }

    @Override
    public void showInAvailableGreetingDialog(final ChatInfo.GreetingBody greetingBody) {
        // Asks to download the greeting data. On OK a progress dialog shows and the download
        // starts; greeting download broadcasts update and dismiss the dialog.
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_confirm_greeting_download))
                .setCancelable(false);

        // 閉じるボタン
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // OKボタン
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // ダウンロード進捗表示設定
                mProgressDialog = new ProgressDialog(GameChatActivity.this);
                mProgressDialog.setMessage(getString(R.string.com_downloading_update));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMax(100);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                // ダウンロード処理開始
                mGreetingManager.download();

                // 進捗ダイアログの閉じるイベントリスナー設定
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // After dismissal, status 2 opens the editor or the preview of the tapped
                        // greeting; status 1 means the download was still running, so it is
                        // cancelled.
                        final int downloadStatus = mApp.getGreetingDownloadStatus();
                        if (downloadStatus == 2) {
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
                        } else if (downloadStatus == 1) {
                            // ダイアログ閉じられてもダウンロード処理が終わってなければキャンセル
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
     * Requests the QR code for the current game and team and opens the QR screen with it; without
     * a game or team it does nothing.
     */
    private void getDataQRCode() {
        if (mGame == null) {
            return;
        }
        TeamInfo teamInfo = TeamSharePreferences.getInstance(this).getTeam();
        if (teamInfo == null || CtxUtil.checkStringEmptyBoolean(teamInfo.getTeamId())) {
            return;
        }

        BaseCallbackTask<GetQRCodeResponse> qrCodeTask = new GetQRCodeTask(getActivity(), teamInfo.getTeamId(), String.valueOf(mGame.getGameId()));
        mCompositeDisposable
                .add(qrCodeTask.observable(new BaseCallback.OnFinishCallbackListener<GetQRCodeResponse>() {

                    @Override
                    public void onSuccess(GetQRCodeResponse getQRCodeResponse, Headers header) {
                        if (getQRCodeResponse != null) {
                            CreateQRCodeActivity.start(GameChatActivity.this, getQRCodeResponse);
                        }
                    }

                    @Override
                    public void onFailed(Integer responseCode) {

                    }

                    @Override
                    public void onError(Object getQRCodeResponse, Headers header) {
                        Log.d("Error....", "...........");
                    }
                }));
    }

    @Override
    public void changeDisplayTransferMessage(final int index) {
        // Switches to transfer selection: input hidden, transfer button shown, multiple choice
        // with only the given row checked. Posted so it runs on the main thread.
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                myInputOverlay.setVisibility(View.INVISIBLE);
                myDeleteButton.setVisibility(View.GONE);
                myTransferButton.setVisibility(View.VISIBLE);
                myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                ChatAdapter.sViewMode = "VIEW_MODE_TRANSFER";
                myListView.clearChoices();
                myListView.setItemChecked(index, true);
                myListView.invalidateViews();
            }
        });
    }

    @Override
    public void changeDisplayDeleteMessage(final int index) {
        // Same switch for delete selection, showing the delete button.
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                myInputOverlay.setVisibility(View.INVISIBLE);
                myDeleteButton.setVisibility(View.VISIBLE);
                myTransferButton.setVisibility(View.GONE);
                myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                ChatAdapter.sViewMode = "VIEW_MODE_DELETE";
                myListView.clearChoices();
                myListView.setItemChecked(index, true);
                myListView.invalidateViews();
            }
        });
    }

    @Override
    public void changeDisplayNormalMessage() {
        // Back to normal: input shown, both buttons hidden, no choices.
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
     * True when any row is checked.
     */
    private boolean isCheckedAnyMessage() {
        boolean anyChecked = false;

        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                anyChecked = true;
                break;
            }
        }

        return anyChecked;
    }

    /**
     * メッセージを転送する
     *
     * @param index
     */
    private void doTransferMessage(int index) {
        // Collects exchange ids of the checked rows, or of the single row at index when it is
        // non-zero, opens the contact picker to forward them, and leaves selection mode.
        ArrayList<Integer> exchangeIdList = new ArrayList<Integer>();

        // Zero means use the checked rows; nothing checked gives a toast and no picker.
        if (index == 0) {
            if (!this.isCheckedAnyMessage()) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
                return;
            }
            // チェックされた項目
            for (int i = 0; i < myListView.getCount(); i++) {
                if (myListView.isItemChecked(i)) {
                    ChatInfo obj = (ChatInfo) myListView.getItemAtPosition(i);
                    // Only talk rows have an exchange id.
                    if (obj instanceof TalkChatInfo) {
                        TalkChatInfo talkChatInfo = (TalkChatInfo) obj;
                        exchangeIdList.add(talkChatInfo.getExchangeId());
                    }
                }
            }
        } else {
            // Itemを選択
            ChatInfo obj = (ChatInfo) myListView.getItemAtPosition(index);
            if (obj instanceof TalkChatInfo) {
                TalkChatInfo talkChatInfo = (TalkChatInfo) obj;
                exchangeIdList.add(talkChatInfo.getExchangeId());
            }
        }

        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putIntegerArrayListExtra(App.EXTRA_EXCHANGE_ID_LIST, exchangeIdList);
        startActivity(intent);

        this.changeDisplayNormalMessage();
    }

    /**
     * 削除確認ダイアログ(自分のみ)
     */
    private void confirmDeleteLocalMessage() {
        // Confirms deleting the checked rows from this device only.
        if (!this.isCheckedAnyMessage()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
            return;
        }

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.msg_confirm_message_local_delete))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
        // 閉じるボタン
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // OKボタン
        builder.setPositiveButton(
                getString(R.string.com_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        GameChatActivity.this.doDeleteLocalMessage();
                    }
                });

        builder.create().show();
    }

    /**
     * 削除確認ダイアログ(同期削除)
     */
    private void confirmDeleteSyncMessage() {
        // Offers delete for me, delete for everyone, or cancel.
        if (!this.isCheckedAnyMessage()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
            return;
        }

        String msg = getString(R.string.msg_confirm_message_sync_delete);
        DeleteAlertDialog.Builder dialog = new DeleteAlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.com_delete_myself,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doDeleteLocalMessage();
                                dialog.dismiss();
                            }
                        })
                .setSubButton(R.string.com_delete_sync, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doDeleteSyncMessage();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* user clicked cancel button */
                                dialog.dismiss();
                            }
                        });
        dialog.create().show();
    }

    /**
     * メッセージ削除処理(自分のみ).
     */
    private void doDeleteLocalMessage() {
        // Deletes the checked rows locally, then rebuilds the conversation's latest_message row
        // from the newest remaining message, or deletes it when none is left.
        List<Integer> ids = new ArrayList<Integer>();
        List<Long> friendPlazaUserIds = new ArrayList<Long>();
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo obj = (ChatInfo) myListView.getItemAtPosition(i);
                if (obj instanceof TalkChatInfo) {
                    TalkChatInfo talkChatInfo = (TalkChatInfo) obj;
                    // Friend plaza rows are deleted by their own ids.
                    if (isFriendPlazaChat()) {
                        ids.add(talkChatInfo.getFriendPlazaMessageId());
                        friendPlazaUserIds.add(talkChatInfo.getFriendPlazaUserId());
                    } else {
                        ids.add(talkChatInfo.getExchangeId());
                    }
                }
            }
        }

        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        if (isFriendPlazaChat()) {
            DbFriendplazaMessage.deleteByIdList(db, ids);
        } else {
            DbExchange.deleteByIdList(db, ids);

            // 最新メッセージ更新
            String user = "";
            String guser = "";
            String party = "";
            if (mChatParam instanceof UserChatParam) {
                user = ((UserChatParam) mChatParam).targetUser;
            } else if (mChatParam instanceof GroupChatParam) {
                guser = ((GroupChatParam) mChatParam).targetGroup;
            } else if (mChatParam instanceof PartyChatParam) {
                party = ((PartyChatParam) mChatParam).targetParty;
            }

            DbExchange e = null;
            // The newest remaining message of the conversation becomes the latest message.
            if (mChatParam instanceof UserChatParam) {
                e = DbExchange.getLatestExchangeByUser(db, user);
            } else if (mChatParam instanceof GroupChatParam) {
                e = DbExchange.getLatestExchangeByGroup(db, guser);
            } else if (mChatParam instanceof PartyChatParam) {
                e = DbExchange.getLatestExchangeByParty(db, party);
            }

            if (e != null) {
                DbLatestMessage m = new DbLatestMessage();
                String sql = "SELECT latest_message._id FROM latest_message WHERE 1=1"
                        + " AND latest_message.aid = ?";
                String target;
                // Same lookup of the existing latest_message row as in doSendMessageNoToast.
                if (!TextUtils.isEmpty(party)) {
                    sql += " AND latest_message.party = ?";
                    target = party;
                } else if (!TextUtils.isEmpty(guser)) {
                    sql += " AND latest_message.guser = ?";
                    target = guser;
                } else {
                    sql += " AND latest_message.user = ?"
                            + " AND COALESCE(LENGTH(latest_message.party),0) < 1"
                            + " AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                    target = String.valueOf(user);
                }
                Cursor c = db.rawQuery(sql,
                        new String[]{Long.toString(mApp.getAID()), target});
                if (c != null && c.moveToFirst()) {
                    m.id = c.getLong(0);
                }
                if (c != null) {
                    c.close();
                }
                m.aid = e.aid;
                m.party = e.party;
                m.user = e.user;
                m.type = e.type;
                m.body = e.body;
                m.extra = e.extra;
                m.datetime = e.datetime;
                m.uuid = e.uuid;
                m.guser = e.guser;
                m.biz = e.biz;

                m.save(db);
            } else {
                // 送受信メッセージが存在しない場合のみ削除
                if (mChatParam instanceof UserChatParam) {
                    // No messages left: the latest message row goes, for the current app mode.
                    DbLatestMessage.deleteByUser(db, mApp.getAID(), user, "office".equals(
                            mApp.getAppMode()));
                } else if (mChatParam instanceof GroupChatParam) {
                    DbLatestMessage.deleteByGroup(db, mApp.getAID(), guser, "office".equals(
                            mApp.getAppMode()));
                } else if (mChatParam instanceof PartyChatParam) {
                    DbLatestMessage.deleteByParty(db, mApp.getAID(), party, "office".equals(
                            mApp.getAppMode()));
                }
            }
        }
        // The list reloads and selection mode ends.
        doRefresh(false, false, false);

        changeDisplayNormalMessage();
    }

    /**
     * メッセージ削除処理(同期削除).
     */
    private void doDeleteSyncMessage() {
        // Collects the checked talk rows and hands them to doSendSyncDelete.
        List<TalkChatInfo> messages = new ArrayList<TalkChatInfo>();

        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo obj = (ChatInfo) myListView.getItemAtPosition(i);
                if (obj instanceof TalkChatInfo) {
                    TalkChatInfo talkChatInfo = (TalkChatInfo) obj;
                    messages.add(talkChatInfo);
                }
            }
        }

        doSendSyncDelete(messages);
    }

    @Override
    public void setItemChecked(int id, boolean value) {
        myListView.setItemChecked(id, value);
    }

    private void initialEmojiViewPager() {
        // Creates the emoji pager on mEmojiSparseArray; a grid pick inserts the emoji at the
        // cursor and records it in the history.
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
                    // Swiping to a page highlights its tab, stores the category and scrolls the
                    // strip if the tab is off screen.
                    mSelectedEmojiTab.setSelected(false);
                }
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
        // Fills pages and tabs, then selects the stored category.
        refreshEmoji();
    }

    /**
     * Rebuilds tabs and pages from Res: one tab per category, labelled with the first emoji's
     * category icon, in the same order as the pages.
     */
    private void refreshEmoji() {
        mEmojiSparseArray.clear();
        myEmojiTabLayout.removeAllViews();
        SparseArray<List<Res.Emo>> array = Res.getEmojiSparseArray();
        int size = array.size();
        for (int i = 0; i < size; i++) {
            int key = array.keyAt(i);
            List<Res.Emo> list = array.valueAt(i);
            addEmojiTab(list.get(0).getEmoCategory());
            mEmojiSparseArray.put(key, list);
        }
        mEmojiPagerAdapter.notifyDataSetChanged();
        setInitialSelectedEmojiTab();
    }

    /**
     * Creates a tab whose text is the category code covered by the category icon span, tagged with
     * that code.
     */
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
                // Tapping the selected tab does nothing; another tab switches the page, stores the
                // category and hides the history grid.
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

    /**
     * Restores the last emoji category: the history grid, or the matching tab, or the first tab
     * when the category is unknown.
     */
    private void setInitialSelectedEmojiTab() {
        String category = mApp.getChatEmojiLastSelectCategory();
        if ("TAB_HISTORY".equals(category)) {
            switchHistoryGridVisible(true);
        } else {
            switchHistoryGridVisible(false);
            int index = getEmojiTabIndex(category);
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

    /**
     * Finds the tab index for a category, or -1. The loop starts at -1, where getChildAt returns
     * null and the check skips it.
     */
    private int getEmojiTabIndex(String category) {
        int size = myEmojiTabLayout.getChildCount();
        for (int i = -1; i < size; i++) {
            View view = myEmojiTabLayout.getChildAt(i);
            if (view != null && ((String) view.getTag()).equals(category)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts the emoji as '(key)' at the cursor and covers it with an image span. Example: key
     * heart3 inserts '(heart3)', 8 characters, with the span from start to start + 8 and the
     * cursor moved to the end.
     */
    private void doEmojiGridItemClicked(Res.Emo emo) {
        Drawable drawable = emo.getDrawableForAnim(getApplicationContext(), myMessage);
        String text = "(" + emo.getKey() + ")";
        final Object span = ResUtil.createSpan(getApplicationContext(), drawable);

        int start = myMessage.getSelectionStart();
        int end = start + text.length();

        Editable editable = myMessage.getEditableText();
        editable.insert(start, text);
        editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        myMessage.setSelection(end);
    }

    /**
     * Creates the stamp pager on mStampSparseArray and wires the grid's tap, long press and
     * download actions.
     */
    private void initialStampViewPager() {
        mStampPagerAdapter = new StampPagerAdapter(getApplicationContext(),
                mStampSparseArray, new StampPagerAdapter.IStampPagerAdapterListener() {

            @Override
            public void onGridItemClicked(final String imageName) {
                // A second tap on the previewed stamp sends it, once per send lock.
                if(mStampPreview.isOpen() && imageName.equals(mStampPreview.getStampKey()) && !isSending){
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
                }else {
                    // With preview enabled a tap only previews; without it the tap sends at once.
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
                // A long press always previews.
                mStampPreview.setStampKey(imageName);
                mStampPreview.open();
            }

            @Override
            public void onDownloadClicked(String stampCode) {
                // The pad stays open while the stamp screens are shown.
                mDenyCloseBottom = true;

                // A pack code opens its detail page; the store tag opens the free stamp store.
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
                // Swiping highlights the page's tab and stores it as the last category, except for
                // the store tab.
                if (mSelectedStampTab != null) {
                    mSelectedStampTab.setSelected(false);
                }
                mSelectedStampTab = myStampTabLayout.getChildAt(position);
                if(mSelectedStampTab != null){
                    String category = (String) mSelectedStampTab.getTag();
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
        // Loads the packs and builds the tabs.
        refreshStamp();
    }

    /**
     * Rebuilds the stamp tabs: clears tabs and pages, loads the pack list, reserves an empty page
     * per pack, appends a store tab and adds a tab for each entry.
     */
    private void refreshStamp() {
        myStampTabLayout.removeAllViews();
        mStampSparseArray.clear();
        mStampManager.loadPackList(false, true, new StampManager.OnStampPackListLoadListener() {

            @Override
            public void onStampPackListLoaded(boolean done, List<DbStampPack> list) {
                if (!done)
                    return;

                // No packs: only the store tab.
                if(list.size() == 0){
                    addStamp("TAB_GO_CORNER", false);
                    if(mStampPagerAdapter != null){
                        mStampPagerAdapter.notifyDataSetChanged();
                    }
                }else {
                    int size = list.size();
                    for(int index = 0; index < size; index++){
                        // Placeholder pages keep the indices in place until each pack's entries
                        // load.
                        mStampSparseArray.put(index, new ArrayList<DbStampEntry>());
                        if(mStampPagerAdapter != null){
                            mStampPagerAdapter.notifyDataSetChanged();
                        }
                    }
                    //スタンプストアタブを追加
                    DbStampPack storeStampPack = new DbStampPack();
                    // The store tab is added as a pack at the end of the list.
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

    /**
     * Adds a tab for a pack or the store. For a pack it loads the icon and then the entries,
     * putting them into the page at the tab's index, or at 0 after shifting all pages up when
     * addFirst is set.
     */
    private void addStamp(final String code, final boolean addFirst) {
        final View view = getLayoutInflater().inflate(R.layout.tab_chat_item, myStampTabLayout, false);
        if (!"TAB_GO_CORNER".equals(code)) {
            mStampManager.loadPackTab(code, new StampManager.OnLocalStampLoadListener() {

                @Override
                public void onLocalStampLoaded(boolean done, Bitmap bitmap) {
                    if (!done) {
                        return;
                    }
                    // Icons are marked with xhigh density before display.
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(bitmap);
                    // Codes starting with 'o' show the mySoundCheck marker.
                    if(code.startsWith("o")){
                        view.findViewById(R.id.mySoundCheck).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.mySoundCheck).setVisibility(View.GONE);
                    }
                    mStampManager.loadEntryList(code, new StampManager.OnStampEntryListLoadListener() {

                        @Override
                        public void onStampEntryListLoaded(boolean done, List<DbStampEntry> list) {
                            // An empty pack gets one placeholder entry with id 0 and the pack
                            // code.
                            if (list.size() == 0) {
                                DbStampEntry e = new DbStampEntry();
                                e.code = code;
                                e.id = 0L;
                                list.add(e);
                            }
                            if(addFirst){
                                int size = mStampSparseArray.size();
                                // Shift example: pages {0:A, 1:B} become {0:new, 1:A, 2:B}. It
                                // assumes keys run from 0 to size-1 without gaps.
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
                                    // The pager moves to keep the selected tab's page shown; the
                                    // new tab becomes selected when none was.
                                    String keyCode = (String) mSelectedStampTab.getTag();
                                    int index = getStampTabIndex(keyCode);
                                    myStampViewPager.setCurrentItem(index);
                                } else {
                                    mSelectedStampTab = view;
                                    mSelectedStampTab.setSelected(true);
                                }
                            }else {
                                // Without addFirst the entries go to the page of this code's tab.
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
            // The store tab comes last in refreshStamp, so it restores the stored selection and
            // scrolls to it.
            setInitialSelectedStamp();
            scrollToSelectedTab(getStampTabIndex(mApp.getChatStampLastSelectCategory()), myStampTabScroll, mSelectedStampTab);
        }

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A selected tab ignores taps; the store tab opens the store instead of a page.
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
        // addFirst puts the tab at the front, matching page 0.
        if(addFirst){
            myStampTabLayout.addView(view, 0);
        }else {
            myStampTabLayout.addView(view);
        }
    }

    /**
     * Same search as getEmojiTabIndex on the stamp strip; -1 when missing.
     */
    private int getStampTabIndex(String code){
        int count = myStampTabLayout.getChildCount();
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

    /**
     * Selects the stored stamp category, or the first tab; the store tab is never shown as
     * selected.
     */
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
            // If the stored category points at the store tab, the first tab is used.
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

    /**
     * Smooth-scrolls the strip only when the selected tab is partly off screen: to its left edge
     * when clipped on the left, or so its right edge meets the strip's right edge. Example: strip
     * 0 to 1000, tab at 950 with width 100 and getLeft 1500 scrolls to 1500 - (1000 - 100) = 600.
     */
    private void scrollToSelectedTabPrompt(int index, HorizontalScrollView scrollView, View selectedTab) {
        if (selectedTab == null) {
            return;
        }
        // The history tab is never scrolled to.
        if ("TAB_HISTORY".equals(selectedTab.getTag())) {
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
        if (left < rect.left) {
            scroll = true;
            tabLeft = selectedTab.getLeft();
        } else if (right > rect.right) {
            scroll = true;
            tabLeft = selectedTab.getLeft() - (rect.right - rect.left - selectedTab.getWidth());
        } else {
            scroll = false;
            tabLeft = 0;
        }

        if (scroll) {
            scrollView.smoothScrollTo(tabLeft, 0);
        }
    }

    /**
     * Waits for a layout where the tab has a position, then jumps the strip to its left edge;
     * index 0 is accepted even at x 0. The listener removes itself once it scrolls.
     */
    private void scrollToSelectedTab(final int index, final HorizontalScrollView scrollView, final View selectedTab) {
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int x = selectedTab.getLeft();
                if (index == 0 || x > 0) {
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

        // No tab, no listener.
        if (selectedTab != null) {
            selectedTab.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void doClickEmojiHistory() {
        switchHistoryGridVisible(true);
    }

    /**
     * Swaps the pager for the history grid and back; showing the history also stores TAB_HISTORY
     * as the last category.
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

    /**
     * Loads the stored history into the shared list; a grid tap inserts the emoji and records it
     * again.
     */
    private void initialEmojiHistoryGridAdapter() {
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter = new HistoryGridAdapter(this.getApplicationContext(),
                R.layout.griditem_emo, mEmojiHistoryList);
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
     * Stores the pick in App and reloads the list from there, keeping the adapter's list instance.
     */
    private void refreshEmojiHistory(Res.Emo emoj) {
        mApp.setEmojiHistory(emoj);

        mEmojiHistoryList.clear();
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter.notifyDataSetChanged();
    }

    /**
     * Blocks further sends and disables the send button.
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
     * Asks the server whether the friend plaza partner can receive. Code 2000 runs the action when
     * isSend is set; 2001 to 2003 mark the partner gone and disable input; other codes, HTTP
     * errors and bad replies release the send lock.
     */
    private void executeCheckUserStatus(boolean isSend, boolean isShowToast,
                                        final Runnable action) {
        // Offline with a send and toasts enabled: fail at once.
        if (!mApp.isNetworkAvailable() && isShowToast && isSend) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection),
                    Toast.LENGTH_SHORT).show();
            releaseSendMessage();
            return;
        }

        Bundle params = new Bundle();
        params.putLong("id", mFriendPlazaUser.id);
        if (isSend) {
            // is_contact is sent only for sends.
            params.putBoolean("is_contact", isSend);
        }

        ApiRequester.executeParallel(mApp,
                "https://api.chat-service.example/service/v1/friend_circle/send_confirm",
                BaseApiTaskWithToken.METHOD.POST,
                params,
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject rootObj = new JSONObject(result);
                                int httpStatus = (rootObj.getInt("http_status"));

                                if (httpStatus == 200) {
                                    if (rootObj.getString("code").equals("2000")) {
                                        // Without a send action the lock is released instead.
                                        if (isSend && (action != null) ) {
                                            action.run();
                                        } else {
                                            releaseSendMessage();
                                        }
                                    } else if (rootObj.getString("code").equals("2001")) {
                                        if (isShowToast) {
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    getString(R.string.msg_err_friend_not_open),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        isDeletedFriend = true;
                                    } else if (rootObj.getString("code").equals("2002")) {
                                        if (isShowToast) {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.msg_info_no_friend),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        isDeletedFriend = true;
                                    } else if (rootObj.getString("code").equals("2003")) {
                                        if (isShowToast) {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.msg_info_no_friend),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        isDeletedFriend = true;
                                    } else {
                                        releaseSendMessage();
                                    }

                                    // A gone partner locks the same controls as the deletion
                                    // broadcast.
                                    if (isDeletedFriend) {
                                        mySwitchExtraPad.setEnabled(false);
                                        myMenuKeyboard.setEnabled(false);
                                        myMessage.setHint(R.string.com_no_send);
                                        myMessage.setEnabled(false);
                                        mySend.setEnabled(false);
                                        myMenuEmoji.setEnabled(false);
                                        myMenuStamp.setEnabled(false);
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.msg_err_checkConnection),
                                            Toast.LENGTH_SHORT).show();
                                    releaseSendMessage();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                releaseSendMessage();
                            }
                        } else {
                            Toast.makeText(mApp, getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                            releaseSendMessage();
                        }
                    }
                });
    }

    @Override
    public boolean isFriendPlazaChat() {
        return (mFriendPlazaUser != null);
    }

    private void addMainPadding() {
    }

    // Refreshes the score panel now and then every 10 seconds.
    private void createThread(){
        // The runnable fetches the score panel and reposts itself after 10 000 ms on mHandler.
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

    public static class ChatParamFacotry {
        /**
         * Chooses the chat target: a party name wins, then a group, then the user list. Returns
         * null when nothing fits.
         */
        public static ChatParam create(SQLiteDatabase db, Long aid, String party, String group,
                                       List<String> users, Long friendPlazaUserId) {
            ChatParam chatParam = null;

            if (!TextUtils.isEmpty(party)) {
                // Names starting with party. are new parties; other names are looked up and become
                // old parties with their stored members, or null when no rows exist.
                if (party.startsWith("party.")) {
                    chatParam = new NewPartyChatParam(party);
                } else {
                    List<DbExchangeParty> dbParties = DbExchangeParty.findByParty(db, aid, party);
                    if (dbParties.size() > 0) {
                        String newParty = dbParties.get(0).party;
                        List<String> newUsers = new ArrayList<String>();
                        for (DbExchangeParty dbParty : dbParties) {
                            newUsers.add(dbParty.user);
                        }
                        chatParam = new OldPartyChatParam(newParty, newUsers);
                    }
                }
            } else if (!TextUtils.isEmpty(group)) {
                chatParam = new GroupChatParam(group);
            } else if (users != null && users.size() > 0) {
                // One user: user. and public. accounts become user chats, official. accounts
                // official chats, anything else null.
                if (users.size() == 1) {
                    String targetUser = users.get(0);

                    if (!TextUtils.isEmpty(targetUser)) {
                        if (targetUser.startsWith("user.")
                                || targetUser.startsWith("public.")) {
                            chatParam = (friendPlazaUserId == null) ? new UserChatParam(targetUser)
                                    : new UserChatParam(targetUser, friendPlazaUserId);
                        } else if (targetUser.startsWith("official.")) {
                            chatParam = new OfficialChatParam(targetUser);
                        }
                    }
                } else {
                    // Several users: the party holding them decides new or old type by its name;
                    // no such party gives null.
                    List<DbExchangeParty> dbParties = DbExchangeParty.obtainByUsers(db, aid, users);
                    if (dbParties.size() > 0) {
                        DbExchangeParty firstDbParty = dbParties.get(0);
                        if (firstDbParty.party.startsWith("party.")) {
                            chatParam = new NewPartyChatParam(firstDbParty.party);
                        } else {
                            String newParty = firstDbParty.party;
                            List<String> newUsers = new ArrayList<String>();
                            for (DbExchangeParty dbParty : dbParties) {
                                newUsers.add(dbParty.user);
                            }
                            chatParam = new OldPartyChatParam(newParty, newUsers);
                        }
                    }
                }
            }

            return chatParam;
        }

    }

    /**
     * Snapshot of draw and picker settings for the chat target, taken when built.
     */
    public class DrawParams implements Serializable {
        String title;
        String account;
        String nickname;
        String [] elements;
        String [] invitedList;
        String  exchange_party;
        String   exchange_user;
        String   exchange_guser;
        boolean receiver;

        /**
         * isReceiver is stored as receiver.
         */
        public DrawParams(boolean isReceiver) {
            title = mTitle;
            receiver = isReceiver;

            long aid = mApp.getAID();
            SQLiteDatabase exchange = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();

            account = mApp.getUsername();

            // Outside friend plaza the own nickname comes from the person row of the own account.
            if(mFriendPlazaUser == null) {
                String mail = account + "@messaging.example";
                DbPerson  userPerson = DbPerson.findByUser(exchange, aid, mail);
                nickname = userPerson.nickname;
            }
            if (mChatParam instanceof UserChatParam) {
                UserChatParam userChatParam = (UserChatParam) mChatParam;

                // One-to-one: elements and invite list are the own account and the partner name.
                elements = new String[] {account, StringUtils.parseName(userChatParam.targetUser)};

                exchange_party 		=  "";
                exchange_user   	=   userChatParam.targetUser;
                exchange_guser 		=  "";

                invitedList = new String[] {account, StringUtils.parseName(userChatParam.targetUser)};

            } else if (mChatParam instanceof GroupChatParam) {
                GroupChatParam groupChatParam = (GroupChatParam) mChatParam;

                // Group: the group name; the invite list comes from loaded members and stays null
                // before the loader has run.
                elements = new String[] { StringUtils.parseName(groupChatParam.targetGroup)};
                exchange_party 		=  "";
                exchange_user   	=   "";
                exchange_guser 		=   groupChatParam.targetGroup;

                if(mGroupContactInfoList != null) {

                    List<String> invitedListInternal = new ArrayList<String>();

                    for (GroupContactInfo groupContactInfo : mGroupContactInfoList) {
                        if ("member".equals(groupContactInfo.state)) {
                            invitedListInternal.add(StringUtils.parseName(groupContactInfo.user));
                        }
                    }
                    invitedList = invitedListInternal.toArray(new String[invitedListInternal.size()]);
                }
            } else if (mChatParam instanceof PartyChatParam) {
                PartyChatParam partyChatParam = (PartyChatParam) mChatParam;

                // Party: the party name; the invite list is the own account followed by each
                // stored member name.
                elements          = new String[] {partyChatParam.targetParty };
                exchange_party 		=  partyChatParam.targetParty;
                exchange_user   	=   "";
                exchange_guser 		=  "";

                List<String> invitedListInternal = new ArrayList<String>();
                invitedListInternal.add(account);

                List<DbExchangeParty> dbPartyList =
                DbExchangeParty.findByParty(exchange, aid, partyChatParam.targetParty);
                for(DbExchangeParty party : dbPartyList){
                    invitedListInternal.add(StringUtils.parseName(party.user));
                }

                invitedList = invitedListInternal.toArray(new String[invitedListInternal.size()]);
            } else {
                // Other targets have no elements.
                elements = null;
            }
        }

        public String[] getInvitedList() {
            return  invitedList;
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
            return  elements;
        }

        public String getExchange_party() {
            return  exchange_party;
        }

        public String getExchange_user() {
            return exchange_user;
        }

        public String getExchange_guser() {
            return  exchange_guser;
        }

        public boolean  getReceiver() {
            return  receiver;
        }
    }

    /**
     * Shows the given message in a non-cancelable dialog whose OK button closes it.
     */
    private void showDownloadFailedDialog(String applicationTitle)
    {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        };

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                .setMessage(applicationTitle)
                .setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.create().show();
    }
}
