/*
 * Holds one team's record as parsed from JSON by Gson, with a getter and setter per field and no
 * other logic. Every value, including flags, counts, timestamps and ids, is kept as a String, so
 * callers must parse or compare them as text. It implements Serializable, so a whole instance can
 * be written out and read back as one object.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TeamInfo implements Serializable {
    /**
     * The first three fields have no SerializedName, so Gson matches them to the Java field name
     * itself (for example mTeamId) unless the Gson instance sets a naming policy; the snake_case
     * keys used below will not fill them.
     */
    private String mTeamAdministrator;
    private String mTeamId;
    private String mApplicationId;
    @SerializedName("team_name")
    private String mTeamName;
    @SerializedName("team_abbr")
    private String mTeamAbbr;
    @SerializedName("team_gender")
    private String mTeamGender;
    /**
     * A String, not a boolean: whatever text the server sends is kept as is, so a public check
     * must compare against that text.
     */
    @SerializedName("team_is_public")
    private String mTeamIsPublic;
    /**
     * Raw timestamp text; no date parsing happens here.
     */
    @SerializedName("last_update_at")
    private String mLastUpdateAt;
    @SerializedName("sport_id")
    private String mSportId;
    @SerializedName("sport_name")
    private String mSportName;
    @SerializedName("city_id")
    private String mCityId;
    @SerializedName("city_pref_name")
    private String mCityPrefName;
    @SerializedName("city_name")
    private String mCityName;
    @SerializedName("team_hash")
    private String mTeamHash;
    @SerializedName("team_photo")
    private String mTeamPhoto;
    /**
     * A single String, not a list; any count or list it encodes has to be parsed by the caller.
     */
    @SerializedName("team_members")
    private String mTeamMembers;
    @SerializedName("chat_team_key")
    private String mChatTeamKey;

    public String getTeamAdministrator() {
        return mTeamAdministrator;
    }

    public void setTeamAdministrator(String teamAdministrator) {
        mTeamAdministrator = teamAdministrator;
    }

    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String teamId) {
        mTeamId = teamId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }

    public String getChatTeamKey() {
        return mChatTeamKey;
    }

    public void setChatTeamKey(String chatTeamKey) {
        mChatTeamKey = chatTeamKey;
    }

    public String getTeamHash() {
        return mTeamHash;
    }

    public void setTeamHash(String teamHash) {
        mTeamHash = teamHash;
    }

    public String getTeamName() {
        return mTeamName;
    }

    /**
     * From here on each setter's parameter has the same name as the field, so the this. qualifier
     * is what makes the assignment reach the field; without it the parameter would be assigned to
     * itself.
     */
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

}
