/*
 * Supplies two requests for one team, both built from the same team id: processAction1 asks the
 * service for the team's member list and processAction2 for its pending list, typed as the two
 * response parameters of BaseBiCallbackTask.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.MemberListResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.PendingMemberListResponse;

import io.reactivex.Observable;

public class GetMemberListDataTask extends BaseBiCallbackTask<MemberListResponse, PendingMemberListResponse> {

    /**
     * Read by both actions and set only in the constructor, so the two lists always refer to the
     * same team.
     */
    private String mTeamID;

    public GetMemberListDataTask(Context context, String TeamID) {
        super(context);
        this.mTeamID = TeamID;
    }

    @Override
    public Observable<MemberListResponse> processAction1() {
        return AppService.getInstance().createService(getContext()).getListTeamMember(mTeamID);
    }

    @Override
    public Observable<PendingMemberListResponse> processAction2() {
        return AppService.getInstance().createService(getContext()).getListPending(mTeamID);
    }

}
