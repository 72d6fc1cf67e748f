/*
 * Handles Firebase data pushes for the signed-in account and routes each one by its payload
 * fields. onMessageReceived first fires local broadcasts when the body ends in a known team or
 * group phrase, and works out whether the push targets the root account. It then branches: an
 * administrator push becomes an admin notification, a push with from_userid goes to the
 * friend-plaza notifier, and a push with a uuid is resolved to a party, group or single user. That
 * last kind is checked as a call push by receivePhonePush and otherwise shown as a chat
 * notification. receivePhonePush relies on mApp, which onMessageReceived assigns first, and writes
 * call records to the shared SQLite database.
 */
package com.renvetro.ss.teamnote_chatt.fcm;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ExFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "ExMessagingService";
    private BroadcastReceiver mMqttConnectedReceiver;
    /**
     * Application instance assigned at the start of every push; receivePhonePush reads it, so it
     * only holds a value once onMessageReceived has run.
     */
    private App mApp;

    public ExFirebaseMessagingService() {
        super();
    }

    /**
     * Does nothing unless the push carries a non-empty data map and the app has a user account.
     * Several early returns end handling silently: a friend-plaza push for another id, an accepted
     * near-friend JSON response, a closing drawing-room session, and account-delete or clear
     * bodies.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        mApp = (App) getApplicationContext();

        // Check if message contains a data payload.
        if (remoteMessage != null &&
                remoteMessage.getData() != null && remoteMessage.getData().size() > 0 && mApp.hasUserAccount()) {
            // All routing fields come from the data map and any of them may be null; the checks
            // below mostly go through TextUtils.isEmpty, which treats null and empty alike.
            String fromUser = remoteMessage.getData().get("fromUser");
            String body = remoteMessage.getData().get("body");
            String toUser = remoteMessage.getData().get("toUser");
            String uuid = remoteMessage.getData().get("uuid");

            Log.d("!!!!Databody", String.valueOf(body));
            // The three phrase checks are independent of each other and of what follows, so a body
            // can fire a broadcast and still be processed as a chat notification below.
            if (body != null && body.endsWith("から参加してください。") ) {
                sendMessageGroupInvite();
            }
            if (body != null && body.endsWith("からのチーム参加申請が届いています。")){
                sendMessageMember();
            }
            if (body != null && (body.endsWith("チーム参加申請が拒否されました。") || body.endsWith("チーム参加申請が承認されました。"))){
                sendMessageTeam();
            }

            // isRootUser marks a push addressed to the root username; fromRootUser keeps the
            // trailing numeric id parsed from any other recipient JID.
            Boolean isRootUser = false;
            String fromRootUser = "";
            // A push with a sender but no recipient leaves both values at their defaults.
            if (!TextUtils.isEmpty(fromUser) && TextUtils.isEmpty(toUser)) {
            } else if(toUser.equals(UserUtil.parseJid(mApp.getUsernameRoot()))) {
                isRootUser = true;
            } else if (toUser.equals(UserUtil.parseJid(mApp.getUsername()))) {

            } else {
                // Captures three dot-separated parts before the @; for a toUser of
                // "user.ab12.345@host" the groups are "user", "ab12" and "345", and group 3
                // becomes fromRootUser. When there is no match, fromRootUser stays empty.
                Pattern p = Pattern.compile("(.+?)\\.([a-xA-Z0-9]+?)\\.([0-9]+?)\\@");//正規表現パターン。.で区切られた数字を探す
                p.matcher(toUser);

                Matcher m1 = p.matcher(toUser);
                if (m1.find()) {
                    System.out.println(m1.group(3));
                    Log.d("!!!!!!!!!!!" + "id1", String.valueOf(m1.group(2)));
                    Log.d("!!!!!!!!!!!" + "id2", String.valueOf(m1.group(3)));

                    fromRootUser = String.valueOf(m1.group(3));
                }

                mApp.getUsernameRoot();
            }


            // Pushes from the fixed administrator sender skip all chat handling and go straight to
            // the admin notification at the end.
            if(!"administrator@service.example".equals(fromUser)) {

                NameManager nameManager = new NameManager(getApplicationContext());
                // Prefers the locally known name; when none exists or it equals the no-name
                // placeholder, the name the sender supplied in the push is used instead.
                String priorityName = nameManager.getPriorityName(fromUser);
                if (TextUtils.isEmpty(priorityName) || priorityName.equals(mApp.getString(R.string.name_noName))) {
                    priorityName = remoteMessage.getData().get("fromUserName");
                }


                //送られてきたグループ情報を入れておく
                String members = remoteMessage.getData().get("members");
                String group = remoteMessage.getData().get("group");
                String party = remoteMessage.getData().get("party");
                String buniq = remoteMessage.getData().get("buniq");
                String to_userid = remoteMessage.getData().get("to_userid");
                String from_userid = remoteMessage.getData().get("from_userid");

                // A non-empty from_userid marks a friend-plaza message, which is handled entirely
                // here and never reaches the party, JSON or call logic.
                if(!TextUtils.isEmpty(from_userid)){//フレンドプラザ
                    if(!to_userid.equals(String.valueOf(mApp.getFriendPlazaMyId()))) return;//自分宛てじゃない場合処理しない

                    // The notification is suppressed while that chat is on screen, and in either
                    // case processing stops here.
                    if(!mApp.checkActiveChat("", fromUser, from_userid, "")) {
                        mApp.launchNotifyActivity(uuid, priorityName, fromUser, from_userid, body, null, null, false, isRootUser, fromRootUser, new Intent());
                        mApp.setLastNotify(null, fromUser, from_userid, null);
                    }
                    return;

                }else if(!TextUtils.isEmpty(uuid)){//フレンドプラザ以外の時

                    if (buniq == null) {
                        buniq = "";
                    }

                    // With no party in the push, one is looked up from this account's stored
                    // exchange parties by member list. It stays empty when no account id is set,
                    // when the list holds only one entry, or when nothing matches; with several
                    // matches the first wins.
                    if (TextUtils.isEmpty(party)){
                        party = "";
                        Long aid = mApp.getAID();
                        if (aid > -1) {
                            DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            List<String> userlist = App.getMemberList(members, toUser, fromUser);
                            if (userlist.size() > 1) {
                                List<DbExchangeParty> exchangeParties = DbExchangeParty.obtainByUsers(db, aid, userlist);
                                if (exchangeParties.size() > 0) {
                                    party = exchangeParties.get(0).party;
                                }
                            }
                        }
                    }

                    // JSON control messages are recognized by a space before the opening brace;
                    // the body is trimmed before parsing, and a parse failure is only printed, so
                    // the push continues as a normal message.
                    if (!TextUtils.isEmpty(body) && body.startsWith(" {")) {
                        try {
                            JSONObject jsonObjectRcv = new JSONObject(body.trim());
                            String type = jsonObjectRcv.optString("type");
                            if (type.equals("near_friend_request")) {
                                String status = jsonObjectRcv.optString("response");
                                if ("OK".equals(status)) {
                                    mApp.receiveResponse(fromUser);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    //ChatActivityへの接続に必要な情報を取得する
                    Intent chatIntent = new Intent(getApplicationContext(), ChatActivity.class);
                    if (!TextUtils.isEmpty(party)) {
                        chatIntent.putExtra(App.EXTRA_PARTY, party);
                    } else if (!TextUtils.isEmpty(group)) {
                        chatIntent.putExtra(App.EXTRA_GROUP, group);
                    } else {
                        ArrayList<String> userList = new ArrayList<>(1);
                        userList.add(fromUser);
                        chatIntent.putExtra(App.EXTRA_USER_LIST, userList);
                    }

                    // Drawing-room close, account deletion and clear bodies are control messages
                    // that never produce a chat notification.
                    ChatInfo.Body rawbody = ChatInfo.BodyFactory.create(body);
                    if (rawbody instanceof ChatInfo.DrawRoomSessionBody) {
                        ChatInfo.DrawRoomSessionBody drawroom = (ChatInfo.DrawRoomSessionBody) rawbody;
                        if ("close".equals(drawroom.getStatus())) {
                            mApp.sendBroadcast(new Intent(App.ACTION_WAIWA_ROOM_CLOSED));
                            return; // if received close response, no notification.
                        }
                    } else if (rawbody instanceof ChatInfo.DeleteAccountBody) {
                        return; // アカウント削除送信の場合も処理しない
                    } else if (rawbody instanceof ChatInfo.ClearBody) {
                        return; // Clear メッセージの場合も通知しない。
                    }

                    chatIntent.putExtra(App.EXTRA_BUNIQ, buniq);


                    // アクティブ判定にはグループが無ければ送信者を使う
                    String activeUser = TextUtils.isEmpty(group) ? fromUser : group;

                    // A body recognized as a call push is fully handled by receivePhonePush, so
                    // the chat notification is skipped. Otherwise the notification is shown only
                    // when the conversation is not active, and the last notification is recorded
                    // only when launchNotifyActivity returns true.
                    if (receivePhonePush(body, uuid)) {
                    } else if (!mApp.checkActiveChat(party, activeUser, from_userid, buniq)) {
                        if(mApp.launchNotifyActivity(uuid, priorityName, fromUser, from_userid, body, party, group, false, isRootUser, fromRootUser, chatIntent)) {
                            mApp.setLastNotify(party, fromUser, from_userid, buniq);
                        }
                    }

                }
            } else {
                //運営からの通知
                String teamusername = "teamnote:" + body ;
                mApp.showAdminNotification(teamusername, "teamnote", body);
            }
        }
    }

    /**
     * Each of these helpers posts an extra-free local broadcast with a fixed action string, so
     * only receivers registered with LocalBroadcastManager in this process see it.
     */
    private void sendMessageTeam(){
        Intent intent = new Intent("team-apply-request");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    private void sendMessageMember(){
        Intent intent = new Intent("member-apply-request");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendMessageGroupInvite(){
        Intent intent = new Intent("group-invite-request");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 通話関連のプッシュを処理する。
     *
     * @param body メッセージ本文
     * @param uuid メッセージ UUID
     * @return 通話関連のプッシュとして扱った場合 true
     */
    private boolean receivePhonePush(final String body, String uuid) {
        // Starts true, so a normal call body from another user is reported as handled whichever
        // inner branch runs.
        boolean isCanceled = true;
        ChatInfo.Body rawBody = ChatInfo.BodyFactory.create(body);
        // Only normal call bodies from another user are stored or notified; drawing-call bodies
        // are just reported as handled.
        if (rawBody instanceof ChatInfo.NormalPhoneBody) {
            ChatInfo.PhoneBody phoneBody = (ChatInfo.NormalPhoneBody) rawBody;
            if (!phoneBody.getCallStatus().sender_username.equals(mApp.getUsername())) { // 自分から自分は処理しない。
                long id = phoneBody.getCallStatus().call_id;
                DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String notification = phoneBody.getCallStatus().notification;
                // A stored exchange with this call id means the call was already seen by an
                // earlier push.
                DbExchange dbExchange = DbExchange.getExchangeByCallId(db, id);

                // When the push carries a notification value or the call is already stored, only
                // an "incoming" notification leads to a missed-call alert. Otherwise this is a new
                // call that is stored and answered.
                if (!TextUtils.isEmpty(notification) || dbExchange != null) {

                    if (!TextUtils.isEmpty(notification) && "incoming".equals(notification)) {
                        NameManager namegr = new NameManager(getApplicationContext());
                        String fromUser = UserUtil.parseJid(phoneBody.getCallStatus().sender_username);
                        String name = namegr.getPriorityName(phoneBody.getCallStatus().sender_username);

                        // The text reads as the caller's name, a colon and a space, then the
                        // missed-call message.
                        String str = String.format("%s: %s", name, getString(R.string.msg_info_normal_freecall_push_missedcall));

                        // Skipped while the caller's chat is open; the phone-notify record is
                        // updated only when the alert is actually sent.
                        if (!mApp.checkActiveChat(null, fromUser, null, "")) {
                            Intents.sendNotification(mApp, str,
                                    mApp.getString(R.string.com_appName), str,
                                    false, false, 1002,
                                    Intents.PENDING_TYPE.CHAT_ACTIVITY, ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_HANGUP"), fromUser);
                            mApp.setLastPhoneNotify(null, fromUser, null, "");
                        }
                    }

                } else {

                    // First sight of this call: it is saved as a read, received exchange keyed by
                    // call id, so a later push for the same call id takes the branch above
                    // instead.
                    DbExchange exchange = new DbExchange();
                    exchange.aid = mApp.getAID();
                    exchange.party = "";
                    exchange.user = UserUtil.parseJid(phoneBody.getCallStatus().sender_username);
                    exchange.type = DbExchange.TYPE_ANOTHER;
                    exchange.body = body;
                    exchange.extra = "";
                    exchange.send = 0;
                    exchange.datetime = new Date();
                    exchange.read = 1;
                    exchange.uuid = uuid;
                    exchange.guser = "";
                    exchange.biz = false;
                    exchange.mid = "";
                    exchange.callId = id;
                    exchange.save(db);
                    DbLatestMessage message = new DbLatestMessage();
                    // Finds this account's latest-message row for the caller whose party and guser
                    // are both empty, the one-to-one conversation. If such a row exists its id is
                    // copied into message before the other fields are filled and saved.
                    final String SELECT_LATEST_MESSAGE_SQL = "SELECT latest_message._id FROM latest_message WHERE 1=1" + " AND latest_message.aid = ?" + " AND latest_message.user = ?" + " AND COALESCE(LENGTH(latest_message.party),0) < 1" + " AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                    Cursor cursor = db.rawQuery(SELECT_LATEST_MESSAGE_SQL, new String[]{Long.toString(mApp.getAID()), exchange.user});
                    if (null != cursor && cursor.moveToFirst()) {
                        message.id = cursor.getLong(0);
                    }
                    // Closed separately from the read so the cursor is released even when it holds
                    // no rows.
                    if (null != cursor) {
                        cursor.close();
                    }

                    message.aid = exchange.aid;
                    message.party = exchange.party;
                    message.user = exchange.user;
                    message.type = exchange.type;
                    message.body = exchange.body;
                    message.extra = exchange.extra;
                    message.datetime = exchange.datetime;
                    message.uuid = exchange.uuid;
                    message.guser = exchange.guser;
                    message.biz = exchange.biz;
                    message.save(db);
                    // Only after both records are written is PhoneService started in answer mode
                    // with the trimmed body.
                    Intent intent = new Intent(this, PhoneService.class);
                    intent.putExtra(App.EXTRA_LAUNCH_TYPE, PhoneService.TYPE.ANSWER);
                    intent.putExtra(App.EXTRA_BODY, body.trim());
                    startService(intent);
                }

            } else {
                // For a body sent by this same user, the result is true only if it is also a
                // drawing-call body.
                isCanceled = rawBody instanceof ChatInfo.DrawPhoneBody || rawBody instanceof ChatInfo.DrawRoomPhoneBody;
            }
        } else if (rawBody instanceof ChatInfo.DrawPhoneBody || rawBody instanceof ChatInfo.DrawRoomPhoneBody) {
            isCanceled = true;
        } else {
            isCanceled = false;
        }
        return isCanceled;
    }

}
