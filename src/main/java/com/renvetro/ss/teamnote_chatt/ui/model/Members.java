/*
 * Holds one team member record read by Gson. It mixes fields filled from JSON keys such as
 * team_member_id and chat_username with two display fields, name and grade, that carry no key
 * annotation. Apart from plain getters and setters there is no logic, so values keep whatever form
 * the JSON gave them. The applied_users array is mapped into AppliedUserResponse objects from the
 * response package.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

import com.google.gson.annotations.SerializedName;
import com.renvetro.ss.teamnote_chatt.ui.response.AppliedUserResponse;

import java.util.List;

public class Members  {

    @SerializedName("team_member_id")
    private String mTeamMemberId;

    @SerializedName("member_role")
    private String mMemberRole;

    @SerializedName("member_role_relationship")
    private String mMemberRoleRelationship;

    @SerializedName("team_introduction")
    private String mTeamIntroduction;

    @SerializedName("chat_username")
    private String mChatUsername;

    /**
     * This is an int, while Team keeps its admin key as a String, so code that moves the value
     * between the two must convert it.
     */
    @SerializedName("team_administrator")
    private int teamAdministrator;

    /**
     * Stays null rather than empty when the applied_users key is missing, so callers should check
     * before iterating. The getter returns the stored list itself, so changes through it affect
     * this object.
     */
    @SerializedName("applied_users")
    private List<AppliedUserResponse> appliedUsers;

    private String mNameMember;

    private String mGradeMember;


    public String getGradeMember() {
        return mGradeMember;
    }

    public void setGradeMember(String gradeMember) {
        mGradeMember = gradeMember;
    }

    public String getNameMember() {
        return mNameMember;
    }

    public void setNameMember(String nameMember) {
        mNameMember = nameMember;
    }

    public String getChatUsername() {
        return mChatUsername;
    }

    public void setChatUsername(String chatUsername) {
        this.mChatUsername = chatUsername;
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

    public int getTeamAdministrator() {
        return teamAdministrator;
    }

    public void setTeamAdministrator(int teamAdministrator) {
        this.teamAdministrator = teamAdministrator;
    }

    public List<AppliedUserResponse> getAppliedUsers() {
        return appliedUsers;
    }

    public void setAppliedUsers(List<AppliedUserResponse> appliedUsers) {
        this.appliedUsers = appliedUsers;
    }
}
