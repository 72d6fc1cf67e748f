/*
 * Hosts a single fragment in flContainer, chosen by the int extra "schedule". Mode 6 adds
 * AbsenceNoticeFragment, passing the "type_states" extra (default 0), and mode 5 adds
 * TeamPlanFragment. Without an intent the activity finishes.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;

import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.fragment.AbsenceNoticeFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.TeamPlanFragment;

public class PlansActivity extends BaseBoundActivity {

	@Override
	protected void doCreate() {
		// Reuses the add-team layout, which must contain flContainer.
		setContentView(R.layout.activity_add_team);
		ButterKnife.bind(this);
		initAction();
	}

	@Override
	protected void doStartup() {

	}

	@Override
	protected void doInitialize() {

	}

	@Override
	protected void doFinalize() {

	}

	private void initAction(){
		Intent intent = getIntent();
		if (intent != null) {
			// The default 0, like any value other than 5 or 6, matches neither branch and leaves
			// the container empty.
			int mode = intent.getIntExtra("schedule", 0);
			if (mode == 6) {
				//欠席通知
				int type = intent.getIntExtra("type_states",0);
				addFragment(AbsenceNoticeFragment.newInstance(type), R.id.flContainer);
			} else if (mode == 5){
				//チーム計画
				addFragment(new TeamPlanFragment(), R.id.flContainer);
			}
		} else {
			finish();
		}

	}
}
