/*
 * Holds what is known about a playing track or stream, built by one of three factories: from ICY
 * response data, from a SHOUTcast status page or from a bare title. Each factory returns the
 * shared EMPTY instance instead of null when it finds nothing, so callers test for it with ==. The
 * counter fields are public and stay 0 unless fromHtml or fromIcyData set them.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import java.util.Locale;

/**
 * What the track info dialog shows about a track: the song title and, for a SHOUTcast stream, the
 * server status and listener numbers. empty() is one shared instance that callers compare by
 * reference to mean "nothing was found".
 */
class TrackMetadata {
	/**
	 * Its title is "" and all its counters are 0.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata("");

	/** 1 when the stream is on air, 0 when it is not. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** Bitrate in kbps. */
	public int bitrate;
	private final String songTitle;

	private TrackMetadata(String songTitle) {
		this.songTitle = songTitle;
	}

	/**
	 * @return the song title, never null.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * @return the shared empty instance.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * Builds the metadata of a stream that answered with ICY headers: it is on air, with the
	 * bitrate from icy-br and the song title from the first StreamTitle block.
	 */
	public static TrackMetadata fromIcyData(IcyData icyData) {
		// A null stream title becomes "", which keeps getSongTitle non-null; listener counts stay
		// 0.
		TrackMetadata metadata = new TrackMetadata(icyData.streamTitle != null ? icyData.streamTitle : "");
		metadata.status = 1;
		metadata.bitrate = icyData.bitrate;
		return metadata;
	}

	/**
	 * Parses a SHOUTcast /7.html page. Its body holds one line
	 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"; the
	 * song title is the rest of the line and may itself hold commas. A page without that line
	 * gives empty().
	 */
	public static TrackMetadata fromHtml(String html) {
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body");
		// The search moves start on to the '>' that closes the body tag, so attributes such as
		// <body class=x> are skipped; with no body tag or no '>', the result is EMPTY.
		if (start < 0 || (start = lower.indexOf('>', start)) < 0) {
			return EMPTY;
		}
		int end = lower.indexOf("</body>", start);
		// Indices found in the lowercased copy are used on the original, so the title keeps its
		// case; when there is no </body>, the line runs to the end of the text.
		String line = html.substring(start + 1, end < 0 ? html.length() : end).trim();
		// A limit of 7 keeps commas after the sixth inside the title: "5,1,9,50,4,128,Hello,
		// World" gives the title "Hello, World".
		String[] parts = line.split(",", 7);
		if (parts.length < 7) {
			return EMPTY;
		}
		try {
			// parts[6] is used as it stands, since only the line as a whole was trimmed; the
			// numbers are trimmed one by one before parsing.
			TrackMetadata metadata = new TrackMetadata(parts[6]);
			metadata.currentListeners = Integer.parseInt(parts[0].trim());
			metadata.status = Integer.parseInt(parts[1].trim());
			metadata.peakListeners = Integer.parseInt(parts[2].trim());
			metadata.maxListeners = Integer.parseInt(parts[3].trim());
			metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
			metadata.bitrate = Integer.parseInt(parts[5].trim());
			return metadata;
		} catch (NumberFormatException e) {
			return EMPTY;
		}
	}

	/**
	 * Builds metadata holding only a song title. An empty text gives empty().
	 */
	public static TrackMetadata fromString(String text) {
		if (text.length() == 0) {
			return EMPTY;
		}
		return new TrackMetadata(text);
	}
}
