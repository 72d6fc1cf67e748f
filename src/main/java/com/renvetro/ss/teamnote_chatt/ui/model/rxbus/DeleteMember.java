/*
 * Carries the id of one team member as a typed object; the id is a String and can be replaced
 * through the setter.
 */
package com.renvetro.ss.teamnote_chatt.ui.model.rxbus;

public class DeleteMember {
    private String mTeamMemberId;

    public DeleteMember(String mTeamMemberId) {
        this.mTeamMemberId = mTeamMemberId;
    }

    public String getTeamMemberId() {
        return mTeamMemberId;
    }

    public void setTeamMemberId(String teamMemberId) {
        mTeamMemberId = teamMemberId;
    }
}
