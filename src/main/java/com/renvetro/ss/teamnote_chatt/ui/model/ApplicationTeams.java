/*
 * Gson model for one team entry of an application, holding team, sport and application ids plus a
 * last-update value, each bound to its snake_case JSON key by @SerializedName and exposed through
 * plain getters and setters.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

import com.google.gson.annotations.SerializedName;

public class ApplicationTeams {

    @SerializedName("team_id")
    private String mTeamId;
    @SerializedName("sport_id")
    private String mSportId;
    @SerializedName("application_id")
    private String mApplicationId;
    /**
     * Kept as the raw JSON string; nothing here parses it into a date or time.
     */
    @SerializedName("last_update_at")
    private String mLastUpdateAt;

    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String mTeamId) {
        this.mTeamId = mTeamId;
    }

    public String getSportId() {
        return mSportId;
    }

    public void setSportId(String mSportId) {
        this.mSportId = mSportId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public void setApplicationId(String mApplicationId) {
        this.mApplicationId = mApplicationId;
    }

    public String getLastUpdateAt() {
        return mLastUpdateAt;
    }

    public void setLastUpdateAt(String mLastUpdateAt) {
        this.mLastUpdateAt = mLastUpdateAt;
    }
}
