/*
 * Holds the values for a new-team request as plain Strings, with one setter and one getter per
 * field. Each field stays null until its setter runs, so the caller decides which values get sent.
 */
package com.renvetro.ss.teamnote_chatt.ui.request;

public class CreateNewTeamRequest {

    private String team_name;
    private String team_abbr;
    private String sport_id;
    private String city_id;
    /**
     * Kept as a single String; any list of members has to be encoded into it by the caller.
     */
    private String team_members;
    private String team_gender;
    private String team_is_public;

    public void setTeam_name(String team_name) {
        this.team_name = team_name;
    }

    public void setTeam_abbr(String team_abbr) {
        this.team_abbr = team_abbr;
    }

    public void setSport_id(String sport_id) {
        this.sport_id = sport_id;
    }

    public void setCity_id(String city_id) {
        this.city_id = city_id;
    }

    public void setTeam_members(String team_members) {
        this.team_members = team_members;
    }

    /**
     * Gender and the public flag are both Strings, not enums or booleans, so no value is checked
     * here.
     */
    public void setTeam_gender(String team_gender) { this.team_gender = team_gender;    }

    public void setTeam_is_public(String team_is_public) { this.team_is_public = team_is_public;    }

    public String getTeam_name() {
        return team_name;
    }

    public String getTeam_abbr() {
        return team_abbr;
    }

    public String getSport_id() {
        return sport_id;
    }

    public String getCity_id() {
        return city_id;
    }

    public String getTeam_members() {
        return team_members;
    }

    public String getTeam_gender() {
        return team_gender;
    }

    public String getTeam_is_public() {
        return team_is_public;
    }
}
