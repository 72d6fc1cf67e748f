/*
 * Shows one drawing room session, identified by a room id taken from the launching Intent, and
 * lets the user create, reserve, cancel, start, close or enter it. doStartup and the header's
 * update button call doGetRefreshView, which fetches the session with a GET and parses the JSON
 * into mRoomSessionInfo. getCurrentDisplayMode turns that response into one of nine display modes,
 * and applyDisplayMode shows only the matching views and buttons. Each button goes through onClick
 * to a handler that sends a POST or DELETE through ApiRequester; the callback then redraws the
 * view, clears it, or opens a dialog that fetches again when closed. isInitialized records whether
 * a fetch has succeeded; until one has, a failed fetch closes the screen.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renvetro.ss.common.RequiredLabeledTextView;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.DrawRoomMemberInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.DrawRoomSessionInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.DrawRoomSessionMemberInfo;
import com.renvetro.ss.teamnote_chatt.ui.adapter.DrawRoomMemberListAdapter;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.ArrayList;

import library.draw.DrawRoomUtil;

/**
 * Implements View.OnClickListener so that one onClick method can route all six action buttons,
 * with the layout id choosing the handler. Every server call runs asynchronously, and its results
 * come back in callbacks that read and write the fields below.
 */
public class DrawRoomDetailActivity extends BaseBoundActivity implements View.OnClickListener {

    private static final String TAG = DrawRoomDetailActivity.class.getSimpleName();

    /**
     * Display modes returned by getCurrentDisplayMode and applied by applyDisplayMode. A value
     * that matches none of them, such as the -1 fallback, changes no view and only resets
     * isEnterWithPost.
     */
    private static final int DISPLAY_MODE_CREATE = 0;
    private static final int DISPLAY_MODE_RESERVE = 1;
    private static final int DISPLAY_MODE_CANCEL_RESERVE = 2;
    private static final int DISPLAY_MODE_ENTER_WITH_POST = 3;
    private static final int DISPLAY_MODE_ENTER_WITHOUT_POST = 4;
    private static final int DISPLAY_MODE_START_CLOSE = 5;
    private static final int DISPLAY_MODE_ENTER_WITH_POST_CLOSE = 6;
    private static final int DISPLAY_MODE_CLOSE = 7;
    private static final int DISPLAY_MODE_FULL = 8;
    /**
     * Used with the current topic length and a fixed 20 as the second value, so a 7-character
     * topic shows as "7/20". The 20 is only displayed; nothing in this class limits the input to
     * it.
     */
    private static final String COUNT_FORMAT = "%d/%d";

    /**
     * Read from the Intent in doCreate. It is -1 when the extra is missing, and it is sent in the
     * GET, create and close requests.
     */
    private int mDrawRoomId;
    /**
     * Room capacity from the Intent. The default of 0 turns the full-room checks in
     * getCurrentDisplayMode off, because each check first requires a value above 0.
     */
    private int mMaxMemberCount;
    /**
     * Becomes true once a GET returns code 0 or 4041. Until then, every failed fetch finishes the
     * activity; after that, a failure only shows a toast and keeps the current view.
     */
    private boolean isInitialized;
    /**
     * Set to true by applyDisplayMode only for DISPLAY_MODE_ENTER_WITH_POST and
     * DISPLAY_MODE_ENTER_WITH_POST_CLOSE, and passed to getEnterRoomIntent by doClickEnterRoom.
     */
    private boolean isEnterWithPost;
    /**
     * Written as a side effect of getCurrentDisplayMode, which compares the app username with
     * opened_username.
     */
    private boolean isOwnerMyself;

    private TextView myTopic;
    private EditText myTopicEdit;
    private LinearLayout myTopicEditLayout;
    private ListView myMemberList;
    private TextView myOpenTime;
    private TextView myChatTime;
    private TextView myTopicRemain;
    private TextView myChatRemainTime;
    private Button myCreateRoom;
    private Button myReserveRoom;
    private Button myCancelReserveRoom;
    private Button myChatStart;
    private Button myCloseRoom;
    private Button myEnterRoom;
    private TextView myHelpMessage;
    private ProgressBar myProgressBar;
    private RequiredLabeledTextView myTopicLabel;

    /**
     * Holds the last parsed session response. It is replaced by each GET, create and close
     * response, including error responses. Reserve and cancel responses are parsed into a separate
     * object and leave it as it was. Its id, draw_room_no and members are read by later clicks.
     */
    DrawRoomSessionInfo mRoomSessionInfo;
    private HeaderManager mHeaderManager;
    /**
     * The same list instance is handed to the adapter, so the clear and addAll calls on mList must
     * be followed by notifyDataSetChanged for the list view to update.
     */
    private ArrayList<DrawRoomMemberInfo> mList;
    private DrawRoomMemberListAdapter mAdapter;

