package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.ProgressDialog;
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
import com.renvetro.ss.teamnote_chatt.Intents;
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
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;
import com.vanniktech.rxpermission.RealRxPermission;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.Map;

import net.simonvt.messagebar.MessageBar;

/**
 * Chat screen with a message list, text input, emoji and stamp pads and an extra pad of attachment
 * actions. Layout binding and listener setup happen in doCreate, not onCreate.
 */
public class GameChatActivity extends ChatActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    private HorizontalScrollView myStampTabScroll;
    private ViewGroup myStampTabLayout;
    private ViewGroup mVideo;
    private ViewStampPreview mStampPreview;
    // main group
    private DetectableKeyboardEventLayout myBaseLayout;
    private ViewGroup myMain;
    private ListView myListView;
    private MessageBar mMessageBar;
    // overlay
    private ViewGroup myGroupOverlay;
    private ViewGroup myInputOverlay;
    // input group
    private ViewGroup myInput;
    private LinearLayout mySwitchExtraPad;
    private EditTextMessage myMessage;
    private RelativeLayout mySend;
    private LinearLayout myMenuKeyboard;
    private LinearLayout myMenuEmoji;
    private LinearLayout myMenuStamp;
    private LinearLayout myMenuPhone;
    private ThemeImageView myMenuPhoneImageView;
    private ViewFlipper myViewFlipper;
    private ViewGroup myIconPad;
    private ViewGroup myExtraPad;
    private ProgressBar myProgressBar;
    private LinearLayout mSelectedMenu;
    // Emoji & Stamp
    private ViewGroup myIconPadEmoji;
    private ViewGroup myIconPadStamp;
    private ViewPager myEmojiViewPager;
    private GridView myHistoryGrid;
    private LinearLayout myEmojiHistory;
    private HorizontalScrollView myEmojiTabScroll;
    private ViewGroup myEmojiTabLayout;
    private LinearLayout myEmojiBack;
    private ViewPager myStampViewPager;
    // Extra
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
    // Transfer & Delete
    private Button myTransferButton;
    private Button myDeleteButton;

    // chat list
    private ArrayAdapter<ChatInfo> mAdapterChat;
    private ArrayList<ChatInfo> mChatList;
    private ArrayList<String> scrapInfoKey;

    private HeaderManager mHeaderManager;
    private ProgressDialog mProgressDialog;

    private PhotoManager mPhotoManager;
    private NameManager mNameManager;
    private StampManager mStampManager;
    private GreetingManager mGreetingManager;
    private VideoManager mVideoManager;

    private boolean canUsePhone;

    private RxPermission mRxPermission;
    private CompositeDisposable mCompositeDisposable;

    private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

    private boolean isSending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For internal camera
        if (null != savedInstanceState) {
            // A camera capture's target Uri is saved in the instance state, so it is restored here
            // and handed to a fresh PhotoManager. Without this, a photo taken while the activity
            // was recreated would have no Uri to read from.
            Uri photoUri = savedInstanceState.getParcelable("extra_saved_uri");
            if (null != photoUri) {
                mPhotoManager = new PhotoManager(this);
                mPhotoManager.setSaveUriImageCapture(photoUri);
            }
        }

        // Announces through the app-wide local broadcast manager that a chat screen has opened.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(App.ACTION_CHAT_OPEN));
    }

    @Override
    protected void doCreate() {
        // change main layout
        setContentView(R.layout.activity_game_chat);

        // Apply widget from binding
        ButterKnife.bind(this);

        // permission
        mRxPermission = RealRxPermission.getInstance(mApp);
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
        myBaseLayout.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
            }

            @Override
            public void onKeyboardHidden() {
                // Only a keyboard selection is cleared when the keyboard hides. If the emoji or
                // stamp pad is selected, it stays selected after the keyboard goes away.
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
        myTransferButton.setOnClickListener(this);

        // Delete Button
        myDeleteButton = (Button) getViewById(R.id.myDeleteButton);
        myDeleteButton.setOnClickListener(this);

        //
        // create messagebar
        //
        View mMessageBarView = getLayoutInflater().inflate(R.layout.mb__messagebar, myMain);
        mMessageBar = new MessageBar(mMessageBarView);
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
        myMessage.setOnPasteListener(new EditTextMessage.OnPasteListener() {
            @Override
            public boolean callback(String text) {
                // create body
                ChatInfo.Body body = ChatInfo.BodyFactory.create(text);
                if (body instanceof ChatInfo.PlainBody) {
                    if (((ChatInfo.PlainBody) body).canEmo()) {
                        SpannableStringBuilder sb = new SpannableStringBuilder();
                        body.outputMessage(sb, getApplicationContext(), myMessage, true);

                        myMessage.setText(sb);
                    }
                }

                return false;
            }
        });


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
        myMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch down, the keyboard becomes the selected menu. If another menu was
                // selected, it is cleared first and the extra pad is closed.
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
                // Returning false lets the EditText still take focus and place the cursor.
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

        mStampPreview.setOnPreviewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a send is in progress, taps on the stamp preview are ignored.
                // lockSendMessage runs before any status check, so a second tap during the async
                // check is also dropped.
                if (isSending) {
                    // already sending
                } else {
                    lockSendMessage();
                    if (isFriendPlazaChat()) {
                        // In a friend plaza chat, the user status is checked first and the stamp
                        // is sent only from the callback. Other chats reselect the stamp menu and
                        // send at once.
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

        mAdapterChat = new ChatAdapter(this);
        mChatList = new ArrayList<ChatInfo>();
        scrapInfoKey = new ArrayList<>();
        myListView.setAdapter(mAdapterChat);
        myListView.setDividerHeight(0);
        // Scrolling and drawing caches are turned off for the chat list.
        myListView.setScrollingCacheEnabled(false);
        myListView.setDrawingCacheEnabled(false);

        myListView.setOnTouchListener(new ChatOnTouchListener(this));

        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.dbg("chat-scroll", "onScrollStateChanged / scrollState = " + scrollState);
                // Once scrolling stops, any open group overlay is closed.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    closeGroupOverlay(null);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                final int TRANSCRIPT_MODE_LENGTH = 5;

                // Make the list scroll to the bottom as data changes only while it shows the last item
                if (visibleItemCount != 0 && visibleItemCount != totalItemCount
                        && visibleItemCount + firstVisibleItem != totalItemCount) {
                    // Scrolled away from the bottom
                    if (myListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_DISABLED) {
                        myListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    }
                } else {
                    // All of the items are visible, or the bottom is reached
                    if (myListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                        myListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    }
                }
                // to list top
                if (mPreVisibleCount > TRANSCRIPT_MODE_LENGTH && firstVisibleItem <= TRANSCRIPT_MODE_LENGTH
                        && mAdapterChat != null && mAdapterChat.getCount() > 0) {
                    doRefresh(true, false, false);
                }

                // Stores the first visible position, not a count, for the next crossing test.
                mPreVisibleCount = firstVisibleItem;
            }
        });

        initialStampViewPager();
        initialEmojiViewPager();
        initialEmojiHistoryGridAdapter();

        // load emoji resource
        Res.getEmo("heart3");

        // receiver for stamp updates
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_STAMP_UPDATED);
        // Registered on the app-wide LocalBroadcastManager, so the receiver keeps getting updates
        // until it is unregistered from that same manager.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mStampUpdatedReceiver,
                filter);

        // receiver for opening draw chat
        IntentFilter drawFilter = new IntentFilter();
        drawFilter.addAction(App.ACTION_DRAWCHAT_OPEN);
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .registerReceiver(mDrawChatOpenReceiver, drawFilter);

        mVideoManager = new VideoManager(this.getApplicationContext());
        mVideo = (ViewGroup) findViewById(R.id.myVideo);
        mVideo.setOnClickListener(this);
    }

    /**
     * Previous firstVisibleItem seen by onScroll. It starts at 0 so the opening layout does not
     * count as a scroll toward the top.
     */
    private int mPreVisibleCount = 0;

    private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // mExtraFrom is set before doStartDraw, so it already holds the notify-dialog marker
            // when the draw screen is started.
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            doStartDraw(true);
        }

    };

    /*----------------------------------------------------------------------*
     * Updates the progress dialog from greeting download status broadcasts.
     *----------------------------------------------------------------------*/
    private BroadcastReceiver mGreetingDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (App.ACTION_GREETING_DOWNLOAD_UPDATED.equals(intent.getAction())) {
                // The status is stored on the app before any dialog handling, so it is recorded
                // even when no progress dialog exists. A missing extra reads as 0, which matches
                // no case and only gets stored.
                int status = intent.getIntExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, 0);
                mApp.setGreetingDownloadStatus(status);
                switch (status) {
                    // Negative statuses end the download. The dialog is dismissed and a failure
                    // message is shown: -3 for storage, -2 for network, and -1 and -4 both for
                    // server busy.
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
                    // Status 1 carries the current progress in a separate extra, which defaults to
                    // 0.
                    case 1:
                        int progress = intent.getIntExtra(Intents.INTENT_KEY_PROGRESS, 0);
                        if (mProgressDialog != null)
                            mProgressDialog.setProgress(progress);
                        break;
                    // Status 2 only closes the dialog and shows no message.
                    case 2:
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        break;
                }
            }
        }
    };

}
