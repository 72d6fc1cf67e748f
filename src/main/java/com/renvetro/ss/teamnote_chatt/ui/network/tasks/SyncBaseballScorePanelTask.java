/*
 * Fetches the baseball score panel for one game: processAction calls getSyncBaseballScorePanel
 * with the game id set at construction and yields a SyncBaseballScorePanelScorePanelResponse. The
 * service is rebuilt from the context on every call.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.SyncBaseballScorePanelScorePanelResponse;

import io.reactivex.Observable;

public class SyncBaseballScorePanelTask extends BaseCallbackTask<SyncBaseballScorePanelScorePanelResponse> {

    private String gameId;

    public SyncBaseballScorePanelTask(Context context, String gameId) {
        super(context);
        this.gameId = gameId;
    }

    @Override
    protected Observable<SyncBaseballScorePanelScorePanelResponse> processAction() {
        return AppService.getInstance().createService(getContext()).getSyncBaseballScorePanel(gameId);
    }
}
