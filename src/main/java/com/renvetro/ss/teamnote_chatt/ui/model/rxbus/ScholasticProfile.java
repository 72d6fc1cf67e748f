/*
 * Groups three String values, scholastic, number and grade, which the constructor takes in that
 * order. Because number and grade are Strings, no numeric range or format is checked here; each
 * setter replaces one value without touching the others.
 */
package com.renvetro.ss.teamnote_chatt.ui.model.rxbus;

public class ScholasticProfile {
    private String mScholastic;
    private String mNumber;
    private String mGrade;

    public ScholasticProfile(String mScholastic, String mNumber, String mGrade) {
        this.mScholastic = mScholastic;
        this.mNumber = mNumber;
        this.mGrade = mGrade;
    }

    public String getGrade() {
        return mGrade;
    }

    public void setGrade(String mGrade) {
        this.mGrade = mGrade;
    }

    public String getScholastic() {
        return mScholastic;
    }

    public void setScholastic(String mScholastic) {
        this.mScholastic = mScholastic;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String mNumber) {
        this.mNumber = mNumber;
    }
}
