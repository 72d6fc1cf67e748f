package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import com.vanniktech.rxpermission.Permission;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import java.util.List;
import java.util.Map;

/**
 * Chat screen covering one-to-one, party and group chats; which kind it is comes from mChatParam.
 */
public class SoccerChatActivity extends ChatActivity
		implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

	/**
	 * Parameters for a group chat, identified by the group name.
	 */
	public static class GroupChatParam extends ChatParam {
		public final String targetGroup;

		public GroupChatParam(final String targetGroup) {
			this.targetGroup = targetGroup;
		}
	}

	/**
	 * Party chat that also carries an explicit list of target users.
	 */
	public static class OldPartyChatParam extends PartyChatParam {
		final List<String> targetUserList;

		public OldPartyChatParam(final String targetParty, final List<String> targetUserList) {
			super(targetParty);
			this.targetUserList = targetUserList;
		}
	}

	/**
	 * Base for party chats, identified by the party name.
	 */
	public abstract static class PartyChatParam extends ChatParam {
		public final String targetParty;

		public PartyChatParam(final String targetParty) {
			this.targetParty = targetParty;
		}
	}

	/**
	 * One-to-one chat parameters; the user id is optional and may be null.
	 */
	public static class UserChatParam extends ChatParam {
		public final String targetUser;
		final Long targetUserId;

		public UserChatParam(final String targetUser) {
			this(targetUser, null);
		}

		public UserChatParam(final String targetUser, final Long targetUserId) {
			this.targetUser = targetUser;
			this.targetUserId = targetUserId;
		}
	}

	/**
	 * Marker base type; the chat kind is told apart by instanceof checks on subclasses.
	 */
	public abstract static class ChatParam {
	}

	private ViewGroup myCamera; // カメラ
	private ViewGroup myGallery; // ギャラリー
	private ViewGroup myIllust; // お絵かき
	private ViewGroup mySnapDeco; // スナップ

	private ViewGroup myDraw;
	private ViewGroup myContact; // 連絡先
	private ViewGroup myMap; // 地図
	private ViewGroup myScrapBook; // スクラップブック
	private ViewGroup myGreet; // グリーティング
	private ViewGroup myPhrase; // フレーズ
	private ViewGroup myGroupOverlay;

	private LinearLayout myMenuKeyboard;
	private LinearLayout myMenuEmoji;
	private LinearLayout myMenuStamp;
	private LinearLayout myMenuPhone;
	private LinearLayout mySwitchExtraPad;
	private LinearLayout mSelectedMenu;

	private ViewGroup myIconPadEmoji, myIconPadStamp;
	private ViewGroup myPhonePanel;

	private LinearLayout myEmojiBack;
	private LinearLayout myEmojiHistory;

	private ViewStampPreview mStampPreview;

	private EditTextMessage myMessage;
	private Button myTransferButton, myDeleteButton;
	private RelativeLayout mySend;

	private boolean canUsePhone;
	private ProgressBar myProgressBar;

	private FriendPlazaUser mFriendPlazaUser;

	private HorizontalScrollView myEmojiTabScroll, myStampTabScroll;
	private View mSelectedEmojiTab, mSelectedStampTab;

	private ChatParam mChatParam; // 1-1, 1-n, グループチャット のパラメータ
	private String targetGroup; // 遷移先のグループ名
	private boolean isSending;

	private PhotoManager mPhotoManager;
	private VideoManager mVideoManager;
	private CompositeDisposable mCompositeDisposable;
	private RxPermission mRxPermission;
	private Game mGame;

	@Override
	public void onClick(View v) {
		// Disables the tapped view for 250 ms so a quick double tap cannot start the same action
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
			mCompositeDisposable.add(
					mRxPermission.requestEach(android.Manifest.permission.CAMERA).subscribe(new Consumer<Permission>() {
						@Override
						public void accept(Permission permission) throws Exception {
							// requestEach emits once for the requested permission; the camera
							// chooser opens only if CAMERA is granted at that point, and a denial
							// does nothing.
							if (mRxPermission.isGranted(android.Manifest.permission.CAMERA)) {
								onCameraClick();
							}
						}
					}));
			break;
		case R.id.myGallery: // ギャラリー
			mPhotoManager.doReqGetContent(21);
			break;
		case R.id.myIllust: // お絵かき
			doStartPainter(false);
			break;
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

								// After closing the keyboard or extra pad, a not-supported toast
								// is shown and the menu selection is cleared.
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
								// The request code depends on the platform: 2 below KitKat, 3 on
								// KitKat and later, so the result can be matched to the kind of
								// picker that was launched.
								int requestVideoType = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 2 : 3;
								Intent intent = mVideoManager.createIntentForVideoPick(Build.VERSION.SDK_INT);
								if (intent != null) {
									// The running-activity count is raised only when an intent was
									// actually started; a null intent leaves it unchanged.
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
		case R.id.myMap: {
			final Intent intent = new Intent(this, MapActivity.class);
			// The map screen gets the same painter parameters as drawing, plus the current group;
			// its result arrives under request code 102.
			intent.putExtras(getDrawPainterParams());
			intent.putExtra(App.EXTRA_GROUP, targetGroup);
			startActivityForResult(intent, 102);
		}
			break;
		case R.id.myGreet: // グリーティング
			// Greeting starts only after it has been initialized; otherwise a dialog reports it is
			// unavailable.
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
		case R.id.myGroupOverlay:
			if (myGroupOverlay.getVisibility() == View.VISIBLE) {
				if (mChatParam instanceof GroupChatParam) {
					// Navigation waits for the close animation to end so the overlay is hidden
					// before the next screen appears.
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
							// Party, group and user list are forwarded unchanged from the intent
							// that opened this chat.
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
			KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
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
			if (mSelectedMenu == myMenuKeyboard) {
				setUnSelectedMenu();
				doCloseIconPad(false);
				doHideSoftKeyboard(myMessage);
			}
			else if (mSelectedMenu == null) {
				// With no menu selected, the keyboard is shown only if the message field actually
				// takes focus.
				if (myMessage.requestFocus()) {
					setSelectedMenu(myMenuKeyboard);
					doShowSoftKeyboard(myMessage);
				}
			}
			else {
				// Another menu is open, so its pad is closed and the keyboard menu becomes the
				// selected one.
				setUnSelectedMenu();
				setSelectedMenu(myMenuKeyboard);
				doClosePad(true);
			}
			break;
		case R.id.mySend:
			// Sending needs an old-style party chat, an open stamp preview or non-blank text, and
			// is skipped while a send is already in progress.
			if (((mChatParam instanceof OldPartyChatParam) || mStampPreview.isOpen()
					|| (myMessage.getText() != null && myMessage.getText().toString().trim().length() > 0)) && !isSending) {

				if (isFriendPlazaChat()) {
					// Friend plaza chats send only after the partner's status check has run.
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
			if (canUsePhone) {
				if (mSelectedMenu == myMenuKeyboard)
					doHideSoftKeyboard(myMessage);
				else
					doCloseExtraPad(false);

				final Intent intent = new Intent(getApplicationContext(), PhoneService.class);
				intent.putExtra(App.EXTRA_LAUNCH_TYPE, PhoneService.TYPE.CALL);
				// Relies on mChatParam being a UserChatParam whenever canUsePhone is true.
				intent.putExtra(App.EXTRA_USER, ((UserChatParam) mChatParam).targetUser);
				intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, mFriendPlazaUser);
				startService(intent);
				setUnSelectedMenu();
			}
		break;
		case R.id.myTransferButton:
			doTransferMessage(0);
			break;
		case R.id.myDeleteButton:
			final PremiumHelper premiumHelper = new PremiumHelper(this, myProgressBar);
			premiumHelper.executePremiumCheck(true, new PremiumHelper.PremiumStateCallBack() {
				@Override
				public void onFinishExecute(final PremiumHelper.PREMIUM_CALLBACK_STATUS status, final PremiumStatusInfo result) {
					// Only a successful check that reports is_premium == 1 offers the synced
					// delete; a failed check or a non-premium result falls back to deleting
					// locally.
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

	@OnClick({R.id.tv_bottom, R.id.llHideKeyboard, R.id.rlTime, R.id.rlScore})
	public void onViewClicked(View v) {
		switch (v.getId()) {
			case R.id.tv_bottom://招待
				Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
				intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
				getActivity().startActivityForResult(intent, 20);
				break;
			case R.id.llHideKeyboard:
				setUnSelectedMenu();
				doCloseIconPad(false);
				doHideSoftKeyboard(myMessage);
				break;
			case R.id.rlTime:
				// Tapping the time or score area does nothing until a game is set.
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
	 * Keeps at most one menu selected by clearing the previous selection first; v must not be
	 * null.
	 */
	private void setSelectedMenu(LinearLayout v) {
		if (mSelectedMenu != null) {
			mSelectedMenu.setSelected(false);
		}
		mSelectedMenu = v;
		mSelectedMenu.setSelected(true);
	}

	/**
	 * Clears the selection so no menu is highlighted and mSelectedMenu becomes null.
	 */
	private void setUnSelectedMenu() {
		if (mSelectedMenu != null) {
			mSelectedMenu.setSelected(false);
		}
		mSelectedMenu = null;
	}

	/**
	 * Illustration and drawing are allowed when no call is running, or when the running call is
	 * with this chat's user; the second check also expects a UserChatParam.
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
		final Resources res = getResources();
		final String[] items = res.getStringArray(R.array.capture_source_type_dialog_items);
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface di, final int idx) {
				// Indices follow the order of capture_source_type_dialog_items: 0 still photo, 1
				// video, 2 cancel.
				if (idx == 0) { // 静止画撮影
					mPhotoManager.doReqImageCapture(10);
					mApp.incrementRunningActivity();
				}
				else if (idx == 1) { // 動画撮影
					mPhotoManager.doReqVideoCapture(10);
					Intent intent = mVideoManager.createIntentForVideoCapture();
					// The video capture intent is started only if some activity can handle it.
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

	@Override
	public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
		// Logs the current method name, taken from the top frame of a new stack trace.
		Log.d("loader", this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
		return new ChatLoader(this, args);
	}

}
