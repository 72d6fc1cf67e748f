/*
 * Family member record that Gson fills from JSON and that Android can pass between components as a
 * Parcelable. Values arrive through Gson, through the no-argument constructor plus setters, or
 * through the eight-argument constructor. writeToParcel and the Parcel constructor round-trip all
 * eleven string fields, and CREATOR rebuilds instances from a Parcel by calling that protected
 * constructor.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Family implements Parcelable {

    @SerializedName("team_member_id")
    private String mAppliedTeamMemberId;

    public Family() {
    }

    /**
     * Sets only the eight given fields; birthday, team id and applied team member id stay null
     * until their setters run. Arguments are positional, so mSurname comes first and mYear last.
     */
    public Family(String mSurname, String mName, String mFirstName, String mLastName, String mRelationship, String mGender, String mGrade, String mYear) {
        this.mSurname = mSurname;
        this.mName = mName;
        this.mFirstName = mFirstName;
        this.mLastName = mLastName;
        this.mRelationship = mRelationship;
        this.mGender = mGender;
        this.mGrade = mGrade;
        this.mYear = mYear;
    }

    private String mTeamId;

    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String mTeamId) {
        this.mTeamId = mTeamId;
    }

    /**
     * The field named mSurname holds the first_name_jp value and is reached through
     * getFirstNameJP, while mName holds last_name_jp through getLastNameJP; go by the JSON keys
     * and accessors, not the field names.
     */
    @SerializedName("first_name_jp")
    private String mSurname;

    @SerializedName("last_name_jp")
    private String mName;

    @SerializedName("first_name")
    private String mFirstName;
    @SerializedName("last_name")
    private String mLastName;

    public String getFirstNameJP() {
        return mSurname;
    }

    public void setFirstNameJP(String mSurname) {
        this.mSurname = mSurname;
    }

    public String getLastNameJP() {
        return mName;
    }

    public void setLastNameJP(String mName) {
        this.mName = mName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public String getRelationship() {
        return mRelationship;
    }

    public void setRelationship(String mRelationship) {
        this.mRelationship = mRelationship;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String mGender) {
        this.mGender = mGender;
    }

    public String getGrade() {
        return mGrade;
    }

    public void setGrade(String mGrade) {
        this.mGrade = mGrade;
    }

    public String getYear() {
        return mYear;
    }

    public void setYear(String mYear) {
        this.mYear = mYear;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setBirthday(String mBirthday) {
        this.mBirthday = mBirthday;
    }

    public String getAppliedTeamMemberId() {
        return mAppliedTeamMemberId;
    }

    public void setAppliedTeamMemberId(String mAppliedTeamMemberId) {
        this.mAppliedTeamMemberId = mAppliedTeamMemberId;
    }

    @SerializedName("relationship")
    private String mRelationship;
    @SerializedName("gender")
    private String mGender;
    /**
     * mGrade is bound to the JSON key scholastic, not grade.
     */
    @SerializedName("scholastic")
    private String mGrade;
    @SerializedName("birthday")
    private String mBirthday;
    @SerializedName("year")
    private String mYear;


    /**
     * Reads eleven strings in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field on one side without the other shifts every later value into the wrong
     * field.
     */
    protected Family(Parcel in) {
        mAppliedTeamMemberId = in.readString();
        mSurname = in.readString();
        mName = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mRelationship = in.readString();
        mGender = in.readString();
        mGrade = in.readString();
        mBirthday = in.readString();
        mYear = in.readString();
        mTeamId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAppliedTeamMemberId);
        dest.writeString(mSurname);
        dest.writeString(mName);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mRelationship);
        dest.writeString(mGender);
        dest.writeString(mGrade);
        dest.writeString(mBirthday);
        dest.writeString(mYear);
        dest.writeString(mTeamId);
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Family> CREATOR = new Creator<Family>() {
        @Override
        public Family createFromParcel(Parcel in) {
            return new Family(in);
        }

        // Returns an array of nulls of the requested size, as the Parcelable array protocol
        // expects.
        @Override
        public Family[] newArray(int size) {
            return new Family[size];
        }
    };
}
