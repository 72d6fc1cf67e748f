/*
 * Shows a list of teams, each with name and hash, prefecture, city and sport, and passes taps and
 * long presses, with the team and the pending flag, to a ClickItemSelectTeamListener. In pending
 * mode each row's inner view is painted green; otherwise the row whose team id matches mId is
 * highlighted and other rows get back their original background. The context is captured when a
 * holder is created and used during binding.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.listener.ClickItemSelectTeamListener;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import java.util.ArrayList;

public class SelectTeamAdapter extends RecyclerView.Adapter<SelectTeamAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<Team> mData;
    private ClickItemSelectTeamListener mListener;
    private boolean mIsPending;
    /**
     * Team id to highlight; when checkStringEmptyBoolean reports it empty, no row is highlighted.
     */
    private String mId;

    public SelectTeamAdapter(ArrayList<Team> data, ClickItemSelectTeamListener listener, boolean isPending, String id){
        this.mData = data;
        this.mListener = listener;
        this.mIsPending = isPending;
        this.mId = id;
    }

    @Override
    public SelectTeamAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for colour and string lookups in onBindViewHolder, which RecyclerView calls only
        // after a holder has been created.
        mContext = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_select_team, parent, false);
        return new SelectTeamAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SelectTeamAdapter.ViewHolder holder, int position) {
        Team team = mData.get(position);
        if(team != null){
            if (mIsPending) {
                holder.view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.schedule_green));
            } else {
                if (!CtxUtil.checkStringEmptyBoolean(mId) && mId.equals(team.getTeamId())) {
                    holder.itemView.setBackgroundResource(R.color.background_item_selected_switch);
                } else {
                    // Restoring the saved background is needed because a recycled row may still
                    // carry the highlight from another team.
                    holder.itemView.setBackground(holder.mDefaultBackground);
                }
            }
            // Each team field passes through checkStringNull before display, and the name and hash
            // are formatted together by the team_select string.
            holder.mTvTeamHash.setText(mContext.getResources().getString(R.string.team_select, CtxUtil.checkStringNull(team.getTeamName()), CtxUtil.checkStringNull(team.getTeamHash())));
            holder.tvCity.setText(CtxUtil.checkStringNull(team.getCityPrefName()));
            holder.tvCity1.setText(CtxUtil.checkStringNull(team.getCityName()));
            holder.tvSportName.setText(CtxUtil.checkStringNull(team.getSportName()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tints the tapped row with the disabled colour before handing the team and
                    // pending flag to the listener.
                    holder.itemView.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.background_button_disable));
                    mListener.onClickItemSelectTeamSuccess(team, mIsPending);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // position is the value captured when this row was last bound.
                    mListener.onLongClickItemSelectTeam(team, position, mIsPending);
                    return true;
                }
            });
        }


    }

    /**
     * Removes the team and notifies only that slot, so RecyclerView animates the removal instead
     * of rebinding every row; position must lie within mData or remove throws
     * IndexOutOfBoundsException.
     */
    public void deleteItem(int position){
        mData.remove(position);
        notifyItemRemoved(position);
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvTeamHash)
        TextView mTvTeamHash;
        @BindView(R.id.view)
        View view;
        @BindView(R.id.tv_2)
        TextView tvCity;
        @BindView(R.id.tv_4)
        TextView tvCity1;
        @BindView(R.id.tv_3)
        TextView tvSportName;
        Drawable mDefaultBackground;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Saves the layout's own background before any bind, so onBindViewHolder can restore
            // it on non-highlighted rows.
            mDefaultBackground = itemView.getBackground();
        }
    }

}
