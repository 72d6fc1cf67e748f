package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvetro.ss.teamnote_chatt.ui.activity.PlansActivity;
import com.renvetro.ss.teamnote_chatt.ui.adapter.CalendarView;

import java.util.Date;

/**
 * The month page of the schedule's view pager: the month's calendar; a day held down opens a team
 * plan (PlansActivity). The schedule itself shows in ScheduleFragment's WebView.
 */
public class ScheduleMonthFragment extends Fragment implements CalendarView.EventHandler {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CalendarView calendar = new CalendarView(inflater.getContext(), null);
        calendar.setEventHandler(this);
        return calendar;
    }

    @Override
    public void setEvents() {
        // No days with events are known here: the events live on the schedule page.
    }

    @Override
    public void onDayLongPress(Date date) {
        // チーム計画
        startActivity(new Intent(getActivity(), PlansActivity.class).putExtra("schedule", 5));
    }
}
