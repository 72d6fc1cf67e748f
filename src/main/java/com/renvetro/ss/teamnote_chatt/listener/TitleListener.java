package com.renvetro.ss.teamnote_chatt.listener;

/**
 * アクティビティからターゲットとなるタイトルを設定するためのリスナー
 */
public interface TitleListener {

    /**
     * 最新のタイトルをアクティビティに設定するためのコールバック
     *
     * @param title 最新のタイトル
     */
    void callbackTitleSuccess(String title);

}
