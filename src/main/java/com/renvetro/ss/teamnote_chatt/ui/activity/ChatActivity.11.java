package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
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
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatActivity extends BaseBoundActivity implements
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Map<String, Object>>,
        MessageReceivable {

    /**
     * The chat target is a user, a group or a party. PartyChatParam is abstract, so only its
     * subclasses can be created.
     */
    public static abstract class ChatParam {
    }

    public static class UserChatParam extends ChatParam {

        public final String targetUser;

        final Long targetUserId;

        /**
         * The user id stays null when only a name is given.
         */
        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }
    }

    public static class GroupChatParam extends ChatParam {

        public final String targetGroup;

        public GroupChatParam(String groupName) {
            this.targetGroup = groupName;
        }
    }

    public abstract static class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String partyName) {
            this.targetParty = partyName;
        }
    }

    // 対話画面引数
    private ChatParam mChatParam;

    /** アニメーション */
    private Animation mAnimMoveInTop;
    private Animation mAnimMoveOutTop;

    /** 下部パネル */
    private ViewGroup myInputOverlay;

    /** 上部パネル */
    private ViewGroup myGroupOverlay;
    private ListView myListView;
    private Button myDeleteButton;
    private Button myTransferButton;

    /**
     * 背景編集展開用
     */
    private PhotoManager mPhotoManager;
    /**
     * グリーティングダウンロードプログレスダイアログ
     */
    private ProgressDialog mProgressDialog;
    /**
     * グリーティング処理を実行するクラス
     */
    private GreetingManager mGreetingManager;

    /**
     * Any one of these flags hides the input panel in normal mode.
     */
    private boolean mBlocked = false;
    private boolean isTconnectUser = false;
    private boolean isPublicAccount = false;
    private boolean isDeletedFriend = false;
    private boolean isBlockedFriend = false;

    /**
     * 背景編集ダイアログを表示する
     */
    private void doShowEditBackground() {
        AlertDialog dlg = new AlertDialog.Builder(ChatActivity.this)
                .setItems(getResources().getStringArray(R.array.chat_select_backgrond),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index follows the order of the entries in
                        // R.array.chat_select_backgrond. Any index outside 0 to 2 does nothing.
                        switch (which) {
                        case 0:
                            // アルバムから選択
                            mPhotoManager.doReqGetContent(90);
                            break;
                        case 1:
                            // カメラから撮影
                            mPhotoManager.doReqImageCapture(100);
                            break;
                        case 2:
                            // 設定されている画像を解除
                            mApp.setChatBackground("");
                            doRefreshChatBackground();
                            break;
                        }
                    }
                }).create();

        dlg.show();
    }

    private void switchGroupOverlay() {
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            closeGroupOverlay(null);
        } else {
            openGroupOverlay();
        }
    }

    private void openGroupOverlay() {
        // A disabled overlay, or one already visible, is left as it is.
        if (!myGroupOverlay.isEnabled()) {
            return;
        }
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            return;
        }

        // アニメーション設定
        if (mAnimMoveInTop == null) {
            // The animation and its listener are created once and reused afterwards.
            mAnimMoveInTop = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.move_in_top_self);
            mAnimMoveInTop.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Visibility is switched on when the slide-in starts, so the overlay is shown
                    // while it moves.
                    myGroupOverlay.setVisibility(View.VISIBLE);
                }
            });
        }
        myGroupOverlay.startAnimation(mAnimMoveInTop);
    }

    /**
     * A listener passed by the caller replaces the default one that sets GONE at the end. That
     * caller must hide the overlay itself.
     */
    public void closeGroupOverlay(final Animation.AnimationListener listener) {
        if (myGroupOverlay.getVisibility() != View.VISIBLE) {
            return;
        }

        // アニメーション設定
        if (mAnimMoveOutTop == null) {
            mAnimMoveOutTop = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.move_out_top_self);
        }
        if (listener != null) {
            mAnimMoveOutTop.setAnimationListener(listener);
        } else {
            // The listener is set again on every call because one Animation instance is shared
            // across calls.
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
     * Only entries whose state is "member" are counted. A null or empty list gives 0.
     */
    private Integer getCountGroupMember(List<GroupContactInfo> parties) {
        Integer countMember = 0;
        if (parties != null) {
            for (GroupContactInfo party : parties) {
                if ("member".equals(party.state)) {
                    countMember++;
                }
            }
        }
        return countMember;
    }

    /**
     * ダウンロード前のグリーティングがある場合に表示されるダイアログ
     * 
     * @param greetingBody
     *            使用できないグリーティング情報
     */
    public void showInAvailableGreetingDialog(final ChatInfo.GreetingBody greetingBody) {

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_confirm_greeting_download)).setCancelable(false);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mProgressDialog = new ProgressDialog(ChatActivity.this);
                mProgressDialog.setMessage(getString(R.string.com_downloading_update));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMax(100);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                mGreetingManager.download();
                // ダイアログを閉じる(ダウンロードキャンセル or ダウンロード完了)
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // The download status is read when the progress dialog closes. Status 2
                        // starts the greeting, or a preview when greetingBody is given. Status 1
                        // cancels the download. Any other value only clears the dialog field.
                        int status = mApp.getGreetingDownloadStatus();
                        if (status == 2) {
                            // With a null greetingBody, the greeting starts without the preview
                            // values.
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
                        } else if (status == 1) {
                            mGreetingManager.cancelDownload();
                        }
                        mProgressDialog = null;
                    }
                });
            }
        });
        builder.create().show();
    }

    /**
     * 転送選択画面を表示する
     * 
     * @param position 選択するメッセージ位置
     */
    public void changeDisplayTransferMessage(final int position) {
        mMainHandler.post(new Runnable() {
            public void run() {
                // The switch is posted to mMainHandler, so callers need not be on the UI thread.
                // The input panel is hidden while rows are being selected.
                myInputOverlay.setVisibility(View.INVISIBLE);
                myDeleteButton.setVisibility(View.GONE);
                myTransferButton.setVisibility(View.VISIBLE);
                myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                // sViewMode is a static field on ChatAdapter. Every adapter reads the same mode
                // string.
                ChatAdapter.sViewMode = "VIEW_MODE_TRANSFER";
                // Choices are cleared first, so only the row at position starts out checked.
                myListView.clearChoices();

                myListView.setItemChecked(position, true);
                // The views are invalidated so visible rows redraw for the new mode.
                myListView.invalidateViews();
            }
        });
    }

    /**
     * メッセージ削除画面を表示する
     * 
     * @param position 選択するメッセージ位置
     */
    public void changeDisplayDeleteMessage(final int position) {
        mMainHandler.post(new Runnable() {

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

    /**
     * 通常メッセージ画面を表示する
     */
    public void changeDisplayNormalMessage() {
        mMainHandler.post(new Runnable() {

            public void run() {
                // The input panel stays hidden when any of the blocked, Tconnect, public-account,
                // deleted-friend or blocked-friend flags is set.
                if (mBlocked || isTconnectUser || isPublicAccount || isDeletedFriend
                        || isBlockedFriend) {
                    myInputOverlay.setVisibility(View.GONE);
                } else {
                    myInputOverlay.setVisibility(View.VISIBLE);
                }

                myDeleteButton.setVisibility(View.GONE);
                myTransferButton.setVisibility(View.GONE);
                myListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

                ChatAdapter.sViewMode = "VIEW_MODE_DEFAULT";
                myListView.clearChoices();
                myListView.invalidateViews();
            }
        });
    }

    /**
     * Stops at the first checked row. It returns false when the list is empty.
     */
    private boolean isCheckedAnyMessage() {
        boolean result = false;
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                result = true;
                break;
            }
        }

        return result;
    }

    private void doTransferMessage(int position) {
        ArrayList<Integer> exchangeIds = new ArrayList<Integer>();
        // A non-zero position sends just that row. Position 0 means the rows checked in transfer
        // mode are sent instead.
        if (position != 0) {
            ChatInfo chatInfo = (ChatInfo) myListView.getItemAtPosition(position);
            if (chatInfo instanceof TalkChatInfo) {
                exchangeIds.add(((TalkChatInfo) chatInfo).getExchangeId());
            }
        } else {
            // With nothing checked, a toast is shown and no picker is opened.
            boolean checked = isCheckedAnyMessage();
            if (!checked) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection),
                        Toast.LENGTH_LONG).show();
                return;
            }

            for (int i = 0; i < myListView.getCount(); i++) {
                if (myListView.isItemChecked(i)) {
                    ChatInfo chatInfo = (ChatInfo) myListView.getItemAtPosition(i);
                    // Only TalkChatInfo rows give exchange ids, so checked rows of other types are
                    // skipped. The list can therefore be empty even when something was checked.
                    if (chatInfo instanceof TalkChatInfo) {
                        exchangeIds.add(((TalkChatInfo) chatInfo).getExchangeId());
                    }
                }
            }
        }

        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putIntegerArrayListExtra(App.EXTRA_EXCHANGE_ID_LIST, exchangeIds);
        startActivity(intent);

        // Selection mode is reset after the contact picker starts, so returning to this screen
        // shows the normal view.
        changeDisplayNormalMessage();
    }

    private void confirmDeleteLocalMessage() {
        // Deletion is only offered when at least one row is checked.
        boolean checked = isCheckedAnyMessage();
        if (!checked) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection),
                    Toast.LENGTH_LONG).show();
            return;
        }

        new CustomAlertDialog.Builder(getActivity())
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
                .setPositiveButton(getString(R.string.com_delete), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the delete runs.
                        dialog.dismiss();
                        doDeleteLocalMessage();
                    }
                }).create().show();
    }

    private void confirmDeleteSyncMessage() {
        boolean checked = isCheckedAnyMessage();
        if (!checked) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection),
                    Toast.LENGTH_LONG).show();
            return;
        }

        String message = getString(R.string.msg_confirm_message_sync_delete);

        new DeleteAlertDialog.Builder(getActivity()).setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.com_delete_myself, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This button deletes the checked rows on this device only, while the sub
                        // button sends a synced delete.
                        doDeleteLocalMessage();
                        dialog.dismiss();
                    }
                })
                .setSubButton(R.string.com_delete_sync, new DialogInterface.OnClickListener() {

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
                }).create().show();
    }

    private void doDeleteLocalMessage() {
        List<Integer> ids = new ArrayList<Integer>();
        List<Long> fpUserids = new ArrayList<Long>();
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo chatInfo = (ChatInfo) myListView.getItemAtPosition(i);
                if (chatInfo instanceof TalkChatInfo) {
                    TalkChatInfo info = (TalkChatInfo) chatInfo;
                    if (isFriendPlazaChat()) {
                        ids.add(info.getFriendPlazaMessageId());
                        fpUserids.add(info.getFriendPlazaUserId());
                    } else {
                        ids.add(info.getExchangeId());
                    }
                }
            }
        }
        // ids holds friend plaza message ids or exchange ids, depending on isFriendPlazaChat().
        // Only exchanges go on to update latest_message.
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        if (isFriendPlazaChat()) {
            DbFriendplazaMessage.deleteByIdList(db, ids);
        } else {
            DbExchange.deleteByIdList(db, ids);

            String strUser = "";
            String strGUser = "";
            String strParty = "";
            DbExchange latestExchange = null;
            if (mChatParam instanceof UserChatParam) {
                strUser = ((UserChatParam) mChatParam).targetUser;
            } else if (mChatParam instanceof GroupChatParam) {
                strGUser = ((GroupChatParam) mChatParam).targetGroup;
            } else if (mChatParam instanceof PartyChatParam) {
                strParty = ((PartyChatParam) mChatParam).targetParty;
            }

            if (mChatParam instanceof UserChatParam) {
                latestExchange = DbExchange.getLatestExchangeByUser(db, strUser);
            } else if (mChatParam instanceof GroupChatParam) {
                latestExchange = DbExchange.getLatestExchangeByGroup(db, strGUser);
            } else if (mChatParam instanceof PartyChatParam) {
                latestExchange = DbExchange.getLatestExchangeByParty(db, strParty);
            }

            // After deleting, the chat's latest-message row is rewritten from the newest exchange
            // that remains. If no exchange remains, that row is deleted instead.
            if (latestExchange != null) {
                DbLatestMessage msg = new DbLatestMessage();
                StringBuilder sb = new StringBuilder();
                String target;
                // The query is picked by which name is non-empty, with party checked before group
                // and user as the fallback. Only one of the three names is set above, from the
                // type of mChatParam.
                if (!TextUtils.isEmpty(strParty)) {
                    sb.append("SELECT latest_message._id FROM latest_message WHERE 1=1");
                    sb.append(" AND latest_message.aid = ?");
                    sb.append(" AND latest_message.party = ?");
                    target = strParty;
                } else if (!TextUtils.isEmpty(strGUser)) {
                    sb.append("SELECT latest_message._id FROM latest_message WHERE 1=1");
                    sb.append(" AND latest_message.aid = ?");
                    sb.append(" AND latest_message.guser = ?");
                    target = strGUser;
                } else {
                    sb.append("SELECT latest_message._id FROM latest_message WHERE 1=1");
                    sb.append(" AND latest_message.aid = ?");
                    sb.append(" AND latest_message.user = ?");
                    // COALESCE turns a NULL party or guser into length 0, so a row counts as a
                    // one-to-one chat only when both are NULL or empty. For example, party NULL
                    // gives 0 < 1 and matches, while party "a" gives 1 and is left out.
                    sb.append(" AND COALESCE(LENGTH(latest_message.party),0) < 1");
                    sb.append(" AND COALESCE(LENGTH(latest_message.guser),0) < 1");
                    target = String.valueOf(strUser);
                }
                // 対象名はバインド引数で渡す
                Cursor c = db.rawQuery(sb.toString(),
                        new String[] {
                            Long.toString(mApp.getAID()), target
                        });
                // When no latest_message row matches, msg.id keeps the value the DbLatestMessage
                // constructor gave it before save is called.
                if (c != null && c.moveToFirst()) {
                    msg.id = c.getLong(0);
                }
                if (c != null) {
                    c.close();
                }

                msg.aid = latestExchange.aid;
                msg.party = latestExchange.party;
                msg.user = latestExchange.user;
                msg.type = latestExchange.type;
                msg.body = latestExchange.body;
                msg.extra = latestExchange.extra;
                msg.datetime = latestExchange.datetime;
                msg.uuid = latestExchange.uuid;
                msg.guser = latestExchange.guser;
                msg.biz = latestExchange.biz;

                msg.save(db);
            } else {
                if (mChatParam instanceof UserChatParam) {
                    // The office-mode flag is passed through to each delete, for the user, group
                    // and party cases alike.
                    DbLatestMessage.deleteByUser(db, mApp.getAID(), strUser,
                            "office".equals(mApp.getAppMode()));
                } else if (mChatParam instanceof GroupChatParam) {
                    DbLatestMessage.deleteByGroup(db, mApp.getAID(), strGUser,
                            "office".equals(mApp.getAppMode()));
                } else if (mChatParam instanceof PartyChatParam) {
                    DbLatestMessage.deleteByParty(db, mApp.getAID(), strParty,
                            "office".equals(mApp.getAppMode()));
                }
            }
        }

        // The list is refreshed before leaving delete mode, so the deleted rows disappear.
        doRefresh(false, false, false);
        changeDisplayNormalMessage();
    }

    private void doDeleteSyncMessage() {
        List<TalkChatInfo> targets = new ArrayList<TalkChatInfo>();
        // Only TalkChatInfo rows are collected, and the list may be empty when handed on.
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo chatInfo = (ChatInfo) myListView.getItemAtPosition(i);
                if (chatInfo instanceof TalkChatInfo) {
                    targets.add((TalkChatInfo) chatInfo);
                }
            }
        }

        doSendSyncDelete(targets);
    }

    /**
     * Position is passed to the list view unchanged, with no bounds check.
     */
    public void setItemChecked(final int position, final boolean value) {
        myListView.setItemChecked(position, value);
    }
}
