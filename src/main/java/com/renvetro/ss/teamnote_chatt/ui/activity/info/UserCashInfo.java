/*
 * Holds an HTTP status, a code and two long amounts, all starting at zero.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

public class UserCashInfo {
    public int  http_status         = 0;
    public int  code                = 0;

    public long amount             = 0;
    public long amount_sub    	= 0;
}
