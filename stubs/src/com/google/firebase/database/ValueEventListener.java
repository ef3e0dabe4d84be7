// Stand-in for the Firebase SDK (not served by the package registries here).
// Callback receiving the whole value at a path, at once and after every change.
package com.google.firebase.database;

public interface ValueEventListener {
	void onDataChange(DataSnapshot dataSnapshot);

	void onCancelled(DatabaseError databaseError);
}
