package tv.zalrotor.playnow.host;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import tv.zalrotor.playnow.stubs.YouTubeApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, for the start runner and the tests: the YouTube
 * stand-in on a free port with the app pointed at it, the media info that stands in for the
 * device's decoder, the surface that a display gives a TextureView, and a main looper let run.
 */
public class Host {

	private static YouTubeApiServer api;

	public static void start() throws Exception {
		if (api == null) {
			api = new YouTubeApiServer(Paths.get("stubs/data/catalogue.tsv"), 0);
			api.start();
			System.setProperty("playnow.api.host", api.getHost());
		}
		// Every stream lasts 200 s and prepares in 100 ms.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200000, 100));
	}

	/**
	 * Hands the TextureView a surface, as the display does once the view is drawn.
	 */
	public static void giveSurface(Activity activity, int textureViewId) {
		TextureView view = activity.findViewById(textureViewId);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
	}

	/**
	 * Lets the main looper run until done holds, for at most 10 s of real time.
	 */
	public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
		return true;
	}
}
