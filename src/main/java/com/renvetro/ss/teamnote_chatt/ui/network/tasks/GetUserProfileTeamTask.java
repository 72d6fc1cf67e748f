/*
 * Fetches a UserProfileTeamAppliedResponse for one team by passing the team id given at
 * construction to getUserProfileTeam, on a service built from the task's context.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.UserProfileTeamAppliedResponse;

import io.reactivex.Observable;

public class GetUserProfileTeamTask extends BaseCallbackTask<UserProfileTeamAppliedResponse> {
    private String mTeamId;


    public GetUserProfileTeamTask(Context context, String TeamId) {
        super(context);
        this.mTeamId = TeamId;
    }

    @Override
    protected Observable<UserProfileTeamAppliedResponse> processAction() {
        return AppService.getInstance().createService(getContext()).getUserProfileTeam(mTeamId);
    }
}
