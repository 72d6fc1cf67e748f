/*
 * Listens to the notice radio group and stores the choice through the owning activity's mApp: true
 * only when myPushOn is the checked button.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.widget.RadioGroup;

import com.renvetro.ss.teamnote_chatt.R;

class NoticeCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

    final BeginActivity activity;

    NoticeCheckedChangeListener(BeginActivity act) {
        activity = act;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Reads the group's current selection rather than checkedId; a cleared group returns -1,
        // which stores false.
        boolean selectedValue  = (group.getCheckedRadioButtonId() == R.id.myPushOn);
        activity.mApp.setNoticeEnabled(selectedValue);
    }

}
