/*
 * Approves one pending application for a team by sending the team id and application id, in that
 * order, to postApprovedPending; the reply is typed only as a List<Object>, so callers receive an
 * untyped list.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;

import io.reactivex.Observable;

import java.util.List;

public class PostApprovedPendingListTask extends BaseCallbackTask<List<Object>> {

    private String mTeamID;
    private String mApplicationID;


    public PostApprovedPendingListTask(Context context, String TeamID, String ApplicationID) {
        super(context);
        this.mTeamID = TeamID;
        this.mApplicationID = ApplicationID;

    }

    @Override
    protected Observable<List<Object>> processAction() {
        return AppService.getInstance().createService(getContext()).postApprovedPending(mTeamID, mApplicationID);
    }

}
