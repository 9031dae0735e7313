/*
 * The static store field picks where market links go. isAmazonStore and isExternalStore read that
 * field. getAmazonAppId and getExternalStoreLink turn a "details?id=..." link into an app id or a
 * store page, and openMarketLink views a uri, falling back to a web uri.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens market links in the store the app is published in: Google Play (the default), the
 * Amazon Appstore or an external store.
 */
class MarketHelper {

	/** The stores a market link can open in. */
	enum Store { PLAY, AMAZON, EXTERNAL }

	/** The store the market links open in. */
	static Store store = Store.PLAY;

	private MarketHelper() {
	}

	static boolean isAmazonStore() {
		return store == Store.AMAZON;
	}

	static boolean isExternalStore() {
		return store == Store.EXTERNAL;
	}

	/**
	 * Returns the app id of a "details?id=..." link, or "" when the link names no app.
	 */
	static String getAmazonAppId(String link) {
		if (!link.startsWith("details?")) {
			return "";
		}
		// The link is parsed as a relative uri, so "details?id=com.example.app&hl=en" gives
		// "com.example.app". A link with no id parameter yields null, which becomes "".
		String id = Uri.parse(link).getQueryParameter("id");
		return id != null ? id : "";
	}

	/**
	 * Returns the external store's page for the app of a "details?id=..." link, made from
	 * R.string.external_store_link, or "" when the link names no app.
	 */
	static String getExternalStoreLink(Context context, String link) {
		String appId = getAmazonAppId(link);
		if (appId.length() == 0) {
			return "";
		}
		return context.getString(R.string.external_store_link, appId);
	}

	/**
	 * Views the market uri; when no app handles it, views the web fallback instead. A toast tells
	 * when neither can be opened.
	 */
	static void openMarketLink(Context context, String uri, String webFallback) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// resolveActivity gives null when no app can view the market uri, so the fallback is
		// chosen before starting. The catch still covers the case where nothing can view the
		// fallback either.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webFallback));
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}
}
