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
 * Chat screen for one target: a user, a group or a party. Outgoing messages are written to the
 * local database and listed at once. Photos and videos are uploaded first, and only a successful
 * upload adds a message that refers to the stored file.
 */
public class SoccerChatActivity extends ChatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    private ChatParam mChatParam;

    private FriendPlazaUser mFriendPlazaUser;

    private String mTargetBuniq;

    private String targetGroup;
    private ArrayAdapter<ChatInfo> mAdapterChat;
    private ViewGroup myIconPad;

    private ViewStampPreview mStampPreview;

    private ViewGroup myInputOverlay;
    private ViewFlipper myViewFlipper;
    private LinearLayout mySwitchExtraPad;

    private LinearLayout mSelectedMenu;

    private ListView myListView;
    private EditTextMessage myMessage;

    private PhotoManager mPhotoManager;

    public static abstract class ChatParam {
    }

    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String party) {
            this.targetParty = party;
        }
    }

    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;

        public UserChatParam(String user) {
            // The id is optional; this constructor leaves it null.
            this(user, null);
        }

        public UserChatParam(String user, Long userId) {
            this.targetUser = user;
            this.targetUserId = userId;
        }
    }

    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(String group) {
            this.targetGroup = group;
        }
    }

    /**
     * The thumbnail travels in the extra, not the body. On success the bottom pad is closed and
     * the list refreshed; on failure only a toast is shown.
     */
    private boolean doSendVideo(String fileId, String fileName, String fileType, long fileSize,
                                String thumbBase64) {
        Logger.dbg("chat",
                String.format("TRANSFER: %s %s (%d)", fileName, fileType, fileSize));
        ChatInfo.VideoBody body = new ChatInfo.VideoBody(fileId, fileName, fileType, fileSize);
        ChatInfo.Extra extra = new ChatInfo.Extra();
        extra.setThumb(thumbBase64);
        boolean result = doSendMessageNoToast(body, extra);
        if (result) {
            doCloseBottom();
            doRefresh(false, false, true);
        } else {
            Toast.makeText(getApplicationContext(), "Failed to send video. Confirm network connection.", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Every selected uuid is removed locally, but only entries of type 1 are named in the delete
     * request.
     */
    private boolean doSendSyncDelete(List<TalkChatInfo> list) {
        Logger.dbg("chat", String.format("MESSAGE_SYNC_DELETE"));
        JSONArray jsonArray = new JSONArray();
        List<String> uuids = new ArrayList<>();
        try {
            for (int i = 0; i < list.size(); i++) {
                TalkChatInfo chatInfo = list.get(i);
                uuids.add(chatInfo.getUuid());
                if (chatInfo.getType() == 1) {
                    jsonArray.put(i, chatInfo.getUuid());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ChatInfo.MessageDeleteBody body = new ChatInfo.MessageDeleteBody(jsonArray);
        boolean result = doSendMessageNoToast(body, null);
        // Local rows are deleted only after the delete request itself was stored. On failure
        // nothing is removed and a toast is shown.
        if (result) {
            // delete from local database
            DbHelper helper = DbHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = helper.getWritableDatabase();
            // The table must match the one the messages were loaded from.
            if (isFriendPlazaChat()) {
                DbFriendplazaMessage.deleteByUuidList(db, uuids);
            } else {
                DbExchange.deleteByUuidList(db, uuids);
            }
            doRefresh(false, false, false);
            changeDisplayNormalMessage();
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failed_checkConnection, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    private boolean doSendMessageNoToast(ChatInfo.Body body, ChatInfo.Extra extra) {
        String stringBody = (body != null) ? body.toRawBody() : "";
        String stringExtra = (extra != null) ? extra.toRawExtra() : "";
        // An empty, null or whitespace-only body is neither stored nor reported, and the call
        // returns false without a toast.
        if (!TextUtils.isEmpty(stringBody) && (stringBody.trim().length() >= 1)) {
            // Delete requests are recognised by parsing the raw body again, not by the type of the
            // argument. They are stored with type -1 and denypush 1; every other body gets type 1
            // and denypush 0.
            boolean isDeleteAPI = (ChatInfo.BodyFactory.create(stringBody) instanceof ChatInfo.MessageDeleteBody) ? true : false;
            try {
                String uuid = UUID.randomUUID().toString();

                String party = "";
                String user = "";
                String guser = "";
                // Exactly one of party, user and guser gets the target; the other two stay "".
                // With a null or unknown chat param all three become null.
                if (mChatParam instanceof UserChatParam) {
                    user = ((UserChatParam) mChatParam).targetUser;
                } else if (mChatParam instanceof GroupChatParam) {
                    guser = ((GroupChatParam) mChatParam).targetGroup;
                } else if (mChatParam instanceof PartyChatParam) {
                    party = ((PartyChatParam) mChatParam).targetParty;
                } else {
                    party = null;
                    user = null;
                    guser = null;
                }

                DbHelper helper = DbHelper.getInstance(getApplicationContext());

                // insert local database
                SQLiteDatabase db = helper.getWritableDatabase();
                // Regular chats go to the exchange table and also update latest_message. Friend
                // plaza chats go only to their own table, so latest_message is left unchanged for
                // them.
                if (mFriendPlazaUser == null) {
                    DbExchange dbExchange = new DbExchange();
                    dbExchange.aid = mApp.getAID();
                    dbExchange.party = party;
                    dbExchange.user = user;
                    dbExchange.type = !isDeleteAPI ? 1 : -1;
                    dbExchange.body = stringBody;
                    dbExchange.extra = stringExtra;
                    dbExchange.send = 0;
                    dbExchange.datetime = new Date();
                    dbExchange.read = 0;
                    dbExchange.uuid = uuid;
                    dbExchange.guser = guser;
                    dbExchange.biz = (!TextUtils.isEmpty(mTargetBuniq)) ? true : false;
                    dbExchange.denypush = isDeleteAPI ? 1 : 0;
                    dbExchange.save(db);

                    DbLatestMessage dbLatestMessage = new DbLatestMessage();
                    StringBuilder sb = new StringBuilder();
                    String[] args;
                    // Party takes precedence over group, and group over user. The user query also
                    // requires party and guser to be NULL or empty, so a direct chat never matches
                    // a party or group row for the same user. A null user is passed as the text
                    // "null".
                    if (!TextUtils.isEmpty(party)) {
                        sb.append("SELECT latest_message._id ");
                        sb.append("FROM   latest_message ");
                        sb.append("WHERE  1=1 ");
                        sb.append("AND    latest_message.aid = ? ");
                        sb.append("AND    latest_message.party = ?");
                        args = new String[]{Long.toString(mApp.getAID()), party};
                    } else if (!TextUtils.isEmpty(guser)) {
                        sb.append("SELECT latest_message._id ");
                        sb.append("FROM   latest_message ");
                        sb.append("WHERE  1=1 ");
                        sb.append("AND    latest_message.aid = ? ");
                        sb.append("AND    latest_message.guser = ?");
                        args = new String[]{Long.toString(mApp.getAID()), guser};
                    } else {
                        sb.append("SELECT latest_message._id ");
                        sb.append("FROM   latest_message ");
                        sb.append("WHERE  1=1 ");
                        sb.append("AND    latest_message.aid = ? ");
                        sb.append("AND    latest_message.user = ?");
                        sb.append(" AND COALESCE(LENGTH(latest_message.party),0) < 1");
                        sb.append(" AND COALESCE(LENGTH(latest_message.guser),0) < 1");
                        args = new String[]{Long.toString(mApp.getAID()), String.valueOf(user)};
                    }
                    Cursor cursor = db.rawQuery(sb.toString(), args);
                    // The id is copied only when a row matches; otherwise it keeps its default.
                    // The copied fields below then mirror the exchange row just saved.
                    if (cursor != null && cursor.moveToFirst()) {
                        dbLatestMessage.id = cursor.getLong(0);
                    }
                    dbLatestMessage.aid = dbExchange.aid;
                    dbLatestMessage.party = dbExchange.party;
                    dbLatestMessage.user = dbExchange.user;
                    dbLatestMessage.type = dbExchange.type;
                    dbLatestMessage.body = dbExchange.body;
                    dbLatestMessage.extra = dbExchange.extra;
                    dbLatestMessage.datetime = dbExchange.datetime;
                    dbLatestMessage.uuid = dbExchange.uuid;
                    dbLatestMessage.guser = dbExchange.guser;
                    dbLatestMessage.biz = dbExchange.biz;
                    dbLatestMessage.save(db);
                } else {
                    DbFriendplazaMessage dbFriendplazaMessage = new DbFriendplazaMessage();
                    dbFriendplazaMessage.userId = mFriendPlazaUser.id;
                    dbFriendplazaMessage.user = user;
                    dbFriendplazaMessage.type = !isDeleteAPI ? 1 : -1;
                    dbFriendplazaMessage.body = stringBody;
                    dbFriendplazaMessage.extra = stringExtra;
                    dbFriendplazaMessage.send = 0;
                    dbFriendplazaMessage.datetime = new Date();
                    dbFriendplazaMessage.read = 0;
                    dbFriendplazaMessage.uuid = uuid;
                    dbFriendplazaMessage.save(db);
                }

                // warn when the connection is unavailable
                CoreService worker = getCoreService();
                // These warnings do not change the result. The row is already stored, and the
                // method still returns true.
                if (!mApp.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                } else if (!CoreService.isCommunicable(worker)) {
                    Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                }

                // True means the row was saved locally with send = 0. Nothing in this method
                // transmits it.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // fail
            }
        }
        return false;
    }

    @Override
    public void doScrollToLast() {
        mAdapterChat.notifyDataSetChanged();
        // Posted so the selection runs after the list has laid out the new item count.
        myListView.post(new Runnable() {
            @Override
            public void run() {
                myListView.setSelection(myListView.getCount() - 1);
            }
        });
    }

    /**
     * The keyboard is hidden first; the pad is switched and shown only in its callback, so the two
     * do not overlap on screen.
     */
    private void doOpenPad(final int whichChild) {
        doHideSoftKeyboard(myMessage, new Runnable() {
            @Override
            public void run() {
                // set PAD view
                myViewFlipper.setDisplayedChild(whichChild);

                // open PAD
                if (myViewFlipper.getVisibility() != View.VISIBLE) {
                    myViewFlipper.setVisibility(View.VISIBLE);
                    // The measured height is only known after the next layout pass. The overlay
                    // then slides up from that height to its resting place.
                    myViewFlipper.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    Animation anim = new TranslateAnimation(Animation.ABSOLUTE,
                                            0.0F,
                                            Animation.ABSOLUTE,
                                            0.0F,
                                            Animation.ABSOLUTE,
                                            myViewFlipper.getMeasuredHeight(),
                                            Animation.ABSOLUTE,
                                            0.0F);
                                    anim.setDuration(300);
                                    anim.setInterpolator(new DecelerateInterpolator());
                                    anim.setAnimationListener(new AnimationAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            addMainPadding();
                                        }
                                    });
                                    myInputOverlay.startAnimation(anim);
                                    // The listener is removed after its first call so the
                                    // animation runs once. The older method name is needed below
                                    // API 16.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        myViewFlipper.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(this);
                                    } else {
                                        myViewFlipper.getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(this);
                                    }
                                }
                            });
                }
            }
        });
    }

    private void doOpenIconPad() {
        doOpenPad(0);
        // Posted so focus is requested after the pad change, keeping the cursor in the message
        // field while the icon pad replaces the keyboard.
        myIconPad.post(new Runnable() {
            @Override
            public void run() {
                myMessage.requestFocus();
                myMessage.requestFocusFromTouch();
            }
        });
    }

    private void doOpenExtraPad() {
        doOpenPad(1);
    }

    private void doClosePad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-pad");

        if (mStampPreview.isOpen()) {
            mStampPreview.close();
        }
        // The flipper is hidden first. The overlay starts one pad height higher and slides down
        // into the freed space, using the height measured while the pad was shown.
        if (myViewFlipper.getVisibility() == View.VISIBLE) {
            myViewFlipper.setVisibility(View.GONE);

            Animation anim = new TranslateAnimation(Animation.ABSOLUTE,
                    0.0F,
                    Animation.ABSOLUTE,
                    0.0F,
                    Animation.ABSOLUTE,
                    -myViewFlipper.getMeasuredHeight(),
                    Animation.ABSOLUTE,
                    0.0F);
            anim.setDuration(300);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    addMainPadding();
                    // The keyboard is shown only after the slide ends, and only if the field
                    // actually took focus.
                    if (showSoftkeyboard) {
                        if (myMessage.requestFocus()) {
                            doShowSoftKeyboard(myMessage);
                        }
                    }
                }
            });
            myInputOverlay.startAnimation(anim);
        }
    }

    private void doCloseIconPad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-iconpad");

        doClosePad(showSoftkeyboard);
    }

    private void doCloseExtraPad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-extra-pad");

        // The switch is deselected here; the icon pad has no switch state to reset.
        mySwitchExtraPad.setSelected(false);
        doClosePad(showSoftkeyboard);
    }

    @Override
    public void doCloseBottom() {
        Logger.dbg("chat", "close-bottom");

        // Closing goes through the selected menu's own click handling. With no selected menu this
        // does nothing.
        if (mSelectedMenu != null) {
            mSelectedMenu.performClick();
        }
    }

    /**
     * The result is read as follows. Null means no network. "ok" sends the file message and shows
     * no toast. Any other status falls through to the server-busy message. callbackOnFail is
     * posted only when a toast was shown.
     */
    private void doCallTransferPut(final Uri file, final String thumbBase64, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final TransferParam param = new TransferParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "put";
                param.file = file;
                AsyncTaskExecutionHelper.executeParallel(
                        new TransferTask(getActivity(), getString(R.string.com_inSending)) {
                            @Override
                            protected void onPostExecute(TransferResult result) {
                                super.onPostExecute(result);
                                // 현재 이미지를 완전히 삭제한다.(저장안함)
                                mPhotoManager.doCleanupImageCapture();
                                String message = null;
                                if (result == null) {
                                    message = getString(R.string.msg_networkDisconnected);
                                } else if ("ok".equals(result.status)) {
                                    doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, thumbBase64);
                                    message = "";
                                } else {
                                    TextUtils.split(result.detail, "/");
                                }
                                if (message == null) {
                                    message = getString(R.string.msg_serverBusy);
                                }
                                if (!TextUtils.isEmpty(message)) {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
                                            .show();
                                    if (callbackOnFail != null) {
                                        mMainHandler.post(callbackOnFail);
                                    }
                                }
                            }
                        },
                        param);
            }
        });
    }

    /**
     * Each image is handled in onProgressUpdate as soon as its own upload finishes, so a message
     * is sent per image. callbackOnFail can run once for each failed image.
     */
    private void doCallTransferPutMultiple(final List<Uri> imagelist, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<TransferParam> params = new ArrayList<TransferParam>();
                for (Uri uri : imagelist) {
                    TransferParam param = new TransferParam();
                    param.username = mApp.getUsername();
                    param.password = mApp.getPassword();
                    param.mode = "put";
                    param.file = uri;
                    params.add(param);
                }

                AsyncTaskExecutionHelper.executeParallel(
                        new TransferTaskMultiple(getActivity(), getString(R.string.com_inSending), imagelist.size()) {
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

                            private void singleSendFinish(TransferResultMultiple result) {
                                // 현재 이미지를 완전히 삭제한다.(저장안함)
                                mPhotoManager.doCleanupImageCapture();
                                String message = null;
                                if (result == null) {
                                    message = getString(R.string.msg_networkDisconnected);
                                } else if ("ok".equals(result.status)) {
                                    doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, result.thumbBase64);
                                    message = "";
                                } else {
                                    TextUtils.split(result.detail, "/");
                                }
                                if (message == null) {
                                    message = getString(R.string.msg_serverBusy);
                                }
                                if (!TextUtils.isEmpty(message)) {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
                                            .show();
                                    if (callbackOnFail != null) {
                                        mMainHandler.post(callbackOnFail);
                                    }
                                }
                            }
                        },
                        params
                );
            }
        });
    }

    /**
     * Same result handling as the photo upload. No captured-image cleanup is done for videos.
     */
    private void doCallVideoPut(final String filePath, final String thumbBase64, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                final MovieParam param = new MovieParam();
                param.username = mApp.getUsername();
                param.password = mApp.getPassword();
                param.mode = "put";
                // The path is turned into a file URI because the upload task takes a Uri.
                param.file = Uri.fromFile(file);
                AsyncTaskExecutionHelper.executeParallel(
                        new MovieTask(getActivity(), getString(R.string.com_inSending)) {
                            @Override
                            protected void onPostExecute(MovieResult result) {
                                super.onPostExecute(result);
                                String message = null;
                                if (result == null) {
                                    message = getString(R.string.msg_networkDisconnected);
                                } else if ("ok".equals(result.status)) {
                                    doSendVideo(result.fid, result.fname, result.ftype, result.fsize, thumbBase64);
                                    message = "";
                                } else {
                                    TextUtils.split(result.detail, "/");
                                }
                                if (message == null) {
                                    message = getString(R.string.msg_serverBusy);
                                }
                                if (!TextUtils.isEmpty(message)) {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
                                            .show();
                                    if (callbackOnFail != null) {
                                        mMainHandler.post(callbackOnFail);
                                    }
                                }
                            }
                        },
                        param);
            }
        });
    }
}
