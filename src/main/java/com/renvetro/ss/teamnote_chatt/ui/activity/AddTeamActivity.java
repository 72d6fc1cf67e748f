/*
 * Hosts the team-adding screen in one container and gives AddTeamFragment a flag that is true
 * whenever the launching intent carries the switch-team extra. The same extra decides whether back
 * may leave the screen while that fragment is showing; without it, back is swallowed there.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.fragment.AddTeamFragment;

public class AddTeamActivity extends BaseBoundActivity {

	@Override
	protected void doCreate() {
		setContentView(R.layout.activity_add_team);

		//「チーム切替」機能よりきた場合かどうか
		if(getIntent()!= null && getIntent().hasExtra("is_switch_team")){
			addFragment(AddTeamFragment.newInstance(true), R.id.flContainer);
		}else{
			addFragment(AddTeamFragment.newInstance(false), R.id.flContainer);
		}
    }
	
    
	@Override
	public void onBackPressed() {
	    if(!(getCurrentFragment(R.id.flContainer) instanceof AddTeamFragment)){
	    	super.onBackPressed();
	    }else{
	    	//「チーム切替」機能よりきた場合かどうか
			if(getIntent()!= null && getIntent().hasExtra("is_switch_team")){
				super.onBackPressed();
			}
	    	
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
}
