// STAND-IN: this class stands in for an internet radio server, which can't be had here.
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for an internet radio server (a SHOUTcast-style station), which can't be had here.
 * A small HTTP server on localhost (JDK com.sun.net.httpserver) that serves:
 * <ul>
 * <li>/radio.pls: a [playlist] file with one entry, the station's /stream;</li>
 * <li>/stream: about one second of silent MP3 frames sent at the stream's bitrate, with the ICY
 * headers icy-name and icy-br, and when the request has "Icy-MetaData: 1" also icy-metaint and a
 * StreamTitle='...'; block after every icy-metaint audio bytes. A connection counts as a listener
 * while it is open. After setStatusPage(true) /stream answers as a SHOUTcast server that gives its
 * status page instead (text/html, no ICY headers);</li>
 * <li>/7.html: the SHOUTcast status line
 * "current,status,peak,max,unique,bitrate,songtitle", computed from the station's state.</li>
 * </ul>
 */
public class RadioStation {
	public static final int DEFAULT_PORT = 18750;
	/** Audio bytes between two metadata blocks. */
	private static final int METAINT = 4096;
	/** Bitrate in kbps of the silent frames. */
	private static final int BITRATE = 128;
	private static final String STATION_NAME = "Stand-in Radio";
	/** Bytes of one MPEG-1 Layer III frame at 128 kbps, 44.1 kHz, without padding. */
	private static final int FRAME_SIZE = 417;
	/** Play time of one frame (1152 samples at 44.1 kHz). */
	private static final long FRAME_MILLIS = 26;
	/** Frames in one stream answer: about one second, so that clients reading it to the end finish. */
	private static final int FRAMES = 38;

	private HttpServer server;
	private ExecutorService executor;
	private String songTitle = "Test Tone - Silence";
	private int maxListeners = 32;
	private boolean statusPage;
	private int currentListeners;
	private int peakListeners;
	/** Open stream connections per listener address: the unique listeners are its keys. */
	private final Map<String, Integer> listenerAddresses = new HashMap<String, Integer>();

	/**
	 * Starts listening on localhost.
	 */
	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), DEFAULT_PORT), 0);
		// Each exchange gets its own thread: a stream is sent slowly and must not hold up others.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/radio.pls", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				servePlaylist(exchange);
			}
		});
		server.createContext("/stream", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serveStream(exchange);
			}
		});
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, "text/html", "<html><body>" + statusLine() + "</body></html>");
			}
		});
		server.start();
	}

	/**
	 * Stops the server and ends the open streams.
	 */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			executor = null;
		}
	}

	public synchronized void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	/**
	 * Sets how many listeners may be connected at once; further stream requests get 503.
	 */
	public synchronized void setMaxListeners(int maxListeners) {
		this.maxListeners = maxListeners;
	}

	/**
	 * With true, /stream answers with the server's status page, as a SHOUTcast server does.
	 */
	public synchronized void setStatusPage(boolean statusPage) {
		this.statusPage = statusPage;
	}

	private void servePlaylist(HttpExchange exchange) throws IOException {
		send(exchange, "audio/x-scpls", "[playlist]\n"
				+ "NumberOfEntries=1\n"
				+ "File1=http://localhost:" + DEFAULT_PORT + "/stream\n"
				+ "Title1=" + STATION_NAME + "\n"
				+ "Length1=-1\n"
				+ "Version=2\n");
	}

	private void serveStream(HttpExchange exchange) throws IOException {
		boolean showStatusPage;
		synchronized (this) {
			showStatusPage = statusPage;
		}
		if (showStatusPage) {
			send(exchange, "text/html", statusPageHtml());
			return;
		}
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		if (!connect(address)) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAVAILABLE, -1);
			exchange.close();
			return;
		}
		try {
			boolean sendMetadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
			Headers headers = exchange.getResponseHeaders();
			headers.set("Content-Type", "audio/mpeg");
			headers.set("icy-name", STATION_NAME);
			headers.set("icy-br", String.valueOf(BITRATE));
			if (sendMetadata) {
				headers.set("icy-metaint", String.valueOf(METAINT));
			}
			// Sends an HTTP/1.1 200 status line, whereas a SHOUTcast v1 server answers a stream
			// request with ICY 200 OK.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] frame = silentFrame();
			int untilMetadata = METAINT;
			// Ends after FRAMES frames and closes the connection, whereas a real station keeps
			// sending until the listener leaves.
			for (int i = 0; i < FRAMES; i++) {
				int offset = 0;
				while (offset < frame.length) {
					int count = sendMetadata ? Math.min(frame.length - offset, untilMetadata) : frame.length - offset;
					out.write(frame, offset, count);
					offset += count;
					untilMetadata -= count;
					if (sendMetadata && untilMetadata == 0) {
						out.write(metadataBlock());
						untilMetadata = METAINT;
					}
				}
				out.flush();
				Thread.sleep(FRAME_MILLIS);
			}
			out.close();
		} catch (IOException e) {
			// The listener closed the connection.
		} catch (InterruptedException e) {
			// The server is stopping.
		} finally {
			disconnect(address);
			exchange.close();
		}
	}

	/**
	 * Counts a new listener, unless the station is full.
	 */
	private synchronized boolean connect(String address) {
		if (currentListeners >= maxListeners) {
			return false;
		}
		currentListeners++;
		peakListeners = Math.max(peakListeners, currentListeners);
		Integer count = listenerAddresses.get(address);
		listenerAddresses.put(address, count == null ? 1 : count + 1);
		return true;
	}

	private synchronized void disconnect(String address) {
		currentListeners--;
		int count = listenerAddresses.get(address);
		if (count == 1) {
			listenerAddresses.remove(address);
		} else {
			listenerAddresses.put(address, count - 1);
		}
	}

	/**
	 * The 7.html line: current listeners, status (1: on air), peak, max, unique listeners,
	 * bitrate, song title.
	 */
	private synchronized String statusLine() {
		// Status is always 1 here, whereas a SHOUTcast server reports 0 when no source feeds the
		// stream.
		return currentListeners + ",1," + peakListeners + "," + maxListeners + ","
				+ listenerAddresses.size() + "," + BITRATE + "," + songTitle;
	}

	/**
	 * The page a SHOUTcast server shows instead of the stream.
	 */
	private synchronized String statusPageHtml() {
		return "<html><head><title>" + escape(STATION_NAME) + "</title></head><body>"
				+ "<p>Server is currently up and public.</p>"
				+ "<p>Stream status: Stream is up at " + BITRATE + " kbps with " + currentListeners
				+ " of " + maxListeners + " listeners (" + listenerAddresses.size() + " unique)</p>"
				+ "<p>Listener peak: " + peakListeners + "</p>"
				+ "<p>Current song: " + escape(songTitle) + "</p>"
				+ "</body></html>";
	}

	/**
	 * One length byte (the block's size / 16), then StreamTitle='...'; padded with zeros.
	 */
	private synchronized byte[] metadataBlock() {
		byte[] text = ("StreamTitle='" + songTitle + "';").getBytes(StandardCharsets.UTF_8);
		int length = Math.min((text.length + 15) / 16, 255);
		byte[] block = new byte[1 + length * 16];
		block[0] = (byte) length;
		System.arraycopy(text, 0, block, 1, Math.min(text.length, length * 16));
		return block;
	}

	/**
	 * An MPEG-1 Layer III frame header (128 kbps, 44.1 kHz, mono) followed by zeros, which
	 * decodes to silence.
	 */
	private static byte[] silentFrame() {
		byte[] frame = new byte[FRAME_SIZE];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC0;
		return frame;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
