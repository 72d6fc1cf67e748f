/*
 * Holds a form for registering or editing a family member: Japanese and alphabet names, birthday,
 * gender, and a school level plus year that together encode one integer grade. When the view is
 * created it reads the fragment arguments and, unless a representative is being added, refills the
 * form from the Family cached in App when its team matches. The register button validates the
 * form, then runs one of three server paths: a check only, a check followed by a save, or a check
 * on an existing member followed by an update. Each successful path stores a Family on App, and
 * every path except check-then-save then navigates back. Every request is added to one
 * CompositeDisposable, which is disposed with the view so callbacks stop once the UI is gone.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.renvetro.ss.teamnote_chatt.ui.model.Family;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PutUpdateObjectApplyDeputyTask;
import com.renvetro.ss.teamnote_chatt.ui.request.UpdateObjectApplyDeputyRequest;
import com.renvetro.ss.teamnote_chatt.ui.response.TeamMemberResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import okhttp3.Headers;

/**
 * Use the {@link FamilyRegisterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class FamilyRegisterFragment extends BaseBoundFragment implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener {

    public static String user = "";
    /**
     * Set from getActivity() in initView and used for dialogs, toasts and resources, so it is only
     * valid after onViewCreated.
     */
    private Context mContext;
    /**
     * Collects the subscriptions of every server call; created in initView and disposed in
     * onDestroyView.
     */
    private CompositeDisposable mCompositeDisposable;
    private Team mTeam;
    /**
     * Team used for the server checks; stays empty if neither the arguments nor the saved
     * preferences give a team.
     */
    private String mTeamId = "";
    /**
     * Built with String.valueOf on the argument value, so a missing "family_member_id" becomes the
     * text "null", which is what the register branch tests for.
     */
    private String mAppliedTeamMemberId;
    /**
     * Gender labels from resources; mSelectedGender indexes into this array.
     */
    private CharSequence[] mArrayGender;
    /**
     * Index into mArrayGender of the chosen gender; stays negative until the user picks one or a
     * stored gender is restored, so the choice dialog opens with nothing checked.
     */
    private int mSelectedGender = -2;
    @BindView(R.id.myTitle) ThemeTextView mTitle;
    @BindView(R.id.myBtnLeft) ThemeButton mBtnLeft;
    @BindView(R.id.tvDate) TextView tvDate;
    @BindView(R.id.spScholastic) Spinner spScholastic;
    @BindView(R.id.spYear) Spinner spYear;
    @BindView(R.id.btnRegister) Button btnRegister;
    @BindView(R.id.tvGender) TextView mTvGender;
    @BindView(R.id.et_name) EditText etName;
    @BindView(R.id.et_surnname) EditText etSurname;
    @BindView(R.id.et_firstname) EditText etFirstName;
    @BindView(R.id.et_lastname) EditText etLastName;
    /**
     * True when the arguments carry an "ADD_REPRESENTATIVE" value; it selects which register path
     * runs and disables restoring the cached Family.
     */
    private boolean mIsAddRepresentative;
    /**
     * True when the arguments carry an "APPLY_TEAM" value; only consulted when
     * mIsAddRepresentative is true.
     */
    private boolean mIsApplyTeam;
    /**
     * Adapter for the year spinner, backed by mNumber, so it must be notified after mNumber is
     * changed.
     */
    ArrayAdapter<String> mAdapterNumber;
    /**
     * Year labels "1".."n" for the selected school level, refilled by setDataNumberScholastic.
     */
    private ArrayList<String> mNumber;
    /**
     * Marks that the restored grade's year has already been applied once; later school-level
     * changes reset the year to the first entry.
     */
    private boolean alreadyExecuted;
    /**
     * Member id returned by the save call, stored on the Family so a later edit can address that
     * member.
     */
    private String teamMemberId;
    private BirthDatePickerDialogFragment mBirthDayPickerFragment;
    /**
     * Grade restored from the cached Family, kept so setDataNumberScholastic can select its year
     * after the year list is filled.
     */
    private int mGrade;

    /**
     * Factory that passes args unchanged as the fragment arguments; initView reads
     * "ADD_REPRESENTATIVE", "APPLY_TEAM", "team" and "family_member_id" from them.
     */
    public static FamilyRegisterFragment newInstance(Bundle args) {
        FamilyRegisterFragment fragment = new FamilyRegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doStartup() {

    }

    @Override
    protected void doFinalize() {

    }

    /**
     * Builds the birthday picker before inflating so it exists before any click on the birthday
     * row can reach it.
     */
    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        createBirthdayPicker();
        View view = inflater.inflate(R.layout.fragment_family_register, container, false);
        return view;
    }

    /**
     * Disposing here cancels any server call still in flight, so its callbacks cannot touch views
     * or getActivity() after the view is gone.
     */
    @Override
    public void onDestroyView() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }
        super.onDestroyView();
    }

    /**
     * Views must be bound before initView and initAction, since both write to bound fields.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        initView(view);
        initAction();

    }

    /**
     * Reads the arguments into flags and the team id, then sets the title bar and loads the gender
     * labels.
     */
    private void initView(View view) {
        mContext = getActivity();

        mCompositeDisposable = new CompositeDisposable();
        final Bundle bundle = getArguments();
        // Both flags only check that a value exists under their key; its content is ignored.
        if (bundle != null) {
            if (bundle.getSerializable("ADD_REPRESENTATIVE") != null) {
                mIsAddRepresentative = true;
            }

            if (bundle.getSerializable("APPLY_TEAM") != null) {
                mIsApplyTeam = true;
            }

            mTeam = bundle.getParcelable("team");
            mAppliedTeamMemberId = String.valueOf(bundle.getSerializable("family_member_id"));
        }

        // A team passed in the arguments takes precedence; otherwise the team saved in preferences
        // is used, and if none is saved mTeamId stays empty.
        if (mTeam != null) {
            mTeamId = mTeam.getTeamId();
        } else {
            TeamInfo team = TeamSharePreferences.getInstance(getActivity()).getTeam();
            if (team != null) {
                mTeamId = team.getTeamId();
            }
        }

        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setText(mContext.getResources().getString(R.string.com_back));


        mTitle.setText(mContext.getResources().getString(R.string.family_registration));
        mArrayGender = getResources().getStringArray(R.array.gender_array_person);
    }

    /**
     * The listener formats the picked date as zero-padded year/month/day, which is the form the
     * birthday click handler tokenizes back into numbers.
     */
    private void createBirthdayPicker() {
        mBirthDayPickerFragment = new BirthDatePickerDialogFragment();
        mBirthDayPickerFragment.setTitle(getString(R.string.com_birthday));
        mBirthDayPickerFragment.setOnDatePickerDialogListener(new BirthDatePickerDialogFragment.BirthDatePickerDialogListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                StringBuilder sbBirthday = new StringBuilder();
                // DatePicker months are zero-based, so one is added; for example year 2010,
                // monthOfYear 3, day 5 becomes "2010/04/05".
                String monthOfYearWithZero = String.valueOf(monthOfYear + 1);
                String dayOfMonthWithZero = String.valueOf(dayOfMonth);
                if (monthOfYear + 1 < 10) {
                    monthOfYearWithZero = "0" + monthOfYearWithZero;
                }
                if (dayOfMonth < 10) {
                    dayOfMonthWithZero = "0" + dayOfMonthWithZero;
                }
                sbBirthday.append(String.valueOf(year)).append("/").append(monthOfYearWithZero).append("/").append(dayOfMonthWithZero);
                tvDate.setText(sbBirthday.toString());
            }
        });
    }

    /**
     * Adapters are installed first so the restored selections below have lists to select from.
     */
    private void initAction() {
        handlerGrade();
        // Spinners report the initial selection to the listener after it is set, so onItemSelected
        // runs once even without user input and fills the year list.
        spScholastic.setOnItemSelectedListener(this);

        App app = (App) mApp;
        if (app != null) {
            Family family = app.getFamily();
            // Restoring is skipped when adding a representative, so that form always starts blank.
            if (!mIsAddRepresentative) { //if not represent
                if (family != null) {
                    //remember if user selected before
                    if (mTeamId.equals(family.getTeamId())) {
                        etSurname.setText(family.getLastNameJP());
                        etName.setText(family.getFirstNameJP());
                        etFirstName.setText(family.getFirstName());
                        etLastName.setText(family.getLastName());
                        tvDate.setText(family.getBirthday());
                        if (family.getGender() != null) {
                            handlerGenderString(Integer.parseInt(family.getGender()));
                        }

                        if (family.getGrade() != null) {
                            // Saved so setDataNumberScholastic can reselect the year once the year
                            // list exists, since the year list is empty until onItemSelected fills
                            // it.
                            mGrade = Integer.parseInt(family.getGrade());
                            handlerGrade(Integer.parseInt(family.getGrade()));
                        }

                    }
                }
            }
        }
    }

    /**
     * Inverse of getGrade: picks the school level from the grade range and the year index within
     * it. For example 15 lies in 13..15, so level 1 and year (15-10)%3 = 2; 7 gives level 0 and
     * (7-1)%6 = 0. -1 and any grade outside 7..22 select the last level and the first year.
     */
    private void handlerGrade(int grade) {
        if (grade == -1) {
            spScholastic.setSelection(4);
            spYear.setSelection(0);
        } else if (grade >= 7 && grade < 13) {
            spScholastic.setSelection(0);
            spYear.setSelection((grade -1) %6);
        } else if (grade >= 13 && grade < 16) {
            spScholastic.setSelection(1);
            spYear.setSelection((grade - 10) %3);
        } else if (grade >= 16 && grade < 19) {
            spScholastic.setSelection(2);
            spYear.setSelection((grade - 13) %3);
        } else if (grade >= 19 && grade < 23) {
            spScholastic.setSelection(3);
            spYear.setSelection((grade - 15) %4);
        } else {
            spScholastic.setSelection(4);
            spYear.setSelection(0);
        }
    }

    /**
     * Installs the school-level adapter from resources and an empty year adapter backed by
     * mNumber; the year list is filled only when a school level is selected.
     */
    private void handlerGrade() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.scholastic_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spScholastic.setAdapter(adapter);

        mNumber = new ArrayList<>();
        mAdapterNumber = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mNumber);
        // Specify the layout to use when the list of choices appears
        mAdapterNumber.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spYear.setAdapter(mAdapterNumber);
    }


    /**
     * One handler for all clickable views; the birthday row opens the picker, the gender views
     * open the gender dialog, the left button goes back and the register button validates and
     * submits.
     */
    @OnClick({R.id.btnRegister, R.id.tvScholastic, R.id.llBirthday, R.id.tvGender, R.id.rlGender, R.id.myBtnLeft})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.llBirthday:
                String birthday = tvDate.getText().toString();
                // Only parses when a date was set, since the label may be empty or still show the
                // placeholder string.
                if (!TextUtils.isEmpty(birthday) && !birthday.equals(getString(R.string.com_on_setting))) {
                    // Splits "yyyy/MM/dd" into three numbers; "2010/04/05" gives 2010, 4 and 5,
                    // and the month is passed as 3 because the picker is zero-based.
                    StringTokenizer stringTokenizer = new StringTokenizer(birthday, "/");
                    int year = Integer.valueOf(stringTokenizer.nextToken());
                    int month = Integer.valueOf(stringTokenizer.nextToken());
                    int day = Integer.valueOf(stringTokenizer.nextToken());
                    mBirthDayPickerFragment.setDate(year, month - 1, day);
                }
                mBirthDayPickerFragment.show(getFragmentManager(), "birthdayPicker");
                break;

            case R.id.myBtnLeft:
                getActivity().onBackPressed();
                break;

            case R.id.tvGender:
            case R.id.rlGender:
                setDataGender();
                break;

            case R.id.btnRegister:
                boolean isValid = checkValidation();
                Log.d("btnRegister", String.valueOf(isValid));
                if (isValid) {
                    // Adding a representative: with APPLY_TEAM it only checks and caches the
                    // Family; otherwise it checks and then saves the member to the server.
                    if (mIsAddRepresentative) {
                        if (mIsApplyTeam) {
                            checkApplyTeamMember();
                        } else {
                            checkFamilyMemberInfo();
                        }
                    } else {
                        // Without a member id in the arguments the entry is treated as new and
                        // only checked; with one, the existing member is checked and then updated.
                        if (mAppliedTeamMemberId.equals("null")) {
                            checkApplyTeamMember();
                        } else {
                            checkFamilyMemberInfoEdit();
                        }
                    }
                }

                break;
        }
    }

    /**
     * Shows a single-choice dialog of the gender labels, with the current choice checked; picking
     * an item records its index, shows the label in black and closes the dialog.
     */
    private void setDataGender() {
        new AlertDialog.Builder(mContext)
                .setSingleChoiceItems(mArrayGender, mSelectedGender,           // Specify which one is selected
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mSelectedGender = which;           // Specify which one is selected
                                if (mSelectedGender != -1) {
                                    mTvGender.setText(mArrayGender[mSelectedGender]);
                                    mTvGender.setTextColor(getResources().getColor(android.R.color.black));
                                }
                                dialog.cancel();
                            }
                        })
                .show();
    }

    /**
     * Sends the entered names and birthday to be checked; on a non-null list result it builds a
     * new Family from the form, caches it on App and goes back without saving a member.
     */
    private void checkApplyTeamMember() {
        BaseCallbackTask<Object> listApplyTeamMemberInfo = new CheckFamilyMemberInfo(mContext, mTeamId, //get user information
                CtxUtil.checkStringNull(etSurname.getText().toString().trim()),
                CtxUtil.checkStringNull(etName.getText().toString().trim()),
                CtxUtil.checkStringNull(etLastName.getText().toString().trim()),
                CtxUtil.checkStringNull(etFirstName.getText().toString().trim()),
                CtxUtil.checkStringNull(tvDate.getText().toString().trim()));
        mCompositeDisposable.add(listApplyTeamMemberInfo.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers headers) {
                final List<?> applyTeamMemberResponses = (List<?>) result;

                if (applyTeamMemberResponses != null) {
                    Family family = new Family();
                    if (!TextUtils.isEmpty(mTeamId))
                        family.setTeamId(mTeamId);
                    family.setFirstNameJP(etName.getText().toString().trim());
                    family.setLastNameJP(etSurname.getText().toString().trim());
                    family.setFirstName(etFirstName.getText().toString().trim());
                    family.setLastName(etLastName.getText().toString().trim());
                    // Gender and grade are taken from the current UI state (mSelectedGender and
                    // the spinners), not from the cached Family.
                    family.setGender(CtxUtil.handlerGenderOther(mSelectedGender));
                    family.setGrade(String.valueOf(getGrade()));
                    family.setYear(String.valueOf(getYear()));
                    family.setBirthday(tvDate.getText().toString().trim());
                    family.setRelationship("");
                    getApp().setFamily(family);
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onError(Object result, Headers headers) {
                CtxUtil.hideProgressDialog();
            }

            @Override
            public void onFailed(Integer stringId) {
                // Codes 40330 and 40331 open SwitchTeamActivity with CLEAR_TOP; 40026 shows a
                // fixed message dialog whose OK button only closes it; any other code shows a
                // toast only when the network is unavailable.
                if (stringId == 40330 || stringId == 40331) {
                    startActivity(new Intent(mContext, SwitchTeamActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else if (stringId == 40026) {
                    new AlertDialog.Builder(mContext)
                            .setMessage("すでに登録済の選手です。")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .show();

                } else {
                    if (!mApp.isNetworkAvailable()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }));
    }

    /**
     * Same check as checkApplyTeamMember, but after caching the Family it calls saveFamilyMember
     * instead of going back, so the save reads the Family that was just stored.
     */
    private void checkFamilyMemberInfo() {
        BaseCallbackTask<Object> listApplyTeamMemberInfo = new CheckFamilyMemberInfo(mContext, mTeamId, //get user information
                CtxUtil.checkStringNull(etSurname.getText().toString().trim()),
                CtxUtil.checkStringNull(etName.getText().toString().trim()),
                CtxUtil.checkStringNull(etLastName.getText().toString().trim()),
                CtxUtil.checkStringNull(etFirstName.getText().toString().trim()),
                CtxUtil.checkStringNull(tvDate.getText().toString().trim()));
        mCompositeDisposable.add(listApplyTeamMemberInfo.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers headers) {
                final List<?> applyTeamMemberResponses = (List<?>) result;

                if (applyTeamMemberResponses != null) {
                    Family family = new Family();
                    if (!TextUtils.isEmpty(mTeamId))
                        family.setTeamId(mTeamId);
                    family.setFirstNameJP(etName.getText().toString().trim());
                    family.setLastNameJP(etSurname.getText().toString().trim());
                    family.setFirstName(etFirstName.getText().toString().trim());
                    family.setLastName(etLastName.getText().toString().trim());
                    family.setGender(CtxUtil.handlerGenderOther(mSelectedGender));
                    family.setGrade(String.valueOf(getGrade()));
                    family.setYear(String.valueOf(getYear()));
                    family.setBirthday(tvDate.getText().toString().trim());
                    family.setRelationship("");
                    getApp().setFamily(family);
                    saveFamilyMember();
                }
            }

            @Override
            public void onError(Object result, Headers headers) {
                CtxUtil.hideProgressDialog();
            }

            @Override
            public void onFailed(Integer stringId) {
                if (stringId == 40330 || stringId == 40331) {
                    startActivity(new Intent(mContext, SwitchTeamActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else if (stringId == 40026) {
                    new AlertDialog.Builder(mContext)
                            .setMessage("すでに登録済の選手です。")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .show();

                } else if (!mApp.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(),
                            R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * Checks the edited fields against an existing member; the member id comes from the Family
     * already cached on App.
     */
    private void checkFamilyMemberInfoEdit() {
        String appliedTeamMemberId = CtxUtil.checkStringNull(getApp().getFamily().getAppliedTeamMemberId());
        BaseCallbackTask<Object> listApplyTeamMemberInfo = new CheckFamilyMemberInfoEdit(mContext, mTeamId, appliedTeamMemberId, //get user information
                CtxUtil.checkStringNull(etSurname.getText().toString().trim()),
                CtxUtil.checkStringNull(etName.getText().toString().trim()),
                CtxUtil.checkStringNull(etLastName.getText().toString().trim()),
                CtxUtil.checkStringNull(etFirstName.getText().toString().trim()),
                CtxUtil.checkStringNull(tvDate.getText().toString().trim()));
        mCompositeDisposable.add(listApplyTeamMemberInfo.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers headers) {
                final List<?> applyTeamMemberResponses = (List<?>) result;

                if (applyTeamMemberResponses != null) {
                    // Updates the cached Family in place rather than building a new one, and
                    // reapplies its member id so updateObjectApplyDeputyRequest can send it.
                    Family family = mApp.getFamily();
                    String appliedTeamMemberId = CtxUtil.checkStringNull(family.getAppliedTeamMemberId());
                    if (!TextUtils.isEmpty(mTeamId))
                        family.setTeamId(mTeamId);
                    family.setFirstNameJP(etName.getText().toString().trim());
                    family.setLastNameJP(etSurname.getText().toString().trim());
                    family.setFirstName(etFirstName.getText().toString().trim());
                    family.setLastName(etLastName.getText().toString().trim());
                    family.setGender(CtxUtil.handlerGenderOther(mSelectedGender));
                    family.setGrade(String.valueOf(getGrade()));
                    family.setYear(String.valueOf(getYear()));
                    family.setBirthday(tvDate.getText().toString().trim());
                    family.setRelationship("");
                    family.setAppliedTeamMemberId(appliedTeamMemberId);
                    getApp().setFamily(family);
                    // The update request reads the Family back from App, so it must run after
                    // setFamily above.
                    updateObjectApplyDeputyRequest();
                }
            }

            @Override
            public void onError(Object result, Headers headers) {
                CtxUtil.hideProgressDialog();
            }

            @Override
            public void onFailed(Integer stringId) {
                if (stringId == 40330 || stringId == 40331) {
                    startActivity(new Intent(mContext, SwitchTeamActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else if (stringId == 40026) {
                    new AlertDialog.Builder(mContext)
                            .setMessage("すでに登録済の選手です。")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .show();

                } else {
                    if (!mApp.isNetworkAvailable()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }));
    }

    /**
     * Saves the cached Family as a new team member, using the team saved in preferences rather
     * than mTeamId; teamId stays null if no team is saved.
     */
    private void saveFamilyMember() {
        String teamId = null;
        TeamInfo team = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (team != null) {
            teamId = team.getTeamId();
        }

        Family family = getApp().getFamily();

        BaseCallbackTask<TeamMemberResponse> saveFamilyMember = new SaveFamilyMemberTask(getActivity(), teamId,

                CtxUtil.checkStringNull(CtxUtil.checkStringNull(family.getLastNameJP())),
                CtxUtil.checkStringNull(CtxUtil.checkStringNull(family.getFirstNameJP())),
                CtxUtil.checkStringNull(CtxUtil.checkStringNull(family.getLastName())),
                CtxUtil.checkStringNull(CtxUtil.checkStringNull(family.getFirstName())),
                CtxUtil.checkStringNull(CtxUtil.checkStringNull(family.getBirthday())),
                CtxUtil.checkStringNull(CtxUtil.checkStringNull(family.getGrade())),
                CtxUtil.checkStringNull(CtxUtil.checkStringNull(family.getGender())),
                CtxUtil.checkStringNull(CtxUtil.checkStringNull(family.getRelationship()))
        );

        mCompositeDisposable.add(saveFamilyMember.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object result, Headers headers) {
                // On a non-null response the Family is rebuilt from the form with the returned
                // member id, cached on App, and the screen goes back.
                TeamMemberResponse memberResponse = (TeamMemberResponse) result;
                if (memberResponse != null) {
                    teamMemberId = String.valueOf(memberResponse.getTeamMemberId());
                    Family family = new Family();
                    if (!TextUtils.isEmpty(mTeamId))
                        family.setTeamId(mTeamId);
                    family.setFirstNameJP(etName.getText().toString().trim());
                    family.setLastNameJP(etSurname.getText().toString().trim());
                    family.setFirstName(etFirstName.getText().toString().trim());
                    family.setLastName(etLastName.getText().toString().trim());
                    family.setGender(CtxUtil.handlerGenderOther(mSelectedGender));
                    family.setGrade(String.valueOf(getGrade()));
                    family.setYear(String.valueOf(getYear()));
                    family.setBirthday(tvDate.getText().toString().trim());
                    family.setRelationship("");
                    family.setAppliedTeamMemberId(teamMemberId);
                    getApp().setFamily(family);
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onError(Object result, Headers headers) {
                CtxUtil.hideProgressDialog();
            }

            @Override
            public void onFailed(Integer stringId) {
                // Codes 40330 and 40331 open SwitchTeamActivity; code 0 shows the
                // network-disconnected toast; other codes show nothing.
                if (stringId == 40330 || stringId == 40331) {
                    startActivity(new Intent(getApplicationContext(), SwitchTeamActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else if (stringId == 0) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * Sends the cached Family's fields as an update for its member; nothing is sent when no team
     * is saved in preferences, and the screen goes back only when the result is a non-null list.
     */
    private void updateObjectApplyDeputyRequest() {
        TeamInfo team = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (team != null) {
            UpdateObjectApplyDeputyRequest deputyRequest = new UpdateObjectApplyDeputyRequest();
            Family family = getApp().getFamily();
            deputyRequest.setTeamId(team.getTeamId());
            deputyRequest.setTeamMemberId(CtxUtil.checkStringNull(family.getAppliedTeamMemberId()));
            deputyRequest.setLayerLastName(CtxUtil.checkStringNull(family.getLastNameJP()));
            deputyRequest.setPlayerFirstName(CtxUtil.checkStringNull(family.getFirstNameJP()));
            deputyRequest.setPlayerLastNameAlphabet(CtxUtil.checkStringNull(family.getLastName()));
            deputyRequest.setPlayerFirstNameAlphabet(CtxUtil.checkStringNull(family.getFirstName()));
            deputyRequest.setPlayerGender(CtxUtil.checkStringNull(family.getGender()));
            deputyRequest.setPlayerGrade(CtxUtil.checkStringNull(family.getGrade()));
            deputyRequest.setPlayerBirthday(CtxUtil.checkStringNull(family.getBirthday()));
            deputyRequest.setAppliedUserRelationship(CtxUtil.checkStringNull(family.getRelationship()));

            BaseCallbackTask<List<Object>> updateObjectApplyDeputyTask = new PutUpdateObjectApplyDeputyTask(getActivity(), deputyRequest);
            mCompositeDisposable.add(updateObjectApplyDeputyTask.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object result, Headers headers) {
                    final List<Object> applyTeamMemberResponses = (List<Object>) result;
                    if (applyTeamMemberResponses != null) {
                        getActivity().onBackPressed();
                    }
                }

                @Override
                public void onError(Object result, Headers headers) {

                }

                @Override
                public void onFailed(Integer stringId) {

                }
            }));
        }
    }

    /**
     * Maps a stored gender code to a dialog index and label: 1 to index 0, 2 to index 1, 3 to
     * index 2; any other code leaves the selection and label unchanged.
     */
    private void handlerGenderString(int gender) {
        switch (gender) {
            case 3:
                mSelectedGender = 2;
                mTvGender.setText(mContext.getResources().getString(R.string.hermaphrodite_person));
                break;
            case 2:
                mSelectedGender = 1;
                mTvGender.setText(mContext.getResources().getString(R.string.female_person));
                break;
            case 1:
                mSelectedGender = 0;
                mTvGender.setText(mContext.getResources().getString(R.string.male_person));
                break;
        }
    }

    /**
     * Encodes school level and year as one grade: levels 0..3 start at 7, 13, 16 and 19 and the
     * zero-based year index is added, so level 2 with the second year gives 16 + 1 = 17. The last
     * level, or no selection, returns -1.
     */
    private int getGrade() {
        int selectedPosition = spScholastic.getSelectedItemPosition();
        int startValue = 0;
        switch (selectedPosition) {
            case 0:
                startValue = 7;
                break;
            case 1:
                startValue = 13;
                break;
            case 2:
                startValue = 16;
                break;
            case 3:
                startValue = 19;
                break;
            default:
                return -1;
        }
        return startValue + spYear.getSelectedItemPosition();
    }

    /**
     * Zero-based year index, stored on the Family next to the grade.
     */
    private int getYear() {
        return spYear.getSelectedItemPosition();
    }

    /**
     * Checks the fields in a fixed order and stops at the first empty one: surname, name, last
     * name, first name, then the gender label. Empty name fields get focus, and every failure
     * shows the same input-error toast. The birthday is not required.
     */
    private boolean checkValidation() {
        String surname = etSurname.getText().toString().trim();
        String name = etName.getText().toString().trim();
        String lastName = etLastName.getText().toString().trim();
        String firstName = etFirstName.getText().toString().trim();
        tvDate.getText().toString().trim();
        String gender = mTvGender.getText().toString().trim();
        if (CtxUtil.checkStringEmptyBoolean(surname)) {
            etSurname.requestFocus();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (CtxUtil.checkStringEmptyBoolean(name)) {
            etName.requestFocus();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (CtxUtil.checkStringEmptyBoolean(lastName)) {
            etLastName.requestFocus();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (CtxUtil.checkStringEmptyBoolean(firstName)) {
            etFirstName.requestFocus();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (CtxUtil.checkStringEmptyBoolean(gender)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Refills the year list with "1".."length", or with a single placeholder entry when length is
     * 0. On the first fill it reselects the year of the restored mGrade with the same arithmetic
     * as handlerGrade; afterwards each fill resets to the first year.
     */
    private void setDataNumberScholastic(int length) {

        mNumber.clear();
        if (length > 0) {
            for (int numberIndex = 1; numberIndex <= length; numberIndex++) {
                mNumber.add(String.valueOf(numberIndex));
            }
            mAdapterNumber.notifyDataSetChanged();
            // Without this one-time guard, every later school-level change would jump back to the
            // restored year instead of starting at the first year.
            if (!alreadyExecuted) {
                if (mGrade == -1) {
                    spYear.setSelection(0);
                } else if (mGrade >= 7 && mGrade < 13) {
                    spYear.setSelection((mGrade - 1) % 6);
                } else if (mGrade >= 13 && mGrade < 16) {
                    spYear.setSelection((mGrade - 10) % 3);
                } else if (mGrade >= 16 && mGrade < 19) {
                    spYear.setSelection((mGrade - 13) % 3);
                } else if (mGrade >= 19 && mGrade < 23) {
                    spYear.setSelection((mGrade - 15) % 4);
                } else {
                    spYear.setSelection(0);
                }
                alreadyExecuted = true;
            } else {
                spYear.setSelection(0);
            }
        } else {
            mNumber.add("ー");
            mAdapterNumber.notifyDataSetChanged();
        }
    }

    /**
     * Formats without zero padding, for example "2010/4/5"; the birthday click handler still
     * parses this since it converts each part with Integer.valueOf.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        tvDate.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
    }

    /**
     * Year counts per school level match the ranges in getGrade and handlerGrade: 6 years from 7,
     * 3 from 13, 3 from 16, 4 from 19, and none for the last level, which encodes -1.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, android.view.View view, int position, long l) {
        spYear.setSelection(0);
        switch (position) {
            case 0:
                setDataNumberScholastic(6);
                break;

            case 1:
                setDataNumberScholastic(3);
                break;

            case 2:
                setDataNumberScholastic(3);
                break;

            case 3:
                setDataNumberScholastic(4);
                break;

            case 4:
                setDataNumberScholastic(0);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
