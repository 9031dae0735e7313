/*
 * A holder type only: HttpTaskCallbacks is what MetadataTask's second constructor takes, and each
 * run of such a task ends in exactly one of its methods.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

/**
 * Holds the second listener type a MetadataTask can report to.
 */
class HttpFetchTask {
	/**
	 * Receives the raw result of a MetadataTask on the UI thread: the ICY data of a stream (or
	 * the tags of a file in stationName), or the status page of a SHOUTcast server.
	 */
	interface HttpTaskCallbacks {
		void onCancelled();

		void onDataReady(IcyData icyData);

		void onDataNotReady(String html);

		void onFailure();
	}
}
