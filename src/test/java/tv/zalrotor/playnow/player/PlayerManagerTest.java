/*
 * Tests PlayerManager's playback against Robolectric's shadowed MediaPlayer. It covers which
 * stream a video id resolves to, that a URL arriving after a pause is dropped, what the position
 * poller reports, and how completion and errors move through the play list. setUp gives the
 * manager a 640x360 surface and queues two videos. Tests start playback with startVideo and move
 * time forward with idle, which runs the main looper's delayed work.
 */
package tv.zalrotor.playnow.player;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.SparseArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import at.huber.youtubeExtractor.YtFile;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.data.DataListener;
import tv.zalrotor.playnow.data.VideoSnippet;
import tv.zalrotor.playnow.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {

	private PlayerManager manager;
	private PlayList playList;

	@Before
	public void setUp() throws Exception {
		Host.start();
		manager = ((ZalrotorApp) RuntimeEnvironment.getApplication()).getPlayerManager();
		playList = manager.getPlayList();
		manager.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
		playList.add(new VideoSnippet("9bZkp7q19f0"));
		playList.add(new VideoSnippet("Aq3mZt7Lp01"));
	}

	/**
	 * Playing: started, or past a poll that saw the position move.
	 */
	public static boolean playing(PlayerManager manager) {
		return manager.getState() == PlayStateListener.STATE_START_PLAY || manager.getState() == PlayStateListener.STATE_INFO;
	}

	/**
	 * Advances the main looper's clock, running whatever callbacks fall due in that time.
	 */
	private void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Resolves an id to its stream URL and waits for the answer; the pending marker tells a null
	 * answer apart from no answer yet.
	 */
	private String resolve(String videoId) throws Exception {
		String[] url = {"pending"};
		new VideoUrlAsyncTask(RuntimeEnvironment.getApplication(), new DataListener() {
			@Override
			public void onSuccess(String videoUrl) {
				url[0] = videoUrl;
			}
		}).execute(videoId);
		Host.runUntil(() -> !"pending".equals(url[0]));
		return url[0];
	}

	@Test
	public void streamUrlPrefersItags18_22_45_44_43() throws Exception {
		String host = System.getProperty("playnow.api.host");
		assertEquals(host + "/stream/9bZkp7q19f0/18.mp4", resolve("9bZkp7q19f0"));
		assertEquals(host + "/stream/Bk8wQe2Nx02/22.mp4", resolve("Bk8wQe2Nx02"));
		assertEquals(host + "/stream/Gl7kJh5Bv07/45.mp4", resolve("Gl7kJh5Bv07"));
		// An id the server has no streams for resolves to null.
		assertNull(resolve("unknownVide"));

		// Streams are present but none has a wanted itag, so the listener is told null.
		SparseArray<YtFile> otherFormats = new SparseArray<>();
		otherFormats.put(137, new YtFile(host + "/stream/9bZkp7q19f0/137.mp4", "mp4 1080p"));
		boolean[] toldNoUrl = new boolean[1];
		new VideoUrlAsyncTask(RuntimeEnvironment.getApplication(), new DataListener() {
			@Override
			public void onSuccess(String videoUrl) {
				toldNoUrl[0] = videoUrl == null;
			}
		}).onUrisAvailable("9bZkp7q19f0", null, otherFormats);
		assertTrue(toldNoUrl[0]);
	}

	@Test
	public void pauseWhileTheUrlLoadsDropsTheLateUrl() throws Exception {
		manager.startVideo();
		// Playback first waits for the URL; pausing then moves straight to paused.
		assertEquals(PlayStateListener.STATE_LOADING_URL, manager.getState());
		manager.pause();
		assertEquals(PlayStateListener.STATE_PAUSED, manager.getState());
		// tasks run in order, so this answer comes after the dropped one
		resolve("Aq3mZt7Lp01");
		assertEquals(PlayStateListener.STATE_PAUSED, manager.getState());
		// The media player never got the late URL and is still idle; resume asks again and plays.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(manager.getMediaPlayer()).getState());
		manager.resume();
		assertTrue(Host.runUntil(manager::isPlaying));
	}

	@Test
	public void aVideoWithoutAStreamStops() throws Exception {
		playList.reset();
		playList.add(new VideoSnippet("unknownVide"));
		manager.startVideo();
		// A video with no stream URL ends in STATE_STOP.
		assertTrue(Host.runUntil(() -> manager.getState() == PlayStateListener.STATE_STOP));
	}

	@Test
	public void pollerReportsAStallAndTheRecovery() throws Exception {
		manager.startVideo();
		assertTrue(Host.runUntil(() -> playing(manager)));
		// Two seconds of playing bring the poller to STATE_INFO; four more with the player paused
		// and its position still bring STATE_BUFFERING.
		idle(2);
		assertEquals(PlayStateListener.STATE_INFO, manager.getState());
		manager.getMediaPlayer().pause();
		idle(4);
		assertEquals(PlayStateListener.STATE_BUFFERING, manager.getState());
		List<Integer> states = new ArrayList<>();
		manager.setPlayStateListener(new PlayStateListener() {
			@Override
			public void onStateChanged(int state) {
				states.add(state);
			}
		});
		manager.getMediaPlayer().start();
		idle(2);
		// After start, the listener sees BUFFERING, then START_PLAY, then INFO once the position
		// moves again.
		assertEquals(List.of(PlayStateListener.STATE_BUFFERING, PlayStateListener.STATE_START_PLAY, PlayStateListener.STATE_INFO), states.subList(0, 3));
	}

	@Test
	public void completionPlaysTheNextQueuedVideoAndStopsPastTheEnd() throws Exception {
		manager.startVideo();
		assertTrue(Host.runUntil(() -> playing(manager)));
		// 201 s of idling lets the first video complete; the next queued one is then resolved to
		// its itag 18 stream and played.
		idle(201);
		assertEquals("Aq3mZt7Lp01", playList.getCurrentVideoId());
		assertTrue(Host.runUntil(() -> playing(manager)));
		assertEquals(DataSource.toDataSource(System.getProperty("playnow.api.host") + "/stream/Aq3mZt7Lp01/18.mp4"),
				shadowOf(manager.getMediaPlayer()).getDataSource());
		idle(201);
		// With nothing after the last video, completion stops playback and the current video stays
		// on it.
		assertEquals(PlayStateListener.STATE_STOP, manager.getState());
		assertEquals("Aq3mZt7Lp01", playList.getCurrentVideoId());
	}

	@Test
	public void anErrorStopsAutoAdvance() throws Exception {
		manager.startVideo();
		assertTrue(Host.runUntil(() -> playing(manager)));
		// Error code 1 with extra 0; the error state holds and the play list does not advance.
		shadowOf(manager.getMediaPlayer()).invokeErrorListener(1, 0);
		assertEquals(PlayStateListener.STATE_ERROR, manager.getState());
		idle(3);
		assertEquals(PlayStateListener.STATE_ERROR, manager.getState());
		assertEquals("9bZkp7q19f0", playList.getCurrentVideoId());
	}
}
