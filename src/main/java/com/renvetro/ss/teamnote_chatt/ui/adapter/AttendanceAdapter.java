/*
 * Shows attendance grouped by user type in a RecyclerView. Each AttendanceResponse becomes a row
 * with join and non-join counts, a colored divider and a nested list of its users rendered by
 * AttendanceSubAdapter. The context is captured in onCreateViewHolder and used later in
 * onBindViewHolder, so binding relies on a holder having been created first.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.response.AttendanceResponse;

import java.util.ArrayList;

/**
 * 出欠確認一覧Adapter
 */
public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<AttendanceResponse> mData;

    public AttendanceAdapter(ArrayList<AttendanceResponse> mData) {
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for color lookups and for the nested layout manager during binding.
        mContext = parent.getContext();
        return new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attendance,
                        parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AttendanceResponse item = mData.get(position);
        if (item != null) {
            holder.tvUserType.setText(item.getmUserType());
            // Counts are shown with the 名 counter suffix, so 12 becomes "12名".
            holder.tvJoinCount.setText(item.getmJoinCount()+"名");
            holder.tvNotJoinCount.setText(item.getmNotJoinCount()+"名");
        }

        // A null item stops here, so the divider and nested list are not configured.
        if (item == null) {
            return;
        }

        // Ui code
        int type = 0;
        // The 選手 user type gets code 1 and a blue divider, and every other value gets code 2 and
        // orange. The same code is passed to the sub-adapter to choose its icon drawables.
        if (item.getmUserType().equals("選手")) {
            type = 1;
            holder.dividerAttendance.setBackgroundColor(mContext.getResources().getColor(R.color.attendance_blue));
        } else {
            type = 2;
            holder.dividerAttendance.setBackgroundColor(mContext.getResources().getColor(R.color.attendance_orange));
        }

        // 選手データ設定
        AttendanceSubAdapter subAdapter = new AttendanceSubAdapter(item.getmListUser(),type);
        // A new layout manager and sub-adapter are attached on every bind, replacing whatever the
        // recycled holder showed.
        holder.rvSubAttendance.setLayoutManager(new LinearLayoutManager(mContext));
        holder.rvSubAttendance.setAdapter(subAdapter);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * The fields are filled by ButterKnife.bind in the constructor, through the matching
     * ViewBinding class.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvUserType)
        TextView tvUserType;
        @BindView(R.id.tvJoinCount)
        TextView tvJoinCount;
        @BindView(R.id.tvNotJoinCount)
        TextView tvNotJoinCount;
        @BindView(R.id.rvSubAttendance)
        RecyclerView rvSubAttendance;
        @BindView(R.id.dividerAttendance)
        View dividerAttendance;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
