/*
 * Holds a team membership record plus the users who applied to that team, decoded by Gson from one
 * JSON object. The applied_users array is decoded into AppliedUserResponse items. Every scalar is
 * kept as a String, including the member id, unlike the Integer id in TeamMemberResponse, so code
 * moving an id between them must convert it.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserProfileTeamAppliedResponse {
    @SerializedName("team_member_id")
    private String mTeamMemberId;
    @SerializedName("member_role")
    private String mMemberRole;
    @SerializedName("member_role_relationship")
    private String mMemberRoleRelationship;
    @SerializedName("team_introduction")
    private String mTeamIntroduction;
    @SerializedName("team_administrator")
    private String mTeamAdministrator;
    /**
     * Null when applied_users is missing, while an empty JSON array gives an empty list, so a null
     * check and an isEmpty check cover different cases.
     */
    @SerializedName("applied_users")
    private List<AppliedUserResponse> appliedUsers;

    /**
     * Gson uses this no-argument constructor to create the instance before it sets the fields.
     */
    public UserProfileTeamAppliedResponse() {
        //do nothing
    }

    public String getTeamMemberId() {
        return mTeamMemberId;
    }

    public void setTeamMemberId(String teamMemberId) {
        this.mTeamMemberId = teamMemberId;
    }

    public String getMemberRole() {
        return mMemberRole;
    }

    public void setMemberRole(String memberRole) {
        this.mMemberRole = memberRole;
    }

    public String getMemberRoleRelationship() {
        return mMemberRoleRelationship;
    }

    public void setMemberRoleRelationship(String memberRoleRelationship) {
        this.mMemberRoleRelationship = memberRoleRelationship;
    }

    public String getTeamIntroduction() {
        return mTeamIntroduction;
    }

    public void setTeamIntroduction(String teamIntroduction) {
        this.mTeamIntroduction = teamIntroduction;
    }

    public String getTeamAdministrator() {
        return mTeamAdministrator;
    }

    public void setTeamAdministrator(String teamAdministrator) {
        this.mTeamAdministrator = teamAdministrator;
    }

    public List<AppliedUserResponse> getAppliedUsers() {
        return appliedUsers;
    }

    public void setAppliedUsers(List<AppliedUserResponse> appliedUsers) {
        this.appliedUsers = appliedUsers;
    }

}
