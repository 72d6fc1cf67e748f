/*
 * Holds one process-wide CoreService reference in an eagerly created singleton; setTeamService
 * supplies it, and getTeamService returns null until then.
 */
package com.renvetro.ss.teamnote_chatt;

import com.renvetro.ss.teamnote_chatt.service.CoreService;

public class TeamServiceSingleton {

    private static final TeamServiceSingleton ourInstance = new TeamServiceSingleton();
    private CoreService mCoreService;

    public static TeamServiceSingleton getInstance() {
        return ourInstance;
    }

    private TeamServiceSingleton() {
    }

    public void setTeamService(CoreService coreService) {
        this.mCoreService = coreService;
    }

    public CoreService getTeamService() {
        return this.mCoreService;
    }
}
