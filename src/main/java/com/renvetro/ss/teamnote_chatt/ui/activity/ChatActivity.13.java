package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.braratia.QuickAction.QuickAction;
import com.braratia.QuickAction.QuickActionBar;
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
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetUserProfileTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.response.UserProfileTeamAppliedResponse;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseBoundActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    /**
     * A callback that receives one result of type T.
     */
    private interface ActionResultListener<T> {
        void onAction(T result);
    }

    /**
     * Describes which conversation the screen opens: a user, official account, group or party.
     */
    public abstract static class ChatParam {}

    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String party) {
            this.targetParty = party;
        }
    }

    /**
     * A party whose name carries the "party." prefix; only the name is kept.
     */
    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String party) {
            super(party);
        }
    }

    /**
     * A party resolved from stored rows, with the member users found for it.
     */
    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;

        public OldPartyChatParam(String party, List<String> userList) {
            super(party);
            this.targetUserList = userList;
        }
    }

    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        /**
         * May be null when the caller has no numeric id for the user.
         */
        final Long targetUserId;

        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }
    }

    public static class OfficialChatParam extends UserChatParam {

        public OfficialChatParam(String targetUser) {
            super(targetUser);
        }
    }

    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }

    public static class ChatParamFacotry {
        public static ChatParam create(
                SQLiteDatabase db,
                Long aid,
                String party,
                String group,
                List<String> user, Long userId) {
            ChatParam result = null;
            // Precedence is party, then group, then user list; a non-empty party ignores the other
            // arguments. Returns null when nothing matches, for example a single user with an
            // unknown prefix or users with no party rows.
            if (TextUtils.isEmpty(party)) {
                if (!TextUtils.isEmpty(group)) {
                    result = new GroupChatParam(group);
                } else {
                    if (user != null && user.size() > 0) {
                        if (user.size() == 1) {
                            String u = user.get(0);
                            if (!TextUtils.isEmpty(u)) {
                                // "official." names get OfficialChatParam, which is also a
                                // UserChatParam, so instanceof UserChatParam checks match official
                                // chats too.
                                if (u.startsWith("user.") || u.startsWith("public.")) {
                                    result = (userId != null) ?  new ChatActivity.UserChatParam(u, userId) : new ChatActivity.UserChatParam(u);
                                } else if (u.startsWith("official.")) {
                                    result = new ChatActivity.OfficialChatParam(u);
                                }
                            }
                        } else {
                            List<DbExchangeParty> partyList = DbExchangeParty.obtainByUsers(db, aid, user);
                            if (partyList.size() > 0) {
                                DbExchangeParty p0 = partyList.get(0);
                                // Only the first row's party name decides between New and Old; for
                                // Old, every row's user is collected. For example, rows for users
                                // a and b give OldPartyChatParam(party, [a, b]).
                                if (p0.party.startsWith("party.")) {
                                    result = new NewPartyChatParam(p0.party);
                                } else {
                                    String partyName = p0.party;
                                    List<String> userList = new ArrayList<>();
                                    for (DbExchangeParty p : partyList) {
                                        userList.add(p.user);
                                    }
                                    result = new OldPartyChatParam(partyName, userList);
                                }
                            }
                        }
                    }
                }
            } else {
                if (party.startsWith("party.")) {
                    result = new NewPartyChatParam(party);
                } else {
                    // A name without the "party." prefix is resolved through stored rows; with no
                    // rows, result stays null.
                    List<DbExchangeParty> partyList = DbExchangeParty.findByParty(db, aid, party);
                    if (partyList.size() > 0) {
                        String partyName = partyList.get(0).party;
                        List<String> userList = new ArrayList<>();
                        for (DbExchangeParty p : partyList) {
                            userList.add(p.user);
                        }
                        result = new OldPartyChatParam(partyName, userList);
                    }
                }
            }
            return result;
        }
    }

    private boolean isDeletedFriend = false;
    private LinearLayout mySwitchExtraPad, myMenuKeyboard;
    private EditTextMessage myMessage;
    private RelativeLayout mySend;
    private LinearLayout myMenuEmoji, myMenuStamp, myMenuDrawMail;
    private View mSelectedEmojiTab = null;
    private boolean isSending = false;

    private BroadcastReceiver mMqttConnectedReceiver;
    private FriendPlazaUser mFriendPlazaUser;
    private QuickActionBar mQuickActionGrid;
    private List<GroupContactInfo> mGroupContactInfoList;
    private String targetGroup;
    private CompositeDisposable mCompositeDisposable;

    private String mTitle;

    private GridView myHistoryGrid;
    private LinearLayout myEmojiHistory;
    private ViewPager myEmojiViewPager;
    private List<Res.Emo> mEmojiHistoryList = new ArrayList<>();
    private HistoryGridAdapter mEmojiHistoryGridAdapter;
    private ChatParam mChatParam;

    private void switchHistoryGridVisible(boolean b) {
        if (b) {
            myHistoryGrid.setVisibility(View.VISIBLE);
            myEmojiViewPager.setVisibility(View.GONE);
            if (mSelectedEmojiTab != null) {
                mSelectedEmojiTab.setSelected(false);
            }
            myEmojiHistory.setSelected(true);
            // The history tab is remembered as the last category only when it is shown; hiding it
            // records nothing.
            mApp.setChatEmojiLastSelectCategory("TAB_HISTORY");
        } else {
            myHistoryGrid.setVisibility(View.GONE);
            myEmojiViewPager.setVisibility(View.VISIBLE);
            myEmojiHistory.setSelected(false);
        }
    }

    private void initialEmojiHistoryGridAdapter() {
        // The adapter holds mEmojiHistoryList itself, so refreshEmojiHistory must refill this same
        // list in place. Assigning a new list would leave the grid showing stale data.
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter = new HistoryGridAdapter(
                getApplicationContext(), R.layout.griditem_emo, mEmojiHistoryList);
        myHistoryGrid.setAdapter(mEmojiHistoryGridAdapter);
        myHistoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read before refreshEmojiHistory, which refills the list and may move
                // the tapped entry.
                Res.Emo emo = mEmojiHistoryList.get(position);
                doEmojiGridItemClicked(emo);
                refreshEmojiHistory(emo);
            }
        });
    }

    /**
     * Records the emoji as used, then reloads the shared list and redraws the grid.
     */
    private void refreshEmojiHistory(Res.Emo emo) {
        mApp.setEmojiHistory(emo);
        mEmojiHistoryList.clear();
        mEmojiHistoryList.addAll(mApp.getEmojiHistoryList());
        mEmojiHistoryGridAdapter.notifyDataSetChanged();
    }

    /**
     * The isSending flag and the disabled send button are always changed together.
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
     * is_contact is sent only when true; when false the key is left out of the request.
     */
    private void executeCheckUserStatus(boolean is_contact, boolean isShowToast, Runnable callback) {
        if (!mApp.isNetworkAvailable() && isShowToast && is_contact) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
            releaseSendMessage();
            return;
        }

        Bundle parameters = new Bundle();
        parameters.putLong("id", mFriendPlazaUser.id);
        if (is_contact) {
            parameters.putBoolean("is_contact", is_contact);
        }

        // The request is sent even when offline unless all three flags are true, and
        // mFriendPlazaUser must be non-null here because its id is read unconditionally.
        ApiRequester.executeParallel(mApp, "https://chat-service.example/service/v1/friend_circle/send_confirm", BaseApiTaskWithToken.METHOD.POST, parameters, new ApiRequester.ApiVFinishCallback() {
            @Override
            public void callback(String jsonContent) {
                if(!TextUtils.isEmpty(jsonContent)){
                    try {
                        JSONObject api_res_localobj = new JSONObject(jsonContent);
                        int locResponseStatusCode = api_res_localobj.getInt("http_status");
                        if (locResponseStatusCode == HttpURLConnection.HTTP_OK) {
                            // Codes 2001 to 2003 mark the friend as gone and leave the send lock
                            // held, so the inputs stay disabled rather than being re-enabled.
                            // Missing "code" or "http_status" keys throw JSONException, which the
                            // catch treats as a release.
                            if (api_res_localobj.getString("code").equals("2000")) {
                                if (is_contact) {
                                    if (callback != null) {
                                        // When a callback is given, the send lock stays held and
                                        // releasing it is left to the callback; without one the
                                        // lock is released here.
                                        callback.run();
                                    } else {
                                        releaseSendMessage();
                                    }
                                } else {
                                    releaseSendMessage();
                                }
                            } else if (api_res_localobj.getString("code").equals("2001")) {
                                if (isShowToast) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.msg_err_friend_not_open), Toast.LENGTH_SHORT).show();
                                }
                                ChatActivity.this.isDeletedFriend = true;
                            } else if (api_res_localobj.getString("code").equals("2002")) {
                                if (isShowToast) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                                }
                                ChatActivity.this.isDeletedFriend = true;
                            } else if (api_res_localobj.getString("code").equals("2003")) {
                                if (isShowToast) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                                }
                                ChatActivity.this.isDeletedFriend = true;
                            }else {
                                releaseSendMessage();
                            }
                            // isDeletedFriend is a field that is only ever set to true in this
                            // class, so once set it disables every input after any HTTP 200
                            // response.
                            if (isDeletedFriend) {
                                mySwitchExtraPad.setEnabled(false);
                                myMenuKeyboard.setEnabled(false);
                                myMessage.setHint(R.string.com_no_send);
                                myMessage.setEnabled(false);
                                mySend.setEnabled(false);
                                myMenuEmoji.setEnabled(false);
                                myMenuStamp.setEnabled(false);
                                myMenuDrawMail.setEnabled(false);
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
                    //ネットワーク切断
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    releaseSendMessage();
                    return;
                }
            }
        });
    }

    public boolean isFriendPlazaChat(){
        return mFriendPlazaUser != null;
    }


    /**
     * A quick action that carries its own run body.
     */
    private abstract static class RunnableQuickAction extends QuickAction implements Runnable {

        public RunnableQuickAction(Context context, int drawable, CharSequence title) {
            super(context, drawable, title);
        }

        abstract public void run();
    }

    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        private HeaderOnClickListener() {
        }

        public void onClickBtnLeft(View v) {
            doBackToMain();
        }

        public void onClickBtnRight(View v) {
            // The gray overlay is shown before the quick action grid opens.
            showBackgroundGray();
            mQuickActionGrid.show(v);
        }
    }

    private void showDownloadFailedDialog(String message) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(ChatActivity.this)
                .setMessage(message)
                .setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private class MqttConnectedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(action)) {
                getCoreService().procReadSendQueueAsync();
                // The receiver unregisters itself after the first successful connection, so the
                // send queue is processed once per registration.
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMqttConnectedReceiver);
            }
        }
    }

    private void showBackgroundGray() {
        FrameLayout backgroundGray = findViewById(R.id.backgroundGray);
        backgroundGray.setVisibility(View.VISIBLE);
    }

    private void hideBackgroundGray() {
        FrameLayout backgroundGray = findViewById(R.id.backgroundGray);
        backgroundGray.setVisibility(View.GONE);
    }

    private void checkIsAdmin(String userId) {
        BaseCallbackTask<UserProfileTeamAppliedResponse> baseCallbackTask = new GetUserProfileTeamTask(getActivity(), userId);
        // The subscription is kept in mCompositeDisposable. Errors and failures are ignored,
        // leaving the stored team info unchanged.
        mCompositeDisposable.add(baseCallbackTask.observable(new BaseCallback.OnFinishCallbackListener() {

            @Override
            public void onSuccess(Object response, Headers headers) {
                UserProfileTeamAppliedResponse userProfileTeamAppliedResponse = (UserProfileTeamAppliedResponse) response;
                // Only the administrator field of the stored team is replaced before the team info
                // is saved back to mApp.
                if (userProfileTeamAppliedResponse != null && TeamSharePreferences.getInstance(getActivity()) != null) {
                    TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
                    teamInfo.setTeamAdministrator(CtxUtil.checkStringNull(userProfileTeamAppliedResponse.getTeamAdministrator()));
                    mApp.setTeamInfo(teamInfo, getCoreService());
                }
            }

            @Override
            public void onError(Object requestCode, Headers headers) {
            }
            @Override
            public void onFailed(Integer errorCode) {
            }
        }));
    }

    /**
     * Builds the drawing screen's parameters from the current chat. Because it is an inner class,
     * each instance refers to this activity.
     */
    public class DrawParams implements Serializable {

        String account, nickname;
        String[] elements;
        String exchange_party;
        String exchange_user;
        String exchange_guser;
        boolean receiver;
        /**
         * Field initializers run before the constructor body, so title takes mTitle as it is at
         * construction time and later changes are not seen.
         */
        String title = mTitle;
        String[] invitedList;

        public DrawParams(boolean receiver) {
            this.receiver = receiver;

            final long aid = mApp.getAID();
            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
            this.account = mApp.getUsername();
            // The nickname is looked up only for non-friend-plaza chats and stays null otherwise.
            if(mFriendPlazaUser == null){
                this.nickname = DbPerson.findByUser(db, aid, account + "@5talk.jp").nickname;
            }
            // Fields not set by the matching branch stay null; with a null or other ChatParam only
            // account, nickname, title and receiver are filled.
            if (mChatParam instanceof UserChatParam) {
                UserChatParam userChatParam = (UserChatParam) mChatParam;
                this.elements = new String[]{this.account, StringUtils.parseName(userChatParam.targetUser)};
                this.exchange_user = userChatParam.targetUser;
                this.exchange_party = "";
                this.exchange_guser = "";
                // For a one-to-one chat, elements and invitedList are both [own account, target
                // name].
                this.invitedList = new String[]{this.account, StringUtils.parseName(userChatParam.targetUser)};
            } else if (mChatParam instanceof GroupChatParam) {
                GroupChatParam groupChatParam = (GroupChatParam) mChatParam;
                this.elements = new String[]{StringUtils.parseName(groupChatParam.targetGroup)};
                this.exchange_guser = groupChatParam.targetGroup;
                this.exchange_user = "";
                this.exchange_party = "";
                // invitedList stays null when the group member list has not been loaded, and the
                // own account is not added here.
                if(mGroupContactInfoList != null) {
                    List<String> array = new ArrayList<>();
                    //「member」ステータスのみ
                    for (GroupContactInfo dbListInfo : mGroupContactInfoList) {
                        if ("member".equals(dbListInfo.state)) {
                            array.add(StringUtils.parseName(dbListInfo.user));
                        }
                    }
                    this.invitedList = array.toArray(new String[array.size()]);
                }
            } else if (mChatParam instanceof PartyChatParam) {
                PartyChatParam partyChatParam = (PartyChatParam) mChatParam;
                this.exchange_party = partyChatParam.targetParty;
                this.elements = new String[]{exchange_party};
                this.exchange_user = "";
                this.exchange_guser = "";
                List<String> array = new ArrayList<>();
                // The own account is placed first, followed by every stored party member. With two
                // stored users this gives three entries.
                array.add(this.account);
                List<DbExchangeParty> dbList = DbExchangeParty.findByParty(db, aid, partyChatParam.targetParty);
                for (DbExchangeParty dbListInfo : dbList) {
                    array.add(StringUtils.parseName(dbListInfo.user));
                }
                this.invitedList = array.toArray(new String[array.size()]);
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

    private void addMainPadding() {
    }
}
