package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

/**
 * How podcast tracks are played.
 */
enum PlayerType {
	/** Played straight from their uri. */
	STREAM
}
