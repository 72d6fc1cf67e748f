package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;
import com.vanniktech.rxpermission.Permission;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import java.util.List;
import java.util.Map;

public class ChatActivity extends BaseBoundActivity implements
    View.OnClickListener,
    LoaderManager.LoaderCallbacks<Map<String, Object>>,
    MessageReceivable {

    /**
     * The concrete subclass selects the chat kind. onClick branches on it with instanceof checks.
     */
    public static abstract class ChatParam {}

    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }

    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }
    }

    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;

        public OldPartyChatParam(String targetParty, List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }

    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;

        /**
         * targetUserId stays null when only the user name is known.
         */
        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }
    }

    private           LinearLayout          myMenuDrawMail;
    private           LinearLayout          myMenuStamp;
    private           LinearLayout          myMenuEmoji;
    private           LinearLayout          myMenuKeyboard;
    private           LinearLayout          myMenuPhone;
    private           LinearLayout          mySwitchExtraPad;
    private           ProgressBar           myProgressBar;
    private RelativeLayout mySend;
    private           EditTextMessage       myMessage;
    private           ViewGroup             myIconPadStamp;
    private           ViewGroup             myIconPadEmoji;
    private           LinearLayout          myEmojiBack;
    private           LinearLayout          myEmojiHistory;
    private           ViewGroup             myContact;
    private           ViewGroup             myGallery;
    private           ViewGroup             myCamera;
    private           ViewGroup             myIllust;
    private           ViewGroup             myDraw;
    private           ViewGroup             myMap;
    private           ViewGroup             mySnapDeco;
    private           ViewGroup             myPhrase;
    private           ViewGroup             myScrapBook;
    private HorizontalScrollView myEmojiTabScroll;
    private HorizontalScrollView myStampTabScroll;
    private ViewGroup             myGreet;
    private ViewStampPreview mStampPreview;
    private ViewGroup             myGroupOverlay;
    private boolean isSending;
    private ViewGroup             myPhonePanel;
    private boolean               canUsePhone;
    private Button myTransferButton;
    private Button myDeleteButton;

    private LinearLayout mSelectedMenu;
    private View mSelectedEmojiTab;
    private View mSelectedStampTab;

    private CompositeDisposable mCompositeDisposable;

    private RxPermission mRxPermission;

    private PhotoManager mPhotoManager;

    private VideoManager mVideoManager;

    private String targetGroup;

    private ChatParam mChatParam;

    private FriendPlazaUser mFriendPlazaUser;


    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {
        // ダブルクリック防止
        view.setEnabled(false);
        // Every clicked view stays disabled for 250 ms, so a second tap within that window is
        // dropped. This also covers myEmojiBack, which limits deletes to one per 250 ms.
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                // もう一度有効に戻す
                view.setEnabled(true);
            }
        }, 250);

        switch (view.getId()) {
        case R.id.mySend:
            // Sending goes ahead for an old-party chat, or when the stamp preview is open, or when
            // the trimmed text is non-empty. Null or whitespace-only text with no open preview
            // does nothing.
            if (mChatParam instanceof OldPartyChatParam || mStampPreview.isOpen() //スタンプ選択ポップアップが表示されている場合
                    || myMessage.getText() != null && myMessage.getText().toString().trim().length() > 0
            ) {
                if (!isSending) {
                    //状態（プレミアムかどうか）チェックをして、プレミアムが無効 or 送信先が退会してる場合はステータスアイコンを消す
                    if(isFriendPlazaChat()) {
                        // For friend plaza chats, doSend is called only from this callback, after
                        // the status check has run.
                        executeCheckUserStatus(true, true, new Runnable() {
                            @Override
                            public void run() {
                                doSend();
                            }
                        });
                    }else {
                        doSend();
                    }
                }
            }
            break;
        case R.id.myMenuDrawMail:
            doStartPainter(false);
            setUnSelectedMenu();
            break;
        case R.id.myMenuStamp:
            // Tapping the selected menu a second time closes the icon pad and hides the keyboard.
            if (mSelectedMenu == myMenuStamp) {
                setUnSelectedMenu();
                doCloseIconPad(false);
                doHideSoftKeyboard(myMessage);
            } else {
                setSelectedMenu(myMenuStamp);
                myIconPadEmoji.setVisibility(View.GONE);
                myIconPadStamp.setVisibility(View.VISIBLE);
                doOpenIconPad();
                //前回選択時のタブを選択した状態にする
                int selectedIndex = getStampTabIndex(mApp.getChatStampLastSelectCategory());
                scrollToSelectedTab(selectedIndex, myStampTabScroll, mSelectedStampTab );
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
                //前回選択時のタブを選択した状態にする
                int selectedIndex = getEmojiTabIndex(mApp.getChatEmojiLastSelectCategory());
                scrollToSelectedTab(selectedIndex, myEmojiTabScroll, mSelectedEmojiTab );
                doOpenIconPad();
            }
            break;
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
                // Coming from another pad, that selection is cleared first, then the pad is closed
                // with true.
                setUnSelectedMenu();
                setSelectedMenu(myMenuKeyboard);
                doClosePad(true);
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
        case R.id.myMenuPhone:
            // Whatever the panel state, this menu ends with the unsupported-terminal toast and no
            // selection.
            if (mSelectedMenu == mySwitchExtraPad) {
                doHideSoftKeyboard(myMessage);
            } else {
                doCloseExtraPad(false);
            }
            //コール機能は非対応端末として扱う
            Toast.makeText(getApplicationContext(), R.string.msg_err_unsupportedTerminal, Toast.LENGTH_SHORT).show();
            setUnSelectedMenu();
            break;
        case R.id.myGreet:
            if( !mApp.isGreetingInitialized() ) {
                showInAvailableGreetingDialog(null);
            } else {
                doStartGreeting(false);
            }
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
                intent.putExtra(App.EXTRA_USER, ((UserChatParam) mChatParam).targetUser);
                intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, mFriendPlazaUser);
                //オーバレイ権限の確認
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (Settings.canDrawOverlays(this) == false)) {
                    //オーバレイ権限を設定する確認ダイアログを開く
                    intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1234);
                } else {
                    startService(intent);
                }
                setUnSelectedMenu();
            }
            break;
        case R.id.mySnapDeco:
            // requestEach emits one Permission per requested permission. The handler checks
            // isGranted instead of the emitted value, and it does nothing when the permission is
            // denied. The subscription is kept in mCompositeDisposable.
            mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.CAMERA)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(final Permission permission) throws Exception {
                            if (mRxPermission.isGranted(Manifest.permission.CAMERA)) {
                                //スタンプカメラ機能は起動させず、非対応端末として扱う
                                if (mSelectedMenu == mySwitchExtraPad) {
                                    doHideSoftKeyboard(myMessage);
                                } else {
                                    doCloseExtraPad(false);
                                }

                                Toast.makeText(getApplicationContext(),
                                        R.string.msg_err_unsupportedTerminal, Toast.LENGTH_SHORT)
                                        .show();
                                setUnSelectedMenu();
                            }
                        }
                    }));
            break;
        case R.id.myGallery:
            mPhotoManager.doReqGetContent(20);
            break;
        case R.id.myCamera:
            mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.CAMERA)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(final Permission permission) throws Exception {
                            if (mRxPermission.isGranted(Manifest.permission.CAMERA)) {
                                onCameraClick();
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
            mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(final Permission permission) throws Exception {
                            if (mRxPermission.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                Intent intent = new Intent(ChatActivity.this, MapActivity.class);
                                intent.putExtras(getDrawPainterParams());
                                intent.putExtra(App.EXTRA_GROUP, targetGroup);
                                startActivityForResult(intent, 102);
                            }
                        }
                    }));
            break;
        case R.id.myContact:
            mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.READ_CONTACTS)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(final Permission permission) throws Exception {
                            if (mRxPermission.isGranted(Manifest.permission.READ_CONTACTS)) {
                                doStartContact();
                            }
                        }
                    }));
            break;
        case R.id.myScrapBook:
            doStartScrapBook();
            break;
        case R.id.myPhrase:
            doShowPhrase();
            break;
        case R.id.tvSubTitle: //footerGroupが存在する場合
            switchGroupOverlay();
            break;
        case R.id.myGroupOverlay: //overlayが表示されている場合のみ
            if (myGroupOverlay.getVisibility() == View.VISIBLE) {
                if (mChatParam instanceof GroupChatParam) {
                    // The transition starts only after the close animation ends, and the overlay
                    // is set to GONE first.
                    closeGroupOverlay(new AnimationAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            myGroupOverlay.setVisibility(View.GONE);
                            GroupChatParam param = (GroupChatParam) mChatParam;
                            //グループフィードへ遷移
                            Intent intent = new Intent(getApplicationContext(),
                                    GroupActivity.class);
                            intent.putExtra(App.EXTRA_GROUP, param.targetGroup);
                            startActivity(intent);
                        }
                    });
                } else if (mChatParam instanceof PartyChatParam) {
                    closeGroupOverlay(new AnimationAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            myGroupOverlay.setVisibility(View.GONE);
                            //宛先一覧に遷移
                            Intent intent = new Intent(getApplicationContext(),
                                    PartyListActivity.class);
                            // The party list gets the extras of the intent that launched this
                            // activity, not the values held in mChatParam.
                            intent.putExtra(App.EXTRA_PARTY,
                                    ChatActivity.this.getIntent().getStringExtra(App.EXTRA_PARTY));
                            intent.putExtra(App.EXTRA_GROUP,
                                    ChatActivity.this.getIntent().getStringExtra(App.EXTRA_GROUP));
                            intent.putStringArrayListExtra(App.EXTRA_USER_LIST,
                                    ChatActivity.this.getIntent()
                                            .getStringArrayListExtra(App.EXTRA_USER_LIST));
                            startActivity(intent);
                        }
                    });
                }
            }
            break;
        case R.id.myTransferButton:
            //転送クリック
            doTransferMessage(0);
            break;
        case R.id.myDeleteButton:
            //削除クリック
            new PremiumHelper(this, myProgressBar).executePremiumCheck(true,new PremiumHelper.PremiumStateCallBack() {
                @Override
                public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS flg, PremiumStatusInfo premiumStatusInfo) {
                    // Online deletion is offered only when the check returns SUCCESS and
                    // is_premium equals 1. A failed check falls back to local deletion.
                    if(flg == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS && premiumStatusInfo.is_premium == 1) {
                        //プレミアムが有効な場合はオンライン削除を表示
                        confirmDeleteSyncMessage();
                    } else {
                        //プレミアムが無効な場合はローカル削除
                        confirmDeleteLocalMessage();
                    }
                }
            });
            break;
        case R.id.myVideo:
            mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            if (mRxPermission.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                final int requestCode;
                                // The request code depends on the API level: 2 below KitKat, 3
                                // from KitKat on. The same SDK level goes to
                                // createIntentForVideoPick.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    requestCode = 2;
                                } else {
                                    requestCode = 3;
                                }
                                Intent intent = mVideoManager.createIntentForVideoPick(Build.VERSION.SDK_INT);
                                // incrementRunningActivity is counted only when an activity is
                                // really started. A null intent skips both.
                                if (intent != null) {
                                    mApp.incrementRunningActivity();
                                    ChatActivity.this.startActivityForResult(intent, requestCode);
                                }
                            }
                        }
                    }));
            break;
        case R.id.myEmojiHistory:
            doClickEmojiHistory();
            break;
        case R.id.myEmojiBack:
            // ソフトキーボードからの削除キー入力として送る
            KeyEvent event = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            myMessage.dispatchKeyEvent(event);
            break;
        }
    }

    /**
     * The menu must be non-null, because it is dereferenced after assignment. Only one menu is
     * marked selected at a time.
     */
    private void setSelectedMenu(LinearLayout menu) {
        if (mSelectedMenu != null) {
            mSelectedMenu.setSelected(false);
        }
        mSelectedMenu = menu;
        mSelectedMenu.setSelected(true);
    }

    /**
     * Safe to call with nothing selected. It leaves mSelectedMenu null.
     */
    private void setUnSelectedMenu() {
        if (mSelectedMenu != null) {
            mSelectedMenu.setSelected(false);
        }
        mSelectedMenu = null;
    }

    /**
     * The cast to UserChatParam is reached only when PhoneService is running and canUsePhone is
     * true. With no running call service the answer is always true.
     */
    private boolean canUseIllustOrDrawChat() {
        return !PhoneService.isRunning || canUsePhone && PhoneService.isInConversation(((UserChatParam)mChatParam).targetUser);
    }

    /**
     * Item indexes map to actions: 0 is photo capture, 1 is video capture, 2 dismisses. The order
     * of capture_source_type_dialog_items must match.
     */
    private void onCameraClick() {
        String[] items = getResources().getStringArray(R.array.capture_source_type_dialog_items);

        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case 0: {
                    mPhotoManager.doReqImageCapture(10);
                    mApp.incrementRunningActivity();
                    break;
                }
                case 1: {
                    // The video case calls doReqVideoCapture and also starts the VideoManager
                    // intent with request code 1. That intent is started, and counted, only if
                    // some activity resolves it.
                    mPhotoManager.doReqVideoCapture(10);
                    Intent intent = mVideoManager.createIntentForVideoCapture();
                    if (intent != null) {
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, 1);
                            mApp.incrementRunningActivity();
                        }
                    }
                    break;
                }
                case 2: {
                    dialog.dismiss();
                    break;
                }
                }
            }
        }).create().show();
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Map<String, Object>> onCreateLoader(final int id, final Bundle args) {
        // Frame 0 of a Throwable created here is this method, so the log reads
        // "ChatActivity#onCreateLoader".
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        // The id is not checked, so every loader id gets a ChatLoader built from the given args.
        return new ChatLoader(this, args);
    }

}
