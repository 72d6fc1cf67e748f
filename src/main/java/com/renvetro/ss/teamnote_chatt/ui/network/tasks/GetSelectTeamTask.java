/*
 * Queries teams matching a set of search filters and a page number, all fixed at construction, and
 * returns the service's SelectTeamResponse as an Observable.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.SelectTeamResponse;

import io.reactivex.Observable;

public class GetSelectTeamTask extends BaseCallbackTask<SelectTeamResponse> {
    private String teamHash;
    private String teamName;
    private String sportId;
    private String cityPrefCode;
    private String cityId;
    private int page;

    public GetSelectTeamTask(Context context,String teamHash, String teamName, String sportId, String cityPrefCode, String cityId, int page) {
        super(context);
        this.teamHash = teamHash;
        this.teamName = teamName;
        this.sportId = sportId;
        this.cityId = cityId;
        this.cityPrefCode = cityPrefCode;
        this.page = page;
    }

    @Override
    protected Observable<SelectTeamResponse> processAction() {
        // The service takes teamName before teamHash, the reverse of the constructor's order, so
        // keep the two swapped here if either signature changes.
        return AppService.getInstance().createService(getContext()).getSelectTeam(teamName,teamHash,sportId, cityPrefCode, cityId, page);
    }
}
