/*
 * Shows the drawing rules page in a WebView and, once the user agrees, forwards to the Intent it
 * was launched with. initByIntent reads every input from the launch Intent's extras, and
 * onNewIntent replaces that state. onClick picks the path on agree from the calling screen and the
 * referrer: it starts the target directly, or first registers the user as a room member through a
 * server POST. After navigation, one-time help is shown, guarded by two boolean preference flags.
 * A group-withdraw receiver is registered in doInitialize and unregistered in doFinalize, so those
 * two calls must stay paired.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.service.NotifyMessageService;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.task.HelpJsonTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.DrawRoomSessionInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.HelpInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.DrawHelpUtil;

import java.util.Locale;

import library.socialshare.util.AsyncTaskExecutionHelper;

/**
 * お絵描き機能を開始する際の同意窓を表示する.
 */
public class DrawRuleActivity extends BaseNonboundActivity implements View.OnClickListener {

    /**
     * The anonymous Object's enclosing class is this activity, so TAG resolves to its simple class
     * name without writing it as a literal.
     */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    /**
     * These fully qualified names are compared with the "Activity" extra to decide whether the
     * caller was a chat screen or the menu.
     */
    private static final String DRAW_SELECT_ACTIVITY = DrawSelectActivity.class.getName();
    private static final String DRAW_ROOM_DETAIL_ACTIVITY = DrawRoomDetailActivity.class.getName();
    private static final String NOTIFY_MESSAGE_SERVICE = NotifyMessageService.class.getName();

    /**
     * Preference keys for one-time help; an absent key reads as true (first use) and is set to
     * false when the help is shown.
     */
    private static final String FIRST_DRAW_PREF = "FirstDraw";
    public static final String FIRST_DRAW_ROOM_PREF = "FirstDrawRoom";
    /**
     * Value of the "Activity" extra; null means the caller gave no origin, which takes the menu
     * path in onClick.
     */
    private String fromIntent;

    private GroupWithDrawReceiver groupWithDrawReceiver;

    private ImageButton myClose;
    private WebView myRuleView;
    private Button myAgree;
    private Button myCancel;
    private ProgressBar myProgressBar;

    private String mReferrer;
    /**
     * Intent to start after agreement, taken from EXTRA_INTENT; when null, agreeing only closes
     * this screen.
     */
    private Intent mIntent;
    /**
     * Session id sent to the member-registration API; -1 when the launch Intent has no such extra.
     */
    private int mDrawRoomSessionId;
    /**
     * When true, agreeing from a room referrer registers the user on the server before the room is
     * opened.
     */
    private boolean isEnterWithPost;
    private SharedPreferences preferences;

