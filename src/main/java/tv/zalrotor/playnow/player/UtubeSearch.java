/*
 * Fetches video metadata from the API host given by Cons.getApiHost(), either the popular chart or
 * a single id, and returns it as a list of VideoSnippet through a RelatedVideoResult. Each method
 * sends one asynchronous AsyncHttpClient GET and parses the same response shape in onSuccess,
 * where every element of items needs a snippet object and a string id. The callback runs only when
 * the whole body parses, and always with isCache false; HTTP failures and parse errors never reach
 * it.
 */
package tv.zalrotor.playnow.player;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.activity.RelatedVideoResult;
import tv.zalrotor.playnow.data.VideoSnippet;

public class UtubeSearch {

    private final Context context;

    public UtubeSearch(Context context) {
        this.context = context;
    }

    /**
     * Requests up to 25 items for category 10. The region code comes from the SIM country and is
     * added only when non-empty.
     */
    public void getPopular(final RelatedVideoResult result) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String ISO2 = tm.getSimCountryIso();

        Cons.log("fiowoks 4");
        String url = Cons.getApiHost() + "/youtube/v3/videos?&part=snippet&chart=mostPopular&maxResults=25&videoCategoryId=10&key=YOUR_API_KEY";
        if (!TextUtils.isEmpty(ISO2)) url += "&regionCode=" + ISO2;
        Cons.log("fiowoks request ISO@ " + ISO2 );
        Cons.log("fiowoks request " + url);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(context, url, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Cons.log("fiowoks fail " + statusCode + " " + String.valueOf(errorResponse));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ArrayList<VideoSnippet> list = new ArrayList<VideoSnippet>();
                list.clear();
                try {
                    Cons.log("fiowoks 5");
                    // totalResults is only logged, but a missing pageInfo throws JSONException and
                    // cancels the delivery.
                    long totalResults = response.getJSONObject("pageInfo").getLong("totalResults");
                    JSONArray jsonArray = response.getJSONArray("items");
                    Cons.log("resposnesd " + totalResults + " ? " + jsonArray.length());
                    Cons.log("responsec " + response);

                    // Items keep their response order. One item without snippet or id aborts the
                    // whole list, so results are never partial.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("snippet");
                        String videoId = jsonArray.getJSONObject(i).getString("id");
                        VideoSnippet item = new VideoSnippet(jsonObject, videoId);
                        list.add(item);
                    }
                    Cons.log("siczedd " + list.size());
                    // An empty items array delivers an empty list.
                    if (result != null) result.onResult(list, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Cons.log("fiowoks 6 " + e.getLocalizedMessage());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses exactly like getPopular, one snippet per returned item. There is no onFailure
     * override, so on HTTP failure only the library's default runs and result is not called.
     */
    public void getVideo(final String videoId, final RelatedVideoResult result) {
        String url = Cons.getApiHost() + "/youtube/v3/videos?&part=snippet&id=" + videoId + "&key=YOUR_API_KEY";
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(context, url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ArrayList<VideoSnippet> list = new ArrayList<VideoSnippet>();
                list.clear();
                try {
                    long totalResults = response.getJSONObject("pageInfo").getLong("totalResults");
                    JSONArray jsonArray = response.getJSONArray("items");
                    Cons.log("resposnesd " + totalResults + " ? " + jsonArray.length());
                    Cons.log("responsec " + response);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("snippet");
                        String videoId = jsonArray.getJSONObject(i).getString("id");
                        VideoSnippet item = new VideoSnippet(jsonObject, videoId);
                        list.add(item);
                    }
                    Cons.log("siczedd " + list.size());
                    if (result != null) result.onResult(list, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

    }

}
