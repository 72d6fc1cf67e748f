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
 * Chat screen for a team game. Besides the inherited chat handling, it wires the message input,
 * emoji and stamp pads, the extra action pad and paged history loading. It also shows or hides
 * input and the header button according to the game's open status.
 */
public class SoccerChatActivity extends ChatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {
    @BindView(R.id.ll_input_live)
    LinearLayout mLlInputLive;
    @BindView(R.id.tv_bottom)
    TextView mTvBottom;
    private ListView myListView;
    private Game mGame;
    private HeaderManager mHeaderManager;
    private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();
    private PhotoManager mPhotoManager;
    private NameManager mNameManager;
    private StampManager mStampManager;
    private GreetingManager mGreetingManager;
    private ArrayList<ChatInfo> mChatList;
    private ArrayAdapter<ChatInfo> mAdapterChat;
    private DetectableKeyboardEventLayout myBaseLayout;
    private MessageBar mMessageBar;
    private ViewGroup myMain;
    private ViewStampPreview mStampPreview;
    private ViewGroup myGroupOverlay;
    private ViewGroup myInputOverlay;
    private ViewGroup myInput;
    private LinearLayout mySwitchExtraPad;
    private EditTextMessage myMessage;
    private RelativeLayout mySend;
    private LinearLayout myMenuKeyboard;
    private LinearLayout myMenuEmoji;
    private LinearLayout myMenuStamp;
    private LinearLayout myMenuPhone;
    private ThemeImageView myMenuPhoneImageView;
    private LinearLayout mSelectedMenu;
    private ViewFlipper myViewFlipper;
    private ViewGroup myIconPad;
    private ViewGroup myExtraPad;
    private ProgressBar myProgressBar;
    private ViewGroup myIconPadEmoji;
    private ViewGroup myIconPadStamp;
    private ViewPager myEmojiViewPager;
    private GridView myHistoryGrid;
    private LinearLayout myEmojiHistory;
    private HorizontalScrollView myEmojiTabScroll;
    private ViewGroup myEmojiTabLayout;
    private LinearLayout myEmojiBack;
    private ViewPager myStampViewPager;
    private HorizontalScrollView myStampTabScroll;
    private ViewGroup myStampTabLayout;
    private ViewGroup myGallery;
    private ViewGroup myCamera;
    private ViewGroup myIllust;
    private ViewGroup myPhrase;
    private ViewGroup myGreet;
    private ViewGroup mySnapDeco;
    private ViewGroup myDraw;
    private ViewGroup myContact;
    private ViewGroup myScrapBook;
    private ViewGroup myPhonePanel;
    private ViewGroup myMap;
    /**
     * This holds the first visible row index from the previous onScroll call. The refresh check
     * near the top of the list uses it.
     */
    private int mPreVisibleCount = 0;
    private boolean isSending;
    private Button myTransferButton;
    private Button myDeleteButton;
    private boolean canUsePhone;
    private CompositeDisposable mCompositeDisposable;
    private RxPermission mRxPermission;
    private ArrayList<String> scrapInfoKey;
    private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The origin is set before doStartDraw, so that call sees the notification dialog as
            // the source.
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            doStartDraw(true);
        }
    };
    private VideoManager mVideoManager;
    private ViewGroup mVideo;

    /**
     * Views are looked up only after the content view is set. Listeners are attached after all
     * views exist.
     */
    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_soccer_game_chat);
        // Binding must follow setContentView, so that the @BindView targets exist in the layout.
        ButterKnife.bind(this);
        mRxPermission = RealRxPermission.getInstance(mApp);
        mCompositeDisposable = new CompositeDisposable();
        mHeaderManager = new HeaderManager(this, null, null, mHeaderOnClickListener);
        mPhotoManager = new PhotoManager(this);
        mNameManager = new NameManager(this);
        mStampManager = new StampManager(getApplicationContext());
        mGreetingManager = new GreetingManager(mApp);

        myBaseLayout = (DetectableKeyboardEventLayout) getViewById(R.id.myBaseLayout);
        myBaseLayout.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
            public void onKeyboardShown() {
            }

            public void onKeyboardHidden() {
                // The selection is cleared only when the keyboard menu owned it. Hiding the
                // keyboard while the emoji or stamp pad is selected keeps that pad selected.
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
        // Because a root is passed, the inflated bar is attached to myMain, and inflate returns
        // myMain itself, not the bar's own root view.
        View myMsgBar = getLayoutInflater().inflate(R.layout.mb__messagebar, myMain);
        mMessageBar = new MessageBar(myMsgBar);
        mMessageBar.setOnClickListener(new MessageBar.OnMessageClickListener() {
            public void onMessageClick(Parcelable token) {
                SoccerChatActivity.this.doScrollToLast();
            }
        });

        // Start state: no background, the group overlay is disabled and hidden, and the icon/extra
        // pad flipper is hidden until a menu opens it.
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
            public boolean callback(final String txt) {
                ChatInfo.Body body = ChatInfo.BodyFactory.create(txt);
                // Only plain bodies that can hold emoji are rendered. The field's whole content is
                // then replaced with the rendered text, not inserted at the cursor. Other pasted
                // bodies leave the field untouched here.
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
        myMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Only ACTION_DOWN switches the input to the keyboard menu. When another menu was
                // active, it is unselected before the keyboard is selected, and then the extra pad
                // is closed.
                if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mSelectedMenu == null) {
                        setSelectedMenu(myMenuKeyboard);
                    } else if (mSelectedMenu != myMenuKeyboard) {
                        setUnSelectedMenu();
                        setSelectedMenu(myMenuKeyboard);
                        doCloseExtraPad(false);
                    }
                }
                // Returning false leaves the touch unconsumed, so the EditText still takes focus
                // and places the cursor.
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
            public void onClick(final View v) {
                // A second tap while a send is in progress is dropped. The lock is taken before
                // any async status check, so the check cannot start twice.
                if (isSending) return;
                lockSendMessage();
                // In friend plaza chats the stamp is sent only from the status-check callback.
                // Otherwise the stamp menu is selected first and the stamp is sent immediately.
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
                // 0 is SCROLL_STATE_IDLE. The group overlay closes only once scrolling has
                // stopped, not during a fling.
                if (scrollState == 0/* SCROLL_STATE_IDLE */) {
                    closeGroupOverlay(null);
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {
                // Auto-scroll is turned off only while the list is scrolled away from the end.
                // With 50 rows, first index 10 and 8 visible rows, 18 is not 50, so the transcript
                // mode is disabled. An empty list, a list that fits on screen, or first index 42
                // with 8 visible rows (reaching 50) restores ALWAYS_SCROLL.
                if (visibleItemCount != 0 && visibleItemCount != totalItemCount && firstVisibleItem + visibleItemCount != totalItemCount) {
                    if (myListView.getTranscriptMode() != ListView.TRANSCRIPT_MODE_DISABLED) {
                        myListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    }
                } else if (myListView.getTranscriptMode() != ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                    myListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }

                // This fires once, when the top edge crosses from index 6 or more to index 5 or
                // less, for example from 6 to 5. Staying at 3 does not fire again, because the
                // stored previous index is then 3. An empty adapter never triggers a refresh.
                if (mPreVisibleCount > 5 && firstVisibleItem <= 5 && mAdapterChat != null && mAdapterChat.getCount() > 0) {
                    doRefresh(true, false, false);
                }
                // This keeps the first visible index, not a count, for the next scroll callback.
                // It is written after the check above, so the comparison always sees the previous
                // value.
                mPreVisibleCount = firstVisibleItem;
            }
        });

        this.initialStampViewPager();
        this.initialEmojiViewPager();
        this.initialEmojiHistoryGridAdapter();

        Res.getEmo("heart3");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.ACTION_STAMP_UPDATED);
        // Both receivers are tied to this activity instance. Unregistering them must go through
        // the LocalBroadcastManager obtained from the application context.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mStampUpdatedReceiver,
                intentFilter);

        IntentFilter intentFilterDraw = new IntentFilter();
        intentFilterDraw.addAction(App.ACTION_DRAWCHAT_OPEN);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mDrawChatOpenReceiver,
                intentFilterDraw);
        mVideoManager = new VideoManager(getApplicationContext());
        mVideo = (ViewGroup) this.findViewById(R.id.myVideo);
        mVideo.setOnClickListener(this);
    }

    private void loadGameOfChatKey(final String chatKey) {
        TeamInfo team = TeamSharePreferences.getInstance(getActivity()).getTeam();
        // Without a saved team or team id, nothing is requested, and mGame and the screen keep
        // their current state.
        if (team == null || CtxUtil.checkStringEmptyBoolean(team.getTeamId())) {
            return;
        }

        BaseCallbackTask<GameListResponse> task = new GetGameListTask(getActivity(), team.getTeamId());
        // The subscription goes into the composite so it can be disposed together with the
        // activity's other requests.
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(final Object responseObj, final Headers responseHeaders) {
                if (responseObj instanceof GameListResponse) {
                    GameListResponse response = (GameListResponse) responseObj;
                    List<Game> gameList = response.getGames();
                    // A null or empty game list changes nothing.
                    if (gameList == null) return;
                    if (gameList.isEmpty()) return;
                    for (Game game : gameList) {
                        // The first game whose chat key matches wins, and the loop stops there.
                        if (game.getChatDbKey().equals(chatKey)) {
                            // 指定のチャットキーのゲームを発見
                            mGame = response.convertOpenStatus(game);
                            updateStatus(mGame);
                            getIntent().putExtra("game", game);
                            getDataScorePanel();
                            return;
                        }
                    }
                }
            }

            // Error responses and failures are ignored. Header and input keep whatever state they
            // already had.
            @Override
            public void onError(final Object responseObj, final Headers responseHeaders) {
            }

            @Override
            public void onFailed(final Integer responseCode) {
            }
        }));
    }

    /**
     * This maps the game's open status onto the input area and the header's right button. A null
     * game hides both and leaves the title unchanged. Status 0 or 1 hides input, and any other
     * value shows it. Only -1 hides the button. Examples: status 2 shows both, -1 shows input but
     * hides the button, and 0 hides input but shows the button.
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
        // mTvBottom is hidden in both branches. Only the live input row depends on the status.
        if (canInputComment) {
            mLlInputLive.setVisibility(View.VISIBLE);
            mTvBottom.setVisibility(View.GONE);
        } else {
            mLlInputLive.setVisibility(View.GONE);
            mTvBottom.setVisibility(View.GONE);
        }
        // The header's right button must be an ImageView, or this cast throws.
        ImageView rightImg = ((ImageView) mHeaderManager.getBtnRight());
        if (isShowTab) {
            rightImg.setVisibility(View.VISIBLE);
        } else {
            rightImg.setVisibility(View.GONE);
        }
    }

}
