/*
 * Drives PlayingService against the shared PlayerManager. Its foreground notification must show
 * the queued video, and the "pause" and "off" actions must change the player state. Screen
 * broadcasts must resume or close the popup player and set PopupOption.autoOff. setUp starts the
 * local API server first so that video data and thumbnails can load.
 */
package tv.zalrotor.playnow;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import tv.zalrotor.playnow.activity.main.MainActivity;
import tv.zalrotor.playnow.activity.popup.PopupOption;
import tv.zalrotor.playnow.data.VideoSnippet;
import tv.zalrotor.playnow.host.Host;
import tv.zalrotor.playnow.player.PlayStateListener;
import tv.zalrotor.playnow.player.PlayerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayingServiceTest {

	private ZalrotorApp app;
	private PlayerManager manager;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = (ZalrotorApp) RuntimeEnvironment.getApplication();
		manager = app.getPlayerManager();
	}

	@Test
	public void notificationPauseAndOff() throws Exception {
		VideoSnippet video = new VideoSnippet("9bZkp7q19f0");
		video.title = "Now playing";
		// The thumbnail points at the local API server, so the notification's large icon can be
		// loaded in the test.
		video.thumbnailSmall = System.getProperty("playnow.api.host") + "/vi/9bZkp7q19f0/default.jpg";
		manager.getPlayList().add(video);
		// startCommand(0, 1) passes no flags and start id 1. Later commands reuse the same
		// controller with ids 2 and 3.
		ServiceController<PlayingService> controller = Robolectric.buildService(PlayingService.class).create().startCommand(0, 1);
		PlayingService service = controller.get();
		assertTrue(Host.runUntil(() -> shadowOf(service).getLastForegroundNotification() != null));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Now playing", notification.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(notification.getLargeIcon());

		// Starting the video first gives the "pause" action a playing state to leave.
		manager.startVideo();
		controller.withIntent(new Intent("pause")).startCommand(0, 2);
		assertEquals(PlayStateListener.STATE_PAUSED, manager.getState());
		controller.withIntent(new Intent("off")).startCommand(0, 3);
		assertEquals(PlayStateListener.STATE_STOP, manager.getState());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void screenOnResumesOrClosesThePopupAndScreenOffSetsAutoOff() throws Exception {
		Robolectric.buildService(PlayingService.class).create();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.giveSurface(activity, R.id.player);
		// The surface and a current video must both be ready before startVideo is called.
		assertTrue(Host.runUntil(() -> manager.getPlayList().getCurrentVideo() != null));
		manager.startVideo();
		assertTrue(Host.runUntil(() -> manager.isPlaying()));
		manager.pause();
		manager.showPopup(activity);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isPlaying());

		manager.pause();
		// Leaves the player paused for 101 minutes of looper time. After that gap, a screen-on
		// must close the popup and stop playback instead of resuming it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(101));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayStateListener.STATE_STOP, manager.getState());
		assertNull(manager.getPopupPlayer());

		// autoOff is static, so it is cleared before the check and again afterwards, keeping the
		// value from leaking into other tests.
		PopupOption.autoOff = false;
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PopupOption.autoOff);
		PopupOption.autoOff = false;
	}
}
