/*
 * Turns a millisecond count into clock-style text for play times.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import java.util.Locale;

/**
 * Formats play times for the music controls.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Formats a time in milliseconds as "m:ss", or as "h:mm:ss" from one hour on. 75000 gives
	 * "1:15", 3723000 gives "1:02:03".
	 */
	public static String format(int millis) {
		// Integer division drops leftover milliseconds, so 1999 gives "0:01"; hours never wrap, so
		// 90000000 gives "25:00:00".
		int totalSeconds = millis / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device locale is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
