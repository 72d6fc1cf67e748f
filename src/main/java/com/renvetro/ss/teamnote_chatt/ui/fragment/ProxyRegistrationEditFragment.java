/*
 * Lets the user add, edit or delete the family member registered on their behalf and then submit
 * it to the server. newInstance stores the applied team member id in the arguments, and
 * doCreateView restores it and binds the views. doInitialize then fills the name label from the
 * App's Family and chooses which buttons to show. Add and Edit open FamilyRegisterFragment in
 * flContainer, Delete asks for confirmation before running a delete task, and the right header
 * button submits the Family, either as a new member after Add was tapped or as an update
 * otherwise. Every network subscription goes into one CompositeDisposable, which onDestroyView
 * clears.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.renvetro.ss.teamnote_chatt.ui.dialog.DialogUtils;
import com.renvetro.ss.teamnote_chatt.ui.model.Family;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PutUpdateObjectApplyDeputyTask;
import com.renvetro.ss.teamnote_chatt.ui.request.UpdateObjectApplyDeputyRequest;
import com.renvetro.ss.teamnote_chatt.ui.response.TeamMemberResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import okhttp3.Headers;

/**
 * Screen for editing the proxy-registered family member.
 */
public class ProxyRegistrationEditFragment extends BaseBoundFragment {

    /**
     * LOG
     */
    private static String TAG = ProxyRegistrationEditFragment.class.getSimpleName();

    /**
     * Kept in a field and in the fragment arguments, so it is restored when the fragment is
     * recreated.
     */
    private String mAppliedTeamMemberId;
    /**
     * Bundle key shared by newInstance and doCreateView; both must use the same key or the id is
     * lost when the fragment is restored.
     */
    private static final String ARG_APPLIED_TEAM_MEMBER_ID = "applied_team_member_id";
    /**
     * Set to "1" when Add is tapped, which makes doUpdateUserObjectApplyDeputy create a new member
     * instead of updating; a successful save sets it back to "0".
     */
    private String addflg = "0";
    /**
     * Set to "1" when Edit is tapped and back to "0" after a successful update.
     */
    private String editflg = "0";
    /**
     * Views bound by ButterKnife.bind in doCreateView; they are null before binding and again
     * after the binding's unbind.
     */
    @BindView(R.id.myBtnLeft)
    ThemeButton mBtnLeft;
    @BindView(R.id.myTitle)
    ThemeTextView mTvTitle;
    @BindView(R.id.myBtnRight)
    ThemeButton mBtnRight;
    @BindView(R.id.btnAdd)
    Button mBtnAdd;
    @BindView(R.id.btnEdit)
    Button mBtnEdit;
    @BindView(R.id.btnDelete)
    Button mBtnDelete;
    @BindView(R.id.tvRepresent)
    TextView mTvRepresent;

    /**
     * Holds every subscription started by the delete and submit calls; created in initView and
     * cleared in onDestroyView, so callbacks stop reaching views once the view is gone.
     */
    private CompositeDisposable mCompositeDisposable;

    /**
     * newInstance Method
     */
    public static ProxyRegistrationEditFragment newInstance(String applyMemberId) {
        ProxyRegistrationEditFragment fragment = new ProxyRegistrationEditFragment();
        // Setting the field directly makes the id available at once, while the argument copy below
        // is what survives recreation, when the field starts out null.
        fragment.mAppliedTeamMemberId = applyMemberId;
        Bundle args = new Bundle();
        args.putString(ARG_APPLIED_TEAM_MEMBER_ID, applyMemberId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_proxy_registration_edit, container, false);
        ButterKnife.bind(this, rootView);
        // When arguments exist they overwrite the field, so a recreated fragment gets its id back;
        // without arguments the field keeps whatever newInstance set.
        if (getArguments() != null) {
            mAppliedTeamMemberId = getArguments().getString(ARG_APPLIED_TEAM_MEMBER_ID);
        }
        // initView must run after bind because it touches the bound header views, and it creates
        // mCompositeDisposable, which later clicks and onDestroyView depend on.
        initView();
        initAction();
        return rootView;
    }

    /**
     * init View
     * <p>
     */
    private void initView() {
        mBtnRight.setVisibility(View.GONE);
        // The left header button acts as back (see onViewClicked); the right one stays hidden
        // until doInitialize decides.
        mBtnLeft.setText(getActivity().getResources().getString(R.string.com_back));
        mBtnLeft.setVisibility(View.VISIBLE);
        mTvTitle.setText(getActivity().getResources().getString(R.string.proxy_registration_edit));
        mCompositeDisposable = new CompositeDisposable();
        mBtnRight.setVisibility(View.GONE);
    }


