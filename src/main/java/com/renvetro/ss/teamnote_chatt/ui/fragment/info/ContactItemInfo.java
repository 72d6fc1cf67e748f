/*
 * Mutable list-row record with the same contact fields as ContactInfo plus a Type tag.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment.info;

public class ContactItemInfo {
    public enum Type {
        SECTION,
        DATA_FRIEND_PENDING,
        DATA_FRIEND_NEW,
        DATA_GROUP,
        DATA_INVITE,
        DATA_PUBLIC,
        DATA_FRIEND,
        DATA_CONTACT,
        DATA_NEWCOMER,
        DATA_PARTNER,
    }

    /**
     * Nothing here gives this a default, so it is null until a caller assigns it.
     */
    public Type type;

    public String name;
    public String lookup;
    public long contactId;
    public String user;
    public boolean hasTelNum;
    public String introduction;
}
