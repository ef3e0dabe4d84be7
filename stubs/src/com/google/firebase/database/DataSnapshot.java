// Stand-in for the Firebase SDK (not served by the package registries here).
// An immutable copy of the value at one path of the in-memory database.
package com.google.firebase.database;

public class DataSnapshot {
	private final Object value;

	DataSnapshot(Object value) {
		this.value = value;
	}

	public DataSnapshot child(String path) {
		return new DataSnapshot(FirebaseDatabase.get(value, FirebaseDatabase.split(path)));
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(Class<T> type) {
		if (value == null) {
			return null;
		}
		if (type == Long.class && value instanceof Number) {
			return (T) Long.valueOf(((Number) value).longValue());
		}
		if (type.isInstance(value)) {
			return (T) FirebaseDatabase.copy(value);
		}
		throw new IllegalStateException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
	}
}
