/*
 * Fetches one team's details by id. This is the only one of these tasks whose constructor lets the
 * caller choose whether the loading dialog shows.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.network.AppService;

import io.reactivex.Observable;

public class GetDetailTeamTask extends BaseCallbackTask<Team> {

    private String mTeamId;

    public GetDetailTeamTask(Context context, boolean isShowLoading, String teamId) {
        super(context, isShowLoading);
        mTeamId = teamId;
    }

    @Override
    protected Observable<Team> processAction() {
        return AppService.getInstance().createService(getContext()).getDetailTeam(mTeamId);
    }

}
