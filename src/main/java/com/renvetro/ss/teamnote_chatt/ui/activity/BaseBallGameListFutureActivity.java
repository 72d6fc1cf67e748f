/*
 * Shows the details of an upcoming game passed in through the launching intent, and lets the user
 * open a QR code screen for it or invite contacts to a chat. doCreate binds the views and reads
 * the game, doInitialize (run on every resume by the base class) requests the game info and fills
 * the text views, and doStartup sets up the header buttons once the core service is connected.
 * Both network requests add their subscriptions to one CompositeDisposable, which onDestroy
 * clears. A contact pick returned under request code 20 opens a direct chat for one user, or asks
 * the server to open a party chat for several.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class BaseBallGameListFutureActivity extends BaseBoundActivity {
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
    @BindView(R.id.tvStarters)
    TextView mTvStarters;

    /**
     * Holds the subscriptions of both network tasks so that onDestroy can clear them together.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * Read from the "game" intent extra in initView; the header title, getInfoGameFuture and
     * getDataQRCode all dereference it, so the extra must be present.
     */
    private Game mGame;
    private HeaderManager mHeaderManager;
    private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

    private final int MODE_VIEW = 0;
    /**
     * mMode starts equal to MODE_VIEW and this class never changes it, so the view-mode branches
     * in doChangeMode and in the header listener are the ones taken.
     */
    private int mMode = 0;
    private int CASE_ON = 1;

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_baseball_game_list_future);
        ButterKnife.bind(this);
        initView();
        initAction();
    }

    private void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            mGame = intent.getParcelableExtra("game");
            // mHeaderManager is only created when an intent is present; doChangeMode reads it with
            // no null check.
            mHeaderManager = new HeaderManager(getActivity(), null, CtxUtil.checkStringNull(mGame.getGameName()), mHeaderOnClickListener);
        }
        // Created outside the intent check so that both requests and onDestroy always have a
        // container to use.
        mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    protected void doInitialize() {
        // Runs on every onResume, so returning to this screen reloads the game info and refreshes
        // the views.
        getInfoGameFuture();
    }

    private void getInfoGameFuture() {
        TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (teamInfo == null) {
            return;
        }
        // No request is sent when CtxUtil reports either the team id or the game id (as text) as
        // empty.
        if (CtxUtil.checkStringEmptyBoolean(teamInfo.getTeamId()) || CtxUtil.checkStringEmptyBoolean(String.valueOf(mGame.getGameId()))) {
            return;
        }

        BaseCallbackTask<GameTalkFutureResponse> baseCallbackTask = new GetGameInfoFutureTask(BaseBallGameListFutureActivity.this,
                teamInfo.getTeamId(), String.valueOf(mGame.getGameId()));
        // The listener fills the views only on success; onError and onFailed leave the views
        // unchanged.
        mCompositeDisposable.add(baseCallbackTask.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object res, Headers headers) {
                GameTalkFutureResponse response = (GameTalkFutureResponse) res;
                if (response == null) return;

                mTvCupName.setText(CtxUtil.checkStringNull(response.getCupName()));
                mTvGameStartDatetime.setText(CtxUtil.checkStringNull(response.getGameDate()));
                mTvPlaceName.setText(CtxUtil.checkStringNull(response.getPlaceName()));
                mTvOppositionTeamAbbr.setText(CtxUtil.checkStringNull(response.getOppositionTeamAbbr()));
                mTvTeamOpposition.setText(CtxUtil.checkStringNull(response.getOppositionTeamName()));
                // String.valueOf makes sure setText receives text; an int passed directly would
                // select the resource-id overload of setText.
                mTvStarters.setText(String.valueOf(response.getStarters()));
                // The team name and abbreviation come from the saved TeamInfo, not from the
                // response.
                mTvTeamName.setText(CtxUtil.checkStringNull(teamInfo.getTeamName()));
                mTvTeamNameAbbr.setText(CtxUtil.checkStringNull(teamInfo.getTeamAbbr()));
            }

            @Override
            public void onError(Object res, Headers headers) {

            }

            @Override
            public void onFailed(Integer errCode) {

            }
        }));
    }

    @Override
    protected void doFinalize() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear disposes any request still running, so its callback cannot touch views after the
        // activity is gone.
        mCompositeDisposable.clear();
        ApiRequester.kill();
    }

    private void initAction() {
    }

    @Override
    protected void doStartup() {
        // The base class calls this only once the core service is connected, and again after each
        // resume.
        doChangeMode();
    }

    private void doChangeMode() {
        // btnLeft is used with no null check, while btnRight is only configured when the header
        // provides one.
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        Button btnRight = (Button) mHeaderManager.getBtnRight();
        if (mMode == MODE_VIEW) {
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setText(R.string.com_back);
            if (btnRight != null) {
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setText(R.string.com_save);
            }
        }
    }

    /**
     * Both views share this handler; the generated binding wires it up with debouncing click
     * listeners.
     */
    @OnClick({R.id.btnQRCode, R.id.tvBottom})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnQRCode:
                getDataQRCode();
                break;
            case R.id.tvBottom:
                Intent intent = new Intent(this, ContactSelectActivity.class);
                intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
                // Request code 20 must match the check in onActivityResult, which reads the picked
                // users from the returned intent.
                getActivity().startActivityForResult(intent, 20);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> users = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
            if (users != null && users.size() > 0) {
                // With more than one user a party chat is opened through the server; with exactly
                // one, a direct chat is opened locally with that entry.
                if (users.size() > 1) {
                    doOpenPartyChatNew(users, setUpCallBack(null));
                } else {
                    doOpenChat(users.get(0), null);
                }
            }
        }
    }

    /**
     * Sends the common API params, mode "open", the stored credentials and a "members[]" array
     * holding the part of each non-empty account before its first "@". An entry with no "@" is
     * sent whole, because split then returns the whole string. The reply is handed to callBack.
     */
    public void doOpenPartyChatNew(List<String> users, ApiHelper.CallAdapter callBack) {
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        ArrayList<String> atUsers = new ArrayList<>();
        for (String user : users ) {
            if (!TextUtils.isEmpty(user)) {
                String parts[] = user.split("@");
                atUsers.add(parts[0]);
            }
        }
        params.putStringArray("members[]", atUsers.toArray(new String[atUsers.size()]));

        ApiHelper.call(this, "https://chat-server.example/api/001/party.php", params, callBack);
    }

    /**
     * Starts ChatActivity with a one-element user list; painter_uri is only added when a uri is
     * given.
     */
    private void doOpenChat(String account, Uri uri) {
        ArrayList<String> users = new ArrayList<>(1);
        users.add(account);

        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.putExtra(App.EXTRA_USER_LIST, users);
        if (uri != null) {
            intent.putExtra("painter_uri", uri);
        }
        startActivity(intent);
    }
    /**
     * On success the callback reads "partyname" and "userList". Entries equal to the current
     * username only set uFound; every other non-empty entry gets the fixed chat domain appended
     * and goes into a set, so duplicates collapse. For example, with the current user named "me",
     * the list ["me","bob","bob"] gives uFound true and one member. The chat opens and true is
     * returned only when uFound is true and prepareParty succeeds; otherwise the result is false.
     */
    private ApiHelper.CallAdapter setUpCallBack(final Uri uri) {
        return new ApiHelper.CallAdapter(BaseBallGameListFutureActivity.this) {
            @Override
            public boolean onSuccess(JSONObject root) {
                String partyName = root.optString("partyname");
                JSONArray userList = root.optJSONArray("userList");

                String uName = mApp.getUsername();
                boolean uFound = false;
                Set<String> users = new HashSet<>();
                if (userList != null && userList.length() > 0) {
                    for (int i = 0; i < userList.length(); i++) {
                        String user = userList.optString(i);
                        if (!TextUtils.isEmpty(user)) {
                            if (uName.equals(user)) {
                                uFound = true;
                            } else {
                                users.add(user + "@" + "talk.example");
                            }
                        }
                    }
                }
                if (uFound) {
                    // true only when the app mode is exactly "office".
                    boolean isofficeex = "office".equals(mApp.getAppMode());
                    if (mApp.prepareParty(new Date(), mApp.getUsername(), partyName, users, isofficeex)) {
                        Intent intent = new Intent(BaseBallGameListFutureActivity.this.getApplicationContext(), ChatActivity.class);
                        intent.putExtra(App.EXTRA_PARTY, partyName);
                        if (uri != null) {
                            intent.putExtra("painter_uri", uri);
                        }
                        BaseBallGameListFutureActivity.this.startActivity(intent);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onFailure(JSONObject root) {
                // A toast is shown only when there is no response body; a failure that carries a
                // body shows nothing here.
                if (root == null) {
                    Toast.makeText(mApp, BaseBallGameListFutureActivity.this.getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Needs a saved team with a non-empty id; on success the whole response is handed to
     * CreateQRCodeActivity.start.
     */
    private void getDataQRCode() {
        TeamInfo teamInfo = TeamSharePreferences.getInstance(this).getTeam();
        if (teamInfo == null) {
            return;
        }

        if (CtxUtil.checkStringEmptyBoolean(teamInfo.getTeamId())) {
            return;
        }

        BaseCallbackTask<GetQRCodeResponse> baseCallbackTask = new GetQRCodeTask(getActivity(), teamInfo.getTeamId(), String.valueOf(mGame.getGameId()));
        mCompositeDisposable.add(baseCallbackTask.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object res, Headers headers) {
                GetQRCodeResponse response = (GetQRCodeResponse) res;
                if (response == null) return;

                CreateQRCodeActivity.start(BaseBallGameListFutureActivity.this, response);
            }

            @Override
            public void onError(Object res, Headers headers) {
                Log.d("Error....","...........");
            }

            @Override
            public void onFailed(Integer errCode) {

            }
        }));
    }

    /**
     * Only the left header button is handled: in view mode it closes the activity.
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        @Override
        public void onClickBtnLeft(View v) {
            if (mMode == MODE_VIEW) {
                getActivity().finish();
            }
        }
    }
}
