package com.renvetro.ss.teamnote_chatt.ui.activity;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.fragment.TeamSettingFragment;

/**
 * Hosts the team settings in a single fragment container; the edit screen replaces it there.
 */
public class TeamSettingActivity extends BaseBoundActivity {

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_add_team);
        addFragment(new TeamSettingFragment(), R.id.flContainer);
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
}
