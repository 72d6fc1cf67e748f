/*
 * Gson holder for a live game snapshot: the game id and name, a quater number, and for each side a
 * team name, an abbreviation, and score, foul and timeout counts, plus an http_status code. Each
 * field has a plain getter and setter. No method derives or checks values, so the object mirrors
 * the parsed JSON exactly.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

public class GameTalkCurrentResponse {
    /**
     * All int fields default to 0 when their key is missing, so a 0 score, count or id may mean
     * the data was absent.
     */
    @SerializedName("game_id")
    private int mGameId;
    @SerializedName("game_name")
    private String mGameName;
    /**
     * The field, its accessors and its key all use the spelling quater; the SerializedName value
     * must match the key the server sends, or the field stays 0.
     */
    @SerializedName("quater")
    private int mQuater;
    @SerializedName("team_name")
    private String mTeamName;
    @SerializedName("team_abbr")
    private String mTeamAbbr;
    /**
     * Fields without the opposition prefix belong to the team named by team_name; the opposition_
     * fields describe the other side.
     */
    @SerializedName("score_count")
    private int mScoreCount;
    @SerializedName("foul_count")
    private int mFoulCount;
    @SerializedName("timeout_count")
    private int mTimeoutCount;
    @SerializedName("opposition_team_name")
    private String mOppositionTeamName;
    @SerializedName("opposition_team_abbr")
    private String mOppositionTeamAbbr;
    @SerializedName("opposition_score_count")
    private int mOppositionScoreCount;
    @SerializedName("opposition_foul_count")
    private int mOppositionFoulCount;
    @SerializedName("opposition_timeout_count")
    private int mOppositionTimeoutCount;
    /**
     * http_status is read from the body like every other field; this class does not take it from
     * the transport response.
     */
    @SerializedName("http_status")
    private int mHttpStatus;

    public int getGameId() {
        return mGameId;
    }

    public void setGameId(int gameId) {
        mGameId = gameId;
    }

    public String getGameName() {
        return mGameName;
    }

    public void setGameName(String gameName) {
        mGameName = gameName;
    }

    public int getQuater() {
        return mQuater;
    }

    public void setQuater(int quater) {
        mQuater = quater;
    }

    public String getTeamName() {
        return mTeamName;
    }

    public void setTeamName(String teamName) {
        mTeamName = teamName;
    }

    public String getTeamAbbr() {
        return mTeamAbbr;
    }

    public void setTeamAbbr(String teamAbbr) {
        mTeamAbbr = teamAbbr;
    }

    public int getScoreCount() {
        return mScoreCount;
    }

    public void setScoreCount(int scoreCount) {
        mScoreCount = scoreCount;
    }

    public int getFoulCount() {
        return mFoulCount;
    }

    public void setFoulCount(int foulCount) {
        mFoulCount = foulCount;
    }

    public int getTimeoutCount() {
        return mTimeoutCount;
    }

    public void setTimeoutCount(int timeoutCount) {
        mTimeoutCount = timeoutCount;
    }

    public String getOppositionTeamName() {
        return mOppositionTeamName;
    }

    public void setOppositionTeamName(String oppositionTeamName) {
        mOppositionTeamName = oppositionTeamName;
    }

    public String getOppositionTeamAbbr() {
        return mOppositionTeamAbbr;
    }

    public void setOppositionTeamAbbr(String oppositionTeamAbbr) {
        mOppositionTeamAbbr = oppositionTeamAbbr;
    }

    public int getOppositionScoreCount() {
        return mOppositionScoreCount;
    }

    public void setOppositionScoreCount(int oppositionScoreCount) {
        mOppositionScoreCount = oppositionScoreCount;
    }

    public int getOppositionFoulCount() {
        return mOppositionFoulCount;
    }

    public void setOppositionFoulCount(int oppositionFoulCount) {
        mOppositionFoulCount = oppositionFoulCount;
    }

    public int getOppositionTimeoutCount() {
        return mOppositionTimeoutCount;
    }

    public void setOppositionTimeoutCount(int oppositionTimeoutCount) {
        mOppositionTimeoutCount = oppositionTimeoutCount;
    }

    public int getHttpStatus() {
        return mHttpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        mHttpStatus = httpStatus;
    }
}
