// Stand-in for the Firebase SDK (not served by the package registries here).
// A signed-in user, identified only by its uid.
package com.google.firebase.auth;

public class FirebaseUser {
	private final String uid;

	FirebaseUser(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}
}
