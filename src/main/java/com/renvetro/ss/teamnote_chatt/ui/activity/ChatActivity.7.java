package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.common.EmojiMapUtil;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ViewStampPreview;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.GroupManager;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TalkChatInfo;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.simonvt.messagebar.MessageBar;

import org.jivesoftware.smack.util.StringUtils;

public class ChatActivity extends BaseBoundActivity implements android.view.View.OnClickListener,
		LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

	/**
	 * Runs once per registration: after the first MQTT connect success it sends the unsent-data
	 * queue and then unregisters itself, so later reconnects do nothing until onLoadFinished
	 * registers it again.
	 */
	private class MqttConnectedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(intent.getAction())) {
				getCoreService().procReadSendQueueAsync();
				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMqttConnectedReceiver);
			}
		}

	}

	/** リストビュー. */
	private ListView myListView;
	/** 追加読み込み時に連結するチャットリスト. */
	private ArrayList<ChatInfo> mChatList;
	/** メッセージ入力. */
	private EditTextMessage myMessage;
	/** エクストラ切替. */
	private LinearLayout mySwitchExtraPad;
	/** スタンププレビュー表示. */
	private ViewStampPreview mStampPreview;
	/** KBDアイコン. */
	private LinearLayout myMenuKeyboard;
	/** SMILEアイコン. */
	private LinearLayout myMenuEmoji;
	/** Stampアイコン. */
	private LinearLayout myMenuStamp;
	/** DrawMailアイコン. */
	private LinearLayout myMenuDrawMail;
	/** Phoneアイコン. */
	private LinearLayout myMenuPhone;
	/** 送信ボタン. */
	private RelativeLayout mySend;
	/** チャットリスト用アダプター. */
	private ArrayAdapter<ChatInfo> mAdapterChat;
	/** メッセージバー. */
	private MessageBar mMessageBar;
	/** 入力オーバーレイ. */
	private ViewGroup myInputOverlay;
	private HeaderManager mHeaderManager;
	/** チャット情報保持用パラメータ. */
	private ChatParam mChatParam;
	/** フレンドプラザユーザー. */
	private FriendPlazaUser mFriendPlazaUser;
	private String mTargetBuniq;

	/** 引き継ぎメッセージ対象ユーザー名. */
	private String restoreTarget;
	/** 対象グループ. */
	private String targetGroup;
	/** ブロック中か否か. */
	private boolean mBlocked = false;

	/** scrapのinfo key一覧. */
	private ArrayList<String> scrapInfoKey;
	/** T-Connectユーザーか否か. */
	private boolean isTconnectUser = false;
	/** 公式アカウントか否か. */
	private boolean isPublicAccount = false;
	/** フレンドプラザで削除済みユーザーか否か. */
	private boolean isDeletedFriend = false;
	/** フレンドプラザでブロック中ユーザーか否か. */
	private boolean isBlockedFriend = false;

	/** 公式アカウント判定用 -2 デフォルト -1 それ以外は0で読み込む. */
	private long public_aid = -2;

	private BroadcastReceiver mMqttConnectedReceiver;

	@Override
	public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> data) {

		Log.d("loader", this.getClass().getSimpleName() + "#"
				+ new Throwable().getStackTrace()[0].getMethodName());

		// A result that arrives before the list view exists is dropped.
		if (myListView == null) {
			return;
		}

		List<ChatInfo> aryList = null;
		if (isFriendPlazaChat()) {
			aryList = (List<ChatInfo>) data.get("friendplaza_message_list");
		} else {
			aryList = (List<ChatInfo>) data.get("info_list");
		}
		// These values are unboxed directly, so the loader result must always contain next_block,
		// reveive_message and send_message. The keys must match doRefresh exactly, spelling
		// included.
		boolean nextBlock = (Boolean) data.get("next_block");
		boolean receiveMessage = (Boolean) data.get("reveive_message");
		boolean sendMessage = (Boolean) data.get("send_message");

		// Captured before the adapter is rebuilt, because after the clear and re-add the visible
		// positions no longer reflect where the user was reading.
		int lastIndex = myListView.getCount() - 1;
		int currentIndex = myListView.getLastVisiblePosition();
		boolean atLastItem = (lastIndex == currentIndex);

		Long aid = mApp.getAID();
		SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
		updateTitle(db, aid);
		int totalCount = mAdapterChat.getCount();
		int validCount = aryList.size();
		// An older-block load that returns exactly as many items as are already shown adds nothing
		// new, so the list and its scroll position are left alone.
		if (nextBlock && totalCount == validCount) {
			// メッセージ表示数量と全メッセージ数が同じであれば
			// 特別な動作をせずに抜ける
			return;
		}

		// いったんクリア
		mAdapterChat.setNotifyOnChange(false);
		// Notifications stay off during the clear and the adds, so the list redraws once at
		// notifyDataSetChanged.
		mAdapterChat.clear();

		if (nextBlock) {
			// The loaded block comes first and the rows kept in mChatList are appended after it.
			aryList.addAll(mChatList);
		}

		// scrapのinfo key一覧をクリアする
		scrapInfoKey.clear();

		for (ChatInfo info : aryList) {
			mAdapterChat.add(info);
		}
		mAdapterChat.notifyDataSetChanged();

		int selectIndex = myListView.getFirstVisiblePosition();
		// 受信時以外は追加分だけ表示位置を調整する
		if ((!(totalCount == validCount) || !nextBlock) && !receiveMessage) {
			int adjust = 0;
			if (selectIndex != 0) {
				// 最上ページでなければプラス1する
				adjust = 1;
			}
			// Shifts the selection down by the number of rows added above it, so the same message
			// stays in view. For example, with 20 rows shown, 40 loaded and row 3 first visible,
			// the selection becomes 3 + 20 + 1 = 24.
			selectIndex += validCount - totalCount + adjust;
			if (!atLastItem && receiveMessage) {
				selectIndex -= 1;
			}

			myListView.setSelection(selectIndex);
		}

		// A sent message always scrolls to the bottom. An incoming message only moves the list
		// when the user is already at the bottom.
		if (sendMessage) {
			doScrollToLast();
		} else if (receiveMessage && (aryList.size() > 0)) {
			ChatInfo lastInfo = aryList.get(aryList.size() - 1);// 受信情報の最後の行；受信メッセージを取得するため
			// 受信時
			if (lastInfo.getType() == 2) {
				TalkChatInfo.AnotherChatInfo anotherInfo = (TalkChatInfo.AnotherChatInfo) lastInfo;

				// 最新メッセージ表示
				StringBuilder time = new StringBuilder();
				// 左からの吹き出し
				ChatInfo.Body b = anotherInfo.getBody();

				// For an unread message that arrives while the user is scrolled up, a notice is
				// shown in the message bar instead of moving the list.
				if (!atLastItem && anotherInfo.getRead() == 0) {
					// Emoji-capable plain bodies are rendered as spannable text so emojis display
					// in the bar. Other bodies use their plain-text output.
					if (b instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) b).canEmo()) {
						String name = anotherInfo.getName();
						String body = b.toRawBody();
						String emoMsg = String.format("%s: %s", name, body);
						b = new ChatInfo.PlainBody(emoMsg);

						SpannableStringBuilder buf = new SpannableStringBuilder();
						TextView tv = mMessageBar.getTextView();
						b.outputMessage(buf, getApplicationContext(), tv, true);
						tv.setText(buf);

						mMessageBar.show(null, getString(R.string.com_show));
					} else {
						anotherInfo.getBody().outputPlain(time, getApplicationContext());
						String name = anotherInfo.getName();// 相手情報の名前を名前に設定
						mMessageBar.show(String.format("%s: %s", name, time.toString()), getString(R.string.com_show));
					}
				} else if (anotherInfo.getRead() == 0) {
					// 最下部表示中の未読は最下部へスクロールする
					doScrollToLast();
				}
			}
		}

		// After every load the unsent queue is sent right away if the service can communicate.
		// Otherwise sending waits for the reconnect broadcast.
		CoreService coreService = getCoreService();
		if (CoreService.isCommunicable(coreService)) {
			coreService.procReadSendQueueAsync();
		} else {
			// One receiver instance is created and reused across loads.
			if (mMqttConnectedReceiver == null) {
				mMqttConnectedReceiver = new MqttConnectedReceiver();
			}
			// MQTT再接続成功で読みとった未送信データキューを送信する
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMqttConnectedReceiver,
					new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_SUCCESS));

		}

	}

	@Override
	public void onLoaderReset(Loader<Map<String, Object>> arg0) {
		Log.d("loader", this.getClass().getSimpleName() + "#"
				+ new Throwable().getStackTrace()[0].getMethodName());
	}

	/**
	 * 入力中メッセージを保持して終了する.
	 */
	private void doBackToMain() {
		// The draft is saved under restoreTarget before finishing, so it can be restored when the
		// chat is opened again.
		mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
		finish();
	}

	/**
	 * チャット情報保持用パラメータ.
	 */
	public static abstract class ChatParam {

	}

	/**
	 * グループユーザーチャット保持用パラメータ.
	 */
	public static class GroupChatParam extends ChatParam {

		public final String targetGroup;

		public GroupChatParam(String targetGroup) {
			this.targetGroup = targetGroup;
		}

	}

	/**
	 * 単一ユーザーチャット保持用パラメータ.
	 */
	public static class UserChatParam extends ChatParam {

		public final String targetUser;
		/**
		 * Null when the one-argument constructor is used.
		 */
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
	 * パーティーチャット保持用パラメータ.
	 */
	public abstract static class PartyChatParam extends ChatParam {

		public final String targetParty;

		public PartyChatParam(String targetParty) {
			this.targetParty = targetParty;
		}
	}

	/**
	 * 旧パーティーチャットパラメータ.
	 */
	public static class OldPartyChatParam extends PartyChatParam {

		final List<String> targetUserList;

		public OldPartyChatParam(String targetParty, List<String> targetUserList) {
			super(targetParty);
			this.targetUserList = targetUserList;
		}

	}

	/**
	 * 新パーティーチャットパラメータ.
	 */
	public static class NewPartyChatParam extends PartyChatParam {

		public NewPartyChatParam(String targetParty) {
			super(targetParty);
		}

	}

	/**
	 * パラメータによってモードを変更させる.
	 */
	private void doChangeMode() {
		// パラメータからモード取得、解釈
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		ImageButton btnRight = (ImageButton) mHeaderManager.getBtnRight();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);
		btnLeft.setOnClickListener(new View.OnClickListener() {//クリック関数：リスト画面に戻る
			@Override
			public void onClick(View view) {
				// In any view mode other than the default, Back returns to the normal message
				// display instead of leaving the screen.
				if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
					changeDisplayNormalMessage();
					return;
				}

				doHideSoftKeyboard(myMessage);
				// メイン画面戻り
				Intent i = new Intent(getApplicationContext(), TalkListActivity.class);
				// REORDER_TO_FRONT brings an existing TalkListActivity forward instead of stacking
				// a new one.
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.putExtra(App.EXTRA_TAB, "messages");
				startActivity(i);
				finish();
			}
		});
		// ユーザ関連
		Long aid = mApp.getAID();
		SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
		// All flags are reset on every call, so state from an earlier evaluation does not carry
		// over.
		mBlocked = false;
		isTconnectUser = false;
		isPublicAccount = false;
		isDeletedFriend = false;
		isBlockedFriend = false;
		// Old party chats are read-only; doSend routes them to doShowConvertParty.
		if (mChatParam instanceof OldPartyChatParam) {

			//旧パーティーは選択不可
			mySwitchExtraPad.setEnabled(false);

			//旧パーティーはテキストエリアに「送信できないことを明記して、、」
			myMessage.setHint(R.string.iso_chat_hint_oldTypeParty);

			myMessage.setEnabled(false);

			//旧パーティーは電話ボタンも非活性とする
			myMenuPhone.setEnabled(false);

		} else if (mChatParam instanceof UserChatParam) {

			String target = ((UserChatParam) mChatParam).targetUser;

			// ブロックか否か判定
			String username = UserUtil.parseUsername(target);
			BlockManager blockManager = BlockManager.getInstance(getApplicationContext());
			mBlocked = blockManager.isBlocked(username);
			isTconnectUser = UserUtil.isTconnectUser(target);
			isPublicAccount = UserUtil.isPublicAccount(target);
			// mFriendPlazaUser is read only when isFriendPlazaChat() is true, and it must be
			// non-null in that case.
			isDeletedFriend = isFriendPlazaChat() && mFriendPlazaUser.is_deleted;
			isBlockedFriend = isFriendPlazaChat() && mFriendPlazaUser.is_block == 1;

			// Any one of these flags makes the chat read-only. The blocked hint takes precedence
			// over the no-reply hint.
			if (mBlocked || isTconnectUser || isPublicAccount || isDeletedFriend || isBlockedFriend) {

				//送信、スイッチ、エクストラ入力系をすべて封じ込める
				mySwitchExtraPad.setEnabled(false);

				//ブロック中と公式アカウントとフレンドを処理する
				if (mBlocked || isBlockedFriend) {
					//対象がブロック中はテキストエリアに「ブロック中では、、、」
					myMessage.setHint(R.string.com_inBlocking);
				} else if (isTconnectUser || isPublicAccount || isDeletedFriend) {
					//公式アカウントからのテキストエリアは「送信しないことを明記して、、」
					myMessage.setHint(R.string.com_no_return);
				}
				myMessage.setEnabled(false);

				mySend.setEnabled(false);

				myMenuKeyboard.setEnabled(false);
				myMenuEmoji.setEnabled(false);
				myMenuStamp.setEnabled(false);
				myMenuDrawMail.setEnabled(false);
				myMenuPhone.setEnabled(false);

				myInputOverlay.setVisibility(View.GONE);

			} else {
				myInputOverlay.setVisibility(View.VISIBLE);
			}
		} else if (mChatParam instanceof NewPartyChatParam) {
			// 個別にもっていたBlockと比較
			String partyId = ((NewPartyChatParam) mChatParam).targetParty;
			// Member JIDs are reduced to usernames before the block-list check. A single blocked
			// member disables input, but the keyboard menu stays enabled here.
			List<DbExchangeParty> joinmember = DbExchangeParty.findByParty(db, aid, partyId);

			List<String> targetUserList = new ArrayList<String>();
			for (DbExchangeParty member : joinmember) {
				targetUserList.add(StringUtils.parseName(member.user));
			}
			BlockManager blockManager = BlockManager.getInstance(getApplicationContext());
			mBlocked = blockManager.containBlocked(targetUserList);

			if (mBlocked) {

				//送信、スイッチ、エクストラ入力系をすべて封じ込める
				mySwitchExtraPad.setEnabled(false);

				//ブロック中のメンバーがいれば、テキストエリアに「ブロック中のメンバーを含むグループです、、、」
				myMessage.setHint(R.string.com_inBlockingMany);
				myMessage.setEnabled(false);

				mySend.setEnabled(false);

				myMenuEmoji.setEnabled(false);
				myMenuStamp.setEnabled(false);
				myMenuDrawMail.setEnabled(false);
				myMenuPhone.setEnabled(false);

			}
		}
	}

	/**
	 * グループメンバ数による送信可否の切替
	 */
	private void doChangeGroupMode() {
		if (mChatParam instanceof GroupChatParam) {
			String targetgroup = ((GroupChatParam) mChatParam).targetGroup;
			GroupManager groupManager = GroupManager.getInstance(getApplicationContext());
			GroupManager.GroupData groupData = groupManager.obtain(UserUtil.parseUsername(targetgroup));
			// If the group cannot be loaded, the input state is left unchanged.
			if (groupManager.load(groupData)) {
				int myGroupCnt = groupData.getMemberSet().size();
				// A group with one member or none cannot receive messages, so all input is
				// disabled.
				if (myGroupCnt <= 1) {
					// グループメンバが対象者のみの場合送信不可
					if (TextUtils.isEmpty(myMessage.getHint())) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.msg_err_no_joingroupmember_cannot_sendmessage),
								Toast.LENGTH_LONG).show();
					}

					//送信、スイッチ、エクストラ入力系をすべて封じ込める
					mySwitchExtraPad.setEnabled(false);
					//対象者のみのグループは、テキストエリアに送信不可を表示
					myMessage.setHint(R.string.com_no_send);
					myMessage.setEnabled(false);
					mySend.setEnabled(false);
					myMenuKeyboard.setEnabled(false);
					myMenuEmoji.setEnabled(false);
					myMenuStamp.setEnabled(false);
					myMenuDrawMail.setEnabled(false);
				} else {
					//送信、スイッチ、エクストラ入力系をアクティブに戻す
					mySwitchExtraPad.setEnabled(true);
					//通常のテキストエリアに戻す。
					myMessage.setHint("");
					myMessage.setEnabled(true);
					mySend.setEnabled(true);
					myMenuKeyboard.setEnabled(true);
					myMenuEmoji.setEnabled(true);
					myMenuStamp.setEnabled(true);
					myMenuDrawMail.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Loader呼び出し.
	 */
	public void doRefresh(boolean isNextBlock, boolean isReceiveMessage, boolean isSendMessage) {
		Logger.dbg("chat", "refresh");

		Bundle args = new Bundle();
		// A public_aid of -2 or -1 queries with the app AID; any other value queries with aid 0.
		if (public_aid == -2) {
			args.putLong("aid", mApp.getAID());
		} else if (public_aid == -1) {
			args.putLong("aid", mApp.getAID());
		} else {
			args.putLong("aid", 0);
		}
		if (mChatParam instanceof PartyChatParam) {
			String partyId = ((PartyChatParam) mChatParam).targetParty;
			args.putString("party", partyId);
		} else if (mChatParam instanceof GroupChatParam) {
			String groupId = ((GroupChatParam) mChatParam).targetGroup;
			args.putString("group", groupId);
		} else if (mChatParam instanceof UserChatParam) {
			String userId = ((UserChatParam) mChatParam).targetUser;
			args.putString("user", userId);
		}
		// 公式アカウント判定
		if (TextUtils.isEmpty(mTargetBuniq)) {
			args.putBoolean("biz", false);
		} else {
			args.putBoolean("biz", true);
		}

		// The adapter can be null on the first call, in which case the count is 0.
		int totalCount = mAdapterChat == null ? 0 : mAdapterChat.getCount();
		args.putInt("current_disp_count", totalCount);
		args.putBoolean("next_block", isNextBlock);
		args.putBoolean("reveive_message", isReceiveMessage);
		args.putBoolean("send_message", isSendMessage);
		// フレンドプラザなら
		if (isFriendPlazaChat()) {
			args.putParcelable("friendplaza_use", mFriendPlazaUser);
		}

		// Loader 0 is restarted when it already exists, so that the new arguments take effect;
		// initLoader alone would keep the old ones.
		if ((Loader) getSupportLoaderManager().getLoader(0) != null) {
			getSupportLoaderManager().restartLoader(0, args, this);
		} else {
			getSupportLoaderManager().initLoader(0, args, this);
		}

	}

	private void doRefreshChatBackground() {
		if (mFriendPlazaUser != null) {

		}
	}

	/**
	 * 送信.
	 */
	private void doSend() {
		if (mChatParam instanceof OldPartyChatParam) {

			// 旧パーティーチャットへのメッセージ送信
			doShowConvertParty();

		} else {
			// An open stamp preview takes priority: the stamp is sent and any typed text stays in
			// the field.
			if (mStampPreview.isOpen()) {
				setSelectedMenu(myMenuStamp);
				// StampKey送信
				String stampKey = mStampPreview.getStampKey();

				doSendStamp(stampKey);

			} else {
				Editable editable = myMessage.getText();
				// Input that is empty or only whitespace sends nothing.
				String plain = editable.toString().trim();
				if (plain.length() > 0) {
					// テキスト送信
					if (doSendPlain(plain)) {
						mApp.removeChatRestoreMessage(restoreTarget);
						ViewUtil.cleanupText(editable);
						myMessage.setText(null);

						// Focus is requested through post so that it runs after the text reset has
						// been handled.
						myMessage.post(new Runnable() {
							@Override
							public void run() {
								myMessage.requestFocus();
							}
						});
					}
				}
			}
		}
		// Runs on every path, including the old-party path and the case where nothing was sent.
		releaseSendMessage();
	}

	/**
	 * プレーンメッセージ送信.
	 */
	private boolean doSendPlain(String plain) {

		// Unicode emojis are converted before the body is built, so the sent text carries the
		// converted form.
		String converted = EmojiMapUtil.replaceUnicodeEmojis(plain);
		Logger.dbg("chat", String.format("PLAIN: %s -> %s", plain, converted));

		ChatInfo.Body body = new ChatInfo.PlainBody(converted);

		boolean sent = doSendMessageNoToast(body, null);
		if (sent) {
			doRefresh(false, false, true);
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.msg_err_failedToSendMessage, Toast.LENGTH_SHORT)
					.show();
		}

		releaseSendMessage();

		return sent;
	}

	/**
	 * スタンプ送信.
	 */
	private boolean doSendStamp(String stampKey) {

		Logger.dbg("chat", String.format("STAMP: %s/", stampKey));

		// The preview is closed before sending so the next doSend does not treat it as open.
		if (mStampPreview.isOpen()) {
			mStampPreview.close();
		}

		boolean sent = doSendMessageNoToast(new ChatInfo.StampBody(stampKey), null);

		if (sent) {
			doRefresh(false, false, true);
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.msg_err_failedToSendStamp, Toast.LENGTH_SHORT)
					.show();
		}

		releaseSendMessage();

		return sent;
	}

	/**
	 * 挨拶送信.
	 */
	private boolean doSendGreeting(String background, String character, String others, String calligraphy,
			float offsetX, float offsetY) {

		Logger.dbg("chat", String.format("GREETING: bg=%s chara=%s others=%s caligra=%s(x=%f,y=%f)",
				background, character, others, calligraphy, offsetX, offsetY));

		final ChatInfo.Body body = new ChatInfo.GreetingBody(background, character, others, calligraphy, offsetX, offsetY);

		boolean sent = doSendMessageNoToast(body, null);
		if (sent) {
			// 挨拶フォーム閉じる
			doCloseBottom();

			// 再描写
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {

					doRefresh(false, false, true);
				}
			});
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.msg_err_failedToSendGreeting, Toast.LENGTH_SHORT)
					.show();

			// リトライ実行
			doStartGreeting(true, background, character, others, calligraphy, offsetX, offsetY);
		}

		return sent;
	}

	/**
	 * コンタクト送信.
	 */
	private boolean doSendContact(String username) {

		Logger.dbg("chat", String.format("CONTACT: username=%s)", username));

		final ChatInfo.Body body = new ChatInfo.ContactBody(username);

		boolean sent = doSendMessageNoToast(body, null);
		// On failure no toast is shown and false is returned.
		if (sent) {
			// コンタクトフォーム閉じる
			doCloseBottom();

			// 再描写
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {

					doRefresh(false, false, true);
				}
			});
		}

		return sent;
	}

	/**
	 * Transfer送信.
	 */
	private boolean doSendTransfer(String did, String to, String subject, long amount, String url) {

		Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", to, subject, amount));

		ChatInfo.Body body = new ChatInfo.TransferBody(did, to, subject, amount);

		ChatInfo.Extra extra = new ChatInfo.Extra();
		// The url travels only as the extra's thumbnail, not in the body.
		extra.setThumb(url);

		boolean sent = doSendMessageNoToast(body, extra);
		if (sent) {
			// Unlike the greeting and contact paths, the refresh here runs directly instead of
			// being posted.
			doCloseBottom();
			doRefresh(false, false, true);
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.msg_err_failedToSendPhoto, Toast.LENGTH_SHORT)
					.show();
		}

		return sent;
	}

}
