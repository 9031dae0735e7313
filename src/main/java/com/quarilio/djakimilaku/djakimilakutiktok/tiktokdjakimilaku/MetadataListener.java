/*
 * The plain receiver of a MetadataTask. For each task, onPostExecute or onCancelled calls exactly
 * one of these methods.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

/**
 * Receives the result of a MetadataTask on the UI thread.
 */
interface MetadataListener {
	void onLoadedMetadata(TrackMetadata trackMetadata);

	void onFailedMetadata(String message);

	void onCancelledMetadata();
}
