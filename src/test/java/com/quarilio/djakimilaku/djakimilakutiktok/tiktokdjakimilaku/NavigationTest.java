/*
 * Checks the options menus of the Audio297815 and Audio297818 screens by building each menu into a
 * MenuBuilder, selecting an entry by its title and reading the Intent the screen then started. The
 * market-link test moves the static MarketHelper.store through PLAY, AMAZON and EXTERNAL. It also
 * changes what the shadow package manager can resolve, so that each link ends as a web URL, a
 * market uri or a toast. Because store is static and shared by every test, playStore puts it back
 * to PLAY after each one.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The options menu opens every navigation entry; the market links in each store. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * No trailing dot here, because the store links end with the bare package id.
	 */
	private static final String PKG = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku";
	private final Host host = new Host();

	/**
	 * Without this reset, a test that ends on AMAZON or EXTERNAL would change the links the next
	 * test sees.
	 */
	@After
	public void playStore() {
		MarketHelper.store = MarketHelper.Store.PLAY;
	}

	/** Builds the screen's options menu, chooses the entry with that title and returns what was started. */
	private static Intent choose(Activity screen, String title) {
		// A new MenuBuilder each call means the screen fills its menu afresh, so a change to
		// MarketHelper.store or to the package manager made between calls is taken into account.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				screen.onOptionsItemSelected(menu.getItem(i));
				// getNextStartedActivity removes the intent it returns, so each call sees only
				// what this selection started, or null when nothing was started.
				return shadowOf(screen).getNextStartedActivity();
			}
		}
		// Failing here keeps a missing entry apart from an entry that started nothing, which the
		// market test asserts as null.
		throw new AssertionError("no menu entry " + title);
	}

	@Test
	public void optionsMenuOpensEveryNavigationEntry() {
		AppCompatActivity tones = host.launch(Audio297815.class).get();
		// The launcher is a top-level entry: no up button.
		assertEquals(0, tones.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertEquals(Audio297818.class.getName(), choose(tones, "Radio").getComponent().getClassName());
		assertEquals(Audio297815.class.getName(), choose(tones, "Tones").getComponent().getClassName());
		// Nothing resolves a market uri yet, so the Play web link carrying the package id is what
		// gets opened.
		assertEquals("http://play.google.com/store/apps/details?id=" + PKG, choose(tones, "Rate this app").getDataString());
		assertEquals("http://play.google.com/store/apps/developer?id=Sample+Developer",
				choose(tones, "More apps").getDataString());

		// Called before the radio screen is launched, as every test that opens Audio297818 does.
		Host.radio();
		AppCompatActivity radio = host.launch(Audio297818.class).get();
		assertEquals(Audio297815.class.getName(), choose(radio, "Tones").getComponent().getClassName());
	}

	@Test
	public void marketLinksOpenInTheChosenStoreWithTheirFallbacks() {
		AppCompatActivity tones = host.launch(Audio297815.class).get();
		// Neither a store app nor a browser: a toast.
		shadowOf(host.app).checkActivities(true);
		assertNull(choose(tones, "Rate this app"));
		assertEquals("Unable to open the market link.", ShadowToast.getTextOfLatestToast());
		// Turning the checks off lets later web links "start"; resetting the toasts makes the next
		// toast assertion read a newly shown toast and not this one with the same text.
		shadowOf(host.app).checkActivities(false);
		ShadowToast.reset();

		MarketHelper.store = MarketHelper.Store.AMAZON;
		// With AMAZON selected and no store app installed, the rate entry opens Amazon's web link
		// for the package.
		assertEquals("http://www.amazon.com/gp/mas/dl/" + PKG, choose(tones, "Rate this app").getDataString());
		// A developer link names no app: a toast, nothing opened.
		assertNull(choose(tones, "More apps"));
		assertEquals("Unable to open the market link.", ShadowToast.getTextOfLatestToast());

		MarketHelper.store = MarketHelper.Store.EXTERNAL;
		// EXTERNAL has a web link only for the rate entry; its developer link opens nothing, as
		// with AMAZON.
		assertEquals("https://apps.example.com/details/" + PKG, choose(tones, "Rate this app").getDataString());
		assertNull(choose(tones, "More apps"));

		// With a store app installed the market uris themselves are opened.
		ComponentName storeApp = new ComponentName("store.app", "store.app.Store");
		// Registering an activity with a VIEW filter for the market and amzn schemes makes those
		// uris resolve, so the helper prefers them to the web links.
		shadowOf(tones.getPackageManager()).addActivityIfNotPresent(storeApp);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		filter.addDataScheme("amzn");
		shadowOf(tones.getPackageManager()).addIntentFilterForActivity(storeApp, filter);
		MarketHelper.store = MarketHelper.Store.AMAZON;
		assertEquals("amzn://apps/" + PKG, choose(tones, "Rate this app").getDataString());
		// Back on PLAY, the developer page now opens as a market uri rather than the http link
		// checked in the first test.
		MarketHelper.store = MarketHelper.Store.PLAY;
		assertEquals("market://developer?id=Sample+Developer", choose(tones, "More apps").getDataString());
	}
}
