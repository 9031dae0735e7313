package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.PlaylistExpandTask;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.PlaylistFileTask;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.PlaylistFileTask.TaskState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service class for
 * loading and saving a Playlist object to or from a file as well
 * as expanding a playlist from resource string arrays.
 * 
 * @class Audio297818_PlaylistManager
 * @extends IntentService
 */
public class Audio297818_PlaylistManager extends IntentService
{
	
	/** Playlist instance currently being worked by the playlist manager*/
	private static Playlist currentPlaylist;
	
	/** Status code for the PlaylistManager service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Loads or saves data from or to a playlist file */
	private volatile PlaylistFileTask fileTask;
	
	/** Converts fields of a playlist from resource string arrays to a playlist instance */
	private volatile PlaylistExpandTask expandTask;
	
	/** Flag to indicate that current operations should be cancelled */
	private volatile boolean cancelled;
	
	
	/**
	 * Creates the service with the name of its worker thread
	 */
	public Audio297818_PlaylistManager()
	{
		// This string names the worker thread that runs onHandleIntent.
		super("Audio297818_PlaylistManager");
	}
	

	/**
	 * Gets the playlist that is currently being worked on by the PlaylistManager
	 * @static
	 * @return Current playlist being worked on by the PlaylistManager
	 * @method getPlaylist
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Load the given file as a playlist object
	 * @param filename     The name of the file to load
	 * @param maxAge       The maximum age of the file in milliseconds; if positive and 
	 *                     exceeded, returns null without reading the playlist
	 * @method loadPlaylist
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPlaylist = null;
		
		// Each operation replaces the task field, so a cancel always targets the most recent task.
		fileTask = new PlaylistFileTask();
		
		if (fileTask != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the moment the
				// load started.
				long currentTime = System.currentTimeMillis();
				
				// Load the file
				fileTask.read(this, filename);
				
				// On cancel the status is left unchanged here, so the caller decides what to
				// report. A failure is ERROR_LOADING.
				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					long age = currentTime - fileTask.timestamp;
					
					// A maxAge of zero or less disables the age check. A negative age means the
					// file's timestamp is later than the start of the load, so it counts as stale.
					// With the default of 86400000 ms (24 h), a file written 25 h earlier is STALE
					// and no playlist is returned.
					if (maxAge <= 0 || age >= 0 && age <= maxAge)
					{
						loadedPlaylist = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (fileTask.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	
	/**
	 * Returns the current status code of the PlaylistManager service.
	 * @param context  The context used to read the stored status
	 * @return         The status code of the last operation performed by the PlaylistManager
	 * @method getStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preference file name and the "STATUS" key must match setStatus. The status is
		// persisted so that static checks can read it without a service instance.
		SharedPreferences settings = context.getSharedPreferences("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager", Context.MODE_PRIVATE);
		
		// The stored string must be the name of a PlaylistStatus constant, or valueOf throws.
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	
	/**
	 * Sets the current playlist to be worked on by the PlaylistManager
	 * @param playlist  The playlist to set as the current playlist
	 * @static
	 * @method setPlaylist
	 */
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Save the given playlist object to file
	 * @param playlist      The playlist object to save to file
	 * @param filename      The name of the file to save the playlist to
	 * @method savePlaylist
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean result = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			fileTask = new PlaylistFileTask(playlist);
			
			if (fileTask == null)
				return;
			
