/*
 * Hosts a shared drawing session and, when the drawing server confirms a session, writes a draw
 * invitation into the local chat database. It then starts the core service with ACTION_INTERVAL.
 * The base class delivers control results to onReturnedControlResult, which chooses between an
 * ordinary chat path (an exchange row plus a latest_message row) and a Friend Plaza path. The
 * Friend Plaza path first asks the server whether sending is allowed and then writes a
 * friendplaza_message row. Each lifecycle callback is forwarded to a LifecycleDispatcher, and the
 * broadcast receivers are registered and unregistered in matching lifecycle pairs.
 */
package com.renvetro.ss.draw;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaMessage;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import library.draw.BaseDrawActivity;
import library.draw.DrawEntity;
import library.draw.MemberListDialogFragment;

import org.jraf.android.util.activitylifecyclecallbackscompat.app.LifecycleDispatcher;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawActivity extends BaseDrawActivity {
    /**
     * Set only by doRegisterHeadSetReceiver and cleared by doUnRegisterHeadSetReceiver, so a
     * non-null value means the receiver is currently registered with this activity; onDestroy
     * relies on that to decide whether to unregister it.
     */
    private BroadcastReceiver mHeadSetReceiver;
    private NameManager mNameManager;
    private BroadcastReceiver mFinishReceiver;
    /**
     * Created in onCreate only when the launch intent carries extras, bound to the EXTRA_GROUP
     * value; it is registered in onResume and unregistered in onPause, so it only receives
     * broadcasts while the screen is in the foreground.
     */
    private GroupWithDrawReceiver groupWithDrawReceiver;

    /**
     * Each lifecycle method calls this dispatcher right after its super call, so listeners
     * attached through it see the same callback order as the activity itself.
     */
    final LifecycleDispatcher mDispatcher = new LifecycleDispatcher(this);

    /**
     * Room name of the drawing session: set after a successful team-session send, cleared on a
     * "leave" result, and saved under "draw.room" across recreation.
     */
    String mRoom;
    String mTitle;
    /**
     * Request code matched in onActivityResult for the map screen, whose result carries a Uri
     * under the "MAP" extra.
     */
    private final int REQUEST_MAP = 2111;

    // For Friend Plaza
    private FriendPlazaUser mFriendPlazaUser;
    /**
     * Non-null selects the Friend Plaza path in onReturnedControlResult, doSendMessageNoToast and
     * getDisplayName; it is read once from the launch intent.
     */
    private ProgressBar mProgressBar;
    App mApp;
    SQLiteDatabase mDatabase;
    DbHelper mDbHelper;

    /**
     * Ensures at most one team-session chat message per activity instance; it is also set without
     * sending when the member list is null or has more than one entry, so a later one-member
     * result sends nothing.
     */
    boolean mSentMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDispatcher.onCreate(savedInstanceState);

        // mApp must be assigned before the Friend Plaza check or any callback uses it, so this
        // runs before any result can arrive.
        mApp = getApp();
        mDbHelper = DbHelper.getInstance(getApplicationContext());
        mDatabase = mDbHelper.getReadableDatabase();
        mNameManager = new NameManager(this);

        // On recreation the room and title come back from the saved bundle; on a first launch both
        // stay null.
        if (savedInstanceState != null) {
            mRoom = savedInstanceState.getString("draw.room");
            mTitle = savedInstanceState.getString("draw.title");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Stays null for an ordinary chat launch, which keeps every later branch on the normal
            // chat path.
            mFriendPlazaUser = intent.getParcelableExtra(App.EXTRA_FRIENDPLAZA_USER);
            if (getIntent().getExtras() != null) {
                String mGroup = getIntent().getExtras().getString(App.EXTRA_GROUP);
                groupWithDrawReceiver = new GroupWithDrawReceiver(this, mGroup);
            }
        }

        // Hidden, centered overlay added above the fragment's content; getProgressBar hands it out
        // so the fragment can show and hide it.
        mProgressBar = new ProgressBar(getApplicationContext());
        mProgressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addContentView(mProgressBar, params);

        // アプリ終了の通知を受けたら画面を閉じる
        mFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DrawActivity.this.finish();
            }
        };
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .registerReceiver(mFinishReceiver, new IntentFilter(App.ACTION_APPLICATION_FINISH));
    }

    @Override
    protected void onStart() {
        super.onStart();
        mDispatcher.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume and is undone in onPause, keeping the pair balanced
        // however often the screen is paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_GROUP_WITHDRAW);
        LocalBroadcastManager.getInstance(this).registerReceiver(groupWithDrawReceiver, filter);
        mDispatcher.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mDispatcher.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        mDispatcher.onSaveInstanceState(savedState);

        savedState.putString("draw.room", mRoom);

    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
        mDispatcher.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a receiver that is still registered is removed; doUnRegisterHeadSetReceiver also
        // checks and then clears the field.
        if (mHeadSetReceiver != null) {
            doUnRegisterHeadSetReceiver();
        }
        mDispatcher.onDestroy();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFinishReceiver);
    }

    @Override
    protected Fragment createFragment() {
        // Factory called by the base class; the DrawFragment it returns is what getFragment later
        // yields and what the instanceof checks below expect.
        return new DrawFragment();
    }

    @Override
    public void onReturnedControlResult(DrawEntity.ControlData data, DrawEntity.ControlResult result) {
        // Only status 200 is handled here; any other status reaches the base class alone. A "new"
        // act sends the invitation at once, "team" sends it at most once depending on the member
        // count, and "leave" forgets the room.
        super.onReturnedControlResult(data, result);

        String act = data.act;
        if (result.status == 200) {
            if ("new".equals(act)) {
                // チャットにメッセージを送信する
                boolean sent = doSendDraw(result.room, act, null);
                // On success the core service is started with ACTION_INTERVAL; on failure
                // doSendDraw has already shown a toast, so the screen only closes.
                if (sent) {
                    Intent service = Intents.getCoreServiceIntent(getApplicationContext());
                    service.setAction(App.ACTION_INTERVAL);
                    startService(service);
                } else {
                    finish();
                }
            } else if ("team".equals(act)) {
                Fragment f = getFragment();
                // Returns early when the fragment is not a DrawFragment or already has a feature
                // receiver; in both cases nothing is sent and mSentMessage is left as it was.
                if (!(f instanceof DrawFragment) || ((DrawFragment) f).hasFeatureReceiver()) return;

                // メンバーが複数人数かでメッセージ送信機能を変更する
                if (result.members == null || result.members.length > 1) {
                    mSentMessage = true;
                } else if (!mSentMessage) {
                    // チャットにメッセージを送信する
                    mSentMessage = true;
                    // Ordinary chat writes the message immediately, while Friend Plaza first asks
                    // the server through executeCheckUserStatus.
                    if (mFriendPlazaUser == null) {
                        boolean sent = doSendDraw(result.room, act, null);
                        if (sent) {
                            mRoom = result.room;
                            Intent service = Intents.getCoreServiceIntent(getApplicationContext());
                            service.setAction(App.ACTION_INTERVAL);
                            startService(service);
                        } else {
                            finish();
                        }
                    } else {
                        // Both flags are true, so when the network is unavailable
                        // executeCheckUserStatus shows a toast and returns without calling this
                        // callback; the activity stays open and mSentMessage is already true.
                        executeCheckUserStatus(true, true, new ApiRequester.ApiVFinishCallback() {
                            @Override
                            public void callback(String json) {
                                // An empty response is treated as a lost connection: a toast is
                                // shown and the screen closes.
                                if (!TextUtils.isEmpty(json)) {
                                    try {
                                        JSONObject response = new JSONObject(json);
                                        // Only http_status 200 together with code "2000" leads to
                                        // the send; on success mRoom and the service start are
                                        // handled exactly as in the ordinary chat path.
                                        if (response.getInt("http_status") == 200) {
                                            if (response.getString("code").equals("2000")) {
                                                boolean sent = doSendDraw(result.room, act, null);
                                                if (sent) {
                                                    mRoom = result.room;
                                                    Intent service = Intents.getCoreServiceIntent(getApplicationContext());
                                                    service.setAction(App.ACTION_INTERVAL);
                                                    startService(service);
                                                } else {
                                                    Toast.makeText(getApplicationContext(),
                                                            getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
                                                    finish();
                                                }
                                            } else {
                                                // Codes "2001", "2002" and "2003" each show a toast,
                                                // broadcast ACTION_FRIEND_PLAZA_DELETED and close
                                                // the screen; any other code leaves the activity
                                                // open with nothing sent.
                                                boolean needToFinish = false;
                                                if (response.getString("code").equals("2001")) {
                                                    Toast.makeText(getApplicationContext(),
                                                            getString(R.string.msg_err_friend_not_open), Toast.LENGTH_SHORT).show();
                                                    needToFinish = true;
                                                } else if (response.getString("code").equals("2002")){
                                                    Toast.makeText(getApplicationContext(),
                                                            getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                                                    needToFinish = true;
                                                } else if (response.getString("code").equals("2003")){
                                                    Toast.makeText(getApplicationContext(),
                                                            getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                                                    needToFinish = true;
                                                }

                                                if (needToFinish) {
                                                    LocalBroadcastManager.getInstance(getApplicationContext())
                                                            .sendBroadcast(new Intent(App.ACTION_FRIEND_PLAZA_DELETED));

                                                    finish();
                                                }
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        // getInt or getString on a missing or mistyped field
                                        // throws and lands here, which closes the screen without a
                                        // toast.
                                        e.printStackTrace();
                                        finish();
                                    }
                                } else {
                                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                }
            } else if ("leave".equals(act)) {
                // Clearing the room means a later onSaveInstanceState stores null for "draw.room".
                mRoom = null;
            }
        }
    }

    @Override
    public CharSequence getDisplayName(DrawEntity.Client client) {
        // Uses the nickname sent by the drawing server when present. Otherwise it uses the Friend
        // Plaza partner's nickname if the account matches that partner, and falls back to
        // NameManager with a jid built by appending a fixed domain suffix to the account.
        String nickname = client.nickname;
        String jid = client.account + "@talk.example";
        if (TextUtils.isEmpty(nickname)) {
            if (mFriendPlazaUser != null && client.account.equals(mFriendPlazaUser.username)) {
                nickname = mFriendPlazaUser.nickname;
            } else {
                nickname = mNameManager.getPriorityName(jid);
            }
        }
        return nickname;
    }

    public App getApp() {
        // Cast is valid only while the manifest declares App as the application class.
        return (App) getApplication();
    }

    /**
     * 会話にメッセージを送信します（同期）。
     *
     * @param body     送信するメッセージのボディ
     * @param extra    送信するメッセージの追加情報
     * @return メッセージの送信に成功した場合は true
     */
    private boolean doSendMessageNoToast(ChatInfo.Body body, ChatInfo.Extra extra) {
        // Writes the message into the local database only, inside a single transaction, with send
        // and read both 0. It returns true only when the transaction block completes; any
        // exception is logged and gives false, and the caller decides what to show.
        boolean result = false;	// 結果

        // パラメーターの取得
        String rawBody = (body != null) ? body.toRawBody() : "";
        String rawExtra = (extra != null) ? extra.toRawExtra() : "";

        // パラメーターのチェック
        if (TextUtils.isEmpty(rawBody) || rawBody.trim().length() < 1) {
            return false;
        }

        // メッセージ送信
        try {
            // The same uuid goes into both the exchange row and its latest_message mirror, tying
            // them together.
            String uuid = UUID.randomUUID().toString();

            App app = (App)getApplication();
            Intent intent = getIntent();

            // Which of these launch extras is non-empty decides which latest_message row is looked
            // up below.
            String party = intent.getStringExtra(App.EXTRA_PARTY);
            String user = intent.getStringExtra(App.EXTRA_USER);
            String guser = intent.getStringExtra(App.EXTRA_GROUP);

            SQLiteDatabase database = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
            // endTransaction in the finally block rolls back both rows unless
            // setTransactionSuccessful was reached, so the exchange and latest_message rows are
            // saved together or not at all.
            database.beginTransaction();
            try {
                if (mFriendPlazaUser == null) {
                    DbExchange exchange = new DbExchange();
                    exchange.aid = app.getAID();
                    exchange.party = party;
                    exchange.user = user;
                    exchange.type = 1;
                    exchange.body = rawBody;
                    exchange.extra = rawExtra;
                    exchange.send = 0;
                    exchange.datetime = new Date();
                    exchange.read = 0;
                    exchange.uuid = uuid;
                    exchange.guser = guser;
                    exchange.biz = false;
                    exchange.save(database);

                    DbLatestMessage latest = new DbLatestMessage();
                    String query;
                    String[] args;

                    // Lookup precedence is party first, then group, then a one-to-one row whose
                    // party and guser are both empty; COALESCE turns a null LENGTH into 0, so null
                    // and empty columns both count as empty.
                    if (!TextUtils.isEmpty(party)) {
                        query = "SELECT latest_message._id FROM latest_message "
                                + "WHERE 1=1 "
                                + "AND latest_message.aid = ? "
                                + "AND latest_message.party = ?";
                        args = new String[] { Long.toString(app.getAID()), party };
                    } else if (!TextUtils.isEmpty(guser)) {
                        query = "SELECT latest_message._id FROM latest_message "
                                + "WHERE 1=1 "
                                + "AND latest_message.aid = ? "
                                + "AND latest_message.guser = ?";
                        args = new String[] { Long.toString(app.getAID()), guser };
                    } else {
                        query = "SELECT latest_message._id FROM latest_message "
                                + "WHERE 1=1 "
                                + "AND latest_message.aid = ? "
                                + "AND latest_message.user = ?"
                                + " AND COALESCE(LENGTH(latest_message.party),0) < 1"
                                + " AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                        args = new String[] { Long.toString(app.getAID()), String.valueOf(user) };
                    }

                    Cursor cursor = database.rawQuery(query, args);
                    // When a matching row exists, its id is copied into latest so the save targets
                    // that row; otherwise id keeps its default value.
                    if (cursor != null && cursor.moveToFirst()) {
                        latest.id = cursor.getLong(0);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    // Copies every message field from the exchange, so the latest row mirrors the
                    // newest message for that conversation.
                    latest.aid = exchange.aid;
                    latest.party = exchange.party;
                    latest.user = exchange.user;
                    latest.type = exchange.type;
                    latest.body = exchange.body;
                    latest.extra = exchange.extra;
                    latest.datetime = exchange.datetime;
                    latest.uuid = exchange.uuid;
                    latest.guser = exchange.guser;
                    latest.biz = exchange.biz;
                    latest.save(database);
                } else {
                    // Friend Plaza messages are stored as a single row keyed by the partner's id,
                    // and no latest_message row is touched.
                    DbFriendplazaMessage friendplazaMessage = new DbFriendplazaMessage();
                    friendplazaMessage.userId = mFriendPlazaUser.id;
                    friendplazaMessage.user = user;
                    friendplazaMessage.type = 1;
                    friendplazaMessage.body = rawBody;
                    friendplazaMessage.extra = rawExtra;
                    friendplazaMessage.send = 0;
                    friendplazaMessage.datetime = new Date();
                    friendplazaMessage.read = 0;
                    friendplazaMessage.uuid = uuid;

                    friendplazaMessage.save(database);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // Reached only when the transaction block throws nothing, so true means the write
            // committed.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 描画のためにチャットにメッセージを送信します。
     * @param room 接続している部屋名
     * @param act 描画コマンド
     * @param members 接続者
     * @return 送信に成功した場合にtrueを返却する
     */
    private boolean doSendDraw(String room, String act, DrawEntity.ControlResult.Member[] members) {
        Logger.dbg("chat", String.format("DRAW: room=%s / act=%s", room, act));
        // The body carries only the room name, and the null extra becomes an empty raw extra in
        // doSendMessageNoToast.
        ChatInfo.Body body = new ChatInfo.DrawBody(room);
        boolean sent = doSendMessageNoToast(body, null);
        // The failure toast is shown here, so the callers only have to decide whether to close the
        // screen.
        if (!sent) {
            Toast.makeText(this.getApplicationContext(), R.string.dr_msg_err_failedToSendDraw, Toast.LENGTH_SHORT).show();
        }
        return sent;
    }

    @Override
    public void UserReportTask(String jid, ArrayList<MemberListDialogFragment.Item> mMemberInfo) {

        Logger.dbg("UserReportTask", "UserReportTask");
        // With a member list the user first picks whom to report; with null the report screen
        // opens directly for the given jid.
        if( mMemberInfo != null ){
            // メンバー選択画面へ遷移
            startActivity(Intents.getUserReportSelectMemberActivity(this,mMemberInfo));
        }else{
            // 通報画面へ遷移
            startActivity(Intents.getUserReportActivity(this,jid));
        }
    }

    private void openReportDialog(final String jid) {
        // Shows a WebView report page in a dialog without padding. The page URL carries the jid,
        // the current locale's language and the account's username as query parameters.
        LayoutInflater inflater = getLayoutInflater();
        View reportView = inflater.inflate(R.layout.include_user_report, null);
        final WebView webView = reportView.findViewById(R.id.myReportPageView);
        webView.setWebViewClient(new WebViewClient());
        String url = "https://service.example/inapp/draw_violation/report.php?jid=" + jid + "&llang=" + getResources().getConfiguration().locale.getLanguage() + "&user=" + mApp.getUsername();
        webView.loadUrl(url);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(reportView, 0, 0, 0, 0);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Clearing both window flags lets the dialog take focus and the input method, so
                // form fields in the WebView can receive typing and the keyboard can be shown.
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(webView, 0);
            }
        });
        alertDialog.show();
    }

    public void doRegisterHeadSetReceiver(BroadcastReceiver headSetReceiver, IntentFilter headSetFIlter) {
        // Registers on the activity context; the field is what later lets onDestroy and
        // doUnRegisterHeadSetReceiver know there is something to remove.
        mHeadSetReceiver = headSetReceiver;
        registerReceiver(mHeadSetReceiver, headSetFIlter);
    }

    public void doUnRegisterHeadSetReceiver() {
        // Nulling the field after unregistering makes a second call a no-op.
        if (mHeadSetReceiver != null) {
            unregisterReceiver(mHeadSetReceiver);
            mHeadSetReceiver = null;
        }
    }

    @Override
    public void onNeutralButtonClicked(int which) {
        // 何もしない
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Map results pass only the path of the returned Uri to the fragment, while request code
        // 101 forwards the whole result to the fragment; cancelled map results and other codes
        // stop after the super call.
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == REQUEST_MAP ) { // 地図Activity
            if( resultCode == RESULT_OK && super.getFragment() instanceof DrawFragment) {
                Uri uri = (Uri) data.getParcelableExtra("MAP");
                ((DrawFragment)super.getFragment()).ReceiveImageCrop(uri.getPath());
            }
        } else if (requestCode == 101) {
            Fragment fragment = getFragment();
            if (fragment instanceof DrawFragment) {
                ((DrawFragment) fragment).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * Check user status for Friend Plaza
     *
     * @param isLast
     */
    private void executeCheckUserStatus(boolean isLast, boolean isHideWaitDlg, ApiRequester.ApiVFinishCallback callback) {
        // ネット接続が出来ない場合は、処理を終わる。
        if (!mApp.isNetworkAvailable() && isHideWaitDlg && isLast) {
            // Reached only when the network is unavailable and both flags are true; the method
            // returns without invoking the callback. With either flag false, the request is sent
            // even when offline.
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle params = new Bundle();
        // The partner id is always sent, while is_contact is added only when isLast is true.
        params.putLong("id", mFriendPlazaUser.id);
        if (isLast) {
            params.putBoolean("is_contact", isLast);
        }

        // The POST runs through ApiRequester's parallel executor, and the callback receives the
        // raw JSON text that onReturnedControlResult parses.
        ApiRequester.executeParallel(mApp, "https://service.example/service/v1/friend_circle/send_confirm", BaseApiTaskWithToken.METHOD.POST, params, callback);
    }
}
