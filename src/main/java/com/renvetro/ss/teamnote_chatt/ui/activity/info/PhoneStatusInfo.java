/*
 * Response holder for HTTP status, status text and remaining call time.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * 電話　残り時間情報
 *
 */
public class PhoneStatusInfo {
    public int http_status = 0;
    public String status;
    public String limit_time; //電話残り時間（０秒ならチャージ画面を呼び出す）
}
