// Stand-in for the Firebase SDK (not served by the package registries here).
// Child-level callback interface; the in-memory database never calls it.
package com.google.firebase.database;

public interface ChildEventListener {
	void onChildAdded(DataSnapshot dataSnapshot, String previousChildName);

	void onChildChanged(DataSnapshot dataSnapshot, String previousChildName);

	void onChildRemoved(DataSnapshot dataSnapshot);

	void onChildMoved(DataSnapshot dataSnapshot, String previousChildName);

	void onCancelled(DatabaseError databaseError);
}
