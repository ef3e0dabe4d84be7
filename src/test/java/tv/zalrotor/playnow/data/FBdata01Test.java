/*
 * Tests that FBdata01 writes one Firebase record per event under data/<event>/US_en, each with its
 * type, locale, the signed-in user's id and a Long createdAt, and that ChildAddedListener logs
 * each of its callbacks under the playnow tag.
 */
package tv.zalrotor.playnow.data;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FBdata01Test {

	/**
	 * Finds the record under the event's node whose field equals value, keeping the last match.
	 * found[0] is read right after addValueEventListener returns, so the check relies on
	 * onDataChange running before that; with no match the first assertion throws.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> record(String key, String field, Object value) {
		Map<String, Object>[] found = new Map[1];
		FirebaseDatabase.getInstance().getReference().child("data/" + key + "/US_en").addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				for (Object r : dataSnapshot.getValue(Map.class).values()) {
					if (value.equals(((Map<String, Object>) r).get(field))) {
						found[0] = (Map<String, Object>) r;
					}
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
		assertEquals(key, found[0].get("type"));
		assertEquals("US_en", found[0].get("locale"));
		assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), found[0].get("userId"));
		assertTrue(found[0].get("createdAt") instanceof Long);
		return found[0];
	}

	@Test
	public void pushesEventRecords() {
		FirebaseAuth.getInstance().signInAnonymously();
		// A fresh id per run, so records left by earlier runs do not match.
		String id = "v" + System.nanoTime();
		FBdata01 data = new FBdata01(RuntimeEnvironment.getApplication());
		data.videoClick(id);
		data.searchKeyword(id, true);
		data.getRelatedVideo(id);
		record("videoClick", "videoId", id);
		// The flag passed to searchKeyword is stored as userAction.
		assertEquals(true, record("searchKeyword", "query", id).get("userAction"));
		record("getRelatedVideo", "videoId", id);
	}

	@Test
	public void childAddedListenerLogsChildEvents() {
		ChildAddedListener listener = new ChildAddedListener();
		listener.onChildAdded(null, null);
		listener.onChildRemoved(null);
		listener.onChildMoved(null, null);
		listener.onCancelled(new DatabaseError("x"));
		// Only messages starting with ChildAddedListener are kept, joined in call order.
		assertEquals("ChildAddedListener onChildAdded\nChildAddedListener onChildRemoved\n"
				+ "ChildAddedListener onChildMoved\nChildAddedListener onCancelled", ShadowLog.getLogsForTag("playnow")
				.stream().map(l -> l.msg).filter(m -> m.startsWith("ChildAddedListener")).collect(Collectors.joining("\n")));
	}
}
