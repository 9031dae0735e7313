/*
 * Base of the metadata AsyncTasks. The constructor fixes one of two receivers, and the subclass's
 * doInBackground leaves its result in icyData, html or errorMessage. onPostExecute then checks
 * those fields in that order on the UI thread and calls the receiver once. A MetadataListener gets
 * a TrackMetadata built by toTrackMetadata or TrackMetadata.fromHtml, while HttpTaskCallbacks gets
 * the raw IcyData or page. readTags and release serve the subclasses that use a
 * MediaMetadataRetriever.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a track's metadata in the background and reports it on the UI thread to either a
 * MetadataListener or an HttpFetchTask.HttpTaskCallbacks, whichever it was made with. A subclass's
 * doInBackground sets icyData, html or errorMessage; cancel(true) reports a cancellation instead.
 */
@SuppressWarnings("deprecation")
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {
	/**
	 * A listener for metadata reported with an error code.
	 */
	interface Listener {
		void onError(String message, int code);

		void onMetadata(TrackMetadata metadata);
	}

	/**
	 * The constructor used sets one of the two and leaves the other null, and every report checks
	 * callbacks first.
	 */
	private final MetadataListener listener;
	private final HttpFetchTask.HttpTaskCallbacks callbacks;

	/** Set by doInBackground when ICY data (or a file's tags) was read. */
	IcyData icyData;
	/** Set by doInBackground when a server gave its status page instead. */
	String html;
	/** Set by doInBackground when the load failed. */
	String errorMessage;

	MetadataTask(MetadataListener listener) {
		this.listener = listener;
		this.callbacks = null;
	}

	MetadataTask(HttpFetchTask.HttpTaskCallbacks callbacks) {
		this.listener = null;
		this.callbacks = callbacks;
	}

	/**
	 * Turns loaded data into what a MetadataListener gets: here the song title that the file
	 * tasks put in stationName.
	 */
	TrackMetadata toTrackMetadata(IcyData icyData) {
		return TrackMetadata.fromString(icyData.stationName);
	}

	@Override
	protected void onPostExecute(Void unused) {
		// icyData wins over html, and errorMessage is read only when neither is set, so a subclass
		// that sets both icyData and errorMessage reports success.
		if (icyData != null) {
			if (callbacks != null) {
				callbacks.onDataReady(icyData);
			} else {
				listener.onLoadedMetadata(toTrackMetadata(icyData));
			}
		} else if (html != null) {
			if (callbacks != null) {
				callbacks.onDataNotReady(html);
			} else {
				TrackMetadata metadata = TrackMetadata.fromHtml(html);
				// The comparison is by reference, so only the very object that empty() returns
				// counts as a malformed page.
				if (metadata == TrackMetadata.empty()) {
					listener.onFailedMetadata("Malformed status page");
				} else {
					listener.onLoadedMetadata(metadata);
				}
			}
		} else {
			if (callbacks != null) {
				callbacks.onFailure();
			} else {
				// The message is whatever doInBackground left, null if it set nothing at all.
				listener.onFailedMetadata(errorMessage);
			}
		}
	}

	@Override
	protected void onCancelled() {
		if (callbacks != null) {
			callbacks.onCancelled();
		} else {
			listener.onCancelledMetadata();
		}
	}

	/**
	 * Reads the tags of the retriever's data source into an IcyData whose stationName is
	 * "artist - title" (or whichever of the two is there, or "" with neither). The caller has
	 * already called setDataSource.
	 */
	static IcyData readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		IcyData icyData = new IcyData();
		// Artist "Band" and title "Song" give "Band - Song", and title "Song" alone gives "Song".
		// Empty strings count as missing.
		if (artist != null && artist.length() > 0 && title != null && title.length() > 0) {
			icyData.stationName = artist + " - " + title;
		} else if (title != null && title.length() > 0) {
			icyData.stationName = title;
		} else if (artist != null && artist.length() > 0) {
			icyData.stationName = artist;
		} else {
			icyData.stationName = "";
		}
		return icyData;
	}

	/**
	 * Frees the retriever's native resources.
	 */
	static void release(MediaMetadataRetriever retriever) {
		// release declares IOException, which is printed here rather than thrown, so callers can
		// call this from a finally block without a try of their own.
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
