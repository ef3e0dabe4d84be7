/*
 * Holds the custom permission name string as a nested constant.
 */
package tv.zalrotor.playnow;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "tv.zalrotor.playnow.permission.C2D_MESSAGE";
	}
}
