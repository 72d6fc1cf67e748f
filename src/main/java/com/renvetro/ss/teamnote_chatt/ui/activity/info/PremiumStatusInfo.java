/*
 * Response holder for HTTP status, code, premium flag and its limit time.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

public class PremiumStatusInfo {
    public int http_status = 0;
    public int code = 0;
    public int is_premium = 0; //premium権限
    public String limit; //超過日時
}
