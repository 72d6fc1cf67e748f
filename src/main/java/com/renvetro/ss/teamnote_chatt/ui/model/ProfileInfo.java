/*
 * A plain holder of string fields, each starting as null and set through its setter as given, with
 * no checks. Only userId has a getter, so the other values are read back only through the stored
 * JSON form.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

/**
 * The user's own profile as ProfileSharePreferences keeps it (as JSON): names in Japanese and in
 * the alphabet, grade, gender, birthday, photo, role and the user id.
 */
public class ProfileInfo {

    /**
     * lastNameJP and firstNameJP hold the Japanese names, while lastName and firstName hold the
     * alphabet ones.
     */
    private String lastNameJP;
    private String firstNameJP;
    private String lastName;
    private String firstName;
    private String scholastic;
    private String gender;
    private String birthday;
    private String userId;
    private String photo;
    private String type;
    private String relationship;
    private String role;

    public void setLastNameJP(String lastNameJP) {
        this.lastNameJP = lastNameJP;
    }

    public void setFirstNameJP(String firstNameJP) {
        this.firstNameJP = firstNameJP;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setScholastic(String scholastic) {
        this.scholastic = scholastic;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * The only accessor for reading a value; each other field has a setter alone.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
