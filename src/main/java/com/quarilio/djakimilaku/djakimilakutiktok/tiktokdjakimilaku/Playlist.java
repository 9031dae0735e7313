/*
 * Keeps the tracks of one playlist with its current index, its modes and its descriptive fields,
 * and moves through them. next and previous go through step, which maps play-order positions to
 * track indexes with trackAt and positionOf, using a shuffle order made when first needed. Builder
 * makes a playlist straight from resource arrays, PlaylistExpandTask makes one while replacing
 * "playlist" entries with the tracks of .pls or .m3u files, and PlaylistFileTask saves one to JSON
 * and reads it back. The two tasks share Task's cancellable state, and an expansion reads assets
 * through appContext, which only a Builder sets, so a Builder must exist first.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioItem.TrackType;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.PlaylistFileTask.TaskState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A list of tracks with a current track, a repeat mode and a shuffle mode.
 * <p>
 * The id is the playlist's path (e.g. "Audio297815/playlist_..."), and the folder is the path's
 * first part ("Audio297815"): asset tracks are read from that folder of the app's assets.
 * <p>
 * Navigation contract:
 * <ul>
 * <li>The current index is -1 (no track) or a valid index. A new playlist has no current track.</li>
 * <li>next(source) and previous() walk the play order: list order when SEQUENTIAL, a shuffle
 * order holding every track once when SHUFFLE. They return true when a track is now current
 * and should be played, false when the walk stops there; the index then stays as it was.</li>
 * <li>With no current track, both make the first track of the play order current.</li>
 * <li>next(COMPLETION) with ONE_TRACK keeps the same track current: play it again.</li>
 * <li>next() past the last track wraps to the first with ALL_TRACKS; otherwise (OFF, or a MANUAL
 * next with ONE_TRACK) it returns false: on completion, playback stops.</li>
 * <li>previous() before the first track wraps to the last with ALL_TRACKS; otherwise it returns
 * false.</li>
 * <li>An empty playlist always returns false.</li>
 * </ul>
 */
class Playlist {

	enum PlaylistType {
		/** Built by the app from its resource arrays. */
		AUTOMATIC
	}

	/**
	 * OFF stops at either end, ONE_TRACK repeats a track only on completion, and ALL_TRACKS wraps
	 * around at both ends.
	 */
	enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** What asks for the next track: the user, or the end of the track being played. */
	enum AdvanceSource {
		MANUAL, COMPLETION
	}

	/** The application context, kept by Builder so that an expansion can read the app's assets. */
	private static Context appContext;

	public String id;
	public String title;
	public String description;
	public String info;
	public String creator;
	public String image;
	public PlaylistType type = PlaylistType.AUTOMATIC;
	/** The folder of the playlist's asset tracks, taken from the path (the id). */
	public String folder;
	/** The activity showing this playlist. */
	public String className;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Not written to the JSON file, so a playlist that is read back starts as Stopped.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/**
	 * Always -1 or a valid index: the constructor starts it at -1, and setCurrentIndex and step
	 * write nothing else.
	 */
	private int currentIndex = -1;
	/** The shuffle order, made when first needed and by shuffle(). */
	private int[] order;

	Playlist(String path, String title, List<AudioItem> items) {
		this.id = path;
		this.folder = folderOf(path);
		this.title = title;
		// Copied, so later changes to the caller's list don't reach the playlist; this class never
		// adds or removes tracks afterwards.
		this.items = new ArrayList<AudioItem>(items);
	}

	/** "Audio297815/playlist_1" gives "Audio297815". */
	private static String folderOf(String path) {
		// Everything before the last '/'; a null path gives a null folder.
		return path != null ? path.substring(0, path.lastIndexOf('/')) : null;
	}

