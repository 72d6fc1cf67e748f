/*
 * Gson holder for a user profile reply: status, detail and mode strings, a user string, first and
 * last names with their alphabet forms, and birthday, gender, photo, nickname and grade as
 * strings. It also holds a numeric user_id, a username and a login email. Accessors only read and
 * replace the fields, and nothing is validated or derived.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

public class ProfileBeginResponse {
    /**
     * Status and detail stay plain strings; this class does not map them to success or failure.
     */
    @SerializedName("status")
    private String mStatus;
    @SerializedName("detail")
    private String mDetail;
    @SerializedName("mode")
    private String mMode;
    /**
     * user and username are distinct keys mapped to mUser and mUserName, so getUser and
     * getUserName return different fields.
     */
    @SerializedName("user")
    private String mUser;
    @SerializedName("first_name")
    private String mFirstName;
    @SerializedName("first_name_alphabet")
    private String mFirstNameAlphabet;
    @SerializedName("last_name")
    private String mLastName;
    @SerializedName("last_name_alphabet")
    private String mLastNameAlphabet;
    /**
     * Birthday stays a raw string; no date parsing happens here.
     */
    @SerializedName("birthday")
    private String mBirthday;
    @SerializedName("gender")
    private String mGender;
    /**
     * The photo is kept as a string; its content is not interpreted by this class.
     */
    @SerializedName("photo")
    private String mPhoto;
    @SerializedName("nickname")
    private String mNickname;
    @SerializedName("grade")
    private String mGrade;
    /**
     * The only int field, so a missing user_id key reads as 0 rather than null.
     */
    @SerializedName("user_id")
    private int mUserId;
    @SerializedName("username")
    private String mUserName;
    /**
     * Read from login_email and returned exactly as sent.
     */
    @SerializedName("login_email")
    private String mLoginEmail;

    public String getLoginEmail() {
        return mLoginEmail;
    }

    public void setLoginEmail(String loginEmail) {
        mLoginEmail = loginEmail;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getMode() {
        return mMode;
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        mUser = user;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getPhoto() {
        return mPhoto;
    }

    public void setPhoto(String photo) {
        mPhoto = photo;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastNameAlphabet() {
        return mLastNameAlphabet;
    }

    public void setLastNameAlphabet(String lastNameAlphabet) {
        mLastNameAlphabet = lastNameAlphabet;
    }

    public String getFirstNameAlphabet() {
        return mFirstNameAlphabet;
    }

    public void setFirstNameAlphabet(String firstNameAlphabet) {
        mFirstNameAlphabet = firstNameAlphabet;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setBirthday(String birthday) {
        mBirthday = birthday;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public String getGrade() {
        return mGrade;
    }

    public void setGrade(String grade) {
        mGrade = grade;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }
}
