/*
 * Shows a screen for applying to join a team, either as the user in one of several roles or on
 * behalf of a stored family member. The team arrives as a parcelable argument from newInstance.
 * initView reads it, builds the header and the disposable container, and starts a profile fetch.
 * setDataScreen fills the team labels and, when the stored family record matches this team or has
 * no team, the representative's name. Role clicks set the applicationIsPrincipal and
 * applicationRole strings that requestApplyTeam later sends, and onDetach cancels pending
 * requests.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.ui.activity.SwitchTeamActivity;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DialogUtils;
import com.renvetro.ss.teamnote_chatt.ui.model.DetailsApplyTeam;
import com.renvetro.ss.teamnote_chatt.ui.model.Family;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostApplyTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostUserProfileTask;
import com.renvetro.ss.teamnote_chatt.ui.response.ApplyTeamResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.ProfileResponse;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.vanniktech.rxpermission.RealRxPermission;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;

import okhttp3.Headers;

/**
 * Fragment whose bound views and role strings drive one apply request; mApp, getApp,
 * replaceFragment and the doInitialize/doStartup/doFinalize hooks come from BaseBoundFragment.
 */
public class ApplyTeamFragment extends BaseBoundFragment {

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        // Passes the container so layout params resolve, but does not attach; the caller adds the
        // returned view.
        return inflater.inflate(R.layout.fragment_apply_team, container, false);
    }

    private static final String TAG = ApplyTeamFragment.class.getSimpleName();

    private Context mContext;
    private HeaderManager mHeaderManager;
    private HeaderOnClickListener mHeaderOnClickListener;
    private RxPermission mRxPermission;

    @BindView(R.id.myBtnLeft)
    ThemeButton mBtnLeft;
    /**
     * The three name fields are written only by a successful getProfile callback, so they stay
     * null until that response arrives or if it fails.
     */
    private String mFirstName;
    private String mLastName;
    private String mFullName;
    private String applicationRoleRelationship;
    /**
     * Values compared against applicationIsPrincipal: "1" means the user applies for themselves,
     * "0" means the user applies on behalf of a family member.
     */
    private final String PERSONAL = "1";
    private final String REPRESENT = "0";
    private Team mTeam;
    /**
     * Created in initView before getProfile adds to it, and cleared in onDetach so callbacks of
     * pending tasks no longer run.
     */
    private CompositeDisposable mCompositeDisposable;

    /**
     * Stores the team under the "team" key, which initView reads back; a null team is stored as-is
     * and later makes setDataScreen and requestApplyTeam skip their team-dependent steps.
     */
    public static ApplyTeamFragment newInstance(Team mTeam) {
        ApplyTeamFragment fragment = new ApplyTeamFragment();
        Bundle args = new Bundle();

        args.putParcelable("team", mTeam);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before initView, because initView and checkVisibleButton use the bound
        // views right away.
        ButterKnife.bind(this, view);
        initView(view);
        initAction();
    }

    /**
     * Asks the server for the current user's profile with the "get" action and keeps only the name
     * parts; error and failure callbacks are empty, so the names simply stay unset.
     */
    private void getProfile() {
        final String userId = mApp.getUsername();
        BaseCallbackTask<ProfileResponse> task = new PostUserProfileTask(getActivity(), userId,
                "get");
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object object, Headers headers) {
                Log.d(TAG, "response === " + object.toString());
                final ProfileResponse response = (ProfileResponse) object;
                if (response != null) {

                    mFirstName = response.getFirstName();
                    mLastName = response.getLastName();
                    // Last name is placed before first name with no separator, so last name "X"
                    // and first name "Y" give "XY".
                    mFullName = mLastName + mFirstName;
                }
            }

            @Override
            public void onError(Object object, Headers headers) {

            }

            @Override
            public void onFailed(Integer code) {

            }

        }));
    }

    private void initView(View view) {
        // Starts on role "1", the same role as the player radio button that onResume checks when
        // nothing is checked, so the default selection and the request value agree.
        applicationRole = "1";
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTeam = bundle.getParcelable("team");
        }

        mContext = getActivity();
        mRxPermission = RealRxPermission.getInstance(getActivity().getApplication());
        mHeaderOnClickListener = new HeaderOnClickListener();

        mHeaderManager = new HeaderManager(getActivity(), view, mContext.getResources()
                .getString(R.string.apply_for_team_participation), mHeaderOnClickListener);

        // Must exist before getProfile on the last line of this method, which adds its
        // subscription to it.
        mCompositeDisposable = new CompositeDisposable();

        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
                // Leaving through this button also discards the stored family record; the header
                // listener below only goes back.
                mApp.removeFamily();
            }
        });
        // Sets the Add/Edit/Delete buttons from the label text before any family name has been
        // written into it.
        checkVisibleButton();

        getProfile();
    }

    private void initAction() {
        setDataScreen();
    }

    /**
     * Absent team fields become display-safe through checkStringNull; the address joins prefecture
     * and city names through a two-string format resource.
     */
    private void setDataScreen() {

        if (mTeam != null) {
            Log.d(TAG, "mTeam ID  === " + mTeam.getTeamId());
            mTvTeamName.setText(CtxUtil.checkStringNull(mTeam.getTeamName()));

            mTvSportType.setText(CtxUtil.checkStringNull(mTeam.getSportName()));

            mTvUserAddress.setText(mContext.getResources()
                    .getString(R.string.format_double_string,
                            CtxUtil.checkStringNull(mTeam.getCityPrefName()),
                            CtxUtil.checkStringNull(mTeam.getCityName())));
        }

        Family family = mApp.getFamily();
        try {
            Log.d(TAG, "get Family start === ");

            // The family name is shown when a family record exists and either has an empty team id
            // or the same team id as this team; e.g. family team "7" on team "9" shows nothing,
            // while an empty family team id shows on every team.
            if ((family != null && mTeam != null && (mTeam.getTeamId() != null && mTeam.getTeamId()
                    .equals(family.getTeamId()))) || (family != null && TextUtils.isEmpty(
                    family.getTeamId()))) {
                Log.d(TAG, "mTeam ID  === " + (mTeam != null ? mTeam.getTeamId() : null));
                Log.d(TAG, "family team ID  === " + family.getTeamId());
                // The label is left unchanged unless both Japanese name parts are present.
                if (family.getLastNameJP() != null && family.getFirstNameJP() != null) {
                    mEdtApply.setText(mContext.getResources()
                            .getString(R.string.format_double_string, family.getLastNameJP(),
                                    family.getFirstNameJP()));
                }
            }
        } catch (Exception e) {
            // Any exception while reading the family record is only printed, so the screen still
            // shows the team labels.
            e.printStackTrace();
        }
    }

    @OnClick({
            R.id.coach, R.id.ob_og, R.id.player, R.id.player_family, R.id.btnAdd,
            R.id.btnApplyRepresent, R.id.btnEdit, R.id.btnDelete, R.id.ivApplyPersonal
    })
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.coach:
                mLlRepresent.setVisibility(View.GONE);
                ivApplyPersonal.setVisibility(View.VISIBLE);
                applicationIsPrincipal = "1";
                applicationRole = "3";
                break;
            case R.id.ob_og:
                mLlRepresent.setVisibility(View.GONE);
                ivApplyPersonal.setVisibility(View.VISIBLE);
                applicationIsPrincipal = "1";
                applicationRole = "2";
                break;
            case R.id.player:
                mLlRepresent.setVisibility(View.GONE);
                ivApplyPersonal.setVisibility(View.VISIBLE);
                applicationIsPrincipal = "1";
                applicationRole = "1";
                break;
            case R.id.btnApplyRepresent:
            // Both the representative apply button and the personal apply icon submit the same
            // request with whatever role strings are current.
            case R.id.ivApplyPersonal:
                requestApplyTeam();
                break;
            case R.id.player_family:
                applicationIsPrincipal = "0";
                applicationRole = "1";
                ivApplyPersonal.setVisibility(View.GONE);
                mLlRepresent.setVisibility(View.VISIBLE);
                break;
            case R.id.rbFamily: // 保護者
                applicationRole = "4";
                break;
            case R.id.rbOb: // ob
                applicationRole = "2";
                break;
            case R.id.rbCoach: // コーチ
                applicationRole = "3";
                break;
            case R.id.rbPlayer: // 選手
                applicationRole = "1";
                break;
            // Opens the family register screen in add mode, passing the team when one is known so
            // that screen can link the new record to it.
            case R.id.btnAdd:
                Bundle bundle = new Bundle();
                bundle.putSerializable("ADD_REPRESENTATIVE", "1");
                bundle.putSerializable("APPLY_TEAM", "1");
                if (mTeam != null) {
                    bundle.putParcelable("team", mTeam);
                }
                replaceFragment(R.id.flContainer, FamilyRegisterFragment.newInstance(bundle), true);
                break;
            // Opens the same register screen without the add flags, so it edits the existing
            // stored record.
            case R.id.btnEdit:
                Bundle bundleInfo = new Bundle();
                if (mTeam != null) {
                    bundleInfo.putParcelable("team", mTeam);
                }
                replaceFragment(R.id.flContainer,
                        FamilyRegisterFragment.newInstance(bundleInfo), true);
                break;
            case R.id.btnDelete:
                // Deletion happens only after the user confirms in the dialog.
                DialogUtils.getAlertDialog(getActivity(), 0, mApp.getResources()
                                .getString(R.string.confirm),
                        mApp.getResources().getString(R.string.confirm_delete_family),
                        mApp.getResources().getString(R.string.yes),
                        mApp.getResources().getString(R.string.nope),
                        new DialogUtils.AppDialogCallBack() {
                            @Override
                            public void onClickDialog(DialogInterface dialog, int position) {
                                // Resets the label to the placeholder that checkVisibleButton
                                // looks for, then empties and removes the stored family so later
                                // requests send no family details.
                                mEdtApply.setText("登録なし");
                                getApp().setFamily(new Family());
                                mApp.removeFamily();
                                checkVisibleButton();
                                dialog.dismiss();
                            }
                        });
                break;
        }
    }

    private void checkedRadioButton(RadioButton radio, RadioButton rbSecond, RadioButton rbThird,
            RadioButton rbFour) {
        if (radio.isChecked()) {
            rbSecond.setChecked(false);
            rbThird.setChecked(false);
            rbFour.setChecked(false);
        }
    }

    @Override
    public void onResume() {
        // When no role is checked, player is checked so the screen always starts with a selection.
        super.onResume();
        //check button default
        if (!player.isChecked() && !coach.isChecked() && !playerFamily.isChecked() && !obOg.isChecked()) {
            player.setChecked(true);
        }
        // Restores the section visibility that matches the checked role; only the self-role branch
        // re-runs setDataScreen to refresh the labels from the stored family record.
        if (playerFamily.isChecked()) {
            mLlRepresent.setVisibility(View.VISIBLE);
            ivApplyPersonal.setVisibility(View.GONE);
            checkVisibleButton();
        } else {
            mLlRepresent.setVisibility(View.GONE);
            ivApplyPersonal.setVisibility(View.VISIBLE);
            initAction();
            checkVisibleButton();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops shared API work and disposes this fragment's subscriptions so no callback touches
        // the detached fragment.
        ApiRequester.kill();
        mCompositeDisposable.clear();
    }

    /**
     * Header back button; unlike mBtnLeft it keeps the stored family record.
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        @Override
        public void onClickBtnLeft(View view) {
            getActivity().onBackPressed();
        }
    }

    /**
     * When the label shows the placeholder, only Add is shown; otherwise Edit and Delete are shown
     * and Add is hidden. INVISIBLE keeps each button's layout space, so the row does not shift.
     */
    private void checkVisibleButton() {
        if (mEdtApply.getText().equals("登録なし") || mEdtApply.getText().equals("")) {
            btnEdit.setVisibility(View.INVISIBLE);
            btnDelete.setVisibility(View.INVISIBLE);
            btnAdd.setVisibility(View.VISIBLE);
        } else {
            btnEdit.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.INVISIBLE);
        }
    }

    private void requestApplyTeam() {
        // Read once here; the same reference is used for the fallback check and for copying
        // details.
        Family family = mApp.getFamily();

        // For a self application the role must be set; for a representative application the label
        // must have text.
        if (PERSONAL.equals(applicationIsPrincipal)) {
            if (CtxUtil.checkStringEmptyBoolean(applicationRole)) {
                Toast.makeText(getApplicationContext(), R.string.input_information,
                        Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        } else {
            if (mEdtApply.getText() == null) {
                Toast.makeText(getApplicationContext(), R.string.input_information,
                        Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }

        // Applying on behalf of someone with no stored family switches to a self application with
        // role "4".
        if (REPRESENT.equals(applicationIsPrincipal) && family == null) {
            applicationIsPrincipal = "1";
            applicationRole = "4";
        }

        DetailsApplyTeam detailsApplyTeam = new DetailsApplyTeam();

        // Family details are copied only under the same team rule used in setDataScreen; otherwise
        // the request carries an empty details object.
        if (family != null && (TextUtils.isEmpty(family.getTeamId()) || (mTeam != null
                && mTeam.getTeamId() != null && mTeam.getTeamId().equals(family.getTeamId())))) {
            detailsApplyTeam.setApplication_last_name(
                    CtxUtil.checkStringNull(family.getLastNameJP()));
            detailsApplyTeam.setApplication_first_name(
                    CtxUtil.checkStringNull(family.getFirstNameJP()));
            detailsApplyTeam.setApplication_last_name_alphabet(
                    CtxUtil.checkStringNull(family.getLastName()));
            detailsApplyTeam.setApplication_first_name_alphabet(
                    CtxUtil.checkStringNull(family.getFirstName()));
            detailsApplyTeam.setApplication_birthday(CtxUtil.checkStringNull(family.getBirthday()));
            detailsApplyTeam.setApplication_grade(CtxUtil.checkStringNull(family.getGrade()));
            detailsApplyTeam.setApplication_gender(CtxUtil.checkStringNull(family.getGender()));
            detailsApplyTeam.setApplication_relationship(
                    CtxUtil.checkStringNull(family.getRelationship()));
        }

        // Without a team no request is sent and no message is shown.
        if (mTeam != null) {
            // Every callback branch below hides this progress dialog.
            CtxUtil.showProgressDialog(mContext, true);
            BaseCallbackTask<ApplyTeamResponse> callbackTask
                    = new PostApplyTeamTask(getActivity(), mTeam.getTeamId(), applicationIsPrincipal,
                    "", applicationRole, applicationRoleRelationship, detailsApplyTeam);

            mCompositeDisposable.add(callbackTask.observable(
                    new BaseCallback.OnFinishCallbackListener() {
                        @Override
                        public void onSuccess(Object object, Headers headers) {
                            CtxUtil.hideProgressDialog();
                            ApplyTeamResponse applyTeamResponse = (ApplyTeamResponse) object;
                            if (applyTeamResponse != null) {
                                // A non-null response returns to the team switch screen with
                                // FLAG_ACTIVITY_CLEAR_TOP and drops the stored family record.
                                startActivity(new Intent(mContext,
                                        SwitchTeamActivity.class).setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                mApp.removeFamily();
                            }
                        }

                        @Override
                        public void onError(Object object, Headers headers) {
                            CtxUtil.hideProgressDialog();
                            Log.e(TAG, "requestApplyTeam === onError");
                        }

                        @Override
                        public void onFailed(Integer code) {
                            Log.e(TAG, "requestApplyTeam === onFailed");
                            CtxUtil.hideProgressDialog();
                            // These two codes also return to the team switch screen, code 0 shows
                            // a disconnected-network toast, and any other code is only logged.
                            if (code == 40330 || code == 40331) {
                                startActivity(new Intent(mContext,
                                        SwitchTeamActivity.class).setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            } else if (code == 0) {
                                Toast.makeText(mApp, getString(R.string.msg_networkDisconnected),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }));
        }
    }

    /**
     * Defaults to a self application; onViewClicked and requestApplyTeam change it.
     */
    private String applicationIsPrincipal = "1";
    private String applicationRole;

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doStartup() {
        // Shows the header's left button with the back label; it goes through mHeaderManager,
        // which initView creates.
        doChangeMode();
    }

    @Override
    protected void doFinalize() {

    }

    private void doChangeMode() {
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
    }

    @BindView(R.id.tvTeamName)
    TextView mTvTeamName;
    @BindView(R.id.tvSportType)
    TextView mTvSportType;
    @BindView(R.id.tvUserAddress)
    TextView mTvUserAddress;
    @BindView(R.id.player)
    RadioButton player;
    @BindView(R.id.coach)
    RadioButton coach;
    @BindView(R.id.player_family)
    RadioButton playerFamily;
    @BindView(R.id.ob_og)
    RadioButton obOg;
    @BindView(R.id.btnAdd)
    Button btnAdd;
    @BindView(R.id.btnEdit)
    Button btnEdit;
    @BindView(R.id.btnDelete)
    Button btnDelete;
    LinearLayout mLlSelf;
    @BindView(R.id.llRepresent)
    LinearLayout mLlRepresent;
    RadioButton mRbtSelf;
    RadioButton mRbtRepresent;
    /**
     * Shows the representative's name or the placeholder text, and its text decides which of Add,
     * Edit and Delete are visible.
     */
    @BindView(R.id.person)
    TextView mEdtApply;
    @BindView(R.id.ivApplyPersonal)
    ImageView ivApplyPersonal;

}
