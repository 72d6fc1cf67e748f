/*
 * Carries the one team member id from a reply as a boxed Integer, which reads null when the key is
 * absent.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

public class TeamMemberResponse {
    @SerializedName("team_member_id")
    private Integer teamMemberId;

    public Integer getTeamMemberId() {
        return teamMemberId;
    }

    public void setTeamMemberId(Integer teamMemberId) {
        this.teamMemberId = teamMemberId;
    }
}
