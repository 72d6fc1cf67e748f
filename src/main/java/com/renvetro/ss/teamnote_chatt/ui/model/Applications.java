/*
 * Gson model for an application record: the chat user name, the application's id, principal flag,
 * comment, role and role relationship, and a details list of ApplicationResponse entries. It also
 * holds a member's grade and name. Fields are declared between the accessors, which has no effect
 * on how Gson binds them.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

import com.google.gson.annotations.SerializedName;
import com.renvetro.ss.teamnote_chatt.ui.response.ApplicationResponse;

import java.util.List;

public class Applications {

    @SerializedName("chat_username")
    private String mChatUsername;

    private String mGradeMember;

    private String mNameMember;

    public String getGradeMember() {
        return mGradeMember;
    }

    public void setGradeMember(String mGradeMember) {
        this.mGradeMember = mGradeMember;
    }

    public String getNameMember() {
        return mNameMember;
    }

    public void setNameMember(String mNameMember) {
        this.mNameMember = mNameMember;
    }

    @SerializedName("application_id")
    private String mApplicationId;

    public String getChatUsername() {
        return mChatUsername;
    }

    public void setChatUsername(String mChatUsername) {
        this.mChatUsername = mChatUsername;
    }

    /**
     * The principal flag arrives as a String, not a boolean, so callers compare its text
     * themselves.
     */
    @SerializedName("application_is_principal")
    private String mApplicationIsPrincipal;

    public String getApplicationId() {
        return mApplicationId;
    }

    public void setApplicationId(String mApplicationId) {
        this.mApplicationId = mApplicationId;
    }

    public String getApplicationIsPrincipal() {
        return mApplicationIsPrincipal;
    }

    public void setApplicationIsPrincipal(String mApplicationIsPrincipal) {
        this.mApplicationIsPrincipal = mApplicationIsPrincipal;
    }

    public String getApplicationComment() {
        return mApplicationComment;
    }

    public void setApplicationComment(String mApplicationComment) {
        this.mApplicationComment = mApplicationComment;
    }

    public String getApplicationRole() {
        return mApplicationRole;
    }

    public void setApplicationRole(String mApplicationRole) {
        this.mApplicationRole = mApplicationRole;
    }

    public String getApplicationRoleRelationship() {
        return mApplicationRoleRelationship;
    }

    public void setApplicationRoleRelationship(String mApplicationRoleRelationship) {
        this.mApplicationRoleRelationship = mApplicationRoleRelationship;
    }

    @SerializedName("application_comment")
    private String mApplicationComment;
    @SerializedName("application_role")
    private String mApplicationRole;
    @SerializedName("application_role_relationship")
    private String mApplicationRoleRelationship;


    /**
     * Gson leaves this list null when the response has no details key, and makes it an empty list
     * when the array is empty.
     */
    @SerializedName("details")
    private List<ApplicationResponse> appliedUsers;

    public List<ApplicationResponse> getAppliedUsers() {
        return appliedUsers;
    }

    public void setAppliedUsers(List<ApplicationResponse> appliedUsers) {
        this.appliedUsers = appliedUsers;
    }
}
