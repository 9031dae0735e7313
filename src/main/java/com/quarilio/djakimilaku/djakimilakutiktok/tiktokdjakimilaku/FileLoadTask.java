/*
 * Does MetadataTask's background step for a single path. It opens the path in a
 * MediaMetadataRetriever and turns the title and artist into IcyData through readTags. Delivery is
 * left to MetadataTask.onPostExecute; a failure only sets errorMessage, and the retriever is
 * always released.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file path or of a remote http(s) URL.
 */
class FileLoadTask extends MetadataTask<String> {
	FileLoadTask(MetadataListener listener) {
		super(listener);
	}

	FileLoadTask(HttpFetchTask.HttpTaskCallbacks callbacks) {
		super(callbacks);
	}

	@Override
	protected Void doInBackground(String... params) {
		String path = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The one-argument form only opens local files; URLs need the form with headers.
			if (AudioItem.isHttpUrl(path)) {
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			icyData = readTags(retriever);
		} catch (RuntimeException e) {
			errorMessage = e.toString();
		} finally {
			release(retriever);
		}
		return null;
	}
}
