package tv.zalrotor.playnow.activity.main;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.zalrotor.playnow.PlayingService;
import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.data.VideoSnippet;
import tv.zalrotor.playnow.host.Host;
import tv.zalrotor.playnow.player.PlayerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private PlayerManager manager;

	@Before
	public void setUp() throws Exception {
		Host.start();
		manager = ((ZalrotorApp) RuntimeEnvironment.getApplication()).getPlayerManager();
	}

	private MainActivity launch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.giveSurface(activity, R.id.player);
		ViewPager pager = activity.findViewById(R.id.viewpager);
		assertTrue(Host.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0
				&& ((RelatedVideoPageAdapter) pager.getAdapter()).getListAt(0) != null
				&& ((RelatedVideoPageAdapter) pager.getAdapter()).getListAt(0).getAdapter().getCount() > 0));
		return activity;
	}

	@Test
	public void controlPlayStartsPausesAndResumes() throws Exception {
		MainActivity activity = launch();
		activity.findViewById(R.id.control_play).performClick();
		assertEquals(5, manager.getState());
		assertTrue(Host.runUntil(() -> manager.getState() == 2 || manager.getState() == 7));
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(PlayingService.class.getName(), service.getComponent().getClassName());
		activity.findViewById(R.id.control_play).performClick();
		assertEquals(3, manager.getState());
		activity.findViewById(R.id.control_play).performClick();
		assertEquals(8, manager.getState());
	}
}
