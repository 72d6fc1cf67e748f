/*
 * Holds one team record that Gson fills from JSON keys such as team_id, chat_team_key and
 * applied_users, and that Android can pass between components as a Parcelable. Nearly every field,
 * including ids, member count and the public flag, is kept as a String exactly as received.
 * writeToParcel flattens the fields in a fixed order, the protected Parcel constructor reads them
 * back in that order, and CREATOR calls that constructor to rebuild each instance. The applied
 * users list is the only nested value and travels through Parcel's generic list methods.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Team  implements Parcelable {

    @SerializedName("team_id")
    private String mTeamId;

    @SerializedName("chat_team_key")
    private String mChatTeamKey;

    @SerializedName("team_hash")
    private String mTeamHash;

    @SerializedName("team_name")
    private String mTeamName;

    @SerializedName("team_abbr")
    private String mTeamAbbr;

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

    @SerializedName("team_members")
    private String mTeamMembers;

    @SerializedName("team_gender")
    private String mTeamGender;

    @SerializedName("team_is_public")
    private String mTeamIsPublic;

    @SerializedName("team_photo")
    private String mTeamPhoto;

    @SerializedName("last_update_at")
    private String mLastUpdateAt;

    @SerializedName("team_member_id")
    private String mTeamMemberId;

    @SerializedName("applied_users")
    private ArrayList<AppliedUser> mAppliedUsers;

    @SerializedName("admin")
    private String mAdmin;

    @SerializedName("application_id")
    private String mApplicationId;

    public String getApplicationId() {
        return mApplicationId;
    }

    public void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }

    public String getTeamMemberId() {
        return mTeamMemberId;
    }

    public void setTeamMemberId(String teamMemberId) {
        this.mTeamMemberId = teamMemberId;
    }

    /**
     * Returns the stored list itself, typed as List, so additions or removals through it change
     * this Team.
     */
    public List<AppliedUser> getAppliedUsers() {
        return mAppliedUsers;
    }

    public void setAppliedUsers(ArrayList<AppliedUser> mAppliedUsers) {
        this.mAppliedUsers = mAppliedUsers;
    }

    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String teamId) {
        this.mTeamId = teamId;
    }

    public String getChatTeamKey() {
        return mChatTeamKey;
    }

    public void setChatTeamKey(String chatTeamKey) {
        this.mChatTeamKey = chatTeamKey;
    }

    public String getTeamHash() {
        return mTeamHash;
    }

    public void setTeamHash(String teamHash) {
        this.mTeamHash = teamHash;
    }

    public String getTeamName() {
        return mTeamName;
    }

    public void setTeamName(String teamName) {
        this.mTeamName = teamName;
    }

    public String getTeamAbbr() {
        return mTeamAbbr;
    }

    public void setTeamAbbr(String teamAbbr) {
        this.mTeamAbbr = teamAbbr;
    }

    public String getSportId() {
        return mSportId;
    }

    public void setSportId(String sportId) {
        this.mSportId = sportId;
    }

    public String getSportName() {
        return mSportName;
    }

    public void setSportName(String sportName) {
        this.mSportName = sportName;
    }

    public String getCityId() {
        return mCityId;
    }

    public void setCityId(String cityId) {
        this.mCityId = cityId;
    }

    public String getCityPrefName() {
        return mCityPrefName;
    }

    public void setCityPrefName(String cityPrefName) {
        this.mCityPrefName = cityPrefName;
    }

    public String getCityName() {
        return mCityName;
    }

    public void setCityName(String cityName) {
        this.mCityName = cityName;
    }

    public String getTeamMembers() {
        return mTeamMembers;
    }

    public void setTeamMembers(String teamMembers) {
        this.mTeamMembers = teamMembers;
    }

    public String getTeamGender() {
        return mTeamGender;
    }

    public void setTeamGender(String teamGender) {
        this.mTeamGender = teamGender;
    }

    public String getTeamIsPublic() {
        return mTeamIsPublic;
    }

    public void setTeamIsPublic(String teamIsPublic) {
        this.mTeamIsPublic = teamIsPublic;
    }

    public String getTeamPhoto() {
        return mTeamPhoto;
    }

    public void setTeamPhoto(String teamPhoto) {
        this.mTeamPhoto = teamPhoto;
    }

    public String getLastUpdateAt() {
        return mLastUpdateAt;
    }

    public void setLastUpdateAt(String lastUpdateAt) {
        this.mLastUpdateAt = lastUpdateAt;
    }

    public String getTeamAdministrator() {
        return mAdmin;
    }

    public void setTeamAdministrator(String mAdmin) {
        this.mAdmin = mAdmin;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the flattened form holds no file descriptors.
        return 0;
    }

    /**
     * The write order is the wire format. The Parcel constructor reads the same sequence of
     * sixteen strings, one list and two strings, and any change must be made in both places at the
     * same position.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.mTeamId);
        parcel.writeString(this.mChatTeamKey);
        parcel.writeString(this.mTeamHash);
        parcel.writeString(this.mTeamName);
        parcel.writeString(this.mTeamAbbr);
        parcel.writeString(this.mSportId);
        parcel.writeString(this.mSportName);
        parcel.writeString(this.mCityId);
        parcel.writeString(this.mCityPrefName);
        parcel.writeString(this.mCityName);
        parcel.writeString(this.mTeamMembers);
        parcel.writeString(this.mTeamGender);
        parcel.writeString(this.mTeamIsPublic);
        parcel.writeString(this.mTeamPhoto);
        parcel.writeString(this.mLastUpdateAt);
        parcel.writeString(this.mTeamMemberId);
        // Each element is written with Parcel.writeValue, so every AppliedUser must be a type that
        // writeValue accepts, such as a Parcelable, or writing throws.
        parcel.writeList(this.mAppliedUsers);
        parcel.writeString(mApplicationId);
        parcel.writeString(this.mAdmin);
    }

    public Team() {
    }

    /**
     * Reads run in the exact write order, and one missing or extra read shifts every later field
     * onto the wrong value.
     */
    protected Team(Parcel parcel) {
        this.mTeamId = parcel.readString();
        this.mChatTeamKey = parcel.readString();
        this.mTeamHash = parcel.readString();
        this.mTeamName = parcel.readString();
        this.mTeamAbbr = parcel.readString();
        this.mSportId = parcel.readString();
        this.mSportName = parcel.readString();
        this.mCityId = parcel.readString();
        this.mCityPrefName = parcel.readString();
        this.mCityName = parcel.readString();
        this.mTeamMembers = parcel.readString();
        this.mTeamGender = parcel.readString();
        this.mTeamIsPublic = parcel.readString();
        this.mTeamPhoto = parcel.readString();
        this.mLastUpdateAt = parcel.readString();
        this.mTeamMemberId = parcel.readString();
        // The list is created before reading and readList appends into it, so after unparceling
        // this field is never null, even if it was null when written.
        this.mAppliedUsers = new ArrayList<>();
        // Passing the AppliedUser class loader lets Parcel resolve that type when it rebuilds each
        // element.
        parcel.readList(mAppliedUsers, AppliedUser.class.getClassLoader());
        // These reads come after the list, matching the order of the last writes in
        // writeToParcel.
        this.mApplicationId = parcel.readString();
        this.mAdmin = parcel.readString();

    }

    /**
     * Android finds this field by the name CREATOR through reflection, so it must stay public,
     * static and final under that name.
     */
    public static final Parcelable.Creator<Team> CREATOR = new Parcelable.Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel parcel) {
            return new Team(parcel);
        }

        @Override
        public Team[] newArray(int i) {
            // Returns an array of i null slots, used when a Parcel holds an array of Team objects.
            return new Team[i];
        }
    };
}
