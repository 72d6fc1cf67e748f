/*
 * Plain holder of a user value and a name for an official account.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

public class OfficialInfo {
    public String user;
    public String name;
}
