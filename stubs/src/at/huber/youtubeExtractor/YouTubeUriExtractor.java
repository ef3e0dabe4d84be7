/*
 * Stand-in for the youtubeExtractor library, which no registry here serves: takes the video id
 * from a watch URL and asks the YouTube stand-in (stubs/.../YouTubeApiServer, at the host in the
 * system property playnow.api.host) for that video's streams, by itag. A video the stand-in does
 * not know gives null.
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public abstract class YouTubeUriExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {

	private String videoId;

	public YouTubeUriExtractor(Context context) {
	}

	public abstract void onUrisAvailable(String videoId, String videoTitle, SparseArray<YtFile> ytFiles);

	@Override
	protected SparseArray<YtFile> doInBackground(String... params) {
		videoId = Uri.parse(params[0]).getQueryParameter("v");
		try {
			String host = System.getProperty("playnow.api.host", "https://www.googleapis.com");
			HttpURLConnection connection = (HttpURLConnection) new URL(host + "/streams?v=" + Uri.encode(videoId)).openConnection();
			if (connection.getResponseCode() != 200) {
				return null;
			}
			String body;
			try (InputStream in = connection.getInputStream()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			JSONObject streams = new JSONObject(body);
			SparseArray<YtFile> files = new SparseArray<>();
			for (Iterator<String> it = streams.keys(); it.hasNext(); ) {
				String itag = it.next();
				JSONObject stream = streams.getJSONObject(itag);
				files.put(Integer.parseInt(itag), new YtFile(stream.getString("url"), stream.getString("meta")));
			}
			return files;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(SparseArray<YtFile> ytFiles) {
		onUrisAvailable(videoId, null, ytFiles);
	}
}
