/*
 * Fetches the soccer score panel for one game: the game id captured at construction is the only
 * argument to getSyncSoccerScorePanel, which is called on a service built from the task's context
 * each time processAction runs.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.SyncSoccerScorePanelScorePanelResponse;

import io.reactivex.Observable;

public class SyncSoccerScorePanelTask extends BaseCallbackTask<SyncSoccerScorePanelScorePanelResponse> {

    private String gameId;

    public SyncSoccerScorePanelTask(Context context, String gameId) {
        super(context);
        this.gameId = gameId;
    }

    @Override
    protected Observable<SyncSoccerScorePanelScorePanelResponse> processAction() {
        return AppService.getInstance().createService(getContext()).getSyncSoccerScorePanel(gameId);
    }
}
