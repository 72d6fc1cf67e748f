/*
 * Persists one chat's user details as a Realm object, keyed by chat key, with every attribute
 * stored as a String. Code builds it with one of the argument constructors or fills it through the
 * setters, and Realm uses the empty constructor when it creates instances itself. Because the chat
 * key is the primary key, a second object with the same key conflicts with the stored one when
 * written, so callers must pick between insert and update semantics.
 */
package com.renvetro.ss.teamnote_chatt.ui.realm.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UserDB extends RealmObject{


    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    private String playerName;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    private String comment;

    public String getMemberRoleRelationship() {
        return memberRoleRelationship;
    }

    public void setMemberRoleRelationship(String memberRoleRelationship) {
        this.memberRoleRelationship = memberRoleRelationship;
    }

    private String memberRoleRelationship;

    public String getMemberRole() {
        return memberRole;
    }

    public void setMemberRole(String memberRole) {
        this.memberRole = memberRole;
    }

    private String memberRole;

    public String getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }

    private String isAdmin;

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    private String grade;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Neither argument constructor assigns this field, so it stays null unless setTime is called.
     */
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

    public void setChatKey(String chatKey) {
        this.mChatKey = chatKey;
    }

    /**
     * Realm keeps one object per value of this key. copyToRealm throws on a duplicate key, while
     * copyToRealmOrUpdate overwrites the existing object.
     */
    @PrimaryKey

    private String mChatKey;

    public String getFlag() {
        return mFlag;
    }

    public void setFlag(String flag) {
        mFlag = flag;
    }

    private String mFlag;



    /**
     * Sets only the key and flag; every other field remains null.
     */
    public UserDB(String chatKey, String flag) {
        mChatKey = chatKey;
        mFlag= flag;
    }
    /**
     * Arguments are stored under different names: NickName goes to playerName, UserID to userId
     * and game_code to grade. Note that memberRole comes before isAdmin here, so calls must pass
     * them in that order.
     */
    public UserDB(String chatKey, String flag, String UserID, String memberRole, String isAdmin, String memberRoleRelationship, String comment, String NickName, String game_code) {
        mChatKey = chatKey;
        mFlag= flag;
        userId = UserID;
        this.isAdmin = isAdmin;
        this.memberRole = memberRole;
        this.memberRoleRelationship = memberRoleRelationship;
        this.comment = comment;
        this.playerName = NickName;
        this.grade = game_code;
    }




    /**
     * Realm requires a public no-argument constructor to create managed instances and query
     * results.
     */
    public UserDB() {
    }
}
