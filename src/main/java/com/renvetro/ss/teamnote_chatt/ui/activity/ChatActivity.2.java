package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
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
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivedReceiver;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;
import com.vanniktech.rxpermission.RealRxPermission;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.Map;

import net.simonvt.messagebar.MessageBar;

public class ChatActivity extends BaseBoundActivity
        implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Map<String, Object>>,
        MessageReceivable {

    // メニュー
    private LinearLayout myMenuLayout;
    private LinearLayout mySwitchExtraPad;

    // チャットボックス
    private EditTextMessage myMessage;
    private ViewFlipper myViewFlipper;

    // UI 入力・送受信
    private LinearLayout myMenuKeyboard;
    private LinearLayout myMenuEmoji;
    private LinearLayout myMenuStamp;
    private LinearLayout myMenuDrawMail;
    private ThemeImageView myMenuPhoneImageView;
    private LinearLayout myMenuPhone;
    private RelativeLayout mySend;

    // メニュー
    private ViewGroup myIconPad;
    private ViewGroup myExtraPad;
    private ProgressBar myProgressBar;
    private ViewGroup myPhonePanel;


    // 絵文字・スタンプ Panel
    private ViewGroup myIconPadEmoji;
    private ViewPager myEmojiViewPager;
    private GridView myHistoryGrid;
    private ViewPager myStampViewPager;
    private LinearLayout myEmojiBack;
    private LinearLayout myEmojiHistory;

    private HorizontalScrollView myEmojiTabScroll;
    private ViewGroup myEmojiTabLayout;
    private HorizontalScrollView myStampTabScroll;
    private ViewGroup myStampTabLayout;
    private ViewGroup myIconPadStamp;


    // メイン
    private ViewGroup myMain;
    private ViewStampPreview mStampPreview;

    // 操作パネル (画像/イラスト/他)
    private ViewGroup myGallery;
    private ViewGroup myCamera;
    private ViewGroup mVideo;
    private VideoManager mVideoManager;
    private ViewGroup myIllust;
    private ViewGroup myPhrase;
    private ViewGroup myGreet;
    private ViewGroup mySnapDeco;
    private ViewGroup myDraw;
    private ViewGroup myContact;
    private ViewGroup myScrapBook;
    private ViewGroup myMap;


    // (その他)
    private DetectableKeyboardEventLayout myBaseLayout;
    private ImageView mImgBanner;
    private RelativeLayout rlName;
    private ViewGroup myGroupOverlay;
    private ViewGroup myInputOverlay;
    private ViewGroup myInput;
    private ListView myListView;
    private MessageBar mMessageBar;
    private Button myDeleteButton;
    private Button myTransferButton;
    private TextView mTvSubTitle;


    private NameManager mNameManager;
    private GreetingManager mGreetingManager;
    private LinearLayout mSelectedMenu;
    private boolean canUsePhone;
    private boolean isSending;
    private boolean isForceIncrementRunning;

    private ArrayAdapter<ChatInfo> mAdapterChat; /*チャットAdapter */
    private ArrayList<ChatInfo> mChatList; /* Adapter用ArrayList */

    private RxPermission mRxPermission;
    private CompositeDisposable mCompositeDisposable;

    private PhotoManager mPhotoManager;
    private StampManager mStampManager;


    /**
     * Bound to this activity at construction, so each instance receives events for itself.
     */
    private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver(this);
    private ArrayList<String> scrapInfoKey;

    // 前回のonScroll時のfirstVisibleItem
    private int mPreVisibleCount = 0;


    private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before doStartDraw so the draw screen is started with this origin.
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            doStartDraw(true);
        }
    };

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

        myBaseLayout.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
            }

            @Override
            public void onKeyboardHidden() {
                // Hiding the keyboard clears the selection only when the keyboard menu was
                // selected. An emoji or stamp panel selection survives the keyboard closing.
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
        // The phone menu icon starts in the ready state.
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

        // With a non-null root, inflate attaches the layout to myMain and returns myMain itself.
        // So messageView is the main area, not the message bar layout.
        View messageView = getLayoutInflater().inflate(R.layout.mb__messagebar, myMain);
        mMessageBar = new MessageBar(messageView);
        mMessageBar.setOnClickListener(new MessageBar.OnMessageClickListener() {
            @Override
            public void onMessageClick(Parcelable token) {
                // Tapping the message bar jumps to the newest message.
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
        myMessage.setOnPasteListener(new EditTextMessage.OnPasteListener() {
            @Override
            public boolean callback(String text) {
                ChatInfo.Body body = ChatInfo.BodyFactory.create(text);
                // Only a plain body that canEmo qualifies. Any other pasted text leaves the field
                // untouched here.
                if (body instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) body).canEmo()) {
                    // 全部絵文字だけからなるなら入力欄に絵文字を反映した状態にする。
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    body.outputMessage(builder,
                            getApplicationContext(),
                            myMessage,
                            true);
                    // This replaces the whole field content with the rendered text rather than
                    // inserting at the cursor.
                    myMessage.setText(builder);
                }
                // Returning false here applies to every paste, including the emoji case.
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
        myMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // Only ACTION_DOWN switches menus, so one touch gesture switches at most once.
                if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mSelectedMenu == null) {
                        setSelectedMenu(myMenuKeyboard);
                    } else if (mSelectedMenu != myMenuKeyboard) {
                        setUnSelectedMenu();
                        setSelectedMenu(myMenuKeyboard);
                        doCloseExtraPad(false);
                    }
                }
                // Returning false lets the EditText still handle the touch itself.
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

        mStampPreview.setOnPreviewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSending stops a second tap from sending the stamp twice. lockSendMessage runs
                // before the status check so that taps made while the check is pending are also
                // ignored.
                if (!isSending) {
                    lockSendMessage();

                    if (isFriendPlazaChat()) {
                        executeCheckUserStatus(true, true, new Runnable() {
                            @Override
                            public void run() {
                                // The key is read when the check completes, not when the tap
                                // happened.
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
        // A divider height of 0 leaves no gap between chat rows.
        myListView.setDividerHeight(0);
        // Both caches are off, so rows are drawn directly while scrolling.
        myListView.setScrollingCacheEnabled(false);
        myListView.setDrawingCacheEnabled(false);
        // Touches on the list go to ChatOnTouchListener bound to this activity.
        myListView.setOnTouchListener(new ChatOnTouchListener(this));
        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.dbg("chat-scroll", "onScrollStateChanged / scrollState = " + scrollState);
                // Any overlay left open is closed only once scrolling comes to rest.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    closeGroupOverlay(null);
                }
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
                // TranscriptModeの切り替え
                if ((visibleItemCount == 0) || (visibleItemCount == totalItemCount) || (visibleItemCount + firstVisibleItem == totalItemCount)) {
                    // ALWAYS_SCROLL applies when the list is empty, fits entirely on screen, or
                    // shows its last row, so new messages keep the view at the bottom. Otherwise
                    // scrolling is DISABLED, so reading older messages is not pulled away. The
                    // get/set comparison avoids resetting the mode on every scroll event.
                    if (myListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                        myListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    }
                } else {
                    if (myListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_DISABLED) {
                        myListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    }
                }

                // 先頭付近までスクロールしたら過去のメッセージを読み込む
                if (mPreVisibleCount > 5 && firstVisibleItem <= 5) {
                    // Reached only when the first visible row moved from above 5 to 5 or below
                    // since the last scroll callback, e.g. 6 then 5. Staying at 3 does not load
                    // again, and an empty adapter never loads.
                    if (mAdapterChat != null && mAdapterChat.getCount() > 0) {
                        doRefresh(true, false, false);
                    }
                }
                // Despite its name, this field holds the previous firstVisibleItem, not a count.
                // It must be stored after the check above, so the next callback compares against
                // this position.
                mPreVisibleCount = firstVisibleItem;
            }
        });

        // スタンプ一覧
        initialStampViewPager();
        // 絵文字一覧
        initialEmojiViewPager();

        // 最近使った絵文字一覧
        initialEmojiHistoryGridAdapter();


        Res.getEmo("heart3");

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

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This restores the capture Uri written by onSaveInstanceState. The key must match the one
        // used there.
        if (savedInstanceState != null) {
            final Uri savedUri = savedInstanceState.getParcelable("extra_saved_uri");
            // A fresh PhotoManager is created only when a Uri was actually saved. With no saved
            // state, the existing manager is kept.
            if (savedUri != null) {
                mPhotoManager = new PhotoManager(this);
                mPhotoManager.setSaveUriImageCapture(savedUri);
            }
        }

        // Announces that a chat screen has opened, once per onCreate, including recreation after a
        // configuration change.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(App.ACTION_CHAT_OPEN));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The flag pairs one forced increment with exactly one decrement. It is cleared before
        // decrementing so that later onStart calls do not decrement again.
        if (isForceIncrementRunning) {
            isForceIncrementRunning = false;
            mApp.decrementRunningActivity();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The value stored may be null; onCreate skips restoring in that case.
        if (mPhotoManager != null) {
            outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
        }
    }

    @Override
    protected void doInitialize() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_MESSAGE_RECEIVED);
        filter.addAction(App.ACTION_MESSAGE_UPDATED);
        // Both received and updated message events go to the same receiver, which reports back
        // through MessageReceivable.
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

        // A value of 0 means there is no pending transfer. It is reset to 0 after use so the same
        // transfer runs only once.
        if (mApp.getChatTransferTouchIndex() != 0) {
            doTransferMessage(mApp.getChatTransferTouchIndex());
            mApp.setChatTransferTouchIndex(0);
        }
    }


}
