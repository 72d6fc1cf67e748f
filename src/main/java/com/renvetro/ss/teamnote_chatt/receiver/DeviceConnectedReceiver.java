/*
 * Builds a receiver for headset plug broadcasts along with the matching intent filter. Each plug
 * event is turned into a HeadSetConnecter and handed to a caller-supplied Callback. Connected is
 * called when the plug state is above zero, and DisConnect otherwise. The caller registers the
 * receiver with getHeadSetFilter and must unregister it.
 */
package com.renvetro.ss.teamnote_chatt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class DeviceConnectedReceiver {
	
	/**
	 * Any action other than ACTION_HEADSET_PLUG is ignored, and a null callback turns the receiver
	 * into a no-op.
	 */
	public static BroadcastReceiver getHeadSetConnectedReceiver(final Callback<HeadSetConnecter> callback) {
		return new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				HeadSetConnecter headsetConnect = new HeadSetConnecter();
				
				String action = intent.getAction();

				if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
					// 接続状態を判別
					boolean isPlugged = (intent.getIntExtra("state", 0) > 0);
					headsetConnect.setPlugged(isPlugged);
					// ヘッドセットの種類を文字列で取得
					headsetConnect.setHeadsetType(intent.getStringExtra("nickname"));
					// マイク付きか判断
					headsetConnect.setMicrophone((intent.getIntExtra("microphone", 0) == 1));
					
					if(null != callback) {
						if(isPlugged == true) {
							callback.Connected(headsetConnect);
						} else {
							callback.DisConnect(headsetConnect);
						}
					}
				}				
			}
		
		};
	}
	
	/**
	 * Pair this filter with the receiver from getHeadSetConnectedReceiver when registering.
	 */
	public static IntentFilter getHeadSetFilter() {
		return new IntentFilter(Intent.ACTION_HEADSET_PLUG);
	}
	
	/**
	 * Snapshot of one plug event, built afresh for each broadcast. Until set, it reads as
	 * unplugged, with no type and no microphone.
	 */
	public static class HeadSetConnecter {
		private boolean isPlugged;		// ヘッドセットの装着状況
		private String headsetType;		// ヘッドセットの種類を文字列で取得
		private boolean isMicrophone;	// マイク付きか
		
		public HeadSetConnecter() {
			this.isPlugged = false;
			this.headsetType = null;
			this.isMicrophone = false;
		}

		public boolean isPlugged() {
			return isPlugged;
		}

		public void setPlugged(boolean isPlugged) {
			this.isPlugged = isPlugged;
		}

		public String getHeadsetType() {
			return headsetType;
		}

		public void setHeadsetType(String headsetType) {
			this.headsetType = headsetType;
		}

		public boolean isMicrophone() {
			return isMicrophone;
		}

		public void setMicrophone(boolean isMicrophone) {
			this.isMicrophone = isMicrophone;
		}
	}
	
	/**
	 * Connected gets plug-in events and DisConnect gets unplug events.
	 */
	public interface Callback<T> {
		public void Connected(T t);
		public void DisConnect(T t);
	}
}
