/*
 * Deletes a team application, identified by its team id and application id, and reads the response
 * as an untyped list. No loading dialog is shown.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;

import io.reactivex.Observable;

import java.util.List;

public class CancelTeamApplyTask extends BaseCallbackTask<List<Object>> {

    private String mTeamID;
    private String mApplicationId;

    public CancelTeamApplyTask(Context context, String teamID, String applicationId) {
        super(context);
        mTeamID = teamID;
        mApplicationId = applicationId;
    }

    @Override
    protected Observable<List<Object>> processAction() {
        // The list is handed unchanged to onSuccessful when it is non-null.
        return AppService.getInstance().createService(getContext()).deleteCancelTeamApplied(mTeamID, mApplicationId);
    }
}
