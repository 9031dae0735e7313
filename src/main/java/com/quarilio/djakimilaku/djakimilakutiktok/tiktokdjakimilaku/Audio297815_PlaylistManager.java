/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread in response to
 * LOAD, EXPAND, SAVE and CANCEL intents, and reports each outcome as a broadcast. A static current
 * playlist is shared across the process: a successful LOAD or EXPAND replaces it, and SAVE (or
 * EXPAND with save) writes it to a named file. Each status change goes through setStatus, which
 * keeps the status both in a volatile field and in private shared preferences, so the static
 * helpers can read progress from any context. CANCEL is handled in onStartCommand on the main
 * thread, and the worker sees it through the volatile cancelled flag and the task states.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297815_PlaylistManager extends IntentService {
	/**
	 * Private preferences file holding a single key, PREF_PLAYLIST_STATUS, whose value is a
	 * PlaylistStatus name.
	 */
	private static final String SHARED_PREFS_NAME = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager";
	private static final String PREF_PLAYLIST_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix without the Audio297815 segment that the actions and broadcasts
	 * have, so receivers must use these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 hours in milliseconds (24 × 60 × 60 × 1000), used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written on the worker thread and read by onDestroy and broadcastError, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so a loaded or expanded playlist outlives this service instance, which stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set on the main thread by onStartCommand; per instance, so a newly created service starts
	 * uncancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the task the worker is running.
	 */
	private volatile Playlist.PlaylistFileTask fileTask;
	private volatile Playlist.PlaylistExpandTask expandTask;

	public Audio297815_PlaylistManager() {
		super("Audio297815_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the read succeeds and the age check passes. Sets FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING; a cancelled read sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Stored in the field before reading so a CANCEL arriving during the read can mark this
		// task cancelled.
		fileTask = new Playlist.PlaylistFileTask();
		if (fileTask != null) {
			try {
				// Captured before the read, so the age is measured from when the read started.
				final long currentTime = System.currentTimeMillis();
				fileTask.read(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					// Example with the default limit of 86,400,000: a file stamped 90,000,000 ms
					// before currentTime gives elapsed 90,000,000, so STALE and null; a timestamp
					// after currentTime gives a negative elapsed, also STALE.
					final long elapsed = currentTime - fileTask.timestamp;
					// A maximum age that is not positive means the playlist is always valid
					if (maxAgeMilliseconds > 0 && (elapsed < 0 || elapsed > maxAgeMilliseconds)) {
						// Age is negative or too great
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts SAVED with the filename; a null playlist, a null or empty
	 * filename, or an IOException from the write all end as ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Held in the field so onDestroy, seeing status SAVING, leaves this write running.
			fileTask = new Playlist.PlaylistFileTask(playlist);
			if (fileTask == null) return;
			
			try {
				fileTask.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and receivers calling readStatus see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as the reason, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String originalPlaylistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (originalPlaylistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Status queries go through the preferences rather than the field, so they work from any
	 * context without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; stored values come only from setStatus via
	 * name(), so valueOf maps them back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	//***********************************************************************************************************
    //
    // Lifecycle methods
    //
	//***********************************************************************************************************
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel the file processing if in progress, except while saving
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;	
		}
		
		// The expand task is stopped through its own cancel method, whereas the file task is
		// flagged by setting its state directly.
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches the
	 * running task at once instead of waiting behind earlier queued intents in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) fileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
				if (expandTask != null) expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A maximum age of zero or less disables the age check in loadPlaylist.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					// A cancelled read returns null, and the check below turns that into
					// CANCELLED_LOADING rather than a not-loaded broadcast.
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancel broadcast if task has been cancelled
					if (cancelled || (fileTask != null && fileTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers can fetch the new playlist through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded. It is STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}					
				} else {
					// Reached when the filename extra is missing or empty; no read is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the shared playlist so the expansion works on one consistent object.
				final Playlist origPlaylist = currentPlaylist;

				if (origPlaylist != null) {
					final String originalPlaylistId = origPlaylist.id;

					// Callers must supply all four resource ids; a missing extra leaves 0, which
					// names no resource, so getStringArray below would throw.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test when the flag is set, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// A CANCEL received before this point ends the request without creating an
					// expand task.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expandTask = new Playlist.PlaylistExpandTask(origPlaylist.id, origPlaylist.title); 
							if (expandTask != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypesStr = res.getStringArray(trackTypesResId);
								
								// Metadata not taken by the constructor is copied so the expanded
								// playlist keeps the original's description, info, creator and
								// image.
								expandTask.description = origPlaylist.description;
								expandTask.info = origPlaylist.info;
								expandTask.creator = origPlaylist.creator;
								expandTask.image = origPlaylist.image;
								
								// The four arrays are passed in order: files, titles,
								// descriptions, track types.
								expandedPlaylist = expandTask.expand(files,titles,descriptions,trackTypesStr).toPlaylist();
							}
						}
					}
					
					// Cancel broadcast if task has been cancelled
					if (expandTask != null && expandTask.isCancelled()) {
						// Cancellation is checked first, so a cancelled expansion never replaces
						// currentPlaylist even if expand returned a result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// which carries only its id.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
					
						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// No current playlist exists to expand, so the error broadcast carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing
			}
		}
	}
}
