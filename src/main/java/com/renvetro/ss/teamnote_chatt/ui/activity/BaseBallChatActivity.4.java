package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.phone.ViewNormalPhone;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.adapter.EmojiPagerAdapter;
import com.renvetro.ss.teamnote_chatt.ui.adapter.HistoryGridAdapter;
import com.renvetro.ss.teamnote_chatt.ui.adapter.StampPagerAdapter;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.ImageUtil;
import com.renvetro.ss.teamnote_chatt.util.LruAnimatedStampCache;
import com.renvetro.ss.teamnote_chatt.util.LruStampCache;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import library.multiselector.common.LruImageCache;

public class BaseBallChatActivity extends ChatActivity
		implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

	/**
	 * Describes whom a chat is with. It is resolved once per startup, and a null value ends the
	 * screen.
	 */
	static abstract public class ChatParam {
	}

	/**
	 * One-to-one chat. The numeric id is optional and may be null.
	 */
	static public class UserChatParam extends ChatParam {

		public final String targetUser;
		final Long targetUserId;

		public UserChatParam(String targetUser) {
			this(targetUser, null);
		}

		public UserChatParam(String targetUser, Long targetUserId) {
			this.targetUser = targetUser;
			this.targetUserId = targetUserId;
		}
	}

	/**
	 * A user chat without an input bar.
	 */
	static public class OfficialChatParam extends UserChatParam {

		public OfficialChatParam(String targetUser) {
			super(targetUser);
		}
	}

	/**
	 * Chat addressed to a group name, a JID whose part before "@" names the group.
	 */
	static public class GroupChatParam extends ChatParam {

		public final String targetGroup;

		public GroupChatParam(String toGroupName) {
			this.targetGroup = toGroupName;
		}
	}

	private HeaderManager mHeaderManager;

	private LinearLayout mSelectedMenu;

	private StampPagerAdapter mStampPagerAdapter;

	private EmojiPagerAdapter mEmojiPagerAdapter;

	private HistoryGridAdapter mEmojiHistoryGridAdapter;

	private ViewGroup myContact;
	private ViewGroup myGreet;
	private ViewGroup myMap;
	private ViewGroup myPhrase;
	private ViewGroup myScrapBook;
	private EditTextMessage myMessage;

	private ViewGroup myGroupOverlay;
	private ListView myListView;
	private ViewGroup myInput;
	private ViewGroup myMain;

	private ViewGroup myPhonePanel;

	private Intent mIntent;

	private BaseBallChatActivity.ChatParam mChatParam;

	private String mTargetBuniq;

	private String restoreTarget;

	private ArrayAdapter<ChatInfo> mAdapterChat;

	private Game mGame;

	private FriendPlazaUser mFriendPlazaUser;

	private boolean mRefreshAtFocusChanged = false;

	private String targetGroup;

	private String mExtraFrom;

	private boolean canUsePhone;

	private boolean firstStartUp = true;

	private GroupWithDrawReceiver mGroupWithDrawReceiver;

	private String mCurrentMode;

	/**
	 * Applies the cropped image as the chat background: undoes the EXIF orientation, scales it to
	 * the chat area and stores it as Base64 JPEG text. A cancelled crop changes nothing, and a
	 * crop error only shows a toast.
	 */
	private void handleCrop(int resultCode, Intent result) {
		String path = null;
		if (resultCode == RESULT_OK) {
			path = Crop.getOutput(result).getPath();
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Matrix matrix = new Matrix();
			if (exif != null) {
				// A missing orientation tag reads as 0 and falls to the default, so the matrix
				// stays identity.
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.postScale(-1f, 1f);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					matrix.postScale(1f, -1f);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180f);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(-90f);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90f);
					break;
				// Order matters because postScale is applied after the rotation. Transpose is a
				// 90° turn followed by a vertical flip, and transverse is a -90° turn followed by
				// the same flip.
				case ExifInterface.ORIENTATION_TRANSPOSE:
					matrix.postRotate(90f);
					matrix.postScale(1f, -1f);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					matrix.postRotate(-90f);
					matrix.postScale(1f, -1f);
					break;
				case ExifInterface.ORIENTATION_NORMAL:
				case ExifInterface.ORIENTATION_UNDEFINED:
				default:
					break;
				}
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
					true);

			// The bitmap is stretched to exactly fill myMain, so its aspect ratio is not kept.
			// myMain must already be measured, because a zero width or height makes
			// createScaledBitmap throw.
			Bitmap scalebitmap = Bitmap.createScaledBitmap(createBitmap, myMain.getMeasuredWidth(),
					myMain.getMeasuredHeight(), true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean isSuccess = scalebitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			String base64 = null;
			// If compression fails, null is stored as the background.
			if (isSuccess) {
				base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			}
			mApp.setChatBackground(base64);
			if (scalebitmap != null) {
				scalebitmap.recycle();
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Marks the open as coming from the notification dialog before drawing starts.
	 */
	private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mExtraFrom = "FROM_NOTIFY_DIALOG";
			doStartDraw(true);
		}
	};

	/**
	 * Keeps the newest intent so the next doStartup reads it instead of the launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		mIntent = intent;
		setIntent(mIntent);
	}

	@Override
	protected void doStartup() {
		if (mIntent == null) {
			mIntent = getIntent();
		}
		doChangeMode();
		String atGroup = null;
		String party = null;

		String mode = null;
		String from = null;
		String target = null;
		String target2 = null;
		ArrayList<String> targetList = null;
		Uri paintUri = null;
		if (mIntent != null) {
			TeamInfo team = (TeamInfo) mIntent.getParcelableExtra("NOTIPUSHINFO");
			Serializable ser = mIntent.getExtras().getSerializable("NOTIPUSHINFO");
			if (null != ser) {
				// Existing team info is cleared before the pushed team info replaces it.
				mApp.clearTeamInfo(getCoreService());
				mApp.setTeamInfo((TeamInfo) ser, getCoreService());
			}
			party = mIntent.getStringExtra(App.EXTRA_PARTY);
			mGame = mIntent.getParcelableExtra("game");
			// Without a game extra, the status is cleared and the game is looked up by the party
			// key.
			if (mGame != null)
				updateStatus(mGame);
			else {
				updateStatus(null);
				loadGameOfChatKey(party);
			}
			// 通知でグループが設定されている場合
			atGroup = mIntent.getStringExtra(App.EXTRA_GROUP);
			// 通知でユーザーが設定されている場合
			targetList = mIntent.getStringArrayListExtra(App.EXTRA_USER_LIST);
			target = mIntent.getStringExtra(App.EXTRA_BUNIQ);
			mode = mIntent.getStringExtra(App.EXTRA_MODE);
			from = mIntent.getStringExtra(App.EXTRA_FROM);
			paintUri = mIntent.getParcelableExtra("painter_uri");
			mFriendPlazaUser = mIntent.getParcelableExtra(App.EXTRA_FRIENDPLAZA_USER);
			// A friend plaza chat targets exactly one user. Its id goes into target2, and features
			// that plaza chats do not offer are hidden.
			if (isFriendPlazaChat()) {
				targetList = new ArrayList<String>();
				targetList.add(UserUtil.parseJid(mFriendPlazaUser.username));
				target2 = String.valueOf(mFriendPlazaUser.id);
				mHeaderManager.getBtnRight().setVisibility(View.GONE);
				myScrapBook.setVisibility(View.INVISIBLE);
				myPhonePanel.setVisibility(View.INVISIBLE);// 電話は使えない
				myContact.setVisibility(View.INVISIBLE);
				myPhrase.setVisibility(View.INVISIBLE);
				myMap.setVisibility(View.INVISIBLE);
				executeCheckUserStatus(false, true, null);
			}
		}

		Long aid = mApp.getAID();
		SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

		// general chat
		mChatParam = ChatParamFacotry.create(db, aid, party, atGroup, targetList,
				isFriendPlazaChat() ? mFriendPlazaUser.id : 0L);
		// No chat could be resolved from the extras, so the screen is left.
		if (mChatParam == null) {
			doBackToMain();
			return;
		}

		String target1 = null;
		if (mChatParam instanceof UserChatParam) {
			target1 = ((UserChatParam) mChatParam).targetUser;
		} else if (mChatParam instanceof GroupChatParam) {
			target1 = ((GroupChatParam) mChatParam).targetGroup;
			targetGroup = ((GroupChatParam) mChatParam).targetGroup;
		}

		// Key for the unsent draft message. The party takes priority. Friend plaza chats append
		// the plaza user id, so each plaza user keeps a separate draft even if JIDs repeat.
		if (!TextUtils.isEmpty(party)) {
			restoreTarget = party;
		} else {
			if (isFriendPlazaChat()) {
				restoreTarget = target1 + mFriendPlazaUser.id;
			} else {
				restoreTarget = target1;
			}
		}
		// Cleared first so a draft from the previous target does not remain when the activity is
		// reused.
		myMessage.setText("");
		String restoreMessage = mApp.getChatRestoreMessage(restoreTarget);
		if (!TextUtils.isEmpty(restoreMessage)) {
			ChatInfo.Body body = ChatInfo.BodyFactory.create(restoreMessage);
			// Emoji-capable plain bodies are restored with spans, and all other bodies are
			// flattened to plain text.
			if (body instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) body).canEmo()) {
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				body.outputMessage(ssb, getApplicationContext(), myMessage, false);
				myMessage.setText(ssb);
			} else {
				StringBuilder sb = new StringBuilder();
				ChatInfo.Body body2 = ChatInfo.BodyFactory.create(restoreMessage);
				body2.outputPlain(sb, getApplicationContext());
				myMessage.setText(sb.toString());
			}
			addMainPadding();
		}

		if (target1 != null) {
			mGroupWithDrawReceiver = new GroupWithDrawReceiver(this, target1);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(App.ACTION_GROUP_WITHDRAW);
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGroupWithDrawReceiver,
					intentFilter);
		}

		// A target extra that is present selects the mode: non-empty means office, empty means
		// private. Without the extra, the app buniq is reused only in office mode.
		String _buniq = "";
		if (target != null) {
			_buniq = target;
			if (target.length() > 0) {
				mApp.setAppMode("office");
			} else {
				mApp.setAppMode("private");
			}
		} else if ("office".equals(mApp.getAppMode())) {
			_buniq = mApp.getBuniq();
		}

		String tempBuniq = _buniq;
		mTargetBuniq = tempBuniq;

		mExtraFrom = from;
		// The mode extra is honoured only once per activity instance, because mCurrentMode is
		// never reset here. Clearing the pending draw target stops the check below from starting
		// drawing a second time.
		if (mode != null) {
			if (mCurrentMode == null) {
				mCurrentMode = mode;
				if ("draw".equals(mCurrentMode)) {
					mApp.setShowDrawChatTarget(null);

					mMainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							doStartDraw(false);
						}
					}, 100);
				}
			}
		}

		// A pending draw request opens drawing only when it matches this chat, by JID or by party.
		// It is cleared so it fires once.
		if (!TextUtils.isEmpty(mApp.getShowDrawChatTarget())) {
			String target_jid = UserUtil.parseJid(mApp.getShowDrawChatTarget());
			if (target_jid.equals(target1) || mApp.getShowDrawChatTarget().equals(party)) {
				mApp.setShowDrawChatTarget(null);
				mMainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doStartDraw(false);
					}
				}, 100);
			}
		}
		updateTitle(db, aid);

		// Official chats are read-only, so the input bar is hidden.
		myInput.setVisibility((mChatParam instanceof OfficialChatParam) ? (View.GONE) : (View.VISIBLE));

		mApp.setActiveChat(party, target1, target2, tempBuniq);

		// Cancels the chat and phone notifications only when they belong to the chat just opened.
		if (mApp.checkActiveChatEqLastNotify()) {
			NotificationManager notificationManager = CtxUtil.getNotificationManager(getApplicationContext());
			notificationManager.cancel(0);
		}

		if (mApp.checkActiveChatEqLastPhoneNotify()) {
			NotificationManager notificationManager = CtxUtil.getNotificationManager(getApplicationContext());
			notificationManager.cancel(1002);
		}

		// The overlay height is known only after layout. The list gets top padding equal to that
		// height, and the listener removes itself after the first pass. The removal method's name
		// differs before Jelly Bean.
		if (mChatParam instanceof GroupChatParam) {
			myGroupOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					int height = myGroupOverlay.getHeight();
					myListView.setPadding(myListView.getPaddingLeft(), height, myListView.getPaddingRight(),
							myListView.getPaddingBottom());
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						myGroupOverlay.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					} else {
						myGroupOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
			Bundle args = new Bundle();
			args.putLong("aid", mApp.getAID());
			// The group name is the part before "@", e.g. "team1@conf" gives "team1".
			args.putString("group", target1.split("@")[0]);
			// An existing loader is restarted so the new arguments apply, because initLoader would
			// keep the old ones.
			Loader<?> loader = getSupportLoaderManager().getLoader(1);
			if (loader != null) {
				getSupportLoaderManager().restartLoader(1, args, mLoaderCallbacksGroup);
			} else {
				getSupportLoaderManager().initLoader(1, args, mLoaderCallbacksGroup);
			}
		} else {
			myListView.setPadding(myListView.getPaddingLeft(), 0, myListView.getPaddingRight(),
					myListView.getPaddingBottom());
		}

		if (!TextUtils.isEmpty(mTargetBuniq)) {
			myGreet.setVisibility(View.INVISIBLE);
		}

		prepareQuickActionGrid();

		myMain.setBackgroundColor(mApp.getResources()
				.getColor(ThemeUtil.getResourceId(mApp.getThemeId(), "BACKGROUND_COLOR")));

		// Themes 7 and 9 replace the plain colour with a drawable. doRefreshChatBackground runs
		// afterwards, so it has the last word.
		if (7 == mApp.getThemeId()) {
			myMain.setBackgroundResource(R.drawable.chat_background_navy_blue);
		} else if (9 == mApp.getThemeId()) {
			myMain.setBackgroundResource(R.drawable.chat_background_red);
		}

		doRefreshChatBackground();

		// While the screen is locked, the refresh is deferred until the window regains focus.
		if (!inKeyguardRestrictedInputMode()) {
			doRefresh(false, false, false);
		} else {
			mRefreshAtFocusChanged = true;
		}

		// Only user chats can place calls. Other chats get an empty, non-clickable phone panel.
		canUsePhone = mChatParam instanceof UserChatParam;

		if (!canUsePhone) {
			myPhonePanel.removeAllViews();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView textView = new TextView(getApplicationContext());
			myPhonePanel.addView(textView, params);
			myPhonePanel.setClickable(false);
		}

		// The painted image is sent only on the first startup, so a later startup never sends it
		// again. Friend plaza chats check the user's status before sending.
		if (firstStartUp) {
			firstStartUp = false;
			if (paintUri != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(paintUri.getPath());
				final String thumbnail = ImageUtil.getThumb(bitmap, 200);
				bitmap.recycle();

				if (isFriendPlazaChat()) {
					final Uri intent_paintUri = paintUri;
					executeCheckUserStatus(true, false, new Runnable() {
						@Override
						public void run() {
							doCallTransferPut(intent_paintUri, thumbnail, null);
						}
					});
				} else {
					doCallTransferPut(paintUri, thumbnail, null);
				}
			}
		}
		// Cleared so a later doStartup without a new intent falls back to getIntent().
		mIntent = null;
		createThread();
	}

	/**
	 * Releases adapters, local receivers, the static image caches and the view tree, because these
	 * would otherwise outlive the activity.
	 */
	@Override
	protected void doDestroy() {

		super.doDestroy();

		if (mAdapterChat != null) {
			((ChatAdapter) mAdapterChat).clearSpan();
			mAdapterChat.clear();
			mAdapterChat = null;
		}

		if (mStampPagerAdapter != null) {
			mStampPagerAdapter.clear();
			mStampPagerAdapter = null;
		}

		if (mEmojiPagerAdapter != null) {
			mEmojiPagerAdapter.clear();
			mEmojiPagerAdapter = null;
		}

		if (mEmojiHistoryGridAdapter != null) {
			mEmojiHistoryGridAdapter.clear();
			mEmojiHistoryGridAdapter = null;
		}

		if (myListView != null) {
			myListView.setAdapter(null);
			myListView = null;
		}

		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mStampUpdatedReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mDrawChatOpenReceiver);

		LruStampCache.clear();
		LruImageCache.clear();
		LruAnimatedStampCache.clear();

		ViewUtil.cleanupView(getWindow().getDecorView());

		System.gc();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the phone confirmation view is showing.
		if (PhoneService.isViewOnDisplay) {
			if (PhoneService.sViewMode == ViewNormalPhone.ViewMode.CONFIRM) {
				return;
			}
		}
		if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
			changeDisplayNormalMessage();
			return;
		}
		// An open menu is closed by its own click handler.
		if (mSelectedMenu != null) {
			mSelectedMenu.performClick();
		} else {
			if (isFriendPlazaChat()) {
				super.onBackPressed();
			} else {
				doBackToMain();
			}
		}
		if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
			changeDisplayNormalMessage();
			return;
		}
		// Afterwards the talk list is brought to the front on the game list tab and this activity
		// finishes.
		doHideSoftKeyboard(myMessage);
		Intent intent = new Intent(getApplicationContext(), TalkListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(App.EXTRA_TAB, "game_list");
		startActivity(intent);
		this.finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The transfer menu is offered only for the thumbnail view.
		if (v.getId() == R.id.myThumb) {
			getMenuInflater().inflate(R.menu.context_transfer, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		// Cancel and save are consumed here and never passed to the superclass.
		case R.id.actCancel:
		case R.id.actSave:
			return true;
		}
		return super.onContextItemSelected(item);
	}

}
