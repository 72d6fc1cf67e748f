/*
 * Holds a score panel snapshot with halves and penalty-kick scores, decoded by Gson: names,
 * abbreviations, regular and PK scores for both teams, the current half, and timing for that half.
 * The timing values arrive as text (half start time, server time and elapsed seconds), and nothing
 * here parses them, so a caller that wants a running clock must do it. Numeric values are boxed
 * Integers that read null when absent.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

public class SyncSoccerScorePanelScorePanelResponse {
    @SerializedName("team_name")
    String mTeamName;
    @SerializedName("team_score")
    Integer mTeamScore;
    @SerializedName("opposition_team_name")

    String mOppostionTeamName;
    @SerializedName("team_abbr")
    String mTeamAbrr;
    @SerializedName("opposition_team_abbr")
    String mOppositionTeamAbbr;
    @SerializedName("opposition_team_score")
    Integer mOppositionTeamScore;
    /**
     * PK scores are kept apart from the regular scores and are null when the key is absent, so a
     * display that adds or shows them must handle null.
     */
    @SerializedName("team_pk_score")
    Integer mTeamPkScore;
    @SerializedName("opposition_team_pk_score")
    Integer mOppositionTeamPkScore;
    @SerializedName("half")
    Integer mHalf;
    @SerializedName("half_start_datetime")
    String mHalfStartDateTime;
    /**
     * Both datetimes are raw strings in whatever format the server sends. The caller must parse
     * them before subtracting; for instance, a start of 10:00:00 and a server time of 10:12:30
     * give 750 seconds.
     */
    @SerializedName("server_datetime")
    String mServerDateTime;
    /**
     * Elapsed seconds is text, so "750" must be parsed before use, and a null or non-numeric value
     * makes Integer.parseInt throw.
     */
    @SerializedName("half_elapsed_sec")
    String mHalfElapsedSec;

    public String getTeamName() {
        return mTeamName;
    }

    public void setTeamName(String mTeamName) {
        this.mTeamName = mTeamName;
    }

    public Integer getTeamScore() {
        return mTeamScore;
    }

    public void setTeamScore(Integer mTeamScore) {
        this.mTeamScore = mTeamScore;
    }

    public String getOppositionTeamName() {
        return mOppostionTeamName;
    }

    public void setOppositionTeamName(String mOppostionTeamName) {
        this.mOppostionTeamName = mOppostionTeamName;
    }

    public String getTeamAbbr() {
        return mTeamAbrr;
    }

    public void setTeamAbbr(String mTeamAbrr) {
        this.mTeamAbrr = mTeamAbrr;
    }

    public String getOppositionTeamAbbr() {
        return mOppositionTeamAbbr;
    }

    public void setOppositionTeamAbbr(String mOppositionTeamAbbr) {
        this.mOppositionTeamAbbr = mOppositionTeamAbbr;
    }

    public Integer getOppositionTeamScore() {
        return mOppositionTeamScore;
    }

    public void setOppositionTeamScore(Integer mOppositionTeamScore) {
        this.mOppositionTeamScore = mOppositionTeamScore;
    }

    public Integer getTeamPkScore() {
        return mTeamPkScore;
    }

    public void setTeamPkScore(Integer mTeamPkScore) {
        this.mTeamPkScore = mTeamPkScore;
    }

    public Integer getHalf() {
        return mHalf;
    }

    public void setHalf(Integer mHalf) {
        this.mHalf = mHalf;
    }

    public String getHalfStartDateTime() {
        return mHalfStartDateTime;
    }

    public void setHalfStartDateTime(String mHalfStartDateTime) {
        this.mHalfStartDateTime = mHalfStartDateTime;
    }

    public String getServerDateTime() {
        return mServerDateTime;
    }

    public void setServerDateTime(String mServerDateTime) {
        this.mServerDateTime = mServerDateTime;
    }

    public Integer getOppositionTeamPkScore() {
        return mOppositionTeamPkScore;
    }

    public void setOppositionTeamPkScore(Integer mOppositionTeamPkScore) {
        this.mOppositionTeamPkScore = mOppositionTeamPkScore;
    }

    public String getHalfElapsedSec() {
        return mHalfElapsedSec;
    }

    public void setHalfElapsedSec(String mHalfElapsedSec) {
        this.mHalfElapsedSec = mHalfElapsedSec;
    }
}
