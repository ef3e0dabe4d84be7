/*
 * Holds one video's metadata and converts it between the forms the app uses: search API JSON,
 * database snapshots, launch intents, parcels, shared preferences and the favorites map. Each
 * conversion carries its own subset of fields, so a snippet rebuilt from one source can lack
 * fields that another source fills. No conversion carries score; PlayList sets it from title
 * overlap to order related videos.
 */
package tv.zalrotor.playnow.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import cz.msebera.android.httpclient.util.TextUtils;

import java.util.HashMap;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.activity.main.MainActivity;

public class VideoSnippet implements Parcelable {


    public String videoId;
    public String title;
    public String channelId;
    public String publishedAt;
    public String channelTitle;
    public String description;
    public String thumbnailSmall;
    public String thumbnailLarge;
    /**
     * createdAt and like are filled only by the snapshot constructor; every other source leaves 0
     * and null.
     */
    public long createdAt;
    public Boolean like;
    /**
     * Title-overlap count set by PlayList, where 0 means not yet scored; it is not parcelled,
     * stored or mapped.
     */
    private int score;

    public VideoSnippet() {

    }

    public VideoSnippet(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Leaves out description, publishedAt, createdAt, like and score, so a favorite rebuilt
     * through the snapshot constructor has no description or publish time.
     */
    public HashMap<String, Object> toFavoriteMap() {

        HashMap<String, Object> map = new HashMap<>();
        map.put("title", title);
        map.put("videoId", videoId);
        map.put("channelId", channelId);
        map.put("channelTitle", channelTitle);
        map.put("thumbnailSmall", thumbnailSmall);
        map.put("thumbnailLarge", thumbnailLarge);

        return map;
    }

    /**
     * videoId is set before the try so it survives a parse failure; any missing key throws, is
     * logged, and leaves that field and all later ones null, e.g. no description means no
     * thumbnails either.
     */
    public VideoSnippet(JSONObject snippet, String id) {
        videoId = id;
        try {
            publishedAt = snippet.getString("publishedAt");
            title = snippet.getString("title");

            channelId = snippet.getString("channelId");

            channelTitle = snippet.getString("channelTitle");

            description = snippet.getString("description");

            thumbnailSmall = snippet.getJSONObject("thumbnails")
                    .getJSONObject("default").getString("url");

            thumbnailLarge = snippet.getJSONObject("thumbnails")
                    .getJSONObject("high").getString("url");


            Cons.log("savekel RelatedVideoSnippet " + getChannelId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the extras that getIntent writes, so publishedAt, description and the large thumbnail
     * stay null.
     */
    public VideoSnippet(Intent i) {
        videoId = i.getStringExtra("videoId");
        thumbnailSmall = i.getStringExtra("image");
        channelTitle = i.getStringExtra("channelTitle");
        channelId = i.getStringExtra("channelId");
        title = i.getStringExtra("title");
        Cons.log("savekel RelatedVideoSnippet " + getChannelId());

        // A missing title becomes a fixed placeholder, so PlayList's title matching, which
        // lowercases the title, still gets a string.
        if (title == null) {
            title = "hello";
        }
    }

    /**
     * Reads the keys toFavoriteMap writes, plus like and createdAt. A missing child yields null,
     * which the Boolean field keeps but which cannot unbox into the long createdAt, so the
     * snapshot needs a createdAt child.
     */
    public VideoSnippet(DataSnapshot dataSnapshot) {
        title = dataSnapshot.child("title").getValue(String.class);
        videoId = dataSnapshot.child("videoId").getValue(String.class);
        thumbnailSmall = dataSnapshot.child("thumbnailSmall").getValue(String.class);
        thumbnailLarge = dataSnapshot.child("thumbnailLarge").getValue(String.class);
        channelTitle = dataSnapshot.child("channelTitle").getValue(String.class);
        channelId = dataSnapshot.child("channelId").getValue(String.class);
        like = dataSnapshot.child("like").getValue(Boolean.class);
        createdAt = dataSnapshot.child("createdAt").getValue(Long.class);
    }



    /**
     * Rebuilds snippets through the parcel constructor, as Parcelable requires for passing them in
     * intents and bundles.
     */
    public static final Parcelable.Creator<VideoSnippet> CREATOR
            = new Parcelable.Creator<VideoSnippet>() {
        @Override
        public VideoSnippet createFromParcel(Parcel in) {
            return new VideoSnippet(in);
        }

        @Override
        public VideoSnippet[] newArray(int size) {
            return new VideoSnippet[size];
        }
    };

    /**
     * Must read in exactly the order writeToParcel writes: channelId, publishedAt, title, small
     * thumb, description, large thumb, videoId, channelTitle; createdAt, like and score are not
     * carried and come back as defaults.
     */
    protected VideoSnippet(Parcel in) {
        channelId = in.readString();
        publishedAt = in.readString();
        title = in.readString();
        thumbnailSmall = in.readString();
        description = in.readString();
        thumbnailLarge = in.readString();
        videoId = in.readString();
        channelTitle = in.readString();
    }

    /**
     * Builds the intent that opens MainActivity on this video, with extra keys matching the Intent
     * constructor; with multiTask the activity starts in a separate new task and fromWindow is
     * set.
     */
    public Intent getIntent(Context c, boolean multiTask) {
        Intent i = new Intent(c, MainActivity.class);
        if (multiTask) {
            i.putExtra("fromWindow", true);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        i.putExtra("videoId", videoId);
        i.putExtra("image", thumbnailSmall);
        i.putExtra("channelTitle", channelTitle);
        i.putExtra("channelId", channelId);
        i.putExtra("title", title);

        return i;
    }

    /**
     * Parses publishedAt as an ISO 8601 timestamp and formats it relative to now without the year;
     * a null or empty value gives an empty string.
     */
    public CharSequence getTime(Context c) {
        if (TextUtils.isEmpty(publishedAt)) {
            return "";
        }
        DateTime myDateTime = DateTime.parse(publishedAt);
        return DateUtils.getRelativeTimeSpanString(c, myDateTime, DateUtils.FORMAT_NO_YEAR);
    }

    public String getSmallThumb() {
        return thumbnailSmall;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getLargeThumb() {
        return thumbnailLarge;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(channelId);
        parcel.writeString(publishedAt);
        parcel.writeString(title);
        parcel.writeString(thumbnailSmall);
        parcel.writeString(description);
        parcel.writeString(thumbnailLarge);
        parcel.writeString(videoId);
        parcel.writeString(channelTitle);
    }

    /**
     * Stores only id, title and both thumbnails as the last video; commit writes synchronously on
     * the calling thread.
     */
    public void save(Context c) {
        SharedPreferences pre = c.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pre.edit();
        edit.putString("last_videoId", getVideoId());
        edit.putString("last_title", getTitle());
        edit.putString("last_thumbnailLarge", getLargeThumb());
        edit.putString("last_thumbnailSmall", getSmallThumb());
        edit.commit();
    }

    /**
     * Returns null when nothing was ever saved; otherwise it gives a snippet with the four saved
     * fields and an empty title if none was stored, while channel, description and publish time
     * stay null.
     */
    public static VideoSnippet getSavedVideoSnippet(Context c) {
        SharedPreferences pre = c.getSharedPreferences("pref", Context.MODE_PRIVATE);
        VideoSnippet snippet = null;
        if (pre.contains("last_videoId")) {
            snippet = new VideoSnippet(pre.getString("last_videoId", ""));
            snippet.title = pre.getString("last_title", "");
            snippet.thumbnailLarge = pre.getString("last_thumbnailLarge", null);
            snippet.thumbnailSmall = pre.getString("last_thumbnailSmall", null);
        }
        return snippet;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }
}
