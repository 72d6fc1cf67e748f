/*
 * Hosts the edit screen for a team member: on creation it sets the layout and binds views, and
 * only if the launching intent has a "team_member_id" extra does it add a fragment built from that
 * id to the container.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.fragment.ProxyRegistrationEditFragment;

/**
 * 仮想加入（編集）画面を表すActivityクラスです。
 */
public class ProxyRegistrationEditActivity extends BaseBoundActivity {
    //region ライフサイクル

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_proxy_register_edit);
        // View Injection with Butter Knife.
        ButterKnife.bind(this);

        // Without this extra no fragment is added, so the container stays empty rather than
        // failing.
        if (getIntent().hasExtra("team_member_id")) {
            // 仮想加入（編集）画面Fragmentを表示。
            String teamMemberId = getIntent().getStringExtra("team_member_id");
            ProxyRegistrationEditFragment f = ProxyRegistrationEditFragment.newInstance(teamMemberId);
            addFragment(f, R.id.flContainer);
        }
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

    //endregion
}
