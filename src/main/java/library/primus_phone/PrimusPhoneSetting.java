package library.primus_phone;

import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Plain settings read by startPhone, which calls isEmpty or equals on the strings, so none may be
 * null.
 */
public class PrimusPhoneSetting 
{

	/* sip account name; */
	public String username = "";
	
	/* sip authuser name */
	public String authuser = "";

	/* sip password */
	public String password = "";

	/* sip domain */
	public String domain = "";

	/* is deprecated;use domain instead */
	@Deprecated
	public String outbound = "";

	/* the register interval time in seconds;default is 600, values below 180 are raised to 180 */
	public String regint = "600";

	/* set transport;if not set,default is tcp */
	public String transport = "tcp";
	
	/* set srtp;if not set,default is no */
	public String srtp = "no";

	/* set codec info;if not set,use default engine's order */
	public String codecs = "";
	
	/* set useragent */
	public String useragent = "PrimusPhoneSDK for Android";
	
	/**
	 * startRing loops this sound. It defaults to the system ringtone.
	 */
	public Uri dialSound = RingtoneManager
			.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	public Uri answerSound = RingtoneManager
			.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
}
