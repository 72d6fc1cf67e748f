package com.renvetro.ss.teamnote_chatt.ui.activity;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.ImageUtil;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GameChatActivity extends ChatActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

	@Override
	protected void doStartup() {

		if(mIntent == null) {
			mIntent = this.getIntent();
		}

		doChangeMode();

		String target = null;
		String targetBuniq = null;
		String mode = null;
		String from = null;
		Uri paint = null;
		String friendPlazaUserId = null;
		ArrayList<String> users = null;
		String group = null;
		TeamInfo notiTeam = null;

		if(mIntent != null) {

			//通知からの起動で、チーム情報がある場合>>保存
			notiTeam = mIntent.getParcelableExtra("NOTIPUSHINFO");
			notiTeam = (TeamInfo) mIntent.getExtras().getSerializable("NOTIPUSHINFO");
			if(notiTeam != null) {
				mApp.clearTeamInfo(this.getCoreService());
				mApp.setTeamInfo(notiTeam, this.getCoreService());
			}

			target = mIntent.getStringExtra(App.EXTRA_PARTY);
			mGame = mIntent.getParcelableExtra("game");
			if(mGame != null) {
				updateStatus(mGame);
			} else {

				updateStatus(null);
				this.loadGameOfChatKey(target);

			}

			group = mIntent.getStringExtra(App.EXTRA_GROUP);
			users = mIntent.getStringArrayListExtra(App.EXTRA_USER_LIST);
			targetBuniq = mIntent.getStringExtra(App.EXTRA_BUNIQ);
			mode = mIntent.getStringExtra(App.EXTRA_MODE);
			from = mIntent.getStringExtra(App.EXTRA_FROM);
			paint = mIntent.getParcelableExtra("painter_uri");

			mFriendPlazaUser = mIntent.getParcelableExtra(App.EXTRA_FRIENDPLAZA_USER);
			if(this.isFriendPlazaChat()) {
				users = new ArrayList<String>();
				users.add(UserUtil.parseJid(mFriendPlazaUser.username));
				friendPlazaUserId = String.valueOf(mFriendPlazaUser.id);

				mHeaderManager.getBtnRight().setVisibility(View.GONE); // ヘッダー右ボタンは非表示
				myScrapBook.setVisibility(View.INVISIBLE);       // スクラップブックは非表示
				myPhonePanel.setVisibility(View.INVISIBLE);      // 電話パネルは非表示
				myContact.setVisibility(View.INVISIBLE);         // 連絡先は非表示
				myPhrase.setVisibility(View.INVISIBLE);          // 定型文は非表示
				myMap.setVisibility(View.INVISIBLE);             // 位置情報は非表示

				this.executeCheckUserStatus(false, true, null);
			}
		}

		final Long aid = mApp.getAID();

		SQLiteDatabase database = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

		mChatParam = ChatParamFacotry.create(database, aid, target
				, group, users, this.isFriendPlazaChat() ? mFriendPlazaUser.id.longValue() : 0L);
		if (mChatParam == null) {
			doBackToMain();
			return;
		}

		String destName = null;
		if (mChatParam instanceof UserChatParam) {
			UserChatParam userInfo = (UserChatParam)mChatParam;
			destName = userInfo.targetUser;
		} else if (mChatParam instanceof GroupChatParam) {
			GroupChatParam groupInfo = (GroupChatParam)mChatParam;
			targetGroup = groupInfo.targetGroup;
			destName = targetGroup;
		}

		if (!TextUtils.isEmpty(target)) {
			restoreTarget = target;
		} else if (this.isFriendPlazaChat()) {
			restoreTarget = destName + mFriendPlazaUser.id;
		} else {
			restoreTarget = destName;
		}

		// 入力エリアのテキストをクリア
		myMessage.setText("");

		// 入力エリアに表示すべき文字列があるか確認
		String inMsg = mApp.getChatRestoreMessage(restoreTarget);
		if (!TextUtils.isEmpty(inMsg)) {
			// 文字列を復元
			ChatInfo.Body inBody = ChatInfo.BodyFactory.create(inMsg);
			if (inBody instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) inBody).canEmo()) {
				SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
				inBody.outputMessage(spanBuilder, getApplicationContext(),
						myMessage, false);
				
				myMessage.setText(spanBuilder);
			} else {
				//EditTextMessageに入力させるテキストの編集
				StringBuilder builder = new StringBuilder();
				ChatInfo.BodyFactory.create(inMsg).outputPlain(builder, getApplicationContext());
				myMessage.setText(builder.toString());
			}
			
			addMainPadding();
		}

		if(destName != null) {
			mGroupWithDrawReceiver = new GroupWithDrawReceiver(this, destName);
			IntentFilter filter = new IntentFilter();
			filter.addAction(App.ACTION_GROUP_WITHDRAW);
			LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mGroupWithDrawReceiver, filter);
		}

		if (targetBuniq != null) {
			if (targetBuniq.length() > 0) {
				mApp.setAppMode("office");
			} else {
				mApp.setAppMode("private");
			}
		} else {
			if ("office".equals(mApp.getAppMode())) {
				targetBuniq = mApp.getBuniq();
			} else {
				targetBuniq = "";
			}
		}
		mTargetBuniq = targetBuniq;
		mExtraFrom = from;

		if (mode != null && mCurrentMode == null) {
			mCurrentMode = mode;
			if("draw".equals(mode)) {
				mApp.setShowDrawChatTarget(null);

				mMainHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						doStartDraw(false);
					}
				}, 100);
			}
		}

		// 描画表示対象が指定されている場合の処理
		if (!TextUtils.isEmpty(mApp.getShowDrawChatTarget())) {
			// 表示対象が一致した時　destName と App.EXTRA_PARTY の値で比較
			if (UserUtil.parseJid(mApp.getShowDrawChatTarget()).equals(destName) || mApp.getShowDrawChatTarget().equals(target)) {
				mApp.setShowDrawChatTarget(null);

				mMainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doStartDraw(false);
						return;
					}
				}, 100);
			}
		}

		updateTitle(database, aid);

		myInput.setVisibility(mChatParam instanceof OfficialChatParam ? View.GONE : View.VISIBLE);

		mApp.setActiveChat(target, destName, friendPlazaUserId, targetBuniq);
		// 表示中のチャットの通知であれば消す
		if (mApp.checkActiveChatEqLastNotify()) {
			CtxUtil.getNotificationManager(this.getApplicationContext()).cancel(0);
		}
		if (mApp.checkActiveChatEqLastPhoneNotify()) {
			CtxUtil.getNotificationManager(this.getApplicationContext()).cancel(1002);
		}

		if (mChatParam instanceof GroupChatParam) {
			myGroupOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					int h = myGroupOverlay.getHeight();
					myListView.setPadding(myListView.getPaddingLeft(), h, myListView.getPaddingRight(), myListView
						.getPaddingBottom());
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						myGroupOverlay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						myGroupOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});

			Bundle args = new Bundle();
			args.putLong("aid", mApp.getAID());
			args.putString("group", destName.split("@")[0]);
			Loader<List<GroupContactInfo>> loader = this.getSupportLoaderManager()
				.getLoader(1);
			if (loader != null) {
				this.getSupportLoaderManager().restartLoader(1, args, this.mLoaderCallbacksGroup);
			} else {
				this.getSupportLoaderManager().initLoader(1, args, this.mLoaderCallbacksGroup);
			}
		} else {
			myListView.setPadding(myListView.getPaddingLeft(), 0, myListView.getPaddingRight(), myListView.getPaddingBottom());
		}

		// QuickActionを更新
		if (!TextUtils.isEmpty(mTargetBuniq)) {
			myGreet.setVisibility(View.INVISIBLE);
		}
		prepareQuickActionGrid();

		// レイアウト変更(背景色)
		myMain.setBackgroundColor(mApp.getResources().getColor(ThemeUtil.getResourceId(mApp.getThemeId(), "BACKGROUND_COLOR")));

		// Themeの背景色
		if(mApp.getThemeId() == 7) {
			myMain.setBackgroundResource(R.drawable.chat_background_navy_blue);
		} else if(mApp.getThemeId() == 9) {
			myMain.setBackgroundResource(R.drawable.chat_background_red);
		}

		// チャット背景画像を反映
		this.doRefreshChatBackground();

		// チャットリスト読み込み
		if (!inKeyguardRestrictedInputMode()) {
			doRefresh(false, false, false);
		}
		else {
			this.mRefreshAtFocusChanged = true;
		}
		canUsePhone = mChatParam instanceof UserChatParam;
		if (!canUsePhone) {
			myPhonePanel.removeAllViews();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView view = new TextView(this.getApplicationContext());
			myPhonePanel.addView(view, params);
			myPhonePanel.setClickable(false);
		}

		// 初回のみペイント画像があれば送信
		if (firstStartUp) {
			firstStartUp = false;

			if (paint != null) {

				Bitmap bitmap = BitmapFactory.decodeFile(paint.getPath());
				final String thumb = ImageUtil.getThumb(bitmap, 200);
				bitmap.recycle();
				final Uri intent_paintUri = paint;
				if (this.isFriendPlazaChat()) {

					this.executeCheckUserStatus(true, false, new Runnable() {

						@Override
						public void run() {
							doCallTransferPut(intent_paintUri, thumb, null);
						}
					});
				} else {

					this.doCallTransferPut(paint, thumb, null);
				}
			}
		}

		// 処理済みのIntentをクリア
		this.mIntent = null;

		createThread();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// public inner classes
	// ////////////////////////////////////////////////////////////////////////////////////////////

	public static abstract class ChatParam {

	}

	public static class UserChatParam extends ChatParam {

		final public String targetUser;
		final Long targetUserId;

		public UserChatParam(String _targetUser) {
			this(_targetUser, null);
		}

		public UserChatParam(String _targetUser, Long _targetUserId) {
			targetUser = _targetUser;
			targetUserId = _targetUserId;
		}

	}

	public static class OfficialChatParam extends UserChatParam {

		public OfficialChatParam(String _targetUser) {

			super(_targetUser);
		}

	}

	public static abstract class PartyChatParam extends ChatParam {

		final public String targetParty;

		public PartyChatParam(String _targetParty) {

			targetParty = _targetParty;
		}
	}

	public static class OldPartyChatParam extends PartyChatParam {

		final List<String> targetUserList;

		public OldPartyChatParam(String _targetParty, List<String> _targetUserList) {

			super(_targetParty);
			targetUserList = _targetUserList;
		}
	}

	public static class NewPartyChatParam extends PartyChatParam {

		public NewPartyChatParam(String _targetParty) {

			super(_targetParty);
		}
	}

	public static class GroupChatParam extends ChatParam {

		final public String targetGroup;

		public GroupChatParam(String _targetGroup) {
			targetGroup = _targetGroup;
		}
	}

	// private変数
	private Intent mIntent;
	private FriendPlazaUser mFriendPlazaUser;
	private Game mGame;

	private String targetGroup;
	private String restoreTarget;

	private String mCurrentMode;

	private boolean firstStartUp = true;
	
	private HeaderManager mHeaderManager;
	private ChatParam mChatParam;

	private NameManager mNameManager;
	
	private List<GroupContactInfo> mGroupContactInfoList;
	
	private EditTextMessage myMessage;
	private ViewGroup myMain;
	private ViewGroup myMap;
	private ListView myListView;
	private ViewGroup myInput;
	private ViewGroup myGreet;
	private ViewGroup myContact;
	private ViewGroup myPhonePanel;
	private ViewGroup myPhrase;
	private ViewGroup myScrapBook;
	private boolean canUsePhone;
	private ViewGroup myGroupOverlay;

	private ArrayAdapter<ChatInfo> mAdapterChat;
	private GroupWithDrawReceiver mGroupWithDrawReceiver;

	private String mTargetBuniq;
	private String mExtraFrom;

	private String mTitle;
	private List<String> mUsers;

	private void updateTitle(SQLiteDatabase database, long aid) {
		String casedTitle = null;

		if (this.isFriendPlazaChat()){
			casedTitle = mFriendPlazaUser.nickname;
		} else {
			if (mChatParam instanceof UserChatParam) {
				UserChatParam userInfo = (UserChatParam)mChatParam;
				casedTitle = mNameManager.getPriorityName(userInfo.targetUser);
				((ChatAdapter)mAdapterChat).setTargetUser(userInfo.targetUser);
			} else if (mChatParam instanceof PartyChatParam) {
				// 連絡先名取得用にUserListを保持しておく
				((ChatAdapter)mAdapterChat).setTargetUser(null);
				if (mChatParam instanceof OldPartyChatParam) {
					OldPartyChatParam partyInfo = (OldPartyChatParam)mChatParam;
					mUsers = partyInfo.targetUserList;
				} else if (mChatParam instanceof NewPartyChatParam) {
					NewPartyChatParam partyInfo = (NewPartyChatParam)mChatParam;
					List<DbExchangeParty> partyUserList = DbExchangeParty.findByParty(
						database, aid, partyInfo.targetParty);
					mUsers = new ArrayList<String>(partyUserList.size());
					for (DbExchangeParty party : partyUserList) {
						mUsers.add(party.user);
					}
				}

				List<String> nameList = new ArrayList<String>();
				if (mUsers != null) {
					for (String user : mUsers) {
						nameList.add(mNameManager.getPriorityName(user));
					}
				}
				if (nameList.size() > 0) {
					casedTitle = TextUtils.join(",", nameList);
					nameList.size();
				} else {
					casedTitle = getString(R.string.name_noMember);
				}
			}
			else if (mChatParam instanceof GroupChatParam) {
				((ChatAdapter)mAdapterChat).setTargetUser(restoreTarget);
				GroupChatParam groupInfo = (GroupChatParam)mChatParam;
				casedTitle = DbHelper.getNameByUser(
					database, aid, UserUtil.parseJid(groupInfo.targetGroup), "NO NAME GROUP");

				this.getCountGroupMember(mGroupContactInfoList);
			}
		}		
		if (!TextUtils.isEmpty(casedTitle)) {
			mTitle = casedTitle;
		}
	}

	private void beginCrop(Uri source) {
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		int w = myMain.getMeasuredWidth();
		int h = myMain.getMeasuredHeight();
		new Crop(source).output(outputUri).withAspect(100
			, (int)(100.0d * h / w + 0.5)).withMaxSize(w, h).start(this);
	}

	private Uri sendUri;

	private void preImageView(Uri source) {
		sendUri = source;

		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		int w = myMain.getMeasuredWidth();
		int h = myMain.getMeasuredHeight();
		new Crop(sendUri, true, sendUri).output(outputUri).withAspect(100
			, (int)(100.0d * h / w + 0.5)).withMaxSize(w, h).start(this);
	}

	private void handleCrop(int resultCode, Intent result) {

		if (resultCode == RESULT_OK) {

			String filePath = Crop.getOutput(result).getPath();
			ExifInterface exifInterface = null;
			try {
				exifInterface = new ExifInterface(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}

			Matrix mat = new Matrix();

			if (exifInterface != null) {

				switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {

					case ExifInterface.ORIENTATION_NORMAL:
						break;
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						mat.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						mat.postRotate(180);
						break;
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						mat.postScale(1, -1);
						break;
					case ExifInterface.ORIENTATION_TRANSPOSE:
						mat.postRotate(90);
						mat.postScale(1, -1);
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						mat.postRotate(90);
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						mat.postRotate(-90);
						mat.postScale(1, -1);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						mat.postRotate(-90);
						break;
				}
			}


			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
			bitmap = Bitmap.createScaledBitmap(bitmap, myMain.getMeasuredWidth(), myMain.getMeasuredHeight(), true);

			String base64;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)) {
				base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			} else {
				base64 = null;
			}

			mApp.setChatBackground(base64);

			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		this.mIntent = intent;

		// getIntent にも設定
		this.setIntent(intent);
	}

	private boolean mRefreshAtFocusChanged = false;
}
