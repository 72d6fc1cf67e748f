/*
 * Gson fills these fields from the JSON keys named in the annotations, not from the Java names. A
 * key missing from the reply leaves its field null. All values, the birthday and grade included,
 * stay strings as sent.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

/**
 * A family member (applied user) registered for a team member, as the profile/team and member
 * replies list it under applied_users.
 */
public class AppliedUserResponse {
    @SerializedName("team_member_id")
    private String teamMemberId;
    @SerializedName("player_last_name")
    private String playerLastName;
    @SerializedName("player_first_name")
    private String playerFirstName;
    @SerializedName("player_last_name_alphabet")
    private String playerLastNameAlpha;
    /**
     * Renaming the Java field is harmless, but changing the key string, here
     * player_first_name_alphabet, leaves the field unfilled.
     */
    @SerializedName("player_first_name_alphabet")
    private String playerFirstNameAlpha;
    @SerializedName("player_birthday")
    private String birthDay;
    @SerializedName("player_grade")
    private String playerGrade;
    @SerializedName("player_gender")
    private String gender;
    /**
     * Read from applied_user_relationship, the only key here without the player_ prefix.
     */
    @SerializedName("applied_user_relationship")
    private String relationShip;

    public String getTeamMemberId() {
        return teamMemberId;
    }

    public String getPlayerLastName() {
        return playerLastName;
    }

    public String getPlayerFirstName() {
        return playerFirstName;
    }

    public String getPlayerLastNameAlpha() {
        return playerLastNameAlpha;
    }

    public String getPlayerFirstNameAlpha() {
        return playerFirstNameAlpha;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public String getPlayerGrade() {
        return playerGrade;
    }

    public String getGender() {
        return gender;
    }

    public String getRelationShip() {
        return relationShip;
    }
}
