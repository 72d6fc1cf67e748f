package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braratia.QuickAction.QuickAction;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.Res;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.adapter.HistoryGridAdapter;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GameChatActivity extends ChatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    private String targetGroup;
    private BroadcastReceiver mMqttConnectedReceiver;

    private ChatParam mChatParam;
    private String mTitle;
    private FriendPlazaUser mFriendPlazaUser;
    private boolean isSending;
    private boolean isDeletedFriend = false;

    private LinearLayout myMenuStamp, myMenuEmoji, mySwitchExtraPad, myMenuKeyboard;
    private EditTextMessage myMessage;
    private RelativeLayout mySend;
    private GridView myHistoryGrid;

    private HistoryGridAdapter mEmojiHistoryGridAdapter;
    private List<Res.Emo> mEmojiHistoryList = new ArrayList<Res.Emo>();

    private List<GroupContactInfo> mGroupContactInfoList;
    private Handler mHandler = new Handler();
    private Runnable mRunnable;

    private void initialEmojiHistoryGridAdapter() {
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter = new HistoryGridAdapter(this.getApplicationContext(),
                R.layout.griditem_emo, mEmojiHistoryList);
        myHistoryGrid.setAdapter(mEmojiHistoryGridAdapter);
        myHistoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mEmojiHistoryList, which is the list the adapter displays.
                Res.Emo emo = mEmojiHistoryList.get(position);
                doEmojiGridItemClicked(emo);
                refreshEmojiHistory(emo);
            }
        });
    }

    /**
     * The history is rebuilt from mApp after recording the pick, so its order follows the app's
     * list. The adapter holds this same list instance, so it is refilled in place and then
     * notified.
     */
    private void refreshEmojiHistory(Res.Emo emoj) {
        mApp.setEmojiHistory(emoj);

        mEmojiHistoryList.clear();
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter.notifyDataSetChanged();
    }

    /**
     * isSending and the send button's enabled state are always changed together by this pair of
     * methods.
     */
    private void lockSendMessage() {
        isSending = true;
        mySend.setEnabled(false);
    }

    private void releaseSendMessage() {
        isSending = false;
        mySend.setEnabled(true);
    }

    /**
     * Asks the server whether this friend-plaza user may be messaged. mFriendPlazaUser must be
     * non-null, since its id is read below. The offline shortcut applies only when isSend and
     * isShowToast are both true. In every other case the request is still sent.
     */
    private void executeCheckUserStatus(boolean isSend, boolean isShowToast,
                                        final Runnable action) {
        if (!mApp.isNetworkAvailable() && isShowToast && isSend) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection),
                    Toast.LENGTH_SHORT).show();
            releaseSendMessage();
            return;
        }

        Bundle params = new Bundle();
        params.putLong("id", mFriendPlazaUser.id);
        if (isSend) {
            // is_contact is only added for sends. For status checks the key is absent rather than
            // false.
            params.putBoolean("is_contact", isSend);
        }

        ApiRequester.executeParallel(mApp,
                "https://api.chat-service.example/service/v1/friend_circle/send_confirm",
                BaseApiTaskWithToken.METHOD.POST,
                params,
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject rootObj = new JSONObject(result);
                                // getInt and getString throw JSONException when a key is missing.
                                // The catch below then releases the send lock, so a malformed
                                // reply never leaves sending stuck.
                                int httpStatus = (rootObj.getInt("http_status"));

                                if (httpStatus == 200) {
                                    if (rootObj.getString("code").equals("2000")) {
                                        // On success with a send action, the send lock is not
                                        // released here. The button stays disabled until the
                                        // action or something after it calls releaseSendMessage.
                                        if (isSend && (action != null) ) {
                                            action.run();
                                        } else {
                                            releaseSendMessage();
                                        }
                                    } else if (rootObj.getString("code").equals("2001")) {
                                        if (isShowToast) {
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    getString(R.string.msg_err_friend_not_open),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        // Codes 2001 to 2003 skip releaseSendMessage. The input
                                        // block below disables the send button anyway, so
                                        // isSending stays true.
                                        isDeletedFriend = true;
                                    } else if (rootObj.getString("code").equals("2002")) {
                                        if (isShowToast) {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.msg_info_no_friend),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        isDeletedFriend = true;
                                    } else if (rootObj.getString("code").equals("2003")) {
                                        if (isShowToast) {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.msg_info_no_friend),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        isDeletedFriend = true;
                                    } else {
                                        releaseSendMessage();
                                    }

                                    // isDeletedFriend is never cleared in this class. Once any
                                    // response sets it, every later 200 response disables the
                                    // input controls again, even one with code 2000.
                                    if (isDeletedFriend) {
                                        mySwitchExtraPad.setEnabled(false);
                                        myMenuKeyboard.setEnabled(false);
                                        myMessage.setHint(R.string.com_no_send);
                                        myMessage.setEnabled(false);
                                        mySend.setEnabled(false);
                                        myMenuEmoji.setEnabled(false);
                                        myMenuStamp.setEnabled(false);
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.msg_err_checkConnection),
                                            Toast.LENGTH_SHORT).show();
                                    releaseSendMessage();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                releaseSendMessage();
                            }
                        } else {
                            Toast.makeText(mApp, getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                            releaseSendMessage();
                        }
                    }
                });
    }

    @Override
    public boolean isFriendPlazaChat() {
        return (mFriendPlazaUser != null);
    }

    private void addMainPadding() {
    }

    // Refreshes the score panel now and then every 10 seconds.
    private void createThread(){
        // The runnable posts the field mRunnable again, not itself. Removing callbacks for the
        // current mRunnable stops the loop. Calling createThread again while it runs starts a
        // second chain.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                getDataScorePanel();
                Log.d("--------------------", "11111111~~~~~~~~~~~~~~~");
                mHandler.postDelayed(mRunnable, 10000);
            }
        };
        mHandler.post(mRunnable);
    }

    private class MqttConnectedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver unregisters itself on the first connect-success broadcast. The send
            // queue is drained once per registration, and later reconnects need a new
            // registration.
            if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(action)) {
                getCoreService().procReadSendQueueAsync();
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                        mMqttConnectedReceiver);
            }
        }
    }

    /**
     * Re-declares run as abstract so each quick action must supply its own action.
     */
    private abstract static class RunnableQuickAction extends QuickAction implements Runnable {
        public RunnableQuickAction(Context context, int inOrientation, CharSequence inTitle) {
            super(context, inOrientation, inTitle);
        }

        @Override
        public abstract void run();
    }

    private interface ActionResultListener<T> {
        void onAction(T result);
    }

    public static class ChatParamFacotry {
        /**
         * Picks the chat kind with precedence party, then group, then users. Returns null when
         * nothing matches, including when all inputs are empty. It also returns null for a party
         * or user list with no database rows, and for a single user with an unknown prefix.
         */
        public static ChatParam create(SQLiteDatabase db, Long aid, String party, String group,
                                       List<String> users, Long friendPlazaUserId) {
            ChatParam chatParam = null;

            if (!TextUtils.isEmpty(party)) {
                // Party names with this prefix are used as-is without a database lookup. Other
                // party names must have rows in the exchange table.
                if (party.startsWith("party.")) {
                    chatParam = new NewPartyChatParam(party);
                } else {
                    List<DbExchangeParty> dbParties = DbExchangeParty.findByParty(db, aid, party);
                    if (dbParties.size() > 0) {
                        String newParty = dbParties.get(0).party;
                        List<String> newUsers = new ArrayList<String>();
                        for (DbExchangeParty dbParty : dbParties) {
                            newUsers.add(dbParty.user);
                        }
                        chatParam = new OldPartyChatParam(newParty, newUsers);
                    }
                }
            } else if (!TextUtils.isEmpty(group)) {
                chatParam = new GroupChatParam(group);
            } else if (users != null && users.size() > 0) {
                if (users.size() == 1) {
                    String targetUser = users.get(0);

                    if (!TextUtils.isEmpty(targetUser)) {
                        if (targetUser.startsWith("user.")
                                || targetUser.startsWith("public.")) {
                            // The plaza id is attached only when given. Otherwise targetUserId
                            // stays null.
                            chatParam = (friendPlazaUserId == null) ? new UserChatParam(targetUser)
                                    : new UserChatParam(targetUser, friendPlazaUserId);
                        } else if (targetUser.startsWith("official.")) {
                            chatParam = new OfficialChatParam(targetUser);
                        }
                    }
                } else {
                    // With several users, the first stored row decides the kind. A "party." name
                    // gives a new-style party. Otherwise the user list is rebuilt from all
                    // returned rows, not from the users argument.
                    List<DbExchangeParty> dbParties = DbExchangeParty.obtainByUsers(db, aid, users);
                    if (dbParties.size() > 0) {
                        DbExchangeParty firstDbParty = dbParties.get(0);
                        if (firstDbParty.party.startsWith("party.")) {
                            chatParam = new NewPartyChatParam(firstDbParty.party);
                        } else {
                            String newParty = firstDbParty.party;
                            List<String> newUsers = new ArrayList<String>();
                            for (DbExchangeParty dbParty : dbParties) {
                                newUsers.add(dbParty.user);
                            }
                            chatParam = new OldPartyChatParam(newParty, newUsers);
                        }
                    }
                }
            }

            return chatParam;
        }

    }

    static public abstract class ChatParam {
    }

    static public class UserChatParam extends ChatParam {
        public final String targetUser;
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
     * Official chats extend UserChatParam, so instanceof UserChatParam checks, such as the one in
     * DrawParams, treat them as user chats.
     */
    static public class OfficialChatParam extends UserChatParam {
        public OfficialChatParam(String targetUser) {
            super(targetUser);
        }
    }

    static public abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }
    }

    static public class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;

        public OldPartyChatParam(String targetParty, List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }

    static public class NewPartyChatParam extends PartyChatParam {

        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }

    static public class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }

    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        @Override
        public void onClickBtnLeft(View v) {
            doBackToMain();
        }

        @Override
        public void onClickBtnRight(View v) {
            getDataQRCode();
        }
    }

    /**
     * Copies activity state when constructed, so later changes to mTitle, mChatParam or the group
     * list are not reflected. Fields not set by the branch taken stay null.
     */
    public class DrawParams implements Serializable {
        String title;
        String account;
        String nickname;
        String [] elements;
        String [] invitedList;
        String  exchange_party;
        String   exchange_user;
        String   exchange_guser;
        boolean receiver;

        public DrawParams(boolean isReceiver) {
            title = mTitle;
            receiver = isReceiver;

            long aid = mApp.getAID();
            SQLiteDatabase exchange = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();

            account = mApp.getUsername();

            // nickname is only filled for non-plaza chats. For plaza chats it stays null.
            if(mFriendPlazaUser == null) {
                String mail = account + "@5talk.jp";
                DbPerson  userPerson = DbPerson.findByUser(exchange, aid, mail);
                nickname = userPerson.nickname;
            }
            if (mChatParam instanceof UserChatParam) {
                UserChatParam userChatParam = (UserChatParam) mChatParam;

                // Smack's parseName keeps the part before '@'. For example, "alice@host" gives
                // "alice". The list is the own account followed by the target's name.
                elements = new String[] {account, StringUtils.parseName(userChatParam.targetUser)};

                exchange_party 		=  "";
                exchange_user   	=   userChatParam.targetUser;
                exchange_guser 		=  "";

                invitedList = new String[] {account, StringUtils.parseName(userChatParam.targetUser)};

            } else if (mChatParam instanceof GroupChatParam) {
                GroupChatParam groupChatParam = (GroupChatParam) mChatParam;

                elements = new String[] { StringUtils.parseName(groupChatParam.targetGroup)};
                exchange_party 		=  "";
                exchange_user   	=   "";
                exchange_guser 		=   groupChatParam.targetGroup;

                // invitedList stays null when no group contacts are loaded. Only contacts in state
                // "member" are listed, and the own account is not added separately.
                if(mGroupContactInfoList != null) {

                    List<String> invitedListInternal = new ArrayList<String>();

                    for (GroupContactInfo groupContactInfo : mGroupContactInfoList) {
                        if ("member".equals(groupContactInfo.state)) {
                            invitedListInternal.add(StringUtils.parseName(groupContactInfo.user));
                        }
                    }
                    invitedList = invitedListInternal.toArray(new String[invitedListInternal.size()]);
                }
            } else if (mChatParam instanceof PartyChatParam) {
                PartyChatParam partyChatParam = (PartyChatParam) mChatParam;

                elements          = new String[] {partyChatParam.targetParty };
                exchange_party 		=  partyChatParam.targetParty;
                exchange_user   	=   "";
                exchange_guser 		=  "";

                List<String> invitedListInternal = new ArrayList<String>();
                // Party chats list the own account first, then the name part of each stored party
                // user.
                invitedListInternal.add(account);

                List<DbExchangeParty> dbPartyList =
                DbExchangeParty.findByParty(exchange, aid, partyChatParam.targetParty);
                for(DbExchangeParty party : dbPartyList){
                    invitedListInternal.add(StringUtils.parseName(party.user));
                }

                invitedList = invitedListInternal.toArray(new String[invitedListInternal.size()]);
            } else {
                // Reached when mChatParam is null or of an unhandled kind. Elements, exchange
                // fields and invitedList are all left null.
                elements = null;
            }
        }

        public String[] getInvitedList() {
            return  invitedList;
        }

        public String getTitle() {
            return title;
        }

        public String getAccount() {
            return account;
        }

        public String getNickname() {
            return nickname;
        }

        public String[] getElements() {
            return  elements;
        }

        public String getExchange_party() {
            return  exchange_party;
        }

        public String getExchange_user() {
            return exchange_user;
        }

        public String getExchange_guser() {
            return  exchange_guser;
        }

        public boolean  getReceiver() {
            return  receiver;
        }
    }

    /**
     * The dialog cannot be cancelled by back or outside taps. It closes only through OK, and it
     * shows the given text as its message.
     */
    private void showDownloadFailedDialog(String applicationTitle)
    {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        };

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                .setMessage(applicationTitle)
                .setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.create().show();
    }
}
