/*
 * Gson holder for two lists, read from the prefectures and cities keys and exposed through getters
 * and setters. Either list stays null when its key is missing from the JSON, so callers must check
 * before iterating.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;
import com.renvetro.ss.teamnote_chatt.ui.model.Cities;
import com.renvetro.ss.teamnote_chatt.ui.model.Prefectures;

import java.util.List;

public class CitiesResponse {
    @SerializedName("prefectures")
    private List<Prefectures> mPrefectures;
    @SerializedName("cities")
    private List<Cities> mCities;

    public List<Prefectures> getmPrefectures() {
        return mPrefectures;
    }

    public void setmPrefectures(List<Prefectures> prefectures) {
        this.mPrefectures = prefectures;
    }

    public List<Cities> getmCities() {
        return mCities;
    }

    public void setmCities(List<Cities> cities) {
        this.mCities = cities;
    }

}
