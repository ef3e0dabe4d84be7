/*
 * Boots the app under Robolectric against the local API server from Host.start, then prints the
 * titles on the first related-video page and the player's state. start waits on the main looper
 * until the pager has an adapter and its first list has items. firstList reaches that list through
 * RelatedVideoPageAdapter.
 */
package tv.zalrotor.playnow.host;

import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.activity.main.MainActivity;
import tv.zalrotor.playnow.activity.main.RelatedVideoPageAdapter;
import tv.zalrotor.playnow.data.VideoSnippet;
import tv.zalrotor.playnow.player.PlayStateListener;

/**
 * Starts the app in its host: the YouTube stand-in, then ZalrotorApp and MainActivity through
 * Robolectric; prints the first list that shows and the play state.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = activity.findViewById(R.id.viewpager);
		// runUntil gives up after 10 s and returns false. The result is ignored, so a timeout
		// still reaches the printing below. The adapter check comes first because firstList casts
		// the adapter and calls into it.
		Host.runUntil(() -> pager.getAdapter() != null && firstList(pager) != null && firstList(pager).getCount() > 0);

		ListAdapter list = firstList(pager);
		System.out.println("Listed:");
		// list can still be null after a timeout; then only the heading prints.
		for (int i = 0; list != null && i < list.getCount(); i++) {
			System.out.println("  " + ((VideoSnippet) list.getItem(i)).getTitle());
		}
		int state = ZalrotorApp.getApp(activity).getPlayerManager().getState();
		System.out.println("Play state: " + PlayStateListener.getText(state));
	}

	private static ListAdapter firstList(ViewPager pager) {
		// getListAt can give null before the page's view exists, and callers then get null instead
		// of an exception.
		ListView listView = ((RelatedVideoPageAdapter) pager.getAdapter()).getListAt(0);
		return listView == null ? null : listView.getAdapter();
	}
}
