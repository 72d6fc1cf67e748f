/*
 * Wraps the platform audio and vibrator services behind one stream number set with setStream, and
 * that number governs playback, focus requests, volume-key routing, mute and volume calls.
 * Ringtone playback keeps at most one MediaPlayer, which is released before each new one and on
 * stop. Vibration and a tone generator on the voice-call stream supply the ringing and end-of-call
 * alerts.
 */
package library.primus_phone;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

public class AudioControler 
{
	private static final String TAG = "AudioControler";
	private Context mContext;
	
	private AudioManager mAudioManager;
	private AudioManager.OnAudioFocusChangeListener mFocusChangeListener;
	/**
	 * Stream type used by playback, focus, volume and mute calls; it keeps the int default 0 until
	 * setStream is called, so callers set it first.
	 */
	private int mStreamID;
	/**
	 * Volume saved by setVolumeMute(true) and written back on unmute; it is still 0 if an unmute
	 * comes before any mute.
	 */
	private int mCurrentVolume;
	private ToneGenerator mtoneGenerator;
	private Vibrator mVibrator;
	
	private MediaPlayer mPlayer;
	
	public AudioControler(Context context)
	{
		mContext = context;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		
		mtoneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
	}
	
	public void playStream(Uri uri, boolean loop)
	{
		Log.d(TAG, "playStream");
		try
		{
			// Releases any player still running, so only one exists at a time.
			stopStream();
			mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(mStreamID);
            mPlayer.setDataSource(mContext, uri);
            mPlayer.setLooping(loop);
            // prepare blocks until the source is ready. An IOException from here or from
            // setDataSource lands in the catch with mPlayer already created, so the catch can
            // release and clear it.
            mPlayer.prepare();
            mPlayer.start();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	public void stopStream()
	{
		Log.d(TAG, "stopStream");
		if(mPlayer != null)
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	public void setStream(int stream)
	{
		mStreamID = stream;
	}
	
	public void focusGain(AudioManager.OnAudioFocusChangeListener focusChangeListener)
	{
		mFocusChangeListener = focusChangeListener;
		mAudioManager.requestAudioFocus(mFocusChangeListener, mStreamID, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	public void abandonFocus()
	{
		mAudioManager.abandonAudioFocus(mFocusChangeListener);
	}
	
	public void setVolumeControlStream(Activity activity)
	{
		activity.setVolumeControlStream(mStreamID);
	}
	
	public void setInCallMode(int inCallState)
	{
		mAudioManager.setMode(inCallState);
	}
	
	public void setVolumeMute(boolean mute)
	{
		if(mute)
		{
			// The volume is read before muting because the setStreamVolume(0,0) below would
			// overwrite it.
			mCurrentVolume = getStreamVolume();
		}
		mAudioManager.setStreamMute(mStreamID, mute);
		if(mute)
		{
			setStreamVolume(0,0);
		}
		else
		{
			setStreamVolume(mCurrentVolume,0);
		}
	}
	
	public void setHandsFree(boolean on)
	{
		if(on)
		{
			setInCallMode(AudioManager.MODE_IN_CALL);
		}
		else
		{
			setInCallMode(AudioManager.MODE_NORMAL);
		}
		mAudioManager.setSpeakerphoneOn(on);
	}
	
	public void setStreamVolume(int vol, int flags)
	{
		mAudioManager.setStreamVolume(mStreamID, vol, flags);
	}
	
	public int getStreamVolume()
	{
		return mAudioManager.getStreamVolume(mStreamID);
	}
	
	public int getRingerMode()
	{
		return mAudioManager.getRingerMode();
	}
	
	/**
	 * Off for 400 ms, then on for 2000 ms. Repeat index 0 in startVibrate loops this pattern until
	 * stopVibrate cancels it.
	 */
	private static final long[] vibratePattern = {400, 2000};
	
	public void startVibrate()
	{
		mVibrator.vibrate(vibratePattern, 0);
	}
	
	public void stopVibrate()
	{
		mVibrator.cancel();
	}
	
	public void startEndTone(int tone, int time)
	{
		// time is the tone length in milliseconds and is passed straight to ToneGenerator.
		mtoneGenerator.startTone(tone, time);
	}
	
	
}
