/*
 * Fragment with a form for registering a new team: name, abbreviation, sport, gender, prefecture,
 * city, member count and a public flag. When the view is created it loads the prefecture and city
 * lists through GetCitiesTask; the sport is picked in SportFragment and comes back over the app
 * RxBus into App.SPORT, which doInitialize reads. A prefecture must be picked before a city,
 * because setDataCity filters the full city list by the chosen prefecture code. On register,
 * checkValidate gates postCreateNewTeam, whose success calls getDetailTeam, which stores a
 * TeamInfo and restarts the top screen. Every subscription goes into mCompositeDisposable, which
 * is cleared on detach or when a new view replaces it.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;
import com.renvetro.ss.teamnote_chatt.ui.activity.SwitchTeamActivity;
import com.renvetro.ss.teamnote_chatt.ui.model.Cities;
import com.renvetro.ss.teamnote_chatt.ui.model.Prefectures;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.SportModel;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetCitiesTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetDetailTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.request.CreateNewTeamRequest;
import com.renvetro.ss.teamnote_chatt.ui.response.CitiesResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

import okhttp3.Headers;

public class CreateNewTeamFragment extends BaseBoundFragment {

    @BindView(R.id.myTitle)
    ThemeTextView mTitle;
    @BindView(R.id.edtTeam)
    EditText mEdtTeam;
    @BindView(R.id.edtTeamAbbr)
    EditText mEdtTeamAbbr;
    @BindView(R.id.tvSport)
    TextView mTvSport;
    @BindView(R.id.tvGender)
    TextView mTvGender;
    @BindView(R.id.tvPrefectures)
    TextView mTvPrefectures;
    @BindView(R.id.tvCity)
    TextView mTvCity;
    @BindView(R.id.edtNumberPeople)
    EditText mEdtNumberPeople;
    @BindView(R.id.cbIsPublic)
    CheckBox mCbIsPublic;
    @BindView(R.id.myBtnLeft)
    ThemeButton mBtnLeft;
    @BindView(R.id.rlPrefectures)
    RelativeLayout mRlPrefectures;
    @BindView(R.id.rlCity)
    RelativeLayout mRlCity;

    private Context mContext;
    private CompositeDisposable mCompositeDisposable;
    /**
     * Chosen city id, checked by checkValidate; it is reset to "" whenever a new prefecture is
     * chosen, so validation fails until a city is picked again.
     */
    private String mCityId;
    private String mPreferId;
    /**
     * Cities of the chosen prefecture only; the city dialog reads this list, which setDataCity
     * rebuilds from mListCityFull.
     */
    private ArrayList<Cities> mListCityWithPref = new ArrayList<>();
    private ArrayList<Cities> mListCityFull = new ArrayList<>();
    private ArrayList<Prefectures> mListPrefectures = new ArrayList<>();
    private ArrayAdapter<Prefectures> mAdapterPrefectures;
    /**
     * Starts at 0, so the first prefecture dialog opens with the first entry checked.
     */
    private int mSelectedPrefectures;
    /**
     * Starts at 0, then becomes -1 after a prefecture change, so the city dialog reopens with
     * nothing checked.
     */
    private int mSelectedCities;
    private CharSequence[] mArrayGender;
    /**
     * Index into mArrayGender; starting below 0 means handlerGenderString leaves the label alone
     * and no dialog entry is checked.
     */
    private int mSelectedGender = -2;
    private String mPreferName;
    private String mCityName;

    public CreateNewTeamFragment() {
    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_register_new_team, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        initView();
        initAction();
    }

    @Override
    protected void doInitialize() {
        // The fields outlive the view, so labels rebuilt after returning from SportFragment are
        // refilled from the saved ids and names.
        checkDataResume();
        if (App.SPORT != null) {
            mTvSport.setText(CtxUtil.checkStringNull(App.SPORT.getSportName()));
        }
        // Restores the gender label from the saved index; with the initial -2 nothing is written.
        handlerGenderString(mSelectedGender);
    }

    private void checkDataResume() {
        // Both id and name must be set; after a prefecture change mCityName is null, so a blank
        // city label is not overwritten.
        if (mPreferId != null && mPreferName != null) {
            mTvPrefectures.setText(mPreferName);
        }

        if (mCityId != null && mCityName != null) {
            mTvCity.setText(mCityName);
        }
    }

    @Override
    protected void doStartup() {

    }

    private void initView() {
        mContext = getActivity();
        // Clearing the old container first disposes subscriptions from an earlier view, so bus
        // listeners and pending requests do not pile up across view recreations.
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
        }
        mCompositeDisposable = new CompositeDisposable();
        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setText(mContext.getResources().getString(R.string.com_back));
        mTitle.setText(mContext.getResources().getString(R.string.new_team_registration));
        mArrayGender = getResources().getStringArray(R.array.gender_array_team);

    }

    private void initAction() {
        handlerClickItemSport();
        getCities();
    }

    /**
     * Listens on the app bus for a SportModel, sent while SportFragment is on top. It stores the
     * sport in App.SPORT, and doInitialize shows it when this fragment comes back. The
     * subscription lives until onDetach or the next view creation clears mCompositeDisposable.
     */
    private void handlerClickItemSport() {
        mCompositeDisposable.add(App.mRxBus.asFlowable().
                subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) throws Exception {

                        // Other bus events are ignored.
                        if (object instanceof SportModel) {
                            SportModel sportModel = (SportModel) object;
                            App.SPORT = sportModel.getSport();

                        }
                    }
                }));
    }

    private void setDataGender() {
        // Opens with the current index checked, so a reopened dialog shows the previous choice.
        new AlertDialog.Builder(mContext)
                .setSingleChoiceItems(mArrayGender, mSelectedGender, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        mSelectedGender = which;
                        // Guards against a negative index, which would fail as an array index into
                        // mArrayGender.
                        if (mSelectedGender != -1) {
                            mTvGender.setText(mArrayGender[mSelectedGender]);
                            mTvGender.setTextColor(getResources().getColor(android.R.color.black));
                        }
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    private void getCities() {
        // Both lists are cleared first because this runs on every view creation; without it
        // entries would be added again each time.
        mListPrefectures.clear();
        mListCityFull.clear();
        CtxUtil.showProgressDialog(mContext, false);
        BaseCallbackTask<CitiesResponse> task = new GetCitiesTask(getContext());
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {

            @Override
            public void onSuccess(Object response, Headers headers) {
                CtxUtil.hideProgressDialog();
                CitiesResponse cities = (CitiesResponse) response;
                if (cities != null) {
                    // An empty or missing list leaves the old (cleared) contents, so the dialogs
                    // simply show no entries.
                    if (cities.getmPrefectures() != null && cities.getmPrefectures().size() > 0) {
                        mListPrefectures.addAll(cities.getmPrefectures());
                        mAdapterPrefectures = new ArrayAdapter<Prefectures>(mContext, android.R.layout.simple_spinner_item, mListPrefectures);
                        mAdapterPrefectures.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    }
                    if (cities.getmCities() != null && cities.getmCities().size() > 0) {
                        mListCityFull.addAll(cities.getmCities());
                    }
                }
            }

            @Override
            public void onFailed(Integer integer) {
                // On failure or error the lists stay empty and only the progress dialog is closed.
                CtxUtil.hideProgressDialog();
            }

            @Override
            public void onError(Object response, Headers headers) {
                CtxUtil.hideProgressDialog();
                Log.d("Error....", "...........");
            }
        }));
    }

    /**
     * Create List popup to display Prefectures
     */
    private void setListPrefectures() {
        AlertDialog.Builder builderSingle;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builderSingle = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builderSingle = new AlertDialog.Builder(mContext);
        }
        builderSingle.setTitle(mContext.getResources().getString(R.string.select_prefectures));

        // A fresh adapter over the shared list, so it shows whatever getCities has loaded by the
        // time the dialog opens.
        final ArrayAdapter<Prefectures> arrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.select_dialog_singlechoice, mListPrefectures);

        builderSingle.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setSingleChoiceItems(arrayAdapter, mSelectedPrefectures, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedPrefectures = which;
                Prefectures prefecture = arrayAdapter.getItem(which);
                if (prefecture != null) {
                    mPreferId = prefecture.getCityPrefCode();
                    mPreferName = prefecture.getCityPrefName();
                    // Rebuilds the city list for the new prefecture before clearing the old city
                    // choice, so a city from another prefecture cannot remain selected.
                    setDataCity(mPreferId);
                    mTvPrefectures.setText(mPreferName);
                    mCityId = "";
                    mCityName = null;
                    mSelectedCities = -1;
                    mTvCity.setText("");

                }
                dialog.cancel();

            }
        });
        builderSingle.show();
    }

    /**
     * Create List popup to display City
     */
    private void setListCity() {
        AlertDialog.Builder builderSingle;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builderSingle = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builderSingle = new AlertDialog.Builder(mContext);
        }
        builderSingle.setTitle(mContext.getResources().getString(R.string.select_city));

        // Reads mListCityWithPref, which is only filled after a prefecture pick; before that the
        // dialog is empty.
        final ArrayAdapter<Cities> arrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.select_dialog_singlechoice, mListCityWithPref);

        builderSingle.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setSingleChoiceItems(arrayAdapter, mSelectedCities, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedCities = which;
                Cities city = arrayAdapter.getItem(which);
                if (city != null) {
                    mCityId = city.getCityId();
                    mCityName = city.getCityName();
                    mTvCity.setText(CtxUtil.checkStringNull(mCityName));
                }
                dialog.cancel();

            }
        });
        builderSingle.show();
    }

    /**
     * Maps index 0, 1 and 2 to fixed string resources; negative indexes and any other value leave
     * the label unchanged.
     */
    private void handlerGenderString(int id) {
        if (id >= 0) {
            switch (id) {
                case 0:
                    mTvGender.setText(mContext.getResources().getString(R.string.male));
                    break;
                case 1:
                    mTvGender.setText(mContext.getResources().getString(R.string.female));
                    break;
                case 2:
                    mTvGender.setText(mContext.getResources().getString(R.string.hermaphrodite_team));
                    break;
            }
        }
    }

    @Override
    protected void doFinalize() {
        // Hides the keyboard for whatever view has focus when the fragment is finalized.
        doHideSoftKeyboard(getActivity().getCurrentFocus());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCompositeDisposable.clear();
        // Resetting the shared sport means the next form starts without a sport, and checkValidate
        // then rejects it until one is picked.
        App.SPORT = null;


    }

    @OnClick({R.id.btn_register_new_team, R.id.myBtnLeft, R.id.tvSport, R.id.rlSport,
            R.id.tvPrefectures, R.id.rlPrefectures, R.id.tvCity, R.id.rlCity, R.id.tvGender, R.id.rlGender})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_register_new_team:
                if (checkValidate()) {
                    postCreateNewTeam();
                }
                break;
            case R.id.myBtnLeft:
                getActivity().onBackPressed();
                break;
            case R.id.tvSport:
            case R.id.rlSport:
                // Pushes SportFragment on the back stack; the pick comes back through the bus
                // listener set up in handlerClickItemSport.
                replaceFragment(R.id.flContainer, new SportFragment(), true);
                break;
            case R.id.tvPrefectures:
            case R.id.rlPrefectures:
                setListPrefectures();
                break;
            case R.id.tvCity:
            case R.id.rlCity:
                // The toast shows only when the filtered list is empty and no prefecture label is
                // set; a chosen prefecture with no cities still opens an empty dialog.
                if (mListCityWithPref.size() <= 0 && CtxUtil.checkStringEmptyBoolean(mTvPrefectures.getText().toString().trim())) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.please_select_city), Toast.LENGTH_SHORT).show();
                    return;
                }
                setListCity();
                break;
            case R.id.tvGender:
            case R.id.rlGender:
                setDataGender();
                break;
        }
    }

    /**
     * Builds the request from the form and posts it; it relies on checkValidate having run, since
     * it reads App.SPORT without a null check.
     */
    private void postCreateNewTeam() {
        CtxUtil.showProgressDialog(mContext, true);

        CreateNewTeamRequest request = new CreateNewTeamRequest();
        request.setTeam_name(mEdtTeam.getText().toString().trim());
        request.setTeam_abbr(mEdtTeamAbbr.getText().toString().trim());
        request.setSport_id(App.SPORT.getSportId());
        request.setCity_id(mCityId);
        request.setTeam_members(mEdtNumberPeople.getText().toString().trim());
        // The public flag is sent as the string "1" or "0".
        request.setTeam_is_public(mCbIsPublic.isChecked() ? "1" : "0");
        // The gender index is converted by CtxUtil.handlerGender before sending.
        request.setTeam_gender(CtxUtil.handlerGender(mSelectedGender));

        BaseCallbackTask<Team> task = new PostTeamTask(getContext(), request);
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {

            @Override
            public void onSuccess(Object response, Headers headers) {
                Team team = (Team) response;
                // Only a non-empty team id leads on to the detail request; otherwise nothing
                // further happens.
                if (team != null) {
                    if (!CtxUtil.checkStringEmptyBoolean(team.getTeamId())) {
                        getDetailTeam(team.getTeamId());
                    }
                }
            }

            @Override
            public void onFailed(Integer statusCode) {
                // Status 40330 opens SwitchTeamActivity with FLAG_ACTIVITY_CLEAR_TOP; other codes
                // besides 40021 get no handling here.
                if (statusCode == 40330) {
                    Intent intent = new Intent(mContext, SwitchTeamActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                //error 40021
                if (statusCode == 40021) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // A non-cancelable message whose OK button only closes it, leaving the form as
                    // filled.
                    builder.setMessage(R.string.error_40021)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    //Creating dialog box
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }

            @Override
            public void onError(Object response, Headers headers) {

            }
        }));
    }

    /**
     * Checks fields in a fixed order: name, abbreviation, sport, gender, city, member count. The
     * first empty one shows the same input_error toast and returns false; only the three edit
     * fields also take focus.
     */
    private boolean checkValidate() {
        String nameTeam = mEdtTeam.getText().toString().trim();
        String nameTeamAbb = mEdtTeamAbbr.getText().toString().trim();
        // A missing App.SPORT becomes null here, which the empty check below treats as invalid.
        String idSport = App.SPORT != null ? CtxUtil.checkStringNull(App.SPORT.getSportId()) : null;
        // Gender is judged by the label text, so a label restored by handlerGenderString also
        // passes.
        String gender = mTvGender.getText().toString();
        String numberPeople = mEdtNumberPeople.getText().toString().trim();

        if (CtxUtil.checkStringEmptyBoolean(nameTeam)) {
            mEdtTeam.requestFocus();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (CtxUtil.checkStringEmptyBoolean(nameTeamAbb)) {
            mEdtTeamAbbr.requestFocus();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (CtxUtil.checkStringEmptyBoolean(idSport)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (CtxUtil.checkStringEmptyBoolean(gender)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (CtxUtil.checkStringEmptyBoolean(mCityId)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (CtxUtil.checkStringEmptyBoolean(numberPeople)) {
            mEdtNumberPeople.requestFocus();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Fetches the full record of the newly created team by id, copies it into a TeamInfo and hands
     * it to mApp, then restarts the top screen with it.
     */
    private void getDetailTeam(final String teamID) {
        BaseCallbackTask<Team> task = new GetDetailTeamTask(getContext(), false, teamID);
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {

            @Override
            public void onSuccess(Object response, Headers headers) {
                Team team = (Team) response;
                if (team != null) {
                    TeamInfo info = new TeamInfo();
                    // The id comes from the argument rather than the response; every other value
                    // is passed through checkStringNull before storing.
                    info.setTeamId(CtxUtil.checkStringNull(teamID));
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
                    // The stored info marks the user as team administrator with "1".
                    info.setTeamAdministrator("1");

                    mApp.setTeamInfo(info, getCoreService());
                    mApp.restartTop(getActivity());
                }
            }

            @Override
            public void onFailed(Integer integer) {

            }

            @Override
            public void onError(Object response, Headers headers) {
                Log.d("Error....", "...........");
            }
        }));
    }

    /**
     * Create Data City With Prefectures
     *
     * @param id prefecture code to filter cities by
     */
    private void setDataCity(String id) {
        // Keeps only cities whose prefecture code equals id exactly; for example, with id "13",
        // cities coded "13" stay and all others are dropped.
        mListCityWithPref.clear();
        for (Cities city : mListCityFull) {
            if (city.getCityPrefCode().equals(id)) {
                mListCityWithPref.add(city);
            }
        }
    }
}
