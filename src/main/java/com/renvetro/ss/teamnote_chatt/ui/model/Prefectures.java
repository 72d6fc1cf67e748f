/*
 * Pairs a prefecture code with its name, both read by Gson from city_pref_code and city_pref_name.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

import com.google.gson.annotations.SerializedName;

public class Prefectures  {

    @SerializedName("city_pref_code")
    private String cityPrefCode;

    @SerializedName("city_pref_name")
    private String cityPrefName;

    public String getCityPrefCode() {
        return cityPrefCode;
    }

    public void setCityPrefCode(String cityPrefCode) {
        this.cityPrefCode = cityPrefCode;
    }

    public String getCityPrefName() {
        return cityPrefName;
    }

    public void setCityPrefName(String cityPrefName) {
        this.cityPrefName = cityPrefName;
    }

    @Override
    public String toString() {
        return cityPrefName;
    }
}
