package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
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
import com.renvetro.ss.common.DetectableKeyboardEventLayout;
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
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.ImageUtil;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;
import com.vanniktech.rxpermission.Permission;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class GameChatActivity extends ChatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    public static abstract class ChatParam { }

    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;

        /**
         * targetUserId stays null when only the user is given.
         */
        public UserChatParam(String _User) {
            this(_User, null);
        }

        public UserChatParam(String _User, Long _UserId) {
            targetUser = _User;
            targetUserId = _UserId;
        }
    }

    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }
    }

    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;
        public GroupChatParam(String _Group) {
            targetGroup = _Group;
        }
    }

    private CompositeDisposable mCompositeDisposable;
    private Game mGame;
    private ChatParam mChatParam;
    private ViewGroup myInput;
    private Button myDeleteButton;
    private RelativeLayout mySend;
    private ViewGroup myPhonePanel;
    private ViewGroup mySnapDeco;
    private ViewGroup myCamera;
    private ViewGroup myGallery;
    private ViewGroup myIllust;
    private ViewGroup myDraw;
    private ViewGroup myScrapBook;
    private ViewGroup myContact;
    private ViewGroup myPhrase;
    private ViewGroup myGreet;
    private ViewGroup myMap;
    private LinearLayout mySwitchExtraPad;
    private LinearLayout myMenuEmoji;
    private LinearLayout myMenuStamp;
    private LinearLayout myMenuPhone;
    private LinearLayout myMenuKeyboard;
    private LinearLayout mSelectedMenu;
    private ViewGroup myIconPadEmoji;
    private HorizontalScrollView myEmojiTabScroll;
    private ViewGroup myIconPadStamp;
    private HorizontalScrollView myStampTabScroll;
    private ViewGroup myGroupOverlay;
    private Button myTransferButton;

    private EditTextMessage myMessage;
    private DetectableKeyboardEventLayout myBaseLayout;
    private int mCurrentOverlayHeight;
    private View mSelectedEmojiTab;
    private View mSelectedStampTab;

    private PhotoManager mPhotoManager;
    private VideoManager mVideoManager;
    private FriendPlazaUser mFriendPlazaUser;

    private String targetGroup;

    private boolean canUsePhone;
    private LinearLayout myEmojiBack;
    private LinearLayout myEmojiHistory;
    private ViewStampPreview mStampPreview;

    private boolean mRefreshAtFocusChanged = false;
    private ProgressBar myProgressBar;
    private RxPermission mRxPermission;
    private boolean isSending;

    @OnClick({R.id.llHideKeyboard, R.id.rlScore, R.id.tv_bottom})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.llHideKeyboard:
                setUnSelectedMenu();
                doCloseIconPad(false);
                doHideSoftKeyboard(myMessage);
                break;
            case R.id.tv_bottom:
                Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
                intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
                // The contact picker is started for a result with request code 20.
                getActivity().startActivityForResult(intent, 20);
                break;
            case R.id.rlScore://进入游戏积分界面
                // With no game loaded, the score screen is not opened.
                if (mGame == null)
                    return;
                Intent intent_score = new Intent(this, CheckGameScoreActivity.class);
                intent_score.putExtra("game", mGame);
                startActivity(intent_score);
                break;
        }

    }

    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;
        public OldPartyChatParam(String _Party, List<String> _UserList) {
            super(_Party);
            targetUserList = _UserList;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Both heights are read again on every focus change, whether focus is gained or lost, so
        // they follow the current layout size.
        myBaseLayout.setBaseHeight(myBaseLayout.getHeight());
        mCurrentOverlayHeight = myInput.getHeight();
        if ((hasFocus) && (mRefreshAtFocusChanged)) {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again because it can change during the 500 ms delay.
                    // While the keyguard restricts input, the flag stays set, so a later focus
                    // gain retries the refresh.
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
        // getScheme() is dereferenced without a check, so _Uri must carry a scheme. Content URIs
        // get their type from the ContentResolver, and other URIs get it from their lowercased
        // file extension.
        if (_Uri.getScheme().equals("content")) {
            ContentResolver cr = getApplicationContext().getContentResolver();
            mime = cr.getType(_Uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(_Uri.toString());
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        // Only PNG, JPEG or the wildcard image type produce a thumbnail. Any other type, or no
        // type at all, returns null.
        if (!TextUtils.isEmpty(mime) &&
                ("image/png".equals(mime) || "image/jpeg".equals(mime) || "image/*".equals(mime))) {
            InputStream input = CtxUtil.openImageStream(getApplicationContext(), _Uri, 100, 100, null);
            if (input != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap != null) {
                    // The EXIF rotation is applied before the thumbnail is built, so the thumbnail
                    // is upright. For example, a rotation of 90 turns a 100x50 bitmap into 50x100.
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

    @Override
    public void onClick(final View _View) {
        // Disables the tapped view for 250 ms to absorb repeated taps. Every case below runs on
        // the first tap only, and the view is re-enabled by the posted runnable whatever the case
        // did.
        _View.setEnabled(false);
        _View.postDelayed(new Runnable() {
            @Override
            public void run() {
                _View.setEnabled(true);
            }
        }, 250);
        switch (_View.getId()) {
            case R.id.mySend:
                // Send is skipped when the text is empty or only whitespace ("  " trims to length
                // 0), unless this is an old party chat or the stamp preview is open. It is always
                // skipped while isSending is set.
                if ((!(mChatParam instanceof GameChatActivity.OldPartyChatParam) && !mStampPreview.isOpen() && (myMessage.getText() == null || myMessage.getText().toString().trim().length() <= 0)) || isSending)
                    break;
                // In friend plaza chats the user status is checked first, and doSend runs only
                // from the callback.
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
                if (mApp.isGreetingInitialized()) {
                    doStartGreeting(false);
                } else {
                    showInAvailableGreetingDialog(null);
                }
                break;
            case R.id.myDeleteButton:
                new PremiumHelper(this, myProgressBar).executePremiumCheck(true, new PremiumHelper.PremiumStateCallBack() {
                    @Override
                    public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS status, PremiumStatusInfo statusInfo) {
                        // The synced delete is offered only when the check succeeds and is_premium
                        // is 1. A failed check or a non-premium status falls back to local
                        // deletion.
                        if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS && statusInfo.is_premium == 1) {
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

            case R.id.myMenuKeyboard:
                // Three states are handled here. Tapping the keyboard menu again closes
                // everything. With no menu selected, the keyboard opens only if the field takes
                // focus. From another pad, the selection switches and that pad closes.
                if (mSelectedMenu == myMenuKeyboard) {
                    setUnSelectedMenu();
                    doCloseIconPad(false);
                    doHideSoftKeyboard(myMessage);
                } else if (mSelectedMenu == null) {
                    // The keyboard menu is marked selected only if focus was taken, so a refused
                    // focus leaves no menu selected.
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
                if (mSelectedMenu == myMenuEmoji) {
                    setUnSelectedMenu();
                    doCloseIconPad(false);
                    doHideSoftKeyboard(myMessage);
                } else {
                    setSelectedMenu(myMenuEmoji);
                    myIconPadEmoji.setVisibility(View.VISIBLE);
                    myIconPadStamp.setVisibility(View.GONE);
                    // The emoji tab strip scrolls to the category chosen last before the pad
                    // opens. The stamp case opens the pad first and then scrolls.
                    int index = getEmojiTabIndex(mApp.getChatEmojiLastSelectCategory());
                    scrollToSelectedTab(index, myEmojiTabScroll, mSelectedEmojiTab);
                    doOpenIconPad();
                }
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
                    int index = getStampTabIndex(mApp.getChatStampLastSelectCategory());
                    scrollToSelectedTab(index, myStampTabScroll, mSelectedStampTab);
                }
                break;
            case R.id.myMenuPhone:
                // The extra pad selection only hides the keyboard. Any other state closes the
                // extra pad.
                if (mSelectedMenu == mySwitchExtraPad) {
                    doHideSoftKeyboard(myMessage);
                } else {
                    doCloseExtraPad(false);
                }
                // The phone menu always ends with the unsupported-terminal toast and no menu
                // selected.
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
                    // The cast requires mChatParam to be a UserChatParam. canUsePhone guards this
                    // branch.
                    intent.putExtra(App.EXTRA_USER, ((UserChatParam) mChatParam).targetUser);
                    intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, mFriendPlazaUser);
                    startService(intent);
                    setUnSelectedMenu();
                }
                break;
            case R.id.mySnapDeco:
                mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.CAMERA)
                        .subscribe(new Consumer<Permission>() {
                            @Override
                            public void accept(Permission permission) throws Exception {
                                // requestEach emits once per permission. The grant is read from
                                // mRxPermission rather than from the emitted value, so a denial
                                // does nothing.
                                if (mRxPermission.isGranted(Manifest.permission.CAMERA)) {
                                    if (mSelectedMenu == mySwitchExtraPad) {
                                        doHideSoftKeyboard(myMessage);
                                    } else {
                                        doCloseExtraPad(false);
                                    }
                                    // Even with the camera granted, this path only shows the
                                    // unsupported-terminal toast.
                                    Toast.makeText(getApplicationContext(), R.string.msg_err_unsupportedTerminal, Toast.LENGTH_SHORT).show();
                                    setUnSelectedMenu();
                                }
                            }
                        }));
                break;
            case R.id.myCamera:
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
                // Gallery picking goes through the photo manager with request code 21.
                mPhotoManager.doReqGetContent(21);
                break;
            case R.id.myVideo:
                mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer<Permission>() {
                            @Override
                            public void accept(Permission permission) throws Exception {
                                if (mRxPermission.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    // The request code is 2 below API 19 and 3 from API 19 on. The
                                    // running-activity count rises only when a pick intent exists.
                                    int requestCode = Build.VERSION.SDK_INT < 19 ? 2 : 3;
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
                Intent intent_map = new Intent(this, MapActivity.class);
                // The map screen gets the same draw parameters as the painter, plus the group, and
                // returns its result under request code 102.
                intent_map.putExtras(getDrawPainterParams());
                intent_map.putExtra(App.EXTRA_GROUP, targetGroup);
                startActivityForResult(intent_map, 102);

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
                // Sends one synthetic DEL key-down, marked as coming from the soft keyboard, so
                // the message field deletes as the keyboard backspace would.
                KeyEvent backPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                myMessage.dispatchKeyEvent(backPressEvent);
                break;
            case R.id.myEmojiHistory:
                doClickEmojiHistory();
                break;
            case R.id.mySwitchExtraPad:
                // Tapping the extra pad switch again closes everything. Otherwise any other
                // selection is cleared before the extra pad opens.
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
                switchGroupOverlay();
                break;
            case R.id.myGroupOverlay:
                if (myGroupOverlay.getVisibility() == View.VISIBLE) {
                    // Nothing happens unless the overlay is visible. A UserChatParam matches
                    // neither branch and does nothing.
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
            // The overlay case falls through to here, which only breaks.
            default:
                break;
        }
    }


    /**
     * Clears the previous selection before marking the new one, so at most one menu is ever
     * selected. _Layout must not be null.
     */
    private void setSelectedMenu(LinearLayout _Layout) {
        if (mSelectedMenu != null) {
            mSelectedMenu.setSelected(false);
        }
        mSelectedMenu = _Layout;
        mSelectedMenu.setSelected(true);
    }

    /**
     * Leaves mSelectedMenu null, which the keyboard case reads as no pad or keyboard open.
     */
    private void setUnSelectedMenu() {
        if (mSelectedMenu != null) {
            mSelectedMenu.setSelected(false);
        }
        mSelectedMenu = null;
    }


    private boolean canUseIllustOrDrawChat() {
        // True when no phone service is running, or when this chat's user is the one in the
        // current call. The cast throws unless mChatParam is a UserChatParam whenever canUsePhone
        // is true.
        return (!PhoneService.isRunning) || ((canUsePhone) && PhoneService.isInConversation(((UserChatParam) mChatParam).targetUser));
    }

    private void onCameraClick() {
        String[] cameraItems = getResources().getStringArray(R.array.capture_source_type_dialog_items);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(cameraItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The indices follow the order of capture_source_type_dialog_items: 0
                        // takes a photo, 1 records video and 2 cancels.
                        if (which == 0) {
                            // 写真撮影の場合
                            mPhotoManager.doReqImageCapture(10);
                            // In the photo branch the running-activity count rises
                            // unconditionally.
                            mApp.incrementRunningActivity();
                        } else if (which == 1) {
                            // ビデオ録画の場合
                            mPhotoManager.doReqVideoCapture(10);
                            Intent intent = mVideoManager.createIntentForVideoCapture();
                            // The capture activity starts only if some activity can handle the
                            // intent, and the running-activity count rises only then.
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
        // Logs the class name and the name of this method, taken from the first stack frame.
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        // The loader arguments are passed unchanged to ChatLoader.
        return new ChatLoader(this, args);
    }
}
