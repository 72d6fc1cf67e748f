/*
 * Fetches information about a future game, identified by team id and game id, through
 * getInformationGameFuture. No loading dialog is shown.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.GameTalkFutureResponse;

import io.reactivex.Observable;

public class GetGameInfoFutureTask extends BaseCallbackTask<GameTalkFutureResponse> {

    private String mTeamId;
    private String mGameId;

    public GetGameInfoFutureTask(Context context, String teamId, String gameId) {
        super(context);
        mTeamId = teamId;
        mGameId = gameId;
    }

    @Override
    protected Observable<GameTalkFutureResponse> processAction() {
        // Both ids are fixed at construction, so a different game needs a new task.
        return AppService.getInstance().createService(getContext()).getInformationGameFuture(mTeamId, mGameId);
    }
}
