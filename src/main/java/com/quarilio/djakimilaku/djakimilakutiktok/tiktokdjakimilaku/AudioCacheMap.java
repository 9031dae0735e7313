/*
 * Each CacheItem, keyed by track uri, holds an availability flag, a CacheState, a file path and a
 * progress value. Setters create entries through item(), while getters never add one: a missing
 * uri reads as CacheItem.empty(), NONE, an empty path or not cached. Only setStatus and
 * setStatusWithProgress report to the Listener. toJson/fromJson and writeToParcel/the Parcel
 * constructor each write and read the same five fields in a fixed order, so a new CacheItem field
 * must be added to all four.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache as a map from track uri to CacheItem, with the directory its files go in.
 * Setting an entry that isn't there yet adds it. AudioCacheLoader and AudioCacheSaver keep it in
 * a JSON file; it travels between the services as a Parcelable. The methods are synchronized, as
 * the saver may write it out on its own thread.
 */
public class AudioCacheMap implements CacheListener, Parcelable {
	/** The shared map with no entries and no directory. */
	static final AudioCacheMap EMPTY = new AudioCacheMap("");

	/** The directory of new maps, set from the application context by init. */
	private static String defaultCachePath = "";

	/**
	 * Fixed at construction; generatePath places every new file name inside it.
	 */
	private final String cachePath;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Neither parcelled nor written to JSON, so a map rebuilt from either starts with no listener.
	 */
	private Listener listener;

	/** A map with no entries, keeping its files in the app's audio cache directory. */
	AudioCacheMap() {
		// Reads defaultCachePath when the map is built, so a map made before init keeps the
		// earlier value even after init runs.
		this(defaultCachePath);
	}

	private AudioCacheMap(String cachePath) {
		this.cachePath = cachePath;
	}

	private AudioCacheMap(Parcel in) {
		// Reads in exactly writeToParcel's order: directory, count, then for each entry its uri,
		// available flag as an int, state name, path and progress.
		this(in.readString());
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String uri = in.readString();
			CacheItem item = new CacheItem();
			item.available = in.readInt() != 0;
			// valueOf throws IllegalArgumentException for a name CacheState lacks.
			item.state = CacheState.valueOf(in.readString());
			item.path = in.readString();
			item.progress = in.readInt();
			items.put(uri, item);
		}
	}

	/** Takes the cache directory ("audio" in the app's cache dir) from the application context. */
	static void init(Context context) {
		defaultCachePath = new File(context.getCacheDir(), "audio").getAbsolutePath();
	}

	/** The entry of the uri, added when missing. */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void reportStatus(String uri, CacheState state) {
		// Runs the listener while this map's lock is held, since every caller is synchronized.
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// A missing uri gets CacheItem.empty() and is not added, unlike in the setters.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		return cachePath;
	}

	@Override
	public synchronized void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public synchronized void setStatusWithProgress(String uri, int progress, CacheState state) {
		CacheItem item = item(uri);
		item.progress = progress;
		item.state = state;
		reportStatus(uri, state);
	}

	@Override
	public synchronized void setStatus(String uri, CacheState state) {
		item(uri).state = state;
		reportStatus(uri, state);
	}

	@Override
	public synchronized void setPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public synchronized void setAvailable(String uri, boolean available) {
		item(uri).available = available;
	}

	@Override
	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.available;
	}

	@Override
	public synchronized CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheState.NONE;
	}

	@Override
	public synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.path : "";
	}

	@Override
	public synchronized String getFileName(String uri) {
		String path = getPath(uri);
		// Example: path /x/audio/abc.mp3 gives abc.mp3, and an empty path gives an empty name.
		return path.length() > 0 ? new File(path).getName() : "";
	}

	/** A random name in the cache directory, keeping the extension of the uri's file name. */
	@Override
	public String generatePath(String uri) {
		// Example: a uri ending in /music/song.mp3 has the last segment song.mp3, a dot at 4 and
		// the extension .mp3, giving cachePath/<random UUID>.mp3. Only the last dot counts
		// (archive.tar.gz keeps .gz). No last segment, or no dot, gives no extension.
		String name = Uri.parse(uri).getLastPathSegment();
		int dot = name != null ? name.lastIndexOf('.') : -1;
		String extension = dot >= 0 ? name.substring(dot) : "";
		// Reads only the final cachePath, and each call gives a new random name.
		return new File(cachePath, UUID.randomUUID().toString() + extension).getPath();
	}

	/** The entries as JSON, for AudioCacheSaver. */
	synchronized String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject object = new JSONObject();
			object.put("uri", entry.getKey());
			object.put("available", item.available);
			object.put("state", item.state.name());
			object.put("path", item.path);
			object.put("progress", item.progress);
			array.put(object);
		}
		// The entries sit under a single items key, which fromJson requires.
		return new JSONObject().put("items", array).toString();
	}

	/**
	 * A map in the app's cache directory with the entries of toJson's text, for AudioCacheLoader.
	 * Text that is not such JSON throws JSONException, an unknown state IllegalArgumentException.
	 */
	static AudioCacheMap fromJson(String json) throws JSONException {
		// Uses the no-argument constructor, so the loaded map's directory is the current default;
		// toJson stores no directory.
		AudioCacheMap map = new AudioCacheMap();
		JSONArray array = new JSONObject(json).getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.available = object.getBoolean("available");
			item.state = CacheState.valueOf(object.getString("state"));
			item.path = object.getString("path");
			item.progress = object.getInt("progress");
			// A uri repeated in the JSON keeps its last entry.
			map.items.put(object.getString("uri"), item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** Writes the directory and the entries; the listener stays behind. */
	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// The directory travels with the parcel, unlike with JSON.
		out.writeString(cachePath);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeInt(item.available ? 1 : 0);
			out.writeString(item.state.name());
			out.writeString(item.path);
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
