/*
 * Restore payload: an agent string, message records, and party keys mapped to string lists.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.List;
import java.util.Map;

public class RestoreInfo {
    public String agent;
    public List<MessageInfo> messages;
    public Map<String, List<String>> parties;
}
