/*
 * Keeps playback alive in the foreground and reacts to screen and command intents, using the
 * PlayerManager owned by the application. onCreate registers a screen on/off receiver, and
 * onDestroy removes it. A start with no action loads the current video's thumbnail through Picasso
 * and then posts the foreground notification. The "off" action finishes the player and drops
 * foreground state, and "pause" pauses it. serviceOff and PhoneStateReceiver reach those actions
 * through startService.
 */
package tv.zalrotor.playnow;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import tv.zalrotor.playnow.activity.main.MainActivity;
import tv.zalrotor.playnow.activity.popup.PopupOption;
import tv.zalrotor.playnow.data.VideoSnippet;
import tv.zalrotor.playnow.player.PlayerManager;

public class PlayingService extends Service {

	public static final int NOTIFICATION_ID = 1;
	private BroadcastReceiver mScreenStateReceiver;
	@Override
	public void onCreate() {
		super.onCreate();

		// The PlayerManager is looked up again on every broadcast.
		mScreenStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, final Intent intent) {
				PlayerManager playerManager = ((ZalrotorApp) PlayingService.this.getApplication()).getPlayerManager();
				switch (intent.getAction()) {
					case Intent.ACTION_SCREEN_ON:
						// resume only if the pause happened shortly before; reset after a long pause
						long stopTime = System.currentTimeMillis() - playerManager.getPausedTime();
						if (stopTime < 5000L && playerManager.getPopupPlayer() != null) {
							playerManager.resume();
						}

						if (stopTime > 1000L * 60L * 100L) {
							playerManager.closePopup();
							playerManager.stopAndReset(true);
						}

						break;
					case Intent.ACTION_SCREEN_OFF:
						Cons.log("screenOffd isScreenOn: " + " OFF  " + (System.currentTimeMillis() - MainActivity.stop));
						// Screen-off does not pause anything; it only sets this static flag.
						PopupOption.autoOff = true;
						break;
				}
				Cons.log("intentsa " + intent.getAction());
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenStateReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is created in onCreate, so the check covers a destroy without a prior
		// create.
		if (mScreenStateReceiver != null) {
			unregisterReceiver(mScreenStateReceiver);
		}
	}

	@Override
	public boolean stopService(Intent name) {
		((ZalrotorApp)getApplication()).getPlayerManager().finish();

		// Removes the notification posted by showNotification, since it used the same foreground
		// slot.
		stopForeground(true);

		return super.stopService(name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an empty action is treated as a request to show the playing
		// notification.
		if (intent == null || TextUtils.isEmpty(intent.getAction())) {
			PlayerManager playerManager = ((ZalrotorApp)getApplication()).getPlayerManager();
			// With an empty playlist nothing is loaded and no notification is posted.
			if (playerManager.getPlayList().getPlayList().size() != 0) {
				final VideoSnippet video = playerManager.getPlayList().getCurrentVideo();
				// Kept in a field because Picasso references its Target only weakly, and a local
				// target could be collected before the bitmap arrives.
				mTarget = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						showNotification(video, bitmap);
					}

					// On a failed load no notification is shown, so the service does not enter the
					// foreground.
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {

					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {

					}
				};
				Picasso.with(this).load(video.getSmallThumb()).into(mTarget);
			}


		} else {
			switch (intent.getAction()) {
				case "off":
					((ZalrotorApp)getApplication()).getPlayerManager().finish();
					stopForeground(true);
					break;
				case "pause":
					((ZalrotorApp)getApplication()).getPlayerManager().pause();
					break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and the fixed
	 * NOTIFICATION_ID makes each call replace the same notification.
	 */
	private void showNotification(VideoSnippet video, Bitmap bitmap) {
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(getApplicationContext())
				.setContentTitle(getString(R.string.app_name))
				.setContentText(video.getTitle()).setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(bitmap).setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent);
		if (bitmap != null) {
			builder.setLargeIcon(bitmap);
		}
		startForeground(NOTIFICATION_ID, builder.build());
	}
	private Target mTarget;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sends the "off" action, which onStartCommand handles by finishing the player and leaving the
	 * foreground.
	 */
	public static void serviceOff(Context context) {
		Intent i = new Intent(context, PlayingService.class);
		i.setAction("off");
		context.startService(i);
	}
}
