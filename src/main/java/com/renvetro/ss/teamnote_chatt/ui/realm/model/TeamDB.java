/*
 * Realm-persisted record for one team, kept as a table whose columns are the private string fields
 * below and keyed by mTeamId. Every field is a String, including ids, the public flag and the
 * timestamp that RealmController.checkChange compares. RealmController saves these objects with
 * insertOrUpdate and edits them field by field through the setters, and RealmToObject reads them
 * through the getters to build a Team.
 */
package com.renvetro.ss.teamnote_chatt.ui.realm.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class TeamDB extends RealmObject {

    public String getTeamId() {
        return mTeamId;
    }
    public void setTeamId(String mTeamId) {
        this.mTeamId = mTeamId;
    }
    /**
     * Primary key: saving another object with the same id replaces the stored one, and lookups by
     * it in RealmController find at most one row.
     */
    @PrimaryKey
    private String mTeamId;
    private String mChatTeamKey;
    private String mTeamHash;

    public String getChatTeamKey() {
        return mChatTeamKey;
    }

    public void setChatTeamKey(String mChatTeamKey) {
        this.mChatTeamKey = mChatTeamKey;
    }

    public String getTeamHash() {
        return mTeamHash;
    }

    public void setTeamHash(String mTeamHash) {
        this.mTeamHash = mTeamHash;
    }

    public String getTeamName() {
        return mTeamName;
    }

    public void setTeamName(String mTeamName) {
        this.mTeamName = mTeamName;
    }

    public String getTeamAbbr() {
        return mTeamAbbr;
    }

    public void setTeamAbbr(String mTeamAbbr) {
        this.mTeamAbbr = mTeamAbbr;
    }

    public String getSportId() {
        return mSportId;
    }

    public void setSportId(String mSportId) {
        this.mSportId = mSportId;
    }

    public String getSportName() {
        return mSportName;
    }

    public void setSportName(String mSportName) {
        this.mSportName = mSportName;
    }

    public String getCityId() {
        return mCityId;
    }

    public void setCityId(String mCityId) {
        this.mCityId = mCityId;
    }

    public String getCityPrefName() {
        return mCityPrefName;
    }

    public void setCityPrefName(String mCityPrefName) {
        this.mCityPrefName = mCityPrefName;
    }

    public String getCityName() {
        return mCityName;
    }

    public void setCityName(String mCityName) {
        this.mCityName = mCityName;
    }

    public String getTeamMembers() {
        return mTeamMembers;
    }

    public void setTeamMembers(String mTeamMembers) {
        this.mTeamMembers = mTeamMembers;
    }

    public String getTeamGender() {
        return mTeamGender;
    }

    public void setTeamGender(String mTeamGender) {
        this.mTeamGender = mTeamGender;
    }

    public String getTeamIsPublic() {
        return mTeamIsPublic;
    }

    public void setTeamIsPublic(String mTeamIsPublic) {
        this.mTeamIsPublic = mTeamIsPublic;
    }

    public String getTeamPhoto() {
        return mTeamPhoto;
    }

    public void setTeamPhoto(String mTeamPhoto) {
        this.mTeamPhoto = mTeamPhoto;
    }

    public String getLastUpdateAt() {
        return mLastUpdateAt;
    }

    public void setLastUpdateAt(String mLastUpdateAt) {
        this.mLastUpdateAt = mLastUpdateAt;
    }
    private String mTeamName;
    private String mTeamAbbr;
    private String mSportId;
    private String mSportName;
    private String mCityId;
    private String mCityPrefName;
    private String mCityName;

    public String getTeamMemberId() {
        return mTeamMemberId;
    }

    public void setTeamMemberId(String mTeamMemberId) {
        this.mTeamMemberId = mTeamMemberId;
    }

    private String mTeamMemberId;
    private String mTeamMembers;
    private String mTeamGender;
    private String mTeamIsPublic;
    private String mTeamPhoto;
    /**
     * Compared by exact string equality in checkChange to decide whether a team has changed.
     */
    private String mLastUpdateAt;

    public String getApplicationId() {
        return mApplicationId;
    }

    public void setApplicationId(String mApplicationId) {
        this.mApplicationId = mApplicationId;
    }

    /**
     * The full constructor, editTeam and convertTeam all leave it alone; only setApplicationId
     * writes it.
     */
    private String mApplicationId;
    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public TeamDB(){}

    /**
     * Sets every field except mTeamMemberId and mApplicationId; the chat team key is the last
     * argument even though its field comes second, so positional calls must follow this parameter
     * order.
     */
    public TeamDB(String teamId, String teamHash, String teamName, String teamAbbr, String sportId, String sportName ,
                  String cityId, String cityPrefName, String cityName, String teamMembers, String teamGender,
                  String teamIsPublic, String teamPhoto , String lastUpdateAt , String chatteamKey) {
        this.mTeamId = teamId;
        this.mChatTeamKey = chatteamKey;
        this.mTeamHash = teamHash;
        this.mTeamName = teamName;
        this.mTeamAbbr = teamAbbr;
        this.mSportId = sportId;
        this.mSportName = sportName;
        this.mCityId = cityId;
        this.mCityPrefName = cityPrefName;
        this.mCityName = cityName;
        this.mTeamMembers = teamMembers;
        this.mTeamGender = teamGender;
        this.mTeamIsPublic = teamIsPublic;
        this.mTeamPhoto = teamPhoto;
        this.mLastUpdateAt = lastUpdateAt;

    }
}
