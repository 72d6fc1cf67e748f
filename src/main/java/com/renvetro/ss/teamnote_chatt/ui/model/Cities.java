package com.renvetro.ss.teamnote_chatt.ui.model;

import com.google.gson.annotations.SerializedName;

/**
 * City entry of service/v1/cities, with the code of the prefecture it lies in.
 */
public class Cities {

    @SerializedName("city_id")
    private String cityId;

    @SerializedName("city_name")
    private String cityName;

    @SerializedName("city_pref_code")
    private String cityPrefCode;

    public String getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCityPrefCode() {
        return cityPrefCode;
    }

    /**
     * Returns only the name, so a list of cities shows the city names.
     */
    @Override
    public String toString() {
        return cityName;
    }
}
