/*
 * Shows the user's member teams and pending team applications in two lists, and lets the user
 * switch to a member team, leave one, or cancel an application. A load clears all four lists,
 * fetches the team and application summaries, then walks each summary list one entry at a time:
 * getDetailTeam takes the Realm copy when one exists and checkChange passes, otherwise requests
 * the detail and saves it, and nextDetailTeam advances until the end, where the adapter is
 * refreshed and the add button updated. mLoadGeneration ties each detail request to the load that
 * started it. Every task subscription goes into one CompositeDisposable disposed in onDestroy.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.TeamServiceSingleton;
import com.renvetro.ss.teamnote_chatt.custom.ExpandableHeightRecyclerView;
import com.renvetro.ss.teamnote_chatt.listener.ClickItemSelectTeamListener;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;
import com.renvetro.ss.teamnote_chatt.ui.activity.AddTeamActivity;
import com.renvetro.ss.teamnote_chatt.ui.adapter.SelectTeamAdapter;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DialogUtils;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.CancelTeamApplyTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetAppliedTeamListTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetDetailTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetUserProfileTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.RemoveTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.realm.RealmController;
import com.renvetro.ss.teamnote_chatt.ui.realm.RealmToObject;
import com.renvetro.ss.teamnote_chatt.ui.realm.model.TeamDB;
import com.renvetro.ss.teamnote_chatt.ui.response.SwitchTeamResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.UserProfileTeamAppliedResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

/**
 * Serves as the item listener for both adapters, which report through isApplication which list a
 * tap came from, and as the swipe-to-refresh listener.
 */
public class TeamSwitchFragment extends BaseBoundFragment implements ClickItemSelectTeamListener, SwipeRefreshLayout.OnRefreshListener {

    @BindView(R.id.myBtnLeft)
    ThemeButton mBtnLeft;
    @BindView(R.id.myTitle)
    ThemeTextView mTitle;
    @BindView(R.id.rvAppliedTeam)
    ExpandableHeightRecyclerView mRvAppliedTeam;
    @BindView(R.id.tvNoTeam)
    TextView mTvNoTeam;
    @BindView(R.id.fab)
    FloatingActionButton mFab;
    @BindView(R.id.srlRefresh)
    SwipeRefreshLayout mSrlRefresh;
    @BindView(R.id.rvPendingAppliedTeam)
    ExpandableHeightRecyclerView mRvPendingAppliedTeam;
    @BindView(R.id.llListApplication)
    LinearLayout mLlListApplication;

    /**
     * The hosting activity, set in initView; it is null until onViewCreated runs.
     */
    private Context mContext;

    /**
     * Member team summaries from the latest list response; the detail walk reads each entry's id
     * and lastUpdateAt from here by countTeam.
     */
    private ArrayList<Team> mListTeam = new ArrayList<>();
    /**
     * Detailed member teams shown by mTeamAdapter, appended as each detail resolves; an entry
     * whose request fails is skipped, so this can be shorter than mListTeam.
     */
    private ArrayList<Team> mListTeamDetails = new ArrayList<>();
    /**
     * Pending application summaries, read by countApplication during the application walk.
     */
    private ArrayList<Team> mApplicationTeamList = new ArrayList<>();
    /**
     * Detailed application entries shown by mApplicationTeamAdapter, filled the same way as
     * mListTeamDetails.
     */
    private ArrayList<Team> mApplicationTeamListDetails = new ArrayList<>();

    /**
     * Index of the entry being resolved in each walk; reset to 0 when a walk starts and advanced
     * only by nextDetailTeam.
     */
    private int countApplication;
    private int countTeam;

    /**
     * Both adapters are built once over the detail lists, which are only cleared and refilled,
     * never reassigned.
     */
    private SelectTeamAdapter mTeamAdapter;
    private SelectTeamAdapter mApplicationTeamAdapter;

