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
 * Chat screen that adds actions for one-to-one, party and group chats, such as phrases, invites,
 * leaving, blocking and party conversion; which ones apply depends on the ChatParam type.
 */
public class SoccerChatActivity extends ChatActivity implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>,
        MessageReceivable {

    private ProgressDialog mProgressDialog;
    private SoccerChatActivity.ChatParam mChatParam;
    private String targetGroup;

    /** ブロックユーザか */
   private boolean mBlocked = false;
    /** 公式アカウント(TCONNECTユーザ)か */
    private boolean isTconnectUser = false;
    /** 公式アカウントか */
    private boolean isPublicAccount = false;

    /**
     * Starts as null and is read by doShowEditGroup.
     */
    private List<GroupContactInfo> mGroupContactInfoList = null;

    /**
     * Parameters for a one-to-one chat; targetUserId is null when the single-argument constructor
     * is used.
     */
    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;

        public UserChatParam(final String targetUser) {
            this(targetUser, null);
        }

        public UserChatParam(final String targetUser, final Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }
    }

    /**
     * Parameters for a party chat, identified by its party name.
     */
    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(final String targetParty) {
            this.targetParty = targetParty;
        }
    }

    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(final String targetParty) {
            super(targetParty);
        }
    }

    /**
     * Party chat of the older type, which carries its own member list; doConvertParty uses that
     * list to open a new party.
     */
    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;

        public OldPartyChatParam(final String targetParty,
                final List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }

    /**
     * Parameters for a group chat; targetGroup may contain an "@" part, which doGroupLeave strips.
     */
    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(final String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }

    /**
     * Common base type; the actions cast it to the subtype they need.
     */
    public static abstract class ChatParam {
    }

    /**
     * Callback that passes an action's result back to the dialog that started it.
     */
    private interface ActionResultListener<T> {
        void onAction(T result);
    }

    private void doShowPhrase() {

        // The phrase list is offered only in chats that are not blocked and not with an official
        // or TCONNECT account; otherwise nothing happens.
        if (!mBlocked && !isTconnectUser && !isPublicAccount) {
            // ユーザ定型文を取得
            final String[] items = mApp.getUserCustomMessageList();
            AlertDialog.Builder builder = new AlertDialog.Builder(SoccerChatActivity.this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setItems(items,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // Only the entries at index 0 to 3 send a phrase; choosing any
                                    // later entry does nothing.
                                    if (which < 4) {
                                        final String text = items[which]
                                                .trim();
                                        // Phrases that are blank after trimming are not sent.
                                        if (text.length() > 0) {
                                            doSendPlain(text);
                                        }
                                    }

                                }
                            }).setTitle(R.string.com_fixedPhrase);
            builder.setPositiveButton(R.string.com_edit,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(getApplicationContext(),
                                    EditCustomMessageActivity.class);
                            i.putExtra(App.EXTRA_GROUP, targetGroup);
                            startActivity(i);
                        }
                    });

            builder.show();
        }
    }

    private void doShowPartyEntry() {
        Intent intent = new Intent(getApplicationContext(),
                ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext())
                .getReadableDatabase();
        // Requires mChatParam to be a NewPartyChatParam; any other type throws ClassCastException.
        PartyChatParam chatParam = (NewPartyChatParam) mChatParam;
        List<DbExchangeParty> partyList = DbExchangeParty.findByParty(
                db, mApp.getAID(), chatParam.targetParty);
        // Current party members are passed so the picker can tell who already belongs to the
        // party.
        ArrayList<String> userList = new ArrayList<String>();
        for (DbExchangeParty p : partyList) {
            userList.add(p.user);
        }
        intent.putStringArrayListExtra(App.EXTRA_PARTY_MEMBER_LIST, userList);
        // Request code 60 marks the invite-to-party picker; 70 marks the open-new-party picker.
        startActivityForResult(intent, 60);
    }

    private void doShowPartyLeave() {

        new CustomAlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_confirm_leave_party)
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.com_leave_party,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();

                                doPartyLeave(new ActionResultListener<Boolean>() {

                                    @Override
                                    public void onAction(Boolean result) {
                                        // After a successful leave, local messages and the
                                        // latest-message entry for this party are deleted for the
                                        // current aid and app mode before returning to the main
                                        // screen.
                                        if (result) {
                                            Long aid = mApp.getAID();
                                            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
                                            // Local rows are kept separately for the "office" app
                                            // mode, so the same flag must be passed to both
                                            // deletes.
                                            final boolean office = "office".equals(mApp.getAppMode());
                                            DbExchange.deleteByParty(db, aid, ((NewPartyChatParam)mChatParam).targetParty, office);
                                            DbLatestMessage.deleteByParty(db, aid, ((NewPartyChatParam)mChatParam).targetParty, office);
                                            doBackToMain();
                                        }
                                    }
                                });
                            }
                        }).create().show();
    }

    private void doShowPartyOpen() {
        Intent intent = new Intent(getApplicationContext(),
                ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
        // In a one-to-one chat the partner is excluded from the picker; in other chats nothing is
        // excluded.
        if (mChatParam instanceof UserChatParam) {
            String targetUser = ((UserChatParam) mChatParam).targetUser;
            List<String> excludeList = new ArrayList<String>(1);
            excludeList.add(targetUser);
            intent.putExtra(App.EXTRA_EXCLUDE_LIST,
                    (ArrayList<String>) excludeList);
        }
        startActivityForResult(intent, 70);
    }

    private void doPartyEntry(final List<String> targetMemberList) {
        final Bundle param = new Bundle();
        // The common parameters go in first, so any key set below with the same name replaces the
        // common value.
        param.putAll(CtxUtil.getCommonApiParam(getActivity()));
        param.putString("mode", "entry");
        param.putString("username", mApp.getUsername());
        param.putString("password", mApp.getPassword());
        param.putString("partyname",
                ((NewPartyChatParam) mChatParam).targetParty);
        param.putStringArray(
                "members[]",
                targetMemberList.toArray(new String[targetMemberList.size()]));
        ApiHelper.call(SoccerChatActivity.this,
                "https://api.chat-service.example/api/001/party.php", param,
                new ApiHelper.CallAdapter(SoccerChatActivity.this) {

                    @Override
                    public boolean onSuccess(JSONObject j) {
                        Toast.makeText(getApplicationContext(),
                                R.string.msg_info_invited, Toast.LENGTH_SHORT)
                                .show();
                        return true;
                    }

                    @Override
                    public void onFailure(JSONObject j) {
                        // The disconnection toast is shown only when there is no JSON at all; a
                        // JSON error body shows nothing here.
                        if (j == null) {
                            Toast.makeText(
                                    mApp,
                                    SoccerChatActivity.this
                                            .getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void doPartyOpen(final List<String> targetMemberList) {
        final Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(getActivity()));
        param.putString("mode", "open");
        param.putString("username", mApp.getUsername());
        param.putString("password", mApp.getPassword());
        param.putStringArray(
                "members[]",
                targetMemberList.toArray(new String[targetMemberList.size()]));
        ApiHelper.call(SoccerChatActivity.this,
                "https://api.chat-service.example/api/001/party.php", param,
                new ApiHelper.CallAdapter(SoccerChatActivity.this) {

                    @Override
                    public boolean onSuccess(JSONObject j) {
                        j.optString("mode");
                        String partyName = j.optString("partyname");

                        final String selfName = mApp.getUsername();
                        JSONArray ar = j.optJSONArray("userList");
                        Set<String> party = new HashSet<String>();
                        boolean isSelfContained = false;
                        if (null != ar && 0 < ar.length()) {
                            String name;
                            for (int i = 0, n = ar.length(); i < n; ++i) {
                                name = ar.optString(i);
                                if (!TextUtils.isEmpty(name)) {
                                    if (selfName.equals(name)) {
                                        isSelfContained = true;
                                    } else {
                                        party.add(name + "@talk.example");
                                    }
                                }
                            }
                        }
                        // A party whose member list does not include the current user is not
                        // prepared or opened.
                        if (!isSelfContained) {
                            return false;
                        }

                        final boolean office = "office".equals(mApp.getAppMode());
                        // The new party chat opens only if prepareParty succeeds.
                        if (mApp.prepareParty(new Date(), mApp.getUsername(), partyName, party, office)) {
                            Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                            intent.putExtra(App.EXTRA_PARTY, partyName);
                            startActivity(intent);
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public void onFailure(JSONObject j) {
                        if (j == null) {
                            Toast.makeText(
                                    mApp,
                                    SoccerChatActivity.this
                                            .getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    private void doPartyLeave(final ActionResultListener<Boolean> listener) {
        final Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(getActivity()));
        param.putString("mode", "leave");
        param.putString("username", mApp.getUsername());
        param.putString("password", mApp.getPassword());
        param.putString("partyname",
                ((NewPartyChatParam) mChatParam).targetParty);
        // Runs in parallel with other tasks, and the listener is called from onPostExecute.
        AsyncTaskExecutionHelper.executeParallel(new BaseJsonTask(
                "https://api.chat-service.example/api/001/party.php", getActivity()) {
            private ProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                // This dialog belongs to the task, is not cancelable, and stays up until
                // onPostExecute dismisses it.
                mProgressDialog = new ProgressDialog(SoccerChatActivity.this.getActivity());
                mProgressDialog.setMessage(SoccerChatActivity.this.getText(R.string.msg_inProgress));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                mProgressDialog.dismiss();
                boolean isSuccess = false;
                String message = null;
                // Only a non-null result whose status is "ok" counts as success; success leaves
                // the message empty so no toast is shown.
                if (result != null) {
                    if ("ok".equals(result.optString("status"))) {
                        isSuccess = true;
                        message = "";
                    }
                }
                if (message == null) {
                    message = SoccerChatActivity.this.getString(R.string.msg_err_failed_checkConnection);
                }
                // On failure the connection error is shown, and the listener still receives false.
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(SoccerChatActivity.this.getApplicationContext(), message,
                            Toast.LENGTH_LONG).show();
                }
                if (null != listener) {
                    listener.onAction(isSuccess);
                }
            }
        }, new Bundle[] { param });
    }

    private void doShowGroupInvite() {
        Intent intent = new Intent(getApplicationContext(),
                GroupActivity.class);
        intent.putExtra(App.EXTRA_GROUP,
                ((GroupChatParam) mChatParam).targetGroup);
        startActivity(intent);
    }

    private void doShowEditGroup() {

        Intent intent = new Intent(getApplicationContext(),
                GroupEditActivity.class);
        intent.putExtra(App.EXTRA_GROUP,
                ((GroupChatParam) mChatParam).targetGroup);
        ArrayList<String> memberList = new ArrayList<String>();
        ArrayList<String> inviteList = new ArrayList<String>();
        // mGroupContactInfoList must be set before this runs; null entries are skipped, and states
        // other than "member" and "invite" go into neither list.
        for (GroupContactInfo c : mGroupContactInfoList) {
            if (c != null) {
                if ("member".equals(c.state)) {
                    memberList.add(c.user);
                } else if ("invite".equals(c.state)) {
                    inviteList.add(c.user);
                }
            }
        }
        intent.putStringArrayListExtra(App.EXTRA_MEMBER_LIST, memberList);
        intent.putStringArrayListExtra(App.EXTRA_INVITE_LIST, inviteList);
        startActivity(intent);
    }

    private void doShowGroupLeave() {
        new CustomAlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_confirm_leave_group)
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.com_leave_group,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();

                                doGroupLeave(new ActionResultListener<Boolean>() {

                                    @Override
                                    public void onAction(Boolean result) {
                                        if (result) {
                                            doBackToMain();
                                        }
                                    }
                                });
                            }
                        }).create().show();
    }

    private void doGroupLeave(final ActionResultListener<Boolean> listener) {
        final Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(getActivity()));
        param.putString("mode", "leave");
        param.putString("username", mApp.getUsername());
        param.putString("password", mApp.getPassword());
        // Only the part before "@" is sent, so "team@host" becomes "team"; a name without "@" is
        // sent whole.
        param.putString("groupname", ((GroupChatParam) mChatParam).targetGroup
                .split("@")[0]);
        ApiHelper.call(SoccerChatActivity.this,
                "https://api.chat-service.example/api/001/group.php", param,
                new ApiHelper.CallAdapter(SoccerChatActivity.this) {

                    @Override
                    public boolean onSuccess(JSONObject j) {
                        Toast.makeText(getApplicationContext(),
                                R.string.msg_info_leavedGroup,
                                Toast.LENGTH_SHORT).show();
                        if (null != listener) {
                            listener.onAction(true);
                        }
                        return true;
                    }

                    @Override
                    public void onFailure(JSONObject j) {
                        super.onFailure(j);
                        // Shows the disconnection toast only when there is no JSON response; the
                        // listener gets false on every failure.
                        if (j == null) {
                            Toast.makeText(
                                    mApp,
                                    SoccerChatActivity.this
                                            .getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                        }
                        if (null != listener) {
                            listener.onAction(false);
                        }
                    }
                });
    }

    private void doShowConvertParty() {
        doConvertParty(new ActionResultListener<Boolean>() {

            @Override
            public void onAction(Boolean result) {
                if (result) {
                    doBackToMain();
                }
            }
        });
    }

    /**
     * Requires mChatParam to be a UserChatParam.
     */
    private void doBlockUser() {
        String target = ((UserChatParam) mChatParam).targetUser;

        boolean status = false;
        final CoreService svc = getCoreService();
        // The network check comes first, then the service connection; either failure only shows a
        // toast and leaves status false.
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(),
                    R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
                    .show();
        } else if (!CoreService.isCommunicable(svc)) {
            Toast.makeText(getApplicationContext(),
                    R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT)
                    .show();
        } else if (!svc.exiContact2(target) || svc.delContact2(target)) {
            status = true;
        }

        if (status) {
            final BlockManager.BlockEditor edit = BlockManager.getInstance(
                    getApplicationContext()).edit();
            // The blocked user is staged in the editor here, but commit runs only in onSuccess, so
            // the change is only committed once the server accepts it.
            edit.add(UserUtil.parseUsername(target));

            final Bundle param = new Bundle();
            param.putAll(CtxUtil.getCommonApiParam(getActivity()));
            param.putString("username", mApp.getUsername());
            param.putString("password", mApp.getPassword());
            // The request carries every entry the editor iterates over, not only the user just
            // added.
            Iterator<Map.Entry<String, String>> it = edit.iterator();
            if (!it.hasNext()) {
                // 空のdata[block]パラメータを挿入
                param.putString("data[block]", "");
            }
            while (it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                String user = e.getKey();
                String status_value = e.getValue();
                // Builds keys like "data[block][bob][status]" for user "bob", each holding that
                // user's status value.
                param.putString(String.format("%s[%s][status]", "data[block]", user), status_value);
            }
            ApiHelper.call(getActivity(), "https://api.chat-service.example/api/001/update.php",
                    param, new ApiHelper.CallAdapter(getActivity()) {

                        @Override
                        public boolean onSuccess(JSONObject j) {
                            // The staged block is committed first, then the screen mode is
                            // refreshed.
                            edit.commit();
                            doChangeMode();
                            return true;
                        }
                    });
        }
    }

    /**
     * Opens a new party on the server with the old party's members, then moves the local rows to
     * the new party name; the listener receives true only if both steps succeed.
     */
    private void doConvertParty(
            final ActionResultListener<Boolean> listener) {
        final OldPartyChatParam chatParam = (OldPartyChatParam) mChatParam;
        final Bundle param = new Bundle();
        param.putAll(CtxUtil.getCommonApiParam(getActivity()));
        param.putString("mode", "open");
        param.putString("username", mApp.getUsername());
        param.putString("password", mApp.getPassword());
        ArrayList<String> members = new ArrayList<String>();
        for (String t : chatParam.targetUserList) {
            if (!TextUtils.isEmpty(t)) {
                members.add(t.split("@")[0]);
            }
        }
        param.putStringArray("members[]", members.toArray(new String[members
                .size()]));
        ApiHelper.call(SoccerChatActivity.this,
                "https://api.chat-service.example/api/001/party.php", param,
                new ApiHelper.CallAdapter(SoccerChatActivity.this) {

                    @Override
                    public boolean onSuccess(JSONObject j) {
                        // A null response is handled here as a network failure: toast, listener
                        // told false, and true returned.
                        if (j == null) {
                            Toast.makeText(
                                    mApp,
                                    SoccerChatActivity.this
                                            .getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                            if (null != listener) {
                                listener.onAction(false);
                            }
                            return true;
                        }
                        String partyName = j.optString("partyname");
                        // An empty party name in the response returns false without touching the
                        // database.
                        if (TextUtils.isEmpty(partyName)) {
                            return false;
                        }

                        final Long aid = mApp.getAID();

                        final SQLiteDatabase db = DbHelper.getInstance(
                                getApplicationContext())
                                .getWritableDatabase();

                        boolean ok = false;
                        // Both renames run in one transaction and each must touch at least one
                        // row, so a party with no rows in exchange_party or exchange is rolled
                        // back and reported as a failed conversion.
                        db.beginTransaction();
                        try {
                            ContentValues values;

                            values = new ContentValues();
                            values.put("party",
                                    partyName);
                            // Renames the locally stored party from the old name in
                            // chatParam.targetParty to the name the server returned, scoped to the
                            // current aid.
                            ok = 1 <= db
                                    .update("exchange_party",
                                            values,
                                            String.format(
                                                    "%s = ? AND %s = ?",
                                                    "aid",
                                                    "party"),
                                            new String[] { String.valueOf(aid),
                                                    chatParam.targetParty });

                            if (ok) {
                                values = new ContentValues();
                                values.put("party",
                                        partyName);
                                // Runs only if the exchange_party rename matched, so messages are
                                // never moved to a party that has no member rows.
                                ok = 1 <= db
                                        .update("exchange",
                                                values,
                                                String.format(
                                                        "%s = ? AND %s = ?",
                                                        "aid",
                                                        "party"),
                                                new String[] {
                                                        String.valueOf(aid),
                                                        chatParam.targetParty });
                            }

                            if (ok) {
                                db.setTransactionSuccessful();
                            }
                        } finally {
                            db.endTransaction();
                        }

                        // A failed local rename reports false after a toast, even though the
                        // server party was already opened.
                        if (!ok) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.msg_err_failedToConvertIntoNewType,
                                    Toast.LENGTH_SHORT).show();
                            if (null != listener) {
                                listener.onAction(false);
                            }
                            return true;
                        }

                        Toast.makeText(getApplicationContext(),
                                R.string.msg_info_convertedIntoNewType,
                                Toast.LENGTH_SHORT).show();
                        if (null != listener) {
                            listener.onAction(true);
                        }
                        return true;
                    }

                    @Override
                    public void onFailure(JSONObject j) {
                        super.onFailure(j);
                        if (null != listener) {
                            listener.onAction(false);
                        }
                    }
                });
    }
}
