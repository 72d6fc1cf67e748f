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

public class SoccerChatActivity extends ChatActivity implements
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Map<String, Object>>,
        MessageReceivable {

    private PhotoManager mPhotoManager;
    private Game mGame;

    // 未読ラベル・オーバーレイ
    private ViewGroup myGroupOverlay; //未読件数ラベルエリアのViewGroup。myListViewに重なる。
    private Animation mAnimMoveOutTop;
    private Animation mAnimMoveInTop;

    // 振分け・削除ボタン
    private ViewGroup myInputOverlay; // 発言・テキスト入力エリアのViewGroup。myListViewに重なる。
    private Button myTransferButton;
    private Button myDeleteButton;

    private ListView myListView;

    private GreetingManager mGreetingManager;
    private ProgressDialog mProgressDialog;

    private ChatParam mChatParam;

    private String targetGroup; // 対象グループ
    private CompositeDisposable mCompositeDisposable;

    /**
     * This is a marker type. The subtype decides which target (user, party or group) a chat refers
     * to.
     */
    public static abstract class ChatParam {
    }

    public static class UserChatParam extends ChatParam {
        /**
         * This is null when the one-argument constructor is used.
         */
        final Long targetUserId;
        public final String targetUser;

        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }
    }

    /**
     * It is abstract, so a concrete subclass must supply the party chat.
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

    private void doShowEditBackground() {
        // 背景を変更する
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(this)
                .setItems(getResources().getStringArray(R.array.chat_select_backgrond), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is an index into R.array.chat_select_backgrond, so the order of
                        // that array must match these cases.
                        switch (which) {
                            case 0:
                                mPhotoManager.doReqGetContent(90);
                                break;
                            case 1:
                                mPhotoManager.doReqImageCapture(100);
                                break;
                            case 2:
                                mApp.setChatBackground("");
                                doRefreshChatBackground();
                                break;
                        }
                    }
                });

        builder.create().show();
    }


    // 未読件数ラベルエリアの表示・非表示を切り替える
    private void switchGroupOverlay() {
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            closeGroupOverlay(null);
        } else {
            openGroupOverlay();
        }
    }

    // 未読件数ラベルエリアを表示する
    private void openGroupOverlay() {
        // Nothing happens while the overlay is disabled or already showing. The in-animation is
        // loaded once and reused.
        if (myGroupOverlay.isEnabled() && myGroupOverlay.getVisibility() != View.VISIBLE) {
            if (mAnimMoveInTop == null) {
                mAnimMoveInTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_in_top_self);
                mAnimMoveInTop.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Visibility is set when the animation starts, so the overlay appears only
                        // as it slides in.
                        myGroupOverlay.setVisibility(View.VISIBLE);
                    }
                });
            }
            myGroupOverlay.startAnimation(mAnimMoveInTop);
        }
    }

    // 未読件数ラベルエリアを閉じる
    @Override
    public void closeGroupOverlay(Animation.AnimationListener al) {
        // When the overlay is not visible, nothing runs and the given listener is never called.
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            if (mAnimMoveOutTop == null) {
                mAnimMoveOutTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_out_top_self);
            }
            if (al != null) {
                mAnimMoveOutTop.setAnimationListener(al);
            } else {
                // A caller's listener replaces this default one on the shared cached animation.
                // Such a caller must hide the overlay itself, or it stays VISIBLE after sliding
                // out.
                mAnimMoveOutTop.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        myGroupOverlay.setVisibility(View.GONE);
                    }
                });
            }
            myGroupOverlay.startAnimation(mAnimMoveOutTop);
        }
    }

    /**
     * Only entries whose state is exactly "member" are counted. A null list gives 0.
     */
    private Integer getCountGroupMember(List<GroupContactInfo> members){
        Integer count = 0;
        if(members != null){
            for(GroupContactInfo member : members){
                if("member".equals(member.state)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * グリーティングのダウンロードを確認するダイアログを表示します。
     */
    @Override
    public void showInAvailableGreetingDialog(ChatInfo.GreetingBody greetingBody) {
        CustomAlertDialog.Builder dialogBuilder = new CustomAlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_confirm_greeting_download))
                .setCancelable(false);
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // ダウンロードの進捗を表示する
                mProgressDialog = new ProgressDialog(SoccerChatActivity.this);
                mProgressDialog.setMessage(getString(R.string.com_downloading_update));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Progress is shown on a 0 to 100 scale.
                mProgressDialog.setMax(100);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                mGreetingManager.download();
                // This dismiss listener is the only place that reacts to the download result and
                // releases mProgressDialog.
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface progress) {
                        int status = mApp.getGreetingDownloadStatus();
                        // Status 2 starts the greeting, or a preview when greetingBody is given.
                        // Status 1 cancels the download. Any other status does nothing.
                        if (status == 2) {
                            if (greetingBody == null) {
                                doStartGreeting(false);
                            } else {
                                doStartPreview(greetingBody.getGreetingBg(),
                                        greetingBody.getGreetingChara(), greetingBody.getGreetingOthers(),
                                        greetingBody.getGreetingCaligra(), greetingBody.getGreetingCaligraX(),
                                        greetingBody.getGreetingCaligraY());
                            }
                        } else if (status == 1) {
                            mGreetingManager.cancelDownload();
                        }
                        // This clears the reference so no later code sees a dismissed dialog.
                        mProgressDialog = null;
                    }
                });
            }
        });
        // ダイアログを表示する
        dialogBuilder.create().show();
    }

    private void getDataQRCode() {
        // Without a game or a non-empty team id, no request is sent.
        if (mGame == null) return;
        TeamInfo teamInfo = TeamSharePreferences.getInstance(this).getTeam();
        if (teamInfo == null || CtxUtil.checkStringEmptyBoolean(teamInfo.getTeamId())) return;
        BaseCallbackTask<GetQRCodeResponse> task = new GetQRCodeTask(this.getActivity(), teamInfo.getTeamId(), String.valueOf(mGame.getGameId()));
        // The subscription is kept in mCompositeDisposable so it can be disposed with the others.
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object resBody, Headers responseHeaders) {
                GetQRCodeResponse getQRCodeResponse = (GetQRCodeResponse)resBody;
                // The QR code screen opens only for a non-null response.
                if(getQRCodeResponse != null){
                    CreateQRCodeActivity.start(SoccerChatActivity.this,getQRCodeResponse);
                }
            }

            @Override
            public void onError(Object resBody, Headers responseHeaders) {
                Log.d("Error....","...........");
            }

            @Override
            public void onFailed(Integer errStringRes) {

            }
        }));

    }

    @Override
    public void changeDisplayTransferMessage(int position) {
        // 入力オーバーレイ非表示
        // リストは転送用に変更
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                myInputOverlay.setVisibility(View.INVISIBLE);
                myDeleteButton.setVisibility(View.GONE);
                myTransferButton.setVisibility(View.VISIBLE);
                // The multiple choice mode must be set before setItemChecked, because ListView
                // ignores setItemChecked in CHOICE_MODE_NONE.
                myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // sViewMode is static, so the change applies to every ChatAdapter, not only this
                // list's.
                ChatAdapter.sViewMode = "VIEW_MODE_TRANSFER";
                // Choices are cleared first so that only the item at position starts checked.
                myListView.clearChoices();
                myListView.setItemChecked(position, true);
                myListView.invalidateViews();
            }
        });
    }

    @Override
    public void changeDisplayDeleteMessage(int position) {
        // 入力オーバーレイ非表示
        // リストは削除用に変更
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                myInputOverlay.setVisibility(View.INVISIBLE);
                myDeleteButton.setVisibility(View.VISIBLE);
                myTransferButton.setVisibility(View.GONE);
                myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                ChatAdapter.sViewMode = "VIEW_MODE_DELETE";
                myListView.clearChoices();
                myListView.setItemChecked(position, true);
                myListView.invalidateViews();
            }
        });
    }

    @Override
    public void changeDisplayNormalMessage() {
        // 入力オーバーレイ表示
        // リストは表示用に変更
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                myInputOverlay.setVisibility(View.VISIBLE);
                myDeleteButton.setVisibility(View.GONE);
                myTransferButton.setVisibility(View.GONE);
                // Returning to CHOICE_MODE_NONE together with clearChoices drops any selection
                // left from transfer or delete mode.
                myListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                ChatAdapter.sViewMode = "VIEW_MODE_DEFAULT";
                myListView.clearChoices();
                myListView.invalidateViews();
            }
        });
    }

    /**
     * 少なくとも1つのメッセージがチェックされているかどうかを調べます。
     */
    private boolean isCheckedAnyMessage() {
        // Stops at the first checked row. An empty list gives false.
        boolean isChecked = false;

        // 少なくとも1つのアイテムがチェックされているかどうかを調べる
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                isChecked = true;
                break;
            }
        }

        return isChecked;
    }

    private void doTransferMessage(int position) {
        ArrayList<Integer> udpExchangeIdList = new ArrayList<Integer>();

        // Position 0 is reserved to mean "use the checked items". A single-item transfer therefore
        // needs a non-zero position.
        if (position != 0) {
            // 位置が指定された場合、その位置のアイテムを転送する

            ChatInfo info = (ChatInfo) myListView.getItemAtPosition(position);
            // If the item is not a TalkChatInfo, the list stays empty and the contact selection
            // screen still opens.
            if (info instanceof TalkChatInfo) {
                TalkChatInfo talkInfo = (TalkChatInfo) info;
                udpExchangeIdList.add(Integer.valueOf(talkInfo.getExchangeId()));
            }
        } else {
            // 位置が0の場合、チェックが付いているアイテムを転送する

            if (!isCheckedAnyMessage()) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
                return;
            }

            for (int i = 0; i < myListView.getCount(); i++) {
                if (myListView.isItemChecked(i)) {
                    ChatInfo info = (ChatInfo) myListView.getItemAtPosition(i);
                    if (info instanceof TalkChatInfo == false) {
                        continue;
                    }

                    TalkChatInfo talkInfo = (TalkChatInfo) info;
                    udpExchangeIdList.add(Integer.valueOf(talkInfo.getExchangeId()));
                }
            }
        }

        // 転送先選択画面へ遷移する
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        // These are exchange ids gathered above, possibly an empty list.
        intent.putIntegerArrayListExtra(App.EXTRA_EXCHANGE_ID_LIST, udpExchangeIdList);
        startActivity(intent);

        // 画面表示をノーマルモードに変更する
        changeDisplayNormalMessage();
    }

    private void confirmDeleteLocalMessage() {

        // The confirmation is shown only when at least one row is checked.
        if (!isCheckedAnyMessage()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
            return;
        }

        // ダイアログを構築する
        CustomAlertDialog.Builder dialogBuilder = new CustomAlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.msg_confirm_message_local_delete))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.com_delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                doDeleteLocalMessage();
                            }
                        });

        // ダイアログを表示する
        dialogBuilder.create().show();
    }


    /**
     * メッセージを同期削除するかどうか確認するダイアログを表示します。
     */
    private void confirmDeleteSyncMessage() {

        if (!isCheckedAnyMessage()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
            return;
        }

        String message = getString(R.string.msg_confirm_message_sync_delete);

        // ダイアログを構築する
        DeleteAlertDialog.Builder dialogBuilder = new DeleteAlertDialog.Builder(getActivity())
                .setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.com_delete_myself,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doDeleteLocalMessage();
                                dialog.dismiss();
                            }
                        })
                .setSubButton(R.string.com_delete_sync,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doDeleteSyncMessage();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // ダイアログを表示する
        dialogBuilder.create().show();
    }

    /**
     * ローカルのメッセージを削除して画面上から消します。
     */
    private void doDeleteLocalMessage() {

        // 削除対象のIDを取得する
        List<Integer> ids = new ArrayList<Integer>();
        List<Long> friendIds = new ArrayList<Long>();
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo info = (ChatInfo) myListView.getItemAtPosition(i);
                if (info instanceof TalkChatInfo == false) {
                    continue;
                }

                TalkChatInfo talkInfo = (TalkChatInfo) info;
                // ids holds friend plaza message ids in a friend plaza chat and exchange ids
                // otherwise. The delete call below must use the same test.
                if (isFriendPlazaChat()) { // フレンドプラザ投稿
                    ids.add(Integer.valueOf(talkInfo.getFriendPlazaMessageId()));
                    friendIds.add(Long.valueOf(talkInfo.getFriendPlazaUserId()));
                } else {
                    ids.add(Integer.valueOf(talkInfo.getExchangeId()));
                }
            }
        }

        // 該当のメッセージを削除する
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

        if (isFriendPlazaChat()) { // フレンドプラザ投稿
            DbFriendplazaMessage.deleteByIdList(db, ids);
        } else {
            DbExchange.deleteByIdList(db, ids);

            // 削除後の最新メッセージでLatestMessageを更新する。最新メッセージがなければ削除する
            String user = "";
            String party = "";
            String gUser = "";
            if (mChatParam instanceof UserChatParam) {
                user = ((UserChatParam) mChatParam).targetUser;
            } else if (mChatParam instanceof GroupChatParam) {
                gUser = ((GroupChatParam) mChatParam).targetGroup;
            } else if (mChatParam instanceof PartyChatParam) {
                party = ((PartyChatParam) mChatParam).targetParty;
            }
            //最新メッセージ取得
            DbExchange exchange = null;
            if (mChatParam instanceof UserChatParam) {
                exchange = DbExchange.getLatestExchangeByUser(db, user);
            } else if (mChatParam instanceof GroupChatParam) {
                exchange = DbExchange.getLatestExchangeByGroup(db, gUser);
            } else if (mChatParam instanceof PartyChatParam) {
                exchange = DbExchange.getLatestExchangeByParty(db, party);
            }
            //最新メッセージを保存
            if (exchange != null) {
                DbLatestMessage latest_message = new DbLatestMessage();
                String aid = Long.toString(mApp.getAID());
                // This looks up the id of the existing latest_message row for this chat, so the
                // save below targets that row. The "1=1" lets each branch append its own " AND
                // ..." clause.
                String sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ?";
                String[] args;
                // Only the field that matches the mChatParam type is non-empty, so exactly one
                // branch applies. Party is tested first, then group, then one-to-one.
                if (!TextUtils.isEmpty(party)) {  //パーティリンクの場合
                    sql += " AND latest_message.party = ?";
                    args = new String[]{aid, party};
                } else if (!TextUtils.isEmpty(gUser)) { //グループリンクの場合
                    sql += " AND latest_message.guser = ?";
                    args = new String[]{aid, gUser};
                } else {               // 個チャ
                    sql += " AND latest_message.user = ?";
                    // A blank party or guser is stored either as NULL or as '', and
                    // COALESCE(LENGTH(x),0) maps both to 0. For example, NULL gives LENGTH NULL,
                    // then 0, so the row passes. This keeps a one-to-one row apart from party or
                    // group rows that carry the same user.
                    sql += " AND COALESCE(LENGTH(latest_message.party),0) < 1";
                    sql += " AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                    args = new String[]{aid, String.valueOf(user)};
                }
                Cursor cursor = db.rawQuery(sql, args);
                // If no row matches, latest_message.id keeps its default value.
                if (cursor != null && cursor.moveToFirst()) {
                    latest_message.id = cursor.getLong(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
                // Every column is copied from the newest remaining exchange, so the chat list's
                // preview follows the deletion.
                latest_message.aid = exchange.aid;
                latest_message.party = exchange.party;
                latest_message.user = exchange.user;
                latest_message.type = exchange.type;
                latest_message.body = exchange.body;
                latest_message.extra = exchange.extra;
                latest_message.datetime = exchange.datetime;
                latest_message.uuid = exchange.uuid;
                latest_message.guser = exchange.guser;
                latest_message.biz = exchange.biz;
                latest_message.save(db);
            } else {
                // No message is left in this chat, so its latest_message entry is removed. The
                // flag is true only in "office" app mode.
                if (mChatParam instanceof UserChatParam) {
                    DbLatestMessage.deleteByUser(db, mApp.getAID(), user, "office".equals(mApp.getAppMode()));
                } else if (mChatParam instanceof GroupChatParam) {
                    DbLatestMessage.deleteByGroup(db, mApp.getAID(), gUser, "office".equals(mApp.getAppMode()));
                } else if (mChatParam instanceof PartyChatParam) {
                    DbLatestMessage.deleteByParty(db, mApp.getAID(), party, "office".equals(mApp.getAppMode()));
                }
            }
            
        }
        // 画面表示を更新する
        doRefresh(false, false, false);

        // 画面表示をノーマルモードに変更する
        changeDisplayNormalMessage();
    }

    /**
     * メッセージを同期削除します。
     */
    private void doDeleteSyncMessage() {
        // Whole TalkChatInfo objects are collected, not ids, and non-talk rows are skipped. This
        // method does not change the display mode itself.
        List<TalkChatInfo> targetExchanged = new ArrayList<TalkChatInfo>();

        // 削除対象のIDを取得する
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo info = (ChatInfo) myListView.getItemAtPosition(i);
                if (info instanceof TalkChatInfo == false) {
                    continue;
                }

                TalkChatInfo talkInfo = (TalkChatInfo) info;
                targetExchanged.add(talkInfo);
            }
        }

        // 同期削除リクエストをサーバ側へ送信する
        doSendSyncDelete(targetExchanged);
    }

    /**
     * This delegates to the ListView. It has no effect unless a choice mode other than NONE is
     * active.
     */
    @Override
    public void setItemChecked(int position, boolean value) {
        myListView.setItemChecked(position, value);
    }

}
