package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import com.google.gson.Gson;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivedReceiver;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetGameListTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.SyncScorePanelTask;
import com.renvetro.ss.teamnote_chatt.ui.response.GameListResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.GameTalkCurrentResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.SyncScorePanelResponse;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

public class GameChatActivity extends ChatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    private PhotoManager mPhotoManager;
    private boolean mDenyCloseBottom;
    private boolean isForceIncrementRunning;

    private HeaderManager mHeaderManager;
    private CompositeDisposable mCompositeDisposable;

    private Game mGame;
    private String mExtraFrom;

    private EditTextMessage myMessage;
    private String restoreTarget;
    private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver(this);
    private GroupWithDrawReceiver mGroupWithDrawReceiver;

    private LinearLayout mySwitchExtraPad;

    @BindView(R.id.ll_input_live)
    LinearLayout mLlInputLive;
    @BindView(R.id.tv_bottom)
    TextView mTvBottom;
    @BindView(R.id.tvQuarter)
    TextView mTvQuarter;
    @BindView(R.id.tvTeamName)
    TextView mTvTeamName;
    @BindView(R.id.tvTeamAbbr)
    TextView mTvTeamAbbr;
    @BindView(R.id.tvTeamOpposition)
    TextView mTvTeamOpposition;
    @BindView(R.id.tvTeamOppositionAbbr)
    TextView mTvTeamOppositionAbbr;
    @BindView(R.id.tvTeamScore_1)
    TextView mTvTeamScore1;
    @BindView(R.id.tvTeamScore_2)
    TextView mTvTeamScore2;
    @BindView(R.id.tvTeamScore_3)
    TextView mTvTeamScore3;
    @BindView(R.id.ivFoul_1)
    ImageView mIvFoul1;
    @BindView(R.id.ivFoul_2)
    ImageView mIvFoul2;
    @BindView(R.id.ivFoul_3)
    ImageView mIvFoul3;
    @BindView(R.id.ivFoul_4)
    ImageView mIvFoul4;
    @BindView(R.id.tvTeamOppositionScore_1)
    TextView mTvTeamOppositionScore1;
    @BindView(R.id.tvTeamOppositionScore_2)
    TextView mTvTeamOppositionScore2;
    @BindView(R.id.tvTeamOppositionScore_3)
    TextView mTvTeamOppositionScore3;
    @BindView(R.id.ivFoulOpposition_1)
    ImageView mIvFoulOpposition1;
    @BindView(R.id.ivFoulOpposition_2)
    ImageView mIvFoulOpposition2;
    @BindView(R.id.ivFoulOpposition_3)
    ImageView mIvFoulOpposition3;
    @BindView(R.id.ivFoulOpposition_4)
    ImageView mIvFoulOpposition4;
    private BroadcastReceiver mMqttConnectedReceiver;

    private Handler mHandler = new Handler();
    private Runnable mRunnable;

    /**
     * Finds this chat's game among the stored team's games and renders it. Nothing is requested
     * when no team is stored or its id is empty. Errors, failures and an empty or null list are
     * ignored, so mGame keeps its earlier value.
     */
    private void loadGameOfChatKey(final String chatKey) {
        TeamInfo mTeamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
        String srtTeamId = null;

        if (mTeamInfo != null && !CtxUtil.checkStringEmptyBoolean(mTeamInfo.getTeamId())) {
            srtTeamId = mTeamInfo.getTeamId();

            BaseCallbackTask<GameListResponse> mGetGameListTask = new GetGameListTask(getActivity(), srtTeamId);
            // The subscription is added to mCompositeDisposable, so it has the same lifetime as
            // the other requests held there.
            mCompositeDisposable.add(mGetGameListTask.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object o, Headers headers) {
                    if (o instanceof GameListResponse) {
                        GameListResponse model = (GameListResponse) o;
                        List<Game> mGameList = model.getGames();

                        if (mGameList == null) {
                            return;
                        }
                        if (mGameList.isEmpty()) {
                            return;
                        }
                        // The first game whose chat key matches wins; later matches are not
                        // examined.
                        for (Game game : mGameList) {
                            if (game.getChatDbKey().equals(chatKey)) {
                                mGame = model.convertOpenStatus(game);
                                updateStatus(mGame);
                                // The intent extra receives the game as listed, not the converted
                                // copy held in mGame.
                                getIntent().putExtra("game", game);
                                // This must run after mGame is assigned, because getDataScorePanel
                                // returns without a request while mGame is null.
                                getDataScorePanel();
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onError(Object o, Headers headers) {
                }

                @Override
                public void onFailed(Integer code) {
                }
            }));
        }
    }

    private void updateStatus(Game game) {
        boolean isShowInput = false;
        boolean isShowDetail = false;

        if (game != null) {
            mHeaderManager.setTitleText(CtxUtil.checkStringNull(game.getGameName()), Integer.valueOf(0));

            // An open status of 0 or 1 shows only the detail button and -1 shows only the input
            // row. Any other value shows both. A null game hides both and leaves the title
            // unchanged.
            switch (game.getOpenStatus()) {
                case 0:
                case 1:
                    isShowDetail = true;
                    break;
                case -1:
                    isShowInput = true;
                    break;
                default:
                    isShowInput = true;
                    isShowDetail = true;
                    break;
            }
        }

        // tv_bottom is hidden in both branches, so only the input row's visibility depends on the
        // status.
        if (isShowInput) {
            mLlInputLive.setVisibility(View.VISIBLE);
            mTvBottom.setVisibility(View.GONE);
        } else {
            mLlInputLive.setVisibility(View.GONE);
            mTvBottom.setVisibility(View.GONE);
        }

        final ImageView imageViewRight = (ImageView) mHeaderManager.getBtnRight();
        if (isShowDetail) {
            imageViewRight.setVisibility(View.VISIBLE);
        } else {
            imageViewRight.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the current score for mGame and renders it only when the body parses and its
     * httpStatus is 200. An empty body, a parse exception or any other status leaves the panel
     * unchanged. Nothing is requested while mGame is null.
     */
    private void loadScoreToken() {
        if (null == mGame) return;

        String URL = "https://score-service.example/service/v1/score" + "/"+mGame.getGameId();
        ApiRequester.executeParallel(mApp, URL, BaseApiTaskWithToken.METHOD.GET, new Bundle(),
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String framentToken) {
                        if (TextUtils.isEmpty(framentToken)) return;
                        final Gson gson = new Gson();
                        try {
                            GameTalkCurrentResponse TokenModel = gson.fromJson(framentToken, GameTalkCurrentResponse.class);

                            if (TokenModel != null && HttpURLConnection.HTTP_OK == TokenModel.getHttpStatus()) {
                                mTvQuarter.setText(String.valueOf(TokenModel.getQuater()));
                                int numTeamScore = TokenModel.getScoreCount();
                                int numTeamScoreOpposition = TokenModel.getOppositionScoreCount();
                                int numTeamFoul = TokenModel.getFoulCount();
                                int numTeamFoulOpposition = TokenModel.getOppositionFoulCount();

                                // Counts are turned into decimal strings for the digit split. A
                                // count above 999 gives four characters and so leaves the score
                                // views unchanged.
                                setScoreCount(String.valueOf(numTeamScore),mTvTeamScore1,mTvTeamScore2,mTvTeamScore3);
                                setScoreCount(String.valueOf(numTeamScoreOpposition),mTvTeamOppositionScore1,mTvTeamOppositionScore2,mTvTeamOppositionScore3);
                                setFoulCount(String.valueOf(numTeamFoul),mIvFoul1,mIvFoul2,mIvFoul3,mIvFoul4);
                                setFoulCount(String.valueOf(numTeamFoulOpposition),mIvFoulOpposition1,mIvFoulOpposition2,mIvFoulOpposition3,mIvFoulOpposition4);

                                mTvTeamAbbr.setText(CtxUtil.checkStringNull(TokenModel.getTeamAbbr()));
                                mTvTeamName.setText(CtxUtil.checkStringNull(TokenModel.getTeamName()));
                                mTvTeamOpposition.setText(CtxUtil.checkStringNull(TokenModel.getOppositionTeamName()));
                                mTvTeamOppositionAbbr.setText(CtxUtil.checkStringNull(TokenModel.getOppositionTeamAbbr()));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }
    /**
     * Loads the score panel for mGame and fills the same views as loadScoreToken. Here the
     * server's strings are passed straight to setScoreCount and setFoulCount, so their exact text
     * decides the layout.
     */
    private void getDataScorePanel() {
        String strGameId = null;
        if (null != mGame && !CtxUtil.checkStringEmptyBoolean(String.valueOf(mGame.getGameId()))) {
            strGameId = String.valueOf(mGame.getGameId());
        } else {
            return;
        }

        BaseCallbackTask<SyncScorePanelResponse> mSyncScorePanelTask = new SyncScorePanelTask(this, strGameId);
        mCompositeDisposable.add(mSyncScorePanelTask.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object o, Headers headers) {
                SyncScorePanelResponse model = (SyncScorePanelResponse) o;

                if (model != null) {
                    if(model!=null){
                        mTvQuarter.setText(String.valueOf(model.getQuater()));
                        String numTeamScore = model.getTeamScore();
                        String numTeamScoreOpposition = model.getOppositionTeamScore();
                        String numTeamFoul = model.getTeamFoulCount();
                        String numTeamFoulOpposition = model.getOppositionTeamFoulCount();

                        setScoreCount(numTeamScore,mTvTeamScore1,mTvTeamScore2,mTvTeamScore3);
                        setScoreCount(numTeamScoreOpposition,mTvTeamOppositionScore1,mTvTeamOppositionScore2,mTvTeamOppositionScore3);
                        setFoulCount(numTeamFoul,mIvFoul1,mIvFoul2,mIvFoul3,mIvFoul4);
                        setFoulCount(numTeamFoulOpposition,mIvFoulOpposition1,mIvFoulOpposition2,mIvFoulOpposition3,mIvFoulOpposition4);

                        mTvTeamAbbr.setText(CtxUtil.checkStringNull(model.getTeamAbbr()));
                        mTvTeamName.setText(CtxUtil.checkStringNull(model.getTeamName()));
                        mTvTeamOpposition.setText(CtxUtil.checkStringNull(model.getOppositionTeamName()));
                        mTvTeamOppositionAbbr.setText(CtxUtil.checkStringNull(model.getOppositionTeamAbbr()));

                    }
                }
            }

            @Override
            public void onError(Object o, Headers headers) {
                Log.d("Error....","...........");
            }

            @Override
            public void onFailed(Integer code) {
            }
        }));
    }

    /**
     * Shows a decimal string as three single digits, left-padded with the zero_number string: "7"
     * gives 0,0,7, "42" gives 0,4,2 and "105" gives 1,0,5. Any other length, such as an empty
     * string or "1000", leaves all three views as they were. A null numScore throws before any
     * view changes.
     */
    private void setScoreCount(String numScore,TextView _first,TextView _second,TextView _third)
    {
        // Shows the score as three digits, padding with leading zeros
        switch (numScore.length()) {
            case 1:
                _first.setText(getActivity().getResources().getString(R.string.zero_number));
                _second.setText(getActivity().getResources().getString(R.string.zero_number));
                _third.setText(numScore);
                break;
            case 2:
                _first.setText(getActivity().getResources().getString(R.string.zero_number));
                _second.setText(numScore.substring(0, 1));
                _third.setText(numScore.substring(1, 2));
                break;
            case 3:
                _first.setText(numScore.substring(0, 1));
                _second.setText(numScore.substring(1, 2));
                _third.setText(numScore.substring(2, 3));
                break;
        }
    }
    /**
     * Lights images from the right: "1" to "3" turn the last one to three images blue and leave
     * the rest default. "4" and every other string, including "5", "" or "04", turn all four red.
     * The match is on the exact text, so a null numFoul throws.
     */
    private void setFoulCount(String numFoul,ImageView _ivFoul_1,ImageView _ivFoul_2,ImageView _ivFoul_3,ImageView _ivFoul_4) {
        switch (numFoul) {
            case "0":
                _ivFoul_1.setImageResource(R.drawable.img_score_default);
                _ivFoul_2.setImageResource(R.drawable.img_score_default);
                _ivFoul_3.setImageResource(R.drawable.img_score_default);
                _ivFoul_4.setImageResource(R.drawable.img_score_default);
                break;
            case "1":
                _ivFoul_1.setImageResource(R.drawable.img_score_default);
                _ivFoul_2.setImageResource(R.drawable.img_score_default);
                _ivFoul_3.setImageResource(R.drawable.img_score_default);
                _ivFoul_4.setImageResource(R.drawable.img_score_blue);
                break;
            case "2":
                _ivFoul_1.setImageResource(R.drawable.img_score_default);
                _ivFoul_2.setImageResource(R.drawable.img_score_default);
                _ivFoul_3.setImageResource(R.drawable.img_score_blue);
                _ivFoul_4.setImageResource(R.drawable.img_score_blue);
                break;
            case "3":
                _ivFoul_1.setImageResource(R.drawable.img_score_default);
                _ivFoul_2.setImageResource(R.drawable.img_score_blue);
                _ivFoul_3.setImageResource(R.drawable.img_score_blue);
                _ivFoul_4.setImageResource(R.drawable.img_score_blue);
                break;
            case "4":
                _ivFoul_1.setImageResource(R.drawable.img_score_red);
                _ivFoul_2.setImageResource(R.drawable.img_score_red);
                _ivFoul_3.setImageResource(R.drawable.img_score_red);
                _ivFoul_4.setImageResource(R.drawable.img_score_red);
                break;
            default:
                _ivFoul_1.setImageResource(R.drawable.img_score_red);
                _ivFoul_2.setImageResource(R.drawable.img_score_red);
                _ivFoul_3.setImageResource(R.drawable.img_score_red);
                _ivFoul_4.setImageResource(R.drawable.img_score_red);
                break;
        }
    }

    // LifeCycle events.
    @Override
    protected void onStart() {
        super.onStart();

        // The flag makes the running-activity decrement happen once, even when onStart is called
        // again later.
        if (isForceIncrementRunning) {
            isForceIncrementRunning = false;
            mApp.decrementRunningActivity();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The capture URI is stored under "extra_saved_uri", and reading it back must use the same
        // key.
        if (mPhotoManager != null) {
            outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
        }
    }

    /**
     * Four receivers are registered with the application-context LocalBroadcastManager. doFinalize
     * must unregister each of them through the same manager instance.
     */
    @Override
    protected void doInitialize() {

        final IntentFilter filterMessaging = new IntentFilter();
        filterMessaging.addAction(App.ACTION_MESSAGE_RECEIVED);
        filterMessaging.addAction(App.ACTION_MESSAGE_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceivedReceiver, filterMessaging);
        // FriendPlaza
        final IntentFilter filterFriendPlazaDeleted = new IntentFilter();
        filterFriendPlazaDeleted.addAction(App.ACTION_FRIEND_PLAZA_DELETED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFriendPlazaDeletedReceiver, filterFriendPlazaDeleted);
        final IntentFilter filterContactUpdated = new IntentFilter();
        filterContactUpdated.addAction(App.ACTION_CONTACT_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mContactUpdatedReceiver, filterContactUpdated);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_GREETING_DOWNLOAD_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGreetingDownloadReceiver, filter);

        // A transfer index of 0 means no transfer is pending. Resetting it afterwards keeps the
        // same transfer from running again on a later initialize.
        if (mApp.getChatTransferTouchIndex() != 0) {
            doTransferMessage(mApp.getChatTransferTouchIndex());
            mApp.setChatTransferTouchIndex(0);
        }
    }

    @Override
    protected void doFinalize() {
        // Clears the active chat first, then cancels the pending runnable, so neither outlives
        // this screen.
        mApp.clearActiveChat();
        mHandler.removeCallbacks(mRunnable);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactUpdatedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceivedReceiver);
        if (mGroupWithDrawReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGroupWithDrawReceiver);
        }
        if (mFriendPlazaDeletedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFriendPlazaDeletedReceiver);
        }
        if (mMqttConnectedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMqttConnectedReceiver);
        }
        if (mGreetingDownloadReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGreetingDownloadReceiver);
        }

        // mDenyCloseBottom skips closing the bottom area for this one finalize only, because it is
        // reset to false right after.
        if (!mDenyCloseBottom) {
            doCloseBottom();
        }
        mDenyCloseBottom = false;
        mExtraFrom = null;

        // The draft text is saved under restoreTarget, so myMessage must be set by now.
        mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
        System.gc();
    }

    /**
     * Returns false so the touch still reaches the view's own handling. It only closes the extra
     * pad on a press while the switch is selected.
     */
    private View.OnTouchListener getSendTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent != null
                        && motionEvent.getAction() == MotionEvent.ACTION_DOWN
                        && mySwitchExtraPad.isSelected()) {
                    doCloseExtraPad(false);
                }
                return false;
            }
        };
    }

}
