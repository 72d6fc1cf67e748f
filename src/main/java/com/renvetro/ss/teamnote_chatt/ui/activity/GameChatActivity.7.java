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

/**
 * チャット画面
 */
public class GameChatActivity extends ChatActivity implements
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Map<String, Object>>,
        MessageReceivable {

    private MessageBar mMessageBar;
    private ChatParam mChatParam;

    private LinearLayout myMenuPhone;
    private LinearLayout myMenuKeyboard;
    private LinearLayout myMenuEmoji;
    private LinearLayout myMenuStamp;
    private LinearLayout mySwitchExtraPad;
    private String restoreTarget;
    private ViewStampPreview mStampPreview;

    private RelativeLayout mySend;

    private ListView myListView;
    private EditTextMessage myMessage;

    private ArrayAdapter<ChatInfo> mAdapterChat;
    private FriendPlazaUser mFriendPlazaUser;
    private HeaderManager mHeaderManager;

    private String mTargetBuniq;
    private BroadcastReceiver mMqttConnectedReceiver;
    private ArrayList<ChatInfo> mChatList;
    private ArrayList<String> scrapInfoKey;
    private String targetGroup;
    private boolean mBlocked = false;
    private boolean isTconnectUser = false;
    private boolean isPublicAccount = false;
    private boolean isDeletedFriend = false;
    private boolean isBlockedFriend = false;

    private void doBackToMain() {
        // The draft is stored under restoreTarget before finishing, so the typed text can be
        // restored when this chat is reopened.
        mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
        finish();
    }
    private class MqttConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // Drains the send queue on the first connect success, then unregisters so later
            // connects do not trigger it again.
            if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(data.getAction())) {
                getCoreService().procReadSendQueueAsync();
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMqttConnectedReceiver);
            }
        }
    }
    /**
     * チャット情報（グループ）
     */
    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }


    /**
     * チャット情報（基底）
     */
    public static abstract class ChatParam {
    }

    /**
     * チャット情報（1対1）
     */
    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        /**
         * Null when the single-argument constructor is used.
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

    /**
     * チャット情報（公式パブリックアカウント）
     */
    public static class OfficialChatParam extends UserChatParam {
        /**
         * Also matches UserChatParam checks, so doChangeMode tests this type first to hide the
         * header icon, and doRefresh sends it as a "user" chat.
         */
        public OfficialChatParam(String targetUser) {
            super(targetUser);
        }
    }


    /**
     * チャット情報（（暫定）グループ）
     */
    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }
    }

    /**
     * チャット情報（（正式）グループ）
     */
    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }

    /**
     * チャット情報（（旧)グループ）
     */
    public static class OldPartyChatParam extends PartyChatParam {
        /**
         * Old party chats are read-only here: doChangeMode disables input and doSend offers
         * conversion instead of sending.
         */
        final List<String> targetUserList;

        public OldPartyChatParam(String targetParty, List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> map) {
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        // Without a list view there is nothing to bind, so the result is dropped.
        if (myListView == null) {
            return;
        }

        List<ChatInfo> info_list;

        // フレンズプラザのチャットとそれ以外で取得するリストが異なる
        if (isFriendPlazaChat()) {
            info_list = (List<ChatInfo>) map.get("friendplaza_message_list");
        } else {
            info_list = (List<ChatInfo>) map.get("info_list");
        }

        // These three keys must be present as Booleans; a missing key throws a
        // NullPointerException on unboxing.
        boolean next_block = (Boolean) map.get("next_block");
        boolean reveive_message = (Boolean) map.get("reveive_message");
        boolean send_message = (Boolean) map.get("send_message");
        // Measured before the adapter is refilled, so it tells whether the user was at the newest
        // row before this load.
        final boolean isScrollLast = (myListView.getCount() - 1 == myListView.getLastVisiblePosition());

        Long aid = mApp.getAID();
        updateTitle(DbHelper.getInstance(getApplicationContext()).getReadableDatabase(), aid);

        int current_disp_count = mAdapterChat.getCount();
        int info_count = info_list.size();

        // When an older block is requested and the loaded count equals what is already shown,
        // there is no more history, so the list stays untouched.
        if (next_block && current_disp_count == info_count) {
            // リストは既に最後まで表示されているので、何もしない
            return;
        }

        // Per-item change notifications are switched off while clearing and re-adding, so the list
        // redraws once at notifyDataSetChanged.
        mAdapterChat.setNotifyOnChange(false);
        mAdapterChat.clear();

        // When paging, the entries held in mChatList are appended after the loaded entries before
        // binding.
        if (next_block) {
            info_list.addAll(mChatList);
        }

        scrapInfoKey.clear();

        for (ChatInfo item : info_list) {

            mAdapterChat.add(item);
        }
        mAdapterChat.notifyDataSetChanged();

        int prevTop = myListView.getFirstVisiblePosition();
        if (current_disp_count != info_count || !next_block) {
            // Shifts the selection by the number of added rows so the rows the user was reading
            // stay in place. Example: 30 shown, 50 loaded, first visible row 5 gives 50 - 30 + 5 +
            // 1 = 26. Skipped when the refresh was caused by a received message.
            if (!reveive_message) {
                // リストの先頭は旧状態のリスト表示位置の先頭に合わせる
                myListView.setSelection(info_count - current_disp_count + prevTop + (prevTop == 0 ? 0 : 1) - (!isScrollLast && reveive_message ? 1 : 0));
            }
        }


        if (send_message) {
            // メッセージ送信後は最新位置に移動する
            doScrollToLast();
        } else {
            // Guards the empty list before the last entry is read.
            if (reveive_message && info_list.size() > 0) {
                ChatInfo lastMessage = info_list.get(info_list.size() - 1);

                // 最後のメッセージが相手からのものであれば通知する
                if (lastMessage.getType() == 2) {
                    // The cast relies on entries of this type being AnotherChatInfo; any other
                    // class would throw ClassCastException.
                    TalkChatInfo.AnotherChatInfo another = (TalkChatInfo.AnotherChatInfo) lastMessage;
                    StringBuilder builder = new StringBuilder();
                    ChatInfo.Body body = another.getBody();
                    // Only unread messages trigger anything: the message bar when the user is
                    // scrolled up, a scroll to the newest row when already at the bottom.
                    if (!isScrollLast && another.getRead() == 0) {
                        // 最新位置を表示していない場合、未読メッセージをメッセージバーに表示する
                        if (body instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) body).canEmo()) {
                            // Emoji-capable text is rendered into spans on the bar's own TextView,
                            // with the sender name prefixed as in the plain branch.
                            final ChatInfo.Body biggerEmojiBody = new ChatInfo.PlainBody(String.format("%s: %s", another.getName(), body.toRawBody()));
                            SpannableStringBuilder text = new SpannableStringBuilder();
                            TextView msgView = mMessageBar.getTextView();
                            biggerEmojiBody.outputMessage(text, getApplicationContext(), msgView, true);
                            msgView.setText(text);
                            mMessageBar.show(null, getString(R.string.com_show));
                        } else {
                            another.getBody().outputPlain(builder, getApplicationContext());
                            String temp = String.format("%s: %s", another.getName(), builder.toString());
                            mMessageBar.show(temp, getString(R.string.com_show));
                        }
                    } else if (another.getRead() == 0) {
                        // 最新位置を表示している場合はそのまま最新位置に移動する
                        doScrollToLast();
                    }
                }
            }
        }

        // 未送信メッセージを送信する(MQTT通信可能状態ならば)
        // sending not sent message (if MQTT communicatable
        CoreService service = getCoreService();
        // When MQTT cannot communicate, sending waits for the connect broadcast; the receiver
        // instance is created once and reused across loads.
        if (CoreService.isCommunicable(service)) {
            service.procReadSendQueueAsync();
        } else {
            if (mMqttConnectedReceiver == null) {
                mMqttConnectedReceiver = new MqttConnectedReceiver();
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMqttConnectedReceiver,
                    new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_SUCCESS));
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<Map<String, Object>> loader) {
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
    }

    /**
     * チャット相手に応じてヘッダーと入力欄の状態を切り替える
     */
    private void doChangeMode() {
        // The casts assume the header returns a Button on the left and an ImageView on the right.
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        final ImageView btnRight = (ImageView) mHeaderManager.getBtnRight();

        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
                    changeDisplayNormalMessage();
                    return;
                }

                doHideSoftKeyboard(myMessage);
                Intent intent = new Intent(getApplicationContext(), TalkListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(App.EXTRA_TAB, "game_list");
                startActivity(intent);

                finish();
            }
        });

        try {
            if ( mChatParam instanceof OfficialChatParam) {
                // 画面右上のアイコンを非表示に
                btnRight.setVisibility(View.GONE);
            } else if (mChatParam instanceof OldPartyChatParam) {
                // 画面右上のアイコンを非表示に
                btnRight.setVisibility(View.GONE);
            } else if(!isFriendPlazaChat()) {
                // 画面右上のアイコンを表示
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setEnabled(true);
            } else{
                // 画面右上のアイコンを非表示に
                btnRight.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        Long aid = mApp.getAID();
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();

        // Flags, the extra pad and the message field are reset on every call, so the restrictions
        // of a previous target do not carry over.
        mBlocked = false;
        isTconnectUser = false;
        isPublicAccount = false;
        isDeletedFriend = false;
        isBlockedFriend = false;
        mySwitchExtraPad.setEnabled(true);
        myMessage.setHint(null);
        myMessage.setEnabled(true);
        if (mChatParam instanceof OldPartyChatParam) {
            // OldPartyは送話不可
            mySwitchExtraPad.setEnabled(false);
            myMessage.setHint(R.string.iso_chat_hint_oldTypeParty);
            myMessage.setEnabled(false);
            myMenuPhone.setEnabled(false);
        } else if (mChatParam instanceof UserChatParam) {
            // ユーザはブロックされているか
            String targetName = ((UserChatParam) mChatParam).targetUser;
            // The block check uses the parsed user name, while the Tconnect and public-account
            // checks take the raw target string.
            String targetUser = UserUtil.parseUsername(targetName);
            mBlocked = BlockManager.getInstance(getApplicationContext()).isBlocked(targetUser);
            isTconnectUser = UserUtil.isTconnectUser(targetName);
            isPublicAccount = UserUtil.isPublicAccount(targetName);
            // mFriendPlazaUser is only read in friend plaza chats and must be non-null there.
            isDeletedFriend = (isFriendPlazaChat() && mFriendPlazaUser.is_deleted) ? true : false;
            isBlockedFriend = (isFriendPlazaChat() && (mFriendPlazaUser.is_block == 1)) ? true : false;
            // Any restriction disables input; the block hint wins over the no-return hint.
            if (mBlocked || isTconnectUser || isPublicAccount || isDeletedFriend || isBlockedFriend) {
                btnRight.setEnabled(false);
                mySwitchExtraPad.setEnabled(false);
                if (mBlocked || isBlockedFriend) {
                    myMessage.setHint(R.string.com_inBlocking);
                } else if(isTconnectUser || isPublicAccount || isDeletedFriend){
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
            // グループはメンバーにブロックユーザが含まれていないか
            List<DbExchangeParty> members = DbExchangeParty.findByParty(db, aid, ((NewPartyChatParam) mChatParam).targetParty);
            List<String> partyMember = new ArrayList<String>();
            for (DbExchangeParty dep : members) {
                // Member user strings are reduced to their name part before the block check.
                partyMember.add(StringUtils.parseName(dep.user));
            }
            mBlocked = BlockManager.getInstance(getApplicationContext()).containBlocked(partyMember);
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

    /**
     * グループに対する処理
     */
    private void doChangeGroupMode () {

        if (mChatParam instanceof GroupChatParam) {
            String groupuniq = ((GroupChatParam) mChatParam).targetGroup;
            GroupManager groupManager = GroupManager.getInstance(getApplicationContext());
            GroupManager.GroupData group = groupManager.obtain(UserUtil.parseUsername(groupuniq));
            // If the group cannot be loaded, the input state set by doChangeMode stays as it is.
            if (groupManager.load(group)) {
                // グループがロードできた場合は画面に反映する
                if (group.getMemberSet().size() <= 1) {
                    // メンバーが1人以下の場合、メッセージの送信を不可にする
                    if(TextUtils.isEmpty(myMessage.getHint())) {
                        // Shown only while no hint is set, so it is not stacked on a block message
                        // and appears once; later calls find the com_no_send hint.
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.msg_err_no_joingroupmember_cannot_sendmessage),
                                Toast.LENGTH_LONG)
                                .show();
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
                    // The hint is emptied, so the toast can show again if the member count drops
                    // to one.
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


    @Override
    public void doRefresh(boolean next_block, boolean reveive_message, boolean send_message) {
        Logger.dbg("chat", "refresh");
        Bundle args = new Bundle();
        args.putLong("aid", mApp.getAID());

        // Exactly one of party, group or user is passed to the loader, checked in this order.
        if (mChatParam instanceof PartyChatParam)
            args.putString("party", ((PartyChatParam) mChatParam).targetParty);
        else if (mChatParam instanceof GroupChatParam)
            args.putString("group", ((GroupChatParam) mChatParam).targetGroup);
        else if (mChatParam instanceof UserChatParam) {
            args.putString("user", ((UserChatParam) mChatParam).targetUser);
        }
        args.putBoolean("biz", !TextUtils.isEmpty(mTargetBuniq));

        // Zero before the adapter exists.
        args.putInt("current_disp_count", mAdapterChat == null ? 0 : mAdapterChat.getCount());
        args.putBoolean("next_block", next_block);
        args.putBoolean("reveive_message", reveive_message);
        args.putBoolean("send_message", send_message);
        if (isFriendPlazaChat()) {
            args.putParcelable("friendplaza_use", mFriendPlazaUser);
        }
        // Loader id 0 is restarted when it exists so the new arguments are used; initLoader would
        // reuse the existing loader with its old arguments.
        if (getSupportLoaderManager().getLoader(0) != null) {
            getSupportLoaderManager().restartLoader(0, args, this);
        } else {
            getSupportLoaderManager().initLoader(0, args, this);
        }
    }

    private void doRefreshChatBackground() {
        if (mFriendPlazaUser != null) {
        }
    }

    /**
     * 送信ボタン処理
     */
    private void doSend() {

        // Old party chats cannot send; the button shows the conversion prompt instead.
        if (mChatParam instanceof OldPartyChatParam) {
            doShowConvertParty();
        } else if (mStampPreview.isOpen()) {
            setSelectedMenu(myMenuStamp);
            String key = mStampPreview.getStampKey();
            doSendStamp(key);
        } else {
            Editable editable = myMessage.getText();
            // Whitespace-only input is not sent; the saved draft is cleared only after a
            // successful send, so failed text stays.
            String text = editable.toString().trim();
            if (text.length() > 0 && doSendPlain(text)) {
                mApp.removeChatRestoreMessage(restoreTarget);

                ViewUtil.cleanupText(editable);
                myMessage.setText(null);

                // Posted so focus is requested after the text change has been processed.
                myMessage.post(new Runnable() {
                    @Override
                    public void run() {
                        myMessage.requestFocus();
                    }
                });
            }
        }

        // Runs on every path, including after the send helpers have already called it.
        releaseSendMessage();
    }

    /**
     * プレーンテキスト送信
     *
     * @param text テキスト
     */
    private boolean doSendPlain(String text) {
        // Unicode emoji are replaced before sending; both forms are logged.
        String emoji = EmojiMapUtil.replaceUnicodeEmojis(text);
        Logger.dbg("chat", String.format("PLAIN: %s -> %s", text, emoji));

        boolean result = doSendMessageNoToast(new ChatInfo.PlainBody(emoji), null);
        if (result) {
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendMessage, Toast.LENGTH_SHORT).show();
        }

        releaseSendMessage();

        return result;
    }

    /**
     * スタンプタグ送信
     *
     * @param key スタンプキー
     */
    private boolean doSendStamp(String key) {
        Logger.dbg("chat", String.format("STAMP: %s/", key));
        // The preview is closed before sending so doSend does not see it open again.
        if (mStampPreview.isOpen()) mStampPreview.close();

        boolean result = doSendMessageNoToast(new ChatInfo.StampBody(key), null);
        if (result) {
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendStamp, Toast.LENGTH_SHORT).show();
        }

        releaseSendMessage();
        return result;
    }

    /**
     * 挨拶の送信
     *
     * @param x       挨拶のX座標
     * @param y       挨拶のY座標
     */
    private boolean doSendGreeting(String bg, String chara, String others, String caligra, float x, float y) {
        Logger.dbg("chat", String.format("GREETING: bg=%s chara=%s others=%s caligra=%s(x=%f,y=%f)", bg, chara, others, caligra, x, y));

        boolean result = doSendMessageNoToast(new ChatInfo.GreetingBody(bg, chara, others, caligra, x, y), null);
        if (result) {
            doCloseBottom();
            // The refresh is posted to the main handler after the bottom panel closes; transfer
            // sends refresh directly.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doRefresh(false, false, true);
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendGreeting, Toast.LENGTH_SHORT).show();
            // On failure the greeting editor reopens with the same values so the input is not
            // lost.
            doStartGreeting(true, bg, chara, others, caligra, x, y);
        }
        return result;
    }

    /**
     * 連絡先の送信
     *
     */
    private boolean doSendContact(String username) {
        Logger.dbg("chat", String.format("CONTACT: username=%s)", username));

        // A failed contact send shows no toast.
        boolean result = doSendMessageNoToast(new ChatInfo.ContactBody(username), null);
        if (result) {
            doCloseBottom();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doRefresh(false, false, true);
                }
            });
        }
        return result;
    }

    /**
     * 送金メッセージの送信
     */
    private boolean doSendTransfer(String num, String amount, String remark, long transfer_id, String icon_path) {

        Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", num, amount, transfer_id));
        ChatInfo.Body body = new ChatInfo.TransferBody(num, amount, remark, transfer_id);
        ChatInfo.Extra extra = new ChatInfo.Extra();
        // The icon path travels as the thumbnail in the message extra.
        extra.setThumb(icon_path);

        boolean result = doSendMessageNoToast(body, extra);
        if (result) {
            // 自分のメッセージは送信後にすぐ表示
            doCloseBottom();
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendPhoto, Toast.LENGTH_SHORT).show();
        }

        return result;
    }


}
