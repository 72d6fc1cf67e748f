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
 * メッセージ一覧画面
 */
public class GameChatActivity extends ChatActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    /**
     * Marker base type for the chat target. doSendMessageNoToast tells the subclasses apart with
     * instanceof to decide which of the user, group or party columns gets the target.
     */
    public abstract static class ChatParam {
    }

    /**
     * Target of a one-to-one chat. targetUserId is optional.
     */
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

    /**
     * Target of a group chat. It is stored in the guser column when saving.
     */
    public static class GroupChatParam extends ChatParam {

        public final String targetGroup;

        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }

    }

    /**
     * Target of a party chat. It is abstract, so a concrete subclass must be made to use it.
     */
    public static abstract class PartyChatParam extends ChatParam {

        public final String targetParty;

        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }
    }

    private EditTextMessage myMessage;

    private ViewGroup myInputOverlay;
    private ViewGroup myIconPad;

    private ViewFlipper myViewFlipper;

    private ListView myListView;

    private LinearLayout mySwitchExtraPad;

    /** 選択中のメニュー */
    private LinearLayout mSelectedMenu;

    /** スタンププレビュー表示領域 */
    private ViewStampPreview mStampPreview;
    private ArrayAdapter<ChatInfo> mAdapterChat;

    private FriendPlazaUser mFriendPlazaUser;

    private PhotoManager mPhotoManager;

    private String targetGroup;

    private String mTargetBuniq;

    private GameChatActivity.ChatParam mChatParam;

    /**
     * 【機能】 メッセージを DB に保存する（トーストは通信状態の警告のみ）
     * メッセージ送信、メッセージ削除処理で呼び出される
     *
     * @param body メッセージ本文
     * @param extra 付加情報
     * @return 保存できた場合 true
     */
    private boolean doSendMessageNoToast(
            ChatInfo.Body body,
            ChatInfo.Extra extra) {

        // A null body or extra becomes an empty string. An empty body then makes the method return
        // false without saving anything.
        String _body = body != null ? body.toRawBody() : "";
        String _extra = extra != null ? extra.toRawExtra() : "";

        // A body made only of whitespace is rejected the same way, so nothing is stored and the
        // method returns false.
        if (!TextUtils.isEmpty(_body) && _body.trim().length() >= 1) {
            // メッセージ削除の場合
            boolean isDelete = ChatInfo.BodyFactory.create(_body) instanceof ChatInfo.MessageDeleteBody;

            try {
                // A new random id for every message. It is written to both the message row and the
                // latest_message row, and doSendSyncDelete later deletes local rows by this uuid.
                String guid = UUID.randomUUID().toString();

                String party;
                String user;
                String group;

                // Exactly one target gets the value and the other two get "", which the
                // latest_message lookup below tests. If mChatParam is none of these types or is
                // null, all three are null. That case falls to the one-to-one query, where
                // String.valueOf binds the text "null".
                if (mChatParam instanceof UserChatParam) {
                    user = ((UserChatParam) mChatParam).targetUser;
                    party = "";
                    group = "";
                } else if (mChatParam instanceof GroupChatParam) {
                    group = ((GroupChatParam) mChatParam).targetGroup;
                    user = "";
                    party = "";
                } else if (mChatParam instanceof PartyChatParam) {
                    party = ((PartyChatParam) mChatParam).targetParty;
                    user = "";
                    group = "";
                } else {
                    user = null;
                    party = null;
                    group = null;
                }

                // メッセージ削除は -1、通常メッセージは 1
                int type = isDelete ? -1 : 1;
                // Both flags are stored as 0 on every new row. Nothing in this method sets them
                // otherwise.
                int send = 0;
                int read = 0;

                SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
                // With no friend plaza user, the message goes to DbExchange and the latest_message
                // summary is updated. Otherwise only DbFriendplazaMessage is written: no summary
                // is updated, and party and group are not stored.
                if (mFriendPlazaUser == null) {
                    DbExchange model = new DbExchange();
                    model.aid = mApp.getAID();
                    model.party = party;
                    model.user = user;
                    model.type = type;
                    model.body = _body;
                    model.extra = _extra;
                    model.send = send;
                    model.datetime = new Date();
                    model.read = read;
                    model.uuid = guid;
                    model.guser = group;
                    // True whenever mTargetBuniq is non-empty.
                    model.biz = !TextUtils.isEmpty(mTargetBuniq);
                    // メッセージ削除の場合はプッシュ通知しない
                    model.denypush = isDelete ? 1 : 0;
                    model.save(db);

                    DbLatestMessage lm = new DbLatestMessage();
                    String sql;
                    String[] args;
                    // The branch order matters: party wins over group, and group wins over
                    // one-to-one.
                    if (!TextUtils.isEmpty(party)) {
                        // パーティーチャットの場合
                        sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.party = ?";
                        args = new String[]{Long.toString(mApp.getAID()), party};
                    } else if (!TextUtils.isEmpty(group)) {
                        // グループチャットの場合
                        sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.guser = ?";
                        args = new String[]{Long.toString(mApp.getAID()), group};
                    } else {
                        // 個人チャットの場合
                        sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.user = ? AND COALESCE(LENGTH(latest_message.party),0) < 1 AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                        args = new String[]{Long.toString(mApp.getAID()), String.valueOf(user)};
                    }
                    Cursor latestCursor = db.rawQuery(sql, args);
                    // Only the first matching row's id is used. When nothing matches, lm.id keeps
                    // its default value.
                    if (latestCursor != null && latestCursor.moveToFirst()) {
                        lm.id = latestCursor.getLong(0);
                    }
                    // The summary copies the stored row, so both share the same uuid and datetime.
                    // send, read and denypush are not copied.
                    lm.aid = model.aid;
                    lm.party = model.party;
                    lm.user = model.user;
                    lm.type = model.type;
                    lm.body = model.body;
                    lm.extra = model.extra;
                    lm.datetime = model.datetime;
                    lm.uuid = model.uuid;
                    lm.guser = model.guser;
                    lm.biz = model.biz;
                    lm.save(db);

                } else {
                    DbFriendplazaMessage model = new DbFriendplazaMessage();
                    model.userId = mFriendPlazaUser.id;
                    model.user = user;
                    model.type = type;
                    model.body = _body;
                    model.extra = _extra;
                    model.send = send;
                    model.datetime = new Date();
                    model.read = read;
                    model.uuid = guid;
                    model.save(db);
                }

                // The toasts below are warnings only. The message is already saved and the method
                // still returns true. The network check is tested first, so at most one toast is
                // shown.
                CoreService service = getCoreService();
                // 通信/サービス障害通知
                if (!mApp.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                } else if (!CoreService.isCommunicable(service)) {
                    Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any failure, including a database error, gives false with no toast here. Callers
                // show their own message.
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * リスト最下項へスクロール
     */
    @Override
    public void doScrollToLast() {
        // The adapter is notified first so the list count includes the new items. The post defers
        // setSelection until after the list has laid them out.
        mAdapterChat.notifyDataSetChanged();

        myListView.post(new Runnable() {
            @Override
            public void run() {
                myListView.setSelection(myListView.getCount() - 1);
            }
        });
    }

    /**
     * 【機能】
     * Padを開く
     */
    private void doOpenPad(final int whichChild) {
        // The keyboard is hidden first and the pad is shown in its callback, so the two are not on
        // screen together. Callers pass 0 for the icon pad and 1 for the extra pad.
        doHideSoftKeyboard(myMessage, new Runnable() {
            @Override
            public void run() {
                myViewFlipper.setDisplayedChild(whichChild);
                // The slide animation runs only when the pad goes from hidden to shown. If it is
                // already visible, only the child is switched.
                if (myViewFlipper.getVisibility() != View.VISIBLE) {
                    myViewFlipper.setVisibility(View.VISIBLE);
                    // This waits for a layout pass so getMeasuredHeight is real. Before the first
                    // layout it would be 0 and the overlay would not move.
                    myViewFlipper.getViewTreeObserver()
                            .addOnGlobalLayoutListener(new
                                                               ViewTreeObserver.OnGlobalLayoutListener() {

                                                                   @Override
                                                                   public void onGlobalLayout() {
                                                                       // The input overlay starts pad-height lower and
                                                                       // slides up to its place over 300 ms. For example,
                                                                       // with a 600 px pad it starts 600 px down.
                                                                       // addMainPadding runs once it ends.
                                                                       Animation anim = new
                                                                               TranslateAnimation(TranslateAnimation.ABSOLUTE,

                                                                               0, TranslateAnimation.ABSOLUTE,
                                                                               0, TranslateAnimation.ABSOLUTE,
                                                                               myViewFlipper.getMeasuredHeight(), TranslateAnimation.ABSOLUTE, 0
                                                                       );
                                                                       anim.setDuration(300);
                                                                       anim.setInterpolator(new
                                                                               DecelerateInterpolator());
                                                                       anim.setAnimationListener(new AnimationAdapter() {

                                                                           @Override
                                                                           public void onAnimationEnd(Animation animation) {
                                                                               addMainPadding();
                                                                           }
                                                                       });
                                                                       myInputOverlay.startAnimation(anim);

                                                                       // The listener removes itself so the animation runs
                                                                       // once per opening. Before API 16 only the older
                                                                       // method name exists.
                                                                       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                                                           myViewFlipper.getViewTreeObserver()
                                                                                   .removeGlobalOnLayoutListener(this);
                                                                       } else {
                                                                           myViewFlipper.getViewTreeObserver()
                                                                                   .removeOnGlobalLayoutListener(this);
                                                                       }
                                                                   }
                                                               });
                }
            }
        });
    }

    /**
     * 【機能】
     * アイコンPadを開く
     */
    private void doOpenIconPad() {
        doOpenPad(0);

        // Posted so the message field keeps focus while the icon pad is shown.
        myIconPad.post(new Runnable() {
            @Override
            public void run() {
                myMessage.requestFocus();
                myMessage.requestFocusFromTouch();
            }
        });
    }

    /**
     * 【機能】
     * Extra Padを開く
     */
    private void doOpenExtraPad() {
        doOpenPad(1);
    }

    /**
     * 【機能】
     * Padを閉じる
     */
    private void doClosePad(final boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-pad");
        // The stamp preview is closed together with the pad.
        if (mStampPreview.isOpen()) {
            mStampPreview.close();
        }
        // The pad is hidden at once. Its measured height is read before the next layout pass, so
        // it still holds the last height. The overlay then starts that far up and slides down
        // instead of jumping.
        if (myViewFlipper.getVisibility() == View.VISIBLE) {
            myViewFlipper.setVisibility(View.GONE);

            Animation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE,

                    0, TranslateAnimation.ABSOLUTE,
                    0, TranslateAnimation.ABSOLUTE,
                    -myViewFlipper.getMeasuredHeight(), TranslateAnimation.ABSOLUTE, 0
            );
            anim.setDuration(300);
            anim.setInterpolator(new
                    DecelerateInterpolator());
            anim.setAnimationListener(new AnimationAdapter() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    addMainPadding();

                    // The keyboard is shown only if the field actually took focus.
                    if (showSoftkeyboard) {
                        if(myMessage.requestFocus()) {
                            doShowSoftKeyboard(myMessage);
                        }
                    }
                }
            });
            myInputOverlay.startAnimation(anim);
        }
    }

    private void doCloseIconPad(boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-iconpad");
        doClosePad(showSoftkeyboard);
    }

    private void doCloseExtraPad(boolean showSoftkeyboard) {
        Logger.dbg("chat", "close-extra-pad");
        // Clears the toggle's selected look before closing.
        mySwitchExtraPad.setSelected(false);
        doClosePad(showSoftkeyboard);
    }

    /**
     * メニューバーを閉じる
     */
    @Override
    public void doCloseBottom() {
        Logger.dbg("chat", "close-bottom");
        // 選択状態のものをもう一度押すとメニューバーが閉じる
        if (mSelectedMenu != null) {
            // Clicking the selected menu again toggles it closed. Nothing happens when no menu is
            // selected.
            mSelectedMenu.performClick();
        }
    }

    /**
     * 【機能】
     * ファイルを転送（プット）し、成功したらメッセージとして送信する
     */
    private void doCallTransferPut(final Uri _file, final String _thumb, final Runnable callbackOnFail) {
        // Posted to the main handler so the task is created and started on the main thread.
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                TransferParam params = new TransferParam();
                params.username = mApp.getUsername();
                params.password = mApp.getPassword();
                params.mode = "put";
                params.file = _file;

                AsyncTaskExecutionHelper.executeParallel(new TransferTask(getActivity(), getString(R.string.com_inSending)) {
                    @Override
                    protected void onPostExecute(TransferResult result) {
                        super.onPostExecute(result);

                        // The captured image is cleaned up whatever the outcome.
                        mPhotoManager.doCleanupImageCapture();

                        // err has three states. null means the server answered with a non-ok
                        // status and becomes msg_serverBusy. "" means success, with no toast. Text
                        // means a network error.
                        String err = null;
                        if (result == null) {
                            // 通信エラー
                            err = getString(R.string.msg_networkDisconnected);
                        } else {
                            // ステータスチェック
                            if ("ok".equals(result.status)) {
                                // 成功
                                doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, _thumb);
                                err = "";
                            } else {
                                TextUtils.split(result.detail, "/");
                            }
                        }

                        if (err == null) {
                            err = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(err)) {
                            Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();

                            if (callbackOnFail != null) {
                                mMainHandler.post(callbackOnFail);
                            }
                        }
                    }
                }, params);
            }
        });
    }

    /**
     * 【機能】
     * 複数ファイルを一括転送（プット）し、1件ごとにメッセージとして送信する
     *
     * @param uris 送信ファイル
     * @param callbackOnFail 失敗時のコールバック
     */
    private void doCallTransferPutMultiple(final List<Uri> uris, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<TransferParam> list = new ArrayList<>();
                for (Uri file: uris) {
                    TransferParam params = new TransferParam();
                    params.username = mApp.getUsername();
                    params.password = mApp.getPassword();
                    params.mode = "put";
                    params.file = file;
                    list.add(params);
                }

                // Each file reports through onProgressUpdate and is handled on its own. Successes
                // are sent one message per file, and every failed file shows a toast and posts
                // callbackOnFail, so the callback can run more than once. Only values[0] is read.
                AsyncTaskExecutionHelper.executeParallel(new TransferTaskMultiple(getActivity(), getString(R.string.com_inSending), uris.size()) {
                    @Override
                    protected void onPostExecute(TransferResultMultiple transferResultMultiple) {
                        super.onPostExecute(transferResultMultiple);
                    }

                    @Override
                    protected void onProgressUpdate(TransferResultMultiple... values) {
                        super.onProgressUpdate(values);
                        singleSendFinish(values[0]);
                    }

                    private void singleSendFinish(TransferResultMultiple result) {
                        // Cleanup runs after each file, not once at the end.
                        mPhotoManager.doCleanupImageCapture();

                        String err = null;
                        if (result == null) {
                            // 通信エラー
                            err = getString(R.string.msg_networkDisconnected);
                        } else {
                            // ステータスチェック
                            if ("ok".equals(result.status)) {
                                // 成功
                                doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, result.thumbBase64);
                                err = "";
                            } else {
                                TextUtils.split(result.detail, "/");
                            }
                        }

                        if (err == null) {
                            err = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(err)) {
                            Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();

                            if (callbackOnFail != null) {
                                mMainHandler.post(callbackOnFail);
                            }
                        }
                    }
                }, list);
            }
        });
    }

    /**
     * 【機能】
     * 動画ファイルを転送（プット）し、成功したらメッセージとして送信する
     *
     * @param filePath ファイルパス
     * @param _thumb サムネイル
     * @param callbackOnFail 失敗時のコールバック
     */
    private void doCallVideoPut(final String filePath, final String _thumb, final Runnable callbackOnFail) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The path is turned into a file URI for the upload.
                File videoFile = new File(filePath);

                // アップロード
                MovieParam putParams = new MovieParam();
                putParams.username = mApp.getUsername();
                putParams.password = mApp.getPassword();
                putParams.mode = "put";
                putParams.file = Uri.fromFile(videoFile);

                AsyncTaskExecutionHelper.executeParallel(new MovieTask(getActivity(), getString(R.string.com_inSending)) {
                    @Override
                    protected void onPostExecute(MovieResult result) {
                        super.onPostExecute(result);

                        String err = null;
                        if (result == null) {
                            // 通信エラー
                            err = getString(R.string.msg_networkDisconnected);
                        } else {
                            // ステータスチェック
                            if ("ok".equals(result.status)) {
                                // 成功
                                doSendVideo(result.fid, result.fname, result.ftype, result.fsize, _thumb);
                                err = "";
                            } else {
                                TextUtils.split(result.detail, "/");
                            }
                        }

                        if (err == null) {
                            err = getString(R.string.msg_serverBusy);
                        }

                        if (!TextUtils.isEmpty(err)) {
                            Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();

                            if (callbackOnFail != null) {
                                mMainHandler.post(callbackOnFail);
                            }
                        }
                    }
                }, putParams);
            }
        });
    }

    /**
     * 【機能】
     * 動画メッセージを送信する
     *
     * @param fid
     * @param fname
     * @param ftype
     * @param fsize
     * @param thumb
     * @return 送信できた場合 true
     */
    private boolean doSendVideo(
            String fid, String fname, String ftype, long fsize, String thumb) {

        Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", fname, ftype, fsize));

        ChatInfo.VideoBody _body = new ChatInfo.VideoBody(fid, fname, ftype, fsize);
        ChatInfo.Extra _extra = new ChatInfo.Extra();
        _extra.setThumb(thumb);
        // On success the menu bar is closed and the list refreshed. The failure toast is fixed
        // English text rather than a string resource.
        boolean result = doSendMessageNoToast(_body, _extra);
        if (result) {
            doCloseBottom();
            doRefresh(false, false, true);
        } else {
            Toast.makeText(
                    getApplicationContext(), "Failed to send video. Confirm network connection.", Toast.LENGTH_SHORT).show();
        }
        return result;
    }


    /**
     * Stores a delete message for the given messages, then removes them locally.
     */
    private boolean doSendSyncDelete(List<TalkChatInfo> talkChatInfoList) {
        Logger.dbg("chat", String.format("MESSAGE_SYNC_DELETE"));

        JSONArray array = new JSONArray();
        List<String> list = new ArrayList<String>();
        try {
            for (int i = 0; i < talkChatInfoList.size(); i++) {
                TalkChatInfo tlist = talkChatInfoList.get(i);
                // Every uuid is deleted locally, but only type 1 messages go into the delete
                // notice. Delete messages themselves are stored with type -1.
                list.add(tlist.getUuid());
                // 通常メッセージのみ削除通知に含める
                if (tlist.getType() == 1) {
                    array.put(i, tlist.getUuid());
                }
            }

        } catch (JSONException e) {
            // A JSON error is only logged, and the body is built from whatever was added.
            e.printStackTrace();
        }

        // A MessageDeleteBody is saved with type -1 and denypush 1 by doSendMessageNoToast.
        ChatInfo.MessageDeleteBody _body = new ChatInfo.MessageDeleteBody(array);

        boolean result = doSendMessageNoToast(_body, null);
        // Local rows are removed only after the delete message was saved. If saving fails, nothing
        // is deleted and a toast is shown.
        if (result) {
            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
            // The table is chosen by isFriendPlazaChat().
            if (isFriendPlazaChat()) {
                DbFriendplazaMessage.deleteByUuidList(db, list);
            } else {
                DbExchange.deleteByUuidList(db, list);
            }
            doRefresh(false, false, false);
            changeDisplayNormalMessage();

        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failed_checkConnection, Toast.LENGTH_SHORT).show();
        }
        return result;

    }

}
