/*
 * Shows the current team's details and lets a team administrator open the edit screen or delete
 * the team. initAction requests the team detail and compares its lastUpdateAt with the stored
 * team's. In one branch it saves the new values through mApp and calls checkIsAdmin, which fetches
 * the user's administrator flag, saves it, fills the screen and pops the back stack. In the other
 * branch it fills the screen from storage and pops the back stack. When a request errors or fails,
 * the screen is filled from storage and stays open. All requests share one CompositeDisposable
 * that is cleared when the view is destroyed.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.ToastUtils;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.listener.ClickItemSelectTeamListener;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DialogUtils;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.DeleteTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetDetailTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetUserProfileTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.response.UserProfileTeamAppliedResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import okhttp3.Headers;

/**
 * TeamSettingFragment
 *
 */
public class TeamSettingFragment extends BaseBoundFragment implements ClickItemSelectTeamListener {

    @BindView(R.id.myTitle)
    ThemeTextView mTitle;
    @BindView(R.id.myBtnLeft)
    ThemeButton mBtnLeft;
    @BindView(R.id.myBtnRight)
    ThemeButton mBtnRight;
    @BindView(R.id.btnDel)
    Button mBtnDelete;
    @BindView(R.id.tvTeamName)
    TextView tvTeamName;
    @BindView(R.id.tvTeamId)
    TextView tvTeamId;
    @BindView(R.id.tvSportType)
    TextView tvSportType;
    @BindView(R.id.tvBaseTeam)
    TextView tvBaseTeam;
    @BindView(R.id.tvNumberPeople)
    TextView tvNumberPeople;
    @BindView(R.id.tvScope)
    TextView tvScope;
    @BindView(R.id.tvTeamGender)
    TextView tvTeamGender;
    /**
     * Created in initView. Every request subscription is added to it, and clearing it in
     * onDestroyView disposes them so no callback runs against destroyed views.
     */
    private CompositeDisposable mCompositeDisposable;
    private Context mContext;
    /**
     * Both are written only by setDataDisplay. mTeamId is what deleteTeam sends, so it stays null
     * until the screen has been filled once.
     */
    private String mTeamId, mAdmin;

