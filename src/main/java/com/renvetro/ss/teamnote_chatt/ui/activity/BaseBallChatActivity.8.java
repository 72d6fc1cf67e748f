package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.loader.app.LoaderManager;
import com.renvetro.ss.common.AnimationAdapter;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ViewStampPreview;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaMessage;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieParam;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieResult;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferParam;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferResult;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferResultMultiple;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferTaskMultiple;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TalkChatInfo;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Chat screen whose conversation target comes from mChatParam, or from mFriendPlazaUser when that
 * is set; sends are saved locally before any network check.
 */
public class BaseBallChatActivity extends ChatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    private ArrayAdapter<ChatInfo> mAdapterChat;
    private ChatParam mChatParam;
    private FriendPlazaUser mFriendPlazaUser;
    private PhotoManager mPhotoManager;
    private LinearLayout mSelectedMenu;
    private ViewStampPreview mStampPreview;
    private String mTargetBuniq;
    private ViewGroup myIconPad;
    private ViewGroup myInputOverlay;
    private ListView myListView;
    private EditTextMessage myMessage;
    private LinearLayout mySwitchExtraPad;
    private ViewFlipper myViewFlipper;
    private String targetGroup;

    /**
     * Marks who a chat is with; the send path branches on the concrete subclass.
     */
    public static abstract class ChatParam {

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

    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }
    }

    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }
    /**
     * Hides the keyboard first, then shows the pad child. If the flipper is already visible, only
     * the child changes and nothing animates.
     */
    private void doOpenPad(final int whichChild) {
        doHideSoftKeyboard(myMessage, new Runnable() {
            @Override
            public void run() {
                myViewFlipper.setDisplayedChild(whichChild);
                if (myViewFlipper.getVisibility() != View.VISIBLE) {
                    myViewFlipper.setVisibility(View.VISIBLE);
                    // The slide needs the flipper's measured height, which is known only after
                    // layout, so it starts on the next global layout.
                    myViewFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The input overlay starts shifted down by the pad height and slides
                            // up to its resting place over 300 ms. Example: a 600 px pad starts
                            // the overlay 600 px lower.
                            Animation iconPadAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F,
                                    Animation.ABSOLUTE, myViewFlipper.getMeasuredHeight(), Animation.ABSOLUTE, 0.0F);
                            iconPadAnim.setDuration(300L);
                            iconPadAnim.setInterpolator(new DecelerateInterpolator());
                            iconPadAnim.setAnimationListener(new AnimationAdapter() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    addMainPadding();
                                }
                            });
                            myInputOverlay.startAnimation(iconPadAnim);

                            // Removes itself so the slide runs once per opening; before API 16 the
                            // method has the older name.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                myViewFlipper.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                myViewFlipper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });

                }
            }
        });
    }
    // 絵文字
    private void doOpenIconPad() {
        doOpenPad(0);
        // Posted so the focus requests run on a later main-thread pass, not inside this call.
        myIconPad.post(new Runnable() {
            @Override
            public void run() {
                myMessage.requestFocus();
                myMessage.requestFocusFromTouch();
            }
        });
    }

    // メニュー
    private void doOpenExtraPad() {
        doOpenPad(1);
    }

    private void doClosePad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-pad");
        if (mStampPreview.isOpen()) {
            mStampPreview.close();
        }

        // Only a visible flipper is closed and animated. When it is already hidden, the keyboard
        // is not shown even if asked.
        if (myViewFlipper.getVisibility() == View.VISIBLE) {
            // The flipper is hidden before the animation is built, and its measured height still
            // holds the last layout's value. The overlay starts that far up and slides down to
            // rest.
            myViewFlipper.setVisibility(View.GONE);

            TranslateAnimation iconPadAnim = new TranslateAnimation(
                    Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F,
                    Animation.ABSOLUTE, -myViewFlipper.getMeasuredHeight(),
                    Animation.ABSOLUTE, 0.0F);
            iconPadAnim.setDuration(300L);
            iconPadAnim.setInterpolator(new DecelerateInterpolator());
            iconPadAnim.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    addMainPadding();
                    // The keyboard opens only if the message field actually takes focus.
                    if (showSoftkeyboard && myMessage.requestFocus()) doShowSoftKeyboard(myMessage);
                }
            });
            myInputOverlay.startAnimation(iconPadAnim);
        }
    }

    private void doCloseIconPad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-iconpad");
        doClosePad(showSoftkeyboard);
    }

    private void doCloseExtraPad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-extra-pad");
        mySwitchExtraPad.setSelected(false);
        doClosePad(showSoftkeyboard);
    }

    @Override
    public void doCloseBottom() {
        Logger.dbg("chat", "close-bottom");
        if (mSelectedMenu != null) {
            mSelectedMenu.performClick();
        }
    }


    @Override
    public void doScrollToLast() {
        // The list is refreshed first, and the scroll is posted so getCount includes the new rows.
        mAdapterChat.notifyDataSetChanged();
        myListView.post(new Runnable() {
            @Override
            public void run() {
                // An empty list gives a selection of -1.
                myListView.setSelection(myListView.getCount() - 1);
            }
        });
    }


    /**
     * Saves an outgoing message and returns true once the row is written, even when the network or
     * service is down. The toasts below are only warnings, and any exception returns false.
     */
    private boolean doSendMessageNoToast(ChatInfo.Body body, ChatInfo.Extra extra) {
        String _body = body != null ? body.toRawBody() : "";
        String _extra = extra != null ? extra.toRawExtra() : "";

        // An empty or missing body writes nothing and returns false, and so does a body of only
        // whitespace.
        if (TextUtils.isEmpty(_body)) return false;

        if (_body.trim().length() < 1) return false;

        // A delete body is stored as type -1 with denypush 1; every other body is type 1 with
        // denypush 0.
        boolean deleteMessage = (ChatInfo.BodyFactory.create(_body) instanceof ChatInfo.MessageDeleteBody);
        String _user = "";
        String _targetuser = "";
        String _targetgroup = "";
        String _targetparty = "";
        try {
            UUID uuid = UUID.randomUUID();
            String uuidStr = uuid.toString();
            if (mChatParam instanceof UserChatParam) {
                // A user chat fills both _user and _targetuser; the friend plaza branch only reads
                // _user.
                _targetuser = _user = ((UserChatParam) mChatParam).targetUser;
            } else if (mChatParam instanceof GroupChatParam) {
                _targetgroup = ((GroupChatParam) mChatParam).targetGroup;
            } else if (mChatParam instanceof PartyChatParam) {
                _targetparty = ((PartyChatParam) mChatParam).targetParty;
            } else {
                // A null or unknown ChatParam leaves every target null, so each target column is
                // saved as null.
                _targetuser = _user = null;
                _targetgroup = null;
                _targetparty = null;
            }

            SQLiteDatabase sdb = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
            if (mFriendPlazaUser == null) {
                DbExchange dbExch = new DbExchange();
                dbExch.aid = mApp.getAID();
                dbExch.party = _targetparty;
                dbExch.user = _targetuser;
                dbExch.type = deleteMessage ? -1 : 1;
                dbExch.body = _body;
                dbExch.extra = _extra;
                dbExch.send = 0;
                dbExch.datetime = new Date();
                dbExch.read = 0;
                dbExch.uuid = uuidStr;
                dbExch.guser = _targetgroup;

                // The biz flag is true only when mTargetBuniq is non-empty.
                dbExch.biz = !TextUtils.isEmpty(mTargetBuniq);
                dbExch.denypush = deleteMessage ? 1 : 0;
                dbExch.save(sdb);

                DbLatestMessage dbLast = new DbLatestMessage();
                Cursor cu;
                // Looks for this conversation's existing latest_message row: by party first, then
                // group, else by user. The user query needs party and guser to be null or empty,
                // so a direct chat never picks up a party or group row.
                if (!TextUtils.isEmpty(_targetparty))
                    cu = sdb.rawQuery("SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.party = ?", new String[]{Long.toString(mApp.getAID()), _targetparty});
                else if (!TextUtils.isEmpty(_targetgroup))
                    cu = sdb.rawQuery("SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.guser = ?", new String[]{Long.toString(mApp.getAID()), _targetgroup});
                else
                    cu = sdb.rawQuery("SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.user = ? AND COALESCE(LENGTH(latest_message.party),0) < 1 AND COALESCE(LENGTH(latest_message.guser),0) < 1", new String[]{Long.toString(mApp.getAID()), String.valueOf(_targetuser)});
                // When a row matches, its id goes into dbLast before saving; with no match the id
                // keeps its default.
                if (cu != null && cu.moveToFirst()) {
                    dbLast.id = cu.getLong(0);
                }
                if (cu != null) {
                    cu.close();
                }

                // The latest-message row mirrors the exchange row just saved, so both share one
                // uuid and timestamp.
                dbLast.aid = dbExch.aid;
                dbLast.party = dbExch.party;
                dbLast.user = dbExch.user;
                dbLast.type = dbExch.type;
                dbLast.body = dbExch.body;
                dbLast.extra = dbExch.extra;
                dbLast.datetime = dbExch.datetime;
                dbLast.uuid = dbExch.uuid;
                dbLast.guser = dbExch.guser;
                dbLast.biz = dbExch.biz;
                dbLast.save(sdb);
            } else {
                // Friend plaza messages go to their own table and never touch latest_message.
                DbFriendplazaMessage dbFpm = new DbFriendplazaMessage();
                dbFpm.userId = mFriendPlazaUser.id;
                dbFpm.user = _user;
                dbFpm.type = deleteMessage ? -1 : 1;
                dbFpm.body = _body;
                dbFpm.extra = _extra;
                dbFpm.send = 0;
                dbFpm.datetime = new Date();
                dbFpm.read = 0;
                dbFpm.uuid = uuidStr;
                dbFpm.save(sdb);
            }

            CoreService _chatServ = getCoreService();
            if (!mApp.isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
            } else if (!CoreService.isCommunicable(_chatServ)) {
                Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    private boolean doSendSyncDelete(List<TalkChatInfo> list) {
        Logger.dbg("chat", String.format("MESSAGE_SYNC_DELETE"));

        // Every selected uuid is deleted locally, but only type 1 entries go into the sync body.
        JSONArray jsonSyncDel = new JSONArray();
        List<String> syncUUID = new ArrayList<>();
        try {
            for (int i = 0; i < list.size(); i++) {
                TalkChatInfo chatInfo = list.get(i);
                syncUUID.add(chatInfo.getUuid());
                if (chatInfo.getType() == 1) {
                    // Indexes follow list positions, so a skipped entry before a later type 1
                    // entry leaves a null slot in the array.
                    jsonSyncDel.put(i, chatInfo.getUuid());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ChatInfo.Body syncDeleteBody = new ChatInfo.MessageDeleteBody(jsonSyncDel);
        // Local rows are deleted only after the delete message has been saved; on failure nothing
        // is removed.
        boolean isSend = doSendMessageNoToast(syncDeleteBody, null);
        if (isSend) {
            SQLiteDatabase sdb = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
            if (isFriendPlazaChat()) {
                DbFriendplazaMessage.deleteByUuidList(sdb, syncUUID);
            } else {
                DbExchange.deleteByUuidList(sdb, syncUUID);
            }

            doRefresh(false, false, false);
            changeDisplayNormalMessage();
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failed_checkConnection, Toast.LENGTH_SHORT).show();
        }
        return isSend;
    }


    //動画送信
    private boolean doSendVideo(String _tid, String _fname, String _ftype, long _fsize, String thumb) {
        Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", _fname, _ftype, _fsize));

        final ChatInfo.VideoBody newbody = new ChatInfo.VideoBody(_tid, _fname, _ftype, _fsize);
        ChatInfo.Extra newExtra = new ChatInfo.Extra();
        newExtra.setThumb(thumb);

        boolean iscontinue = doSendMessageNoToast(newbody, newExtra);
        if (iscontinue) {
            doCloseBottom();
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), "Failed to send video. Confirm network connection.", Toast.LENGTH_SHORT).show();
        }

        return iscontinue;
    }

    private void doCallTransferPut(final Uri _file, final String _thumb, final Runnable callbackOnFail) {
        // Posted so the task is built and started on the main handler's thread, whichever thread
        // calls this.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferParam param = new TransferParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "put";
                param.file = _file;
                AsyncTaskExecutionHelper.executeParallel(new TransferTask(getActivity(), getString(R.string.com_inSending)) {
                    @Override
                    protected void onPostExecute(TransferResult result) {
                        super.onPostExecute(result);
                        // A null errmsg means failure, and "" means success and no toast. A null
                        // result is reported as a lost network, and any other status as a busy
                        // server.
                        String errmsg = null;
                        mPhotoManager.doCleanupImageCapture();
                        if (result == null) {
                            errmsg = getString(R.string.msg_networkDisconnected);
                        } else if ("ok".equals(result.status)) {
                            doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, _thumb);
                            errmsg = "";
                        } else {
                            TextUtils.split(result.detail, "/");
                        }
                        if (errmsg == null) {
                            errmsg = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(errmsg)) {
                            Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG).show();
                            // The failure callback runs only after the toast, and it is posted
                            // rather than called directly.
                            if (callbackOnFail != null) mMainHandler.post(callbackOnFail);
                        }
                    }
                }, new TransferParam[]{param});
            }
        });
    }

    /**
     * Uploads several images in one task. Each upload reports through onProgressUpdate, so success
     * or failure is handled per image.
     */
    private void doCallTransferPutMultiple(final List<Uri> uris, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<TransferParam> listParam = new ArrayList<>();
                for (Uri uri : uris) {
                    // Each image gets its own param carrying the same credentials; the list goes
                    // in as the task's single argument.
                    TransferParam param = new TransferParam();
                    param.username = mApp.getUsername();
                    param.password = mApp.getPassword();
                    param.mode = "put";
                    param.file = uri;
                    listParam.add(param);
                }
                AsyncTaskExecutionHelper.executeParallel(new TransferTaskMultiple(getActivity(), getString(R.string.com_inSending), uris.size()) {
                    @Override
                    protected void onPostExecute(TransferResultMultiple result) {
                        super.onPostExecute(result);
                    }

                    @Override
                    protected void onProgressUpdate(TransferResultMultiple... values) {
                        super.onProgressUpdate(values);
                        // Only the first value of each progress update is handled.
                        singleSendFinish(values[0]);
                    }

                    /**
                     * １枚画像送信完了ごとにここが呼ばれる。
                     */
                    private void singleSendFinish(TransferResultMultiple result) {
                        String errmsg = null;
                        // Cleanup runs for each finished image, whether it succeeded or not.
                        mPhotoManager.doCleanupImageCapture();
                        if (result == null) {
                            errmsg = getString(R.string.msg_networkDisconnected);
                        } else if ("ok".equals(result.status)) {
                            doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, result.thumbBase64);
                            errmsg = "";
                        } else {
                            TextUtils.split(result.detail, "/");
                        }
                        if (errmsg == null) {
                            errmsg = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(errmsg)) {
                            Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG).show();
                            // Each failing image shows its own toast and posts the callback again,
                            // so it can run more than once per batch.
                            if (callbackOnFail != null) mMainHandler.post(callbackOnFail);
                        }
                    }
                }, new List[]{listParam});
            }
        });
    }

    private void doCallVideoPut(final String filePath, final String _thumb, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);

                MovieParam param = new MovieParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "put";
                // The path is passed to the task as a file Uri.
                param.file = Uri.fromFile(file);
                AsyncTaskExecutionHelper.executeParallel(new MovieTask(getActivity(), getString(R.string.com_inSending)) {
                    @Override
                    protected void onPostExecute(MovieResult result) {
                        super.onPostExecute(result);
                        String errmsg = null;
                        if (result == null) {
                            errmsg = getString(R.string.msg_networkDisconnected);
                        } else if ("ok".equals(result.status)) {
                            doSendVideo(result.fid, result.fname, result.ftype, result.fsize, _thumb);
                            errmsg = "";
                        } else {
                            TextUtils.split(result.detail, "/");
                        }
                        if (errmsg == null) {
                            errmsg = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(errmsg)) {
                            Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG).show();
                            if (callbackOnFail != null) mMainHandler.post(callbackOnFail);
                        }
                    }
                }, new MovieParam[]{param});
            }
        });
    }

    @Override
    public void doCallTransferGet(final String _tid) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferParam param = new TransferParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "get";
                param.fid = _tid;
                AsyncTaskExecutionHelper.executeParallel(new TransferTask(getActivity(), getString(R.string.com_inReceiving)) {
                    @Override
                    protected void onPostExecute(TransferResult result) {
                        super.onPostExecute(result);
                        String msg = null;
                        if (result == null) {
                            msg = getString(R.string.msg_networkDisconnected);
                        } else if ("ok".equals(result.status)) {
                            // A successful download toasts and returns early, skipping the error
                            // handling below.
                            Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            String code = result.detail;
                            String[] msgsplit = TextUtils.split(code, "/");
                            // Only a detail of "system/file/not_found" counts as an expired file;
                            // any other failure detail reports a failed save.
                            if (msgsplit.length > 2 && "system".equals(msgsplit[0]) && "file".equals(msgsplit[1]) && "not_found".equals(msgsplit[2])) {
                                msg = getString(R.string.msg_err_expired);
                            }
                            if (msg == null) {
                                msg = getString(R.string.msg_err_failedToSave);
                            }
                        }
                        if (msg == null) {
                            msg = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(msg)) {
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new TransferParam[]{param});
            }
        });
    }

}
