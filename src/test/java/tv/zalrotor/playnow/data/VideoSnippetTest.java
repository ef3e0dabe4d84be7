/*
 * Tests that a VideoSnippet keeps its fields when built from JSON, passed through an Intent or a
 * Parcel, saved to and read from preferences, or written to Firebase as a favourite and read back,
 * and how getTime words its age.
 */
package tv.zalrotor.playnow.data;

import android.app.Application;
import android.os.Parcel;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoSnippetTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static VideoSnippet video() {
		VideoSnippet v = new VideoSnippet("9bZkp7q19f0");
		v.title = "Title";
		v.channelId = "ch";
		v.channelTitle = "Channel";
		v.publishedAt = "2012-07-15T07:46:32.000Z";
		v.description = "desc";
		v.thumbnailSmall = "small";
		v.thumbnailLarge = "large";
		return v;
	}

	/**
	 * Compares the fields that all the round trips below carry; large thumbnail, description and
	 * publishedAt are checked only where they come through.
	 */
	private static void assertSame(VideoSnippet a, VideoSnippet b) {
		assertEquals(a.getVideoId(), b.getVideoId());
		assertEquals(a.getTitle(), b.getTitle());
		assertEquals(a.getSmallThumb(), b.getSmallThumb());
		assertEquals(a.getChannelTitle(), b.getChannelTitle());
		assertEquals(a.getChannelId(), b.getChannelId());
	}

	@Test
	public void movesThroughJsonIntentParcelAndPrefs() throws Exception {
		// Of the JSON's fields, channelId is read; channelTitle is absent, and description stays
		// null even though it is given.
		VideoSnippet json = new VideoSnippet(new JSONObject("{publishedAt:'p',title:'t',channelId:'c',description:'d'}"), "id");
		assertEquals("c", json.getChannelId());
		assertNull(json.getChannelTitle());
		assertNull(json.getDescription());

		VideoSnippet v = video();
		assertSame(v, new VideoSnippet(v.getIntent(app, false)));
		v.title = null;
		// A null title is read back from the Intent as hello.
		assertEquals("hello", new VideoSnippet(v.getIntent(app, false)).getTitle());
		v.title = "Title";

		Parcel parcel = Parcel.obtain();
		v.writeToParcel(parcel, 0);
		// Rewinds to the start so createFromParcel reads what was written.
		parcel.setDataPosition(0);
		VideoSnippet back = VideoSnippet.CREATOR.createFromParcel(parcel);
		assertSame(v, back);
		assertEquals(v.getLargeThumb(), back.getLargeThumb());
		assertEquals(v.getDescription(), back.getDescription());
		assertEquals(v.publishedAt, back.publishedAt);

		// Nothing is saved until save is called.
		assertNull(VideoSnippet.getSavedVideoSnippet(app));
		v.save(app);
		VideoSnippet saved = VideoSnippet.getSavedVideoSnippet(app);
		assertEquals("9bZkp7q19f0", saved.getVideoId());
		assertEquals("Title", saved.getTitle());
		assertEquals("large", saved.getLargeThumb());
	}

	@Test
	public void readsAFavoriteSnapshotAndTellsTheRelativeTime() {
		VideoSnippet v = video();
		HashMap<String, Object> map = v.toFavoriteMap();
		map.put("like", true);
		map.put("createdAt", 123L);
		// A unique path per run; read[0] is set only if the listener runs before
		// addValueEventListener returns.
		DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("test/favorite/" + System.nanoTime());
		ref.setValue(map);
		VideoSnippet[] read = new VideoSnippet[1];
		ref.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				read[0] = new VideoSnippet(dataSnapshot);
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
		assertSame(v, read[0]);
		assertEquals(v.getLargeThumb(), read[0].getLargeThumb());
		assertTrue(read[0].like);
		assertEquals(123L, read[0].createdAt);

		v.publishedAt = null;
		// No publishedAt gives an empty string; a time two days back is worded with 2 days.
		assertEquals("", v.getTime(app));
		v.publishedAt = DateTime.now().minusDays(2).toString();
		assertTrue(v.getTime(app).toString().contains("2 days"));
	}
}
