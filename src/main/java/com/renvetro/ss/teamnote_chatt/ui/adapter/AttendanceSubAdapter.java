/*
 * Renders the users under one attendance group, each row showing a name, a comment and one of two
 * status icons. The group code passed in by AttendanceAdapter picks the icon drawable for the
 * whole list. Each user's join value then picks which icon is visible.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.model.User;

import java.util.List;

/**
 * 出欠確認詳細一覧Adapter
 */
public class AttendanceSubAdapter extends RecyclerView.Adapter<AttendanceSubAdapter.ViewHolder> {

    private Context mContext;
    private List<User> mData;
    /**
     * AttendanceAdapter passes 1 or 2; any other value leaves the icon images untouched.
     */
    private int mType;

    public AttendanceSubAdapter(List<User> mData, int type) {
        this.mData = mData;
        this.mType = type;
    }

    @Override
    public AttendanceSubAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new AttendanceSubAdapter.ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sub_attendance,
                        parent, false));
    }

    @Override
    public void onBindViewHolder(AttendanceSubAdapter.ViewHolder holder, int position) {
        // A null user leaves the row's views as they were, and only the click listener is set.
        User item = mData.get(position);

        if (item != null) {
            // Ui code
            switch (mType) {
                // Both icons use oval_1 for group 1 and oval_2 for group 2, so the group sets the
                // image and the visibility below sets the status.
                case 1: {
                    holder.ivJoin.setImageResource(R.drawable.oval_1);
                    holder.ivNotJoin.setImageResource(R.drawable.oval_1);
                    break;
                }
                case 2: {
                    holder.ivNotJoin.setImageResource(R.drawable.oval_2);
                    holder.ivJoin.setImageResource(R.drawable.oval_2);
                    break;
                }
                default:
                    break;
            }

            // Data code
            holder.tvName.setText(item.getmName());
            holder.tvComment.setText(item.getmComment());
            // Join value 1 shows only the join icon and 2 only the not-join icon; other values
            // keep the visibility the recycled row already had.
            switch (item.ismIsJoin()) {
                case 1: {
                    holder.ivJoin.setVisibility(View.VISIBLE);
                    holder.ivNotJoin.setVisibility(View.INVISIBLE);
                    break;
                }
                case 2: {
                    holder.ivNotJoin.setVisibility(View.VISIBLE);
                    holder.ivJoin.setVisibility(View.INVISIBLE);
                    break;
                }
                default:
                    break;
            }
            holder.tvComment.setText(item.getmComment());
        }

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

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvFirstNameJP)
        TextView tvName;
        @BindView(R.id.ivJoin)
        ImageView ivJoin;
        @BindView(R.id.ivNotJoin)
        ImageView ivNotJoin;
        @BindView(R.id.tvComment)
        TextView tvComment;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
