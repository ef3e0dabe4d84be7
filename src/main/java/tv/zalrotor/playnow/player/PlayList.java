/*
 * Keeps the queue of videos the player works through, the history of started videos, and a
 * per-video cache of related videos fetched from a /youtube/v3/search endpoint. currentPosition
 * indexes the queue. A list click tells PlayerManager to stop and start, and logs the video
 * through FBdata01. Related lists are fetched once per video id and filtered by title. On delivery
 * they are reordered so that less similar titles come first in random order and near matches of
 * the current title sink to the end.
 */
package tv.zalrotor.playnow.player;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.activity.RelatedVideoResult;
import tv.zalrotor.playnow.activity.main.NextVideoAdapter;
import tv.zalrotor.playnow.data.FBdata01;
import tv.zalrotor.playnow.data.VideoSnippet;

public class PlayList implements AdapterView.OnItemClickListener {
    public static final int MAX_HISTORY = 6;

    /**
     * Counts consecutive automatic plays; keepPlayingRelatedVideo increments it and resets it to 0
     * when it ends playback.
     */
    public int autoPlayCount;
    /**
     * Index into playList; reset sets it to 0, and setCurrentPosition stores any value unchecked,
     * so readers assume it lies within the list.
     */
    private int currentPosition;
    private RelatedVideoResult relatedVideoListener;
    private ArrayList<VideoSnippet> playList = new ArrayList<>();

    private ArrayList<VideoSnippet> playHistory = new ArrayList<VideoSnippet>();
    /**
     * Related videos per source video id. An empty list is put here before the request goes out,
     * so an entry also marks a request in flight and blocks duplicate fetches.
     */
    private HashMap<String, ArrayList<VideoSnippet>> relatedMap = new HashMap<>();
    private final PlayerManager manager;

    public PlayList(PlayerManager playerManager) {
        this.manager = playerManager;
    }

    public String getCurrentVideoId() {
        return getPlayList().size() == 0 ? null : getPlayList().get(currentPosition).getVideoId();
    }

    public ArrayList<VideoSnippet> getPlayList() {
        return playList;
    }

    public boolean isPlaying(String videoId) {
        return playList.size() == 0 ? false : getCurrentVideoId().equals(videoId);
    }

    public void add(VideoSnippet relatedVideoSnippet) {
        playList.add(relatedVideoSnippet);
    }

    public void reset() {
        currentPosition = 0;
        playList.clear();
    }

    /**
     * Advances only while a next item exists: with 3 videos at position 2 it returns false and
     * stays put.
     */
    public boolean moveNext() {
        boolean moved = false;
        if (currentPosition + 1 < playList.size()) {
            currentPosition += 1;
            moved = true;
        }
        return moved;
    }

    public VideoSnippet getCurrentVideo() {
        return playList.size() == 0 ? null : playList.get(currentPosition);
    }

    public void setCurrentPosition(int currentVideoPosition) {
        currentPosition = currentVideoPosition;
    }

    public void addAll(ArrayList<VideoSnippet> videoPlaylist) {
        playList.addAll(videoPlaylist);
    }

    public void getRelatedList(final Context context, RelatedVideoResult newRelatedVideoListener) {
        getRelatedList(context, getCurrentVideoId(), newRelatedVideoListener);
    }

