/*
 * Plain data holder for one call participant, its SIP id, profile and registration flag.
 */
package com.renvetro.ss.teamnote_chatt.phone.serialize;

public class CallUser {

	public String username;
	public String sip_id;
	public int sip_profile_id;
	public boolean sip_registed;
}
