/*
 * Base activity that each screen subclasses. onCreate calls the subclass's setContentView and,
 * when there is a toolbar, turns on the up button as isParentReachable decides; onPostCreate then
 * reads colorPrimary through ThemeUtils and hands it to onToolbarSwatchReady. The options menu is
 * built from two parallel string arrays, class names and titles, and each entry's id is offset
 * from NAVIGATION_ITEM_ID. onOptionsItemSelected maps the id back to a class name, and
 * openNavigationEntry loads that class by reflection. ParentChecker treats a screen as top-level
 * when it appears in getParentClassNamesArray.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the content view and the action bar, tells the screen its
 * toolbar color, and adds the app's navigation (the screens of R.array.activity_000_classes,
 * titled by R.array.activity_000_titles) to the options menu.
 */
abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Menu item id of the first navigation entry; entry i has id NAVIGATION_ITEM_ID + i.
	 */
	private static final int NAVIGATION_ITEM_ID = 0x1000;

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The class names of the app's top-level screens (the navigation entries).
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/**
	 * Whether a parent screen can be reached with the action bar's up button.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * Checked in both onCreate and onPostCreate; when false, getSupportActionBar is never used and
	 * the swatch color reported is -1.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Called after onCreate with the toolbar color (or -1 when there is no toolbar) and the
	 * title color (-1: take it from the toolbar theme).
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set first, so getSupportActionBar below reads the action bar after the
		// subclass has set its views.
		setContentView();
		if (isToolbarEnabled()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * Reports the toolbar color once the screen's onCreate has built its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Stays -1 when there is no toolbar; the title color is always passed as -1 here, so
		// subclasses always take it from the theme.
		int toolbarColor = -1;
		if (isToolbarEnabled()) {
			toolbarColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
		}
		onToolbarSwatchReady(toolbarColor, -1);
	}

	/**
	 * Shows the string resource as the title of the screen and its toolbar (the action bar shows
	 * the window title).
	 */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Adds one item per navigation entry to the menu, shown in the action bar when there is room
	 * if showAsActions is set, else in the overflow menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsActions) {
		// The two arrays are read in parallel, and titles[i] labels classNames[i]; titles must be
		// at least as long as classNames, or the loop throws ArrayIndexOutOfBoundsException.
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		for (int i = 0; i < classNames.length; i++) {
			// Example: the third entry (i = 2) gets id 0x1002, with no group and no order.
			MenuItem item = menu.add(Menu.NONE, NAVIGATION_ITEM_ID + i, Menu.NONE, titles[i]);
			item.setShowAsAction(showAsActions ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens a navigation entry.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		// Reverses the offset: id 0x1002 gives index 2. Ids that don't land in 0..length-1, such
		// as other menu items, go to the superclass.
		int index = item.getItemId() - NAVIGATION_ITEM_ID;
		if (index >= 0 && index < classNames.length) {
			openNavigationEntry(classNames[index]);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts the named activity, or for any other class calls runIntent(Context) on a new
	 * instance of it.
	 */
	private void openNavigationEntry(String className) {
		try {
			// Needs the fully qualified class name as stored in the array.
			Class<?> entryClass = Class.forName(className);
			if (Activity.class.isAssignableFrom(entryClass)) {
				startActivity(new Intent(this, entryClass));
			} else {
				// A non-activity entry needs an accessible no-argument constructor and a public
				// runIntent(Context), because getMethod finds only public methods.
				Object entry = entryClass.getDeclaredConstructor().newInstance();
				entryClass.getMethod("runIntent", Context.class).invoke(entry, this);
			}
		} catch (ReflectiveOperationException e) {
			// Every reflection failure becomes an unchecked IllegalStateException instead of a
			// false return. This includes a missing class, constructor or method, and an exception
			// thrown inside runIntent, which arrives wrapped in InvocationTargetException.
			throw new IllegalStateException("Unable to open " + className, e);
		}
	}

	/**
	 * Tells whether a screen has a parent to go up to.
	 */
	static class ParentChecker {

		/**
		 * A screen has a parent when it is not one of the top-level navigation entries
		 * (its getParentClassNamesArray()); the entries are reached from the navigation of
		 * the given navigation type ("material": the options menu) and have none.
		 */
		boolean isReachable(Activity activity, String navigationType) {
			// The activity must be an AndromoActivity, or the cast throws ClassCastException. Its
			// runtime class name is looked up in the list, and a match (top-level) gives false.
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			return !Arrays.asList(names).contains(activity.getClass().getName());
		}
	}
}
