/*
 * Gives typed accessors for notification payloads, with a type such as received or resend and an
 * optional message id; setters return the NtfMap so they chain.
 */
package com.renvetro.ss.teamnote_chatt.mqtt;

public class NtfMap extends BaseMap<NtfMap> {

    public static final String TYPE_RECEIVED = "received";
    public static final String TYPE_RESEND = "resend";

    private static final String FIELD_MID = "mid";
    private static final String FIELD_TYPE = "type";

    public String getMsgId() {
        return readString(FIELD_MID);
    }

    public String getType() {
        return readString(FIELD_TYPE);
    }

    public NtfMap setMsgId(String mid) {
        return writeString(FIELD_MID, mid);
    }

    public NtfMap setType(String type) {
        return writeString(FIELD_TYPE, type);
    }
}
