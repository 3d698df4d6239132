package com.dalmeria.studio;

import android.util.LruCache;

/**
 * Process-wide in-memory cache, used for the drawables that RemoteContent downloads. The least
 * recently used entries go once more than MAX_ENTRIES are held.
 */
final class Cache {

	private static final int MAX_ENTRIES = 64;

	private static final LruCache<String, Object> mEntries = new LruCache<String, Object>(MAX_ENTRIES);

	public static Object get(String key) {
		return mEntries.get(key);
	}

	public static void put(String key, Object value) {
		mEntries.put(key, value);
	}
}
