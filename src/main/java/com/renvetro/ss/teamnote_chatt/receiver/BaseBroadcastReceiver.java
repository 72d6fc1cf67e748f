/*
 * Base receiver that only writes a debug lifecycle line for each broadcast. Subclasses that
 * override onReceive must call super to keep the log.
 */
package com.renvetro.ss.teamnote_chatt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BaseBroadcastReceiver extends BroadcastReceiver{

	protected static final String TAG_LC = "lifecycle-receiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		StringBuilder info = new StringBuilder();
		info.append(this.getClass().getSimpleName());
		info.append("#");
		// Frame 0 of a fresh Throwable is the method that created it, so the line reads, for
		// example, "SomeReceiver#onReceive". getClass gives the runtime subclass name.
		info.append(new Throwable().getStackTrace()[0].getMethodName());
		Log.d(TAG_LC,info.toString());
	}
}
