/*
 * Gives static access to stored podcast settings through a class that can't be instantiated; only
 * the player type is read.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the podcast settings from the app's default shared preferences.
 */
final class PodcastPreferences {
	/** Key of the player type, stored as a PlayerType name. */
	private static final String PREF_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The stored player type; STREAM when none is stored. */
	static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default applies only when the key is absent. A stored string that isn't a PlayerType
		// constant name makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
