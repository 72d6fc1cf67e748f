/*
 * Hosts a team-switching fragment in the layout's container. The back key only leaves the screen
 * once a team is stored in the team preferences. Until then it shows a short prompt to pick a
 * team.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import com.blankj.utilcode.util.ToastUtils;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.fragment.TeamSwitchFragment;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

public class SwitchTeamActivity extends BaseBoundActivity {


    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_add_team);
        TeamSwitchFragment fragment = new TeamSwitchFragment();
        addFragment(fragment, R.id.flContainer);
    }

    @Override
    public void onBackPressed() {
        if (TeamSharePreferences.getInstance(getActivity()).isExits()){
            super.onBackPressed();
        }else {
            ToastUtils.showShort(R.string.please_select_team);
        }
    }

    @Override
    protected void doStartup() {

    }

    @Override
    protected void doFinalize() {

    }
}
