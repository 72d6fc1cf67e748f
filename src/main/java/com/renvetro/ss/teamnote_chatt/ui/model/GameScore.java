/*
 * Holds one set of counts that Gson reads from the quarter, score_count and foul_count keys and
 * their opposition_ pairs, keeping the team and its opponent side by side. Every field is a plain
 * int with a getter and setter, and absent keys leave 0.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

import com.google.gson.annotations.SerializedName;

public class GameScore  {

    /**
     * A numeric string such as "2" also parses into these int fields, while non-numeric text makes
     * Gson throw JsonSyntaxException.
     */
    @SerializedName("quarter")
    private int mQuarter;

    @SerializedName("score_count")
    private int mScoreCount;

    @SerializedName("foul_count")
    private int mFoulCount;

    @SerializedName("opposition_score_count")
    private int mOppositionScoreCount;

    @SerializedName("opposition_foul_count")
    private int mOppositionFoulCount;

    public int getQuarter() {
        return mQuarter;
    }

    public void setQuarter(int quarter) {
        this.mQuarter = quarter;
    }

    public int getScoreCount() {
        return mScoreCount;
    }

    public void setScoreCount(int scoreCount) {
        this.mScoreCount = scoreCount;
    }

    public int getFoulCount() {
        return mFoulCount;
    }

    public void setFoulCount(int foulCount) {
        this.mFoulCount = foulCount;
    }

    public int getOppositionScoreCount() {
        return mOppositionScoreCount;
    }

    public void setOppositionScoreCount(int oppositionScoreCount) {
        this.mOppositionScoreCount = oppositionScoreCount;
    }

    public int getOppositionFoulCount() {
        return mOppositionFoulCount;
    }

    public void setOppositionFoulCount(int oppositionFoulCount) {
        this.mOppositionFoulCount = oppositionFoulCount;
    }
}
