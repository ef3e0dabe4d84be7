package tv.zalrotor.playnow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Locale;

/**
 * Shared helpers: the debug log, the database root, the device's locale codes, the screen state
 * and the YouTube Data API host.
 */
public class Cons {

	public static void log(String text) {
		Log.d("playnow", text);
	}

	public static DatabaseReference getHost(Context context) {
		return FirebaseDatabase.getInstance().getReference();
	}

	public static String getCountryIso2(Context context) {
		return getLocale(context).getCountry();
	}

	public static String getLanguageIso2(Context context) {
		return getLocale(context).getLanguage();
	}

	private static Locale getLocale(Context context) {
		return context.getResources().getConfiguration().locale;
	}

	public static boolean isScreenOn(Context context) {
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	/**
	 * Paints the texture black, so the previous video's last frame does not stay. A texture that a
	 * player still holds can't be drawn on; it is left as it is.
	 */
	public static void clearSurface(SurfaceTexture texture) {
		if (texture == null) {
			return;
		}
		Surface surface = new Surface(texture);
		try {
			Canvas canvas = surface.lockCanvas(null);
			canvas.drawColor(Color.BLACK);
			surface.unlockCanvasAndPost(canvas);
		} catch (RuntimeException e) {
			log("clearSurface " + e);
		} finally {
			surface.release();
		}
	}

	/**
	 * Scheme and host of the YouTube Data API; the system property playnow.api.host points it at
	 * another server, such as the stand-in in stubs/.
	 */
	public static String getApiHost() {
		return System.getProperty("playnow.api.host", "https://www.googleapis.com");
	}
}
