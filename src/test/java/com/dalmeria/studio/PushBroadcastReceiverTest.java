/*
 * Checks that a PushBroadcastReceiver turns the JSON string in the intent's "message" extra into a
 * Record, hands it to handleMessage while a wake lock is held, and releases the lock once
 * onReceive returns.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.dalmeria.studio.data.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushBroadcastReceiverTest {

	/** A caller's receiver: keeps the message and whether the wake lock was held for it. */
	private static class Messages extends PushBroadcastReceiver {
		Record message;
		boolean awake;

		@Override
		protected void handleMessage(Record message) {
			this.message = message;
			// Read inside the callback, because only there does it show that the lock was held
			// while the message was handled.
			awake = ShadowPowerManager.getLatestWakeLock().isHeld();
		}
	}

	@Test
	public void theJsonMessageIsHandledAwake() {
		Context context = RuntimeEnvironment.getApplication();
		Messages receiver = new Messages();
		// The nested "oglas" object comes back as its own Record through getRecord, and the
		// numeric id through getInt.
		receiver.onReceive(context, new Intent("push").putExtra("message", "{\"naslov\":\"Novi oglas\",\"id\":501,\"oglas\":{\"cena\":\"95000 EUR\"}}"));

		assertEquals("Novi oglas", receiver.message.get("naslov"));
		assertEquals(Integer.valueOf(501), receiver.message.getInt("id"));
		assertEquals("95000 EUR", receiver.message.getRecord("oglas").get("cena"));
		assertTrue(receiver.awake);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// After onReceive has returned, the same lock is no longer held.
		assertFalse(lock.isHeld());
	}
}
