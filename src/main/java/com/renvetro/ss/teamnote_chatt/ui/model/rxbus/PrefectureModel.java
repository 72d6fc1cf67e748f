/*
 * Wraps one Prefectures object as a typed value. The accessors keep the field's m prefix, so
 * callers use getmPrefectures and setmPrefectures rather than names without it.
 */
package com.renvetro.ss.teamnote_chatt.ui.model.rxbus;

import com.renvetro.ss.teamnote_chatt.ui.model.Prefectures;

public class PrefectureModel {
    private Prefectures mPrefectures;

    public Prefectures getmPrefectures() {
        return mPrefectures;
    }

    public void setmPrefectures(Prefectures mPrefectures) {
        this.mPrefectures = mPrefectures;
    }

    public PrefectureModel(Prefectures mPrefectures) {
        this.mPrefectures = mPrefectures;
    }
}
