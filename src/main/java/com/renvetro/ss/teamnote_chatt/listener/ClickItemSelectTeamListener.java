package com.renvetro.ss.teamnote_chatt.listener;

import com.renvetro.ss.teamnote_chatt.ui.model.Team;

/**
 * チーム選択一覧画面 - クリック検知リスナー
 */
public interface ClickItemSelectTeamListener {

    /**
     * クリックイベント時のリスナー
     * @param inteam チーム
     */
    void onClickItemSelectTeamSuccess(Team inteam, boolean isChecked);

    /**
     * 長押しイベント時のリスナー
     * @param inteam チーム
     * @param position リスト内のポジション
     */
    void onLongClickItemSelectTeam(Team inteam, int position, boolean isChecked);

}
