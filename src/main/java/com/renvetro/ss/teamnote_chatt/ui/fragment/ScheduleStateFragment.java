package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvetro.ss.teamnote_chatt.listener.ClickItemScheduleListener;
import com.renvetro.ss.teamnote_chatt.ui.activity.PlansActivity;
import com.renvetro.ss.teamnote_chatt.ui.adapter.ScheduleListAdapter;
import com.renvetro.ss.teamnote_chatt.ui.model.SubSchedule;
import com.renvetro.ss.teamnote_chatt.ui.response.ScheduleResponse;

import java.util.ArrayList;

/**
 * The list page of the schedule's view pager: the plans by time; a plan opens its absence notice
 * (PlansActivity). The list is built here rather than loaded, as AttendanceFragment, the attendance
 * page, builds its own (the app has no schedule call; the schedule itself shows in
 * ScheduleFragment's WebView).
 */
public class ScheduleStateFragment extends Fragment implements ClickItemScheduleListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<SubSchedule> morning = new ArrayList<SubSchedule>();
        morning.add(new SubSchedule("練習", "グラウンド", 1, 1));
        morning.add(new SubSchedule("試合", "体育館", 2, 2));
        ArrayList<SubSchedule> evening = new ArrayList<SubSchedule>();
        evening.add(new SubSchedule("ミーティング", "部室", 3, 3));
        ArrayList<ScheduleResponse> responses = new ArrayList<ScheduleResponse>();
        responses.add(new ScheduleResponse("10:00", morning));
        responses.add(new ScheduleResponse("18:00", evening));
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new ScheduleListAdapter(responses, this));
        return list;
    }

    @Override
    public void onClickItemScheduleSuccess(int position) {
        // 欠席通知
        startActivity(new Intent(getActivity(), PlansActivity.class).putExtra("schedule", 6));
    }
}
