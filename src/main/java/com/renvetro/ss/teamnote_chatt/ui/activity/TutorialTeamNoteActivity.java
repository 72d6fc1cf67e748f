/*
 * Shows the team note tutorial. doCreate sets the same activity_add_team layout that
 * TeamSettingActivity uses and adds the tutorial fragment into its flContainer, while the other
 * hooks do nothing.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.fragment.TutorialTeamNoteFragment;

/**
 * Hosts the team note tutorial in a single fragment container.
 */
public class TutorialTeamNoteActivity extends BaseBoundActivity {

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_add_team);
        addFragment(new TutorialTeamNoteFragment(), R.id.flContainer);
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
