/*
 * Shows the details of an upcoming game, taken from the Game parcelable passed in the "game"
 * extra, and lets the user fetch its QR code or invite people to a chat. doCreate binds the views
 * and reads the extra. doInitialize requests the game info for the stored team and fills the
 * labels, and doStartup configures the header buttons, so the first step must run before the other
 * two. Inviting goes through ContactSelectActivity with request code 20. One picked user opens a
 * one-to-one ChatActivity, while several users first go to the party API and open a group chat on
 * success. Each network subscription joins mCompositeDisposable, which onDestroy clears.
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

public class SoccerGameListFutureActivity extends BaseBoundActivity {

    @BindView(R.id.tvCupName) TextView mTvCupName;
    @BindView(R.id.tvGameStartDateTime) TextView mTvGameStartDatetime;
    @BindView(R.id.tvPlaceName) TextView mTvPlaceName;
    @BindView(R.id.tvOppositionTeamAbbr) TextView mTvOppositionTeamAbbr;
    @BindView(R.id.tvTeamOpposition) TextView mTvTeamOpposition;
    @BindView(R.id.ivExStates) ImageView mIvExStates;
    @BindView(R.id.ivPkStates) ImageView mIvPkStates;
    @BindView(R.id.tvStarters) TextView mTvStarters;
    @BindView(R.id.tvTeamName) TextView mTvTeamName;
    @BindView(R.id.tvTeamNameAbbr) TextView mTvTeamNameAbbr;
    private Game mGame;
    private CompositeDisposable mCompositeDisposable;
    private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();
    private HeaderManager mHeaderManager;
    private final int MODE_VIEW = 0;
    private int mMode = MODE_VIEW;
    /**
     * Marker value of the expt and pkpt flags that selects the matching icon.
     */
    private int CASE_ON = 1;

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_soccer_game_list_future);
        ButterKnife.bind(this);
        initView();
        initAction();
    }

    @Override
    protected void doInitialize() {
        getInfoGameFuture();
    }

    private void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            mGame = intent.getParcelableExtra("game");
            // mGame is set only here. The game-info and QR requests both read its id, and the
            // header title is its name, passed through checkStringNull.
            mHeaderManager = new HeaderManager(getActivity(), null, CtxUtil.checkStringNull(mGame.getGameName()), mHeaderOnClickListener);
        }

        // Created even without an intent, because onDestroy clears it unconditionally.
        mCompositeDisposable = new CompositeDisposable();
    }

    private void getInfoGameFuture() {

        TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
        // The request is sent only when a team is stored with a non-empty id.
        if (teamInfo != null && !CtxUtil.checkStringEmptyBoolean(teamInfo.getTeamId())
                && !CtxUtil.checkStringEmptyBoolean(String.valueOf(mGame.getGameId()))) {
            final BaseCallbackTask<GameTalkFutureResponse> mGetGameFutureCallbackTask = new GetGameInfoFutureTask(this,
                    teamInfo.getTeamId(), String.valueOf(mGame.getGameId()));

            // Adding the subscription lets onDestroy cancel it, so the callback cannot run against
            // a destroyed activity.
            mCompositeDisposable.add(mGetGameFutureCallbackTask.observable(new BaseCallback.OnFinishCallbackListener() {
                        @Override
                        public void onSuccess(Object result, Headers headers) {
                            GameTalkFutureResponse respone = (GameTalkFutureResponse) result;

                            if (respone != null) {
                                mTvCupName.setText(CtxUtil.checkStringNull(respone.getCupName()));
                                mTvGameStartDatetime.setText(CtxUtil.checkStringNull(respone.getGameDate()));
                                mTvPlaceName.setText(CtxUtil.checkStringNull(respone.getPlaceName()));
                                mTvOppositionTeamAbbr.setText(CtxUtil.checkStringNull(respone.getOppositionTeamAbbr()));
                                mTvTeamOpposition.setText(CtxUtil.checkStringNull(respone.getOppositionTeamName()));
                                // Example: expt 1 selects mIvExStates; 0 or any other value
                                // deselects it. pkpt drives mIvPkStates in the same way.
                                int  exPtValue = respone.getExpt();
                                if (CASE_ON == exPtValue) {
                                    mIvExStates.setSelected(true);
                                }else
                                {
                                    mIvExStates.setSelected(false);
                                }
                                int pkPtValue = respone.getPkpt();
                                if (CASE_ON == pkPtValue) {
                                    mIvPkStates.setSelected(true);
                                }
                                else
                                {
                                    mIvPkStates.setSelected(false);
                                }

                                // starters is shown as its decimal string.
                                mTvStarters.setText(String.valueOf(respone.getStarters()));

                                // The team's own name and abbreviation come from the stored team,
                                // not from the response.
                                TeamInfo team = TeamSharePreferences.getInstance(SoccerGameListFutureActivity.this).getTeam();
                                if(team != null){
                                    mTvTeamName.setText(CtxUtil.checkStringNull(team.getTeamName()));
                                    mTvTeamNameAbbr.setText(CtxUtil.checkStringNull(team.getTeamAbbr()));
                                }
                            }
                        }

                        // Errors and failures leave every label as the layout defined it.
                        @Override
                        public void onError(Object error, Headers headers) {

                        }

                        @Override
                        public void onFailed(Integer errorCode) {

                        }
                    }));

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing disposes pending requests, so their success callbacks no longer touch the
        // views.
        mCompositeDisposable.clear();
        ApiRequester.kill();
    }

    @Override
    protected void doStartup() {
        // Reads the header buttons, so it depends on mHeaderManager having been created in
        // initView.
        doChangeMode();
    }

    private void initAction() {
    }

    @OnClick({R.id.btnQRCode, R.id.tvBottom})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnQRCode:
                getDataQRCode();
                break;

            case R.id.tvBottom:
                Intent intent = new Intent(SoccerGameListFutureActivity.this, ContactSelectActivity.class);
                intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
                // Request code 20 is the one onActivityResult checks for.
                getActivity().startActivityForResult(intent, 20);
                break;
        }
    }

    @Override
    protected void doFinalize() {

    }

    /**
     * The left header button finishes the activity while in view mode. The right button has no
     * handler here.
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        @Override
        public void onClickBtnLeft(View v) {
            if(mMode == MODE_VIEW){
                getActivity().finish();
            }
        }
    }

    private void doChangeMode(){
        Button btnLeft, btnRight;

        btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnRight = (Button) mHeaderManager.getBtnRight();
        if(mMode == MODE_VIEW){
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setText(R.string.com_back);

            // The right button is null-checked, but the left one is used directly.
            if(btnRight != null){
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setText(R.string.com_save);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> list = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                if (list != null && list.size() > 0) {
                    // Example: three selected users go to the party API, one user opens a direct
                    // chat, and an empty list does nothing.
                    if (list.size() > 1) {
                        doOpenPartyChatNew(list, setUpCallBack(null));
                    } else {
                        doOpenChat(list.get(0), null);
                    }
                }
            }
        }
    }
    /**
     * Sends the common API params plus mode "open", the stored credentials and the member names,
     * and reports through callback.
     */
    public void doOpenPartyChatNew(List<String> userList, ApiHelper.CallAdapter callback) {
        Bundle commonParams = CtxUtil.getCommonApiParam(this.getActivity());
        Bundle params = new Bundle();
        params.putAll(commonParams);
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        List<String> tmpList = new ArrayList<>();
        for (String str : userList) {
            if (!TextUtils.isEmpty(str)) {
                // Only the part before the first "@" is sent, so "bob@host" becomes "bob". Empty
                // entries are skipped.
                tmpList.add(str.split("@")[0]);
            }
        }
        params.putStringArray("members[]", tmpList.toArray(new String[tmpList.size()]));
        ApiHelper.call(this, "https://chat-service.example/api/001/party.php", params, callback);
    }

    /**
     * painterUri is added only when non-null; this class passes null.
     */
    private void doOpenChat(String userName, Uri painterUri) {
        List<String> userList = new ArrayList<>(1);
        userList.add(userName);

        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.putExtra(App.EXTRA_USER_LIST, (ArrayList) userList);
        if (painterUri != null) {
            intent.putExtra("painter_uri", painterUri);
        }
        startActivity(intent);
    }
    /**
     * Builds the callback that opens the created group chat; painterUri is forwarded to
     * ChatActivity only when non-null.
     */
    private ApiHelper.CallAdapter setUpCallBack(final Uri painterUri) {
        final ApiHelper.CallAdapter callback = new ApiHelper.CallAdapter(this) {
            @Override
            public boolean onSuccess(JSONObject json) {
                // 作成したグループトークを開く
                boolean result = false;

                // The response's userList is split into the current user and everyone else. The
                // others get the chat host appended and go into a set, which removes duplicates.
                String partyName = json.optString("partyname");
                JSONArray jsonArray = json.optJSONArray("userList");
                String myName = mApp.getUsername();
                boolean contain_myname = false;
                Set<String> jidList = new HashSet<>();
                if (jsonArray != null && jsonArray.length() > 0) {
                    String name;
                    for (int cnt = 0; cnt < jsonArray.length(); cnt++) {
                        name = jsonArray.optString(cnt);
                        if (!TextUtils.isEmpty(name)) {
                            if (myName.equals(name)) {
                                contain_myname = true;
                            } else {
                                jidList.add(name + "@talk-host.example");
                            }
                        }
                    }
                }
                // Example: userList ["me","bob","bob"], with "me" as the username, gives jidList
                // {"bob@talk-host.example"} and opens the chat. Without "me" in the list, nothing
                // opens and false is returned.
                if (contain_myname) {
                    // The office flag comes from the app mode and is passed on to prepareParty.
                    boolean isOffice = "office".equals(mApp.getAppMode());
                    if (mApp.prepareParty(new Date(), mApp.getUsername(), partyName, jidList, isOffice)) {
                        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                        intent.putExtra(App.EXTRA_PARTY, partyName);
                        if (painterUri != null) {
                            intent.putExtra("painter_uri", painterUri);
                        }
                        startActivity(intent);
                        result = true;
                    }
                }

                // True only when prepareParty succeeded and ChatActivity was started.
                return result;
            }

            @Override
            public void onFailure(JSONObject json) {
                // The disconnection toast is shown only when there is no JSON body. Server-side
                // failures with a body show nothing.
                if (json == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        };
        return callback;
    }


    /**
     * Like the game-info fetch, this runs only for a stored team with a non-empty id. A non-null
     * response opens CreateQRCodeActivity with it.
     */
    private void getDataQRCode(){
        TeamInfo team = TeamSharePreferences.getInstance(this).getTeam();
        if(team != null && !CtxUtil.checkStringEmptyBoolean(team.getTeamId())) {
            final BaseCallbackTask<GetQRCodeResponse> mGetQRcodeTask = new GetQRCodeTask(getActivity(), team.getTeamId()
                    , String.valueOf(mGame.getGameId()));
            mCompositeDisposable.add(mGetQRcodeTask.observable(new BaseCallback.OnFinishCallbackListener(){
                @Override
                public void onSuccess(Object result, Headers headers) {
                    GetQRCodeResponse response = (GetQRCodeResponse) result;
                    if(response != null){
                       CreateQRCodeActivity.start(SoccerGameListFutureActivity.this, response);
                    }
                }

                @Override
                public void onError(Object error, Headers headers) {
                    // onError only writes a debug log, and onFailed ignores the code, so the user
                    // sees no message.
                    Log.d("Error....", "...........");
                }

                @Override
                public void onFailed(Integer errorCode) {

                }
            }));
        }
    }
}
