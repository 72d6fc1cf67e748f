/*
 * Saves a user's per-team profile by passing the request's team id, member role, role relationship
 * and team comment, in that order, to putUserProfileTeam; the reply is typed only as a
 * List<Object>.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.request.UserSaveProfileTeamRequest;

import io.reactivex.Observable;

import java.util.List;

public class PutSaveUserProfileTeamTask extends BaseCallbackTask<List<Object>> {

    private UserSaveProfileTeamRequest mRequest;

    public PutSaveUserProfileTeamTask(Context context, UserSaveProfileTeamRequest request) {
        super(context);
        this.mRequest = request;
    }

    @Override
    protected Observable<List<Object>> processAction() {
        // The request is read here rather than copied at construction, so later changes to it are
        // the values sent.
        return AppService.getInstance().createService(getContext()).putUserProfileTeam(mRequest.getTeamId(),
                mRequest.getMemberRole(),
                mRequest.getMemberRoleRelationship(),
                mRequest.getTeamComment());
    }

}
