/*
 * Rejects one pending application for a team: team id and application id, fixed at construction,
 * go in that order to postRejectPending, whose result is typed only as a List<Object> with no
 * element type.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;

import io.reactivex.Observable;

import java.util.List;

public class PostRejectPendingListTask extends BaseCallbackTask<List<Object>> {

    private String mTeamID;
    private String mApplicationID;


    public PostRejectPendingListTask(Context context, String TeamID, String ApplicationID) {
        super(context);
        this.mTeamID = TeamID;
        this.mApplicationID = ApplicationID;

    }

    @Override
    protected Observable<List<Object>> processAction() {

        return AppService.getInstance().createService(getContext()).postRejectPending(mTeamID, mApplicationID);
    }

}
