/*
 * Fetches the score panel for one game by passing the stored game id to getSyncScorePanel; the
 * baseball and soccer tasks follow the same shape with their own endpoints.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.SyncScorePanelResponse;

import io.reactivex.Observable;

public class SyncScorePanelTask extends BaseCallbackTask<SyncScorePanelResponse> {

    private String gameId;

    public SyncScorePanelTask(Context context, String gameId) {
        super(context);
        this.gameId = gameId;
    }

    @Override
    protected Observable<SyncScorePanelResponse> processAction() {
        return AppService.getInstance().createService(getContext()).getSyncScorePanel(gameId);
    }
}
