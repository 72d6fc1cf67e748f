/*
 * Holds the games list and http_status parsed by Gson, and rewrites each game's open status in
 * place against today's date. The no-argument convertOpenStatus walks the whole list with one
 * shared timestamp, while the public single-game overload takes its own. A status of 1 becomes 2,
 * and a status of 0 becomes 1, 0 or -1 by comparing the game's start day with today. Any other
 * value is left unchanged.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GameListResponse {
    @SerializedName("games")
    private List<Game> mGames;

    /**
     * Status codes used by the conversion; the value 2 written below has no named constant.
     */
    private static final int OPEN_STATUS_PAST   = -1;
    private static final int OPEN_STATUS_LIVE   =  1;
    private static final int OPEN_STATUS_FUTURE =  0;

    @SerializedName("http_status")
    private int mHttpStatus;

    public int getHttpStatus() {
        return mHttpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        mHttpStatus = httpStatus;
    }

    public List<Game> getGames() {
        return mGames;
    }

    public void setGames(List<Game> games) {
        mGames = games;
    }

    public void convertOpenStatus(){
        // A null or empty list is left as is, and nothing is converted.
        if (mGames == null) return;
        if (mGames.isEmpty()) return;

        // One timestamp is taken before the loop, so every game in the list is compared with the
        // same day.
        Date date = Calendar.getInstance().getTime();
        for (Game game : mGames){
            convertOpenStatus(game, date);
        }
    }

    /**
     * Takes the current time at this call, so the result can differ from a list pass made at
     * another moment.
     */
    public Game convertOpenStatus(Game game){
        Date date = Calendar.getInstance().getTime();
        return convertOpenStatus(game, date);
    }

    private Game convertOpenStatus(Game game, Date date){
        // The conversion is not idempotent: a game moved from 0 to 1 on one pass becomes 2 on the
        // next.
        if (game.getOpenStatus() == OPEN_STATUS_LIVE) {
            game.setOpenStatus(2);

        } else if (game.getOpenStatus() == OPEN_STATUS_FUTURE) {
            // Compare the game's start day with today to decide live / future / past
            String matchDate = DateUtil.convertStringFormatDate(game.getGameStartDatetime(), "yyyy/MM/dd");
            // Both days are compared as text, which gives a day order only when both strings share
            // the zero-padded yyyy/MM/dd layout. Equal strings give 0 and status 1, a later start
            // day gives a positive result and keeps 0, and an earlier one gives -1.
            int compareResult = matchDate.compareTo(DateUtil.convertDateToString(date));

            if (compareResult == 0) {
                game.setOpenStatus(OPEN_STATUS_LIVE);
            } else if (compareResult > 0) {
                game.setOpenStatus(OPEN_STATUS_FUTURE);
            } else {
                game.setOpenStatus(OPEN_STATUS_PAST);
            }

        }
        // Returns the same Game instance that was passed in, now changed in place.
        return game;
    }
}
