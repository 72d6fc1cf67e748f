package com.renvetro.ss.teamnote_chatt.listener;

/**
 * メッセージ画面リスナー
 */
public interface MessageListener {

    /**
     * 左ドロワーの状態を切り替える
     */
    void toggleLeftDrawer();

    /**
     * 画面の更新
     */
    void doRefresh();

    /**
     * 最下部の画面の表示を切り替える
     * @param visible falseなら消す
     */
    void setFooterVisible(boolean visible);

    /**
     * 移動元画面を返す
     * @return 移動元画面
     */
    String getFrom();

}