    @Override
    protected void doCreate() {
        // The layout must be set before getViewById, or every lookup below has nothing to find.
        setContentView(R.layout.activity_draw_rule);

        myClose = getViewById(R.id.myClose);
        myRuleView = getViewById(R.id.myRuleView);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to another app.
        myRuleView.setWebViewClient(new WebViewClient());
        myAgree = getViewById(R.id.myAgree);
        myCancel = getViewById(R.id.myCancel);
        myProgressBar = getViewById(R.id.myProgressBar);

        myClose.setOnClickListener(this);
        myAgree.setOnClickListener(this);
        myCancel.setOnClickListener(this);

        // 既に利用したことがあるかチェックするために実装
        preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        // 退会ブロードキャスト受信設定
        String mGroupId = getIntent().getStringExtra(App.EXTRA_GROUP);
        // The group id comes from the first launch Intent only; onNewIntent does not rebuild the
        // receiver.
        groupWithDrawReceiver = new GroupWithDrawReceiver(this, mGroupId);

        // Runs after the views are bound, because it loads the rule URL into myRuleView.
        initByIntent(getIntent());
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doInitialize() {
        // 開始アニメーション
        overridePendingTransition(R.anim.popup_in, 0);

        // 退会イベント受信
        IntentFilter intentFilterGroupWithDraw = new IntentFilter();
        intentFilterGroupWithDraw.addAction(App.ACTION_GROUP_WITHDRAW);
        // Registration is undone in doFinalize; both use the same receiver instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                groupWithDrawReceiver, intentFilterGroupWithDraw);
    }

    @Override
    protected void doFinalize() {
        // 終了アニメーション
        overridePendingTransition(0, R.anim.popup_out);

        // 退会イベント解除
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                groupWithDrawReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new Intent overwrites all state from the previous one, including the target Intent and
        // referrer.
        initByIntent(intent);
    }

    @Override
    // タッチイベントを取得する
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The decor view's hit rectangle is treated as the dialog bounds; a touch outside it
        // finishes the activity, and the event is still passed on to super.
        Rect r = new Rect();
        getWindow().getDecorView().getHitRect(r);
        // タッチ位置がダイアログのサイズ内ならtrue
        if (!r.contains((int) ev.getX(), (int) ev.getY())) {
            finish();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.myClose:
                finish();
                break;
            // On agree, the "private" referrer sets an app-wide flag first, then navigation is
            // chosen by origin and referrer.
            case R.id.myAgree:
                // 同意のタップの場合、意識的に同意行為を行ったという意味で、
                // 対話相手に対するPrivate設定の通知に対する承諾が可能.
                // 該当処理のタイミングを合せるためのフラグ設定
                if (("private").equals(mReferrer)) {
                    mApp.setDrawAgreePrivate(true);
                }
                if (mIntent != null) {
                    // Example: origin DrawRoomDetailActivity, referrer "waiwai_enter" and
                    // enter-with-post true calls the API; with it false, the room opens at once
                    // with the help image id attached.
                    if (fromIntent != null
                            && (fromIntent.equals(DRAW_ROOM_DETAIL_ACTIVITY) || fromIntent.equals(NOTIFY_MESSAGE_SERVICE))) {
                        // 対話から遷移した場合
                        if (("waiwai_enter").equals(mReferrer) || ("waiwai_init").equals(mReferrer)) {
                            if (isEnterWithPost) {
                                doExecuteEnterRoomApi();
                            } else {
                                // The target is started before the help activity, so the help
                                // screen opens on top of the room.
                                finish();
                                mIntent.putExtra(Intents.INTENT_KEY_IMAGE_RESID, R.drawable.circle_help);
                                startActivity(mIntent);
                                if (getFirstDrawRoom()) {
                                    doDrawRoomHelp();
                                }
                            }
                        } else {
                            // Chat origins with other referrers use the general first-draw flag
                            // and the downloaded help, not the room help.
                            finish();
                            startActivity(mIntent);
                            if (getFirstDraw()) {
                                doDrawHelp();
                            }
                        }
                    } else {
                        // メニューから遷移した場合
                        finish();
                        startActivity(mIntent);
                        if (getFirstDraw()) {
                            doDrawHelp();
                        }
                    }
                } else {
                    // With no target Intent, agreement just closes the dialog.
                    finish();
                }
                break;
            case R.id.myCancel:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * お絵描きルームへの入室処理.
     */
    private void doExecuteEnterRoomApi() {
        Bundle param = new Bundle();
        // The id is sent as a string; when the extra was absent, this is "-1".
        param.putString("draw_room_session_id", String.valueOf(mDrawRoomSessionId));
        // The progress bar stays visible until the callback hides it, whatever the outcome.
        myProgressBar.setVisibility(View.VISIBLE);
        ApiRequester.executeParallel(mApp, "https://chat-service.example/service/v1/draw_room_session_members",
                BaseApiTaskWithToken.METHOD.POST, param, new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String json) {
                        myProgressBar.setVisibility(View.GONE);
                        // A null body means no response was received; the user gets a network
                        // message and the dialog closes.
                        if (json == null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Gson gson = new Gson();
                            DrawRoomSessionInfo info = gson.fromJson(json, DrawRoomSessionInfo.class);
                            int error = info.code;
                            // Code 4030 and any code not handled below give a server-error toast
                            // and close the dialog; 0 is the only path that opens the room.
                            if (error == 4030) {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                // A closed-room result is detected either by code 4041 or by the
                                // is_closed field, even with other codes.
                                if (error == 4041
                                        || info.is_closed) {
                                    // The dialog closes this activity from its OK button, so
                                    // finish is not called here.
                                    showConfirmDialog(getString(R.string.msg_err_room_already_closed));
                                } else if (error == 5031) {
                                    showConfirmDialog(getString(R.string.msg_err_room_max_member_failed));
                                } else if (error == 0) {
                                    finish();
                                    startActivity(mIntent);
                                    if (getFirstDrawRoom()) {
                                        doDrawRoomHelp();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * お絵描き説明の表示（対話外から遷移）.
     */
    private void doDrawHelp() {
        // The flag is cleared before the download starts, so this help is not offered again even
        // if the fetch below fails.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FIRST_DRAW_PREF, false);
        editor.commit();

        // The help parameters are built from the default locale string, for example "ja_JP".
        Bundle param = DrawHelpUtil.getBundle(Locale.getDefault().toString());

        AsyncTaskExecutionHelper.executeParallel(new HelpJsonTask("https://chat-service.example/data/v1/oekaki_help",
                this) {
            @Override
            protected void onPostExecute(HelpInfo result) {
                // The toast uses the application context, because this activity has normally
                // already finished by the time the result arrives.
                if (result == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A "png" result is passed as bytes to DrawHelpActivity, "json" shows a read
                // error, and any other type is ignored.
                if (result.getMimeType().equals("png")) {
                    // PNGの場合
                    byte[] mBitmapBin = DrawHelpUtil.getByte(result.getBitmap());
                    Intent intent = new Intent(DrawRuleActivity.this,
                            DrawHelpActivity.class);
                    intent.putExtra(Intents.INTENT_KEY_IMAGE_BIN,
                            mBitmapBin);
                    startActivity(intent);
                } else if (result.getMimeType().equals("json")) {
                    Toast.makeText(DrawRuleActivity.this,
                            R.string.msg_err_readFile, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }, new Bundle[]{param});
    }

    /**
     * お絵描き説明の表示（対話内から遷移）.
     */
    private void doDrawRoomHelp() {
        // Room help uses a bundled drawable rather than a download, so it needs no network.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FIRST_DRAW_ROOM_PREF, false);
        editor.commit();

        Intent intent = new Intent(DrawRuleActivity.this,
                DrawHelpActivity.class);
        intent.putExtra(Intents.INTENT_KEY_IMAGE_RESID, R.drawable.circle_help);
        startActivity(intent);
    }

    private boolean getFirstDraw() {
        // Defaults to true, so a fresh install counts as first use.
        return preferences.getBoolean(FIRST_DRAW_PREF, true);
    }

    private boolean getFirstDrawRoom() {
        return preferences.getBoolean(FIRST_DRAW_ROOM_PREF, true);
    }

    /**
     * 確認ダイアログを表示.
     */
    private void showConfirmDialog(String message) {
        // The dialog cannot be cancelled; only OK closes it, and that also finishes this activity.
        new CustomAlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Intentによる初期化処理.
     */
    private void initByIntent(Intent intent) {
        // A null Intent leaves the earlier state unchanged.
        if (intent == null) {
            return;
        }

        fromIntent = intent.getStringExtra("Activity");
        // EXTRA_TEXT carries the URL of the rules page shown above the buttons.
        myRuleView.loadUrl(intent.getStringExtra(Intent.EXTRA_TEXT));
        mReferrer = intent.getStringExtra(Intent.EXTRA_REFERRER);
        mIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        mDrawRoomSessionId = intent.getIntExtra("draw.draw_room_session_id", -1);
        isEnterWithPost = intent.getBooleanExtra("draw.draw_room_enter_withpost", false);
    }
}
