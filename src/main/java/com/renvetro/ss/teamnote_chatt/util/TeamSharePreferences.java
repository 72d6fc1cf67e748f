/*
 * Stores one TeamInfo as JSON under a single key in the private "MyTeamPrefs" preferences, through
 * one shared instance. Each getInstance call replaces the stored context, which every other method
 * uses to open the preferences, so getInstance must come first.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;

public class TeamSharePreferences {
    private static final String TEAM_INFORMATION = "TEAM_INFORMATION";
    private Context mContext;
    public static final String TEAM_SHAREPREFERENCES = "MyTeamPrefs";

    private TeamSharePreferences() {
    }

    /**
     * The holder class creates the instance on first use, and the context passed most recently is
     * the one kept.
     */
    public static TeamSharePreferences getInstance(Context context) {
        SingletonHelper.INSTANCE.mContext = context;
        return SingletonHelper.INSTANCE;
    }

    /**
     * A null team is ignored, so this never clears a saved team. apply writes to disk in the
     * background.
     */
    public void saveTeamInfor(TeamInfo teamInfo) {
        if (teamInfo != null) {
            SharedPreferences prefs = mContext.getSharedPreferences("MyTeamPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            Gson gson = new Gson();
            String jsonString = gson.toJson(teamInfo);
            edit.putString(TEAM_INFORMATION, jsonString);
            edit.apply();
        }
    }

    /**
     * True only while a team JSON string is stored, so it is false after removeTeam.
     */
    public boolean isExits() {
        if (mContext.getSharedPreferences("MyTeamPrefs", Context.MODE_PRIVATE) != null) {
            return mContext.getSharedPreferences("MyTeamPrefs", Context.MODE_PRIVATE).getString(TEAM_INFORMATION, null) != null;
        }
        return false;
    }

    public TeamInfo getTeam() {

        TeamInfo infor = null;
        String jsonString;
        if (mContext != null) {
            jsonString = mContext.getSharedPreferences("MyTeamPrefs", Context.MODE_PRIVATE).getString(TEAM_INFORMATION, null);
            Gson gson = new Gson();
            // With nothing stored the string is null and Gson returns null, so callers get null
            // when there is no team.
            infor = gson.fromJson(jsonString, TeamInfo.class);
        }
        return infor;
    }

    public void removeTeam() {
        SharedPreferences prefs = mContext.getSharedPreferences("MyTeamPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Putting null removes the key, so isExits then returns false.
        edit.putString(TEAM_INFORMATION, null);
        edit.apply();
    }

    private static class SingletonHelper {
        private static final TeamSharePreferences INSTANCE = new TeamSharePreferences();
    }
}
