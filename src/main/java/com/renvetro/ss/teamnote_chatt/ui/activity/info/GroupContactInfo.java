/*
 * Plain holder for a group contact's name, user and state, plus three state string constants.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

public class GroupContactInfo {
    public String name;
    public String state;
    public String user;

    public final static String STATE_INVITE = "invite";
    public final static String STATE_INVITED = "invited";
    public final static String STATE_MEMBER = "member";
}
