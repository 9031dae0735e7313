/*
 * Static helpers that read one theme attribute at a time through a one-element
 * obtainStyledAttributes array, recycling it before returning. From these it derives the active
 * and inactive control colors. getInactiveColor takes the color getActiveColor produced, keeps its
 * RGB and scales only its alpha. getThemedContext wraps a context so that later attribute lookups
 * see an overlay theme on top of its own.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resource ids from the theme of a context.
 */
class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * Returns the color that the theme attribute holds (the default color of a color state
	 * list), or 0 when the theme doesn't set it.
	 */
	static int getAttributeColor(Context context, int attr) {
		// With a one-attribute array, index 0 is that attribute; the value is read before finally
		// recycles the array.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * Returns the resource id that the theme attribute refers to, or 0 when the theme doesn't
	 * set it.
	 */
	static int getAttributeResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The color for active controls: the primary text color of the context's theme.
	 */
	static int getActiveColor(Context context) {
		return getAttributeColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The color for inactive controls: the active color with its alpha scaled by the theme's
	 * disabled alpha.
	 */
	static int getInactiveColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float disabledAlpha;
		try {
			disabledAlpha = a.getFloat(0, 0.5f);
		} finally {
			a.recycle();
		}
		// Example: alpha 255 and a disabled alpha of 0.5 (the fallback when the theme has none)
		// give Math.round(127.5) = 128, so 0xFF202020 becomes 0x80202020; an active alpha of 0
		// stays 0.
		int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
		return (activeColor & 0x00FFFFFF) | (alpha << 24);
	}

	/**
	 * Returns the context with the theme (e.g. an overlay style) applied over its own theme.
	 */
	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}
}
