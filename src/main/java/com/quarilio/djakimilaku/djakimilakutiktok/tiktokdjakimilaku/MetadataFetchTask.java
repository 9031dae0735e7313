/*
 * Fills one of MetadataTask's result fields for a stream URL on the background thread. It sets
 * icyData when the server answers with any ICY header, html when it doesn't and its /7.html page
 * loads, and errorMessage otherwise. The first request asks for inline metadata with Icy-MetaData:
 * 1; readStreamTitle then reads the first metadata block, and parseInt reads the header numbers.
 * toTrackMetadata hands the IcyData to TrackMetadata.fromIcyData instead of the base class's title
 * parsing.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the metadata of a live stream URL. The stream is asked for ICY metadata; a server that
 * answers with ICY headers gives them and the StreamTitle of its first metadata block. A server
 * that answers without them (a SHOUTcast server giving its status page) is asked for its /7.html
 * status line instead.
 */
class MetadataFetchTask extends MetadataTask<String> {
	/** Connect and read timeout in milliseconds. */
	private static final int TIMEOUT = 5000;

	MetadataFetchTask(MetadataListener listener) {
		super(listener);
	}

	MetadataFetchTask(HttpFetchTask.HttpTaskCallbacks callbacks) {
		super(callbacks);
	}

	@Override
	protected Void doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("Icy-MetaData", "1");
			int code = connection.getResponseCode();
			// Only 200 counts. Any other code, 206 or a 3xx included, fails with the code and the
			// URL in errorMessage.
			if (code != HttpURLConnection.HTTP_OK) {
				errorMessage = "HTTP " + code + " from " + params[0];
				return null;
			}
			String name = connection.getHeaderField("icy-name");
			String bitrate = connection.getHeaderField("icy-br");
			String metaint = connection.getHeaderField("icy-metaint");
			// Any one of the three headers is enough to treat the server as ICY. A missing name
			// stays null, and a missing bitrate becomes 0.
			if (name != null || bitrate != null || metaint != null) {
				IcyData data = new IcyData();
				data.stationName = name;
				data.bitrate = parseInt(bitrate);
				// icy-metaint: the audio bytes between two metadata blocks, 0 when there are none.
				int audioBytes = parseInt(metaint);
				// With icy-metaint missing or 0, streamTitle stays null and no audio is read at
				// all.
				if (audioBytes > 0) {
					data.streamTitle = readStreamTitle(new BufferedInputStream(connection.getInputStream()), audioBytes);
				}
				icyData = data;
			} else {
				URL statusUrl = new URL(connection.getURL(), "/7.html");
				// The first connection is closed here because the finally block only disconnects
				// the connection held last.
				connection.disconnect();
				connection = (HttpURLConnection) statusUrl.openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				// A SHOUTcast server gives the status line only to a browser; others get the stream.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					errorMessage = "HTTP " + code + " from " + statusUrl;
					return null;
				}
				// The whole page is read as UTF-8. Parsing it is left to TrackMetadata.fromHtml or
				// to the onDataNotReady receiver.
				html = new String(readAll(connection.getInputStream()), "UTF-8");
			}
		} catch (IOException | RuntimeException e) {
			// RuntimeException is caught as well, so every failure reaches onPostExecute as a
			// message.
			errorMessage = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	TrackMetadata toTrackMetadata(IcyData icyData) {
		return TrackMetadata.fromIcyData(icyData);
	}

	/**
	 * Skips metaint audio bytes, then reads the metadata block (one length byte, times 16 bytes)
	 * and returns its StreamTitle, or null when the stream ends first or the block has none.
	 */
	private static String readStreamTitle(InputStream in, int metaint) throws IOException {
		// Skips the audio one byte at a time; the BufferedInputStream keeps these reads from
		// reaching the socket each time. With metaint 16000, for example, 16000 bytes are dropped
		// before the length byte.
		for (int i = 0; i < metaint; i++) {
			if (in.read() < 0) {
				return null;
			}
		}
		int length = in.read();
		if (length < 0) {
			return null;
		}
		// The length byte is 0 to 255, so the block holds at most 4080 bytes. A byte of 2 gives 32
		// bytes, and 0 gives an empty block, hence no title.
		byte[] block = new byte[length * 16];
		int read = 0;
		while (read < block.length) {
			int count = in.read(block, read, block.length - read);
			if (count < 0) {
				return null;
			}
			read += count;
		}
		// The zero bytes that pad the block to a multiple of 16 stay in the text, but they come
		// after the closing "';".
		String text = new String(block, "UTF-8");
		// The title may hold quotes, so it ends at the first "';" after its start.
		int start = text.indexOf("StreamTitle='");
		if (start < 0) {
			return null;
		}
		start += "StreamTitle='".length();
		int end = text.indexOf("';", start);
		// "StreamTitle='Artist - It's Me';StreamUrl='';" gives "Artist - It's Me". A block without
		// the closing "';" gives null.
		return end < 0 ? null : text.substring(start, end);
	}

	/**
	 * Reads the stream to its end.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) >= 0) {
			out.write(buffer, 0, count);
		}
		// Closes the input itself; the caller's finally block only disconnects.
		in.close();
		return out.toByteArray();
	}

	/**
	 * Parses the leading digits of a header value, 0 when there are none.
	 */
	private static int parseInt(String value) {
		if (value == null) {
			return 0;
		}
		int number = 0;
		// Stops at the first non-digit: "128" gives 128, "128,64" gives 128, and " 128" or "" give
		// 0.
		for (int i = 0; i < value.length() && Character.isDigit(value.charAt(i)); i++) {
			number = number * 10 + (value.charAt(i) - '0');
		}
		return number;
	}
}
