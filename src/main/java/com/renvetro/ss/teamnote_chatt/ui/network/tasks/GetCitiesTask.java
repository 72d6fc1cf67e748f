/*
 * Fetches the cities list through getCities using the token-bearing service, with no parameters
 * and no loading dialog.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.CitiesResponse;

import io.reactivex.Observable;

public class GetCitiesTask extends BaseCallbackTask<CitiesResponse> {

    public GetCitiesTask(Context context) {
        super(context);
    }
    @Override
    protected Observable<CitiesResponse> processAction() {
        return AppService.getInstance().createService(getContext()).getCities();
    }
}