    @Override
    protected void doInitialize() {
        // With a Family in the App, the label shows its Japanese last and first names through
        // format_double_string; without one, only Add is offered.
        if (mApp != null && mApp.getFamily() != null) {
            mTvRepresent.setText(getActivity().getResources().getString(R.string.format_double_string, CtxUtil.checkStringNull(mApp.getFamily()
                    .getLastNameJP()), CtxUtil.checkStringNull(mApp.getFamily().getFirstNameJP())));
        } else {
            mBtnAdd.setVisibility(View.VISIBLE);
            mBtnEdit.setVisibility(View.GONE);
            mBtnDelete.setVisibility(View.GONE);
        }

        // The right submit button is visible only when the label holds non-blank text after
        // trimming; otherwise INVISIBLE hides it but keeps its space in the header.
        if (!CtxUtil.checkStringEmptyBoolean(mTvRepresent.getText().toString().trim())) {
            mBtnRight.setVisibility(View.VISIBLE);
        } else {
            mBtnRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Init Action
     */
    private void initAction() {
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doFinalize() {
    }

    @Override
    public void onDestroyView() {
        mCompositeDisposable.clear();
        super.onDestroyView();
    }

    /**
     * Single handler for all five bound buttons, each routed here by the binding's click listener;
     * the switch picks the action by view id.
     */
    @OnClick({R.id.btnAdd, R.id.btnEdit, R.id.btnDelete, R.id.myBtnLeft, R.id.myBtnRight})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.myBtnLeft:
                getActivity().onBackPressed();
                break;
            case R.id.myBtnRight:
                doUpdateUserObjectApplyDeputy();
                break;
            case R.id.btnAdd:
                // Marks that the next submit from the right button must create a new member rather
                // than update one.
                addflg = "1";
                Bundle bundle = new Bundle();
                // Add passes only the ADD_REPRESENTATIVE marker, while Edit below also passes
                // mAppliedTeamMemberId under family_member_id.
                bundle.putString("ADD_REPRESENTATIVE", "1");
                replaceFragment(R.id.flContainer, FamilyRegisterFragment.newInstance(bundle), true);
                break;
            case R.id.btnEdit:
                editflg = "1";
                Bundle bundleEdit = new Bundle();
                bundleEdit.putString("FROM_PROFILE_BUNDLE", "1");
                bundleEdit.putString("family_member_id", mAppliedTeamMemberId);
                replaceFragment(R.id.flContainer, FamilyRegisterFragment.newInstance(bundleEdit), true);
                break;
            case R.id.btnDelete:
                // Deletion runs only on the positive button; the negative button just dismisses
                // the dialog.
                DialogUtils.getAlertDialog(getActivity(), R.string.delete_team_child, R.string.yes, R.string.alert_no_button, new DialogUtils
                        .AppDialogCallBack() {
                    @Override
                    public void onClickDialog(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteFamilyMember();
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            dialog.dismiss();
                        }
                    }

                }).show();
                break;
            default:
                break;
        }
    }

