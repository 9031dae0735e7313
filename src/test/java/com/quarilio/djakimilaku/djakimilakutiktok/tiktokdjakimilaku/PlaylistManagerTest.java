/*
 * Tests the playlist manager services of both screens, reached through the radio screen's refresh
 * item and lifecycle and through intents built the way a screen builds them. Results are read from
 * the last broadcast a manager sent, from its static status getters, and from the JSON file it
 * writes in the app's files dir. rewrite edits that file to make a saved playlist fresh, stale or
 * dated ahead. The last test stops the RadioStation and binds its port itself to hold an expand
 * open while CANCEL is sent.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The playlist managers load, save, expand and cancel; the radio screen shows their results. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PKG = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.";
	/**
	 * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name.
	 */
	private static final String MANAGER_297815 = PKG + "Audio297815.PlaylistManager.";
	/**
	 * Extras such as FILENAME, MAX_AGE_MILLISECS and STATUS are this prefix plus the name.
	 */
	private static final String EXTRA = PKG + "PlaylistManager.extra.";
	/**
	 * One day in milliseconds, used as the maximum age of a saved playlist.
	 */
	private static final long DAY = 86400000L;
	private final Host host = new Host();
	/**
	 * Where the radio screen's manager saves its playlist; tests delete or rewrite it to steer the
	 * next load.
	 */
	private final File radioFile = new File(host.app.getFilesDir(), "Audio297818_playlist.json");

	private static MenuItem refreshItem(AppCompatActivity activity) {
		// The refresh item's action view is expanded, showing a ProgressBar, while an expansion
		// runs.
		return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
	}

	/** The title the second row shows: the radio entry of the playlist. */
	private static String radioRowTitle(AppCompatActivity activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		// Fails if the playlist doesn't have exactly two rows, so a wrong list can't pass on its
		// second title.
		assertEquals(2, list.getAdapter().getItemCount());
		return ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString();
	}

	/** Rewrites a saved playlist file with another title for its second track and another time. */
	private static void rewrite(File file, String secondTitle, long timestamp) throws Exception {
		// A changed second title shows whether a later load read this file or expanded the
		// playlist afresh; the timestamp sets its age.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.getJSONArray("items").getJSONObject(1).put("title", secondTitle);
		json.put("timestamp", timestamp);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Intent lastBroadcast() {
		List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
		// Throws if nothing was broadcast, which fails the test rather than passing silently.
		return broadcasts.get(broadcasts.size() - 1);
	}

	/** Sends a request to 297815's playlist manager as its screen does, and lets it run. */
	private Intent request297815(String action, String filename, long maxAge) {
		// An explicit intent for Audio297815_PlaylistManager; the result is taken as the last
		// broadcast after delivery.
		Intent intent = new Intent(MANAGER_297815 + "action." + action, null, host.app, Audio297815_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", filename);
		// A maxAge of 0 turns the age check off, as the load test shows.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		host.app.startService(intent);
		host.deliver();
		return lastBroadcast();
	}

	@Test
	public void firstOpenExpandsAndSavesThePlaylistAndRefreshShowsTheSpinnerUntilExpanded() {
		Host.radio();
		AppCompatActivity activity = host.launch(Audio297818.class).get();
		// The first open has no saved file, so the playlist is expanded and saved.
		assertEquals("Stand-in Radio", radioRowTitle(activity));
		assertTrue(radioFile.exists());
		MenuItem refresh = refreshItem(activity);
		assertFalse(refresh.isActionViewExpanded());

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The spinner shows as soon as refresh is chosen and collapses only when delivery finishes
		// the expansion.
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.deliver();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio297818_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void stopSavesAndReturningLoadsAFreshFileButExpandsAStaleOrFutureOne() throws Exception {
		Host.radio();
		ActivityController<Audio297818> first = host.launch(Audio297818.class);
		// onStop saves the playlist; back on the screen, the fresh file fills the list.
		assertTrue(radioFile.delete());
		first.pause().stop();
		host.deliver();
		assertTrue(radioFile.exists());

		// Dating the file now keeps it within the maximum age, so returning to the screen loads it
		// and shows the changed title.
		rewrite(radioFile, "Saved radio", System.currentTimeMillis());
		first.restart().resume();
		host.deliver();
		assertEquals("Saved radio", radioRowTitle(first.get()));
		first.pause().stop().destroy();
		host.deliver();

		// A file older than the maximum age, or dated in the future, is stale: the playlist is expanded again.
		rewrite(radioFile, "Saved radio", System.currentTimeMillis() - DAY - 60000);
		assertEquals("Stand-in Radio", radioRowTitle(host.launch(Audio297818.class).get()));
		rewrite(radioFile, "Saved radio", System.currentTimeMillis() + 60000);
		assertEquals("Stand-in Radio", radioRowTitle(host.launch(Audio297818.class).get()));
	}

	@Test
	public void savedPlaylistLoadsBackWithEveryFieldOnlyWhenFreshAndReadable() throws Exception {
		Playlist.Builder builder = new Playlist.Builder(host.app).withTracks(host.app, R.array.Audio297815_track_files,
				R.array.Audio297815_track_titles, R.array.Audio297815_track_descriptions, R.array.Audio297815_track_types);
		builder.path = "Audio297815/playlist_test";
		builder.className = Audio297815.class.getName();
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Every field is set, with a non-default current index, repeat and shuffle mode, so the
		// load checks can tell each field came from the file.
		Playlist saved = builder.build();
		saved.title = "Tones";
		saved.description = "Three tones";
		saved.info = "Test";
		saved.creator = "Me";
		saved.image = "cover.png";
		saved.setCurrentIndex(2);
		AudioItem item = saved.getItem(1);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "2001";
		Audio297815_PlaylistManager.setCurrentPlaylist(saved);
		// Saved with maxAge 0; the file is named by the FILENAME extra.
		assertEquals(MANAGER_297815 + "broadcast.PLAYLIST_SAVED", request297815("SAVE", "tones.json", 0).getAction());

		// Clearing the current playlist makes a later non-null playlist come from the file.
		Audio297815_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(MANAGER_297815 + "broadcast.PLAYLIST_LOADED", request297815("LOAD", "tones.json", DAY).getAction());
		assertEquals(PlaylistStatus.FRESH, Audio297815_PlaylistManager.readStatus(host.app));
		Playlist loaded = Audio297815_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(saved));
		assertEquals(Arrays.asList(saved.title, saved.description, saved.info, saved.creator, saved.image, saved.id,
				saved.folder, saved.className, saved.type, saved.repeatMode, saved.shuffleMode),
				Arrays.asList(loaded.title, loaded.description, loaded.info, loaded.creator, loaded.image, loaded.id,
				loaded.folder, loaded.className, loaded.type, loaded.repeatMode, loaded.shuffleMode));

		File file = new File(host.app.getFilesDir(), "tones.json");
		Audio297815_PlaylistManager.setCurrentPlaylist(null);
		// Each timestamp lies outside the one-day window, so each load reports STALE and leaves no
		// current playlist.
		for (long timestamp : new long[] {System.currentTimeMillis() - DAY - 60000, System.currentTimeMillis() + 60000}) {
			rewrite(file, "Middle tone", timestamp);
			Intent notLoaded = request297815("LOAD", "tones.json", DAY);
			assertEquals(MANAGER_297815 + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
			assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
			assertNull(Audio297815_PlaylistManager.getCurrentPlaylist());
		}
		// A maximum age of 0 turns the age check off.
		assertEquals(MANAGER_297815 + "broadcast.PLAYLIST_LOADED", request297815("LOAD", "tones.json", 0).getAction());

		// A missing file and a corrupt one are not loaded.
		assertEquals("NOT_FOUND", request297815("LOAD", "missing.json", DAY).getStringExtra(EXTRA + "STATUS"));
		// Truncated JSON, with the items array never closed, can't be parsed and gives
		// ERROR_LOADING.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("{\"timestamp\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("ERROR_LOADING", request297815("LOAD", "tones.json", 0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void refreshFailsWhileTheStationIsDownAndCancelStopsARunningExpand() throws Exception {
		// The station is stopped so refresh cannot reach it; the finally block starts it again.
		RadioStation radio = Host.radio();
		AppCompatActivity activity = host.launch(Audio297818.class).get();
		radio.stop();
		try {
			shadowOf(activity).clickMenuItem(R.id.refresh);
			assertTrue(refreshItem(activity).isActionViewExpanded());
			host.deliver();
			// A failed expand records ERROR_EXPANDING, collapses the spinner and leaves the
			// earlier list showing.
			assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio297818_PlaylistManager.getStatus(host.app));
			assertFalse(refreshItem(activity).isActionViewExpanded());
			assertEquals("Stand-in Radio", radioRowTitle(activity));

			// CANCEL stops a running expand: a station that takes the connection and never answers
			// keeps the expansion running until then.
			try (ServerSocket station = new ServerSocket()) {
				// Reuse is set before bind so the port the stopped station just released can be
				// bound at once; the 10 s accept timeout fails the test instead of hanging it.
				station.setReuseAddress(true);
				station.setSoTimeout(10000);
				station.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), RadioStation.DEFAULT_PORT));
				shadowOf(activity).clickMenuItem(R.id.refresh);
				Audio297818_PlaylistManager manager = host.service(Audio297818_PlaylistManager.class);
				// Calling onStartCommand directly with the queued refresh intent starts the
				// expansion without host.deliver(); startId is 1.
				manager.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
				// Returns once the manager connects, so the status checks below run while the
				// expansion is in flight.
				Socket connection = station.accept();
				assertTrue(Audio297818_PlaylistManager.isExpanding(host.app));
				assertTrue(Audio297818_PlaylistManager.isLoadingOrExpanding(host.app));
				assertTrue(Audio297818_PlaylistManager.isSavingOrExpanding(host.app));
				// CANCEL arrives as a second start command, startId 2, while the first is still
				// running.
				manager.onStartCommand(new Intent(PKG + "Audio297818.PlaylistManager.action.CANCEL", null,
						host.app, Audio297818_PlaylistManager.class), 0, 2);
				station.close();
				connection.close();
				// Closing the sockets ends the blocked connection; the wait lasts until the
				// manager reports the cancelled status.
				host.waitFor(() -> "CANCELLED_EXPANDING".equals(lastBroadcast().getStringExtra(EXTRA + "STATUS")));
			}
			assertEquals(PKG + "Audio297818.PlaylistManager.broadcast.ERROR", lastBroadcast().getAction());
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio297818_PlaylistManager.getStatus(host.app));
		} finally {
			// Restarts the station even when an assertion fails, so it isn't left stopped.
			radio.start();
		}
	}
}
