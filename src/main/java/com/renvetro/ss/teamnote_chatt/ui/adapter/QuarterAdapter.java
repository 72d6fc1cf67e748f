/*
 * Shows a game's per-quarter score table, one row per GameScore, with own and opposing foul and
 * score counts and the quarter number. Each ViewHolder records its views' original text colors
 * when it is created. onBindViewHolder then either paints the fourth row blue or restores those
 * saved colors. The restore matters because RecyclerView reuses holders, so a holder that showed
 * index 3 and is rebound to another row would otherwise keep the blue text.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.model.GameScore;

import java.util.ArrayList;

/**
 * 試合情報(クオーター)一覧 Adapter QuarterAdapter class
 */
public class QuarterAdapter extends RecyclerView.Adapter<QuarterAdapter.ViewHolder> {

    /**
     * Captured in onCreateViewHolder and used during binding only to resolve the highlight color.
     */
    private Context mContext;
    private ArrayList<GameScore> mData;

    public QuarterAdapter(ArrayList<GameScore> pData) {
        this.mData = pData;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_game_score, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // positionの試合情報を取得する
        if (mData.size() > 0) {
            GameScore gameScore = mData.get(position);
            if (gameScore != null) {
                Log.d("!!!!!Quater", String.valueOf(gameScore.getQuarter()));
                // 自チームのファウルカウント数
                holder.mTvFoulCount.setText(String.valueOf(gameScore.getFoulCount()));
                // 自チームの得点カウント数
                holder.mTvScoreCount.setText(String.valueOf(gameScore.getScoreCount()));
                // 相手チームのファウルカウント数
                holder.mTvOppositionFoulCount.setText(String.valueOf(gameScore.getOppositionFoulCount()));
                // 相手チームの得点カウント数
                holder.mTvOppositionScoreCount.setText(String.valueOf(gameScore.getOppositionScoreCount()));
                // クオーター数
                holder.mTvQuarter.setText(String.valueOf(gameScore.getQuarter()));

                // 4行目は明細文字色を変える
                if (3 == position) {
                    // Position is zero-based, so index 3 is the fourth row; all five text views
                    // get the same color, R.color.color_text_blue_apply_team.
                    holder.mTvFoulCount.setTextColor(ContextCompat.getColor(mContext,
                            R.color.color_text_blue_apply_team));
                    holder.mTvScoreCount.setTextColor(ContextCompat.getColor(mContext,
                            R.color.color_text_blue_apply_team));
                    holder.mTvOppositionFoulCount.setTextColor(ContextCompat.getColor(mContext,
                            R.color.color_text_blue_apply_team));
                    holder.mTvOppositionScoreCount.setTextColor(ContextCompat.getColor(mContext,
                            R.color.color_text_blue_apply_team));
                    holder.mTvQuarter.setTextColor(ContextCompat.getColor(mContext,
                            R.color.color_text_blue_apply_team));
                } else {
                    // The indexes follow the order in which the ViewHolder constructor fills the
                    // array: 0 foul, 1 score, 2 opposition foul, 3 opposition score, 4 quarter.
                    // Changing either order without the other mixes up the colors.
                    holder.mTvFoulCount.setTextColor(holder.mDefaultColors[0]);
                    holder.mTvScoreCount.setTextColor(holder.mDefaultColors[1]);
                    holder.mTvOppositionFoulCount.setTextColor(holder.mDefaultColors[2]);
                    holder.mTvOppositionScoreCount.setTextColor(holder.mDefaultColors[3]);
                    holder.mTvQuarter.setTextColor(holder.mDefaultColors[4]);
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvFoulCount)
        TextView mTvFoulCount;
        @BindView(R.id.tvScoreCount)
        TextView mTvScoreCount;
        @BindView(R.id.tvQuarter)
        TextView mTvQuarter;
        @BindView(R.id.tvOppositionScoreCount)
        TextView mTvOppositionScoreCount;
        @BindView(R.id.tvOppositionFoulCount)
        TextView mTvOppositionFoulCount;

        /**
         * Original text colors, captured once per holder before any bind changes them, so they can
         * be restored when the holder is reused.
         */
        final ColorStateList[] mDefaultColors;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // Must run after ButterKnife.bind, because the TextView fields are null until then.
            mDefaultColors = new ColorStateList[]{mTvFoulCount.getTextColors(),
                    mTvScoreCount.getTextColors(), mTvOppositionFoulCount.getTextColors(),
                    mTvOppositionScoreCount.getTextColors(), mTvQuarter.getTextColors()};
        }
    }
}
