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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.simonvt.messagebar.MessageBar;

public class SoccerChatActivity extends ChatActivity implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

	// チャット開始要求
	public static class NewPartyChatParam extends PartyChatParam {
		public NewPartyChatParam(String targetParty) {
			super(targetParty);
		}
	}

	// 開始要求 (出会い)
	public static class UserChatParam extends ChatParam {
		public final String targetUser;
		/**
		 * targetUserId may be null, for example when the one-argument constructor is used.
		 */
		final Long targetUserId; // nullのケースもある。

		public UserChatParam(String targetUser) {
			this(targetUser, null);
		}

		public UserChatParam(String targetUser, Long targetUserId) {
			this.targetUser = targetUser;
			this.targetUserId = targetUserId;
		}
	}

	/**
	 * Base for chat start requests. The concrete type is checked with instanceof to decide which
	 * users a contact update affects.
	 */
	public abstract static class ChatParam {
	}

	// パーティーチャット開始要求
	public abstract static class PartyChatParam extends ChatParam {
		public final String targetParty;

		public PartyChatParam(String targetParty) {
			this.targetParty = targetParty;
		}
	}

	private class HeaderOnClickListener extends
			HeaderManager.BaseHeaderOnClickListener {
		@Override
		public void onClickBtnLeft(View v) {
			// The left header button returns to the main screen.
			doBackToMain();
		}

		@Override
		public void onClickBtnRight(View v) {
			// The right header button requests QR code data.
			getDataQRCode();
		}
	}

	/**
	 * Loader IDs must stay distinct within this activity's LoaderManager, or one loader's
	 * callbacks would receive the other's data.
	 */
	private static final int LOADER_ID = 0;
	private static final int LOADER_ID_GROUP = 1;

	private static final String TAB_GO_CORNER = "TAB_GO_CORNER";
	private static final String TAB_HISTORY = "TAB_HISTORY";

	public static final int NEXT_LOAD_POSITION = 5;

	private static final int CHILD_ID_ICON_PAD = 0;
	private static final int CHILD_ID_EXTRA_PAD = 1;

	private static final int PAD_ANIM_DURATION = 300;

	/**
	 * Request codes must be unique across startActivityForResult calls so each result can be
	 * routed to the right handler.
	 */
	private static final int REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY = 60;
	private static final int REQUEST_IMAGE_CAPTURE = 10;
	private static final int REQUEST_GET_CONTENT = 21;
	private static final int REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN = 70;
	private static final int REQUEST_CONTACT_SELECT_FOR_SEND = 80;

	private static final int REQUEST_PAINTER = 30;
	private static final int REQUEST_GREETING = 40;
	private static final int REQUEST_GREETING_PREVIEW = 50;

	private static final int REQUEST_GET_IMAGE_CHAT_BACKGROUND = 90;
	private static final int REQUEST_GET_CAMERA_CHAT_BACKGROUND = 100;

	private static final int REQUEST_MAP = 102;

	private static final int REQUEST_CROP = 105;

	/**
	 * Public so that other classes can start activities for results that come back here.
	 */
	public static final int REQUEST_TRANSFER = 106;
	public static final int REQUEST_ULSEE = 120;

	private int mPreVisibleCount = 0;

	private static final int TASK_FOR_REFRESH_DELAY_MILLIS = 200;

	private int mCurrentOverlayHeight;

	// オーバーレイ
	private ViewGroup myInputOverlay;
	private Animation mAnimMoveInTop;
	private Animation mAnimMoveOutTop;

	private Runnable mRunnable;

	private NameManager mNameManager;
	private GreetingManager mGreetingManager;
	private StampManager mStampManager;

    private Button myTransferButton;
    private Button myDeleteButton;
	private List<GroupContactInfo> mGroupContactInfoList;

	private Intent mIntent;

	private ArrayAdapter<ChatInfo> mAdapterChat;
	private ChatParam mChatParam;
	private CompositeDisposable mCompositeDisposable;
	private String mCurrentMode;
	private boolean mDenyCloseBottom;
	private String mExtraFrom;
	private String mTargetBuniq;
	private String restoreTarget;
	private String targetGroup;
	private ViewStampPreview mStampPreview;

    /**
     * Calls doStartPainter with true. Its name marks it as the action to run when starting the
     * painter fails.
     */
    private Runnable mCallbackOnFail_painter = new Runnable() {
        @Override
        public void run() {
            doStartPainter(true);
        }

    };
	private HeaderManager mHeaderManager;
	private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

	private QuickActionBar mQuickActionGrid;
	private HistoryGridAdapter mEmojiHistoryGridAdapter;

	private EmojiPagerAdapter mEmojiPagerAdapter;
	private LinearLayout mSelectedMenu;
	private StampPagerAdapter mStampPagerAdapter;
	private View mSelectedStampTab;
	private View mSelectedEmojiTab;

	private SparseArray<List<DbStampEntry>> mStampSparseArray = new SparseArray<>();
	private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<>();
	private List<Res.Emo> mEmojiHistoryList = new ArrayList<>();

	/**
	 * -1 means no unread position has been recorded.
	 */
	private int mLastUnreadDrawIndex = -1;
    private boolean mBlocked = false;
	private boolean isTconnectUser = false;
	private boolean isPublicAccount = false;

	private boolean isDeletedFriend = false;
	private boolean isBlockedFriend = false;

	// 送信中フラグ
	private boolean isSending;

	// 受信
	private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver(
			this);

	private boolean mRefreshAtFocusChanged = false;

	private boolean mOnCheckIsTextEditor = true;

	private PhotoManager mPhotoManager;
	private Uri sendUri;

	private FriendPlazaUser mFriendPlazaUser;

	private boolean canUsePhone;

	private GroupWithDrawReceiver mGroupWithDrawReceiver;

	private BroadcastReceiver mMqttConnectedReceiver;

	private ArrayList<ChatInfo> mChatList;
	private boolean firstStartUp = true;
	private String mTitle;

	private Game mGame;

	private VideoManager mVideoManager;

	private MessageBar mMessageBar;

	private RxPermission mRxPermission;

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
			mGroupContactInfoList = list;

			if (list != null && list.size() >= 1) {
				// Membership needs both the "member" state and an exact match on this account's
				// JID, built from the app username plus the fixed messaging domain. A list with
				// entries, none of which matches, closes the screen without any message.
				String myJid = mApp.getUsername() + "@messaging.example";
				boolean isMember = false;
				for (GroupContactInfo info : list) {
					if ("member".equals(info.state) && myJid.equals(info.user)) {
						isMember = true;
						break;
					}
				}
				// For a non-member the screen closes. Group mode is switched on only after
				// membership is confirmed.
				if (!isMember) {
					finish();
				} else {
					doChangeGroupMode();
				}
				return;
			}

			// A null or empty group list is treated as a load failure: show the error toast and
			// close the chat.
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

		// Restore the pending camera capture URI, so an image captured before the activity was
		// recreated can still be found when the result arrives.
		if (savedInstanceState != null) {
			Uri savedUri = savedInstanceState.getParcelable("extra_saved_uri");
			if (savedUri != null) {
				mPhotoManager = new PhotoManager(this);
				mPhotoManager.setSaveUriImageCapture(savedUri);
			}
		}

		// Announce that a chat screen has opened. This is sent after super.onCreate on every
		// creation, including recreation.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(new Intent(App.ACTION_CHAT_OPEN));
	}

    private final BroadcastReceiver mContactUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive while the activity is finishing. Skip them rather than
            // touch views that are being torn down.
            if (getActivity().isFinishing()) {
                return;
            }

            if (mAdapterChat == null) {
                return;
            }

            // Assumes the chat adapter is always a ChatAdapter. Any other adapter type fails this
            // cast at runtime.
            ChatAdapter adapter = (ChatAdapter) mAdapterChat;

            // タイトルに表示するユーザーとリストに表示するユーザーを区別します
            Set<String> titleTargets = new HashSet<String>();
            Set<String> listTargets = new HashSet<String>();

            final Long aid = mApp.getAID();
            DbHelper helper = DbHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = helper.getReadableDatabase();

            if (mChatParam instanceof UserChatParam) {
                String user = ((UserChatParam) mChatParam).targetUser;
                titleTargets.add(user);
                listTargets.add(user);
            } else if (mChatParam instanceof PartyChatParam) {
                // Only NewPartyChatParam loads party members from the database. Any other
                // PartyChatParam adds no targets here, so only contacts shown in the list can
                // trigger a refresh.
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
            // Users from contact messages currently visible go only into listTargets. Their
            // changes redraw rows but never the title.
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

            // With no EXTRA_USERS in the broadcast, neither the title nor the list is refreshed.
            String[] uids = intent.getStringArrayExtra(App.EXTRA_USERS);
            if (uids != null) {
                titleChanged = false;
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
                    // Every user added to titleTargets is also added to listTargets, so a title
                    // change always implies a list change.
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
                updateTitle(db, aid);
            }
            Logger.dbg("chat", "listChanged = " + listChanged);
            if (listChanged) {
                mAdapterChat.notifyDataSetChanged();
            }
        }

    };

    /**
     * Created during construction, so it posts to the thread that built the activity.
     */
    private Handler mHandler = new Handler();

    private final Runnable mTaskForRefresh = new Runnable() {
        @Override
        public void run() {
            Logger.dbg("task", "mTaskForRefresh#run");

            // 画面リフレッシュ
            doRefresh(false, true, false);
        }

    };

    private final BroadcastReceiver mStampUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (App.ACTION_STAMP_UPDATED.equals(action)) {

                final String newStampCode = intent
                        .getStringExtra(Intents.INTENT_KEY_STAMP_CODE);

                // No stamp code in the broadcast means stamps changed in general, so every stamp
                // tab is rebuilt.
                if (TextUtils.isEmpty(newStampCode)) {
                    refreshStamp();
                } else {
                    // A tab index of -1 means the stamp has no tab yet. Any index of 0 or more is
                    // an existing tab.
                    boolean alreadyHas = getStampTabIndex(newStampCode) > -1;

                    // 既にタブにスタンプが存在する場合は、タブデータの更新だけを行って終了
                    if (alreadyHas) {
                        // The index is taken before the asynchronous load. The callback writes the
                        // loaded entries into that slot of mStampSparseArray.
                        final int index = getStampTabIndex(newStampCode);

                        mStampManager.loadEntryList(newStampCode, new StampManager.OnStampEntryListLoadListener() {
                            @Override
                            public void onStampEntryListLoaded(boolean success, List<DbStampEntry> list) {
                                mStampSparseArray.put(index, list);

                                // The pager adapter may not exist yet when the load completes. The
                                // data is still stored so it is present once the adapter is built.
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
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            doStartDraw(true);
        }

    };

    // 入力系を無効にする
    private final BroadcastReceiver mFriendPlazaDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Disables every input path: stamps, emoji, keyboard, extra pad and send. Nothing in
            // this class turns them back on.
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
            if (!App.ACTION_GREETING_DOWNLOAD_UPDATED.equals(intent.getAction())) {
                return;
            }

            // A missing status defaults to 0, which falls through to the default branch and
            // changes nothing on screen.
            int status = intent.getIntExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, 0);
            // The raw status is stored in the App before the switch, so code outside this receiver
            // sees the latest download state even for ignored values.
            mApp.setGreetingDownloadStatus(status);

            // Negative statuses are failures: -4 and -1 mean server busy, -3 low storage, -2
            // network disconnected. Each one dismisses the progress dialog and shows the reason. 1
            // reports progress and 2 marks completion.
            switch (status) {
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
            case 1:
                int progress = intent.getIntExtra(Intents.INTENT_KEY_PROGRESS, 0);
                if (mProgressDialog != null) {
                    mProgressDialog.setProgress(progress);
                }
                break;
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

    private List<String> mUsers;

    private boolean isForceIncrementRunning;

    private ProgressDialog mProgressDialog;

	// 入力コントロール
	private DetectableKeyboardEventLayout myBaseLayout;
	private LinearLayout mySwitchExtraPad;
	private ViewGroup myExtraPad;

	private EditTextMessage myMessage;
	private RelativeLayout mySend;

	private ViewGroup myInput;
	private ViewGroup myIconPad;

	private ViewGroup myIconPadStamp;

	// Emoji
	private HorizontalScrollView myEmojiTabScroll;
	private ViewGroup myEmojiTabLayout;

	private HorizontalScrollView myStampTabScroll;
	private ViewGroup myStampTabLayout;

	private ViewPager myEmojiViewPager;
	private ViewPager myStampViewPager;

	private ViewGroup myIconPadEmoji;
	private LinearLayout myMenuEmoji;
	private LinearLayout myMenuKeyboard;
	private LinearLayout myMenuStamp;

	private ViewGroup myMain;
	private ViewGroup myScrapBook;
	private ArrayList<String> scrapInfoKey;

	private ViewGroup myMap;
	private ViewGroup myPhrase;

	private ViewGroup myPhonePanel;

	private ViewGroup myContact;

	private ViewGroup myCamera;
	private ViewGroup myGallery;
	private ViewGroup mVideo;
	private ViewGroup myIllust;
	private ViewGroup myDraw;
	private ViewGroup mySnapDeco;

	private LinearLayout myMenuPhone;
	private ThemeImageView myMenuPhoneImageView;
	private ViewGroup myGroupOverlay;
	private GridView myHistoryGrid;
	private LinearLayout myEmojiBack;
	private LinearLayout myEmojiHistory;
	private ViewGroup myGreet;

    private ViewFlipper myViewFlipper;

	private ListView myListView;
	private ProgressBar myProgressBar;

	@BindView(R.id.ll_input_live)
	LinearLayout mLlInputLive;

}
