/*
 * Gson holder for a game's details: its status code, name, cup, place and date as text, the
 * opposing team's name, abbreviation and id, three integers read from basketball_game_3pt, ex and
 * pk, a starters count, and lineup lists for both sides. Accessors only read and replace the
 * fields, and nothing is derived or checked.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;
import com.renvetro.ss.teamnote_chatt.ui.model.Lineups;
import com.renvetro.ss.teamnote_chatt.ui.model.OppositionLineups;

import java.util.List;

public class GameTalkFutureResponse {
    /**
     * Kept as a raw int code; this class does not interpret it, and a missing key reads as 0.
     */
    @SerializedName("game_status")
    private int mGameStatus;

    @SerializedName("game_name")
    private String mGameName;
    @SerializedName("cup_name")
    private String mCupName;
    @SerializedName("place_name")
    private String mPlaceName;
    /**
     * The date stays the raw string as sent; no parsing or format check happens here.
     */
    @SerializedName("game_date")
    private String mGameDate;

    @SerializedName("opposition_team_name")
    private String mOppositionTeamName;
    @SerializedName("opposition_team_abbr")
    private String mOppositionTeamAbbr;
    /**
     * An int, so a missing key reads as 0 rather than null.
     */
    @SerializedName("opposition_team_id")
    private int mOppositionTeamId;

    @SerializedName("basketball_game_3pt")
    private int mBasketballGame3pt;
    /**
     * mEx is read from the key ex but exposed as getExpt and setExpt, so search for those names
     * when tracing its use.
     */
    @SerializedName("ex")
    private int mEx;
    /**
     * mPk likewise maps to the key pk and is exposed as getPkpt and setPkpt.
     */
    @SerializedName("pk")
    private int mPk;

    @SerializedName("starters")
    private int mStarters;

    /**
     * Each lineup list is null when its key is missing; the two sides use separate element types,
     * Lineups and OppositionLineups.
     */
    @SerializedName("lineups")
    private List<Lineups> mLineups;

    @SerializedName("opposition_lineups")
    private List<OppositionLineups> mOppositionLineups;

    public int getGameStatus() {
        return mGameStatus;
    }

    public void setGameStatus(int gameStatus) {
        mGameStatus = gameStatus;
    }

    public String getGameName() {
        return mGameName;
    }

    public void setGameName(String gameName) {
        mGameName = gameName;
    }

    public String getCupName() {
        return mCupName;
    }

    public void setCupName(String cupName) {
        mCupName = cupName;
    }

    public String getPlaceName() {
        return mPlaceName;
    }

    public void setPlaceName(String placeName) {
        mPlaceName = placeName;
    }

    public String getGameDate() {
        return mGameDate;
    }

    public void setGameDate(String gameDate) {
        mGameDate = gameDate;
    }

    public String getOppositionTeamName() {
        return mOppositionTeamName;
    }

    public void setOppositionTeamName(String oppositionTeamName) {
        mOppositionTeamName = oppositionTeamName;
    }

    public String getOppositionTeamAbbr() {
        return mOppositionTeamAbbr;
    }

    public void setOppositionTeamAbbr(String oppositionTeamAbbr) {
        mOppositionTeamAbbr = oppositionTeamAbbr;
    }

    public int getOppositionTeamId() {
        return mOppositionTeamId;
    }

    public void setOppositionTeamId(int oppositionTeamId) {
        mOppositionTeamId = oppositionTeamId;
    }

    public int getBasketballGame3pt() {
        return mBasketballGame3pt;
    }

    public int getExpt() {
        return mEx;
    }

    public int getPkpt() {
        return mPk;
    }

    public void setBasketballGame3pt(int basketballGame3pt) {
        mBasketballGame3pt = basketballGame3pt;
    }

    public void setExpt(int ex) {
        mEx = ex;
    }

    public void setPkpt(int pk) {
        mPk = pk;
    }

    public int getStarters() {
        return mStarters;
    }

    public void setStarters(int starters) {
        mStarters = starters;
    }

    public List<Lineups> getLineups() {
        return mLineups;
    }

    public void setLineups(List<Lineups> lineups) {
        mLineups = lineups;
    }

    public List<OppositionLineups> getOppositionLineups() {
        return mOppositionLineups;
    }

    public void setOppositionLineups(List<OppositionLineups> oppositionLineups) {
        mOppositionLineups = oppositionLineups;
    }
}
