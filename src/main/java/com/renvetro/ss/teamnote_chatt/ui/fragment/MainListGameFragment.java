/*
 * Shows the current team's game list and routes taps on its rows. On initialization it starts a
 * self-rescheduling handler task, requests the games for the stored team id through
 * GetGameListTask, and restores a set of live game ids saved as JSON in the default shared
 * preferences. Each successful response is sorted by open status and start time, may get a blank
 * Game placed at index 0 as the score-app row, and replaces the adapter's backing list in place.
 * Swipe-to-refresh re-fetches the team detail and the game list, and all request subscriptions
 * live in one CompositeDisposable that is cleared when the view is destroyed.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.listener.ClickItemGameListListener;
import com.renvetro.ss.teamnote_chatt.ui.activity.BaseBallChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.BaseBallGameListFutureActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.GameChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.GameListFutureActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SoccerChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SoccerGameListFutureActivity;
import com.renvetro.ss.teamnote_chatt.ui.adapter.GameListAdapter;
import com.renvetro.ss.teamnote_chatt.ui.fragment.info.MessageInfo;
import com.renvetro.ss.teamnote_chatt.ui.fragment.loader.MessagesLoader;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetDetailTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetGameListTask;
import com.renvetro.ss.teamnote_chatt.ui.response.GameListResponse;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

/**
 *  試合一覧画面.
 *
 */
