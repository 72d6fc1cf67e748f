/*
 * Pairs a time label with the schedule entries shown under it.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.renvetro.ss.teamnote_chatt.ui.model.SubSchedule;

import java.util.ArrayList;

/**
 * The schedule entries at one time of the schedule list.
 */
public class ScheduleResponse {
    private String mTime;
    /**
     * The list passed in is kept as the same object and returned by getSchedules, so any change to
     * it shows through here.
     */
    private ArrayList<SubSchedule> mSchedules;

    public ScheduleResponse(String time, ArrayList<SubSchedule> schedules) {
        this.mTime = time;
        this.mSchedules = schedules;
    }

    public String getTime() {
        return mTime;
    }

    public ArrayList<SubSchedule> getSchedules() {
        return mSchedules;
    }
}
