/*
 * Edits an existing team: it fills a form from the team stored in TeamSharePreferences, lets the
 * user pick sport, gender, prefecture and city, checks the input and sends a PUT request, then
 * refetches the team and stores the result before popping the screen. Prefectures and the full
 * city list are loaded from the server, and picking a prefecture filters the cities by prefecture
 * code into mListCityWithPref. The sport chosen in SportFragment arrives through the app-wide
 * RxBus into the static App.SPORT, which overrides the stored sport id when saving and is cleared
 * on detach. onViewCreated does not reset the fields, so null and sentinel checks stop stored
 * values from overwriting choices the user already made.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.ToastUtils;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;
import com.renvetro.ss.teamnote_chatt.ui.model.Cities;
import com.renvetro.ss.teamnote_chatt.ui.model.Prefectures;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.SportModel;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetCitiesTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetDetailTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PutEditTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.request.CreateNewTeamRequest;
import com.renvetro.ss.teamnote_chatt.ui.response.CitiesResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

public class TeamEditFragment extends BaseBoundFragment {
    /**
     * Prefecture names in a fixed order. The index of a name here is used directly as a position
     * in mListPrefectures, so the server list has to come back in this same order. For example,
     * the name 東京都 is at index 12, so setListCity reads mListPrefectures.get(12).
     */
    public static final String[] PreferNameArr = {"北海道", "青森県", "岩手県", "宮城県", "秋田県",
            "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都",
            "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県",
            "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県",
            "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県",
            "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県",
            "鹿児島県", "沖縄県"};
    private static final String TAG = TeamEditFragment.class.getSimpleName();
    @BindView(R.id.tvSport)
    TextView mTvSport;
    @BindView(R.id.tvGender)
    TextView mTvGender;
    @BindView(R.id.tvPrefectures)
    TextView mTvPrefectures;
    @BindView(R.id.tvCity)
    TextView mTvCity;
    @BindView(R.id.edtTeam)
    EditText mEdtTeam;
    @BindView(R.id.edtTeamAbbr)
    EditText mEdtTeamAbbr;
    @BindView(R.id.cbIsPublic)
    CheckBox mCbIsPublic;
    @BindView(R.id.edtNumberPeople)
    EditText mEdtNumberPeople;
    @BindView(R.id.btn_register_new_team)
    Button mBtnRegisterNewTeam;
    @BindView(R.id.myBtnLeft)
    ThemeButton mBtnLeft;
    @BindView(R.id.myTitle)
    ThemeTextView mTitle;
    private String mTeamId;
    /**
     * Prefecture code of the current choice. It stays null until the user picks a prefecture or
     * setListCity resolves it from mPreferName. setDataDisplay relies on that null to know the
     * stored location may still be applied.
     */
    private String mPreferId;
    private String mPreferName;
    /**
     * Set to an empty string when a new prefecture is picked, so checkValidate rejects the form
     * until a city is chosen again.
     */
    private String mCityId;
    private String mCityName;
    /**
     * Copied from the stored team and written back unchanged into the refreshed TeamInfo after
     * saving.
     */
    private String mAdmin;
    private Context mContext;
    /**
     * Positions checked in the prefecture and city dialogs; -1 leaves no item checked.
     */
    private int mSelectedPrefectures;
    private int mSelectedCities;
    private CharSequence[] mArrayGender;
    /**
     * Cities of the selected prefecture only, rebuilt from mListCityFull by setDataCity; the city
     * dialog's adapter reads this list.
     */
    private ArrayList<Cities> mListCityWithPref = new ArrayList<>();
    private ArrayList<Cities> mListCityFull = new ArrayList<>();
    private ArrayList<Prefectures> mListPrefectures = new ArrayList<>();
    private ArrayAdapter<Prefectures> mAdapterPrefectures;
    private CompositeDisposable mCompositeDisposable;
    /**
     * Index into mArrayGender, 0 to 2 once set. -2 means it has not yet been seeded from the
     * stored team.
     */
    private int mSelectedGender = -2;
    /**
     * Recomputed by checkValidate on every save. It is true only when a sport picked through the
     * bus differs from the stored sport id, which sends saving through the two warning dialogs.
     */
    private Boolean msportIdChange;
    /**
     * Value compared with the stored flag and sent for a public team. Any other stored value
     * leaves the checkbox unchecked, and an unchecked box sends "0".
     */
    private String PUBLIC = "1";
    private String msportId;

    /**
     * <p>doCreateView</p>
     * <p>Create views to be used by this fragment.</p>
     */
    @Override
    protected View doCreateView(final LayoutInflater inflater, final ViewGroup container) {
        // attachToRoot is false because the returned view is attached by the fragment machinery,
        // not here.
        return inflater.inflate(R.layout.fragment_register_new_team, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Binding must come first because initView and initAction write to the bound widgets.
        // initView must also run before initAction, since it creates the CompositeDisposable that
        // initAction's subscriptions are added to.
        ButterKnife.bind(this, rootView);
        initView();
        initAction();

    }

    private void initView() {
        mContext = getActivity();
        // When onViewCreated runs again, the previous composite is disposed. That cancels the
        // earlier bus subscription and any pending request, so events are not handled twice.
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }
        mCompositeDisposable = new CompositeDisposable();
        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setText(mContext.getResources().getString(R.string.com_back));
        mTitle.setText(mContext.getResources().getString(R.string.edit_team_registration));
        // Gender labels whose positions 0, 1 and 2 are the values of mSelectedGender used by
        // handlerGenderString.
        mArrayGender = getResources().getStringArray(R.array.gender_array_team);
        mBtnRegisterNewTeam.setText(getActivity().getResources().getString(R.string.save));
    }

    private void initAction() {
        // The cities request runs asynchronously. setDataDisplay fills the form from stored data
        // right away without waiting for it.
        handlerClickItemSport();
        getCities();
        setDataDisplay();
    }

    private void setDataDisplay() {
        TeamInfo team = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (team != null) {
            // Stored location values apply only while no prefecture has been picked here. After a
            // pick, mPreferName and mCityName hold the user's choice and checkDataResume shows
            // them. String.valueOf turns a null value into the text "null".
            if (mPreferId == null) {
                mPreferName = String.valueOf(team.getCityPrefName());
                mCityName = String.valueOf(team.getCityName());
            }
            mAdmin = team.getTeamAdministrator();
            mTeamId = CtxUtil.checkStringNull(team.getTeamId());
            mEdtTeam.setText(CtxUtil.checkStringNull(team.getTeamName()));
            mEdtTeamAbbr.setText(CtxUtil.checkStringNull(team.getTeamAbbr()));
            mEdtNumberPeople.setText(CtxUtil.checkStringNull(team.getTeamMembers()));
            msportId = CtxUtil.checkStringNull(team.getSportId());
            mTvSport.setText(CtxUtil.checkStringNull(team.getSportName()));
            // Gender is seeded from the stored team only once, so a later onViewCreated keeps the
            // choice made in the dialog. The stored value has to parse as an integer.
            if (mSelectedGender == -2) {
                handlerGenderStringDisplay(Integer.parseInt(team.getTeamGender()));
            }
            if (mPreferId == null) {
                mTvPrefectures.setText(CtxUtil.checkStringNull(team.getCityPrefName()));
                mTvCity.setText(CtxUtil.checkStringNull(team.getCityName()));
                mCityId = CtxUtil.checkStringNull(team.getCityId());
            }
            mCbIsPublic.setChecked(PUBLIC.equals(team.getTeamIsPublic()));
        }
    }

    /**
     * Maps the stored gender code to a dialog index and label: 1 gives index 0, 2 gives 1, and -1
     * gives 2. Any other code leaves mSelectedGender at -2 and the label unchanged.
     */
    private void handlerGenderStringDisplay(int gender) {
        switch (gender) {
            case 1:
                mSelectedGender = 0;
                mTvGender.setText(mContext.getResources().getString(R.string.male));
                break;
            case 2:
                mSelectedGender = 1;
                mTvGender.setText(mContext.getResources().getString(R.string.female));
                break;
            case -1:
                mSelectedGender = 2;
                mTvGender.setText(mContext.getResources().getString(R.string.hermaphrodite_team));
                break;
        }
    }

    /**
     * Called from doInitialize to put the chosen prefecture and city back on their labels. Each
     * label is set only when both its id and name are non-null. After a new prefecture pick (city
     * id "" and name null), the city label therefore stays blank.
     */
    private void checkDataResume() {
        if (mPreferId != null && mPreferName != null)
            mTvPrefectures.setText(mPreferName);
        if (mCityId != null && mCityName != null)
            mTvCity.setText(mCityName);
    }

    private void handlerClickItemSport() {
        //RxBus RECEIVE
        mCompositeDisposable.add(App.mRxBus.asFlowable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Only SportModel events are acted on; anything else posted on the shared
                        // bus is ignored. The sport is kept in App.SPORT, where doInitialize,
                        // checkValidate and postEditTeam read it.
                        if (o instanceof SportModel)
                            App.SPORT = ((SportModel) o).getSport();
                    }
                }));

    }

    private void setDataGender() {
        new AlertDialog.Builder(mContext).setSingleChoiceItems(mArrayGender, mSelectedGender, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedGender = which;
                // The click index is a list position, so it indexes mArrayGender directly. The
                // label turns black once a value is chosen.
                if (mSelectedGender != -1) {
                    mTvGender.setText(mArrayGender[mSelectedGender]);
                    mTvGender.setTextColor(getResources().getColor(android.R.color.black));
                }
                dialog.cancel();
            }
        }).show();
    }

    private void getCities() {
        // Both lists are cleared before the request, so a repeated call from a new onViewCreated
        // does not append duplicates.
        mListPrefectures.clear();
        mListCityFull.clear();
        //showProgressDialog
        CtxUtil.showProgressDialog(mContext, false);
        BaseCallbackTask<CitiesResponse> task = new GetCitiesTask(getContext());
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {

            @Override
            public void onSuccess(Object o, Headers headers) {
                //hideProgressDialog
                CtxUtil.hideProgressDialog();
                CitiesResponse body = (CitiesResponse) o;
                if (body != null) {
                    // A null or empty list from the server leaves the cleared list empty, and the
                    // dialogs that read it then show no items.
                    if (body.getmPrefectures() != null && body.getmPrefectures().size() > 0) {
                        mListPrefectures.addAll(body.getmPrefectures());
                        mAdapterPrefectures = new ArrayAdapter<Prefectures>(mContext, android.R.layout.simple_spinner_item, mListPrefectures);
                        mAdapterPrefectures.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    }

                    if (body.getmCities() != null && body.getmCities().size() > 0) {
                        mListCityFull.addAll(body.getmCities());
                    }
                }
            }

            @Override
            public void onError(Object body, Headers headers) {
                //hideProgressDialog
                CtxUtil.hideProgressDialog();
                Log.d("Error....", "...........");
            }

            @Override
            public void onFailed(Integer errCode) {
                //hideProgressDialog
                CtxUtil.hideProgressDialog();
            }
        }));
    }

    private void setListPrefectures() {
        // Looks up the current name in PreferNameArr to pre-check it. A null name becomes "null",
        // matches nothing and leaves prefIndex at -1, so no item is checked.
        String prefName = String.valueOf(mPreferName);
        int prefIndex = -1;
        for (int i = 0; i < PreferNameArr.length; i++) {
            if (PreferNameArr[i].equals(prefName)) {
                prefIndex = i;
                break;
            }
        }

        mSelectedPrefectures = prefIndex;

        AlertDialog.Builder alertBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertBuilder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertBuilder = new AlertDialog.Builder(mContext);
        }

        alertBuilder.setTitle(mContext.getResources().getString(R.string.select_prefectures));
        // The dialog shows mListPrefectures through each item's string form, and positions here
        // match that list.
        final ArrayAdapter<Prefectures> arrayAdapter = new ArrayAdapter<Prefectures>(mContext, android.R.layout.select_dialog_singlechoice, mListPrefectures);
        alertBuilder.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setSingleChoiceItems(arrayAdapter, mSelectedPrefectures, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedPrefectures = which;
                Prefectures item = arrayAdapter.getItem(which);
                if (item != null) {
                    // A pick refilters the cities for the new prefecture code and clears the city.
                    // mCityId becomes "", so checkValidate rejects the form, and mCityName becomes
                    // null, so setListCity pre-checks nothing.
                    mPreferId = item.getCityPrefCode();
                    mPreferName = item.getCityPrefName();
                    setDataCity(mPreferId);
                    mTvPrefectures.setText(mPreferName);
                    mCityId = "";
                    mCityName = null;
                    mTvCity.setText("");
                }
                dialog.cancel();
            }
        }).show();
    }

    private void setListCity() {
        // The prefecture code is resolved again from mPreferName rather than taken from mPreferId.
        // This covers the first open after loading a stored team, when mPreferId is still null. If
        // the name is not in PreferNameArr, or the prefecture list is shorter than the index,
        // mPreferId and the filtered list stay as they were.
        String prefName = String.valueOf(mPreferName);
        int prefIndex = -1;
        for (int i = 0; i < PreferNameArr.length; i++) {
            if (PreferNameArr[i].equals(prefName)) {
                prefIndex = i;
                break;
            }
        }
        //show list city with prefecture select
        Prefectures mPrefecturesSelected = (prefIndex >= 0 && prefIndex < mListPrefectures.size()) ? mListPrefectures.get(prefIndex) : null;
        if (mPrefecturesSelected != null) {
            mPreferId = mPrefecturesSelected.getCityPrefCode();
            setDataCity(mPreferId);
        }

        //set selected city in list
        String[] cityArr = new String[mListCityWithPref.size()];
        for (int j = 0; j < mListCityWithPref.size(); j++) {
            cityArr[j] = String.valueOf(mListCityWithPref.get(j));
        }

        String cityName = String.valueOf(mCityName);
        int cityIndex = -1;
        for (int i = 0; i < cityArr.length; i++) {
            if (cityArr[i].equals(cityName)) {
                cityIndex = i;
                break;
            }
        }
        mSelectedCities = cityIndex;
        AlertDialog.Builder alertBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertBuilder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertBuilder = new AlertDialog.Builder(mContext);
        }
        alertBuilder.setTitle(mContext.getResources().getString(R.string.select_city));
        final ArrayAdapter<Cities> arrayAdapter = new ArrayAdapter<Cities>(mContext, android.R.layout.select_dialog_singlechoice, mListCityWithPref);
        alertBuilder.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setSingleChoiceItems(arrayAdapter, mSelectedCities, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the id and name of the chosen city are kept. The prefecture fields are not
                // touched, since the list was already filtered by them.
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

    @Override
    protected void doInitialize() {
        // Reapplies state that can change while another screen is shown: the location labels, the
        // sport picked in SportFragment, and the gender label from the dialog index.
        checkDataResume();

        if (App.SPORT != null) {
            Log.d("!!!Sport", CtxUtil.checkStringNull(App.SPORT.getSportName()));
            mTvSport.setText(CtxUtil.checkStringNull(App.SPORT.getSportName()));
        }
        // With mSelectedGender still at -2, no case matches and the gender label is left as it is.
        handlerGenderString(mSelectedGender);
    }

    /**
     * Turns a dialog index into its label; it is the label half of handlerGenderStringDisplay,
     * keyed by index instead of stored code.
     */
    private void handlerGenderString(int gender) {
        switch (gender) {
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

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doFinalize() {
        // Hides the soft keyboard for whichever view currently has focus.
        doHideSoftKeyboard(getActivity().getCurrentFocus());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // clear cancels the subscriptions and pending requests but keeps the composite usable.
        // App.SPORT is reset so a sport picked here does not carry over to the next screen that
        // reads it.
        mCompositeDisposable.clear();
        App.SPORT = null;
    }

    /**
     * Each row and its label share one action, so tapping either one behaves the same.
     */
    @OnClick({R.id.tvSport, R.id.rlSport, R.id.tvPrefectures, R.id.rlPrefectures, R.id.tvCity, R.id.rlCity, R.id.tvGender, R.id.rlGender, R.id.btn_register_new_team, R.id.myBtnLeft})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tvSport:
            case R.id.rlSport:
                // Fields of this fragment survive because onViewCreated does not reset them, which
                // is why the display code guards against overwriting choices.
                replaceFragment(R.id.flContainer, new SportFragment(), true);
                break;
            case R.id.tvPrefectures:
            case R.id.rlPrefectures:
                setListPrefectures();
                break;
            case R.id.tvCity:
            case R.id.rlCity:
                // Cities are filtered before the check; with mPreferId still null, nothing matches
                // and the list is empty. The toast appears only when the list is empty and the
                // prefecture label is blank too. An empty list with a stored prefecture name still
                // reaches setListCity, which resolves the code from the name.
                setDataCity(mPreferId);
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
            case R.id.btn_register_new_team: {
                // checkValidate has to run first because it sets msportIdChange, the Boolean read
                // on the next line.
                if (checkValidate()) {
                    if (msportIdChange) {
                        showReminderDialog();
                    } else {
                        postEditTeam();
                    }
                }
            }
            break;
            case R.id.myBtnLeft:
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * First of two warnings before a sport change. Only the positive button goes on to
     * showComfirmDialog; the negative button just closes.
     */
    private void showReminderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("スポーツ種別を変更すると、ゲームリストのデータが全て消去されます。スポーツ種別を変更しますか？");
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showComfirmDialog();
            }
        });

        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Second warning. Its only button, OK, sends the edit; closing the dialog any other way sends
     * nothing.
     */
    private void showComfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("ゲームリストのデータを消去します。");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                postEditTeam();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void postEditTeam() {
        // Nothing is sent when mTeamId is empty, as when no stored team was found.
        if (!CtxUtil.checkStringEmptyBoolean(mTeamId)) {
            //showProgressDialog
            CtxUtil.showProgressDialog(mContext, true);
            CreateNewTeamRequest request = new CreateNewTeamRequest();
            request.setTeam_name(mEdtTeam.getText().toString().trim());
            request.setTeam_abbr(mEdtTeamAbbr.getText().toString().trim());
            // A sport picked through the bus takes priority; otherwise the stored sport id is sent
            // again.
            if (App.SPORT != null) {
                request.setSport_id(App.SPORT.getSportId());
            } else {
                request.setSport_id(msportId);
            }

            request.setCity_id(mCityId);
            request.setTeam_members(mEdtNumberPeople.getText().toString().trim());
            request.setTeam_is_public(mCbIsPublic.isChecked() ? PUBLIC : "0");
            // The dialog index is passed to CtxUtil.handlerGender to build the gender value for
            // the request.
            request.setTeam_gender(CtxUtil.handlerGender(mSelectedGender));
            BaseCallbackTask<List<Object>> task = new PutEditTeamTask(getContext(), request, mTeamId);
            mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {

                @Override
                public void onSuccess(Object body, Headers headers) {
                    if (body != null) {
                        // A non-null body after the PUT triggers a refetch, so the stored team is
                        // rebuilt from the server's data.
                        getDetailTeam(mTeamId);
                    }
                }

                @Override
                public void onError(Object body, Headers headers) {
                    Log.e(TAG, "postEditTeam onError====");
                }

                @Override
                public void onFailed(Integer errCode) {
                    Log.e(TAG, "postEditTeam onFailed====");
                    Log.d("!!!ErrorCode", String.valueOf(errCode));
                    // Three server error codes each open their own non-cancelable dialog whose OK
                    // button only closes it; other codes are only logged.
                    if (errCode == 40022) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("指定のスポーツ種別へは変更できません。")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ;
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    if (errCode == 40023) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.error_40023)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ;
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    if (errCode == 40021) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.error_40021)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ;
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }));
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first empty one with the same input_error
     * toast. Only the three text fields take focus. msportIdChange is reset and recomputed before
     * any check, so it is set even when validation fails.
     */
    private boolean checkValidate() {
        String mTeam = mEdtTeam.getText().toString().trim();
        String mTeamAbbr = mEdtTeamAbbr.getText().toString().trim();
        msportIdChange = false;
        String sportId;
        if (App.SPORT != null) {
            sportId = CtxUtil.checkStringNull(App.SPORT.getSportId());
            // Example: with a stored sport id "3" and a picked sport "5", msportIdChange becomes
            // true; picking "3" again leaves it false.
            if (!msportId.equals(sportId)) {
                msportIdChange = true;
            }
        } else {
            sportId = msportId;
        }
        // Gender is checked through its label text, so the check passes once either a stored code
        // or a dialog choice has filled the label.
        String gender = mTvGender.getText().toString();
        String mNumberPeople = mEdtNumberPeople.getText().toString().trim();

        if (CtxUtil.checkStringEmptyBoolean(mTeam)) {
            mEdtTeam.requestFocus();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (CtxUtil.checkStringEmptyBoolean(mTeamAbbr)) {
            mEdtTeamAbbr.requestFocus();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (CtxUtil.checkStringEmptyBoolean(sportId)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (CtxUtil.checkStringEmptyBoolean(gender)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Empty right after a new prefecture pick, until a city is chosen.
        if (CtxUtil.checkStringEmptyBoolean(mCityId)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();

            return false;
        }

        if (CtxUtil.checkStringEmptyBoolean(mNumberPeople)) {
            mEdtNumberPeople.requestFocus();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the stored TeamInfo from the fetched Team, keeping the requested id and the
     * administrator value from before the edit. It then saves it through mApp, shows a success
     * toast and pops this fragment off the back stack.
     */
    private void getDetailTeam(final String id) {
        BaseCallbackTask<Team> task = new GetDetailTeamTask(getContext(), false, id);
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {

            @Override
            public void onSuccess(Object o, Headers headers) {
                Team body = (Team) o;
                if (body != null) {
                    TeamInfo teamInfo = new TeamInfo();
                    teamInfo.setTeamId(CtxUtil.checkStringNull(id));
                    teamInfo.setTeamHash(CtxUtil.checkStringNull(body.getTeamHash()));
                    teamInfo.setSportId(CtxUtil.checkStringNull(body.getSportId()));
                    teamInfo.setSportName((CtxUtil.checkStringNull(body.getSportName())));
                    teamInfo.setTeamName(CtxUtil.checkStringNull(body.getTeamName()));
                    teamInfo.setTeamAbbr(CtxUtil.checkStringNull(body.getTeamAbbr()));
                    teamInfo.setTeamIsPublic(CtxUtil.checkStringNull(body.getTeamIsPublic()));
                    teamInfo.setTeamGender(CtxUtil.checkStringNull(body.getTeamGender()));
                    teamInfo.setTeamMembers(CtxUtil.checkStringNull(body.getTeamMembers()));
                    teamInfo.setCityId(CtxUtil.checkStringNull(body.getCityId()));
                    teamInfo.setChatTeamKey(CtxUtil.checkStringNull(body.getChatTeamKey()));
                    teamInfo.setCityPrefName(CtxUtil.checkStringNull(body.getCityPrefName()));
                    teamInfo.setCityName(CtxUtil.checkStringNull(body.getCityName()));
                    teamInfo.setLastUpdateAt(CtxUtil.checkStringNull(body.getLastUpdateAt()));
                    // If mAdmin was null, String.valueOf stores the text "null".
                    teamInfo.setTeamAdministrator(String.valueOf(mAdmin));
                    mApp.setTeamInfo(teamInfo);
                    ToastUtils.showShort(R.string.update_info_success);
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onError(Object body, Headers headers) {
                Log.e(TAG, "getDetailTeam onError====");
            }

            @Override
            public void onFailed(Integer errCode) {
                Log.e(TAG, "getDetailTeam onFailed====");
            }
        }));

    }

    /**
     * Rebuilds mListCityWithPref with the cities whose prefecture code equals prefCode exactly. A
     * null prefCode matches none, and before getCities succeeds mListCityFull is empty, so the
     * result is empty in both cases.
     */
    private void setDataCity(String prefCode) {
        mListCityWithPref.clear();
        for (Cities city : mListCityFull) {
            if (city.getCityPrefCode().equals(prefCode)) {
                mListCityWithPref.add(city);
            }
        }
    }
}
