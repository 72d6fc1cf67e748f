/*
 * Lists sports by name, marking with a star those whose relatedToScore is 1, and lets the user
 * pick one. A tap posts the chosen sport as a SportModel on the shared RxBus, then closes the
 * screen through the hosting activity's back handling.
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
import com.renvetro.ss.teamnote_chatt.ui.activity.BaseBoundActivity;
import com.renvetro.ss.teamnote_chatt.ui.model.Sport;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.SportModel;
import com.renvetro.ss.teamnote_chatt.util.RxBus;

import java.util.ArrayList;

public class SportAdapter extends RecyclerView.Adapter<SportAdapter.ViewHolder>{
    private ArrayList<Sport> mData;
    private Context mContext;
    private RxBus mRxBus;

    public SportAdapter(ArrayList<Sport> data, RxBus rxBus) {
        this.mData = data;
        this.mRxBus = rxBus;
    }

    @Override
    public SportAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Must be the hosting BaseBoundActivity, since the click handler casts it to close the
        // screen; any other context makes the cast throw ClassCastException.
        mContext = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sport_list, parent, false);
        return new SportAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SportAdapter.ViewHolder holder, int position) {
        Sport sport = mData.get(position);
        // Any value other than 1 hides the star.
        if (sport.getRelatedToScore() == 1) {
            holder.mImgStart.setVisibility(View.VISIBLE);
        } else {
            holder.mImgStart.setVisibility(View.GONE);
        }
        holder.mTvSportName.setText(sport.getSportName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending is skipped when nothing subscribes, yet the screen still closes, so no
                // receiver gets the choice in that case.
                if (mRxBus.hasObservers()) {
                    mRxBus.send(new SportModel(sport));
                }
                ((BaseBoundActivity)mContext).onBackPressed();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.imgStart)
        ImageView mImgStart;
        @BindView(R.id.tvSportName)
        TextView mTvSportName;


        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
