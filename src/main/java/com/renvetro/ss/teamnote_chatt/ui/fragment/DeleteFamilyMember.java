package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;

import io.reactivex.Observable;

import java.util.List;

/**
 * Deletes a family member (applied user) of a team, the counterpart of SaveFamilyMemberTask.
 * The reply is an empty JSON array on success.
 */
public class DeleteFamilyMember extends BaseCallbackTask<List<Object>> {

    private String teamId;
    private String teamMemberId;

    public DeleteFamilyMember(Context context, String teamId, String teamMemberId) {
        super(context);
        this.teamId = teamId;
        this.teamMemberId = teamMemberId;
    }

    @Override
    protected Observable<List<Object>> processAction() {
        return AppService.getInstance().createService(getContext()).deleteFamilyMember(teamId, teamMemberId);
    }
}
