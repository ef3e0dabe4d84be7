// Stand-in for the Firebase SDK (not served by the package registries here).
// A path into the in-memory FirebaseDatabase tree: navigate, write and listen.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
	private final FirebaseDatabase database;
	private final List<String> path;

	DatabaseReference(FirebaseDatabase database, List<String> path) {
		this.database = database;
		this.path = path;
	}

	public DatabaseReference child(String childPath) {
		List<String> p = new ArrayList<>(path);
		p.addAll(FirebaseDatabase.split(childPath));
		return new DatabaseReference(database, p);
	}

	public DatabaseReference push() {
		return child(database.nextPushKey());
	}

	public void setValue(Object value) {
		database.setValue(path, value);
	}

	/**
	 * Nothing to do: all the data is already local.
	 */
	public void keepSynced(boolean keepSynced) {
	}

	public ValueEventListener addValueEventListener(ValueEventListener listener) {
		database.addListener(path, listener);
		return listener;
	}

	public void removeEventListener(ValueEventListener listener) {
		database.removeListener(path, listener);
	}
}
