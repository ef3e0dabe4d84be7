// Stand-in for the Firebase SDK (not served by the package registries here).
// Local anonymous sign-in: a process-wide singleton holding one user with a random uid.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseAuth {
	private static FirebaseAuth instance;

	private FirebaseUser currentUser;

	private FirebaseAuth() {
	}

	public static synchronized FirebaseAuth getInstance() {
		if (instance == null) {
			instance = new FirebaseAuth();
		}
		return instance;
	}

	public synchronized FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public synchronized void signInAnonymously() {
		if (currentUser == null) {
			currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
		}
	}
}
