package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import com.renvetro.ss.common.AnimationAdapter;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaMessage;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.manager.GreetingManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TalkChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DeleteAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetQRCodeTask;
import com.renvetro.ss.teamnote_chatt.ui.response.GetQRCodeResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

/**
 * トーク会話画面.
 */
public class GameChatActivity extends ChatActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    // members
    private ListView myListView;

    private ViewGroup myInputOverlay;
    private ViewGroup myGroupOverlay;
    private Button myDeleteButton;
    private Button myTransferButton;

    private Animation mAnimMoveInTop;
    private Animation mAnimMoveOutTop;

    private ChatParam mChatParam;
    private Game mGame;
    private String targetGroup;

    private ProgressDialog mProgressDialog;
    private GreetingManager mGreetingManager;
    private PhotoManager mPhotoManager;
    private CompositeDisposable mCompositeDisposable;


    // -------------------------------------------------------------------------
    // inner class
    // -------------------------------------------------------------------------
    public static abstract class ChatParam {
    }

    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;

        /**
         * targetUserId is null when this constructor is used.
         */
        public UserChatParam(String displayName) {
            this(displayName, null);
        }

        public UserChatParam(String displayName, Long targetUserId) {
            this.targetUser = displayName;
            this.targetUserId = targetUserId;
        }
    }

    /**
     * Abstract: a party chat always goes through a concrete subclass.
     */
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
     * 背景編集ダイアログ.
     */
    private void doShowEditBackground() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String[] listItems = getResources().getStringArray(R.array.chat_select_backgrond);
        dialog.setItems(listItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface paramDialog, int paramWhich) {
                // The cases follow the order of entries in R.array.chat_select_backgrond.
                switch (paramWhich) {
                    case 0:// ギャラリーを表示
                        mPhotoManager.doReqGetContent(90);
                        break;

                    case 1:// カメラを表示
                        mPhotoManager.doReqImageCapture(100);
                        break;

                    case 2:// デフォルトに戻す
                        mApp.setChatBackground("");
                        // The background is redrawn right away so the reset shows at once.
                        doRefreshChatBackground();
                        break;
                }
            }
        });
        AlertDialog dialog2 = dialog.create();
        dialog2.show();
    }

    /**
     * グループメンバーの一覧表示の開閉
     */
    private void switchGroupOverlay() {
        // One call toggles the overlay: closing uses the default listener, which sets it to GONE
        // at the end.
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            // オーバーレイを非表示にする
            this.closeGroupOverlay(null);
        } else {
            // オーバーレイを表示する
            this.openGroupOverlay();
        }
    }

    /**
     * グループメンバーの一覧表示 非表示->表示に
     */
    private void openGroupOverlay() {
        // Skipped when disabled or already shown, so the slide-in is not restarted.
        if (!myGroupOverlay.isEnabled() || (myGroupOverlay.getVisibility() == View.VISIBLE)) {
            return;
        }

        // オーバーレイを表示する
        if (mAnimMoveInTop == null) {
            // The animation is loaded once and reused. Visibility is set at animation start so the
            // overlay is drawn while it slides in.
            mAnimMoveInTop = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.move_in_top_self);
            mAnimMoveInTop.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    myGroupOverlay.setVisibility(View.VISIBLE);
                }
            });
        }
        myGroupOverlay.startAnimation(mAnimMoveInTop);
    }

    /**
     * グループメンバーの一覧表示を閉じる
     *
     * @param listener アニメーションリスナー(nullの場合は終了時に非表示にする)
     */
    @Override
    public void closeGroupOverlay(Animation.AnimationListener listener) {
        // If the overlay is already hidden, this does nothing and the given listener is never
        // called.
        if (myGroupOverlay.getVisibility() != View.VISIBLE) {
            return;
        }

        if (mAnimMoveOutTop == null) {
            // オーバーレイを非表示にするアニメーションを設定する
            mAnimMoveOutTop = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.move_out_top_self);
        }
        // A caller's listener replaces the default one, so the overlay stays VISIBLE unless that
        // listener hides it. The cached animation gets its listener reset on every call.
        if (listener != null) {
            mAnimMoveOutTop.setAnimationListener(listener);
        } else {
            mAnimMoveOutTop.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    myGroupOverlay.setVisibility(View.GONE);
                }
            });
        }
        myGroupOverlay.startAnimation(mAnimMoveOutTop);
    }

    /**
     * @param groupContactInfos
     * @return In case of null will return 0
     */
    private Integer getCountGroupMember(List<GroupContactInfo> groupContactInfos) {
        Integer countGroupMember = 0;

        if (groupContactInfos != null) {
            for (GroupContactInfo item : groupContactInfos) {
                // Only entries whose state is exactly "member" are counted; other states add
                // nothing.
                if ("member".equals(item.state)) {
                    countGroupMember += 1;
                }
            }
        }

        return countGroupMember;
    }

    @Override
    public void showInAvailableGreetingDialog(final ChatInfo.GreetingBody greetingBody) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_confirm_greeting_download))
                .setCancelable(false);

        // 閉じるボタン
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // OKボタン
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // ダウンロード進捗表示設定
                mProgressDialog = new ProgressDialog(GameChatActivity.this);
                mProgressDialog.setMessage(getString(R.string.com_downloading_update));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Progress is shown against a maximum of 100.
                mProgressDialog.setMax(100);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                // ダウンロード処理開始
                mGreetingManager.download();

                // 進捗ダイアログの閉じるイベントリスナー設定
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The download status is read when the progress dialog is dismissed.
                        // Status 2 starts the greeting, status 1 cancels, and any other value only
                        // clears the dialog reference.
                        final int downloadStatus = mApp.getGreetingDownloadStatus();
                        if (downloadStatus == 2) {
                            // With no greeting body, the greeting starts normally. Otherwise the
                            // body's parts are shown as a preview.
                            if (greetingBody == null) {
                                doStartGreeting(false);
                            } else {
                                doStartPreview(greetingBody.getGreetingBg(),
                                        greetingBody.getGreetingChara(),
                                        greetingBody.getGreetingOthers(),
                                        greetingBody.getGreetingCaligra(),
                                        greetingBody.getGreetingCaligraX(),
                                        greetingBody.getGreetingCaligraY());
                            }
                        } else if (downloadStatus == 1) {
                            // ダイアログ閉じられてもダウンロード処理が終わってなければキャンセル
                            mGreetingManager.cancelDownload();
                        }
                        // Clearing the reference lets later code see that no progress dialog is
                        // open.
                        mProgressDialog = null;
                    }
                });
            }
        });
        builder.create().show();
    }

    private void getDataQRCode() {
        // No request is sent without a game or without a stored team id.
        if (mGame == null) {
            return;
        }
        TeamInfo teamInfo = TeamSharePreferences.getInstance(this).getTeam();
        if (teamInfo == null || CtxUtil.checkStringEmptyBoolean(teamInfo.getTeamId())) {
            return;
        }

        // The game id is sent as its decimal string.
        BaseCallbackTask<GetQRCodeResponse> qrCodeTask = new GetQRCodeTask(getActivity(), teamInfo.getTeamId(), String.valueOf(mGame.getGameId()));
        // The request's subscription is kept in mCompositeDisposable together with the others.
        mCompositeDisposable
                .add(qrCodeTask.observable(new BaseCallback.OnFinishCallbackListener<GetQRCodeResponse>() {

                    @Override
                    public void onSuccess(GetQRCodeResponse getQRCodeResponse, Headers header) {
                        // A null response opens nothing.
                        if (getQRCodeResponse != null) {
                            CreateQRCodeActivity.start(GameChatActivity.this, getQRCodeResponse);
                        }
                    }

                    @Override
                    public void onFailed(Integer responseCode) {

                    }

                    @Override
                    public void onError(GetQRCodeResponse getQRCodeResponse, Headers header) {
                        Log.d("Error....", "...........");
                    }
                }));
    }

    @Override
    public void changeDisplayTransferMessage(final int index) {
        // The view change is posted through mMainHandler, so it runs later, not inside this call.
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                // INVISIBLE hides the input area but keeps its layout space.
                myInputOverlay.setVisibility(View.INVISIBLE);
                myDeleteButton.setVisibility(View.GONE);
                myTransferButton.setVisibility(View.VISIBLE);
                myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // sViewMode is static and shared by every ChatAdapter. It is set before
                // invalidateViews so the redraw uses the new mode.
                ChatAdapter.sViewMode = "VIEW_MODE_TRANSFER";
                // Earlier choices are dropped, so the row at index is the only one checked when
                // the mode starts.
                myListView.clearChoices();
                myListView.setItemChecked(index, true);
                myListView.invalidateViews();
            }
        });
    }

    @Override
    public void changeDisplayDeleteMessage(final int index) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                myInputOverlay.setVisibility(View.INVISIBLE);
                myDeleteButton.setVisibility(View.VISIBLE);
                myTransferButton.setVisibility(View.GONE);
                myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                ChatAdapter.sViewMode = "VIEW_MODE_DELETE";
                myListView.clearChoices();
                myListView.setItemChecked(index, true);
                myListView.invalidateViews();
            }
        });
    }

    @Override
    public void changeDisplayNormalMessage() {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                myInputOverlay.setVisibility(View.VISIBLE);
                myDeleteButton.setVisibility(View.GONE);
                myTransferButton.setVisibility(View.GONE);
                // With CHOICE_MODE_NONE and clearChoices, no row stays checked in normal mode.
                myListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                ChatAdapter.sViewMode = "VIEW_MODE_DEFAULT";
                myListView.clearChoices();
                myListView.invalidateViews();
            }
        });
    }

    private boolean isCheckedAnyMessage() {
        boolean anyChecked = false;

        // The loop stops at the first checked row.
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                anyChecked = true;
                break;
            }
        }

        return anyChecked;
    }

    /**
     * メッセージを転送する
     *
     * @param index
     */
    private void doTransferMessage(int index) {
        ArrayList<Integer> exchangeIdList = new ArrayList<Integer>();

        // An index of 0 means "use every checked row". Any other index transfers only the item at
        // that position.
        if (index == 0) {
            if (!this.isCheckedAnyMessage()) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
                return;
            }
            // チェックされた項目
            for (int i = 0; i < myListView.getCount(); i++) {
                if (myListView.isItemChecked(i)) {
                    ChatInfo obj = (ChatInfo) myListView.getItemAtPosition(i);
                    // Only TalkChatInfo rows carry an exchange id; other checked rows are ignored.
                    if (obj instanceof TalkChatInfo) {
                        TalkChatInfo talkChatInfo = (TalkChatInfo) obj;
                        exchangeIdList.add(talkChatInfo.getExchangeId());
                    }
                }
            }
        } else {
            // Itemを選択
            ChatInfo obj = (ChatInfo) myListView.getItemAtPosition(index);
            if (obj instanceof TalkChatInfo) {
                TalkChatInfo talkChatInfo = (TalkChatInfo) obj;
                exchangeIdList.add(talkChatInfo.getExchangeId());
            }
        }

        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putIntegerArrayListExtra(App.EXTRA_EXCHANGE_ID_LIST, exchangeIdList);
        startActivity(intent);

        // Selection mode is left after the contact picker has been started.
        this.changeDisplayNormalMessage();
    }

    /**
     * 削除確認ダイアログ(自分のみ)
     */
    private void confirmDeleteLocalMessage() {
        // Nothing is asked when no row is checked; a toast is shown instead.
        if (!this.isCheckedAnyMessage()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
            return;
        }

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.msg_confirm_message_local_delete))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
        // 閉じるボタン
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // OKボタン
        builder.setPositiveButton(
                getString(R.string.com_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed before the local delete and the list refresh run.
                        dialog.dismiss();
                        GameChatActivity.this.doDeleteLocalMessage();
                    }
                });

        builder.create().show();
    }

    /**
     * 削除確認ダイアログ(同期削除)
     */
    private void confirmDeleteSyncMessage() {
        if (!this.isCheckedAnyMessage()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
            return;
        }

        String msg = getString(R.string.msg_confirm_message_sync_delete);
        DeleteAlertDialog.Builder dialog = new DeleteAlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.com_delete_myself,
                        new DialogInterface.OnClickListener() {
                            // "Myself" deletes only the local copy, the same as the local-only
                            // dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doDeleteLocalMessage();
                                dialog.dismiss();
                            }
                        })
                .setSubButton(R.string.com_delete_sync, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // This sends the delete for the checked messages through doSendSyncDelete.
                        doDeleteSyncMessage();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* user clicked cancel button */
                                dialog.dismiss();
                            }
                        });
        dialog.create().show();
    }

    /**
     * メッセージ削除処理(自分のみ).
     */
    private void doDeleteLocalMessage() {
        // This holds friend plaza message ids or exchange ids, depending on isFriendPlazaChat().
        // Checked rows that are not TalkChatInfo are skipped.
        List<Integer> ids = new ArrayList<Integer>();
        List<Long> friendPlazaUserIds = new ArrayList<Long>();
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo obj = (ChatInfo) myListView.getItemAtPosition(i);
                if (obj instanceof TalkChatInfo) {
                    TalkChatInfo talkChatInfo = (TalkChatInfo) obj;
                    if (isFriendPlazaChat()) {
                        ids.add(talkChatInfo.getFriendPlazaMessageId());
                        friendPlazaUserIds.add(talkChatInfo.getFriendPlazaUserId());
                    } else {
                        ids.add(talkChatInfo.getExchangeId());
                    }
                }
            }
        }

        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        // Friend plaza chats delete by friend plaza message id only; latest_message is updated
        // only in the exchange branch.
        if (isFriendPlazaChat()) {
            DbFriendplazaMessage.deleteByIdList(db, ids);
        } else {
            DbExchange.deleteByIdList(db, ids);

            // 最新メッセージ更新
            String user = "";
            // These start empty, and at most one is set below. If mChatParam matches no known
            // type, e stays null.
            String guser = "";
            String party = "";
            if (mChatParam instanceof UserChatParam) {
                user = ((UserChatParam) mChatParam).targetUser;
            } else if (mChatParam instanceof GroupChatParam) {
                guser = ((GroupChatParam) mChatParam).targetGroup;
            } else if (mChatParam instanceof PartyChatParam) {
                party = ((PartyChatParam) mChatParam).targetParty;
            }

            // This lookup must run after deleteByIdList so the deleted messages are no longer
            // returned as the newest one.
            DbExchange e = null;
            if (mChatParam instanceof UserChatParam) {
                e = DbExchange.getLatestExchangeByUser(db, user);
            } else if (mChatParam instanceof GroupChatParam) {
                e = DbExchange.getLatestExchangeByGroup(db, guser);
            } else if (mChatParam instanceof PartyChatParam) {
                e = DbExchange.getLatestExchangeByParty(db, party);
            }

            if (e != null) {
                DbLatestMessage m = new DbLatestMessage();
                // The query starts with "WHERE 1=1" so every filter below can be appended
                // uniformly with " AND". Placeholders are bound in order: aid first, then the
                // single target value.
                String sql = "SELECT latest_message._id FROM latest_message WHERE 1=1"
                        + " AND latest_message.aid = ?";
                String target;
                // Only one of party, guser and user is filled, chosen by the ChatParam type, so
                // this picks the column for the current chat. Party wins over group, and group
                // over user.
                if (!TextUtils.isEmpty(party)) {
                    sql += " AND latest_message.party = ?";
                    target = party;
                } else if (!TextUtils.isEmpty(guser)) {
                    sql += " AND latest_message.guser = ?";
                    target = guser;
                } else {
                    // A one-to-one row must also have an empty party and group. COALESCE turns a
                    // NULL length into 0, so NULL and "" both count as empty.
                    sql += " AND latest_message.user = ?"
                            + " AND COALESCE(LENGTH(latest_message.party),0) < 1"
                            + " AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                    target = String.valueOf(user);
                }
                Cursor c = db.rawQuery(sql,
                        new String[]{Long.toString(mApp.getAID()), target});
                // If no row matches, m.id keeps its default value and save writes without a known
                // row id.
                if (c != null && c.moveToFirst()) {
                    m.id = c.getLong(0);
                }
                // The latest_message row is overwritten with every field of the newest exchange
                // still left after the delete.
                m.aid = e.aid;
                m.party = e.party;
                m.user = e.user;
                m.type = e.type;
                m.body = e.body;
                m.extra = e.extra;
                m.datetime = e.datetime;
                m.uuid = e.uuid;
                m.guser = e.guser;
                m.biz = e.biz;

                m.save(db);
            } else {
                // 送受信メッセージが存在しない場合のみ削除
                if (mChatParam instanceof UserChatParam) {
                    DbLatestMessage.deleteByUser(db, mApp.getAID(), user, "office".equals(
                            mApp.getAppMode()));
                } else if (mChatParam instanceof GroupChatParam) {
                    DbLatestMessage.deleteByGroup(db, mApp.getAID(), guser, "office".equals(
                            mApp.getAppMode()));
                } else if (mChatParam instanceof PartyChatParam) {
                    DbLatestMessage.deleteByParty(db, mApp.getAID(), party, "office".equals(
                            mApp.getAppMode()));
                }
            }
        }
        // The list is refreshed from the database first, then selection mode is left.
        doRefresh(false, false, false);

        changeDisplayNormalMessage();
    }

    /**
     * メッセージ削除処理(同期削除).
     */
    private void doDeleteSyncMessage() {
        List<TalkChatInfo> messages = new ArrayList<TalkChatInfo>();

        // Only TalkChatInfo rows are collected. Unlike the local delete, there is no separate
        // friend plaza branch here.
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo obj = (ChatInfo) myListView.getItemAtPosition(i);
                if (obj instanceof TalkChatInfo) {
                    TalkChatInfo talkChatInfo = (TalkChatInfo) obj;
                    messages.add(talkChatInfo);
                }
            }
        }

        doSendSyncDelete(messages);
    }

    @Override
    public void setItemChecked(int id, boolean value) {
        myListView.setItemChecked(id, value);
    }

}
