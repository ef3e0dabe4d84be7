// Stand-in for the Firebase SDK (not served by the package registries here).
// Remembers a single app instance per process; initializeApp is idempotent.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp instance;

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (instance == null) {
			instance = new FirebaseApp();
		}
		return instance;
	}
}
