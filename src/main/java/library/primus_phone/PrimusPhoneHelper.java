/*
 * Drives a native SIP engine through text requests and turns its text events into a call state
 * machine with listener callbacks. Events arrive in PP_callback, are queued on mHandler and parsed
 * in handleMessage, which maps each event or request reply to setPhoneState. setPhoneState
 * notifies the listener and, depending on the state, clears slot 1 and stops timers and sounds.
 * Two call slots let a second call be dialled while the first is held. startPhone must run first:
 * it creates mHandler, restarts the engine and registers account 1, and stopPhone tears this down
 * and drops the shared instance.
 */
package library.primus_phone;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PrimusPhoneHelper implements Handler.Callback 
{
	public enum PhoneState
	{
		NOCALL,
		DIALING,
		INCOMING,
		CALLING,
		CALLEND,
		ONHOLD,
		ONHOLDDIALING,
		ONHOLDCALLING,
		ONHOLDONHOLD,
		NOTREGISTERED,
		REGISTERING,
		REGISTER_FAIL
	};
	
	private Context context;
	/**
	 * Shared instance built by getInstance and cleared by removeInstance, so the next getInstance
	 * after stopPhone builds a fresh helper.
	 */
	private static PrimusPhoneHelper instance;

	public PhoneState phoneState = PhoneState.NOCALL;
	
	/**
	 * Slot 1 holds the call that answer, hangup and mute act on; slot 2 holds a second call
	 * dialled while slot 1 is on hold. -1 and the empty string mark an empty slot.
	 */
	private int currentCall1 = -1;
	private int currentCall2 = -1;
	private String callerid1 = "";
	private String callerid2 = "";
	
	/**
	 * Busy or congestion tone made in handleMessage after a failed dial; stopPlayer releases it.
	 */
	private ToneGenerator mTone;
	/**
	 * Pending fallback from CALLEND to NOCALL; stopTimer cancels it, so at most one is scheduled.
	 */
	private Timer mTimer;
	private Handler mHandler;
	
	private boolean inCalling;
	/**
	 * Records which alert startRing began, so that stopRing undoes that same alert.
	 */
	private int mRingerMode;
	
	public Uri mDialSound;
	public Uri mAnswerSound;
	
	private AudioControler mAudioControler;
	
	/**
	 * The default listener does nothing, so events before setPrimusPhoneListener are dropped
	 * without null checks failing.
	 */
	private PrimusPhoneListener listener = new PrimusPhoneListener() 
	{
		@Override
		public void onNoCall(){}
		
		@Override
		public void onDialing(String callerId) {}
		
		@Override
		public void onInComing(String callerId) {}
		
		@Override
		public void onCalling(String callerId) {}
		
		@Override
		public void onHold(String callerId) {}
		
		@Override
		public void onCallEnd(String callerId) {}
		
		@Override
		public void onErrorLog(PhoneState phoneState, String errorCode) {}
		
		@Override
		public void onRegistering() {}
		
		@Override
		public void onRegisterFail() {}
		
		@Override
		public void onNotRegistered() {}

		@Override
		public void onDisconnect() {
		}
	};

	
	public native int PP_start(String useragent);
	public native int PP_stop();
	public native int PP_request(String str);
	
	/**
	 * Loads the engine when the class is first initialised, before any native method can be
	 * called.
	 */
	static
	{
		System.loadLibrary("PrimusPhoneSDK");
	}
	
	/**
	 * Queues the event text on mHandler and returns 0, so that parsing and state changes run on
	 * the handler's thread rather than the caller's. mHandler exists only between startPhone and
	 * stopPhone.
	 */
	public int PP_callback(String callbackStr)
	{
		Log.d("primus-watch", "str: " + callbackStr);

		Message msg = Message.obtain();
		msg.obj = callbackStr;
		
		mHandler.sendMessage(msg);
		
		return 0;
	}
	
	/* singleton section;*/
	
	public static PrimusPhoneHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PrimusPhoneHelper(context);
		}
		return instance;
	}

	public static void removeInstance() {
		instance = null;
	}

	private PrimusPhoneHelper(Context context) {
		this.context = context;
		
		// One AudioControler serves both the ring helpers and getAudioControler.
		mAudioControler = new AudioControler(this.context);
	}
	
	private void stopPlayer()
	{
		mAudioControler.stopStream();
		// The null check lets stopPlayer run repeatedly, for example from NOCALL after a dial
		// failure has already released the tone.
		if(mTone != null)
		{
			mTone.release();
			mTone = null;
		}
	}
	
	private void stopTimer()
	{
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * No call is dialled, ringing, active or held: a registration or an incoming call may be taken.
	 */
	private boolean hasNoCall()
	{
		return phoneState == PhoneState.NOCALL
				|| phoneState == PhoneState.CALLEND
				|| phoneState == PhoneState.NOTREGISTERED
				|| phoneState == PhoneState.REGISTERING
				|| phoneState == PhoneState.REGISTER_FAIL;
	}
	
	/**
	 * Each case calls the listener before phoneState is assigned at the end, so a callback reading
	 * phoneState sees the previous state. onCallEnd still receives callerid1 because slot 1 is
	 * cleared after the call. The ONHOLD* states fall to default: they change the state without a
	 * callback.
	 */
	private void setPhoneState(PhoneState state)
	{
		switch (state)
		{
			case NOCALL:
				Log.d("PrimusPhoneSDK", "PhoneState:NOCALL");
				if(listener != null)
				{
					listener.onNoCall();
				}
				
				currentCall1 = -1;
				callerid1 = "";
				
				stopTimer();
				stopPlayer();
				break;

			case CALLEND:
				Log.d("PrimusPhoneSDK", "PhoneState:CALLEND");
				if(listener != null)
				{
					listener.onCallEnd(callerid1);
				}
				
				currentCall1 = -1;
				callerid1 = "";
				
				stopTimer();
				// A fresh Timer thread is used, and stopTimer above keeps an earlier one from
				// firing a second fallback.
				mTimer = new Timer();
				
				// fall back to NOCALL after 5 seconds
				mTimer.schedule(new TimerTask() {
					@Override
					public void run()
					{
						// The timer runs on its own thread, so it posts back to mHandler to change
						// state on the handler thread. After stopPhone clears mHandler, the
						// fallback is skipped.
						if (mHandler != null)
						{
							mHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									setPhoneState(PhoneState.NOCALL);
								}
							});
						}
					}
				}, 5000);
				break;

			case INCOMING:
				Log.d("PrimusPhoneSDK", "PhoneState:INCOMING");
				if(listener != null)
				{
					listener.onInComing(callerid1);
				}
				
				stopTimer();
				
				break;

			case DIALING:
				Log.d("PrimusPhoneSDK", "PhoneState:DIALING");
				if(listener != null)
				{
					listener.onDialing(callerid1);
				}
				break;

			case CALLING:
				Log.d("PrimusPhoneSDK", "PhoneState:CALLING");
				if(listener != null)
				{
					listener.onCalling(callerid1);
				}
				break;

			case ONHOLD:
				Log.d("PrimusPhoneSDK", "PhoneState:ONHOLD");
				if(listener != null)
				{
					listener.onHold(callerid1);
				}
				break;
				
			case NOTREGISTERED:
				Log.d("PrimusPhoneSDK", "PhoneState:NOTREGISTERED");
				if(listener != null)
				{
					listener.onNotRegistered();
				}
				stopTimer();
				currentCall1 = -1;
				callerid1 = "";
				break;
			
			case REGISTERING:
				Log.d("PrimusPhoneSDK", "PhoneState:REGISTERING");
				if(listener != null)
				{
					listener.onRegistering();
				}
				break;
			
			case REGISTER_FAIL:
				Log.d("PrimusPhoneSDK", "PhoneState:REGISTER_FAIL");
				if(listener != null)
				{
					listener.onRegisterFail();
				}
				break;
				
			default:
				
				break;
		}
		
		phoneState = state;
	}
	
	
	public void startPhone(PrimusPhoneSetting setting)
	{
		Log.d("PrimusPhoneSDK", "start phone");
		// Runs before the empty-settings check, so even an unconfigured start reports
		// onNotRegistered.
		this.setPhoneState(PhoneState.NOTREGISTERED);
		
		if(setting.username.isEmpty() && setting.domain.isEmpty() && setting.outbound.isEmpty())
		{
			return;
		}
		
		// Handler(this) binds to the looper of the calling thread, and handleMessage then runs on
		// that thread. The handler is created only once and reused by later starts.
		if (mHandler == null)
		{
			mHandler = new Handler(this);
		}
		
		mDialSound = setting.dialSound;
		mAnswerSound = setting.answerSound;
		
		// Stopping first lets startPhone be called again to restart the engine with new settings.
		this.PP_stop();
		this.PP_start(setting.useragent);
		this.PP_request("DEBUGLEVEL\nLEVEL: 5\n\n");
		
		// Requests are lines of "KEY: value" after a command line and end with an empty line; the
		// trailing "\n" added at PP_request supplies that terminator.
		String str = "ACCOUNTADD\nACCOUNT: 1\nKEEPALIVE: 60\nUSERNAME: " + setting.username + "\n";
		
		if(!setting.password.isEmpty())
		{
			str += "PASSWORD: " + setting.password + "\n";
		}
		
		// When only one of domain and outbound is set, that value becomes DOMAIN, with domain
		// preferred. For example, domain "" and outbound "x" give "DOMAIN: x".
		if (!setting.domain.isEmpty() && !setting.outbound.isEmpty())
		{
			str += "DOMAIN: " + setting.domain + "\n" + "OUTBOUND: "
					+ setting.outbound + "\n";
		}
		else
		{
			str += "DOMAIN: "
					+ (setting.domain.isEmpty() ? setting.outbound
							: setting.domain) + "\n";
		}

		if(!setting.authuser.isEmpty())
		{
			str += "AUTHUSER: " + setting.authuser + "\n";
		}
		
		// regint "600" gives 600 and "90" is raised to 180. Text that is not a number, such as
		// "abc", gives 360.
		int regint = 360;
		try
		{
			regint = Integer.parseInt(setting.regint);
			if (regint < 180)
				regint = 180;
		}
		catch (NumberFormatException e)
		{
			regint = 360;
		}
		
		str += "REGINT: " + Integer.toString(regint) + "\n";
		str += "TRANSPORT: " + setting.transport + "\n";
		// SRTP is left out when set to "no", which is the setting's default.
		if (!setting.srtp.equals("no"))
		{
			str += "SRTP: " + setting.srtp + "\n";
		}
		if (!setting.codecs.isEmpty())
		{
			str += "AUDIOCODECS: " + setting.codecs + "\n";
		}
		
		// The password line is masked before logging.
		Log.d("API CALLBACK", "ACCOUNTADD str: " + str.replace("PASSWORD: " + setting.password + "\n", "PASSWORD: ***\n"));
		
		this.PP_request(str + "\n");
		this.PP_request("REGISTER\nACCOUNT: 1\nREGISTER: 1\n\n");
	}
	
	public void stopPhone()
	{
		Log.d("PrimusPhoneSDK", "stop phone");
		// Order matters here. The engine stops first, then NOTREGISTERED notifies the listener,
		// then mHandler is cleared so a pending CALLEND fallback does nothing.
		PP_stop();

		this.setPhoneState(PhoneState.NOTREGISTERED);
		mHandler = null;
		stopPlayer();
		
		removeInstance();
	}
	
	@Override
	public boolean handleMessage(Message msg) 
	{
		String str = (String) msg.obj;
		Log.d("PrimusPhoneSDK", str);
		
		// The first line is the event name or a reply code, and later lines are "KEY: value". For
		// example, "INCOMING\nCALL: 3\nCALLERID: 100" gives event INCOMING with CALL "3" and
		// CALLERID "100". A message that is only line breaks splits to no lines and is ignored.
		String response[] = str.split("\n");
		String event;
		
		if (response.length > 0)
		{
			event = response[0];
			Map<String, String> params = new HashMap<String, String>();
			
			for (int a = 1; a < response.length; a++)
			{
				// The split is at the first colon only, so values may contain colons. The value is
				// trimmed but the key is not, and a line without a colon maps its whole text to
				// "".
				String keyVal[] = response[a].split(":", 2);
				if (keyVal.length > 0)
				{
					String key = keyVal[0];
					String val = "";
					if (keyVal.length != 1)
					{
						val = keyVal[1].trim();
					}
					params.put(key, val);
				}
			}

			// -1 when CALL is absent, the same marker as an empty slot.
			int callNo = -1;
			if (params.containsKey("CALL"))
			{
				callNo = Integer.parseInt(params.get("CALL"));
			}

			String request = "";
			if (params.containsKey("REQUEST"))
			{
				request = params.get("REQUEST");
			}
			
			// Event names are tested before REQUEST values, so a HANGUP event never reaches the
			// HANGUP request branch. One of a call in neither slot (a call not taken) is let be.
			if (event.equals("PARK"))
			{
			}
			else if (event.equals("MWI"))
			{
				String log = "NEWMSGS: " + params.get("NEWMSGS") + "\nOLDMSGS: " + params.get("OLDMSGS") + "\n";
				Log.d("PrimusPhoneSDK", log);
			}
			else if (event.equals("INCOMING"))
			{
				// Taken only with no call in slot 1. A call that comes in while one is dialled,
				// ringing, active or held is not taken, so slot 1 keeps that call.
				if (hasNoCall())
				{
					currentCall1 = callNo;
					callerid1 = params.get("CALLERID");
					this.setPhoneState(PhoneState.INCOMING);
				}
			}
			else if(event.equals("HANGUP") && (callNo == currentCall1 || callNo == currentCall2))
			{
				// With a single call, any hangup of it ends the call. The other branch handles the
				// two-slot ONHOLD* states.
				if(phoneState == PhoneState.DIALING
						|| phoneState == PhoneState.INCOMING
						|| phoneState == PhoneState.CALLING
						|| phoneState == PhoneState.ONHOLD)
				{
					stopPlayer();
					this.setPhoneState(PhoneState.CALLEND);
				}
				else 
				{
					// When the second call hangs up, the first call is still held, so the state
					// returns to ONHOLD.
					if(callNo == currentCall2)
					{
						stopPlayer();
						this.setPhoneState(PhoneState.ONHOLD);
					}
					else
					{
						// When the held first call hangs up, the second call moves into slot 1 and
						// its state drops the ONHOLD prefix, for example ONHOLDCALLING becomes
						// CALLING.
						currentCall1 = currentCall2;
						callerid1 = callerid2;
						
						if(phoneState == PhoneState.ONHOLDDIALING)
						{
							this.setPhoneState(PhoneState.DIALING);
						}
						else if(phoneState == PhoneState.ONHOLDCALLING)
						{
							this.setPhoneState(PhoneState.CALLING);
						}
						else if(phoneState == PhoneState.ONHOLDONHOLD)
						{
							this.setPhoneState(PhoneState.ONHOLD);
						}
					}
					
					currentCall2 = -1;
					callerid2 = "";
				}
			}
			else if (request.equals("HANGUP"))
			{
				// A 400 reply to a HANGUP request is treated as the call being over.
				if (event.equals("400"))
				{
					this.setPhoneState(PhoneState.CALLEND);
				}
			}
			else if (request.equals("DIAL"))
			{
				// 100 is the reply that carries the new call number. It goes to slot 2 while slot
				// 1 is held, or to slot 1 otherwise. The state is set first, and DIALING reports
				// the callerid1 stored by dial.
				if (event.equals("100"))
				{
					if(phoneState == PhoneState.ONHOLD)
					{
						this.setPhoneState(PhoneState.ONHOLDDIALING);
						currentCall2 = callNo;
					}
					else
					{
						this.setPhoneState(PhoneState.DIALING);
						currentCall1 = callNo;
					}
				}
				else if (event.equals("180"))
				{
					
				}
				else if (event.equals("183"))
				{
					// 183 and 200 both stop any playing stream.
					stopPlayer();
				}
				else if (event.equals("200"))
				{
					stopPlayer();
					if(phoneState == PhoneState.ONHOLDDIALING)
					{
						this.setPhoneState(PhoneState.ONHOLDCALLING);
					}
					else
					{
						this.setPhoneState(PhoneState.CALLING);
					}
				}
				else if (event.equals("404") || event.equals("486")) 
				{
					// 404 plays the congestion tone and 486 the busy tone.
					int tone = event.equals("404") ? ToneGenerator.TONE_SUP_CONGESTION : ToneGenerator.TONE_SUP_BUSY;
					// A failed second call returns quietly to the held first call, with no tone
					// and no error log.
					if (phoneState == PhoneState.ONHOLDDIALING)
					{
						this.setPhoneState(PhoneState.ONHOLD);
						
						currentCall2 = -1;
						callerid2 = "";
					} 
					else
					{
						if(listener != null)
						{
							// onErrorLog receives the state before CALLEND, together with the
							// reply code.
							listener.onErrorLog(phoneState, event);
						}
						this.setPhoneState(PhoneState.CALLEND);
						
						currentCall1 = -1;
						callerid1 = "";
						
						stopPlayer();

						// The new tone stays in mTone until stopPlayer releases it, for example on
						// NOCALL five seconds later.
						mTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
						mTone.startTone(tone);
					}
				}
			}
			else if (event.equals("200") && request.equals("HOLD"))
			{
				// One HOLD request both holds and resumes: CALLING and ONHOLD toggle, as do
				// ONHOLDCALLING and ONHOLDONHOLD.
				if(phoneState == PhoneState.CALLING)
				{
					this.setPhoneState(PhoneState.ONHOLD);
				}
				else if(phoneState == PhoneState.ONHOLDCALLING)
				{
					this.setPhoneState(PhoneState.ONHOLDONHOLD);
				}
				else if(phoneState == PhoneState.ONHOLD)
				{
					this.setPhoneState(PhoneState.CALLING);
				}
				else if(phoneState == PhoneState.ONHOLDONHOLD)
				{
					this.setPhoneState(PhoneState.ONHOLDCALLING);
				}
			}
			else if (event.equals("REGISTER") && hasNoCall())
			{
				final String status = params.get("STATUS");
				if (status.equals("START"))
				{
					this.setPhoneState(PhoneState.REGISTERING);
				}
				else if(status.equals("FAIL"))
				{
					setPhoneState(PhoneState.REGISTER_FAIL);
				}
				else 
				{
					// Any STATUS other than START or FAIL counts as registered and idle.
					setPhoneState(PhoneState.NOCALL);
				}
			}
			else if(event.equals("MESSAGE"))
			{
				final String message = params.get("MESSAGE");
				String fromAccount = params.get("CALLERID");
				
				Log.d("PrimusPhoneSDK", "MESSAGE: " + message + " from " + fromAccount + "\n");
	
				// A "PING:" text is echoed back to the sender with every "PING:" changed to
				// "PONG:", so "PING:42" is answered with "PONG:42".
				if(message.startsWith("PING:"))
				{
					this.PP_request("MESSAGE\nACCOUNT: 1\nTO: " + fromAccount + 
							"\nMESSAGE: " + message.replace("PING:", "PONG:") + "\n\n");
				}
			}
			else if(event.equals("DISCONNECT"))
			{
				if(listener != null)
				{
					listener.onDisconnect();
				}
			}
			else if(event.equals("MUTE"))
			{
				
			}
		}
		// Returning true marks the message as handled.
		return true;
	}
	

	/*
	 * API mapping *
	 */
	
	public boolean dial(String callerId)
	{
		// Allowed only in NOCALL, so dialling is refused during the five seconds of CALLEND.
		// callerid1 is stored before the request so that the later DIALING callback can report it.
		if(this.phoneState == PhoneState.NOCALL)
		{
			callerid1 = callerId;
			
			this.PP_request(String.format("DIAL\nACCOUNT: 1\nTO: %s\n\n", callerId));
			
			return true;
		}
		return false;
	}
	
	public boolean answer()
	{
		// Allowed only while a call is ringing in slot 1.
		if(this.phoneState == PhoneState.INCOMING)
		{
			this.PP_request(String.format("ANSWER\nCALL: %d\n\n", currentCall1));
			return true;
		}
		return false;
	}
	
	public boolean hangup()
	{
		// Sent for slot 1 in any state, even when the slot holds -1. The state changes only when
		// the engine replies.
		this.PP_request(String.format("HANGUP\nCALL: %d\n\n", currentCall1));
		return true;
	}
	
	public void mute(boolean mute)
	{
		// Mute is sent as 1 or 0 for the call in slot 1.
		this.PP_request(String.format("MUTE\nCALL: %d\nMUTE: %d\n\n", currentCall1, mute ? 1 : 0));
	}
	
	public AudioControler getAudioControler()
	{
		return mAudioControler;
	}
	
	public void startRing(Activity activity, int stream, boolean forceRing)
	{
		mAudioControler.setStream(stream);
		
		// forceRing rings even outside normal ringer mode. In vibrate mode the phone vibrates, and
		// in silent mode nothing starts and mRingerMode keeps its earlier value.
		if(forceRing || mAudioControler.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
		{
			mRingerMode = AudioManager.RINGER_MODE_NORMAL;
			if (activity != null)
			{
				mAudioControler.setVolumeControlStream(activity);
			}
			// mDialSound is set by startPhone and is looped until stopRing.
			mAudioControler.playStream(mDialSound, true);
		}
		else if(mAudioControler.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
		{
			mRingerMode = AudioManager.RINGER_MODE_VIBRATE;
			mAudioControler.startVibrate();
		}
	}
	
	public void stopRing()
	{
		// Nothing is stopped while inCalling is set.
		if(!this.inCalling)
		{
			if (mRingerMode == AudioManager.RINGER_MODE_NORMAL)
			{
				mAudioControler.stopStream();
			}
			else if (mRingerMode == AudioManager.RINGER_MODE_VIBRATE)
			{
				mAudioControler.stopVibrate();
			}
		}
	}
	
	public void startInCalling(Activity activity, int stream, AudioManager.OnAudioFocusChangeListener listener)
	{
		// Sets the flag that makes stopRing do nothing, and points the volume keys at the in-call
		// stream.
		inCalling = true;
		mAudioControler.setStream(stream);
		if (activity != null)
		{
			mAudioControler.setVolumeControlStream(activity);
		}
	}
	
	public void stopInCalling()
	{
		if(inCalling)
		{
			inCalling = false;
		}
	}
	
	public void setPrimusPhoneListener(PrimusPhoneListener listener)
	{
		// Passing null silences all callbacks, since each call site checks for null.
		this.listener = listener;
	}
	
	/**
	 * Callbacks run on the handler thread. The state callbacks come from setPhoneState before
	 * phoneState changes, and onErrorLog and onDisconnect come from handleMessage.
	 */
	public interface PrimusPhoneListener
	{
		public void onNoCall();
		public void onDialing(String callerId);
		public void onInComing(String callerId);
		public void onCalling(String callerId);
		public void onHold(String callerId);
		public void onCallEnd(String callerId);
		public void onErrorLog(PhoneState phoneState, String errorCode);
		public void onRegistering();
		public void onRegisterFail();
		public void onNotRegistered();
		public void onDisconnect();
	}

}
