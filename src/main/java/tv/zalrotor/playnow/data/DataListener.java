/*
 * Callback base: onSuccess receives a video URL and does nothing unless a subclass overrides it.
 */
package tv.zalrotor.playnow.data;

public class DataListener {

    public void onSuccess(String videoUrl) {

    }
}
