// Stand-in for the Firebase SDK (not served by the package registries here).
// An error reported to listeners; only carries a message.
package com.google.firebase.database;

public class DatabaseError {
	private final String message;

	public DatabaseError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
