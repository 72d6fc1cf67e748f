/*
 * Plain mutable holder for one contact's fields, with no behavior.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment.info;

public class ContactInfo {
    public long contactId;
    public boolean hasTelNum;
    public String lookup;
    public String name;
    public String user;
    public String introduction;
}
