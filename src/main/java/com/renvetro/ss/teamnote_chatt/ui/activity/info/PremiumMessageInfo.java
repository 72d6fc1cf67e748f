/*
 * Response holder with HTTP status, code, a header, message lines and a message count.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.ArrayList;

public class PremiumMessageInfo {
    public int http_status = 0;
    public int code = 0;
    public String header; //ヘッダ
    public ArrayList<String> message_list; //文章
    public int message_count;

}
