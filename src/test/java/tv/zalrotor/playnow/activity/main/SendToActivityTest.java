/*
 * Checks SendToActivity as a target for shared text. A text with a video link queues that video,
 * plays it, opens MainActivity and finishes. Text with no link finishes at once and opens nothing.
 * share wraps the text in an ACTION_SEND intent of type text/plain and runs the activity through
 * setup.
 */
package tv.zalrotor.playnow.activity.main;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.host.Host;
import tv.zalrotor.playnow.player.PlayList;
import tv.zalrotor.playnow.player.PlayStateListener;
import tv.zalrotor.playnow.player.PlayerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendToActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	private SendToActivity share(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		return Robolectric.buildActivity(SendToActivity.class, intent).setup().get();
	}

	@Test
	public void sharedLinkPlaysThatVideoAndOpensMain() throws Exception {
		PlayerManager manager = ((ZalrotorApp) app).getPlayerManager();
		List<Integer> states = new ArrayList<>();
		// Records every state the player reports, so the test can check that a given state was
		// passed through while the shared video loaded.
		manager.setPlayStateListener(new PlayStateListener() {
			@Override
			public void onStateChanged(int state) {
				states.add(state);
			}
		});
		SendToActivity activity = share("https://youtu.be/9bZkp7q19f0");
		// Lets the looper run until the activity finishes; the queue and title checks below depend
		// on the lookup having completed by then.
		assertTrue(Host.runUntil(activity::isFinishing));
		PlayList list = manager.getPlayList();
		assertEquals(1, list.getPlayList().size());
		// The expected title comes from the local server's catalogue, not from the shared link.
		assertEquals("PSY - GANGNAM STYLE(강남스타일) M/V", list.getCurrentVideo().getTitle());
		assertEquals(1, list.getPlayHistory().size());
		assertEquals("9bZkp7q19f0", list.getPlayHistory().get(0).getVideoId());
		assertTrue(states.contains(5));
		// getNextStartedActivity takes the intent off the queue, so the check after the no-link
		// share sees only activities started by that share.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// There is no wait here: with no link, the activity is already finishing when setup
		// returns.
		assertTrue(share("no link").isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
