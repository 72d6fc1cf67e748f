/*
 * Removes one member from a team, identified by team id and member id. The response is read as an
 * untyped list and no loading dialog is shown.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;

import io.reactivex.Observable;

import java.util.List;

public class DeleteTeamMemberTask extends BaseCallbackTask<List<Object>> {

    private String mTeamID;
    private String teamMemberId;

    public DeleteTeamMemberTask(Context context, String teamID, String teamMemberId) {
        super(context);
        mTeamID = teamID;
        this.teamMemberId = teamMemberId;
    }

    @Override
    protected Observable<List<Object>> processAction() {
        // Both ids are captured at construction, so each call to observable repeats the same
        // deletion.
        return AppService.getInstance().createService(getContext()).deleteTeamMember(mTeamID, teamMemberId);
    }
}
