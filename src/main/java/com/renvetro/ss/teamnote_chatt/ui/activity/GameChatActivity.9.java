package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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

public class GameChatActivity extends ChatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    /**
     * The chat target. Callers tell the kinds apart with instanceof, so a new subclass needs a
     * branch wherever that is done.
     */
    public static abstract class ChatParam {}
    public static class UserChatParam extends ChatParam {

        public final String targetUser;
        /**
         * Null when the one-argument constructor is used.
         */
        final Long targetUserId;

        public UserChatParam(String target) {
            this(target, null);
        }

        public UserChatParam(String target, Long userId) {
            targetUser = target;
            targetUserId = userId;
        }
    }

    public static class GroupChatParam extends ChatParam {

        public final String targetGroup;

        public GroupChatParam(String group) {
            targetGroup = group;
        }
    }

    /**
     * Abstract. In this class only NewPartyChatParam extends it.
     */
    public static abstract class PartyChatParam extends ChatParam {

        public final String targetParty;

        public PartyChatParam(String party) {
            targetParty = party;
        }
    }

    public static class NewPartyChatParam extends PartyChatParam {

        public NewPartyChatParam(String party) {
            super(party);
        }
    }

    /**
     * Each menu entry carries its own action, so the click listener needs no switch on position.
     */
    private static abstract class RunnableQuickAction extends QuickAction implements Runnable {

        public RunnableQuickAction(Context context, int drawable, CharSequence title) {
            super(context, drawable, title);
        }

        @Override
        public abstract void run();
    }

    private ChatParam mChatParam;

    private QuickActionBar mQuickActionGrid;

    private boolean mBlocked = false;
    private boolean isTconnectUser = false;
    private boolean isPublicAccount = false;

    private boolean mRefreshAtFocusChanged = false;

    private String mExtraFrom;

    private FriendPlazaUser mFriendPlazaUser;

    private String mTargetBuniq;

    private String targetGroup;

    /**
     * A single shared instance, so removeCallbacks in doQueueRefresh can find and cancel the
     * pending run.
     */
    private final Runnable mTaskForRefresh = new Runnable() {
        @Override
        public void run() {
            Logger.dbg("task", "mTaskForRefresh#run");
            doRefresh(false, true, false);
        }

    };

    @Override
    public void doCallTransferGet(String _tid) {
        // The id is copied to a final local so the anonymous Runnable can capture it.
        final String tid = _tid;

        // The task is built and started on the handler's thread, whatever thread called this.
        // onPostExecute then shows the toasts.
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                TransferParam param = new TransferParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "get";
                param.fid = tid;

                AsyncTaskExecutionHelper.executeParallel(new TransferTask(
                        GameChatActivity.this.getActivity(),
                        GameChatActivity.this.getString(R.string.com_inReceiving)) {

                    @Override
                    protected void onPostExecute(TransferResult result) {
                        super.onPostExecute(result);

                        String msg = null;
                        if (result == null) {
                            msg = GameChatActivity.this
                                    .getString(R.string.msg_networkDisconnected);
                        } else if ("ok".equals(result.status)) {
                            Toast.makeText(GameChatActivity.this.getApplicationContext(),
                                    R.string.msg_info_saved, Toast.LENGTH_LONG).show();
                            // The empty string marks success. The saved toast has already been
                            // shown, so the isEmpty check below skips a second toast.
                            msg = "";
                        } else {
                            String reason = null;
                            // Only a detail whose first three '/' segments are exactly system,
                            // file and not_found is reported as expired. Extra segments after them
                            // are allowed. Any other detail falls back to the failed-to-save
                            // message.
                            String[] values = TextUtils.split(result.detail, "/");
                            if (values.length > 2 && "system".equals(values[0])
                                    && "file".equals(values[1]) && "not_found".equals(values[2])) {
                                reason = GameChatActivity.this.getString(R.string.msg_err_expired);
                            }
                            msg = reason;
                            if (msg == null) {
                                msg = GameChatActivity.this
                                        .getString(R.string.msg_err_failedToSave);
                            }
                        }

                        // Any message still unset falls back to the server-busy text.
                        if (msg == null) {
                            msg = GameChatActivity.this
                                    .getString(R.string.msg_serverBusy);
                        }
                        if (!TextUtils.isEmpty(msg)) {
                            Toast.makeText(GameChatActivity.this.getApplicationContext(), msg,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                }, new TransferParam[] {
                    param
                });
            }
        });
    }

    @Override
    public void doCallVideoGet(String _tid) {
        final String tid = _tid;

        // Mirrors doCallTransferGet, but uses MovieTask, and has the same rules for turning the
        // result into a toast.
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                MovieParam param = new MovieParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "get";
                param.fid = tid;

                AsyncTaskExecutionHelper.executeParallel(new MovieTask(GameChatActivity.this.getActivity(),
                        GameChatActivity.this.getString(R.string.com_inReceiving)) {

                    @Override
                    protected void onPostExecute(MovieResult result) {
                        super.onPostExecute(result);

                        String msg = null;
                        if (result == null) {
                            msg = GameChatActivity.this
                                    .getString(R.string.msg_networkDisconnected);
                        } else if ("ok".equals(result.status)) {
                            Toast.makeText(GameChatActivity.this.getApplicationContext(),
                                    R.string.msg_info_saved, Toast.LENGTH_LONG).show();
                            msg = "";
                        } else {
                            String reason = null;
                            String[] values = TextUtils.split(result.detail, "/");
                            if (values.length > 2 && "system".equals(values[0])
                                    && "file".equals(values[1]) && "not_found".equals(values[2])) {
                                reason = GameChatActivity.this.getString(R.string.msg_err_expired);
                            }
                            msg = reason;
                            if (msg == null) {
                                msg = GameChatActivity.this
                                        .getString(R.string.msg_err_failedToSave);
                            }
                        }

                        if (msg == null) {
                            msg = GameChatActivity.this
                                    .getString(R.string.msg_serverBusy);
                        }
                        if (!TextUtils.isEmpty(msg)) {
                            Toast.makeText(GameChatActivity.this.getApplicationContext(), msg,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                }, new MovieParam[] {
                    param
                });
            }
        });
    }

    /**
     * イラスト送信を開始します。
     * 
     * @param continued 継続
     */
    private void doStartPainter(boolean continued) {
        // Each guard returns without any message to the user. All four must pass before the
        // painter opens.
        if (mBlocked) {
            return;
        }
        if (isTconnectUser) {
            return;
        }
        if (isPublicAccount) {
            return;
        }
        if (!canUseIllustOrDrawChat()) {
            return;
        }

        // Always the same cache file, so each drawing overwrites the last. The painter writes its
        // result there via EXTRA_OUTPUT.
        Uri output = Uri.fromFile(new File(this.getCacheDir(), "painted.image"));
        Intent intent = new Intent(getApplicationContext(), PainterActivity.class);
        intent.putExtra(App.EXTRA_GROUP, this.targetGroup);
        intent.putExtra("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        intent.putExtra("extra_no_contents_text", R.string.com_noSendData);
        intent.putExtra("extra_done_text", R.string.com_send);
        intent.putExtra("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
        intent.putExtra("extra_back_text", R.string.com_back);
        intent.putExtra("extra_back_confirm_text", R.string.msg_confrim_exit);
        intent.putExtra("extra_from_continued", continued);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

        // Request code 30 must match the handling in onActivityResult. Greeting uses 40, preview
        // 50, contacts 80 and scrapbook 21.
        startActivityForResult(intent, 30);
    }

    /**
     * あいさつ送信を開始します。
     * 
     * @param fromContinued 復元
     * @param background 背景画像コード
     * @param chara キャラ画像コード
     * @param characomm 見切れキャラ画像コード
     * @param caligra カリグラファイル名
     * @param xcoord 文字のX座標
     * @param ycoord 文字のY座標
     */
    private void doStartGreeting(boolean fromContinued, String background, String chara,
            String characomm, String caligra, float xcoord, float ycoord) {
        if (mBlocked) {
            return;
        }
        if (isTconnectUser) {
            return;
        }
        
        if (isPublicAccount) {
			return;
		}
        
        Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);
        intent.putExtra(App.EXTRA_GROUP, this.targetGroup);
        intent.putExtra("GREETING_BG", background);
        intent.putExtra("GREETING_CHARA", chara);
        intent.putExtra("GREETING_OTHERS", characomm);
        intent.putExtra("GREETING_CALIGRA", caligra);
        intent.putExtra("GREETING_CALIGRA_X", xcoord);
        intent.putExtra("GREETING_CALIGRA_Y", ycoord);
        intent.putExtra("restore", fromContinued);

        startActivityForResult(intent, 40);
    }

    // あいさつ画面をただ起動させるだけの場合
    private void doStartGreeting(boolean fromContinued) {
        if (mBlocked) {
            return;
        }
        if (isTconnectUser) {
            return;
        }
        
        if (isPublicAccount) {
			return;
		}
        
        Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);
        intent.putExtra("restore", fromContinued);

        startActivityForResult(intent, 40);
    }

    /**
     * プレビュー送信を開始します。
     * 
     * @param background 背景画像コード
     * @param chara キャラ画像コード
     * @param characomm 見切れキャラ画像コード
     * @param caligra カリグラファイル名
     * @param xcoord 文字のX座標
     * @param ycoord 文字のY座標
     */
    @Override
    public void doStartPreview(String background, String chara, String characomm,
            String caligra, float xcoord, float ycoord) {
        Intent intent = new Intent(getApplicationContext(), GreetingPreviewActivity.class);
        intent.putExtra("GREETING_BG", background);
        intent.putExtra("GREETING_CHARA", chara);
        intent.putExtra("GREETING_OTHERS", characomm);
        intent.putExtra("GREETING_CALIGRA", caligra);
        intent.putExtra("GREETING_CALIGRA_X", xcoord);
        intent.putExtra("GREETING_CALIGRA_Y", ycoord);
        intent.putExtra("call_from", 1);

        startActivityForResult(intent, 50);
    }

    /**
     * お絵かき送信を開始します。
     * 
     * @param continued 継続
     */
    @Override
    public void doStartDraw(boolean continued) {
        if (mBlocked) {
            return;
        }
        if (isTconnectUser) {
            return;
        }
        
        if (isPublicAccount) {
			return;
		}
        
        if (!canUseIllustOrDrawChat()) {
            return;
        }

        // 復元
        if (continued) {
            // 通知ダイアログから起動された場合のみ復元する
            if (!"FROM_NOTIFY_DIALOG".equals(mExtraFrom)) {
                return;
            }
        }
        // Cleared after the first use, so a later continued call returns early above. A first call
        // without continuation clears it too.
        mExtraFrom = null;

        DrawParams dp = new DrawParams(continued);
        String[] elements = dp.getElements();
        String min = dp.getNickname();
        String account = dp.getAccount();
        String target = dp.getTitle();
        String[] invitedList = dp.getInvitedList();
        Bundle exchange = new Bundle();
        // True for any of the three chat kinds and false when mChatParam is null. doCloseBottom
        // still runs in both cases.
        boolean flag = getSuccessful();
        exchange.putString(App.EXTRA_PARTY, dp.getExchange_party());
        exchange.putString(App.EXTRA_USER, dp.getExchange_user());
        exchange.putString(App.EXTRA_GROUP, dp.getExchange_guser());
        
        if(flag){
	        mApp.setShowDrawChatTarget(null);
	        Intent intent = mApp.getPrivateDrawIntent(elements, min, account, target, invitedList,
	                mFriendPlazaUser, continued, exchange);
	        startActivity(intent);
        }
        doCloseBottom();
    }
    
    /**
     * True exactly when mChatParam is a user, group or party param. False for null.
     */
    private boolean getSuccessful(){
    	if (mChatParam instanceof UserChatParam) {
			return true;
		}else if (mChatParam instanceof GroupChatParam) {
			return true;
		}else if (mChatParam instanceof PartyChatParam) {
			return true;
		}else{
			return false;
		}
    }
    
    private void doStartContact() {
        if (mBlocked) {
            return;
        }
        if (isTconnectUser) {
            return;
        }
        
        if (isPublicAccount) {
			return;
		}
        
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_GROUP, this.targetGroup);
        startActivityForResult(intent, 80);
    }

    /**
     * スクラップブックを開きます。
     */
    private void doStartScrapBook() {
        // Only mBlocked is checked here. Any exception while building the extras is printed and
        // swallowed, and no screen is started.
        Intent intent = new Intent(getApplicationContext(), ScrapBookActivity.class);
        try {
            if (mBlocked) {
                return;
            }
            
            intent.putExtra(App.EXTRA_GROUP, this.targetGroup);
            intent.putExtras(this.getDrawPainterParams());
            startActivityForResult(intent, 21);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the extras for the scrapbook. They carry the same painter keys as doStartPainter, but
     * extra_from_continued is always false.
     */
    private Bundle getDrawPainterParams() {
        DrawParams dp = new DrawParams(false);

        Bundle bundle = new Bundle();

        bundle.putInt("extra_screen_orientation",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        bundle.putInt("extra_no_contents_text", R.string.com_noSendData);
        bundle.putInt("extra_done_text", R.string.com_send);
        bundle.putInt("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
        bundle.putInt("extra_back_text", R.string.com_back);
        bundle.putInt("extra_back_confirm_text", R.string.msg_confrim_exit);
        bundle.putBoolean("extra_from_continued", false);

        bundle.putString(App.EXTRA_PARTY, dp.getExchange_party());
        bundle.putString(App.EXTRA_GROUP, dp.getExchange_guser());
        bundle.putString(App.EXTRA_USER, dp.getExchange_user());

        bundle.putString("draw.url", "http://chat.example:8080/draw/private");
        bundle.putString("draw.act", "team");
        bundle.putStringArray("draw.elements", dp.getElements());
        bundle.putString("draw.nickname", dp.getNickname());
        bundle.putString("draw.account", dp.getAccount());
        bundle.putString("draw.title", dp.getTitle());
        bundle.putBoolean("draw.feature_image", true);
        bundle.putBoolean("draw.feature_receiver", dp.getReceiver());
        bundle.putStringArray("draw.invited_list", dp.getInvitedList());

        // At most one of party, group or user is set, checked in that order. None is set when
        // mChatParam is null.
        if (mChatParam instanceof PartyChatParam) {
            bundle.putString("party",
                    ((PartyChatParam) mChatParam).targetParty);

        } else if (mChatParam instanceof GroupChatParam) {
            bundle.putString("group",
                    ((GroupChatParam) mChatParam).targetGroup);

        } else if (mChatParam instanceof UserChatParam) {
            bundle.putString("user",
                    ((UserChatParam) mChatParam).targetUser);
        }

        bundle.putString("ChatParam", null);

        bundle.putLong("aid", mApp.getAID());
        // True when mTargetBuniq is non-null and non-empty.
        bundle.putBoolean("biz", !TextUtils.isEmpty(mTargetBuniq));
        return bundle;
    }

    /**
     * True while the keyguard is shown or input is restricted. The Boolean is unboxed on return.
     */
    private boolean inKeyguardRestrictedInputMode() {
        KeyguardManager mgr = CtxUtil.getKeyguardManager(getApplicationContext());
        Boolean inKeyguardRestrictedInputMode = mgr.inKeyguardRestrictedInputMode();
        return inKeyguardRestrictedInputMode;
    }

    /**
     * Debounces refreshes. Each call cancels the pending run and schedules a new one 200 ms later,
     * so only the last message in a burst triggers a refresh. For example, calls at 0, 150 and 300
     * ms give one refresh at about 500 ms.
     */
    private synchronized void doQueueRefresh() {
        mMainHandler.removeCallbacks(mTaskForRefresh);
        mMainHandler.postDelayed(mTaskForRefresh, 200L);
    }

    @Override
    public void doMessageReceived(String chatId, String groupId, String account, long userId) {
        boolean refresh = false;

        // ロック画面表示中は、フォーカス取得時に更新する
        if (inKeyguardRestrictedInputMode()) {
            mRefreshAtFocusChanged = true;
            return;
        }

        if (mChatParam instanceof PartyChatParam) {
            PartyChatParam pp = (PartyChatParam) mChatParam;
            // targetParty must be non-null here. A null chatId simply does not match.
            if (pp.targetParty.equals(chatId)) {
                refresh = true;
            }
        } else if (mChatParam instanceof GroupChatParam) {
            GroupChatParam gp = (GroupChatParam) mChatParam;
            if (gp.targetGroup.equals(groupId)) {
                {
                    Bundle options = new Bundle();
                    options.putLong("aid", mApp.getAID());
                    // Only the part before the first '@' goes to the loader. "g1@host" becomes
                    // "g1", and an id without '@' is passed whole.
                    options.putString("group", groupId.split("@")[0]);

                    // Loader 1 is restarted only if it already exists. A missing loader is not
                    // created here.
                    Loader<?> loader = this.getSupportLoaderManager().getLoader(1);
                    if (loader != null) {
                        this.getSupportLoaderManager().restartLoader(1, options,
                                mLoaderCallbacksGroup);
                    }
                }

                refresh = true;
            }
        } else if (mChatParam instanceof UserChatParam) {
            UserChatParam up = (UserChatParam) mChatParam;
            if (up.targetUser.equals(account)) {
                refresh = true;
            }
        } else if (mChatParam instanceof UserChatParam) {
            UserChatParam up = (UserChatParam) mChatParam;
            if (isFriendPlazaChat() && up.targetUserId.longValue() == userId) {
                refresh = true;
            }
        }

        if (refresh) {
            doQueueRefresh();
        }
    }

    /**
     * Builds the menu only once. Its entries reflect mChatParam at the first call, and later
     * changes to it are not picked up.
     */
    private void prepareQuickActionGrid() {
        if (null != mQuickActionGrid) {
            return;
        }

        mQuickActionGrid = new QuickActionBar(this);
        mQuickActionGrid.setBackgroundResource(ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_BG"));
        mQuickActionGrid.setTextColorResource(ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_TEXT"));

        // List order is display order, and the click position indexes straight into this list. For
        // a group chat, invite is 0, leave is 1, edit is 2 and background is 3. Background is
        // always the last entry.
        final List<RunnableQuickAction> quickActions = new ArrayList<RunnableQuickAction>();
        if (mChatParam instanceof GroupChatParam) {
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_INVITE"),
                    getString(R.string.com_invite)) {
                
                @Override
                public void run() {
                    GameChatActivity.this.doShowGroupInvite();
                }
            });
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
            			mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"),
                    getString(R.string.com_leave_group)) {
                
                @Override
                public void run() {
                    GameChatActivity.this.doShowGroupLeave();
                }
            });
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
            			mApp.getThemeId(), "CHAT_TOPMENU_EDIT"), getString(R.string.com_edit)) {
                
                @Override
                public void run() {
                    GameChatActivity.this.doShowEditGroup();
                }
            });
        }

        // Only NewPartyChatParam gets party actions. Other PartyChatParam subclasses get just the
        // background entry.
        if (mChatParam instanceof NewPartyChatParam) {
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_INVITE"),
                    getString(R.string.com_invite)) {
                    
                @Override
                public void run() {
                    GameChatActivity.this.doShowPartyEntry();
                }
            });
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"),
                    getString(R.string.com_leave_party)) {
                
                @Override
                public void run() {
                    GameChatActivity.this.doShowPartyLeave();
                }
            });
        }

        if (mChatParam instanceof UserChatParam) {
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_INVITE"),
                    getString(R.string.com_invite)) {
                
                @Override
                public void run() {
                    GameChatActivity.this.doShowPartyOpen();
                }
            });
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_BLOCK"),
                    getString(R.string.com_block)) {
                
                @Override
                public void run() {
                    GameChatActivity.this.doBlockUser();
                }
            });
            
            quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
        			mApp.getThemeId(), "CHAT_TOPMENU_EDITNAME"),
                    getString(R.string.com_topeditname)) {
                
                @Override
                public void run() {
                    // This action is added only in the UserChatParam branch. The cast assumes
                    // mChatParam is unchanged since the menu was built.
                    Intent intent = new Intent(GameChatActivity.this.getApplicationContext(),
                            EditNameActivity.class);
                    intent.putExtra(App.EXTRA_USER,
                            ((UserChatParam) GameChatActivity.this.mChatParam).targetUser);
                    GameChatActivity.this.startActivity(intent);
                }
            });
        }

        quickActions.add(new RunnableQuickAction(this, ThemeUtil.getResourceId(
    			mApp.getThemeId(), "CHAT_TOPMENU_BGSETTING"),
                getString(R.string.com_setting_background)) {
            
            @Override
            public void run() {
                GameChatActivity.this.doShowEditBackground();
            }
        });
        
        for (QuickAction qa : quickActions) {
            mQuickActionGrid.addQuickAction(qa);
        }

        mQuickActionGrid.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                // Positions outside the list are ignored.
                if (quickActions.size() > position) {
                    QuickAction qa = quickActions.get(position);
                    if (qa instanceof RunnableQuickAction) {
                        // Runs at once when already on the UI thread, otherwise it is posted
                        // there.
                        GameChatActivity.this.runOnUiThread((RunnableQuickAction) qa);
                    }
                }
            }
        });

        mQuickActionGrid.setOnDismissListener(new PopupWindow.OnDismissListener() {
            
            @Override
            public void onDismiss() {
                // ダイアログを閉じるタイミングで呼ばれるが
                //  特に処理は必要ないのでなにもしない
            }
        });
    }

}