    /**
     * A null listener keeps the one already registered, so a response goes to whichever listener
     * is current when it arrives.
     */
    public void getRelatedList(final Context context, final String videoId, RelatedVideoResult newRelatedVideoListener) {

        if (newRelatedVideoListener != null) {
            relatedVideoListener = newRelatedVideoListener;
        }

        // Only a missing entry triggers a fetch; because of the placeholder put right after, a
        // second call before the response answers from the cache with an empty list marked true.
        if (relatedMap.get(videoId) == null) {
            new FBdata01(context).getRelatedVideo(videoId);
            relatedMap.put(videoId, new ArrayList<VideoSnippet>());
            AsyncHttpClient client = new AsyncHttpClient();
            // Asks for up to 50 related videos of one category, in relevance order, with strict
            // safe search.
            String url = Cons.getApiHost() + "/youtube/v3/search?"
                    + "&part=snippet&safeSearch=strict&order=relevance&type=video&maxResults=50&videoCategoryId=10&key=YOUR_API_KEY"
                    + "&relatedToVideoId=" + videoId;
            client.get(context, url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Fills the cached list in place; if the entry was removed in the meantime,
                    // the response is dropped.
                    ArrayList<VideoSnippet> list = relatedMap.get(videoId);
                    if (list != null) {
                        list.clear();
                        try {
                            long totalResults = response.getJSONObject("pageInfo").getLong("totalResults");
                            JSONArray items = response.getJSONArray("items");
                            Cons.log("resposnesd " + totalResults + " ? " + items.length());
                            Cons.log("responsec " + response);
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
                                String newVideoId = items.getJSONObject(i).getJSONObject("id").getString("videoId");
                                VideoSnippet videoSnippet = new VideoSnippet(snippet, newVideoId);
                                // Titles containing "cover" or "reaction" in any case are kept out
                                // of the cache.
                                if (!(videoSnippet.getTitle().toLowerCase().contains("cover") || videoSnippet.getTitle().toLowerCase().contains("reaction"))) {
                                    list.add(videoSnippet);
                                }
                            }

                            Cons.log("siczedd " + list.size());

                            String title = null;
                            if (getCurrentVideo() != null) {
                                title = getCurrentVideo().getTitle();
                            }

                            // The listener gets a reordered copy while the map keeps fetch order;
                            // scores set on the shared snippets persist for later calls.
                            if (needShuffle(videoId)) {
                                list = getGoodList(list, title);
                            }

                            // false tells the listener the list came from the network, true in the
                            // cached branch below.
                            if (relatedVideoListener != null) {
                                relatedVideoListener.onResult(list, false);
                            }


                        } catch (JSONException e) {
                            // A parse error is only logged: the listener is not called and the
                            // partly filled list stays cached, so later calls return it.
                            e.printStackTrace();
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failed request leaves nothing cached, so a later call fetches again, and
                    // the listener gets an empty list.
                    relatedMap.remove(videoId);
                    if (relatedVideoListener != null) {
                        relatedVideoListener.onResult(new ArrayList<VideoSnippet>(), false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Text bodies take the JSON failure path, so both kinds of failure clear the
                    // cache entry.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } else {
            if (relatedVideoListener != null) {
                ArrayList<VideoSnippet> result = relatedMap.get(videoId);
                String title = null;
                if (getCurrentVideo() != null) {
                    title = getCurrentVideo().getTitle();
                }
                if (needShuffle(videoId)) {
                    result = getGoodList(result, title);
                }
                relatedVideoListener.onResult(result, true);
            }
        }
    }

    /**
     * Returns true for 20 calls after a reset; the 21st raises the count to 21, returns false and
     * resets it to 0. A negative count, possible because the field is public, also stops and
     * resets.
     */
    public boolean keepPlayingRelatedVideo() {
        boolean rv = true;
        Cons.log("autoPlayCount " + autoPlayCount + " " + (autoPlayCount <= 20));
        autoPlayCount += 1;
        if (autoPlayCount < 0 || autoPlayCount > 20) {
            rv = false;
            autoPlayCount = 0;
        }
        return rv;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Cons.log("onItemClick33 " + getPlayList().size());

        // With more than one queued video, the clicked position indexes the queue directly and
        // playback restarts there.
        if (getPlayList().size() > 1) {
            currentPosition = position;
            manager.stopAndReset(false);
            manager.startVideo();
            new FBdata01(view.getContext()).videoClick(getCurrentVideo().getVideoId());
        } else {

            // Otherwise the adapter supplies a history position, and history entries after it are
            // dropped, e.g. 5 entries with historyPosition 2 leave 3.
            int historyPosition = ((NextVideoAdapter) adapterView.getAdapter()).getHistoryPosition();

            while (getPlayHistory().size() > historyPosition + 1) {
                getPlayHistory().remove(getPlayHistory().size() - 1);
            }

            // Playback stops before the queue is cleared; then the clicked video becomes the only
            // queued item, is added to history and is started.
            manager.stopAndReset(false);
            Cons.log("polastrest playlist");
            reset();
            VideoSnippet video = (VideoSnippet) adapterView.getItemAtPosition(position);
            new FBdata01(view.getContext()).videoClick(video.getVideoId());
            add(video);
            addToHistory();
            manager.startVideo();


            ViewPager pager = ((NextVideoAdapter) adapterView.getAdapter()).getPager();


            // The pager is refreshed so that its pages reflect the new queue.
            pager.getAdapter().notifyDataSetChanged();
            Cons.log("updateDatas onItemClick " + video.getVideoId());
            Cons.log("nowerro onItemClick");
        }


    }

    public HashMap<String, ArrayList<VideoSnippet>> getRelatedMap() {
        return relatedMap;
    }

    public ArrayList<VideoSnippet> getPlayHistory() {
        return playHistory;
    }

    /**
     * Appends the current video only when it differs from the last entry, so a replay adds no
     * duplicate; with an empty history it adds nothing.
     */
    public void addToHistory() {
        Cons.log("onStateChanged addToHistory");
        if (getPlayHistory().size() > 0) {
            VideoSnippet pre = getPlayHistory().get(getPlayHistory().size() - 1);
            if (!getCurrentVideo().getVideoId().equals(pre.getVideoId())) {
                getPlayHistory().add(getCurrentVideo());
            }

        }
    }

    /**
     * Synchronous cache read that returns null when this id was never requested; unlike the async
     * path, it reorders even for "init".
     */
    public ArrayList<VideoSnippet> getRelatedList(String videoId) {
        ArrayList<VideoSnippet> result = getRelatedMap().get(videoId);
        if (result == null) {
            return null;
        }
        String title = null;
        if (getCurrentVideo() != null) {
            title = getCurrentVideo().getTitle();
        }
        result = getGoodList(result, title);

        return result;
    }

    /**
     * The id "init" marks a list that is delivered in fetch order.
     */
    private boolean needShuffle(String videoId) {
        return !videoId.equals("init");
    }

    /**
     * Scores each snippet against compareTitle, keeping any nonzero score so it is computed once,
     * then splits at 3 shared words: lower scores are shuffled to the front and higher ones follow
     * in original order. Against the current title "Song A (Live)", a related "Song A Live 2020"
     * scores 3 and goes last. Without a title nothing is scored, so unscored items all fall into
     * the shuffled part.
     */
    private ArrayList<VideoSnippet> getGoodList(ArrayList<VideoSnippet> relatedList, String compareTitle) {
        if (!TextUtils.isEmpty(compareTitle)) {
            String[] split = split(compareTitle);

            if (compareTitle != null) {

                for (VideoSnippet vs : relatedList) {
                    if (vs.getScore() == 0) {
                        Cons.log("title: " + vs.getTitle());

                        int score = getScore(split, vs.getTitle());
                        vs.setScore(score);
                    }
                }
            }
        }

        ArrayList<VideoSnippet> diffList = new ArrayList<>();
        ArrayList<VideoSnippet> similarList = new ArrayList<>();
        for (VideoSnippet vs : relatedList) {
            if (vs.getScore() < 3) {
                diffList.add(vs);
            } else {
                similarList.add(vs);
            }
        }

        Collections.shuffle(diffList);

        ArrayList<VideoSnippet> newList = new ArrayList<>();

        newList.addAll(diffList);
        newList.addAll(similarList);

        return newList;
    }

    /**
     * Counts matching token pairs, so repeats add up: "love" once in s1 and twice in the title
     * gives 2; empty tokens in s1 never count.
     */
    private int getScore(String[] s1, String title) {

        String[] s2 = split(title);
        int count = 0;
        for (int i = 0; i < s1.length; i++) {
            for (int j = 0; j < s2.length; j++) {
                if (s1[i].length() != 0 && s1[i].toLowerCase().equals(s2[j])) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Lowercases the title and splits it on spaces, |, [, ], (, ), double quotes, _ and -;
     * adjacent separators leave empty tokens, which getScore ignores.
     */
    private String[] split(String title) {
        Cons.log("split " + title);
        String[] split = title.toLowerCase().split("[\\ |\\]|\\[|\\)|\\(|\\)|\\\"|_-]");
        for (int i = 0; i < split.length; i++) {
            if (split[i].length() != 0) {
                Cons.log("split " + split[i]);
            }
        }
        return split;
    }


}
