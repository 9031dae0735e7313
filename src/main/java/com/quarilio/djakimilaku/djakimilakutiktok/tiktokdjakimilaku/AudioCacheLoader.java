/*
 * Runs as an IntentService, so requests are handled one at a time on its worker thread. The
 * FILENAME extra names the file to read, and the same filename goes back in either broadcast. A
 * successful load parcels the whole map into the LOADED intent.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AudioCacheMap from the file named by the FILENAME extra in the app's files dir and
 * broadcasts it as LOADED. A missing file gives a new, empty map; an unreadable or corrupt one
 * gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * These actions and extra keys must match those the receivers listen for. EXTRA_FILENAME and
	 * EXTRA_AUDIO_CACHE have the same values in AudioCacheSaver.
	 */
	private static final String BROADCAST_LOADED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_ERROR = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheLoader.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUDIO_CACHE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		File file = new File(getFilesDir(), filename);
		AudioCacheMap map;
		try {
			// Only an absent file gives an empty map. An existing but empty file still goes to
			// fromJson, fails as JSON and gives ERROR.
			map = file.exists() ? AudioCacheMap.fromJson(readText(file)) : new AudioCacheMap();
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			// ERROR carries only the filename, never a map.
			broadcast(BROADCAST_ERROR, filename, null);
			return;
		}
		broadcast(BROADCAST_LOADED, filename, map);
	}

	private static String readText(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// Decoded as UTF-8 only after all bytes are read, so a multi-byte character split
			// across two 8192-byte reads still decodes correctly.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** Sends the action with the filename, and the map when there is one. */
	private void broadcast(String action, String filename, AudioCacheMap map) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		if (map != null) {
			broadcast.putExtra(EXTRA_AUDIO_CACHE, map);
		}
		sendBroadcast(broadcast);
	}
}
