/*
 * Counterpart of AudioCacheLoader. It turns the parcelled map into text with toJson and writes it
 * as UTF-8 to the named file in the files dir. Both outcomes broadcast only the filename, never
 * the map.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE extra's AudioCacheMap to the file named by the FILENAME extra in the
 * app's files dir and broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_SAVED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheSaver.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUDIO_CACHE";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		String action = BROADCAST_SAVED;
		try {
			// Opened without append, so each save replaces the whole file.
			OutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
			try {
				out.write(map.toJson().getBytes("UTF-8"));
			} finally {
				// Closed in finally; a failure to close also counts as ERROR, because it falls
				// inside the outer try.
				out.close();
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			// The broadcast is sent either way, and only its action differs.
			action = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
