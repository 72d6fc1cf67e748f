/*
 * Fetches the member list of one team: processAction builds a service from the task's context and
 * calls getListTeamMember with the team id given at construction.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.MemberListResponse;

import io.reactivex.Observable;

public class GetMemberListTask extends BaseCallbackTask<MemberListResponse> {
    private String mTeamID;

    public GetMemberListTask(Context context, String TeamID) {
        super(context);
        this.mTeamID = TeamID;
    }

    @Override
    protected Observable<MemberListResponse> processAction() {
        return AppService.getInstance().createService(getContext()).getListTeamMember(mTeamID);
    }
}
