/*
 * Shows the details of an upcoming game and lets the user open a QR code for it or invite contacts
 * to a chat. The Game parcelable from the intent supplies the header title and the game id.
 * Together with the team id read from shared preferences, that id drives two network tasks: one
 * fills the detail views, and one fetches QR data that is handed to CreateQRCodeActivity. Tapping
 * the bottom text opens contact selection with request code 20. The result opens either a
 * one-to-one chat or, for several contacts, a party opened through ApiHelper whose callback enters
 * the group chat. Task subscriptions share one CompositeDisposable that is cleared in onDestroy.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetGameInfoFutureTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetQRCodeTask;
import com.renvetro.ss.teamnote_chatt.ui.response.GameTalkFutureResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.GetQRCodeResponse;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Headers;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameListFutureActivity extends BaseBoundActivity {
    @BindView(R.id.tvCupName)
    TextView mTvCupName;
    @BindView(R.id.tvGameStartDateTime)
    TextView mTvGameStartDatetime;
    @BindView(R.id.tvPlaceName)
    TextView mTvPlaceName;
    @BindView(R.id.tvOppositionTeamAbbr)
    TextView mTvOppositionTeamAbbr;
    @BindView(R.id.tvTeamOpposition)
    TextView mTvTeamOpposition;
    @BindView(R.id.tvTeamName)
    TextView mTvTeamName;
    @BindView(R.id.tvTeamNameAbbr)
    TextView mTvTeamNameAbbr;
    @BindView(R.id.ivRuleGameStates)
    ImageView mIvRuleGameStates;

    /**
     * Created in initView with the header listener; doChangeMode reads its left and right buttons
     * from it.
     */
    private HeaderManager mHeaderManager;
    private HeaderOnClickListener mHeaderOnClickListener;
    /**
     * Collects every network task subscription so they can all be disposed together in onDestroy.
     */
    private CompositeDisposable mCompositeDisposable;

    /**
     * Read from the "game" intent extra; its id is sent with both the detail and the QR request.
     */
    private Game mGame;
    private final int MODE_VIEW = 0;
    /**
     * MODE_VIEW is the only mode defined, so the switches in doChangeMode and the header listener
     * each have a single case.
     */
    private int mMode = MODE_VIEW;
    /**
     * Value of the response's 3-point rule flag that marks the rule icon as selected.
     */
    private int CASE_ON = 1;

    /**
     * Created in the constructor so the listener already exists when initView passes it to
     * HeaderManager.
     */
    public GameListFutureActivity() {
        mHeaderOnClickListener = new HeaderOnClickListener();
    }

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_game_list_future);
        // Binding must follow setContentView because the binding looks up views from the window's
        // decor view.
        ButterKnife.bind(this);
        initView();
        initAction();
    }

    private void initView() {
        Intent intent = getIntent();
        if(intent != null) {
            mGame = (Game) intent.getParcelableExtra("game");
            mHeaderManager = new HeaderManager(getActivity(), null, CtxUtil.checkStringNull(mGame.getGameName()) , mHeaderOnClickListener);
        }
        mCompositeDisposable = new CompositeDisposable();
    }

    private void initAction() {
    }

    @Override
    protected void doInitialize() {
        getInfoGameFuture();
    }

    /**
     *  API ゲーム情報取得
     */
    private void getInfoGameFuture() {
        // A team must be stored with a non-empty id; otherwise nothing is requested and the views
        // keep their layout text.
        TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (teamInfo != null
                && !CtxUtil.checkStringEmptyBoolean(teamInfo.getTeamId())
                && !CtxUtil.checkStringEmptyBoolean(String.valueOf(mGame.getGameId()))) {
            BaseCallbackTask<GameTalkFutureResponse> task = new GetGameInfoFutureTask(this, teamInfo.getTeamId(), String.valueOf(mGame.getGameId()));
            // The subscription joins the shared disposable so it is disposed with the others in
            // onDestroy.
            mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object object, Headers headers) {
                    GameTalkFutureResponse response = (GameTalkFutureResponse) object;
                    if(response != null) {
                        mTvCupName.setText(CtxUtil.checkStringNull(response.getCupName()));
                        mTvGameStartDatetime.setText(CtxUtil.checkStringNull(response.getGameDate()));
                        mTvPlaceName.setText(CtxUtil.checkStringNull(response.getPlaceName()));
                        mTvOppositionTeamAbbr.setText(CtxUtil.checkStringNull(response.getOppositionTeamAbbr()));
                        mTvTeamOpposition.setText(CtxUtil.checkStringNull(response.getOppositionTeamName()));
                        // For example, a flag of 1 selects the rule icon, while 0 or any other
                        // value clears it, so the icon's selected state shows whether the rule
                        // applies.
                        int basketballGame3pt = response.getBasketballGame3pt();
                        if(CASE_ON == basketballGame3pt) {
                            mIvRuleGameStates.setSelected(true);
                        } else {
                            mIvRuleGameStates.setSelected(false);
                        }

                        // The own team's name and abbreviation come from preferences, read again
                        // when the result arrives, not from the response.
                        TeamInfo teamInfo = TeamSharePreferences.getInstance(GameListFutureActivity.this).getTeam();
                        if(teamInfo!=null){
                            mTvTeamName.setText(CtxUtil.checkStringNull(teamInfo.getTeamName()));
                            mTvTeamNameAbbr.setText(CtxUtil.checkStringNull(teamInfo.getTeamAbbr()));
                        }
                    }
                }

                // Errors and failures leave the detail views as they were.
                @Override
                public void onError(Object object, Headers headers) {

                }

                @Override
                public void onFailed(Integer code) {

                }
            }));
        }
    }

    @OnClick({R.id.btnQRCode, R.id.tvBottom})
    public void onViewClicked(View view) {
        // One handler serves both ids bound in GameListFutureActivity_ViewBinding.
        switch (view.getId()) {
            case R.id.btnQRCode:
                getDataQRCode();
                break;
            case R.id.tvBottom:
                Intent intent = new Intent(GameListFutureActivity.this, ContactSelectActivity.class);
                intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
                // Request code 20 must match the check in onActivityResult, where the chosen
                // contacts arrive.
                getActivity().startActivityForResult(intent, 20);
                break;
        }
    }

    /**
     * グループチャットを開始する
     * @param   user 　 チャットユーザーのリスト
     * @param   adapter コールバック
     */
    public void doOpenPartyChatNew(List<String> user, ApiHelper.CallAdapter adapter) {
        // Common API parameters come first, then the open mode and the current user's account
        // values from the app.
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        List<String> targetUser = new ArrayList<>();
        // Empty entries are skipped, and each remaining one keeps only the part before the first
        // "@"; "abc@xyz" is sent as "abc", and a value without "@" is sent whole.
        for (String s : user) {
            if (!TextUtils.isEmpty(s)) {
                //ユーザーアカウントからドメイン部分をのぞく（host@domainが渡されるので）
                String[] temp_string = s.split("@");
                targetUser.add(temp_string[0]);
            }
        }

        params.putStringArray("members[]", targetUser.toArray(new String[targetUser.size()]));
        // The adapter handles the server reply; onActivityResult passes the one built by
        // setUpCallBack.
        ApiHelper.call(this, "https://api.example/api/001/party.php", params, adapter);
    }

    /**
     * チャットを開始する
     * @param target 開始先のユーザーID
     * @param uri    添付画像Uri
     */
    private void doOpenChat(String target, Uri uri) {
        // A one-element list because ChatActivity takes its peers as a user list; the uri, when
        // given, goes along as the painter_uri extra.
        ArrayList<String> target_list = new ArrayList<>(1);
        target_list.add(target);
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.putExtra(App.EXTRA_USER_LIST, target_list);
        if (uri != null)
            intent.putExtra("painter_uri", uri);
        startActivity(intent);
    }

    /**
     * Callback設定
     * ユーザーがグループに参加している場合のみグループのチャット画面に遷移する。
     */
    private ApiHelper.CallAdapter setUpCallBack(final Uri uri) {
        // onSuccess returns true, and opens the group chat, only when the reply lists the current
        // user and prepareParty succeeds.
        return new ApiHelper.CallAdapter(this) {
            @Override
            public boolean onSuccess(JSONObject result_json) {
                String party = result_json.optString("partyname");
                JSONArray jUserList = result_json.optJSONArray("userList");
                boolean isJoined = false;
                String username = mApp.getUsername();

                // A Set, so a name repeated in the reply is added once.
                Set<String> userList = new HashSet<>();
                if (jUserList != null && jUserList.length() > 0) {
                    // Example: with current user "me" and a reply list of "me", "a", "a" and "",
                    // the empty name is skipped, isJoined becomes true, and the set holds one
                    // entry for "a" with the fixed domain appended.
                    for (int i = 0; i < jUserList.length(); i++) {

                        String userName = jUserList.optString(i);
                        if (TextUtils.isEmpty(userName)) continue;

                        if (username.equals(userName)) {
                            isJoined = true;
                        } else {
                            userList.add(userName + "@talk.example");
                        }
                    }
                }

                // The last argument is true only when the app mode is "office".
                if (isJoined && mApp.prepareParty(new Date(), mApp.getUsername(), party, userList, "office".equals(mApp.getAppMode()))) {
                    Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                    intent.putExtra(App.EXTRA_PARTY, party);
                    if (uri != null)
                        intent.putExtra("painter_uri", uri);
                    startActivity(intent);
                    return true;
                }
                return false;
            }

            @Override
            public void onFailure(JSONObject error) {
                // A toast is shown only when no error object is given, which this adapter treats
                // as a lost connection; other errors show nothing here.
                if (error == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     *  API ゲーム情報取得(QRコードデータ)
     */
    private void getDataQRCode() {
        TeamInfo teamInfo = TeamSharePreferences.getInstance(this).getTeam();
        if (teamInfo != null
                && !CtxUtil.checkStringEmptyBoolean(teamInfo.getTeamId())) {
            // Unlike the detail request, only the team id is checked before sending.
            BaseCallbackTask<GetQRCodeResponse> task = new GetQRCodeTask(getActivity(), teamInfo.getTeamId(), String.valueOf(mGame.getGameId()));
            mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object object, Headers headers) {
                    GetQRCodeResponse response = (GetQRCodeResponse) object;
                    if(response != null) {

                        // The whole response is passed on to the QR screen.
                        CreateQRCodeActivity.start(GameListFutureActivity.this, response);
                    }
                }

                @Override
                public void onError(Object object, Headers headers) {
                    Log.d("Error....","...........");
                }

                @Override
                public void onFailed(Integer code) {

                }
            }));
        }
    }

    @Override
    protected void doStartup() {
        doChangeMode();
    }

    private void doChangeMode() {

        // The right button is only shown and labelled when the header has one.
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        Button btnRight = (Button) mHeaderManager.getBtnRight();

        switch (mMode) {
            // In view mode the left button reads back and the right one reads save.
            case MODE_VIEW:
                btnLeft.setVisibility(View.VISIBLE);
                btnLeft.setText(R.string.com_back);
                if (btnRight != null) {
                    btnRight.setVisibility(View.VISIBLE);
                    btnRight.setText(R.string.com_save);
                }
                break;
        }
    }

    @Override
    protected void doFinalize() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 20) {
              //相手先リストを選択して返ってきた時の処理
                ArrayList<String> userList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                if (userList != null && userList.size() > 0) {
                    // More than one contact starts a group chat through the party API, exactly one
                    // opens a direct chat, and an empty list does nothing.
                    if (userList.size() > 1) {
                        //グループ
                        doOpenPartyChatNew(userList, setUpCallBack(null));
                    } else {
                        //1対1
                        doOpenChat(userList.get(0), null);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes all pending task subscriptions after the base teardown.
        mCompositeDisposable.clear();
        ApiRequester.kill();
    }

    /**
     * Only the left header button is handled here; in view mode it closes the screen.
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        @Override
        public void onClickBtnLeft(View v) {
            switch (mMode) {
                case MODE_VIEW:
                    getActivity().finish();
                    break;
            }
        }
    }

}
