/*
 * Robolectric tests of the track-info flow. A row is long-pressed, Track info is picked from its
 * context dialog, and the info appears in a support AlertDialog whose sections are read by view
 * id, with hidden sections read as null. Stream rows are checked against the RadioStation stub;
 * the tests change its status page, listener limit and song title, and resetRadio puts them back
 * after each test. Further tests cover failures shown as toasts, a stream whose fetch failed,
 * recreation while loading or showing, cancelling a queued fetch, and TrackMetadata's parsing of
 * status lines and ICY data.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Track info from the row context menu of both screens, for streams (ICY, status page) and assets. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final Host host = new Host();

	@After
	public void resetRadio() {
		// These are the station's initial field values, so each test starts from the same
		// settings; its listener counts and peak are not reset.
		RadioStation radio = Host.radio();
		radio.setStatusPage(false);
		radio.setMaxListeners(32);
		radio.setSongTitle("Test Tone - Silence");
	}

	/** Opens the radio screen, whose playlist file the station serves. */
	private ActivityController<Audio297818> radioScreen() {
		Host.radio();
		return host.launch(Audio297818.class);
	}

	/** The radio screen's list once its playlist file is expanded into its two tracks. */
	private RecyclerView radioList(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
		return list;
	}

	/** Long-presses a row, picks the entry of its context menu and returns the menu's entries. */
	private static List<String> pick(RecyclerView list, int row, String entry) {
		// Measuring and laying out at 1000 by 1000 creates the row views, so row is a child index
		// and must fall on screen.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		assertTrue(list.getChildAt(row).performLongClick());
		// The context menu is expected as a framework AlertDialog list. Its entries are collected
		// before the click so that callers can assert the whole menu.
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.getCount(); i++) {
			entries.add(menu.getItemAtPosition(i).toString());
		}
		// indexOf gives -1 for an entry that is not in the menu.
		shadowOf(menu).performItemClick(entries.indexOf(entry));
		return entries;
	}

	private Dialog infoDialog() {
		// ProgressDialog extends the framework AlertDialog, not the support one, so this check
		// passes over the loading dialog and the context menu and waits for the info dialog.
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a section of the info dialog, null when the section is hidden. */
	private static String text(Dialog info, int id) {
		TextView view = info.findViewById(id);
		// A view id that is not in the dialog at all gives a NullPointerException here, not null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Recreates the screen as a rotation does. Android then shows again the managed dialogs that
	 * were showing; Robolectric's ShadowActivity keeps its own and doesn't, so that is done here.
	 */
	private static void rotate(ActivityController<? extends Activity> screen) {
		List<Integer> showing = new ArrayList<>();
		// Only ids 2 and 3, the managed dialog ids the tests look up, are checked. They are
		// recorded before recreate, while the old activity still holds them.
		for (int id = 2; id <= 3; id++) {
			Dialog dialog = shadowOf(screen.get()).getDialogById(id);
			if (dialog != null && dialog.isShowing()) {
				showing.add(id);
			}
		}
		screen.recreate();
		for (int id : showing) {
			screen.get().showDialog(id);
		}
	}

	@Test
	public void streamInfoShowsTheSongAndStatusOfTheStation() {
		Audio297818 screen = radioScreen().get();
		// Stream rows offer a ringtone entry; the asset test below expects none on a device
		// without a phone.
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
				"Share"), pick(radioList(screen), 1, "Track info"));
		// Read right after the click, while the fetch is still running and before the info dialog
		// replaces it.
		assertEquals("Getting track info…",
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		Dialog info = infoDialog();
		assertEquals("Stand-in Radio\n\nTest Tone - Silence", text(info, R.id.title_text));
		// Without the status page the info comes from the stream's ICY data. fromIcyData fills
		// only status and bitrate (see the last test), so the counts read 0 although the station
		// allows 32.
		assertEquals("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 0\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		assertNull(text(info, R.id.artist_text));
		assertNull(text(info, R.id.album_text));
		assertNull(text(info, R.id.year_text));
		assertEquals("The live stream of the local radio station.", text(info, R.id.description_text));
	}

	@Test
	public void assetInfoShowsTheTagsOfTheAsset() throws IOException {
		Audio297815 screen = host.launch(Audio297815.class).get();
		// The host: a device without a phone, and tags for the asset (one apk, so its offset names it).
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio297815/tone_middle.wav")) {
			// The key built here must equal the one produced when the screen opens this same
			// asset, or the retriever finds no tags.
			DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
			ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
		}
		assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
				pick((RecyclerView) screen.findViewById(R.id.recycler), 1, "Track info"));
		Dialog info = infoDialog();
		assertEquals("Middle tone\n\nTuning Fork - Concert A", text(info, R.id.title_text));
		assertEquals("A two second tone at 440 Hz.", text(info, R.id.description_text));
	}

	@Test
	public void radioScreenReadsTheStatusPageAndToastsItsFailures() {
		Audio297818 screen = radioScreen().get();
		RadioStation radio = Host.radio();
		RecyclerView list = radioList(screen);
		radio.setStatusPage(true);
		radio.setMaxListeners(5);
		radio.setSongTitle("Status Song");
		pick(list, 1, "Track info");
		Dialog info = infoDialog();
		assertEquals("Stand-in Radio\n\nStatus Song", text(info, R.id.title_text));
		// Peak is left open because the station keeps its peak across tests. Max listeners 5 shows
		// the status came from /7.html, not from the ICY data.
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 0 (0 unique)\nPeak listeners: "));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("\nMax listeners: 5\nBitrate: 128 kbps"));

		// A full station refuses the stream.
		radio.setStatusPage(false);
		// With max 0 the station answers every /stream request with 503, so the fetch fails, a
		// toast is expected and dialog 3 is never created.
		radio.setMaxListeners(0);
		pick(list, 1, "Track info");
		host.waitFor(() -> "Could not read the stream's info.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).getDialogById(3));

		((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";
		pick(list, 0, "Track info");
		host.deliver();
		assertEquals("Could not open the track.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void streamWhoseFetchFailedShowsItsOwnInfoWithoutFetchingAgain() {
		RadioStation radio = Host.radio();
		Audio297815 screen = host.launch(Audio297815.class).get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
		// The launcher's first row is turned into a stream of the local station, so its fetch can
		// be made to fail with max listeners 0.
		item.type = AudioItem.TrackType.STREAM;
		item.uri = "http://localhost:" + RadioStation.DEFAULT_PORT + "/stream";
		radio.setMaxListeners(0);
		pick(list, 0, "Track info");
		// The screen recording this uri in lastBadHtml marks the failure; afterwards neither
		// managed dialog is expected.
		host.waitFor(() -> item.uri.equals(screen.lastBadHtml));
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));

		// The station accepts listeners again, yet the second pick is expected to show the row's
		// own title with no station section. So the recorded failure is not fetched again.
		radio.setMaxListeners(32);
		pick(list, 0, "Track info");
		host.deliver();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog);
		assertEquals("Low tone", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void rotationRestartsAPendingLoadAndShowsTheInfoAgainAndCancelStopsAFetch() {
		ActivityController<Audio297818> screen = radioScreen();
		pick(radioList(screen.get()), 0, "Track info");
		// Recreated while the info is loading: the load is expected to restart and its dialog to
		// appear on the new activity.
		rotate(screen);
		assertEquals("Station jingle", text(infoDialog(), R.id.title_text));
		Dialog shown = ShadowDialog.getLatestDialog();
		// Recreated again while the dialog shows: a new dialog, showing and with the same content,
		// is expected.
		rotate(screen);
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != shown && again.isShowing());
		assertEquals("Station jingle", text(again, R.id.title_text));
		assertEquals("A short jingle kept with the app.", text(again, R.id.description_text));

		((AlertDialog) again).getButton(Dialog.BUTTON_POSITIVE).performClick();
		RecyclerView list = radioList(screen.get());
		// The fetch stays queued, so the cancel comes before it can end.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		pick(list, 1, "Track info");
		// The task is read before the cancel, because the screen's field is expected to be cleared
		// afterwards.
		MetadataTask<?> task = screen.get().metadataTask;
		// The latest dialog at this point is the progress dialog, and cancelling it is what should
		// cancel the queued fetch.
		ShadowDialog.getLatestDialog().cancel();
		host.deliver();
		assertTrue(task.isCancelled());
		assertNull(screen.get().metadataTask);
		assertNull(shadowOf(screen.get()).getDialogById(3));
	}

	@Test
	public void trackMetadataReadsStatusLinesAndIcyData() {
		TrackMetadata status = TrackMetadata.fromHtml("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>3,1,7,32,2,128,Band - Song, Live</body></html>");
		assertEquals(Arrays.asList(3, 1, 7, 32, 2, 128), Arrays.asList(status.currentListeners, status.status,
				status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate));
		assertEquals("Band - Song, Live", status.getSongTitle());
		// Fewer than seven fields, or a field that is not a number, give the shared empty instance
		// instead of a partly filled one.
		assertSame(TrackMetadata.empty(), TrackMetadata.fromHtml("<html><body>3,1,7,32</body></html>"));
		assertSame(TrackMetadata.empty(), TrackMetadata.fromHtml("<html><body>3,1,x,32,2,128,Song</body></html>"));

		IcyData icyData = new IcyData();
		icyData.bitrate = 64;
		icyData.streamTitle = "Band - Song";
		TrackMetadata icy = TrackMetadata.fromIcyData(icyData);
		// ICY data yields status 1, the on-air value of the 7.html line, and the bitrate set on
		// it.
		assertEquals(Arrays.asList(1, 64), Arrays.asList(icy.status, icy.bitrate));
		assertEquals("Band - Song", icy.getSongTitle());
	}
}
