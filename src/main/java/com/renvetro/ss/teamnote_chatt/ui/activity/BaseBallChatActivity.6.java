package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import butterknife.OnClick;
import com.renvetro.ss.common.AnimationAdapter;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ViewStampPreview;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.loader.ChatLoader;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import java.util.List;
import java.util.Map;

/**
 * Chat screen for baseball games. It adds game score access, menu pads for keyboard, emoji, stamps
 * and extras, and permission-gated media actions. mSelectedMenu tracks which menu is active, and
 * null means none.
 */
public class BaseBallChatActivity extends ChatActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    private ViewGroup mySnapDeco;
    private ViewGroup myCamera;
    private RelativeLayout mySend;
    private LinearLayout mySwitchExtraPad;
    private LinearLayout mSelectedMenu;
    private ViewStampPreview mStampPreview;
    private PhotoManager mPhotoManager;
    private VideoManager mVideoManager;
    private ViewGroup myContact;
    private ViewGroup myGallery;
    private ViewGroup myMap;
    private ViewGroup myScrapBook;
    private ViewGroup myIllust;
    private ViewGroup myDraw;
    private RxPermission mRxPermission;
    private CompositeDisposable mCompositeDisposable;
    private ViewGroup myGreet;
    private ViewGroup myPhrase;
    private ProgressBar myProgressBar;
    private LinearLayout myMenuKeyboard;
    private LinearLayout myMenuPhone;
    private LinearLayout myMenuEmoji;
    private LinearLayout myMenuStamp;
    private ViewGroup myIconPadEmoji;
    private ViewGroup myIconPadStamp;
    private ViewGroup myPhonePanel;
    private String targetGroup;
    private ViewGroup myGroupOverlay;
    private Game mGame;
    private LinearLayout myEmojiBack;
    private LinearLayout myEmojiHistory;
    private Button myDeleteButton;
    private Button myTransferButton;
    private EditTextMessage myMessage;
    private boolean canUsePhone;
    private boolean isSending;
    private HorizontalScrollView myEmojiTabScroll;
    private HorizontalScrollView myStampTabScroll;
    private View mSelectedEmojiTab;
    private View mSelectedStampTab;

    private ChatParam mChatParam;
    private FriendPlazaUser mFriendPlazaUser;

    /**
     * The concrete subclass decides the chat kind, and click handling branches on it with
     * instanceof.
     */
    public abstract static class ChatParam {
    }

    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;

        public UserChatParam(String user) {
            // The user id stays null when only the user name is known.
            this(user, null);
        }

        public UserChatParam(String user, Long userId) {
            targetUser = user;
            targetUserId = userId;
        }
    }

    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(String group) {
            targetGroup = group;
        }
    }

    public abstract static class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String party) {
            targetParty = party;
        }
    }

    /**
     * Carries an explicit member list. Chats of this kind may send even with no text.
     */
    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;

        public OldPartyChatParam(String party, List<String> userList) {
            super(party);
            targetUserList = userList;
        }
    }

    @Override
    public void onClick(final View v) {
        // Briefly disable the view to ignore repeated taps
        v.setEnabled(false);
        // Every view handled here is locked for 250 ms, so a second tap within that window does
        // nothing.
        v.postDelayed(new Runnable() {
            public void run() {
                v.setEnabled(true);
            }
        }, 250L);

        switch (v.getId()) {
            case R.id.mySnapDeco:
                // Each request emits a result per permission. The action runs only when isGranted
                // confirms CAMERA, so a denial just ends the callback.
                mCompositeDisposable.add(
                        mRxPermission.requestEach(Manifest.permission.CAMERA).subscribe(
                                new Consumer<com.vanniktech.rxpermission.Permission>() {
                                    @Override
                                    public void accept(com.vanniktech.rxpermission.Permission permission) throws Exception {
                                        // Even with the permission granted, this entry only shows
                                        // the unsupported-terminal message. It closes the keyboard
                                        // or the extra pad, then clears the menu selection.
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
                // Gallery picks use request code 21.
                mPhotoManager.doReqGetContent(21);
                break;

            case R.id.myMap:
                Intent mapIntent = new Intent(this, MapActivity.class);
                mapIntent.putExtras(getDrawPainterParams());
                mapIntent.putExtra(App.EXTRA_GROUP, targetGroup);
                // Map results come back under request code 102, with the group and painter
                // parameters passed along.
                startActivityForResult(mapIntent, 102);
                break;

            case R.id.myVideo:
                mCompositeDisposable.add(
                        mRxPermission.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(
                                new Consumer<com.vanniktech.rxpermission.Permission>() {
                                    @Override
                                    public void accept(com.vanniktech.rxpermission.Permission permission) throws Exception {
                                        if (mRxPermission.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            int androidSdk = Build.VERSION.SDK_INT;
                                            // The request code is 2 below KitKat and 3 from KitKat
                                            // on. The same SDK level picks the intent, so result
                                            // handling must tell the two codes apart.
                                            int requestCode = (androidSdk < Build.VERSION_CODES.KITKAT) ? 2 : 3;
                                            Intent intent = mVideoManager.createIntentForVideoPick(androidSdk);
                                            if (intent != null) {
                                                // The running-activity count is raised only when
                                                // there is an intent to launch, and before the
                                                // launch.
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
                if (myGroupOverlay.getVisibility() == View.VISIBLE) {
                    if (mChatParam instanceof GroupChatParam) {
                        // Navigation starts only after the close animation ends, so the overlay is
                        // already gone when the next screen opens.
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
                                // Party details are read back from this activity's launch intent,
                                // not from the PartyChatParam.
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
                PremiumHelper premiumHelper = new PremiumHelper(BaseBallChatActivity.this, myProgressBar);
                // Only a successful check that reports is_premium == 1 offers the synced delete. A
                // failed check falls back to the local-only delete.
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

            // Three cases apply here. A second tap on the keyboard menu closes everything. With no
            // menu selected, the keyboard is shown only if the field takes focus. With another
            // menu selected, the selection switches and the open pad is closed.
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
                if (mSelectedMenu == myMenuStamp) {
                    setUnSelectedMenu();
                    doCloseIconPad(false);
                    doHideSoftKeyboard(myMessage);
                } else {
                    // The emoji and stamp pads share one icon pad, so showing one hides the other.
                    setSelectedMenu(myMenuStamp);
                    myIconPadEmoji.setVisibility(View.GONE);
                    myIconPadStamp.setVisibility(View.VISIBLE);
                    doOpenIconPad();
                    scrollToSelectedTab(getStampTabIndex(mApp.getChatStampLastSelectCategory()), myStampTabScroll, mSelectedStampTab);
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

            // This always ends with the unsupported-terminal message and no menu selected. It only
            // varies in whether the keyboard or the extra pad is closed.
            case R.id.myMenuPhone:
                if (mSelectedMenu == mySwitchExtraPad) {
                    doHideSoftKeyboard(myMessage);
                } else {
                    doCloseExtraPad(false);
                }
                Toast.makeText(getApplicationContext(), R.string.msg_err_unsupportedTerminal, Toast.LENGTH_SHORT).show();
                setUnSelectedMenu();
                break;

            case R.id.myPhonePanel:
                if (canUsePhone) {
                    if (mSelectedMenu == myMenuKeyboard) {
                        doHideSoftKeyboard(myMessage);
                    } else {
                        doCloseExtraPad(false);
                    }

                    Intent intent = new Intent(getApplicationContext(), PhoneService.class);
                    intent.putExtra(App.EXTRA_LAUNCH_TYPE, PhoneService.TYPE.CALL);
                    // The cast throws ClassCastException unless mChatParam is a UserChatParam, so
                    // canUsePhone must only be true for one-to-one chats.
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
                // A send goes ahead for an old-style party chat even with an empty message, when a
                // stamp preview is open, or when the text is not blank ("  " trims to length 0 and
                // is ignored). While isSending is set, every tap is dropped.
                if ((mChatParam instanceof OldPartyChatParam || mStampPreview.isOpen() || (myMessage.getText() != null && myMessage.getText().toString().trim().length() > 0)) && !isSending) {
                    if (isFriendPlazaChat()) {
                        // For friend-plaza chats, the user status check runs first, and doSend is
                        // reached only through its callback.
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

    @OnClick({R.id.rlScore, R.id.rlTime, R.id.tv_bottom, R.id.llHideKeyboard})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.rlTime:
                // Without a loaded game there is nothing to show, so the tap is ignored. Time and
                // score open the same screen.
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
                // The contact picker is launched through getActivity() with request code 20, so
                // its result arrives under that code.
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
     * At most one menu is selected at a time: the previous one is deselected before the new one is
     * marked. The view must not be null.
     */
    private void setSelectedMenu(LinearLayout view) {
        if (mSelectedMenu != null) {
            mSelectedMenu.setSelected(false);
        }
        mSelectedMenu = view;
        mSelectedMenu.setSelected(true);
    }

    /**
     * Leaves no menu selected, which later taps treat as the idle state.
     */
    private void setUnSelectedMenu() {
        if (mSelectedMenu != null) {
            mSelectedMenu.setSelected(false);
        }
        mSelectedMenu = null;
    }

    private boolean canUseIllustOrDrawChat() {
        // True whenever PhoneService is not running. While it runs, this needs canUsePhone and an
        // ongoing conversation with this chat's target. The && short-circuits, so the
        // UserChatParam cast is only reached when the service is running and canUsePhone is true.
        return !PhoneService.isRunning || (canUsePhone && PhoneService.isInConversation(((UserChatParam) mChatParam).targetUser));
    }

    private void onCameraClick() {
        final String[] items = getResources().getStringArray(R.array.capture_source_type_dialog_items);
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indices follow the order of R.array.capture_source_type_dialog_items: 0 captures
                // a photo, 1 captures video, 2 dismisses. Reordering the array changes which
                // action runs.
                if (which == 0) {
                    mPhotoManager.doReqImageCapture(10);
                    mApp.incrementRunningActivity();
                } else if (which == 1) {
                    // For video, the count is raised only when a camera app resolves the intent.
                    // For a photo (index 0), it is raised unconditionally.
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
        // The log line names the runtime class and this method, taken from the top frame of a
        // fresh stack trace.
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        // Every loader id gets a ChatLoader built from the given extras; loaderId is not
        // consulted.
        return new ChatLoader(this, extras);
    }
}
