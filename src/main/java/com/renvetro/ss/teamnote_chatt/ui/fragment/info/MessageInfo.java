package com.renvetro.ss.teamnote_chatt.ui.fragment.info;

import java.util.Date;

public class MessageInfo {
    public String user;      // 送信者ユーザ名
    public String name;      // 送信者名
    public String group;     // グループ名
    public String party;     // メッセージ送信元
    public int aid;          // message ID
    public String[] epnames;
    /**
     * Date is mutable, so changing a shared instance also changes this message's time.
     */
    public Date datetime;    // 送受信時間
    public int unread;       // 未読数
    public String body;      // メッセージ本文
}
