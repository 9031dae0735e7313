/*
 * Deletes paths on AsyncTask's worker thread and keeps trying every one even after a failure. It
 * then gives the Callback one combined flag on the main thread; any path that File.delete can't
 * remove, a missing one included, makes it false.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback, on the main thread, whether
 * every one of them was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface Callback {
		void onComplete(boolean success);
	}

	private final Callback callback;

	FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			if (!new File(path).delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
