/*
 * Fetches the list of applied teams through getListTeamApplied. The call takes no arguments, and
 * the result is delivered as a SwitchTeamResponse without a loading dialog.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.SwitchTeamResponse;

import io.reactivex.Observable;

public class GetAppliedTeamListTask extends BaseCallbackTask<SwitchTeamResponse> {

    public GetAppliedTeamListTask(Context context) {
        super(context);
    }
    @Override
    protected Observable<SwitchTeamResponse> processAction() {
        return AppService.getInstance().createService(getContext()).getListTeamApplied();
    }
}