	/** True when one of the track types is "playlist", a playlist file to expand. */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Only indexes present in both arrays are checked, so a types entry without a files entry
		// doesn't count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.fromString(types[i]) == TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before comparing two playlists. A playlist keeps nothing shared with another one
	 * (no cache, no registry), so there is nothing that could have gone stale.
	 */
	static void validate() {
	}

	public int getCount() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never current, even though currentIndex itself can be -1.
		return index != -1 && index == currentIndex;
	}

	/** The track at the index, or null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of the track at the index, or null for an index outside the list. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** The current track, or null when there is none. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Makes the track at the index current; -1 clears it, other invalid indexes are ignored. */
	public void setCurrentIndex(int index) {
		// With 3 tracks, 2 is taken, 3 and -2 are ignored, and -1 clears. The shuffle order isn't
		// remade here.
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	/** The index of the first track that is the same as the item (AudioItem.areSame), or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first track with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, not even a track whose uri is null.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** True when the other is this playlist or a copy of it (same id), whatever its tracks. */
	public boolean isSame(Playlist other) {
		// Tracks and current index aren't compared. Two playlists with null ids are the same only
		// when they are one object.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/** True when the other is the same playlist with the same tracks and the same current track. */
	public boolean matches(Playlist other) {
		// Two current indexes of -1 count as equal. Modes and descriptive fields are not compared.
		return isSame(other) && currentIndex == other.currentIndex && hasSameTracks(other);
	}

	/** True when the other holds the same tracks in the same order. */
	public boolean hasSameTracks(Playlist other) {
		// A null playlist or a different size fails before any item is compared with
		// AudioItem.areSame.
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Makes a new shuffle order: every track once, the current track (if any) first. */
	public void shuffle() {
		// With 4 tracks and current index 2, rest is 0, 1, 3 shuffled, say 3, 0, 1, and the order
		// becomes 2, 3, 0, 1. With no current track, every index is shuffled.
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest);
		// currentIndex is -1 or valid, so only -1 skips this; in that case the i != currentIndex
		// test above excluded nothing either.
		if (isValidIndex(currentIndex)) {
			rest.add(0, currentIndex);
		}
		order = new int[rest.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = rest.get(i);
		}
	}

	/** The track at a position of the play order. */
	private int trackAt(int position) {
		// In SEQUENTIAL mode a position is the track index itself: position 2 is track 2.
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return position;
		}
		// The first use in SHUFFLE makes the order, and shuffle puts the current track at position
		// 0.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order[position];
	}

	/** The position of a track in the play order. */
	private int positionOf(int index) {
		// A linear search through trackAt, which may make the shuffle order. It returns -1 only
		// for an index that isn't a track.
		for (int position = 0; position < items.size(); position++) {
			if (trackAt(position) == index) {
				return position;
			}
		}
		return -1;
	}

	/** Moves to the next track of the play order; see the contract at the top. */
	public boolean next(AdvanceSource source) {
		// Repeat-one applies only to a completion with a current track: the index stays, and true
		// means play the same track again. A MANUAL next with ONE_TRACK falls through to step and
		// stops at the end just as OFF does.
		if (source == AdvanceSource.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		return step(1);
	}

	/** Moves to the previous track of the play order; see the contract at the top. */
	public boolean previous() {
		return step(-1);
	}

	/** Moves one position (direction 1 or -1) along the play order; see the contract at the top. */
	private boolean step(int direction) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// With no current track, the first position of the play order becomes current: track 0, or
		// in SHUFFLE order[0], shuffled afresh if no order exists yet.
		if (currentIndex == -1) {
			currentIndex = trackAt(0);
			return true;
		}
		int position = positionOf(currentIndex) + direction;
		// Past either end the walk stops unless the mode is ALL_TRACKS, and currentIndex stays
		// unchanged.
		if (position < 0 || position >= count) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Wraps both ways: with 5 tracks, position 5 gives (5+5)%5 = 0 and position -1 gives
			// (-1+5)%5 = 4.
			position = (position + count) % count;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** The string at i, or null past the array's end. */
	private static String at(String[] array, int i) {
		// Lets the titles, descriptions and types arrays be shorter than files, or null; their
		// missing entries become null.
		return array != null && i < array.length ? array[i] : null;
	}

	/**
	 * The state of an expand or file task. Cancelling (from another thread) stops the task at its
	 * next step and keeps it cancelled.
	 */
	abstract static class Task {
		/**
		 * volatile, so a cancel set from another thread is seen by the isCancelled checks of a
		 * running loop.
		 */
		public volatile TaskState state = TaskState.PENDING;

		public boolean isCancelled() {
			return state == TaskState.CANCELLED;
		}

		public boolean isPending() {
			return state == TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == TaskState.RUNNING;
		}

		/** Moves to the new state unless cancelled. */
		synchronized boolean moveTo(TaskState newState) {
			if (state == TaskState.CANCELLED) {
				return false;
			}
			state = newState;
			return true;
		}
	}

	/**
	 * Builds a playlist from its path, type and modes and the tracks of the resource arrays.
	 */
	static class Builder {
		/**
		 * The path becomes the playlist's id and gives its folder; build leaves the title null.
		 */
		public String path;
		public PlaylistType type = PlaylistType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public Builder(Context context) {
			// Stores the application context in the shared static, replacing any earlier one, for
			// later expansions of local playlist files.
			appContext = context.getApplicationContext();
		}

		/** Adds one track per entry of the files array, with its title, description and type. */
		public Builder withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			// One track per files entry. "playlist" entries are added as they are, with the
			// PLAYLIST type, and not expanded.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(TrackType.fromString(at(types, i)), files[i], at(titles, i), at(descriptions, i)));
			}
			return this;
		}

		public Playlist build() {
			// The Playlist constructor copies tracks, so the Builder can keep adding without
			// changing a playlist it already built, and build can be called again.
			Playlist playlist = new Playlist(path, null, tracks);
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = className;
			return playlist;
		}
	}

	/**
	 * Makes the tracks of a playlist from the resource arrays, replacing each "playlist" entry by
	 * the tracks of the .pls or .m3u file it names (fetched over HTTP, or read from the assets
	 * folder of the playlist when not remote). Runs on the caller's thread; cancel() may come
	 * from another thread and stops it at the next line or entry.
	 */
	static class PlaylistExpandTask extends Task {
		/** Connect and read timeout of a playlist file download. */
		private static final int TIMEOUT_MILLIS = 15000;

		/**
		 * The playlist path: it becomes the id of toPlaylist's result, and its folder locates
		 * local playlist files among the assets.
		 */
		public final String id;
		public final String title;
		public String description;
		public String info;
		public String creator;
		public String image;
		public PlaylistType type = PlaylistType.AUTOMATIC;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistExpandTask(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * May be called from any thread. It overwrites whatever state there is, after which moveTo
		 * refuses every change.
		 */
		public void cancel() {
			state = TaskState.CANCELLED;
		}

		/** Makes the tracks. A playlist file that can't be read fails the whole expansion. */
		public PlaylistExpandTask expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A task cancelled before it starts returns at once, and toPlaylist then gives null.
			if (!moveTo(TaskState.RUNNING)) {
				return this;
			}
			try {
				// A cancel stops the loop before the next entry. The tracks added so far stay in
				// the list, but toPlaylist ignores them because moveTo(FINISHED) below fails for a
				// cancelled task.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					TrackType trackType = TrackType.fromString(at(types, i));
					if (trackType == TrackType.PLAYLIST) {
						readPlaylistFile(files[i], at(titles, i), at(descriptions, i));
					} else {
						tracks.add(new AudioItem(trackType, files[i], at(titles, i), at(descriptions, i)));
					}
				}
				moveTo(TaskState.FINISHED);
			} catch (IOException e) {
				e.printStackTrace();
				moveTo(TaskState.FAILED);
			}
			return this;
		}

		/** The expanded playlist, or null when the expansion was cancelled, failed or never ran. */
		public Playlist toPlaylist() {
			// Only FINISHED gives a playlist; PENDING, RUNNING, FAILED and CANCELLED all give
			// null. The repeat and shuffle modes keep their defaults.
			if (state != TaskState.FINISHED) {
				return null;
			}
			Playlist playlist = new Playlist(id, title, tracks);
			playlist.description = description;
			playlist.info = info;
			playlist.creator = creator;
			playlist.image = image;
			playlist.type = type;
			return playlist;
		}

		/** Adds the entries of a .pls or .m3u file; each takes the entry's title, or else the given one. */
		private void readPlaylistFile(String file, String title, String description) throws IOException {
			HttpURLConnection connection = null;
			InputStream in = null;
			try {
				if (AudioItem.isHttpUrl(file)) {
					connection = (HttpURLConnection) new URL(file).openConnection();
					connection.setConnectTimeout(TIMEOUT_MILLIS);
					connection.setReadTimeout(TIMEOUT_MILLIS);
					// An HTTP error status throws here.
					in = connection.getInputStream();
				} else {
					in = appContext.getAssets().open(folderOf(id) + "/" + file);
				}
				// Both .pls and .m3u files are read as UTF-8.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				List<String> lines = new ArrayList<String>();
				String line;
				// Lines are trimmed and blank ones dropped, so the format test and the parsers see
				// only content. A cancel ends the reading, and the lines read so far are still
				// parsed.
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.length() > 0) {
						lines.add(line);
					}
				}
				// A first line of "[playlist]", in any case, marks a .pls file. Anything else, an
				// empty file included, goes to the .m3u parser.
				if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
					readPls(lines, file, title, description);
				} else {
					readM3u(lines, file, title, description);
				}
			} finally {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/** .pls: FileN=, TitleN=, LengthN= (the other keys are ignored). */
		private void readPls(List<String> lines, String base, String title, String description) {
			// The TreeMap sorts by entry number, so File2 comes before File10 whatever the line
			// order. Slot 0 holds the file, slot 1 the title and slot 2 the length.
			Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
			String[] keys = {"file", "title", "length"};
			for (String line : lines) {
				int equals = line.indexOf('=');
				if (equals < 0) {
					continue;
				}
				String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
				for (int k = 0; k < keys.length; k++) {
					if (key.startsWith(keys[k])) {
						try {
							Integer number = Integer.valueOf(key.substring(keys[k].length()));
							if (!entries.containsKey(number)) {
								entries.put(number, new String[3]);
							}
							// A repeated key overwrites the earlier value for its number.
							entries.get(number)[k] = line.substring(equals + 1).trim();
						} catch (NumberFormatException e) {
							// Not an entry key, e.g. NumberOfEntries.
						}
						// break stops at the first matching prefix, and no two of the three
						// prefixes overlap.
						break;
					}
				}
			}
			for (String[] entry : entries.values()) {
				// A number that has only a Title or a Length but no File adds nothing.
				if (entry[0] != null) {
					addEntry(base, entry[0], entry[1], parseLength(entry[2]), title, description);
				}
			}
		}

		/** .m3u: one uri a line, each after an optional "#EXTINF:length,title" line. */
		private void readM3u(List<String> lines, String base, String title, String description) {
			String entryTitle = null;
			int length = 0;
			for (String line : lines) {
				// #EXTINF is matched ignoring case. "#EXTINF:-1,Radio One" gives length -1 and the
				// title "Radio One", which apply to the next uri line only.
				if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
					int comma = line.indexOf(',');
					String lengthText = comma < 0 ? line.substring(8) : line.substring(8, comma);
					// Splitting on whitespace keeps the number before any attributes: "-1 logo=x"
					// gives -1.
					length = parseLength(lengthText.trim().split("\\s")[0]);
					entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (!line.startsWith("#")) {
					addEntry(base, line, entryTitle, length, title, description);
					// Reset, so that an entry without an #EXTINF of its own gets the given title
					// and length 0.
					entryTitle = null;
					length = 0;
				}
			}
		}

		/** A length in seconds; 0 when missing or unreadable, -1 for a live stream. */
		private static int parseLength(String text) {
			try {
				// Only whole integers parse: "180" gives 180 and "-1" gives -1, while "3.5" or ""
				// give 0.
				return text != null ? Integer.parseInt(text.trim()) : 0;
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/**
		 * Adds one entry, its uri resolved against the playlist file. A remote entry is a live
		 * stream when its length is negative or its path names no file (no extension, as in
		 * "http://host:8000/" or ".../stream"); other remote entries are remote files. A local entry
		 * is a device file when absolute, else an asset beside the playlist file.
		 */
		private void addEntry(String base, String file, String entryTitle, int length, String title, String description) {
			String uri = file;
			TrackType trackType;
			if (AudioItem.isHttpUrl(base)) {
				try {
					uri = new URL(new URL(base), file).toString();
				} catch (IOException e) {
					uri = file;
				}
			}
			if (AudioItem.isHttpUrl(uri)) {
				String segment = Uri.parse(uri).getLastPathSegment();
				// A dot in the last path segment means a file name: "/music/song.mp3" is REMOTE,
				// while "/stream" or a bare "/", whose last segment is null, is STREAM.
				boolean namesFile = segment != null && segment.indexOf('.') >= 0;
				// A length of -1 from #EXTINF or LengthN makes the entry a STREAM, even for a name
				// like "radio.mp3".
				trackType = length < 0 || !namesFile ? TrackType.STREAM : TrackType.REMOTE;
			} else if (uri.startsWith("/") || uri.startsWith("file:")) {
				trackType = TrackType.FILE;
			} else {
				trackType = TrackType.ASSET;
				// An asset entry is taken relative to the folder of the playlist file: base
				// "lists/a.pls" with entry "x.mp3" gives "lists/x.mp3", and a base with no slash
				// adds nothing.
				int slash = base.lastIndexOf('/');
				uri = base.substring(0, slash + 1) + uri;
			}
			// An empty title from #EXTINF or TitleN also falls back to the title of the resource
			// entry.
			String itemTitle = entryTitle != null && entryTitle.length() > 0 ? entryTitle : title;
			tracks.add(new AudioItem(trackType, uri, itemTitle, description));
		}
	}

	/**
	 * Reads or writes a playlist as a JSON file in the app's files directory. The file holds the
	 * time it was written, the playlist's fields, modes and current index and every item field.
	 */
	static class PlaylistFileTask extends Task {

		/**
		 * Shared by both task types through Task. CANCELLED is final because moveTo refuses to
		 * leave it.
		 */
		enum TaskState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/** When the file was written (ms since the epoch). */
		public long timestamp;

		/**
		 * Given to the write constructor or set by a successful read; a new reading task holds
		 * null until then.
		 */
		private Playlist playlist;

		public PlaylistFileTask() {
		}

		/** A task to write the playlist. */
		public PlaylistFileTask(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean hasFailed() {
			return state == TaskState.FAILED;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, an unreadable one an
		 * IOException; a cancelled read keeps no playlist.
		 */
		public void read(Context context, String filename) throws IOException {
			// Cancelled before starting: it returns without reading or throwing, and toPlaylist
			// gives null.
			if (!moveTo(TaskState.RUNNING)) {
				return;
			}
			try {
				InputStream in = context.openFileInput(filename);
				StringBuilder text = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line;
					// Lines are joined back with '\n', which the JSON parser accepts. A cancel
					// stops reading, and the partial text is never parsed.
					while ((line = reader.readLine()) != null && !isCancelled()) {
						text.append(line).append('\n');
					}
				} finally {
					in.close();
				}
				// Returns without throwing; the state stays CANCELLED, so toPlaylist gives null.
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(text.toString());
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				// items, type, repeatMode, shuffleMode, currentIndex and timestamp are required,
				// as is each item's type. A missing one throws JSONException, which is turned into
				// an IOException below; every other field may be absent.
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject itemJson = items.getJSONObject(i);
					// write puts null fields, and JSONObject.put with a null value removes the
					// key, so those fields come back through the null fallback of optString.
					AudioItem item = new AudioItem(TrackType.fromString(itemJson.getString("type")),
							itemJson.optString("uri", null), itemJson.optString("title", null), itemJson.optString("description", null));
					item.artist = itemJson.optString("artist", null);
					item.album = itemJson.optString("album", null);
					item.year = itemJson.optString("year", null);
					tracks.add(item);
				}
				Playlist loaded = new Playlist(json.optString("path", null), json.optString("title", null), tracks);
				loaded.className = json.optString("className", null);
				// valueOf throws IllegalArgumentException for an unknown name, which is caught
				// below as a bad file.
				loaded.type = PlaylistType.valueOf(json.getString("type"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.description = json.optString("description", null);
				loaded.info = json.optString("info", null);
				loaded.creator = json.optString("creator", null);
				loaded.image = json.optString("image", null);
				// setCurrentIndex ignores an index that isn't valid for the tracks read back,
				// leaving -1.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				// timestamp is set only by a read that gets this far.
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				moveTo(TaskState.FINISHED);
			} catch (JSONException | IllegalArgumentException e) {
				moveTo(TaskState.FAILED);
				throw new IOException("Bad playlist file " + filename, e);
			} catch (IOException e) {
				// A FileNotFoundException for a missing file is rethrown unchanged, so a caller
				// can tell it apart from a bad file.
				moveTo(TaskState.FAILED);
				throw e;
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void write(Context context, String filename) throws IOException {
			if (!moveTo(TaskState.RUNNING)) {
				return;
			}
			try {
				// The time is taken before the JSON is built and written, and the same value goes
				// into the file and into timestamp.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("path", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("info", playlist.info);
				json.put("creator", playlist.creator);
				json.put("image", playlist.image);
				json.put("type", playlist.type.name());
				json.put("className", playlist.className);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				// The index is saved rather than the track, and read restores it only if it is
				// valid for the tracks read back.
				json.put("currentIndex", playlist.getCurrentIndex());
				JSONArray items = new JSONArray();
				for (int i = 0; i < playlist.getCount(); i++) {
					AudioItem item = playlist.getItem(i);
					JSONObject itemJson = new JSONObject();
					itemJson.put("title", item.title);
					itemJson.put("artist", item.artist);
					itemJson.put("album", item.album);
					itemJson.put("year", item.year);
					itemJson.put("description", item.description);
					itemJson.put("uri", item.uri);
					// Items store type.label and are read back through TrackType.fromString, while
					// the playlist's own enums use name() here and valueOf in read.
					itemJson.put("type", item.type.label);
					items.put(itemJson);
				}
				json.put("items", items);
				// MODE_PRIVATE replaces any earlier file of that name in the app's files
				// directory.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				moveTo(TaskState.FINISHED);
			} catch (JSONException e) {
				moveTo(TaskState.FAILED);
				// JSONException is wrapped as in read, so callers only have to handle IOException.
				throw new IOException("Can't write playlist file " + filename, e);
			} catch (IOException e) {
				moveTo(TaskState.FAILED);
				throw e;
			}
		}

		/**
		 * The playlist read (or given to the constructor); null after a cancelled or failed read.
		 * The read has already built it, so the context is not needed here.
		 */
		public Playlist toPlaylist(Context context) {
			// A write task gives back the playlist it was made with, even before writing; a new
			// read task gives null until a read succeeds.
			return isCancelled() || hasFailed() ? null : playlist;
		}
	}
}
