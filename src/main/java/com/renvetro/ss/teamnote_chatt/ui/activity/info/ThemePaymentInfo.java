/*
 * Holds an HTTP status, a code and a list of theme payment items.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.ArrayList;

public class ThemePaymentInfo {
    public int http_status = 0;
    public int code = 0;

    public ArrayList<ThemePaymentInfoItem> kisekae_list;
}
