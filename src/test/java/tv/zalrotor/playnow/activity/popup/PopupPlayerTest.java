/*
 * Robolectric tests for the floating popup window that the PlayerManager opens over other screens.
 * They check when the popup appears, how touches move it, how its size follows a saved percentage
 * and the video's shape, how its position is kept per orientation, and what its options and
 * screen-off notice do. Each test opens the popup through playThenLeave or popupOver, which store
 * the window's LayoutParams in p. The touch, drag and tap helpers send MotionEvents to the popup
 * window, click presses a button on the newest window, and rotate changes the screen. Results are
 * read from p, the window list, the SharedPreferences files and the manager's state.
 */
package tv.zalrotor.playnow.activity.popup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.activity.main.MainActivity;
import tv.zalrotor.playnow.activity.main.RelatedVideoPageAdapter;
import tv.zalrotor.playnow.data.VideoSnippet;
import tv.zalrotor.playnow.host.Host;
import tv.zalrotor.playnow.player.PlayStateListener;
import tv.zalrotor.playnow.player.PlayerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.zalrotor.playnow.player.PlayerManagerTest.playing;

/**
 * The 480x800 dp screen fixes the bounds asserted below: a 160x90 window can go no further right
 * than 320 (480 − 160) or down than 710 (800 − 90), and in landscape the screen is 800x480.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class PopupPlayerTest {

	private ZalrotorApp app;
	private PlayerManager manager;
	/**
	 * Params of the popup now open; the tests read moves from it without fetching it again, so the
	 * popup updates this same object.
	 */
	private WindowManager.LayoutParams p;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// Off, so a tap opens the options at once; only the screen-off test turns it on to get the
		// notice.
		PopupOption.autoOff = false;
		app = (ZalrotorApp) RuntimeEnvironment.getApplication();
		manager = app.getPlayerManager();
	}

	/**
	 * Starts a video in MainActivity, then pauses and stops the activity, which makes the manager
	 * open the popup; p can be fetched only after the stop, once the popup exists.
	 */
	private void playThenLeave() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Host.giveSurface(controller.get(), R.id.player);
		assertTrue(Host.runUntil(() -> manager.getPlayList().getPlayList().size() > 0));
		controller.get().findViewById(R.id.control_play).performClick();
		assertTrue(Host.runUntil(() -> playing(manager)));
		controller.pause().stop();
		// stopped as on a device, so its window is no longer laid out
		WindowManagerGlobal.getInstance().setStoppedState(controller.get().getActivityToken(), true);
		p = manager.getPopupPlayer().getParams();
	}

	/**
	 * Closing first makes showPopup build a new window that reads the current size, position and
	 * video size, so tests call this again after changing any of them.
	 */
	private void popupOver(Activity activity) {
		manager.closePopup();
		manager.showPopup(activity);
		p = manager.getPopupPlayer().getParams();
	}

	/**
	 * Windows of the app's WindowManager in the order they were added, so the last is the newest,
	 * such as the options or notice opened over the popup.
	 */
	private List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
	}

	private View top() {
		return windows().get(windows().size() - 1);
	}

	/**
	 * The popup is the window holding the texture view; this gives null once the popup is closed.
	 */
	private View popupView() {
		for (View v : windows()) {
			if (v.findViewById(R.id.texture_view) != null) return v;
		}
		return null;
	}

	/**
	 * Down time is always 0, so time is how long the gesture has lasted: a tap ends by 100 ms, a
	 * drag at 300 ms.
	 */
	private void touch(int action, long time, int x, int y) {
		popupView().dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	/**
	 * The press starts at the window's corner, so the window follows the finger to x,y: drag(310,
	 * 700) leaves it at 310,700 unless it snaps to an edge.
	 */
	private void drag(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, 0, p.x, p.y);
		touch(MotionEvent.ACTION_MOVE, 200, x, y);
		touch(MotionEvent.ACTION_UP, 300, x, y);
	}

	/**
	 * A gesture this short counts as a tap: it opens the options, and the window does not follow
	 * the move to 0,0.
	 */
	private void tap() {
		touch(MotionEvent.ACTION_DOWN, 0, p.x, p.y);
		touch(MotionEvent.ACTION_MOVE, 50, 0, 0);
		touch(MotionEvent.ACTION_UP, 100, 0, 0);
	}

	private void click(int id) {
		top().findViewById(id).performClick();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	/**
	 * Idling the main looper delivers the configuration broadcast that the popup listens for.
	 */
	private void rotate(String qualifier) {
		RuntimeEnvironment.setQualifiers(qualifier);
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Compares one string, so a failure shows all four values at once.
	 */
	private void assertWindow(int x, int y, int width, int height) {
		assertEquals(x + "," + y + " " + width + "x" + height, p.x + "," + p.y + " " + p.width + "x" + p.height);
	}

	@Test
	public void leavingWhilePlayingOpensPopupThatDragsRotatesAndTaps() throws Exception {
		playThenLeave();
		assertTrue(manager.hasPopup());
		// The params are the popup's own, for a TYPE_PHONE window of 160x90 at the top-left.
		assertEquals(p, popupView().getLayoutParams());
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, p.type);
		assertWindow(0, 0, 160, 90);
		// The window moves by the finger's offset: from 0,0 by (−110, 300), with x held at the
		// left edge, 0.
		touch(MotionEvent.ACTION_DOWN, 0, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 200, -100, 310);
		assertWindow(0, 300, 160, 90);
		// An offset of (990, 990) is clamped to the right and bottom bounds, giving 320,710.
		touch(MotionEvent.ACTION_MOVE, 250, 1000, 1000);
		touch(MotionEvent.ACTION_UP, 300, 1000, 1000);
		assertWindow(320, 710, 160, 90);
		// A drag does not open the options.
		assertNull(top().findViewById(R.id.btn_app));
		// Turned while on the right edge, the window is saved as snapped right and placed at
		// 640,390, the bottom-right corner of 800x480 (800 − 160, 480 − 90).
		rotate("+land");
		assertTrue(prefs("showPopup").getBoolean("landscape_snap_right", false));
		assertWindow(640, 390, 160, 90);
		// a short tap puts the window back where it was pressed
		tap();
		assertWindow(640, 390, 160, 90);
		assertEquals(View.VISIBLE, top().findViewById(R.id.btn_app).getVisibility());
	}

	@Test
	public void onlyPlayingOrLoadingMainActivityLeavesToPopup() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Host.giveSurface(controller.get(), R.id.player);
		assertTrue(Host.runUntil(() -> manager.getPlayList().getPlayList().size() > 0));
		// With a playlist loaded but nothing playing, leaving opens no popup.
		controller.pause();
		assertFalse(manager.hasPopup());
		controller.resume();
		controller.get().findViewById(R.id.control_play).performClick();
		// Leaving while the URL still loads counts as playing.
		assertEquals(PlayStateListener.STATE_LOADING_URL, manager.getState());
		controller.pause();
		assertTrue(manager.hasPopup());
	}

	@Test
	public void optionsControlPlaybackListSizeAppAndClose() throws Exception {
		playThenLeave();
		tap();
		// Each option click closes the options window, so every step taps again first.
		click(R.id.btn_play);
		assertEquals(PlayStateListener.STATE_PAUSED, manager.getState());
		assertNull(top().findViewById(R.id.btn_app));
		tap();
		click(R.id.btn_play);
		assertEquals(PlayStateListener.STATE_RESUME, manager.getState());

		tap();
		click(R.id.btn_size);
		// Size swaps the main options for a choice of percentages; 200 is saved and doubles 160x90
		// to 320x180.
		assertEquals(View.GONE, top().findViewById(R.id.option_main).getVisibility());
		click(R.id.size_200);
		assertEquals(200, prefs("showPopup").getInt("size", 0));
		assertWindow(0, 0, 320, 180);
		assertNull(top().findViewById(R.id.btn_app));

		tap();
		// The list shows related videos in a ViewPager; picking the second row makes that video
		// current, and the wait also covers the list window closing once it plays.
		click(R.id.btn_list);
		ViewPager pager = top().findViewById(R.id.viewpager);
		RelatedVideoPageAdapter pages = (RelatedVideoPageAdapter) pager.getAdapter();
		assertTrue(Host.runUntil(() -> pages.getListAt(pager.getCurrentItem()) != null
				&& pages.getListAt(pager.getCurrentItem()).getCount() > 1));
		ListView list = pages.getListAt(pager.getCurrentItem());
		VideoSnippet item = (VideoSnippet) list.getItemAtPosition(1);
		list.performItemClick(list, 1, 1);
		assertEquals(item.getVideoId(), manager.getPlayList().getCurrentVideo().getVideoId());
		assertTrue(Host.runUntil(() -> playing(manager)
				&& top().findViewById(R.id.btn_app) == null && top().findViewById(R.id.viewpager) != pager));

		tap();
		click(R.id.btn_app);
		// App starts MainActivity with an extra marking it as opened from the popup.
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("popup", main.getStringExtra("from"));
		assertNull(top().findViewById(R.id.btn_app));

		tap();
		// Close ends playback, removes the popup window, drops the configuration receiver and last
		// starts a service with action off.
		click(R.id.btn_close);
		assertFalse(manager.hasPopup());
		assertFalse(manager.isPlaying());
		assertNull(popupView());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)));
		// Drains every started service so last holds the final one.
		Intent service, last = null;
		while ((service = shadowOf(app).getNextStartedService()) != null) last = service;
		assertEquals("off", last.getAction());
	}

	/**
	 * commit writes at once, and the video size is set on the shadow player by reflection, both
	 * before the popup is rebuilt to read them.
	 */
	private void assertSize(int percent, int videoWidth, int videoHeight, int width, int height) {
		prefs("showPopup").edit().putInt("size", percent).commit();
		ReflectionHelpers.setField(shadowOf(manager.getMediaPlayer()), "videoWidth", videoWidth);
		ReflectionHelpers.setField(shadowOf(manager.getMediaPlayer()), "videoHeight", videoHeight);
		popupOver(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals(width + "x" + height, p.width + "x" + p.height);
	}

	@Test
	public void sizeFollowsSavedPercentageAndVideoRatio() {
		popupOver(Robolectric.buildActivity(Activity.class).setup().get());
		assertWindow(0, 0, 160, 90);
		// As the asserted pairs show, the video's longer side is 160 times the percentage over 100
		// and the other side follows the video's ratio: 90x160 at 50% is 80 high and 80 × 90 / 160
		// = 45 wide; 640x480 at 200% is 320x240; a square at 300% is 480x480.
		assertSize(50, 90, 160, 45, 80);
		assertSize(200, 640, 480, 320, 240);
		assertSize(300, 7, 7, 480, 480);
		RuntimeEnvironment.setQualifiers("+land");
		// A 0x0 video falls back to 160x90.
		assertSize(100, 0, 0, 160, 90);
	}

	@Test
	public void positionIsKeptPerOrientationWithEdgeSnapping() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		popupOver(activity);
		// At 310,700 the window's right and bottom sides are 10 px from the screen's, and it keeps
		// that position without snapping.
		drag(310, 700);
		popupOver(activity);
		assertWindow(310, 700, 160, 90);
		assertFalse(prefs("showPopup").getBoolean("portrait_snap_right", true));
		assertFalse(prefs("showPopup").getBoolean("portrait_snap_bottom", true));
		// One pixel further, 9 px off, it snaps: rebuilt at 50% (80x45) it sits in the corner at
		// 400,755 (480 − 80, 800 − 45).
		drag(311, 701);
		prefs("showPopup").edit().putInt("size", 50).commit();
		popupOver(activity);
		assertWindow(400, 755, 80, 45);
		rotate("+land");
		// Landscape keeps the snap: 720,435 is 800 − 80, 480 − 45.
		assertWindow(720, 435, 80, 45);
		drag(100, 100);
		// Closing saves the landscape position; the portrait one is untouched, as the last check
		// shows.
		manager.closePopup();
		assertEquals(100, prefs("showPopup").getInt("landscape_x", 0));
		assertFalse(prefs("showPopup").getBoolean("landscape_snap_right", true));
		RuntimeEnvironment.setQualifiers("+port");
		popupOver(activity);
		assertWindow(400, 755, 80, 45);
	}

	@Test
	public void screenOffNoticeShowsOnceAndStoresGotIt() {
		popupOver(Robolectric.buildActivity(Activity.class).setup().get());
		PopupOption.autoOff = true;
		// With autoOff on, a tap shows the notice instead of the options and turns autoOff off.
		tap();
		View notice = top().findViewById(R.id.message_layout);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertFalse(PopupOption.autoOff);
		click(R.id.message_check);
		// The got-it choice is stored between 1.9 and 2.1 s after the click, when the notice also
		// hides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(prefs("pref").getBoolean("check_screen_off_understand", false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(prefs("pref").getBoolean("check_screen_off_understand", false));
		assertEquals(View.GONE, notice.getVisibility());
		// Touching the newest window afterwards does not open the options.
		top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertNull(top().findViewById(R.id.btn_app));
		PopupOption.autoOff = true;
		// Once stored, the notice stays hidden even with autoOff on.
		tap();
		assertEquals(View.GONE, top().findViewById(R.id.message_layout).getVisibility());
	}
}
