/*
 * Checks how the app reacts to phone-state broadcasts. Ringing and off-hook each start
 * PlayingService with the action "pause". Idle, a missing state and an unrelated extra start
 * nothing.
 */
package tv.zalrotor.playnow;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void send(String state) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		if (state != null) {
			intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		}
		app.sendBroadcast(intent);
		// Broadcasts are delivered through the main looper, so it must be idled before the started
		// services are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ringingAndOffHookPauseThroughTheService() {
		ShadowApplication shadow = shadowOf(app);
		for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK}) {
			send(state);
			// getNextStartedService takes the intent off the queue, so each pass sees only the
			// service started by its own broadcast.
			Intent service = shadow.getNextStartedService();
			assertEquals(PlayingService.class.getName(), service.getComponent().getClassName());
			assertEquals("pause", service.getAction());
		}
		send(TelephonyManager.EXTRA_STATE_IDLE);
		send(null);
		// This broadcast carries no state extra, like send(null), but has another extra set.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("x", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadow.getNextStartedService());
	}
}
