/*
 * Declares the audio cache's contract, keyed by track uri. The getters also answer for uris the
 * cache doesn't hold: an empty item, NONE, or an empty path or name. The setters each change one
 * field of an entry, and only the two status setters report to the single Listener. generatePath
 * gives a fresh path under getCachePath on every call, so two downloads of one uri never share a
 * file name.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.CacheItem.CacheState;

/**
 * The audio cache, keyed by track uri: each track's cache entry, its cached file in the cache
 * directory and its status. Status changes are reported to the listener set with setListener.
 */
interface CacheListener {
	/** Told of every status set on an entry. */
	interface Listener {
		/**
		 * Gets only the uri and the new state, so a receiver that needs the progress reads it back
		 * through getItem.
		 */
		void onStatusChanged(String uri, CacheState state);
	}

	/** The entry of the uri, or an empty entry when the cache holds none. */
	CacheItem getItem(String uri);

	/** The directory that holds the cached files. */
	String getCachePath();

	/** Sets the listener told of status changes; null removes it. */
	void setListener(Listener listener);

	/**
	 * Changes only the progress and sets no status, so the listener, which receives only states,
	 * hears nothing of it.
	 */
	void setProgress(String uri, int progress);

	/** Sets the progress and the status together and reports the status. */
	void setStatusWithProgress(String uri, int progress, CacheState state);

	/** Sets the status and reports it. */
	void setStatus(String uri, CacheState state);

	/** Sets the path of the cached file. */
	void setPath(String uri, String path);

	/** Marks the cached file as complete (true) or not usable (false). */
	void setAvailable(String uri, boolean available);

	/** True when the cache holds an entry for the uri. */
	boolean contains(String uri);

	/** True when the uri's cached file is available. */
	boolean isCached(String uri);

	/** The uri's status; NONE when the cache holds no entry. */
	CacheState getStatus(String uri);

	/** The path of the uri's cached file; empty when there is none. */
	String getPath(String uri);

	/** The name of the uri's cached file, without its directory; empty when there is none. */
	String getFileName(String uri);

	/** A new file path in the cache directory for the uri, different on every call. */
	String generatePath(String uri);
}
