/*
 * Carries a team id with the member's role, relationship and comment for a profile save. Each
 * value is a String that stays null until its setter is called.
 */
package com.renvetro.ss.teamnote_chatt.ui.request;

public class UserSaveProfileTeamRequest {

    private String mTeamId;
    private String mMemberRole;
    private String mTeamComment;
    /**
     * Set and read separately from mMemberRole, and neither value is checked against the other.
     */
    private String mMemberRoleRelationship;

    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String mTeamId) {
        this.mTeamId = mTeamId;
    }

    public String getMemberRole() {
        return mMemberRole;
    }

    public void setMemberRole(String mMemberRole) {
        this.mMemberRole = mMemberRole;
    }

    public String getMemberRoleRelationship() {
        return mMemberRoleRelationship;
    }

    public void setMemberRoleRelationship(String mMemberRoleRelationship) {
        this.mMemberRoleRelationship = mMemberRoleRelationship;
    }

    public String getTeamComment() {
        return mTeamComment;
    }

    public void setTeamComment(String mTeamComment) {
        this.mTeamComment = mTeamComment;
    }

}
