package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import butterknife.OnClick;

import com.braratia.QuickAction.QuickAction;
import com.braratia.QuickAction.QuickActionBar;
import com.braratia.QuickAction.QuickActionWidget;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.common.EditTextMessage;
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

public class ChatActivity extends BaseBoundActivity implements
		 View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {
	private static final String EXTRA_FROM_NOTIFY_DIALOG = "FROM_NOTIFY_DIALOG";

	private static final String TAG_BUNIQ = "biz";

	private static final String DRAW_URL = "http://draw.example:8080/draw/private";
	private static final String DRAW_ACT = "team";
	private static final String KEY_URL = "draw.url";
	private static final String KEY_ACT = "draw.act";
	private static final String KEY_AID = "aid";
	private static final String KEY_ELEMS = "draw.elements";
	private static final String KEY_NICKNAME = "draw.nickname";
	private static final String KEY_ACCOUNT = "draw.account";
	private static final String KEY_TITLE = "draw.title";
	private static final String KEY_FEATURE_IMAGE = "draw.feature_image";
	private static final String KEY_FEATURE_RECEIVER = "draw.feature_receiver";
	private static final String KEY_INVITED = "draw.invited_list";
	private static final String KEY_PARTY = "party";
	private static final String KEY_GROUP = "group";
	private static final String KEY_USER = "user";

	private String mExtraFrom;

    private String targetGroup;
	private String mTargetBuniq;

	private boolean mBlocked = false;
	private boolean isTconnectUser = false;
	private boolean isPublicAccount = false;

	private QuickActionBar mQuickActionGrid;
	private boolean mRefreshAtFocusChanged = false;
	private final Runnable mTaskForRefresh = new Runnable() {
		@Override
		public void run() {
			Logger.dbg("task", "mTaskForRefresh#run");
			doRefresh(false, true, false);
		}
	};

    private ChatParam mChatParam;

    /**
     * Callers test the subclasses with instanceof. NewPartyChatParam is also a PartyChatParam, so
     * the order of those checks decides which branch it takes.
     */
    public abstract static class ChatParam {
    }
    public abstract static class PartyChatParam extends ChatParam {
        public final String targetParty;
        public PartyChatParam(String aTargetParty) {
            this.targetParty = aTargetParty;
        }
    }
    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;
        public GroupChatParam(String aTargetGroup) {
            this.targetGroup = aTargetGroup;
        }
    }
    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;
        public UserChatParam(String aTargetUser) {
            // Without an id, targetUserId stays null.
            this(aTargetUser, null);
        }
        public UserChatParam(String aTargetUser, Long aTargetUserId) {
            this.targetUser = aTargetUser;
            this.targetUserId = aTargetUserId;
        }
    }
    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String aTargetParty) {
            super(aTargetParty);
        }
    }

    private FriendPlazaUser mFriendPlazaUser;
    private abstract static class RunnableQuickAction extends QuickAction implements Runnable {
        public RunnableQuickAction(Context ctx, int drawableId, CharSequence title) {
            super(ctx, drawableId, title);
        }

        @Override
        public abstract void run();
    }
	private EditTextMessage myMessage;
	public void doCallTransferGet(final String _tid) {
		// The work is posted to the main handler so callers on any thread get the task started and
		// the toasts shown on the UI thread.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				TransferParam params = new TransferParam();
				params.username = mApp.getUsername();
				params.password = mApp.getPassword();
				params.mode = "get";
				params.fid = _tid;
				AsyncTaskExecutionHelper.executeParallel(new TransferTask(getActivity(), getString(R.string.com_inReceiving)) {
					@Override
					protected void onPostExecute(TransferResult result) {
						super.onPostExecute(result);

						String msg = null;

						if (result == null) {
							msg = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_LONG).show();
							// An empty message marks success, so the final check skips a second
							// toast.
							msg = "";
						} else {
							// A detail of "system/file/not_found" splits into three parts and
							// means the file has expired. Any other detail, or one with fewer than
							// three parts, is reported as a failed save.
							String[] split = TextUtils.split(result.detail, "/");
							if (split.length > 2) {
								if ("system".equals(split[0])) {
									if ("file".equals(split[1])) {
										if ("not_found".equals(split[2])) {
											msg = getString(R.string.msg_err_expired);
										}
									}
								}
							}
							if (msg == null) {
								msg = getString(R.string.msg_err_failedToSave);
							}
						}

						if (msg == null) {
							msg = getString(R.string.msg_serverBusy);
						}

						if (!TextUtils.isEmpty(msg)) {
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						}
					}
				}, params);
			}
		});
	}

	public void doCallVideoGet(final String _tid) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				MovieParam params = new MovieParam();
				params.username = mApp.getUsername();
				params.password = mApp.getPassword();
				params.mode = "get";
				params.fid = _tid;
				AsyncTaskExecutionHelper.executeParallel(new MovieTask(getActivity(), getString(R.string.com_inReceiving)) {
					@Override
					protected void onPostExecute(MovieResult result) {
						super.onPostExecute(result);

						String msg = null;

						if (result == null) {
							msg = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_LONG).show();
							msg = "";
						} else {
							// Same handling as the transfer download: "system/file/not_found"
							// means expired, and anything else is a failed save.
							String[] split = TextUtils.split(result.detail, "/");
							if (split.length > 2) {
								if ("system".equals(split[0])) {
									if ("file".equals(split[1])) {
										if ("not_found".equals(split[2])) {
											msg = getString(R.string.msg_err_expired);
										}
									}
								}
							}
							if (msg == null) {
								msg = getString(R.string.msg_err_failedToSave);
							}
						}

						if (msg == null) {
							msg = getString(R.string.msg_serverBusy);
						}

						if (!TextUtils.isEmpty(msg)) {
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						}
					}
				}, params);
			}
		});
	}

	/**
	 * Request codes must stay distinct, because results are told apart by code alone.
	 */
	private static final int REQUEST_CODE_PAINTING = 30;

	private static final int REQUEST_CODE_GREETING = 40;

	private static final int REQUEST_CODE_PREVIEW_GREETING = 50;

	private static final int REQUEST_CODE_SCARP_BOOK = 20;

	private static final int REQUEST_CODE_CONTACT = 80;

	private void doStartPainter(boolean resume) {
		// Blocked users, Tconnect users and public accounts get no painter; the call simply
		// returns.
		if (mBlocked || isTconnectUser || isPublicAccount) {
			return;
		}

		if (!canUseIllustOrDrawChat()) {
			return;
		}

		// The painter writes its result to this fixed cache file through EXTRA_OUTPUT, so each
		// launch reuses and overwrites the same file.
		final File infile = new File(getCacheDir(), "painted.image");
		Uri uri = Uri.fromFile(infile);

		Intent intent = new Intent(getApplicationContext(), PainterActivity.class);
        intent.putExtra(App.EXTRA_GROUP, targetGroup);
		// Configuration.ORIENTATION_PORTRAIT and ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, used in
		// getDrawPainterParams, are both 1, so the painter receives the same value from either
		// path.
		intent.putExtra("extra_screen_orientation", Configuration.ORIENTATION_PORTRAIT);
		intent.putExtra("extra_no_contents_text", R.string.com_noSendData);
		intent.putExtra("extra_done_text", R.string.com_send);
		intent.putExtra("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
		intent.putExtra("extra_back_text", R.string.com_back);
		intent.putExtra("extra_back_confirm_text", R.string.msg_confrim_exit);
		intent.putExtra("extra_from_continued", resume);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		startActivityForResult(intent, REQUEST_CODE_PAINTING);
	}

	private void doStartGreeting(boolean resume, String bg, String chara, String others, String text,
			float x, float y) {
		if (mBlocked || isTconnectUser || isPublicAccount) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);
        intent.putExtra(App.EXTRA_GROUP, targetGroup);
		intent.putExtra("GREETING_BG", bg);
		intent.putExtra("GREETING_CHARA", chara);
		intent.putExtra("GREETING_OTHERS", others);
		intent.putExtra("GREETING_CALIGRA", text);
		intent.putExtra("GREETING_CALIGRA_X", x);
		intent.putExtra("GREETING_CALIGRA_Y", y);
		intent.putExtra("restore", resume);
		startActivityForResult(intent, REQUEST_CODE_GREETING);
	}

	private void doStartGreeting(boolean resume) {
		if (mBlocked || isTconnectUser || isPublicAccount) {
			return;
		}

		// This overload sends no group and no greeting content, only the restore flag.
		Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);
		intent.putExtra("restore", resume);
		startActivityForResult(intent, REQUEST_CODE_GREETING);
	}

	public void doStartPreview(String bg, String chara, String others, String caligra, float calix,
			float caliy) {
		// The preview is launched without the blocked or account checks used by the other
		// launchers.
		Intent intent = new Intent(getApplicationContext(), GreetingPreviewActivity.class);
		intent.putExtra("GREETING_BG", bg);
		intent.putExtra("GREETING_CHARA", chara);
		intent.putExtra("GREETING_OTHERS", others);
		intent.putExtra("GREETING_CALIGRA", caligra);
		intent.putExtra("GREETING_CALIGRA_X", calix);
		intent.putExtra("GREETING_CALIGRA_Y", caliy);
		intent.putExtra("call_from", 1);

		startActivityForResult(intent, REQUEST_CODE_PREVIEW_GREETING);
	}

	/**
	 * お絵かきアプリ起動
	 *
	 * @param isBackground 通知ダイアログからの呼び出し時のみ有効な起動フラグ
	 */
	public void doStartDraw(boolean isBackground) {
		if (mBlocked || isTconnectUser || isPublicAccount || !canUseIllustOrDrawChat()) {
			return;
		}
		// A background launch is honoured only when this screen was opened from the notification
		// dialog. mExtraFrom is cleared right after, so that permission is used at most once, and
		// a foreground call also clears it.
		if (isBackground && !EXTRA_FROM_NOTIFY_DIALOG.equals(mExtraFrom)) {
			return;
		}
		mExtraFrom = null;

		DrawParams info = new DrawParams(isBackground);
		final String[] element = info.getElements();
		//userinfo
		final String nickname = info.getNickname();
		final String account = info.getAccount();
		final String title = info.getTitle();
		final String[] invited = info.getInvitedList();

		Bundle extra = new Bundle();
		// True for any user, group or party param, including NewPartyChatParam, and false when
		// mChatParam is null.
		final boolean isPartyOrGroupChat = getSuccessful();
		extra.putString(App.EXTRA_PARTY, info.getExchange_party());
		extra.putString(App.EXTRA_USER, info.getExchange_user());
		extra.putString(App.EXTRA_GROUP, info.getExchange_guser());

		if (isPartyOrGroupChat) {
			//お絵かきチャットの表示対象をリセットする
			mApp.setShowDrawChatTarget(null);
			mApp.getPrivateDrawIntent(element, nickname, account, title, invited, mFriendPlazaUser, isBackground, extra);
		}
		//一度閉じる
		doCloseBottom();
	}

	/**
	 * チャット種別(ユーザ・グループ・パーティ)が設定されているか
	 */
	private boolean getSuccessful() {
		// Reports whether a chat type is set; the branches differ only by type.
		boolean successful = false;

        if (mChatParam instanceof UserChatParam) {
            successful = true;
        } else if (mChatParam instanceof GroupChatParam) {
            successful = true;
        } else if (mChatParam instanceof PartyChatParam) {
            successful = true;
        }
		return successful;
	}

	/**
	 * A tap on the header clears the menu selection, closes the icon pad and hides the keyboard.
	 */
	@OnClick(R.id.chat_header)
	public void onViewClicked() {
		setUnSelectedMenu();
		doCloseIconPad(false);
		doHideSoftKeyboard(myMessage);
	}

	private void doStartContact() {
		if (mBlocked || isTconnectUser || isPublicAccount) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
		intent.putExtra(App.EXTRA_GROUP, targetGroup);
		startActivityForResult(intent, REQUEST_CODE_CONTACT);
	}

	private void doStartScrapBook() {
		Intent intent = new Intent(getApplicationContext(), ScrapBookActivity.class);
		// Any exception while building the draw parameters is only printed, and the scrapbook is
		// then not opened.
		try {
			// Only mBlocked is checked here, not the Tconnect or public-account flags.
			if (mBlocked) {
				return;
			}
			intent.putExtra(App.EXTRA_GROUP, targetGroup);
			intent.putExtras(getDrawPainterParams());
			startActivityForResult(intent, REQUEST_CODE_SCARP_BOOK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * お絵かき用のパラメータを作成する
	 *
	 * @return お絵かき起動用のパラメータ
	 */
	private Bundle getDrawPainterParams() {
		DrawParams info = new DrawParams(false);

		Bundle param = new Bundle();
		param.putInt("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		param.putInt("extra_no_contents_text", R.string.com_noSendData);
		param.putInt("extra_done_text", R.string.com_send);
		param.putInt("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
		param.putInt("extra_back_text", R.string.com_back);
		param.putInt("extra_back_confirm_text", R.string.msg_confrim_exit);
		param.putBoolean("extra_from_continued", false);

		//お絵かき戻し受信部分
		param.putString(App.EXTRA_PARTY, info.getExchange_party());
		param.putString(App.EXTRA_GROUP, info.getExchange_guser());
		param.putString(App.EXTRA_USER, info.getExchange_user());

		//お絵かき起動用のパラメータ
		param.putString(KEY_URL, DRAW_URL);
		param.putString(KEY_ACT, DRAW_ACT);
		param.putStringArray(KEY_ELEMS, info.getElements());
		param.putString(KEY_NICKNAME, info.getNickname());
		param.putString(KEY_ACCOUNT, info.getAccount());
		param.putString(KEY_TITLE, info.getTitle());
		param.putBoolean(KEY_FEATURE_IMAGE, true);
		param.putBoolean(KEY_FEATURE_RECEIVER, info.getReceiver());
		param.putStringArray(KEY_INVITED, info.getInvitedList());
		// 現在開いているチャット画面(party,group,user)のパラメータ
        if (mChatParam instanceof PartyChatParam) {
            param.putString(KEY_PARTY, ((PartyChatParam) mChatParam).targetParty);
        } else if (mChatParam instanceof GroupChatParam) {
            param.putString(KEY_GROUP, ((GroupChatParam) mChatParam).targetGroup);
        } else if (mChatParam instanceof UserChatParam) {
            param.putString(KEY_USER, ((UserChatParam) mChatParam).targetUser);
        }
        param.putString("ChatParam", null);

		param.putLong(KEY_AID, mApp.getAID());
		// This carries only whether mTargetBuniq is non-empty, not its value.
		param.putBoolean(TAG_BUNIQ, !TextUtils.isEmpty(mTargetBuniq));
		return param;
	}

	private boolean inKeyguardRestrictedInputMode() {
		return CtxUtil.getKeyguardManager(getApplicationContext()).inKeyguardRestrictedInputMode();
	}

	private synchronized void doQueueRefresh() {
		// Removing the pending task before posting collapses a burst of incoming messages into one
		// refresh, run 200 ms after the last message.
		mMainHandler.removeCallbacks(mTaskForRefresh);
		mMainHandler.postDelayed(mTaskForRefresh, 200);
	}

	@Override
    public void doMessageReceived(String party, String group, String user, long who) {
		final boolean doRefresh;

		// While the keyguard restricts input, no refresh is queued here. mRefreshAtFocusChanged
		// records that one is owed when focus returns.
		if (inKeyguardRestrictedInputMode()) {
			mRefreshAtFocusChanged = true;
			doRefresh = false;
		} else {
            if (mChatParam instanceof PartyChatParam) {
                String targetParty = ((PartyChatParam) mChatParam).targetParty;
                // targetParty, targetGroup and targetUser are dereferenced directly, so the active
                // param must hold a non-null target.
                doRefresh = targetParty.equals(party);
            } else if (mChatParam instanceof GroupChatParam) {
                String targetGroup = ((GroupChatParam) mChatParam).targetGroup;
                if (targetGroup.equals(group)) {
                    Bundle args = new Bundle();
                    args.putLong("aid", mApp.getAID());
                    // Only the part before the first "@" is sent: "abc@host" gives "abc", and a
                    // value without "@" is sent whole.
                    args.putString("group", group.split("@")[0]);
                    // The loader is restarted only if loader 1 already exists, so a message never
                    // creates it.
                    Loader<Map<String, Object>> loader = getSupportLoaderManager().getLoader(1);
                    if (loader != null) {
                        getSupportLoaderManager().restartLoader(1, args, mLoaderCallbacksGroup);
                    }
                    doRefresh = true;
                } else {
                    doRefresh = false;
                }
            } else if (mChatParam instanceof UserChatParam) {
                String targetUser = ((UserChatParam) mChatParam).targetUser;
                doRefresh = targetUser.equals(user);
            } else if (mChatParam instanceof UserChatParam && isFriendPlazaChat()) {
                doRefresh = ((UserChatParam) ChatActivity.this.mChatParam).targetUserId.longValue() == who;
            } else {
                doRefresh = false;
            }
        }

		if (doRefresh) {
			doQueueRefresh();
		}
	}

	private void prepareQuickActionGrid() {
		// The grid is built once. Its items follow the chat type at the first call, and later
		// changes to mChatParam do not rebuild it.
		if (mQuickActionGrid != null) {
			return;
		}
		mQuickActionGrid = new QuickActionBar(this);
		mQuickActionGrid.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BG"));
		mQuickActionGrid.setTextColorResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_TEXT"));
                
		final List<QuickAction> actions = new ArrayList<>();

		if (mChatParam instanceof GroupChatParam) {
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), getString(R.string.com_invite)) {
				@Override
				public void run() {
					doShowGroupInvite();
				}
			});
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"), getString(R.string.com_leave_group)) {
				@Override
				public void run() {
					doShowGroupLeave();
				}
			});
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_EDIT"), getString(R.string.com_edit)) {
				@Override
				public void run() {
					doShowEditGroup();
				}
			});
		}
		
		// Only NewPartyChatParam gets invite and leave; a plain PartyChatParam gets just the
		// background item.
		if (mChatParam instanceof NewPartyChatParam) {

			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), getString(R.string.com_invite)) {
				@Override
				public void run() {
					doShowPartyEntry();
				}
			});
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"), getString(R.string.com_leave_party)) {
				@Override
				public void run() {
					doShowPartyLeave();
				}
			});
		}

		if (mChatParam instanceof UserChatParam) {
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), getString(R.string.com_invite)) {
				@Override
				public void run() {
					doShowPartyOpen();
				}
			});
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BLOCK"), getString(R.string.com_block)) {
				@Override
				public void run() {
					doBlockUser();
				}
			});
			actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_EDITNAME"), getString(R.string.com_topeditname)) {
				@Override
				public void run() {
					Intent it = new Intent(getApplicationContext(), EditNameActivity.class);
					// The cast happens at click time, so mChatParam must still be a UserChatParam
					// when the item is chosen.
					it.putExtra(App.EXTRA_USER, ((UserChatParam)mChatParam).targetUser);
					startActivity(it);
				}
			});
		}

		// Background setting is added for every chat type, always in last position.
		actions.add(new RunnableQuickAction(this,  ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BGSETTING"), getString(R.string.com_setting_background)) {
			@Override
			public void run() {
				doShowEditBackground();

			}
		});

		// Items are added in list order, so the click position can be used as an index into
		// actions.
		for (QuickAction a : actions) {
			mQuickActionGrid.addQuickAction(a);
		}

		mQuickActionGrid.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				// Positions outside the list are ignored instead of throwing.
				if (actions.size() > position) {
					QuickAction action = actions.get(position);
					if (action instanceof RunnableQuickAction) {
						// Posting to the UI thread keeps the action off whatever thread delivered
						// the click callback.
						runOnUiThread((RunnableQuickAction)action);
					}
				}
			}
		});

		mQuickActionGrid.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				hideBackgroundGray();
			}
		});
	}
}
