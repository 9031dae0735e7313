/*
 * Runs an audio playlist screen that shows tracks in a RecyclerView and sends play, pause, stop,
 * skip, seek, shuffle and repeat commands to AudioService as action intents. It binds to the
 * service and registers its broadcast receivers in onStart, and releases them in onStop. While
 * bound it reads player state directly from the service, and AudioServiceReceiver acts on
 * broadcasts only while the service is playing this screen's playlist. Expandable playlists are
 * loaded, expanded and saved by Audio297818_PlaylistManager, which reports back through
 * PlaylistManagerReceiver. Shuffle and repeat choices are stored in shared preferences and read
 * again each time they are needed. Each track row's context menu leads to track info dialogs,
 * ringtone setting behind permission prompts, and sharing.
 */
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

import java.io.File;
import java.io.IOException;

public class Audio297818 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {

	/**
	 * Last text passed to setTrackTitle. onSaveInstanceState saves it and onCreate puts it back,
	 * so the title survives a rotation before the service rebinds. The Stopped and
	 * NOW_PLAYING_TEXT branches compare it with the no_track placeholder.
	 */
	private String statusText;
	/**
	 * Kind of sound waiting on a permission: 1 ringtone, 2 notification, 3 alarm, the same values
	 * as the context menu group ids and the permission request codes. -1 means nothing is pending,
	 * and every path that finishes or drops a request resets it.
	 */
	private int pendingType = -1;
	/**
	 * Playlist position waiting to be set as a sound once permission comes back. It is always set
	 * and cleared together with pendingType, and onActivityResult goes on only when both are not
	 * -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The playlist this screen shows. It stays null until onCreate builds it or
	 * PlaylistManagerReceiver delivers a loaded one. onServiceConnected may replace it with the
	 * service's own instance when the two are the same list.
	 */
	private Playlist playlist;
	/**
	 * When true, the next onServiceConnected or refreshList starts track 0 and then clears the
	 * flag. onCreate starts it at false.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Records that refresh progress was asked for before the options menu existed.
	 * onCreateOptionsMenu replays it once the refresh item is found, and the value is saved across
	 * rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
	 * and it is saved across rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable for this screen's track arrays. It decides whether onRestart
	 * reloads or expands and whether onStop saves the playlist file.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track info dialog (id 2) should be on screen. Its OK and cancel handlers
	 * clear it, and it is saved so onPrepareDialog can fill the dialog again after a rotation.
	 */
	boolean showingTrackInfo;
	private boolean cacheBound;
	/**
	 * Swatch colour from the toolbar, applied as the controls background in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	/**
	 * Tint for enabled controls. applyThemeColors replaces this starting value, and onCreate calls
	 * it before any icon is tinted.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for shuffle and repeat when off, worked out from activeColor in applyThemeColors.
	 */
	private int inactiveColor = -536870913;
    /**
     * Track whose metadata is being fetched. onPrepareDialog(3) reads it to start the fetch, and
     * it is saved as a parcelable so a fetch under way starts again after a rotation.
     */
    AudioItem pendingItem;
	/**
	 * The metadata task now running. The progress dialog's cancel handler and onDestroy cancel it,
	 * and each callback clears it.
	 */
	MetadataTask metadataTask;
	private CacheListener cacheListener;
    /**
     * Background reconcile of cache entries, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so onStart does not bind again while a bind is pending.
	 * onStop resets it only when it unbinds.
	 */
	private boolean serviceBinding = false;
	/**
	 * Feature switch for the ringtone context item. That item also needs telephony, see
	 * hasPhoneService.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share action to the toolbar; when false it removes
	 * the item.
	 */
	private boolean shareInMenu = true;
	/**
	 * Registered in onStart only if null, and unregistered and nulled in onStop, so each start
	 * registers it once. The two receivers below follow the same rule.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * Visibility state the blink runnable flips on each tick.
     */
    private boolean blinkOn = false;
    private TextView trackTitleView;
    private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Created with the activity on the UI thread, so runnables posted from task callbacks run on
     * that thread.
     */
    private final Handler handler = new Handler();
	private AudioCacheService cacheService;
	/**
	 * Screen rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. It is read from the live ScrollView when state is
	 * saved and applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the text of the info dialog. onTrackInfoReady fills them and
	 * instance state keeps them; an empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last HTML body a stream sent back in place of metadata, saved under the key "LastBad7Html".
	 * isNewHtml returns false for a value equal to it, so the same body is not parsed twice.
	 */
	volatile String lastBadHtml;
	/** The last error message a metadata task reported (see Audio297818MetadataListener). */
	String lastErrorMessage;
	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeColors.
	 */
	int themeColor = -1;
	/**
	 * Static, so one checker serves every instance of the screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean defaultEnabled = true;

	/**
	 * Connection to AudioService. On connect it records the service and lines up the playlists,
	 * seek bar, blink timer and mode icons with the service's state.
	 */
	private ServiceConnection playerConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName component, IBinder service) {
					// The binder gives the service through serviceReference; the cast assumes the
					// bound service is an AudioService.
					audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
					serviceBound = true;
					updateSeekBar();
					// A paused service starts the blinking of the current time at once, without
					// waiting for a state broadcast.
					if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					if (playlist != null && audioService != null) {
						Playlist serviceList = audioService.getPlaylist();
						// If the service already holds a non-empty list that isSame as ours, the
						// service's instance is taken over, so both sides share one current index.
						// If the service holds a different non-empty list, nothing is handed over.
						if (serviceList != null && serviceList.getCount() != 0) {
							if (playlist.isSame(serviceList)) {
								playlist = serviceList;
								// startPosition 0 and setAutoResume(false) keep the bind from
								// starting playback by itself. Playback only starts through an
								// explicit play intent.
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(serviceList);
								}
							}
						}
						else {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
						}
						if (refreshPending) {
							playTrack(0);
							refreshPending = false;
						}
					}
					// Icons are set from the saved preferences, not from the service's modes.
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
				}

				@Override
				public final void onServiceDisconnected(ComponentName component) {
					serviceBound = false;
				}
			};

  	/**
  	 * Connection to AudioCacheService. On connect it asks for this screen's cache file to be
  	 * loaded.
  	 */
  	private ServiceConnection  cacheConnection =
  			new ServiceConnection() {
  				@Override
  				public final void onServiceConnected(ComponentName component, IBinder service) {
  					cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
  					cacheBound = true;
                     cacheService.requestCache("Audio297818_cache.dat");
  				}

  				@Override
  				public final void onServiceDisconnected(ComponentName component) {
  					cacheBound = false;
                     // The cache listener is dropped when the cache service goes away.
                     cacheListener = null;
  				}
  			};

    /**
     * Each tick flips the current time between shown and hidden, so one blink takes two ticks.
     * Code that stops the timer also forces the view back to VISIBLE, because it may stop while
     * the view is hidden.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (timeCurrentView != null) {
                                if (blinkOn) {
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    timeCurrentView.setVisibility(View.INVISIBLE);
                                }
                                blinkOn = !blinkOn;
                            }
                        }
                    }
            );

    /**
     * Moves the seek bar and current time forward and posts itself again every 1000 ms only while
     * the service is playing. It ends by itself on pause or stop, or when the service or seek bar
     * reference has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position yet; the label then shows
                    // "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. The title comes first, then artist, album and year in brackets,
     * skipping empty ones, then the url when the item allows it. For example, title "Song", artist
     * "Ann" and year "1999" give "Song (Ann, 1999)".
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            // With no title, the uri alone is used and artist, album, year and url are skipped.
            // With neither title nor uri the text is empty.
            if (text == null || text.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Only the fields present go in the brackets, comma separated. For example album
                // "Best" alone gives "Song (Best)", and nothing at all adds no brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // A shareable url goes after a space, for example "Song (Ann, 1999)" plus a space
                // plus item.uri.
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        // The built text is always wrapped in the listening_to string resource.
        return getString(R.string.listening_to, text);
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability check handed to the shared static ParentChecker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Gives "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Sends each control button by view id. Play, pause and stop always go through the service as
     * intents, while prev and next only touch the service when it is playing this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int resId = v.getId();
            if (resId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent, so TRACK_INDEX points
                    // into this list. The index is the playlist's current index, or 0 when there
                    // is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    Audio297818.this,
                                    audioService.getClass());
                    intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Same PLAYER_TYPE value that onStart binds with.
                    intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio297818.this, audioService.getClass()));
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio297818.this, audioService.getClass()));
                }
            } else if (resId == R.id.prev) {
                // When the service plays another list or none, prev only moves this playlist's
                // cursor and redraws rows, without playing anything.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio297818.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio297818.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.next) {
                // Same split as prev. The local advance is marked MANUAL.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio297818.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio297818.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not playlist.shuffleMode, so the screen
                // and preferences cannot drift apart.
                Playlist.ShuffleMode currentShuffle = getSavedShuffleMode();
                if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeat = getSavedRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
                // step.
                switch (currentRepeat) {
                    case OFF:
                        applyRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores dialog and title state, then either starts an async
     * load or expansion through the playlist manager or builds a fixed playlist at once from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio297818_activity_title);

		// The controls are inflated into the stub. NO_ID keeps the id from the music_controls
		// layout, which onToolbarSwatchReady later looks up as a LinearLayout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons switches
		// their visibility on each state change.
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
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler is assumed to be in audio_main. The adapter is attached later, in
		// refreshList.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ThemeColors.getThemeColor(this);
		}

		boolean gettingMetadata = false;
		// Restores what onSaveInstanceState wrote. The keys must match it exactly, including
		// "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a metadata fetch was under way when the activity was
			// recreated.
			gettingMetadata = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// When the manager is not busy, an expandable playlist is loaded from its saved file. A
		// file up to 86400000 ms (24 hours) old is accepted, or 0 is passed when a metadata fetch
		// or the info dialog is being restored.
		if (!Audio297818_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio297818_track_types, R.array.Audio297818_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(gettingMetadata || showingTrackInfo ? 0L : 86400000L);
			} else {
				// A fixed playlist is built right away from the four track resource arrays, with
				// the saved shuffle and repeat modes.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio297818/playlist_779825_495624_297818";
				builder = builder.withTracks(this, R.array.Audio297818_track_files, R.array.Audio297818_track_titles, R.array.Audio297818_track_descriptions, R.array.Audio297818_track_types);
				builder.type = Playlist.PlaylistType.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is already loading or expanding, only a fresh start works out the
			// flags again; a restored state keeps its saved ones. If an expansion is running, the
			// refresh progress is shown again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio297818_track_types, R.array.Audio297818_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio297818_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
		// later overrides them with the swatch.
		applyThemeColors(-1);
	}

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog during a metadata fetch.
     * onPrepareDialog fills 2 and starts the fetch for 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag on OK or cancel keeps a later rotation
                                        // from opening the dialog again.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling while a task runs stops it and removes the dialog so
                                // the next showDialog(3) builds a new one.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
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

    /**
     * Pins share to the toolbar or removes it. The refresh item is kept only for playlists that
     * need it, and progress asked for earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater and menu to the base activity's own overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any metadata fetch and drops the service reference, so callbacks after destruction
	 * find a null service.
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
     * Handles menu actions; anything left unhandled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio297818.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, because expansion replaces the list and refreshList
            // scrolls back to the saved index.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items count as handled only when a playlist exists. The shuffle items
            // leave handled false, so super also sees them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Prefers the service's now-playing text while it is active, leaving out the no_track
            // placeholder, and adds the current item's uri if shareable. Otherwise it describes
            // this playlist's selected item, and as a last resort the theme's display name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        shareText = getNowPlayingText(selectedItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio297818.this, audioService.getClass()));
                }
                handled = true;
                break;
        }
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the list position and track state on each pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

    /**
     * For dialog 2 it copies the trackInfo strings into the views. For dialog 3 it starts the
     * metadata fetch for pendingItem that fits the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing title shows a placeholder instead of blank text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
					}
					// Each optional section (artist, album, year, shoutcast, description) shows
					// its heading, divider and text only when the string is non-empty, and is GONE
					// otherwise, so empty sections take no space.
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; scrolling before that would not reach the saved offset.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
                            }
                        }
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata over HTTP, unless isNewHtml rejects the
                // item's uri, in which case empty metadata is used with no network call.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // The callbacks may run off the UI thread, so each result is posted to
                        // handler. onTrackInfoReady then posts once more before it touches the
                        // dialogs.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(
                                new HttpFetchTask.HttpTaskCallbacks() {
                                    @Override
                                    public void onCancelled() {
                                        metadataTask = null;
                                        pendingItem = null;
                                        removeDialog(3);
                                    }

                                    @Override
                                    public void onDataReady(final IcyData icyData) {
                                        metadataTask = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                             @Override
                                                             public final void run() {
                                                                 onTrackInfoReady(item, TrackMetadata.fromIcyData(icyData));
                                                             }
                                                         }
                                            );
                                        }
                                    }

                                    @Override
                                    public void onDataNotReady(final String html) {
                                        metadataTask = null;
                                        if (!isNewHtml(html)) {
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                                 @Override
                                                                 public final void run() {
                                                                     pendingItem = null;
                                                                     removeDialog(3);
                                                                 }
                                                             }
                                                );
                                            }
                                        } else {
                                            lastBadHtml = html;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                                 @Override
                                                                 public final void run() {
                                                                     onTrackInfoReady(item, TrackMetadata.fromHtml(html));
                                                                 }
                                                             }
                                                );
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        metadataTask = null;
                                        pendingItem = null;
                                        if (handler != null) {
                                            handler.post(
                                                    new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            showingTrackInfo = false;
                                                            removeDialog(3);
                                                            Toast.makeText(Audio297818.this, R.string.streamed_metadata_task_failed, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                            );
                                        }
                                    }
                                }
                        );
                        // The task is stored before execute so the progress dialog's cancel
                        // handler can reach it.
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReady(item, TrackMetadata.empty());
                    }
                } else {
                    // Files and assets share one callback set. Metadata read from the file comes
                    // back either in IcyData.stationName or as plain text.
                    pendingItem = item;
                    HttpFetchTask.HttpTaskCallbacks fileCallbacks =
                            new HttpFetchTask.HttpTaskCallbacks() {
                                @Override
                                public void onCancelled() {
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }

                                @Override
                                public void onDataReady(final IcyData icyData) {
                                    metadataTask = null;
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        onTrackInfoReady(item, TrackMetadata.fromString(icyData.stationName));
                                                    }
                                                }
                                        );
                                    }
                                 }

                                @Override
                                public void onDataNotReady(final String txt) {
                                    metadataTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        onTrackInfoReady(item, TrackMetadata.fromString(txt));
                                                    }
                                                }
                                        );
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    metadataTask = null;
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        showingTrackInfo = false;
                                                        removeDialog(3);
                                                        Toast.makeText(Audio297818.this, R.string.file_track_metadata_task_failed, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                        );
                                    }
                                }
                            };
                    // Asset tracks are opened as file descriptors from the APK assets under the
                    // playlist folder.
                    if (item.isAsset()) {
                        AssetLoadTask loadTask = new AssetLoadTask(fileCallbacks);
                        metadataTask = loadTask;
                        try {
                            String filename = item.uri;
                            // Right after a rotation the playlist isn't loaded yet: its folder is this screen's.
                            String folder = playlist != null ? playlist.folder : "Audio297818";
                            // For example folder "Audio297818" and uri "a.mp3" give
                            // "Audio297818/a.mp3"; a null or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                showingTrackInfo = false;
                                                removeDialog(3);
                                                Toast.makeText(Audio297818.this, R.string.asset_load_audio_task_failed, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        // Other tracks are read by uri with FileLoadTask.
                        FileLoadTask urlTask = new FileLoadTask(fileCallbacks);
                        metadataTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so only a failure toast is
                // posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                                     @Override
                                     public final void run() {
                                         showingTrackInfo = false;
                                         Toast.makeText(Audio297818.this, R.string.audio_track_info_failure, Toast.LENGTH_LONG).show();
                                     }
                                 }
                    );
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the saved preferences each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode currentShuffle = getSavedShuffleMode();
				int currentShuffleId = currentShuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(currentShuffleId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentRepeat = getSavedRepeatMode();
				int currentRepeatId = R.id.repeat_mode_off;
				switch (currentRepeat) {
					case OFF :
						currentRepeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK :
						currentRepeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						currentRepeatId = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(currentRepeatId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * The request codes are the pendingType values given to requestPermissions, so a grant sets
     * the matching sound for pendingTrackIndex. The pending pair is cleared after every result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, an EXPANDED status expands again and a SAVED
     * status reloads the file, accepting it up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio297818_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog, fetch and title state for onCreate to restore. The scroll offset is read from
	 * the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    /**
     * Binds to AudioService with BIND_AUTO_CREATE and registers the three receivers. The null
     * checks make a repeated onStart safe, and onStop undoes each step.
     */
    @Override
    protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Binding uses the START action and the same PLAYER_TYPE value that play intents
			// carry.
			Intent intent = new Intent("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.audio.action.START", null, Audio297818.this, AudioService.class);
			intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Before the bind completes audioService may be null, which only disables the seek bar;
		// onServiceConnected calls updateSeekBar again.
		updateSeekBar();
	}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters receivers and drops cached views.
     */
    @Override
    protected void onStop() {
    	super.onStop();

    	if (playlistExpandable) {
			if (!Audio297818_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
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
		// Nulling trackTitleView makes the next updateSeekBar set the title from the service
		// again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the controls background alone. The icons are tinted again with the
	 * swatch title colour either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Works in the background through every playlist item, bringing cache entries in line with the
     * disk, the network and the service's player state. It returns true if any entry changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio297818 audio;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean cacheChanged = false;

            if (playlist != null && cacheService != null) {
                boolean hasConnection = NetworkState.isConnected();
                boolean hasWifi = NetworkState.isWifiConnected();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                    // When the service is on another list, an empty item is compared instead, so
                    // no track counts as the current one.
                    AudioItem audioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean isSameTrack;

                    int size = playlist.getCount();
                    for (int i=0; i<size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            isSameTrack = item.isSameAs(audioItem);

                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // update invalid partial cache file entries
                                if (cacheItem.available && !(hasConnection && isCacheFileOnDisk(uri))) {
                                    cacheService.setAvailable(uri, false);
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only on Wi-Fi, and only for remote tracks
                                // that are not live streams.
                                if (hasWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    // queued -- start download
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isSameTrack) {
                                        // service state does not match playlist
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state.
                            if (samePlaylist) {
                                if (isSameTrack) {
                                    // service is on this track
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            cacheChanged = true;
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            cacheChanged = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the availability check runs.
                    int size = playlist.getCount();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // update invalid partial cache file entries
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available && !(hasConnection && isCacheFileOnDisk(uri))) {
                                    cacheService.setAvailable(uri, false);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles playlist manager results: a load or expansion replaces this playlist, and a failed
     * load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // saved playlist loaded
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio297818_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved preferences override the modes stored in the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is redrawn, so the current index taken
                    // from the service is what the rows show. The file is then saved with the
                    // saved modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylistFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // The pause blink starts again if the service is paused on this list.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist not loaded
                expandPlaylist();
            } else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving. The expand request already asks the
                // manager to save afterwards, and the refresh progress is hidden.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio297818_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // saved playlist
            } else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.broadcast.ERROR".equals(action)) {
                // playlist manager error
                String status = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING :
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone set
            } else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.ERROR".equals(action)) {
                // set ringtone error
            }
        }
    }

	/**
	 * Shows AudioService broadcasts on the controls. Every broadcast is ignored unless the service
	 * is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.STATE_CHANGED".equals(action)) {
                    // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                    String state = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.STATE");
                    intent.getIntExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // During preparation the pause button shows at once and the time resets to
                        // zero, before the duration is known.
                        case Preparing :
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped :
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Stopping clears the title unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing :
                            // updateSeekBar sets the new duration and starts the progressUpdater
                            // loop again.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused :
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    // Rows are redrawn on every state change so the playing row's indicator
                    // follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int position = intent.getIntExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. While stopped, any other text
                    // is blanked unless the title already shows the placeholder.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

	/**
	 * The group id picks the action and the item id carries the row position, which
	 * onContextItemSelected relies on. The ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio297818_activity_title);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;
		// The item id is the playlist position, set when the menu was built; -1 goes to super.
		int position = menuItem.getItemId();
		if (position != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 go straight to the storage check when settings can already be
				// written. Otherwise they first prompt for write-settings access.
				case 1 :
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(1, position);
							break;
						}
						requestWriteSettingsPermission(1, position);
					}
					break;
				case 2 :
					if (notificationEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(2, position);
							break;
						}
						requestWriteSettingsPermission(2, position);
					}
					break;
				case 3 :
					if (alarmEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(3, position);
							break;
						}
						requestWriteSettingsPermission(3, position);
					}
					break;
				case 4 :
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String shareText = getNowPlayingText(item);
                                if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Setting pendingItem before showDialog(3) matters, because onPrepareDialog reads
				// it to start the fetch.
				case 6 :
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							item.type.isLiveStream();
							pendingItem = item;
							showDialog(3);
						}
					}
					break;
				// Groups 11 to 19 are not added by onCreateItemContextMenu; they use the same
				// group id and position convention. 11 queues a download with autoplay, through
				// the bound cache service or, when that is not bound, a DOWNLOAD intent.
				case 11 :
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true);
							} else {
								Intent intent = new Intent("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI", item.uri);
								intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Same as 11 but without autoplay.
				case 12 :
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI", item.uri);
							intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				// Cancelling works only through the bound cache service.
				case 13 :
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14 :
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15 :
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop apply only when the row is the service's current track in this
				// playlist.
				case 16 :
					if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17 :
					if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Restarting the current track seeks to 0 and resets its cached progress. For any
				// other row only the cached progress is reset, and the list redraws only if
				// something changed.
				case 18 :
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19 :
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item.uri);
								break;
							}
							Intent intent = new Intent("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
					break;
				// Unknown groups return super's result at once and skip handled = true.
				default :
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

    /**
     * Sets the chosen sound once WRITE_EXTERNAL_STORAGE is granted. The type doubles as the
     * request code, so onRequestPermissionsResult can map the result back.
     */
    private void saveWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio297818.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio297818.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is read when the button is clicked, not when
                                        // the dialog was built.
                                        ActivityCompat.requestPermissions(Audio297818.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio297818.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted: the sound is set at once and the pending pair cleared.
            switch (type) {
                case 1 :
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this app. The result comes back
     * through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The same click listener gets both buttons, and the which value tells them apart.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a granted right goes on to the storage permission
        // step; a refusal drops the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Clears the fetch state and, on the UI thread, closes the progress dialog, fills the
	 * trackInfo strings and opens dialog 2. For example, item title "Radio" with song "Hits"
	 * becomes "Radio", a blank line, then "Hits".
	 */
	void onTrackInfoReady(final AudioItem item, final TrackMetadata info) {
		pendingItem = null;
		metadataTask = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							if (info != null && info != TrackMetadata.empty()) {
								String NL = System.getProperty("line.separator");
								if (info.getSongTitle().length() > 0) {
									trackInfoTitle = item.title + NL + NL + info.getSongTitle();
								} else {
									trackInfoTitle = item.title;
								}
								// Online when status is non-zero, followed by four lines: current
								// and unique listeners, peak, max and bitrate.
								trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
										+ NL + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
										+ NL + getString(R.string.metadata_peak_listeners, info.peakListeners)
										+ NL + getString(R.string.metadata_max_listeners, info.maxListeners)
										+ NL + getString(R.string.metadata_bitrate, info.bitrate);
							} else {
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							// Artist, album and year are cleared so those sections stay hidden;
							// the description always comes from the item.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							isNewHtml(item.uri);
						}
					}
			);
		}
	}

	/**
	 * Gives the loaded playlist to the service while keeping the track the service is on. If the
	 * service holds an unrelated list, it returns early and the service keeps that list.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSame(loadedPlaylist)) {
						return;
					}
					// keep the track the service is on
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service list's own index is trusted only if it points at the service's
					// current item. Otherwise the item is looked up in the loaded list by identity
					// and then by uri.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = loadedPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// A track not found, index -1, leaves the loaded list's own current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			// This also runs when the service had no playlist, so a first load always reaches the
			// service.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False when there is no cache service or the uri is null or empty.
	 */
	private boolean isCacheFileOnDisk(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; play shows in every other
	 * case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * True only for a non-null value different from lastBadHtml. For example, with lastBadHtml
     * "x", both "x" and null give false.
     */
    private boolean isNewHtml(String html) {
        boolean retVal = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                retVal = true;
            }
        }
        return retVal;
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

	/**
	 * Before Android M the write-settings right is not needed, so this is always true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * One Toast is reused, so fast toggles replace its text instead of queueing toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * Sets the mode on this playlist and on the service's, then stores it in preferences. The
	 * service list is shuffled only when there is no local list or its tracks differ, so a shared
	 * list is not shuffled twice.
	 */
	private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = (playlist == null || !servicePlaylist.hasSameTracks(playlist));
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preference at once, so the next getSavedShuffleMode sees it.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service is told first so its next track choice follows the new mode. The value is also
	 * stored under REPEAT_MODE.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the drawable and tint it inactive; SHUFFLE keeps the
	 * drawable and only tints it active.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL :
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE :
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; the other modes use the plain repeat
	 * drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF :
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK :
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS :
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Works out activeColor from the swatch title colour, or from the toolbar theme when given -1.
	 * inactiveColor is then derived from it, and all control icons and time labels are tinted.
	 */
	private void applyThemeColors(int swatchTitleColor) {
		if (swatchTitleColor == -1) {
			int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			activeColor = swatchTitleColor;
		}
		// If the theme gives no toolbar_theme resource, inactive falls back to the active colour.
		inactiveColor = activeColor;
		int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

		ImageView icon = findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textview = findViewById(R.id.track_title);
		if (textview != null) {
			textview.setTextColor(activeColor);
		}
		textview = findViewById(R.id.time_current);
		if (textview != null) {
			textview.setTextColor(activeColor);
		}
		icon = findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textview = findViewById(R.id.time_total);
		if (textview != null) {
			textview.setTextColor(activeColor);
		}
	}

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String retVal;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                retVal = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                retVal = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                retVal = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return retVal;
    }

    /**
     * Passes the track to SetRingtoneService only when external storage is mounted and the index
     * is valid. Live streams are refused, and so are ringtones on devices without telephony.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes trackIndex current, takes the item from the adapter, and asks the service to play it.
     * Nothing is sent when the adapter has no item or the service is not bound.
     */
    private void playTrack(int trackIndex) {
		if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar show the new track's
			// title.
			trackTitleView = null;

			// If the service is not bound yet, the play intent doubles as the bind intent;
			// otherwise the seek bar is updated now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, with the playlist's player state and
	 * current track in this activity's own preferences.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeCurrent) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeCurrent);
		}
	}

    private void setTotalTime(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

	/**
	 * Asks the manager to load the saved playlist JSON. maxAge is in milliseconds, and the answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.action.LOAD", null, this, Audio297818_PlaylistManager.class);
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME", "Audio297818_playlist.json");
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.action.SAVE", null, this, Audio297818_PlaylistManager.class);
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME", "Audio297818_playlist.json");
		// The playlist is handed over before startService so the manager saves this instance.
		Audio297818_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist that has no tracks yet plus the track resource ids. The
	 * manager fills it, saves it, broadcasts PLAYLIST_EXPANDED, and the refresh progress shows
	 * meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Audio297818.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio297818_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio297818/playlist_779825_495624_297818";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio297818_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297818_track_files);
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297818_track_titles);
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297818_track_descriptions);
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297818_track_types);
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.FILENAME", "Audio297818_playlist.json");
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
	 * back to the saved list index.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio297818);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex",0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or is
				// paused on a different list.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default; valueOf throws for a stored name that is not a
	 * RepeatMode. The later fallbacks run only if no value was read.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme for the shuffle mode stored under PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Without a refresh item yet, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Looks up the seek bar again on each call, since onStop nulls it. Seeking is enabled only
	 * while the service holds this playlist; the max is set to the duration and the update loop
	 * starts if playing.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPos = audioService.getCurrentPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalPos = audioService.getDuration();
					if (totalPos != -1) {
						setTotalTime(TimeFormatter.format(totalPos));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only user drags seek, so the setProgress calls from the update
								// loop do not send seeks back to the service.
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingThisPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTime(TimeFormatter.format(progress));
									}
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {}
						}
				);

				// Play and pause buttons are switched after the bar is set up; the else branch
				// only disables the bar.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
}
