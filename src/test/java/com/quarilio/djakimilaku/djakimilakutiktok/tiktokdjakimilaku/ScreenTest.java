/*
 * Robolectric tests that launch the playlist screens through a shared Host and check what each
 * shows: the action bar title, the adapter's rows and which of play and pause is visible. The
 * radio test calls Host.radio() first, then waits for two adapter items, because that screen's
 * rows arrive after the launch. The last test calls the root layout's onDraw with a canvas that
 * reports hardware limits, then checks the static sizes it recorded and that drawing was switched
 * off.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each playlist screen opens with its tracks and controls; the root records the texture size. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private final Host host = new Host();

	/**
	 * Reads the title of the laid-out child at that index, which matches the adapter position only
	 * while the list is scrolled to its top.
	 */
	private static String rowTitle(RecyclerView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void launcherScreenShowsItsTracksAndControls() {
		AppCompatActivity activity = host.launch(Audio297815.class).get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals("Tones", activity.getSupportActionBar().getTitle());
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Middle tone", rowTitle(list, 1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void radioScreenListsTheTracksOfItsExpandedPlaylistFile() {
		Host.radio();
		AppCompatActivity activity = host.launch(Audio297818.class).get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
		// The items arrive after the launch, so the list is measured and laid out again here to
		// create the row views read below.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		assertEquals("Radio", activity.getSupportActionBar().getTitle());
		assertEquals("Station jingle", rowTitle(list, 0));
		assertEquals("Stand-in Radio", rowTitle(list, 1));
		assertTrue(((Playlist) Audio297818_PlaylistManager.getPlaylist()).getItem(1).type.isLiveStream());
	}

	@Test
	public void rootRecordsTheMaxTextureSizeOnItsFirstDrawOnly() {
		AppCompatActivity activity = host.launch(Audio297815.class).get();
		View root = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(root instanceof MaxTextureSizeLinearLayout);
		// The root still draws at first, so the check after onDraw shows that this first draw is
		// what turned drawing off.
		assertTrue(!root.willNotDraw());
		// A software canvas as the host draws with gives no limits; a hardware one does.
		((MaxTextureSizeLinearLayout) root).onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, MaxTextureSize.width);
		assertEquals(2048, MaxTextureSize.height);
		assertTrue(root.willNotDraw());
	}
}
