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
 * app's files dir and broadcasts SAVED, or ERROR when it can't. The text goes to a temporary file
 * first that then replaces the old one, so a failed save leaves the old file whole. Stopping the
 * service while it writes gives CANCELLED and keeps the old file.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_SAVED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheSaver.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUDIO_CACHE";

	/** Set by onDestroy, read on the worker thread. */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		File file = new File(getFilesDir(), filename);
		File temp = new File(getFilesDir(), filename + ".tmp");
		// Without a map, or when writing or replacing fails, the answer stays ERROR.
		String action = BROADCAST_ERROR;
		if (map != null) {
			try {
				OutputStream out = new FileOutputStream(temp);
				try {
					out.write(map.toJson().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				if (cancelled) {
					action = BROADCAST_CANCELLED;
				} else if (temp.renameTo(file)) {
					action = BROADCAST_SAVED;
				}
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
			if (!BROADCAST_SAVED.equals(action)) {
				temp.delete();
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
