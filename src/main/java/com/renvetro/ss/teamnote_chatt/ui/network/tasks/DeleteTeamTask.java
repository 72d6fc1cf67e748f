/*
 * Deletes the team whose id is given at construction, with the response read as an untyped list
 * and no loading dialog.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;

import io.reactivex.Observable;

import java.util.List;

public class DeleteTeamTask extends BaseCallbackTask<List<Object>> {

    private String mTeamID;

    public DeleteTeamTask(Context context, String teamID) {
        super(context);
        mTeamID = teamID;
    }

    @Override
    protected Observable<List<Object>> processAction() {
        return AppService.getInstance().createService(getContext()).deleteTeam(mTeamID);
    }
}
