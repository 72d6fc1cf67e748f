/*
 * Gson holder for the team's own and the opposing score totals, a list of GameScore entries under
 * the quarters key, and an http_status code. Getters and setters only read and replace the fields.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;
import com.renvetro.ss.teamnote_chatt.ui.model.GameScore;

import java.util.List;

public class GameScoreResponse {
    /**
     * Int fields default to 0 when their key is missing, so a score of 0 cannot be told apart from
     * an absent one.
     */
    @SerializedName("score_count")
    private int mScoreCount;
    @SerializedName("opposition_score_count")
    private int mOppositionScoreCount;
    /**
     * Null when the quarters key is absent; callers must check it before iterating.
     */
    @SerializedName("quarters")
    private List<GameScore> mQuarters;
    @SerializedName("http_status")
    private int mHttpStatus;

    public int getHttpStatus() {
        return mHttpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        mHttpStatus = httpStatus;
    }

    public int getScoreCount() {
        return mScoreCount;
    }

    public void setScoreCount(int scoreCount) {
        mScoreCount = scoreCount;
    }

    public int getOppositionScoreCount() {
        return mOppositionScoreCount;
    }

    public void setOppositionScoreCount(int oppositionScoreCount) {
        mOppositionScoreCount = oppositionScoreCount;
    }

    public List<GameScore> getQuarters() {
        return mQuarters;
    }

    public void setQuarters(List<GameScore> quarters) {
        mQuarters = quarters;
    }

}
