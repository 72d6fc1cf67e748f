/*
 * Holds a user name for a reply; getUserName returns it as a mention, for example "abc" becomes
 * "@abc " with a leading at sign and a trailing space, while the setter stores the plain name.
 */
package com.renvetro.ss.teamnote_chatt.ui.event;

/**
 * 返信イベント取得クラス
 *
 */
public class ReplyEvent {

    private String userName;

    /**
     * コンストラタ
     *
     * @param userName
     */
    public ReplyEvent(String userName) {
        this.userName = userName;
    }

    /**
     * ユーザ名の取得
     *
     * @return
     */
    public String getUserName() {
        return "@" + userName + " ";
    }

    /**
     * ユーザ名の設定
     *
     * @param userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

}
