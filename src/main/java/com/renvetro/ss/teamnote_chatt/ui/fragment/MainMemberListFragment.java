/*
 * Shows a team's members and its pending applications in two lists. Each list is loaded from the
 * server, and then each entry's profile is fetched one request at a time to fill in its name and
 * grade. Reloads come from swipe-to-refresh, the refresh button, or an approve, reject or delete
 * request started by an app bus event. The raw lists hold the server response, while the detail
 * lists back the adapters and grow as profiles arrive. Every request and the bus subscription go
 * into mCompositeDisposable, and both list loads drive one SwipeRefreshLayout spinner.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ExpandableHeightRecyclerView;
import com.renvetro.ss.teamnote_chatt.ui.adapter.MemberListAdapter;
import com.renvetro.ss.teamnote_chatt.ui.adapter.PendingListAdapter;
import com.renvetro.ss.teamnote_chatt.ui.model.Applications;
import com.renvetro.ss.teamnote_chatt.ui.model.Members;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.ApprovedMember;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.DeleteMember;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.RejectMember;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.DeleteTeamMemberTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetMemberListTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetPendingListTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostApprovedPendingListTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostRejectPendingListTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostUserProfileTask;
import com.renvetro.ss.teamnote_chatt.ui.response.MemberListResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.PendingMemberListResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.ProfileResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

public class MainMemberListFragment extends BaseBoundFragment implements SwipeRefreshLayout.OnRefreshListener{

    @BindView(R.id.rvPendingApprove)
    ExpandableHeightRecyclerView mRvPendingApprove;
    @BindView(R.id.rvInvitedGroup)
    ExpandableHeightRecyclerView mRvInvitedGroup;
    @BindView(R.id.llInvitedGroup)
    LinearLayout mLlInvitedGroup;
    @BindView(R.id.rvGroup)
    ExpandableHeightRecyclerView mRvGroup;
    @BindView(R.id.llGroup)
    LinearLayout mLlGroup;
    @BindView(R.id.rvFriend)
    ExpandableHeightRecyclerView mRvFriend;
    @BindView(R.id.llFriend)
    LinearLayout mLlFriend;
    @BindView(R.id.llPendingApprove)
    LinearLayout mLlPendingApprove;
    @BindView(R.id.tvTitlePendingApproved)
    TextView mTvTitlePendingApproved;
    @BindView(R.id.tvTitleInviteGroup)
    TextView mTvTitleInviteGroup;
    @BindView(R.id.tvTitleGroup)
    TextView mTvTitleGroup;
    @BindView(R.id.tvTitleFriend)
    TextView mTvTitleFriend;
    @BindView(R.id.srlMemberList)
    SwipeRefreshLayout mSrlMemberList;
    @BindView(R.id.scrollView)
    ScrollView mScrollView;

    private String mTeamID;
    private CompositeDisposable mCompositeDisposable;
    private MemberListAdapter mMemberListAdapter;
    private PendingListAdapter mPendingListAdapter;
    private Context mContext;

    //member
    private ArrayList<Members> mMemberList;
    /**
     * Passed to MemberListAdapter when it is built; the code keeps this one instance and only
     * clears and adds to it, filling it in the order the profiles arrive.
     */
    private ArrayList<Members> mMemberListDetails;

    //pending
    private ArrayList<Applications> mPendingList;
    private ArrayList<Applications> mPendingListDetails;

    /**
     * Index in mMemberList of the profile now being fetched, which is also the number of detail
     * entries added so far in the current chain.
     */
    private int countFriend;
    /**
     * Same role as countFriend, for mPendingList and mPendingListDetails.
     */
    private int countPending;
    /**
     * Raised on each member (pending) reload, so responses and profile chains of an older reload
     * are ignored.
     */
    private int mMemberGeneration;
    private int mPendingGeneration;

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doFinalize() {

    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_member_list, container, false);
        // Kept for resource lookups and toasts inside the network callbacks.
        mContext = getActivity();
        return view;
    }

    @Override
    protected void doStartup() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before initView, which reads the bound views.
        ButterKnife.bind(this, view);
        initView(view);
        initAction();
    }

    private void initView(View view) {
        mScrollView.setNestedScrollingEnabled(true);

        // mTeamID is set only when the preferences report a saved team; otherwise it stays null
        // and each request method stops at its team ID check.
        if(TeamSharePreferences.getInstance(getActivity()).isExits()){
            mTeamID = CtxUtil.checkStringNull(TeamSharePreferences.getInstance(getActivity()).getTeam().getTeamId());
        }

        // A new composite and new lists are made each time the view is created, and the adapters
        // are built over the detail lists, not the raw ones.
        mCompositeDisposable = new CompositeDisposable();
        mMemberList = new ArrayList<>();
        mMemberListDetails = new ArrayList<>();
        mPendingList = new ArrayList<>();
        mPendingListDetails = new ArrayList<>();

        mMemberListAdapter = new MemberListAdapter(mMemberListDetails);
        mPendingListAdapter = new PendingListAdapter(mPendingListDetails);
        mSrlMemberList.setOnRefreshListener(this);
    }

    private void initAction() {
        initAdapterList(mRvFriend, mMemberListAdapter);
        initAdapterList(mRvPendingApprove, mPendingListAdapter);

        // Both loads start at once and run independently; the bus subscription is added after
        // them.
        getMemberListRetrofit();
        getPendingListRetrofit();
        doObserversPendingList();
    }
    private void initAdapterList(ExpandableHeightRecyclerView recyclerView, RecyclerView.Adapter adapter) {
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(adapter);
        recyclerView.setExpanded(true);
    }

    private void getMemberListRetrofit(){
        // The raw list is emptied and the generation raised before the team ID check, so a
        // response from any earlier load is dropped even when this call returns early.
        mMemberList.clear();
        final int generation = ++mMemberGeneration;
        mSrlMemberList.setRefreshing(true);
        if (CtxUtil.checkStringEmptyBoolean(mTeamID)){
            mSrlMemberList.setRefreshing(false);
            return;
        }
        BaseCallbackTask<MemberListResponse> memberListTask = new GetMemberListTask(getActivity(), mTeamID);
        mCompositeDisposable.add(memberListTask.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers metaData) {
                mSrlMemberList.setRefreshing(false);
                MemberListResponse response = (MemberListResponse) result;
                // A null or stale response changes nothing here, but the spinner has already been
                // stopped above.
                if(response != null && generation == mMemberGeneration){
                    mMemberList.addAll(response.getMembers());

                    if (mMemberList.size() > 0){
                        // The detail list is cleared only once new data is in hand, so the old
                        // rows stay on screen while the request is in flight.
                        mMemberListDetails.clear();
                        countFriend = 0;
                        //get user profile
                        getUserProfile(mMemberList.get(0).getChatUsername(), true);
                        // title_group_member is given the section label and the count as a string,
                        // so three members pass "3".
                        mTvTitleFriend.setText(mContext.getResources().getString(R.string.title_group_member,
                                mContext.getResources().getString(R.string.section_friend), String.valueOf(mMemberList.size())));
                        mLlFriend.setVisibility(View.VISIBLE);
                        // Notified right after the clear, so the section shows an empty list until
                        // the profile chain completes.
                        mMemberListAdapter.notifyDataSetChanged();
                    }else{
                        mLlFriend.setVisibility(View.GONE);
                        mMemberListAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onError(Object response, Headers metaData) {
                Log.d("Error....", "...........");
                mSrlMemberList.setRefreshing(false);
            }

            @Override
            public void onFailed(Integer status) {
                mSrlMemberList.setRefreshing(false);
            }
        }));
    }
    private void getPendingListRetrofit(){
        mSrlMemberList.setRefreshing(true);
        mPendingList.clear();
        // Mirrors the member load with its own generation and counter, so the pending and member
        // chains never interfere.
        final int generation = ++mPendingGeneration;

        if (CtxUtil.checkStringEmptyBoolean(mTeamID)) {
            mSrlMemberList.setRefreshing(false);
            return;
        }

        BaseCallbackTask<PendingMemberListResponse> pendingListTask = new GetPendingListTask(getActivity(), mTeamID);
        mCompositeDisposable.add(pendingListTask.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers metaData) {
                // The spinner is shared, so whichever of the two loads finishes first stops it
                // while the other may still be running.
                mSrlMemberList.setRefreshing(false);
                PendingMemberListResponse response = (PendingMemberListResponse) result;
                if(response != null && generation == mPendingGeneration){
                    mPendingList.addAll(response.getApplications());
                    if (mPendingList.size() > 0){
                        mPendingListDetails.clear();
                        countPending = 0;
                        //get user profile
                        getUserProfile(mPendingList.get(0).getChatUsername(), false);

                        mTvTitlePendingApproved.setText(mContext.getResources().getString(R.string.title_group_member,
                                mContext.getResources().getString(R.string.apply_for_team_participation), String.valueOf(mPendingList.size())));
                        mLlPendingApprove.setVisibility(View.VISIBLE);
                        mPendingListAdapter.notifyDataSetChanged();
                    }else{
                        mLlPendingApprove.setVisibility(View.GONE);
                        mPendingListAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onError(Object response, Headers metaData) {
                mSrlMemberList.setRefreshing(false);
                Log.d("Error....", "...........");
            }

            @Override
            public void onFailed(Integer status) {
                mSrlMemberList.setRefreshing(false);
            }
        }));
    }

    /**
     * Sends an approval for one application; on a non-null response it reloads both the pending
     * and the member lists and shows a toast.
     */
    private void postApprovedPendingRetrofit(String appID) {
        mSrlMemberList.setRefreshing(true);
        if (CtxUtil.checkStringEmptyBoolean(mTeamID)) {
            return;
        }

        BaseCallbackTask<List<Object>> postApproverTask = new PostApprovedPendingListTask(getActivity(), mTeamID, appID);
        mCompositeDisposable.add(postApproverTask.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers metaData) {
                mSrlMemberList.setRefreshing(false);
                List<?> response = (List<?>) result;
                if(response != null){
                    getPendingListRetrofit();
                    getMemberListRetrofit();
                    Toast.makeText(mContext, "Success", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Object response, Headers metaData) {
                mSrlMemberList.setRefreshing(false);
                Log.d("Error....", "...........");
            }

            @Override
            public void onFailed(Integer status) {
                mSrlMemberList.setRefreshing(false);
            }
        }));
    }

    /**
     * Same flow as postApprovedPendingRetrofit, but sends a rejection and shows its own toast.
     */
    private void postRejectPendingRetrofit(String appID) {
        mSrlMemberList.setRefreshing(true);

        if (CtxUtil.checkStringEmptyBoolean(mTeamID)) {
            return;
        }
        BaseCallbackTask<List<Object>> postRejectTask = new PostRejectPendingListTask(getActivity(), mTeamID, appID);
        mCompositeDisposable.add(postRejectTask.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers metaData) {
                mSrlMemberList.setRefreshing(false);
                List<?> response = (List<?>) result;
                if(response != null){
                    getPendingListRetrofit();
                    getMemberListRetrofit();
                    Toast.makeText(mContext,
                            "メンバー申請を拒否しました", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Object response, Headers metaData) {
                mSrlMemberList.setRefreshing(false);
                Log.d("Error....", "...........");
            }

            @Override
            public void onFailed(Integer status) {
                mSrlMemberList.setRefreshing(false);
            }
        }));
    }

    private void getUserProfile(String accountId, boolean isFriendMember){
        // Captures the generation of the list being filled; if a reload raises it before this
        // response arrives, the success branch returns and the old chain stops.
        final int generation = isFriendMember ? mMemberGeneration : mPendingGeneration;
        BaseCallbackTask<ProfileResponse> userProfileTask = new PostUserProfileTask(getActivity(), accountId, "get");
        mCompositeDisposable.add(userProfileTask.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers metaData) {
                mSrlMemberList.setRefreshing(false);
                ProfileResponse response = (ProfileResponse) result;
                if(response != null){
                    if (isFriendMember)
                    {
                        if (generation != mMemberGeneration) return;
                        // countFriend still points at the entry whose profile was just requested,
                        // because it is only incremented after the entry is filled.
                        Members member = mMemberList.get(countFriend);
                        // The display name is last name then first name through
                        // format_double_string, with CtxUtil.checkStringNull applied to each part.
                        member.setNameMember(mContext.getResources().getString(R.string.format_double_string,
                                CtxUtil.checkStringNull(response.getLastName()),
                                CtxUtil.checkStringNull(response.getFirstName())));
                        member.setGradeMember(response.getGrade());
                        mMemberListDetails.add(member);
                        countFriend++;
                        // With two members, the first success sets countFriend to 1 and requests
                        // index 1; the second sets it to 2, which equals the size, so the adapter
                        // is notified and the chain ends.
                        if (countFriend == mMemberList.size()){
                            mMemberListAdapter.notifyDataSetChanged();
                        }else{
                            //go to next user id
                            getUserProfile(mMemberList.get(countFriend).getChatUsername(), true);
                        }
                    }else{
                        // Pending branch of the chain, same steps against mPendingList and
                        // countPending.
                        if (generation != mPendingGeneration) return;
                        Applications applications = mPendingList.get(countPending);
                        applications.setNameMember(mContext.getResources().getString(R.string.format_double_string,
                                CtxUtil.checkStringNull(response.getLastName()),
                                CtxUtil.checkStringNull(response.getFirstName())));
                        applications.setGradeMember(response.getGrade());
                        mPendingListDetails.add(applications);
                        countPending++;
                        if (countPending == mPendingList.size()){
                            mPendingListAdapter.notifyDataSetChanged();
                        }else{
                            //go to next user id
                            getUserProfile(mPendingList.get(countPending).getChatUsername(), false);
                        }
                    }
                }
            }

            // An error or failure ends the chain. Entries after the failing index are never added;
            // on error the adapter is notified of the entries already added.
            @Override
            public void onError(Object response, Headers metaData) {
                mSrlMemberList.setRefreshing(false);
                Log.d("Error....", "...........");
                if (isFriendMember) {
                    mMemberListAdapter.notifyDataSetChanged();
                } else {
                    mPendingListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed(Integer status) {
                mSrlMemberList.setRefreshing(false);
            }
        }));
    }

    /**
     * This checks only for a null team ID and builds the task with mContext. On success it reloads
     * only the member list, and that reload resets countFriend to 0 whenever the new list is
     * non-empty.
     */
    private void deleteTeamMemberRetrofit(String teamMemberId){
        mSrlMemberList.setRefreshing(true);
        if (mTeamID == null) return;
        BaseCallbackTask<List<Object>> deleteMemberTask = new DeleteTeamMemberTask(mContext, mTeamID, teamMemberId);
        mCompositeDisposable.add(deleteMemberTask.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers metaData) {
                mSrlMemberList.setRefreshing(false);
                List<?> response = (List<?>) result;
                if (response != null) {
                    Toast.makeText(mContext, "Delete success", Toast.LENGTH_SHORT).show();
                    countFriend--;
                    getMemberListRetrofit();
                }
            }

            @Override
            public void onError(Object response, Headers metaData) {
                Log.d("Error....", "...........");
                mSrlMemberList.setRefreshing(false);
            }

            @Override
            public void onFailed(Integer status) {
                mSrlMemberList.setRefreshing(false);
            }
        }));
    }

    /**
     * Listens on the app-wide bus. Only ApprovedMember, RejectMember and DeleteMember are handled;
     * other event types are ignored. The subscription lives in mCompositeDisposable, so
     * onDestroyView ends it (the tab host destroys the view on each tab change; initView subscribes anew).
     */
    private void doObserversPendingList(){
        // Each handled event starts its request with the ID the event carries: an application ID
        // for approve and reject, a team member ID for delete.
        mCompositeDisposable.add(App.mRxBus.asFlowable()
                .subscribe(event -> {
                    if (event instanceof ApprovedMember){
                        postApprovedPendingRetrofit(((ApprovedMember) event).getApplicationID());
                    }
                    else if (event instanceof RejectMember){
                        postRejectPendingRetrofit(((RejectMember) event).getApplicationID());
                    }
                    else if (event instanceof DeleteMember){
                        deleteTeamMemberRetrofit(((DeleteMember) event).getTeamMemberId());
                    }
                }));
    }

    /**
     * Same reload as a swipe, started from the button.
     */
    @OnClick(R.id.btnRefresh)
    public void onViewClicked() {
        getMemberListRetrofit();
        getPendingListRetrofit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() disposes every pending request and the bus subscription, so none of their
        // callbacks run after the view is gone. The composite itself stays usable.
        mCompositeDisposable.clear();
    }

    @Override
    public void onRefresh() {
        getMemberListRetrofit();
        getPendingListRetrofit();
    }
}
