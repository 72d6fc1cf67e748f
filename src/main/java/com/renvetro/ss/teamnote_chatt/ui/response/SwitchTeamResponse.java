/*
 * Holds two team lists decoded from one reply, teams and application_teams, each turned into Team
 * objects by Gson. Either list is null when its key is missing, so check before iterating.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;

import java.util.ArrayList;
import java.util.List;

public class SwitchTeamResponse {
    @SerializedName("teams")
    private ArrayList<Team> mTeams;
    @SerializedName("application_teams")
    private ArrayList<Team> mApplicationTeams;

    public List<Team> getTeams() {
        return mTeams;
    }

    public void setTeams(ArrayList<Team> mTeams) {
        this.mTeams = mTeams;
    }

    public ArrayList<Team> getApplicationTeams() {
        return mApplicationTeams;
    }

    public void setApplicationTeams(ArrayList<Team> mApplicationTeams) {
        this.mApplicationTeams = mApplicationTeams;
    }
}
