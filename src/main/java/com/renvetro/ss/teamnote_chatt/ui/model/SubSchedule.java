package com.renvetro.ss.teamnote_chatt.ui.model;

/**
 * One entry of the schedule list at a time: two lines of text, the type that picks its colour bar
 * (1 orange, 2 green, 3 violet) and the state that shows its icon (1 shown).
 */
public class SubSchedule {

    private String mString1;
    private String mString2;
    private int mType;
    private int mStates;

    public SubSchedule(String string1, String string2, int type, int states) {
        this.mString1 = string1;
        this.mString2 = string2;
        this.mType = type;
        this.mStates = states;
    }

    public String getString1() {
        return mString1;
    }

    public String getString2() {
        return mString2;
    }

    public int getType() {
        return mType;
    }

    public int getStates() {
        return mStates;
    }
}
