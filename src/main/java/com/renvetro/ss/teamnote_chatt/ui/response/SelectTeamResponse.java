/*
 * Carries the team list Gson decodes from a reply, along with the count the server sends
 * separately; the count is never compared with the list size, so the two may differ.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;

import java.util.List;

public class SelectTeamResponse {
    @SerializedName("teams_count")
    private int teamCount;
    @SerializedName("teams")
    private List<Team> mTeams;

    public int getTeamCount() {
        return teamCount;
    }

    public void setHttpStatus(int teamCount) {
        this.teamCount = teamCount;
    }

    public List<Team> getTeams() {
        return mTeams;
    }

    public void setTeams(List<Team> mTeams) {
        this.mTeams = mTeams;
    }
}
