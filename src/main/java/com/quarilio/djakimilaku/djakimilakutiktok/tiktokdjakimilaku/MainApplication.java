/*
 * Gives the Application context to NetworkState and AudioCacheMap in onCreate, which runs before
 * any activity or service of the app is created.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.app.Application;

/**
 * The app's Application: hands the application context to the classes that work without one of
 * their own.
 */
public class MainApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkState.init(this);
		AudioCacheMap.init(this);
	}
}
