/*
 * Holds the player and team values for a deputy-application update request as plain Strings. Every
 * field starts null and is set and read only through its own accessor pair, so the class applies
 * no checks or defaults of its own.
 */
package com.renvetro.ss.teamnote_chatt.ui.request;

public class UpdateObjectApplyDeputyRequest {

    private String mAppliedUserRelationship;
    private String mPlayerGender;
    private String mPlayerGrade;
    private String mLayerLastName;
    private String mPlayerBirthday;
    private String mPlayerLastNameAlphabet;
    private String mPlayerFirstNameAlphabet;
    private String mPlayerFirstName;
    /**
     * Identifies the team member the request applies to, kept apart from the team id.
     */
    private String mTeamMemberId;

    /**
     * Reads mTeamId, which is declared at the end of the class.
     */
    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String mTeamId) {
        this.mTeamId = mTeamId;
    }

    public String getTeamMemberId() {
        return mTeamMemberId;
    }

    public void setTeamMemberId(String mTeamMemberId) {
        this.mTeamMemberId = mTeamMemberId;
    }

    public String getPlayerFirstName() {

        return mPlayerFirstName;
    }

    public void setPlayerFirstName(String mPlayerFirstName) {
        this.mPlayerFirstName = mPlayerFirstName;
    }

    /**
     * The getter and setter names follow the field name mLayerLastName, so callers must use those
     * exact names for the last-name value.
     */
    public String getLayerLastName() {
        return mLayerLastName;
    }

    public void setLayerLastName(String mLayerLastName) {
        this.mLayerLastName = mLayerLastName;
    }

    /**
     * The alphabet first and last names are stored apart from the plain name fields, and no code
     * here links them.
     */
    public String getPlayerFirstNameAlphabet() {
        return mPlayerFirstNameAlphabet;
    }

    public void setPlayerFirstNameAlphabet(String mPlayerFirstNameAlphabet) {
        this.mPlayerFirstNameAlphabet = mPlayerFirstNameAlphabet;
    }

    public String getPlayerLastNameAlphabet() {
        return mPlayerLastNameAlphabet;
    }

    public void setPlayerLastNameAlphabet(String mPlayerLastNameAlphabet) {
        this.mPlayerLastNameAlphabet = mPlayerLastNameAlphabet;
    }

    public String getPlayerBirthday() {
        return mPlayerBirthday;
    }

    public void setPlayerBirthday(String mPlayerBirthday) {
        this.mPlayerBirthday = mPlayerBirthday;
    }

    public String getPlayerGrade() {
        return mPlayerGrade;
    }

    public void setPlayerGrade(String mPlayerGrade) {
        this.mPlayerGrade = mPlayerGrade;
    }

    public String getPlayerGender() {
        return mPlayerGender;
    }

    public void setPlayerGender(String mPlayerGender) {
        this.mPlayerGender = mPlayerGender;
    }

    /**
     * Holds the applying user's relationship as free text.
     */
    public String getAppliedUserRelationship() {
        return mAppliedUserRelationship;
    }

    public void setAppliedUserRelationship(String mAppliedUserRelationship) {
        this.mAppliedUserRelationship = mAppliedUserRelationship;
    }

    private String mTeamId;

}
