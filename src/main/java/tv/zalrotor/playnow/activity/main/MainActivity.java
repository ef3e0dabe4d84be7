package tv.zalrotor.playnow.activity.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.ZalrotorApp;

/**
 * The launcher screen: the player, its controls and the related-video pager, all driven by
 * UiController.
 */
public class MainActivity extends Activity {

	/**
	 * Wall-clock ms of the last onStop.
	 */
	public static long stop;

	private UiController uiController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Counts the runs that the wifi notice reads.
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		pref.edit().putInt("stats_run_count", pref.getInt("stats_run_count", 0) + 1).commit();

		// Every control needs a signed-in user.
		if (FirebaseAuth.getInstance().getCurrentUser() == null) {
			FirebaseAuth.getInstance().signInAnonymously();
		}

		uiController = new UiController(this);
		uiController.setup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiController.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiController.onPaused();
		ZalrotorApp.getApp(this).getPlayerManager().onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		stop = System.currentTimeMillis();
	}

	@Override
	public void onBackPressed() {
		if (!uiController.onBackPressed()) {
			super.onBackPressed();
		}
	}

	public UiController getUiController() {
		return uiController;
	}

	/**
	 * Stand-in: the ad service is not rebuilt, so there is no ad to hide.
	 */
	public void hideNativeAd() {
	}
}
