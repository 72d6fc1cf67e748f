/*
 * Plain data holder for the state of one call, with its SIP settings in sip and its participants
 * in members. getCallUser looks up a participant by username, and clear() resets the scalar fields
 * before the object is reused.
 */
package com.renvetro.ss.teamnote_chatt.phone.serialize;

public class CallState {

	private static final String TAG = "PHONE" + CallState.class.getSimpleName();
	
	public long call_id;
	public int sip_profile_id;
	public String call_category;
	public int call_created_at;
	public int call_updated_at;
	public int draw_room_id;
	public String created_username;
	public String updated_username;
	public String draw_room_sip_id;
	public String nickname;
	public String username;
	public CallUser[] members;
	public CallStateSIP sip;

	/**
	 * Scans members in array order and returns the first user whose username matches exactly, or
	 * null if none does. members and each element's username must be non-null before calling.
	 */
	public CallUser getCallUser(String username) {
		CallUser result = null;
		for(CallUser user : members) {
			if(user.username.equals(username)) {
				result = user;
				break;
			}
		}
		return result;
	}

	/**
	 * Sets the numeric fields to -1 and the strings to "", but leaves members and sip as they
	 * were.
	 */
	public void clear() {
		call_id = -1;
		sip_profile_id = -1;
		call_created_at = -1;
		call_updated_at = -1;
		draw_room_id = -1;
		call_category = "";
		created_username = "";
		updated_username = "";
		draw_room_sip_id = "";
		username = "";
		nickname = "";
	}
}