public class MainListGameFragment extends BaseBoundFragment implements LoaderManager.LoaderCallbacks<Map<String, Object>>, ClickItemGameListListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * These four views are assigned by ButterKnife.bind in doCreateView and set back to null when
     * the binding is released, so they are only usable while the view exists.
     */
    @BindView(R.id.rv_game_list) RecyclerView mRvGameList;
    @BindView(R.id.srl_list_game) SwipeRefreshLayout mSrlListGame;
    @BindView(R.id.rl_button_search) RelativeLayout mRlButtonSearch;
    @BindView(R.id.rl_view_search) RelativeLayout mRlViewSearch;

    private Context mContext;

    private GameListAdapter mGameListAdapter;
    /**
     * The list handed to the adapter at construction; responses refill it with clear and addAll
     * rather than replacing it, and then notifyDataSetChanged is called.
     */
    private ArrayList<Game> mListGame;
    private HeaderOnClickListener mHeaderOnClickListener;
    private CompositeDisposable mCompositeDisposable;
    /**
     * Created without an explicit looper, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    /**
     * Holds the last sport id read from the stored team; set by onClickItemGameListSuccess and
     * setScoreAppCall and compared against the strings "2" to "6" when routing a tap.
     */
    private String sport_id;
    /**
     * Preference key under which mLiveGameIdSet is stored as a JSON array.
     */
    private static final String KEY_LIVE_GAME_ID_SET = "key_live_game_id_set";
    /**
     * Ids of games whose open status was 2 in the latest fetched list; read from preferences in
     * doInitialize and written back in doFinalize.
     */
    private HashSet<Integer> mLiveGameIdSet;

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_search_game, container, false);
        // Binding has to come before initView, which sets the refresh listener on the bound
        // mSrlListGame.
        ButterKnife.bind(this, view);
        initView(view);
        initAction();
        return view;
    }

    private void initView(View view) {
        mContext = getActivity();
        mHeaderOnClickListener = new HeaderOnClickListener();
        mSrlListGame.setOnRefreshListener(this);
        // Both network methods add their subscriptions here, so they can only run after the view
        // has been created.
        mCompositeDisposable = new CompositeDisposable();
    }


    private void initAction() {
        initListGame();
    }

    private void initListGame() {
        mListGame = new ArrayList<>();
        mGameListAdapter = new GameListAdapter(getActivity(),mListGame, this);
        mRvGameList.setLayoutManager(new LinearLayoutManager(mContext));
        mRvGameList.setAdapter(mGameListAdapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ApiRequester.kill();
    }

    @Override
    public void onDestroyView() {
        // clear disposes every pending request so no callback touches views that no longer exist,
        // and unlike dispose it leaves the container usable if the view is created again.
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
        }
        super.onDestroyView();
    }

    @Override
    protected void doStartup() {

    }

    @Override
    protected void doInitialize(){
        // Starts the periodic task, issues the list request and restores the live id set that the
        // request's success callback updates.
        createThread();
        getListGameToken();
        mLiveGameIdSet = loadLiveGameIdSet();
    }

    @Override
    protected void doFinalize(){
        // Stops the self-rescheduling runnable and persists the live id set so it survives until
        // the next doInitialize.
        handler.removeCallbacks(runnable);
        saveLiveGameIdSet(mLiveGameIdSet);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Map<String, Object>> loader) {
        Log.d("loader-fragment", getClass().getSimpleName()+"#"+new Throwable().getStackTrace()[0].getMethodName());
    }

    @Override
    public void onClickItemGameListSuccess(Game game, int type) {
        // Re-reads the sport id on every tap; when no team is stored, the value from the previous
        // read is kept.
        TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (teamInfo != null) {
            sport_id = CtxUtil.checkStringNull(teamInfo.getSportId());
        }

        switch (type) {
            case -1:
            case 2:
                if (sport_id.equals("2")) {
                    Intent intent = new Intent(getActivity(), GameChatActivity.class);
                    intent.putExtra(App.EXTRA_PARTY, game.getChatDbKey());
                    intent.putExtra("game", game);
                    startActivity(intent);
                } else if (sport_id.equals("4") || sport_id.equals("6")) {
                    Intent intent = new Intent(getActivity(), BaseBallChatActivity.class);
                    intent.putExtra(App.EXTRA_PARTY, game.getChatDbKey());
                    intent.putExtra("game", game);
                    startActivity(intent);
                } else if (sport_id.equals("3") || sport_id.equals("5")) {
                    Intent intent = new Intent(getActivity(), SoccerChatActivity.class);
                    intent.putExtra(App.EXTRA_PARTY, game.getChatDbKey());
                    intent.putExtra("game", game);
                    startActivity(intent);
                }
                break;
            case 0:
            case 1:
                if (sport_id.equals("2")) {
                    Intent intent = new Intent(getActivity(), GameListFutureActivity.class);
                    intent.putExtra("game", game);
                    startActivity(intent);
                } else if (sport_id.equals("4") || sport_id.equals("6")) {
                    Intent intent = new Intent(getActivity(), BaseBallGameListFutureActivity.class);
                    intent.putExtra("game", game);
                    startActivity(intent);
                } else if (sport_id.equals("3") || sport_id.equals("5")) {
                    Intent intent = new Intent(getActivity(), SoccerGameListFutureActivity.class);
                    intent.putExtra("game", game);
                    startActivity(intent);
                }
                break;
            // Each score-app case builds a URI from a string-resource scheme plus "start"; if
            // starting it throws, for instance because no installed app handles the scheme, it
            // opens that app's store page through a market URI instead.
            case 101:
                Uri uriBa = Uri.parse(getString(R.string.basketball_score_app_scheme) + "start");
                Intent intentBa = new Intent(Intent.ACTION_VIEW, uriBa);
                intentBa.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intentBa);
                }
                catch(Exception e) {
                    Uri marketUri = Uri.parse("market://details?id=com.renvetro.ss.teamnote_basketball");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }
                break;
            case 102:
                Uri uriSo = Uri.parse(getString(R.string.soccer_score_app_scheme) + "start");
                Intent intentSo = new Intent(Intent.ACTION_VIEW, uriSo);
                intentSo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intentSo);
                }
                catch(Exception e) {
                    Uri marketUri = Uri.parse("market://details?id=com.renvetro.ss.teamnote_soccer");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }
                break;
            case 103:
                Uri uriB = Uri.parse(getString(R.string.baseball_score_app_scheme) + "start");
                Intent intentB = new Intent(Intent.ACTION_VIEW, uriB);
                intentB.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intentB);
                }
                catch(Exception e) {
                    Uri marketUri = Uri.parse("market://details?id=com.renvetro.ss.teamnote_baseball");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Two independent requests are made; only the list request's callbacks stop the refresh
        // spinner, apart from the no-team early return in refreshTeamInfo.
        refreshTeamInfo();
        getListGameToken();
    }

    /**
     * Fetches the team detail and, only when its lastUpdateAt differs from the stored value,
     * builds a new TeamInfo from the response and passes it to mApp.setTeamInfo. TextUtils.equals
     * treats two nulls as equal, so a missing timestamp on both sides means no update.
     */
    private void refreshTeamInfo() {
        if (getActivity()!=null) {
            TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
            // With no stored team neither request can run, so the spinner is stopped here.
            if (teamInfo == null) {
                mSrlListGame.setRefreshing(false);
                return;
            }
            final String teamId = teamInfo.getTeamId();
            BaseCallbackTask<Team> teamDetailTask = new GetDetailTeamTask(getContext(), false, teamId);
            mCompositeDisposable.add((teamDetailTask.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object result, Headers headers) {
                    Team team = (Team) result;
                    if (team != null) {
                        TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
                        if (teamInfo != null) {
                            if (!TextUtils.equals(teamInfo.getLastUpdateAt(), team.getLastUpdateAt())) {
                                // The team id comes from the stored team captured before the
                                // request, not from the response; checkStringNull is applied to
                                // every field copied from the response.
                                teamInfo = new TeamInfo();

                                teamInfo.setTeamId(CtxUtil.checkStringNull(teamId));
                                teamInfo.setTeamHash(CtxUtil.checkStringNull(team.getTeamHash()));
                                teamInfo.setSportId(CtxUtil.checkStringNull(team.getSportId()));
                                teamInfo.setSportName(CtxUtil.checkStringNull(team.getSportName()));
                                teamInfo.setTeamName(CtxUtil.checkStringNull(team.getTeamName()));
                                teamInfo.setTeamAbbr(CtxUtil.checkStringNull(team.getTeamAbbr()));
                                teamInfo.setTeamIsPublic(CtxUtil.checkStringNull(team.getTeamIsPublic()));
                                teamInfo.setTeamGender(CtxUtil.checkStringNull(team.getTeamGender()));
                                teamInfo.setTeamMembers(CtxUtil.checkStringNull(team.getTeamMembers()));
                                teamInfo.setCityId(CtxUtil.checkStringNull(team.getCityId()));
                                teamInfo.setChatTeamKey(CtxUtil.checkStringNull(team.getChatTeamKey()));
                                teamInfo.setCityPrefName(CtxUtil.checkStringNull(team.getCityPrefName()));
                                teamInfo.setCityName(CtxUtil.checkStringNull(team.getCityName()));
                                teamInfo.setLastUpdateAt(CtxUtil.checkStringNull(team.getLastUpdateAt()));

                                mApp.setTeamInfo(teamInfo);
                            }
                        }
                    }
                }

                @Override
                public void onError(Object result, Headers headers) {
                }

                @Override
                public void onFailed(Integer statusCode) {
                }
            })));
        }
    }

    /**
     * Reveals the search area and hides its button; nothing in this fragment hides the area again.
     */
    @OnClick(R.id.ivSearch)
    public void onViewClicked() {
        mRlViewSearch.setVisibility(View.VISIBLE);
        mRlButtonSearch.setVisibility(View.GONE);
    }

    private void createThread() {
        // Runnable that reschedules itself every 10 seconds
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // Runs first as soon as it is posted, then every 10000 ms until doFinalize removes
                // it.
                handler.postDelayed(runnable, 10000);
            }
        };
        handler.post(runnable);
    }

    /**
     * Requests the game list for the stored team. With no stored team or an empty team id it
     * returns without a request and without touching the refresh spinner.
     */
    private void getListGameToken() {
        TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();

        if (teamInfo == null) {
            return;
        }
        if (CtxUtil.checkStringEmptyBoolean(teamInfo.getTeamId())) {
            return;
        }

        BaseCallbackTask<GameListResponse> gameListTask = new GetGameListTask(getContext(), teamInfo.getTeamId());
        mCompositeDisposable.add((gameListTask.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers headers) {
                GameListResponse gameListResponse = (GameListResponse) result;
                // The spinner is stopped on success, error and failure alike.
                mSrlListGame.setRefreshing(false);

                if (gameListResponse != null) {
                    // Called before sorting because both the sort and the live-id tracking read
                    // the open status.
                    gameListResponse.convertOpenStatus();
                    List<Game> gameList = gameListResponse.getGames();
                    mListGame.clear();
                    List<Game> sortedGames = sortListGame(gameList);
                    // setScoreAppCall both tells the adapter whether to show the score-app row and
                    // reports whether a blank Game must be inserted at index 0 to occupy that row.
                    if (setScoreAppCall()) {
                        sortedGames.add(0, new Game());
                    }

                    mListGame.addAll(sortedGames);
                    mGameListAdapter.notifyDataSetChanged();

                    // Status 2 adds the game's id to the live set and any other status removes it;
                    // for example game 15 added while live is removed on the first fetch where its
                    // status is no longer 2.
                    for (Game game : mListGame) {
                        int gameId = game.getGameId();
                        if (game.getOpenStatus() == 2) {
                            if (!mLiveGameIdSet.contains(gameId)) {
                                mLiveGameIdSet.add(gameId);
                            }
                        } else {
                            if (mLiveGameIdSet!=null && !mLiveGameIdSet.isEmpty()) {
                                mLiveGameIdSet.remove(gameId);
                            }
                        }
                    }
                } else {
                    // A null response still clears the list, leaving at most the blank score-app
                    // row.
                    List <Game> games = new ArrayList<Game>();
                    if (setScoreAppCall()) {
                        games.add(0, new Game());
                    }
                    mListGame.clear();
                    mListGame.addAll(games);
                    mGameListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Object result, Headers headers) {
                mSrlListGame.setRefreshing(false);
            }

            @Override
            public void onFailed(Integer statusCode) {
                Log.d("!!!!ErrorCodebug", String.valueOf(statusCode));
                mSrlListGame.setRefreshing(false);
            }
        })));
    }

    /**
     * Sorts the given list in place and returns that same list: higher open status first, and
     * within equal status the later start datetime first. For example statuses 1, 2, 2 with the
     * two status-2 games starting at t1 before t2 give the order 2 at t2, 2 at t1, then 1.
     */
    private List<Game> sortListGame(List<Game> listGame) {
        Collections.sort(listGame, new Comparator<Game>() {
            public int compare(Game game1, Game game2) {
                if (game1.getOpenStatus() == game2.getOpenStatus()) {
                    return game2.getGameStartDatetime().compareTo(game1.getGameStartDatetime());
                } else if (game1.getOpenStatus() > game2.getOpenStatus()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        return listGame;
    }

    /**
     * Adds nothing to its base listener, so it keeps the base class's header click behaviour.
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
    }

    /**
     * Searches MainMessagesFragment.listMessage for a message whose party matches; when none
     * matches it returns the element at index 2, which requires the list to hold at least three
     * entries.
     */
    private MessageInfo checkChatDB(String party){
        for(MessageInfo msg: MainMessagesFragment.listMessage){
            if(party.equals(msg.party)){
                Log.d("======", msg.party);
                return msg;
            }
        }
        return MainMessagesFragment.listMessage.get(2);
    }

    @NonNull
    @Override
    public Loader<Map<String, Object>> onCreateLoader(int id, @Nullable Bundle args) {
        Log.d("loader-fragment", getClass().getSimpleName()+"#"+new Throwable().getStackTrace()[0].getMethodName());
        return new MessagesLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Map<String, Object>> loader, Map<String, Object> data) {
        Log.d("loader-fragment", getClass().getSimpleName()+"#"+new Throwable().getStackTrace()[0].getMethodName());
        // The unchecked cast assumes the loader stores a List of MessageInfo under "info_list";
        // each entry's party is only logged.
        List<MessageInfo> info_list = (List<MessageInfo>) data.get("info_list");
        for(MessageInfo msg:info_list){
            Log.d("========", msg.party);
        }
    }

    /**
     * Compares the stored team's sport id against the sport_ids string-array resource, sets the
     * adapter's score-app flag to match, and returns true only when the id is listed. With no
     * stored team the adapter flag is left unchanged and false is returned.
     */
    private boolean setScoreAppCall() {
        TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (teamInfo != null) {
            sport_id = CtxUtil.checkStringNull(teamInfo.getSportId());
            final List<String> items = Arrays.asList(getResources().getStringArray(R.array.sport_ids));
            if (items.contains(sport_id)) {
                mGameListAdapter.setScoreAppCall(true);
                return true;
            } else {
                mGameListAdapter.setScoreAppCall(false);
            }
        }
        return false;
    }

    /**
     * A missing key or JSON that Gson cannot parse both give a new empty set, so a corrupt
     * preference value starts tracking from scratch.
     */
    private HashSet<Integer> loadLiveGameIdSet() {
        String liveGameId = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(KEY_LIVE_GAME_ID_SET, null);
        HashSet<Integer> loadLiveGameIdSet = null;
        if (liveGameId == null) {
            loadLiveGameIdSet = new HashSet<Integer>();
        } else {
            try {
                loadLiveGameIdSet = new Gson().fromJson(liveGameId, new TypeToken<HashSet<Integer>>(){}.getType());
            } catch (JsonSyntaxException e) {
                loadLiveGameIdSet = new HashSet<Integer>();
            }
        }
        return loadLiveGameIdSet;
    }

    private void saveLiveGameIdSet(HashSet<Integer> liveGameId) {
        // Gson writes the set as a JSON array such as [12,15], the form loadLiveGameIdSet reads
        // back.
        String json = new Gson().toJson(liveGameId);
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(KEY_LIVE_GAME_ID_SET, json).apply();
    }
}
