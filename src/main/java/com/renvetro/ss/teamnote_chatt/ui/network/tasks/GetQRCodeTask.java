/*
 * Requests a QR code response for a team and a game: both ids are captured in the constructor and
 * passed to getQRCode, team id first, each time processAction runs.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.GetQRCodeResponse;

import io.reactivex.Observable;

public class GetQRCodeTask extends BaseCallbackTask<GetQRCodeResponse> {
    private String mTeamId;
    private String mGameId;

    public GetQRCodeTask(Context context, String teamId,String gameId) {
        super(context);
        this.mTeamId = teamId;
        this.mGameId = gameId;
    }

    @Override
    protected Observable<GetQRCodeResponse> processAction() {
        return AppService.getInstance().createService(getContext()).getQRCode(mTeamId, mGameId);
    }
}