    /**
     * Takes the member id from the App's Family and the team id from TeamSharePreferences, falling
     * back to an empty team id when no team is stored, then subscribes to DeleteFamilyMember.
     */
    private void deleteFamilyMember() {
        String teamMemberId = CtxUtil.checkStringNull(getApp().getFamily().getAppliedTeamMemberId());
        String teamId = "";
        TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (teamInfo != null) {
            teamId = teamInfo.getTeamId();
        }
        BaseCallbackTask<List<Object>> task = new DeleteFamilyMember(getActivity(), teamId, teamMemberId);
        mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object obj, Headers headers) {
                List<Object> response = (List<Object>) obj;
                // An empty list is the only result acted on: the Family is cleared and the screen
                // returns to the Add-only state, with an empty label and the submit button hidden.
                // A non-empty list changes nothing.
                if (response.size() == 0) {
                    getApp().setFamily(null);
                    mBtnAdd.setVisibility(View.VISIBLE);
                    mBtnEdit.setVisibility(View.GONE);
                    mBtnDelete.setVisibility(View.GONE);
                    mTvRepresent.setText("");
                    mBtnRight.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onError(Object obj, Headers headers) {
                Log.e(TAG, "doUpdateUserObjectApplyDeputy === onError");
            }

            @Override
            public void onFailed(Integer errorCode) {
                // Only error code 0 shows the disconnected-network toast; other codes pass
                // silently.
                if (errorCode == 0) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * Submits the App's Family. After Add it creates a member through SaveFamilyMemberTask;
     * otherwise it sends an UpdateObjectApplyDeputyRequest for mAppliedTeamMemberId. Both paths
     * read getApp().getFamily() and need it to be set.
     */
    private void doUpdateUserObjectApplyDeputy() {
        if (addflg.equals("1")) {
            // Unlike deleteFamilyMember, the team id stays null when no team is stored, and it is
            // passed on as is.
            String teamId = null;
            TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
            if (teamInfo != null) {
                teamId = teamInfo.getTeamId();
            }
            Family info = getApp().getFamily();
            BaseCallbackTask<TeamMemberResponse> task = new SaveFamilyMemberTask(getActivity(), teamId, CtxUtil.checkStringNull(CtxUtil
                    .checkStringNull(info.getLastNameJP())), CtxUtil.checkStringNull(CtxUtil.checkStringNull(info.getFirstNameJP())), CtxUtil
                    .checkStringNull(CtxUtil.checkStringNull(info.getLastName())), CtxUtil.checkStringNull(CtxUtil.checkStringNull(info
                    .getFirstName())), CtxUtil.checkStringNull(CtxUtil.checkStringNull(info.getBirthday())), CtxUtil.checkStringNull(CtxUtil
                    .checkStringNull(info.getGrade())), CtxUtil.checkStringNull(CtxUtil.checkStringNull(info.getGender())), CtxUtil
                    .checkStringNull(CtxUtil.checkStringNull(info.getRelationship())));
            // Copied into a final local so the anonymous callback can read it.
            final String finalTeamId = teamId;
            mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object obj, Headers headers) {
                    TeamMemberResponse response = (TeamMemberResponse) obj;
                    if (response != null) {
                        // Reset so a later submit updates instead of adding again; the screen is
                        // then left through back.
                        addflg = "0";
                        Family family = new Family();
                        if (!TextUtils.isEmpty(finalTeamId)) {
                            family.setTeamId(finalTeamId);
                        }
                        getActivity().onBackPressed();

                    }
                }

                @Override
                public void onError(Object obj, Headers headers) {
                    CtxUtil.hideProgressDialog();
                }

                @Override
                public void onFailed(Integer errorCode) {
                    // Only codes 40330 and 40331 lead to SwitchTeamActivity, started with
                    // FLAG_ACTIVITY_CLEAR_TOP; other codes are ignored.
                    if (errorCode == 40330 || errorCode == 40331) {
                        startActivity(new Intent(getApplicationContext(), SwitchTeamActivity.class).setFlags(Intent
                                .FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }
            }));
        } else {
            TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
            // Without a stored team, nothing is sent and no message is shown.
            if (teamInfo != null) {
                UpdateObjectApplyDeputyRequest mRequest = new UpdateObjectApplyDeputyRequest();
                Family info = getApp().getFamily();
                mRequest.setTeamId(teamInfo.getTeamId());
                // The member id comes from this fragment's arguments, not from the Family as in
                // deleteFamilyMember.
                mRequest.setTeamMemberId(mAppliedTeamMemberId);
                mRequest.setLayerLastName(CtxUtil.checkStringNull(info.getLastNameJP()));
                mRequest.setPlayerFirstName(CtxUtil.checkStringNull(info.getFirstNameJP()));
                mRequest.setPlayerLastNameAlphabet(CtxUtil.checkStringNull(info.getLastName()));
                mRequest.setPlayerFirstNameAlphabet(CtxUtil.checkStringNull(info.getFirstName()));
                mRequest.setPlayerGender(CtxUtil.checkStringNull(info.getGender()));
                mRequest.setPlayerGrade(CtxUtil.checkStringNull(info.getGrade()));
                mRequest.setPlayerBirthday(CtxUtil.checkStringNull(info.getBirthday()));
                mRequest.setAppliedUserRelationship(CtxUtil.checkStringNull(info.getRelationship()));

                BaseCallbackTask<List<Object>> updateTask = new PutUpdateObjectApplyDeputyTask(getActivity(), mRequest);
                mCompositeDisposable.add(updateTask.observable(new BaseCallback.OnFinishCallbackListener() {
                    @Override
                    public void onSuccess(Object obj, Headers headers) {
                        List<Object> response = (List<Object>) obj;
                        // Any non-null list counts as success: a toast is shown, then the whole
                        // activity finishes, rather than popping back as the add path does.
                        if (response != null) {
                            editflg = "0";
                            CtxUtil.showToastDefault(getApplicationContext(), R.string.update_info_success);
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onError(Object obj, Headers headers) {
                        Log.e(TAG, "doUpdateUserObjectApplyDeputy === onError");
                    }

                    @Override
                    public void onFailed(Integer errorCode) {
                        Log.e(TAG, "doUpdateUserObjectApplyDeputy === onFailed");
                    }
                }));
            }
        }
    }
}
