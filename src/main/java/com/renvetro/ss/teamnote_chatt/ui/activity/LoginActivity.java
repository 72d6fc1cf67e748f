/*
 * Shows LoginFragment inside the flContainer view of the activity_add_team layout.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.fragment.LoginFragment;

public class LoginActivity extends BaseBoundActivity {

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_add_team);
        addFragment(new LoginFragment(), R.id.flContainer);
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doFinalize() {
    }

}
