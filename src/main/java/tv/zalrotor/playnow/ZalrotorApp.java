/*
 * Initializes Joda-Time and Firebase at process start and creates the single PlayerManager that
 * the services and activities fetch through getPlayerManager.
 */
package tv.zalrotor.playnow;

import android.app.Activity;
import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import net.danlew.android.joda.JodaTimeAndroid;

import tv.zalrotor.playnow.player.PlayerManager;

public class ZalrotorApp extends Application {

	private PlayerManager playerManager;

	@Override
	public void onCreate() {
		super.onCreate();
		JodaTimeAndroid.init(this);
		FirebaseApp.initializeApp(this);
		// Only a user already signed in at launch gets their favorite_my subtree kept synced.
		if (FirebaseAuth.getInstance().getCurrentUser() != null) {
			Cons.getHost(this).child("search").child("favorite_my").child(FirebaseAuth.getInstance().getCurrentUser()
					.getUid()).keepSynced(true);
		}

		playerManager = new PlayerManager(this);
	}

	public static ZalrotorApp getApp(Activity a) {
		return (ZalrotorApp) a.getApplication();
	}

	public PlayerManager getPlayerManager() {
		return playerManager;
	}
}
