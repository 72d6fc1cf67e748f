/*
 * Plain data holder for one user's call flags, keyed by username.
 */
package com.renvetro.ss.teamnote_chatt.phone.serialize;

public class CallUserProp {

	public String username;
	public boolean incoming;
	public boolean busy;
	public boolean normal;
	public boolean draw;

	/**
	 * Overwrites all five fields with those of prop, which must be non-null.
	 */
	public void copy(CallUserProp prop) {
		username = prop.username;
		incoming = prop.incoming;
		busy = prop.busy;
		normal = prop.normal;
		draw = prop.draw;
	}
}
