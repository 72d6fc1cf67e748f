/*
 * Runs the chat screen for a team game: it builds the message input, the emoji and stamp pads and
 * the extra action pad, loads messages page by page through a loader, and polls a soccer score
 * panel every second from startup until doFinalize removes the task. doStartup reads the current
 * intent and turns its extras into a ChatParam subtype through ChatParamFacotry. That subtype then
 * steers titles, send targets, menus, blocking rules and database queries everywhere else.
 * Outgoing messages are written to local tables first and listed by restarting the chat loader;
 * photos and videos are uploaded by background tasks before a message refers to them. Broadcast
 * receivers registered in doCreate and doInitialize feed incoming messages and contact, stamp and
 * greeting updates back into the views, and doFinalize and doDestroy unregister them.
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
import android.widget.ImageView;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.SyncSoccerScorePanelTask;
import com.renvetro.ss.teamnote_chatt.ui.response.SyncSoccerScorePanelScorePanelResponse;
import com.soundcloud.android.crop.Crop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import android.os.Build;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.phone.ViewNormalPhone;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.ImageUtil;
import com.renvetro.ss.teamnote_chatt.util.LruAnimatedStampCache;
import com.renvetro.ss.teamnote_chatt.util.LruStampCache;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;
import library.multiselector.common.LruImageCache;
import android.content.ContentResolver;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import com.renvetro.ss.teamnote_chatt.manager.MaskManager;
import java.io.InputStream;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import butterknife.OnClick;
import com.renvetro.ss.common.AnimationAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.loader.ChatLoader;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;
import com.vanniktech.rxpermission.Permission;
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
import android.app.KeyguardManager;
import android.content.pm.ActivityInfo;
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
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import java.io.Serializable;

/**
 * Chat screen for a team game. Besides the inherited chat handling, it wires the message input,
 * emoji and stamp pads, the extra action pad and paged history loading. It also shows or hides
 * input and the header button according to the game's open status.
 * Chat screen for one conversation. The conversation can be a user, official or group chat.
 * doStartup can run more than once on the same instance, so it resets each view state it changes.
 * Chat screen that routes the results of pickers, editors and the crop screen by numeric request
 * code. Codes it does not handle go to ChatActivity.
 * Chat screen covering one-to-one, party and group chats; which kind it is comes from mChatParam.
 * Chat screen for one target: a user, a group or a party. Outgoing messages are written to the
 * local database and listed at once. Photos and videos are uploaded first, and only a successful
 * upload adds a message that refers to the stored file.
 * チャット画面
 * Chat screen that adds actions for one-to-one, party and group chats, such as phrases, invites,
 * leaving, blocking and party conversion; which ones apply depends on the ChatParam type.
 * サッカーチャット画面
 * 通常チャットとの差分を実施する
 */
