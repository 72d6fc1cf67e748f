/*
 * Lists prefectures, one text row per Prefectures entry, each showing its name. Tapping a row
 * wraps that entry in a PrefectureModel and posts it on App.mRxBus, so a screen subscribed to the
 * bus receives the selection and the adapter needs no callback of its own.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.model.Prefectures;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.PrefectureModel;

import java.util.ArrayList;

/**
 * 都道府県一覧
 */
public class PrefectureAdapter extends RecyclerView.Adapter<PrefectureAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<Prefectures> mData;

    public PrefectureAdapter(ArrayList<Prefectures> mData) {
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_list_city,
                        parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click listener captures this entry, so a tap reports the entry bound at this time
        // rather than looking the position up again.
        final Prefectures prefectures = mData.get(position);

        holder.mTvSportName.setText(prefectures.getCityPrefName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no observer on the bus the tap is ignored, and the event is not sent at
                // all.
                if (App.mRxBus.hasObservers()) {
                    App.mRxBus.send(new PrefectureModel(prefectures));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvSportName)
        TextView mTvSportName;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
