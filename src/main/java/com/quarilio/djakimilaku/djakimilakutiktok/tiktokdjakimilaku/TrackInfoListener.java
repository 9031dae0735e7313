package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

/**
 * Receives the tags read from a track for the track info dialog (see Audio297818TrackInfoListener).
 */
interface TrackInfoListener {
	/** Called with the track's tags, or null when none could be read. */
	void onTrackInfo(TrackInfo trackInfo);
}
