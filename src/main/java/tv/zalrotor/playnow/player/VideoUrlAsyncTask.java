/*
 * Turns a video id into one playable stream URL using the YouTubeUriExtractor task. doInBackground
 * builds a watch-page URL from the id for the extractor, and onUrisAvailable picks a format and
 * passes its URL to the DataListener. PlayerManager creates one task per lookup and runs it with a
 * single id.
 */
package tv.zalrotor.playnow.player;

import android.content.Context;
import android.util.SparseArray;

import at.huber.youtubeExtractor.YouTubeUriExtractor;
import at.huber.youtubeExtractor.YtFile;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.data.DataListener;

public class VideoUrlAsyncTask extends YouTubeUriExtractor {

    DataListener listener;
    private String videoUrl;

    public VideoUrlAsyncTask(Context con, DataListener listener) {
        super(con);
        this.listener = listener;

    }

    @Override
    public void onUrisAvailable(String videoID, String videoTitle, SparseArray<YtFile> ytFiles) {
        Cons.log("onUrisAvailable " + videoUrl);
        // With null ytFiles, or none of the preferred formats, the listener gets a null URL.
        if (ytFiles != null) {
           for (int i = 0; i < ytFiles.size(); i++) {
               int key = ytFiles.keyAt(i);
               Cons.log("kcsey " + key + " " + ytFiles.get(key).getMeta() + " " + ytFiles.get(key).getUrl());
           }
            // The chosen itag indexes ytFiles directly.
            int itag = getItag(ytFiles);
            YtFile ytFile = ytFiles.get(itag);
            videoUrl = ytFile == null ? null : ytFile.getUrl();
            Cons.log("VideoUrlAsyncTask onUrisAvailable " + videoUrl);
            listener.onSuccess(videoUrl);
        } else {
            listener.onSuccess(null);
        }
    }

    @Override
    protected SparseArray<YtFile> doInBackground(String... strings) {
        // Only strings[0] is read, so execute needs at least one id.
        Cons.log("VideoUrlAsyncTask doInBackground http://youtube.com/watch?v=" + strings[0]);
        return super.doInBackground("http://youtube.com/watch?v=" + strings[0]);
    }

    /**
     * Walks arr in its fixed order and returns the first itag that ytFiles contains, so an earlier
     * entry wins when several exist. When none match it returns 0.
     */
    private int getItag(SparseArray<YtFile> itags) {
        int[] arr = new int[]{18,22,45,44,43};
        int selectedItag = 0;
        for (int i = 0; i < arr.length; i++) {
            if (itags.get(arr[i]) != null) {
                Cons.log("sected itag " + arr[i]);
                selectedItag = arr[i];
                break;
            }
        }
        return selectedItag;
    }
}
