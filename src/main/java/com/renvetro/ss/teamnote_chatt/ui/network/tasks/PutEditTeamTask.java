/*
 * Edits an existing team: the team id given at construction goes first, followed by the same seven
 * CreateNewTeamRequest fields that PostTeamTask sends, to putEditTeam, whose result is an untyped
 * List<Object>.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.request.CreateNewTeamRequest;

import io.reactivex.Observable;

import java.util.List;

public class PutEditTeamTask extends BaseCallbackTask<List<Object>> {
    private CreateNewTeamRequest mRequest;
    private String teamId;
    public PutEditTeamTask(Context context,CreateNewTeamRequest request, String TeamId) {
        super(context);
        this.mRequest = request;
        this.teamId= TeamId;
    }

    @Override
    protected Observable<List<Object>> processAction() {
        // mRequest must be non-null when this runs, and the field order must match putEditTeam's
        // parameters exactly, since the values are passed positionally.
        return AppService.getInstance().createService(getContext()).putEditTeam(teamId,
                mRequest.getTeam_name(),
                mRequest.getTeam_abbr(),
                mRequest.getSport_id(),
                mRequest.getCity_id(),
                mRequest.getTeam_members(),
                mRequest.getTeam_gender(),
                mRequest.getTeam_is_public());
    }
}
