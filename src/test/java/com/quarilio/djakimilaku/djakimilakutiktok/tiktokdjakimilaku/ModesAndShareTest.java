/*
 * Checks shuffle, repeat and the share text on the two playlist screens: Audio297815 with three
 * rows and Audio297818 with two, both driven through one Host whose AudioService they share. Mode
 * tests tap the indicator buttons and the options menu. They then read the toast, the service's
 * modes, the indicator colours, the menu checks and the saved preferences, also after the activity
 * is recreated. Share tests catch the ACTION_SEND intent that the options menu or the row menu
 * starts. The last two tests work on Playlist directly.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioItem.TrackType;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.AdvanceSource;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.RepeatMode;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Shuffle and repeat by the buttons and the options menu; share from the options and row menus. */
@RunWith(RobolectricTestRunner.class)
public class ModesAndShareTest {
	/**
	 * The stream url that the radio screen's last track adds to its share text.
	 */
	private static final String STREAM = "http://localhost:18750/stream";
	private final Host host = new Host();

	/** Waits for the screen's rows and lays them out so that they can be tapped. */
	private RecyclerView rows(Activity activity, int count) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Rows arrive after the playlist loads, so the test polls for the adapter's count.
		host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
		// Measuring and laying out at 1000 by 1000 creates the child views that getChildAt
		// returns.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		return list;
	}

	private String tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		host.deliver();
		// This is the latest toast of the run, so a tap that shows no toast returns an older text.
		return ShadowToast.getTextOfLatestToast();
	}

	private static int color(Activity activity, int id) {
		// The indicators are tinted with a PorterDuffColorFilter, whose colour is the tint.
		return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
	}

	/** True when the indicator has the play button's colour, false when it has that colour dimmed. */
	private static boolean lit(Activity activity, int id) {
		int active = color(activity, R.id.play);
		int shown = color(activity, id);
		// The indicator must have the play button's RGB and either the same alpha or less; play
		// 0xFF202020 with indicator 0x80202020 counts as unlit.
		assertEquals(active & 0xFFFFFF, shown & 0xFFFFFF);
		assertTrue(shown == active || Color.alpha(shown) < Color.alpha(active));
		return shown == active;
	}

	/** Whether the options menu, as it is shown when opened, has the item checked. */
	private boolean checked(Activity activity, int id) {
		// Invalidating and delivering makes the activity prepare the menu again, so the checks
		// show its current state.
		activity.invalidateOptionsMenu();
		host.deliver();
		return shadowOf(activity).getOptionsMenu().findItem(id).isChecked();
	}

	private static String sent(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The share must start an ACTION_SEND activity; if none was started,
		// getNextStartedActivity gives null and this fails.
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private String shareFromMenu(Activity activity) {
		shadowOf(activity).clickMenuItem(R.id.share);
		return sent(activity);
	}

	/** Long-presses the row, picks Share in its context menu and returns the text sent. */
	private String shareRow(Activity activity, RecyclerView list, int row) {
		// A long press opens the row's context menu as an AlertDialog listing MenuItems.
		list.getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int index = 0;
		// Finds Share by its title, so the test does not depend on the item's position in the
		// menu.
		while (!"Share".equals(((MenuItem) items.getItem(index)).getTitle().toString())) {
			index++;
		}
		shadowOf(menu).clickOnItem(index);
		host.deliver();
		return sent(activity);
	}

	/** Shuffle and repeat on one screen, while its last track plays; leaves the modes off again. */
	private void modesFollowButtonsAndMenus(Class<? extends Activity> screen, int count) {
		ActivityController<? extends Activity> controller = host.launch(screen);
		Activity activity = controller.get();
		RecyclerView list = rows(activity, count);
		AudioService service = host.service(AudioService.class);
		// Playing the last track makes the later next tap meaningful, since in sequential order
		// nothing follows it.
		list.getChildAt(count - 1).performClick();
		host.waitFor(service::isPlaying);
		// Both modes start off; the previous screen's run leaves them that way.
		assertFalse(lit(activity, R.id.indicator_shuffle));
		assertFalse(lit(activity, R.id.indicator_repeat));

		assertEquals("Shuffle is on", tap(activity, R.id.indicator_shuffle));
		assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertTrue(lit(activity, R.id.indicator_shuffle));
		// The last track leads the new play order, so next goes on (sequential play would stop).
		tap(activity, R.id.next);
		assertNotEquals(count - 1, service.getPlaylist().getCurrentIndex());
		assertEquals("Shuffle is off", tap(activity, R.id.indicator_shuffle));
		assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertFalse(lit(activity, R.id.indicator_shuffle));

		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		// Each tap moves repeat one step, ONE_TRACK, then ALL_TRACKS, then back to OFF, and the
		// indicator is lit only while it is not OFF.
		for (int i = 0; i < 3; i++) {
			assertEquals(toasts[i], tap(activity, R.id.indicator_repeat));
			assertEquals(modes[i], service.getRepeatMode());
			assertEquals(modes[i] != RepeatMode.OFF, lit(activity, R.id.indicator_repeat));
		}

		// Menu items set the modes without going through the buttons.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		// The preferences file is named after AudioActivity and stores the enum names.
		SharedPreferences prefs = activity.getSharedPreferences(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioActivity", 0);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

		// Recreating reads the modes back, so the indicators and menu checks must match what was
		// saved.
		controller.recreate();
		host.deliver();
		activity = controller.get();
		assertTrue(lit(activity, R.id.indicator_shuffle));
		assertTrue(lit(activity, R.id.indicator_repeat));
		assertTrue(checked(activity, R.id.shuffle_mode_on));
		assertTrue(checked(activity, R.id.repeat_mode_single));

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertTrue(checked(activity, R.id.shuffle_mode_off));
		assertTrue(checked(activity, R.id.repeat_mode_all));
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertTrue(checked(activity, R.id.repeat_mode_off));
		assertFalse(lit(activity, R.id.indicator_repeat));
		// Ends this screen's activity; the service and its modes stay with Host for the next
		// screen.
		controller.pause().stop().destroy();
	}

	@Test
	public void shuffleAndRepeatFollowTheButtonsAndMenusOnBothScreens() {
		Host.radio();
		// Both screens use the same Host, so the second starts from the modes the first left off.
		modesFollowButtonsAndMenus(Audio297815.class, 3);
		modesFollowButtonsAndMenus(Audio297818.class, 2);
	}

	/** Sharing on one screen: its last track's title, and what its url adds to the text when shareable. */
	private void shareSendsWhatPlaysOrIsSelected(Class<? extends Activity> screen, int count,
			String first, String last, String url) {
		Activity activity = host.launch(screen).get();
		RecyclerView list = rows(activity, count);
		// Nothing selected: the theme colour's name.
		assertEquals("Listening to Indigo", shareFromMenu(activity));

		// A year, as a saved playlist file may give it, tells the item's text from the service's.
		((PlaylistAdapter) list.getAdapter()).getItem(count - 1).year = "2024";
		AudioService service = host.service(AudioService.class);
		list.getChildAt(count - 1).performClick();
		host.waitFor(service::isPlaying);
		// While a track plays, the text follows the service's track, which lacks the year set on
		// the adapter's item; url is empty on the local screen.
		assertEquals("Listening to " + last + url, shareFromMenu(activity));

		shadowOf(activity).clickMenuItem(R.id.stop);
		host.deliver();
		assertTrue(service.isStopped());
		// After stop, the selected adapter item is shared, and its year shows in parentheses.
		assertEquals("Listening to " + last + " (2024)" + url, shareFromMenu(activity));
		// The first row's title alone: neither screen adds a url for it.
		assertEquals("Listening to " + first, shareRow(activity, list, 0));
	}

	@Test
	public void shareSendsWhatPlaysOrIsSelectedOnBothScreens() {
		Host.radio();
		shareSendsWhatPlaysOrIsSelected(Audio297815.class, 3, "Low tone", "High tone", "");
		shareSendsWhatPlaysOrIsSelected(Audio297818.class, 2, "Station jingle", "Stand-in Radio", " " + STREAM);
	}

	@Test
	public void shareTextDescribesTheItemOnBothScreens() {
		Host.radio();
		// Null or empty tags are left out, and the rest follow the title in parentheses, joined by
		// ", ". An http uri is appended after a space, while a local name is not. With no title
		// only the uri is shared, so the artist drops out as well, and with nothing at all the
		// text is just "Listening to ".
		String[][] cases = {
				// title, artist, album, year, uri, text
				{"Song", "Band", "Live", "1999", "a.wav", "Song (Band, Live, 1999)"},
				{"Song", "Band", null, "1999", "a.wav", "Song (Band, 1999)"},
				{"Song", "", "Live", "1999", "a.wav", "Song (Live, 1999)"},
				{"Song", null, null, "1999", "a.wav", "Song (1999)"},
				{"Song", null, "Live", null, "http://h/a.mp3", "Song (Live) http://h/a.mp3"},
				{"Song", null, null, null, "a.wav", "Song"},
				{"", "Band", null, null, "http://h/a.mp3", "http://h/a.mp3"},
				{null, null, null, null, "", ""},
		};
		Class<?>[] screens = {Audio297815.class, Audio297818.class};
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			Activity activity = host.launch((Class<? extends Activity>) screen).get();
			RecyclerView list = rows(activity, screen == Audio297815.class ? 3 : 2);
			// The adapter's own item is changed, and shareRow reads it afresh for each case.
			AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
			for (String[] c : cases) {
				item.title = c[0];
				item.artist = c[1];
				item.album = c[2];
				item.year = c[3];
				item.uri = c[4];
				assertEquals("Listening to " + c[5], shareRow(activity, list, 0));
			}
		}
	}

	@Test
	public void rowShareToastsWithoutPlaylistOrForABadRow() {
		Host.radio();
		Activity activity = host.launch(Audio297815.class).get();
		// Row 3 of three rows, in the share group (4) of both screens' row menus.
		MenuItem share = new RoboMenuItem(3);
		((RoboMenuItem) share).setGroupId(4);
		// With no row at that index, the screen shows a toast and starts no share.
		activity.onContextItemSelected(share);
		assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// The radio screen before its playlist is loaded.
		Activity radio = Robolectric.buildActivity(Audio297818.class).setup().get();
		radio.onContextItemSelected(share);
		assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
		// Once the two rows are there, index 3 is out of range instead.
		rows(radio, 2);
		radio.onContextItemSelected(share);
		assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(radio).getNextStartedActivity());
	}

	@Test
	public void shuffleKeepsEveryTrackOnceAndTheCurrentTrackCurrent() {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < 20; i++) {
			items.add(new AudioItem(TrackType.ASSET, "t" + i + ".wav", "T" + i, null));
		}
		Playlist playlist = new Playlist("Audio297815/p", "P", items);
		// Shuffle is on with track 7 current, and shuffling must keep 7 current.
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(7);
		playlist.shuffle();
		assertEquals(7, playlist.getCurrentIndex());
		Set<Integer> played = new HashSet<Integer>();
		played.add(7);
		// Each manual next must reach an index not played before, until next returns false; with 7
		// counted first, all 20 tracks are visited once.
		while (playlist.next(AdvanceSource.MANUAL)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(20, played.size());
	}

	@Test
	public void hasSameTracksComparesEveryTrackInOrder() {
		// b and b2 are separate objects with the same type, uri and title.
		AudioItem a = new AudioItem(TrackType.ASSET, "a.wav", "A", null);
		AudioItem b = new AudioItem(TrackType.REMOTE, "http://h/b.mp3", "B", null);
		AudioItem b2 = new AudioItem(TrackType.REMOTE, "http://h/b.mp3", "B", null);
		Playlist ab = new Playlist("x/p", "P", Arrays.asList(a, b));
		// Different ids and names still match, so only the tracks are compared, and by content
		// rather than identity.
		assertTrue(ab.hasSameTracks(new Playlist("y/q", "Q", Arrays.asList(a, b2))));
		assertFalse(ab.hasSameTracks(new Playlist("x/p", "P", Arrays.asList(b, a))));
		assertFalse(ab.hasSameTracks(new Playlist("x/p", "P", Arrays.asList(a))));
		assertFalse(ab.hasSameTracks(null));
		// Changing b2's artist breaks the match, so the artist is among the compared fields.
		b2.artist = "Band";
		assertFalse(ab.hasSameTracks(new Playlist("x/p", "P", Arrays.asList(a, b2))));
	}
}
