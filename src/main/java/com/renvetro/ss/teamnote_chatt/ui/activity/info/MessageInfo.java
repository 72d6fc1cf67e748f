/*
 * Plain record for one message with its ids, type, parties, body, extra data, timestamp, and send
 * and read states.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

public class MessageInfo {
    public String mid;
    public int type;
    public String user;
    public String guser;
    public String party;
    public String body;
    public String extra;
    public long datetime;
    public int send;
    public int read;
    public String readers;
    public String uuid;
}
