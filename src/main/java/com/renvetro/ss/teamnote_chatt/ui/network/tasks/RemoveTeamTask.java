/*
 * Removes a team entry by calling deleteTeamApplied with the team id given at construction; the
 * reply is typed as a List<Object> and has no element type.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;

import io.reactivex.Observable;

import java.util.List;

public class RemoveTeamTask extends BaseCallbackTask<List<Object>> {

    private String mTeamID;

    public RemoveTeamTask(Context context, String TeamID) {
        super(context);
        this.mTeamID = TeamID;
    }

    @Override
    protected Observable<List<Object>> processAction() {
        return AppService.getInstance().createService(getContext()).deleteTeamApplied(mTeamID);
    }

}
