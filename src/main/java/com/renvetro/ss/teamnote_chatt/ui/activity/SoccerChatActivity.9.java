package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.braratia.QuickAction.QuickAction;
import com.braratia.QuickAction.QuickActionBar;
import com.braratia.QuickAction.QuickActionWidget;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.painter.PainterActivity;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieParam;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieResult;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferParam;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferResult;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * チャット画面
 */
@SuppressWarnings("deprecation")
public class SoccerChatActivity extends ChatActivity implements View.OnClickListener
        , LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {
	
	/**
	 * チャットパラメータ
	 */
	private ChatParam mChatParam;
	/**
	 * 呼び出し元
	 */
	private String mExtraFrom;
	/**
	 * ビジネス識別子
	 */
	private String mTargetBuniq;
	/**
	 * 対象グループ
	 */
	private String targetGroup;

	/**
	 * ブロックフラグ
	 */
	private boolean mBlocked = false;
	/**
	 * Tコネユーザーかどうか
	 */
	private boolean isTconnectUser = false;
	/**
	 * 公式アカウントかどうか
	 */
	private boolean isPublicAccount = false;

	/**
	 * リフレッシュフラグ
	 */
	private boolean mRefreshAtFocusChanged = false;
	/**
	 * タスクリフレッシュ
	 */
	private final Runnable mTaskForRefresh = new Runnable() {
		public void run() {
			Logger.dbg("task", "mTaskForRefresh#run");
			doRefresh(false, true, false);
		}
	};
	
	/**
	 * クイックメニュー
	 */
	private QuickActionBar mQuickActionGrid;


	/**
	 * フレンド広場ユーザー
	 */
	private FriendPlazaUser mFriendPlazaUser;

	/**
	 * チャットパラメータ
	 */
	public static abstract class ChatParam {}
	/**
	 * ユーザーチャットパラメータ
	 */
	public static class UserChatParam extends ChatParam {
		
		/**
		 * 対象ユーザー
		 */
		public final String targetUser;

		/**
		 * ユーザーID
		 */
		final Long targetUserId;

		/**
		 * コンストラクタ
		 * @param targetUser ユーザー
		 */
		public UserChatParam(String targetUser) {
			// With this constructor the user ID stays null.
			this(targetUser, null);
		}

		/**
		 * コンストラクタ
		 * @param targetUser ユーザー
		 * @param targetUserId ユーザーID
		 */
		public UserChatParam(String targetUser, Long targetUserId) {
			this.targetUser = targetUser;
			this.targetUserId = targetUserId;
		}
	}
	
	/**
	 * チャネルチャットパラメータ
	 */
	public static abstract class PartyChatParam extends ChatParam {
		
		/**
		 * 対象チャンネル
		 */
		public final String targetParty;
		
		/**
		 * コンストラクタ
		 * @param targetParty チャンネル
		 */
		public PartyChatParam(String targetParty) {
			this.targetParty = targetParty;
		}
	}
	/**
	 * 新規チャネルチャットパラメータ
	 */
	public static class NewPartyChatParam extends PartyChatParam {
		
		/**
		 * コンストラクタ
		 * @param targetParty チャンネル
		 */
		public NewPartyChatParam(String targetParty) {
			super(targetParty);
		}
	}
	
	/**
	 * グループチャットパラメータ
	 */
	public static class GroupChatParam extends ChatParam {
		
		/**
		 * 対象グループ
		 */
		public final String targetGroup;
		
		/**
		 * コンストラクタ
		 * @param targetGroup グループ
		 */
		public GroupChatParam(String targetGroup) {
			this.targetGroup = targetGroup;
		}
	}

	/**
	 * グリーティング表示
	 * @param bg 背景
	 * @param chara 吹き出し
	 * @param others アイテム
	 * @param caligra CaliGra
	 * @param caligraX CaliGra x座標
	 * @param caligraY CaliGra y座標
	 */
	@Override
	public void doStartPreview(String bg, String chara, String others, String caligra, float caligraX, float caligraY) {
		Intent intent = new Intent(getApplicationContext(),
				GreetingPreviewActivity.class);
		intent.putExtra("GREETING_BG", bg);
		intent.putExtra("GREETING_CHARA", chara);
		intent.putExtra("GREETING_OTHERS", others);
		intent.putExtra("GREETING_CALIGRA", caligra);
		intent.putExtra("GREETING_CALIGRA_X", caligraX);
		intent.putExtra("GREETING_CALIGRA_Y", caligraY);
		intent.putExtra("call_from", 1);
		// Request code 50 marks the result as coming from the greeting preview.
		startActivityForResult(intent, 50);
	}

	/**
	 * お絵描き開始
	 * @param fromNotifyDialog 通知ダイアログ可否
	 */
	@Override
	public void doStartDraw(boolean fromNotifyDialog) {
		
		// ブロック中・Tコネユーザー・公式アカウントでは開始しない
		if (mBlocked || isTconnectUser || isPublicAccount || !canUseIllustOrDrawChat()) {
			return;
		}

		// 復元時、遷移元がプッシュからの場合のみ表示
		if (fromNotifyDialog && !"FROM_NOTIFY_DIALOG".equals(mExtraFrom)) {
			return;
		}
		// The origin is cleared after the first pass, so a later restore call cannot start drawing
		// a second time.
		mExtraFrom = null;

		final DrawParams params = new DrawParams(fromNotifyDialog);
		String[] elements = (params.getElements());
		String nickname = (params.getNickname());
		String account = (params.getAccount());
		String title = (params.getTitle());
		String[] invitedList = (params.getInvitedList());
		
		Bundle opt = new Bundle();
		// NewPartyChatParam counts as a party chat here; with no chat parameter set nothing is
		// launched.
		boolean success = getSuccessful();

		if (success) {
			opt.putString(App.EXTRA_PARTY, params.getExchange_party());
			opt.putString(App.EXTRA_USER, params.getExchange_user());

			opt.putString(App.EXTRA_GROUP, params.getExchange_guser());

			// The pending draw target is cleared before the draw screen is opened.
			mApp.setShowDrawChatTarget(null);
			startActivity(mApp.getPrivateDrawIntent(elements, nickname, account, title, invitedList, mFriendPlazaUser, fromNotifyDialog, opt));
		}
		// The bottom panel is closed even when no draw screen was started.
		doCloseBottom();
	}

	/**
	 * お絵描き対象のチャットか
	 * @return ユーザー・グループ・チャンネルチャットならtrue
	 */
	private boolean getSuccessful() {
		boolean success = false;
		if (mChatParam instanceof UserChatParam) {
			success = true;
		} else if (mChatParam instanceof GroupChatParam) {
			success = true;
		} else if (mChatParam instanceof PartyChatParam) {
			success = true;
		}
		return success;
	}

	/**
	 * ペインター開始
	 * @param fromContinued 復帰可否
	 */
	private void doStartPainter(boolean fromContinued) {
		
		// ブロック中・Tコネユーザー・公式アカウントでは開始しない
		if (mBlocked || isTconnectUser || isPublicAccount  || !canUseIllustOrDrawChat()) {
			return;
		}
		
		// Each painter session writes to the same file in the cache directory, so a new drawing
		// replaces the previous one.
		String fileName = "painted.image";
		
		// 保存先
		Uri output = Uri.fromFile(new File(getCacheDir(), fileName));
		
		// 表示先設定
		Intent intent = new Intent(getApplicationContext(), PainterActivity.class);
		intent.putExtra(App.EXTRA_GROUP, targetGroup);
	
		// オプション指定
		intent.putExtra("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		intent.putExtra("extra_no_contents_text", R.string.com_noSendData);
		intent.putExtra("extra_done_text", R.string.com_send);
		intent.putExtra("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
		intent.putExtra("extra_back_text", R.string.com_back);
		intent.putExtra("extra_back_confirm_text", R.string.msg_confrim_exit);
		intent.putExtra("extra_from_continued", fromContinued);
		intent.putExtra("output", output);
		
		// 起動
		startActivityForResult(intent, 30);
	}
	
	/**
	 * グリーティング表示
	 * @param restore 復元可否
	 * @param bg 背景
	 * @param chara 吹き出し
	 * @param others アイテム
	 * @param caligra CaliGra
	 * @param caligraX CaliGra x座標
	 * @param caligraY CaliGra y座標
	 */
	private void doStartGreeting(boolean restore, String bg, String chara, String others, String caligra, float caligraX, float caligraY) {
		// ブロック中・Tコネユーザー・公式アカウントでは開始しない
		if (mBlocked || isTconnectUser || isPublicAccount ) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);
		intent.putExtra(App.EXTRA_GROUP, targetGroup);		

		intent.putExtra("GREETING_BG", bg);
		intent.putExtra("GREETING_CHARA", chara);
		intent.putExtra("GREETING_OTHERS", others);
		intent.putExtra("GREETING_CALIGRA", caligra);
		intent.putExtra("GREETING_CALIGRA_X", caligraX);
		intent.putExtra("GREETING_CALIGRA_Y", caligraY);
		intent.putExtra("restore", restore);
		
		// Greeting results use request code 40; the one-argument overload uses the same code but
		// sends no greeting content or group.
		startActivityForResult(intent, 40);
	}
	
	/**
	 * グリーティング表示
	 * @param restore 復元可否
	 */
	private void doStartGreeting(boolean restore) {

		// ブロック中・Tコネユーザー・公式アカウントでは開始しない
		if (mBlocked || isTconnectUser || isPublicAccount ) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);		
		intent.putExtra("restore", restore);
		
		startActivityForResult(intent, 40);
	}

	/**
	 * 連絡先選択
	 */
	private void doStartContact() {

		// ブロック中・Tコネユーザー・公式アカウントでは開始しない
		if (mBlocked || isTconnectUser || isPublicAccount) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
		intent.putExtra(App.EXTRA_GROUP, targetGroup);
		// Request code 80 marks the result as a contact selection.
		startActivityForResult(intent, 80);
	}
	/**
	 * クリップブック起動
	 */
	private void doStartScrapBook() {

		Intent intent = new Intent(getApplicationContext(), ScrapBookActivity.class);

		// Only the block flag stops the scrap book; users of the other connection type and public
		// accounts may still open it. Any exception while building the extras is printed and
		// swallowed, and the scrap book is then not opened.
		try {
			if (mBlocked) {
				return;
			}

			intent.putExtra(App.EXTRA_GROUP, targetGroup);		

			// ペインター
			Bundle params = getDrawPainterParams();
			intent.putExtras(params);

			startActivityForResult(intent, 21);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * ペインターパラメータ取得
	 * @return パラメータ
	 */
	private Bundle getDrawPainterParams() {

		// These parameters are always built as if not started from the notification dialog.
		final DrawParams params = new DrawParams(false);

		Bundle opt = new Bundle();
		
		opt.putInt("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		opt.putInt("extra_no_contents_text", R.string.com_noSendData);
		opt.putInt("extra_done_text", R.string.com_send);
		opt.putInt("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
		opt.putInt("extra_back_text", R.string.com_back);
		opt.putInt("extra_back_confirm_text", R.string.msg_confrim_exit);
		opt.putBoolean("extra_from_continued", false);

		opt.putString(App.EXTRA_PARTY, params.getExchange_party());
		opt.putString(App.EXTRA_GROUP, params.getExchange_guser());
		opt.putString(App.EXTRA_USER, params.getExchange_user());

		opt.putString("draw.url", "http://chat.example:8080/draw/private");
		opt.putString("draw.act", "team");
		opt.putStringArray("draw.elements", params.getElements());
		opt.putString("draw.nickname", params.getNickname());
		opt.putString("draw.account", params.getAccount());
		opt.putString("draw.title", params.getTitle());
		opt.putBoolean("draw.feature_image", true);
		opt.putBoolean("draw.feature_receiver", params.getReceiver());
		opt.putStringArray("draw.invited_list", params.getInvitedList());
		
		// Only the key that matches the chat type is set, and a NewPartyChatParam is stored under
		// "party".
		if (mChatParam instanceof PartyChatParam) {
			opt.putString("party", ((PartyChatParam) mChatParam).targetParty);
		} else if (mChatParam instanceof GroupChatParam) {
			opt.putString("group", ((GroupChatParam) mChatParam).targetGroup);
		} else if (mChatParam instanceof UserChatParam) {
			opt.putString("user", ((UserChatParam) mChatParam).targetUser);
		}

		opt.putString("ChatParam", null);
		opt.putLong("aid", mApp.getAID());
		// true when the business identifier is non-empty; null or "" gives false.
		opt.putBoolean("biz", !TextUtils.isEmpty(mTargetBuniq));
		
		return opt;
	}
	
	/**
	 * キーガードによる入力制限中か
	 * @return 制限中ならtrue
	 */
	private boolean inKeyguardRestrictedInputMode() {
		KeyguardManager keyMgr = CtxUtil.getKeyguardManager(getApplicationContext());
		return keyMgr.inKeyguardRestrictedInputMode();
	}

	/**
	 * リフレッシュを少し遅らせて予約する
	 */
	private synchronized void doQueueRefresh() {
		// Removing the pending refresh before posting again means a burst of messages within 200
		// ms causes only one doRefresh on the main handler, run 200 ms after the last call.
		mMainHandler.removeCallbacks(mTaskForRefresh);
		mMainHandler.postDelayed(mTaskForRefresh, 200);
	}

	/**
	 * 受信
	 * @param recvParty チャンネル
	 * @param recvGroup グループ
	 * @param recvUser スレッド
	 * @param recvUserId ユーザーID
	 */
	@Override
	public void doMessageReceived(String recvParty, String recvGroup, String recvUser, long recvUserId) {

		// Messages that arrive while the keyguard is up are not matched against this chat; a
		// refresh is only flagged for later.
		if (inKeyguardRestrictedInputMode()) {

			// 画面取得中（キーガード有効）は、受信完了来ても再描画しない
			mRefreshAtFocusChanged = true;

		} else {

			boolean refresh = false;
			if (mChatParam instanceof PartyChatParam) {
				if (((PartyChatParam) mChatParam).targetParty.equals(recvParty)) {
					refresh = true;
				}

			} else if (mChatParam instanceof GroupChatParam) {

				if (((GroupChatParam) mChatParam).targetGroup.equals(recvGroup)) {
					refresh = true;

					Bundle args2 = new Bundle();
					args2.putLong("aid", mApp.getAID());
					// Only the part before the first "@" is sent as the group key, so "abc@host"
					// loads "abc"; a value without "@" is passed whole.
					args2.putString("group", recvGroup.split("@")[0]);

					// The group loader is restarted only if loader 1 already exists, so a message
					// never creates that loader here; restarting drops its old result and reloads
					// with the new arguments.
					Loader<?> loader = getSupportLoaderManager().getLoader(1);
					if (loader != null) {
						getSupportLoaderManager().restartLoader(1, args2, mLoaderCallbacksGroup);
					}
				}

			}  else if (mChatParam instanceof UserChatParam) {
				if (((UserChatParam) mChatParam).targetUser.equals(recvUser)) {
					refresh = true;
				}
			} else if (mChatParam instanceof UserChatParam && isFriendPlazaChat() && (((UserChatParam) mChatParam).targetUserId.longValue() == recvUserId)) {
				refresh = true;
			}
			// A refresh is queued only when the received party, group or user matches the one this
			// screen shows; messages for other chats are ignored.
			if (refresh) {
				doQueueRefresh();
			}
		}
	}

	/**
	 * クイックアクションバー
	 */
	private void prepareQuickActionGrid() {

		if (mQuickActionGrid == null) {

			mQuickActionGrid = new QuickActionBar(this);
			mQuickActionGrid.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BG"));
			mQuickActionGrid.setTextColorResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_TEXT"));
			
			// 通常
			final List<QuickAction> actions = new ArrayList<QuickAction>();
	
			// グループチャット
			if (mChatParam instanceof GroupChatParam) {
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), getString(R.string.com_invite)) {
					public void run() {
						doShowGroupInvite();
					}
				});
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"), getString(R.string.com_leave_group)) {
					public void run() {
						doShowGroupLeave();
					}
				});
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_EDIT"), getString(R.string.com_edit)) {
					public void run() {
						doShowEditGroup();
					}
				});
			}
	
			// パーティチャット
			if (mChatParam instanceof NewPartyChatParam) {
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), getString(R.string.com_invite)) {
					public void run() {
						doShowPartyEntry();
					}
				});
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"), getString(R.string.com_leave_party)) {
					public void run() {
						doShowPartyLeave();
					}
				});
			}
	
			// ユーザーチャット
			if (mChatParam instanceof UserChatParam) {
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), getString(R.string.com_invite)) {
					public void run() {
						doShowPartyOpen();
					}
				});
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BLOCK"), getString(R.string.com_block)) {
					public void run() {
						doBlockUser();
					}
				});
				actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_EDITNAME"), getString(R.string.com_topeditname)) {
					public void run() {
						Intent intent = new Intent(getApplicationContext(), EditNameActivity.class);
						intent.putExtra(App.EXTRA_USER, ((UserChatParam) mChatParam).targetUser);
						startActivity(intent);
					}
				});
			}
			// The background setting is added for every chat type and always comes last.
			actions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BGSETTING"), getString(R.string.com_setting_background)) {
				public void run() {
					doShowEditBackground();
				}
			});
	
			for (QuickAction quickAction : actions) {
				mQuickActionGrid.addQuickAction(quickAction);
			}
	
			mQuickActionGrid.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {
					// The click position indexes the same list the bar was filled from, in the
					// same order; positions outside the list are ignored.
					if (actions.size() > position) {
						final QuickAction action = actions.get(position);
						if (action instanceof RunnableQuickAction) {
							// The action runs on the UI thread, since it may open screens or
							// dialogs.
							runOnUiThread((RunnableQuickAction) action);
						}
					}
				}
			});
			mQuickActionGrid.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
				}
			});
		}
	}

	/**
	 * アクション設定
	 */
	private static abstract class RunnableQuickAction extends
			QuickAction implements Runnable {

		/**
		 * コンストラクタ
		 * @param con コンテキスト
		 * @param drawableId リソースID
		 * @param title タイトル
		 */
		public RunnableQuickAction(Context con, int drawableId, CharSequence title) {
			super(con, drawableId, title);
		}

		/**
		 * 実行
		 */
		public abstract void run();
	}

	/**
	 * 転送取得
	 * @param _tid チケットID
	 */
	@Override
	public void doCallTransferGet(final String _tid) {

		// Posting to the main handler means the task is created and started on the main thread,
		// whichever thread calls this.
		mMainHandler.post(new Runnable() {
			public void run() {
				TransferParam param = new TransferParam();
				param.username = mApp.getUsername();
				param.password = mApp.getPassword();
				param.mode = "get";
				param.fid = _tid;
				
				TransferTask task = new TransferTask(getActivity(),
						getString(R.string.com_inReceiving)) {
					@Override
					protected void onPostExecute(TransferResult result) {
						super.onPostExecute(result);

						String viewReason = null;
						
						if (result == null) {
							viewReason = getString(R.string.msg_networkDisconnected);

						} else if ("ok".equals(result.status)) {
							Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_LONG).show();
							// The empty string marks success, which has already been shown, so the
							// toast below is skipped.
							viewReason = "";

						} else {
							// A detail such as "system/file/not_found" shows the expired message;
							// a detail with fewer than three parts, or any other value, shows the
							// save failure.
							String[] cols = TextUtils.split(result.detail, "/");
							if (cols.length > 2) {
								if ("system".equals(cols[0]) && "file".equals(cols[1]) && "not_found".equals(cols[2])) {
									viewReason = getString(R.string.msg_err_expired);
								}
							}
							if (viewReason == null) {
								viewReason = getString(R.string.msg_err_failedToSave);
							}
						}

						if (viewReason == null) {
							viewReason = getString(R.string.msg_serverBusy);
						}

						if (!TextUtils.isEmpty(viewReason)) {
							Toast.makeText(getApplicationContext(), viewReason, Toast.LENGTH_LONG).show();
						}
					}
				};
				AsyncTaskExecutionHelper.executeParallel(task, param);
			}
		});
	}

	/**
	 * Videoを取得
	 * @param _tid チケットID
	 */
	@Override
	public void doCallVideoGet(final String _tid) {

		// Posting to the main handler means the movie task is created and started on the main
		// thread, whichever thread calls this.
		mMainHandler.post(new Runnable() {
			public void run() {
				MovieParam param = new MovieParam();
				param.username = mApp.getUsername();
				param.password = mApp.getPassword();
				param.mode = "get";
				param.fid = _tid;
				
				MovieTask task = new MovieTask(getActivity(),
						getString(R.string.com_inReceiving)) {
					@Override
					protected void onPostExecute(MovieResult result) {
						super.onPostExecute(result);

						String viewReason = null;
						
						if (result == null) {
							viewReason = getString(R.string.msg_networkDisconnected);

						} else if ("ok".equals(result.status)) {
							Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_LONG).show();
							// The empty string marks success, which has already been shown, so the
							// toast below is skipped.
							viewReason = "";

						} else {
							// A detail such as "system/file/not_found" shows the expired message;
							// a detail with fewer than three parts, or any other value, shows the
							// save failure.
							String[] cols = TextUtils.split(result.detail, "/");
							if (cols.length > 2) {
								if ("system".equals(cols[0]) && "file".equals(cols[1]) && "not_found".equals(cols[2])) {
									viewReason = getString(R.string.msg_err_expired);
								}
							}
							if (viewReason == null) {
								viewReason = getString(R.string.msg_err_failedToSave);
							}
						}

						if (viewReason == null) {
							viewReason = getString(R.string.msg_serverBusy);
						}

						if (!TextUtils.isEmpty(viewReason)) {
							Toast.makeText(getApplicationContext(), viewReason, Toast.LENGTH_LONG).show();
						}
					}
				};
				AsyncTaskExecutionHelper.executeParallel(task, param);
			}
		});
	}
}
