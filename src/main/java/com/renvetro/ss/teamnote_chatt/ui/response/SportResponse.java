/*
 * Wraps the sports array of a JSON reply as a list of Sport models; the list stays null if the key
 * is absent.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;
import com.renvetro.ss.teamnote_chatt.ui.model.Sport;

import java.util.List;

public class SportResponse {


    @SerializedName("sports")
    private List<Sport> mSports;

    public List<Sport> getmSports() {
        return mSports;
    }

    public void setmSports(List<Sport> mSports) {
        this.mSports = mSports;
    }
}
