package com.renvetro.ss.teamnote_chatt.listener;

import com.renvetro.ss.teamnote_chatt.ui.model.Game;

/**
 * ゲーム一覧画面 - クリック検知リスナー
 */
public interface ClickItemGameListListener {

    /**
     * クリックイベント時のリスナー
     * @param game ゲーム
     */
    void onClickItemGameListSuccess(Game game, int position);

}
