/*
 * Holds a quarter-based score panel snapshot decoded by Gson, with both teams' names,
 * abbreviations, scores and foul counts. Unlike the baseball and soccer panels, every value here
 * is a String, scores and counts included, so the UI can show them as received but any arithmetic
 * needs parsing first. The fields have package access, and each accessor only reads or writes its
 * field.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads a numeric JSON score into these String fields as its text, so 42 becomes "42".
 * Callers comparing scores must parse with Integer.parseInt and handle a null or non-numeric
 * value.
 */
public class SyncScorePanelResponse {
    // クォーター
    @SerializedName("quater")
    String mQuater;
    // チーム名
    @SerializedName("team_name")
    String mTeamName;
    // チーム略称
    @SerializedName("team_abbr")
    String mTeamAbrr;
    // チーム得点
    @SerializedName("team_score")
    String mTeamScore;
    // チームファウル数
    @SerializedName("team_foul_count")
    String mTeamFoulCount;
    // 相手チーム名
    @SerializedName("opposition_team_name")
    String mOppositionTeamName;
    // 相手チーム略称
    @SerializedName("opposition_team_abbr")
    String mOppositionTeamAbbr;
    // 相手チーム得点
    @SerializedName("opposition_team_score")
    String mOppositionTeamScore;
    // 相手チームファウル数
    @SerializedName("opposition_team_foul_count")
    String mOppositionTeamFoulCount;

    /**
     * The JSON key and the accessor names both use the spelling quater. Renaming the field or
     * methods is safe for decoding because the annotation alone fixes the key.
     */
    public String getQuater() {
        return mQuater;
    }

    public void setQuater(String mQuater) {
        this.mQuater = mQuater;
    }

    public String getTeamName() {
        return mTeamName;
    }

    public void setTeamName(String mTeamName) {
        this.mTeamName = mTeamName;
    }

    public String getTeamAbbr() {
        return mTeamAbrr;
    }

    public void setTeamAbbr(String mTeamAbrr) {
        this.mTeamAbrr = mTeamAbrr;
    }

    public String getTeamScore() {
        return mTeamScore;
    }

    public void setTeamScore(String mTeamScore) {
        this.mTeamScore = mTeamScore;
    }

    public String getTeamFoulCount() {
        return mTeamFoulCount;
    }

    public void setTeamFoulCount(String mTeamFoulCount) {
        this.mTeamFoulCount = mTeamFoulCount;
    }

    public String getOppositionTeamName() {
        return mOppositionTeamName;
    }

    public void setOppositionTeamName(String mOppositionTeamName) {
        this.mOppositionTeamName = mOppositionTeamName;
    }

    public String getOppositionTeamAbbr() {
        return mOppositionTeamAbbr;
    }

    public void setOppositionTeamAbbr(String mOppositionTeamAbbr) {
        this.mOppositionTeamAbbr = mOppositionTeamAbbr;
    }

    public String getOppositionTeamScore() {
        return mOppositionTeamScore;
    }

    public void setOppositionTeamScore(String mOppositionTeamScore) {
        this.mOppositionTeamScore = mOppositionTeamScore;
    }

    public String getOppositionTeamFoulCount() {
        return mOppositionTeamFoulCount;
    }

    public void setOppositionTeamFoulCount(String mOppositionTeamFoulCount) {
        this.mOppositionTeamFoulCount = mOppositionTeamFoulCount;
    }

}
