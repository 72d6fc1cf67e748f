/*
 * Response holder for HTTP status, code and a list of official account records.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.List;

/**
 * 公式アカウント情報
 *
 */
public class PublicAccountInfo {
    public int http_status;
    public int code;
    public List<PublicAccountDetailInfo> official_accounts;
}
