/*
 * Holds one game record that Gson fills from JSON keys such as game_id, chat_room_key and the
 * score keys, with a getter and setter for each field and no other logic. It also implements
 * Parcelable so a Game can travel between Android components. writeToParcel flattens ints and
 * strings in a fixed order, the protected Parcel constructor reads them back in that same order,
 * and CREATOR calls that constructor to rebuild each instance.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Game implements Parcelable {
    /**
     * Gson fills each annotated field from the JSON key named in its annotation. A key that is
     * absent leaves the Java default of 0 or null, and a JSON null on an int field also leaves 0,
     * because Gson skips primitive fields whose value reads as null.
     */
    @SerializedName("game_id")
    private int mGameId;

    @SerializedName("game_name")
    private String mGameName;

    @SerializedName("game_date")
    private String mGameStartDatetime;

    @SerializedName("cup_name")
    private String mCupName;

    @SerializedName("place_name")
    private String mPlaceName;

    @SerializedName("game_opposition")
    private String mGameOpposition;

    @SerializedName("opposition_team_abbr")
    private String mOppositionTeamAbbr;

    @SerializedName("opposition_team_id")
    private String mOppositionTeamId;

    /**
     * These two ints come from basketball_game_mini and basketball_game_3pt and are stored as
     * received, with no range checks.
     */
    @SerializedName("basketball_game_mini")
    private int mBasketballGameMini;

    @SerializedName("basketball_game_3pt")
    private int mBasketballGame3pt;

    /**
     * Filled from chat_room_key, while its getter and setter call it the chat DB key.
     */
    @SerializedName("chat_room_key")
    private String mChatDbKey;

    @SerializedName("opposition_team_name")
    private String mOppositionTeamName;

    /**
     * Filled from the game_status key and exposed through getOpenStatus and setOpenStatus.
     */
    @SerializedName("game_status")
    private int mOpenStatus;

    /**
     * Scores are kept as strings, so a numeric JSON value such as 3 arrives as "3", and any
     * arithmetic needs the caller to parse it first.
     */
    @SerializedName("opposition_team_score")
    private String mOppositionTeamScore;

    @SerializedName("team_score")
    private String mTeamScore;

    @SerializedName("team_pk_score")
    private String mTeamPkScore;

    @SerializedName("opposition_team_pk_score")
    private String mOppostionTeamPkScore;

    private int ranking;

    public String getOppositionTeamName() {
        return mOppositionTeamName;
    }

    public void setOppositionTeamName(String oppositionTeamName) {
        mOppositionTeamName = oppositionTeamName;
    }

    public int getOpenStatus() {
        return mOpenStatus;
    }

    public void setOpenStatus(int openStatus) {
        mOpenStatus = openStatus;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    public int getGameId() {
        return mGameId;
    }

    public void setGameId(int gameId) {
        this.mGameId = gameId;
    }

    public String getGameName() {
        return mGameName;
    }

    public void setGameName(String gameName) {
        this.mGameName = gameName;
    }

    public String getGameStartDatetime() {
        return mGameStartDatetime;
    }

    public void setGameStartDatetime(String gameStartDatetime) {
        this.mGameStartDatetime = gameStartDatetime;
    }

    public String getCupName() {
        return mCupName;
    }

    public void setCupName(String cupName) {
        this.mCupName = cupName;
    }

    public String getPlaceName() {
        return mPlaceName;
    }

    public void setPlaceName(String placeName) {
        this.mPlaceName = placeName;
    }

    public String getGameOpposition() {
        return mGameOpposition;
    }

    public void setGameOpposition(String gameOpposition) {
        this.mGameOpposition = gameOpposition;
    }

    public String getOppositionTeamAbbr() {
        return mOppositionTeamAbbr;
    }

    public void setOppositionTeamAbbr(String oppositionTeamAbbr) {
        this.mOppositionTeamAbbr = oppositionTeamAbbr;
    }

    public String getOppositionTeamId() {
        return mOppositionTeamId;
    }

    public void setOppositionTeamId(String oppositionTeamId) {
        this.mOppositionTeamId = oppositionTeamId;
    }

    public int getBasketballGameMini() {
        return mBasketballGameMini;
    }

    public void setBasketballGameMini(int basketballGameMini) {
        this.mBasketballGameMini = basketballGameMini;
    }

    public int getBasketballGame3pt() {
        return mBasketballGame3pt;
    }

    public void setBasketballGame3pt(int basketballGame3pt) {
        this.mBasketballGame3pt = basketballGame3pt;
    }

    public String getChatDbKey() {
        return mChatDbKey;
    }

    public void setChatDbKey(String mChatDbKey) {
        this.mChatDbKey = mChatDbKey;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes in a fixed sequence: game id; seven strings; the two basketball ints; the chat
        // key and opposition team name; then the status int. The Parcel constructor must read the
        // same types in the same positions.
        parcel.writeInt(this.mGameId);
        parcel.writeString(this.mGameName);
        parcel.writeString(this.mGameStartDatetime);
        parcel.writeString(this.mCupName);
        parcel.writeString(this.mPlaceName);
        parcel.writeString(this.mGameOpposition);
        parcel.writeString(this.mOppositionTeamAbbr);
        parcel.writeString(this.mOppositionTeamId);
        parcel.writeInt(this.mBasketballGameMini);
        parcel.writeInt(this.mBasketballGame3pt);
        parcel.writeString(this.mChatDbKey);
        parcel.writeString(this.mOppositionTeamName);
        parcel.writeInt(this.mOpenStatus);
    }

    /**
     * Gson uses this no-arg constructor, so fields with no matching key keep their initial
     * defaults. It also lets callers build a Game and fill it through setters.
     */
    public Game() {
    }

    protected Game(Parcel parcel) {
        // Reads mirror the write order exactly. One missing or extra read shifts every later value
        // onto the wrong field.
        this.mGameId = parcel.readInt();
        this.mGameName = parcel.readString();
        this.mGameStartDatetime = parcel.readString();
        this.mCupName = parcel.readString();
        this.mPlaceName = parcel.readString();
        this.mGameOpposition = parcel.readString();
        this.mOppositionTeamAbbr = parcel.readString();
        this.mOppositionTeamId = parcel.readString();
        this.mBasketballGameMini = parcel.readInt();
        this.mBasketballGame3pt = parcel.readInt();
        this.mChatDbKey = parcel.readString();
        this.mOppositionTeamName = parcel.readString();
        this.mOpenStatus = parcel.readInt();
    }

    /**
     * Android finds this field by the name CREATOR through reflection, so it must stay public,
     * static and final under that name.
     */
    public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel parcel) {
            return new Game(parcel);
        }

        @Override
        public Game[] newArray(int i) {
            // Returns an array of i null slots, used when a Parcel holds an array of Game objects.
            return new Game[i];
        }
    };

    /**
     * The score accessors keep the m prefix in their names, unlike the other accessors in this
     * class.
     */
    public String getmOppositionTeamScore() {
        return mOppositionTeamScore;
    }

    public void setmOppositionTeamScore(String mOppositionTeamScore) {
        this.mOppositionTeamScore = mOppositionTeamScore;
    }

    public String getmTeamScore() {
        return mTeamScore;
    }

    public void setmTeamScore(String mTeamScore) {
        this.mTeamScore = mTeamScore;
    }

    public String getmTeamPkScore() {
        return mTeamPkScore;
    }

    public void setmTeamPkScore(String mTeamPkScore) {
        this.mTeamPkScore = mTeamPkScore;
    }

    public String getmOppostionTeamPkScore() {
        return mOppostionTeamPkScore;
    }

    public void setmOppostionTeamPkScore(String mOppostionTeamPkScore) {
        this.mOppostionTeamPkScore = mOppostionTeamPkScore;
    }
}
