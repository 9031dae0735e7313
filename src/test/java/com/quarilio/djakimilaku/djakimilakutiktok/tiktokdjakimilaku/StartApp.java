/*
 * A JUnit test used as the app's entry point. It gets the radio station, launches the activity
 * whose simple name comes from the screen system property (Audio297815 by default), waits for the
 * list to hold rows, and lays the whole window out at 1080 by 1920. It then prints the title, each
 * row's title and description, the visible playback controls and the status texts. Last, it draws
 * the window into a bitmap and saves it as a PNG named after the screen.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (README): launches the launcher activity, or
 * the screen named by -Dscreen, prints what the screen shows and saves a screenshot under target/.
 * It is run by name only; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.radio();
		Host host = new Host();
		String screen = System.getProperty("screen", "Audio297815");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(
				getClass().getPackage().getName() + "." + screen);
		Activity activity = host.launch(screenClass).get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// An expandable playlist fills the list once its playlist manager has expanded it.
		host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		View root = activity.getWindow().getDecorView();
		// The exact specs size the decor view like a 1080 by 1920 portrait screen, the bitmap's
		// own size, so the screenshot covers the laid-out window.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);

		System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		// Only rows the list has laid out are children, so a long playlist prints just the rows
		// that fit in 1920 px.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  row " + (i + 1) + ": " + text(row, R.id.title) + " - " + text(row, R.id.description));
		}
		StringBuilder controls = new StringBuilder();
		// The ids are checked in this fixed order and each visible one is appended with a leading
		// space, so a screen showing only play and next prints "Controls: play next".
		for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
			if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
				controls.append(' ').append(activity.getResources().getResourceEntryName(id));
			}
		}
		System.out.println("Controls:" + controls);
		System.out.println("Status: " + text(activity.getWindow().getDecorView(), R.id.track_title)
				+ "  " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total));

		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target/" + screen + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Gives an empty string when the id is not in that view tree, so a screen lacking one of these
	 * fields still prints its line.
	 */
	private static String text(View parent, int id) {
		TextView view = parent.findViewById(id);
		return view == null ? "" : String.valueOf(view.getText());
	}
}
