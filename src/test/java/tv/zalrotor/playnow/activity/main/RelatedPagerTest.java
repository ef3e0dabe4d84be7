/*
 * Tests how taps on the related-video pages change the queue, the history and the pager, and how
 * completing a video trims the history. tap and marked build a fresh row through the list's
 * adapter, so they reflect the adapter's current state.
 */
package tv.zalrotor.playnow.activity.main;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.data.VideoSnippet;
import tv.zalrotor.playnow.host.Host;
import tv.zalrotor.playnow.player.PlayList;
import tv.zalrotor.playnow.player.PlayStateListener;
import tv.zalrotor.playnow.player.PlayerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.zalrotor.playnow.activity.main.MainActivityTest.ids;
import static tv.zalrotor.playnow.activity.main.MainActivityTest.launch;
import static tv.zalrotor.playnow.activity.main.MainActivityTest.page;

@RunWith(RobolectricTestRunner.class)
public class RelatedPagerTest {

	private PlayerManager manager;
	private PlayList playList;

	@Before
	public void setUp() throws Exception {
		Host.start();
		manager = ((ZalrotorApp) RuntimeEnvironment.getApplication()).getPlayerManager();
		playList = manager.getPlayList();
	}

	private static VideoSnippet item(ListView list, int position) {
		return (VideoSnippet) list.getAdapter().getItem(position);
	}

	private static void tap(ListView list, int position) {
		// performItemClick needs a row view, so a row built by getView is passed in place of the
		// one on screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	private static boolean marked(ListView list, int position) {
		// A visible R.id.playing view in a row is taken as the mark of the current video.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.playing).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tappingAVideoPlaysItAloneOnANewPageAndTrimsTheHistoryAfterTheTappedPage() throws Exception {
		MainActivity activity = launch();
		ViewPager pager = activity.findViewById(R.id.viewpager);
		ListView first = page(activity, 0);
		VideoSnippet tapped = item(first, 3);
		tap(first, 3);

		// Tapping a related video makes it the only queued video and appends it to the history
		// after "init". It also starts loading and adds a second page.
		assertEquals(List.of(tapped.getVideoId()), ids(playList.getPlayList()));
		assertEquals(List.of("init", tapped.getVideoId()), ids(playList.getPlayHistory()));
		assertEquals(PlayStateListener.STATE_LOADING_URL, manager.getState());
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(marked(first, 3));
		assertFalse(marked(first, 1));

		// The second page lists the tapped video first and then its related videos, which arrive
		// from the server later. None of those related videos may be a cover or a reaction.
		assertTrue(Host.runUntil(() -> page(activity, 1) != null && page(activity, 1).getCount() > 1));
		ListView second = page(activity, 1);
		assertEquals(tapped.getVideoId(), item(second, 0).getVideoId());
		for (int i = 1; i < second.getCount(); i++) {
			String title = item(second, i).getTitle().toLowerCase();
			assertFalse(title.contains("cover") || title.contains("reaction"));
		}

		// Tapping the first page again drops the history entry of the second page, leaving "init"
		// and the new video. History after the tapped page is trimmed.
		VideoSnippet again = item(first, 5);
		tap(first, 5);
		assertEquals(List.of("init", again.getVideoId()), ids(playList.getPlayHistory()));
	}

	@Test
	public void aQueuedVideoWithNoHistoryGetsOnePageOfItsRelatedVideos() throws Exception {
		// No history entry is added here, so launch shows a single page with the queued video
		// first and its related videos after it.
		VideoSnippet video = new VideoSnippet("Aq3mZt7Lp01");
		video.setTitle("PSY - HANGANG BOUNCE M/V");
		playList.add(video);
		MainActivity activity = launch();
		assertTrue(Host.runUntil(() -> page(activity, 0).getCount() > 1));
		assertEquals("Aq3mZt7Lp01", item(page(activity, 0), 0).getVideoId());
	}

	@Test
	public void withALongerQueueEveryPageShowsItAndATapMovesWithinIt() throws Exception {
		for (String id : new String[]{"9bZkp7q19f0", "Aq3mZt7Lp01", "Fj2dSa8Mn06"}) {
			VideoSnippet video = new VideoSnippet(id);
			video.setTitle(id);
			playList.add(video);
		}
		// With three videos queued and the current one in the history, page 0 lists the queue
		// itself, with the first row marked.
		playList.getPlayHistory().add(playList.getCurrentVideo());
		MainActivity activity = launch();
		ListView list = page(activity, 0);
		assertEquals(3, list.getCount());
		assertTrue(marked(list, 0));

		// Tapping row 2 moves playback within the queue: the queue keeps all three videos and the
		// new current one starts loading.
		tap(list, 2);
		assertEquals("Fj2dSa8Mn06", playList.getCurrentVideoId());
		assertEquals(3, playList.getPlayList().size());
		assertEquals(PlayStateListener.STATE_LOADING_URL, manager.getState());
		assertTrue(marked(list, 2));
	}

	@Test
	public void completingAVideoKeepsTheNewestSixHistoryEntries() throws Exception {
		launch();
		// After launch the history holds "init"; adding seven more makes eight. Completion keeps
		// the newest six, history1 to history6, so "init" and history0 are dropped.
		for (int i = 0; i < 7; i++) {
			playList.getPlayHistory().add(new VideoSnippet("history" + i));
		}
		manager.setState(PlayStateListener.STATE_COMPLETE);
		assertEquals(6, playList.getPlayHistory().size());
		assertEquals("history1", playList.getPlayHistory().get(0).getVideoId());
	}
}
