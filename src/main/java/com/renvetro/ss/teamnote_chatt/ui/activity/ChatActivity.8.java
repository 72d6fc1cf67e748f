package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import androidx.loader.app.LoaderManager;
import com.renvetro.ss.common.AnimationAdapter;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ViewStampPreview;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaMessage;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieParam;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieResult;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferParam;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferResult;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferResultMultiple;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferTaskMultiple;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TalkChatInfo;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;

public class ChatActivity extends BaseBoundActivity
		implements
			View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>,
			MessageReceivable {

	// パラメータ
	private String mTargetBuniq;

	// アクティビティパラメータ
	public static abstract class ChatParam {
	}
	// User モード
	public static class UserChatParam extends ChatParam {
		public final String targetUser;
		final Long targetUserId;
		public UserChatParam(String lblTargetUser) {
			this(lblTargetUser, null);
		}
		public UserChatParam(String lblTargetUser, Long targetUserId) {
			this.targetUser = lblTargetUser;
			this.targetUserId = targetUserId;
		}
	}
	// Group モード
	public static class GroupChatParam extends ChatParam {
		public final String targetGroup;
		public GroupChatParam(String lblTargetGroup) {
			this.targetGroup = lblTargetGroup;
		}
	}
	// Party モード
	public static abstract class PartyChatParam extends ChatParam {
		public final String targetParty;
		public PartyChatParam(String targetParty) {
			this.targetParty = targetParty;
		}
	}
	private ChatParam mChatParam;
	private FriendPlazaUser mFriendPlazaUser;

	// UI関連
	private ListView myListView;
	private ArrayAdapter<ChatInfo> mAdapterChat;
	private ViewFlipper myViewFlipper; // padの切替に使用
	private ViewGroup myIconPad;
	private EditTextMessage myMessage; // padを出す時のフォーカス制御に使用
	private LinearLayout mySwitchExtraPad;
	private ViewGroup myInputOverlay;

	// 共有
	private PhotoManager mPhotoManager;
	private LinearLayout mSelectedMenu;
	private ViewStampPreview mStampPreview;


	//====================================================================================================
	// メッセージ送信関連（テキストメッセージのみ別）
	//====================================================================================================

	/**
	 * ファイル送信（動画）
     */
	private boolean doSendVideo(String fid, String fname, String ftype, long fsize, String thumbBase64) {
		// Sends a video message and, when stored, closes the bottom menu and reloads the list. The
		// failure toast is shown here because doSendMessageNoToast shows none.
		Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", fname, ftype, fsize));
		final ChatInfo.VideoBody body = new ChatInfo.VideoBody(fid, fname, ftype, fsize);
		final ChatInfo.Extra extra = new ChatInfo.Extra(); extra.setThumb(thumbBase64);

		// 追加されたmsgを表示するためにリロードする
		final boolean ok = doSendMessageNoToast(body, extra);
		if (ok) {
			doCloseBottom();
			doRefresh(false, false, true);
		} else {
			Toast.makeText(getApplicationContext(), "Failed to send video. Confirm network connection.", Toast.LENGTH_SHORT).show();
		}
		return ok;
	}

	/**
	 * 削除時の同期用
     */
	private boolean doSendSyncDelete(List<TalkChatInfo> deleteChatInfoList) {
		final String metaLabel = String.format("MESSAGE_SYNC_DELETE");
		Logger.dbg("chat", metaLabel);

		boolean ok = false;
		final JSONArray array = new JSONArray();
		List<String> uuids = new ArrayList<>();
		try {
			for(int i = 0; i < deleteChatInfoList.size(); i++) {
				TalkChatInfo chatInfo = deleteChatInfoList.get(i);
				uuids.add(chatInfo.getUuid());
				// Every UUID is removed locally, but only type 1 entries go into the sync array.
				if (chatInfo.getType() == 1) {
					// put(i, …) uses the list position, so org.json fills skipped positions with
					// null. With types [2, 1], the array is [null, "uuid-b"].
					array.put(i, chatInfo.getUuid());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This goes out as a separate message with its own new UUID, stored with type -1.
		ok = doSendMessageNoToast(new ChatInfo.MessageDeleteBody(array), null);

		if (ok) {
			final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
			// The local table must match the one doSendMessageNoToast wrote to, which is chosen by
			// the same friend plaza test.
			if (isFriendPlazaChat()) {
				// fpチャット
				DbFriendplazaMessage.deleteByUuidList(db, uuids);
			} else {
				// 通常のチャット
				DbExchange.deleteByUuidList(db, uuids);
			}
			doRefresh(false, false, false);

			changeDisplayNormalMessage();
		} else {
			Toast.makeText(getApplicationContext(), R.string.msg_err_failed_checkConnection, Toast.LENGTH_SHORT).show();
		}
		return ok;
	}

	/**
	 * テキストメッセージ以外（通知のみの送信）
	 * 送信失敗時のトーストは表示しない
     */
	private boolean doSendMessageNoToast(ChatInfo.Body body, ChatInfo.Extra extra) {
		final String rawBodySrc = (body != null) ? body.toRawBody() : "";
		final String rawExtraSrc = (extra != null) ? extra.toRawExtra() : "";

		final String rawBody = rawBodySrc;
		final String rawExtra = rawExtraSrc;
		// A null, empty or whitespace-only body stores nothing and returns false.
		if (TextUtils.isEmpty(rawBody) || rawBody.trim().length() < 1) {
			return false;
		}
		// Delete bodies are stored with type -1 and denypush 1 instead of type 1 and denypush 0.
		final boolean isDelete = ChatInfo.BodyFactory.create(rawBody) instanceof ChatInfo.MessageDeleteBody;

		boolean ok = false;
		try {
			final String msguuid = UUID.randomUUID().toString();
			// send
			final String targetUser;
			final String targetParty;
			final String targetGroup;
			// Exactly one target is set to the chat's label and the other two are "". An unknown
			// ChatParam leaves all three null.
			if (mChatParam instanceof UserChatParam) {
				targetUser = ((UserChatParam) mChatParam).targetUser;
				targetParty = "";
				targetGroup = "";
			} else if (mChatParam instanceof GroupChatParam) {
				targetUser = "";
				targetParty = "";
				targetGroup = ((GroupChatParam) mChatParam).targetGroup;
			} else if (mChatParam instanceof PartyChatParam) {
				targetUser = "";
				targetParty = ((PartyChatParam) mChatParam).targetParty;
				targetGroup = "";
			} else {
				targetUser = null;
				targetParty = null;
				targetGroup = null;
			}
			// db
			final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
			if (mFriendPlazaUser == null) {
				DbExchange chatMessage = new DbExchange();
				chatMessage.aid = mApp.getAID();
				chatMessage.party = targetParty; // receiver
				chatMessage.user = targetUser; // receiver
				chatMessage.type = isDelete ? -1 : 1; // request
				chatMessage.body = rawBody;
				chatMessage.extra = rawExtra; // extra
				chatMessage.send = 0; // send
				chatMessage.datetime = new Date(); // send
				chatMessage.read = 0; // send
				chatMessage.uuid = msguuid; // send
				chatMessage.guser = targetGroup; // group
				// Marked as business whenever mTargetBuniq is non-empty.
				chatMessage.biz = !TextUtils.isEmpty(mTargetBuniq);
				chatMessage.denypush = isDelete ? 1 : 0;
				chatMessage.save(db);

				DbLatestMessage message = new DbLatestMessage();
				// ヒストリの更新
				String query = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ?";
				final String target;
				if (!TextUtils.isEmpty(targetParty)) {
					query += " AND latest_message.party = ?";
					target = targetParty;
				} else if (!TextUtils.isEmpty(targetGroup)){
					query += " AND latest_message.guser = ?";
					target = targetGroup;
				} else {
					// A one-to-one row must have an empty party and guser, so it never matches a
					// group or party history row for the same user label.
					query += " AND latest_message.user = ?"
							+ " AND COALESCE(LENGTH(latest_message.party),0) < 1"
							+ " AND COALESCE(LENGTH(latest_message.guser),0) < 1"
					;
					// String.valueOf turns a null user into the text "null" for the query
					// argument.
					target = String.valueOf(targetUser);
				}
				Cursor cur = db.rawQuery(query, new String[]{Long.toString(mApp.getAID()), target});
				try {
					if (cur != null && cur.moveToFirst()) {
						// message.id is set only when a matching row exists; otherwise it keeps
						// its default.
						message.id = cur.getLong(0);
					}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
				message.aid = chatMessage.aid;
				message.party = chatMessage.party;
				message.user = chatMessage.user;
				message.type = chatMessage.type;
				message.body = chatMessage.body;
				message.extra = chatMessage.extra;
				message.datetime = chatMessage.datetime;
				message.uuid = chatMessage.uuid;
				message.guser = chatMessage.guser;
				message.biz = chatMessage.biz;
				message.save(db);
			} else {
				// fp user
				DbFriendplazaMessage chatMessage = new DbFriendplazaMessage();
				chatMessage.userId = mFriendPlazaUser.id;
				chatMessage.user = targetUser; // receiver
				chatMessage.type = isDelete ? -1 : 1; // request
				chatMessage.body = rawBody;
				chatMessage.extra = rawExtra; // extra
				chatMessage.send = 0; // send
				chatMessage.datetime = new Date(); // send
				chatMessage.read = 0; // send
				chatMessage.uuid = msguuid; // send

				chatMessage.save(db);
			}

			final CoreService service = getCoreService();
			if (mApp.isNetworkAvailable() == false) {
				Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
			} else if (CoreService.isCommunicable(service) == false) {
				Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
			}

			// success
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * scroll to last message.
	 */
	public void doScrollToLast() {
		mAdapterChat.notifyDataSetChanged();
		// Posted so that the selection is applied after the list has laid out the new item count.
		myListView.post(new Runnable() {
			@Override
			public void run() {
				myListView.setSelection(myListView.getCount() - 1);
			}
		});
	}


	//====================================================================================================
	// ボトムメニュー
	//====================================================================================================

	// ピッカー：アイコン選択
	private void doOpenPad(final int whichChild) {
		doHideSoftKeyboard(myMessage, new Runnable() {
			@Override
            public void run() {
				myViewFlipper.setDisplayedChild(whichChild);
				if (myViewFlipper.getVisibility() != View.VISIBLE) {
					myViewFlipper.setVisibility(View.VISIBLE);
					// The measured height is only known after layout, so the slide-in waits for
					// the first global layout. It then removes itself so it runs just once.
					myViewFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Slides the input overlay from the pad height down to 0, so it
							// appears to rise with the pad.
							Animation anim = new TranslateAnimation(
									Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
									Animation.ABSOLUTE, myViewFlipper.getMeasuredHeight(), Animation.ABSOLUTE, 0.0f);
							anim.setDuration(300);
							anim.setInterpolator(new DecelerateInterpolator());
							anim.setAnimationListener(new AnimationAdapter() {
								@Override
								public void onAnimationEnd(Animation animation) {
									addMainPadding();
								}
							});
							myInputOverlay.startAnimation(anim);
							// API levels below 16 only have the older removal method.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								myViewFlipper.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								myViewFlipper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
						}
					});
				}
            }
        });
	}
	private void doOpenIconPad() {
		doOpenPad(0);
		// Posted so that focus returns to the message field after the pad switch, keeping the
		// cursor there without the keyboard.
		myIconPad.post(new Runnable() {
			@Override
			public void run() {
				myMessage.requestFocus();
				myMessage.requestFocusFromTouch();
			}
		});
	}
	private void doOpenExtraPad() {
		doOpenPad(1);
	}

	/**
	 * Closes any open stamp preview, then hides the pad and slides the overlay from minus its
	 * height back to 0. Does nothing further if the pad is not visible.
	 */
	private void doClosePad(final boolean showSoftkeyboard) {
		Logger.dbg("chat", "close-pad");
		if (mStampPreview.isOpen()) {
			mStampPreview.close();
		}
		if (myViewFlipper.getVisibility() == View.VISIBLE) {
			myViewFlipper.setVisibility(View.GONE);
			Animation anim = new TranslateAnimation(
					Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
					Animation.ABSOLUTE, -myViewFlipper.getMeasuredHeight(), Animation.ABSOLUTE, 0.0f);
			anim.setDuration(300);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setAnimationListener(new AnimationAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					addMainPadding();
					// The keyboard is shown only after the animation ends, and only if the field
					// actually took focus.
					if (showSoftkeyboard) {
						if (myMessage.requestFocus()) {
							doShowSoftKeyboard(myMessage);
						}
					}
				}
			});
			myInputOverlay.startAnimation(anim);
		}
	}
	private void doCloseIconPad(boolean showSoftkeyboard) {
		Logger.dbg("chat", "close-iconpad");
		doClosePad(showSoftkeyboard);
	}
	private void doCloseExtraPad(boolean showSoftkeyboard) {
		Logger.dbg("chat", "close-extra-pad");
		mySwitchExtraPad.setSelected(false);
		doClosePad(showSoftkeyboard);
	}

	/**
	 * Clicking the selected menu again is how the bottom area is closed. With no selected menu,
	 * this does nothing.
	 */
	public void doCloseBottom() {
		Logger.dbg("chat", "close-bottom");
		if (mSelectedMenu != null) {
			mSelectedMenu.performClick();
		}
	}

	//====================================================================================================
	// 送信後のリクエスト
	//====================================================================================================

	private void doCallTransferPut(final Uri _file, final String _thumb, final Runnable callbackOnFail) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				final TransferParam param = new TransferParam();
				param.username = mApp.getUsername();
				param.password = mApp.getPassword();
				param.mode = "put";
				param.file = _file;

				AsyncTaskExecutionHelper.executeParallel(new TransferTask(getActivity(), getString(R.string.com_inSending)) {
					@Override
					protected void onPostExecute(TransferResult result) {
						super.onPostExecute(result);
						mPhotoManager.doCleanupImageCapture();

						// null means the server reported an error (busy message). "" means success
						// with no toast. Any other text is shown.
						String errorMsg = null;
						if (result == null) {
							errorMsg = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							// success
							doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, _thumb);
							errorMsg = "";
						} else {
							// error
							TextUtils.split(result.detail, "/");
						}
						if (errorMsg == null) {
							errorMsg = getString(R.string.msg_serverBusy);
						}
						if (!TextUtils.isEmpty(errorMsg)) {
							Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
							if (callbackOnFail != null) {
								// The failure callback is posted to the main handler rather than
								// run inside onPostExecute.
								mMainHandler.post(callbackOnFail);
							}
						}
					}
				}, param);
			}
		});
	}

	/**
	 * Uploads several files in one task. Each file's result arrives through onProgressUpdate, so a
	 * message is sent per file as it finishes. callbackOnFail can run once for every failed file.
	 */
	private void doCallTransferPutMultiple(final List<Uri> _files, final Runnable callbackOnFail) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {

				List<TransferParam> params = new ArrayList<>();
				for (Uri _file : _files) {
					final TransferParam param = new TransferParam();
					param.username = mApp.getUsername();
					param.password = mApp.getPassword();
					param.mode = "put";
					param.file = _file;
					params.add(param);
				}
				final int size = _files.size();
				// noinspection unchecked
				AsyncTaskExecutionHelper.executeParallel(new TransferTaskMultiple(getActivity(), getString(R.string.com_inSending), size) {
					@Override
					protected void onPostExecute(TransferResultMultiple transferResultMultiple) {
						super.onPostExecute(transferResultMultiple);
					}

					@Override
					protected void onProgressUpdate(TransferResultMultiple... values) {
						super.onProgressUpdate(values);
						// Only the first value of each progress update is handled.
						TransferResultMultiple transferResultMultiple = values[0];
						singleSendFinish(transferResultMultiple);
					}

					private void singleSendFinish(TransferResultMultiple result) {
						mPhotoManager.doCleanupImageCapture(); // 後始末
						String errorMsg = null;
						if (result == null) {
							errorMsg = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							// success
							doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, result.thumbBase64);
							errorMsg = ""; // 送信後、表示
						} else {
							// error
							TextUtils.split(result.detail, "/");
						}
						if (errorMsg == null) {
							errorMsg = getString(R.string.msg_serverBusy);
						}
						if (!TextUtils.isEmpty(errorMsg)) {
							Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
							if (callbackOnFail != null) {
								mMainHandler.post(callbackOnFail);
							}
						}
					}

				}, params);
			}
		});
	}

	/**
	 * Same result handling as doCallTransferPut, but for a video at a local path, sent with the
	 * given thumbnail.
	 */
	private void doCallVideoPut(final String filePath, final String _thumb, final Runnable callbackOnFail) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				File file = new File(filePath);
				final MovieParam param = new MovieParam();
				param.username = mApp.getUsername();
				param.password = mApp.getPassword();
				param.mode = "put";
				param.file = Uri.fromFile(file);

				AsyncTaskExecutionHelper.executeParallel(new MovieTask(getActivity(), getString(R.string.com_inSending)) {
					@Override
					protected void onPostExecute(MovieResult result) {
						super.onPostExecute(result);

						String errorMsg = null;
						if (result == null) {
							errorMsg = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							// success

							// サムネイル
							doSendVideo(result.fid, result.fname, result.ftype, result.fsize, _thumb);
							errorMsg = ""; // 送信後、表示
						} else {
							// error
							TextUtils.split(result.detail, "/");
						}
						if (errorMsg == null) {
							errorMsg = getString(R.string.msg_serverBusy);
						}
						if (!TextUtils.isEmpty(errorMsg)) {
							Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
							if (callbackOnFail != null) {
								mMainHandler.post(callbackOnFail);
							}
						}
					}
				}, param);
			}
		});
	}

}
