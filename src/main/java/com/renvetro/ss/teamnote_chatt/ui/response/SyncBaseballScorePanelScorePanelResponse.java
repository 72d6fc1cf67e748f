/*
 * Holds one snapshot of a baseball score panel as Gson decodes it from JSON: inning state, both
 * teams' names and scores, base runners, the count and the current batter. Every number is a boxed
 * Integer, so a key that is missing or null reads back as null rather than 0. Getters return
 * fields as stored and setters overwrite them, with no range checks or conversion. The fields have
 * package access, so classes in this package can also read them directly.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

public class SyncBaseballScorePanelScorePanelResponse {
    /**
     * Unboxing any of these Integer fields, as in int inning = getInning(), throws
     * NullPointerException when the key was absent, so check for null first.
     */
    @SerializedName("inning")
    Integer mInning;
    @SerializedName("top_bottom")
    String mTopBottom;
    @SerializedName("game_status")
    Integer mStatus;
    @SerializedName("opposition")
    Integer mOpposition;
    @SerializedName("team_name")
    String mTeamName;
    /**
     * The blank line after this annotation does not matter; the annotation still binds to the
     * field below it.
     */
    @SerializedName("opposition_team_name")

    String mOppostionTeamName;
    @SerializedName("team_abbr")
    String mTeamAbrr;
    @SerializedName("opposition_team_abbr")
    String mOppositionTeamAbbr;
    @SerializedName("team_score")
    Integer mTeamScore;
    @SerializedName("opposition_team_score")
    Integer mOppositionTeamScore;
    /**
     * Each base is decoded as a number, not a boolean, so whatever values the server uses pass
     * through unchanged.
     */
    @SerializedName("first_base")
    Integer mFirstBase;
    @SerializedName("second_base")
    Integer mSecondBase;
    @SerializedName("third_base")
    Integer mThirdBase;
    @SerializedName("strike_count")
    Integer mStrikeCount;
    @SerializedName("ball_count")
    Integer mBallCount;
    @SerializedName("out_count")
    Integer mOutCount;
    @SerializedName("batter_name")
    String mBatterName;
    /**
     * The batting order is kept as text, and this class offers only a getter for it, so it is set
     * only by Gson or by code in this package writing the field.
     */
    @SerializedName("batter_order")
    String mSBatterOrder;
    @SerializedName("batter_uniform_number")
    String mBatterUniformNo;

    public Integer getStatus() {
        return mStatus;
    }

    public void setStatus(Integer status) {
        this.mStatus = status;
    }

    public Integer getInning() {
        return mInning;
    }

    public void setInning(Integer mInning) {
        this.mInning = mInning;
    }

    public String getTopBottom() {
        return mTopBottom;
    }

    public void setTopBottom(String topBottom) {
        this.mTopBottom = topBottom;
    }

    public Integer getOpposition() {
        return mOpposition;
    }

    public void setOpposition(Integer mOpposition) {
        this.mOpposition = mOpposition;
    }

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

    public Integer getFirstBase() {
        return mFirstBase;
    }

    public void setFirstBase(Integer mFirstBase) {
        this.mFirstBase = mFirstBase;
    }

    public Integer getSecondBase() {
        return mSecondBase;
    }

    public void setSecondBase(Integer mSecondBase) {
        this.mSecondBase = mSecondBase;
    }

    public Integer getThirdBase() {
        return mThirdBase;
    }

    public void setThirdBase(Integer mThirdBase) {
        this.mThirdBase = mThirdBase;
    }

    public Integer getStrikeCount() {
        return mStrikeCount;
    }

    public void setStrikeCount(Integer mStrikeCount) {
        this.mStrikeCount = mStrikeCount;
    }

    public Integer getBallCount() {
        return mBallCount;
    }

    public void setBallCount(Integer mBallCount) {
        this.mBallCount = mBallCount;
    }

    public Integer getOutCount() {
        return mOutCount;
    }

    public void setOutCount(Integer mOutCount) {
        this.mOutCount = mOutCount;
    }

    public String getBatterName() {
        return mBatterName;
    }

    public void setBatterName(String mBatterName) {
        this.mBatterName = mBatterName;
    }

    /**
     * The String in the name reflects that the batting order is returned as received text, not
     * parsed to a number.
     */
    public String getBatterOrderString() {
        return mSBatterOrder;
    }


    public String getBatterUniformNo() {
        return mBatterUniformNo;
    }

    public void setBatterUniformNo(String mBatterUniformNo) {
        this.mBatterUniformNo = mBatterUniformNo;
    }
}
