/*
 * Holds the mutable record of one cached track: whether the file is complete, its CacheState, the
 * file path and the download progress. The fields are package-visible and have no setters, so
 * whoever holds the entry writes them directly.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

/**
 * One entry of the audio cache: where the cached file of a track lives, how far its download got
 * and what is happening with it.
 */
final class CacheItem {
	/** What is happening with a cached track. */
	enum CacheState {
		/** Not known to the cache. */
		NONE,
		/** Known, nothing going on. */
		READY,
		/** Waiting for its download to start. */
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		/** Played from the cached file. */
		PLAYING,
		/** Played from its remote uri. */
		STREAMING,
		PAUSED,
		STOPPED
	}

	/** True when the cached file is complete and can be played. */
	boolean available;
	/**
	 * It starts at NONE, the state that means unknown to the cache, so an entry from empty() reads
	 * as unknown.
	 */
	CacheState state = CacheState.NONE;
	/** The cached file; empty when none was assigned. */
	String path = "";
	/** Download progress, as the downloader reports it. */
	int progress;

	/** A new entry that is unknown to the cache, with no file. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
