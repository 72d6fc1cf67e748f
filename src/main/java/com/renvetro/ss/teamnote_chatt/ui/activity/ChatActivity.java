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

public class ChatActivity extends BaseBoundActivity implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>,
        MessageReceivable {

    private static final String TAB_GO_CORNER = "TAB_GO_CORNER";
    private static final String TAB_HISTORY = "TAB_HISTORY";

    private static final int CHILD_ID_ICON_PAD = 0;
    private static final int CHILD_ID_EXTRA_PAD = 1;

    private static final int REQUEST_IMAGE_CAPTURE = 10;
    private static final int REQUEST_GET_CONTENT = 20;
    private static final int REQUEST_PAINTER = 30;
    private static final int REQUEST_GREETING = 40;
    private static final int REQUEST_GREETING_PREVIEW = 50;
    private static final int REQUEST_CONTACT_SELECT_FOR_PARTY_ENTRY = 60;
    private static final int REQUEST_CONTACT_SELECT_FOR_PARTY_OPEN = 70;
    private static final int REQUEST_CONTACT_SELECT_FOR_SEND = 80;

    private static final int REQUEST_GET_IMAGE_CHAT_BACKGROUND = 90;
    private static final int REQUEST_GET_CAMERA_CHAT_BACKGROUND = 100;
    private static final int REQUEST_CROP = 105;
    private static final int REQUEST_MAP = 102;

    public static final int NEXT_LOAD_POSITION = 5;

    public static final int REQUEST_TRANSFER = 106;
    public static final int REQUEST_ULSEE = 120;

    private static final int PAD_ANIM_DURATION = 300;
    private static final int TASK_FOR_REFRESH_DELAY_MILLIS = 200;

    /**
     * Base type for what a chat is opened on. Receivers branch on the concrete subclass with
     * instanceof.
     */
    public abstract static class ChatParam {
    }

    public abstract static class PartyChatParam extends ChatParam {
        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }

        public final String targetParty;
    }

    /**
     * Chat with a single user. targetUserId is null when the one-argument constructor is used.
     */
    public static class UserChatParam extends ChatParam {
        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }

        public final String targetUser;
        final Long targetUserId;
    }

    /**
     * Party chat whose members are looked up from DbExchangeParty by targetParty.
     */
    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }

    private MessageBar mMessageBar;

    private static final int LOADER_ID = 0;
    private static final int LOADER_ID_GROUP = 1;

    // Root
    private DetectableKeyboardEventLayout myBaseLayout;
    private ViewGroup myInput;
    private ViewGroup myInputOverlay;
    private ImageView mImgBanner;

    private LinearLayout myMenuLayout;

    private RxPermission mRxPermission;

    // Main Content
    private ViewFlipper myViewFlipper;
    private ViewGroup myMain;
    private ViewGroup myGroupOverlay;
    private ViewGroup myCamera;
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
    private RelativeLayout rlName;

    // Phone Panel
    private ViewGroup myPhonePanel;

    // Main
    private ListView myListView;
    private RelativeLayout mySend;
    private LinearLayout mySwitchExtraPad;
    private EditTextMessage myMessage;
    private ProgressBar myProgressBar;
    private QuickActionBar mQuickActionGrid;

    private Button myDeleteButton;
    private Button myTransferButton;
    private LinearLayout mSelectedMenu;

    private boolean mOnCheckIsTextEditor = true;

    private int mCurrentOverlayHeight;

    // IconPad
    private ViewGroup myIconPad;
    private LinearLayout myMenuPhone;
    private LinearLayout myMenuEmoji;
    private LinearLayout myMenuStamp;
    private LinearLayout myMenuKeyboard;
    private LinearLayout myMenuDrawMail;
    private ThemeImageView myMenuPhoneImageView;

    // StampPad
    private ViewGroup myIconPadStamp;
    private HorizontalScrollView myStampTabScroll;
    private ViewPager myStampViewPager;
    private ViewGroup myStampTabLayout;

    // EmojiPad
    private ViewGroup myIconPadEmoji;
    private HorizontalScrollView myEmojiTabScroll;
    private LinearLayout myEmojiHistory;
    private GridView myHistoryGrid;
    private ViewPager myEmojiViewPager;
    private ViewGroup myEmojiTabLayout;
    private LinearLayout myEmojiBack;

    // ExtraPad
    private ViewGroup myExtraPad;

    private ViewStampPreview mStampPreview;

    private StampPagerAdapter mStampPagerAdapter;

    private SparseArray<List<DbStampEntry>> mStampSparseArray = new SparseArray<>();

    private EmojiPagerAdapter mEmojiPagerAdapter;

    private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<>();

    private HistoryGridAdapter mEmojiHistoryGridAdapter;

    private List<Res.Emo> mEmojiHistoryList = new ArrayList<>();

    private PhotoManager mPhotoManager;
    private VideoManager mVideoManager;

    private NameManager mNameManager;

    private ArrayAdapter<ChatInfo> mAdapterChat;

    private ArrayList<ChatInfo> mChatList;

    // State
    private ChatParam mChatParam;
    private String mTitle;
    private String mExtraFrom;
    private Intent mIntent;
    private String restoreTarget;
    private Uri sendUri;
    private boolean isSending;

    // Stamp
    private StampManager mStampManager;

    // Greeting
    private GreetingManager mGreetingManager;

    private Animation mAnimMoveInTop;
    private Animation mAnimMoveOutTop;

    private CompositeDisposable mCompositeDisposable;

    private FriendPlazaUser mFriendPlazaUser;

    private String mCurrentMode;

    private GroupWithDrawReceiver mGroupWithDrawReceiver;

    private BroadcastReceiver mMqttConnectedReceiver;

    private boolean isForceIncrementRunning;

    private HeaderManager mHeaderManager;

    private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

    private TextView mTvSubTitle;

    private View mSelectedEmojiTab;

    private View mSelectedStampTab;
    private boolean mDenyCloseBottom;
    private int mLastUnreadDrawIndex = -1;

    private String targetGroup;

    private String mTargetBuniq;

    private List<String> mUsers;

    private List<GroupContactInfo> mGroupContactInfoList;

    private ProgressDialog mProgressDialog;

    private boolean mBlocked = false;
    private boolean isTconnectUser = false;
    private boolean isPublicAccount = false;
    private boolean isDeletedFriend = false;
    private boolean isBlockedFriend = false;

    private long public_aid = -2L;

    // message receiver
    private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver(
            this);

    private boolean mRefreshAtFocusChanged = false;

    private ArrayList<String> scrapInfoKey;

    private boolean firstStartUp = true;

    /**
     * Reacts to contact updates. The title is refreshed on every broadcast, but the list is
     * redrawn only when a broadcast user is the chat target, a party member, or someone shown in a
     * contact message.
     */
    private final BroadcastReceiver mContactUpdatedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Once the activity is finishing, its views and adapter are no longer touched.
            if (getActivity().isFinishing()) {
                return;
            }
            // Until the chat adapter exists there is no list to redraw and no title to update.
            if (mAdapterChat == null)
                return;
            // This cast relies on mAdapterChat always being a ChatAdapter.
            ChatAdapter adapter = (ChatAdapter) mAdapterChat;
            boolean listChanged = false;
            Set<String> targets = new HashSet<String>();
            Set<String> exchangers = new HashSet<String>();
            Long aid = mApp.getAID();

            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext())
                    .getReadableDatabase();

            // Every target is also added to exchangers, so exchangers is always a superset of
            // targets.
            if (mChatParam instanceof UserChatParam) {
                String target = ((UserChatParam) mChatParam).targetUser;
                targets.add(target);
                exchangers.add(target);
            } else {
                if (mChatParam instanceof PartyChatParam) {
                    // Only a NewPartyChatParam resolves its members from DbExchangeParty. Any
                    // other PartyChatParam leaves both sets to the contact messages below.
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

            // Only messages currently visible in the adapter are scanned. A user shared through a
            // contact card in one of them also causes a redraw.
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
            // When the extra is absent, users stays null. Then the list is not redrawn, but the
            // title still is.
            String[] users = intent.getStringArrayExtra(App.EXTRA_USERS);
            if (users != null) {
                for (String user : users) {
                    if (targets.contains(user)) {
                        break;
                    }
                }
            }
            // The first user found in either set marks the list changed and ends the scan.
            if (users != null) {
                for (String user : users) {
                    boolean b1 = targets.contains(user);
                    boolean b2 = exchangers.contains(user);
                    if ((b1) || (b2)) {
                        listChanged = true;
                        break;
                    }
                }
            }
            Logger.dbg("chat", "titleChanged = " + listChanged);
            // This runs regardless of a match, so every contact update reloads the title from the
            // database.
            updateTitle(db, aid);
            Logger.dbg("chat", "listChanged = " + listChanged);
            if (listChanged) {
                mAdapterChat.notifyDataSetChanged();
            }
        }
    };

    private int mPreVisibleCount = 0;

    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        @Override
        public void onClickBtnLeft(View v) {
            doBackToMain();
        }

        /**
         * The background is grayed before the quick action bar is shown over it.
         */
        @Override
        public void onClickBtnRight(View v) {
            showBackgroundGray();
            mQuickActionGrid.show(v);
        }
    }

    /**
     * Loads the group's contact list, confirms this user is still a member, and only then switches
     * to group mode.
     */
    private final LoaderManager.LoaderCallbacks<List<GroupContactInfo>> mLoaderCallbacksGroup = new LoaderManager.LoaderCallbacks<List<GroupContactInfo>>() {

        @Override
        public void onLoaderReset(Loader<List<GroupContactInfo>> loader) {

        }

        @Override
        public void onLoadFinished(Loader<List<GroupContactInfo>> loader, List<GroupContactInfo> data) {
            mGroupContactInfoList = data;
            // A null or empty result is treated as a failure. The chat shows a toast and closes.
            if (mGroupContactInfoList == null || mGroupContactInfoList.size() < 1) {
                Toast.makeText(getApplicationContext(),
                        R.string.msg_err_failedToGetGroupInfo,
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The count is appended only when nonzero. For example, a title of "Team" with 3
            // members reads "Team (3)", and with 0 members just "Team".
            mTvSubTitle.setText(getCountGroupMember(mGroupContactInfoList) == 0 ? mTitle
                    : (mTitle + " (" + String
                    .valueOf(getCountGroupMember(mGroupContactInfoList)) + ")"));
            // The id is the username plus a fixed domain suffix. It must equal info.user exactly,
            // or the user is taken as a non-member.
            String myuid = mApp.getUsername() + "@chat.example";
            // leave the chat when this user is no longer a member of the group
            boolean isGroupMember = false;
            for (GroupContactInfo info : mGroupContactInfoList) {
                // An entry in any state other than "member" does not count, even when its user
                // matches.
                if ("member".equals(info.state)) {
                    if (myuid.equals(info.user)) {
                        isGroupMember = true;
                        break;
                    }
                }
            }
            // The activity closes without a message when this user is no longer a member.
            if (!isGroupMember) {
                finish();
                return;
            }
            // Group mode is entered only after membership has been confirmed.
            doChangeGroupMode();
        }

        @Override
        public Loader<List<GroupContactInfo>> onCreateLoader(int id, Bundle bundle) {
            return new GroupContactLoader(getActivity(), bundle);
        }

    };

    /**
     * Passed as the failure callback when starting the painter, and reruns it with true.
     */
    private Runnable mCallbackOnFail_painter = new Runnable() {
        @Override
        public void run() {
            doStartPainter(true);
        }
    };

    private boolean canUsePhone;

    /**
     * Kept as a single final instance so the same Runnable can be both posted and removed.
     */
    private final Runnable mTaskForRefresh = new Runnable() {
        public void run() {
            Logger.dbg("task", "mTaskForRefresh#run");
            doRefresh(false, true, false);
        }
    };

    private final BroadcastReceiver mStampUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!App.ACTION_STAMP_UPDATED.equals(action)) {
                return;
            }

            String stampCode = intent.getStringExtra(Intents.INTENT_KEY_STAMP_CODE);
            // An empty or missing stamp code reloads all stamps.
            if (TextUtils.isEmpty(stampCode)) {
                refreshStamp();
            } else if (getStampTabIndex(stampCode) > -1) {
                // reload the entries of an already shown stamp tab
                final int index = getStampTabIndex(stampCode);
                mStampManager.loadEntryList(stampCode,
                        new StampManager.OnStampEntryListLoadListener() {
                            @Override
                            public void onStampEntryListLoaded(boolean result, List<DbStampEntry> list) {
                                mStampSparseArray.put(index, list);
                                // The entries are stored even when the pager adapter does not
                                // exist yet, so a later adapter can pick them up.
                                if (mStampPagerAdapter != null) {
                                    mStampPagerAdapter.notifyDataSetChanged();
                                }
                            }
                        });
            } else {
                // A code with no tab yet is added as a new stamp tab.
                addStamp(stampCode, true);
            }
        }
    };

    private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is set before doStartDraw so the draw screen is started with the notify-dialog
            // origin.
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            doStartDraw(true);
        }
    };

    /**
     * Disables every input path when the friend is deleted. Nothing in this receiver enables them
     * again.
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

    private BroadcastReceiver mGreetingDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!App.ACTION_GREETING_DOWNLOAD_UPDATED.equals(action)) {
                return;
            }

            // The status is stored before the switch, so the app keeps the latest value even when
            // no dialog is shown. A missing extra reads as 0 and reaches the default branch.
            int downloadStatus = intent.getIntExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, 0);
            mApp.setGreetingDownloadStatus(downloadStatus);
            // Here 1 is progress, 2 is completion, and the negative codes are failures. Every case
            // other than 1 dismisses the dialog.
            switch (downloadStatus) {
                // in progress
                case 1:

                    int progress = intent.getIntExtra(Intents.INTENT_KEY_PROGRESS, 0);
                    // The dialog may be null. Progress is then only recorded, not shown.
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
                // Codes -4 and -1 share the server-busy message.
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

}
