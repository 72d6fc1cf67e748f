/*
 * Reacts to a group-withdraw broadcast by erasing that group through GroupManager. If the erased
 * group is the one this activity was built for, it returns to MainActivity and finishes the
 * activity.
 */
package com.renvetro.ss.teamnote_chatt.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.manager.GroupManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;

public class GroupWithDrawReceiver extends BroadcastReceiver {

	private Activity mActivity;
	private String mTargetGroup;

	public GroupWithDrawReceiver(Activity activity, String targetGroup) {
		this.mActivity = activity;
		this.mTargetGroup = targetGroup;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// Every other action is ignored.
		if (App.ACTION_GROUP_WITHDRAW.equals(action)) {
			try {
				String group = intent.getStringExtra(App.EXTRA_GROUP);
				// The group is erased whether or not it is the target. Any exception here or
				// below, including from a null group extra, is caught and printed.
				GroupManager.getInstance(context).erase(group);

				if (group.equals(mTargetGroup)) {
					// Starts MainActivity before finishing, so the user lands on the main screen
					// instead of a screen for a removed group.
					Intent i = new Intent(mActivity, MainActivity.class);
					mActivity.startActivity(i);
					mActivity.finish();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