			try 
			{
				// Save the file
				fileTask.write(this, filename);
				// SAVED is stored before the broadcast, so receivers querying getStatus see the
				// final state.
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				
				if (intent != null)
				{
					intent.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME", filename);
					
					// Send a broadcast indicating that the playlist was saved
					sendBroadcast(intent);
				}
				
				result = true;
			}
			
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// This covers both a null or empty filename and a failed write. An invalid filename goes
		// straight to ERROR_SAVING without passing through SAVING.
		if (!result)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Set the PlaylistManager to the given status and store it in the shared preferences
	 * @param status   The status code for the PlaylistManager to set
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after a broadcast sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Sends a broadcast with the status of an operation of the Playlist manager indicating 
	 * that an error has occurred (such as a failure to load or save the playlist).
	 * @param filename  The name of the file that was being loaded or saved
	 * @param id        The id of the playlist that was being expanded
	 * @method broadcastError
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		
		if (intent != null)
		{
			intent.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The broadcast carries the status field as it stands, so callers must call setStatus
			// with the error code before calling this method.
			intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.STATUS", status.name());
			
			if (filename != null)
				intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME", filename);
			
			if (id != null)
				intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.PLAYLIST_ID", id);
			
			// Send a broadcast indicating that the operation failed
			sendBroadcast(intent);
		}
	}
	
	
	/**
	 * Static utility method to check if the playlist manager service is currently expanding
	 * a playlist.
	 * @static
	 * @param context  The application's context
	 * @return         True if the service has a status of <code>EXPANDING</code>; otherwise, false
	 * @method isExpanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Static utility method to check if the playlist manager service is currently loading
	 * or expanding a playlist.
	 * @static
	 * @param context  The application's context
	 * @return         True if the service has a status of <code>LOADING</code> 
	 *                 or <code>EXPANDING</code>; otherwise, false
	 * @method isLoadingOrExpanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Static utility method to check if the playlist manager service is currently saving
	 * or expanding a playlist.
	 * @static
	 * @param context  The application's context
	 * @return         True if the service has a status of <code>SAVING</code> 
	 *                 or <code>EXPANDING</code>; otherwise, false
	 * @method isSavingOrExpanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/** 
	 * Only called when service is first created.
	 * @method onCreate
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	/** 
	 * Only called when service is about to be destroyed.
	 * @method onDestroy
	 */
	@Override
	public void onDestroy()
	{
		// Cancel the load or save if it is in progress and not complete
		if (status != PlaylistStatus.SAVING && fileTask != null)
		{
			boolean taskRunning = fileTask.isRunning();
			
			if (taskRunning || fileTask.isPending())
				fileTask.state = TaskState.CANCELLED;
		}
		
		if (expandTask != null)
		{
			boolean taskRunning = expandTask.isRunning();
			
			if (taskRunning || expandTask.isPending())
				expandTask.cancel();
		}
		
		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread
	 * @param intent  The task to execute on the worker thread
	 * @method onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = null;
		
		if (intent != null)
		{
			action = intent.getAction();
			
			if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				Playlist loadedPlaylist = null;
				
				String filename = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME");
				
				// The default maximum age is 24 hours.
				long maxAge = intent.getLongExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// If the filename is invalid, report an error without loading anything
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
				// Load the specified playlist from file
				else
				{
					loadedPlaylist = loadPlaylist(filename, maxAge);
					
					// The cancelled flag and the task states are set from the main thread, which
					// is why these fields are volatile.
					if (cancelled || fileTask != null && fileTask.isCancelled() || expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
					// Broadcast the result of the load operation
					else
					{
						Intent loadIntent = null;
						
						if (loadedPlaylist != null)
						{
							loadIntent = new Intent();
							
							if (loadIntent != null)
							{
								// Broadcast that the indicated playlist was loaded
								loadIntent.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast goes out, so
								// receivers that call getPlaylist get the loaded one.
								setPlaylist(loadedPlaylist);
								loadIntent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadIntent);
							}
						}
						
						else
						{
							loadIntent = new Intent();
							
							if (loadIntent != null)
							{
								// Broadcast that the indicated playlist could not be loaded
								loadIntent.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Status here is NOT_FOUND, STALE or ERROR_LOADING.
								loadIntent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.STATUS", status.name());
								loadIntent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadIntent);
							}
						}
					}
				}
			}
			
			else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				
				Playlist currentPlaylist = getPlaylist();
				
				if (currentPlaylist != null)
				{
					// The id is captured before expansion so that error broadcasts can name the
					// playlist.
					final String id = currentPlaylist.id;
					
					// All four ids must name string-array resources. The default of 0 makes
					// getStringArray throw.
					final int filesResId = intent.getIntExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. In that case savePlaylist reports
					// ERROR_SAVING after the expanded broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					
					else if (currentPlaylist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							// The builder copies id, name and metadata from the current playlist
							// and takes its tracks only from the resource arrays.
							expandTask = new PlaylistExpandTask(currentPlaylist.id, currentPlaylist.title);
							
							if (expandTask != null)
							{
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								
								expandTask.description = currentPlaylist.description;
								expandTask.info = currentPlaylist.info;
								expandTask.type = currentPlaylist.type;
								expandTask.image = currentPlaylist.image;
								
								expandedPlaylist = expandTask.expand(filesArray, titlesArray, 
										descriptionsArray, trackTypesArray).toPlaylist();
							}
						}
					}
					
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						Intent expandIntent = new Intent();
						
						if (expandIntent != null)
						{
							// Broadcast that the indicated playlist was expanded
							expandIntent.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before any save.
							setPlaylist(expandedPlaylist);
							expandIntent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandIntent);
						}
						
						// Save the expanded playlist to file, if specified
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					
						broadcastError(null, id);
					}
				}
				
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.action.SAVE".equals(action))
			{
				String filename = null;
				
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME");
				
				// This saves whatever playlist was last set by a load, an expansion or
				// setPlaylist. If there is none, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			
			else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Executes once the service has been called through the startService() method;
	 * a cancel request stops any running operation and the service itself
	 * @param intent   The Intent passed in to the startService method
	 * @param flags    Additional data about this request
	 * @param startId  The starting ID number passed with the intent
	 * @return         The value returned by the IntentService implementation
	 * @method onStartCommand
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued. A CANCEL therefore takes
		// effect at once instead of waiting behind the work it is meant to stop.
		if (intent != null && "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Nothing resets this flag, so every later LOAD or EXPAND handled by this service
			// instance is reported as cancelled.
			cancelled = true;
			
			if (fileTask != null)
				fileTask.state = TaskState.CANCELLED;
			
			if (expandTask != null)
				expandTask.cancel();
			
			// Stopping the service quits the worker looper in onDestroy, so intents still queued
			// are dropped.
			stopSelf();
		}
		
		// The CANCEL intent is still queued here, which is why onHandleIntent has an empty branch
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
