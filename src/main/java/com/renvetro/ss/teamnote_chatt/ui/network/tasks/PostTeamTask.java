/*
 * Creates a team from a CreateNewTeamRequest by unpacking its seven fields into postTeam,
 * returning the service's reply typed as a Team.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.request.CreateNewTeamRequest;

import io.reactivex.Observable;

public class PostTeamTask extends BaseCallbackTask<Team> {
    private CreateNewTeamRequest mRequest;

    public PostTeamTask(Context context, CreateNewTeamRequest request) {
        super(context);
        this.mRequest = request;
    }

    @Override
    protected Observable<Team> processAction() {
        // The request is held by reference and read only here, so any changes made to it after
        // construction but before processAction runs are the values that get sent.
        return AppService.getInstance().createService(getContext()).postTeam(mRequest.getTeam_name(),
                mRequest.getTeam_abbr(),
                mRequest.getSport_id(),
                mRequest.getCity_id(),
                mRequest.getTeam_members(),
                mRequest.getTeam_gender(),
                mRequest.getTeam_is_public());
    }

}
