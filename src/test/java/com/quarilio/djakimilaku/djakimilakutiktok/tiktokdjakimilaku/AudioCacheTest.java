/*
 * Drives AudioCacheService under Robolectric against a local HttpServer bound to loopback on a
 * free port. The server answers three paths: a whole tone, an HTML page under an .mp3 name, and a
 * tone held back halfway by a latch. Commands go in as started-service intents that Host hands to
 * the services. Results come back as broadcasts, which one receiver splits into status changes and
 * everything else, and as state read from the service reached through its binder. Each test gets
 * its own server, Host and lists.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache service downloads, deletes, saves and loads its cache, run by its intents and binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix shared by the service's action, broadcast and extra names; command, received and the
	 * receiver all build names from it.
	 */
	private static final String PKG = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.";
	/**
	 * Twenty thousand bytes, each set to 7 in setUp, so that a downloaded file can be compared
	 * byte for byte.
	 */
	private static final byte[] TONE = new byte[20000];

	private final Host host = new Host();
	/**
	 * Every non-status broadcast in arrival order; received picks the last one of a given action.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Cache states from STATUS_CHANGE broadcasts, in order, so a test can check the exact
	 * sequence.
	 */
	private final List<CacheState> statuses = new ArrayList<>();
	/** Lets the slow answer send its second half. */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;

	/**
	 * Declaring the body length gives a fixed-length answer, and closing the stream ends the
	 * exchange.
	 */
	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	@Before
	public void setUp() throws IOException {
		Arrays.fill(TONE, (byte) 7);
		// Port 0 lets the system pick a free port and backlog 0 takes the default; url reads back
		// the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tone.mp3", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, "audio/mpeg", TONE);
			}
		});
		// An .mp3 path answered as text/html, so the service has to judge by content type and not
		// by the name.
		server.createContext("/page.mp3", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes());
			}
		});
		// Sends half of the tone, then the rest once the test releases it.
		server.createContext("/slow.mp3", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				// The full length is declared first, so the client keeps waiting for the second
				// half instead of seeing the answer end.
				exchange.sendResponseHeaders(200, TONE.length);
				OutputStream out = exchange.getResponseBody();
				try {
					out.write(TONE, 0, TONE.length / 2);
					// Flushing pushes the first half out now, which lets the service reach
					// DOWNLOADING while the rest is held back.
					out.flush();
					// Waits at most ten seconds even without a release, so a failing test cannot
					// hold the server thread forever.
					release.await(10, TimeUnit.SECONDS);
					out.write(TONE, TONE.length / 2, TONE.length - TONE.length / 2);
					out.close();
				} catch (InterruptedException | IOException e) {
					exchange.close();
				}
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// All nine AudioCache broadcast actions; any action missing here would be left out of both
		// lists.
		for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(PKG + "AudioCache.broadcast." + action);
		}
		// An intent matches only if each of its categories is in the filter, so this admits
		// broadcasts sent with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver runs on the main looper, so the lists grow only when Host.deliver or
		// waitFor idles it.
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().endsWith("STATUS_CHANGE")) {
					// The extra holds a CacheState name; valueOf throws on any other text, which
					// fails the test.
					statuses.add(CacheState.valueOf(intent.getStringExtra(PKG + "extra.STATUS")));
				} else {
					broadcasts.add(intent);
				}
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Releasing first lets a slow handler that is still waiting finish at once, so stop(0)
		// does not wait on it.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** The service as its clients get it, through the binder of onBind. */
	@SuppressWarnings("unchecked")
	private AudioCacheService cache() {
		// Host keeps one instance per service class, so every call returns the same service that
		// the intents reach.
		AudioCacheService service = host.service(AudioCacheService.class);
		// The binder's serviceReference points back at that instance, which is the object clients
		// of onBind work with.
		return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).serviceReference.get();
	}

	private Intent command(String action, String extra, String value) {
		// The explicit component sends the intent to AudioCacheService whatever its action; the
		// action is the command name under AudioCache.action.
		return new Intent(PKG + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(PKG + "extra." + extra, value);
	}

	/** The last broadcast of that AudioCache action, or null. */
	private Intent received(String action) {
		// Keeping the last match means a repeated broadcast gives its newest copy; with no match
		// the result is null.
		Intent last = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PKG + "AudioCache.broadcast." + action)) {
				last = intent;
			}
		}
		return last;
	}

	@Test
	public void downloadsARemoteTrackIntoTheCacheThenDeletesIt() throws IOException {
		String uri = url("/tone.mp3");
		// AUTOPLAY travels with the download so that the DOWNLOADED broadcast can echo it back.
		host.app.startService(command("DOWNLOAD", "FROM_URI", uri).putExtra(PKG + "extra.AUTOPLAY", true));
		// The download finishes on other threads, so the test polls until DOWNLOADED arrives.
		host.waitFor(() -> received("DOWNLOADED") != null);
		assertTrue(received("DOWNLOADED").getBooleanExtra(PKG + "extra.AUTOPLAY", false));
		String path = received("DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH");
		assertEquals(path, received("DOWNLOADING").getStringExtra(PKG + "extra.TO_PATH"));
		// The file sits in the cache directory under the name getFileName derives from the uri.
		assertEquals(new File(cache().getCachePath(), cache().getFileName(uri)).getPath(), path);
		assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache().isCached(uri));

		host.app.startService(command("DOWNLOAD", "FROM_URI", uri));
		// A cached uri is answered without a new transfer, so one delivery is enough to see
		// ALREADY_IN_CACHE with the same path.
		host.deliver();
		assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(PKG + "extra.TO_PATH"));

		host.app.startService(command("DELETE", "FROM_URI", uri));
		host.waitFor(() -> received("DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(cache().isCached(uri));
		// Across all three commands there is only one QUEUED and one DOWNLOADING, so neither the
		// repeated download nor the delete started a transfer.
		assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED,
				CacheState.READY, CacheState.READY), statuses);
	}

	@Test
	public void cacheSurvivesAParcelAndItsFileInANewServiceAndACorruptFileGivesError() throws IOException {
		String uri = url("/tone.mp3");
		String other = url("/other.mp3");
		// Builds a map by hand: one downloaded, available entry and one entry that only failed.
		AudioCacheMap map = new AudioCacheMap();
		map.setPath(uri, map.generatePath(uri));
		map.setAvailable(uri, true);
		map.setStatusWithProgress(uri, 100, CacheState.DOWNLOADED);
		map.setStatus(other, CacheState.ERROR);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// The parcel must be rewound before reading, or createFromParcel would start past the data
		// just written.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(map.getCachePath(), copy.getCachePath());
		assertEquals(map.getPath(uri), copy.getPath(uri));
		assertTrue(copy.isCached(uri));
		assertEquals(100, copy.getItem(uri).progress);
		assertEquals(CacheState.DOWNLOADED, copy.getStatus(uri));
		// An entry that only has a status also survives the parcel, without becoming cached.
		assertEquals(CacheState.ERROR, copy.getStatus(other));
		assertFalse(copy.isCached(other));

		AudioCacheService first = cache();
		// Fills Host's running instance, the one that SAVE_CACHE reaches, with the same entry.
		first.setPath(uri, map.getPath(uri));
		first.setAvailable(uri, true);
		first.setStatus(uri, CacheState.DOWNLOADED);
		// SAVE_CACHE writes the map under that file name and answers SAVED when it is done.
		host.app.startService(command("SAVE_CACHE", "FILENAME", "tracks.dat"));
		host.waitFor(() -> received("SAVED") != null);
		// A new service, as after the first was gone, opens the saved cache.
		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		// requestCache loads in the background and answers LOADED, so the test waits for that
		// broadcast.
		second.requestCache("tracks.dat");
		host.waitFor(() -> received("LOADED") != null);
		assertEquals(map.getPath(uri), second.getPath(uri));
		assertTrue(second.isCached(uri));
		assertEquals(CacheState.DOWNLOADED, second.getStatus(uri));
		// Clears earlier changes so the list below holds only the two caused from here on.
		statuses.clear();
		second.setStatus(uri, CacheState.PLAYING);
		host.deliver();
		// Its file is gone (it was never written here): deleting only resets the entry.
		assertTrue(second.deleteItem(uri));
		host.deliver();
		assertFalse(second.isCached(uri));
		// No DELETED broadcast is sent, since there was no file to delete.
		assertEquals(null, received("DELETED"));
		assertEquals(Arrays.asList(CacheState.PLAYING, CacheState.READY), statuses);

		FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "corrupt.dat"));
		// JSON text cut off mid-entry, so loading it fails during parsing.
		out.write("{\"items\": [{\"uri\"".getBytes());
		out.close();
		// LOAD_CACHE goes to Host's instance, first, not to second.
		host.app.startService(command("LOAD_CACHE", "FILENAME", "corrupt.dat"));
		host.waitFor(() -> received("ERROR") != null);
		// A failed load leaves the entries already in the service in place.
		assertTrue(first.isCached(uri));
	}

	@Test
	public void cancelStopsTheRunningDownloadAndDeletesItsFile() {
		String uri = url("/slow.mp3");
		AudioCacheService cache = cache();
		// download answers true when the request is taken; it starts FileDownloader, whose intent
		// stays queued until it is handed over below.
		assertTrue(cache.download(uri, false, false));
		// host.deliver() would run FileDownloader's work to its end, so the test hands the two
		// intents to the one running FileDownloader as the system does (onStartCommand on the main
		// thread): the download then runs on the service's own thread, waiting on the slow answer,
		// while the cancel arrives.
		FileDownloader downloader = host.service(FileDownloader.class);
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		// Polls for the status the downloader reports once the first half has arrived.
		host.waitFor(() -> cache.getStatus(uri) == CacheState.DOWNLOADING);
		// Cancelling queues a second started-service intent for the downloader, which is handed
		// over next with start id 2.
		cache.cancelDownload(uri);
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
		// Frees the server's handler, so the transfer can move on and find itself cancelled.
		release.countDown();
		host.waitFor(() -> cache.getStatus(uri) == CacheState.CANCELLED);
		// The partial file is removed and the entry is not cached.
		assertFalse(new File(cache.getPath(uri)).exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void refusesAnHtmlAnswerAndDownloadsNothingWithoutNetwork() {
		String page = url("/page.mp3");
		host.app.startService(command("DOWNLOAD", "FROM_URI", page));
		host.waitFor(() -> received("ERROR") != null);
		// The ERROR broadcast's FILE extra carries the content type that was refused.
		assertTrue(received("ERROR").getStringExtra(PKG + "extra.FILE").contains("text/html"));
		assertEquals(CacheState.ERROR, cache().getStatus(page));
		// Nothing is left at the path the failed download was given.
		assertFalse(new File(cache().getPath(page)).exists());
		// Every download gets a file of its own in the cache directory.
		String path = cache().generatePath(page);
		assertNotEquals(path, cache().generatePath(page));
		assertEquals(cache().getCachePath(), new File(path).getParent());
		assertTrue(path.endsWith(".mp3"));

		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the command is delivered but nothing is queued.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		String uri = url("/tone.mp3");
		host.app.startService(command("DOWNLOAD", "FROM_URI", uri));
		host.deliver();
		// The uri keeps NONE, and a direct download call also refuses with false.
		assertEquals(CacheState.NONE, cache().getStatus(uri));
		assertFalse(cache().download(uri, false, false));
	}
}
