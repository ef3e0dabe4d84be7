/*
 * Exercises MainActivity end to end under Robolectric, using the local API server, the media info
 * from Host.start, and the shared PlayerManager and PlayList. launch builds the activity, gives
 * its TextureView a surface and waits until the first related-video page has items. The tests then
 * click controls and read the player state, the views, the "pref" preferences, the started
 * services and the database. launch, page and ids are also used by RelatedPagerTest.
 */
package tv.zalrotor.playnow.activity.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.zalrotor.playnow.PlayingService;
import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.data.VideoSnippet;
import tv.zalrotor.playnow.host.Host;
import tv.zalrotor.playnow.player.PlayList;
import tv.zalrotor.playnow.player.PlayStateListener;
import tv.zalrotor.playnow.player.PlayerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.zalrotor.playnow.player.PlayerManagerTest.playing;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ZalrotorApp app;
	private PlayerManager manager;
	private PlayList playList;
	private SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = (ZalrotorApp) RuntimeEnvironment.getApplication();
		manager = app.getPlayerManager();
		playList = manager.getPlayList();
		pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	public static MainActivity launch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The surface is handed over before waiting, as the display would do after drawing the
		// view. The assertion fails the test if the page is still empty after 10 s of real time.
		Host.giveSurface(activity, R.id.player);
		assertTrue(Host.runUntil(() -> page(activity, 0) != null && page(activity, 0).getCount() > 0));
		return activity;
	}

	public static ListView page(MainActivity activity, int position) {
		ViewPager pager = activity.findViewById(R.id.viewpager);
		// Returns null until the pager has an adapter; getListAt may also return null for a page
		// whose view does not exist yet.
		return pager.getAdapter() == null ? null : ((RelatedVideoPageAdapter) pager.getAdapter()).getListAt(position);
	}

	public static List<String> ids(List<VideoSnippet> list) {
		List<String> ids = new ArrayList<>();
		for (VideoSnippet video : list) {
			ids.add(video.getVideoId());
		}
		return ids;
	}

	private int visibility(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	private boolean serviceGotOff() {
		// Drains the started-service queue and returns at the first PlayingService intent with the
		// action "off". Intents read here are gone for any later check.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (PlayingService.class.getName().equals(i.getComponent().getClassName()) && "off".equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, Object> read(String path) {
		final Object[] value = new Object[1];
		ValueEventListener listener = new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				value[0] = dataSnapshot.getValue(Map.class);
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		};
		// The value is caught only if onDataChange runs before the listener is removed. If it does
		// not run, or the path holds no data, the result is null, which the heart test reads as a
		// removed entry.
		FirebaseDatabase.getInstance().getReference().child(path).addValueEventListener(listener);
		FirebaseDatabase.getInstance().getReference().child(path).removeEventListener(listener);
		return (Map<String, Object>) value[0];
	}

	@Test
	public void firstLaunchListsPopularVideosWithTheCurrentOnTopAndTheWifiNotice() throws Exception {
		// With a US SIM country, the first launch is expected to list popular videos under the
		// "init" key of the related map.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
		MainActivity activity = launch();

		List<String> popular = ids(playList.getRelatedMap().get("init"));
		assertEquals("9bZkp7q19f0", popular.get(0));
		assertTrue(popular.contains("Dm1pLo4Jc04"));
		assertFalse(popular.contains("Eh6gFs3Kb05"));
		assertEquals(List.of("9bZkp7q19f0"), ids(playList.getPlayList()));
		// The history starts with an entry whose video id is "init", not with the playing video.
		assertEquals("init", playList.getPlayHistory().get(0).getVideoId());
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals("9bZkp7q19f0", ((VideoSnippet) page(activity, 0).getAdapter().getItem(0)).getVideoId());

		// On a first run, stats_run_count becomes 1, so the wifi notice shows. Clicking its check
		// hides it and stores check_wifi_understand.
		assertEquals(View.VISIBLE, visibility(activity, R.id.message_layout_wifi));
		activity.findViewById(R.id.message_wifi_check).performClick();
		assertEquals(View.GONE, visibility(activity, R.id.message_layout_wifi));
		assertTrue(pref.getBoolean("check_wifi_understand", false));
	}

	@Test
	public void wifiNoticeStopsFromTheTenthRun() throws Exception {
		// onCreate adds one to the stored count, so 9 becomes 10, and from that run on the notice
		// must stay hidden.
		pref.edit().putInt("stats_run_count", 9).commit();
		MainActivity activity = launch();
		assertEquals(10, pref.getInt("stats_run_count", 0));
		assertEquals(View.GONE, visibility(activity, R.id.message_layout_wifi));
	}

	@Test
	public void relaunchQueuesTheSavedVideoAndListsItsRelatedVideos() throws Exception {
		// A saved last video and title make the relaunch queue that video instead of the popular
		// list; check_wifi_understand keeps the notice hidden.
		pref.edit().putString("last_videoId", "Aq3mZt7Lp01").putString("last_title", "PSY - HANGANG BOUNCE M/V")
				.putBoolean("check_wifi_understand", true).commit();
		MainActivity activity = launch();

		assertEquals(List.of("Aq3mZt7Lp01"), ids(playList.getPlayList()));
		assertEquals(List.of("Aq3mZt7Lp01"), ids(playList.getPlayHistory()));
		List<String> listed = new ArrayList<>();
		for (int i = 0; i < page(activity, 0).getCount(); i++) {
			listed.add(((VideoSnippet) page(activity, 0).getAdapter().getItem(i)).getVideoId());
		}
		assertEquals("Aq3mZt7Lp01", listed.get(0));
		assertTrue(listed.contains("9bZkp7q19f0"));
		assertFalse(listed.contains("Cr5tYu9Hv03"));
		assertEquals(View.GONE, visibility(activity, R.id.message_layout_wifi));
	}

	@Test
	public void controlPlayStartsPausesAndResumesWithTheViewsFollowing() throws Exception {
		MainActivity activity = launch();
		activity.findViewById(R.id.control_play).performClick();
		// The click sets STATE_LOADING_URL at once, before the looper runs, and the progress bar
		// shows while the URL loads.
		assertEquals(PlayStateListener.STATE_LOADING_URL, manager.getState());
		assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar));
		assertTrue(Host.runUntil(() -> playing(manager)));
		assertEquals(View.GONE, visibility(activity, R.id.image));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PlayingService.class.getName(), service.getComponent().getClassName());

		// Three seconds of looper time move the player to STATE_INFO. Host.start's media info
		// gives a 200000 ms stream, so the seek bar's max is 200000 and the duration reads 200 s =
		// 3 min 20 s = "03:20". The position may read 2 to 4 s, because runUntil already let some
		// looper time pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		SeekBar seekBar = activity.findViewById(R.id.mc_progress);
		assertEquals(PlayStateListener.STATE_INFO, manager.getState());
		assertEquals(200000, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("03:20", ((TextView) activity.findViewById(R.id.time_duration)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.time)).getText().toString().matches("00:0[2-4]"));
		seekBar.setProgress(60000);
		// The seek is sent through onStopTrackingTouch, as when a drag ends, and the player is
		// expected to be at 60000 ms or later afterwards.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.getCurrentPosition() >= 60000);

		// A second click on control_play pauses and shows the overlay play button. Clicking that
		// button resumes with STATE_RESUME.
		activity.findViewById(R.id.control_play).performClick();
		assertEquals(PlayStateListener.STATE_PAUSED, manager.getState());
		assertEquals(View.VISIBLE, visibility(activity, R.id.overlay_play));
		activity.findViewById(R.id.overlay_play).performClick();
		assertEquals(PlayStateListener.STATE_RESUME, manager.getState());
		assertTrue(manager.isPlaying());
	}

	@Test
	public void timeTextShowsHoursForVideosOfAnHourOrMore() throws Exception {
		// 3725000 ms is 3725 s = 1 h 2 min 5 s, so the duration reads "01:02:05" and the position
		// text also takes the hour form.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3725000, 100));
		MainActivity activity = launch();
		activity.findViewById(R.id.control_play).performClick();
		assertTrue(Host.runUntil(() -> manager.getState() == PlayStateListener.STATE_INFO));
		assertEquals("01:02:05", ((TextView) activity.findViewById(R.id.time_duration)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.time)).getText().toString().startsWith("00:00:0"));
	}

	@Test
	public void controlNextPlaysTheFirstRelatedVideoAndAddsItToTheHistory() throws Exception {
		MainActivity activity = launch();
		activity.findViewById(R.id.control_next).performClick();
		// control_next replaces the single queued video instead of adding to it, and the history
		// grows from one entry to two.
		assertTrue(Host.runUntil(() -> !"9bZkp7q19f0".equals(playList.getCurrentVideoId())));
		assertEquals(1, playList.getPlayList().size());
		assertEquals(2, playList.getPlayHistory().size());
		assertEquals(playList.getCurrentVideoId(), playList.getPlayHistory().get(1).getVideoId());
		assertTrue(ids(playList.getRelatedMap().get("9bZkp7q19f0")).contains(playList.getCurrentVideoId()));
		assertTrue(Host.runUntil(() -> playing(manager)));
	}

	@Test
	public void heartTogglesBothFavoritesAndTheIconFollows() throws Exception {
		MainActivity activity = launch();
		// The uid comes from the anonymous sign-in that MainActivity.onCreate starts when no user
		// is signed in.
		String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
		String mine = "search/favorite_my/" + uid + "/9bZkp7q19f0";
		// The shared entry sits under a country_language folder and is keyed by the uid and the
		// video id joined with an underscore.
		String ours = "search/favorite_our/US_en/" + uid + "_9bZkp7q19f0";
		ImageView heart = activity.findViewById(R.id.control_heart);

		heart.performClick();
		assertEquals(true, read(mine).get("like"));
		assertEquals("9bZkp7q19f0", read(mine).get("videoId"));
		assertEquals(uid, read(ours).get("userId"));
		assertTrue(read(ours).get("createdAt") instanceof Long);
		assertEquals(R.drawable.heart, shadowOf(heart.getDrawable()).getCreatedFromResId());

		// The second click removes both entries and turns the icon back to the outline.
		heart.performClick();
		assertNull(read(mine));
		assertNull(read(ours));
		assertEquals(R.drawable.heart_outline, shadowOf(heart.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void sleepTimerPlaysCountsDownDimsAndStopsAtTheEnd() throws Exception {
		// A 7200000 ms (two-hour) stream outlasts the timer, so the stop seen later comes from the
		// timer and not from the video ending.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(7200000, 100));
		MainActivity activity = launch();
		activity.findViewById(R.id.control_sleep).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
		assertEquals(1, picker.getValue());
		// The picker opens at 1 and is set to 0. After confirming, the timer text must show at
		// least 5 minutes.
		picker.setValue(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Confirming starts loading the video and dims the screen: the mask covers the view, the
		// control bar hides and the window brightness drops to 0.005.
		assertEquals(PlayStateListener.STATE_LOADING_URL, manager.getState());
		assertEquals(View.VISIBLE, visibility(activity, R.id.mask));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.control_bar));
		assertEquals(0.005f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
		assertTrue(Host.runUntil(() -> playing(manager)));
		TextView timerText = activity.findViewById(R.id.timerText);
		int minutes = Integer.parseInt(timerText.getText().toString());
		assertTrue(minutes >= 5);
		// Two minutes of looper time must lower the count by more than one. Four more minutes, six
		// in all, must end it: the text empties, the player stops and PlayingService gets "off".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertTrue(Integer.parseInt(timerText.getText().toString()) < minutes - 1);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertEquals("", timerText.getText().toString());
		assertEquals(PlayStateListener.STATE_STOP, manager.getState());
		assertTrue(serviceGotOff());

		// MainActivity.onBackPressed calls the default back handling only when
		// UiController.onBackPressed returns false. Here the press lifts the mask and brings back
		// the control bar, so the activity does not finish.
		activity.onBackPressed();
		assertEquals(View.GONE, visibility(activity, R.id.mask));
		assertEquals(View.VISIBLE, visibility(activity, R.id.control_bar));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void closeStopsFinishesAndTurnsTheServiceOff() throws Exception {
		MainActivity activity = launch();
		activity.findViewById(R.id.control_play).performClick();
		assertTrue(Host.runUntil(() -> playing(manager)));
		// Close must stop playback, finish the activity and send "off" to PlayingService.
		activity.findViewById(R.id.control_close).performClick();
		assertEquals(PlayStateListener.STATE_STOP, manager.getState());
		assertFalse(manager.isPlaying());
		assertTrue(activity.isFinishing());
		assertTrue(serviceGotOff());
	}
}
