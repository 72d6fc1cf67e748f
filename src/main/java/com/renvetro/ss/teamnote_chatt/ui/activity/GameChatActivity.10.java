package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat screen whose actions depend on the runtime type of mChatParam. Each party or group action
 * casts it to the subtype it needs.
 */
public class GameChatActivity extends ChatActivity
    implements
      View.OnClickListener,
      LoaderManager.LoaderCallbacks<Map<String, Object>>,
      MessageReceivable
{
    private ChatParam mChatParam;

    private List<GroupContactInfo> mGroupContactInfoList;

    private ProgressDialog mProgressDialog;

    private String targetGroup;

    private boolean mBlocked = false;

    private boolean isTconnectUser = false;

    private boolean isPublicAccount = false;

    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }

    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }

    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;

        public OldPartyChatParam(String targetParty, List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }

    public abstract static class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }
    }

    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;

        /**
         * Leaves targetUserId null.
         */
        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }
    }

    /**
     * Base of the chat targets; the subtype decides which actions apply.
     */
    public abstract static class ChatParam {}

    /**
     * Result callback for the leave and convert actions. True means the server request and any
     * local update succeeded.
     */
    private static interface ActionResultListener<T> {
        void onAction(T result);
    }

    /**
     * 定型文を選択して送信するダイアログを表示する
     */
    private void doShowPhrase() {
        // Fixed phrases are not offered in a blocked chat, with a tconnect user or with a public
        // account.
        if (mBlocked || isTconnectUser || isPublicAccount) {
            return;
        }
        final String [] str_items = mApp.getUserCustomMessageList();

        AlertDialog.Builder builder =
                new AlertDialog.Builder(GameChatActivity.this)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setItems(str_items,
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        
                                        // Only the first four phrases can be sent; picking a later
                                        // item does nothing. A phrase that is blank after trimming
                                        // is not sent.
                                        if (which < 4) {
                                            String message = str_items[which].trim();
                                            if (0 < message.length()) {
                                                doSendPlain(message);
                                            }
                                        }
                                    }
                                })
                        .setTitle(R.string.com_fixedPhrase);

        builder.setPositiveButton(R.string.com_edit,
                                  new DialogInterface.OnClickListener() {
                                      
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {

                                          // 定型文編集画面へ
                                          Intent intent =
                                                  new Intent(
                                                          getApplicationContext(),
                                                          EditCustomMessageActivity.class);
                                          intent.putExtra(App.EXTRA_GROUP, targetGroup);
                                          startActivity(intent);
                                      }
                                  });

        builder.show();

    }

    /**
     * Requires mChatParam to be a NewPartyChatParam; any other type throws ClassCastException. The
     * current party members are passed to the contact picker.
     */
    private void doShowPartyEntry() {

        // 連絡先一覧を表示し、複数選択可能とする
        Intent intent =
                new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));

        // Partyメンバーを取得する
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        List<DbExchangeParty> ret =
                DbExchangeParty.findByParty(db, mApp.getAID(), ((NewPartyChatParam)mChatParam).targetParty);
        
        ArrayList<String> userList =
                new ArrayList<String>();
        for (DbExchangeParty entry : ret) {
            userList.add(entry.user);
        }
        intent.putStringArrayListExtra(App.EXTRA_PARTY_MEMBER_LIST, userList);

        // Request code 60 identifies this picker's result when it returns.
        startActivityForResult(intent, 60);
    }


    /**
     * Requires a NewPartyChatParam. The local exchange and latest-message rows of the party are
     * deleted for this account, and the screen returns to main, only after the server confirms the
     * leave. On failure nothing local changes.
     */
    private void doShowPartyLeave() {

        // パーティから脱退するか確認する

        new CustomAlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_confirm_leave_party)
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
                .setPositiveButton(R.string.com_leave_party, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        doPartyLeave(new ActionResultListener<Boolean>() {
                                         
                                         @Override
                                         public void onAction(Boolean result) {

                                             // 参加パーティから退会することに成功した場合の処理を行う
                                             if (result.booleanValue()) {
                                                 // ローカルデータベースの該当パーティごとの情報を削除する

                                                 Long aid = mApp.getAID();
                                                 SQLiteDatabase db =
                                                         DbHelper.getInstance(
                                                                 getApplicationContext())
                                                                 .getWritableDatabase();
                                                 boolean office =
                                                         "office".equals(mApp.getAppMode());
                                                 DbExchange.deleteByParty(db, aid,
                                                                          ((NewPartyChatParam)mChatParam).targetParty,
                                                                          office);
                                                 DbLatestMessage.deleteByParty(db, aid,
                                                                               ((NewPartyChatParam)mChatParam).targetParty,
                                                                               office);

                                                 doBackToMain();
                                             }
                                         }
                                     });
                    }
                })
                .create()
                .show();
    }

    private void doShowPartyOpen() {
        
        // 連絡先一覧を表示し、複数選択可能とする
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
        
        // In a one-to-one chat the current partner is excluded from the picker.
        if(mChatParam instanceof UserChatParam) {
            String from = ((UserChatParam) mChatParam).targetUser;
            ArrayList<String> fromAccount = new ArrayList<String>(1);
            fromAccount.add(from);
            intent.putExtra(App.EXTRA_EXCLUDE_LIST, fromAccount);
        }
        
        // Request code 70 identifies this picker's result and differs from 60, so the two pickers
        // can be told apart.
        startActivityForResult(intent, 70);
    }

    /**
     * Requires a NewPartyChatParam. A toast reports success; a network toast appears only when no
     * reply arrived at all.
     */
    private void doPartyEntry(List<String> inviteList) {

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "entry");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        params.putString("partyname", ((NewPartyChatParam)mChatParam).targetParty);

        // 招待先を指定する
        params.putStringArray("members[]", inviteList.toArray(new String[inviteList.size()]));

        ApiHelper.call(this, "https://teamnote.example/api/001/party.php", params, new ApiHelper.CallAdapter(this) {

            
            @Override
            public boolean onSuccess(JSONObject res) {

                Toast.makeText(getApplicationContext(), R.string.msg_info_invited, Toast.LENGTH_SHORT)
                    .show();
                    
                return true;
            }

            @Override
            public void onFailure(JSONObject res) {
                if (res == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Opens a new party with the given users. Their names are sent exactly as passed in.
     */
    private void doPartyOpen(List<String> inviteList) {
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        // 招待先を指定する
        params.putStringArray("members[]", inviteList.toArray(new String[inviteList.size()]));

        ApiHelper.call(this, "https://teamnote.example/api/001/party.php", params, new ApiHelper.CallAdapter(this) {

            @Override
            public boolean onSuccess(JSONObject res) {
                
                res.optString("mode");
                String partyname = res.optString("partyname");

                // メンバ一覧を抽出する
                JSONArray array = res.optJSONArray("userList");
                
                String accountId = mApp.getUsername();
                
                Set<String> userList = new HashSet<String>();

                boolean includeSelf = false;
                if (null != array && 0 < array.length()) {
                    for (int i = 0; array.length() > i; i++) {
                        String user = array.optString(i);
                        if (TextUtils.isEmpty(user)) {
                            continue;
                        }
                        if (accountId.equals(user)) {
                            includeSelf = true;
                        } else {
                            userList.add(user + "@talk.example");
                        }
                    }
                }

                // The party is prepared locally and its chat opened only when the reply lists the
                // current user. If prepareParty fails or the user is absent, false is returned and
                // no chat opens.
                if (includeSelf) {
                    boolean office = "office".equals(mApp.getAppMode());
                    if (false == mApp.prepareParty(new Date(), mApp.getUsername(),
                                                   partyname, userList, office)) {
                        return false;
                    }

                    Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                    intent.putExtra(App.EXTRA_PARTY, partyname);
                    startActivity(intent);
                    return true;
                }

                return false;
            }

            @Override
            public void onFailure(JSONObject res) {
                if (res == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    /**
     * Requires a NewPartyChatParam. Runs as a parallel task rather than through ApiHelper. The
     * listener, when not null, receives true only for an "ok" status.
     */
    private void doPartyLeave(final ActionResultListener<Boolean> listener) {

        // 退会指示を行う

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "leave");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        params.putString("partyname", ((NewPartyChatParam)mChatParam).targetParty);

        AsyncTaskExecutionHelper.executeParallel(new BaseJsonTask("https://teamnote.example/api/001/party.php",
                                                                  getActivity()) {

                                                     // This dialog shadows the activity's own
                                                     // mProgressDialog field and lives only for this
                                                     // request. It cannot be cancelled, so the user waits
                                                     // for the reply.
                                                     private ProgressDialog mProgressDialog;

                                                     
                                                     @Override
                                                     protected void onPreExecute() {
                                                         mProgressDialog =
                                                                 new ProgressDialog(GameChatActivity.this.getActivity());
                                                         mProgressDialog
                                                                 .setMessage(getText(R.string.msg_inProgress));
                                                         mProgressDialog.setCancelable(false);
                                                         mProgressDialog.show();
                                                     }

                                                     
                                                     @Override
                                                     protected void onPostExecute(JSONObject res) {
                                                         // Dismissed before the result is examined, so the
                                                         // dialog closes on success and failure alike.
                                                         mProgressDialog.dismiss();

                                                         // null means failure and the empty string means
                                                         // success. Only a reply whose status is "ok" sets it
                                                         // to empty, so a null reply or any other status
                                                         // shows the connection error and passes false to the
                                                         // listener.
                                                         String error = null;
                                                         if (null != res &&
                                                                 "ok".equals(res.optString("status"))) {
                                                             error = "";
                                                         }

                                                         // 何らかの理由で失敗しているので、メッセージを通知する
                                                         if (null == error) {
                                                             error =
                                                                     getString(R.string.msg_err_failed_checkConnection);
                                                         }

                                                         if (false == TextUtils.isEmpty(error)) {
                                                             Toast.makeText(
                                                                     getApplicationContext(),
                                                                     error, Toast.LENGTH_LONG)
                                                                     .show();
                                                         }

                                                         if (null != listener) {
                                                             listener.onAction(TextUtils
                                                                     .isEmpty(error));
                                                         }
                                                     }
                                                 }, params);
    }

    /**
     * 新たに受信先を招待する
     */
    private void doShowGroupInvite() {

        // 招待し直すことが可能な画面へ遷移する
        Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
        // Requires mChatParam to be a GroupChatParam.
        intent.putExtra(App.EXTRA_GROUP, ((GroupChatParam)mChatParam).targetGroup);
        startActivity(intent);
    }

    /**
     *
     * 編集可能なグループ編集画面へ遷移する
     */
    private void doShowEditGroup() {

        Intent intent = new Intent(getApplicationContext(), GroupEditActivity.class);
        intent.putExtra(App.EXTRA_GROUP, ((GroupChatParam)mChatParam).targetGroup);

        // リスト部分の生成→画面へ
        
        ArrayList<String> memberList = new ArrayList<String>();
        ArrayList<String> inviteList = new ArrayList<String>();
        
        for (GroupContactInfo info : mGroupContactInfoList) {
            if (null == info) {
                continue;
            }
            
            if ("member".equals(info.state)) {
                memberList.add(info.user);
            } else if ("invite".equals(info.state)){
                inviteList.add(info.user);
            }
        }
        intent.putStringArrayListExtra(App.EXTRA_MEMBER_LIST, memberList);
        intent.putStringArrayListExtra(App.EXTRA_INVITE_LIST, inviteList);
        
        startActivity(intent);
    }

    /**
     * グループから脱会する旨を確認する
     */
    private void doShowGroupLeave() {

        new CustomAlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_confirm_leave_group)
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
                .setPositiveButton(R.string.com_leave_group, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        doGroupLeave(new ActionResultListener<Boolean>() {
                                         
                                         @Override
                                         public void onAction(Boolean result) {

                                             // グループメンバから外すことに成功した場合の処理を行う
                                             if (result.booleanValue()) {
                                                 doBackToMain();
                                             }
                                         }
                                     });
                    }
                })
                .create()
                .show();
    }

    /**
     * Requires a GroupChatParam. The listener gets true after the success toast.
     */
    private void doGroupLeave(final ActionResultListener<Boolean> listener) {

        // リモートAPIのコンテキスト情報を構築する
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "leave");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        // 脱会するグループを指定する
        params.putString("groupname", ((GroupChatParam)mChatParam).targetGroup.split("@")[0]);

        ApiHelper.call(this, "https://teamnote.example/api/001/group.php", params, new ApiHelper.CallAdapter(this) {

            
            @Override
            public boolean onSuccess(JSONObject res) {

                // TOASTを表示する
                Toast.makeText(getApplicationContext(), R.string.msg_info_leavedGroup, Toast.LENGTH_SHORT)
                        .show();

                if (null != listener) {
                    listener.onAction(Boolean.TRUE);
                }
                return true;
            }

            
            @Override
            public void onFailure(JSONObject res) {
                // The listener receives false on every failure, with an extra network toast only
                // when there was no reply at all.
                super.onFailure(res);
                
                if (res == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
                
                if (null != listener) {
                    listener.onAction(Boolean.FALSE);
                }
            }
        });
    }

    /**
     * Returns to the main screen only when conversion succeeded.
     */
    private void doShowConvertParty() {
        doConvertParty(new ActionResultListener<Boolean>() {
                           
                           @Override
                           public void onAction(Boolean result) {
                               if (result.booleanValue()) {
                                   doBackToMain();
                               }
                           }
                       });
    }

    /**
     * 着信拒否処理
     */
    private void doBlockUser() {

        // Requires mChatParam to be a UserChatParam.
        String accountId = ((UserChatParam) mChatParam).targetUser;

        boolean next = true;
        CoreService service = getCoreService();
        // Blocking needs both a network and a communicable core service. Each missing one shows
        // its own toast and stops the action.
        if (false == mApp.isNetworkAvailable()) {
            next = false;
            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected,
                           Toast.LENGTH_SHORT).show();
        } else if (false == CoreService.isCommunicable(service)) {
            next = false;
            Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection,
                           Toast.LENGTH_SHORT).show();
        } else {
            // An existing contact is removed before blocking. If removal fails, nothing is blocked
            // and no request is sent.
            if (service.exiContact2(accountId)) {
                if (false == service.delContact2(accountId)) {
                    next = false;
                }
            }
        }
        
        if (!next) {
            return;
        }
        
        // APIに送信するための情報を構築する
        final BlockManager.BlockEditor blockEditor = BlockManager.getInstance(getApplicationContext()).edit();
        blockEditor.add(UserUtil.parseUsername(accountId));
        
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        {
            int index = 0;
            // Every entry in the editor is sent as "data[block][<key>][status]", so key "bob"
            // gives "data[block][bob][status]".
            for (Iterator<Map.Entry<String, String>> iter = blockEditor.iterator(); iter.hasNext();) {
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                String status = entry.getValue();
                params.putString(String.format("%s[%s][status]", "data[block]", key), status);
                index++;
            }
            // An empty editor still sends "data[block]" with an empty value, so the field is
            // always present.
            if (0 == index) {
                params.putString("data[block]", "");
            }
        }
        
        ApiHelper.call(getActivity(), "https://teamnote.example/api/001/update.php", params, new ApiHelper.CallAdapter(getActivity()) {
                
            @Override
            public boolean onSuccess(JSONObject res) {
                
                // APIへの送信に成功しているので、ブロック情報を反映させる
                blockEditor.commit();

                doChangeMode();
                
                return true;
            }
        });
    }
    
    /**
     * Requires mChatParam to be an OldPartyChatParam. It opens a new party on the server with the
     * old members, then moves the old party's local rows to the returned party name.
     */
    private void doConvertParty(final ActionResultListener<Boolean> listener) {

        final OldPartyChatParam chatParam = ((OldPartyChatParam)mChatParam);

        // リモートAPIのコンテキスト情報を構築する
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        // 招待先を指定する
        ArrayList<String> users = new ArrayList<String>();
        for (String user : chatParam.targetUserList) {
            if (TextUtils.isEmpty(user)) {
                continue;
            }
            // Only the part before the first '@' is sent, so "alice@host" becomes "alice". A value
            // without '@' is sent whole, and empty entries are skipped.
            String[] tmp = user.split("@");
            users.add(tmp[0]);
        }
        params.putStringArray("members[]", users.toArray(new String[users.size()]));

        ApiHelper.call(this, "https://teamnote.example/api/001/party.php", params, new ApiHelper.CallAdapter(this) {

            @Override
            public boolean onSuccess(JSONObject res) {

                // A null response reaching onSuccess is treated as a lost connection: the listener
                // gets false and true is returned.
                if (null == res) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    
                    if (null != listener) {
                        listener.onAction(Boolean.FALSE);
                    }
                    return true;
                }
                
                // 結果を調べる
                String partyname = res.optString("partyname");
                // With no party name in the reply this returns false without calling the listener,
                // so the caller's callback does not fire in this case.
                if (TextUtils.isEmpty(partyname)) {
                    return false;
                }
                
                boolean committed = false;

                Long aid = mApp.getAID();
                String oldParty = chatParam.targetParty;
                
                SQLiteDatabase db =
                        DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

                // Both renames share one transaction, and it is marked successful only when each
                // update touched at least one row. A party missing from either table therefore
                // leaves both tables unchanged.
                db.beginTransaction();

                try {

                    int affected = 0;
                    ContentValues values = new ContentValues();
                    values.put("party", partyname);
                    affected = db.update("exchange_party", values,
                                         String.format("%s = ? AND %s = ?", "aid", "party"),
                                         new String [] { String.valueOf(aid), oldParty });
                    committed = (1 <= affected);

                    // The exchange table is renamed only after exchange_party matched. With no
                    // party rows, a failure toast is shown and the listener receives false.
                    if (committed) {
                        ContentValues innerValues = new ContentValues();
                        innerValues.put("party", partyname);
                        affected = db.update("exchange", innerValues,
                                         String.format("%s = ? AND %s = ?", "aid", "party"),
                                         new String [] { String.valueOf(aid), oldParty });
                        committed = (1 <= affected);
                    }

                    if (committed) {
                        db.setTransactionSuccessful();
                    }
                } finally {
                    db.endTransaction();
                }

                if(!committed) {
                    Toast.makeText(getApplicationContext(),
                                   R.string.msg_err_failedToConvertIntoNewType,
                                   Toast.LENGTH_SHORT).show();
                    if (null != listener) {
                        listener.onAction(Boolean.FALSE);
                    }
                    return true;
                }

                Toast
                        .makeText(getApplicationContext(),
                                  R.string.msg_info_convertedIntoNewType,
                                  Toast.LENGTH_SHORT).show();

                if (null != listener) {
                    listener.onAction(Boolean.TRUE);
                }
                return true;
            }

            @Override
            public void onFailure(JSONObject res) {
                super.onFailure(res);
                
                if (null != listener) {
                    listener.onAction(Boolean.FALSE);
                }
            }
        });
    }
    
}
