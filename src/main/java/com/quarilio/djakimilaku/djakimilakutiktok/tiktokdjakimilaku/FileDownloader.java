/*
 * Runs downloads as an IntentService. Each start intent is queued and handled one at a time on the
 * worker thread by onHandleIntent, which checks the target file, streams the URL into it through
 * download and reports each stage as a broadcast built by result and sendResult. Cancelling
 * crosses threads: onStartCommand sees a cancel on the main thread before the intent is queued,
 * and sets the volatile cancelled flag if the uri matches currentUri. The copy loop in download
 * checks that flag between buffer reads.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the FROM_URI extra's URL into the TO_PATH file, one request after the other,
 * broadcasting DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). An answer whose mime type is in UNACCEPTABLE_MIME_TYPES is refused, and without
 * OVERWRITE an existing file is left alone. A CANCEL action for the uri being downloaded stops it;
 * an unfinished file is deleted.
 */
public class FileDownloader extends IntentService {
	/**
	 * The cancel names its uri in EXTRA_FROM_URI and is compared only with the download in
	 * progress, so a cancel for a request still waiting in the queue changes nothing.
	 */
	private static final String ACTION_CANCEL = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.action.CANCEL";

	/**
	 * Every broadcast carries its action, CATEGORY_DEFAULT and the FROM_URI and TO_PATH extras, so
	 * a receiver can tell which download it concerns.
	 */
	private static final String BROADCAST_DOWNLOADING = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.ACCEPT_HEADER";
	/**
	 * This class only copies AUTOPLAY from the request onto the DOWNLOADED broadcast; it does
	 * nothing else with it.
	 */
	private static final String EXTRA_AUTOPLAY = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUTOPLAY";
	private static final String EXTRA_OVERWRITE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.ERROR_MESSAGE";

	/**
	 * A timeout throws an IOException (15 s to connect, 30 s between reads), which onHandleIntent
	 * reports as ERROR.
	 */
	private static final int CONNECT_TIMEOUT_MILLISECS = 15000;
	private static final int READ_TIMEOUT_MILLISECS = 30000;

	/** The uri being downloaded, or null. Written on the worker thread, read by onStartCommand. */
	private volatile String currentUri;
	/** Set by a CANCEL for currentUri on the main thread, read on the worker thread. */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches the download in
	 * progress. The cancel intent is still queued afterwards and is ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Between downloads currentUri is null, so equals gives false and a cancel sets
			// nothing.
			if (intent.getStringExtra(EXTRA_FROM_URI).equals(currentUri)) {
				cancelled = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// The flag is reset before currentUri names the new uri, so a cancel left over from an
		// earlier download can't stop this one.
		cancelled = false;
		currentUri = fromUri;
		// DOWNLOADING goes out before the existence check, so even a refused request sends
		// DOWNLOADING first and ERROR after it.
		sendResult(BROADCAST_DOWNLOADING, fromUri, toPath, null);
		File file = new File(toPath);
		try {
			// Without OVERWRITE an existing file is an error and is left untouched. With
			// OVERWRITE, FileOutputStream truncates the file before the copy.
			if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
				sendResult(BROADCAST_ERROR, fromUri, toPath, "File exists: " + toPath);
			} else if (download(fromUri, file, intent.getStringExtra(EXTRA_ACCEPT_HEADER),
					intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
				// download returned true, so the file is complete.
				Intent downloaded = result(BROADCAST_DOWNLOADED, fromUri, toPath);
				downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
				sendBroadcast(downloaded);
			} else {
				// download returns false only when cancelled, and by then it has already deleted
				// the partial file.
				sendResult(BROADCAST_CANCELLED, fromUri, toPath, null);
			}
		} catch (IOException e) {
			// getMessage may be null, while toString always gives at least the exception's class
			// name, so the receiver always gets some text.
			sendResult(BROADCAST_ERROR, fromUri, toPath, e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			// Cleared in every case, so a cancel that arrives after the download ended matches
			// nothing.
			currentUri = null;
		}
	}

	/**
	 * Copies the URL's content into the file. Returns false when cancelled; an HTTP error status or
	 * an unacceptable mime type throws IOException. The file is deleted unless it is complete.
	 */
	private boolean download(String fromUri, File file, String accept, ArrayList<String> unacceptableMimeTypes) throws IOException {
		// openConnection doesn't connect yet. getResponseCode below does, using the timeouts and
		// the Accept header that are set first.
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECS);
		connection.setReadTimeout(READ_TIMEOUT_MILLISECS);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		try {
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 fails, 3xx included. A 404, for example, gives "HTTP
			// 404 " followed by the server's reason phrase and the uri.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			// The mime type without parameters such as charset.
			String mimeType = connection.getContentType();
			if (mimeType != null && unacceptableMimeTypes != null) {
				// "audio/mpeg; charset=x" becomes "audio/mpeg", which is then compared ignoring
				// case. Without a list or a Content-Type header, nothing is refused.
				mimeType = mimeType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
					}
				}
			}
			// The streams open only after the status and type checks, so a refused answer never
			// creates or truncates the file.
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				int count;
				// The flag is tested before each read, so a cancel takes effect within one
				// 8192-byte buffer, or once a blocked read returns or times out.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				// A cancel that lands after the last read still counts: the file is deleted and
				// false is returned.
				complete = !cancelled;
			} finally {
				// Both streams are closed before the delete, also when the copy throws, so a
				// failed write also leaves no partial file.
				out.close();
				in.close();
				// An unfinished file is of no use.
				if (!complete) {
					file.delete();
				}
			}
			return complete;
		} finally {
			// Runs on success, on cancel and on exception alike.
			connection.disconnect();
		}
	}

	/**
	 * Builds the part every broadcast shares. onHandleIntent uses it directly for DOWNLOADED so
	 * that it can add AUTOPLAY before sending.
	 */
	private static Intent result(String action, String fromUri, String toPath) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		return broadcast;
	}

	/** Sends the action with the uri and path, and the error message when there is one. */
	private void sendResult(String action, String fromUri, String toPath, String errorMessage) {
		Intent broadcast = result(action, fromUri, toPath);
		if (errorMessage != null) {
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		sendBroadcast(broadcast);
	}
}
