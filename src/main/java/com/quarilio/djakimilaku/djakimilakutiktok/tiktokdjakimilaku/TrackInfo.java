/*
 * Plain mutable holder passed to TrackInfoListener.onTrackInfo; each field may be null.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

/**
 * The artist, album and year tags of a track, as shown in the track info dialog.
 */
class TrackInfo {
	String artist;
	String album;
	String year;
}