    /**
     * インスタンス生成時に呼び出されるメソッドです。<br>
     *
     * @param inflater {@link LayoutInflater}
     * @param container {@link ViewGroup}
     * @return 描画するViewオブジェクト
     */
    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_team_setting, container, false);
    }

    /**
     * Viewが生成された際に呼び出されるコールバック
     *
     * @param view の描画対象となるView
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);
        initView();
        initAction();
    }

    /**
     * View初期化処理
     */
    private void initView() {
        this.mContext = this.getActivity();
        // Edit and delete start hidden; only setDataDisplay shows them, after it reads an
        // administrator flag of "1".
        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setText(R.string.com_back);

        mBtnRight.setVisibility(View.GONE);
        mBtnRight.setText(R.string.com_edit);

        mTitle.setText(getActivity().getResources().getString(R.string.team_setting));
        mBtnDelete.setVisibility(View.GONE);
        // Must exist before initAction runs, since initAction adds its first request to it;
        // onViewCreated keeps that order.
        mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    protected void doFinalize() {
        //Empty
    }

    @Override
    public void onDestroyView() {
        // Pending requests are disposed before the views go away, so their callbacks cannot set
        // text on unbound views.
        mCompositeDisposable.clear();
        super.onDestroyView();
    }

    @Override
    protected void doInitialize() {
        //Empty
    }

    @Override
    protected void doStartup() {
        //Empty
    }

    /**
     * ActionListener設定処理
     */
    private void initAction() {

        // Reads the stored team's id. If getTeam() returns null, this line throws
        // NullPointerException before any request is made.
        final String teamId =
                TeamSharePreferences.getInstance(getActivity()).getTeam().getTeamId();
        BaseCallbackTask<Team> baseCallbackTaskGetTeamDetail = new GetDetailTeamTask(getContext(),
                false, teamId);
        mCompositeDisposable.add(baseCallbackTaskGetTeamDetail.observable(
                new BaseCallback.OnFinishCallbackListener() {
                    @Override
                    public void onSuccess(Object response, Headers headers) {

                        // A null response does nothing, so the screen keeps its empty layout and
                        // is not popped.
                        Team teamResponse = (Team) response;
                        if (teamResponse != null) {
                            // The stored and returned lastUpdateAt values decide the branch: one
                            // branch refreshes storage and checks admin rights, the other shows
                            // stored data and leaves.
                            if (TeamSharePreferences.getInstance(getActivity()).getTeam().getLastUpdateAt() != teamResponse.getLastUpdateAt()) {
                                TeamInfo teamInfo = new TeamInfo();
                                // The id comes from storage rather than the response. Every other
                                // value is taken from the response and passed through
                                // checkStringNull before it is saved.
                                teamInfo.setTeamId(CtxUtil.checkStringNull(teamId));
                                teamInfo.setTeamHash(CtxUtil.checkStringNull(teamResponse.getTeamHash()));
                                teamInfo.setSportId(CtxUtil.checkStringNull(teamResponse.getSportId()));
                                teamInfo.setSportName(CtxUtil.checkStringNull(teamResponse.getSportName()));
                                teamInfo.setTeamName(CtxUtil.checkStringNull(teamResponse.getTeamName()));
                                teamInfo.setTeamAbbr(CtxUtil.checkStringNull(teamResponse.getTeamAbbr()));
                                teamInfo.setTeamIsPublic(CtxUtil.checkStringNull(teamResponse.getTeamIsPublic()));
                                teamInfo.setTeamGender(CtxUtil.checkStringNull(teamResponse.getTeamGender()));
                                teamInfo.setTeamMembers(CtxUtil.checkStringNull(teamResponse.getTeamMembers()));
                                teamInfo.setCityId(CtxUtil.checkStringNull(teamResponse.getCityId()));
                                teamInfo.setChatTeamKey(CtxUtil.checkStringNull(teamResponse.getChatTeamKey()));
                                teamInfo.setCityPrefName(CtxUtil.checkStringNull(teamResponse.getCityPrefName()));
                                teamInfo.setCityName(CtxUtil.checkStringNull(teamResponse.getCityName()));
                                teamInfo.setLastUpdateAt(CtxUtil.checkStringNull(teamResponse.getLastUpdateAt()));
                                // The team is saved first, and checkIsAdmin then adds the
                                // administrator flag, which the detail response does not supply.
                                mApp.setTeamInfo(teamInfo);
                                checkIsAdmin(teamId);
                            } else {
                                setDataDisplay();
                                // The data is shown, and then this fragment is removed from the
                                // back stack.
                                getFragmentManager().popBackStack();
                            }
                        }
                    }

                    @Override
                    public void onError(Object error, Headers headers) {
                        // On an error or failed request the stored team is shown, and the screen
                        // stays open.
                        setDataDisplay();
                    }

                    @Override
                    public void onFailed(Integer statusCode) {
                        setDataDisplay();
                    }
                }));
    }

    /**
     * 管理員チェック処理
     *
     * @param teamId teamId
     */
    private void checkIsAdmin(final String teamId) {

        // Fetches the current user's profile for this team to learn the administrator flag.
        BaseCallbackTask<UserProfileTeamAppliedResponse> userProfileTeamTask
                = new GetUserProfileTeamTask(getActivity(), teamId);
        mCompositeDisposable.add(userProfileTeamTask.observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object response, Headers headers) {

                UserProfileTeamAppliedResponse userProfileTeamAppliedResponse
                        = (UserProfileTeamAppliedResponse) response;
                if (userProfileTeamAppliedResponse != null) {
                    // Reads the stored team again and changes only its administrator field before
                    // saving it with the core service.
                    TeamInfo teamInfo =
                            TeamSharePreferences.getInstance(getActivity()).getTeam();
                    teamInfo.setTeamAdministrator(CtxUtil.checkStringNull(userProfileTeamAppliedResponse.getTeamAdministrator()));
                    mApp.setTeamInfo(teamInfo, getCoreService());
                    setDataDisplay();
                    // The screen is filled from the updated data and then this fragment is popped.
                    // A null response skips both steps.
                    getFragmentManager().popBackStack();
                }
            }

            // On error or failure the stored data is still shown and the screen stays open.
            @Override
            public void onError(Object error, Headers headers) {
                setDataDisplay();
            }

            @Override
            public void onFailed(Integer statusCode) {
                setDataDisplay();
            }
        }));
    }

    /**
     * チーム詳細情報を表示
     */
    private void setDataDisplay() {

        // Every value shown below comes from the stored team, not from a server response directly.
        TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
        Log.d("CheckVisibleTeamInfo", String.valueOf(teamInfo.getTeamAdministrator()));
        if (teamInfo != null) {
            tvTeamName.setText(CtxUtil.checkStringNull(teamInfo.getTeamName()));
            tvTeamId.setText(CtxUtil.checkStringNull(teamInfo.getTeamHash()));
            // Stored here for deleteTeam, which sends this id.
            mTeamId = CtxUtil.checkStringNull(teamInfo.getTeamId());
            tvSportType.setText(CtxUtil.checkStringNull(teamInfo.getSportName()));
            mAdmin = teamInfo.getTeamAdministrator();
            // Builds the member count text from the format string, for example members "12" and
            // the suffix "人" give the two joined.
            tvNumberPeople.setText(this.getActivity().getResources().getString(R.string
                    .format_double_string, CtxUtil.checkStringNull(teamInfo.getTeamMembers()), "人"));
            // An empty stored gender is skipped. Otherwise it must be a numeric string, since
            // parseInt throws NumberFormatException on a non-numeric value.
            if (!TextUtils.isEmpty(teamInfo.getTeamGender())) {
                handlerGenderString(Integer.parseInt(teamInfo.getTeamGender()));
            }
            // Prefecture and city names fill the two slots of the same format string, without the
            // null check used for the other fields.
            tvBaseTeam.setText(getActivity().getResources().getString(R.string.format_double_string,
                    teamInfo.getCityPrefName(), teamInfo.getCityName()));
            // A scope of "0" shows string_false; any other value shows string_true.
            String scope = "0".equals(CtxUtil.checkStringNull(teamInfo.getTeamIsPublic())) ? getActivity().getResources().getString(R.string.string_false) :
                    getActivity().getResources().getString(R.string.string_true);
            tvScope.setText(scope);

            mAdmin = teamInfo.getTeamAdministrator();
            // Only an administrator flag of "1" shows both the edit and delete buttons; any other
            // value hides them.
            if ("1".equals(teamInfo.getTeamAdministrator()) || mAdmin == "1") {
                Log.d("CheckVisible", "admin");
                mBtnRight.setVisibility(View.VISIBLE);
                mBtnDelete.setVisibility(View.VISIBLE);
            } else {
                Log.d("CheckVisible", "user");
                mBtnRight.setVisibility(View.GONE);
                mBtnDelete.setVisibility(View.GONE);
            }

        }
    }

    /**
     * 性別表示
     */
    private void handlerGenderString(int gender) {
        // 1 shows male, 2 shows female and -1 shows hermaphrodite_team; any other number leaves
        // the gender text as it was.
        switch (gender) {
            case 1:
                tvTeamGender.setText(mContext.getResources().getString(R.string.male));
                break;
            case 2:
                tvTeamGender.setText(mContext.getResources().getString(R.string.female));
                break;
            case -1:
                tvTeamGender.setText(mContext.getResources().getString(R.string.hermaphrodite_team));
                break;
        }
    }

    /**
     * OnClickListener
     *
     * @param view View
     */
    @OnClick({R.id.myBtnLeft, R.id.myBtnRight, R.id.btnDel})
    public void onViewClicked(View view) {

        // One handler serves the three ids listed in @OnClick; other ids do nothing.
        switch (view.getId()) {
            case R.id.myBtnLeft:
                getActivity().onBackPressed();
                break;
            case R.id.myBtnRight:
                // The edit screen replaces this one in flContainer; the edit button is visible
                // only for an administrator.
                replaceFragment(R.id.flContainer, new TeamEditFragment(), true);

                break;
            case R.id.btnDel:
                // Deleting requires confirmation: the positive button calls deleteTeam, and the
                // negative button just closes the dialog.
                DialogUtils.getAlertDialog(mContext, R.string.delete_team_dialog, R.string.yes, R.string.alert_no_button
                        , new DialogUtils.AppDialogCallBack() {

                            @Override
                            public void onClickDialog(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    deleteTeam();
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
     * Deletes the team.
     */
    private void deleteTeam() {
        // Sends mTeamId as set by the last setDataDisplay, so it is null if the screen was never
        // filled.
        BaseCallbackTask<List<Object>> deleteTeamTask
                = new DeleteTeamTask(getActivity(), mTeamId);
        mCompositeDisposable.add(deleteTeamTask.observable(
                new BaseCallback.OnFinishCallbackListener() {
                    @Override
                    public void onSuccess(Object object, Headers headers) {
                        // A non-null result list shows a short toast; errors and failures are
                        // ignored, so the user gets no message for them.
                        List<Object> entryApply = (List<Object>) object;
                        if (entryApply != null) {
                            ToastUtils.showShort("メールを送信しました。");
                        }
                    }

                    @Override
                    public void onError(Object error, Headers headers) {
                        //Empty
                    }

                    @Override
                    public void onFailed(Integer statusCode) {
                        //Empty
                    }
                }));
    }

    /**
     * Required by ClickItemSelectTeamListener; team selection and long press have no effect on
     * this screen.
     */
    @Override
    public void onClickItemSelectTeamSuccess(Team team, boolean isApplication) {

    }

    @Override
    public void onLongClickItemSelectTeam(Team team, int position, boolean isApplication) {

    }
}
