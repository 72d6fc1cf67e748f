/*
 * Shows a team's games in a RecyclerView, optionally preceded by one score app call row at
 * position 0. getItemViewType picks the row type from mWithScoreAppCall, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder fills each row from the Game at the same index of
 * mData and from the team stored in TeamSharePreferences. Game rows get a date, a name, two team
 * names, colored scores and an icon chosen by open status. When tapped, both row types pass the
 * Game and an int click type to the ClickItemGameListListener.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.listener.ClickItemGameListListener;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type values returned by getItemViewType and tested in onCreateViewHolder and
     * onBindViewHolder.
     */
    public static int SCORE_APP_CALL = 1;
    public static int GAME_LIST_DATA = 2;

    /**
     * When true, position 0 is the score app call row. That row still uses mData.get(0), so game
     * rows start at mData.get(1).
     */
    public boolean mWithScoreAppCall = false;

    private ArrayList<Game> mData;
    private ClickItemGameListListener mListener;
    /**
     * The field is static, so every adapter instance shares the context passed to the most recent
     * constructor. It is used only to reach TeamSharePreferences.
     */
    private static Context context;

    public GameListAdapter(Context context, ArrayList<Game> mData, ClickItemGameListListener listener) {
        this.mData = mData;
        this.mListener = listener;
        GameListAdapter.context = context;
    }

    /**
     * Only stores the flag and does not notify the adapter. Rows already laid out keep their type
     * until the RecyclerView asks for view types again.
     */
    public void setScoreAppCall(boolean withScoreAppCall) {
        this.mWithScoreAppCall = withScoreAppCall;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than SCORE_APP_CALL gets a game row.
        if (viewType == SCORE_APP_CALL) {
            return new ScoreAppCallViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_score_app_call, parent, false));
        }else {
            return new GameDataViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_list, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on the type the holder was created with, rather than recomputing it from the
        // position.
        if (holder.getItemViewType() == GAME_LIST_DATA) {
            final GameDataViewHolder dataViewHolder = (GameDataViewHolder) holder;
            final Game data = mData.get(position);
            // A null Game leaves the recycled row's previous text, colors and click listener as
            // they were.
            if (data != null) {
                String date = data.getGameStartDatetime();
                dataViewHolder.mTvDateTime.setText(date);
                dataViewHolder.mTvGameName.setText(CtxUtil.checkStringNull(data.getGameName()));

                // The left-hand name comes from the stored team, not from the Game. If no team is
                // stored, both name fields keep their previous text.
                TeamInfo team = TeamSharePreferences.getInstance(context).getTeam();
                if (team != null) {
                    String mCupName = String.valueOf(team.getTeamName());
                    // Names longer than 10 characters are cut to their first 9 plus an ellipsis. A
                    // 12-character name therefore shows as 10 characters, while a name of exactly
                    // 10 stays whole.
                    if (mCupName.length() > 10) {
                        mCupName = mCupName.substring(0, 9).concat("\u2026");
                    }
                    String mPlaceName = String.valueOf(data.getOppositionTeamName());
                    if (mPlaceName.length() > 10) {
                        mPlaceName = mPlaceName.substring(0, 9).concat("\u2026");
                    }
                    dataViewHolder.mCupName.setText(CtxUtil.checkStringNull(mCupName));
                    dataViewHolder.mPlaceName.setText(CtxUtil.checkStringNull(mPlaceName));
                }

                    /*---------------------------------PK score----------------------------------------*/
                String mTeamPkScore = data.getmTeamPkScore();
                String mOppostionTeamPkScore = data.getmOppostionTeamPkScore();

                // PK scores are shown only when both exist, and then the plain score bar is
                // hidden. If either is null, the bar shows instead and the PK colors are left
                // unchanged.
                if (mTeamPkScore != null && mOppostionTeamPkScore != null) {
                    dataViewHolder.mScoreBar.setVisibility(View.GONE);
                    dataViewHolder.mPkScoreLv.setVisibility(View.VISIBLE);
                    // Integer.valueOf throws NumberFormatException for text that is not a whole
                    // number, so each non-null PK string must be numeric.
                    Integer mTeamPkScoreInt = Integer.valueOf(mTeamPkScore);
                    Integer mOppPkScoreInt = Integer.valueOf(mOppostionTeamPkScore);
                    // The higher score gets one color and the lower score gets the other. For
                    // example, team "3" against "1" gives the team side the first color; equal
                    // scores both turn black.
                    if (mTeamPkScoreInt > mOppPkScoreInt) {
                        dataViewHolder.mTeamPkScore.setTextColor(Color.parseColor("#f52035"));
                        dataViewHolder.mOppTeamPkScore.setTextColor(Color.parseColor("#0f59ed"));
                    } else if (mOppPkScoreInt > mTeamPkScoreInt) {
                        dataViewHolder.mTeamPkScore.setTextColor(Color.parseColor("#0f59ed"));
                        dataViewHolder.mOppTeamPkScore.setTextColor(Color.parseColor("#f52035"));
                    } else {
                        dataViewHolder.mTeamPkScore.setTextColor(Color.parseColor("#000000"));
                        dataViewHolder.mOppTeamPkScore.setTextColor(Color.parseColor("#000000"));
                    }
                } else {
                    dataViewHolder.mPkScoreLv.setVisibility(View.GONE);
                    dataViewHolder.mScoreBar.setVisibility(View.VISIBLE);
                }

                String mTeamScore = data.getmTeamScore();
                String mOppositionTeamScore = data.getmOppositionTeamScore();
                // The main scores follow the same coloring rule. Without both scores, the previous
                // colors stay.
                if (mTeamScore != null && mOppositionTeamScore != null) {
                    Integer mTeamScoreInt = Integer.valueOf(mTeamScore);
                    Integer mOppScoreInt = Integer.valueOf(mOppositionTeamScore);
                    if (mTeamScoreInt > mOppScoreInt) {
                        dataViewHolder.mTeamScore.setTextColor(Color.parseColor("#f52035"));
                        dataViewHolder.mOppositionTeamScore.setTextColor(Color.parseColor("#0f59ed"));
                    } else if (mOppScoreInt > mTeamScoreInt) {
                        dataViewHolder.mTeamScore.setTextColor(Color.parseColor("#0f59ed"));
                        dataViewHolder.mOppositionTeamScore.setTextColor(Color.parseColor("#f52035"));
                    } else {
                        dataViewHolder.mTeamScore.setTextColor(Color.parseColor("#000000"));
                        dataViewHolder.mOppositionTeamScore.setTextColor(Color.parseColor("#000000"));
                    }
                }

                // All four score texts are set even when the PK layout is hidden, so hidden views
                // still hold the current values.
                dataViewHolder.mTeamScore.setText(CtxUtil.checkStringNull(data.getmTeamScore()));
                dataViewHolder.mOppositionTeamScore.setText(CtxUtil.checkStringNull(data.getmOppositionTeamScore()));
                dataViewHolder.mTeamPkScore.setText(CtxUtil.checkStringNull(data.getmTeamPkScore()));
                dataViewHolder.mOppTeamPkScore.setText(CtxUtil.checkStringNull(data.getmOppostionTeamPkScore()));

                final int clickType;

                // Open status 2, 1 and 0 each pass through unchanged as the click type, each with
                // its own icon. Any other value, such as 3, uses the past icon and click type -1.
                // The badge is hidden in every case.
                if (data.getOpenStatus() == 2) {
                    dataViewHolder.mImgAvatar.setImageResource(R.drawable.ic_game_live);
                    dataViewHolder.mRlBadge.setVisibility(View.GONE);
                    clickType = 2;
                } else if (data.getOpenStatus() == 1) {
                    dataViewHolder.mImgAvatar.setImageResource(R.drawable.ic_game_simple);
                    dataViewHolder.mRlBadge.setVisibility(View.GONE);
                    clickType = 1;
                } else if (data.getOpenStatus() == 0){
                    dataViewHolder.mImgAvatar.setImageResource(R.drawable.ic_game_future);
                    dataViewHolder.mRlBadge.setVisibility(View.GONE);
                    clickType = 0;
                }else{
                    dataViewHolder.mImgAvatar.setImageResource(R.drawable.ic_game_past);
                    dataViewHolder.mRlBadge.setVisibility(View.GONE);
                    clickType = -1;
                }


                // A new listener on each bind replaces the recycled one, so a tap reports this
                // position's Game and click type.
                dataViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onClickItemGameListSuccess(data, clickType);
                    }
                });

            }

        } else if (holder.getItemViewType() == SCORE_APP_CALL) {
            final ScoreAppCallViewHolder dataViewHolder = (ScoreAppCallViewHolder) holder;
            final Game data = mData.get(position);
            if (data != null) {
                // With no stored team, no listener is set and the icon is left as it was.
                TeamInfo team = TeamSharePreferences.getInstance(context).getTeam();
                if (team != null) {
                    final String sportId = CtxUtil.checkStringNull(team.getSportId());
                    final int clickType;

                    // The sport id string picks the icon and click type: "2" gives 101, "4" or "6"
                    // gives 103, and "3" or "5" gives 102. Any other id also reports 101 but
                    // leaves the icon untouched.
                    if (sportId.equals("2")) {
                        dataViewHolder.mImgScoreAppIcon.setImageResource(R.drawable.ic_score_basketball);
                        clickType = 101;
                    } else if (sportId.equals("4") ||  sportId.equals("6")) {
                        dataViewHolder.mImgScoreAppIcon.setImageResource(R.drawable.ic_score_baseball);
                        clickType = 103;
                    } else if (sportId.equals("3") ||  sportId.equals("5")) {
                        dataViewHolder.mImgScoreAppIcon.setImageResource(R.drawable.ic_score_soccer);
                        clickType = 102;
                    } else {
                        clickType = 101;
                    }
                    dataViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mListener.onClickItemGameListSuccess(data, clickType);
                        }
                    });
                }

            }
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Only position 0 can be the score app call row, and only while the flag is set.
        if (mWithScoreAppCall) {
            if (position == 0) {
                return SCORE_APP_CALL;
            } else {
                return GAME_LIST_DATA;
            }
        }else {
            return GAME_LIST_DATA;
        }
    }

    @Override
    public int getItemCount() {
        // Counts every element of mData, including the one shown as the score app call row.
        return mData.size();
    }

    /**
     * The fields are package-visible so the binding class can assign them. ButterKnife.bind in the
     * constructor fills them from the row view.
     */
    protected static class GameDataViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ivAvatar)
        CircleImageView mImgAvatar;
        @BindView(R.id.tvDateTime)
        TextView mTvDateTime;
        @BindView(R.id.tvContent1)
        TextView mTvGameName;
        @BindView(R.id.place1)
        TextView mCupName;
        @BindView(R.id.point1)
        TextView mTeamScore;
        @BindView(R.id.scorebar)
        TextView mScoreBar;
        @BindView(R.id.pk_score)
        LinearLayout mPkScoreLv;
        @BindView(R.id.team_pk_score)
        TextView mTeamPkScore;
        @BindView(R.id.opposition_team_pk_score)
        TextView mOppTeamPkScore;
        @BindView(R.id.point2)
        TextView mOppositionTeamScore;
        @BindView(R.id.place2)
        TextView mPlaceName;
        @BindView(R.id.tvBadge)
        TextView mTvBadge;
        @BindView(R.id.rlBadge)
        RelativeLayout mRlBadge;

        /**
         * Binding happens once per holder, so each bind call only sets values on views that are
         * already looked up.
         */
        public GameDataViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Holder for the score app call row. The message text view is bound, but this adapter never
     * writes to it.
     */
    protected static class ScoreAppCallViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ivScoreAppIcon)
        CircleImageView mImgScoreAppIcon;
        @BindView(R.id.tvContent1)
        TextView mTvScoreAppCallMsg;

        public ScoreAppCallViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

}
