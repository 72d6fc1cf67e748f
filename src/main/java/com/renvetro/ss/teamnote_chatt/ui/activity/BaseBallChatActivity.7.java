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
 * Chat screen for one conversation. The kind of conversation comes from the ChatParam subclass in
 * mChatParam, and the message list is loaded through loader id 0.
 */
public class BaseBallChatActivity extends ChatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    /**
     * Subclass checks are order-sensitive. OfficialChatParam is also a UserChatParam, and both
     * party types are PartyChatParam, so the more specific type must be tested first.
     */
    public static abstract class ChatParam {
    }

    public static class UserChatParam extends ChatParam {
        final Long targetUserId;
        public final String targetUser;

        /**
         * targetUserId is left null when only the name is known.
         */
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

    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }
    }

    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }

    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;
        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }

    /**
     * Saves the unsent text under restoreTarget before finishing, so the draft can be restored
     * when this chat is reopened.
     */
    private void doBackToMain() {
        mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
        finish();
    }

    private void doChangeMode() {
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        ImageView btnRight = (ImageView) mHeaderManager.getBtnRight();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Outside the default view mode, the back button only returns to the normal
                // message display and stays on this screen.
                if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
                    changeDisplayNormalMessage();
                    return;
                }
                doHideSoftKeyboard(myMessage);
                Intent intent = new Intent(getApplicationContext(), TalkListActivity.class);
                // REORDER_TO_FRONT brings an existing TalkListActivity forward instead of stacking
                // a new one, and the extra opens it on the game_list tab.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(App.EXTRA_TAB, "game_list");
                startActivity(intent);
                finish();
            }
        });

        // Any exception while toggling the right button is ignored, so the input reset below still
        // runs.
        try {
            // Tested before the UserChatParam fallthrough in the else branch, because official
            // chats are also user chats.
            if (this.mChatParam instanceof OfficialChatParam) {
                btnRight.setVisibility(View.GONE);
            } else if (this.mChatParam instanceof OldPartyChatParam) {
                btnRight.setVisibility(View.GONE);
            } else if (this.isFriendPlazaChat()) {
                btnRight.setVisibility(View.GONE);
            } else {
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setEnabled(true);
            }
        } catch (Exception e) {
        }

        Long sys_id = mApp.getAID();

        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        // Every flag and input is reset to the enabled state first, so each call recomputes from
        // scratch and never keeps a previous lock.
        this.mBlocked = false;
        this.isTconnectUser = false;
        this.isPublicAccount = false;
        this.isDeletedFriend = false;
        this.isBlockedFriend = false;
        mySwitchExtraPad.setEnabled(true);
        myMessage.setHint(null);
        myMessage.setEnabled(true);

        if (this.mChatParam instanceof OldPartyChatParam) {
            this.mySwitchExtraPad.setEnabled(false);
            myMessage.setHint(R.string.iso_chat_hint_oldTypeParty);
            myMessage.setEnabled(false);
            myMenuPhone.setEnabled(false);
        } else if (this.mChatParam instanceof UserChatParam) {
            String username = ((UserChatParam) this.mChatParam).targetUser;

            this.mBlocked = BlockManager.getInstance(getApplicationContext()).isBlocked(UserUtil.parseUsername(username));
            this.isTconnectUser = UserUtil.isTconnectUser(username);
            this.isPublicAccount = UserUtil.isPublicAccount(username);
            // The isFriendPlazaChat() check short-circuits, so mFriendPlazaUser is only read for
            // friend plaza chats.
            this.isDeletedFriend = this.isFriendPlazaChat() && this.mFriendPlazaUser.is_deleted;
            this.isBlockedFriend = this.isFriendPlazaChat() && this.mFriendPlazaUser.is_block == 1;

            /* ブロック・tConectユーザー・公式アカウントの場合
             */
            if (this.mBlocked || this.isTconnectUser || this.isPublicAccount || this.isDeletedFriend || this.isBlockedFriend) {
                btnRight.setEnabled(false);
                this.mySwitchExtraPad.setEnabled(false);
                // The blocked hint takes precedence when a user is both blocked and unable to
                // reply.
                if (this.mBlocked || this.isBlockedFriend) {
                    myMessage.setHint(R.string.com_inBlocking);
                } else if (this.isTconnectUser || this.isPublicAccount || this.isDeletedFriend) {
                    myMessage.setHint(R.string.com_no_return);
                }
                myMessage.setEnabled(false);
                mySend.setEnabled(false);
                this.myMenuKeyboard.setEnabled(false);
                this.myMenuEmoji.setEnabled(false);
                this.myMenuStamp.setEnabled(false);
                this.myMenuPhone.setEnabled(false);
            }
        } else if (this.mChatParam instanceof NewPartyChatParam) {
            // ブロックチェック
            List<DbExchangeParty> members = DbExchangeParty.findByParty(db, sys_id,
                    ((NewPartyChatParam) this.mChatParam).targetParty);

            // Member names go through parseName before the block check. A block on any member
            // locks input for the whole party.
            List<String> usernames = new ArrayList<>();
            for (DbExchangeParty member : members) {
                usernames.add(StringUtils.parseName(member.user));
            }
            this.mBlocked = BlockManager.getInstance(getApplicationContext()).containBlocked(usernames);

            if (this.mBlocked) {
                btnRight.setEnabled(false);
                this.mySwitchExtraPad.setEnabled(false);
                myMessage.setHint(R.string.com_inBlockingMany);
                myMessage.setEnabled(false);
                mySend.setEnabled(false);
                this.myMenuEmoji.setEnabled(false);
                this.myMenuStamp.setEnabled(false);
                this.myMenuPhone.setEnabled(false);
            }
        }
    }

    private void doChangeGroupMode() {
        if (this.mChatParam instanceof GroupChatParam) {
            String groupname = ((GroupChatParam) this.mChatParam).targetGroup;
            GroupManager gm = GroupManager.getInstance(getApplicationContext());
            GroupManager.GroupData group = gm.obtain(UserUtil.parseUsername(groupname));

            // If the group cannot be loaded, the controls are left in whatever state they already
            // had.
            if (gm.load(group)) {
                // A group with one member or fewer has no one to receive messages, so sending is
                // disabled.
                if (group.getMemberSet().size() <= 1) {
                    // The toast appears only while the hint is empty. Once the hint is set to
                    // com_no_send below, repeated calls stay silent; the else branch clears the
                    // hint, so the toast can fire again if the group shrinks later.
                    if (TextUtils.isEmpty(myMessage.getHint())) {
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_err_no_joingroupmember_cannot_sendmessage), Toast.LENGTH_LONG).show();
                    }
                    mHeaderManager.getBtnRight().setEnabled(false);
                    mySwitchExtraPad.setEnabled(false);
                    myMessage.setHint(R.string.com_no_send);
                    myMessage.setEnabled(false);
                    mySend.setEnabled(false);
                    this.myMenuKeyboard.setEnabled(false);
                    this.myMenuEmoji.setEnabled(false);
                    this.myMenuStamp.setEnabled(false);
                } else {
                    mHeaderManager.getBtnRight().setEnabled(true);
                    mySwitchExtraPad.setEnabled(true);
                    myMessage.setHint("");
                    myMessage.setEnabled(true);
                    mySend.setEnabled(true);
                    this.myMenuKeyboard.setEnabled(true);
                    this.myMenuEmoji.setEnabled(true);
                    this.myMenuStamp.setEnabled(true);
                }
            }
        }
    }

    private LinearLayout myMenuKeyboard;
    private LinearLayout myMenuEmoji;
    private LinearLayout myMenuStamp;
    private LinearLayout myMenuPhone;

    @Override
    public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> data) {
        Log.d("loader", this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (this.myListView == null) {
            return;
        }
        List<ChatInfo> newList;
        if (this.isFriendPlazaChat()) {
            // Friend plaza chats read a different result key than other chats.
            newList = (List<ChatInfo>) data.get("friendplaza_message_list");
        } else {
            newList = (List<ChatInfo>) data.get("info_list");
        }
        // These unboxing casts throw if a key is absent. The keys must match those written in
        // doRefresh exactly, including the "reveive_message" spelling.
        boolean existsNextBlock = (boolean) data.get("next_block");
        boolean receiveMessage = (boolean) data.get("reveive_message");
        boolean sendMessage = (boolean) data.get("send_message");

        // Measured before the adapter is rebuilt, because the count changes afterwards.
        boolean atBottom = this.myListView.getCount() - 1 == this.myListView.getLastVisiblePosition();

        Long sys_id = mApp.getAID();
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        this.updateTitle(db, sys_id);

        int viewBeginCount = mAdapterChat.getCount(); // 画面表示開始時点で表示していた TalkChatInfo 数
        int newCount = newList.size(); // このループで新しく読み込んだ TalkChatInfo 数
        // While paging in an older block, an unchanged count means nothing new was loaded, so the
        // list and scroll position are left as they are.
        if (existsNextBlock && viewBeginCount == newCount) { // 新しく１件もメッセージが読み込まれなかった場合は処理を終了
            return;
        }

        // Notifications are suppressed so clear() and each add() do not redraw one by one. A
        // single notifyDataSetChanged follows the loop.
        mAdapterChat.setNotifyOnChange(false);
        mAdapterChat.clear();
        // For an older block, the loaded entries are placed ahead of the entries in mChatList.
        if (existsNextBlock) {
            newList.addAll(mChatList);
        }
        scrapInfoKey.clear();

        for (ChatInfo info : newList) {
            mAdapterChat.add(info);
        }

        mAdapterChat.notifyDataSetChanged();

        int cur_pos = this.myListView.getFirstVisiblePosition();
        // 次の未読ブロックを表示しない場合はスクロール位置を移動
        // 未表示のメッセージを表示する場合、メッセージ受信時は移動しない
        if (!(viewBeginCount == newCount && existsNextBlock) && !receiveMessage) {
            // Keeps the row that was on top in place after rows are added above it. Example: 20
            // shown, 50 loaded, first visible 3 gives 50 - 20 + 3 + 1 = 34; with first visible 0
            // it gives 30. Because this branch requires !receiveMessage, the last term is always 0
            // here.
            this.myListView.setSelection(newCount - viewBeginCount + cur_pos + (cur_pos == 0 ? 0 : 1) - (!atBottom && receiveMessage ? 1 : 0));
        }

        if (sendMessage) {
            doScrollToLast();
        } else if (receiveMessage && newList.size() > 0) {
            // 受信メッセージが取得できた場合
            ChatInfo last_info = newList.get(newList.size() - 1);
            // The cast below relies on type 2 entries being AnotherChatInfo.
            if (last_info.getType() == 2) {
                TalkChatInfo.AnotherChatInfo another_info = (TalkChatInfo.AnotherChatInfo) last_info;

                StringBuilder builder = new StringBuilder();

                ChatInfo.Body body = another_info.getBody();
                // If the user is at the bottom, or the message is already read, no message bar is
                // shown. The view scrolls only when it is at the bottom and the message is unread.
                if (atBottom || another_info.getRead() != 0) {
                    if (another_info.getRead() == 0) {
                        this.doScrollToLast();
                    }
                } else if (body instanceof ChatInfo.PlainBody && ((ChatInfo.PlainBody) body).canEmo()) {
                    // Produces "sender: text".
                    ChatInfo.Body plain_body = new ChatInfo.PlainBody(String.format("%s: %s", another_info.getName(), body.toRawBody()));
                    Context context = getApplicationContext();
                    SpannableStringBuilder out = new SpannableStringBuilder();
                    TextView textView = this.mMessageBar.getTextView();
                    plain_body.outputMessage(out, context, textView, true);
                    textView.setText(out);
                    this.mMessageBar.show(null, getString(R.string.com_show));
                } else {
                    another_info.getBody().outputPlain(builder, getApplicationContext());
                    String message_list = String.format("%s: %s", another_info.getName(), builder.toString());
                    this.mMessageBar.show(message_list, getString(R.string.com_show));
                }
            }
        }

        // send messages in queue
        CoreService core_service = this.getCoreService();
        // When the service can communicate, the send queue is flushed now. Otherwise the flush
        // waits for the MQTT connect broadcast.
        if (CoreService.isCommunicable(core_service)) {
            core_service.procReadSendQueueAsync();
        } else {
            // The receiver instance is reused across calls.
            if (this.mMqttConnectedReceiver == null)
                this.mMqttConnectedReceiver = new MqttConnectedReceiver();
            LocalBroadcastManager.getInstance(this.getApplicationContext())
                    .registerReceiver(this.mMqttConnectedReceiver, new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_SUCCESS));
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, Object>> loader) {
        Log.d("loader", this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
    }

    private ArrayList<String> scrapInfoKey;

    @Override
    public void doRefresh(final boolean existsNextBlock, final boolean receiveMessage, final boolean sendMessage) {
        Logger.dbg("chat", "refresh");

        Bundle args = new Bundle();

        args.putLong("aid", mApp.getAID());
        if (this.mChatParam instanceof PartyChatParam) {
            args.putString("party", ((PartyChatParam) this.mChatParam).targetParty);
        } else if (this.mChatParam instanceof GroupChatParam) {
            args.putString("group", ((GroupChatParam) this.mChatParam).targetGroup);
        } else if (this.mChatParam instanceof UserChatParam) {
            args.putString("user", ((UserChatParam) this.mChatParam).targetUser);
        }
        // Set from whether mTargetBuniq is non-empty.
        args.putBoolean("biz", !TextUtils.isEmpty(this.mTargetBuniq));
        // 0 before the adapter exists.
        args.putInt("current_disp_count", this.mAdapterChat == null ? 0 : this.mAdapterChat.getCount());

        args.putBoolean("next_block", existsNextBlock);
        args.putBoolean("reveive_message", receiveMessage);
        args.putBoolean("send_message", sendMessage);
        // The friend plaza user is passed only for friend plaza chats, matching the result key
        // chosen in onLoadFinished.
        if (this.isFriendPlazaChat()) {
            args.putParcelable("friendplaza_use", this.mFriendPlazaUser);
        }

        // restartLoader is needed once the loader exists, because initLoader would reuse it and
        // ignore the new args.
        Loader<Map<String, Object>> loader = this.getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            this.getSupportLoaderManager().restartLoader(0, args, this);
        } else {
            this.getSupportLoaderManager().initLoader(0, args, this);
        }
    }

    private void doRefreshChatBackground() {
        if (this.mFriendPlazaUser != null) {

        }
    }

    private void doSend() {
        // Old-type parties cannot send; the send button offers conversion instead.
        if (this.mChatParam instanceof OldPartyChatParam) {
            doShowConvertParty();
        } else if (mStampPreview.isOpen()) {
            setSelectedMenu(myMenuStamp);
            doSendStamp(mStampPreview.getStampKey());
        } else {
            Editable message = myMessage.getText();
            // Trimmed, so whitespace-only input is never sent and stays in the field.
            String plain = message.toString().trim();

            if (plain.length() > 0 && doSendPlain(plain)) {
                // The saved draft is dropped only after a successful send.
                mApp.removeChatRestoreMessage(restoreTarget);
                ViewUtil.cleanupText(message);
                myMessage.setText(null);
                // Focus is requested on a later pass, after the cleared text has been applied.
                myMessage.post(new Runnable() {

                    @Override
                    public void run() {
                        myMessage.requestFocus();
                    }
                });
            }
        }

        releaseSendMessage();
    }

    /**
     * Unicode emojis are converted before sending. On success the list is refreshed with
     * sendMessage=true, so it scrolls to the end.
     */
    private boolean doSendPlain(String plain) {
        String converted = EmojiMapUtil.replaceUnicodeEmojis(plain);
        Logger.dbg("chat", String.format("PLAIN: %s -> %s", plain, converted));
        boolean result = doSendMessageNoToast(new ChatInfo.PlainBody(converted), null);
        if (result) {
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendMessage, Toast.LENGTH_SHORT).show();
        }
        releaseSendMessage();
        return result;
    }

    private boolean doSendStamp(String stampKey) {
        Logger.dbg("chat", String.format("STAMP: %s/", stampKey));
        if (mStampPreview.isOpen()) {
            mStampPreview.close();
        }
        boolean result = doSendMessageNoToast(new ChatInfo.StampBody(stampKey), null);
        if (result) {
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendStamp, Toast.LENGTH_SHORT).show();
        }
        releaseSendMessage();
        return result;
    }

    private boolean doSendGreeting(String imageKey, String bordersImageKey, String layoutType, String text, float xHeightRatio, float xYRatio) {
        Logger.dbg("chat", String.format("GREETING: bg=%s chara=%s others=%s caligra=%s(x=%f,y=%f)",
                imageKey, bordersImageKey, layoutType, text, xHeightRatio, xYRatio));
        boolean result = doSendMessageNoToast(new ChatInfo.GreetingBody(imageKey, bordersImageKey, layoutType, text, xHeightRatio, xYRatio), null);
        if (result) {
            doCloseBottom();
            // The refresh is posted to run on a later main-loop pass, after the bottom panel has
            // been closed.
            mMainHandler.post(new Runnable() {

                @Override
                public void run() {
                    doRefresh(false, false, true);
                }

            });
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendGreeting, Toast.LENGTH_SHORT).show();
            // On failure the greeting editor is reopened with the same values, so the input is not
            // lost.
            doStartGreeting(true, imageKey, bordersImageKey, layoutType, text, xHeightRatio, xYRatio);
        }
        return result;
    }

    private boolean doSendContact(String contact_username) {
        Logger.dbg("chat", String.format("CONTACT: username=%s)", contact_username));
        boolean result = doSendMessageNoToast(new ChatInfo.ContactBody(contact_username), null);
        // There is no toast on failure; the caller only gets false.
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

    private boolean doSendTransfer(String transferID, String description, String extra, long amount, String thumbUrl) {
        Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", description, extra, amount));

        ChatInfo.TransferBody body = new ChatInfo.TransferBody(transferID, description, extra, amount);
        // The thumbnail URL travels as an Extra alongside the transfer body.
        ChatInfo.Extra thumbExtra = new ChatInfo.Extra();
        thumbExtra.setThumb(thumbUrl);
        boolean result = doSendMessageNoToast(body, thumbExtra);
        if (result) {
            doCloseBottom();
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.msg_err_failedToSendPhoto, Toast.LENGTH_SHORT).show();
        }

        return result;
    }


    private boolean mBlocked = false;
    private boolean isTconnectUser = false;
    private boolean isPublicAccount = false;
    private boolean isDeletedFriend = false;
    private boolean isBlockedFriend = false;
    private ListView myListView;

    private RelativeLayout mySend;

    private LinearLayout mySwitchExtraPad;

    private EditTextMessage myMessage;
    private ViewStampPreview mStampPreview;

    private ChatParam mChatParam;
    private String targetGroup;

    private ArrayAdapter<ChatInfo> mAdapterChat;
    private MessageBar mMessageBar;
    private ArrayList<ChatInfo> mChatList;

    private String mTargetBuniq;
    private HeaderManager mHeaderManager;
    private BroadcastReceiver mMqttConnectedReceiver;

    public static class OldPartyChatParam extends PartyChatParam {

        final List<String> targetUserList;

        public OldPartyChatParam(String targetParty, List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }

    /**
     * Flushes the send queue once MQTT connects, then unregisters itself so later connects do not
     * flush again through this receiver.
     */
    private class MqttConnectedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(intent.getAction())) {
                // send messages in queue
                BaseBallChatActivity.this.getCoreService().procReadSendQueueAsync();

                // unregister receiver
                LocalBroadcastManager.getInstance(BaseBallChatActivity.this.getApplicationContext())
                        .unregisterReceiver(BaseBallChatActivity.this.mMqttConnectedReceiver);
            }
        }

    }

    private String restoreTarget;

    private FriendPlazaUser mFriendPlazaUser;

}