    @Override
    protected void doCreate() {
        // 画面描画
        if (mApp.getLargeFontMode()) {
            // Large-font mode switches to a different layout. Both layouts must contain every id
            // looked up below, because each lookup is cast and then used without a null check.
            setContentView(R.layout.activity_draw_room_detai_simple);
        } else {
            setContentView(R.layout.activity_draw_room_detail);
        }
        // パーツ取得
        myTopic = (TextView) getViewById(R.id.myTopic);
        myTopicLabel = (RequiredLabeledTextView) getViewById(R.id.myTopicLabel);
        myTopicEditLayout = (LinearLayout) getViewById(R.id.myTopicEditLayout);
        myTopicEdit = (EditText) getViewById(R.id.myTopicEdit);
        myTopicRemain = (TextView) getViewById(R.id.myTopicRemain);
        myMemberList = (ListView) getViewById(R.id.myMemberList);
        myOpenTime = (TextView) getViewById(R.id.myOpenTime);
        myChatTime = (TextView) getViewById(R.id.myChatTime);
        myChatRemainTime = (TextView) getViewById(R.id.myChatRemainTime);
        myCreateRoom = (Button) getViewById(R.id.myCreateRoom);
        myReserveRoom = (Button) getViewById(R.id.myReserveRoom);
        myCancelReserveRoom = (Button) getViewById(R.id.myCancelReserveRoom);
        myChatStart = (Button) getViewById(R.id.myChatStart);
        myCloseRoom = (Button) getViewById(R.id.myCloseRoom);
        myEnterRoom = (Button) getViewById(R.id.myEnterRoom);
        myHelpMessage = (TextView) getViewById(R.id.myHelpMessage);
        myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);

        // イベント
        myCreateRoom.setOnClickListener(this);
        myReserveRoom.setOnClickListener(this);
        myCancelReserveRoom.setOnClickListener(this);
        myChatStart.setOnClickListener(this);
        myCloseRoom.setOnClickListener(this);
        myEnterRoom.setOnClickListener(this);

