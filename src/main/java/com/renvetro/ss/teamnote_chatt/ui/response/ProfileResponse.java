/*
 * Holds one user profile decoded by Gson from a JSON object. Each @SerializedName key fills its
 * field, and the nested photo object is decoded into a PhotoResponse in the same pass. Getters
 * return fields as stored and setters only overwrite them, so nothing here checks or converts a
 * value.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

public class ProfileResponse {
    @SerializedName("mode")
    private String mMode;
    /**
     * user_id is a primitive int, so a reply that omits the key reads back as 0 rather than null;
     * for example {} gives getUserId() 0 while {"user_id": 12} gives 12.
     */
    @SerializedName("user_id")
    private int mUserId;
    @SerializedName("login_email")
    private String mLoginEmail;
    @SerializedName("user")
    private String mUser;
    /**
     * Left null when the photo key is missing or null, so callers of getPhoto must check before
     * reading the nested object.
     */
    @SerializedName("photo")
    private PhotoResponse mPhoto;
    @SerializedName("status")
    private String mStatus;
    @SerializedName("detail")
    private String mDetail;
    @SerializedName("nickname")
    private String mNickname;
    @SerializedName("first_name")
    private String mFirstName;
    @SerializedName("last_name")
    private String mLastName;
    /**
     * The alphabet name fields come from their own keys and are never derived from first_name or
     * last_name here.
     */
    @SerializedName("first_name_alphabet")
    private String mFirstNameAlphabet;
    @SerializedName("last_name_alphabet")
    private String mLastNameAlphabet;
    /**
     * The birthday is kept as raw text with no date parsing, so any format check is up to the
     * caller.
     */
    @SerializedName("birthday")
    private String mBirthday;
    @SerializedName("gender")
    private String mGender;
    @SerializedName("grade")
    private String mGrade;

    public String getLoginEmail() {
        return mLoginEmail;
    }

    public void setLoginEmail(String mLoginEmail) {
        this.mLoginEmail = mLoginEmail;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String mDetail) {
        this.mDetail = mDetail;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public String getMode() {
        return mMode;
    }

    public void setMode(String mMode) {
        this.mMode = mMode;
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String mUser) {
        this.mUser = mUser;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String mNickname) {
        this.mNickname = mNickname;
    }

    public PhotoResponse getPhoto() {
        return mPhoto;
    }

    public void setPhoto(PhotoResponse mPhoto) {
        this.mPhoto = mPhoto;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int mUserId) {
        this.mUserId = mUserId;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastNameAlphabet() {
        return mLastNameAlphabet;
    }

    public void setLastNameAlphabet(String lastNameAlphabet) {
        this.mLastNameAlphabet = lastNameAlphabet;
    }

    public String getFirstNameAlphabet() {
        return mFirstNameAlphabet;
    }

    public void setFirstNameAlphabet(String firstNameAlphabet) {
        this.mFirstNameAlphabet = firstNameAlphabet;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setBirthday(String birthday) {
        this.mBirthday = birthday;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        this.mGender = gender;
    }

    public String getGrade() {
        return mGrade;
    }

    public void setGrade(String grade) {
        this.mGrade = grade;
    }
}
