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

/**
 * サッカーチャット画面
 * 通常チャットとの差分を実施する
 */
public class SoccerChatActivity extends ChatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    private String mTitle;                     // タイトル
    private BroadcastReceiver mMqttConnectedReceiver;
    private GridView myHistoryGrid;  // 絵文字履歴

    /** パラメータ */
    private ChatParam mChatParam;
    private FriendPlazaUser mFriendPlazaUser;   // 友達広場ユーザ情報。友達広場用チャットのときのみ意味をもつ
    private HistoryGridAdapter mEmojiHistoryGridAdapter;
    private Runnable mRunnable;

    private boolean isDeletedFriend = false;
    private RelativeLayout mySend;                 // 送信ボタン
    private EditTextMessage myMessage;              // メッセージ入力

    private LinearLayout mySwitchExtraPad;
    private LinearLayout myMenuEmoji;
    private LinearLayout myMenuStamp;
    private LinearLayout myMenuKeyboard;

    // emoji中のEmo引数配列リスト
    private List<Res.Emo> mEmojiHistoryList = new ArrayList<Res.Emo>();

    // Handler
    private Handler mHandler = new Handler();
    // ContactGroupTable
    private List<GroupContactInfo> mGroupContactInfoList;
    private String targetGroup;

    private void initialEmojiHistoryGridAdapter() {
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter = new HistoryGridAdapter(getApplicationContext(),
                R.layout.griditem_emo, mEmojiHistoryList);
        myHistoryGrid.setAdapter(mEmojiHistoryGridAdapter);

        myHistoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read before refreshEmojiHistory, because the refresh rebuilds the
                // list and the clicked position would no longer point to the same emoji.
                final Res.Emo item = mEmojiHistoryList.get(position);

                doEmojiGridItemClicked(item);
                refreshEmojiHistory(item);
            }
        });
    }

    private void refreshEmojiHistory(Res.Emo emo) {
        mApp.setEmojiHistory(emo);

        // The list is cleared and refilled rather than replaced, because the adapter holds this
        // same list instance and would not see a new one.
        mEmojiHistoryList.clear();
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter.notifyDataSetChanged();
    }

    private boolean isSending;

    /**
     * Always pair this with releaseSendMessage. isSending and the button state are set together.
     */
    private void lockSendMessage() {
        isSending = true;
        mySend.setEnabled(false);
    }

    private void releaseSendMessage() {
        isSending = false;
        mySend.setEnabled(true);
    }

    private void executeCheckUserStatus(boolean isContact, final boolean isShow, final Runnable action){
        // The request is skipped offline only for a visible contact check. Silent or non-contact
        // checks are still sent and fall through to the empty-result branch if they fail.
        if(!mApp.isNetworkAvailable() && isShow && isContact){
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
            releaseSendMessage();
            return;
        }
        // Requires mFriendPlazaUser to be non-null, so this is only usable in a friend plaza chat.
        // is_contact is sent only when true and is absent otherwise.
        final Bundle args = new Bundle();
        args.putLong("id", mFriendPlazaUser.id);
        if(isContact)
            args.putBoolean("is_contact",isContact);
        ApiRequester.executeParallel(
                mApp,
                "https://api.example/service/v1/friend_circle/send_confirm",
                BaseApiTaskWithToken.METHOD.POST,
                args,
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getInt("http_status") == 200) {
                                    if (jsonObject.getString("code").equals("2000")) {
                                        // Code 2000 runs the caller's action only for a contact
                                        // check with a non-null action. In every other case the
                                        // send lock is released here, so that action is
                                        // responsible for releasing it itself.
                                        if (isContact) {
                                            if (action != null) {
                                                action.run();
                                            } else {
                                                releaseSendMessage();
                                            }
                                        } else {
                                            releaseSendMessage();
                                        }
                                    } else if (jsonObject.getString("code").equals("2001")) {
                                        if (isShow) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_friend_not_open), Toast.LENGTH_SHORT).show();
                                        }
                                        isDeletedFriend = true;
                                    } else if (jsonObject.getString("code").equals("2002")) {
                                        if (isShow) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                                        }
                                        isDeletedFriend = true;
                                    } else if (jsonObject.getString("code").equals("2003")) {
                                        if (isShow) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                                        }
                                        isDeletedFriend = true;
                                    } else {
                                        releaseSendMessage();
                                    }
                                    // isDeletedFriend is never reset in this class, so once any
                                    // response marks it, every later response disables the input
                                    // controls again.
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
                                    Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
                                    releaseSendMessage();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                releaseSendMessage();
                            }
                        } else {
                            Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                            releaseSendMessage();
                        }
                    }
                });
    }

    @Override
    public boolean isFriendPlazaChat() {
        // Friend plaza mode is decided only by whether mFriendPlazaUser is set.
        return mFriendPlazaUser != null;
    }

    private void addMainPadding() {
    }


    /**
     * オフィシャルチャット/個別チャット用
     */
    public static class UserChatParam extends ChatParam {
        /**
         * Unused exchange targets are set to empty strings in DrawParams, not null, for the three
         * known parameter kinds.
         */
        public final String targetUser;
        final Long targetUserId;

        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        /**
         * targetUserId is null when created through the one-argument constructor.
         */
        public UserChatParam(String targetUser, Long targetUserId) {
            super();
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }
    }

    /**
     * グループチャット用
     */
    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(String targetGroup) {
            super();
            this.targetGroup = targetGroup;
        }
    }

    /**
     * 旧形式の交えてチャット用
     */
    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;

        public OldPartyChatParam(String targetParty, List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }

    /**
     * 交えてチャット用
     */
    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }

    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String targetParty) {
            super();
            this.targetParty = targetParty;
        }
    }

    public static class OfficialChatParam extends UserChatParam {
        public OfficialChatParam(String targetUser) {
            super(targetUser);
        }
    }

    public static abstract class ChatParam {
    }

    public static class ChatParamFacotry {
        /**
         * Returns null when no rule matches, so callers must handle null. A non-empty targetParty
         * takes priority, then targetGroup, then targetUserList.
         */
        public static ChatParam create(SQLiteDatabase db, Long aid, String targetParty, String targetGroup, List<String> targetUserList, Long targetUserId) {
            ChatParam result = null;
            if (TextUtils.isEmpty(targetParty)) {
                // ユーザかグループ
                if (!TextUtils.isEmpty(targetGroup)) {
                    result = new GroupChatParam(targetGroup);
                } else if (targetUserList != null && targetUserList.size() > 0) {
                    // A single user becomes a user chat for the "user." or "public." prefixes and
                    // an official chat for "official.". Any other prefix, or an empty string,
                    // gives null.
                    if (targetUserList.size() == 1) {
                        final String single = targetUserList.get(0);
                        // 既存ユーザ
                        if (!TextUtils.isEmpty(single) && (single.startsWith("user.") || single.startsWith("public."))) {
                            if(targetUserId != null) {
                            result = new UserChatParam(single, targetUserId);
                            } else {
                                result = new UserChatParam(single);
                            }
                        } else if (!TextUtils.isEmpty(single) && single.startsWith("official.")) {
                            result = new OfficialChatParam(single);
                        }
                    } else {
                        // グループの場合は、過去にパーティがあるかもしれない
                        List<DbExchangeParty> parties = DbExchangeParty.obtainByUsers(db, aid, targetUserList);
                        if (parties.size() > 0) {
                            final DbExchangeParty party = parties.get(0);
                            if (party.party.startsWith("party.")) {
                                result = new NewPartyChatParam(party.party);
                            } else {
                                final List<String> users = new ArrayList<String>();
                                // The old-format member list takes the user of every returned row,
                                // in row order.
                                for (DbExchangeParty p : parties) {
                                    users.add(p.user);
                                }
                                result = new OldPartyChatParam(party.party, users);
                            }
                        }
                    }
                }
            } else {
                // A "party." prefix marks the new format and needs no database lookup. Any other
                // party name is resolved from stored rows and gives null if none exist.
                if (targetParty.startsWith("party.")) {
                    // 新形式のパーティ
                    result = new NewPartyChatParam(targetParty);
                } else {
                    // 旧形式パーティ
                    List<DbExchangeParty> parties = DbExchangeParty.findByParty(db, aid, targetParty);
                    if (parties.size() > 0) {
                        final String party = parties.get(0).party;
                        final List<String> members = new ArrayList<String>();
                        for (DbExchangeParty member : parties) {
                            members.add(member.user);
                        }
                        result = new OldPartyChatParam(party, members);
                    }
                }
            }
            return result;
        }
    }

    public class DrawParams implements Serializable {

        /**
         * The title is copied from mTitle when the object is created, so later title changes do
         * not reach an existing DrawParams.
         */
        String title = mTitle;
        boolean receiver;
        String account;
        String nickname;
        String elements[];
        String exchange_party;
        String exchange_user;
        String exchange_guser;
        String invitedList[];

        public DrawParams(boolean isReceived) {
            receiver = isReceived;

            // DBのIDを取得
            final long aid = mApp.getAID();
            // Dbのインスタンス
            final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
            // 自分のユーザID
            account = mApp.getUsername();
            // 友達広場の場合は、ニックネームは利用しない。
            if (mFriendPlazaUser == null) {
                final String my_jid = account + "@chat.example";
                final DbPerson self = DbPerson.findByUser(db, aid, my_jid);
                nickname = self.nickname;
            }

            // OfficialChatParam extends UserChatParam, so official chats also take this branch.
            if (mChatParam instanceof UserChatParam) {
                // 個別チャット
                final UserChatParam uparam = (UserChatParam) mChatParam;
                // elements and invitedList are both the own account plus the target's name part,
                // for example account "a" and target "b@host" give {"a", "b"}.
                elements = new String[]{account, StringUtils.parseName(uparam.targetUser)};
                exchange_party = "";
                exchange_user = uparam.targetUser;
                exchange_guser = "";
                // 自分と対象のアカウントID
                invitedList = new String[]{account, StringUtils.parseName(uparam.targetUser)};
            } else if (mChatParam instanceof GroupChatParam) {
                // グループチャット
                final GroupChatParam param = (GroupChatParam) mChatParam;
                elements = new String[]{StringUtils.parseName(param.targetGroup)};
                exchange_party = "";
                exchange_user = "";
                exchange_guser = param.targetGroup;
                // If the group contact list is not loaded yet, invitedList stays null. Only
                // contacts whose state is "member" are counted.
                if (mGroupContactInfoList!=null) {
                    final List<String> invited = new ArrayList<String>();
                    for (GroupContactInfo gc : mGroupContactInfoList) {
                        if ("member".equals(gc.state)) {
                            invited.add(StringUtils.parseName(gc.user));
                        }
                    }
                    String[] arrays = new String[invited.size()];
                    invitedList = invited.toArray(arrays);
                }
            } else if (mChatParam instanceof PartyChatParam) {
                final PartyChatParam param = (PartyChatParam) mChatParam;
                elements = new String[]{param.targetParty};
                exchange_party = param.targetParty;
                exchange_user = "";
                exchange_guser = "";
                // ここに所属する全てのアカウントID
                final List<String> invited = new ArrayList<String>();
                // 自分を追加
                invited.add(account);
                for (DbExchangeParty party : DbExchangeParty.findByParty(db, aid, param.targetParty)) {
                    invited.add(StringUtils.parseName(party.user));
                }
                String[] arrays = new String[invited.size()];
                invitedList = invited.toArray(arrays);
            } else {
                elements = null;
            }
        }

        public String[] getInvitedList() {
            return invitedList;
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
            return elements;
        }

        public String getExchange_party() {
            return exchange_party;
        }

        public String getExchange_user() {
            return exchange_user;
        }

        public String getExchange_guser() {
            return exchange_guser;
        }

        public boolean getReceiver() {
            return receiver;
        }
    }

    /**
     * MQTT接続時に送信キューの読み出し/送信を行う。
     */
    private class MqttConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver is one-shot. After the first successful connect it reads the send
            // queue once and unregisters itself. Other actions are ignored.
            if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(intent.getAction())) {
                getCoreService().procReadSendQueueAsync();
                final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
                manager.unregisterReceiver(mMqttConnectedReceiver);
            }
        }
    }

    private interface ActionResultListener<T> {
        void onAction(T item);
    }

    /**
     * Combines a QuickAction menu with a run method that subclasses must provide.
     */
    private static abstract class RunnableQuickAction extends QuickAction implements Runnable {

        public RunnableQuickAction(Context context, int orientation, CharSequence title) {
            super(context, orientation, title);
        }

        @Override
        public abstract void run();
    }

    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        public void onClickBtnLeft(View view) {
            doBackToMain();
        }

        @Override
        public void onClickBtnRight(View view) {
            getDataQRCode();
        }
    }

    private void createThread() {
        // The task reposts itself every 1000 ms, so it keeps running until its callbacks are
        // removed from mHandler. The first run happens at once through post.
        mRunnable = new Runnable(){
            @Override
            public void run() {
                getDataScorePanel();
                Log.d("--------------------","11111111~~~~~~~~~~~~~~~");
                // This refers to the mRunnable field, so the field must be assigned before the
                // first post, which the order above ensures.
                mHandler.postDelayed(mRunnable, 1000);

            }
        };
        mHandler.post(mRunnable);
    }

    private void showDownloadFailedDialog(String message) {
        // Not cancelable, so the dialog closes only through the OK button.
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this).setMessage(message).setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        CustomAlertDialog alert = builder.create();
        alert.show();
    }
}
