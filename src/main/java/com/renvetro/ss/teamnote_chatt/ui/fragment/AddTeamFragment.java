/*
 * Offers two choices, each of which replaces the flContainer content: one opens
 * CreateNewTeamFragment and the other SelectTeamFragment. The back button in the header is shown
 * only when the fragment was created with the "is_switch_team" flag set to true. onViewCreated
 * binds the views first, then sets the back label, title and back-button visibility.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;

public class AddTeamFragment extends BaseBoundFragment {

    @BindView(R.id.myBtnLeft)
    ThemeButton mBtnLeft;

    @BindView(R.id.myTitle)
    ThemeTextView mTitle;

    private Context mContext;

    /**
     * The flag is stored under the key that initView reads.
     */
    public static AddTeamFragment newInstance(boolean isSwitchTeam) {
        AddTeamFragment fragment = new AddTeamFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_switch_team", isSwitchTeam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doFinalize() {
    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_team, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        initView();
        initAction();
    }

    private void initView() {
        mContext = getActivity();
        mBtnLeft.setText(R.string.com_back);
        // Hidden first, so the back button stays hidden when there are no arguments.
        mBtnLeft.setVisibility(View.GONE);
        mTitle.setText(mContext.getResources().getString(R.string.add_team));
        if (getArguments() != null) {
            // getBoolean returns false for a missing key, which also hides the button.
            boolean isSwitchTeam = getArguments().getBoolean("is_switch_team");
            mBtnLeft.setVisibility(isSwitchTeam ? View.VISIBLE : View.GONE);
        }
    }

    @OnClick({R.id.myBtnLeft, R.id.ivCreateTeam, R.id.ivApply_team})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.myBtnLeft:
                // Hands the press to the activity's normal back handling, which may pop this
                // fragment.
                getActivity().onBackPressed();
                break;
            case R.id.ivCreateTeam:
                replaceFragment(R.id.flContainer, new CreateNewTeamFragment(), true);
                break;
            case R.id.ivApply_team:
                replaceFragment(R.id.flContainer, new SelectTeamFragment(), true);
                break;
        }
    }

    private void initAction() {
    }

    @Override
    protected void doStartup() {
    }

}
