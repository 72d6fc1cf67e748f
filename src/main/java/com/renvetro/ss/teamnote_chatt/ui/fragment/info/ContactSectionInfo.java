/*
 * Names a group of ContactInfo entries with a string tag and a title, all held in public mutable
 * fields.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment.info;

import java.util.List;

public class ContactSectionInfo {
    /**
     * Each TAG value matches the name of a non-SECTION Type value, except TAG_TEAM, which has no
     * matching Type.
     */
    public static final String TAG_FRIEND_PENDING = "friend_pending";
    public static final String TAG_FRIEND_NEW = "friend_new";
    public static final String TAG_GROUP = "group";
    public static final String TAG_INVITE = "invite";
    public static final String TAG_PUBLIC = "public";
    public static final String TAG_FRIEND = "friend";
    public static final String TAG_CONTACT = "contact";
    public static final String TAG_NEWCOMER = "newcomer";
    public static final String TAG_PARTNER = "partner";
    public static final String TAG_TEAM = "team";

    public String tag;
    public String title;
    /**
     * The constructor does not set this, so it stays null until assigned.
     */
    public List<ContactInfo> list;

    /**
     * Stores tag and title as given, without checking tag against the TAG constants.
     */
    public ContactSectionInfo(String tag, String title) {
        this.tag = tag;
        this.title = title;
    }
}
