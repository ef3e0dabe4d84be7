/*
 * Tests PlayList's related-video lists: which videos a fetched list leaves out and in what order,
 * that the list is kept per video and reused, and that a failed fetch answers empty and is not
 * kept. It also checks that addToHistory does not repeat its last entry.
 */
package tv.zalrotor.playnow.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.activity.RelatedVideoResult;
import tv.zalrotor.playnow.data.VideoSnippet;
import tv.zalrotor.playnow.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.zalrotor.playnow.activity.main.MainActivityTest.ids;

@RunWith(RobolectricTestRunner.class)
public class PlayListTest {

	@Test
	public void relatedVideosLeaveOutCoversAndReactionsAndPutDissimilarTitlesFirst() throws Exception {
		Host.start();
		PlayList playList = ((ZalrotorApp) RuntimeEnvironment.getApplication()).getPlayerManager().getPlayList();
		VideoSnippet current = new VideoSnippet("9bZkp7q19f0");
		current.setTitle("PSY - GANGNAM STYLE(\uac15\ub0a8\uc2a4\ud0c0\uc77c) M/V");
		playList.add(current);
		// No list is kept for a video before its first fetch.
		assertNull(playList.getRelatedList("9bZkp7q19f0"));

		List<List<VideoSnippet>> results = new ArrayList<>();
		playList.getRelatedList(RuntimeEnvironment.getApplication(), new RelatedVideoResult() {
			@Override
			public void onResult(ArrayList<VideoSnippet> list, boolean fromServer) {
				results.add(list);
			}
		});
		assertTrue(Host.runUntil(() -> !results.isEmpty()));
		List<String> related = ids(results.get(0));
		// The result leaves out these two ids and the current video itself.
		assertFalse(related.contains("Cr5tYu9Hv03"));
		assertFalse(related.contains("Dm1pLo4Jc04"));
		assertFalse(related.contains("9bZkp7q19f0"));
		// "psy", "gangnam", "style" and "m/v" shared: the only similar title goes last
		assertEquals("Bk8wQe2Nx02", related.get(related.size() - 1));
		// The last video's score of 4 matches its four shared words; every earlier one scores
		// under 3.
		for (VideoSnippet video : results.get(0).subList(0, related.size() - 1)) {
			assertTrue(video.getScore() < 3);
		}
		assertEquals(4, results.get(0).get(related.size() - 1).getScore());

		// A null callback still adds to results, so the earlier callback is reused, and the answer
		// comes at once from the kept list, with no wait.
		playList.getRelatedList(RuntimeEnvironment.getApplication(), "9bZkp7q19f0", null);
		assertEquals(2, results.size());
		assertEquals("Bk8wQe2Nx02", results.get(1).get(related.size() - 1).getVideoId());
		assertEquals(related.size(), playList.getRelatedList("9bZkp7q19f0").size());
	}

	@Test
	public void aFailedRequestIsAnsweredEmptyAndFetchedAgain() throws Exception {
		Host.start();
		PlayList playList = ((ZalrotorApp) RuntimeEnvironment.getApplication()).getPlayerManager().getPlayList();
		List<List<VideoSnippet>> results = new ArrayList<>();
		String host = System.getProperty("playnow.api.host");
		// A bad path makes the fetch fail; the host is restored in finally so later requests reach
		// the server.
		System.setProperty("playnow.api.host", host + "/offline");
		try {
			playList.getRelatedList(RuntimeEnvironment.getApplication(), "Aq3mZt7Lp01", new RelatedVideoResult() {
				@Override
				public void onResult(ArrayList<VideoSnippet> list, boolean fromServer) {
					results.add(list);
				}
			});
			assertTrue(Host.runUntil(() -> !results.isEmpty()));
		} finally {
			System.setProperty("playnow.api.host", host);
		}
		assertTrue(results.get(0).isEmpty());
		// The empty answer was not kept: this call fetches again and answers the earlier callback
		// with a full list.
		playList.getRelatedList(RuntimeEnvironment.getApplication(), "Aq3mZt7Lp01", null);
		assertTrue(Host.runUntil(() -> results.size() == 2));
		assertFalse(results.get(1).isEmpty());
	}

	@Test
	public void addToHistorySkipsARepeatOfTheLastEntry() {
		PlayList playList = ((ZalrotorApp) RuntimeEnvironment.getApplication()).getPlayerManager().getPlayList();
		playList.add(new VideoSnippet("Aq3mZt7Lp01"));
		// With an empty history, nothing is added.
		playList.addToHistory();
		assertTrue(playList.getPlayHistory().isEmpty());
		playList.getPlayHistory().add(new VideoSnippet("init"));
		playList.addToHistory();
		// The second call is skipped because the current video is already the last entry.
		playList.addToHistory();
		assertEquals(List.of("init", "Aq3mZt7Lp01"), ids(playList.getPlayHistory()));
	}
}
