/*
 * Answers connectivity questions through the static context that init stores, so
 * MainApplication.onCreate must run before the first query. Each call asks ConnectivityManager
 * afresh for the active network, and with none both checks return false.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, read from the ConnectivityManager. MainApplication hands over
 * the application context in its onCreate.
 */
final class NetworkState {
	private static Context context;

	static void init(Context context) {
		NetworkState.context = context;
	}

	/** True when a network is connected. */
	static boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when the connected network is Wi-Fi. */
	static boolean isWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// Only the active network is looked at, so this is false when Wi-Fi is up but not the
		// active network.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