        // Only afterTextChanged does any work. It refreshes the counter after every edit, using
        // the whole current text length.
        myTopicEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                myTopicRemain.setText(String.format(COUNT_FORMAT, text.length(), 20));
            }
        });

        // 引数
        Intent intent = getIntent();
        // Both values keep their defaults (0, from field initialisation) when there is no Intent,
        // and fall back to -1 and 0 when an extra is absent.
        if (intent != null) {
            mDrawRoomId = intent.getIntExtra(App.EXTRA_DRAW_ROOM_ID, -1);
            mMaxMemberCount = intent.getIntExtra(App.EXTRA_DRAW_ROOM_MAX_MEMBER_COUNT, 0);
        }

        // The header title is formatted with the room id. The left button is shown as back, and
        // the right button is relabelled as update and made to run a new fetch.
        mHeaderManager = new HeaderManager(this, null,
                getString(R.string.iso_room_title, mDrawRoomId), mHeaderOnClickListener);
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
        Button btnRight = (Button) mHeaderManager.getBtnRight();
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.com_update);
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doGetRefreshView();
            }
        });

        // The adapter is bound to an empty list here. doRefreshView fills the list only after a
        // successful fetch.
        mList = new ArrayList<>();
        mAdapter = new DrawRoomMemberListAdapter(getApplicationContext(),
                R.layout.listitem_room_member, mList);
        myMemberList.setAdapter(mAdapter);
    }

    /**
     * The field initializer runs when the activity is constructed, before doCreate, so this
     * listener already exists when the HeaderManager is built at the top of doCreate.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(
            this);

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doStartup() {
        // Sets the counter before the first fetch, so an empty topic field reads "0/20".
        myTopicRemain.setText(String.format(COUNT_FORMAT, myTopicEdit.getText().length(), 20));
        doGetRefreshView();
    }

    /**
     * Loads the session for mDrawRoomId and redraws the screen. It is called at startup, by the
     * header update button, and whenever a confirm dialog closes. The progress bar is shown before
     * the request and hidden first thing in the callback, on every result path.
     */
    private void doGetRefreshView() {
        // 通信可否を判断する
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_err_checkConnection),
                    Toast.LENGTH_SHORT).show();
            if (!isInitialized) {
                finish();
            }
            return;
        }

        // 通信中
        myProgressBar.setVisibility(View.VISIBLE);
        // 変数を用意する
        Bundle args = new Bundle();
        // The room id is sent here as an int; the create and close calls send the same key as a
        // String.
        args.putInt("draw_room_id", mDrawRoomId);
        // サーバーにGETする
        ApiRequester.executeParallel(mApp, "https://api.example/service/v1/draw_room_sessions",
                BaseApiTaskWithToken.METHOD.GET, args,
                new ApiRequester.ApiVFinishCallback() {

                    @Override
                    public void callback(String data) {
                        // 通信終了
                        myProgressBar.setVisibility(View.GONE);
                        // 通信エラーの場合(data == NULL)
                        if (data == null) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                            if (!isInitialized) {
                                finish();
                            }
                        } else {
                            // 通信OKの場合、取得した内容から画面表示を変更する
                            mRoomSessionInfo = new Gson().fromJson(data,
                                    DrawRoomSessionInfo.class);
                            if (mRoomSessionInfo != null) {
                                // Code 4041 counts as a successful load: the screen is marked
                                // initialized and reset into create mode, so the user can start a
                                // new session with a topic.
                                if (mRoomSessionInfo.code == 4041) {
                                    isInitialized = true;
                                    doClearView();
                                } else if (mRoomSessionInfo.code == 4030) {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            getString(R.string.msg_err_server_connect_error),
                                            Toast.LENGTH_SHORT).show();
                                    if (!isInitialized) {
                                        finish();
                                    }
                                } else if (mRoomSessionInfo.code == 0) {
                                    // Code 0 carries a full session, and doRefreshView reads its
                                    // members, times and topic.
                                    isInitialized = true;
                                    doRefreshView();
                                } else {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            getString(R.string.msg_err_server_connect_error),
                                            Toast.LENGTH_SHORT).show();
                                    if (!isInitialized) {
                                        finish();
                                    }
                                }
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        getString(R.string.msg_err_server_connect_error),
                                        Toast.LENGTH_SHORT).show();
                                if (!isInitialized) {
                                    finish();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Draws a session whose code is 0 into the views. The display mode is applied first because
     * getCurrentDisplayMode also sets isOwnerMyself. members must not be null, because it is
     * looped over without a check; each member's username must not be null either, because equals
     * is called on it.
     */
    private void doRefreshView() {
        applyDisplayMode(getCurrentDisplayMode());

        // The list is emptied and the adapter notified before repopulating, so entries from an
        // earlier response never linger.
        mList.clear();
        mAdapter.notifyDataSetChanged();
        myTopic.setText(mRoomSessionInfo.topic);
        // opened_at is reformatted from the hyphen pattern into the slash pattern by
        // DrawRoomUtil.convertTimezone.
        myOpenTime.setText(DrawRoomUtil.convertTimezone(mRoomSessionInfo.opened_at,
                DrawRoomUtil.SDF_YYYYMMDDHHMMSS_HIFUN, DrawRoomUtil.SDF_YYYYMMDDHHMMSS_SLASH));

        // The start time is written only for a started chat. If the chat has not started, this
        // call leaves myChatTime as it was.
        if (mRoomSessionInfo.is_started) {
            myChatTime.setText(DrawRoomUtil.convertTimezone(mRoomSessionInfo.started_at,
                    DrawRoomUtil.SDF_YYYYMMDDHHMMSS_HIFUN, DrawRoomUtil.SDF_YYYYMMDDHHMMSS_SLASH));
        }

        // remaining_time is in seconds. It is shown only when it is nonzero and the chat has
        // started.
        if (mRoomSessionInfo.remaining_time != 0 && mRoomSessionInfo.is_started) {
            // remaining_time秒を取り出す
            long remainingSec = mRoomSessionInfo.remaining_time;
            // Whole hours, then the leftover minutes, with any remaining seconds dropped. For
            // example, 3725 s gives 3725/3600 = 1 hour and (3725%3600)/60 = 125/60 = 2 minutes.
            // 1500 s gives 0 hours, which takes the first branch: 1500/60 = 25 minutes.
            long remainingHour = remainingSec / 3600;
            long remainingMin;
            if (remainingHour == 0) {
                remainingMin = remainingSec / 60;
            } else {
                remainingMin = (remainingSec % 3600) / 60;
            }
            // 数字を置換する
            String text = getString(R.string.iso_room_remain_min, remainingHour, remainingMin);
            myChatRemainTime.setText(text);
        }

        // Marks exactly the member whose username equals opened_username as owner, for the adapter
        // to use. This resets every flag, so the result no longer depends on the flagging done in
        // getCurrentDisplayMode.
        for (DrawRoomMemberInfo member : mRoomSessionInfo.members) {
            if (member.username.equals(mRoomSessionInfo.opened_username)) {
                member.is_owner = true;
            } else {
                member.is_owner = false;
            }
        }

        mList.addAll(mRoomSessionInfo.members);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Resets every text field and the member list, then switches to create mode. It is used when a
     * fetch returns code 4041 and after a successful close.
     */
    private void doClearView() {
        myOpenTime.setText("");
        myChatTime.setText("");
        myTopic.setText("");
        myChatRemainTime.setText("");
        myTopicEdit.setText("");

        mList.clear();
        mAdapter.notifyDataSetChanged();
        applyDisplayMode(DISPLAY_MODE_CREATE);
    }

    // 現在の表示状態を取得する
    private int getCurrentDisplayMode() {
        int result = -1;
        if (mRoomSessionInfo.code == 4041) {
            result = DISPLAY_MODE_CREATE;
        } else if (mRoomSessionInfo.code == 0) {
            // 予約しているかどうか（自分自身がルームメンバーに含まれているかどうか）
            boolean isMyselfMember = false;
            // Stops at the first member whose username matches the app's. This loop runs over
            // members without a null check, unlike the size checks further down.
            for (DrawRoomMemberInfo member : mRoomSessionInfo.members) {
                if (member.username.equals(mApp.getUsername())) {
                    isMyselfMember = true;
                    break;
                }
            }
            // Ownership is decided by opened_username alone, not by membership. The owner's own
            // list entry is flagged here as well.
            if (mApp.getUsername().equals(mRoomSessionInfo.opened_username)) {
                isOwnerMyself = true;
                for (DrawRoomMemberInfo member : mRoomSessionInfo.members) {
                    if (member.username.equals(mApp.getUsername())) {
                        member.is_owner = true;
                    }
                }
            } else {
                isOwnerMyself = false;
            }

            if (isOwnerMyself) {
                // チャット中の場合
                if (mRoomSessionInfo.is_started) {
                    result = DISPLAY_MODE_ENTER_WITH_POST_CLOSE;
                }
                // チャット開始前
                else {
                    // 予約した人が1人でもいれば開始ボタン
                    if (mRoomSessionInfo.members != null && mRoomSessionInfo.members.size() > 1) {
                        result = DISPLAY_MODE_START_CLOSE;
                    }
                    // いなければ閉じるボタン
                    else {
                        result = DISPLAY_MODE_CLOSE;
                    }
                }
            } else {
                // チャット中の場合
                if (mRoomSessionInfo.is_started) {
                    // 自分がすでに入っている場合
                    if (isMyselfMember) {
                        result = DISPLAY_MODE_ENTER_WITHOUT_POST;
                    }
                    // 部屋が満杯の場合
                    else if (mMaxMemberCount > 0 && mRoomSessionInfo.members != null
                            && mMaxMemberCount <= mRoomSessionInfo.members.size()) {
                        result = DISPLAY_MODE_FULL;
                    }
                    // それ以外はポスト付きで入る
                    else {
                        result = DISPLAY_MODE_ENTER_WITH_POST;
                    }
                }
                // チャット開始前
                else {
                    // 自分が予約している場合は予約キャンセル
                    if (isMyselfMember) {
                        result = DISPLAY_MODE_CANCEL_RESERVE;
                    }
                    // 部屋が満杯の場合
                    else if (mMaxMemberCount > 0 && mRoomSessionInfo.members != null
                            && mMaxMemberCount <= mRoomSessionInfo.members.size()) {
                        result = DISPLAY_MODE_FULL;
                    }
                    // それ以外は予約する
                    else {
                        result = DISPLAY_MODE_RESERVE;
                    }
                }
            }
        }
        return result;
    }

    // 表示モードを適用する
    private void applyDisplayMode(int mode) {
        isEnterWithPost = false;
        switch (mode) {
            // Create mode: the topic input replaces the topic text, and its label is marked
            // required. Only the create button is shown.
            case DISPLAY_MODE_CREATE:
                myTopic.setVisibility(View.GONE);
                // トピック入力を表示する
                myTopicLabel.setRequired(true);
                myTopicEditLayout.setVisibility(View.VISIBLE);
                // 作成を表示、予約／キャンセルを非表示
                myCreateRoom.setVisibility(View.VISIBLE);
                myReserveRoom.setVisibility(View.GONE);
                myCancelReserveRoom.setVisibility(View.GONE);
                // 開始・閉じるを非表示
                myChatStart.setVisibility(View.GONE);
                myCloseRoom.setVisibility(View.GONE);
                // 入室ボタンを非表示
                myEnterRoom.setVisibility(View.GONE);
                // 作成ボタンの説明文
                myHelpMessage.setText(getString(R.string.iso_room_detail_help_owner));
                break;
            // 「チャット開始」と「閉じる」を表示
            case DISPLAY_MODE_START_CLOSE:
                myTopic.setVisibility(View.VISIBLE);
                // トピック入力を非表示
                myTopicLabel.setRequired(false);
                myTopicEditLayout.setVisibility(View.GONE);
                // 作成／予約／キャンセルを非表示
                myCreateRoom.setVisibility(View.GONE);
                myReserveRoom.setVisibility(View.GONE);
                myCancelReserveRoom.setVisibility(View.GONE);
                // 開始・閉じるを表示
                myChatStart.setVisibility(View.VISIBLE);
                myCloseRoom.setVisibility(View.VISIBLE);
                // 入室ボタンを非表示
                myEnterRoom.setVisibility(View.GONE);
                // 開始ボタンの説明文
                myHelpMessage.setText(getString(R.string.iso_room_detail_help_owner));
                break;
            // 「閉じる」のみ表示
            case DISPLAY_MODE_CLOSE:
                myTopic.setVisibility(View.VISIBLE);
                // トピック入力を非表示
                myTopicLabel.setRequired(false);
                myTopicEditLayout.setVisibility(View.GONE);
                // 作成・予約・キャンセルを非表示
                myCreateRoom.setVisibility(View.GONE);
                myReserveRoom.setVisibility(View.GONE);
                myCancelReserveRoom.setVisibility(View.GONE);
                // 開始を非表示、閉じるを表示
                myChatStart.setVisibility(View.GONE);
                myCloseRoom.setVisibility(View.VISIBLE);
                // 入室ボタンを非表示
                myEnterRoom.setVisibility(View.GONE);
                // オーナー向けの説明文
                myHelpMessage.setText(getString(R.string.iso_room_detail_help_owner));
                break;

            // 予約ボタン、説明文
            case DISPLAY_MODE_RESERVE:
                myTopic.setVisibility(View.VISIBLE);
                // トピック入力を非表示
                myTopicLabel.setRequired(false);
                myTopicEditLayout.setVisibility(View.GONE);
                // 予約を表示、作成・キャンセルを非表示
                myCreateRoom.setVisibility(View.GONE);
                myReserveRoom.setVisibility(View.VISIBLE);
                myCancelReserveRoom.setVisibility(View.GONE);
                // 開始・閉じるを非表示
                myChatStart.setVisibility(View.GONE);
                myCloseRoom.setVisibility(View.GONE);
                // 入室ボタンを非表示
                myEnterRoom.setVisibility(View.GONE);
                // 予約の説明文
                myHelpMessage.setText(getString(R.string.iso_room_detail_help_reserve));
                break;

            // 予約キャンセルボタン、説明文
            case DISPLAY_MODE_CANCEL_RESERVE:
                myTopic.setVisibility(View.VISIBLE);
                // トピック入力を非表示
                myTopicLabel.setRequired(false);
                myTopicEditLayout.setVisibility(View.GONE);
                // キャンセルを表示、作成・予約を非表示
                myCreateRoom.setVisibility(View.GONE);
                myReserveRoom.setVisibility(View.GONE);
                myCancelReserveRoom.setVisibility(View.VISIBLE);
                // 開始・閉じるを非表示
                myChatStart.setVisibility(View.GONE);
                myCloseRoom.setVisibility(View.GONE);
                // 入室ボタンを非表示
                myEnterRoom.setVisibility(View.GONE);
                // 予約の説明文
                myHelpMessage.setText(getString(R.string.iso_room_detail_help_reserve));
                break;

            // ポスト付き入室ボタン、説明文
            case DISPLAY_MODE_ENTER_WITH_POST:
                isEnterWithPost = true;
                myTopic.setVisibility(View.VISIBLE);
                // トピック入力を非表示
                myTopicLabel.setRequired(false);
                myTopicEditLayout.setVisibility(View.GONE);
                // 作成・予約・キャンセルを非表示
                myCreateRoom.setVisibility(View.GONE);
                myReserveRoom.setVisibility(View.GONE);
                myCancelReserveRoom.setVisibility(View.GONE);
                // 開始・閉じるを非表示
                myChatStart.setVisibility(View.GONE);
                myCloseRoom.setVisibility(View.GONE);
                // 入室ボタンを表示
                myEnterRoom.setVisibility(View.VISIBLE);
                // 入室ボタンの説明文
                myHelpMessage.setText(getString(R.string.iso_room_detail_help_noreserve_enter));
                break;

            // ポスト無し入室ボタン、説明文
            case DISPLAY_MODE_ENTER_WITHOUT_POST:
                myTopic.setVisibility(View.VISIBLE);
                // トピック入力を非表示
                myTopicLabel.setRequired(false);
                myTopicEditLayout.setVisibility(View.GONE);
                // 作成・予約・キャンセルを非表示
                myCreateRoom.setVisibility(View.GONE);
                myReserveRoom.setVisibility(View.GONE);
                myCancelReserveRoom.setVisibility(View.GONE);
                // 開始・閉じるを非表示
                myChatStart.setVisibility(View.GONE);
                myCloseRoom.setVisibility(View.GONE);
                // 入室ボタンを表示
                myEnterRoom.setVisibility(View.VISIBLE);
                // 入室ボタンの説明文
                myHelpMessage.setText(getString(R.string.iso_room_detail_help_reserve));
                break;

            // ポスト付き入室・ルーム閉じるボタン、説明文
            case DISPLAY_MODE_ENTER_WITH_POST_CLOSE:
                isEnterWithPost = true;
                myTopic.setVisibility(View.VISIBLE);
                // トピック入力を非表示
                myTopicLabel.setRequired(false);
                myTopicEditLayout.setVisibility(View.GONE);
                // 作成・予約・キャンセルを非表示
                myCreateRoom.setVisibility(View.GONE);
                myReserveRoom.setVisibility(View.GONE);
                myCancelReserveRoom.setVisibility(View.GONE);
                // 開始を非表示、閉じるを表示
                myChatStart.setVisibility(View.GONE);
                myCloseRoom.setVisibility(View.VISIBLE);
                // 入室ボタンを表示
                myEnterRoom.setVisibility(View.VISIBLE);
                // オーナー向けの説明文
                myHelpMessage.setText(getString(R.string.iso_room_detail_help_owner));
                break;

            // 部屋には入れない場合（満員）
            case DISPLAY_MODE_FULL:
                myTopic.setVisibility(View.VISIBLE);
                // トピック入力を非表示
                myTopicLabel.setRequired(false);
                myTopicEditLayout.setVisibility(View.GONE);
                // 作成・予約・キャンセルを非表示
                myCreateRoom.setVisibility(View.GONE);
                myReserveRoom.setVisibility(View.GONE);
                myCancelReserveRoom.setVisibility(View.GONE);
                // 開始・閉じるを非表示
                myChatStart.setVisibility(View.GONE);
                myCloseRoom.setVisibility(View.GONE);
                // 入室ボタンを非表示
                myEnterRoom.setVisibility(View.GONE);
                // 満員の説明文
                myHelpMessage.setText(getString(R.string.iso_room_detail_help_fullmember));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.myCreateRoom:
                doClickCreateRoom();
                break;
            case R.id.myReserveRoom:
                doClickReserveRoom();
                break;
            case R.id.myCancelReserveRoom:
                doClickCancelReserveRoom();
                break;
            case R.id.myChatStart:
                doClickChatStart();
                break;
            case R.id.myCloseRoom:
                doClickCloseRoom();
                break;
            case R.id.myEnterRoom:
                doClickEnterRoom();
                break;
        }
    }

    // 部屋を新規作成する
    private void doClickCreateRoom() {
        String input = myTopicEdit.getText().toString();
        if (TextUtils.isEmpty(input)) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_info_waiwai_chat_required_topic),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("draw_room_id", String.valueOf(mDrawRoomId));
        bundle.putString("topic", input);

        myProgressBar.setVisibility(View.VISIBLE);
        ApiRequester.executeParallel(mApp, "https://api.example/service/v1/draw_room_sessions",
                BaseApiTaskWithToken.METHOD.POST, bundle, new ApiRequester.ApiVFinishCallback() {

                    @Override
                    public void callback(String data) {
                        // データが空だった場合
                        myProgressBar.setVisibility(View.GONE);
                        // An empty or null reply closes the activity, whether or not a fetch has
                        // already succeeded.
                        if (TextUtils.isEmpty(data)) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // Codes 4041, 4091 and 5031 each show a dialog, and closing that
                            // dialog fetches again. On code 0 the POST reply itself is drawn, so
                            // it must include members, times and topic just as the GET reply does.
                            mRoomSessionInfo = new Gson().fromJson(data,
                                    DrawRoomSessionInfo.class);
                            if (mRoomSessionInfo != null) {
                                if (mRoomSessionInfo.code == 4030) {
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.msg_err_server_connect_error),
                                            Toast.LENGTH_SHORT).show();
                                } else if (mRoomSessionInfo.code == 4041) {
                                    showConfirmDialog(getString(R.string.msg_err_room_already_closed));
                                } else if (mRoomSessionInfo.code == 4091) {
                                    showConfirmDialog(getString(R.string.msg_err_room_duplicate_session));
                                } else if (mRoomSessionInfo.code == 5031) {
                                    showConfirmDialog(getString(R.string.msg_err_room_already_opened));
                                } else if (mRoomSessionInfo.code == 0) {
                                    doRefreshView();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.msg_err_server_connect_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.msg_err_server_connect_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    // 部屋しめる
    private void doClickCloseRoom() {
        mApp.isNetworkAvailable();

        new CustomAlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_info_waiwai_chat_confirm_close_room)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.com_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The DELETE identifies the session by room id, not by session id.
                        Bundle bundle = new Bundle();
                        bundle.putString("draw_room_id", String.valueOf(mDrawRoomId));
                        myProgressBar.setVisibility(View.VISIBLE);
                        ApiRequester.executeParallel(mApp, "https://api.example/service/v1/draw_room_sessions",
                                BaseApiTaskWithToken.METHOD.DELETE, bundle, new ApiRequester.ApiVFinishCallback() {

                                    @Override
                                    public void callback(String data) {
                                        // データが空だった場合
                                        myProgressBar.setVisibility(View.GONE);
                                        if (TextUtils.isEmpty(data)) {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.msg_networkDisconnected),
                                                    Toast.LENGTH_SHORT).show();
                                            finish();
                                        } else {
                                            mRoomSessionInfo = new Gson().fromJson(data,
                                                    DrawRoomSessionInfo.class);
                                            if (mRoomSessionInfo != null) {
                                                // Codes 4031 and 4041 show a dialog that fetches
                                                // again when it closes. Code 0 returns the screen
                                                // directly to create mode without another fetch.
                                                if (mRoomSessionInfo.code == 4030) {
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            getString(R.string.msg_err_server_connect_error),
                                                            Toast.LENGTH_SHORT).show();
                                                } else if (mRoomSessionInfo.code == 4031) {
                                                    showConfirmDialog(getString(
                                                            R.string.msg_err_room_already_opened));
                                                } else if (mRoomSessionInfo.code == 4041) {
                                                    showConfirmDialog(getString(
                                                            R.string.msg_err_room_already_closed));
                                                } else if (mRoomSessionInfo.code == 0) {
                                                    doClearView();
                                                } else {
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            getString(R.string.msg_err_server_connect_error),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(
                                                        getApplicationContext(),
                                                        getString(R.string.msg_err_server_connect_error),
                                                        Toast.LENGTH_SHORT).show();

                                            }
                                        }
                                    }
                                });
                    }
                }).create().show();
    }

    // 部屋に入室予約する
    private void doClickReserveRoom() {
        new CustomAlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_info_waiwai_chat_confirm_reserve_room)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.iso_reserve_room,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle = new Bundle();
                                bundle.putString("draw_room_session_id", String.valueOf(mRoomSessionInfo.id));

                                myProgressBar.setVisibility(View.VISIBLE);
                                ApiRequester.executeParallel(mApp,
                                        "https://api.example/service/v1/draw_room_session_members",
                                        BaseApiTaskWithToken.METHOD.POST, bundle,
                                        new ApiRequester.ApiVFinishCallback() {

                                            @Override
                                            public void callback(String data) {
                                                // データが空だった場合
                                                myProgressBar.setVisibility(View.GONE);
                                                if (TextUtils.isEmpty(data)) {
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            getString(R.string.msg_networkDisconnected),
                                                            Toast.LENGTH_SHORT).show();
                                                    finish();
                                                } else {
                                                    // Parsed into a separate object, so the session
                                                    // shown on screen and its id stay intact whatever
                                                    // this call returns.
                                                    DrawRoomSessionMemberInfo info = new Gson().fromJson(
                                                            data, DrawRoomSessionMemberInfo.class);
                                                    if (info != null) {
                                                        if (info.code == 4030) {
                                                            Toast.makeText(
                                                                    getApplicationContext(),
                                                                    getString(R.string.msg_err_server_connect_error),
                                                                    Toast.LENGTH_SHORT).show();
                                                        } else if (info.code == 4041) {
                                                            showConfirmDialog(getString(R.string.msg_err_room_already_closed));
                                                        } else if (info.code == 4091) {
                                                            showConfirmDialog(getString(R.string.msg_err_room_duplicate_session));
                                                        } else if (info.code == 5031) {
                                                            showConfirmDialog(getString(R.string.msg_err_room_max_member_failed));
                                                        } else if (info.code == 0) {
                                                            // Success is not drawn directly. The follow-up fetch
                                                            // when the dialog closes is what switches the view
                                                            // to cancel-reservation, once the server lists the
                                                            // user as a member.
                                                            showConfirmDialog(getString(R.string.msg_info_waiwai_chat_reserve_complete));
                                                        } else {
                                                            Toast.makeText(
                                                                    getApplicationContext(),
                                                                    getString(R.string.msg_err_server_connect_error),
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(
                                                                getApplicationContext(),
                                                                getString(R.string.msg_err_server_connect_error),
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        });
                                // Dismissed right after the request is queued; the result arrives
                                // later in the callback.
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Shows a message with one OK button. Closing it by OK or by back/outside cancel both run
     * doGetRefreshView, so the screen is reloaded from the server after every dialog-reported
     * result.
     */
    private void showConfirmDialog(String msg) {
        new CustomAlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        // リフレッシュする
                        doGetRefreshView();
                    }
                })
                .setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // リフレッシュする
                        doGetRefreshView();
                    }
                }).create().show();
    }

    // 部屋予約をキャンセルする
    private void doClickCancelReserveRoom() {
        new CustomAlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_info_waiwai_chat_confirm_cancel_reserve_room)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.iso_cancel_reserve_room,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle = new Bundle();
                                bundle.putString("draw_room_session_id", String.valueOf(mRoomSessionInfo.id));

                                myProgressBar.setVisibility(View.VISIBLE);
                                ApiRequester.executeParallel(mApp,
                                        "https://api.example/service/v1/draw_room_session_members",
                                        BaseApiTaskWithToken.METHOD.DELETE, bundle,
                                        new ApiRequester.ApiVFinishCallback() {

                                            @Override
                                            public void callback(String data) {
                                                // データが空だった場合
                                                myProgressBar.setVisibility(View.GONE);
                                                if (TextUtils.isEmpty(data)) {
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            getString(R.string.msg_networkDisconnected),
                                                            Toast.LENGTH_SHORT).show();
                                                    finish();
                                                } else {
                                                    // As with reserve, the reply is kept out of
                                                    // mRoomSessionInfo.
                                                    DrawRoomSessionMemberInfo info = new Gson().fromJson(
                                                            data, DrawRoomSessionMemberInfo.class);
                                                    if (info != null) {
                                                        if (info.code == 4030) {
                                                            Toast.makeText(
                                                                    getApplicationContext(),
                                                                    getString(R.string.msg_err_server_connect_error),
                                                                    Toast.LENGTH_SHORT).show();
                                                        } else if (info.code == 4041) {
                                                            // ルームは閉じられています
                                                            showConfirmDialog(getString(R.string.msg_err_room_already_closed));
                                                        } else if (info.code == 0) {
                                                            // 予約キャンセル完了
                                                            showConfirmDialog(getString(R.string.msg_info_waiwai_chat_reserve_cancel_complete));
                                                        } else {
                                                            Toast.makeText(
                                                                    getApplicationContext(),
                                                                    getString(R.string.msg_err_server_connect_error),
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(
                                                                getApplicationContext(),
                                                                getString(R.string.msg_err_server_connect_error),
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        });
                                // The confirmation is closed at once while the DELETE runs in the
                                // background.
                                dialog.dismiss();
                            }
                        }).create().show();

    }

    // 部屋のチャット開始
    private void doClickChatStart() {
        String myID = mApp.getUsername();
        String myName = mApp.getProfileNickname();
        String callbackClassName = DrawRoomDetailActivity.class.getName();
        Intent intent = mApp.getInitRoomIntent(myName, myID, mDrawRoomId,
                (String) myTopic.getText(), false, new Bundle(), callbackClassName);
        startActivity(intent);
    }

    // 部屋に入室する
    private void doClickEnterRoom() {
        String myID = mApp.getUsername();
        String myName = mApp.getProfileNickname();
        String callbackClassName = DrawRoomDetailActivity.class.getName();
        Intent intent = mApp.getEnterRoomIntent(isEnterWithPost, mDrawRoomId, mRoomSessionInfo.draw_room_no,
                myName, myID, (String) myTopic.getText(),
                mRoomSessionInfo.id, false, new Bundle(), callbackClassName);
        startActivity(intent);
    }

    @Override
    protected void doDestroy() {
    }

    @Override
    protected void doFinalize() {
    }
}
