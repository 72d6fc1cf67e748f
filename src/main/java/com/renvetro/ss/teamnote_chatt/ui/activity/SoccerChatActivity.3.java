package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivedReceiver;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.SyncSoccerScorePanelTask;
import com.renvetro.ss.teamnote_chatt.ui.response.SyncSoccerScorePanelScorePanelResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.soundcloud.android.crop.Crop;

import io.reactivex.disposables.CompositeDisposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

public class SoccerChatActivity extends ChatActivity implements
		View.OnClickListener,
		LoaderManager.LoaderCallbacks<Map<String, Object>>,
		MessageReceivable {

	/**
	 * This is the base type for chat targets. updateTitle branches on the concrete subclass.
	 */
	public static abstract class ChatParam {
	}

	public static class UserChatParam extends ChatParam {
		public final String targetUser;
		final Long targetUserId;
		/**
		 * 1人のユーザとのチャットで遷移する場合に作成します。
		 *
		 * @param targetUser 送信先のユーザ
		 */
		public UserChatParam(String targetUser) {
			// A chat opened with only the user leaves targetUserId null.
			this(targetUser, null);
		}

		public UserChatParam(String targetUser, Long targetUserId) {
			this.targetUser = targetUser;
			this.targetUserId = targetUserId;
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

		public GroupChatParam(String targetGroup) {
			this.targetGroup = targetGroup;
		}
	}

	/**
	 * The member list is supplied by the caller. NewPartyChatParam members are read from the
	 * database in updateTitle.
	 */
	public static class OldPartyChatParam extends PartyChatParam {
		final List<String> targetUserList;

		/**
		 * @param partyId       data entry id for party
		 * @param targetUserList user_list in party
		 */
		public OldPartyChatParam(String partyId, List<String> targetUserList) {
			super(partyId);
			this.targetUserList = targetUserList;
		}
	}
	public static class NewPartyChatParam extends PartyChatParam {

		/**
		 * 新規パーティチャットで遷移する場合に作成します。
		 *
		 * @param partyId data entry id for party
		 */
		public NewPartyChatParam(String partyId) {
			super(partyId);
		}
	}

	private String restoreTarget;
	private String targetGroup;

	private String mTitle;
	private boolean mDenyCloseBottom;

	private EditTextMessage myMessage;

	private List<GroupContactInfo> mGroupContactInfoList;

	private ChatParam mChatParam;
	private List<String> mUsers;

	private ArrayAdapter<ChatInfo> mAdapterChat;
	private FriendPlazaUser mFriendPlazaUser;
	private PhotoManager mPhotoManager;
	private LinearLayout mySwitchExtraPad;
	private ViewGroup myMain;

	private boolean isForceIncrementRunning;
	private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver(this);
	private NameManager mNameManager;
	private GroupWithDrawReceiver mGroupWithDrawReceiver;
	private BroadcastReceiver mMqttConnectedReceiver;
	private Uri sendUri;
	private String mExtraFrom;
	private CompositeDisposable mCompositeDisposable;

	@BindView(R.id.tvTeamName)
	TextView mTvTeamName;
	@BindView(R.id.tvScoreCount)
	TextView mTvScoreCount;
	@BindView(R.id.tvOppTeamName)
	TextView mTvOppTeamName;
	@BindView(R.id.tvOppositionScoreCount)
	TextView mTvOppositionScoreCount;

	@BindView(R.id.tvtime)
	TextView mTvTime;
	private Handler mHandler = new Handler();
	private Runnable mRunnable;
	private Intent mIntent;
	private Game mGame;

	private void getDataScorePanel() {
		// The request is made only when a game is set and its id is non-empty.
		if (mGame != null && !CtxUtil.checkStringEmptyBoolean(String.valueOf(mGame.getGameId()))) {
			BaseCallbackTask<SyncSoccerScorePanelScorePanelResponse> mContractSyncSoccerScore = new SyncSoccerScorePanelTask(this, String.valueOf(mGame.getGameId()));
			// The subscription is kept in mCompositeDisposable so it can be disposed together with
			// the others.
			mCompositeDisposable.add(mContractSyncSoccerScore
					.observable(new BaseCallback.OnFinishCallbackListener() {
						@Override
						public void onFailed(Integer code) {

						}

						@Override
						public void onSuccess(Object object, Headers headers) {
							SyncSoccerScorePanelScorePanelResponse response = (SyncSoccerScorePanelScorePanelResponse) object;
							Gson gson = new GsonBuilder().setPrettyPrinting().create();
							new JsonParser();

							Log.d("!!!!ResponseSoccer", gson.toJson(object));

							if (response != null) {
								Log.d("!!!!ApiSuccess", "success!!!!!");
								// Appending "" makes setText take a CharSequence, so a numeric
								// value is never read as a resource id.
								mTvTeamName.setText(response.getTeamAbbr() + "");
								mTvOppTeamName.setText(response.getOppositionTeamAbbr() + "");
								mTvScoreCount.setText(response.getTeamScore()+ "");
								mTvOppositionScoreCount.setText(response.getOppositionTeamScore()+ "");
								Integer teamPkScore = response.getTeamPkScore();
								Integer oppositionTeamPkScore = response.getOppositionTeamPkScore();
								String halfStartDateTime = response.getHalfStartDateTime();
								String serverDateTime = response.getServerDateTime();
								String halfElapsedSec = response.getHalfElapsedSec();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

								try {
									// "終了" marks a finished period rather than a timestamp, so it
									// is skipped before parsing. A ParseException is only printed
									// and does not stop the display update.
									if(halfStartDateTime != null && !halfStartDateTime.equals("終了")){
										sdf.parse(halfStartDateTime);
									}
									if(serverDateTime != null){
										sdf.parse(serverDateTime);
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
								// Example: halfElapsedSec "754" gives 754 / 60 = 12 minutes and
								// 754 % 60 = 34 seconds, shown as "12 : 34". The %02d format pads
								// one-digit values, so 65 seconds shows as "01 : 05".
								int totalSeconds = (int) Long.parseLong(halfElapsedSec);
								int minutes = totalSeconds / 60;
								int seconds = totalSeconds % 60;
								int half = response.getHalf();
								// Periods 1 to 4 show a running clock and 5 shows the PK shootout
								// score. For any other value mTvTime keeps its previous text.
								switch (half){
									case 1:

										if("終了".equals(halfStartDateTime)){
											mTvTime.setText("前半"+ " 終了");
										}else{
											mTvTime.setText("前半" + " " + String.format("%02d", minutes) + " : " + String.format("%02d", seconds));
										}

										break;
									case 2:

										if("終了".equals(halfStartDateTime)){
											mTvTime.setText("後半" + " 終了");
										}else{
											mTvTime.setText("後半" + " " + String.format("%02d", minutes) + " : " + String.format("%02d", seconds));
										}

										break;
									case 3:

										if("終了".equals(halfStartDateTime)){
											mTvTime.setText("延長前半" + " 終了");
										}else{
											mTvTime.setText("延長前半" + " " + String.format("%02d", minutes) + " : " + String.format("%02d", seconds));
										}

										break;
									case 4:

										if("終了".equals(halfStartDateTime)){
											mTvTime.setText("延長後半" + " 終了");
										}else{
											mTvTime.setText("延長後半" + " " + String.format("%02d", minutes) + " : " + String.format("%02d", seconds));
										}

										break;
									case 5:
										if("終了".equals(halfStartDateTime)){
											// In the PK period, both shootout scores replace the
											// clock.
											mTvTime.setText(teamPkScore + " (PK) " + oppositionTeamPkScore + " 終了");
										}else{
											mTvTime.setText(teamPkScore + " (PK) " + oppositionTeamPkScore);
										}

										break;
								}
							}
						}

						@Override
						public void onError(Object object, Headers headers) {
						 Log.d("Error....","...........");
						}
					}));

						}

		}
	@Override
	protected void onStart() {
		super.onStart();

		// The flag is cleared before the decrement, so a second onStart cannot decrement the
		// running-activity count again.
		if (isForceIncrementRunning) {
			isForceIncrementRunning = false;
			mApp.decrementRunningActivity();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The capture URI is kept across recreation so a camera result can still find its file.
		if (null != mPhotoManager) {
			outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
		}
	}

	@Override
	protected void doInitialize() {
		// receiver for message receive
		final IntentFilter notifyIf = new IntentFilter();
		notifyIf.addAction(App.ACTION_MESSAGE_RECEIVED);
		notifyIf.addAction(App.ACTION_MESSAGE_UPDATED);
		// The message, friend plaza, contact and greeting receivers registered here are
		// unregistered in doFinalize.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceivedReceiver, notifyIf);

		// receiver for friend plaza delete
		final IntentFilter friendPlazaIntentFilter = new IntentFilter();
		friendPlazaIntentFilter.addAction(App.ACTION_FRIEND_PLAZA_DELETED);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFriendPlazaDeletedReceiver, friendPlazaIntentFilter);

		// receiver for contact update
		final IntentFilter pictIntentFilter = new IntentFilter();
		pictIntentFilter.addAction(App.ACTION_CONTACT_UPDATED);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mContactUpdatedReceiver, pictIntentFilter);

		// receiver for greeting download updated
		final IntentFilter greetingDownloadIntentFilter = new IntentFilter();
		greetingDownloadIntentFilter.addAction(App.ACTION_GREETING_DOWNLOAD_UPDATED);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGreetingDownloadReceiver,
				greetingDownloadIntentFilter);

		int buttonId = mApp.getChatTransferTouchIndex();
		// A transfer index of 0 means no transfer is pending. It is reset after use so a later
		// initialize does not repeat the transfer.
		if (buttonId != 0) {
			doTransferMessage(buttonId);
			// Reset for next transfer
			mApp.setChatTransferTouchIndex(0);
		}
	}

	@Override
	protected void doFinalize() {
		mApp.clearActiveChat();
		// Removing the pending runnable keeps it from running after the screen is finalized.
		mHandler.removeCallbacks(mRunnable);
		// unregister to receive message
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactUpdatedReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceivedReceiver);

		if (null != mGroupWithDrawReceiver) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGroupWithDrawReceiver);
		}

		if (null != mFriendPlazaDeletedReceiver) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFriendPlazaDeletedReceiver);
		}

		if (null != mMqttConnectedReceiver) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMqttConnectedReceiver);
		}

		if (null != mGreetingDownloadReceiver) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGreetingDownloadReceiver);
		}

		// mDenyCloseBottom suppresses closing the bottom area for one finalize only and is then
		// reset.
		if (!mDenyCloseBottom) doCloseBottom();
		mDenyCloseBottom = false;
		mExtraFrom = null;

		// The unsent draft is stored under restoreTarget so it can be put back when this chat is
		// opened again.
		mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
		System.gc();
	}

	private View.OnTouchListener getSendTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false in every case lets the send button keep its normal touch and
				// click handling. Only ACTION_DOWN closes the extra pad.
				if (event == null) return false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// キーボードが表示状態(([ExtraPad]ボタンの状態)ならキーボードを閉じる
					if (mySwitchExtraPad.isSelected()) {
						doCloseExtraPad(false);
					}
				}
				return false;
			}
		};
	}

	// for update priority name
	private void updateTitle(SQLiteDatabase db, long partyId) {
		String title = null;

		// Friend plaza chats use the nickname. Other chats derive the title from the ChatParam
		// subclass.
		if (isFriendPlazaChat()) {
			title = mFriendPlazaUser.nickname;
		} else {
			if (mChatParam instanceof UserChatParam) {
				UserChatParam up = (UserChatParam) mChatParam;
				title = mNameManager.getPriorityName(up.targetUser);
				((ChatAdapter) mAdapterChat).setTargetUser(up.targetUser);
			} else if (mChatParam instanceof PartyChatParam) {
				((ChatAdapter) mAdapterChat).setTargetUser(null);

				if (mChatParam instanceof OldPartyChatParam) {
					OldPartyChatParam c = (OldPartyChatParam) mChatParam;
					mUsers = c.targetUserList;
				} else if (mChatParam instanceof NewPartyChatParam) {
					PartyChatParam c = (NewPartyChatParam) mChatParam;
					List<DbExchangeParty> list = DbExchangeParty.findByParty(db, partyId, c.targetParty);
					mUsers = new ArrayList<>(list.size());
					for (DbExchangeParty p : list) mUsers.add(p.user);
				}

				List<String> names = new ArrayList<>();
				if (null != mUsers) {
					for (String u : mUsers) names.add(mNameManager.getPriorityName(u));
				}
				// A party with no resolvable members is titled with name_noMember instead of an
				// empty string.
				if (names.size() > 0) {
					title = TextUtils.join(",", names);
				} else {
					title = getString(R.string.name_noMember);
				}
			} else if (mChatParam instanceof GroupChatParam) {
				((ChatAdapter) mAdapterChat).setTargetUser(restoreTarget);

					GroupChatParam gp = (GroupChatParam) mChatParam;
					// "NO NAME GROUP" is the fallback when the group has no stored name.
					title = DbHelper.getNameByUser(db, partyId, UserUtil.parseJid(gp.targetGroup), "NO NAME GROUP");
				getCountGroupMember(mGroupContactInfoList);
			}

		}

		// update title.
		if (!TextUtils.isEmpty(title)) {
			// An empty title keeps the previous mTitle.
			mTitle = title;
		}
	}


	private void beginCrop(Uri source) {
		// Every crop writes to the same cache file, so each result replaces the previous one.
		Uri outputUri = Uri.fromFile(new File(this.getCacheDir(), "cropped"));

		int w = myMain.getMeasuredWidth();
		int h = myMain.getMeasuredHeight();
		int ax = 100;
		// The crop aspect follows the container's shape, with 100 as the width term. Example: a
		// 1080 x 1920 container gives 100.0 * 1920 / 1080 = 177.78, rounded by +0.5 to 178, so the
		// aspect is 100:178.
		int az = (int) (100.0 * h / w + 0.5);
		new Crop(source).output(outputUri).withAspect(ax, az).withMaxSize(w, h).start(this);
	}

	private void preImageView(Uri source) {
		sendUri = source;

		Uri outputUri = Uri.fromFile(new File(this.getCacheDir(), "cropped"));

		int w = myMain.getMeasuredWidth();
		int h = myMain.getMeasuredHeight();
		int ax = 100;
		int az = (int) (100.0 * h / w + 0.5);
		new Crop(sendUri, true, sendUri).output(outputUri).withAspect(ax, az).withMaxSize(w, h).start(this);
	}

	/**
	 * Only RESULT_OK stores a new background. RESULT_ERROR shows the crop error, and any other
	 * result does nothing.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			String uri = Crop.getOutput(result).getPath();
			ExifInterface exif = null;

			try {
				exif = new ExifInterface(uri);
			} catch (IOException e) {
				e.printStackTrace();
			}

			int orientation;

			Matrix matrix = new Matrix();
			if (exif != null) {
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						0);

				// The default of 0 is used when the tag is absent, and the image is then left as
				// decoded.
				if (orientation != 0) {
					switch (orientation) {
						case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
							// 水平方向にミラーリング反転
							matrix.postScale((float) -1, (float) 1);
							break;

						case ExifInterface.ORIENTATION_ROTATE_180:
							matrix.postRotate((float) 180);
							break;

						case ExifInterface.ORIENTATION_FLIP_VERTICAL:
							// 垂直方向にミラーリング反転
							matrix.postScale((float) 1, (float) -1);
							break;

						case ExifInterface.ORIENTATION_TRANSPOSE:
							// 右回りに90度回転して水平方向にミラーリング反転（ビットマップ変換のみに必要）
							matrix.postRotate((float) 90);
							matrix.postScale((float) 1, (float) -1);
							break;

						case ExifInterface.ORIENTATION_ROTATE_90:
							// 右回りに90度回転
							matrix.postRotate((float) 90);
							break;

						case ExifInterface.ORIENTATION_TRANSVERSE:
							// 左回りに90度回転して水平方向にミラーリング反転（ビットマップ変換のみに必要）
							matrix.postRotate((float) -90);
							matrix.postScale((float) 1, (float) -1);
							break;

						case ExifInterface.ORIENTATION_ROTATE_270:
							// 左回りに90度回転
							matrix.postRotate((float) -90);
							break;

						default:
							break;
					}
				}
			}

			BitmapFactory.Options optionsSTDCAMERA = new BitmapFactory.Options();
			optionsSTDCAMERA.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(uri, optionsSTDCAMERA);
			// Orientation is applied first, so the scaled background is upright. While no EXIF
			// orientation is found, the matrix is identity and this only copies the bitmap.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			// The scale target is the container size, which has about the same aspect as the crop,
			// so the image is barely distorted.
			Bitmap dest = Bitmap.createScaledBitmap(bitmap, myMain.getMeasuredWidth(), myMain.getMeasuredHeight(), true);

			String _bitmapData = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// If JPEG compression fails, _bitmapData stays null and null is passed to
			// setChatBackground.
			if (dest.compress(Bitmap.CompressFormat.JPEG, 90, baos)) {
				byte[] bitmapByte = baos.toByteArray();
				_bitmapData = Base64.encodeToString(bitmapByte, Base64.DEFAULT);
			}
			mApp.setChatBackground(_bitmapData);

			if (null != dest) dest.recycle();
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		mIntent = intent;
		// setIntent makes later getIntent calls return this newest intent.
		setIntent(intent);
	}

}
