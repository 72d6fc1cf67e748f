/*
 * Lists teams in a RecyclerView using one row layout, filling only the team name of each row from
 * the Team at the same index of the list given to the constructor.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

    private ArrayList<Team> mData;
    private Context mContext;

    public GroupAdapter(ArrayList<Team> data) {
        this.mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Refreshed from the parent each time a row is created, so it stays null until the first
        // row exists.
        mContext = parent.getContext();
        return new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_list, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Team item = mData.get(position);
        // A null Team leaves the recycled row's old name in place. The avatar and tv2 are never
        // set here, so they show whatever the layout or the previous use left.
        if (item != null) {
            holder.mTvName.setText(item.getTeamName());
        }
    }

    @Override
    public int getItemCount() {
        // The list is the caller's own instance, held without copying, so changes to it appear
        // once the adapter is notified.
        return mData.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ivAvatar)
        CircleImageView mIvAvatar;
        @BindView(R.id.tvFirstNameJP) TextView mTvName;
        @BindView(R.id.tv_2) TextView tv2;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
