/*
 * Names the stages and outcomes of a playlist manager's loading, expanding and saving. Because
 * each value is stored by name, renaming a constant stops stored names from matching it.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

/**
 * The state of a playlist manager's last operation, kept in its preferences by name.
 */
enum PlaylistStatus {
	/** Nothing stored yet. */
	UNKNOWN,
	LOADING,
	/** Loaded, and younger than the maximum age. */
	FRESH,
	/** The file is older than the maximum age (or dated in the future). */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
