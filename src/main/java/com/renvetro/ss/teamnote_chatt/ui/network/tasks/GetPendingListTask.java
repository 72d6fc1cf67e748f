/*
 * Fetches the pending list for one team by calling getListPending with the team id stored at
 * construction, on a service built from the task's context each time processAction runs.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.PendingMemberListResponse;

import io.reactivex.Observable;

public class GetPendingListTask extends BaseCallbackTask<PendingMemberListResponse> {
    private String mTeamID;

    public GetPendingListTask(Context context, String TeamID) {
        super(context);
        this.mTeamID = TeamID;
    }

    @Override
    protected Observable<PendingMemberListResponse> processAction() {
        return AppService.getInstance().createService(getContext()).getListPending(mTeamID);
    }
}
