/*
 * Handles shared text by showing a loading label, taking the last slash-separated segment of the
 * text as a video id and looking it up through UtubeSearch. On the result it replaces the play
 * list and history with that one video, starts playback, closes itself and opens MainActivity.
 * Without extras, or when the text holds no slash, it closes at once.
 */
package tv.zalrotor.playnow.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.activity.RelatedVideoResult;
import tv.zalrotor.playnow.data.VideoSnippet;
import tv.zalrotor.playnow.player.PlayerManager;
import tv.zalrotor.playnow.player.UtubeSearch;

public class SendToActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setText("Loading...");
        setContentView(tv);

        if (getIntent()!=null) {
            Bundle args = getIntent().getExtras();
            if (args != null) {
                String input = args.getString(Intent.EXTRA_TEXT);

                // E.g. "host/watch/abc" splits into three parts and "abc" is used; text with no
                // slash gives one part and falls through to finish.
                String[] per = input.split("/");
                if (per != null && per.length>1) {
                    String videoId = per[per.length-1];

                    new UtubeSearch(this).getVideo(videoId, new RelatedVideoResult() {
                        @Override
                        public void onResult(ArrayList<VideoSnippet> videoList, boolean fromCache) {
                            // Only the first result is used; the play list is reset and the
                            // history holds just this video before playback starts.
                            VideoSnippet video = videoList.get(0);
                            PlayerManager pm = ZalrotorApp.getApp(SendToActivity.this).getPlayerManager();
                            pm.getPlayList().reset();
                            pm.getPlayList().add(video);
                            pm.getPlayList().getPlayHistory().clear();
                            pm.getPlayList().getPlayHistory().add(video);
                            pm.startVideo(video);
                            SendToActivity.this.finish();

                            Intent intent = new Intent(SendToActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });
                    // Returning leaves the activity on the loading label until the callback
                    // finishes it.
                    return;
                }
            }
        }

        finish();
    }
}
