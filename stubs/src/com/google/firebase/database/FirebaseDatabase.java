// Stand-in for the Firebase SDK (not served by the package registries here).
// One in-memory JSON-like tree per process (maps, strings, booleans, longs, doubles)
// with value listeners that are called synchronously on the thread making the change.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
	private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

	private static FirebaseDatabase instance;

	private Object root;
	private final List<Registration> registrations = new ArrayList<>();
	private long lastPushTime;
	private long pushCounter;

	private static class Registration {
		final List<String> path;
		final ValueEventListener listener;

		Registration(List<String> path, ValueEventListener listener) {
			this.path = path;
			this.listener = listener;
		}
	}

	private FirebaseDatabase() {
	}

	public static synchronized FirebaseDatabase getInstance() {
		if (instance == null) {
			instance = new FirebaseDatabase();
		}
		return instance;
	}

	public DatabaseReference getReference() {
		return new DatabaseReference(this, new ArrayList<String>());
	}

	// ---- internals used by DatabaseReference ----

	synchronized String nextPushKey() {
		long now = Math.max(System.currentTimeMillis(), lastPushTime);
		lastPushTime = now;
		pushCounter++;
		// Keys here are fifteen characters, eight from the clock and six from a process-wide
		// counter, whereas Firebase push keys are twenty, ending in twelve randomised characters.
		return "-" + encode(now, 8) + encode(pushCounter, 6);
	}

	void setValue(List<String> path, Object value) {
		Object internal = toInternal(value);
		List<Registration> toFire = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		synchronized (this) {
			List<Registration> affected = new ArrayList<>();
			List<Object> before = new ArrayList<>();
			for (Registration r : registrations) {
				if (isPrefix(r.path, path) || isPrefix(path, r.path)) {
					affected.add(r);
					before.add(copy(get(r.path)));
				}
			}
			root = put(root, path, 0, internal);
			for (int i = 0; i < affected.size(); i++) {
				Object after = copy(get(affected.get(i).path));
				if (!Objects.equals(before.get(i), after)) {
					toFire.add(affected.get(i));
					values.add(after);
				}
			}
		}
		for (int i = 0; i < toFire.size(); i++) {
			Registration r = toFire.get(i);
			if (isRegistered(r)) {
				r.listener.onDataChange(new DataSnapshot(values.get(i)));
			}
		}
	}

	void addListener(List<String> path, ValueEventListener listener) {
		Registration r = new Registration(path, listener);
		Object value;
		synchronized (this) {
			registrations.add(r);
			value = copy(get(path));
		}
		// The first callback runs inside addValueEventListener itself, before it returns, while
		// Firebase delivers it later on the main thread.
		listener.onDataChange(new DataSnapshot(value));
	}

	synchronized void removeListener(List<String> path, ValueEventListener listener) {
		for (int i = registrations.size() - 1; i >= 0; i--) {
			Registration r = registrations.get(i);
			if (r.listener == listener && r.path.equals(path)) {
				registrations.remove(i);
			}
		}
	}

	private synchronized boolean isRegistered(Registration r) {
		return registrations.contains(r);
	}

	// ---- tree helpers ----

	static List<String> split(String path) {
		List<String> segs = new ArrayList<>();
		for (String s : path.split("/")) {
			if (s.length() > 0) {
				segs.add(s);
			}
		}
		return segs;
	}

	private static boolean isPrefix(List<String> prefix, List<String> path) {
		return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
	}

	private Object get(List<String> path) {
		return get(root, path);
	}

	// The value at path under node, or null where a step finds no map.
	static Object get(Object node, List<String> path) {
		for (String s : path) {
			if (!(node instanceof Map)) {
				return null;
			}
			node = ((Map<?, ?>) node).get(s);
		}
		return node;
	}

	@SuppressWarnings("unchecked")
	private static Object put(Object node, List<String> path, int i, Object value) {
		if (i == path.size()) {
			return value;
		}
		if (value == null && !(node instanceof Map)) {
			return node;
		}
		Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
		String key = path.get(i);
		Object child = put(map.get(key), path, i + 1, value);
		if (child == null) {
			map.remove(key);
		} else {
			map.put(key, child);
		}
		return map.isEmpty() ? null : map;
	}

	// Converts a caller's value to the stored form; empty maps and nulls become null (absent).
	private static Object toInternal(Object value) {
		if (value == null || value instanceof String || value instanceof Boolean
				|| value instanceof Long || value instanceof Double) {
			return value;
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return ((Number) value).longValue();
		}
		if (value instanceof Float) {
			return ((Float) value).doubleValue();
		}
		if (value instanceof Map) {
			Map<String, Object> map = new TreeMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				Object child = toInternal(e.getValue());
				if (child != null) {
					map.put(String.valueOf(e.getKey()), child);
				}
			}
			return map.isEmpty() ? null : map;
		}
		// Lists and plain Java objects end here with IllegalArgumentException, whereas Firebase
		// stores lists and maps an object's public fields and getters.
		throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
	}

	// Deep copy of a stored value (maps become HashMaps).
	static Object copy(Object value) {
		if (!(value instanceof Map)) {
			return value;
		}
		Map<String, Object> map = new HashMap<>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
			map.put((String) e.getKey(), copy(e.getValue()));
		}
		return map;
	}

	private static String encode(long n, int len) {
		char[] out = new char[len];
		for (int i = len - 1; i >= 0; i--) {
			out[i] = KEY_CHARS.charAt((int) (n & 63));
			n >>>= 6;
		}
		return new String(out);
	}
}
