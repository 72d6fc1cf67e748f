/*
 * Fetches the game list for a team, without a loading dialog. The team id can be changed between
 * runs.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.GameListResponse;

import io.reactivex.Observable;

public class GetGameListTask extends BaseCallbackTask<GameListResponse> {

    private String teamId;

    public String getTeamId() {
        return teamId;
    }

    /**
     * processAction reads teamId when observable is called, so a change made here affects the next
     * run only.
     */
    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public GetGameListTask(Context context, String teamId) {
        super(context);
        this.teamId = teamId;
    }

    @Override
    protected Observable<GameListResponse> processAction() {
        // Uses whatever teamId holds at this moment, including null if it was set to null.
        return AppService.getInstance().createService(getContext()).getGameList(teamId);
    }
}
