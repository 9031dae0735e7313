/*
 * Gives the app's theme color, read from the primary-color attribute of the context's theme. It
 * also turns a color into a readable name by matching it against two parallel resource arrays, and
 * falls back to a hex string when no entry matches.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * The app's theme color and the names of the known theme colors.
 */
class ThemeColors {

	private ThemeColors() {
	}

	/**
	 * The default theme color: the primary color of the context's theme.
	 */
	static int getThemeColor(Context context) {
		return ThemeUtils.getAttributeColor(context, R.attr.colorPrimary);
	}

	/**
	 * Returns the name that R.array.theme_color_names gives the color at the same index of
	 * R.array.theme_colors (alpha is ignored), or the color as "#RRGGBB" when it isn't listed.
	 */
	static String getDisplayName(Context context, int color) {
		Resources res = context.getResources();
		String[] names = res.getStringArray(R.array.theme_color_names);
		TypedArray colors = res.obtainTypedArray(R.array.theme_colors);
		try {
			for (int i = 0; i < colors.length(); i++) {
				// Only the low 24 bits are compared, so 0x80123456 matches a listed 0xFF123456,
				// and the first listed match wins.
				if ((colors.getColor(i, 0) & 0x00FFFFFF) == (color & 0x00FFFFFF)) {
					return names[i];
				}
			}
		} finally {
			// Recycled in finally so the TypedArray is returned even on the early return; the name
			// comes from the plain String array, which needs no recycling.
			colors.recycle();
		}
		// Unlisted colors are zero-padded to six hex digits: 0xFF0000FF gives "#0000FF".
		return String.format("#%06X", color & 0x00FFFFFF);
	}
}
