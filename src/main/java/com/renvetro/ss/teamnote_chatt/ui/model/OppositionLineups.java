/*
 * Holds one lineup entry for the opposing side, with the same lineup_ JSON keys and field layout
 * as Lineups, so Gson parses identical payloads into either class. Each field has a plain getter
 * and setter, and there is no other behavior. The two classes share no type, so a value of one
 * cannot be passed where the other is expected without copying fields across.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

import com.google.gson.annotations.SerializedName;

public class OppositionLineups  {

    @SerializedName("lineup_id")
    private int mLineupId;

    @SerializedName("lineup_last_name")
    private String mLineupLastName;

    @SerializedName("lineup_first_name")
    private String mLineupFirstName;

    @SerializedName("lineup_last_name_alphabet")
    private String mLineupLastNameAlphabet;

    @SerializedName("lineup_first_name_alphabet")
    private String mLineupFirstNameAlphabet;

    @SerializedName("lineup_gender")
    private int mLineupGender;

    @SerializedName("lineup_grade")
    private int mLineupGrade;

    @SerializedName("lineup_uniform_number")
    private int mLineupUniformNumber;

    @SerializedName("lineup_player")
    private int mLineupPlayer;

    public int getLineupId() {
        return mLineupId;
    }

    public void setLineupId(int lineupId) {
        this.mLineupId = lineupId;
    }

    public String getLineupLastName() {
        return mLineupLastName;
    }

    public void setLineupLastName(String lineupLastName) {
        this.mLineupLastName = lineupLastName;
    }

    public String getLineupFirstName() {
        return mLineupFirstName;
    }

    public void setLineupFirstName(String lineupFirstName) {
        this.mLineupFirstName = lineupFirstName;
    }

    public String getLineupLastNameAlphabet() {
        return mLineupLastNameAlphabet;
    }

    public void setLineupLastNameAlphabet(String lineupLastNameAlphabet) {
        this.mLineupLastNameAlphabet = lineupLastNameAlphabet;
    }

    public String getLineupFirstNameAlphabet() {
        return mLineupFirstNameAlphabet;
    }

    public void setLineupFirstNameAlphabet(String lineupFirstNameAlphabet) {
        this.mLineupFirstNameAlphabet = lineupFirstNameAlphabet;
    }

    public int getLineupGender() {
        return mLineupGender;
    }

    public void setLineupGender(int lineupGender) {
        this.mLineupGender = lineupGender;
    }

    public int getLineupGrade() {
        return mLineupGrade;
    }

    public void setLineupGrade(int lineupGrade) {
        this.mLineupGrade = lineupGrade;
    }

    public int getLineupUniformNumber() {
        return mLineupUniformNumber;
    }

    public void setLineupUniformNumber(int lineupUniformNumber) {
        this.mLineupUniformNumber = lineupUniformNumber;
    }

    public int getLineupPlayer() {
        return mLineupPlayer;
    }

    public void setLineupPlayer(int lineupPlayer) {
        this.mLineupPlayer = lineupPlayer;
    }
}
