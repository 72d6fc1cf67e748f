package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import library.multiselector.common.LruImageCache;

/**
 * Chat screen for one conversation. The conversation can be a user, official or group chat.
 * doStartup can run more than once on the same instance, so it resets each view state it changes.
 */
public class SoccerChatActivity extends ChatActivity implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>,
		MessageReceivable {

	// 会話タイプなど
	public static abstract class ChatParam {
	}

	// ユーザチャット
	public static class UserChatParam extends ChatParam {
		public final String targetUser;
		final Long targetUserId;

		/**
		 * Use this when no numeric user id is known. targetUserId stays null.
		 */
		public UserChatParam(String targetUser) {
			this(targetUser, null);
		}

		public UserChatParam(String targetUser, Long targetUserId) {
			super();
			this.targetUser = targetUser;
			this.targetUserId = targetUserId;
		}
	}

	// 公式チャット
	public static class OfficialChatParam extends UserChatParam {
		public OfficialChatParam(String targetUser) {
			super(targetUser);
		}
	}

	// グループチャット
	public static class GroupChatParam extends ChatParam {
		public final String targetGroup;

		public GroupChatParam(String targetGroup) {
			this.targetGroup = targetGroup;
		}
	}

	private ChatParam mChatParam;
	private HeaderManager mHeaderManager;

	
	private EditTextMessage myMessage;
	private boolean firstStartUp = true;

	private Intent mIntent;
	private Game mGame;
	private FriendPlazaUser mFriendPlazaUser;
	private GroupWithDrawReceiver mGroupWithDrawReceiver;
	private LinearLayout mSelectedMenu;
	private String mExtraFrom;
	private String mTargetBuniq;
	private String restoreTarget;
	private String targetGroup;
	private boolean mRefreshAtFocusChanged = false;

	private ViewGroup myContact;
	private ViewGroup myGreet;
	private ViewGroup myGroupOverlay;
	private ViewGroup myInput;
	private ListView myListView;
	private ViewGroup myMain;
	private ViewGroup myMap;
	private ViewGroup myPhonePanel;
	private ViewGroup myPhrase;
	private ViewGroup myScrapBook;

	private ArrayAdapter<ChatInfo> mAdapterChat;
	private StampPagerAdapter mStampPagerAdapter;
	private EmojiPagerAdapter mEmojiPagerAdapter;
	private HistoryGridAdapter mEmojiHistoryGridAdapter;

	private boolean canUsePhone;

	private String mCurrentMode;
	@Override
	protected void doStartup() {

		// The intent is read only when none is pending. At the end of startup mIntent is set to
		// null, so the next startup reads getIntent() again.
		if (mIntent == null)
			mIntent = getIntent();

		doChangeMode();

		Game game = null;
		String partyKey = null;
		String group = null;
		String uid = null;
		List<String> usernames = null;
		String from = null;
		String mode = null;
		Uri painterUri = null;
		String friendPlazaUserId = null;
		if (mIntent != null) {
			TeamInfo team = mIntent.getParcelableExtra("NOTIPUSHINFO");

			// A serialized team in the extras replaces the current team info. The old info is
			// cleared first.
			TeamInfo team2 = (TeamInfo)mIntent.getExtras().getSerializable("NOTIPUSHINFO");
			if(team2!=null){
				mApp.clearTeamInfo(getCoreService());
				mApp.setTeamInfo(team2, getCoreService());
			}
			
			partyKey = mIntent.getStringExtra(App.EXTRA_PARTY);
			game = mIntent.getParcelableExtra("game");
			mGame = game;
			// Without a game extra, the status is cleared and the game is looked up from the party
			// key instead.
			if (game != null) {
				updateStatus(game);
			} else {
				updateStatus(null);
				loadGameOfChatKey(partyKey);
			}
			group = mIntent.getStringExtra(App.EXTRA_GROUP);
			usernames = mIntent.getStringArrayListExtra(App.EXTRA_USER_LIST);
			uid = mIntent.getStringExtra(App.EXTRA_BUNIQ);
			mode = mIntent.getStringExtra(App.EXTRA_MODE);
			from = mIntent.getStringExtra(App.EXTRA_FROM);

			painterUri = mIntent.getParcelableExtra("painter_uri");
			
			mFriendPlazaUser = (FriendPlazaUser)mIntent.getParcelableExtra(App.EXTRA_FRIENDPLAZA_USER);
			// A friend plaza chat always targets the single user in mFriendPlazaUser. It hides the
			// header button and every attachment panel except stamps and input.
			if(isFriendPlazaChat()){
				usernames = new ArrayList<>();
				usernames.add(UserUtil.parseJid(mFriendPlazaUser.username));
				friendPlazaUserId = String.valueOf(mFriendPlazaUser.id);
				mHeaderManager.getBtnRight().setVisibility(View.GONE);
				myScrapBook.setVisibility(View.INVISIBLE);
				myPhonePanel.setVisibility(View.INVISIBLE);
				myContact.setVisibility(View.INVISIBLE);
				myPhrase.setVisibility(View.INVISIBLE);
				myMap.setVisibility(View.INVISIBLE);
				executeCheckUserStatus(false, true, null);
			}
		}

		Long aid = mApp.getAID();

		SQLiteDatabase db = DbHelper.getInstance(getApplicationContext())
				.getWritableDatabase();

		// Passes 0 as the id for chats that are not friend plaza chats.
		mChatParam = ChatParamFacotry.create(db, aid, partyKey, group,
				usernames, isFriendPlazaChat() ? mFriendPlazaUser.id.longValue() : 0L);

		// No conversation could be resolved. Startup stops before any receiver is registered or
		// active chat is set.
		if (mChatParam == null) {
			doBackToMain();
			return;
		}

		String targetUser = null;
		if (mChatParam instanceof UserChatParam) {
			UserChatParam param = ((UserChatParam) mChatParam);
			targetUser = param.targetUser;
		} else if (mChatParam instanceof GroupChatParam) {
			GroupChatParam param = ((GroupChatParam) mChatParam);
			// The group name is also kept in the targetGroup field.
			targetUser = targetGroup = param.targetGroup;
		}

		// Draft messages are keyed by party key when there is one. Otherwise the target user is
		// used, with the friend plaza id appended: user "abc" with id 12 gives "abc12". This keeps
		// that draft apart from an ordinary chat with the same user.
		if (!TextUtils.isEmpty(partyKey)) {
			// 復元をpartyKey格納する
			restoreTarget = partyKey;
		} else {
			if(isFriendPlazaChat()){
				//フレンド広場チャットの場合
				restoreTarget = targetUser + mFriendPlazaUser.id;
			}else{
				restoreTarget = targetUser;
			}
		}

		// Clears text left from an earlier startup before restoring this chat's draft.
		myMessage.setText("");

		String restoreMessage = mApp.getChatRestoreMessage(restoreTarget);
		if (!TextUtils.isEmpty(restoreMessage)){
			ChatInfo.Body restore = ChatInfo.BodyFactory.create(restoreMessage);
			// Only plain bodies that can hold emoji are restored as spans. Any other body is
			// flattened to plain text.
			if(restore instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody)restore).canEmo()){
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				restore.outputMessage(ssb, getApplicationContext(), myMessage, false);
				myMessage.setText(ssb);
			}else{
				StringBuilder sb = new StringBuilder();
				ChatInfo.BodyFactory.create(restoreMessage).outputPlain(sb, getApplicationContext());
				myMessage.setText(sb.toString());
			}
			addMainPadding();
		}

		if (targetUser != null) {
			mGroupWithDrawReceiver = new GroupWithDrawReceiver(this, targetUser);
			IntentFilter filter = new IntentFilter();
			filter.addAction(App.ACTION_GROUP_WITHDRAW);
			LocalBroadcastManager.getInstance(getApplicationContext())
					.registerReceiver(mGroupWithDrawReceiver, filter);
		}

		// A non-empty uid switches to office mode and an empty uid to private mode. With no uid
		// the mode is unchanged, and the uid comes from the stored buniq in office mode or is ""
		// otherwise.
		if (uid != null) {
			if (uid.length() > 0) {
				mApp.setAppMode("office");
			} else {
				mApp.setAppMode("private");
			}
		} else if ("office".equals(mApp.getAppMode())) {
			uid = mApp.getBuniq();
		} else {
			uid = "";
		}
		mTargetBuniq = uid;

		mExtraFrom = from;
		
		// The mode extra applies only once per instance. Clearing the show-draw target here stops
		// the check below from starting drawing a second time.
		if(mode != null && mCurrentMode == null){
			mCurrentMode = mode;
			if ("draw".equals(mode)) {
				mApp.setShowDrawChatTarget(null);
				mMainHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						doStartDraw(false);
					}}, 100);
			}
		}
		// A pending draw request matches this chat by user JID or by party key. It is cleared so
		// it fires only once.
		if(!TextUtils.isEmpty(mApp.getShowDrawChatTarget()) && 
				(UserUtil.parseJid(mApp.getShowDrawChatTarget()).equals(targetUser)  || mApp.getShowDrawChatTarget().equals(partyKey) )){
			mApp.setShowDrawChatTarget(null);
			mMainHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					doStartDraw(false);
				}}, 100);
			
		}

		updateTitle(db, aid);

		if (mChatParam instanceof OfficialChatParam) {
			myInput.setVisibility(View.GONE);
		} else {
			myInput.setVisibility(View.VISIBLE);
		}

		mApp.setActiveChat(partyKey, targetUser, friendPlazaUserId, uid);

		// Cancels a posted notification only when its last notification belongs to this active
		// chat.
		if (mApp.checkActiveChatEqLastNotify()) {
			CtxUtil.getNotificationManager(getApplicationContext()).cancel(0);
		}
		if(mApp.checkActiveChatEqLastPhoneNotify()){
			CtxUtil.getNotificationManager(getApplicationContext()).cancel(1002);
		}

		if (mChatParam instanceof GroupChatParam) {
			// Gives the list a top padding equal to the group overlay's height, so the first rows
			// are not covered. The listener removes itself after the first layout.
			myGroupOverlay.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int height = myGroupOverlay.getHeight();
							myListView.setPadding(myListView.getPaddingLeft(),
									height, myListView.getPaddingRight(),
									myListView.getPaddingBottom());
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								// noinspection deprecation
								myGroupOverlay.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								myGroupOverlay.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
						}
					});

			Bundle params = new Bundle();
			params.putLong("aid", mApp.getAID());
			// The loader takes only the part before "@": "g1@host" gives "g1".
			params.putString("group", targetUser.split("@")[0]);
			Loader<?> loader = getSupportLoaderManager()
					.getLoader(1);

			// Restarting an existing loader makes it use the new params. initLoader would keep the
			// old ones.
			if (loader != null) {
				getSupportLoaderManager().restartLoader(1, params,
						mLoaderCallbacksGroup);
			} else {
				getSupportLoaderManager().initLoader(1, params,
						mLoaderCallbacksGroup);
			}
		} else {
			// Removes overlay padding that an earlier group chat may have left on this list.
			myListView.setPadding(myListView.getPaddingLeft(), 0,
					myListView.getPaddingRight(), myListView.getPaddingBottom());
		}

		if(!TextUtils.isEmpty(mTargetBuniq))
			myGreet.setVisibility(View.INVISIBLE);

		prepareQuickActionGrid();

		int id = ThemeUtil.getResourceId(mApp.getThemeId(), "BACKGROUND_COLOR");
		myMain.setBackgroundColor(mApp.getResources().getColor(id));
		// These themes replace the solid color with a drawable.
		if(mApp.getThemeId() == 7){
			myMain.setBackgroundResource(R.drawable.chat_background_navy_blue);
		}
		if(mApp.getThemeId() == 9){
			myMain.setBackgroundResource(R.drawable.chat_background_red);
		}
		
		doRefreshChatBackground();

		// While the keyguard restricts input, the refresh waits until focus changes.
		if(!inKeyguardRestrictedInputMode()){
			doRefresh(false,false,false);
		}else{
			mRefreshAtFocusChanged = true;
		}

		// ユーザチャット以外の場合は、電話機送受信しない
		if (mChatParam instanceof UserChatParam) {
			canUsePhone = true;
		} else {
			// Chats that are not user chats get an empty, unclickable phone panel in place of the
			// real one.
			myPhonePanel.removeAllViews();
			LinearLayout.LayoutParams lp;
			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			//電話パネルの中身をダミーのViewに置き換える
			TextView dummy = new TextView(this.getApplicationContext());
			myPhonePanel.addView(dummy,lp);
			myPhonePanel.setClickable(false);
			canUsePhone = false;
		}
		
		//起動時に初めて呼ばれる場合
		if (firstStartUp) {
			firstStartUp = false;
			
			if (painterUri != null) {
				Bitmap originalBitmap = BitmapFactory.decodeFile(painterUri
						.getPath());
				// The thumbnail is made before the bitmap is recycled.
				final String thumb = ImageUtil.getThumb(originalBitmap, 200);
				final Uri capturedPaintUri = painterUri;
				originalBitmap.recycle();
				
				if (isFriendPlazaChat()) {
					// For friend plaza chats the user status is checked before the image is sent.
					executeCheckUserStatus(true, false, new Runnable() {
						@Override
						public void run() {
							doCallTransferPut(capturedPaintUri, thumb, null);	
						}});
				}else {
					doCallTransferPut(painterUri, thumb, null);
				}
			}
		}

		mIntent = null;

		createThread();
	}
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
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mStampUpdatedReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mDrawChatOpenReceiver);
		
		LruStampCache.clear();
		LruImageCache.clear();
		LruAnimatedStampCache.clear();

		ViewUtil.cleanupView(getWindow().getDecorView());
		System.gc();
	}
	
	/**
	 * A draw request from the notification dialog records its origin before drawing starts.
	 */
	private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mExtraFrom = "FROM_NOTIFY_DIALOG";
			doStartDraw(true);
		}
	};

	@Override
	public void onBackPressed() {
		// 着信UIを表示していれば、アクションを行わない
		if(!(PhoneService.isViewOnDisplay && 
				PhoneService.sViewMode == ViewNormalPhone.ViewMode.CONFIRM)){

			// A non-default message view mode is reset first, and the back press ends there.
			if(ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT"){
				changeDisplayNormalMessage();
				return;
			}
			// メニュー表示中なら閉じる
			if (mSelectedMenu != null) {
				// An open menu is closed by clicking it.
				mSelectedMenu.performClick();
			} else {
				if (isFriendPlazaChat()) {
					super.onBackPressed();
				} else {
				doBackToMain();
				}
			}
			
			if(ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT"){
				changeDisplayNormalMessage();
				return;
			}
				
			doHideSoftKeyboard(myMessage);

			// Returns to the game list tab of TalkListActivity, reusing an existing instance.
			Intent intent = new Intent(getApplicationContext(),
					TalkListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra(App.EXTRA_TAB, "game_list");
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the thumbnail view gets the transfer context menu.
		if (v.getId() == R.id.myThumb) {
			getMenuInflater().inflate(R.menu.context_transfer, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.actSave:
			return true;
		case R.id.actCancel:
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Members are sent without their "@" part, and empty entries are skipped: ["a@x", "", "b"]
	 * gives ["a", "b"].
	 */
	public void doOpenPartyChatNew(List<String> targets, ApiHelper.CallAdapter callback) {
		Bundle params = new Bundle();
		params.putAll(CtxUtil.getCommonApiParam(getActivity()));
		params.putString("mode", "open");
		params.putString("username", mApp.getUsername());
		params.putString("password", mApp.getPassword());
		List<String> targetsSplit = new ArrayList<>();
		for (String value : targets) {
			if (!TextUtils.isEmpty(value)) {
				targetsSplit.add(value.split("@")[0]);
			}
		}
		params.putStringArray("members[]",
				targetsSplit.toArray(new String[targetsSplit.size()]));

		ApiHelper.call(this, "https://api.example/api/001/party.php", params, callback);
	}

	/**
	 * Opens a one-user chat. The painted image URI is added only when given and is read at that
	 * chat's first startup.
	 */
	private void doOpenChat(String targetUser, Uri uri) {
		ArrayList<String> targets = new ArrayList<>(1);
		targets.add(targetUser);

		Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
		intent.putExtra(App.EXTRA_USER_LIST, targets);
		if (uri != null) {
			intent.putExtra("painter_uri", uri);
		}
		startActivity(intent);
	}
}
