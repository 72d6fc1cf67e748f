package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

/**
 * The person a team application is made for (the details of the application), with the keys it
 * was posted under.
 */
public class ApplicationResponse {
    @SerializedName("application_last_name")
    private String playerLastName;
    @SerializedName("application_first_name")
    private String playerFirstName;
    @SerializedName("application_grade")
    private String playerGrade;

    public String getPlayerLastName() {
        return playerLastName;
    }

    public String getPlayerFirstName() {
        return playerFirstName;
    }

    public String getPlayerGrade() {
        return playerGrade;
    }
}
