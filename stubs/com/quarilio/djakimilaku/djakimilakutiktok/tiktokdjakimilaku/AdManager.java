/*
 * Both static methods are empty, so no banner loads.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ads. The screens call it where
 * the ad service would load and refresh the banner.
 */
class AdManager {

	private AdManager() {
	}

	/**
	 * Would load a banner into the layout; the stand-in leaves the layout empty.
	 */
	static void loadBanner(Activity activity, LinearLayout bannerLayout) {
	}

	/**
	 * Would refresh the ad data; the stand-in has none, so it does nothing.
	 */
	static void refresh() {
	}
}
