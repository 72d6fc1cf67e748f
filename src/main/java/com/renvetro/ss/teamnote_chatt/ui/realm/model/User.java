/*
 * Plain in-memory holder for one chat user's details, filled by RealmToObject.convertUser from
 * stored UserDB rows. It does not extend RealmObject, so changing it does not touch the database.
 * The constructors fill only the chat key and flag, and optionally the user id and time; every
 * other field stays null until its setter runs.
 */
package com.renvetro.ss.teamnote_chatt.ui.realm.model;

public class User {

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getMemberRoleRelationship() {
        return memberRoleRelationship;
    }

    public void setMemberRoleRelationship(String memberRoleRelationship) {
        this.memberRoleRelationship = memberRoleRelationship;
    }

    /**
     * convertUser never sets it, so it stays null on users built there.
     */
    private String playerName;

    private String comment;
    private String memberRoleRelationship;
    private String memberRole;

    public String getMemberRole() {
        return memberRole;
    }

    public void setMemberRole(String memberRole) {
        this.memberRole = memberRole;
    }

    public String getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    private String isAdmin;
    private String grade;
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    private String time;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private String userId;
    public String getChatKey() {
        return mChatKey;
    }

    public void setChatKey(String mChatKey) {
        this.mChatKey = mChatKey;
    }

    /**
     * convertUser chooses which users to build by the suffix of this key.
     */
    private String mChatKey;

    public String getFlag() {
        return mFlag;
    }

    public void setFlag(String mFlag) {
        this.mFlag = mFlag;
    }

    /**
     * RealmController.editTime changes only records whose flag is "member".
     */
    private String mFlag;

    public User(String chatKey, String flag) {
        this.mChatKey = chatKey;
        this.mFlag = flag;
    }

    public User(String chatKey, String flag, String userId) {
        this.mChatKey = chatKey;
        this.mFlag = flag;
        this.userId = userId;
    }

    public User(String chatKey, String flag, String userId, String time) {
        this.mChatKey = chatKey;
        this.mFlag = flag;
        this.userId = userId;
        this.time = time;
    }

    /**
     * convertUser uses this one and then fills the fields through setters.
     */
    public User() {
    }
}
