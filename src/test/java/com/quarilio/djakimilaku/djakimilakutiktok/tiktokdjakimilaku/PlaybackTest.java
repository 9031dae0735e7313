/*
 * Drives AudioService through both playlist screens and tests Playlist and TimeFormatter on their
 * own. A ShadowMediaPlayer create listener records every player made, so a test reads the newest
 * one's data source. Asset sources are compared through a file-descriptor transform that names
 * them by offset. Each user action is a view click or menu click followed by host.deliver(). The
 * broadcasts AudioService sends are then read back from the shadow application by action and extra
 * name, with states() consuming them. idle() advances the main looper clock so progress, blinking
 * and track completion happen as time passes.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.AdvanceSource;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.RepeatMode;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.ShuffleMode;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Play, pause, stop, next, previous and seek on both playlist screens, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Ends in a dot: action, broadcast and extra names are built as PKG plus "audio.action.",
	 * "broadcast." or "extra." and a name.
	 */
	private static final String PKG = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.";
	/**
	 * The data source the radio playlist's streamed entry should hand to the player; DataSource
	 * equality decides the match.
	 */
	private static final DataSource STREAM = DataSource.toDataSource("http://localhost:18750/stream");
	private final Host host = new Host();
	/** The shadow of every MediaPlayer made, newest last. */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	{
		// Host means 600000 ms for http sources but tests DataSource.toString(), which is Object's.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// All assets lie in one resources file, so an asset's offset names it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	/**
	 * Clears the static file-descriptor transform set in the initializer, so it does not carry
	 * over into other test classes.
	 */
	@After
	public void reset() {
		DataSource.reset();
	}

	/**
	 * With the offset transform, this DataSource equals the one the service builds when it opens
	 * the same asset, so comparing it to a player's source tells which file played.
	 */
	private DataSource asset(String path) throws Exception {
		try (AssetFileDescriptor afd = host.app.getAssets().openFd(path)) {
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	/**
	 * Measuring and laying out at 1000x1000 makes the RecyclerView bind and attach its rows;
	 * without it getChildAt returns null. Each call lays out again so rows show the latest
	 * activation state.
	 */
	private static RecyclerView list(AppCompatActivity activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		return list;
	}

	private static String text(AppCompatActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(AppCompatActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(AppCompatActivity activity, int id) {
		activity.findViewById(id).performClick();
		// The click only queues work for the service, so the deliver step must run before any
		// state is read.
		host.deliver();
	}

	private static void idle(long millis) {
		// For example, idle(1000) during playback moves the seek bar by exactly 1000 and the
		// current time to "0:01".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The extra of each AudioService broadcast of this kind sent since the last states(). */
	private List<Object> sent(String broadcast, String extra) {
		// Reads every broadcast still held since the last clearBroadcastIntents, in send order,
		// keeping only the one action and taking the named extra from each.
		List<Object> values = new ArrayList<>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if ((PKG + "broadcast." + broadcast).equals(intent.getAction())) {
				values.add(intent.getExtras().get(PKG + "extra." + extra));
			}
		}
		return values;
	}

	/** The states broadcast since the last call. */
	private List<Object> states() {
		List<Object> states = sent("STATE_CHANGED", "STATE");
		// Clearing here also drops broadcasts of other kinds, so a sent() call meant to see them
		// must come before states().
		shadowOf(host.app).clearBroadcastIntents();
		return states;
	}

	@Test
	public void tapARowThenPauseResumeNextPreviousAndStop() throws Exception {
		AppCompatActivity activity = host.launch(Audio297815.class).get();
		// Row 1 is the second track; peekNextStartedService leaves the PLAY intent queued so
		// host.deliver() can still hand it to the service.
		list(activity).getChildAt(1).performClick();
		Intent play = shadowOf(host.app).peekNextStartedService();
		assertEquals(PKG + "audio.action.PLAY", play.getAction());
		// The default of -1 makes a missing index extra fail instead of passing as 0.
		assertEquals(1, play.getIntExtra(PKG + "extra.TRACK_INDEX", -1));
		host.deliver();
		assertEquals(asset("Audio297815/tone_middle.wav"), players.get(players.size() - 1).getDataSource());
		assertEquals(List.of("Middle tone"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		// A started track goes through Preparing before Playing, and nothing else is broadcast.
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
		assertEquals("Middle tone", text(activity, R.id.track_title));
		// TimeFormatter truncates to whole seconds, so "0:02" means the track lasts between 2000
		// and 2999 ms.
		assertEquals("0:02", text(activity, R.id.time_total));
		assertTrue(list(activity).getChildAt(1).isActivated());
		AudioService service = host.service(AudioService.class);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		int progress = seekBar.getProgress();
		idle(1000);
		// The seek bar counts milliseconds, so one second of idle raises it by exactly 1000.
		assertEquals(progress + 1000, seekBar.getProgress());
		assertEquals("0:01", text(activity, R.id.time_current));

		click(activity, R.id.pause);
		int pausedAt = service.getCurrentPosition();
		assertEquals(List.of("Paused"), states());
		assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
		// While paused the current time blinks: hidden after 500 ms and shown again after another
		// 500 ms.
		idle(500);
		assertFalse(shown(activity, R.id.time_current));
		idle(500);
		assertTrue(shown(activity, R.id.time_current));
		click(activity, R.id.play);
		assertEquals(List.of("Playing"), states());
		// Resumed where it paused (the host's frames move the clock a few ms).
		int resumedAt = service.getCurrentPosition();
		// Resume must continue from the paused position, not restart; the 100 ms window allows for
		// the clock moving during delivery.
		assertTrue(resumedAt >= pausedAt && resumedAt < pausedAt + 100);

		// Next from track 1 goes to track 2, and two previous steps then go 2 to 1 to 0, which
		// creates a player for the Low tone asset.
		click(activity, R.id.next);
		assertEquals("High tone", text(activity, R.id.track_title));
		assertTrue(list(activity).getChildAt(2).isActivated());
		click(activity, R.id.prev);
		click(activity, R.id.prev);
		assertEquals("Low tone", text(activity, R.id.track_title));
		assertEquals(asset("Audio297815/tone_low.wav"), players.get(players.size() - 1).getDataSource());

		// Clears the broadcasts of the track changes so the next states() shows only what stop
		// sent.
		states();
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.deliver();
		assertEquals(List.of("Stopped"), states());
		// Stop resets the seek bar, the current time and the title, and shows the play button.
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("", text(activity, R.id.track_title));
		assertTrue(shown(activity, R.id.play));
	}

	@Test
	public void radioScreenStreamsByUrlAndTheSeekBarDragSeeks() throws Exception {
		Host.radio();
		AppCompatActivity activity = host.launch(Audio297818.class).get();
		// The radio list fills only after its playlist has been loaded or expanded, so rows are
		// waited for before clicking.
		host.waitFor(() -> list(activity).getChildCount() == 2);
		list(activity).getChildAt(1).performClick();
		host.deliver();
		AudioService service = host.service(AudioService.class);
		assertEquals(STREAM, players.get(players.size() - 1).getDataSource());
		assertTrue(service.isStreaming());
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
		assertEquals("Stand-in Radio", text(activity, R.id.track_title));
		// The streamed entry's 600000 ms shows as "10:00".
		assertEquals("10:00", text(activity, R.id.time_total));
		assertTrue(list(activity).getChildAt(1).isActivated());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		seekBar.setProgress(125000);
		// setProgress alone does not report a user change, so the test calls the listener with
		// fromUser true as a drag would. The label updates at once (125000 ms gives "2:05"), and
		// the seek reaches the service only after delivery.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 125000, true);
		assertEquals("2:05", text(activity, R.id.time_current));
		host.deliver();
		assertEquals(List.of(125000), sent("POSITION_CHANGED", "SEEK_POSITION"));
		// The host's frames move the clock a few ms after the seek.
		assertEquals(125000, service.getCurrentPosition() / 100 * 100);

		// Previous from the stream goes to row 0, a local asset, which ends streaming.
		click(activity, R.id.prev);
		assertEquals("Station jingle", text(activity, R.id.track_title));
		assertEquals(asset("Audio297818/station_jingle.wav"), players.get(players.size() - 1).getDataSource());
		assertFalse(service.isStreaming());
		click(activity, R.id.pause);
		assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
	}

	@Test
	public void completionGoesOnByRepeatModeAndShuffleOrder() {
		AppCompatActivity activity = host.launch(Audio297815.class).get();
		AudioService service = host.service(AudioService.class);
		// Row 2 is the last of the three tones; 2100 ms of idle lets it run to completion.
		list(activity).getChildAt(2).performClick();
		host.deliver();
		idle(2100);
		assertEquals("OFF stops after the last track", "Stopped", service.getPlayerState().name());
		assertEquals("", text(activity, R.id.track_title));

		// With ALL_TRACKS, completion of the last track wraps round to track 0.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		list(activity).getChildAt(2).performClick();
		host.deliver();
		idle(2100);
		assertEquals("ALL_TRACKS wraps round", "Low tone", text(activity, R.id.track_title));
		assertTrue(service.isPlaying() && list(activity).getChildAt(0).isActivated());

		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		// ONE_TRACK replays by making a new MediaPlayer, so exactly one more player shows that the
		// track started again.
		int made = players.size();
		idle(2100);
		assertEquals("ONE_TRACK plays it again", "Low tone", text(activity, R.id.track_title));
		assertTrue(service.isPlaying() && players.size() == made + 1);

		// Shuffled from the current track, OFF plays each other track once, then stops.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		// Turning shuffle on reorders from the current track, so with OFF the other two tracks
		// play once each before playback stops.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		states();
		// 7000 ms is long enough for the remaining shuffled tracks to complete.
		idle(7000);
		List<Object> played = sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
		assertEquals(Set.of("Middle tone", "High tone"), new HashSet<>(played));
		assertEquals(2, played.size());
		assertTrue(service.isStopped());
	}

	@Test
	public void nextAndPreviousAtBothEndsByRepeatModeAndInShuffleOrder() {
		// Built from Audio297815's resource arrays, giving the same three tracks as that screen.
		Playlist playlist = new Playlist.Builder(host.app).withTracks(host.app, R.array.Audio297815_track_files,
				R.array.Audio297815_track_titles, R.array.Audio297815_track_descriptions, R.array.Audio297815_track_types).build();
		// OFF: no track yet, next starts at the first; neither end goes further.
		assertTrue(playlist.next(AdvanceSource.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(2);
		// Because || short-circuits, the COMPLETION call runs only if MANUAL returned false; both
		// must refuse at the last track under OFF.
		assertFalse(playlist.next(AdvanceSource.MANUAL) || playlist.next(AdvanceSource.COMPLETION));
		assertEquals(2, playlist.getCurrentIndex());
		// ONE_TRACK: only a completion repeats; by hand the ends hold as with OFF.
		playlist.repeatMode = RepeatMode.ONE_TRACK;
		// A manual next still stops at the end under ONE_TRACK, while a completion keeps index 2
		// and returns true.
		assertFalse(playlist.next(AdvanceSource.MANUAL));
		assertTrue(playlist.next(AdvanceSource.COMPLETION));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.previous() && playlist.previous());
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		// ALL_TRACKS: both ends wrap round.
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(AdvanceSource.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		// SHUFFLE: from the current track every track once, back the same way, and round with ALL_TRACKS.
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		// shuffle() runs after the index and mode are set, because the shuffled order begins at
		// the current track, index 1.
		playlist.shuffle();
		playlist.repeatMode = RepeatMode.OFF;
		List<Integer> order = new ArrayList<>(List.of(1));
		// Under OFF, next returns false after the last shuffled track, so the loop collects the
		// whole order once.
		while (playlist.next(AdvanceSource.MANUAL)) {
			order.add(playlist.getCurrentIndex());
		}
		assertEquals(Set.of(0, 1, 2), new HashSet<>(order));
		assertEquals(3, order.size());
		assertTrue(playlist.previous());
		// Previous walks back through the shuffled order, not the list order.
		assertEquals(order.get(1), (Integer) playlist.getCurrentIndex());
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(order.get(2));
		// With ALL_TRACKS, next from the last shuffled track wraps to the first, which is index 1.
		assertTrue(playlist.next(AdvanceSource.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousOnAScreenWhoseListIsNotPlayingMoveOnlyItsSelection() {
		Host.radio();
		// Play on the tones screen with no track chosen starts the first track, Low tone.
		host.launch(Audio297815.class).get().findViewById(R.id.play).performClick();
		host.deliver();
		AppCompatActivity radio = host.launch(Audio297818.class).get();
		host.waitFor(() -> list(radio).getChildCount() == 2);
		// The radio list isn't the one playing, so next only moves its selection: the first next
		// selects row 0, the second selects row 1.
		click(radio, R.id.next);
		click(radio, R.id.next);
		assertTrue(list(radio).getChildAt(1).isActivated());
		click(radio, R.id.prev);
		assertTrue(list(radio).getChildAt(0).isActivated());
		assertEquals("Low tone", host.service(AudioService.class).getNowPlayingText());
		// The tones playback is untouched by the other screen's selection changes.
		assertTrue(host.service(AudioService.class).isPlaying());
	}

	@Test
	public void aPlayerErrorIsBroadcastAndShownAsTheStatusLine() throws Exception {
		AppCompatActivity activity = host.launch(Audio297815.class).get();
		list(activity).getChildAt(1).performClick();
		host.deliver();
		// MEDIA_ERROR_SERVER_DIED sent through the newest player's error listener stands for a
		// playback failure during the track.
		players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		host.deliver();
		assertEquals(List.of("Unable to play Middle tone"), sent("ERROR", "ERROR_MESSAGE"));
		assertEquals("Unable to play Middle tone", text(activity, R.id.track_title));
		// After an error the service is stopped and the play button shown, with the error message
		// in place of the title.
		assertTrue(shown(activity, R.id.play) && host.service(AudioService.class).isStopped());

		// A track whose data source can't be opened.
		ShadowMediaPlayer.addException(asset("Audio297815/tone_low.wav"), new IOException("unreadable"));
		list(activity).getChildAt(0).performClick();
		host.deliver();
		assertEquals("Unable to play Low tone", text(activity, R.id.track_title));
		assertTrue(shown(activity, R.id.play) && host.service(AudioService.class).isStopped());
	}

	@Test
	public void timesShowAsMinutesAndSecondsOrWithHours() {
		// TimeFormatter truncates to seconds (59999 ms gives "0:59") and adds an hours field only
		// from one hour up: 3723000 ms is 1 h 2 min 3 s, so "1:02:03".
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}
