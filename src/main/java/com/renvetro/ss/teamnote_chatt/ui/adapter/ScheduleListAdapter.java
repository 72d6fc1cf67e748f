/*
 * Shows a schedule grouped by time, with each ScheduleResponse becoming a row that holds a time
 * label and a nested list. For every bound row, a fresh ScheduleSubListAdapter is built from that
 * response's schedules and attached to the row's inner RecyclerView with a vertical
 * LinearLayoutManager. The same ClickItemScheduleListener is passed down, so taps on inner entries
 * reach whoever created this adapter.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.listener.ClickItemScheduleListener;
import com.renvetro.ss.teamnote_chatt.ui.response.ScheduleResponse;

import java.util.ArrayList;
import java.util.List;

public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Declared as a List but holds, by reference, the ArrayList given to the constructor.
     */
    private List<ScheduleResponse> mData;
    private ClickItemScheduleListener mClickItemScheduleListener;


    public ScheduleListAdapter(ArrayList<ScheduleResponse> mData, ClickItemScheduleListener pClickItemScheduleListener) {
        this.mData = mData;
        this.mClickItemScheduleListener = pClickItemScheduleListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_list_schedule, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ScheduleResponse response = mData.get(position);
        if (response != null) {
            holder.mTvTime.setText(response.getTime());
            // この時刻のスケジュール一覧
            ScheduleSubListAdapter adapter = new ScheduleSubListAdapter(response.getSchedules(), mClickItemScheduleListener);
            // A new layout manager and a new adapter are set on every bind, replacing whatever a
            // reused holder showed, so the nested rows always match this position's schedules.
            holder.mRvSubSchedule.setLayoutManager(new LinearLayoutManager(mContext));
            holder.mRvSubSchedule.setAdapter(adapter);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvTime)
        TextView mTvTime;
        @BindView(R.id.rvSubSchedule)
        androidx.recyclerview.widget.RecyclerView mRvSubSchedule;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
