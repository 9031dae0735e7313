package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioService.PlayerState;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.CacheItem.CacheState;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.AdvanceSource;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.PlaylistType;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.RepeatMode;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for the control buttons and also receives list taps and
 * context-menu creation from PlaylistAdapter, which setupAdapter constructs with this activity
 * passed for each listener role.
 */
public class Audio297815 extends AndromoActivity
implements View.OnClickListener
, PlaylistAdapter.PlaylistItemClickListener
, PlaylistAdapter.PlaylistContextMenuListener {

	private static boolean enabled = true;
	
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
	 * passing this activity and the string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created on first use by showToast and then reused, so each new message replaces the text of
	 * the same Toast object instead of queuing another one behind it.
	 */
	private Toast toast = null;

	/**
	 * Both colors start at the same fixed value and are replaced by applyThemeColors; activeColor
	 * tints play, pause, prev, next and the title and time texts, while inactiveColor tints the
	 * shuffle and repeat indicators whenever their mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Background color of the controls bar, assigned only when onToolbarSwatchReady receives a
	 * swatch other than -1.
	 */
	private int musicControlsColor;

	/**
	 * Mirror of the text last shown as the track title; setTrackTitle keeps it in step so it can
	 * be saved across recreation and compared with the no-track string when playback stops.
	 */
	private String statusText;

	/**
	 * The serialization (saved instance state) Bundle key representing... that the track info dialog is showing.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	
	/**
	 * The serialization (saved instance state) Bundle key representing... an MetadataTask on behalf of this item. 
	 */
	private static final String STATE_PENDING_ITEM = "GettingTrackInfo";

	/**
	 * The serialization (saved instance state) Bundle key representing... the last item whose
	 * metadata could not be read.
	 */
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

	
	/**
	 * Bundle keys for the text fields of the track info dialog; onSaveInstanceState writes them
	 * and onCreate reads them back, so a recreated dialog shows the same text without fetching
	 * metadata again.
	 */
	private static final String STATE_TRACK_TITLE = "TrackInfoTitle";

	private static final String STATE_TRACK_ALBUM = "TrackInfoAlbum";

	private static final String STATE_TRACK_ARTIST = "TrackInfoArtist";

	private static final String STATE_TRACK_YEAR = "TrackInfoYear";
	
	private static final String STATE_TRACK_SHOUTCAST = "TrackInfoShoutcast";

	private static final String STATE_TRACK_DESCRIPTION = "TrackInfoDescription";
	
	/**
	 * Bundle keys for the refresh spinner request and the playlist flags; onCreate restores them
	 * before the options menu is built, so onCreateOptionsMenu keeps or removes the refresh item
	 * the same way as before recreation.
	 */
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Key for statusText; onCreate restores it straight into the title view when present.
	 */
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Named preferences file read by getShuffleMode and getRepeatMode and written by their
	 * setters; the scroll index and track state go to the activity's own getPreferences file
	 * instead.
	 */
	private static final String PREFS_NAME = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioActivity";

	/** SharedPreferences key for list scroll index. */ 
	private static final String PREF_LIST_INDEX = "listIndex";
	
	/** SharedPreferences key for the last PlayerState of the playlist. */
	private static final String PREF_PLAYER_STATE = "playerState";

	/** SharedPreferences key for the last playing track in the playlist. */
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Holds the RepeatMode constant name; getRepeatMode parses it back with valueOf, so the stored
	 * text has to match a constant name exactly.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Holds the ShuffleMode constant name, parsed back with valueOf in getShuffleMode; the key
	 * text differs from the constant's name but only the key matters.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * The pending sound request: the request code (1 ringtone, 2 notification, 3 alarm, equal to
	 * the REQUEST_CODE constants) and the track index. -1 in either means nothing is pending;
	 * onActivityResult resumes only when both are set, and the dialog, permission and settings
	 * callbacks reset both when the flow ends.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * Path to the playlist asset.
	 */
	private static final String PLAYLIST_PATH = "Audio297815/playlist_779825_495624_297815";

	/** True if this track info should show ringtone related functionality. */
	private boolean showRingtoneOption = true;
	
	/** True if this track info should show notification related functionality. */
	private boolean showNotificationOption = true;
	
	/** True if this track info should show alarm related functionality. */
	private boolean showAlarmOption = true;

	/**
	 * showShareOption adds Share to each track's context menu; showShareAction keeps the share
	 * item of the options menu and pins it to the action bar in onCreateOptionsMenu, removing it
	 * otherwise.
	 */
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Read and then flipped on each blinkTimer tick, so successive ticks alternate between showing
	 * and hiding the current time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted from metadata callbacks run on the main
	 * thread, where dialogs may be removed and shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * The rotation of the device display.
	 */
	private int displayRotation = -1;
	
	/**
	 * Audio service connection for binding to the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
	    // Runs when a bind from onStart or playTrack completes. It caches the service, refreshes
	    // the seek bar and reconciles playlists: if the service already holds a non-empty playlist
	    // that isSame as selectedPlaylist, the activity adopts the service's object so both share
	    // one instance; if the service holds none or an empty one, it is given selectedPlaylist. A
	    // differing non-empty service playlist is left in place, and the adapter is then not
	    // updated.
	    @Override
	    public void onServiceConnected(ComponentName componentName, IBinder binder) {
	    	// The binder carries a reference to the service; get() yields the instance that the
	    	// rest of the activity calls directly.
	    	audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get(); 
	        serviceBound = true;
	
			// Update the seek bar.
	    	updateSeekBar();

	    	// If there is a paused player, turn on the blinking now-playing indicator.
	    	if (audioService.getPlayerState() == PlayerState.Paused) {
				// A paused player is shown by blinking the current time, the same signal the
				// Paused broadcast gives later.
				startBlinking();
			}

			// Does the service already have a playlist? If so, use it.
			if (selectedPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist with no tracks counts as none, so the activity's playlist
				// replaces it in the else branch.
				if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
					// Yes... does this playlist still point to the one that this activity has?
					if (selectedPlaylist.isSame(servicePlaylist)) {
						// Yes... update the one we've got with the service's one.
						selectedPlaylist = servicePlaylist;
						
						// Each branch resets startPosition to 0 and turns auto-resume off before
						// continuing, the same reset playTrack applies whenever it hands over a
						// playlist.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						// Now refresh the UI with the updated playlist.
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Hook up the playlist with the service.
					audioService.setPlaylist(selectedPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				
				// A refresh that was waiting for the service plays track 0 here, and the flag is
				// cleared so it happens once.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Update the shuffle and repeat indicators.
	    	updateModeIndicators();
	    }
	
	    // Only the bound flag is cleared; audioService is set to null in onDestroy.
	    @Override
	    public void onServiceDisconnected(ComponentName componentName) {
	    	serviceBound = false;
	    }
	};

	/**
	 * Media cache connection for binding to the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    // Stores the cache service instance and asks it for this screen's cache file by name.
	    @Override
	    public void onServiceConnected(ComponentName componentName, IBinder service) {
	    	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	    	cacheBound = true;
			cacheService.requestCache("Audio297815_cache.dat");
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName componentName) {
	    	cacheBound = false;
	    	cacheListener = null;
	    }
	};

	/**
	 * The receiver which receives notifications from the AudioService.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * The receiver which receives notifications from the SetRingtoneService.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The receiver which receives notifications from the PlaylistManager.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Service used to play local (or remote) audio.
	 */
	private AudioService audioService;

	/**
	 * The service used to cache remote audio on the local device.
	 */
	private AudioCacheService cacheService;
	
	/**
	 * Set to true when the service is bound.
	 */
	private boolean serviceBound = false;

	/**
	 * Set to true when the service is binding.
	 */
	private boolean serviceBinding = false;

	/**
	 * Set to true when the audio cache service is bound.
	 */
	private boolean cacheBound;

	/**
	 * Listener for cache events.
	 */
	private CacheListener cacheListener;

	/**
	 * Clean up task for the downloaded cache.
	 */
	private CacheCleanupTask cleanupTask;

	/**
	 * Task to get the track metadata for a track.
	 */
	MetadataTask metadataTask;

	/** The view representing the dialog for track info when shown. */
	private View metadataView;
	
	/**
	 * The track title for the metadata dialog.
	 */
	String trackTitle;

	/**
	 * The track album for the metadata dialog.
	 */
	String trackAlbum;
	
	/**
	 * The track artist for the metadata dialog.
	 */
	String trackArtist;
	
	/**
	 * The track year for the metadata dialog.
	 */
	String trackYear;
	
	/**
	 * The ShoutCAST info for the metadata dialog.
	 */
	String trackShoutcast;
	
	/**
	 * The track description for the metadata dialog.
	 */
	String trackDescription;
	
	/**
	 * The track y-scroll for the metadata dialog.
	 */
	int metadataScrollY;

	/**
	 * A pending item passed to the MetadataTask. This is only needed for cases where an orientation
	 * change caused the activity to get destroyed while the MetadataTask was running. The pending item
	 * gets read from the bundle, and new MetadataTask is created and launched again.
	 */
	AudioItem pendingItem;

	/**
	 * The last item whose metadata could not be read.
	 */
	volatile String lastBadHtml;

	/**
	 * Timer for blinking current time text. 
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick shows or hides the current time according to blinkVisible and then flips the
		// flag; nothing happens until the time view has been looked up by setCurrentTimeText.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}   	
		}
	});
	
	/**
	 * Runnable to update the elapsed time display.  
	 */
	private Runnable progressUpdater = new Runnable() {
		// Updates the seek bar and elapsed time from the service and reposts itself one second
		// later while the service reports playing, so the loop ends by itself once playback stops.
		// A position of -1 means the service has none and shows 0:00.
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// Example: a position of 65000 is formatted by TimeFormatter for the time text and
				// used unchanged as seek bar progress.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				
				// Rescheduling only while playing means paused or stopped playback leaves the last
				// values on screen.
				if (audioService.isPlaying()) {
					// Keep updating...
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Constructs the text for a "sharing" announcement.
	 * @param audioItem The audio item that sharing is being initiated for.
	 * @return The shareable text.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds "title (artist, album, year)" from whichever parts are present, appends the
		// shareable uri, and always wraps the result in the listening_to string resource.
		String nowPlayingText;
		
		// Look at the audio item...
		if (audioItem != null) {
			// Use the item title if we have it
			String itemTitle = audioItem.title;
			
			// Got a title?
			if (itemTitle != null && itemTitle.length() > 0) {
				// Yes...
				String itemArtist = audioItem.artist;
				String itemAlbum = audioItem.album;
				String itemYear = audioItem.year;
				
				boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
				boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean haveYear = itemYear != null && itemYear.length() > 0;
				// Example: title "Song", artist empty, album "LP", year "1999" gives "Song (LP,
				// 1999)"; with only a year it gives "Song (1999)"; with none of the three the
				// title stands alone without brackets.
				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingText = itemTitle + " (";
					if (haveArtist) {
						nowPlayingText += itemArtist;
						if (haveAlbum) {
							nowPlayingText += ", " + itemAlbum;
						}
						if (haveYear) {
							nowPlayingText += ", " + itemYear;
						}
					} else if (haveAlbum) {
						nowPlayingText += itemAlbum;
						if (haveYear) {
							nowPlayingText += ", " + itemYear;
						}
					} else if (haveYear) {
						nowPlayingText += itemYear;
					}
					
					nowPlayingText += ")";
				} else {
					nowPlayingText = itemTitle;
				}
				
				// The uri is appended after a space only when the item reports a shareable URL;
				// otherwise the uri stays private.
				if (audioItem.hasShareableUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				// No...
				String url = audioItem.uri;
				// Without a title the uri stands in as the whole piece; with neither, an empty
				// piece is formatted into listening_to.
				if (url != null && url.length() > 0) {
					nowPlayingText = audioItem.uri;
				} else {
					nowPlayingText = "";
				}
			}
		} else {
			nowPlayingText = "";
		}

		// Even a null item reaches this line with an empty piece, so callers check the returned
		// length rather than null.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the request first, because the permission callback gets only a request code and
	 * needs pendingPosition to find the track. type doubles as that request code, so it must be 1,
	 * 2 or 3 to map to a sound in onRequestPermissionsResult.
	 */
	private void requestStorageAccess(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		
		// Do we have permission to access external storage files?
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show a rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why storage access is needed.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					// OK asks for the permission with pendingType as request code and leaves the
					// pending state for onRequestPermissionsResult; Cancel, any other button and
					// cancelling the dialog clear the request.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio297815.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				// Request permission... and the callback is called from the UI thread.
				ActivityCompat.requestPermissions(Audio297815.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// With permission already held the sound is set at once; a type outside 1 to 3 sets
			// nothing, and the pending pair is cleared either way.
			switch (type) {
				case 1: setSound(position, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setSound(position, RingtoneManager.TYPE_ALARM); break;
			}
			
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
	 * under its MAX_AGE_MILLISECS extra. onCreate passes 0 while track info is showing or being
	 * restored and one day (1000 * 60 * 60 * 24 = 86,400,000 ms) otherwise; onRestart also passes
	 * one day. The answer arrives as a broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Start an intent to load the playlist.
		Intent intent = new Intent(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.action.LOAD",
				null, this, Audio297815_PlaylistManager.class);
		intent.putExtra(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME",
				"Audio297815_playlist.json");
		intent.putExtra(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Called by metadata listeners, whose thread is decided by the tasks, so all dialog work is
	 * posted to handler. The task and pending item are cleared first, so onSaveInstanceState no
	 * longer saves the item and a recreated activity does not start the fetch again.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		// The current task is done...
		metadataTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@SuppressWarnings({ "deprecation", "StringBufferReplaceableByString" })
				@Override
				public void run() {
					//noinspection deprecation
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					
					// Compares against the shared empty instance by reference. Real metadata puts
					// the song title under the item title after two line breaks, e.g. "Radio" and
					// "Tune" give "Radio", a blank line, then "Tune", and builds the stream block
					// from status, listeners, peak, maximum and bitrate.
					if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
						String lineSEP = System.getProperty("line.separator"); 
						if (trackMetadata.getSongTitle().length() > 0) {
							trackTitle = item.title + lineSEP + lineSEP + trackMetadata.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						
						// A status of 0 reads as offline and any other value as online; each
						// following value fills one format string, one per line.
						trackShoutcast = 
								(trackMetadata.status != 0
									? getString(R.string.metadata_status_online)
									: getString(R.string.metadata_status_offline))
								+ lineSEP
								+ getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSEP
								+ getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSEP
								+ getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSEP
								+ getString(R.string.metadata_bitrate, trackMetadata.bitrate);
						
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three rows and only title, stream details and description can appear.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					metadataScrollY = 0;
					showingTrackInfo = true;
					
					//noinspection deprecation
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml, the last uri whose stream metadata
	 * fetch failed or was cancelled; onPrepareDialog uses it to avoid fetching that stream again.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null) && (!uri.equals(lastBadHtml));
	}

	/**
	 * Lower-cases the literal, giving "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and applies the active tint; SEQUENTIAL and any other
	 * value restore the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and OFF both use the plain repeat icon
	 * and differ only in tint, active for ALL_TRACKS and inactive for OFF.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatBtn = findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			switch (repeatMode) {
			case OFF:
				// Looped off
				repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				// Looping playlist
				repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The SRC_IN filter set on the next line replaces this one, so the shown tint is
				// activeColor.
				repeatBtn.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				// Looping current track.
				repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}		
	}

	/**
	 * Shows the current shuffle and repeat modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * From API 23 (M) changing system settings needs a grant that the user gives in system
	 * settings, checked with Settings.System.canWrite; on earlier versions the method returns
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			// Before Android M you didn't have to request such permission ahead of time
			canWrite = true;
		}
		
		return canWrite;
	}

	/**
	 * Updates both the activity's playlist and the service's, which may be separate objects or the
	 * same one. The service's copy is reshuffled only when hasSameTracks says its tracks differ
	 * from selectedPlaylist, or when there is no selectedPlaylist; when they match, for example
	 * the very object adopted in onServiceConnected, the shuffle above already applies. The mode
	 * is then shown, saved and announced.
	 */
	private void setShuffleMode(ShuffleMode playlistMode, String text) {
		// Update our copy.
		if (selectedPlaylist != null) {
			selectedPlaylist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				selectedPlaylist.shuffle();
			}
		}

		Playlist playlist;

		if (audioService != null) {
			playlist = audioService.getPlaylist();
		} else {
			playlist = null;
		}

		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE &&
					(selectedPlaylist != null ? !playlist.hasSameTracks(selectedPlaylist) : true)) {
				playlist.shuffle();
			}
		}
		
		updateShuffleIndicator(playlistMode);

		// Save the new preference.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// commit writes synchronously, so the getShuffleMode call that follows, which reads
		// preferences first, already returns the new mode.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, playlistMode.name());
				editor.commit();
			}
		}
		
		// Show a toast to let the user know.
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	/**
	 * Unlike shuffle, the service receives the mode through its setRepeatMode method rather than a
	 * field write on its playlist, and no reordering is involved.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String text) {
		// Update the service's playlist.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		// Update this activity's playlist.
		if (selectedPlaylist != null) {
			selectedPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the new preference.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		// Show a toast to let the user know.
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Reads the repeat mode from the preferences, falling back to the playlist or the service.
	 */
	private RepeatMode getRepeatMode() {
		// Preferences decide: valueOf gets the stored name or OFF's name as default, so a first
		// run yields OFF. A stored name that is not a RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (selectedPlaylist != null) {
				repeatMode = selectedPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Reads the shuffle mode from the preferences, falling back to the playlist or the service.
	 */
	private ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: the stored name or SEQUENTIAL's name goes through valueOf,
		// so a first run yields SEQUENTIAL and an unknown stored name throws
		// IllegalArgumentException.
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (selectedPlaylist != null) {
				shuffleMode = selectedPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * OK and Cancel share dialogListener, which tells them apart by its which argument; back press
	 * or a tap outside goes to cancelListener instead, so callers clear pending state in both
	 * places.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, dialogListener)
			.setNegativeButton(android.R.string.cancel, dialogListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing and the service's
	 * playlist is this screen's, so playback started from another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isCurrentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();
		
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylistPlaying) {
				// Show pause, hide play.
				playButton.setVisibility(View.GONE);
			} else {
				// Show play, hide pause.
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylistPlaying) {
				// Show pause, hide play.
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				// Show play, hide pause.
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Opens a system activity to let the user write system settings such as permission to set ringtone / notification / or alarm sound.
	 * @param type The request code for the sound type.
	 * @param position The track position.
	 */
	private void requestWriteSettings(int type, int position) {
		// OK opens the system write-settings screen for this package; the answer returns in
		// onActivityResult under REQUEST_CODE_WRITE_SETTINGS, where the pending type and position
		// resume at the storage permission step. Cancel and dismissal clear the pending request.
		pendingType = type;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Empty or null text shows nothing; otherwise the shared Toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Looks the view up on first use and caches it in totalTimeView.
	 */
	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}
	
	/**
	 * Applies the active and inactive colors to the music controls.
	 * @param swatchColor The active color, or <code>-1</code> to take it from the toolbar theme.
	 */
	private void applyThemeColors(int swatchColor) {
		// -1 means take the active color from the toolbar theme; when that theme attribute is
		// missing activeColor keeps its previous value. The inactive color starts equal to the
		// active one and, when the theme exists, is derived from it. Both are then applied to each
		// control found in the layout.
		if (swatchColor == -1) {
			int colorThemeID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (colorThemeID != 0) {
				activeColor =
						ThemeUtils.getActiveColor(
								ThemeUtils.getThemedContext(this, colorThemeID));
			}
		} else {
			activeColor = swatchColor;
		}
		
		inactiveColor = activeColor;
		// The toolbar theme is looked up again here so that a caller passing a swatch color still
		// gets a theme-derived inactive color.
		int colorThemeID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (colorThemeID != 0) {
			inactiveColor =
					ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, colorThemeID), activeColor);
		}

		ImageView view;
		
		// Change play button...
		view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Change pause button...
		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Highlight track title...
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		// Highlight current time...
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		// Change Prev to an image with active color filter.
		view = findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Change Next to an image with active color filter.
		view = findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Change playlist mode to an image with inactive color filter.
		ImageView playlistModeView = findViewById(R.id.indicator_shuffle);
		if (playlistModeView != null) {
			playlistModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Change loop mode to an image with inactive color filter.
		ImageView loopModeView = findViewById(R.id.indicator_repeat);
		if (loopModeView != null) {
			loopModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Highlight total time...
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, an item, then
	 * refusals for live streams and for ringtones on devices without telephony, each with a toast.
	 * Only then is SetRingtoneService started with the item, the playlist folder and the
	 * RingtoneManager type; its answer goes to SetRingtoneReceiver.
	 */
	private void setSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (selectedPlaylist != null) {
				if (selectedPlaylist.isValidIndex(position)) {
					item = selectedPlaylist.getItem(position);
				}
				
				if (item != null) {
					// A live broadcast can't be set as a sound.
					if (item.type.isLiveStream()) {
						// getSoundTypeName throws for unknown types, so type must be one of the
						// three RingtoneManager constants passed by the callers.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (
							!hasPhoneService() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.AUDIO_FOLDER",
								selectedPlaylist.folder);
						intent.putExtra(
								"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio297815_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Wires the controls and list, restores dialog and menu state from the bundle, and chooses how
	 * the playlist is obtained: wait for a busy manager, ask the manager to load, or build from
	 * resource arrays at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio297815_activity_title);
		
		// The controls layout replaces the stub here; setInflatedId(NO_ID) leaves the inflated
		// root with the id from its own layout, which onToolbarSwatchReady later finds as
		// R.id.music_controls.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			
			View musicControlsView = musicControls.inflate();
			if (musicControlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The play and pause fields may already hold views, so the lookup happens only when they
		// are null; prev, next and the two mode indicators are looked up locally because nothing
		// else keeps them.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton loopButton = findViewById(R.id.indicator_repeat);
		if (loopButton != null) {
			loopButton.setOnClickListener(this);
		}

		// recyclerView is not null-checked here; setupAdapter, playTrack and the receivers all
		// read it.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// If the theme wasn't specified yet...
		if (themeColor == -1) {
			// ...get the default one.
			themeColor = ThemeColors.getThemeColor(this);
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			
			pendingItem = savedInstanceState.getParcelable(STATE_PENDING_ITEM);
			// True when a dialog was showing or a metadata fetch was in flight, which forces the
			// playlist load below to ask for a maximum age of 0.
			restoringTrackInfo = pendingItem != null || showingTrackInfo;

			// Get custom metadata values if applicable
			trackTitle = savedInstanceState.getString(STATE_TRACK_TITLE);
			trackAlbum = savedInstanceState.getString(STATE_TRACK_ALBUM);
			trackArtist = savedInstanceState.getString(STATE_TRACK_ARTIST);
			trackYear = savedInstanceState.getString(STATE_TRACK_YEAR);
			trackShoutcast = savedInstanceState.getString(STATE_TRACK_SHOUTCAST);
			trackDescription = savedInstanceState.getString(STATE_TRACK_DESCRIPTION);
			metadataScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// A saved status text is written straight into the title view so the title survives
			// recreation before the service reports anything.
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These flags decide whether onCreateOptionsMenu keeps the refresh item and starts its
			// spinner.
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		// A refresh never carries over recreation; only onServiceConnected and setupAdapter act on
		// this flag.
		pendingRefresh = false;
		
		// When the manager is already loading or expanding, no new request is made and its
		// broadcast will deliver the playlist. The flags are computed only on first creation,
		// because a restored bundle already holds them.
		if (Audio297815_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio297815_track_types, R.array.Audio297815_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// Expanding shows the refresh spinner; before the menu exists this only sets
			// startProgressWhenReady.
			if (Audio297815_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		} else {
			// An expandable playlist is requested from the manager; anything else is built here
			// synchronously from the resource arrays with the saved modes and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio297815_track_types, R.array.Audio297815_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;

				// Example: with no dialog involved the age limit is 86,400,000 ms (one day); a
				// restored dialog makes it 0.
				long maxAgeMillis = (showingTrackInfo || restoringTrackInfo)
					? 0
					: 1000 * 60 * 60 * 24;
				
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = PLAYLIST_PATH;
				// The builder gets the same PLAYLIST_PATH that expandPlaylist uses, and withTracks
				// reads files, titles, descriptions and types from four parallel arrays.
				Playlist.Builder trackBuilder = builder.withTracks(this, R.array.Audio297815_track_files, R.array.Audio297815_track_titles, R.array.Audio297815_track_descriptions, R.array.Audio297815_track_types);
				trackBuilder.type = PlaylistType.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = this.getClass().getName();
				selectedPlaylist = trackBuilder.build();
				
				setupAdapter();
			}
		}
	
		// Hardware volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// AdManager.loadBanner is handed the banner container from the layout.
		LinearLayout topBannerView = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, topBannerView);

		// The rotation is recorded once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initial tint from the toolbar theme; onToolbarSwatchReady may apply a swatch color
		// later.
		applyThemeColors(-1);
	}

	/**
	 * Each item id is the track position, so onContextItemSelected gets the index from getItemId
	 * and the action from the group id. Track info needs an item; ringtone also needs telephony;
	 * the other entries depend only on their flags.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (selectedPlaylist == null || !selectedPlaylist.isValidIndex(position)) {
			return;
		}

		AudioItem item = selectedPlaylist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (showRingtoneOption && hasPhoneService()) {
			menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (showNotificationOption) {
			menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (showAlarmOption) {
			menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (showShareOption) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles every control button; prev and next act on the service only while it plays this
	 * playlist, and otherwise move the local cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		switch (view.getId()) {
		
		// Hands selectedPlaylist to the service and plays its current index, or index 0 without a
		// playlist; PLAYER_TYPE is sent as 0. The button does nothing before the service is bound.
		case R.id.play:
			if (audioService != null) {
				// Hook up the playlist with the service.
	    		audioService.setPlaylist(selectedPlaylist);
				audioService.startPosition = 0;
				
				// Play the current playlist track (or the first track).
	    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
	    		int trackIndex;
	    		if (selectedPlaylist != null) {
	    			trackIndex = selectedPlaylist.getCurrentIndex();
	    		} else {
	    			trackIndex = 0;
	    		}
				intent.putExtra(
						"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra(
						"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.PLAYER_TYPE",
						0);
	    	    startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
			
		// While this playlist is in the service, the service steps back and its broadcasts update
		// the screen; otherwise only the local cursor moves and the list is redrawn to show the
		// new selection.
		case R.id.prev:
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (selectedPlaylist != null) {
				selectedPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
			
		// Mirrors prev, advancing with AdvanceSource.MANUAL when the service is not playing this
		// playlist.
		case R.id.next:
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (selectedPlaylist != null) {
				selectedPlaylist.next(AdvanceSource.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
			
		// Toggles between SEQUENTIAL and SHUFFLE; any non-sequential stored mode counts as on and
		// is turned off.
		case R.id.indicator_shuffle:
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				// Shuffle is off, turn it on.
				setShuffleMode(
						ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				// Shuffle is on, turn it off.
				setShuffleMode(
						ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
			
		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
		// mode.
		case R.id.indicator_repeat:
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case ALL_TRACKS:
				// Was looping the entire playlist, turn looping off.
				setRepeatMode(
						RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(
						RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
						RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			}
			break;
		}
	}
	
	/**
	 * Finds out if the phone service is available.
	 * @return <code>true</code> if this device supports the phone service.
	 */
	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service; only an explicit
		// PHONE_TYPE_NONE returns false.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The item id is the track index and the group id is the action. An id of -1 and unknown
	 * groups go to the superclass; handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int trackIndex = item.getItemId();
		
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case MENU_GROUP_SET_ALARM_SOUND:
				if (showAlarmOption) {
					// Without write-settings permission the user is first sent to the system
					// screen, and onActivityResult continues to the storage step.
					if (canWriteSettings()) {
						requestStorageAccess(REQUEST_CODE_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettings(REQUEST_CODE_ALARM_SOUND, trackIndex);
					}
				}
				break;
				
			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStorageAccess(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettings(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
				
			case MENU_GROUP_SET_RINGTONE:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestStorageAccess(REQUEST_CODE_RINGTONE, trackIndex);
					} else {
						requestWriteSettings(REQUEST_CODE_RINGTONE, trackIndex);
					}
				}
				break;
				
			// Only stores the item and shows the progress dialog; the metadata fetch itself starts
			// in onPrepareDialog when that dialog is prepared.
			case MENU_GROUP_TRACK_INFO:
				if (selectedPlaylist != null) {
					AudioItem trackInfoItem = selectedPlaylist.getItem(trackIndex);
					if (trackInfoItem != null) {
						trackInfoItem.type.isLiveStream();
						pendingItem = trackInfoItem;
						//noinspection deprecation
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				break;
				
			// Shares the chosen track rather than the playing one; an empty text falls back to the
			// display name of the theme color.
			case MENU_GROUP_SHARE:
				String nowPlayingText;
				if (showShareOption) {
					Intent intent;

					if (selectedPlaylist != null) {
						AudioItem nowPlayingItem = selectedPlaylist.getItem(trackIndex);
						if (nowPlayingItem != null) {
							nowPlayingText = buildNowPlayingText(nowPlayingItem);
							
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
							}

						    intent = new Intent(Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}

				    if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Play track and play live stream share one path through playTrack.
			case MENU_GROUP_PLAY_TRACK:
			case MENU_GROUP_PLAY_LIVE_STREAM:
				playTrack(trackIndex);

				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Acts only when the chosen row is the current index of the playlist the service
			// holds; other rows are ignored.
			case MENU_GROUP_PAUSE_TRACK:
				if (audioService != null && selectedPlaylist != null) {
					boolean currentTrack = isCurrentPlaylistPlaying()
										&& selectedPlaylist.isCurrentIndex(trackIndex);

					if (currentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case MENU_GROUP_STOP_TRACK:
				if (audioService != null && selectedPlaylist != null) {
					boolean currentTrack = isCurrentPlaylistPlaying()
											&& selectedPlaylist.isCurrentIndex(trackIndex);

					if (currentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
			// For the current track the service rewinds to 0 and the cache service's stored
			// progress for its uri is reset to 0; other tracks only get the progress reset. The
			// list is redrawn whenever something changed.
			case MENU_GROUP_UPDATE_TRACK_CACHE:
				if (audioService != null && selectedPlaylist != null) {
					boolean currentTrack =
								isCurrentPlaylistPlaying()
								&& selectedPlaylist.isCurrentIndex(trackIndex);

					boolean repaint;

					// If it's playing in a service...
					if (currentTrack) {
						// ...then rewind it.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						
						if (cacheService != null) {
							cacheService.setProgress(selectedPlaylist.getUri(trackIndex), 0);
						}
						repaint = true;
					} else if (cacheService != null) {
						cacheService.setProgress(selectedPlaylist.getUri(trackIndex), 0);
						repaint = true;
					} else {
						repaint = false;
					}

					if (repaint) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Only remote items that are not live streams can be queued. A bound cache service is
			// called directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts the cache
			// service.
			case MENU_GROUP_QUEUE_FOR_CACHE:
				if (selectedPlaylist != null) {
					AudioItem cacheitemQueue = selectedPlaylist.getItem(trackIndex);
					if (cacheitemQueue != null) {
						if (cacheitemQueue.isRemote() && !cacheitemQueue.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(cacheitemQueue.uri, false, false);
							} else {
								Intent queueIntent =
										new Intent(
												"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								queueIntent.putExtra(
										"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI",
										cacheitemQueue.uri);
								queueIntent.putExtra(
										"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUTOPLAY",
										false);
								startService(queueIntent);
							}
						}
					}
				}
				break;

			// Same as queueing, but with autoplay set to true on both paths.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (selectedPlaylist != null) {
					AudioItem cacheitemPlay = selectedPlaylist.getItem(trackIndex);
					if (cacheitemPlay != null) {
						if (cacheitemPlay.isRemote() && !cacheitemPlay.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(cacheitemPlay.uri, false, true);
							} else {
								Intent playIntent =
										new Intent(
												"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								playIntent.putExtra(
										"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI",
										cacheitemPlay.uri);
								playIntent.putExtra(
										"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUTOPLAY",
										true);
								startService(playIntent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it the selection is ignored.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (selectedPlaylist != null && cacheService != null) {
					AudioItem cacheitemCancel = selectedPlaylist.getItem(trackIndex);
					if (cacheitemCancel != null) {
						cacheService.cancelDownload(cacheitemCancel.uri);
					}
				}
				break;

			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// not bound.
			case MENU_GROUP_REMOVE_FROM_CACHE:
				if (selectedPlaylist != null) {
					AudioItem cacheitemRemove = selectedPlaylist.getItem(trackIndex);
					if (cacheitemRemove != null) {
						if (cacheService != null) {
							cacheService.deleteItem(cacheitemRemove.uri);
						} else {
							Intent removeIntent =
									new Intent(
											"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							removeIntent.putExtra(
									"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI",
									cacheitemRemove.uri);
							startService(removeIntent);
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Cancels an unfinished metadata fetch so its callbacks do not act on a destroyed activity; a
	 * fetch in flight was already stored by onSaveInstanceState when recreation follows.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	/**
	 * Runs each time the screen leaves the foreground, so the scroll position and track state are
	 * saved even if the process is later killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the list scroll position.
		savePreferences();

		retainingInstance = false;
	}

	/**
	 * The request code is the pending type, so it names the sound to set, and pendingPosition
	 * still holds the track. An empty grantResults means the request was cancelled and nothing is
	 * set; the pending pair is cleared after every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			case REQUEST_CODE_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
				}

			case REQUEST_CODE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			default: {
				// All of the other permission requests...
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * On return from the write-settings screen the grant is checked again; if granted and a
	 * request is pending, the storage step runs with the saved type and position, otherwise the
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) {
						requestStorageAccess(pendingType, pendingPosition);
					}
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called each time a managed dialog is shown. For track info it copies the track fields into
	 * metadataView; for the progress dialog it starts the metadata task that will later replace it
	 * with track info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	   	super.onPrepareDialog(id, dialog);

	   	switch (id) {
	   	case DIALOG_TRACK_INFO_ID:
	   		// Artist, album, year, stream details and description follow one rule: heading,
	   		// divider and text show only when the text is non-empty, and all three are hidden
	   		// otherwise.
	   		if (showingTrackInfo && metadataView != null) {
				TextView titleView = metadataView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						titleView.setText(trackTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = metadataView.findViewById(R.id.artist_heading);
				View line = metadataView.findViewById(R.id.artist_line);
				TextView textView = metadataView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = metadataView.findViewById(R.id.album_heading);
				line = metadataView.findViewById(R.id.album_line);
				textView = metadataView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = metadataView.findViewById(R.id.year_heading);
				line = metadataView.findViewById(R.id.year_line);
				textView = metadataView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = metadataView.findViewById(R.id.shoutcast_heading);
				line = metadataView.findViewById(R.id.shoutcast_line);
				textView = metadataView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = metadataView.findViewById(R.id.description_heading);
				line = metadataView.findViewById(R.id.description_line);
				textView = metadataView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out;
						// metadataScrollY is 0 for a fresh dialog and the saved offset after
						// recreation.
						final ScrollView scrollView = metadataView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { 
							    public void run() { 
							        scrollView.scrollTo(0, metadataScrollY);  
							    } 
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	   			
	   		}		   		
	   		break;
			
		// Starts the fetch suited to the pending item; with no pending item the progress dialog is
		// removed again.
		case DIALOG_GETTING_TRACK_INFO_ID:
			final AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
				// Live streams are fetched over the network only when the uri is not the last bad
				// one; a known-bad stream shows track info at once with empty metadata.
				boolean isStream = pendingItem.type.isLiveStream();
				if (isStream) {
					if (isNewHtml(pendingItem.uri)) {
						this.pendingItem = pendingItem;
						// Success shows the info and sets lastBadHtml to an empty string; failure
						// and cancellation record this uri as bad, so the next request for it
						// skips the fetch.
						MetadataListener metadataListener = new MetadataListener () {
							@Override
							public void onLoadedMetadata(TrackMetadata trackMetadata) {
								showTrackInfo(pendingItem, trackMetadata);
								lastBadHtml = "";
							}
	
							@Override
							public void onFailedMetadata(final String message) {
								// Failure is posted to handler because removing the dialog must
								// run on the main thread; metadataTask is cleared there too.
								handler.post(new Runnable() {
									@SuppressWarnings("deprecation")
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

										metadataTask = null;
										lastBadHtml = pendingItem.uri;
									}
								});
							}
							
							@Override
							public void onCancelledMetadata() {
								metadataTask = null;
								lastBadHtml = pendingItem.uri;
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
						metadataTask = fetchTask;
						fetchTask.execute(new String[]{pendingItem.uri});
					} else {
						showTrackInfo(pendingItem, TrackMetadata.empty());
					}
				} else {
					// Files and assets are read locally; their failures only close the progress
					// dialog and do not mark the uri as bad.
					this.pendingItem = pendingItem;
					MetadataListener metadataListener = new MetadataListener () {
						@Override
						public void onLoadedMetadata(TrackMetadata trackMetadata) {
							showTrackInfo(pendingItem, trackMetadata);
							lastBadHtml = "";
						}

						@Override
						public void onFailedMetadata(final String message) {
							handler.post(new Runnable() {
								@SuppressWarnings("deprecation")
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
								}
							});

							metadataTask = null;
						}
						
						@Override
						public void onCancelledMetadata() {
							metadataTask = null;
						}
					};
					String fileName = pendingItem.uri;
					// Assets are opened under the playlist folder when one is set, e.g. folder
					// "music" and uri "a.mp3" give "music/a.mp3". An IOException from openFd
					// clears the task and pending item and posts an info dialog with empty
					// metadata.
					if (pendingItem.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(metadataListener);
						metadataTask = assetTask;
						try {
							String assetName = selectedPlaylist.folder;
							String assetPath = assetName != null && !"".equals(assetName)
									? assetName + "/" + fileName
									: fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							this.pendingItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(pendingItem, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						FileLoadTask fileTask = new FileLoadTask(metadataListener);
						metadataTask = fileTask;
						fileTask.execute(new String[]{fileName});
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed as soon as it is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@SuppressWarnings("deprecation")
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Managed dialogs are created once per id and reused, so per-show content is filled in
	 * onPrepareDialog; metadataView is kept so that method and onSaveInstanceState can reach its
	 * views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				metadataView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(metadataView)

				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// OK and cancel both clear showingTrackInfo, so the dialog is not restored
					// after the next recreation.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})

				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				
				.create();
				break;
			
			case DIALOG_GETTING_TRACK_INFO_ID:
				ProgressDialog spinner = new ProgressDialog(this);
				dialog = spinner;
				spinner.setMessage(getString(R.string.getting_track_info));
				spinner.setIndeterminate(true);
				// Cancelling the spinner cancels the task and drops the pending item, so nothing
				// is restarted after recreation.
				spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							
							//noinspection deprecation
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});
				break;
			
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * For expandable playlists the manager's stored status decides: EXPANDED runs expansion again,
	 * SAVED reloads the saved JSON with a one-day age limit, and other statuses change nothing.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onRestart() {
		super.onRestart();

		// Check if the playlist was refreshed while we were stopped.
		if (playlistExpandable) {
			// Refresh ad data.
			AdManager.refresh();
            PlaylistStatus status = Audio297815_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	/**
	 * Indicates if the activity instance is going to be retained when the onDestroy() is called.
	 */
	private boolean retainingInstance;
	
	/**
	 * Marks that the instance is retained across a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reads the player type, starts a bind unless bound or already binding, and registers each
	 * receiver only when its field is null, so repeated starts never register the same receiver
	 * twice. The seek bar is refreshed at the end in case the service is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if not bound (or binding) yet.
		if (!serviceBound && !serviceBinding) {
			// serviceBinding stops a second bind from starting while the first is still pending.
			serviceBinding = true;
			Intent intent = new Intent(
					"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.PLAYER_TYPE",
					0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.STATE_CHANGED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.POSITION_CHANGED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.TRACK_CHANGED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.ERROR");
			// All three filters add CATEGORY_DEFAULT, so broadcasts have to match the action and
			// carry only categories the filter lists.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on each stop unless the manager is already saving or expanding one.
		if (playlistExpandable && !Audio297815_PlaylistManager.isSavingOrExpanding(this)) {
			// The current playlist is written back to the JSON file so the next load finds it.
			savePlaylist();
		}

		// The cleanup task reads the services, so it is cancelled before they are unbound.
		if (cleanupTask != null) {
			cleanupTask.cancel(true);
			cleanupTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again on the next start; a null titleView
		// also makes updateSeekBar fetch the now-playing text again.
		titleView = null;
		seekBar = null;

		// Any refresh spinner is collapsed and the pending spinner request cleared.
		collapseRefreshAction();
	}

	/**
	 * Colors the controls bar background with the swatch and passes titleColor to applyThemeColors
	 * as the active color, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// Only apply the custom color if one was provided.
		if (swatchColor != -1) {
			// Change colors of music controls background.
			musicControlsColor = swatchColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(musicControlsColor);
			}
		}

		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Saves dialog, metadata, menu and status state for onCreate. pendingItem is written only
	 * while a fetch is in flight, so onCreate can bring back the progress dialog for it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(STATE_PENDING_ITEM, pendingItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view, because metadataScrollY is
		// otherwise only updated here.
		if (showingTrackInfo && metadataView != null) {
			View scrollView = metadataView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				metadataScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", metadataScrollY);
			}
		}

		outState.putString(STATE_TRACK_TITLE, trackTitle);
		outState.putString(STATE_TRACK_ALBUM, trackAlbum);
		outState.putString(STATE_TRACK_ARTIST, trackArtist);
		outState.putString(STATE_TRACK_YEAR, trackYear);
		outState.putString(STATE_TRACK_SHOUTCAST, trackShoutcast);
		outState.putString(STATE_TRACK_DESCRIPTION, trackDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Moves the playlist cursor, then reads the item through the adapter; with no item or no
	 * service nothing plays. The play intent also serves to bind when not bound yet, and titleView
	 * is reset so the next seek bar update fetches the now-playing text.
	 */
	private void playTrack(int trackIndex) {
		if (selectedPlaylist != null) {
				selectedPlaylist.setCurrentIndex(trackIndex);
		}
	
		// Prepare an intent to let the audio service know what to play.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		
		if (item != null) {
			if (audioService != null) {
				// Hook up the playlist with the service.
	    		audioService.setPlaylist(selectedPlaylist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				// Play the selected track.
	    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
				intent.putExtra(
						"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TRACK_INDEX",
						trackIndex);
	    	    startService(intent);
				// A null titleView makes updateSeekBar fetch the new now-playing text.
				titleView = null;
				
				// Are we already bound to the service?
				if (!serviceBound) {
					// No... bind now.
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Negative positions are ignored; any other position goes to playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		
		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages, throwing
	 * IllegalArgumentException for anything else.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: result = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION: result = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM: result = getString(R.string.alarm_sound); break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}

	/**
	 * Keeps or removes the share and refresh items from flags restored in onCreate. refreshItem is
	 * kept for later, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Show share icon in the Action Bar if the members of this class said to do it
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share item...
			menu.removeItem(R.id.share);
		}

		// A request made by expandRefreshAction before the menu existed is waiting in
		// startProgressWhenReady and is honoured here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; a non-sequential shuffle mode checks "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		int id;
		
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleMode();
				switch (mode) {
				case SEQUENTIAL:
					id = R.id.shuffle_mode_off;
					break;
				default:
					id = R.id.shuffle_mode_on;
					break;
				}

				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Handled items return true; otherwise the superclass gets the item too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean handled;
		switch (id) {
		
		// This entry always shows the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		
		// Repeat entries act only when a playlist exists; with none they fall through to the
		// superclass.
		case R.id.repeat_mode_off:
			if (selectedPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			
		case R.id.repeat_mode_single:
			// One track.
			if (selectedPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_all:
			// All tracks.
			if (selectedPlaylist != null) {
			setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		// Saves the scroll and track state first, then asks the manager to expand the playlist
		// again and shows the spinner.
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			
			analyticsEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
			
		// When the service is active the text comes from its now-playing text, skipping the
		// no-track placeholder, plus the current item's shareable uri; otherwise from the
		// playlist's current item. An empty result falls back to the display name of the theme
		// color.
		case R.id.share:
			String nowPlayingText = "";

			if (audioService != null && audioService.isActive()) {
				// Establish what is playing now...
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}

				// If it has a URL...
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.hasShareableUrl()) {
						// ...then append that.
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
			} else {
				// Establish what is selected now...
				AudioItem selectedItem;
				if (selectedPlaylist != null && selectedPlaylist.getCurrentIndex() != -1) {
					selectedItem = selectedPlaylist.getCurrentItem();
					
					nowPlayingText = buildNowPlayingText(selectedItem);
				}
			}
			
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
			}

		    Intent intent = new Intent(Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);

			handled = true;
			break;

		default:
			handled = false;
			break;

		}

		return handled
				|| super.onOptionsItemSelected(item);

	}

	/**
	 * Records the title in statusText, which is saved in the bundle, and shows it, finding the
	 * title view once.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to resolve and save an automatic playlist.
	 */
	private void expandPlaylist() {
		// Hands the manager a playlist built without tracks but with PLAYLIST_PATH and the current
		// modes, through its static setCurrentPlaylist, plus the resource ids of the four track
		// arrays. The manager is asked to save the result under the JSON file name, and the
		// expanded playlist comes back through PLAYLIST_EXPANDED.
		Intent intent = new Intent(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio297815_PlaylistManager.class);
		
		// Create a new playlist using the current shuffle / repeat modes.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = PLAYLIST_PATH;
		builder.type = PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio297815_PlaylistManager.setCurrentPlaylist(builder.build());

		// Set up actual template resources for the playlist manager to use.
		intent.putExtra(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio297815_track_files);
		intent.putExtra(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio297815_track_titles);
		intent.putExtra(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio297815_track_descriptions);
		intent.putExtra(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio297815_track_types);
		intent.putExtra(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME",
				"Audio297815_playlist.json");

		// Once expanded, the playlist manager saves the playlist under the usual JSON file name.
		intent.putExtra(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		
		expandRefreshAction();

	}

	/**
	 * Without the menu item yet, the request is remembered in startProgressWhenReady and carried
	 * out in onCreateOptionsMenu.
	 */
	private void expandRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears startProgressWhenReady even without a menu item, so a request made earlier is not
	 * started later.
	 */
	private void collapseRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		startProgressWhenReady = false;
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Stops blinking the current time and leaves it visible.
	 */
	private void stopBlinking() {
		// Leaves the time visible whatever phase the blink was in; nothing happens until the time
		// view has been looked up.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the current time.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Resets the seek bar and current time to zero.
	 */
	private void resetSeekBar() {
		// Looks up the seek bar if needed, then zeroes it and the current time text.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, to the activity's own
	 * preferences, where setupAdapter reads it back. The player state name and current index are
	 * saved too when a playlist exists.
	 */
	private void savePreferences() {
		// Remember the scroll position.
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION) {
				currentIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Remember the list scroll index.
					editor.putInt(PREF_LIST_INDEX, currentIndex);
					
					// Remember the playlist if there is one.
					if (selectedPlaylist != null) {
						editor.putString(PREF_PLAYER_STATE, selectedPlaylist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, selectedPlaylist.getCurrentIndex());
					}
		
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Updates the seek bar (and elapsed time) and starts the update timer if the current service playlist is the same as the one selected in this activity.
	 */
	private void updateSeekBar() {
		// The seek bar is looked up on each call. It is enabled only while the service holds this
		// playlist; then, for an active service, it takes the duration as maximum, the position as
		// progress and both as texts, with -1 shown as 0:00.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
			
				seekBar.setEnabled(true);
				
				if (audioService.isActive()) {
					// Update the total length.
					seekBar.setMax(audioService.getDuration());

					// Update the track title
					if (titleView == null) {
						// Fetched only when titleView is null, i.e. after onStop or playTrack
						// reset it, so an existing title is not overwritten on every refresh.
						String statusText = audioService.getNowPlayingText();
						setTrackTitle(statusText);
					}
					
					// Update the scrubber progress.
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// The once-a-second progressUpdater loop starts here only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Set the seekbar progress listener.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Did the user do this?
						if (fromUser) {
							// Yes... update the current time, and if it's the current playlist in the service, seek to it in the audio stream.
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Determines if the audio service is playing the same selected playlist as this activity.
	 * @return <code>true</code> if the <code>selectedPlaylist</code> equals the <code>audioService</code> <code>Playlist</code>.
	 */
	private boolean isCurrentPlaylistPlaying() {
		// Does not check playback state: true whenever the service holds a playlist that isSame as
		// selectedPlaylist, even while paused or stopped.
		return audioService != null
				&& selectedPlaylist != null
				&& selectedPlaylist.isSame(audioService.getPlaylist());
	}

	/**
	 * Saves the current playlist as a JSON file.
	 */
	private void savePlaylist() {
		// The playlist travels through the manager's static setCurrentPlaylist rather than the
		// intent; only the file name goes in the extras.
		Intent intent = new Intent(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.action.SAVE",
				null,
				this,
				Audio297815_PlaylistManager.class);
		intent.putExtra(
				"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME",
				"Audio297815_playlist.json");
		Audio297815_PlaylistManager.setCurrentPlaylist(selectedPlaylist);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected when possible.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// If the service's playlist fails currentPlaylist.matches(selectedPlaylist) and is not
		// isSame as the new one, the method returns without touching the service. Otherwise the
		// new playlist may get its cursor moved to the service's current item, takes the service's
		// player state, and replaces the service's playlist with startPosition 0.
		if (audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.validate();
				if (!currentPlaylist.matches(selectedPlaylist)) {
					if (!currentPlaylist.isSame(playlist)) {
						return;
					}

					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service's stored index is used only if it points at the item the service
					// reports as current; otherwise the item is searched for by identity, then by
					// uri, and the cursor moves only when the result passes isValidIndex.
					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.playerState = audioService.getPlayerState();
			}

			// Hook up the playlist with the service.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. A pending refresh plays track 0 when the service is stopped, or paused on a different
	 * playlist, since && binds tighter than ||.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							selectedPlaylist,
							R.layout.audio_list_row_audio297815));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(selectedPlaylist);
			}
		}
		
		// Reposition the playlist...
		int index;
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt(PREF_LIST_INDEX, 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Does the first track need to be played?
		if (pendingRefresh && selectedPlaylist != null && audioService != null) {
			boolean samePlaylist = selectedPlaylist.isSame(audioService.getPlaylist());
			
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(0);
			}
			
			pendingRefresh = false;
		}
	}
	
	/**
	 * The player type used for podcasts, read from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A task to bring the cache states of the playlist items up to date.
	 */
	final class CacheCleanupTask extends AsyncTask {
		Audio297815 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			
			// Without a playlist or a cache service nothing is checked and the result is false.
			if (activity.selectedPlaylist != null && activity.cacheService != null) {
				boolean hasConnection = NetworkState.isConnected();
				boolean hasWiFi = NetworkState.isWifiConnected();
				
				if (activity.audioService != null) {
					boolean isCurrentList;
					AudioItem audioItem;
					isCurrentList = activity.selectedPlaylist.isSame(activity.audioService.getPlaylist());
					
					if (isCurrentList) {
						audioItem = activity.audioService.getCurrentItem();
					} else {
						// For another playlist an empty item stands in for the current one, and
						// isCurrentList being false sends any playing or streaming item to STOPPED
						// below.
						audioItem = AudioItem.empty();
					}
					
					// For each item in the playlist, check cache state. 
					int max = activity.selectedPlaylist.getCount();
					// isCancelled is checked before each item so a cancel from onStop ends the
					// loop at the next item.
					for (int index = 0; index < max; index++) {
						if (!isCancelled()) {
							AudioItem item = activity.selectedPlaylist.getItem(index);
							if (item != null) {
								// Check cache...
								String url = item.uri;
								boolean playingThisTrack = item.isSameAs(audioItem);

								if (activity.cacheService.contains(url)) {
									CacheItem cacheItem = activity.cacheService.getItem(url);
									
									if (cacheItem.available) {
										// Example: a cached file that still exists but with no
										// connection is still marked unavailable, since both
										// conditions are required.
										boolean available = hasConnection && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists();
										if (!available) {
											// ...if it's not available now, change it.
											activity.cacheService.setAvailable(url, false);
											changed = true;
										}
									}
									
									CacheState state = cacheItem.state;

									if (hasWiFi && state == CacheState.QUEUED) {
										// If there's Wi-Fi, start downloading remote, non-live items.
										if (item.isRemote() && !item.type.isLiveStream()) {
											activity.cacheService.download(item.uri, false, false);
										}
									} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
										if (!isCurrentList || !playingThisTrack) {
											// This item is not playing now, so mark it stopped.
											activity.cacheService.setStatus(url, CacheState.STOPPED);
											changed = true;
										}
									}
								}
								
								// The item the service is using gets STREAMING or PLAYING while
								// playing, PAUSED while paused, and no change while stopped.
								if (isCurrentList && playingThisTrack) {
									// This is the item the audio service is using...
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(url, CacheState.STREAMING);
											changed = true;
										} else {
											activity.cacheService.setStatus(url, CacheState.PLAYING);
											changed = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(url, CacheState.PAUSED);
										changed = true;
									}
								}
							}
						} else {
							break;
						}
					}
				} else {
					// For each item in the playlist, check available. 
					int max = activity.selectedPlaylist.getCount();
					// Without the audio service only availability is checked, since no item can be
					// marked as playing.
					for (int index = 0; index < max; index++) {
						if (!isCancelled()) {
							AudioItem item = activity.selectedPlaylist.getItem(index);
							if (item != null) {
								// Check cache...
								String url = item.uri;
								if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).available) {
									boolean available = hasConnection && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists();
									if (!available) {
										// ...if it's not available now, change it.
										activity.cacheService.setAvailable(url, false);
										changed = true;
									}
								}
							}
						} else {
							break;
						}
					}
				}
			}
			// The flag is boxed because AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws only when something changed and the task was not cancelled in the meantime.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 *  A container for the recycler view.
	 */
	protected RecyclerView recyclerView;

	/**
	 *  A container for the out-of-the-box LinearLayoutManager.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Play button on the music controls.
	 */
	private ImageButton playButton;

	/**
	 * Pause button on the music controls.
	 */
	private ImageButton pauseButton;

	/**
	 * The currently selected theme color.
	 */
	int themeColor = -1;
	
	/**
	 * The playlist this screen shows; after onServiceConnected adopts the service's object both
	 * share one instance, so changes made here reach the service directly.
	 */
	private Playlist selectedPlaylist;

	/**
	 * The refresh action in the options menu.
	 */
	private MenuItem refreshItem;

	/**
	 * <code>true</code> if the refresh progress should start once the refresh action is available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * <code>true</code> if the options menu needs the refresh action.
	 */
	private boolean needRefreshAction;

	/**
	 * Context-menu group ids; onContextItemSelected switches on them, so each value has to stay
	 * distinct from the others while item ids carry the track position.
	 */
	protected static final int MENU_GROUP_TRACK_INFO = 6;
	
	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_SET_RINGTONE = 1;

	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;

	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_SET_ALARM_SOUND = 3;

	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_SHARE = 4;
	
	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_PLAY_TRACK = 14;
	
	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_PLAY_LIVE_STREAM = 15;
	
	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_PAUSE_TRACK = 16;
	
	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_STOP_TRACK = 17;
	
	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	
	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_UPDATE_TRACK_CACHE = 18;

	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_QUEUE_FOR_CACHE = 12;
	
	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

	@SuppressWarnings("FieldCanBeLocal")
	private final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

	/**
	 * Views looked up lazily and cached; titleView and seekBar are reset in onStop.
	 */
	private TextView titleView;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;
	
	/**
	 * Dialog ID of the track info dialog.
	 */
	public static final int DIALOG_TRACK_INFO_ID = 2;
	
	/**
	 * Dialog ID of the getting track info "progress" dialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/** The request for ringtone storage access permissions when android.permission.WRITE_EXTERNAL_STORAGE is checked. */
	private static final int REQUEST_CODE_RINGTONE = 1;

	/** The request for notification sound storage access permissions when android.permission.WRITE_EXTERNAL_STORAGE is checked. */
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;

	/** The request for alarm sound storage access permissions when android.permission.WRITE_EXTERNAL_STORAGE is checked. */
	private static final int REQUEST_CODE_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen, kept apart from 1 to 3, which double as
	 * sound types for the permission requests.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * <code>true</code> if the playlist is expandable.
	 */
	private boolean playlistExpandable;
	
	/**
	 * <code>true</code> if the first track should be played once the playlist and the service are ready.
	 */
	private boolean pendingRefresh;
	
	/**
	 * If the metadata dialog is showing.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Receives notifications for <code>SetRingtoneService</code>.
	 * Listens for:
	 * <ul>
	 * <li>
	 * "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.RINGTONE_SET"<br/>
	 * Indicates that the ringtone was updated successfully.
	 * </li><li>
	 * "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.ERROR"<br/>
	 * </li>
	 * </ul>
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Receives notifications for <code>PlaylistManager</code>.
	 * Listens for:
	 * <ul>
	 * <li>
	 * "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_LOADED"<br/>
	 * Indicates that the playlist was loaded.
	 * </li>
	 * <li>
	 * "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"<br/>
	 * Indicates that the playlist could not be loaded.
	 * </li>
	 * <li>
	 * "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_SAVED"<br/>
	 * Indicates that the playlist has been saved.
	 * </li>
	 * <li>
	 * "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_EXPANDED"<br/>
	 * Indicates that the playlist has been expanded.
	 * </li>
	 * <li>
	 * "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.ERROR"<br/>
	 * Indicates that an error occured in the playlist manager service.
	 * </li>
	 * </ul>
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
		 * sync it into the service and rebuild the list. LOADED also saves the playlist, refreshes
		 * the seek bar and restores blinking for a paused player; EXPANDED collapses the spinner.
		 * NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status collapses the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is the service using the selected playlist (or none)?
				boolean wasCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(selectedPlaylist));
				
				// wasCurrentPlaylist is computed above before selectedPlaylist is replaced,
				// because afterwards isSame would compare against the new object.
				RepeatMode repeatMode =  getRepeatMode();
				ShuffleMode shuffleMode =  getShuffleMode();

				Playlist workingPlaylist = Audio297815_PlaylistManager.getCurrentPlaylist();
				if (workingPlaylist != null) {
					selectedPlaylist = workingPlaylist;
					selectedPlaylist.repeatMode = repeatMode;
					selectedPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(selectedPlaylist);
					
					// Refresh the adapter with the new playlist.
					setupAdapter();
					
					// Show the shuffle and loop modes.
					updateModeIndicators();

					// Save the new playlist.
					savePlaylist();
					
					// Whenever the service held this playlist or none, it is handed the new
					// playlist even when syncServicePlaylist returned early.
					if (wasCurrentPlaylist) {
						audioService.setPlaylist(selectedPlaylist);
						audioService.startPosition = 0;
					}

					updateSeekBar();
					
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlayerState() == PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from the resource templates.
				expandPlaylist();
			} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Is the service using the selected playlist (or none)?
				boolean wasCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(selectedPlaylist));
				
				RepeatMode repeatMode =  getRepeatMode();
				ShuffleMode shuffleMode =  getShuffleMode();

				Playlist workingPlaylist = Audio297815_PlaylistManager.getCurrentPlaylist();
				if (workingPlaylist != null) {
					selectedPlaylist = workingPlaylist;
					selectedPlaylist.repeatMode = repeatMode;
					selectedPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(selectedPlaylist);
					
					// Refresh the recyclerView view with the updated playlist.
					setupAdapter();

					updateModeIndicators();
					
					if (wasCurrentPlaylist) {
						audioService.setPlaylist(selectedPlaylist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is collapsed even when the manager has no current playlist.
				collapseRefreshAction();
			} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297815.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name; valueOf throws
				// IllegalArgumentException for anything else.
				String status = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						collapseRefreshAction();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives notifications for <code>AudioCacheService</code>.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives notifications for <code>AudioService</code>.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast while the service holds another playlist, so playback from other
		 * screens never changes this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Is the service playing the playlist this activity selected?
			if (isCurrentPlaylistPlaying()) {
				if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.STATE_CHANGED".equals(action)) {
					// Playing, stopped, etc....
					String stateName = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.STATE");
					intent.getIntExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlayerState constant name; valueOf throws for an
					// unknown name and for null.
					PlayerState state = PlayerState.valueOf(stateName);
					switch (state) {
					// Preparing shows pause, stops blinking and zeroes the progress so the new
					// track starts from 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						// Show pause...
						updatePlayPauseButtons(true);
						
						stopBlinking();
						
						// Zero the progress for new current time.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the seek bar, shows play and stops blinking.
					case Stopped:
						// Zero the progress for current time display. 
						resetSeekBar();

						// Show play...
						updatePlayPauseButtons(false);
						
						stopBlinking();
						
						// Blank the status text unless it already says there is no track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Blanks the title unless it already shows the no-track string.
							setTrackTitle("");
						}
						
						break;
						
					// Playing refreshes the seek bar, which restarts the once-a-second progress
					// loop.
					case Playing:
						// Start tracking progress.
						updateSeekBar();

						// Show pause...
						updatePlayPauseButtons(true);
						
						stopBlinking();
						break;
						
					case Paused:
						// Show play...
						updatePlayPauseButtons(false);
						
						// Blink the current time.
						startBlinking();
						break;

					default:
						break;
					}

					// Refresh the items' status indicators.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Each state change redraws the list so each row's play status indicator
					// matches the service.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.POSITION_CHANGED".equals(action)) {
					// Current position.
					if (seekBar != null) {
						// The service's position is applied as is to the seek bar and time text.
						int position =
								intent.getIntExtra(
										"com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update the track title
					String nowPlayingText = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. While stopped, non-empty text gives
					// an empty title unless the current title is null or already the no-track
					// string.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlayerState() == PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
	
					setTrackTitle(nowPlayingText);
				} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do.
				} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.ERROR_MESSAGE");
						
					// If there was an error message, show it as the track title.
					if (errorMessage != null) {
						// An error message, when present, replaces the title text.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
}