    /**
     * Scratch slot shared by getDetailTeam and its callbacks; each cached lookup or response
     * overwrites it before it is added to a list.
     */
    private Team mTeamDetail;
    /**
     * Created in initView and disposed in onDestroy; every network task below adds its
     * subscription here.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * Bumped on each reload. A detail callback compares its captured value with this and drops
     * results from an older load, e.g. load 1 requests team A, the user refreshes (now 2), and A's
     * late response is cached but not listed.
     */
    private int mLoadGeneration;

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_switch_team, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        initView(view);
        initAction();
        // Any "team-apply-request" local broadcast reloads both lists; the receiver is removed in
        // onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("team-apply-request"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
        if (mCompositeDisposable != null) {
            // Disposes every subscription the tasks added, before the superclass tears down.
            mCompositeDisposable.dispose();
        }
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's content is ignored; the whole list is reloaded.
            getListAppliedTeamRetrofit();
        }
    };

    /**
     * setup recyclerview
     */
    private void setupRecyclerView(ExpandableHeightRecyclerView recyclerView, SelectTeamAdapter adapter) {
        // LinearLayoutManager defaults to a vertical list.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setExpanded(true);
    }

    private void initView(View view) {
        // Assigned first because the following lines read resources through it.
        mContext = getActivity();
        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setText(mContext.getResources().getString(R.string.com_back));
        mCompositeDisposable = new CompositeDisposable();
        // Stays empty when no team is saved in TeamSharePreferences; both adapters receive the
        // same value.
        String checkedTeamId = "";
        if (TeamSharePreferences.getInstance(getActivity()).isExits()) {
            TeamInfo team = TeamSharePreferences.getInstance(getActivity()).getTeam();
            checkedTeamId = CtxUtil.checkStringNull(team.getTeamId());
            mTitle.setText(CtxUtil.checkStringNull(team.getTeamName()));
        }

        // The two adapters differ only in their backing list and the boolean third argument.
        mTeamAdapter = new SelectTeamAdapter(mListTeamDetails, this,false, checkedTeamId);
        mApplicationTeamAdapter = new SelectTeamAdapter(mApplicationTeamListDetails, this,true, checkedTeamId);
        mSrlRefresh.setOnRefreshListener(this);
    }

    /**
     * Must run after initView, which creates the adapters it attaches.
     */
    private void initAction() {
        setupRecyclerView(mRvAppliedTeam, mTeamAdapter);
        setupRecyclerView(mRvPendingAppliedTeam, mApplicationTeamAdapter);
    }

    @Override
    protected void doInitialize() {
        // Starts the first load.
        getListAppliedTeamRetrofit();
    }

    @Override
    protected void doStartup() {

    }

    @Override
    protected void doFinalize() {
    }


    @OnClick({R.id.myBtnLeft, R.id.fab})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.myBtnLeft:
                getActivity().onBackPressed();
                break;
            case R.id.fab:
                // The button is disabled by checkFabStates once three or more entries are shown.
                Intent intent = new Intent(getActivity(), AddTeamActivity.class);
                intent.putExtra("is_switch_team", true);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onClickItemSelectTeamSuccess(Team team, boolean isApplication) {
        // Only a tap on a member team switches; taps on application entries do nothing.
        if (!isApplication) {
            // Copies the tapped team's fields into a TeamInfo, passing each through
            // CtxUtil.checkStringNull, and stores it with mApp.setTeamInfo before the admin check
            // runs.
            TeamInfo info = new TeamInfo();
            info.setTeamId(CtxUtil.checkStringNull(team.getTeamId()));
            info.setTeamHash(CtxUtil.checkStringNull(team.getTeamHash()));
            info.setSportId(CtxUtil.checkStringNull(team.getSportId()));
            info.setSportName(CtxUtil.checkStringNull(team.getSportName()));
            info.setTeamName(CtxUtil.checkStringNull(team.getTeamName()));
            info.setTeamAbbr(CtxUtil.checkStringNull(team.getTeamAbbr()));
            info.setTeamIsPublic(CtxUtil.checkStringNull(team.getTeamIsPublic()));
            info.setTeamGender(CtxUtil.checkStringNull(team.getTeamGender()));
            info.setTeamMembers(CtxUtil.checkStringNull(team.getTeamMembers()));
            info.setCityId(CtxUtil.checkStringNull(team.getCityId()));
            info.setChatTeamKey(CtxUtil.checkStringNull(team.getChatTeamKey()));
            info.setCityId(CtxUtil.checkStringNull(team.getCityId()));
            info.setCityPrefName(CtxUtil.checkStringNull(team.getCityPrefName()));
            info.setCityName(CtxUtil.checkStringNull(team.getCityName()));
            info.setLastUpdateAt(CtxUtil.checkStringNull(team.getLastUpdateAt()));
            info.setApplicationId(CtxUtil.checkStringNull(team.getApplicationId()));

            mApp.setTeamInfo(info, getCoreService());
            TeamServiceSingleton.getInstance().setTeamService(getCoreService());

            // The switch finishes only when this request succeeds.
            checkIsAdmin(team.getTeamId());
        }
    }

    /**
     * Fetches the user's profile for the team, copies its administrator value into the TeamInfo
     * read back from TeamSharePreferences, and stores it again. On error or failure nothing more
     * happens: no broadcast, no restart, though the team info set beforehand stays.
     */
    private void checkIsAdmin(String teamId) {
        BaseCallbackTask<UserProfileTeamAppliedResponse> task = new GetUserProfileTeamTask(getActivity(), teamId);
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object body, Headers headers) {
                UserProfileTeamAppliedResponse response = (UserProfileTeamAppliedResponse) body;
                //// check开始保存
                if (response != null && TeamSharePreferences.getInstance(getActivity()) != null) {
                    TeamInfo team = TeamSharePreferences.getInstance(getActivity()).getTeam();
                    team.setTeamAdministrator(CtxUtil.checkStringNull(response.getTeamAdministrator()));
                    mApp.setTeamInfo(team, getCoreService());
                }
                //// check结束保存
                Intent intent = new Intent("team-switch-request");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                mApp.restartTop(getActivity());
            }

            @Override
            public void onError(Object body, Headers headers) {

            }

            @Override
            public void onFailed(Integer statusCode) {
            }
        }));
    }


    @Override
    public void onLongClickItemSelectTeam(Team team, int position, boolean isApplication) {
        // A long press on a member team asks to leave it; on an application entry it asks to
        // cancel the application. Positive runs the request, negative dismisses, neutral does
        // nothing.
        if (!isApplication) {
            // Read before the dialog opens, so the request uses the id of the team pressed.
            String teamId = team.getTeamId();
            DialogUtils.getAlertDialog(getActivity(), 0, mContext.getResources().getString(R.string.confirm),
                    mContext.getResources().getString(R.string.leave_team_dialog),
                    mContext.getResources().getString(R.string.yes), mContext.getResources().getString(R.string.nope), new DialogUtils.AppDialogCallBack() {
                        @Override
                        public void onClickDialog(DialogInterface dialog, int which) {
                            switch (which) {
                                case AlertDialog.BUTTON_NEUTRAL:
                                    break;
                                case AlertDialog.BUTTON_POSITIVE:
                                    deleteRemoveTeam(teamId);
                                    break;
                                case AlertDialog.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });

        } else if (isApplication) {
            DialogUtils.getAlertDialog(getActivity(), 0, mContext.getResources().getString(R.string.confirm),
                    mContext.getResources().getString(R.string.cancel_team_dialog),
                    mContext.getResources().getString(R.string.yes), mContext.getResources().getString(R.string.nope), new DialogUtils.AppDialogCallBack() {
                        @Override
                        public void onClickDialog(DialogInterface dialog, int which) {
                            switch (which) {
                                case AlertDialog.BUTTON_NEUTRAL:
                                    break;
                                case AlertDialog.BUTTON_POSITIVE:
                                    // Cancelling needs both the team id and the entry's
                                    // application id.
                                    deleteCancelApplyTeam(team.getTeamId(), team.getApplicationId());
                                    break;
                                case AlertDialog.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
        } else {
            Toast.makeText(getApplicationContext(), "管理者は退団できません", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears all four lists and bumps the generation before the request, so detail callbacks still
     * in flight from an earlier load are ignored from here on.
     */
    private void getListAppliedTeamRetrofit() {
        mListTeam.clear();
        mListTeamDetails.clear();
        mApplicationTeamList.clear();
        mApplicationTeamListDetails.clear();
        mLoadGeneration++;

        BaseCallbackTask<SwitchTeamResponse> task = new GetAppliedTeamListTask(getActivity());
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object body, Headers headers) {
                // The refresh spinner is stopped on every outcome of the list request.
                mSrlRefresh.setRefreshing(false);
                //// 所属チーム
                SwitchTeamResponse response = (SwitchTeamResponse) body;
                // Starts the member walk at index 0; nextDetailTeam fetches the rest one by one.
                // With three teams: entry 0 resolves, countTeam goes to 1, then 2, then 3, which
                // equals the size, so the adapter is refreshed.
                if (response != null && response.getTeams().size() > 0) {
                    mListTeam.clear();
                    mListTeam.addAll(response.getTeams());
                    mListTeamDetails.clear();
                    countTeam = 0;
                    getDetailTeam(mListTeam.get(0).getTeamId(), true, null, mListTeam.get(0).getLastUpdateAt());
                }
                //// 申請チーム
                if (response != null && response.getApplicationTeams().size() > 0) {
                    mLlListApplication.setVisibility(View.VISIBLE);
                    mApplicationTeamList.clear();
                    mApplicationTeamList.addAll(response.getApplicationTeams());
                    mApplicationTeamListDetails.clear();
                    countApplication = 0;
                    getDetailTeam(mApplicationTeamList.get(0).getTeamId(), false, mApplicationTeamList.get(0).getApplicationId(), mApplicationTeamList.get(0).getLastUpdateAt());
                } else {
                    mLlListApplication.setVisibility(View.GONE);
                }
                // The no-team text appears only when both lists come back empty. With no member
                // teams no team detail chain runs, so the already cleared team list is pushed to
                // its adapter here. A null response hides both the no-team text and the application section.
                if (response != null && response.getTeams().size() == 0) {
                    mTeamAdapter.notifyDataSetChanged();
                }
                if ((response != null && response.getTeams().size() == 0) && (response != null && response.getApplicationTeams().size() == 0)) {
                    mTvNoTeam.setVisibility(View.VISIBLE);
                } else {
                    mTvNoTeam.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Object body, Headers headers) {
                // The lists stay cleared from the start of this load, and neither adapter is
                // notified here.
                Log.d("Error....", "...........");
                mSrlRefresh.setRefreshing(false);
            }

            @Override
            public void onFailed(Integer statusCode) {
                mSrlRefresh.setRefreshing(false);
            }
        }));

    }

    /**
     * list detail team
     */
    private void getDetailTeam(String teamId, boolean isTeam, String applicationId, String lastUpdateAt) {
        // The Realm copy is used when the team exists locally and checkChange returns true for the
        // summary's lastUpdateAt; this path calls nextDetailTeam directly, so a run of cached
        // teams resolves within one call.
        if (RealmController.getInstance().isExistTeam(teamId) && RealmController.getInstance().checkChange(teamId, lastUpdateAt)) {
            mTeamDetail = RealmToObject.convertTeam(RealmController.getInstance().getTeamById(teamId));
            if (isTeam) {
                // The id is taken from the summary at the current counter, overriding the cached
                // record's value.
                mTeamDetail.setTeamId(mListTeam.get(countTeam).getTeamId());
                mListTeamDetails.add(mTeamDetail);
                nextDetailTeam(true);
            } else {
                mTeamDetail.setTeamId(mApplicationTeamList.get(countApplication).getTeamId());
                // The application id comes from the caller's summary, since the cached team record
                // carries none.
                mTeamDetail.setApplicationId(applicationId);
                mApplicationTeamListDetails.add(mTeamDetail);
                nextDetailTeam(false);
            }
        } else {
            // Captured before the request so each callback can tell whether it still belongs to
            // the current load and to the entry it was started for.
            final int generation = mLoadGeneration;
            final int index = isTeam ? countTeam : countApplication;
            BaseCallbackTask<Team> task = new GetDetailTeamTask(getContext(), false, teamId);
            mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object body, Headers headers) {
                    mTeamDetail = (Team) body;
                                        /*save team into local db*/
                    TeamDB team = new TeamDB(teamId,
                            mTeamDetail.getTeamHash(),
                            mTeamDetail.getTeamName(),
                            mTeamDetail.getTeamAbbr(),
                            mTeamDetail.getSportId(),
                            mTeamDetail.getSportName(),
                            mTeamDetail.getCityId(),
                            mTeamDetail.getCityPrefName(),
                            mTeamDetail.getCityName(),
                            mTeamDetail.getTeamMembers(),
                            mTeamDetail.getTeamGender(),
                            mTeamDetail.getTeamIsPublic(),
                            mTeamDetail.getTeamPhoto(),
                            mTeamDetail.getLastUpdateAt(),
                            mTeamDetail.getChatTeamKey()
                    );

                    // Saved before the generation check, so even a stale response updates the
                    // local cache.
                    RealmController.getInstance().saveTeam(team);
                    if (generation != mLoadGeneration) {
                        return;
                    }
                    if (isTeam) {
                        // Bounds check before indexing the summary list at the current counter.
                        if (mListTeam.size() > countTeam) {
                            mTeamDetail.setTeamId(mListTeam.get(countTeam).getTeamId());
                            mListTeamDetails.add(mTeamDetail);
                            nextDetailTeam(true);
                        }
                    } else {
                        if (mApplicationTeamList.size() > countApplication) {
                            mTeamDetail.setTeamId(mApplicationTeamList.get(countApplication).getTeamId());
                            mTeamDetail.setApplicationId(applicationId);
                            mApplicationTeamListDetails.add(mTeamDetail);
                            nextDetailTeam(false);
                        }
                    }
                }

                @Override
                public void onError(Object body, Headers headers) {
                    Log.d("Error....", "...........");
                    if (generation == mLoadGeneration) {
                        // Moves past the failed entry so the walk still finishes; that team is
                        // missing from the shown list.
                        skipDetailTeam(isTeam, index);
                    }
                }

                @Override
                public void onFailed(Integer statusCode) {
                    if (generation == mLoadGeneration) {
                        skipDetailTeam(isTeam, index);
                    }
                }
            }));
        }
    }

    /** Goes on past the entry at index, once: a failed request may report onFailed and onError both. */
    private void skipDetailTeam(boolean isTeam, int index) {
        // If onFailed for entry 2 has already advanced countTeam from 2 to 3, a later onError for
        // entry 2 sees 3 and does nothing.
        if ((isTeam ? countTeam : countApplication) == index) {
            nextDetailTeam(isTeam);
        }
    }

    /** Moves to the next team (or application) entry and fetches its detail; after the last, shows the list. */
    private void nextDetailTeam(boolean isTeam) {
        // Uses != rather than <: a walk starts only on a non-empty list at 0 and steps by one, so
        // the counter reaches the size exactly.
        if (isTeam) {
            countTeam++;
            if (countTeam != mListTeam.size()) {
                getDetailTeam(mListTeam.get(countTeam).getTeamId(), true, null, mListTeam.get(countTeam).getLastUpdateAt());
            } else {
                checkFabStates();
                mTeamAdapter.notifyDataSetChanged();
            }
        } else {
            countApplication++;
            if (countApplication != mApplicationTeamList.size()) {
                getDetailTeam(mApplicationTeamList.get(countApplication).getTeamId(), false,
                        mApplicationTeamList.get(countApplication).getApplicationId(),
                        mApplicationTeamList.get(countApplication).getLastUpdateAt());
            } else {
                checkFabStates();
                mApplicationTeamAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * delete remove team
     */
    private void deleteRemoveTeam(String teamId) {
        // On a non-null body the list is reloaded; if the left team is the current one, its stored
        // info is cleared and the activity is restarted with its own intent.
        BaseCallbackTask<List<Object>> task = new RemoveTeamTask(getContext(), teamId);
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object body, Headers headers) {
                if (body != null) {
                    getListAppliedTeamRetrofit();
                    //退団のチームはチェックされている場合
                    if (TeamSharePreferences.getInstance(getApp()).isExits()) {
                        String checkedId = CtxUtil.checkStringNull(TeamSharePreferences.getInstance(getApp()).getTeam().getTeamId());
                        if (checkedId.equals(teamId)) {
                            mApp.clearTeamInfo(getCoreService());
                            // Finishes the activity before starting it again from the same intent.
                            getActivity().finish();
                            startActivity(getActivity().getIntent());
                        }
                    }
                }
            }

            @Override
            public void onError(Object body, Headers headers) {
                Log.d("Error....", "...........");
            }

            @Override
            public void onFailed(Integer statusCode) {
                // Status 50029 or 40429 shows a fixed short toast, 0 shows the
                // network-disconnected message, and any other status shows nothing.
                if (statusCode == 50029 || statusCode == 40429) {
                    ToastUtils.showShort("管理者は退団できません");
                } else if (statusCode == 0) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        }));

    }

    /**
     * On a non-null body reloads both lists; errors are only logged, and status 0 shows the
     * network-disconnected message.
     */
    private void deleteCancelApplyTeam(String teamId, String applicationId) {
        BaseCallbackTask<List<Object>> task = new CancelTeamApplyTask(getContext(), teamId, applicationId);
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object body, Headers headers) {
                if (body != null) {
                    getListAppliedTeamRetrofit();
                    // The reload above has already cleared the detail lists synchronously, so this
                    // is always true and the section is hidden; the list response shows it again
                    // if applications remain.
                    if (mApplicationTeamListDetails.size() == 0) {
                        mLlListApplication.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(Object body, Headers headers) {
                Log.d("Error....", "...........");
            }

            @Override
            public void onFailed(Integer statusCode) {
                if (statusCode == 0) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        }));

    }

    /**
     * Check team  count is 3 , disable fab
     */
    private void checkFabStates() {
        // Resets the tint first so the button returns to its normal look when the count drops.
        mFab.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.background_start_screen));
        // Two member teams plus one application give 3, which disables the button and greys it;
        // two entries leave it enabled.
        int teamCount = mListTeamDetails.size() + mApplicationTeamListDetails.size();
        mFab.setEnabled(teamCount < 3);
        if (teamCount > 2) {
            mFab.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.gray_game_list));
        }
    }

    @Override
    public void onRefresh() {
        // Pulling to refresh reloads both lists from the start.
        getListAppliedTeamRetrofit();
    }
}
