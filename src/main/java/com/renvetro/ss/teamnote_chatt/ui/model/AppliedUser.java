/*
 * Gson model for one user who applied, holding the team member id and the player's first name,
 * last name, grade and gender as strings, each bound to its JSON key through @SerializedName.
 * Field declarations are interleaved with the accessors; Gson binds by annotation, so that order
 * does not matter.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

import com.google.gson.annotations.SerializedName;

public class AppliedUser {

    @SerializedName("team_member_id")
    private String mTeamMemberId;

    public String getTeamMemberId() {
        return mTeamMemberId;
    }

    public void setTeamMemberId(String mTeamMemberId) {
        this.mTeamMemberId = mTeamMemberId;
    }

    public String getPlayerFirstName() {
        return mPlayerFirstName;
    }

    public void setPlayerFirstName(String mPlayerFirstName) {
        this.mPlayerFirstName = mPlayerFirstName;
    }

    public String getPlayerGrade() {
        return mPlayerGrade;
    }

    public void setPlayerGrade(String mPlayerGrade) {
        this.mPlayerGrade = mPlayerGrade;
    }

    public String getPlayerGender() {
        return mPlayerGender;
    }

    public void setPlayerGender(String mPlayerGender) {
        this.mPlayerGender = mPlayerGender;
    }

    @SerializedName("player_first_name")
    private String mPlayerFirstName;

    @SerializedName("player_grade")
    private String mPlayerGrade;

    /**
     * Gender is stored as the raw JSON string; no set of allowed values is checked here.
     */
    @SerializedName("player_gender")
    private String mPlayerGender;

    public String getPlayerLastName() {
        return mPlayerLastName;
    }

    public void setPlayerLastName(String mPlayerLastName) {
        this.mPlayerLastName = mPlayerLastName;
    }

    @SerializedName("player_last_name")
    private String mPlayerLastName;
}
