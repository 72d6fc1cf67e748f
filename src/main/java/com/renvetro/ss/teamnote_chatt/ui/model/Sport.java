package com.renvetro.ss.teamnote_chatt.ui.model;

import com.google.gson.annotations.SerializedName;

/**
 * Sport entry of service/v1/sport. related_to_score is 1 for the sports that have a score app.
 */
public class Sport {

    @SerializedName("sport_id")
    private String sportId;

    @SerializedName("sport_name")
    private String sportName;

    @SerializedName("related_to_score")
    private int relatedToScore;

    public String getSportId() {
        return sportId;
    }

    public String getSportName() {
        return sportName;
    }

    public int getRelatedToScore() {
        return relatedToScore;
    }
}
