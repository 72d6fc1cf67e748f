/*
 * Shows a team plan screen with a header whose left button goes back, a switch row that toggles
 * the selected state of an image, and an add button that finishes the activity. onViewCreated
 * binds the views, then builds the header only when a team is stored. doStartup shows the back
 * label on the header's left button only if that header exists. The header listener hides the soft
 * keyboard before passing back navigation to the activity. The team selection callbacks have no
 * behaviour.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.listener.ClickItemSelectTeamListener;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

/**
 * TeamPlanFragment
 */
public class TeamPlanFragment extends BaseBoundFragment implements ClickItemSelectTeamListener {

    /**
     * The hosting activity is set in initView and used only to read string resources in
     * doChangeMode.
     */
    private Context mContext;

    /**
     * Stays null when TeamSharePreferences has no stored team, and doChangeMode checks for that
     * before touching the header.
     */
    private HeaderManager mHeaderManager;

    /**
     * Its selected flag is the on/off state flipped by each click on the rlSwitch row.
     */
    @BindView(R.id.ivRuleGameStates)
    ImageView mIvRuleGameStates;
    private HeaderOnClickListener mHeaderOnClickListener;

    /**
     * インスタンス生成時に呼び出されるメソッドです。<br>
     *
     * @param inflater {@link LayoutInflater}
     * @param container {@link ViewGroup}
     * @return 描画するViewオブジェクト
     */
    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_team_plan, container, false);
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
        // Binding runs before initView and initAction so the bound image and the click handlers
        // are ready before any setup code runs.
        ButterKnife.bind(this, view);
        initView(view);
        initAction();
    }

    /**
     * View初期化処理
     *
     * @param view Fragment表示用のView
     */
    private void initView(View view) {
        mContext = this.getActivity();
        mHeaderOnClickListener = new HeaderOnClickListener();
        // The stored team's name becomes the header title. With no stored team, the header is
        // never built.
        TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (teamInfo != null) {
            mHeaderManager = new HeaderManager(this.getActivity(), view, teamInfo.getTeamName(),
                    mHeaderOnClickListener);
        }
    }

    @Override
    protected void doStartup() {
        doChangeMode();
    }

    /**
     * モード切替時の処理を実行する．
     */
    private void doChangeMode() {

        // mHeaderManager is null when no team is stored; mContext is set by initView.
        if (mHeaderManager == null) {
            return;
        }
        // The cast requires getBtnLeft to return a Button; any other view type throws
        // ClassCastException here.
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(mContext.getResources().getString(R.string.com_back));
    }

    @Override
    protected void doInitialize() {}

    /**
     * ActionListener設定処理
     */
    private void initAction() {
        //Empty
    }

    @Override
    protected void doFinalize() {
        //Empty
    }

    /**
     * HeaderOnClickListener
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        /**
         * 戻るボタン押下時の処理 ({@inheritDoc})
         *
         * @param v v
         */
        @Override
        public void onClickBtnLeft(View v) {
            // The keyboard is hidden before going back so it does not stay open over the previous
            // screen.
            CtxUtil.hideSoftKeyboard(getActivity());
            getActivity().onBackPressed();
        }
    }

    /**
     * OnClick
     *
     * @param view View
     */
    @OnClick({R.id.rlSwitch, R.id.btnAdd})
    public void onViewClicked(View view) {
        // Both ids listed in @OnClick arrive here; any other id falls through with no action.
        switch (view.getId()) {
            case R.id.rlSwitch:
                // Flips the selected state: true becomes false and false becomes true.
                if (mIvRuleGameStates.isSelected()) {
                    mIvRuleGameStates.setSelected(false);
                } else {
                    mIvRuleGameStates.setSelected(true);
                }
                break;
            case R.id.btnAdd:
                // This closes the whole activity rather than popping a fragment from the back
                // stack.
                getActivity().finish();
                break;
        }
    }

    /**
     * Required by ClickItemSelectTeamListener; selecting or long-pressing a team does nothing on
     * this screen.
     */
    @Override
    public void onClickItemSelectTeamSuccess(Team team, boolean isApplication) {

    }

    @Override
    public void onLongClickItemSelectTeam(Team team, int position, boolean isApplication) {

    }
}
