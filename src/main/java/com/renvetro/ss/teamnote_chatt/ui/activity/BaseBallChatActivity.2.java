package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import android.widget.ViewFlipper;

import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import com.renvetro.ss.common.DetectableKeyboardEventLayout;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.Res;
import com.renvetro.ss.teamnote_chatt.custom.ViewStampPreview;
import com.renvetro.ss.teamnote_chatt.manager.GreetingManager;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeImageView;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatOnTouchListener;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetGameListTask;
import com.renvetro.ss.teamnote_chatt.ui.response.GameListResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;
import com.vanniktech.rxpermission.RealRxPermission;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.simonvt.messagebar.MessageBar;

import okhttp3.Headers;

/**
 * Chat screen for a baseball game. It wires the input bar, emoji, stamp and extra pads, and the
 * message list, and reflects the game's open status in the input area and the header.
 */
public class BaseBallChatActivity extends ChatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    private BaseBallChatActivity.HeaderOnClickListener mHeaderOnClickListener = new BaseBallChatActivity.HeaderOnClickListener();
    private HeaderManager mHeaderManager;

    private RelativeLayout mySend;

    private ListView myListView;
    private EditTextMessage myMessage;
    private ViewGroup myExtraPad;
    private GridView myHistoryGrid;
    private ViewPager myEmojiViewPager;
    private ArrayList<ChatInfo> mChatList;
    private ArrayAdapter<ChatInfo> mAdapterChat;

    private LinearLayout mySwitchExtraPad;

    private HorizontalScrollView myEmojiTabScroll;
    private HorizontalScrollView myStampTabScroll;
    private ViewGroup myStampTabLayout;

    private StampManager mStampManager;
    private GreetingManager mGreetingManager;
    private PhotoManager mPhotoManager;
    private NameManager mNameManager;

    private Button myTransferButton;
    private Button myDeleteButton;

    private RxPermission mRxPermission;
    private CompositeDisposable mCompositeDisposable;

    @BindView(R.id.tv_bottom)
    TextView mTvBottom;
    @BindView(R.id.ll_input_live)
    LinearLayout mLlInputLive;

    private Game mGame;

    private boolean isSending;
    private MessageBar mMessageBar;
    private LinearLayout mSelectedMenu;
    private ViewStampPreview mStampPreview;
    private ViewGroup mVideo;
    private VideoManager mVideoManager;
    private DetectableKeyboardEventLayout myBaseLayout;
    private ViewGroup myCamera;
    private ViewGroup myContact;
    private ViewGroup myDraw;
    private LinearLayout myEmojiBack;
    private LinearLayout myEmojiHistory;
    private ViewGroup myEmojiTabLayout;
    private ViewGroup myGallery;
    private ViewGroup myGreet;
    private ViewGroup myIllust;
    private ViewGroup myInput;
    private ViewGroup myInputOverlay;
    private ViewGroup myMain;
    private ViewGroup myMap;
    private LinearLayout myMenuEmoji;
    private LinearLayout myMenuKeyboard;
    private LinearLayout myMenuStamp;
    private ViewGroup myPhrase;
    private ProgressBar myProgressBar;
    private ViewGroup myScrapBook;
    private ViewGroup mySnapDeco;
    private ViewPager myStampViewPager;
    private int mPreVisibleCount = 0;

    // Opens the drawing chat when requested from a notification dialog
    private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mExtraFrom is set before doStartDraw so the draw screen is started with this origin.
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            doStartDraw(true);
        }
    };

    /**
     * Builds the whole screen. Every later handler relies on the views and managers assigned here.
     */
    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_baseball_game_chat);
        // Binding must follow setContentView, because mTvBottom and mLlInputLive are looked up in
        // that layout.
        ButterKnife.bind(this);

        // The permission helper is created on the application object, and the composite collects
        // network subscriptions started later.
        mRxPermission = RealRxPermission.getInstance(mApp);
        mCompositeDisposable = new CompositeDisposable();

        // Header
        mHeaderManager = new HeaderManager(this, null, null, mHeaderOnClickListener);

        mPhotoManager = new PhotoManager(this);

        mNameManager = new NameManager(this);

        mStampManager = new StampManager(getApplicationContext());
        mGreetingManager = new GreetingManager(mApp);

        myBaseLayout = (DetectableKeyboardEventLayout)getViewById(R.id.myBaseLayout);
        myBaseLayout.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
            }

            @Override
            public void onKeyboardHidden() {
                // Only the keyboard selection is cleared. A hidden keyboard while the emoji or
                // stamp pad is selected keeps that selection.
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

        // The message bar layout is inflated into myMain, so it sits on top of the chat area.
        View v = getLayoutInflater().inflate(R.layout.mb__messagebar, myMain);
        mMessageBar = new MessageBar(v);
        mMessageBar.setOnClickListener(new MessageBar.OnMessageClickListener() {
            @Override
            public void onMessageClick(Parcelable token) {
                // Tapping the message bar jumps the list to the newest message.
                doScrollToLast();
            }
        });

        // Starting state: the group overlay is hidden and not clickable, and the pad flipper is
        // hidden until a menu opens it.
        myMain.setBackgroundDrawable(null);
        myGroupOverlay.setEnabled(false);
        myGroupOverlay.setVisibility(View.GONE);
        myGroupOverlay.setOnClickListener(this);
        myViewFlipper.setVisibility(View.GONE);

        mySwitchExtraPad.setOnClickListener(this);

        // The input starts empty.
        myMessage.setText(null);
        myMessage.setOnPasteListener(new EditTextMessage.OnPasteListener() {
            @Override
            public boolean callback(String message) {
                // The pasted text is replaced only when it parses as a plain body that can hold
                // emoticons. It is then re-rendered as spans into the field.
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
        myMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the input field makes the keyboard the selected menu. If another pad
                // was selected, it is unselected and the extra pad is closed first.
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
                // Returning false lets the field still take focus and place the cursor.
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
        mStampPreview.setOnPreviewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSending plus lockSendMessage stops a second tap from sending the same stamp
                // twice.
                if (!isSending) {
                    lockSendMessage();
                    if (isFriendPlazaChat()) {
                        // In friend plaza chats, the stamp is sent only from the callback, after
                        // the user status check.
                        executeCheckUserStatus(true, true, new Runnable() {
                            @Override
                            public void run() {
                                doSendStamp(mStampPreview.getStampKey());
                            }
                        });
                    } else {
                        // Outside friend plaza chats, the stamp menu is reselected before sending.
                        setSelectedMenu(myMenuStamp);
                        doSendStamp(mStampPreview.getStampKey());
                    }
                }
            }
        });
        myEmojiHistory.setOnClickListener(this);

        // The adapter is attached before any chat rows exist, so the list starts empty.
        mAdapterChat = new ChatAdapter(this);
        mChatList = new ArrayList<ChatInfo>();
        scrapInfoKey = new ArrayList<>();
        myListView.setAdapter(mAdapterChat);
        // The list is drawn without dividers, and with scrolling and drawing caches off.
        myListView.setDividerHeight(0);
        myListView.setScrollingCacheEnabled(false);
        myListView.setDrawingCacheEnabled(false);

        myListView.setOnTouchListener(new ChatOnTouchListener(this));

        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.dbg("chat-scroll", "onScrollStateChanged / scrollState = " + scrollState);
                // The group overlay closes whenever scrolling comes to rest.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    closeGroupOverlay(null);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // At the bottom, or when every row fits on screen, new rows keep the list pinned
                // to the end. Anywhere else, transcript scrolling is off so someone reading older
                // messages is not pulled down. For example, first 40, visible 10 and total 50
                // counts as the bottom.
                if (visibleItemCount == 0 || visibleItemCount == totalItemCount ||
                        firstVisibleItem + visibleItemCount == totalItemCount) {
                    // onScroll runs on every frame, so the mode is set only when it actually
                    // changes.
                    if (myListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                        myListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    }
                } else {
                    if (myListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_DISABLED) {
                        myListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    }
                }
                // Loads older messages only on the scroll that crosses up to the top six rows. For
                // example, a previous first row of 8 and a new one of 5 triggers it, but 5 then 3
                // does not, so one upward fling fires once. It never fires while the adapter is
                // empty.
                if(mPreVisibleCount > 5 && firstVisibleItem <= 5
                        && mAdapterChat != null && mAdapterChat.getCount() > 0){
                    doRefresh(true, false, false);
                }
                // This holds the previous first visible position, not a count; the next onScroll
                // compares against it.
                mPreVisibleCount = firstVisibleItem;
            }
        };
        myListView.setOnScrollListener(onScrollListener);

        // The stamp and emoji pagers and the emoji history grid are filled before the first
        // interaction.
        initialStampViewPager();
        initialEmojiViewPager();
        initialEmojiHistoryGridAdapter();

        Res.getEmo("heart3");

        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_STAMP_UPDATED);
        // Both receivers listen on the application-wide local broadcast manager, not on system
        // broadcasts.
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

    private boolean canUsePhone;
    private ViewFlipper myViewFlipper;
    private ViewGroup myIconPad;
    private LinearLayout myMenuPhone;
    private ThemeImageView myMenuPhoneImageView;
    private ViewGroup myPhonePanel;
    private ViewGroup myIconPadEmoji;
    private ViewGroup myIconPadStamp;
    private ViewGroup myGroupOverlay;
    private ArrayList<String> scrapInfoKey;

    /**
     * Fetches the team's game list and adopts the game whose chat key matches. Nothing is
     * requested when there is no team or its id is empty.
     */
    private void loadGameOfChatKey(String chatKey) {
        TeamInfo team = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (team != null && !CtxUtil.checkStringEmptyBoolean(team.getTeamId())) {
            String teamId = team.getTeamId();
            BaseCallbackTask<GameListResponse> task = new GetGameListTask(getActivity(), teamId);
            // The subscription is kept in mCompositeDisposable so it can be disposed together with
            // the activity's other work.
            mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object object, Headers headers) {
                    if (object instanceof GameListResponse) {
                        GameListResponse response = (GameListResponse) object;
                        List<Game> games = response.getGames();
                        // A null or empty list leaves mGame and the screen unchanged.
                        if (games == null) {
                            return;
                        }
                        if (games.isEmpty()) {
                            return;
                        }
                        for (Game tempGame : games) {
                            // The first game with a matching chat key wins, and the loop stops
                            // there. With no match, nothing changes.
                            if(tempGame.getChatDbKey().equals(chatKey)) {
                                mGame = response.convertOpenStatus(tempGame);
                                updateStatus(mGame);
                                // The intent keeps the list entry as received, not the result of
                                // convertOpenStatus that mGame holds.
                                getIntent().putExtra("game", tempGame);
                                getDataScorePanel();
                                return;
                            }
                        }
                    }
                }

                // Errors and failures are ignored, so the screen keeps whatever status it already
                // showed.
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
     * Applies the game name and open status to the header and input area. It accepts null, which
     * leaves the title unchanged.
     */
    private void updateStatus(Game game) {
        boolean isLive = false, isListKage = false;
        if (game != null) {
            mHeaderManager.setTitleText(CtxUtil.checkStringNull(game.getGameName()), Integer.valueOf(0));
            int openStatus = game.getOpenStatus();
            // Worked values: openStatus 2 shows the live input and the right header button. 0 or 1
            // hide the input but show the button. -1 shows the input but hides the button. A null
            // game hides both.
            isLive = openStatus != 0 && openStatus != 1;
            isListKage = openStatus != -1;
        }

        // The bottom text is hidden in both branches; only the live input row changes.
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
}
