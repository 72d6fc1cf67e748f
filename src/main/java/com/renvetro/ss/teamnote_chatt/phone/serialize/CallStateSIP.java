/*
 * Carries the SIP account settings of a call and copies them into a PrimusPhoneSetting for the
 * phone library. The caller supplies the user-agent prefix and the dial and answer tones.
 */
package com.renvetro.ss.teamnote_chatt.phone.serialize;

import android.net.Uri;

import library.primus_phone.PrimusPhoneSetting;

public class CallStateSIP {

	public String sip_id;
	public String domain;
	public String audiocodecs;
	public String transport;
	public String srtp;
	public int    regint;
	public String sip_pw;

	public PrimusPhoneSetting convertPhoneSetting(String useragentHeader, Uri dialTune, Uri answerTune) {
		PrimusPhoneSetting setting = new PrimusPhoneSetting();
		setting.domain = this.domain;
		setting.codecs = this.audiocodecs;
		setting.transport = this.transport;
		setting.srtp = this.srtp;
		// The SIP id serves as both the authentication user and the username.
		setting.authuser = setting.username = this.sip_id;
		setting.password = this.sip_pw;
		// Turns the integer into text, so a regint of 600 becomes "600".
		setting.regint = Integer.toString(this.regint);
		// A header of "App/1" becomes "App/1 for Android".
		setting.useragent = useragentHeader + " for Android";
		setting.regint = Integer.toString(this.regint);
		setting.dialSound = dialTune;
		setting.answerSound = answerTune;
		return setting;
	}
}
