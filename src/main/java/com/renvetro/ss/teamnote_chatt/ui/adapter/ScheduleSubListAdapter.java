/*
 * Shows the entries scheduled at one time as rows with two text lines, a colored marker and a
 * status icon. onBindViewHolder takes the marker color from the entry's type and the icon's
 * visibility from its states value. Every row reports taps to the ClickItemScheduleListener by
 * position. ScheduleListAdapter creates one of these for each time row and passes every instance
 * the same listener.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.listener.ClickItemScheduleListener;
import com.renvetro.ss.teamnote_chatt.ui.model.SubSchedule;

import java.util.ArrayList;

public class ScheduleSubListAdapter extends RecyclerView.Adapter<ScheduleSubListAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<SubSchedule> mData;
    private ClickItemScheduleListener mClickItemScheduleListener;


    public ScheduleSubListAdapter(ArrayList<SubSchedule> mData, ClickItemScheduleListener pClickItemScheduleListener) {
        this.mData = mData;
        this.mClickItemScheduleListener = pClickItemScheduleListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_sub_list_schedule, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SubSchedule schedule = mData.get(position);
        if (schedule != null) {
            holder.mTv1.setText(schedule.getString1());
            holder.mTv2.setText(schedule.getString2());
            // Types 1, 2 and 3 pick orange, green and violet. Any other type leaves the marker's
            // current background, which on a reused holder is the color of the entry it showed
            // before.
            switch (schedule.getType()) {

                case 1:
                    holder.mView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.schedule_orange));
                    break;
                case 2:
                    holder.mView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.schedule_green));
                    break;
                case 3:
                    holder.mView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.schedule_violet));
                    break;
            }

            // Only state 1 shows the icon. States 2 and 3 hide it but keep its space with
            // INVISIBLE, and any other value leaves the visibility the reused holder already had.
            switch (schedule.getStates()) {

                case 1:
                    holder.mIvStates.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.mIvStates.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    holder.mIvStates.setVisibility(View.INVISIBLE);
                    break;
            }
        }
        // The listener is set even when the entry is null, and it reports the position passed to
        // this bind rather than the entry itself.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mClickItemScheduleListener.onClickItemScheduleSuccess(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ivStates)
        ImageView mIvStates;
        @BindView(R.id.view)
        View mView;
        @BindView(R.id.tv_1)
        TextView mTv1;
        @BindView(R.id.tv_2)
        TextView mTv2;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
