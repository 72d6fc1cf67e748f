package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.common.EmojiMapUtil;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ViewStampPreview;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.GroupManager;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TalkChatInfo;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.simonvt.messagebar.MessageBar;

import org.jivesoftware.smack.util.StringUtils;

public class SoccerChatActivity extends ChatActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    // 遷移先で分岐するための種別
    public static abstract class ChatParam {
    }
    public static abstract class PartyChatParam extends ChatParam {
        final public String targetParty;
        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }
    }
    /**
     * Chats opened with this type are read-only; see doChangeMode and doSend.
     */
    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;
        public OldPartyChatParam(String targetParty, List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }
    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }
    public static class GroupChatParam extends ChatParam {
        final public String targetGroup;
        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }
    public static class UserChatParam extends ChatParam {
        final public String targetUser;
        final Long targetUserId;
        public UserChatParam(String targetUser) {
            // targetUserId stays null when only the user is given.
            this(targetUser, null);
        }
        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }
    }
    /**
     * A UserChatParam subtype, so every instanceof UserChatParam check also matches it.
     */
    public static class OfficialChatParam extends UserChatParam {
        public OfficialChatParam(String targetUser) {
            super(targetUser);
        }
    }

    private String restoreTarget;
    private String mTargetBuniq;

    private ChatParam mChatParam;

    private HeaderManager mHeaderManager;
    private ListView myListView;

    private FriendPlazaUser mFriendPlazaUser;

    private ArrayAdapter<ChatInfo> mAdapterChat;
    private ArrayList<ChatInfo> mChatList;
    private EditTextMessage myMessage;
    private RelativeLayout mySend;


    private LinearLayout myMenuKeyboard;
    private LinearLayout myMenuEmoji;
    private LinearLayout myMenuStamp;
    private LinearLayout myMenuPhone;
    private LinearLayout mySwitchExtraPad;


    private String targetGroup;

    private ViewStampPreview mStampPreview;

    private boolean mBlocked      = false;

    private MessageBar          mMessageBar;
    private ArrayList<String> scrapInfoKey;
    /**
     * MQTT未接続時にmqttの接続完了を受け取るためのブロードキャストレシーバクラス
     */
    private class MqttConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(intent.getAction())) {
                // Flushes the send queue once the connection is up, then unregisters itself so it
                // runs once per registration.
                getCoreService().procReadSendQueueAsync();
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(SoccerChatActivity.this.mMqttConnectedReceiver);
            }
        }
    }
    private BroadcastReceiver mMqttConnectedReceiver;
    private boolean isTconnectUser = false;
    private boolean isPublicAccount = false;
    private boolean isDeletedFriend = false; // 友達が削除されている場合
    private boolean isBlockedFriend = false;    // 友達にブロックされている場合

    @Override
    public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> data) {
        // Logs this method's own name, taken from the current stack frame.
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (myListView == null) {
            return;
        }

        List<ChatInfo> newList;

        // フレンドプラザ時はフレンドプラザのメッセージ一覧を使う
        if(isFriendPlazaChat() == true) {
            newList = (List<ChatInfo>)data.get("friendplaza_message_list");
        } else {
            newList = (List<ChatInfo>)data.get("info_list");
        }

        // These keys must be present as Booleans, or unboxing throws. "reveive_message" must match
        // the key written in doRefresh exactly.
        boolean nextBlock = (Boolean)data.get("next_block");
        boolean receiveMessage = (Boolean)data.get("reveive_message");
        boolean sendMessage = (Boolean)data.get("send_message");

        // Taken before the adapter changes, so it reflects whether the user was viewing the bottom
        // row.
        boolean isLastPosition = (myListView.getCount()-1 == myListView.getLastVisiblePosition()) ? true: false;
        // タブサブタイトルの更新
        Long aid = mApp.getAID();
        SQLiteDatabase readableDatabase = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        updateTitle(readableDatabase, aid);

        final int currentCount = mAdapterChat.getCount();
        final int newCount = newList.size();
        // Loading the next block gave no more rows than are already shown, so there is nothing
        // older to add. Return before the adapter is cleared, so the list stays as it is. The
        // title has already been updated above.
        if (nextBlock && currentCount == newCount) {
            return;
        }

        // Turning off auto-notify stops clear() and each add() from redrawing the list one by one.
        // The single notifyDataSetChanged() below publishes the whole new list.
        mAdapterChat.setNotifyOnChange(false);
        mAdapterChat.clear();
        if (nextBlock) {
            // On a next block, newList holds the newly loaded entries. The contents of mChatList
            // are appended after them.
            newList.addAll(mChatList);
        }

        scrapInfoKey.clear();

        for (ChatInfo info : newList) {
            mAdapterChat.add(info);
        }
        mAdapterChat.notifyDataSetChanged();

        // 同数かつ次ブロックの場合と受信時以外は表示位置を合わせる
        int posTop = myListView.getFirstVisiblePosition();
        // Keeps the row that was at the top in view after older rows are put before it. For
        // example, posTop 3 with 20 rows growing to 40 selects 3 + 20 + 1 = 24. The +1 is dropped
        // when posTop is 0. The whole step is skipped on receive, and on a same-size next block.
        if (!(currentCount == newCount && nextBlock) && !receiveMessage) {
            myListView.setSelection(
                    posTop + (newCount - currentCount) + (posTop == 0 ? 0 : 1) - (!isLastPosition && receiveMessage ? 1 : 0));
        }

        // 送信時はボトムへ
        if (sendMessage) {
            doScrollToLast();
        } else if (receiveMessage && newList.size() > 0) {
            ChatInfo currentTailMessage = newList.get(newList.size() - 1);
            // Entries of type 2 are cast to TalkChatInfo.AnotherChatInfo, so that type value must
            // only be used for that class.
            if(currentTailMessage.getType() == 2) {
                // 最下部を表示していない時にメッセージが受信された場合は通知バーに表示する
                TalkChatInfo.AnotherChatInfo info = (TalkChatInfo.AnotherChatInfo) currentTailMessage;
                StringBuilder sb = new StringBuilder();
                ChatInfo.Body body = (((TalkChatInfo.AnotherChatInfo) currentTailMessage).getBody());
                // An unread message that arrives while the user is scrolled up shows in the
                // message bar. If the bottom row was visible, the list scrolls down instead.
                if((isLastPosition == false) && (info.getRead() == 0)) {
                    // Emoji-capable plain text is rendered as spans straight into the bar's
                    // TextView, with null passed as the bar's message. Other bodies go through
                    // outputPlain as plain text.
                    if ((body instanceof ChatInfo.PlainBody) && ((ChatInfo.PlainBody) body).canEmo()) {
                        String msg = String.format("%s: %s", info.getName(), body.toRawBody());
                        ChatInfo.Body emojiBody = new ChatInfo.PlainBody(msg);
                        // 絵文字
                        SpannableStringBuilder spanText = new SpannableStringBuilder();
                        TextView text = mMessageBar.getTextView();
                        emojiBody.outputMessage(spanText, getApplicationContext(), text, true);
                        text.setText(spanText);
                        mMessageBar.show(null, getString(com.renvetro.ss.teamnote_chatt.R.string.com_show));
                    } else {
                        info.getBody().outputPlain(sb, getApplicationContext());
                        String summaryId = String.format("%s: %s", info.getName(), sb.toString());
                        mMessageBar.show(summaryId, getString(com.renvetro.ss.teamnote_chatt.R.string.com_show));
                    }
                } else if(info.getRead() == 0) {
                    doScrollToLast();
                }
            }
        }
        // 通信可能であれば送信キューを処理する
        final CoreService service = getCoreService();
        // When communication is possible, pending sends are processed now. Otherwise a receiver
        // waits for the MQTT connect broadcast and does it then.
        if (CoreService.isCommunicable(service)) {
            service.procReadSendQueueAsync();
        }
        // MQTT未接続状態
        else {
            // MQTT接続完了ブロードキャストのレシーバがnullなら生成する
            if (this.mMqttConnectedReceiver == null) {
                // Created once and reused, so each registration and the self-unregister in
                // onReceive refer to the same instance.
                this.mMqttConnectedReceiver = new MqttConnectedReceiver();
            }
            // レシーバ登録
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.mMqttConnectedReceiver, new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_SUCCESS));
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, Object>> loader) {
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
    }

    @Override
    public void doRefresh(boolean nextBlock, boolean receiveMessage, boolean sendMessage) {
        Logger.dbg("chat", "refresh");
        Bundle args = new Bundle();
        args.putLong("aid", mApp.getAID());
        // PartyChatParam covers both old and new parties. OfficialChatParam is a UserChatParam, so
        // it is sent as "user".
        if (mChatParam instanceof PartyChatParam) {
            args.putString("party", ((PartyChatParam)mChatParam).targetParty);
        } else if (mChatParam instanceof GroupChatParam) {
            args.putString("group", ((GroupChatParam)mChatParam).targetGroup);
        } else if (mChatParam instanceof UserChatParam) {
            args.putString("user", ((UserChatParam)mChatParam).targetUser);
        }
        // True only for a non-empty mTargetBuniq; null counts as empty.
        args.putBoolean("biz", !TextUtils.isEmpty(mTargetBuniq));
        // 0 until the adapter exists.
        args.putInt("current_disp_count", (mAdapterChat == null) ? 0 : mAdapterChat.getCount());
        args.putBoolean("next_block", nextBlock);
        args.putBoolean("reveive_message", receiveMessage);
        args.putBoolean("send_message", sendMessage);
        // フレンドプラザ時に必要なデータを渡す
        if(isFriendPlazaChat() == true) {
            args.putParcelable("friendplaza_use", mFriendPlazaUser);
        }

        // Loader id 0 is shared by all refreshes. If it already exists it must be restarted so the
        // new args take effect. initLoader would keep the existing loader and its old args.
        Loader<?> loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            getSupportLoaderManager().restartLoader(0, args, this);
        } else {
            getSupportLoaderManager().initLoader(0, args, this);
        }
    }

    private void doBackToMain() {
        // The unsent text is saved under restoreTarget before finishing, so it can be restored
        // later.
        mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
        finish();
    }

    private void doChangeMode() {
        Button btnLeft = (Button)mHeaderManager.getBtnLeft();
        ImageView btnRight = (ImageView)mHeaderManager.getBtnRight();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
                    changeDisplayNormalMessage();
                } else {
                    doHideSoftKeyboard(myMessage);
                    // REORDER_TO_FRONT brings an existing TalkListActivity forward on the
                    // "game_list" tab instead of creating another one.
                    Intent intent = new Intent(getApplicationContext(), TalkListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra(App.EXTRA_TAB, "game_list");
                    startActivity(intent);
                    finish();
                }
            }
        });

        try {
            // OfficialChatParam must be tested before the general branches, because it is also a
            // UserChatParam.
            if (mChatParam instanceof OfficialChatParam) {
                // オフィシャルチャットは設定押下からの画面遷移無し
                btnRight.setVisibility(View.GONE);
            } else if (mChatParam instanceof OldPartyChatParam) {
                // 旧パーティチャットは設定押下からの画面遷移無し
                btnRight.setVisibility(View.GONE);
            } else if(isFriendPlazaChat() == false) {
                // チャット設定は可能
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setEnabled(true);
            } else {
                // フレンドプラザ画面からはチャット設定出来ない対応
                btnRight.setVisibility(View.GONE);
            }
        } catch (Exception e) {}


        Long aid = mApp.getAID();
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        // 自分がブロックされているか、チャット相手がブロック中の場合は
        // チャット入力できない場合
        mBlocked = false;
        isTconnectUser = false;
        isPublicAccount = false;
        isDeletedFriend = false;
        isBlockedFriend = false;

        mySwitchExtraPad.setEnabled(true);
        myMessage.setHint(null);
        myMessage.setEnabled(true);

        // An old-type party is read-only, and its hint explains why.
        if (mChatParam instanceof OldPartyChatParam) {
            mySwitchExtraPad.setEnabled(false);
            myMessage.setHint(R.string.iso_chat_hint_oldTypeParty);
            myMessage.setEnabled(false);
            myMenuPhone.setEnabled(false);
        } else if (mChatParam instanceof UserChatParam) {
            String targetUser = ((UserChatParam)mChatParam).targetUser;

            // ブロック
            String targetUserName = UserUtil.parseUsername(targetUser);
            BlockManager blockMgr = BlockManager.getInstance(getApplicationContext());
            mBlocked = blockMgr.isBlocked(targetUserName);

            isTconnectUser = UserUtil.isTconnectUser(targetUser);
            isPublicAccount = UserUtil.isPublicAccount(targetUser);

            // The && short-circuits, so mFriendPlazaUser is only read in friend plaza chats.
            isDeletedFriend = isFriendPlazaChat() == true && mFriendPlazaUser.is_deleted == true;
            isBlockedFriend = isFriendPlazaChat() == true && mFriendPlazaUser.is_block == 1;
            if (mBlocked == true || isTconnectUser == true || isPublicAccount == true || isDeletedFriend == true || isBlockedFriend == true) {
                btnRight.setEnabled(false);
                mySwitchExtraPad.setEnabled(false);
                // ブロックが優先
                if(mBlocked == true || isBlockedFriend == true) {
                    // 相手にブロックされている場合の対応
                    myMessage.setHint(R.string.com_inBlocking);
                } else if(isTconnectUser == true || isPublicAccount == true || isDeletedFriend == true) {
                    // Tコネ配信/パブリックアカウントの場合
                    // 友達が削除されている場合はヒント登記
                    myMessage.setHint(R.string.com_no_return);
                }
                myMessage.setEnabled(false);
                mySend.setEnabled(false);
                myMenuKeyboard.setEnabled(false);
                myMenuEmoji.setEnabled(false);
                myMenuStamp.setEnabled(false);
                myMenuPhone.setEnabled(false);
            }
        } else if (mChatParam instanceof NewPartyChatParam) {
            // Input is disabled if any member of the party is blocked.
            List<DbExchangeParty> items = DbExchangeParty.findByParty(db, aid, ((NewPartyChatParam)mChatParam).targetParty);
            List<String> targetUserNames = new ArrayList<>();
            for (DbExchangeParty item : items) {
                targetUserNames.add(StringUtils.parseName(item.user));
            }
            BlockManager blockMgr = BlockManager.getInstance(getApplicationContext());
            mBlocked = blockMgr.containBlocked(targetUserNames);
            if (mBlocked) {
                btnRight.setEnabled(false);
                mySwitchExtraPad.setEnabled(false);
                myMessage.setHint(R.string.com_inBlockingMany);
                myMessage.setEnabled(false);
                mySend.setEnabled(false);
                myMenuEmoji.setEnabled(false);
                myMenuStamp.setEnabled(false);
                myMenuPhone.setEnabled(false);
            }
        }
    }

    private void doChangeGroupMode() {
        if (mChatParam instanceof GroupChatParam) {
            String targetGroup = ((GroupChatParam)mChatParam).targetGroup;
            GroupManager groupMgr = GroupManager.getInstance(getApplicationContext());
            GroupManager.GroupData groupData = groupMgr.obtain(UserUtil.parseUsername(targetGroup));
            if (groupMgr.load(groupData)) {
                // 自分以外のメンバーがいなければ送信できない
                if (groupData.getMemberSet().size() <= 1) {
                    // The toast shows only while the hint is empty. Once com_no_send is set it
                    // does not repeat on later calls, until the else branch clears the hint.
                    if (TextUtils.isEmpty(myMessage.getHint())) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.msg_err_no_joingroupmember_cannot_sendmessage), Toast.LENGTH_LONG).show();
                    }
                    mHeaderManager.getBtnRight().setEnabled(false);
                    mySwitchExtraPad.setEnabled(false);
                    myMessage.setHint(R.string.com_no_send);
                    myMessage.setEnabled(false);
                    mySend.setEnabled(false);
                    myMenuKeyboard.setEnabled(false);
                    myMenuEmoji.setEnabled(false);
                    myMenuStamp.setEnabled(false);
                } else {
                    mHeaderManager.getBtnRight().setEnabled(true);
                    mySwitchExtraPad.setEnabled(true);
                    // Clearing the hint lets the no-member toast show again if the group later
                    // drops back to only one member.
                    myMessage.setHint("");
                    myMessage.setEnabled(true);
                    mySend.setEnabled(true);
                    myMenuKeyboard.setEnabled(true);
                    myMenuEmoji.setEnabled(true);
                    myMenuStamp.setEnabled(true);
                }
            }
        }
    }

    private void doRefreshChatBackground() {
        if (mFriendPlazaUser != null)
        {
        }
    }

    private void doSend() {
        // For an old-type party, sending offers a conversion instead of sending anything.
        if (mChatParam instanceof OldPartyChatParam) {
            doShowConvertParty();
        } else if (mStampPreview.isOpen()) {
            setSelectedMenu(myMenuStamp);

            doSendStamp(mStampPreview.getStampKey());
        } else {
            Editable editable = myMessage.getText();
            // Text that is only whitespace is never sent.
            String text = editable.toString().trim();

            if (text.length() > 0) {
                if (doSendPlain(text)) {
                    // The saved draft is removed only after a successful send. On failure the text
                    // stays in the field and in the restore store.
                    mApp.removeChatRestoreMessage(restoreTarget);
                    ViewUtil.cleanupText(editable);
                    myMessage.setText(null);
                    // Posted so focus is requested after setText(null) has been applied.
                    myMessage.post(new Runnable() {
                        @Override
                        public void run() {
                            myMessage.requestFocus();
                        }
                    });
                }
            }
        }

        // Runs on every path, including when nothing was sent.
        releaseSendMessage();
    }

    private boolean doSendPlain(String text) {
        boolean isOk;
        // 絵文字を考慮
        String replaced = EmojiMapUtil.replaceUnicodeEmojis(text);
        Logger.dbg("chat", String.format("PLAIN: %s -> %s", text, replaced));
        isOk = doSendMessageNoToast(new ChatInfo.PlainBody(replaced), null);
        if (isOk) {
            // sendMessage=true makes onLoadFinished scroll to the newest row.
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendMessage, Toast.LENGTH_SHORT).show();
        }

        releaseSendMessage();

        return isOk;
    }


    private boolean doSendStamp(String key) {
        boolean isOk;

        Logger.dbg("chat", String.format("STAMP: %s/", key));

        // The preview is closed before sending, whether or not the send succeeds.
        if (mStampPreview.isOpen()) {
            mStampPreview.close();
        }

        isOk = doSendMessageNoToast(new ChatInfo.StampBody(key), null);
        if (isOk) {
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendStamp, Toast.LENGTH_SHORT).show();
        }

        releaseSendMessage();

        return isOk;
    }

    private boolean doSendGreeting(String background, String chara, String others, String caligra, float x, float y) {
        boolean isOk;

        Logger.dbg("chat", String.format("GREETING: bg=%s chara=%s others=%s caligra=%s(x=%f,y=%f)",
                background, chara, others, caligra, x, y));
        isOk = doSendMessageNoToast(new ChatInfo.GreetingBody(background, chara, others, caligra, x, y), null);
        if (isOk) {
            doCloseBottom();

            // The refresh runs on a later pass of the main handler, after doCloseBottom has
            // returned.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doRefresh(false, false, true);
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendGreeting, Toast.LENGTH_SHORT).show();

            // On failure the greeting editor is reopened with the same values, so the user's
            // composition is kept.
            doStartGreeting(true, background, chara, others, caligra, x, y);
        }
        return isOk;
    }

    private boolean doSendContact(String username) {
        boolean isOk;

        Logger.dbg("chat", String.format("CONTACT: username=%s)", username));
        isOk = doSendMessageNoToast(new ChatInfo.ContactBody(username), null);
        // There is no toast on failure; the caller only gets false.
        if (isOk) {
            doCloseBottom();

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doRefresh(false, false, true);
                }
            });
        }

        return isOk;
    }

    private boolean doSendTransfer(String type, String username, String nickname, long amount, String thumb) {
        boolean isOk;
        Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", username, nickname, amount));
        ChatInfo.TransferBody body = new ChatInfo.TransferBody(type, username, nickname, amount);
        ChatInfo.Extra       extra = new ChatInfo.Extra();
        extra.setThumb(thumb);
        isOk = doSendMessageNoToast(body, extra);
        if (isOk) {
            doCloseBottom();

            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendPhoto, Toast.LENGTH_SHORT).show();
        }
        return isOk;
    }

}