public class SoccerChatActivity extends ChatActivity implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

	// チャット開始要求
	/**
	 * 新規チャネルチャットパラメータ
	 * 交えてチャット用
	 */
	public static class NewPartyChatParam extends PartyChatParam {
        /**
         * 新規パーティチャットで遷移する場合に作成します。
         * コンストラクタ
         * @param partyId data entry id for party
         * @param targetParty チャンネル
         */
        public NewPartyChatParam(final String targetParty) {
            // Only the party key is stored; the members of this kind of party are read from the
            // exchange_party table whenever they are needed, as in updateTitle, doChangeMode,
            // DrawParams and the contact update receiver.
            super(targetParty);
        }
	}

	// 開始要求 (出会い)
	// ユーザチャット
	/**
	 * Holds a direct-chat partner. The one-argument constructor leaves targetUserId null, so
	 * readers must allow for a missing id.
	 * One-to-one chat parameters; the user id is optional and may be null.
	 * ユーザーチャットパラメータ
	 * Parameters for a one-to-one chat; targetUserId is null when the single-argument constructor
	 * is used.
	 * オフィシャルチャット/個別チャット用
	 */
	public static class UserChatParam extends ChatParam {
		/**
		 * 対象ユーザー
		 * Unused exchange targets are set to empty strings in DrawParams, not null, for the three
		 * known parameter kinds.
		 */
		public final String targetUser;
		/**
		 * targetUserId may be null, for example when the one-argument constructor is used.
		 * ユーザーID
		 * This is null when the one-argument constructor is used.
		 */
		final Long targetUserId; // nullのケースもある。

		/**
		 * 1人のユーザとのチャットで遷移する場合に作成します。
		 * Use this when no numeric user id is known. targetUserId stays null.
		 * コンストラクタ
		 * @param targetUser 送信先のユーザ
		 * @param targetUser ユーザー
		 */
		public UserChatParam(final String targetUser) {
			// A chat opened with only the user leaves targetUserId null.
			// targetUserId stays null when only the user is given.
			// The id is optional; this constructor leaves it null.
			// With this constructor the user ID stays null.
			this(targetUser, null);
		}

		/**
		 * コンストラクタ
		 * targetUserId is null when created through the one-argument constructor.
		 * @param targetUser ユーザー
		 * @param targetUserId ユーザーID
		 */
		public UserChatParam(final String targetUser, final Long targetUserId) {
			this.targetUser = targetUser;
			this.targetUserId = targetUserId;
		}
	}

	// 会話タイプなど
	// 遷移先で分岐するための種別
	/**
	 * Base for chat start requests. The concrete type is checked with instanceof to decide which
	 * users a contact update affects.
	 * This is the base type for chat targets. updateTitle branches on the concrete subclass.
	 * Marker base type; the chat kind is told apart by instanceof checks on subclasses.
	 * チャットパラメータ
	 * Common base type; the actions cast it to the subtype they need.
	 * This is a marker type. The subtype decides which target (user, party or group) a chat refers
	 * to.
	 */
	public abstract static class ChatParam {
	}

	// パーティーチャット開始要求
	/**
	 * Base for party chats, identified by the party name.
	 * チャネルチャットパラメータ
	 * Parameters for a party chat, identified by its party name.
	 * It is abstract, so a concrete subclass must supply the party chat.
	 */
	public abstract static class PartyChatParam extends ChatParam {
		/**
		 * 対象チャンネル
		 */
		public final String targetParty;

		/**
		 * コンストラクタ
		 * @param targetParty チャンネル
		 */
		public PartyChatParam(final String targetParty) {
			this.targetParty = targetParty;
		}
	}

	/**
	 * Receives the header callbacks registered through HeaderManager in doCreate. The left
	 * callback saves the draft and closes through doBackToMain, and the right one requests the
	 * game's QR code. doChangeMode later gives the left button a click listener of its own.
	 */
	private class HeaderOnClickListener extends
			HeaderManager.BaseHeaderOnClickListener {
		@Override
		public void onClickBtnLeft(View v) {
			doBackToMain();
		}

		@Override
		public void onClickBtnRight(View v) {
			// getDataQRCode returns without a request while mGame or the saved team id is missing,
			// so a tap before the game is known does nothing.
			getDataQRCode();
		}
	}

	/**
	 * Loader id of the message list. doRefresh restarts this loader with fresh arguments on every
	 * reload, and onLoadFinished receives its result map.
	 */
	private static final int LOADER_ID = 0;
	/**
	 * Loader id of the group member list; it is used only in group chats, through
	 * mLoaderCallbacksGroup.
	 */
	private static final int LOADER_ID_GROUP = 1;

	/**
	 * Tag of the last stamp tab, which opens the stamp store instead of showing a pack.
	 * refreshStamp, addStamp and setInitialSelectedStamp compare tags against the same literal
	 * text.
	 */
	private static final String TAB_GO_CORNER = "TAB_GO_CORNER";
	/**
	 * Value saved as the last emoji category while the history grid is shown;
	 * setInitialSelectedEmojiTab compares the saved value against the same literal text.
	 */
	private static final String TAB_HISTORY = "TAB_HISTORY";

	/**
	 * Paging threshold for older messages. onScroll asks doRefresh for the next older block when
	 * the first visible row moves from above this index to this index or below. With the value 5,
	 * scrolling up from row 8 to row 5 triggers one load, while moving around between rows 0 and 5
	 * does not trigger again until the list has been scrolled past row 5.
	 */
	public static final int NEXT_LOAD_POSITION = 5;

	/**
	 * Child indexes of myViewFlipper: doOpenPad shows child 0 for the shared emoji and stamp pad
	 * and child 1 for the extra action pad.
	 */
	private static final int CHILD_ID_ICON_PAD = 0;
	private static final int CHILD_ID_EXTRA_PAD = 1;

	/**
	 * Duration in milliseconds of the slide animation that moves the input overlay when a pad
	 * opens or closes.
	 */
	private static final int PAD_ANIM_DURATION = 300;

	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them, and any
	 * code it does not list goes on to ChatActivity.
	 */
	private static final int REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY = 60;
	private static final int REQUEST_IMAGE_CAPTURE = 10;
	private static final int REQUEST_GET_CONTENT = 21;
	private static final int REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN = 70;
	private static final int REQUEST_CONTACT_SELECT_FOR_SEND = 80;

	/**
	 * Request code of the painter screen. When uploading its result fails, mCallbackOnFail_painter
	 * reopens the painter.
	 */
	private static final int REQUEST_PAINTER = 30;
	private static final int REQUEST_GREETING = 40;
	private static final int REQUEST_GREETING_PREVIEW = 50;

	/**
	 * Chat background choices from the gallery or the camera both pass through beginCrop, and the
	 * crop result is then stored as the chat background.
	 */
	private static final int REQUEST_GET_IMAGE_CHAT_BACKGROUND = 90;
	private static final int REQUEST_GET_CAMERA_CHAT_BACKGROUND = 100;

	/**
	 * Map screen result; its extra holds a file Uri whose image is decoded for a thumbnail and
	 * then uploaded.
	 */
	private static final int REQUEST_MAP = 102;

	private static final int REQUEST_CROP = 105;

	/**
	 * Public request codes. A REQUEST_ULSEE result carries a mask type that tells whether an image
	 * or a video is sent.
	 */
	public static final int REQUEST_TRANSFER = 106;
	public static final int REQUEST_ULSEE = 120;

	/**
	 * First visible row seen by the previous onScroll call. Comparing it with the current one
	 * detects the upward crossing of NEXT_LOAD_POSITION, so each crossing loads one block.
	 */
	private int mPreFirstVisibleItem = 0;

	/**
	 * Delay used by doQueueRefresh. Each call first removes the pending task, so several messages
	 * received within 200 ms lead to a single reload 200 ms after the last one.
	 */
	private static final int TASK_FOR_REFRESH_DELAY_MILLIS = 200;

	/**
	 * Height of the input area, sampled on every window focus change.
	 */
	private int mCurrentOverlayHeight;

    // 振分け・削除ボタン
    // オーバーレイ
    private ViewGroup myInputOverlay; // 発言・テキスト入力エリアのViewGroup。myListViewに重なる。
	/**
	 * Slide animations for the group overlay; each is loaded on first use and reused afterwards.
	 */
	private Animation mAnimMoveInTop;
	private Animation mAnimMoveOutTop;

	/**
	 * Score polling task created by createThread. It reposts itself on mHandler, and doFinalize
	 * removes it from there.
	 */
	private Runnable mRunnable;

	/**
	 * Helpers built in doCreate for display names, greeting downloads, and stamp packs with their
	 * entries.
	 */
	private NameManager mNameManager;
	private GreetingManager mGreetingManager;
	private StampManager mStampManager;

    /**
     * The transfer button is shown only in transfer mode and the delete button only in delete
     * mode; the changeDisplay methods switch them.
     */
    private Button myTransferButton;
    private Button myDeleteButton;
    // ContactGroupTable
    private List<GroupContactInfo> mGroupContactInfoList = null;

	/**
	 * Intent handed over by onNewIntent. doStartup reads it in place of getIntent and sets it back
	 * to null when it finishes.
	 */
	private Intent mIntent;

	/**
	 * Adapter of myListView. It is created as a ChatAdapter and cast back to one where its extra
	 * methods are needed; doDestroy clears it and sets it to null.
	 */
	private ArrayAdapter<ChatInfo> mAdapterChat;
    /**
     * チャットパラメータ
     */
    /** パラメータ */
    // 1-1, 1-n, グループチャット のパラメータ
    private SoccerChatActivity.ChatParam mChatParam;
	/**
	 * Holds the Rx subscriptions of the screen, such as permission requests, the game list, the
	 * score panel and the QR code, so doDestroy can dispose them together.
	 */
	private CompositeDisposable mCompositeDisposable;
	/**
	 * The last score panel subscription. getDataScorePanel takes it out of mCompositeDisposable
	 * before adding the next one, so the per-second polling keeps one tracked entry instead of a
	 * growing set.
	 */
	private Disposable mScoreDisposable;
	/**
	 * Mode extra from the first startup that had one. Once it is set, later startups do not open
	 * the draw screen from the mode extra again.
	 */
	private String mCurrentMode;
	/**
	 * Set before the stamp screens are opened from the pad, so that the next doFinalize leaves the
	 * selected menu open; doFinalize then resets it, making it work for one pass.
	 */
	private boolean mDenyCloseBottom;
	/**
	 * 呼び出し元
	 */
	private String mExtraFrom;
	/**
	 * ビジネス識別子
	 */
	private String mTargetBuniq;
	/**
	 * Key of the saved input draft: the party key, or else the target user, with the friend plaza
	 * user id appended in friend plaza chats.
	 */
	private String restoreTarget;
	/**
	 * 対象グループ
	 */
	// 対象グループ
	private String targetGroup; // 遷移先のグループ名
	// スタンププレビュー
	private ViewStampPreview mStampPreview;

    /**
     * Calls doStartPainter with true. Its name marks it as the action to run when starting the
     * painter fails.
     * Failure callback for painter uploads (request 30), so a failed send calls
     * doStartPainter(true) instead of dropping the drawing.
     */
    private Runnable mCallbackOnFail_painter = new Runnable() {
        @Override
        public void run() {
            doStartPainter(true);
        }

    };
	private HeaderManager mHeaderManager;
	private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

	/**
	 * クイックメニュー
	 */
	private QuickActionBar mQuickActionGrid;
	/**
	 * Adapters of the emoji history grid and of the emoji and stamp pagers; doDestroy clears each
	 * of them and sets them to null.
	 */
	private HistoryGridAdapter mEmojiHistoryGridAdapter;

	private EmojiPagerAdapter mEmojiPagerAdapter;
	/**
	 * The menu button that is currently selected (keyboard, emoji, stamp or extra pad), or null.
	 * setSelectedMenu and setUnSelectedMenu keep at most one of them selected.
	 */
	private LinearLayout mSelectedMenu;
	private StampPagerAdapter mStampPagerAdapter;
	// stamp
	private View mSelectedStampTab;
	// emoji
    private View mSelectedEmojiTab; // 選択したエモジタブView

	/**
	 * Stamp entries keyed by tab position. The stamp pager adapter reads its pages from here, so
	 * the keys follow the order of the tabs in myStampTabLayout.
	 */
	private SparseArray<List<DbStampEntry>> mStampSparseArray = new SparseArray<List<DbStampEntry>>();
	// emoji
    private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<List<Res.Emo>>();
    // emoji中のEmo引数配列リスト
    private List<Res.Emo> mEmojiHistoryList = new ArrayList<Res.Emo>();

	private int mLastUnreadDrawIndex = -1;
    /**
     * ブロックフラグ
     */
    /** ブロックユーザか */
    private boolean mBlocked = false;
	/**
	 * Tコネユーザーかどうか
	 */
	/** 公式アカウント(TCONNECTユーザ)か */
	private boolean isTconnectUser = false;
	/**
	 * 公式アカウントかどうか
	 */
	/** 公式アカウントか */
	private boolean isPublicAccount = false;

    private boolean isDeletedFriend = false; // 友達が削除されている場合
    private boolean isBlockedFriend = false;    // 友達にブロックされている場合

	// 送信中フラグ
	private boolean isSending;

	// 受信
	private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver(
			this);

	/**
	 * リフレッシュフラグ
	 */
	private boolean mRefreshAtFocusChanged = false;

	private boolean mOnCheckIsTextEditor = true;

	private PhotoManager mPhotoManager;
	/**
	 * Original image Uri kept by preImageView; sendImage uploads this Uri once the resolution
	 * check screen returns.
	 */
	private Uri sendUri;

    /**
     * フレンド広場ユーザー
     */
    private FriendPlazaUser mFriendPlazaUser;   // 友達広場ユーザ情報。友達広場用チャットのときのみ意味をもつ

	/**
	 * True only in user chats. It gates the phone panel, and canUseIllustOrDrawChat relies on it
	 * before casting mChatParam to UserChatParam.
	 */
	private boolean canUsePhone;

	/**
	 * Registered in doStartup for the current target and unregistered in doFinalize.
	 */
	private GroupWithDrawReceiver mGroupWithDrawReceiver;

	/**
	 * Created on demand when the transport cannot communicate; it unregisters itself after the
	 * first connect broadcast.
	 */
	private BroadcastReceiver mMqttConnectedReceiver;

	/**
	 * List appended after a newly loaded block in onLoadFinished when an older block is requested.
	 */
	private ArrayList<ChatInfo> mChatList;
	/**
	 * True until the first doStartup; a painter image from the launch intent is sent only on that
	 * first run.
	 */
	private boolean firstStartUp = true;
    /**
     * Title computed by updateTitle. DrawParams copies it when it is built.
     */
    private String mTitle;                     // タイトル

	/**
	 * Game of this chat, taken from the intent or found by loadGameOfChatKey. Score polling, the
	 * QR code and the score screens depend on it and do nothing while it is null.
	 */
	private Game mGame;

	/**
	 * Builds the video pick, capture and edit intents and reads video thumbnails.
	 */
	private VideoManager mVideoManager;

	/**
	 * Bar that announces a received message while the list is not at the bottom; tapping it
	 * scrolls to the last row.
	 */
	private MessageBar mMessageBar;

	/**
	 * Permission requester created in doCreate; each of its subscriptions is added to
	 * mCompositeDisposable.
	 */
	private RxPermission mRxPermission;

	/**
	 * Views bound by ButterKnife in doCreate: the bottom label, the two team names, the two scores
	 * and the clock text, which getDataScorePanel fills.
	 */
	@BindView(R.id.tv_bottom)
	TextView mTvBottom;
	@BindView(R.id.tvOppTeamName)
	TextView mTvOppTeamName;
	@BindView(R.id.tvOppositionScoreCount)
	TextView mTvOppositionScoreCount;
	@BindView(R.id.tvScoreCount)
	TextView mTvScoreCount;
	@BindView(R.id.tvTeamName)
	TextView mTvTeamName;
	@BindView(R.id.tvtime)
	TextView mTvTime;

	// グループ情報を読み込み、自分がメンバーでなければ画面を閉じる
	private final LoaderManager.LoaderCallbacks<List<GroupContactInfo>> mLoaderCallbacksGroup = new LoaderManager.LoaderCallbacks<List<GroupContactInfo>>() {
		@Override
		public Loader<List<GroupContactInfo>> onCreateLoader(int id, Bundle args) {
			return new GroupContactLoader(getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<List<GroupContactInfo>> loader, List<GroupContactInfo> list) {
			// Kept for DrawParams, doShowEditGroup and updateTitle, including a null or empty
			// result.
			mGroupContactInfoList = list;

			if (list != null && list.size() >= 1) {
				// The own address is built from the username and a fixed domain and compared with
				// each entry's user. Only an entry in state member counts, so an entry for a
				// pending invite does not keep the screen open.
				String myJid = mApp.getUsername() + "@messaging.example";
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
					doChangeGroupMode();
				}
				// Returns before the error path, so only a null or empty list reaches the toast
				// and finish below.
				return;
			}

			Toast.makeText(getApplicationContext(), R.string.msg_err_failedToGetGroupInfo, Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		@Override
		public void onLoaderReset(Loader<List<GroupContactInfo>> loader) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After the process is recreated, the camera output Uri saved in onSaveInstanceState is
		// restored, so a pending camera result can still find its file.
		if (savedInstanceState != null) {
			Uri savedUri = savedInstanceState.getParcelable("extra_saved_uri");
			if (savedUri != null) {
				// Replaces mPhotoManager with an instance that carries the restored capture Uri.
				mPhotoManager = new PhotoManager(this);
				mPhotoManager.setSaveUriImageCapture(savedUri);
			}
		}

		// Announces locally that a chat screen has opened.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(new Intent(App.ACTION_CHAT_OPEN));
	}

    private final BroadcastReceiver mContactUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates are ignored while the screen is finishing or after doDestroy has cleared the
            // adapter.
            if (getActivity().isFinishing()) {
                return;
            }

            if (mAdapterChat == null) {
                return;
            }

            ChatAdapter adapter = (ChatAdapter) mAdapterChat;

            // タイトルに表示するユーザーとリストに表示するユーザーを区別します
            Set<String> titleTargets = new HashSet<String>();
            // Title targets are the users named in the header. List targets also include users
            // shown in contact cards on screen, so a contact update can redraw the list without
            // recomputing the title.
            Set<String> listTargets = new HashSet<String>();

            final Long aid = mApp.getAID();
            DbHelper helper = DbHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = helper.getReadableDatabase();

            // A user chat puts its partner in both sets, and a new party chat puts every member
            // found in exchange_party in both; group chats and old party chats add nothing here.
            if (mChatParam instanceof UserChatParam) {
                String user = ((UserChatParam) mChatParam).targetUser;
                titleTargets.add(user);
                listTargets.add(user);
            } else if (mChatParam instanceof PartyChatParam) {
                if (mChatParam instanceof NewPartyChatParam) {
                    // パーティーチャットの場合はパーティーのユーザーリストを取得します
                    List<DbExchangeParty> parties = DbExchangeParty
                            .findByParty(
                                    db,
                                    aid,
                                    ((NewPartyChatParam) mChatParam).targetParty);

                    for (DbExchangeParty party : parties) {
                        String user = party.user;
                        titleTargets.add(user);
                        listTargets.add(user);
                    }
                }
            }

            // 画面に表示されているリストからユーザーを取得します
            List<ChatInfo> infoList = adapter.getVisibleChatInfoList();
            // Adds the users named by contact card messages among the rows currently on screen.
            for (ChatInfo info : infoList) {
                if (info instanceof TalkChatInfo) {
                    TalkChatInfo talkInfo = (TalkChatInfo) info;
                    ChatInfo.Body body = talkInfo.getBody();
                    if (body instanceof ChatInfo.ContactBody) {
                        ChatInfo.ContactBody contactBody = (ChatInfo.ContactBody) body;
                        listTargets.add(UserUtil.parseJid(contactBody
                                .getUsername()));
                    }
                }
            }

            boolean titleChanged;
            boolean listChanged;

            // The broadcast carries the changed user ids. Without that extra neither flag is set
            // and nothing is redrawn.
            String[] uids = intent.getStringArrayExtra(App.EXTRA_USERS);
            if (uids != null) {
                titleChanged = false;
                // Example: changed ids {a, b} with title targets {b} set titleChanged; with title
                // targets {c} and list targets {a}, only listChanged is set below.
                for (String uid : uids) {
                    if (titleTargets.contains(uid)) {
                        titleChanged = true;
                        break;
                    }
                }
            } else {
                titleChanged = false;
            }
            if (uids != null) {
                listChanged = false;
                for (String uid : uids) {
                    // A changed id in either set marks the list as changed, so a title change
                    // always redraws the list as well.
                    if (titleTargets.contains(uid)
                            || listTargets.contains(uid)) {
                        listChanged = true;
                        break;
                    }
                }
            } else {
                listChanged = false;
            }

            Logger.dbg("chat", "titleChanged = " + titleChanged);
            if (titleChanged) {
                // updateTitle is given the account id as its second argument, as in every other
                // call shown.
                updateTitle(db, aid);
            }
            Logger.dbg("chat", "listChanged = " + listChanged);
            if (listChanged) {
                mAdapterChat.notifyDataSetChanged();
            }
        }

    };

    // Handler
    private Handler mHandler = new Handler();

    /**
     * タスクリフレッシュ
     */
    private final Runnable mTaskForRefresh = new Runnable() {
        @Override
        public void run() {
            // Posted by doQueueRefresh. It reloads with receiveMessage true, so onLoadFinished
            // keeps the position and may announce the message instead of jumping to the bottom.
            Logger.dbg("task", "mTaskForRefresh#run");

            // 画面リフレッシュ
            doRefresh(false, true, false);
        }

    };

    private final BroadcastReceiver mStampUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the stamp update action is handled; doCreate registers this receiver for that
            // action alone.
            if (App.ACTION_STAMP_UPDATED.equals(action)) {

                final String newStampCode = intent
                        .getStringExtra(Intents.INTENT_KEY_STAMP_CODE);

                // Without a stamp code, every stamp tab and page is rebuilt from the local packs.
                if (TextUtils.isEmpty(newStampCode)) {
                    refreshStamp();
                } else {
                    // getStampTabIndex returns -1 when no tab carries this code; an unknown pack
                    // is then added as the first tab.
                    boolean alreadyHas = getStampTabIndex(newStampCode) > -1;

                    // 既にタブにスタンプが存在する場合は、タブデータの更新だけを行って終了
                    if (alreadyHas) {
                        final int index = getStampTabIndex(newStampCode);

                        // Reloads only that pack's entries into its page slot and refreshes the
                        // pager.
                        mStampManager.loadEntryList(newStampCode, new StampManager.OnStampEntryListLoadListener() {
                            @Override
                            public void onStampEntryListLoaded(boolean success, List<DbStampEntry> list) {
                                mStampSparseArray.put(index, list);

                                if (mStampPagerAdapter != null) {
                                    mStampPagerAdapter.notifyDataSetChanged();
                                }
                            }
                        });

                    } else {
                        // タブにスタンプが存在しない場合は、タブを追加処理を行う
                        addStamp(newStampCode, true);
                    }
                }
            }
        }
    };

    // 描画チャットを共有されかつポップアップ表示されたときに押された
    private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The origin is set before doStartDraw runs, so the draw screen is opened as coming
            // from the notification dialog.
            // The origin is set before doStartDraw, so that call sees the notification dialog as
            // the source.
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            doStartDraw(true);
        }

    };

    // 入力系を無効にする
    private final BroadcastReceiver mFriendPlazaDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A deleted friend plaza partner makes the chat read-only: the stamp and emoji menus,
            // the send button, the input, the keyboard menu and the extra pad switch are disabled,
            // and the hint shows the no-send text.
            myMenuStamp.setEnabled(false);
            myMenuEmoji.setEnabled(false);
            mySend.setEnabled(false);

            myMessage.setHint(R.string.com_no_send);
            myMessage.setEnabled(false);

            myMenuKeyboard.setEnabled(false);
            mySwitchExtraPad.setEnabled(false);
        }
    };

    // あいさつデータのダウンロード状況
    private BroadcastReceiver mGreetingDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver also checks the action, so other broadcasts are ignored.
            if (!App.ACTION_GREETING_DOWNLOAD_UPDATED.equals(intent.getAction())) {
                return;
            }

            // Status from the download broadcast, copied into the app so the progress dialog's
            // dismiss listener can read it later.
            int status = intent.getIntExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, 0);
            mApp.setGreetingDownloadStatus(status);

            switch (status) {
            // Negative statuses close the progress dialog and show a failure dialog: -4 and -1
            // show the server busy text, -3 the storage text and -2 the network text.
            case -4:
            case -1:
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                showDownloadFailedDialog(getString(R.string.msg_serverBusy));
                break;
            case -3:
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                showDownloadFailedDialog(getString(R.string.msg_err_inSufficentStorage));
                break;
            case -2:
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                showDownloadFailedDialog(getString(R.string.msg_networkDisconnected));
                break;
            // Status 1 reports progress on the 0 to 100 scale set by setMax in
            // showInAvailableGreetingDialog.
            case 1:
                int progress = intent.getIntExtra(Intents.INTENT_KEY_PROGRESS, 0);
                if (mProgressDialog != null) {
                    mProgressDialog.setProgress(progress);
                }
                break;
            // Status 2 only closes the dialog; its dismiss listener then opens the greeting editor
            // or the preview.
            case 2:
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Party members found by updateTitle, either copied from an old party param or read from
     * exchange_party.
     */
    private List<String> mUsers;

    /**
     * Set when a camera or video result comes back. The next onStart clears it and lowers the
     * app's running activity count once, matching the increment made when the capture or pick was
     * launched.
     */
    private boolean isForceIncrementRunning;

    /**
     * Greeting download progress dialog. The download receiver updates and dismisses it, and its
     * dismiss listener sets it back to null.
     */
    private ProgressDialog mProgressDialog;

	// 入力コントロール
	private DetectableKeyboardEventLayout myBaseLayout;
	/**
	 * Views looked up in doCreate. The menu buttons and the input are enabled or disabled together
	 * by doChangeMode, doChangeGroupMode and the friend plaza checks.
	 */
	private LinearLayout mySwitchExtraPad;
	private ViewGroup myExtraPad;

    // UI
    private EditTextMessage myMessage;              // メッセージ入力
    private RelativeLayout mySend;                 // 送信ボタン

	private ViewGroup myInput;
	private ViewGroup myIconPad;

	private ViewGroup myIconPadStamp;

	// Emoji
	private HorizontalScrollView myEmojiTabScroll;
	// emoji
	private ViewGroup myEmojiTabLayout;

	private HorizontalScrollView myStampTabScroll;
	// stamp
	private ViewGroup myStampTabLayout;

	private ViewPager myEmojiViewPager;
	private ViewPager myStampViewPager;

	private ViewGroup myIconPadEmoji;
	private LinearLayout myMenuEmoji;
	private LinearLayout myMenuKeyboard;
	private LinearLayout myMenuStamp;

	private ViewGroup myMain;
	private ViewGroup myScrapBook; // スクラップブック
	/**
	 * Cleared on every list load in onLoadFinished.
	 */
	private ArrayList<String> scrapInfoKey;

	private ViewGroup myMap; // 地図
	private ViewGroup myPhrase; // フレーズ

	/**
	 * Phone panel. For any chat other than a user chat, doStartup replaces its content with an
	 * empty TextView and makes it unclickable.
	 */
	private ViewGroup myPhonePanel;

	private ViewGroup myContact; // 連絡先

	private ViewGroup myCamera; // カメラ
	private ViewGroup myGallery; // ギャラリー
	private ViewGroup mVideo;
	private ViewGroup myIllust; // お絵かき
	private ViewGroup myDraw;
	private ViewGroup mySnapDeco; // スナップ

	private LinearLayout myMenuPhone;
	private ThemeImageView myMenuPhoneImageView;
    // 未読ラベル・オーバーレイ
    private ViewGroup myGroupOverlay; //未読件数ラベルエリアのViewGroup。myListViewに重なる。
	// 絵文字履歴
	private GridView myHistoryGrid; // エモジ履歴グリッド
	private LinearLayout myEmojiBack;
	// UI
	private LinearLayout myEmojiHistory; // エモジ履歴ボタン
	private ViewGroup myGreet; // グリーティング

    private ViewFlipper myViewFlipper;

	private ListView myListView;
	private ProgressBar myProgressBar;

	/**
	 * Input row for live comments; updateStatus shows it only when the game's open status allows
	 * comments.
	 */
	@BindView(R.id.ll_input_live)
	LinearLayout mLlInputLive;


    @Override
    protected void doCreate() {
        // Builds the whole UI once per instance: views, listeners, adapters, pads and the
        // receivers for stamp updates and draw chat opening. Receivers for messages and contacts
        // are registered later, in doInitialize.
        setContentView(R.layout.activity_soccer_game_chat);
        ButterKnife.bind(this);
        mRxPermission = RealRxPermission.getInstance(mApp);
        mCompositeDisposable = new CompositeDisposable();
        // Header callbacks go to mHeaderOnClickListener; doChangeMode later sets a separate click
        // listener on the left button.
        mHeaderManager = new HeaderManager(this, null, null, mHeaderOnClickListener);
        mPhotoManager = new PhotoManager(this);
        mNameManager = new NameManager(this);
        mStampManager = new StampManager(getApplicationContext());
        mGreetingManager = new GreetingManager(mApp);

        myBaseLayout = (DetectableKeyboardEventLayout) getViewById(R.id.myBaseLayout);
        // When the soft keyboard hides while the keyboard menu is selected, the menu is unselected
        // so its button state matches the screen.
        myBaseLayout.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
            public void onKeyboardShown() {
            }

            public void onKeyboardHidden() {
                if (mSelectedMenu == myMenuKeyboard) {
                    setUnSelectedMenu();
                }
            }
        });
        myMain = (ViewGroup) this.getViewById(R.id.myMain);
        mStampPreview = (ViewStampPreview) this.getViewById(R.id.layout_stamp_preview);
        myGroupOverlay = (ViewGroup) this.getViewById(R.id.myGroupOverlay);
        myInputOverlay = (ViewGroup) this.getViewById(R.id.myInputOverlay);
        myInput = (ViewGroup) this.getViewById(R.id.myInput);
        mySwitchExtraPad = (LinearLayout) this.getViewById(R.id.mySwitchExtraPad);
        myMessage = (EditTextMessage) this.getViewById(R.id.myMessage);
        mySend = (RelativeLayout) this.getViewById(R.id.mySend);
        myMenuKeyboard = (LinearLayout) this.getViewById(R.id.myMenuKeyboard);
        myMenuEmoji = (LinearLayout) this.getViewById(R.id.myMenuEmoji);
        myMenuStamp = (LinearLayout) this.getViewById(R.id.myMenuStamp);
        myMenuPhone = (LinearLayout) this.getViewById(R.id.myMenuPhone);
        myMenuPhoneImageView = (ThemeImageView) this.getViewById(R.id.myMenuPhoneImageView);
        myMenuPhoneImageView.setImageResource(R.drawable.selector_button_chat_ready_navy_blue);
        myViewFlipper = (ViewFlipper) this.getViewById(R.id.myViewFlipper);
        myIconPad = (ViewGroup) this.getViewById(R.id.myIconPad);
        myExtraPad = (ViewGroup) this.getViewById(R.id.myExtraPad);
        myProgressBar = (ProgressBar) this.getViewById(R.id.myProgressBar);
        myIconPadEmoji = (ViewGroup) this.getViewById(R.id.myIconPadEmoji);
        myIconPadStamp = (ViewGroup) this.getViewById(R.id.myIconPadStamp);
        myEmojiViewPager = (ViewPager) this.getViewById(R.id.myEmojiViewPager);
        myHistoryGrid = (GridView) this.getViewById(R.id.myHistoryGrid);
        myEmojiHistory = (LinearLayout) this.getViewById(R.id.myEmojiHistory);
        myEmojiTabScroll = (HorizontalScrollView) this.getViewById(R.id.myEmojiTabScroll);
        myEmojiTabLayout = (ViewGroup) this.getViewById(R.id.myEmojiTabLayout);
        myEmojiBack = (LinearLayout) this.getViewById(R.id.myEmojiBack);
        myStampViewPager = (ViewPager) this.getViewById(R.id.myStampViewPager);
        myStampTabScroll = (HorizontalScrollView) this.getViewById(R.id.myStampTabScroll);
        myStampTabLayout = (ViewGroup) this.getViewById(R.id.myStampTabLayout);
        myEmojiBack.setOnClickListener(this);

        myGallery = (ViewGroup) this.getViewById(R.id.myGallery);
        myCamera = (ViewGroup) this.getViewById(R.id.myCamera);
        myIllust = (ViewGroup) this.getViewById(R.id.myIllust);
        myPhrase = (ViewGroup) this.getViewById(R.id.myPhrase);
        myGreet = (ViewGroup) this.getViewById(R.id.myGreet);
        mySnapDeco = (ViewGroup) this.getViewById(R.id.mySnapDeco);
        myDraw = (ViewGroup) this.getViewById(R.id.myDraw);
        myContact = (ViewGroup) this.getViewById(R.id.myContact);
        myScrapBook = (ViewGroup) this.getViewById(R.id.myScrapBook);
        myPhonePanel = (ViewGroup) this.getViewById(R.id.myPhonePanel);
        myMap = (ViewGroup) this.getViewById(R.id.myMap);
        myListView = (ListView) this.getViewById(R.id.myListView);
        myTransferButton = (Button) this.getViewById(R.id.myTransferButton);
        myTransferButton.setOnClickListener(this);
        myDeleteButton = (Button) this.getViewById(R.id.myDeleteButton);
        myDeleteButton.setOnClickListener(this);
        // Inflating with myMain as root attaches the message bar to myMain, and the returned view
        // is myMain itself, which MessageBar wraps.
        View myMsgBar = getLayoutInflater().inflate(R.layout.mb__messagebar, myMain);
        mMessageBar = new MessageBar(myMsgBar);
        mMessageBar.setOnClickListener(new MessageBar.OnMessageClickListener() {
            public void onMessageClick(Parcelable token) {
                SoccerChatActivity.this.doScrollToLast();
            }
        });

        // The screen starts with no background on myMain, the group overlay disabled and hidden,
        // and no pad shown.
        myMain.setBackgroundDrawable(null);
        myGroupOverlay.setEnabled(false);
        myGroupOverlay.setVisibility(View.GONE);
        myGroupOverlay.setOnClickListener(this);
        myViewFlipper.setVisibility(View.GONE);
        mySwitchExtraPad.setOnClickListener(this);

        myMessage.setText(null);
        // On paste, text that ChatInfo can render with emoji is turned into spans, so pasted emoji
        // codes show as images in the input.
        myMessage.setOnPasteListener(new EditTextMessage.OnPasteListener() {
            @Override
            public boolean callback(final String txt) {
                ChatInfo.Body body = ChatInfo.BodyFactory.create(txt);
                if (body instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) body).canEmo()) {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    body.outputMessage(sb, getApplicationContext(), SoccerChatActivity.this.myMessage, true);
                    SoccerChatActivity.this.myMessage.setText(sb);
                }
                return false;
            }
        });
        myMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                Logger.dbg("chat", "action");
                return false;
            }
        });
        myMessage.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if (!SoccerChatActivity.this.canUsePhone) {
                }
            }
        });
        // Pressing the input selects the keyboard menu. If another menu was selected, it is
        // unselected and the extra pad closes first. Returning false lets the text field still
        // handle the touch.
        myMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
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
        // Tapping the stamp preview sends the previewed stamp. lockSendMessage blocks further
        // sends until releaseSendMessage, and friend plaza chats first confirm the partner's
        // status with the server and send only if the server allows it.
        mStampPreview.setOnPreviewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (isSending) return;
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
        });
        myEmojiHistory.setOnClickListener(this);
        // The list is set up with no dividers and with scrolling and drawing caches off;
        // ChatOnTouchListener handles touches on it.
        mAdapterChat = new ChatAdapter(this);
        mChatList = new ArrayList<ChatInfo>();
        scrapInfoKey = new ArrayList<String>();
        myListView.setAdapter(mAdapterChat);
        myListView.setDividerHeight(0);
        myListView.setScrollingCacheEnabled(false);
        myListView.setDrawingCacheEnabled(false);
        myListView.setOnTouchListener(new ChatOnTouchListener(this));
        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                Logger.dbg("chat-scroll", "onScrollStateChanged / scrollState = " + scrollState);
                // When scrolling stops, the group overlay slides away.
                if (scrollState == 0/* SCROLL_STATE_IDLE */) {
                    closeGroupOverlay(null);
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {
                // Transcript mode follows the position. If the rows do not all fit and the last
                // row is not visible, auto-scroll is turned off so new rows do not pull the user
                // down; otherwise it is set to always scroll. Example: 50 rows with 10 visible
                // from row 20 turns it off; from row 40, 40 plus 10 equals 50, so it is turned on.
                if (visibleItemCount != 0 && visibleItemCount != totalItemCount && firstVisibleItem + visibleItemCount != totalItemCount) {
                    if (myListView.getTranscriptMode() != ListView.TRANSCRIPT_MODE_DISABLED) {
                        myListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    }
                } else if (myListView.getTranscriptMode() != ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                    myListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }

                // Requests the next older block when the top rows come into view. An empty adapter
                // is skipped, so the first load is not triggered a second time from here.
                if (mPreFirstVisibleItem > NEXT_LOAD_POSITION && firstVisibleItem <= NEXT_LOAD_POSITION && mAdapterChat != null && mAdapterChat.getCount() > 0) {
                    doRefresh(true, false, false);
                }
                mPreFirstVisibleItem = firstVisibleItem;
            }
        });

        // Pads are filled before the stamp receiver is registered, so a stamp update always finds
        // the stamp adapter in place.
        this.initialStampViewPager();
        this.initialEmojiViewPager();
        this.initialEmojiHistoryGridAdapter();

        Res.getEmo("heart3");
        IntentFilter intentFilter = new IntentFilter();
        // The stamp and draw receivers registered here are removed in doDestroy, while the ones
        // from doInitialize are removed in doFinalize.
        intentFilter.addAction(App.ACTION_STAMP_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mStampUpdatedReceiver,
                intentFilter);

        IntentFilter intentFilterDraw = new IntentFilter();
        intentFilterDraw.addAction(App.ACTION_DRAWCHAT_OPEN);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mDrawChatOpenReceiver,
                intentFilterDraw);
        mVideoManager = new VideoManager(getApplicationContext());
        // The video panel gets the shared click handler like the other panels.
        mVideo = (ViewGroup) this.findViewById(R.id.myVideo);
        mVideo.setOnClickListener(this);
    }

    /**
     * Finds this chat's game when the intent carries none. It fetches the team's game list and
     * takes the first game whose chat key equals the given key. On a match it stores the converted
     * game, updates input and header, puts the game into the intent and starts one score load.
     * Without a saved team or team id nothing is requested, and error and failure replies are
     * ignored.
     */
    private void loadGameOfChatKey(final String chatKey) {
        TeamInfo team = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (team == null || CtxUtil.checkStringEmptyBoolean(team.getTeamId())) {
            return;
        }

        BaseCallbackTask<GameListResponse> task = new GetGameListTask(getActivity(), team.getTeamId());
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(final Object responseObj, final Headers responseHeaders) {
                if (responseObj instanceof GameListResponse) {
                    GameListResponse response = (GameListResponse) responseObj;
                    List<Game> gameList = response.getGames();
                    if (gameList == null) return;
                    if (gameList.isEmpty()) return;
                    for (Game game : gameList) {
                        // The first game whose chat key matches ends the loop.
                        if (game.getChatDbKey().equals(chatKey)) {
                            // 指定のチャットキーのゲームを発見
                            mGame = response.convertOpenStatus(game);
                            updateStatus(mGame);
                            // With the game stored in the intent, a later doStartup that reads
                            // getIntent finds it and skips this lookup.
                            getIntent().putExtra("game", game);
                            getDataScorePanel();
                            return;
                        }
                    }
                }
            }

            @Override
            public void onError(final Object responseObj, final Headers responseHeaders) {
            }

            @Override
            public void onFailed(final Integer responseCode) {
            }
        }));
    }

    /**
     * Sets input and header from the game's open status. With a null game, the live input row and
     * the right button are hidden. Status 0 or 1 hides the input row and any other status shows
     * it; status -1 hides the right button and any other status shows it. Example: status 2 shows
     * both; status 1 hides the input but keeps the button. The bottom label is hidden in both
     * cases.
     */
    private void updateStatus(Game game) {
        boolean canInputComment = false;//入力可能かどうか
        boolean isShowTab = false;//タブを表示するかどうか
        if (game != null) {
            mHeaderManager.setTitleText(CtxUtil.checkStringNull(game.getGameName()), 0);
            int status = game.getOpenStatus();
            if (status == 0 || status == 1) {
                canInputComment = false;
            } else {
                canInputComment = true;
            }
            if (status == -1) {
                isShowTab = false;
            } else {
                isShowTab = true;
            }
        }
        if (canInputComment) {
            mLlInputLive.setVisibility(View.VISIBLE);
            mTvBottom.setVisibility(View.GONE);
        } else {
            mLlInputLive.setVisibility(View.GONE);
            mTvBottom.setVisibility(View.GONE);
        }
        ImageView rightImg = ((ImageView) mHeaderManager.getBtnRight());
        if (isShowTab) {
            rightImg.setVisibility(View.VISIBLE);
        } else {
            rightImg.setVisibility(View.GONE);
        }
    }

	// グループチャット
	/**
	 * Parameters for a group chat, identified by the group name.
	 * グループチャットパラメータ
	 * Parameters for a group chat; targetGroup may contain an "@" part, which doGroupLeave strips.
	 * グループチャット用
	 */
	public static class GroupChatParam extends ChatParam {
		/**
		 * 対象グループ
		 */
		public final String targetGroup;

		/**
		 * コンストラクタ
		 * @param targetGroup グループ
		 */
		public GroupChatParam(final String targetGroup) {
			this.targetGroup = targetGroup;
		}
	}

	/**
	 * The member list is supplied by the caller. NewPartyChatParam members are read from the
	 * database in updateTitle.
	 * Party chat that also carries an explicit list of target users.
	 * Chats opened with this type are read-only; see doChangeMode and doSend.
	 * Party chat of the older type, which carries its own member list; doConvertParty uses that
	 * list to open a new party.
	 * 旧形式の交えてチャット用
	 */
	public static class OldPartyChatParam extends PartyChatParam {
		/**
		 * Member list given at creation; updateTitle and doConvertParty read it directly.
		 */
		final List<String> targetUserList;

		/**
		 * @param partyId       data entry id for party
		 * @param targetUserList user_list in party
		 */
		public OldPartyChatParam(final String targetParty, final List<String> targetUserList) {
			super(targetParty);
			this.targetUserList = targetUserList;
		}
	}

	/**
	 * Fetches the score panel for mGame and writes team abbreviations, scores and the clock text.
	 * It does nothing while mGame is null. The clock shows the half label with elapsed minutes and
	 * seconds, or the half label with the finished marker when halfStartDateTime holds it; half 5
	 * shows the penalty scores instead.
	 */
	private void getDataScorePanel() {
		if (mGame != null && !CtxUtil.checkStringEmptyBoolean(String.valueOf(mGame.getGameId()))) {
			BaseCallbackTask<SyncSoccerScorePanelScorePanelResponse> mContractSyncSoccerScore = new SyncSoccerScorePanelTask(this, String.valueOf(mGame.getGameId()));
			// CompositeDisposable.delete takes the previous subscription out of the composite
			// without disposing it.
			if (mScoreDisposable != null) mCompositeDisposable.delete(mScoreDisposable);
			mCompositeDisposable.add(mScoreDisposable = mContractSyncSoccerScore
					.observable(new BaseCallback.OnFinishCallbackListener() {
						@Override
						public void onFailed(Integer code) {

						}

						@Override
						public void onSuccess(Object object, Headers headers) {
							SyncSoccerScorePanelScorePanelResponse response = (SyncSoccerScorePanelScorePanelResponse) object;
							Gson gson = new GsonBuilder().setPrettyPrinting().create();
							new JsonParser();

							Log.d("!!!!ResponseSoccer", gson.toJson(object));

							if (response != null) {
								Log.d("!!!!ApiSuccess", "success!!!!!");
								// Team abbreviations and scores are turned into text by string
								// concatenation.
								mTvTeamName.setText(response.getTeamAbbr() + "");
								mTvOppTeamName.setText(response.getOppositionTeamAbbr() + "");
								mTvScoreCount.setText(response.getTeamScore()+ "");
								mTvOppositionScoreCount.setText(response.getOppositionTeamScore()+ "");
								Integer teamPkScore = response.getTeamPkScore();
								Integer oppositionTeamPkScore = response.getOppositionTeamPkScore();
								String halfStartDateTime = response.getHalfStartDateTime();
								String serverDateTime = response.getServerDateTime();
								String halfElapsedSec = response.getHalfElapsedSec();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

								try {
									if(halfStartDateTime != null && !halfStartDateTime.equals("終了")){
										sdf.parse(halfStartDateTime);
									}
									if(serverDateTime != null){
										sdf.parse(serverDateTime);
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
								// Elapsed time arrives as a string of seconds. Example: "754"
								// gives 754 seconds, that is 12 minutes and 34 seconds, shown as
								// 12 : 34 with two digits each.
								int totalSeconds = (int) Long.parseLong(halfElapsedSec);
								int minutes = totalSeconds / 60;
								int seconds = totalSeconds % 60;
								int half = response.getHalf();
								// Halves 1 to 4 choose the regular and extra-time half labels,
								// half 5 shows the penalty scores, and any other value leaves the
								// clock text unchanged.
								switch (half){
									case 1:

										if("終了".equals(halfStartDateTime)){
											mTvTime.setText("前半"+ " 終了");
										}else{
											mTvTime.setText("前半" + " " + String.format("%02d", minutes) + " : " + String.format("%02d", seconds));
										}

										break;
									case 2:

										if("終了".equals(halfStartDateTime)){
											mTvTime.setText("後半" + " 終了");
										}else{
											mTvTime.setText("後半" + " " + String.format("%02d", minutes) + " : " + String.format("%02d", seconds));
										}

										break;
									case 3:

										if("終了".equals(halfStartDateTime)){
											mTvTime.setText("延長前半" + " 終了");
										}else{
											mTvTime.setText("延長前半" + " " + String.format("%02d", minutes) + " : " + String.format("%02d", seconds));
										}

										break;
									case 4:

										if("終了".equals(halfStartDateTime)){
											mTvTime.setText("延長後半" + " 終了");
										}else{
											mTvTime.setText("延長後半" + " " + String.format("%02d", minutes) + " : " + String.format("%02d", seconds));
										}

										break;
									case 5:
										if("終了".equals(halfStartDateTime)){
											mTvTime.setText(teamPkScore + " (PK) " + oppositionTeamPkScore + " 終了");
										}else{
											mTvTime.setText(teamPkScore + " (PK) " + oppositionTeamPkScore);
										}

										break;
								}
							}
						}

						@Override
						public void onError(Object object, Headers headers) {
						 Log.d("Error....","...........");
						}
					}));

						}

		}

	@Override
	protected void onStart() {
		super.onStart();

		// Lowers the running activity count raised before the capture or pick was launched; the
		// flag makes this happen once per result.
		if (isForceIncrementRunning) {
			isForceIncrementRunning = false;
			mApp.decrementRunningActivity();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the camera output Uri, so onCreate can restore it if the process is recreated
		// while the camera is open.
		if (null != mPhotoManager) {
			outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
		}
	}

	/**
	 * Registers the receivers for incoming and updated messages, friend plaza deletion, contact
	 * updates and greeting download progress; doFinalize unregisters each of them.
	 */
	@Override
	protected void doInitialize() {
		// receiver for message receive
		final IntentFilter notifyIf = new IntentFilter();
		notifyIf.addAction(App.ACTION_MESSAGE_RECEIVED);
		notifyIf.addAction(App.ACTION_MESSAGE_UPDATED);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceivedReceiver, notifyIf);

		// receiver for friend plaza delete
		final IntentFilter friendPlazaIntentFilter = new IntentFilter();
		friendPlazaIntentFilter.addAction(App.ACTION_FRIEND_PLAZA_DELETED);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFriendPlazaDeletedReceiver, friendPlazaIntentFilter);

		// receiver for contact update
		final IntentFilter pictIntentFilter = new IntentFilter();
		pictIntentFilter.addAction(App.ACTION_CONTACT_UPDATED);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mContactUpdatedReceiver, pictIntentFilter);

		// receiver for greeting download updated
		final IntentFilter greetingDownloadIntentFilter = new IntentFilter();
		greetingDownloadIntentFilter.addAction(App.ACTION_GREETING_DOWNLOAD_UPDATED);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGreetingDownloadReceiver,
				greetingDownloadIntentFilter);

		// A message index left in the app by another screen is transferred now and then reset to
		// 0, so it runs once; the code treats 0 as nothing pending.
		int buttonId = mApp.getChatTransferTouchIndex();
		if (buttonId != 0) {
			doTransferMessage(buttonId);
			// Reset for next transfer
			mApp.setChatTransferTouchIndex(0);
		}
	}

	@Override
	protected void doFinalize() {
		// Clears the active chat that doStartup set.
		mApp.clearActiveChat();
		// Stops the score polling loop started by createThread.
		mHandler.removeCallbacks(mRunnable);
		// unregister to receive message
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactUpdatedReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceivedReceiver);

		if (null != mGroupWithDrawReceiver) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGroupWithDrawReceiver);
		}

		if (null != mFriendPlazaDeletedReceiver) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFriendPlazaDeletedReceiver);
		}

		if (null != mMqttConnectedReceiver) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMqttConnectedReceiver);
		}

		if (null != mGreetingDownloadReceiver) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGreetingDownloadReceiver);
		}

		// Closes the selected menu unless a stamp screen was just opened from the pad; the flag is
		// reset right after, so it covers one pass only.
		if (!mDenyCloseBottom) doCloseBottom();
		mDenyCloseBottom = false;
		mExtraFrom = null;

		// Saves the current input as a draft under restoreTarget; doStartup restores it.
		mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
		System.gc();
	}

	/**
	 * Builds a touch listener that closes the extra pad on press when its switch is selected. It
	 * never consumes the event, so the view still handles the touch.
	 */
	private View.OnTouchListener getSendTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event == null) return false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// キーボードが表示状態(([ExtraPad]ボタンの状態)ならキーボードを閉じる
					if (mySwitchExtraPad.isSelected()) {
						doCloseExtraPad(false);
					}
				}
				return false;
			}
		};
	}

	// for update priority name
	private void updateTitle(SQLiteDatabase db, long partyId) {
		// Computes mTitle for the chat kind and tells the adapter which user is the target. Friend
		// plaza chats use the partner's nickname and user chats the partner's priority name. Party
		// chats join the members' priority names with commas or show the no-member text, and group
		// chats use the stored group name with a fallback. mTitle is replaced only by a non-empty
		// title.
		String title = null;

		if (isFriendPlazaChat()) {
			title = mFriendPlazaUser.nickname;
		} else {
			if (mChatParam instanceof UserChatParam) {
				UserChatParam up = (UserChatParam) mChatParam;
				title = mNameManager.getPriorityName(up.targetUser);
				((ChatAdapter) mAdapterChat).setTargetUser(up.targetUser);
			} else if (mChatParam instanceof PartyChatParam) {
				((ChatAdapter) mAdapterChat).setTargetUser(null);

				if (mChatParam instanceof OldPartyChatParam) {
					OldPartyChatParam c = (OldPartyChatParam) mChatParam;
					// An old party carries its own member list, while a new party reads its
					// members from exchange_party. Example: members u1 and u2 with priority names
					// A and B give the title A,B.
					mUsers = c.targetUserList;
				} else if (mChatParam instanceof NewPartyChatParam) {
					PartyChatParam c = (NewPartyChatParam) mChatParam;
					List<DbExchangeParty> list = DbExchangeParty.findByParty(db, partyId, c.targetParty);
					mUsers = new ArrayList<>(list.size());
					for (DbExchangeParty p : list) mUsers.add(p.user);
				}

				List<String> names = new ArrayList<>();
				if (null != mUsers) {
					for (String u : mUsers) names.add(mNameManager.getPriorityName(u));
				}
				if (names.size() > 0) {
					title = TextUtils.join(",", names);
				} else {
					title = getString(R.string.name_noMember);
				}
			} else if (mChatParam instanceof GroupChatParam) {
				((ChatAdapter) mAdapterChat).setTargetUser(restoreTarget);

					GroupChatParam gp = (GroupChatParam) mChatParam;
					title = DbHelper.getNameByUser(db, partyId, UserUtil.parseJid(gp.targetGroup), "NO NAME GROUP");
				getCountGroupMember(mGroupContactInfoList);
			}

		}

		// update title.
		if (!TextUtils.isEmpty(title)) {
			mTitle = title;
		}
	}

	/**
	 * Starts the crop screen with an aspect ratio matching myMain, so the result fits the chat
	 * area. Width is fixed at 100 and height is scaled and rounded: for a 1080 by 1920 area, 100
	 * times 1920 over 1080 is 177.8, plus 0.5 gives 178, so the aspect is 100:178. The output goes
	 * to a fixed cache file, so each crop overwrites the previous one.
	 */
	private void beginCrop(Uri source) {
		Uri outputUri = Uri.fromFile(new File(this.getCacheDir(), "cropped"));

		int w = myMain.getMeasuredWidth();
		int h = myMain.getMeasuredHeight();
		int ax = 100;
		int ay = (int) (100.0 * h / w + 0.5);
		new Crop(source).output(outputUri).withAspect(ax, ay).withMaxSize(w, h).start(this);
	}

	/**
	 * Same aspect setup as beginCrop, but the source is kept in sendUri and the Crop constructor
	 * with extra arguments is used; sendImage later uploads sendUri.
	 */
	private void preImageView(Uri source) {
		sendUri = source;

		Uri outputUri = Uri.fromFile(new File(this.getCacheDir(), "cropped"));

		int w = myMain.getMeasuredWidth();
		int h = myMain.getMeasuredHeight();
		int ax = 100;
		int ay = (int) (100.0 * h / w + 0.5);
		new Crop(sendUri, true, sendUri).output(outputUri).withAspect(ax, ay).withMaxSize(w, h).start(this);
	}

	/**
	 * Turns the cropped file into the chat background. The EXIF orientation is applied through a
	 * matrix, the bitmap is scaled to myMain's measured size, compressed as JPEG at quality 90,
	 * Base64-encoded and saved through mApp.setChatBackground. A crop error shows its message, and
	 * any other result code changes nothing.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			String uri = Crop.getOutput(result).getPath();
			ExifInterface exif = null;

			try {
				exif = new ExifInterface(uri);
			} catch (IOException e) {
				e.printStackTrace();
			}

			int orientation;

			Matrix matrix = new Matrix();
			// If EXIF cannot be read, the matrix stays the identity and the image is used as
			// decoded.
			if (exif != null) {
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						0);

				// 0 is the default used when the orientation tag is missing; it leaves the matrix
				// unchanged, as does any value the switch does not list.
				if (orientation != 0) {
					switch (orientation) {
						case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
							// 水平方向にミラーリング反転
							matrix.postScale(-1, 1);
							break;

						case ExifInterface.ORIENTATION_ROTATE_180:
							matrix.postRotate(180);
							break;

						case ExifInterface.ORIENTATION_FLIP_VERTICAL:
							// 垂直方向にミラーリング反転
							matrix.postScale(1, -1);
							break;

						case ExifInterface.ORIENTATION_TRANSPOSE:
							// 右回りに90度回転して水平方向にミラーリング反転（ビットマップ変換のみに必要）
							matrix.postRotate(90);
							matrix.postScale(-1, 1);
							break;

						case ExifInterface.ORIENTATION_ROTATE_90:
							// 右回りに90度回転
							matrix.postRotate(90);
							break;

						case ExifInterface.ORIENTATION_TRANSVERSE:
							// 左回りに90度回転して水平方向にミラーリング反転（ビットマップ変換のみに必要）
							matrix.postRotate(-90);
							matrix.postScale(-1, 1);
							break;

						case ExifInterface.ORIENTATION_ROTATE_270:
							// 左回りに90度回転
							matrix.postRotate(-90);
							break;

						default:
							break;
					}
				}
			}

			BitmapFactory.Options optionsSTDCAMERA = new BitmapFactory.Options();
			optionsSTDCAMERA.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(uri, optionsSTDCAMERA);
			// createBitmap with the matrix applies the rotation or mirror; the 90-degree cases
			// swap width and height.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			Bitmap dest = Bitmap.createScaledBitmap(bitmap, myMain.getMeasuredWidth(), myMain.getMeasuredHeight(), true);

			String _bitmapData = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// If compression fails, the background is set to null.
			if (dest.compress(Bitmap.CompressFormat.JPEG, 90, baos)) {
				byte[] bitmapByte = baos.toByteArray();
				_bitmapData = Base64.encodeToString(bitmapByte, Base64.DEFAULT);
			}
			mApp.setChatBackground(_bitmapData);

			if (null != dest) dest.recycle();
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Keeps the new intent for the next doStartup, which prefers mIntent over getIntent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		mIntent = intent;
		setIntent(intent);
	}

	// 公式チャット
	public static class OfficialChatParam extends UserChatParam {
		public OfficialChatParam(String targetUser) {
			super(targetUser);
		}
	}

	/**
	 * Configures the screen for the chat named by the current intent. It can run again with a new
	 * intent, so it resets each state it changes. It reads the extras, builds mChatParam, applies
	 * mode and blocking rules, restores the draft, registers the withdraw receiver, sets the
	 * active chat, prepares the group loader or list padding, loads messages unless the keyguard
	 * restricts input, and starts score polling.
	 */
	@Override
	protected void doStartup() {

		// A null mIntent means no onNewIntent arrived since the last run, so the activity's own
		// intent is used.
		if (mIntent == null)
			mIntent = getIntent();

		Game game = null;
		String partyKey = null;
		String group = null;
		String uid = null;
		List<String> usernames = null;
		String from = null;
		String mode = null;
		Uri painterUri = null;
		String friendPlazaUserId = null;
		if (mIntent != null) {
			TeamInfo team = mIntent.getParcelableExtra("NOTIPUSHINFO");

			// When the extras carry team info under NOTIPUSHINFO as a Serializable, the app's
			// stored team is cleared and replaced with it.
			TeamInfo team2 = (TeamInfo)mIntent.getExtras().getSerializable("NOTIPUSHINFO");
			if(team2!=null){
				mApp.clearTeamInfo(getCoreService());
				mApp.setTeamInfo(team2, getCoreService());
			}
			
			partyKey = mIntent.getStringExtra(App.EXTRA_PARTY);
			// With a game in the intent its status is applied at once; otherwise input and the
			// right button are hidden until loadGameOfChatKey finds the game by the party key.
			game = mIntent.getParcelableExtra("game");
			mGame = game;
			if (game != null) {
				updateStatus(game);
			} else {
				updateStatus(null);
				loadGameOfChatKey(partyKey);
			}
			group = mIntent.getStringExtra(App.EXTRA_GROUP);
			usernames = mIntent.getStringArrayListExtra(App.EXTRA_USER_LIST);
			uid = mIntent.getStringExtra(App.EXTRA_BUNIQ);
			mode = mIntent.getStringExtra(App.EXTRA_MODE);
			from = mIntent.getStringExtra(App.EXTRA_FROM);

			painterUri = mIntent.getParcelableExtra("painter_uri");
			
			mFriendPlazaUser = (FriendPlazaUser)mIntent.getParcelableExtra(App.EXTRA_FRIENDPLAZA_USER);
			// Friend plaza chats talk to one user: the partner's bare id becomes the only
			// username, the right button and the scrapbook, phone, contact, phrase and map panels
			// are hidden, and the partner's status is checked with the server without a toast.
			if(isFriendPlazaChat()){
				usernames = new ArrayList<>();
				usernames.add(UserUtil.parseJid(mFriendPlazaUser.username));
				friendPlazaUserId = String.valueOf(mFriendPlazaUser.id);
				mHeaderManager.getBtnRight().setVisibility(View.GONE);
				myScrapBook.setVisibility(View.INVISIBLE);
				myPhonePanel.setVisibility(View.INVISIBLE);
				myContact.setVisibility(View.INVISIBLE);
				myPhrase.setVisibility(View.INVISIBLE);
				myMap.setVisibility(View.INVISIBLE);
				executeCheckUserStatus(false, true, null);
			}
		}

		Long aid = mApp.getAID();

		SQLiteDatabase db = DbHelper.getInstance(getApplicationContext())
				.getWritableDatabase();

		// ChatParamFacotry returns null when the extras name no usable target, for example an old
		// party key without rows; the screen then saves the draft and closes.
		mChatParam = ChatParamFacotry.create(db, aid, partyKey, group,
				usernames, isFriendPlazaChat() ? mFriendPlazaUser.id.longValue() : 0L);

		if (mChatParam == null) {
			doBackToMain();
			return;
		}
		// doChangeMode sets the right button by chat kind. The visibility chosen earlier from the
		// game status or the friend plaza rule is saved and restored, so it takes precedence.
		int rightVisibility = mHeaderManager.getBtnRight().getVisibility();
		doChangeMode();
		mHeaderManager.getBtnRight().setVisibility(rightVisibility);

		// targetUser is the partner in user chats and the group name in group chats; it stays null
		// in party chats.
		String targetUser = null;
		if (mChatParam instanceof UserChatParam) {
			UserChatParam param = ((UserChatParam) mChatParam);
			targetUser = param.targetUser;
		} else if (mChatParam instanceof GroupChatParam) {
			GroupChatParam param = ((GroupChatParam) mChatParam);
			targetUser = targetGroup = param.targetGroup;
		}

		// Draft key: the party key when one is present; otherwise the target, with the friend
		// plaza user id appended in friend plaza chats so drafts for different plaza users stay
		// apart.
		if (!TextUtils.isEmpty(partyKey)) {
			// 復元をpartyKey格納する
			restoreTarget = partyKey;
		} else {
			if(isFriendPlazaChat()){
				//フレンド広場チャットの場合
				restoreTarget = targetUser + mFriendPlazaUser.id;
			}else{
				restoreTarget = targetUser;
			}
		}

		// The input is cleared before restoring, so text from a previous chat does not remain when
		// doStartup runs again.
		myMessage.setText("");

		String restoreMessage = mApp.getChatRestoreMessage(restoreTarget);
		if (!TextUtils.isEmpty(restoreMessage)){
			// Drafts that can hold emoji are rendered as spans; others are written back as plain
			// text produced by their body type.
			ChatInfo.Body restore = ChatInfo.BodyFactory.create(restoreMessage);
			if(restore instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody)restore).canEmo()){
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				restore.outputMessage(ssb, getApplicationContext(), myMessage, false);
				myMessage.setText(ssb);
			}else{
				StringBuilder sb = new StringBuilder();
				ChatInfo.BodyFactory.create(restoreMessage).outputPlain(sb, getApplicationContext());
				myMessage.setText(sb.toString());
			}
			addMainPadding();
		}

		// Each startup with a target registers a new withdraw receiver for that target.
		if (targetUser != null) {
			mGroupWithDrawReceiver = new GroupWithDrawReceiver(this, targetUser);
			IntentFilter filter = new IntentFilter();
			filter.addAction(App.ACTION_GROUP_WITHDRAW);
			LocalBroadcastManager.getInstance(getApplicationContext())
					.registerReceiver(mGroupWithDrawReceiver, filter);
		}

		// Business id handling: a non-empty uid switches the app to office mode and an empty one
		// to private mode. Without a uid, office mode uses the app's stored id and any other mode
		// uses an empty string. mTargetBuniq then sets the biz flag in loader arguments, saved
		// messages and draw parameters.
		if (uid != null) {
			if (uid.length() > 0) {
				mApp.setAppMode("office");
			} else {
				mApp.setAppMode("private");
			}
		} else if ("office".equals(mApp.getAppMode())) {
			uid = mApp.getBuniq();
		} else {
			uid = "";
		}
		mTargetBuniq = uid;

		mExtraFrom = from;
		
		// The draw screen from the mode extra is opened only on the first startup that has a mode;
		// it runs 100 ms later, after the rest of this method.
		if(mode != null && mCurrentMode == null){
			mCurrentMode = mode;
			if ("draw".equals(mode)) {
				// The pending draw target is cleared first, so the check below does not open the
				// draw screen a second time.
				mApp.setShowDrawChatTarget(null);
				mMainHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						doStartDraw(false);
					}}, 100);
			}
		}
		// A draw chat waiting for this chat, matched by target user or party key, is opened once
		// and then cleared.
		if(!TextUtils.isEmpty(mApp.getShowDrawChatTarget()) && 
				(UserUtil.parseJid(mApp.getShowDrawChatTarget()).equals(targetUser)  || mApp.getShowDrawChatTarget().equals(partyKey) )){
			mApp.setShowDrawChatTarget(null);
			mMainHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					doStartDraw(false);
				}}, 100);
			
		}

		updateTitle(db, aid);

		// Official chats have no input area.
		if (mChatParam instanceof OfficialChatParam) {
			myInput.setVisibility(View.GONE);
		} else {
			myInput.setVisibility(View.VISIBLE);
		}

		mApp.setActiveChat(partyKey, targetUser, friendPlazaUserId, uid);

		// When the last message notification or the last phone notification belongs to this chat,
		// it is cancelled.
		if (mApp.checkActiveChatEqLastNotify()) {
			CtxUtil.getNotificationManager(getApplicationContext()).cancel(0);
		}
		if(mApp.checkActiveChatEqLastPhoneNotify()){
			CtxUtil.getNotificationManager(getApplicationContext()).cancel(1002);
		}

		if (mChatParam instanceof GroupChatParam) {
			// Group chats pad the list top by the overlay's height once its layout is known; the
			// listener removes itself after the first pass. Other chats reset the top padding to
			// 0, since an earlier group startup may have set it.
			myGroupOverlay.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int height = myGroupOverlay.getHeight();
							myListView.setPadding(myListView.getPaddingLeft(),
									height, myListView.getPaddingRight(),
									myListView.getPaddingBottom());
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								// noinspection deprecation
								myGroupOverlay.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								myGroupOverlay.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
						}
					});

			// The group loader gets the group name before "@"; example: grp1@domain becomes grp1.
			// An existing loader is restarted so the new arguments apply, otherwise it is created.
			Bundle params = new Bundle();
			params.putLong("aid", mApp.getAID());
			params.putString("group", targetUser.split("@")[0]);
			Loader<?> loader = getSupportLoaderManager()
					.getLoader(LOADER_ID_GROUP);

			if (loader != null) {
				getSupportLoaderManager().restartLoader(LOADER_ID_GROUP, params,
						mLoaderCallbacksGroup);
			} else {
				getSupportLoaderManager().initLoader(LOADER_ID_GROUP, params,
						mLoaderCallbacksGroup);
			}
		} else {
			myListView.setPadding(myListView.getPaddingLeft(), 0,
					myListView.getPaddingRight(), myListView.getPaddingBottom());
		}

		// Business chats hide the greeting panel.
		if(!TextUtils.isEmpty(mTargetBuniq))
			myGreet.setVisibility(View.INVISIBLE);

		// The quick action bar is built only once per instance, so later startups keep the first
		// set of actions.
		prepareQuickActionGrid();

		// The theme's background color is applied first, and two theme ids then replace it with
		// background images.
		int id = ThemeUtil.getResourceId(mApp.getThemeId(), "BACKGROUND_COLOR");
		myMain.setBackgroundColor(mApp.getResources().getColor(id));
		if(mApp.getThemeId() == 7){
			myMain.setBackgroundResource(R.drawable.chat_background_navy_blue);
		}
		if(mApp.getThemeId() == 9){
			myMain.setBackgroundResource(R.drawable.chat_background_red);
		}
		
		doRefreshChatBackground();

		// While the keyguard restricts input, the first load waits for the next window focus gain,
		// which onWindowFocusChanged checks.
		if(!inKeyguardRestrictedInputMode()){
			doRefresh(false,false,false);
		}else{
			mRefreshAtFocusChanged = true;
		}

		// ユーザチャット以外の場合は、電話機送受信しない
		if (mChatParam instanceof UserChatParam) {
			// This flag also allows the phone call action and lets canUseIllustOrDrawChat cast
			// mChatParam to UserChatParam.
			canUsePhone = true;
		} else {
			myPhonePanel.removeAllViews();
			LinearLayout.LayoutParams lp;
			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			//電話パネルの中身をダミーのViewに置き換える
			TextView dummy = new TextView(this.getApplicationContext());
			myPhonePanel.addView(dummy,lp);
			myPhonePanel.setClickable(false);
			canUsePhone = false;
		}
		
		//起動時に初めて呼ばれる場合
		if (firstStartUp) {
			firstStartUp = false;
			
			// A drawing passed in as painter_uri is turned into a thumbnail with
			// ImageUtil.getThumb(bitmap, 200) and uploaded; friend plaza chats confirm the
			// partner's status first.
			if (painterUri != null) {
				Bitmap originalBitmap = BitmapFactory.decodeFile(painterUri
						.getPath());
				final String thumb = ImageUtil.getThumb(originalBitmap, 200);
				final Uri capturedPaintUri = painterUri;
				originalBitmap.recycle();
				
				if (isFriendPlazaChat()) {
					executeCheckUserStatus(true, false, new Runnable() {
						@Override
						public void run() {
							doCallTransferPut(capturedPaintUri, thumb, null);	
						}});
				}else {
					doCallTransferPut(painterUri, thumb, null);
				}
			}
		}

		// Cleared so that a later doStartup without onNewIntent falls back to getIntent.
		mIntent = null;

		// Starts the per-second score polling.
		createThread();
	}

	/**
	 * Disposes Rx work, empties the adapters and detaches the list, unregisters the stamp and draw
	 * receivers from doCreate, clears the stamp and image caches through their static clear
	 * methods and cleans up the view tree.
	 */
	@Override
	protected void doDestroy() {
		super.doDestroy();
		// After dispose, the composite also disposes anything added later, so no callback from
		// this screen runs after destruction.
		if (mCompositeDisposable != null) mCompositeDisposable.dispose();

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
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mStampUpdatedReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mDrawChatOpenReceiver);
		
		LruStampCache.clear();
		LruImageCache.clear();
		LruAnimatedStampCache.clear();

		ViewUtil.cleanupView(getWindow().getDecorView());
		System.gc();
	}

	/**
	 * Back handling that does nothing while the phone service shows its confirm view.
	 */
	@Override
	public void onBackPressed() {
		// 着信UIを表示していれば、アクションを行わない
		if(!(PhoneService.isViewOnDisplay && 
				PhoneService.sViewMode == ViewNormalPhone.ViewMode.CONFIRM)){

			// In transfer or delete mode, back first returns to normal mode.
			if(ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT"){
				changeDisplayNormalMessage();
				return;
			}
			// メニュー表示中なら閉じる
			if (mSelectedMenu != null) {
				// performClick on the selected menu runs that menu's own toggle branch in onClick,
				// which closes its pad or the keyboard.
				mSelectedMenu.performClick();
				return;
			} else {
				// Friend plaza chats use the default back handling; other chats save the draft and
				// finish.
				if (isFriendPlazaChat()) {
					super.onBackPressed();
				} else {
				doBackToMain();
				}
			}
			
			if(ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT"){
				changeDisplayNormalMessage();
				return;
			}
				
			// Reached after either exit path above: the keyboard is hidden, MainActivity is
			// reordered to the front on the game list tab and this screen finishes.
			doHideSoftKeyboard(myMessage);

			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra(App.EXTRA_TAB, "game_list");
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The transfer menu is added only for the thumbnail view.
		if (v.getId() == R.id.myThumb) {
			getMenuInflater().inflate(R.menu.context_transfer, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// The save and cancel items are consumed without further action; other items go to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.actSave:
			return true;
		case R.id.actCancel:
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Asks the party API to open a party with the given members, sending the account credentials
	 * and the common API parameters. Members are sent without their "@" part and empty entries are
	 * skipped; example: ["u1@domain", "", "u2"] sends u1 and u2. The callback decides what happens
	 * with the reply.
	 */
	public void doOpenPartyChatNew(List<String> targets, ApiHelper.CallAdapter callback) {
		Bundle params = new Bundle();
		params.putAll(CtxUtil.getCommonApiParam(getActivity()));
		params.putString("mode", "open");
		params.putString("username", mApp.getUsername());
		params.putString("password", mApp.getPassword());
		List<String> targetsSplit = new ArrayList<>();
		for (String value : targets) {
			if (!TextUtils.isEmpty(value)) {
				targetsSplit.add(value.split("@")[0]);
			}
		}
		params.putStringArray("members[]",
				targetsSplit.toArray(new String[targetsSplit.size()]));

		ApiHelper.call(this, "https://api.example/api/001/party.php", params, callback);
	}

	/**
	 * Opens a one-to-one chat with a single user in ChatActivity, passing an optional painter
	 * image for that chat.
	 */
	private void doOpenChat(String targetUser, Uri uri) {
		ArrayList<String> targets = new ArrayList<>(1);
		targets.add(targetUser);

		Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
		intent.putExtra(App.EXTRA_USER_LIST, targets);
		if (uri != null) {
			intent.putExtra("painter_uri", uri);
		}
		startActivity(intent);
	}

    /**
     * @see #doOpenPartyChatNew(java.util.List, com.renvetro.ss.teamnote_chatt.ApiHelper.CallAdapter)
     */
    private ApiHelper.CallAdapter setUpCallBack(final Uri uri) {
        // Reply handler for doOpenPartyChatNew. On success the reply's user list is scanned: the
        // own username marks membership and every other name gets a fixed domain suffix. Only when
        // the own user is listed and the app prepares the party is the new party chat opened, with
        // the painter Uri if given; otherwise false is returned. A null failure reply shows the
        // network message.
        return new ApiHelper.CallAdapter(this) {

            @Override
            public boolean onSuccess(final JSONObject response) {
                final String newPartyName = response.optString("partyname");
                final JSONArray newUserList = response.optJSONArray("userList");

                final String myUsername = mApp.getUsername();
                final Set<String> targetUsers = new HashSet<>();
                boolean oneSelfOK = false;
                // Example: userList [me, u2] with own name me sets oneSelfOK and gives one target,
                // u2 with the suffix; empty names are skipped.
                if (newUserList != null && newUserList.length() > 0) {
                    for (int i = 0; i < newUserList.length(); i++) {
                        final String user = newUserList.optString(i);
                        if (TextUtils.isEmpty(user)) continue;

                        if (myUsername.equals(user)) {
                            oneSelfOK = true;
                        } else {
                            targetUsers.add(user + "@chat.example");
                        }
                    }
                }

                if (oneSelfOK && mApp.prepareParty(new Date(), mApp.getUsername(), newPartyName, targetUsers, "office".equals(mApp.getAppMode()))) {
                    Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                    intent.putExtra(App.EXTRA_PARTY, newPartyName);
                    if (uri != null) {
                        intent.putExtra("painter_uri", uri);
                    }
                    startActivity(intent);
                    return true;
                }

                return false;
            }

            @Override
            public void onFailure(final JSONObject response) {
                if (response == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Routes each result by request code; codes not listed here go to ChatActivity.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            // Code 20 comes from the invite action on the bottom label: one chosen user opens a
            // one-to-one chat, and more than one opens a new party.
            case 20:
                if (resultCode == RESULT_OK && data != null) {
                    final ArrayList<String> newUserList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (newUserList != null && newUserList.size() > 0) {
                        if (newUserList.size() > 1) {
                            doOpenPartyChatNew(newUserList, setUpCallBack(null));
                        } else {
                            doOpenChat(newUserList.get(0), null);
                        }
                    }
                }
                break;
            case REQUEST_IMAGE_CAPTURE:
            case REQUEST_GET_CONTENT:
                // Only camera results set the running activity flag; gallery picks never raised
                // the count.
                if (requestCode == REQUEST_IMAGE_CAPTURE) {
                    isForceIncrementRunning = true;
                }
                if (resultCode == RESULT_OK) {
                    // 画像を選択
                    mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(final Uri uri) {
                            // Only images whose type yields a thumbnail go on to the preview and
                            // crop step.
                            final String thumbnail = getImageThumbnail(uri);
                            if (TextUtils.isEmpty(thumbnail)) {
                                return;
                            }
                            preImageView(uri);
                        }

                        @Override
                        public void onFinishedMultiple(final List<Uri> uris) {
                        }
                    });
                }
                break;
            // Codes 1 to 3 are video capture or pick results, and the video is passed on to the
            // editor under code 4. A code 3 result also takes a persistable read or write grant so
            // the Uri stays readable.
            case 1:
            case 2:
            case 3:
                isForceIncrementRunning = true;
                if (resultCode == RESULT_OK) {
                    final Uri uri = data.getData();
                    if (requestCode == 3) {
                        final int takeFlags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    }
                    final Intent intent = mVideoManager.createIntentForVideoEdit(uri, requestCode);
                    startActivityForResult(intent, 4);
                }
                break;
            // The edited video's path arrives in an extra. A thumbnail must be readable before the
            // upload, otherwise a not-available toast is shown.
            case 4:
                if (resultCode == RESULT_OK) {
                    final String editedVideoPath = data.getStringExtra("extra_key_edited_video_path_extra");
                    final String thumbnail = mVideoManager.getVideoThumbnailData(editedVideoPath);
                    if (!TextUtils.isEmpty(thumbnail)) {
                        if (isFriendPlazaChat()) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                @Override
                                public void run() {
                                    doCallVideoPut(editedVideoPath, thumbnail, null);
                                }
                            });
                        } else {
                            doCallVideoPut(editedVideoPath, thumbnail, null);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.com_notAvailableInThisDevice), Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // If the editor was cancelled and reports request code 1, video capture is
                    // started again.
                    final int requestCodeResult = data != null ? data.getIntExtra("extra_key_request_code", 0) : 0;
                    if (requestCodeResult == 1) {
                        final Intent intent = mVideoManager.createIntentForVideoCapture();
                        startActivityForResult(intent, 1);
                    }
                }
                break;
            // Each chosen contact is sent as its own contact message, using the username part.
            case REQUEST_CONTACT_SELECT_FOR_SEND:
                if (resultCode == RESULT_OK && data != null) {
                    final ArrayList<String> newUserList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (newUserList != null && newUserList.size() > 0) {
                        for (final String username : newUserList) {
                            doSendContact(UserUtil.parseUsername(username));
                        }
                    }
                }
                break;
            // A finished greeting is sent with its parts and caption position; missing coordinates
            // default to 0.
            case REQUEST_GREETING:
                if (resultCode == RESULT_OK) {
                    final Bundle b = data.getExtras();

                    if (b != null) {
                        if (isFriendPlazaChat()) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                @Override
                                public void run() {
                                    doSendGreeting(b.getString("GREETING_BG"), b.getString("GREETING_CHARA"), b.getString("GREETING_OTHERS"),
                                            b.getString("GREETING_CALIGRA"), b.getFloat("GREETING_CALIGRA_X", 0f), b.getFloat("GREETING_CALIGRA_Y", 0f));
                                }
                            });
                        } else {
                            doSendGreeting(b.getString("GREETING_BG"), b.getString("GREETING_CHARA"), b.getString("GREETING_OTHERS"),
                                    b.getString("GREETING_CALIGRA"), b.getFloat("GREETING_CALIGRA_X", 0f), b.getFloat("GREETING_CALIGRA_Y", 0f));
                        }
                    }
                }
                break;
            case REQUEST_GET_CAMERA_CHAT_BACKGROUND:
                // Camera background captures also leave full screen and request a relayout before
                // the crop handling below.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(android.R.id.content).requestLayout();
                    }
                });
                // falls through to the crop handling below
            case REQUEST_GET_IMAGE_CHAT_BACKGROUND:
                if (resultCode == RESULT_OK) {
                    mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(final Uri uri) {
                            beginCrop(uri);
                        }

                        @Override
                        public void onFinishedMultiple(final List<Uri> uris) {
                        }
                    });
                }
                break;
            // The painter output must exist and decode with a known MIME type; only then is it
            // thumbnailed and uploaded, with the painter reopened if the upload fails.
            case REQUEST_PAINTER:
                if (resultCode == RESULT_OK && data != null) {
                    final Uri imageUri = (Uri) data.getParcelableExtra("output");
                    final String filePath = imageUri != null ? imageUri.getPath() : null;
                    if (filePath != null && new File(filePath).exists()) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        final Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                        final String mime = options.outMimeType;
                        if (bitmap != null && !TextUtils.isEmpty(mime)) {
                            final String thumbnail = ImageUtil.getThumb(bitmap, 200);
                            if (isFriendPlazaChat()) {
                                executeCheckUserStatus(true, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        doCallTransferPut(imageUri, thumbnail, mCallbackOnFail_painter);
                                    }
                                });
                            } else {
                                doCallTransferPut(imageUri, thumbnail, mCallbackOnFail_painter);
                            }
                            bitmap.recycle();
                        }
                    }
                }
                break;
            // The map image at the returned Uri is decoded for a thumbnail and uploaded.
            case REQUEST_MAP:
                if (resultCode == RESULT_OK) {
                    final Uri uri = (Uri) data.getParcelableExtra("MAP");
                    final Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
                    final String thumbnail = ImageUtil.getThumb(bitmap, 200);

                    if (isFriendPlazaChat()) {
                        executeCheckUserStatus(true, false, new Runnable() {
                            @Override
                            public void run() {
                                doCallTransferPut(uri, thumbnail, null);
                            }
                        });
                    } else {
                        doCallTransferPut(uri, thumbnail, null);
                    }
                    bitmap.recycle();
                }
                break;
            // Chosen users are added to the current new-type party.
            case REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY:
                if (resultCode == RESULT_OK && data != null) {
                    final ArrayList<String> newUserList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (newUserList != null && newUserList.size() > 0) {
                        doPartyEntry(newUserList);
                    }
                }
                break;
            // The chosen users plus the current partner, added once, open a new party. Example:
            // choosing u2 in a chat with u1 opens a party with u2 and u1.
            case REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN:
                if (resultCode == RESULT_OK && data != null) {
                    final ArrayList<String> newUserList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (newUserList != null && newUserList.size() > 0) {
                        final List<String> targetUsers = new ArrayList<>(newUserList);
                        if (mChatParam instanceof UserChatParam) {
                            final String target = ((UserChatParam) mChatParam).targetUser;
                            if (!targetUsers.contains(target)) {
                                targetUsers.add(target);
                            }
                        }
                        doPartyOpen(targetUsers);
                    }
                }
                break;
            // Crop results set the chat background and return without reaching the superclass.
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, data);
                doRefreshChatBackground();
                return;
            // Mask editor results: an image is thumbnailed and uploaded like a gallery image, and
            // a video is read from the mask cache file and uploaded like an edited video.
            case REQUEST_ULSEE:
                if (resultCode == RESULT_OK && data != null) {
                    new MaskManager(mApp);
                    final Uri uri = data.getData();
                    final String maskType = data.getStringExtra(Intents.INTENT_KEY_MASK_TYPE);

                    // Android4.4用のパーミッション設定
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                            ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                        final int takeFlags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    }

                    if (maskType.equals("TYPE_IMAGE")) {
                        final String thumbnail = getImageThumbnail(uri);
                        if (TextUtils.isEmpty(thumbnail)) {
                            return;
                        }
                        if (isFriendPlazaChat()) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                @Override
                                public void run() {
                                    doCallTransferPut(uri, thumbnail, null);
                                }
                            });
                        } else {
                            doCallTransferPut(uri, thumbnail, null);
                        }
                    } else if (maskType.equals("TYPE_VIDEO")) {
                        final String editedVideoPath = MaskManager.getCacheMovieFilePath(mApp);
                        final String thumbnail = mVideoManager.getVideoThumbnailData(editedVideoPath);
                        if (!TextUtils.isEmpty(thumbnail)) {
                            if (isFriendPlazaChat()) {
                                executeCheckUserStatus(true, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        doCallVideoPut(editedVideoPath, thumbnail, null);
                                    }
                                });
                            } else {
                                doCallVideoPut(editedVideoPath, thumbnail, null);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.com_notAvailableInThisDevice), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 1001:
                //解像度確認画像設定画面
                sendImage(resultCode, data);
                doRefreshChatBackground();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    //解像度確認後に画像送信
    private void sendImage(final int resultCode, final Intent data) {
        // After a successful result it uploads sendUri, saved by preImageView, through the
        // multi-file upload path; friend plaza chats confirm the partner's status first.
        if (resultCode == RESULT_OK) {
            final Uri uri = Crop.getOutput(data);

            getImageThumbnail(uri);

            final String imagePass = uri.getPath();
            try {
                new ExifInterface(imagePass);
            } catch (final IOException e) {
                e.printStackTrace();
            }

            final List<Uri> uris = new ArrayList<>();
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
     * Records the base height used for keyboard detection and the input height on every focus
     * change. If a load was postponed for the keyguard, it retries 500 ms after focus returns and
     * checks both the keyguard and the flag again, so only one load runs.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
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
            }, 500);
        }
    }

    /**
     * Returns a thumbnail string for PNG or JPEG images, or null for other types or unreadable
     * input. Content Uris get their type from the ContentResolver and others from the lower-cased
     * file extension. The image is opened at reduced size, rotated by its EXIF angle and passed to
     * ImageUtil.getThumb.
     */
    private String getImageThumbnail(final Uri imageUri) {
        String thumbnail = null;
        String mimeType;
        if (imageUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            final ContentResolver cr = getApplicationContext().getContentResolver();
            mimeType = cr.getType(imageUri);
        } else {
            final String fileExtension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        if (!TextUtils.isEmpty(mimeType) &&
                ("image/png".equals(mimeType) ||
                        "image/jpeg".equals(mimeType) ||
                        "image/*".equals(mimeType))) {
            final InputStream is = CtxUtil.openImageStream(getApplicationContext(),
                    imageUri, 100, 100, null);
            if (is != null) {
                Bitmap bm = BitmapFactory.decodeStream(is);
                CtxUtil.closeQuietly(is);
                if (bm != null) {
                    final int orientation = CtxUtil.getExifRotation(getApplicationContext(), imageUri);
                    if (orientation != 0) {
                        final Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    }
                    thumbnail = ImageUtil.getThumb(bm, 200);
                    bm.recycle();
                }
            }
        }

        return thumbnail;
    }

	/**
	 * Shared click handler for the pads, menus and action panels registered in doCreate.
	 */
	@Override
	public void onClick(View v) {
		// Each clicked view is disabled for 250 ms, so a double tap does not start the same action
		// twice.
		v.setEnabled(false);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, 250);

		switch (v.getId()) {
		case R.id.myCamera: // カメラ
			// The camera action runs only after the camera permission is granted; isGranted is
			// checked again inside the subscriber.
			mCompositeDisposable.add(
					mRxPermission.requestEach(android.Manifest.permission.CAMERA).subscribe(new Consumer<Permission>() {
						@Override
						public void accept(Permission permission) throws Exception {
							if (mRxPermission.isGranted(android.Manifest.permission.CAMERA)) {
								onCameraClick();
							}
						}
					}));
			break;
		case R.id.myGallery: // ギャラリー
			mPhotoManager.doReqGetContent(REQUEST_GET_CONTENT);
			break;
		case R.id.myIllust: // お絵かき
			doStartPainter(false);
			break;
		// Once permitted, the snap action closes the keyboard or pad and shows the
		// unsupported-terminal message.
		case R.id.mySnapDeco: // スナップ
			mCompositeDisposable.add(
					mRxPermission.requestEach(android.Manifest.permission.CAMERA).subscribe(new Consumer<Permission>() {
						@Override
						public void accept(Permission permission) throws Exception {
							if (mRxPermission.isGranted(android.Manifest.permission.CAMERA)) {
								if (mSelectedMenu == mySwitchExtraPad)
									doHideSoftKeyboard(myMessage);
								else
									doCloseExtraPad(false);

								Toast.makeText(getApplicationContext(), R.string.msg_err_unsupportedTerminal,
										Toast.LENGTH_SHORT).show();
								setUnSelectedMenu();
							}
						}
					}));
			break;
		case R.id.myVideo: { // ビデオ
			mCompositeDisposable.add(mRxPermission
					.requestEach(android.Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
						@Override
						public void accept(Permission permission) throws Exception {
							if (mRxPermission.isGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								// Older SDKs use request code 2 and newer ones 3; a code 3 result
								// takes a persistable grant in onActivityResult.
								int requestVideoType = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 2 : 3;
								Intent intent = mVideoManager.createIntentForVideoPick(Build.VERSION.SDK_INT);
								if (intent != null) {
									// The running activity count is raised before leaving; onStart
									// lowers it after the result arrives.
									mApp.incrementRunningActivity();
									startActivityForResult(intent, requestVideoType);
								}
							}
						}
					}));
		}
			break;
		case R.id.myDraw:
			doStartDraw(false);
			break;
		case R.id.myContact: // 連絡先
			mCompositeDisposable.add(mRxPermission.requestEach(android.Manifest.permission.READ_CONTACTS)
					.subscribe(new Consumer<Permission>() {
						@Override
						public void accept(Permission permission) throws Exception {
							if (mRxPermission.isGranted(android.Manifest.permission.READ_CONTACTS)) {
								doStartContact();
							}
						}
					}));
			break;
		case R.id.myPhrase: // フレーズ
			doShowPhrase();
			break;
		// The map screen gets the same draw parameters as the scrapbook, plus the group.
		case R.id.myMap: {
			final Intent intent = new Intent(this, MapActivity.class);
			intent.putExtras(getDrawPainterParams());
			intent.putExtra(App.EXTRA_GROUP, targetGroup);
			startActivityForResult(intent, REQUEST_MAP);
		}
			break;
		case R.id.myGreet: // グリーティング
			// The greeting needs downloaded data; otherwise the download dialog is offered, and a
			// completed download opens the greeting screen.
			if (mApp.isGreetingInitialized()) {
				doStartGreeting(false);
			}
			else {
				showInAvailableGreetingDialog(null);
			}
			break;
		case R.id.myScrapBook: // スクラップブック
			doStartScrapBook();
			break;
		case R.id.myTitle:
			switchGroupOverlay();
			break;
		// Tapping the visible overlay slides it away and then opens the group screen or the party
		// member list, passing the intent's party, group and user extras.
		case R.id.myGroupOverlay:
			if (myGroupOverlay.getVisibility() == View.VISIBLE) {
				if (mChatParam instanceof GroupChatParam) {
					closeGroupOverlay(new AnimationAdapter() {
						@Override
						public void onAnimationEnd(Animation animation) {
							myGroupOverlay.setVisibility(View.GONE);
							final GroupChatParam param = (GroupChatParam) mChatParam;
							final Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
							intent.putExtra(App.EXTRA_GROUP, param.targetGroup);
							startActivity(intent);
						}
					});
				}
				else if (mChatParam instanceof PartyChatParam) {
					closeGroupOverlay(new AnimationAdapter() {
						@Override
						public void onAnimationEnd(Animation animation) {
							myGroupOverlay.setVisibility(View.GONE);
							final Intent intent = new Intent(getApplicationContext(), PartyListActivity.class);
							intent.putExtra(App.EXTRA_PARTY, getIntent().getStringExtra(App.EXTRA_PARTY));
							intent.putExtra(App.EXTRA_GROUP, getIntent().getStringExtra(App.EXTRA_GROUP));
							intent.putStringArrayListExtra(App.EXTRA_USER_LIST,
									getIntent().getStringArrayListExtra(App.EXTRA_USER_LIST));
							startActivity(intent);
						}
					});
				}
			}
			break;
		// The extra pad switch toggles: when selected it closes the pad and the keyboard,
		// otherwise it selects itself and opens the extra pad.
		case R.id.mySwitchExtraPad:
			if (mSelectedMenu == mySwitchExtraPad) {
				setUnSelectedMenu();
				doCloseIconPad(false);
				doHideSoftKeyboard(myMessage);
			}
			else {
				setUnSelectedMenu();
				setSelectedMenu(mySwitchExtraPad);
				doOpenExtraPad();
			}
			break;
		// Emoji and stamp share flipper child 0; only the inner emoji or stamp view is swapped.
		case R.id.myMenuEmoji:
			if (mSelectedMenu == myMenuEmoji) {
				setUnSelectedMenu();
				doCloseIconPad(false);
				doHideSoftKeyboard(myMessage);
			}
			else {
				setSelectedMenu(myMenuEmoji);
				myIconPadEmoji.setVisibility(View.VISIBLE);
				myIconPadStamp.setVisibility(View.GONE);
				scrollToSelectedTab(getEmojiTabIndex(mApp.getChatEmojiLastSelectCategory()), myEmojiTabScroll,
						mSelectedEmojiTab);
				doOpenIconPad();
			}
			break;
		case R.id.myEmojiBack:
			// 1文字消す
			KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
			// A synthetic delete key event removes the character before the cursor, as the soft
			// keyboard would.
			myMessage.dispatchKeyEvent(event);
			break;
		case R.id.myEmojiHistory:
			doClickEmojiHistory();
			break;
		case R.id.myMenuStamp:
			if (mSelectedMenu == myMenuStamp) {
				setUnSelectedMenu();
				doCloseIconPad(false);
				doHideSoftKeyboard(myMessage);
			}
			else {
				setSelectedMenu(myMenuStamp);
				myIconPadEmoji.setVisibility(View.GONE);
				myIconPadStamp.setVisibility(View.VISIBLE);
				doOpenIconPad();
				scrollToSelectedTab(getStampTabIndex(mApp.getChatStampLastSelectCategory()), myStampTabScroll,
						mSelectedStampTab);
			}
			break;
		// The phone menu only closes the keyboard or pad and reports that the device is
		// unsupported.
		case R.id.myMenuPhone:
			if (mSelectedMenu == mySwitchExtraPad) {
				doHideSoftKeyboard(myMessage);
			}
			else {
				doCloseExtraPad(false);
			}
			Toast.makeText(getApplicationContext(), R.string.msg_err_unsupportedTerminal, Toast.LENGTH_SHORT).show();
			setUnSelectedMenu();
			break;
		case R.id.myMenuKeyboard:
			// Keyboard menu: a second tap closes everything; a first tap with no menu focuses the
			// input and shows the keyboard; coming from another menu it closes the pad and shows
			// the keyboard when the close animation ends.
			if (mSelectedMenu == myMenuKeyboard) {
				setUnSelectedMenu();
				doCloseIconPad(false);
				doHideSoftKeyboard(myMessage);
			}
			else if (mSelectedMenu == null) {
				if (myMessage.requestFocus()) {
					setSelectedMenu(myMenuKeyboard);
					doShowSoftKeyboard(myMessage);
				}
			}
			else {
				setUnSelectedMenu();
				setSelectedMenu(myMenuKeyboard);
				doClosePad(true);
			}
			break;
		case R.id.mySend:
			// Sending is allowed when the chat is an old party, which converts it, when a stamp
			// preview is open, or when the input has non-blank text, and only while no send is in
			// progress.
			if (((mChatParam instanceof OldPartyChatParam) || mStampPreview.isOpen()
					|| (myMessage.getText() != null && myMessage.getText().toString().trim().length() > 0)) && !isSending) {

				if (isFriendPlazaChat()) {
					executeCheckUserStatus(true, true, new Runnable() {
						@Override
						public void run() {
							doSend();
						}
					});
				}
				else {
					doSend();
				}
			}
			break;
		case R.id.myPhonePanel:
			// A call starts only in user chats; the phone service gets the partner and the friend
			// plaza user.
			if (canUsePhone) {
				if (mSelectedMenu == myMenuKeyboard)
					doHideSoftKeyboard(myMessage);
				else
					doCloseExtraPad(false);

				final Intent intent = new Intent(getApplicationContext(), PhoneService.class);
				intent.putExtra(App.EXTRA_LAUNCH_TYPE, PhoneService.TYPE.CALL);
				intent.putExtra(App.EXTRA_USER, ((UserChatParam) mChatParam).targetUser);
				intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, mFriendPlazaUser);
				startService(intent);
				setUnSelectedMenu();
			}
		break;
		case R.id.myTransferButton:
			// Position 0 means the checked messages are transferred.
			doTransferMessage(0);
			break;
		case R.id.myDeleteButton:
			// Premium users may also delete through the sync request; others, or a failed check,
			// get local deletion only.
			final PremiumHelper premiumHelper = new PremiumHelper(this, myProgressBar);
			premiumHelper.executePremiumCheck(true, new PremiumHelper.PremiumStateCallBack() {
				@Override
				public void onFinishExecute(final PremiumHelper.PREMIUM_CALLBACK_STATUS status, final PremiumStatusInfo result) {
					if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS && (result.is_premium == 1)) {
						confirmDeleteSyncMessage();
					} else {
						confirmDeleteLocalMessage();
					}
				}
			});
			break;
		}

	}

	/**
	 * ButterKnife handler for the bottom label, the keyboard hide row and the time and score
	 * areas. The time and score areas both open the score screen for mGame and do nothing while it
	 * is null.
	 */
	@OnClick({R.id.tv_bottom, R.id.llHideKeyboard, R.id.rlTime, R.id.rlScore})
	public void onViewClicked(View v) {
		switch (v.getId()) {
			case R.id.tv_bottom://招待
				Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
				intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
				// The invite result returns under request code 20 in onActivityResult.
				getActivity().startActivityForResult(intent, 20);
				break;
			case R.id.llHideKeyboard:
				setUnSelectedMenu();
				doCloseIconPad(false);
				doHideSoftKeyboard(myMessage);
				break;
			case R.id.rlTime:
				if (mGame == null){
					break;
				}
				Intent intent1 = new Intent(this, CheckGameScoreActivity.class);
				intent1.putExtra("game", mGame);
				startActivity(intent1);
				break;
			case R.id.rlScore:
				if (mGame == null){
					break;
				}
				Intent intent2 = new Intent(this, CheckGameScoreActivity.class);
				intent2.putExtra("game", mGame);
				startActivity(intent2);
				break;
			default:
				break;
		}
	}

	/**
	 * Makes v the only selected menu; the previous one loses its selected state.
	 */
	private void setSelectedMenu(LinearLayout v) {
		if (mSelectedMenu != null) {
			mSelectedMenu.setSelected(false);
		}
		mSelectedMenu = v;
		mSelectedMenu.setSelected(true);
	}

	private void setUnSelectedMenu() {
		if (mSelectedMenu != null) {
			mSelectedMenu.setSelected(false);
		}
		mSelectedMenu = null;
	}

	/**
	 * Drawing is allowed when no phone service runs, or when this user chat is in a call with its
	 * partner. canUsePhone is tested first, so the cast to UserChatParam happens only in user
	 * chats.
	 */
	private boolean canUseIllustOrDrawChat() {
		if (!PhoneService.isRunning)
			return true;

		if (canUsePhone && PhoneService.isInConversation(((UserChatParam) mChatParam).targetUser))
			return true;

		return false;
	}

	/**
	 *
	 * カメラクリック.
	 *
	 */
	private void onCameraClick() {
		// Offers still photo, video or cancel. Both captures raise the running activity count, and
		// video capture starts only if some app can handle the intent.
		final Resources res = getResources();
		final String[] items = res.getStringArray(R.array.capture_source_type_dialog_items);
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface di, final int idx) {
				if (idx == 0) { // 静止画撮影
					mPhotoManager.doReqImageCapture(REQUEST_IMAGE_CAPTURE);
					mApp.incrementRunningActivity();
				}
				else if (idx == 1) { // 動画撮影
					mPhotoManager.doReqVideoCapture(10);
					Intent intent = mVideoManager.createIntentForVideoCapture();
					if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
						startActivityForResult(intent, 1);
						mApp.incrementRunningActivity();
					}
				}
				else if (idx == 2) {// キャンセル
					di.dismiss();
				}
			}
		}).create().show();
	}

	/**
	 * Creates the chat loader with the arguments built by doRefresh.
	 */
	@Override
	public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
		Log.d("loader", this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
		return new ChatLoader(this, args);
	}

    /**
     * MQTT未接続時にmqttの接続完了を受け取るためのブロードキャストレシーバクラス
     * MQTT接続時に送信キューの読み出し/送信を行う。
     */
    private class MqttConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On connect, the send queue is processed and this receiver unregisters itself, so it
            // acts once per registration.
            if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(intent.getAction())) {
                getCoreService().procReadSendQueueAsync();
                final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
                manager.unregisterReceiver(mMqttConnectedReceiver);
            }
        }
    }

    /**
     * Replaces the list with the loaded messages while keeping the user's place; for an older
     * block the new rows come first. It then scrolls to the bottom, announces an unread incoming
     * message or leaves the position, and finally flushes the send queue or waits for the
     * connection.
     */
    @Override
    public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> data) {
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (myListView == null) {
            return;
        }

        List<ChatInfo> newList;

        // フレンドプラザ時はフレンドプラザのメッセージ一覧を使う
        if(isFriendPlazaChat() == true) {
            // Friend plaza chats read their messages from a different key of the result map.
            newList = (List<ChatInfo>)data.get("friendplaza_message_list");
        } else {
            newList = (List<ChatInfo>)data.get("info_list");
        }

        boolean nextBlock = (Boolean)data.get("next_block");
        boolean receiveMessage = (Boolean)data.get("reveive_message");
        boolean sendMessage = (Boolean)data.get("send_message");

        // Whether the last row was visible before the update; this decides between scrolling down
        // and showing the message bar.
        boolean isLastPosition = (myListView.getCount()-1 == myListView.getLastVisiblePosition()) ? true: false;
        // タブサブタイトルの更新
        Long aid = mApp.getAID();
        SQLiteDatabase readableDatabase = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        updateTitle(readableDatabase, aid);

        final int currentCount = mAdapterChat.getCount();
        final int newCount = newList.size();
        // An older-block load that returned no new rows changes nothing.
        if (nextBlock && currentCount == newCount) {
            return;
        }

        // Change notifications are off while the adapter is refilled and sent once afterwards.
        mAdapterChat.setNotifyOnChange(false);
        mAdapterChat.clear();
        if (nextBlock) {
            newList.addAll(mChatList);
        }

        scrapInfoKey.clear();

        for (ChatInfo info : newList) {
            mAdapterChat.add(info);
        }
        mAdapterChat.notifyDataSetChanged();

        // 同数かつ次ブロックの場合と受信時以外は表示位置を合わせる
        int posTop = myListView.getFirstVisiblePosition();
        // Keeps the same rows on screen after rows are added above them. Example: 20 rows shown,
        // 40 loaded, first visible row 3: the selection becomes 3 + 20 + 1 = 24. The last term is
        // 0 in this branch, because receiveMessage is false here.
        if (!(currentCount == newCount && nextBlock) && !receiveMessage) {
            myListView.setSelection(
                    posTop + (newCount - currentCount) + (posTop == 0 ? 0 : 1) - (!isLastPosition && receiveMessage ? 1 : 0));
        }

        // 送信時はボトムへ
        if (sendMessage) {
            // Own sends always jump to the bottom.
            doScrollToLast();
        } else if (receiveMessage && newList.size() > 0) {
            ChatInfo currentTailMessage = newList.get(newList.size() - 1);
            // Only a message from another user at the tail of the list is considered.
            if(currentTailMessage.getType() == ChatInfo.TYPE_ID_ANOTHER) {
                // 最下部を表示していない時にメッセージが受信された場合は通知バーに表示する
                TalkChatInfo.AnotherChatInfo info = (TalkChatInfo.AnotherChatInfo) currentTailMessage;
                StringBuilder sb = new StringBuilder();
                ChatInfo.Body body = (((TalkChatInfo.AnotherChatInfo) currentTailMessage).getBody());
                // If the user is away from the bottom and the message is unread, the message bar
                // shows it with its sender, rendering emoji text as spans in the bar's TextView.
                // If the user is at the bottom and it is unread, the list scrolls down.
                if((isLastPosition == false) && (info.getRead() == 0)) {
                    if ((body instanceof ChatInfo.PlainBody) && ((ChatInfo.PlainBody) body).canEmo()) {
                        String msg = String.format("%s: %s", info.getName(), body.toRawBody());
                        ChatInfo.Body emojiBody = new ChatInfo.PlainBody(msg);
                        // 絵文字
                        SpannableStringBuilder spanText = new SpannableStringBuilder();
                        TextView text = mMessageBar.getTextView();
                        emojiBody.outputMessage(spanText, getApplicationContext(), text, true);
                        text.setText(spanText);
                        mMessageBar.show(null, getString(com.renvetro.ss.teamnote_chatt.R.string.com_show));
                    } else {
                        info.getBody().outputPlain(sb, getApplicationContext());
                        mMessageBar.show(String.format("%s: %s", info.getName(), sb.toString()),
                                getString(com.renvetro.ss.teamnote_chatt.R.string.com_show));
                    }
                } else if(info.getRead() == 0) {
                    doScrollToLast();
                }
            }
        }
        // 通信可能であれば送信キューを処理する
        final CoreService service = getCoreService();
        // Pending outgoing messages are sent now if the transport can communicate; otherwise a
        // receiver waits for the connect broadcast.
        if (CoreService.isCommunicable(service)) {
            service.procReadSendQueueAsync();
        }
        // MQTT未接続状態
        else {
            // MQTT接続完了ブロードキャストのレシーバがnullなら生成する
            if (this.mMqttConnectedReceiver == null) {
                this.mMqttConnectedReceiver = new MqttConnectedReceiver();
            }
            // レシーバ登録
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.mMqttConnectedReceiver, new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_SUCCESS));
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, Object>> loader) {
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
    }

    /**
     * Starts or restarts the chat loader with the target of mChatParam, the business flag, the
     * current row count and three flags that onLoadFinished reads back to decide paging and
     * scrolling.
     */
    @Override
    public void doRefresh(boolean nextBlock, boolean receiveMessage, boolean sendMessage) {
        Logger.dbg("chat", "refresh");
        Bundle args = new Bundle();
        args.putLong("aid", mApp.getAID());
        if (mChatParam instanceof PartyChatParam) {
            args.putString("party", ((PartyChatParam)mChatParam).targetParty);
        } else if (mChatParam instanceof GroupChatParam) {
            args.putString("group", ((GroupChatParam)mChatParam).targetGroup);
        } else if (mChatParam instanceof UserChatParam) {
            args.putString("user", ((UserChatParam)mChatParam).targetUser);
        }
        args.putBoolean("biz", !TextUtils.isEmpty(mTargetBuniq));
        args.putInt("current_disp_count", (mAdapterChat == null) ? 0 : mAdapterChat.getCount());
        args.putBoolean("next_block", nextBlock);
        args.putBoolean("reveive_message", receiveMessage);
        args.putBoolean("send_message", sendMessage);
        // フレンドプラザ時に必要なデータを渡す
        if(isFriendPlazaChat() == true) {
            args.putParcelable("friendplaza_use", mFriendPlazaUser);
        }

        // restartLoader replaces a running load with the new arguments; initLoader is used the
        // first time.
        Loader<?> loader = getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader != null) {
            getSupportLoaderManager().restartLoader(LOADER_ID, args, this);
        } else {
            getSupportLoaderManager().initLoader(LOADER_ID, args, this);
        }
    }

    /**
     * Saves the draft before finishing, so doStartup can restore it.
     */
    private void doBackToMain() {
        mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
        finish();
    }

    /**
     * Sets the header buttons and the input state for the chat kind. Every flag and input is reset
     * first, so a later startup starts clean. Old parties become read-only with a hint. User chats
     * are disabled when blocked, when the target is a special account, or when the plaza friend is
     * deleted or blocking. New parties are disabled when any member is blocked.
     */
    private void doChangeMode() {
        Button btnLeft = (Button)mHeaderManager.getBtnLeft();
        ImageView btnRight = (ImageView)mHeaderManager.getBtnRight();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);

        // The left button first leaves transfer or delete mode; otherwise it opens the game list
        // in MainActivity and finishes.
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
                    changeDisplayNormalMessage();
                } else {
                    doHideSoftKeyboard(myMessage);
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra(App.EXTRA_TAB, "game_list");
                    startActivity(intent);
                    finish();
                }
            }
        });

        try {
            if (mChatParam instanceof OfficialChatParam) {
                // オフィシャルチャットは設定押下からの画面遷移無し
                btnRight.setVisibility(View.GONE);
            } else if (mChatParam instanceof OldPartyChatParam) {
                // 旧パーティチャットは設定押下からの画面遷移無し
                btnRight.setVisibility(View.GONE);
            } else if(isFriendPlazaChat() == false) {
                // チャット設定は可能
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setEnabled(true);
            } else {
                // フレンドプラザ画面からはチャット設定出来ない対応
                btnRight.setVisibility(View.GONE);
            }
        } catch (Exception e) {}


        Long aid = mApp.getAID();
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        // 自分がブロックされているか、チャット相手がブロック中の場合は
        // チャット入力できない場合
        mBlocked = false;
        isTconnectUser = false;
        isPublicAccount = false;
        isDeletedFriend = false;
        isBlockedFriend = false;

        mySwitchExtraPad.setEnabled(true);
        myMessage.setHint(null);
        myMessage.setEnabled(true);

        if (mChatParam instanceof OldPartyChatParam) {
            mySwitchExtraPad.setEnabled(false);
            myMessage.setHint(R.string.iso_chat_hint_oldTypeParty);
            myMessage.setEnabled(false);
            myMenuPhone.setEnabled(false);
        } else if (mChatParam instanceof UserChatParam) {
            String targetUser = ((UserChatParam)mChatParam).targetUser;

            // ブロック
            String targetUserName = UserUtil.parseUsername(targetUser);
            BlockManager blockMgr = BlockManager.getInstance(getApplicationContext());
            mBlocked = blockMgr.isBlocked(targetUserName);

            // Both account checks use the target's full address.
            isTconnectUser = UserUtil.isTconnectUser(targetUser);
            isPublicAccount = UserUtil.isPublicAccount(targetUser);

            isDeletedFriend = isFriendPlazaChat() == true && mFriendPlazaUser.is_deleted == true;
            isBlockedFriend = isFriendPlazaChat() == true && mFriendPlazaUser.is_block == 1;
            if (mBlocked == true || isTconnectUser == true || isPublicAccount == true || isDeletedFriend == true || isBlockedFriend == true) {
                btnRight.setEnabled(false);
                mySwitchExtraPad.setEnabled(false);
                // ブロックが優先
                if(mBlocked == true || isBlockedFriend == true) {
                    // 相手にブロックされている場合の対応
                    myMessage.setHint(R.string.com_inBlocking);
                } else if(isTconnectUser == true || isPublicAccount == true || isDeletedFriend == true) {
                    // Tコネ配信/パブリックアカウントの場合
                    // 友達が削除されている場合はヒント登記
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
            // Member names are reduced to their local part before the block check.
            List<DbExchangeParty> items = DbExchangeParty.findByParty(db, aid, ((NewPartyChatParam)mChatParam).targetParty);
            List<String> targetUserNames = new ArrayList<>();
            for (DbExchangeParty item : items) {
                targetUserNames.add(StringUtils.parseName(item.user));
            }
            BlockManager blockMgr = BlockManager.getInstance(getApplicationContext());
            mBlocked = blockMgr.containBlocked(targetUserNames);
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
     * Runs after the group loader confirms membership. When the group has one member or fewer,
     * input is disabled and the hint changed; otherwise everything is enabled again. The toast
     * appears only while the hint is still empty, so repeated loads do not repeat it. If the group
     * data cannot be loaded, nothing changes.
     */
    private void doChangeGroupMode() {
        if (mChatParam instanceof GroupChatParam) {
            String targetGroup = ((GroupChatParam)mChatParam).targetGroup;
            GroupManager groupMgr = GroupManager.getInstance(getApplicationContext());
            GroupManager.GroupData groupData = groupMgr.obtain(UserUtil.parseUsername(targetGroup));
            if (groupMgr.load(groupData)) {
                // 自分以外のメンバーがいなければ送信できない
                if (groupData.getMemberSet().size() <= 1) {
                    if (TextUtils.isEmpty(myMessage.getHint())) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.msg_err_no_joingroupmember_cannot_sendmessage), Toast.LENGTH_LONG).show();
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

    private void doRefreshChatBackground() {
        if (mFriendPlazaUser != null)
        {
        }
    }

    /**
     * Old parties are converted instead of sending, and an open preview sends its stamp. Otherwise
     * the trimmed text is sent and, on success, the draft is removed, the input cleared and focus
     * requested again on the next loop. The send lock is released in every case.
     */
    private void doSend() {
        if (mChatParam instanceof OldPartyChatParam) {
            doShowConvertParty();
        } else if (mStampPreview.isOpen()) {
            setSelectedMenu(myMenuStamp);

            doSendStamp(mStampPreview.getStampKey());
        } else {
            Editable editable = myMessage.getText();
            String text = editable.toString().trim();

            if (text.length() > 0) {
                if (doSendPlain(text)) {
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

        releaseSendMessage();
    }

    /**
     * Unicode emoji in the text are replaced through EmojiMapUtil before saving. Success reloads
     * with sendMessage true, so the list jumps to the bottom; failure shows a toast.
     */
    private boolean doSendPlain(String text) {
        boolean isOk;
        // 絵文字を考慮
        String replaced = EmojiMapUtil.replaceUnicodeEmojis(text);
        Logger.dbg("chat", String.format("PLAIN: %s -> %s", text, replaced));
        isOk = doSendMessageNoToast(new ChatInfo.PlainBody(replaced), null);
        if (isOk) {
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendMessage, Toast.LENGTH_SHORT).show();
        }

        releaseSendMessage();

        return isOk;
    }

    /**
     * The preview closes before sending, so a following check of isOpen sees it closed.
     */
    private boolean doSendStamp(String key) {
        boolean isOk;

        Logger.dbg("chat", String.format("STAMP: %s/", key));

        if (mStampPreview.isOpen()) {
            mStampPreview.close();
        }

        isOk = doSendMessageNoToast(new ChatInfo.StampBody(key), null);
        if (isOk) {
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendStamp, Toast.LENGTH_SHORT).show();
        }

        releaseSendMessage();

        return isOk;
    }

    /**
     * On failure the greeting screen reopens with the same parts so nothing is lost; on success
     * the pads close and the reload is posted to the main handler.
     */
    private boolean doSendGreeting(String background, String chara, String others, String caligra, float x, float y) {
        boolean isOk;

        Logger.dbg("chat", String.format("GREETING: bg=%s chara=%s others=%s caligra=%s(x=%f,y=%f)",
                background, chara, others, caligra, x, y));
        isOk = doSendMessageNoToast(new ChatInfo.GreetingBody(background, chara, others, caligra, x, y), null);
        if (isOk) {
            doCloseBottom();

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doRefresh(false, false, true);
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendGreeting, Toast.LENGTH_SHORT).show();

            doStartGreeting(true, background, chara, others, caligra, x, y);
        }
        return isOk;
    }

    /**
     * Failure is silent here; the caller ignores the result.
     */
    private boolean doSendContact(String username) {
        boolean isOk;

        Logger.dbg("chat", String.format("CONTACT: username=%s)", username));
        isOk = doSendMessageNoToast(new ChatInfo.ContactBody(username), null);
        if (isOk) {
            doCloseBottom();

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doRefresh(false, false, true);
                }
            });
        }

        return isOk;
    }

    /**
     * Sends an uploaded file as a transfer message carrying the thumbnail in its extra. In the
     * calls shown, type, username and nickname receive the file id, name and type, and amount
     * receives the size.
     */
    private boolean doSendTransfer(String type, String username, String nickname, long amount, String thumb) {
        boolean isOk;
        Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", username, nickname, amount));
        ChatInfo.TransferBody body = new ChatInfo.TransferBody(type, username, nickname, amount);
        ChatInfo.Extra       extra = new ChatInfo.Extra();
        extra.setThumb(thumb);
        isOk = doSendMessageNoToast(body, extra);
        if (isOk) {
            doCloseBottom();

            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendPhoto, Toast.LENGTH_SHORT).show();
        }
        return isOk;
    }

    /**
     * Same as doSendTransfer but with a video body; the failure toast uses a fixed text.
     */
    private boolean doSendVideo(String fileId, String fileName, String fileType, long fileSize,
                                String thumbBase64) {
        Logger.dbg("chat",
                String.format("TRANSFER: %s %s (%d)", fileName, fileType, fileSize));
        ChatInfo.VideoBody body = new ChatInfo.VideoBody(fileId, fileName, fileType, fileSize);
        ChatInfo.Extra extra = new ChatInfo.Extra();
        extra.setThumb(thumbBase64);
        boolean result = doSendMessageNoToast(body, extra);
        if (result) {
            doCloseBottom();
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), "Failed to send video. Confirm network connection.", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Collects the uuids of all chosen messages for local deletion, but only own messages go into
     * the delete body sent to the server. The chosen rows are deleted locally only after the
     * delete message is stored.
     */
    private boolean doSendSyncDelete(List<TalkChatInfo> list) {
        Logger.dbg("chat", String.format("MESSAGE_SYNC_DELETE"));
        JSONArray jsonArray = new JSONArray();
        List<String> uuids = new ArrayList<>();
        try {
            for (int i = 0; i < list.size(); i++) {
                TalkChatInfo chatInfo = list.get(i);
                uuids.add(chatInfo.getUuid());
                if (chatInfo.getType() == ChatInfo.TYPE_ID_ONESELF) {
                    // put at the current length appends to the array.
                    jsonArray.put(jsonArray.length(), chatInfo.getUuid());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ChatInfo.MessageDeleteBody body = new ChatInfo.MessageDeleteBody(jsonArray);
        boolean result = doSendMessageNoToast(body, null);
        if (result) {
            // delete from local database
            DbHelper helper = DbHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = helper.getWritableDatabase();
            if (isFriendPlazaChat()) {
                DbFriendplazaMessage.deleteByUuidList(db, uuids);
            } else {
                DbExchange.deleteByUuidList(db, uuids);
            }
            doRefresh(false, false, false);
            changeDisplayNormalMessage();
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failed_checkConnection, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Stores one outgoing message locally and returns true; onLoadFinished later triggers the send
     * queue. A null or blank body returns false. Delete bodies are stored with type -1 and push
     * denied, all other bodies with type 1. Normal chats write an exchange row and update the
     * conversation's latest_message row, while friend plaza chats write only their own table.
     * Offline states only add a toast, and any exception returns false.
     */
    private boolean doSendMessageNoToast(ChatInfo.Body body, ChatInfo.Extra extra) {
        String stringBody = (body != null) ? body.toRawBody() : "";
        String stringExtra = (extra != null) ? extra.toRawExtra() : "";
        if (!TextUtils.isEmpty(stringBody) && (stringBody.trim().length() >= 1)) {
            boolean isDeleteAPI = (ChatInfo.BodyFactory.create(stringBody) instanceof ChatInfo.MessageDeleteBody) ? true : false;
            try {
                String uuid = UUID.randomUUID().toString();

                // One of party, user and guser is set from mChatParam; the others stay empty
                // strings.
                String party = "";
                String user = "";
                String guser = "";
                if (mChatParam instanceof UserChatParam) {
                    user = ((UserChatParam) mChatParam).targetUser;
                } else if (mChatParam instanceof GroupChatParam) {
                    guser = ((GroupChatParam) mChatParam).targetGroup;
                } else if (mChatParam instanceof PartyChatParam) {
                    party = ((PartyChatParam) mChatParam).targetParty;
                } else {
                    party = null;
                    user = null;
                    guser = null;
                }

                DbHelper helper = DbHelper.getInstance(getApplicationContext());

                // insert local database
                SQLiteDatabase db = helper.getWritableDatabase();
                if (mFriendPlazaUser == null) {
                    DbExchange dbExchange = new DbExchange();
                    dbExchange.aid = mApp.getAID();
                    dbExchange.party = party;
                    dbExchange.user = user;
                    dbExchange.type = !isDeleteAPI ? 1 : -1;
                    dbExchange.body = stringBody;
                    dbExchange.extra = stringExtra;
                    dbExchange.send = 0;
                    dbExchange.datetime = new Date();
                    dbExchange.read = 0;
                    dbExchange.uuid = uuid;
                    dbExchange.guser = guser;
                    dbExchange.biz = (!TextUtils.isEmpty(mTargetBuniq)) ? true : false;
                    dbExchange.denypush = isDeleteAPI ? 1 : 0;
                    dbExchange.save(db);

                    DbLatestMessage dbLatestMessage = new DbLatestMessage();
                    StringBuilder sb = new StringBuilder();
                    // Looks up the existing latest_message row for this conversation; if found,
                    // its id is copied into the new object before save. User chats also require
                    // empty party and guser, so a row belonging to a party or group does not
                    // match.
                    String[] args;
                    if (!TextUtils.isEmpty(party)) {
                        sb.append("SELECT latest_message._id ");
                        sb.append("FROM   latest_message ");
                        sb.append("WHERE  1=1 ");
                        sb.append("AND    latest_message.aid = ? ");
                        sb.append("AND    latest_message.party = ?");
                        args = new String[]{Long.toString(mApp.getAID()), party};
                    } else if (!TextUtils.isEmpty(guser)) {
                        sb.append("SELECT latest_message._id ");
                        sb.append("FROM   latest_message ");
                        sb.append("WHERE  1=1 ");
                        sb.append("AND    latest_message.aid = ? ");
                        sb.append("AND    latest_message.guser = ?");
                        args = new String[]{Long.toString(mApp.getAID()), guser};
                    } else {
                        sb.append("SELECT latest_message._id ");
                        sb.append("FROM   latest_message ");
                        sb.append("WHERE  1=1 ");
                        sb.append("AND    latest_message.aid = ? ");
                        sb.append("AND    latest_message.user = ?");
                        sb.append(" AND COALESCE(LENGTH(latest_message.party),0) < 1");
                        sb.append(" AND COALESCE(LENGTH(latest_message.guser),0) < 1");
                        args = new String[]{Long.toString(mApp.getAID()), String.valueOf(user)};
                    }
                    Cursor cursor = db.rawQuery(sb.toString(), args);
                    if (cursor != null && cursor.moveToFirst()) {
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
                } else {
                    DbFriendplazaMessage dbFriendplazaMessage = new DbFriendplazaMessage();
                    dbFriendplazaMessage.userId = mFriendPlazaUser.id;
                    dbFriendplazaMessage.user = user;
                    dbFriendplazaMessage.type = !isDeleteAPI ? 1 : -1;
                    dbFriendplazaMessage.body = stringBody;
                    dbFriendplazaMessage.extra = stringExtra;
                    dbFriendplazaMessage.send = 0;
                    dbFriendplazaMessage.datetime = new Date();
                    dbFriendplazaMessage.read = 0;
                    dbFriendplazaMessage.uuid = uuid;
                    dbFriendplazaMessage.save(db);
                }

                // warn when the connection is unavailable
                CoreService worker = getCoreService();
                if (!mApp.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                } else if (!CoreService.isCommunicable(worker)) {
                    Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                }

                // True means stored locally, even when a toast warned about the network.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // fail
            }
        }
        return false;
    }

    /**
     * The selection is posted so it runs after the adapter's change has been laid out.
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
     * Hides the keyboard, then shows the chosen flipper child. If the flipper was hidden, it
     * becomes visible and, once measured, the input overlay slides up from the flipper's height to
     * its place.
     */
    private void doOpenPad(final int whichChild) {
        doHideSoftKeyboard(myMessage, new Runnable() {
            @Override
            public void run() {
                // set PAD view
                myViewFlipper.setDisplayedChild(whichChild);

                // open PAD
                if (myViewFlipper.getVisibility() != View.VISIBLE) {
                    myViewFlipper.setVisibility(View.VISIBLE);
                    myViewFlipper.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    Animation anim = new TranslateAnimation(Animation.ABSOLUTE,
                                            0.0F,
                                            Animation.ABSOLUTE,
                                            0.0F,
                                            Animation.ABSOLUTE,
                                            myViewFlipper.getMeasuredHeight(),
                                            Animation.ABSOLUTE,
                                            0.0F);
                                    anim.setDuration(PAD_ANIM_DURATION);
                                    anim.setInterpolator(new DecelerateInterpolator());
                                    anim.setAnimationListener(new AnimationAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            addMainPadding();
                                        }
                                    });
                                    myInputOverlay.startAnimation(anim);
                                    // The listener removes itself, so the animation runs once per
                                    // opening.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        myViewFlipper.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(this);
                                    } else {
                                        myViewFlipper.getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(this);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * After opening, focus returns to the input so the cursor stays ready for emoji insertion.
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
     * Closes the stamp preview and hides the flipper at once; the input overlay then slides down
     * from minus the flipper height to its place. When asked, the keyboard is shown at the end of
     * the animation.
     */
    private void doClosePad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-pad");

        if (mStampPreview.isOpen()) {
            mStampPreview.close();
        }
        if (myViewFlipper.getVisibility() == View.VISIBLE) {
            myViewFlipper.setVisibility(View.GONE);

            Animation anim = new TranslateAnimation(Animation.ABSOLUTE,
                    0.0F,
                    Animation.ABSOLUTE,
                    0.0F,
                    Animation.ABSOLUTE,
                    -myViewFlipper.getMeasuredHeight(),
                    Animation.ABSOLUTE,
                    0.0F);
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

    private void doCloseIconPad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-iconpad");

        doClosePad(showSoftkeyboard);
    }

    /**
     * Also clears the extra pad switch's selected state.
     */
    private void doCloseExtraPad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-extra-pad");

        mySwitchExtraPad.setSelected(false);
        doClosePad(showSoftkeyboard);
    }

    /**
     * Closing works by clicking the selected menu, which runs its toggle in onClick; nothing
     * happens when no menu is selected.
     */
    @Override
    public void doCloseBottom() {
        Logger.dbg("chat", "close-bottom");

        if (mSelectedMenu != null) {
            mSelectedMenu.performClick();
        }
    }

    /**
     * Uploads one file on a parallel task and, on an ok status, sends a transfer message that
     * refers to the stored file. The captured image is cleaned up after every result. A null
     * result shows the network message and any other non-ok result the server busy message. On any
     * failure, callbackOnFail is posted to the main handler.
     */
    private void doCallTransferPut(final Uri file, final String thumbBase64, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final TransferParam param = new TransferParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "put";
                param.file = file;
                AsyncTaskExecutionHelper.executeParallel(
                        new TransferTask(getActivity(), getString(R.string.com_inSending)) {
                            @Override
                            protected void onPostExecute(TransferResult result) {
                                super.onPostExecute(result);
                                // 현재 이미지를 완전히 삭제한다.(저장안함)
                                mPhotoManager.doCleanupImageCapture();
                                String message = null;
                                if (result == null) {
                                    message = getString(R.string.msg_networkDisconnected);
                                } else if ("ok".equals(result.status)) {
                                    doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, thumbBase64);
                                    message = "";
                                } else {
                                    TextUtils.split(result.detail, "/");
                                }
                                if (message == null) {
                                    message = getString(R.string.msg_serverBusy);
                                }
                                if (!TextUtils.isEmpty(message)) {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
                                            .show();
                                    if (callbackOnFail != null) {
                                        mMainHandler.post(callbackOnFail);
                                    }
                                }
                            }
                        },
                        param);
            }
        });
    }

    /**
     * Uploads several files in one task. Each finished file arrives through onProgressUpdate and
     * is handled like doCallTransferPut, using the thumbnail from the result; the final
     * onPostExecute adds nothing.
     */
    private void doCallTransferPutMultiple(final List<Uri> imagelist, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<TransferParam> params = new ArrayList<TransferParam>();
                for (Uri uri : imagelist) {
                    TransferParam param = new TransferParam();
                    param.username = mApp.getUsername();
                    param.password = mApp.getPassword();
                    param.mode = "put";
                    param.file = uri;
                    params.add(param);
                }

                AsyncTaskExecutionHelper.executeParallel(
                        new TransferTaskMultiple(getActivity(), getString(R.string.com_inSending), imagelist.size()) {
                            @Override
                            protected void onPostExecute(TransferResultMultiple result) {
                                super.onPostExecute(result);
                            }

                            @Override
                            protected void onProgressUpdate(TransferResultMultiple... values) {
                                super.onProgressUpdate(values);
                                singleSendFinish(values[0]);
                            }

                            private void singleSendFinish(TransferResultMultiple result) {
                                // 현재 이미지를 완전히 삭제한다.(저장안함)
                                mPhotoManager.doCleanupImageCapture();
                                String message = null;
                                if (result == null) {
                                    message = getString(R.string.msg_networkDisconnected);
                                } else if ("ok".equals(result.status)) {
                                    doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, result.thumbBase64);
                                    message = "";
                                } else {
                                    TextUtils.split(result.detail, "/");
                                }
                                if (message == null) {
                                    message = getString(R.string.msg_serverBusy);
                                }
                                if (!TextUtils.isEmpty(message)) {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
                                            .show();
                                    if (callbackOnFail != null) {
                                        mMainHandler.post(callbackOnFail);
                                    }
                                }
                            }
                        },
                        params
                );
            }
        });
    }

    /**
     * Uploads a local video file and sends a video message on an ok status; failure messages and
     * the callback follow doCallTransferPut.
     */
    private void doCallVideoPut(final String filePath, final String thumbBase64, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                final MovieParam param = new MovieParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "put";
                param.file = Uri.fromFile(file);
                AsyncTaskExecutionHelper.executeParallel(
                        new MovieTask(getActivity(), getString(R.string.com_inSending)) {
                            @Override
                            protected void onPostExecute(MovieResult result) {
                                super.onPostExecute(result);
                                String message = null;
                                if (result == null) {
                                    message = getString(R.string.msg_networkDisconnected);
                                } else if ("ok".equals(result.status)) {
                                    doSendVideo(result.fid, result.fname, result.ftype, result.fsize, thumbBase64);
                                    message = "";
                                } else {
                                    TextUtils.split(result.detail, "/");
                                }
                                if (message == null) {
                                    message = getString(R.string.msg_serverBusy);
                                }
                                if (!TextUtils.isEmpty(message)) {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
                                            .show();
                                    if (callbackOnFail != null) {
                                        mMainHandler.post(callbackOnFail);
                                    }
                                }
                            }
                        },
                        param);
            }
        });
    }

	/**
	 * グリーティング表示
	 * @param bg 背景
	 * @param chara 吹き出し
	 * @param others アイテム
	 * @param caligra CaliGra
	 * @param caligraX CaliGra x座標
	 * @param caligraY CaliGra y座標
	 */
	@Override
	public void doStartPreview(String bg, String chara, String others, String caligra, float caligraX, float caligraY) {
		// Opens the greeting preview with every part, passing call_from with the value 1.
		Intent intent = new Intent(getApplicationContext(),
				GreetingPreviewActivity.class);
		intent.putExtra("GREETING_BG", bg);
		intent.putExtra("GREETING_CHARA", chara);
		intent.putExtra("GREETING_OTHERS", others);
		intent.putExtra("GREETING_CALIGRA", caligra);
		intent.putExtra("GREETING_CALIGRA_X", caligraX);
		intent.putExtra("GREETING_CALIGRA_Y", caligraY);
		intent.putExtra("call_from", 1);
		startActivityForResult(intent, REQUEST_GREETING_PREVIEW);
	}

	/**
	 * お絵描き開始
	 * @param fromNotifyDialog 通知ダイアログ可否
	 */
	@Override
	public void doStartDraw(boolean fromNotifyDialog) {
		
		// ブロック中・Tコネユーザー・公式アカウントでは開始しない
		if (mBlocked || isTconnectUser || isPublicAccount || !canUseIllustOrDrawChat()) {
			return;
		}

		// 復元時、遷移元がプッシュからの場合のみ表示
		if (fromNotifyDialog && !"FROM_NOTIFY_DIALOG".equals(mExtraFrom)) {
			return;
		}
		// Clears the origin, so a notification origin is honoured only once.
		mExtraFrom = null;

		// DrawParams collects the account, nickname, title and target of the current chat.
		final DrawParams params = new DrawParams(fromNotifyDialog);
		String[] elements = (params.getElements());
		String nickname = (params.getNickname());
		String account = (params.getAccount());
		String title = (params.getTitle());
		String[] invitedList = (params.getInvitedList());
		
		Bundle opt = new Bundle();
		boolean chatTypeSet = isChatTypeSet();

		// isChatTypeSet is true for user, group and party chats; for any other kind only the
		// bottom closes.
		if (chatTypeSet) {
			opt.putString(App.EXTRA_PARTY, params.getExchange_party());
			opt.putString(App.EXTRA_USER, params.getExchange_user());

			opt.putString(App.EXTRA_GROUP, params.getExchange_guser());

			// Clears a pending draw target before opening, so doStartup does not open it again.
			mApp.setShowDrawChatTarget(null);
			startActivity(mApp.getPrivateDrawIntent(elements, nickname, account, title, invitedList, mFriendPlazaUser, fromNotifyDialog, opt));
		}
		doCloseBottom();
	}

	/**
	 * お絵描き対象のチャットか
	 * @return ユーザー・グループ・チャンネルチャットならtrue
	 */
	private boolean isChatTypeSet() {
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
	 * ペインター開始
	 * @param fromContinued 復帰可否
	 */
	private void doStartPainter(boolean fromContinued) {
		
		// ブロック中・Tコネユーザー・公式アカウントでは開始しない
		if (mBlocked || isTconnectUser || isPublicAccount  || !canUseIllustOrDrawChat()) {
			return;
		}
		
		// The painter always writes to the same cache file, so each drawing replaces the previous
		// one.
		String fileName = "painted.image";
		
		// 保存先
		Uri output = Uri.fromFile(new File(getCacheDir(), fileName));
		
		// 表示先設定
		Intent intent = new Intent(getApplicationContext(), PainterActivity.class);
		intent.putExtra(App.EXTRA_GROUP, targetGroup);
	
		// オプション指定
		intent.putExtra("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		intent.putExtra("extra_no_contents_text", R.string.com_noSendData);
		intent.putExtra("extra_done_text", R.string.com_send);
		intent.putExtra("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
		intent.putExtra("extra_back_text", R.string.com_back);
		intent.putExtra("extra_back_confirm_text", R.string.msg_confrim_exit);
		// fromContinued is true when the painter is reopened after a failed upload.
		intent.putExtra("extra_from_continued", fromContinued);
		intent.putExtra("output", output);
		
		// 起動
		startActivityForResult(intent, REQUEST_PAINTER);
	}

	
	/**
	 * グリーティング表示
	 * @param restore 復元可否
	 * @param bg 背景
	 * @param chara 吹き出し
	 * @param others アイテム
	 * @param caligra CaliGra
	 * @param caligraX CaliGra x座標
	 * @param caligraY CaliGra y座標
	 */
	private void doStartGreeting(boolean restore, String bg, String chara, String others, String caligra, float caligraX, float caligraY) {
		// ブロック中・Tコネユーザー・公式アカウントでは開始しない
		if (mBlocked || isTconnectUser || isPublicAccount ) {
			return;
		}

		// The restore variant passes the parts of a failed greeting back to the editor.
		Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);
		intent.putExtra(App.EXTRA_GROUP, targetGroup);		

		intent.putExtra("GREETING_BG", bg);
		intent.putExtra("GREETING_CHARA", chara);
		intent.putExtra("GREETING_OTHERS", others);
		intent.putExtra("GREETING_CALIGRA", caligra);
		intent.putExtra("GREETING_CALIGRA_X", caligraX);
		intent.putExtra("GREETING_CALIGRA_Y", caligraY);
		intent.putExtra("restore", restore);
		
		startActivityForResult(intent, REQUEST_GREETING);
	}

	
	/**
	 * グリーティング表示
	 * @param restore 復元可否
	 */
	private void doStartGreeting(boolean restore) {

		// ブロック中・Tコネユーザー・公式アカウントでは開始しない
		if (mBlocked || isTconnectUser || isPublicAccount ) {
			return;
		}

		// Plain start that passes only the restore flag.
		Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);		
		intent.putExtra("restore", restore);
		
		startActivityForResult(intent, REQUEST_GREETING);
	}

	/**
	 * 連絡先選択
	 */
	private void doStartContact() {

		// ブロック中・Tコネユーザー・公式アカウントでは開始しない
		if (mBlocked || isTconnectUser || isPublicAccount) {
			return;
		}

		// Chosen contacts return under REQUEST_CONTACT_SELECT_FOR_SEND and are sent as contact
		// messages.
		Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
		intent.putExtra(App.EXTRA_GROUP, targetGroup);
		startActivityForResult(intent, REQUEST_CONTACT_SELECT_FOR_SEND);
	}

	/**
	 * クリップブック起動
	 */
	private void doStartScrapBook() {

		// Only a block stops the scrapbook. Its result comes back under the gallery request code,
		// so a chosen item is handled like a gallery image.
		Intent intent = new Intent(getApplicationContext(), ScrapBookActivity.class);

		try {
			if (mBlocked) {
				return;
			}

			intent.putExtra(App.EXTRA_GROUP, targetGroup);		

			// ペインター
			Bundle params = getDrawPainterParams();
			intent.putExtras(params);

			startActivityForResult(intent, REQUEST_GET_CONTENT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * ペインターパラメータ取得
	 * @return パラメータ
	 */
	private Bundle getDrawPainterParams() {

		// Bundles painter options, the exchange target from DrawParams, draw settings, the chat
		// target and the business flag for the map and scrapbook screens.
		final DrawParams params = new DrawParams(false);

		Bundle opt = new Bundle();
		
		opt.putInt("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		opt.putInt("extra_no_contents_text", R.string.com_noSendData);
		opt.putInt("extra_done_text", R.string.com_send);
		opt.putInt("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
		opt.putInt("extra_back_text", R.string.com_back);
		opt.putInt("extra_back_confirm_text", R.string.msg_confrim_exit);
		opt.putBoolean("extra_from_continued", false);

		opt.putString(App.EXTRA_PARTY, params.getExchange_party());
		opt.putString(App.EXTRA_GROUP, params.getExchange_guser());
		opt.putString(App.EXTRA_USER, params.getExchange_user());

		opt.putString("draw.url", "http://chat.example:8080/draw/private");
		opt.putString("draw.act", "team");
		opt.putStringArray("draw.elements", params.getElements());
		opt.putString("draw.nickname", params.getNickname());
		opt.putString("draw.account", params.getAccount());
		opt.putString("draw.title", params.getTitle());
		opt.putBoolean("draw.feature_image", true);
		opt.putBoolean("draw.feature_receiver", params.getReceiver());
		opt.putStringArray("draw.invited_list", params.getInvitedList());
		
		// Only one of party, group and user is added, matching the loader arguments built in
		// doRefresh.
		if (mChatParam instanceof PartyChatParam) {
			opt.putString("party", ((PartyChatParam) mChatParam).targetParty);
		} else if (mChatParam instanceof GroupChatParam) {
			opt.putString("group", ((GroupChatParam) mChatParam).targetGroup);
		} else if (mChatParam instanceof UserChatParam) {
			opt.putString("user", ((UserChatParam) mChatParam).targetUser);
		}

		opt.putString("ChatParam", null);
		opt.putLong("aid", mApp.getAID());
		opt.putBoolean("biz", !TextUtils.isEmpty(mTargetBuniq));
		
		return opt;
	}

	
	/**
	 * キーガードによる入力制限中か
	 * @return 制限中ならtrue
	 */
	private boolean inKeyguardRestrictedInputMode() {
		KeyguardManager keyMgr = CtxUtil.getKeyguardManager(getApplicationContext());
		return keyMgr.inKeyguardRestrictedInputMode();
	}

	/**
	 * リフレッシュを少し遅らせて予約する
	 */
	private synchronized void doQueueRefresh() {
		// Removing the pending task before posting coalesces bursts: three messages within 200 ms
		// give one reload 200 ms after the last one.
		mMainHandler.removeCallbacks(mTaskForRefresh);
		mMainHandler.postDelayed(mTaskForRefresh, TASK_FOR_REFRESH_DELAY_MILLIS);
	}

	/**
	 * 受信
	 * @param recvParty チャンネル
	 * @param recvGroup グループ
	 * @param recvUser スレッド
	 * @param recvUserId ユーザーID
	 */
	@Override
	public void doMessageReceived(String recvParty, String recvGroup, String recvUser, long recvUserId) {

		// While locked, the reload waits for window focus.
		if (inKeyguardRestrictedInputMode()) {

			// 画面取得中（キーガード有効）は、受信完了来ても再描画しない
			mRefreshAtFocusChanged = true;

		} else {

			// Only messages for this chat cause a reload: the party key, the group name, the
			// friend plaza user id or the user address must match.
			boolean refresh = false;
			if (mChatParam instanceof PartyChatParam) {
				if (((PartyChatParam) mChatParam).targetParty.equals(recvParty)) {
					refresh = true;
				}

			} else if (mChatParam instanceof GroupChatParam) {

				if (((GroupChatParam) mChatParam).targetGroup.equals(recvGroup)) {
					refresh = true;

					// A message in this group also refreshes its member list, but only if the
					// group loader already exists.
					Bundle args2 = new Bundle();
					args2.putLong("aid", mApp.getAID());
					args2.putString("group", recvGroup.split("@")[0]);

					Loader<?> loader = getSupportLoaderManager().getLoader(LOADER_ID_GROUP);
					if (loader != null) {
						getSupportLoaderManager().restartLoader(LOADER_ID_GROUP, args2, mLoaderCallbacksGroup);
					}
				}

			}  else if (mChatParam instanceof UserChatParam && isFriendPlazaChat() && (((UserChatParam) mChatParam).targetUserId.longValue() == recvUserId)) {
				// Friend plaza chats match by numeric user id, checked before the address check
				// below.
				refresh = true;
			} else if (mChatParam instanceof UserChatParam) {
				if (((UserChatParam) mChatParam).targetUser.equals(recvUser)) {
					refresh = true;
				}
			}
			if (refresh) {
				doQueueRefresh();
			}
		}
	}

	/**
	 * クイックアクションバー
	 */
	private void prepareQuickActionGrid() {

		// Builds the top menu once; the actions depend on the chat kind and the background setting
		// always comes last. Example: a group chat gets invite, leave, edit and background; a user
		// chat gets invite to party, block, edit name and background.
		if (mQuickActionGrid == null) {

			mQuickActionGrid = new QuickActionBar(this);
			mQuickActionGrid.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BG"));
			mQuickActionGrid.setTextColorResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_TEXT"));
			
			// 通常
			final List<QuickAction> actions = new ArrayList<QuickAction>();
	
			// グループチャット
			if (mChatParam instanceof GroupChatParam) {
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), getString(R.string.com_invite)) {
					public void run() {
						doShowGroupInvite();
					}
				});
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"), getString(R.string.com_leave_group)) {
					public void run() {
						doShowGroupLeave();
					}
				});
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_EDIT"), getString(R.string.com_edit)) {
					public void run() {
						doShowEditGroup();
					}
				});
			}
	
			// パーティチャット
			if (mChatParam instanceof NewPartyChatParam) {
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), getString(R.string.com_invite)) {
					public void run() {
						doShowPartyEntry();
					}
				});
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"), getString(R.string.com_leave_party)) {
					public void run() {
						doShowPartyLeave();
					}
				});
			}
	
			// ユーザーチャット
			if (mChatParam instanceof UserChatParam) {
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), getString(R.string.com_invite)) {
					public void run() {
						doShowPartyOpen();
					}
				});
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BLOCK"), getString(R.string.com_block)) {
					public void run() {
						doBlockUser();
					}
				});
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_EDITNAME"), getString(R.string.com_topeditname)) {
					public void run() {
						Intent intent = new Intent(getApplicationContext(), EditNameActivity.class);
						intent.putExtra(App.EXTRA_USER, ((UserChatParam) mChatParam).targetUser);
						startActivity(intent);
					}
				});
			}
			actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BGSETTING"), getString(R.string.com_setting_background)) {
				public void run() {
					doShowEditBackground();
				}
			});
	
			for (QuickAction quickAction : actions) {
				mQuickActionGrid.addQuickAction(quickAction);
			}
	
			mQuickActionGrid.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {
					// The click position indexes the same actions list, so the order of the adds
					// above is the menu order; runOnUiThread runs the chosen action.
					if (actions.size() > position) {
						final QuickAction action = actions.get(position);
						if (action instanceof RunnableQuickAction) {
							runOnUiThread((RunnableQuickAction) action);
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
	 * アクション設定
	 * Combines a QuickAction menu with a run method that subclasses must provide.
	 */
	private static abstract class RunnableQuickAction extends
			QuickAction implements Runnable {

		/**
		 * コンストラクタ
		 * @param con コンテキスト
		 * @param drawableId リソースID
		 * @param title タイトル
		 */
		public RunnableQuickAction(Context con, int drawableId, CharSequence title) {
			super(con, drawableId, title);
		}

		/**
		 * 実行
		 */
		public abstract void run();
	}

	/**
	 * 転送取得
	 * @param _tid チケットID
	 */
	@Override
	public void doCallTransferGet(final String _tid) {

		// Downloads a stored file by id on a parallel task. An ok status shows the saved message;
		// a detail of system/file/not_found shows the expired message; any other failure shows
		// failed-to-save; a null result shows the network message.
		mMainHandler.post(new Runnable() {
			public void run() {
				TransferParam param = new TransferParam();
				param.username = mApp.getUsername();
				param.password = mApp.getPassword();
				param.mode = "get";
				param.fid = _tid;
				
				TransferTask task = new TransferTask(getActivity(),
						getString(R.string.com_inReceiving)) {
					@Override
					protected void onPostExecute(TransferResult result) {
						super.onPostExecute(result);

						String viewReason = null;
						
						if (result == null) {
							viewReason = getString(R.string.msg_networkDisconnected);

						} else if ("ok".equals(result.status)) {
							Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_LONG).show();
							viewReason = "";

						} else {
							// Example: detail "system/file/not_found" splits into three parts and
							// matches; "system/file" has only two parts and falls to the generic
							// message.
							String[] cols = TextUtils.split(result.detail, "/");
							if (cols.length > 2) {
								if ("system".equals(cols[0]) && "file".equals(cols[1]) && "not_found".equals(cols[2])) {
									viewReason = getString(R.string.msg_err_expired);
								}
							}
							if (viewReason == null) {
								viewReason = getString(R.string.msg_err_failedToSave);
							}
						}

						if (viewReason == null) {
							viewReason = getString(R.string.msg_serverBusy);
						}

						if (!TextUtils.isEmpty(viewReason)) {
							Toast.makeText(getApplicationContext(), viewReason, Toast.LENGTH_LONG).show();
						}
					}
				};
				AsyncTaskExecutionHelper.executeParallel(task, param);
			}
		});
	}

	/**
	 * Videoを取得
	 * @param _tid チケットID
	 */
	@Override
	public void doCallVideoGet(final String _tid) {

		// Same flow for videos through MovieTask.
		mMainHandler.post(new Runnable() {
			public void run() {
				MovieParam param = new MovieParam();
				param.username = mApp.getUsername();
				param.password = mApp.getPassword();
				param.mode = "get";
				param.fid = _tid;
				
				MovieTask task = new MovieTask(getActivity(),
						getString(R.string.com_inReceiving)) {
					@Override
					protected void onPostExecute(MovieResult result) {
						super.onPostExecute(result);

						String viewReason = null;
						
						if (result == null) {
							viewReason = getString(R.string.msg_networkDisconnected);

						} else if ("ok".equals(result.status)) {
							Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_LONG).show();
							viewReason = "";

						} else {
							String[] cols = TextUtils.split(result.detail, "/");
							if (cols.length > 2) {
								if ("system".equals(cols[0]) && "file".equals(cols[1]) && "not_found".equals(cols[2])) {
									viewReason = getString(R.string.msg_err_expired);
								}
							}
							if (viewReason == null) {
								viewReason = getString(R.string.msg_err_failedToSave);
							}
						}

						if (viewReason == null) {
							viewReason = getString(R.string.msg_serverBusy);
						}

						if (!TextUtils.isEmpty(viewReason)) {
							Toast.makeText(getApplicationContext(), viewReason, Toast.LENGTH_LONG).show();
						}
					}
				};
				AsyncTaskExecutionHelper.executeParallel(task, param);
			}
		});
	}

    /**
     * Single-callback listener used to report the success or failure of party, group and
     * conversion actions.
     */
    private interface ActionResultListener<T> {
        void onAction(T result);
    }

    /**
     * Shows the user's saved phrases; picking one sends it as plain text. Only the first four
     * items are accepted and blank phrases are ignored. The edit button opens the phrase editor.
     */
    private void doShowPhrase() {

        if (!mBlocked && !isTconnectUser && !isPublicAccount) {
            // ユーザ定型文を取得
            final String[] items = mApp.getUserCustomMessageList();
            AlertDialog.Builder builder = new AlertDialog.Builder(SoccerChatActivity.this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setItems(items,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    if (which < 4) {
                                        final String text = items[which]
                                                .trim();
                                        if (text.length() > 0) {
                                            doSendPlain(text);
                                        }
                                    }

                                }
                            }).setTitle(R.string.com_fixedPhrase);
            builder.setPositiveButton(R.string.com_edit,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(getApplicationContext(),
                                    EditCustomMessageActivity.class);
                            i.putExtra(App.EXTRA_GROUP, targetGroup);
                            startActivity(i);
                        }
                    });

            builder.show();
        }
    }

    /**
     * Opens the contact picker with the current members passed in, for adding people to this
     * new-type party.
     */
    private void doShowPartyEntry() {
        Intent intent = new Intent(getApplicationContext(),
                ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext())
                .getReadableDatabase();
        PartyChatParam chatParam = (NewPartyChatParam) mChatParam;
        List<DbExchangeParty> partyList = DbExchangeParty.findByParty(
                db, mApp.getAID(), chatParam.targetParty);
        ArrayList<String> userList = new ArrayList<String>();
        for (DbExchangeParty p : partyList) {
            userList.add(p.user);
        }
        intent.putStringArrayListExtra(App.EXTRA_PARTY_MEMBER_LIST, userList);
        startActivityForResult(intent, REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY);
    }

    /**
     * After confirmation the leave request runs. On success this party's messages and latest entry
     * are deleted locally for the current office or private mode, and the screen closes.
     */
    private void doShowPartyLeave() {

        new CustomAlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_confirm_leave_party)
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.com_leave_party,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();

                                doPartyLeave(new ActionResultListener<Boolean>() {

                                    @Override
                                    public void onAction(Boolean result) {
                                        if (result) {
                                            Long aid = mApp.getAID();
                                            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
                                            final boolean office = "office".equals(mApp.getAppMode());
                                            DbExchange.deleteByParty(db, aid, ((NewPartyChatParam)mChatParam).targetParty, office);
                                            DbLatestMessage.deleteByParty(db, aid, ((NewPartyChatParam)mChatParam).targetParty, office);
                                            doBackToMain();
                                        }
                                    }
                                });
                            }
                        }).create().show();
    }

    /**
     * Opens the contact picker excluding the current partner; onActivityResult adds the partner
     * back to the chosen list.
     */
    private void doShowPartyOpen() {
        Intent intent = new Intent(getApplicationContext(),
                ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
        if (mChatParam instanceof UserChatParam) {
            String targetUser = ((UserChatParam) mChatParam).targetUser;
            List<String> excludeList = new ArrayList<String>(1);
            excludeList.add(targetUser);
            intent.putExtra(App.EXTRA_EXCLUDE_LIST,
                    (ArrayList<String>) excludeList);
        }
        startActivityForResult(intent, REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN);
    }

    /**
     * Sends the chosen members to the party API in entry mode with the party name. Success shows
     * the invited message, and a null failure reply the network message.
     */
    private void doPartyEntry(final List<String> targetMemberList) {
        final Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(getActivity()));
        param.putString("mode", "entry");
        param.putString("username", mApp.getUsername());
        param.putString("password", mApp.getPassword());
        param.putString("partyname",
                ((NewPartyChatParam) mChatParam).targetParty);
        param.putStringArray(
                "members[]",
                targetMemberList.toArray(new String[targetMemberList.size()]));
        ApiHelper.call(SoccerChatActivity.this,
                "https://api.chat-service.example/api/001/party.php", param,
                new ApiHelper.CallAdapter(SoccerChatActivity.this) {

                    @Override
                    public boolean onSuccess(JSONObject j) {
                        Toast.makeText(getApplicationContext(),
                                R.string.msg_info_invited, Toast.LENGTH_SHORT)
                                .show();
                        return true;
                    }

                    @Override
                    public void onFailure(JSONObject j) {
                        if (j == null) {
                            Toast.makeText(
                                    mApp,
                                    SoccerChatActivity.this
                                            .getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Opens a new party with these members. The reply is handled like setUpCallBack without a
     * painter image, and each other name gets a fixed domain suffix.
     */
    private void doPartyOpen(final List<String> targetMemberList) {
        final Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(getActivity()));
        param.putString("mode", "open");
        param.putString("username", mApp.getUsername());
        param.putString("password", mApp.getPassword());
        param.putStringArray(
                "members[]",
                targetMemberList.toArray(new String[targetMemberList.size()]));
        ApiHelper.call(SoccerChatActivity.this,
                "https://api.chat-service.example/api/001/party.php", param,
                new ApiHelper.CallAdapter(SoccerChatActivity.this) {

                    @Override
                    public boolean onSuccess(JSONObject j) {
                        j.optString("mode");
                        String partyName = j.optString("partyname");

                        final String selfName = mApp.getUsername();
                        JSONArray ar = j.optJSONArray("userList");
                        Set<String> party = new HashSet<String>();
                        boolean isSelfContained = false;
                        if (null != ar && 0 < ar.length()) {
                            String name;
                            for (int i = 0, n = ar.length(); i < n; ++i) {
                                name = ar.optString(i);
                                if (!TextUtils.isEmpty(name)) {
                                    if (selfName.equals(name)) {
                                        isSelfContained = true;
                                    } else {
                                        party.add(name + "@talk.example");
                                    }
                                }
                            }
                        }
                        // The party is used only if the reply lists the own user.
                        if (!isSelfContained) {
                            return false;
                        }

                        final boolean office = "office".equals(mApp.getAppMode());
                        if (mApp.prepareParty(new Date(), mApp.getUsername(), partyName, party, office)) {
                            Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                            intent.putExtra(App.EXTRA_PARTY, partyName);
                            startActivity(intent);
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public void onFailure(JSONObject j) {
                        if (j == null) {
                            Toast.makeText(
                                    mApp,
                                    SoccerChatActivity.this
                                            .getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * Leaves the party through a JSON task behind a non-cancellable progress dialog. Success needs
     * a status of ok; otherwise a check-connection toast appears. The listener receives the
     * outcome in every case.
     */
    private void doPartyLeave(final ActionResultListener<Boolean> listener) {
        final Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(getActivity()));
        param.putString("mode", "leave");
        param.putString("username", mApp.getUsername());
        param.putString("password", mApp.getPassword());
        param.putString("partyname",
                ((NewPartyChatParam) mChatParam).targetParty);
        AsyncTaskExecutionHelper.executeParallel(new BaseJsonTask(
                "https://api.chat-service.example/api/001/party.php", getActivity()) {
            private ProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                mProgressDialog = new ProgressDialog(SoccerChatActivity.this.getActivity());
                mProgressDialog.setMessage(SoccerChatActivity.this.getText(R.string.msg_inProgress));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                mProgressDialog.dismiss();
                boolean isSuccess = false;
                String message = null;
                if (result != null) {
                    if ("ok".equals(result.optString("status"))) {
                        isSuccess = true;
                        message = "";
                    }
                }
                if (message == null) {
                    message = SoccerChatActivity.this.getString(R.string.msg_err_failed_checkConnection);
                }
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(SoccerChatActivity.this.getApplicationContext(), message,
                            Toast.LENGTH_LONG).show();
                }
                if (null != listener) {
                    listener.onAction(isSuccess);
                }
            }
        }, new Bundle[] { param });
    }

    /**
     * Opens the group screen for the current group.
     */
    private void doShowGroupInvite() {
        Intent intent = new Intent(getApplicationContext(),
                GroupActivity.class);
        intent.putExtra(App.EXTRA_GROUP,
                ((GroupChatParam) mChatParam).targetGroup);
        startActivity(intent);
    }

    /**
     * Splits the loaded group contacts into members and invitees for the edit screen, skipping
     * null entries. It reads mGroupContactInfoList from the group loader.
     */
    private void doShowEditGroup() {

        Intent intent = new Intent(getApplicationContext(),
                GroupEditActivity.class);
        intent.putExtra(App.EXTRA_GROUP,
                ((GroupChatParam) mChatParam).targetGroup);
        ArrayList<String> memberList = new ArrayList<String>();
        ArrayList<String> inviteList = new ArrayList<String>();
        for (GroupContactInfo c : mGroupContactInfoList) {
            if (c != null) {
                if ("member".equals(c.state)) {
                    memberList.add(c.user);
                } else if ("invite".equals(c.state)) {
                    inviteList.add(c.user);
                }
            }
        }
        intent.putStringArrayListExtra(App.EXTRA_MEMBER_LIST, memberList);
        intent.putStringArrayListExtra(App.EXTRA_INVITE_LIST, inviteList);
        startActivity(intent);
    }

    /**
     * On confirmation, leaves the group and closes the screen on success.
     */
    private void doShowGroupLeave() {
        new CustomAlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_confirm_leave_group)
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.com_leave_group,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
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
     * The group name is sent without its "@" part; the listener gets true on success and false on
     * any failure.
     */
    private void doGroupLeave(final ActionResultListener<Boolean> listener) {
        final Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(getActivity()));
        param.putString("mode", "leave");
        param.putString("username", mApp.getUsername());
        param.putString("password", mApp.getPassword());
        param.putString("groupname", ((GroupChatParam) mChatParam).targetGroup
                .split("@")[0]);
        ApiHelper.call(SoccerChatActivity.this,
                "https://api.chat-service.example/api/001/group.php", param,
                new ApiHelper.CallAdapter(SoccerChatActivity.this) {

                    @Override
                    public boolean onSuccess(JSONObject j) {
                        Toast.makeText(getApplicationContext(),
                                R.string.msg_info_leavedGroup,
                                Toast.LENGTH_SHORT).show();
                        if (null != listener) {
                            listener.onAction(true);
                        }
                        return true;
                    }

                    @Override
                    public void onFailure(JSONObject j) {
                        super.onFailure(j);
                        if (j == null) {
                            Toast.makeText(
                                    mApp,
                                    SoccerChatActivity.this
                                            .getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                        }
                        if (null != listener) {
                            listener.onAction(false);
                        }
                    }
                });
    }

    /**
     * Converts an old party and closes the screen on success.
     */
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
     * Blocks the partner. It needs network and a communicable transport, then removes the partner
     * from the contact roster when present. Only then is the block added to a local editor and the
     * whole block list sent to the update API; the editor is committed and the input state
     * refreshed only after the server accepts it.
     */
    private void doBlockUser() {
        String target = ((UserChatParam) mChatParam).targetUser;

        boolean status = false;
        final CoreService svc = getCoreService();
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(),
                    R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
                    .show();
        } else if (!CoreService.isCommunicable(svc)) {
            Toast.makeText(getApplicationContext(),
                    R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT)
                    .show();
        } else if (!svc.exiContact2(target) || svc.delContact2(target)) {
            // Reached when the partner is not a contact, or when removing the contact succeeded.
            status = true;
        }

        if (status) {
            final BlockManager.BlockEditor edit = BlockManager.getInstance(
                    getApplicationContext()).edit();
            edit.add(UserUtil.parseUsername(target));

            final Bundle param = new Bundle();
            param.putAll(CtxUtil.getCommonApiParam(getActivity()));
            param.putString("username", mApp.getUsername());
            param.putString("password", mApp.getPassword());
            Iterator<Map.Entry<String, String>> it = edit.iterator();
            if (!it.hasNext()) {
                // 空のdata[block]パラメータを挿入
                param.putString("data[block]", "");
            }
            while (it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                String user = e.getKey();
                String status_value = e.getValue();
                // Each entry becomes a key such as data[block][u1][status] holding its status
                // value.
                param.putString(String.format("%s[%s][status]", "data[block]", user), status_value);
            }
            ApiHelper.call(getActivity(), "https://api.chat-service.example/api/001/update.php",
                    param, new ApiHelper.CallAdapter(getActivity()) {

                        @Override
                        public boolean onSuccess(JSONObject j) {
                            edit.commit();
                            doChangeMode();
                            return true;
                        }
                    });
        }
    }

    /**
     * Turns an old party into a new one. The server opens a party with the old members, then the
     * party key is renamed in exchange_party and exchange within one transaction. Both updates
     * must change at least one row, otherwise the transaction is rolled back and a failure toast
     * is shown. A reply without a party name returns false.
     */
    private void doConvertParty(
            final ActionResultListener<Boolean> listener) {
        final OldPartyChatParam chatParam = (OldPartyChatParam) mChatParam;
        final Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(getActivity()));
        param.putString("mode", "open");
        param.putString("username", mApp.getUsername());
        param.putString("password", mApp.getPassword());
        ArrayList<String> members = new ArrayList<String>();
        for (String t : chatParam.targetUserList) {
            if (!TextUtils.isEmpty(t)) {
                members.add(t.split("@")[0]);
            }
        }
        param.putStringArray("members[]", members.toArray(new String[members
                .size()]));
        ApiHelper.call(SoccerChatActivity.this,
                "https://api.chat-service.example/api/001/party.php", param,
                new ApiHelper.CallAdapter(SoccerChatActivity.this) {

                    @Override
                    public boolean onSuccess(JSONObject j) {
                        // A null reply is reported as a network error and the listener gets false.
                        if (j == null) {
                            Toast.makeText(
                                    mApp,
                                    SoccerChatActivity.this
                                            .getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                            if (null != listener) {
                                listener.onAction(false);
                            }
                            return true;
                        }
                        String partyName = j.optString("partyname");
                        if (TextUtils.isEmpty(partyName)) {
                            return false;
                        }

                        final Long aid = mApp.getAID();

                        final SQLiteDatabase db = DbHelper.getInstance(
                                getApplicationContext())
                                .getWritableDatabase();

                        // Example: two exchange_party rows and five exchange rows renamed set ok
                        // and commit; if no exchange row matches, ok turns false and
                        // endTransaction rolls back the first update too.
                        boolean ok = false;
                        db.beginTransaction();
                        try {
                            ContentValues values;

                            values = new ContentValues();
                            values.put("party",
                                    partyName);
                            ok = 1 <= db
                                    .update("exchange_party",
                                            values,
                                            String.format(
                                                    "%s = ? AND %s = ?",
                                                    "aid",
                                                    "party"),
                                            new String[] { String.valueOf(aid),
                                                    chatParam.targetParty });

                            if (ok) {
                                values = new ContentValues();
                                values.put("party",
                                        partyName);
                                ok = 1 <= db
                                        .update("exchange",
                                                values,
                                                String.format(
                                                        "%s = ? AND %s = ?",
                                                        "aid",
                                                        "party"),
                                                new String[] {
                                                        String.valueOf(aid),
                                                        chatParam.targetParty });
                            }

                            if (ok) {
                                db.setTransactionSuccessful();
                            }
                        } finally {
                            db.endTransaction();
                        }

                        if (!ok) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.msg_err_failedToConvertIntoNewType,
                                    Toast.LENGTH_SHORT).show();
                            if (null != listener) {
                                listener.onAction(false);
                            }
                            return true;
                        }

                        Toast.makeText(getApplicationContext(),
                                R.string.msg_info_convertedIntoNewType,
                                Toast.LENGTH_SHORT).show();
                        if (null != listener) {
                            listener.onAction(true);
                        }
                        return true;
                    }

                    @Override
                    public void onFailure(JSONObject j) {
                        super.onFailure(j);
                        if (null != listener) {
                            listener.onAction(false);
                        }
                    }
                });
    }

    /**
     * Background menu: gallery and camera both go through cropping, and the third item clears the
     * saved background.
     */
    private void doShowEditBackground() {
        // 背景を変更する
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(this)
                .setItems(getResources().getStringArray(R.array.chat_select_backgrond), new DialogInterface.OnClickListener() {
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
                        }
                    }
                });

        builder.create().show();
    }

    // 未読件数ラベルエリアの表示・非表示を切り替える
    private void switchGroupOverlay() {
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            closeGroupOverlay(null);
        } else {
            openGroupOverlay();
        }
    }

    // 未読件数ラベルエリアを表示する
    private void openGroupOverlay() {
        // Opens only when the overlay is enabled and hidden; the animation makes it visible when
        // it starts.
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

    // 未読件数ラベルエリアを閉じる
    @Override
    public void closeGroupOverlay(Animation.AnimationListener al) {
        // A given listener replaces the default on the shared animation, so the caller must hide
        // the overlay itself, as onClick does; without one the overlay is set GONE at the end.
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            if (mAnimMoveOutTop == null) {
                mAnimMoveOutTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_out_top_self);
            }
            if (al != null) {
                mAnimMoveOutTop.setAnimationListener(al);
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
     * Counts entries in state member; a null list gives 0.
     */
    private Integer getCountGroupMember(List<GroupContactInfo> members){
        Integer count = 0;
        if(members != null){
            for(GroupContactInfo member : members){
                if("member".equals(member.state)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * グリーティングのダウンロードを確認するダイアログを表示します。
     */
    @Override
    public void showInAvailableGreetingDialog(ChatInfo.GreetingBody greetingBody) {
        // Asks whether to download greeting data. On OK a progress dialog appears and the download
        // starts, and mGreetingDownloadReceiver updates and closes it. When it closes, status 2
        // opens the greeting editor or the preview of the given greeting, and status 1 cancels the
        // download.
        CustomAlertDialog.Builder dialogBuilder = new CustomAlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_confirm_greeting_download))
                .setCancelable(false);
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // ダウンロードの進捗を表示する
                mProgressDialog = new ProgressDialog(SoccerChatActivity.this);
                mProgressDialog.setMessage(getString(R.string.com_downloading_update));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMax(100);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                mGreetingManager.download();
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface progress) {
                        int status = mApp.getGreetingDownloadStatus();
                        if (status == 2) {
                            if (greetingBody == null) {
                                doStartGreeting(false);
                            } else {
                                doStartPreview(greetingBody.getGreetingBg(),
                                        greetingBody.getGreetingChara(), greetingBody.getGreetingOthers(),
                                        greetingBody.getGreetingCaligra(), greetingBody.getGreetingCaligraX(),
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
        // ダイアログを表示する
        dialogBuilder.create().show();
    }

    /**
     * Requests the game's QR code for the saved team and opens the QR screen with the reply; it
     * needs mGame and a team id.
     */
    private void getDataQRCode() {
        if (mGame == null) return;
        TeamInfo teamInfo = TeamSharePreferences.getInstance(this).getTeam();
        if (teamInfo == null || CtxUtil.checkStringEmptyBoolean(teamInfo.getTeamId())) return;
        BaseCallbackTask<GetQRCodeResponse> task = new GetQRCodeTask(this.getActivity(), teamInfo.getTeamId(), String.valueOf(mGame.getGameId()));
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object resBody, Headers responseHeaders) {
                GetQRCodeResponse getQRCodeResponse = (GetQRCodeResponse)resBody;
                if(getQRCodeResponse != null){
                    CreateQRCodeActivity.start(SoccerChatActivity.this,getQRCodeResponse);
                }
            }

            @Override
            public void onError(Object resBody, Headers responseHeaders) {
                Log.d("Error....","...........");
            }

            @Override
            public void onFailed(Integer errStringRes) {

            }
        }));

    }

    /**
     * Switches the list to multiple choice for forwarding, hides the input and checks the
     * long-pressed row. ChatAdapter.sViewMode is static, so the mode is shared across instances.
     */
    @Override
    public void changeDisplayTransferMessage(int position) {
        // 入力オーバーレイ非表示
        // リストは転送用に変更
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
     * Same as transfer mode, but shows the delete button.
     */
    @Override
    public void changeDisplayDeleteMessage(int position) {
        // 入力オーバーレイ非表示
        // リストは削除用に変更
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
     * Restores normal mode: input shown, action buttons hidden and choices cleared, all posted to
     * mMainHandler.
     */
    @Override
    public void changeDisplayNormalMessage() {
        // 入力オーバーレイ表示
        // リストは表示用に変更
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
     * 少なくとも1つのメッセージがチェックされているかどうかを調べます。
     */
    private boolean isCheckedAnyMessage() {
        boolean isChecked = false;

        // 少なくとも1つのアイテムがチェックされているかどうかを調べる
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                isChecked = true;
                break;
            }
        }

        return isChecked;
    }

    /**
     * A nonzero position forwards that row only; 0 forwards every checked row. Only talk rows
     * carry an exchange id, so other rows are skipped. The ids go to the contact picker, and
     * normal mode returns.
     */
    private void doTransferMessage(int position) {
        ArrayList<Integer> exchangeIdList = new ArrayList<Integer>();

        if (position != 0) {
            // 位置が指定された場合、その位置のアイテムを転送する

            ChatInfo info = (ChatInfo) myListView.getItemAtPosition(position);
            if (info instanceof TalkChatInfo) {
                TalkChatInfo talkInfo = (TalkChatInfo) info;
                exchangeIdList.add(Integer.valueOf(talkInfo.getExchangeId()));
            }
        } else {
            // 位置が0の場合、チェックが付いているアイテムを転送する

            if (!isCheckedAnyMessage()) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
                return;
            }

            for (int i = 0; i < myListView.getCount(); i++) {
                if (myListView.isItemChecked(i)) {
                    ChatInfo info = (ChatInfo) myListView.getItemAtPosition(i);
                    if (info instanceof TalkChatInfo == false) {
                        continue;
                    }

                    TalkChatInfo talkInfo = (TalkChatInfo) info;
                    exchangeIdList.add(Integer.valueOf(talkInfo.getExchangeId()));
                }
            }
        }

        // 転送先選択画面へ遷移する
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putIntegerArrayListExtra(App.EXTRA_EXCHANGE_ID_LIST, exchangeIdList);
        startActivity(intent);

        // 画面表示をノーマルモードに変更する
        changeDisplayNormalMessage();
    }

    /**
     * Asks before deleting the checked rows on this device only.
     */
    private void confirmDeleteLocalMessage() {

        if (!isCheckedAnyMessage()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
            return;
        }

        // ダイアログを構築する
        CustomAlertDialog.Builder dialogBuilder = new CustomAlertDialog.Builder(getActivity())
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
                .setPositiveButton(getString(R.string.com_delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                doDeleteLocalMessage();
                            }
                        });

        // ダイアログを表示する
        dialogBuilder.create().show();
    }

    /**
     * メッセージを同期削除するかどうか確認するダイアログを表示します。
     */
    private void confirmDeleteSyncMessage() {

        if (!isCheckedAnyMessage()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
            return;
        }

        // Three choices: delete own copies only, delete through the sync request, or cancel.
        String message = getString(R.string.msg_confirm_message_sync_delete);

        // ダイアログを構築する
        DeleteAlertDialog.Builder dialogBuilder = new DeleteAlertDialog.Builder(getActivity())
                .setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.com_delete_myself,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doDeleteLocalMessage();
                                dialog.dismiss();
                            }
                        })
                .setSubButton(R.string.com_delete_sync,
                        new DialogInterface.OnClickListener() {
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
                });
        // ダイアログを表示する
        dialogBuilder.create().show();
    }

    /**
     * ローカルのメッセージを削除して画面上から消します。
     */
    private void doDeleteLocalMessage() {

        // 削除対象のIDを取得する
        List<Integer> ids = new ArrayList<Integer>();
        // Friend plaza rows are deleted by their plaza message id, and other rows by their
        // exchange id.
        List<Long> friendIds = new ArrayList<Long>();
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo info = (ChatInfo) myListView.getItemAtPosition(i);
                if (info instanceof TalkChatInfo == false) {
                    continue;
                }

                TalkChatInfo talkInfo = (TalkChatInfo) info;
                if (isFriendPlazaChat()) { // フレンドプラザ投稿
                    ids.add(Integer.valueOf(talkInfo.getFriendPlazaMessageId()));
                    friendIds.add(Long.valueOf(talkInfo.getFriendPlazaUserId()));
                } else {
                    ids.add(Integer.valueOf(talkInfo.getExchangeId()));
                }
            }
        }

        // 該当のメッセージを削除する
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

        if (isFriendPlazaChat()) { // フレンドプラザ投稿
            DbFriendplazaMessage.deleteByIdList(db, ids);
        } else {
            // After the exchange rows are deleted, the conversation's latest_message row is
            // rebuilt from the newest remaining message, or removed when none remains.
            DbExchange.deleteByIdList(db, ids);

            // 削除後の最新メッセージでLatestMessageを更新する。最新メッセージがなければ削除する
            String user = "";
            String party = "";
            String gUser = "";
            if (mChatParam instanceof UserChatParam) {
                user = ((UserChatParam) mChatParam).targetUser;
            } else if (mChatParam instanceof GroupChatParam) {
                gUser = ((GroupChatParam) mChatParam).targetGroup;
            } else if (mChatParam instanceof PartyChatParam) {
                party = ((PartyChatParam) mChatParam).targetParty;
            }
            //最新メッセージ取得
            DbExchange exchange = null;
            if (mChatParam instanceof UserChatParam) {
                exchange = DbExchange.getLatestExchangeByUser(db, user);
            } else if (mChatParam instanceof GroupChatParam) {
                exchange = DbExchange.getLatestExchangeByGroup(db, gUser);
            } else if (mChatParam instanceof PartyChatParam) {
                exchange = DbExchange.getLatestExchangeByParty(db, party);
            }
            //最新メッセージを保存
            if (exchange != null) {
                DbLatestMessage latest_message = new DbLatestMessage();
                String aid = Long.toString(mApp.getAID());
                String sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ?";
                String[] args;
                if (!TextUtils.isEmpty(party)) {  //パーティリンクの場合
                    sql += " AND latest_message.party = ?";
                    args = new String[]{aid, party};
                } else if (!TextUtils.isEmpty(gUser)) { //グループリンクの場合
                    sql += " AND latest_message.guser = ?";
                    args = new String[]{aid, gUser};
                } else {               // 個チャ
                    sql += " AND latest_message.user = ?";
                    sql += " AND COALESCE(LENGTH(latest_message.party),0) < 1";
                    sql += " AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                    args = new String[]{aid, String.valueOf(user)};
                }
                // As in doSendMessageNoToast, the id of an existing row is reused.
                Cursor cursor = db.rawQuery(sql, args);
                if (cursor != null && cursor.moveToFirst()) {
                    latest_message.id = cursor.getLong(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
                latest_message.aid = exchange.aid;
                latest_message.party = exchange.party;
                latest_message.user = exchange.user;
                latest_message.type = exchange.type;
                latest_message.body = exchange.body;
                latest_message.extra = exchange.extra;
                latest_message.datetime = exchange.datetime;
                latest_message.uuid = exchange.uuid;
                latest_message.guser = exchange.guser;
                latest_message.biz = exchange.biz;
                latest_message.save(db);
            } else {
                if (mChatParam instanceof UserChatParam) {
                    DbLatestMessage.deleteByUser(db, mApp.getAID(), user, "office".equals(mApp.getAppMode()));
                } else if (mChatParam instanceof GroupChatParam) {
                    DbLatestMessage.deleteByGroup(db, mApp.getAID(), gUser, "office".equals(mApp.getAppMode()));
                } else if (mChatParam instanceof PartyChatParam) {
                    DbLatestMessage.deleteByParty(db, mApp.getAID(), party, "office".equals(mApp.getAppMode()));
                }
            }
            
        }
        // 画面表示を更新する
        doRefresh(false, false, false);

        // 画面表示をノーマルモードに変更する
        changeDisplayNormalMessage();
    }

    /**
     * メッセージを同期削除します。
     */
    private void doDeleteSyncMessage() {
        // Collects every checked talk row for doSendSyncDelete.
        List<TalkChatInfo> targetExchanged = new ArrayList<TalkChatInfo>();

        // 削除対象のIDを取得する
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo info = (ChatInfo) myListView.getItemAtPosition(i);
                if (info instanceof TalkChatInfo == false) {
                    continue;
                }

                TalkChatInfo talkInfo = (TalkChatInfo) info;
                targetExchanged.add(talkInfo);
            }
        }

        // 同期削除リクエストをサーバ側へ送信する
        doSendSyncDelete(targetExchanged);
    }

    /**
     * Lets the adapter check or uncheck a row in multiple choice mode.
     */
    @Override
    public void setItemChecked(int position, boolean value) {
        myListView.setItemChecked(position, value);
    }

	// EmojiViewPagerの初期化
	private void initialEmojiViewPager() {
		// アダプターを作成する
		mEmojiPagerAdapter = new EmojiPagerAdapter(
				getApplicationContext(), mEmojiSparseArray,
				new EmojiPagerAdapter.IEmojiPagerAdapterListener() {

					@Override
					public void onGridItemClicked(Res.Emo emo) {
						// A tapped emoji is inserted at the cursor and recorded in the history.
						doEmojiGridItemClicked(emo);
						refreshEmojiHistory(emo);
					}

				}
		);

		// リスナーを設定する
		myEmojiViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// タブの選択状態を更新する
				if (null != mSelectedEmojiTab) {
					mSelectedEmojiTab.setSelected(false);
				}
				// Page and tab indexes are the same, because refreshEmoji adds one tab per page in
				// the same order.
				mSelectedEmojiTab = myEmojiTabLayout.getChildAt(position);
				mSelectedEmojiTab.setSelected(true);
				// 選択中のタブを保存する
				mApp.setChatEmojiLastSelectCategory((String) mSelectedEmojiTab.getTag());
				scrollToSelectedTabPrompt(position, myEmojiTabScroll, mSelectedEmojiTab);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// アダプターを設定する
		myEmojiViewPager.setAdapter(mEmojiPagerAdapter);

		// タブと中身を作る
		refreshEmoji();
	}

	/**
	 * Rebuilds emoji tabs and pages from Res: one tab per category, keyed like the source array,
	 * with the category taken from the first emoji of each list.
	 */
	private void refreshEmoji() {
		// フルセットのエモジを用意する
		mEmojiSparseArray.clear();
		myEmojiTabLayout.removeAllViews();

		// フルセットエモジを追加する
		final SparseArray<List<Res.Emo>> sa = Res.getEmojiSparseArray();

        int cnt = sa.size();
        for (int i = 0; i < cnt; i++) {
            int key = sa.keyAt(i);
            List<Res.Emo> emoList = sa.valueAt(i);
            Res.EmoCategory category = emoList.get(0).getEmoCategory();
            addEmojiTab(category);
            mEmojiSparseArray.put(key, emoList);
        }

		// 反映する
		mEmojiPagerAdapter.notifyDataSetChanged();

		// 初期タブの選択状態を設定する
		setInitialSelectedEmojiTab();
	}

	/**
	 * The tab text is the category code covered by an image span, so the tab shows the category
	 * picture.
	 */
	private void addEmojiTab(Res.EmoCategory category) {
		String label = category.getCode();
		View v = getLayoutInflater().inflate(R.layout.tab_chat_item, myStampTabLayout, false);

		// レイアウトを設定する
		TextView text = (TextView) v.findViewById(R.id.myText);

        // テキストを設定する
        SpannableStringBuilder ssb = new SpannableStringBuilder(label);
        Drawable drawable = category.getDrawableForAnim(getApplicationContext(), text);
        ssb.setSpan(ResUtil.createSpan(getApplicationContext(), drawable), 0,
                ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(ssb);

		// リスナーを設定する
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View tab) {

				// A tab that is already selected ignores taps.
				if (tab.isSelected()) {
					return;
				}

				String code = (String) tab.getTag();

				// 選択肢を更新する
				int index = getEmojiTabIndex(code);
				myEmojiViewPager.setCurrentItem(index);
				if (mSelectedEmojiTab != null) {
					mSelectedEmojiTab.setSelected(false);
				}
				mSelectedEmojiTab = tab;
				mSelectedEmojiTab.setSelected(true);

				// 選択中のタブを保存する
				mApp.setChatEmojiLastSelectCategory(code);

				// エモジ履歴を消す
				switchHistoryGridVisible(false);
			}
		});

		// タグは切り替えする用のIDとして使う
		v.setTag(category.getCode());

		// 追加する
		myEmojiTabLayout.addView(v);
	}

	/**
	 * Restores the last emoji category: the history grid, a named tab, or the first tab when the
	 * saved code is unknown.
	 */
	private void setInitialSelectedEmojiTab() {
		int index = -1;

		// エモジ履歴かどうかを確認する
		final String code = mApp.getChatEmojiLastSelectCategory();
		if ("TAB_HISTORY".equals(code)) {
			// エモジ履歴を表示する
			switchHistoryGridVisible(true);
		} else {
			// エモジ履歴を消す
			switchHistoryGridVisible(false);

			// フルセットエモジに目当てのタブを探す
			index = getEmojiTabIndex(code);

			if (index == -1) {
				// タブがない場合、最初のタブを選ぶ
				index = 0;
			}

			// タブの選択状態を更新する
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
	 * Returns the index of the child whose tag equals code, or -1. The loop starts at -1;
	 * getChildAt returns null there, and the null check skips it.
	 */
	private int getEmojiTabIndex(String code) {
		// タブが一致するものを探す
		int index = -1;
		int count = myEmojiTabLayout.getChildCount();
		for (int i = index; i < count; i++) {
			View view = myEmojiTabLayout.getChildAt(i);
			if (view == null) {
				continue;
			}
			String view_code = (String) view.getTag();
			if (view_code.equals(code)) {
				return i;
			}
		}
		return -1;
	}

	// EmojiGridItemがClickした
	private void doEmojiGridItemClicked(Res.Emo emo) {
		// テキスト入力カーソルに追加する
		Drawable drawable = emo.getDrawableForAnim(getApplicationContext(), myMessage);
		// Inserts the emoji key in parentheses at the cursor, covers that text with an image span
		// and moves the cursor after it. Example: key smile at cursor 4 inserts (smile), 7
		// characters, spans 4 to 11 and sets the cursor to 11. The text keeps the code, so sending
		// it sends the code.
		String key = "(" + emo.getKey() + ")";
		Object span = ResUtil.createSpan(getApplicationContext(), drawable);
		int startIndex = myMessage.getSelectionStart();
		int endIndex = startIndex + key.length();
		Editable editable = myMessage.getEditableText();
		editable.insert(startIndex, key);
		editable.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		myMessage.setSelection(endIndex);
	}

	// StampViewPagerの初期化
	private void initialStampViewPager() {
		// Stamp
        // アダプターを作成する
        mStampPagerAdapter = new StampPagerAdapter(
                getApplicationContext(), mStampSparseArray,
                new StampPagerAdapter.IStampPagerAdapterListener() {

                    @Override
                    public void onGridItemClicked(final String key) {
                        // With previews on, the first tap opens the preview, and tapping the same
                        // stamp while its preview is open sends it. With previews off, a tap sends
                        // at once. Each send takes the send lock, and friend plaza chats confirm
                        // the partner's status first.
                        if (mStampPreview.isOpen() && key.equals(mStampPreview.getStampKey()) && !SoccerChatActivity.this.isSending) {
                            SoccerChatActivity.this.lockSendMessage();
                            if (isFriendPlazaChat()) {
                                // ユーザー状態を確認してから送信する
                                executeCheckUserStatus(true, true, new Runnable() {
                                    @Override
                                    public void run() {
                                        doSendStamp(key);
                                    }
                                });
                            } else {
                                doSendStamp(key);
                            }
                        } else if (mApp.getEnableStampPreview()) {
                            mStampPreview.setStampKey(key);
                            mStampPreview.open();
                        } else if (!SoccerChatActivity.this.isSending) {
                            SoccerChatActivity.this.lockSendMessage();
                            if (isFriendPlazaChat()) {
                                // ユーザー状態を確認してから送信する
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

					// A long press always previews, whatever the preview setting.
					@Override
					public void onGridItemLongClicked(String key) {
						// プレビュー
						mStampPreview.setStampKey(key);
						mStampPreview.open();
					}

				@Override
				public void onDownloadClicked(String code) {
					// mDenyCloseBottom keeps the pad through the next doFinalize. The corner tab
					// opens the free stamp section, and any other code the pack's detail page.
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
                }
        );

        // リスナーを設定する
        myStampViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // タブの選択状態を更新する

                if (null != mSelectedStampTab) {
                    mSelectedStampTab.setSelected(false);
                }
                mSelectedStampTab = myStampTabLayout.getChildAt(position);

                // The corner tab is never shown as selected or saved as the last category.
                if (mSelectedStampTab != null &&
                    !"TAB_GO_CORNER".equals(mSelectedStampTab.getTag())) {
                    mSelectedStampTab.setSelected(true);

                    // 選択中のタブを保存する
                    mApp.setChatStampLastSelectCategory((String) mSelectedStampTab.getTag());
                    scrollToSelectedTabPrompt(position, myStampTabScroll, mSelectedStampTab);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // アダプターを設定する
        myStampViewPager.setAdapter(mStampPagerAdapter);

        // タブと中身を作る
        refreshStamp();
	}

	/**
	 * Rebuilds the stamp tabs from locally owned packs. Tabs are added in pack order with the
	 * corner tab last, while each pack's entries load asynchronously into the slot at its tab's
	 * index; empty lists are put first so the pager has a slot per pack. With no packs only the
	 * corner tab is added, and a failed load leaves the strip empty.
	 */
	private void refreshStamp() {
		myStampTabLayout.removeAllViews();
		// 一旦クリアする
		mStampSparseArray.clear();
		// ローカルスタンプを用意する
		mStampManager.loadPackList(false, true, new StampManager.OnStampPackListLoadListener() {
			@Override
			public void onStampPackListLoaded(boolean success, List<DbStampPack> list) {
				if (!success) {
					// 異常終了
					return;
				}
				if(list.size() == 0) {
					// スタンプが未保有の場合
					// タブを表示
					addStamp("TAB_GO_CORNER", false);
					if (mStampPagerAdapter
											!= null) {
										// 反映する
										mStampPagerAdapter
											.notifyDataSetChanged();
									}
				} else {
					// 先にリストを作っておく
					int size = list.size();
					for (int i = 0; i < size; i++) {
					    mStampSparseArray.put(i, new ArrayList<DbStampEntry>());
						// 反映する
						if (mStampPagerAdapter != null) {
							mStampPagerAdapter.notifyDataSetChanged();
						}
					}
					// リスト終端にコーナーへのタブを追加する
					DbStampPack entry = new DbStampPack();
					// Appends the corner tab as a pseudo pack; no slot is put for it, since the
					// slots were made before it was added.
					list.add(entry);
					entry.code = "TAB_GO_CORNER";
					// タブを表示
	                size = list.size();
	                for (int i = 0; i < size; i++) {
	                    addStamp(list.get(i).code, false);
	                }
				}
			}
		});
	}

	/**
	 * Adds one stamp tab. A pack tab loads its icon, shows the sound mark for codes starting with
	 * o, then loads its entries into the page slot. addFirst inserts the tab and page at position
	 * 0 and shifts the other slots up; otherwise the slot is the tab's current index. The corner
	 * tab gets a fixed icon and sets the initial selection and scroll.
	 */
	private void addStamp(final String code, final boolean addFirst) {
		// UI用意
		// レイアウトを読み込み
		final View view = getLayoutInflater().inflate(R.layout.tab_chat_item, myStampTabLayout, false);

		if (!"TAB_GO_CORNER".equals(code)) {
			// スタンプ
			mStampManager.loadPackTab(code, new StampManager.OnLocalStampLoadListener() {
				@Override
				public void onLocalStampLoaded(boolean success, Bitmap bitmap) {
					if (success) {
					    // The icon bitmap is marked as 320 dpi, which sets the scale it is drawn
					    // at.
					    bitmap.setDensity(320);
						// 画像を設定する
						ImageView iconView = (ImageView) view.findViewById(R.id.icon);
						iconView.setImageBitmap(bitmap);
						// 音マークを表示する
						if (code.startsWith("o")) {
							view.findViewById(R.id.mySoundCheck).setVisibility(View.VISIBLE);
						} else {
							view.findViewById(R.id.mySoundCheck).setVisibility(View.GONE);
						}
						// パック中身を読み込む
						mStampManager.loadEntryList(code, new StampManager.OnStampEntryListLoadListener() {
							@Override
							public void onStampEntryListLoaded(boolean success, List<DbStampEntry> list) {
								// 中身がない場合の応急手当
								if (list.size() == 0) {
									// A pack without entries gets one placeholder entry with id 0
									// and the pack code, so its page is not empty.
									DbStampEntry entry = new DbStampEntry();
									entry.code = code;
									entry.id = 0L;
									list.add(entry);
								}
								if (addFirst) {
									// 追加した時の設定
									// 先に中身アダプタ
									for (int i = (mStampSparseArray.size() - 1); i >= 0; i--) {
										// Example: slots 0, 1 and 2 move to 1, 2 and 3 from the
										// top down, so none is overwritten before it is copied;
										// the new list then takes slot 0.
										List<DbStampEntry> l = mStampSparseArray.valueAt(i);
										mStampSparseArray.put(i + 1, l);
									}
									mStampSparseArray.put(0, list);
									// 反映する
									if (mStampPagerAdapter != null) {
										mStampPagerAdapter.notifyDataSetChanged();
									}
									// Keeps the same tab selected after the insert by moving the
									// pager to that tab's new index.
									if (null != mSelectedStampTab) {
										// タブの選択状態を移動させる
										String targetTag = (String) mSelectedStampTab.getTag();
										int targetNo = getStampTabIndex(targetTag);
										// タブの選択状態を更新
										myStampViewPager.setCurrentItem(targetNo);
									} else {
										mSelectedStampTab = view;
										mSelectedStampTab.setSelected(true);
									}

								} else {
									// 新規追加ではない
									int index = getStampTabIndex(code);
									mStampSparseArray.put(index, list);
									// 反映する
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
			// GO! TO CORNER
			// アイコンをセットする
			ImageView iconView = (ImageView) view.findViewById(R.id.icon);
			// Reached once the corner tab is processed, which refreshStamp does after every pack
			// tab has been added to the strip.
			iconView.setImageResource(R.drawable.icon_tab_stamp_corner);

			// 初期タブの選択状態を設定し、選択中のタブまでスクロールする
			setInitialSelectedStamp();
			scrollToSelectedTab(getStampTabIndex(mApp.getChatStampLastSelectCategory()), myStampTabScroll, mSelectedStampTab);
		}

		// リスナーを設定する
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View tab) {

				if (tab.isSelected()) {
					return;
				}

				if (!"TAB_GO_CORNER".equals(code)) {
					if (mSelectedStampTab != null) {
						mSelectedStampTab.setSelected(false);
					}

					// The tag is read from the clicked view; it equals this tab's code.
					String code = (String) tab.getTag();

					// 選択肢を更新する
					int index = getStampTabIndex(code);
					myStampViewPager.setCurrentItem(index);
					mSelectedStampTab = tab;
					mSelectedStampTab.setSelected(true);

					// 選択中のタブを保存する
					mApp.setChatStampLastSelectCategory(code);
				} else {
					// スタンプ画面へ行く
					mDenyCloseBottom = true;
					startActivity(new Intent(getApplicationContext(), StampActivity.class)
							.putExtra(App.EXTRA_GROUP, targetGroup));
				}
			}
		});

		// タグは切り替えする用のIDとして使う
		view.setTag(code);

		if (addFirst) {
			// 先頭に追加する
			myStampTabLayout.addView(view, 0);
		} else {
			// 追加する
			myStampTabLayout.addView(view);
		}
	}

	/**
	 * Same lookup as getEmojiTabIndex, over the stamp tabs.
	 */
	private int getStampTabIndex(String code) {
		// タブが一致するものを探す
		int index = -1;
		int count = myStampTabLayout.getChildCount();
		for (int i = index; i < count; i++) {
			View view = myStampTabLayout.getChildAt(i);
			if (view == null) {
				continue;
			}
			String view_code = (String) view.getTag();
			if (view_code.equals(code)) {
				return i;
			}
		}
		return -1;
	}

	// 初期タブの選択状態を設定する
	private void setInitialSelectedStamp() {
		// 前回の選択状態を解除する
		if (null != mSelectedStampTab) {
			// Clears the previous selection before choosing again.
			mSelectedStampTab.setSelected(false);
		}

		// 目当てのスタンプタブを探す
		int index = getStampTabIndex(mApp.getChatStampLastSelectCategory());

		if (index == -1) {
			// スタンプタブがない場合、最初のタブを選ぶ
			index = 0;
		}

		// タブの選択状態を更新する
		mSelectedStampTab = myStampTabLayout.getChildAt(index);

		// If the saved category resolves to the corner tab, the first tab is used instead, since
		// the corner has no pack page.
		if (index > 0) {
			if ("TAB_GO_CORNER".equals(mSelectedStampTab.getTag())) {
				// 一番最後のタブだった場合
				index = 0;
				// 最初のタブを再度取得
				mSelectedStampTab = myStampTabLayout.getChildAt(index);
			}
		}

		if (mSelectedStampTab != null) {
			if (!"TAB_GO_CORNER".equals(mSelectedStampTab.getTag())) {
				mSelectedStampTab.setSelected(true);
			}

			myStampViewPager.setCurrentItem(index);
		}

	}

	/**
	 * Scrolls the strip just enough to reveal a tab that is partly off screen. A tab past the left
	 * edge is scrolled to its left side; one past the right edge is scrolled so its right side
	 * meets the visible edge. Example: visible range 0 to 720, tab left 900 and width 120 give 900
	 * minus 600, so the strip scrolls to 300. The history tab is skipped.
	 */
	private void scrollToSelectedTabPrompt(int tabIndex, final HorizontalScrollView scrollView, final View selectedTab) {
		if (selectedTab != null && !"TAB_HISTORY".equals(selectedTab.getTag())) {

			// タブの位置を調整する
			int moveValue = 0;

			Rect rect = new Rect();
			scrollView.getGlobalVisibleRect(rect);

			int[] location = new int[2];
			selectedTab.getLocationOnScreen(location);

			int widthBefore = location[0];
			int widthAfter = location[0] + selectedTab.getWidth();

			boolean doScroll = false;

			if (widthBefore < rect.left) {
				moveValue = selectedTab.getLeft();
				doScroll = true;
			} else if (widthAfter > rect.right) {
				moveValue = selectedTab.getLeft() - (rect.right - rect.left - selectedTab.getWidth());
				doScroll = true;
			}

			if (doScroll) {
				scrollView.smoothScrollTo(moveValue, 0);
			}
		}
	}

	// レイアウト後に選択中のタブの位置までスクロールする
	private void scrollToSelectedTab(final int tabIndex, final HorizontalScrollView scrollView, final View selectedTab) {
		// グローバルレイアウトのコールバックを作る
		final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int scrollX = selectedTab.getLeft();

				if (tabIndex != 0 && scrollX <= 0) {
					return;
				}

				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(scrollX, 0);
					}
				});

				// もうコールバックは不要なので削除する
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					selectedTab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					selectedTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		};

		// Waits for layout, then jumps the strip to the tab's left edge. A tab other than the
		// first still at 0 is not laid out yet, so the listener stays for the next layout; once it
		// scrolls it removes itself. A null tab registers nothing.
		if (selectedTab != null) {
			// レイアウトが変化した時にコールバックが呼び出されるようにする
			selectedTab.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		}
	}

	// エモジ履歴タブを動作させる
	private void doClickEmojiHistory() {
		switchHistoryGridVisible(true);
	}

	/**
	 * The history grid and the category pager are shown one at a time. Showing the history saves
	 * it as the last category; hiding it leaves the saved value for the caller to set.
	 */
	private void switchHistoryGridVisible(boolean visible) {
		if (visible) {
			myHistoryGrid.setVisibility(View.VISIBLE);
			myEmojiViewPager.setVisibility(View.GONE);

			if (null != mSelectedEmojiTab) {
			    mSelectedEmojiTab.setSelected(false);
			}

			myEmojiHistory.setSelected(true);

			// 最後のタブとして保存する
			mApp.setChatEmojiLastSelectCategory("TAB_HISTORY");
		} else {
			myHistoryGrid.setVisibility(View.GONE);
			myEmojiViewPager.setVisibility(View.VISIBLE);

			myEmojiHistory.setSelected(false);
		}
	}

    private void initialEmojiHistoryGridAdapter() {
        // The history list is filled from the app's saved history. The adapter holds this same
        // list, so later clear and addAll show up after notifyDataSetChanged.
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter = new HistoryGridAdapter(getApplicationContext(),
                R.layout.griditem_emo, mEmojiHistoryList);
        myHistoryGrid.setAdapter(mEmojiHistoryGridAdapter);

        myHistoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Res.Emo item = mEmojiHistoryList.get(position);

                doEmojiGridItemClicked(item);
                refreshEmojiHistory(item);
            }
        });
    }

    private void refreshEmojiHistory(Res.Emo emo) {
        // The app records the emoji, and the grid reloads the full list from it.
        mApp.setEmojiHistory(emo);

        mEmojiHistoryList.clear();
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter.notifyDataSetChanged();
    }

    /**
     * Marks a send in progress and disables the send button; releaseSendMessage undoes both.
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
     * Asks the server whether this friend plaza partner can receive messages, then runs action.
     * Without network and with both flags set, it stops early with a toast and frees the send
     * lock. On code 2000 the action runs only for contact checks; otherwise the lock is freed.
     * Codes 2001, 2002 and 2003 mark the friend as deleted, toast if asked and disable input,
     * keeping the lock. Other replies free the lock.
     */
    private void executeCheckUserStatus(boolean isContact, final boolean isShow, final Runnable action){
        if(!mApp.isNetworkAvailable() && isShow && isContact){
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
            releaseSendMessage();
            return;
        }
        final Bundle args = new Bundle();
        args.putLong("id", mFriendPlazaUser.id);
        // is_contact is added only when it is true.
        if(isContact)
            args.putBoolean("is_contact",isContact);
        ApiRequester.executeParallel(
                mApp,
                "https://api.example/service/v1/friend_circle/send_confirm",
                BaseApiTaskWithToken.METHOD.POST,
                args,
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getInt("http_status") == 200) {
                                    if (jsonObject.getString("code").equals("2000")) {
                                        if (isContact) {
                                            if (action != null) {
                                                action.run();
                                            } else {
                                                releaseSendMessage();
                                            }
                                        } else {
                                            releaseSendMessage();
                                        }
                                    } else if (jsonObject.getString("code").equals("2001")) {
                                        if (isShow) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_friend_not_open), Toast.LENGTH_SHORT).show();
                                        }
                                        isDeletedFriend = true;
                                    } else if (jsonObject.getString("code").equals("2002")) {
                                        if (isShow) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                                        }
                                        isDeletedFriend = true;
                                    } else if (jsonObject.getString("code").equals("2003")) {
                                        if (isShow) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                                        }
                                        isDeletedFriend = true;
                                    } else {
                                        releaseSendMessage();
                                    }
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
                                    Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
                                    releaseSendMessage();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                releaseSendMessage();
                            }
                        } else {
                            Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                            releaseSendMessage();
                        }
                    }
                });
    }

    /**
     * Friend plaza mode is exactly the presence of a plaza user from the intent.
     */
    @Override
    public boolean isFriendPlazaChat() {
        return mFriendPlazaUser != null;
    }

    private void addMainPadding() {
    }

    /**
     * Maps launch extras to a ChatParam subtype, or null. A party key takes precedence: one
     * starting with party. gives a new party, any other needs exchange_party rows and gives an old
     * party with those members. Without a party, a group name gives a group chat. One user
     * starting with user. or public. gives a user chat, official. gives an official chat, and any
     * other prefix gives null. Several users reuse an existing party found by those users.
     */
    public static class ChatParamFacotry {
        public static ChatParam create(SQLiteDatabase db, Long aid, String targetParty, String targetGroup, List<String> targetUserList, Long targetUserId) {
            ChatParam result = null;
            if (TextUtils.isEmpty(targetParty)) {
                // ユーザかグループ
                if (!TextUtils.isEmpty(targetGroup)) {
                    result = new GroupChatParam(targetGroup);
                } else if (targetUserList != null && targetUserList.size() > 0) {
                    if (targetUserList.size() == 1) {
                        final String single = targetUserList.get(0);
                        // 既存ユーザ
                        if (!TextUtils.isEmpty(single) && (single.startsWith("user.") || single.startsWith("public."))) {
                            // doStartup passes 0 for chats outside the friend plaza, so a user
                            // chat created there always gets an id.
                            if(targetUserId != null) {
                            result = new UserChatParam(single, targetUserId);
                            } else {
                                result = new UserChatParam(single);
                            }
                        } else if (!TextUtils.isEmpty(single) && single.startsWith("official.")) {
                            result = new OfficialChatParam(single);
                        }
                    } else {
                        // グループの場合は、過去にパーティがあるかもしれない
                        List<DbExchangeParty> parties = DbExchangeParty.obtainByUsers(db, aid, targetUserList);
                        // Example: users [u1, u2] whose existing party key starts with party. give
                        // a new party; a key without that prefix gives an old party listing every
                        // row's user; no rows give null.
                        if (parties.size() > 0) {
                            final DbExchangeParty party = parties.get(0);
                            if (party.party.startsWith("party.")) {
                                result = new NewPartyChatParam(party.party);
                            } else {
                                final List<String> users = new ArrayList<String>();
                                for (DbExchangeParty p : parties) {
                                    users.add(p.user);
                                }
                                result = new OldPartyChatParam(party.party, users);
                            }
                        }
                    }
                }
            } else {
                if (targetParty.startsWith("party.")) {
                    // 新形式のパーティ
                    result = new NewPartyChatParam(targetParty);
                } else {
                    // 旧形式パーティ
                    List<DbExchangeParty> parties = DbExchangeParty.findByParty(db, aid, targetParty);
                    if (parties.size() > 0) {
                        final String party = parties.get(0).party;
                        final List<String> members = new ArrayList<String>();
                        for (DbExchangeParty member : parties) {
                            members.add(member.user);
                        }
                        result = new OldPartyChatParam(party, members);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Snapshot of the current chat for the draw and painter screens, built from the activity's
     * state. Field initializers run before the constructor body, so title holds mTitle at
     * creation.
     */
    public class DrawParams implements Serializable {

        String title = mTitle;
        boolean receiver;
        String account;
        String nickname;
        String elements[];
        String exchange_party;
        String exchange_user;
        String exchange_guser;
        String invitedList[];

        public DrawParams(boolean isReceived) {
            receiver = isReceived;

            // DBのIDを取得
            final long aid = mApp.getAID();
            // Dbのインスタンス
            final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
            // 自分のユーザID
            account = mApp.getUsername();
            // 友達広場の場合は、ニックネームは利用しない。
            if (mFriendPlazaUser == null) {
                // The own nickname comes from the person row for the own address; friend plaza
                // chats leave nickname null.
                final String my_jid = account + "@messaging.example";
                final DbPerson self = DbPerson.findByUser(db, aid, my_jid);
                nickname = self.nickname;
            }

            if (mChatParam instanceof UserChatParam) {
                // 個別チャット
                final UserChatParam uparam = (UserChatParam) mChatParam;
                // User chats: elements and the invited list are the own account and the partner's
                // name part; example: account me and partner u2@domain give [me, u2].
                elements = new String[]{account, StringUtils.parseName(uparam.targetUser)};
                exchange_party = "";
                exchange_user = uparam.targetUser;
                exchange_guser = "";
                // 自分と対象のアカウントID
                invitedList = new String[]{account, StringUtils.parseName(uparam.targetUser)};
            } else if (mChatParam instanceof GroupChatParam) {
                // グループチャット
                final GroupChatParam param = (GroupChatParam) mChatParam;
                elements = new String[]{StringUtils.parseName(param.targetGroup)};
                exchange_party = "";
                exchange_user = "";
                exchange_guser = param.targetGroup;
                // Group chats invite the loaded members only; invitedList stays null until the
                // group loader has delivered.
                if (mGroupContactInfoList!=null) {
                    final List<String> invited = new ArrayList<String>();
                    for (GroupContactInfo gc : mGroupContactInfoList) {
                        if ("member".equals(gc.state)) {
                            invited.add(StringUtils.parseName(gc.user));
                        }
                    }
                    String[] arrays = new String[invited.size()];
                    invitedList = invited.toArray(arrays);
                }
            } else if (mChatParam instanceof PartyChatParam) {
                final PartyChatParam param = (PartyChatParam) mChatParam;
                // Party chats: elements is the party key, and the invited list is the own account
                // followed by every member's name part.
                elements = new String[]{param.targetParty};
                exchange_party = param.targetParty;
                exchange_user = "";
                exchange_guser = "";
                // ここに所属する全てのアカウントID
                final List<String> invited = new ArrayList<String>();
                // 自分を追加
                invited.add(account);
                for (DbExchangeParty party : DbExchangeParty.findByParty(db, aid, param.targetParty)) {
                    invited.add(StringUtils.parseName(party.user));
                }
                String[] arrays = new String[invited.size()];
                invitedList = invited.toArray(arrays);
            } else {
                // Other kinds leave every field except account, nickname, title and receiver
                // unset.
                elements = null;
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

    /**
     * Starts a self-reposting task on mHandler that loads the score panel now and then every 1000
     * ms; doFinalize removes the current task to stop it.
     */
    private void createThread() {
        mRunnable = new Runnable(){
            @Override
            public void run() {
                getDataScorePanel();
                Log.d("--------------------","11111111~~~~~~~~~~~~~~~");
                mHandler.postDelayed(mRunnable, 1000);

            }
        };
        mHandler.post(mRunnable);
    }

    /**
     * Shows a non-cancellable dialog with the given message and an OK button that only dismisses
     * it.
     */
    private void showDownloadFailedDialog(String message) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this).setMessage(message).setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        CustomAlertDialog alert = builder.create();
        alert.show();
    }
}
