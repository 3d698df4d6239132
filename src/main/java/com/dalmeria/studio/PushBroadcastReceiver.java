/*
 * Turns push broadcasts into Record objects for a subclass. The JSON text in the message extra is
 * parsed and passed to handleMessage while a screen-waking wake lock is held. The lock is a static
 * field shared by every instance, and acquire releases any lock still held before taking a new
 * one.
 */
package com.dalmeria.studio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.dalmeria.studio.data.Record;

import org.json.JSONObject;

public abstract class PushBroadcastReceiver extends BroadcastReceiver {
	
	static final String EXTRA_MESSAGE = "message";
	 
	static final String TAG = "PUSH BROADCAST RECEIVER";
	
	public Context mContext;
	
	private static PowerManager.WakeLock wakeLock;
	
	protected static PushBroadcastReceiver mPushBroadcastReceiver;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context;
		
		String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);
		
		// Broadcasts without the message extra are ignored and take no lock.
		if (newMessage != null) {
			
			Global.debug("PUSH: " + newMessage, Global.INFO);
		
			// Acquire the lock
			acquire(context);
			
			try {
				
				handleMessage(new Record(new JSONObject(newMessage)));
				
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
			// Runs after the catch, so the lock is freed even when parsing or handleMessage
			// throws.
			release();
			
		}

	}
	
	protected abstract void handleMessage(Record message);
	
	private void acquire(Context context) {

		if (wakeLock != null)
			release();
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		
		// FULL_WAKE_LOCK keeps the screen and keyboard light on, ACQUIRE_CAUSES_WAKEUP turns the
		// screen on at once, and ON_AFTER_RELEASE keeps it lit briefly after release.
		wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "WakeLock");
		
		wakeLock.acquire();

	}

	private void release() {

		if (wakeLock != null)
			wakeLock.release();
		
		wakeLock = null;

	}
	
}
