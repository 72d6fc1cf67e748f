/*
 * Fetches the sport list; it takes no parameters beyond the context, and processAction simply
 * calls getSport on a service built from that context.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.SportResponse;

import io.reactivex.Observable;

public class GetSportTask extends BaseCallbackTask<SportResponse> {

    public GetSportTask(Context context) {
        super(context);
    }

    @Override
    protected Observable<SportResponse> processAction() {
        return AppService.getInstance().createService(getContext()).getSport();
    }
}
