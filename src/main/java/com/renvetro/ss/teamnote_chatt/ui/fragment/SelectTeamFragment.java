/*
 * Runs a team search screen: the user searches either by a team ID or, with the advanced panel
 * open, by team name, sport, prefecture and city, and browses the results ten per page through
 * four numbered page labels. A search first fetches one page of team summaries into mListTeam,
 * then fetches each team's details one request at a time, caching each in Realm and collecting the
 * shown ones in mListTeamDetail, which the adapter renders. Prefecture and city choices come from
 * a cities request whose full city list is filtered by the chosen prefecture code. The selected
 * sport arrives through the app-wide RxBus and App.SPORT. Every network subscription is held in
 * mCompositeDisposable and cleared on detach.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ExpandableHeightRecyclerView;
import com.renvetro.ss.teamnote_chatt.listener.ClickItemSelectTeamListener;
import com.renvetro.ss.teamnote_chatt.ui.adapter.SelectTeamAdapter;
import com.renvetro.ss.teamnote_chatt.ui.model.Cities;
import com.renvetro.ss.teamnote_chatt.ui.model.Prefectures;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.SportModel;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetCitiesTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetDetailTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetSelectTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.realm.RealmController;
import com.renvetro.ss.teamnote_chatt.ui.realm.model.TeamDB;
import com.renvetro.ss.teamnote_chatt.ui.response.CitiesResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.SelectTeamResponse;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

import okhttp3.Headers;

public class SelectTeamFragment extends BaseBoundFragment implements ClickItemSelectTeamListener {

    /**
     * Rebuilt in setupRecyclerView around mListTeamDetail, so later changes to that list appear
     * after notifyDataSetChanged.
     */
    private SelectTeamAdapter mSelectTeamAdapter;
    /**
     * Team summaries for the current page as returned by the search request; the detail chain
     * walks it by index using count.
     */
    private ArrayList<Team> mListTeam = new ArrayList<>();
    /**
     * Detailed teams actually shown: every fetched team in ID mode, only public ones otherwise. It
     * is cleared before each page request so pages do not accumulate.
     */
    private ArrayList<Team> mListTeamDetail = new ArrayList<>();

    @BindView(R.id.edtTeamName)
    EditText mEdtTeamName;
    @BindView(R.id.llAdvanceSearch)
    LinearLayout mLlAdvanceSearch;
    @BindView(R.id.ivAdvanceSearch)
    ImageView mIvAdvanceSearch;
    @BindView(R.id.tvSearchResult)
    TextView mTvSearchResult;

    // variable advance search
    private ArrayList<Prefectures> mListPrefectures = new ArrayList<>();
    @BindView(R.id.tvPrefectures)
    TextView mTvPrefectures;
    @BindView(R.id.tvCity)
    TextView mTvCity;
    // variable advance search END
    @BindView(R.id.tvSport)
    TextView tvSport;

    private ArrayAdapter<Prefectures> mAdapterPrefectures;

    /**
     * Index of the last chosen prefecture and city, used to preselect the row when the
     * single-choice dialogs reopen.
     */
    private int mSelectedPrefectures;
    private int mSelectedCities;

    ArrayList<Cities> list = new ArrayList<>();

    /**
     * Empty string means no prefecture or city filter; both are sent to the search only when the
     * advanced panel is open.
     */
    private String mCityId = "";
    private String mPreferId = "";
    private String mPreferName;
    private String mCityName;

    /**
     * Cities of the selected prefecture, refilled by setDataCity from mListCityFull and backing
     * the city dialog.
     */
    private ArrayList<Cities> mListCityWithPref = new ArrayList<>();
    /**
     * Every city from the cities response, reloaded by each getCities call.
     */
    private ArrayList<Cities> mListCityFull = new ArrayList<>();
    @BindView(R.id.rvSelectTeam)
    ExpandableHeightRecyclerView mRvSelectTeam;
    private Context mContext;

    @BindView(R.id.edtTeamId)
    EditText mEtTeamIdFilter;
    @BindView(R.id.tvTeamIdFilter)
    TextView mTvTeamIdFilter;

    @BindView(R.id.rlCity)
    RelativeLayout mRlCity;
    @BindView(R.id.rlPrefectures)
    RelativeLayout mRlPrefectures;

    /**
     * True while the advanced search panel is open; it decides which fields getListTeamToken sends
     * and which teams getDetailTeam keeps.
     */
    private boolean mIsShow;
    /**
     * Filled from App.SPORT in doInitialize and sent only with an advanced search.
     */
    private String sport_id;
    /**
     * Position in mListTeam of the team whose detail request is in flight; reset to 0 at the start
     * of each chain.
     */
    private int count;
    private boolean is_searched = false;
    private CompositeDisposable mCompositeDisposable;
    private Team teamDetail;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    //PagingListener
    @BindView(R.id.btnNext)
    TextView btnNext;
    @BindView(R.id.btnBack)
    TextView btnBack;
    @BindView(R.id.page1)
    TextView page1;
    @BindView(R.id.page2)
    TextView page2;
    @BindView(R.id.page3)
    TextView page3;
    @BindView(R.id.page4)
    TextView page4;
    @BindView(R.id.footter)
    RelativeLayout footter;
    @BindView(R.id.noList)
    RelativeLayout noList;
    /**
     * Block of four page labels being shown: block n holds pages 4n-3 to 4n, so block 2 shows 5,
     * 6, 7, 8.
     */
    private int sessionPage;
    /**
     * One-based page number last requested.
     */
    private int currentPage;
    /**
     * Number of ten-team pages, computed from the team count in each search response.
     */
    private int totalPage;
    private HeaderManager mHeaderManager;
    private HeaderOnClickListener mHeaderOnClickListener;

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_select_team, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binding must happen before initView and initAction, because both use the bound views.
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        initView(view);
        initAction();
        // The pager stays hidden until a search returns at least one team.
        footter.setVisibility(View.INVISIBLE);

    }

    private void initView(View view) {

        mContext = getActivity();
        // Clears any subscriptions left from an earlier view so that a recreated view does not
        // keep old callbacks alive.
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
        }
        mCompositeDisposable = new CompositeDisposable();

        mHeaderOnClickListener = new HeaderOnClickListener();
        mHeaderManager = new HeaderManager(getActivity(), view, mContext.getResources().getString(R.string.team_selection), mHeaderOnClickListener);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Copies into mListCityWithPref each city whose prefecture code equals prefCode; with no match
     * the list ends up empty and the city dialog then shows no rows.
     */
    private void setDataCity(String prefCode) {

        mListCityWithPref.clear();
        for (Cities cities : mListCityFull) {
            if (cities.getCityPrefCode().equals(prefCode)) {
                mListCityWithPref.add(cities);
            }
        }

    }

    /**
     * Builds the adapter and list; when searched is true it also sets the result, footer and
     * empty-state views from mListTeam. initAction passes false, so at start only the adapter
     * setup runs.
     */
    private void setupRecyclerView(Boolean searched){

        if (searched == true){
            if (mListTeam.size()>0){
                mTvSearchResult.setVisibility(View.VISIBLE);
                footter.setVisibility(View.VISIBLE);
            }else {
                mTvSearchResult.setVisibility(View.VISIBLE);
                footter.setVisibility(View.INVISIBLE);
                noList.setVisibility(View.VISIBLE);
            }
        }

        mSelectTeamAdapter = new SelectTeamAdapter(mListTeamDetail, this, false, "");
        mRvSelectTeam.setLayoutManager(new LinearLayoutManager(mContext));
        mRvSelectTeam.setAdapter(mSelectTeamAdapter);
        mRvSelectTeam.setExpanded(true);

        // Nested scrolling is turned off so the list does not take nested scroll events itself.
        mRvSelectTeam.setNestedScrollingEnabled(false);

        // A search that produced nothing to show turns on the empty-list view.
        if (mSelectTeamAdapter.getItemCount()==0 && searched == true){
            noList.setVisibility(View.VISIBLE);
            mTvSearchResult.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops ApiRequester work, forgets the chosen sport, and disposes pending requests, which
        // also stops any detail chain still running.
        ApiRequester.kill();
        App.SPORT = null;
        mCompositeDisposable.clear();
    }

    /**
     * Any SportModel posted on the RxBus, such as a choice made in SportFragment, becomes
     * App.SPORT; doInitialize later copies it into the sport label and sport_id.
     */
    private void handlerClickItemSport() {
        mCompositeDisposable.add(App.mRxBus.asFlowable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) throws Exception {
                        if (object instanceof SportModel) {
                            App.SPORT = ((SportModel) object).getSport();
                        }
                    }
                }));
    }

    // fetch one page of teams matching the current filter
    private void getListTeamToken(final int currentPage) {

        CtxUtil.hideSoftKeyboard(getActivity());
        this.currentPage = currentPage;
        try {
            BaseCallbackTask<SelectTeamResponse> task;
            if (!(mIsShow)) {
                task = new GetSelectTeamTask(getContext(), mEtTeamIdFilter.getText().toString().trim(), "", "", "", "", currentPage);
            }else{
                task = new GetSelectTeamTask(getContext(), "", mEdtTeamName.getText().toString().trim(), sport_id, mPreferId, mCityId,  currentPage);
            }
            mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object result, Headers headers) {
                    try {
                        SelectTeamResponse response = (SelectTeamResponse) result;

                        if (response != null){

                            // Touch is released once the summary page arrives, while detail
                            // requests may still be running.
                            setClickEnable(true);

                            // Ceiling division by the page size of ten: 20 teams give 2 pages, and
                            // 23 give 23/10+1 = 3. A count of 7 gives 1, so the next arrow is
                            // hidden.
                            if (response.getTeamCount() % 10 == 0) {
                                totalPage = response.getTeamCount() / 10;
                            } else {
                                totalPage = response.getTeamCount() / 10 + 1;

                                if (totalPage == 1) {
                                    btnNext.setVisibility(View.INVISIBLE);
                                }

                            }
                            // Reevaluates the arrows and page-label visibility now that totalPage
                            // matches this response.
                            checkViewPage();

                            if (response.getTeams() != null && response.getTeams().size() > 0) {

                                mListTeam.clear();
                                mListTeam.addAll(response.getTeams());

                                // Starts the sequential detail chain at the first summary;
                                // getDetailTeam calls itself for each next index until count
                                // reaches mListTeam.size().
                                count = 0;
                                getDetailTeam(mListTeam.get(0).getTeamId(), mListTeam.get(0).getLastUpdateAt());

                            }else{
                                // No teams on this page: show the empty state, hide the next arrow
                                // and clear the list already drawn.
                                mTvSearchResult.setVisibility(View.VISIBLE);
                                noList.setVisibility(View.VISIBLE);

                                Log.d("!!!!ListResponseElse", "else");
                                setClickEnable(true);
                                btnNext.setVisibility(View.INVISIBLE);
                                mListTeamDetail.clear();
                                mSelectTeamAdapter.notifyDataSetChanged();
                                noList.setVisibility(View.VISIBLE);

                            }

                        } else {
                            noList.setVisibility(View.VISIBLE);
                            mTvSearchResult.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Object result, Headers headers) {
                    setClickEnable(true);
                }

                @Override
                public void onFailed(Integer code) {
                    setClickEnable(true);
                    // A code of 0 is the case treated as a lost connection and reported with a
                    // toast.
                    if (code == 0) {
                        Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    }
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
            setClickEnable(true);
        }

    }


    //get detail team
    private void getDetailTeam(String id, String lastUpdateAt) {

        BaseCallbackTask<Team> task = new GetDetailTeamTask(getContext(), false, id);

        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers headers) {
                try {

                    teamDetail = (Team) result;

                    // ID mode, meaning a non-empty ID field with the advanced panel closed, keeps
                    // the team whatever its public flag. Any other search keeps only teams whose
                    // public flag is "1".
                    if ((!TextUtils.isEmpty(mEtTeamIdFilter.getText())) && !mIsShow) {

                        // The team id from the summary list overwrites the one in the detail
                        // result, so the shown team carries the id the search returned.
                        teamDetail.setTeamId(mListTeam.get(count).getTeamId());
                        mListTeamDetail.add(teamDetail);

                        // The cache row is keyed by the id passed in, which is the same summary
                        // id.
                        TeamDB teamDB = new TeamDB(id, teamDetail.getTeamHash(), teamDetail.getTeamName(), teamDetail.getTeamAbbr(), teamDetail.getSportId(),
                                teamDetail.getSportName(), teamDetail.getCityId(), teamDetail.getCityPrefName(), teamDetail.getCityName(), teamDetail.getTeamMembers(), teamDetail.getTeamGender(), teamDetail.getTeamIsPublic(),
                                teamDetail.getTeamPhoto(), teamDetail.getLastUpdateAt(), teamDetail.getChatTeamKey());
                        RealmController.getInstance().saveTeam(teamDB);

                        // count advances on every path, including skipped private teams, so the
                        // chain always moves to the next summary.
                        count++;

                    } else {
                        if (teamDetail.getTeamIsPublic().equals("1")){
                            teamDetail.setTeamId(mListTeam.get(count).getTeamId());
                            mListTeamDetail.add(teamDetail);

                            TeamDB teamDB = new TeamDB(id, teamDetail.getTeamHash(), teamDetail.getTeamName(), teamDetail.getTeamAbbr(), teamDetail.getSportId(),
                                    teamDetail.getSportName(), teamDetail.getCityId(), teamDetail.getCityPrefName(), teamDetail.getCityName(), teamDetail.getTeamMembers(), teamDetail.getTeamGender(), teamDetail.getTeamIsPublic(),
                                    teamDetail.getTeamPhoto(), teamDetail.getLastUpdateAt(), teamDetail.getChatTeamKey());
                            RealmController.getInstance().saveTeam(teamDB);

                            count++;
                        } else {
                            // skip non-public teams
                            count++;
                        }
                    }


                    // With three summaries, count goes 1, 2, 3, and the third callback sees count
                    // == size and draws the list.
                    if (count != mListTeam.size()) {
                        getDetailTeam(mListTeam.get(count).getTeamId(), mListTeam.get(count).getLastUpdateAt());
                    } else {
                        // Draw item
                        mSelectTeamAdapter.notifyDataSetChanged();

                        // mListTeam is non-empty whenever the chain runs, so the pager is shown
                        // here even when every team was skipped as private.
                        if (mListTeam.size()>0){
                            mTvSearchResult.setVisibility(View.VISIBLE);
                            footter.setVisibility(View.VISIBLE);
                            noList.setVisibility(View.GONE);
                        }else {
                            mTvSearchResult.setVisibility(View.VISIBLE);
                            footter.setVisibility(View.INVISIBLE);
                            noList.setVisibility(View.VISIBLE);
                        }


                        setClickEnable(true);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setClickEnable(true);
                }
            }

            @Override
            public void onError(Object result, Headers headers) {
                Log.d("Error....", "...........");
                setClickEnable(true);
            }

            @Override
            public void onFailed(Integer code) {
                setClickEnable(true);
            }
        }));

    }


    /**
     * The order matters: subscribing to the sport bus comes before anything else, the adapter must
     * exist before doInitialize calls notifyDataSetChanged, and setupState applies the closed
     * panel before the prefecture and city data loads.
     */
    private void initAction() {

        handlerClickItemSport();
        setupRecyclerView(is_searched);

        setupState();

        getCities();

    }

    /**
     * Toggles between ID search and advanced search and redraws the panel for the new mode.
     */
    private void checkState() {

        mIsShow = !mIsShow;
        setupState();

    }

    private void setupState() {

        // Opening the advanced panel empties the team ID field so an old ID does not decide the
        // result filter in getDetailTeam. Closing it keeps whatever text is there.
        mEtTeamIdFilter.setText(mIsShow ? "" : mEtTeamIdFilter.getText().toString()); // CLEAR ID TEAM FILTER
        mTvTeamIdFilter.setTextColor(mIsShow ? Color.GRAY : Color.BLACK);

        mEtTeamIdFilter.setEnabled(!(mIsShow));
        mEtTeamIdFilter.setFocusableInTouchMode(!(mIsShow));
        mEtTeamIdFilter.setFocusable(!(mIsShow));

        mLlAdvanceSearch.setVisibility(mIsShow ? View.VISIBLE : View.GONE);
        mIvAdvanceSearch.setBackgroundResource(mIsShow ? R.drawable.ic_sort_up : R.drawable.ic_sort_down);

    }

    /**
     * Redraws the list and, when a sport was chosen through the bus, shows its name and stores its
     * id for advanced searches.
     */
    @Override
    protected void doInitialize() {

        mSelectTeamAdapter.notifyDataSetChanged();

        if (App.SPORT != null) {
            tvSport.setText(CtxUtil.checkStringNull(App.SPORT.getSportName()));
            sport_id = App.SPORT.getSportId();
        }
    }

    // region GET CITIES TASK
    private void getCities() {
        // Both lists are cleared first so that the repeated calls from initAction, onResume and
        // the panel toggle replace the data instead of appending to it.
        mListPrefectures.clear();
        mListCityFull.clear();

        // The progress dialog is closed in all three callbacks, so it never stays open after the
        // request ends.
        CtxUtil.showProgressDialog(mContext, false);

        BaseCallbackTask<CitiesResponse> task = new GetCitiesTask(getContext());
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers headers) {
                CtxUtil.hideProgressDialog();
                CitiesResponse citiesResponse = (CitiesResponse) result;
                if (citiesResponse != null) {

                    if (citiesResponse.getmPrefectures() != null && citiesResponse.getmPrefectures().size() > 0) {
                        //  add all Prefectures to ListPrefectures
                        mListPrefectures.addAll(citiesResponse.getmPrefectures());
                        // add Data to adapter with ListPrefectures
                        mAdapterPrefectures = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, mListPrefectures);
                        // The drop down view
                        mAdapterPrefectures.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    }

                    // An empty or missing city list leaves mListCityFull empty, and then every
                    // prefecture filters to no cities.
                    if (citiesResponse.getmCities() != null && citiesResponse.getmCities().size() > 0) {

                        mListCityFull.addAll(citiesResponse.getmCities());
                    }
                }
            }

            @Override
            public void onError(Object result, Headers headers) {
                CtxUtil.hideProgressDialog();
            }

            @Override
            public void onFailed(Integer code) {
                CtxUtil.hideProgressDialog();
            }
        }));
    }
    // endregion GET CITIES TASK

    @Override
    public void onResume() {
        // Puts the chosen prefecture and city back on the labels when the screen returns, for
        // example after choosing a sport.
        mTvPrefectures.setText(mPreferName);
        mTvCity.setText(CtxUtil.checkStringNull(mCityName));
        super.onResume();
        // Before any search both currentPage and totalPage are 0, so the next arrow is hidden and
        // the back arrow is shown; the footer is still invisible then.
        checkViewPage();
        getCities();
    }

    @Override
    protected void doStartup() {
        doChangeMode();
    }

    @Override
    protected void doFinalize() {

    }

    /**
     * Shows the header's left button as a back button; HeaderOnClickListener maps it to the
     * activity's back action.
     */
    private void doChangeMode() {

        Button button;

        button = (Button) mHeaderManager.getBtnLeft();
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.com_back);

    }

    @OnClick({R.id.btnNext, R.id.ivSearch, R.id.llSearchAdvance, R.id.tvPrefectures, R.id.rlPrefectures, R.id.tvCity,
            R.id.rlCity, R.id.page1, R.id.page2, R.id.page3, R.id.page4, R.id.tvSport, R.id.btnBack})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            // A new search always starts at page 1 and block 1, so the labels read 1 to 4.
            // checkPage runs against the previous totalPage until the response calls
            // checkViewPage.
            case R.id.ivSearch:
                setClickEnable(false);
                mListTeamDetail.clear();
                getListTeamToken(1);
                currentPage=1;
                sessionPage=1;
                checkPage();

                if (currentPage == 1) {
                    page4.setText(String.valueOf(sessionPage * 4));
                    page3.setText(String.valueOf(sessionPage * 4 - 1));
                    page2.setText(String.valueOf(sessionPage * 4 - 2));
                    page1.setText(String.valueOf(sessionPage * 4 - 3));

                }

                break;
            // Toggling the panel also reloads the prefecture and city data.
            case R.id.llSearchAdvance:
                checkState();
                getCities();
                break;
            case R.id.rlPrefectures:
            case R.id.tvPrefectures:
                setListPrefectures();
                break;
            case R.id.rlCity:
            case R.id.tvCity:


                // The city dialog opens if the chosen prefecture has cities or if the
                // prefecture-text check passes; otherwise a toast is shown.
                if (mListCityWithPref.size() > 0 || !CtxUtil.checkStringEmptyBoolean(mTvPrefectures.getText().toString().trim())) {
                    setListCity();
                } else {
                   Toast.makeText(mContext, mContext.getResources().getString(R.string.please_select_city), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tvSport:

                replaceFragment(R.id.flContainer, new SportFragment(), true);
                break;
            // Page labels hold their page number as text, so the clicked label's text is the page
            // to load.
            case R.id.page1:
                setClickEnable(false);
                currentPage = Integer.parseInt(page1.getText().toString());
                mListTeamDetail.clear();
                getListTeamToken(currentPage);
                checkPage();
                break;

            case R.id.page2:
                setClickEnable(false);
                currentPage = Integer.parseInt(page2.getText().toString());
                mListTeamDetail.clear();
                getListTeamToken(currentPage);
                checkPage();
                break;

            case R.id.page3:
                setClickEnable(false);
                currentPage = Integer.parseInt(page3.getText().toString());
                mListTeamDetail.clear();
                getListTeamToken(currentPage);
                checkPage();
                break;
            case R.id.page4:
                setClickEnable(false);
                currentPage = Integer.parseInt(page4.getText().toString());
                mListTeamDetail.clear();
                getListTeamToken(currentPage);
                checkPage();
                break;
            case R.id.btnNext:
                setClickEnable(false);
                // At the last page of a block the labels move to the next block: from page 4,
                // 4/4+1+0 gives block 2 and labels 5 to 8, and the page then becomes 5. The
                // remainder term is always 0 inside this branch.
                if (currentPage % 4 == 0) {
                    sessionPage = currentPage/4+1 + currentPage%4;
                    page4.setText(String.valueOf(sessionPage * 4));
                    page3.setText(String.valueOf(sessionPage * 4 - 1));
                    page2.setText(String.valueOf(sessionPage * 4 - 2));
                    page1.setText(String.valueOf(sessionPage * 4 - 3));
                }
                currentPage++;

                mListTeamDetail.clear();
                getListTeamToken(currentPage);
                checkPage();
                break;

            case R.id.btnBack:
                setClickEnable(false);
                // At the first page of a block the labels move back one block: from page 5, 5/4
                // gives block 1 and labels 1 to 4, and the page then becomes 4.
                if (currentPage % 4 == 1) {
                    sessionPage = currentPage / 4;
                    page4.setText(String.valueOf(sessionPage * 4));
                    page3.setText(String.valueOf(sessionPage * 4 - 1));
                    page2.setText(String.valueOf(sessionPage * 4 - 2));
                    page1.setText(String.valueOf(sessionPage * 4 - 3));
                }
                currentPage--;
                mListTeamDetail.clear();
                getListTeamToken(currentPage);
                checkPage();
                break;
        }
    }

    /**
     * Single-choice dialog over mListPrefectures that starts on the last chosen row. A pick stores
     * the prefecture code and name, refilters the cities and clears the chosen city, since it may
     * belong to another prefecture.
     */
    private void setListPrefectures() {
        final AlertDialog.Builder builder;
        // The Material light alert theme is used only on Lollipop and above; older versions use
        // the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.app.AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new android.app.AlertDialog.Builder(mContext);
        }
        builder.setTitle(mContext.getResources().getString(R.string.select_prefectures));
        final ArrayAdapter<Prefectures> arrayAdapter = new ArrayAdapter<>(mContext,
                android.R.layout.select_dialog_singlechoice, mListPrefectures);
        builder.setNegativeButton(mContext.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setSingleChoiceItems(arrayAdapter, mSelectedPrefectures, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedPrefectures = which;
                        Prefectures item = arrayAdapter.getItem(which);
                        if (item != null) {
                            mPreferId = item.getCityPrefCode();
                            mPreferName = item.getCityPrefName();
                            setDataCity(mPreferId);

                            mTvPrefectures.setText(mPreferName); // set PreName
                            mCityId = "";   // reset city
                            mCityName = null;
                            mTvCity.setText("");
                        }
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Single-choice dialog over the cities of the chosen prefecture; a pick stores the city id and
     * name and shows the name.
     */
    private void setListCity() {

        final android.app.AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.app.AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new android.app.AlertDialog.Builder(mContext);
        }
        builder.setTitle(mContext.getResources().getString(R.string.select_city));
        final ArrayAdapter<Cities> arrayAdapter = new ArrayAdapter<>(mContext,
                android.R.layout.select_dialog_singlechoice, mListCityWithPref);
        builder.setNegativeButton(mContext.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setSingleChoiceItems(arrayAdapter, mSelectedCities, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedCities = which;
                        Cities item = arrayAdapter.getItem(which);
                        if (item != null) {
                            mCityId = item.getCityId();
                            mCityName = item.getCityName();
                            mTvCity.setText(CtxUtil.checkStringNull(mCityName));
                        }
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Connects the header's left button to the hosting activity's back action; mContext is the
     * activity set in initView, which the cast depends on.
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        @Override
        public void onClickBtnLeft(View view) {
            ((Activity) mContext).onBackPressed();
        }
    }

    /**
     * Hides the next arrow on the last page and the back arrow on page 1, then hides each page
     * label whose number is above totalPage. With 6 pages in block 2, labels 7 and 8 are hidden.
     * Each label must hold an integer, or parseInt throws NumberFormatException.
     */
    private void checkViewPage() {
        if (currentPage == totalPage) {
            btnNext.setVisibility(View.INVISIBLE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
        }

        if (currentPage == 1) {
            btnBack.setVisibility(View.INVISIBLE);
        } else {
            btnBack.setVisibility(View.VISIBLE);
        }
        if ((Integer.parseInt(page1.getText().toString())) > totalPage) {
            page1.setVisibility(View.GONE);
        } else {
            page1.setVisibility(View.VISIBLE);
        }
        if ((Integer.parseInt(page2.getText().toString())) > totalPage) {
            page2.setVisibility(View.GONE);
        } else {
            page2.setVisibility(View.VISIBLE);
        }
        if ((Integer.parseInt(page3.getText().toString())) > totalPage) {
            page3.setVisibility(View.GONE);
        } else {
            page3.setVisibility(View.VISIBLE);
        }
        if ((Integer.parseInt(page4.getText().toString())) > totalPage) {
            page4.setVisibility(View.GONE);
        } else {
            page4.setVisibility(View.VISIBLE);
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches while a request runs, and the
     * progress bar shows meanwhile; passing true clears the flag and hides the bar.
     */
    private void setClickEnable(boolean isEnable) {
        if (!isEnable) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the arrows like checkViewPage and highlights the label for currentPage within its block
     * using currentPage % 4. Page 5 gives 1, so page1 turns blue; page 8 gives 0, so page4 turns
     * blue.
     */
    private void checkPage() {

        if (currentPage == totalPage) {
            btnNext.setVisibility(View.INVISIBLE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
        }

        if (currentPage == 1) {
            btnBack.setVisibility(View.INVISIBLE);
        } else {
            btnBack.setVisibility(View.VISIBLE);
        }

        switch (currentPage % 4) {
            case 1:
                page1.setTextColor(getContext().getResources().getColor(R.color.attendance_blue));
                page2.setTextColor(getContext().getResources().getColor(R.color.black));
                page3.setTextColor(getContext().getResources().getColor(R.color.black));
                page4.setTextColor(getContext().getResources().getColor(R.color.black));
                break;

            case 2:
                page2.setTextColor(getContext().getResources().getColor(R.color.attendance_blue));
                page1.setTextColor(getContext().getResources().getColor(R.color.black));
                page3.setTextColor(getContext().getResources().getColor(R.color.black));
                page4.setTextColor(getContext().getResources().getColor(R.color.black));
                break;

            case 3:
                page3.setTextColor(getContext().getResources().getColor(R.color.attendance_blue));
                page1.setTextColor(getContext().getResources().getColor(R.color.black));
                page2.setTextColor(getContext().getResources().getColor(R.color.black));
                page4.setTextColor(getContext().getResources().getColor(R.color.black));
                break;
            case 0:
                page4.setTextColor(getContext().getResources().getColor(R.color.attendance_blue));
                page2.setTextColor(getContext().getResources().getColor(R.color.black));
                page3.setTextColor(getContext().getResources().getColor(R.color.black));
                page1.setTextColor(getContext().getResources().getColor(R.color.black));
                break;
            default:
                break;
        }
    }

    /**
     * A tapped team opens ApplyTeamFragment for that team in the same container.
     */
    @Override
    public void onClickItemSelectTeamSuccess(Team team, boolean isApplication) {
        this.replaceFragment(R.id.flContainer,
                ApplyTeamFragment.newInstance(team), true);
    }

    @Override
    public void onLongClickItemSelectTeam(Team team, int position, boolean isApplication) {

    }

}
