/*
 * Service that is both bound and started, owning one MediaPlayer at a time and the Playlist given
 * to setPlaylist. Every new track goes through playTrack, which releases the old player,
 * broadcasts the track and now-playing text, and prepares a fresh player asynchronously. The
 * MediaPlayer callbacks then drive the state: onPrepared starts playback unless it was paused
 * meanwhile, onCompletion asks the playlist for the next track, and onError fails. setState
 * mirrors each state into playlist.playerState and broadcasts it. Callbacks from a released player
 * are ignored by comparing them against the player field.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.AdvanceSource;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.RepeatMode;
import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Clients bind to it for its state and send it
 * the play, pause, stop, next and previous actions with startService. Every change of state, track,
 * now-playing text or seek position, and every playback error, is broadcast.
 */
public class AudioService extends Service
implements MediaPlayer.OnPreparedListener
, MediaPlayer.OnCompletionListener
, MediaPlayer.OnErrorListener
, MediaPlayer.OnSeekCompleteListener {

	/** The states of the player. */
	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * START has no getter and is handled only in onBind; getPlayAction through getPreviousAction
	 * hand out the other five actions.
	 */
	private static final String ACTION_START = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.audio.action.START";
	private static final String ACTION_PLAY = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.audio.action.STOP";
	private static final String ACTION_NEXT = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.audio.action.PREVIOUS";

	/**
	 * Incoming intents supply only TRACK_INDEX and PLAYER_TYPE; the other extras go into
	 * broadcasts.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.ERROR_MESSAGE";

	/**
	 * sendAudioBroadcast adds CATEGORY_DEFAULT to each of these, so a receiver's filter must list
	 * that category to match.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.broadcast.ERROR";

	/**
	 * Position in milliseconds at which the next prepared track starts. It is used once, then
	 * reset to 0.
	 */
	public int startPosition;

	/** True when a START action resumes the playlist's current track by itself. */
	private boolean autoResume;

	/**
	 * Returned from every bind, whatever the action.
	 */
	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);

	private Playlist playlist;

	/** The item loaded in the player; it stays after a stop until another track is played. */
	private AudioItem currentItem;

	private MediaPlayer player;

	/** True once the player has finished preparing its track. */
	private boolean prepared;

	private PlayerState state = PlayerState.Stopped;

	/** The player type of the last intent that carried one, echoed in the state broadcasts. */
	private int playerType;

	@Override
	public IBinder onBind(Intent intent) {
		// Only START does more than return the binder. The system may reuse the first binder for
		// an equal intent, so a repeated bind need not reach onBind again.
		if (ACTION_START.equals(intent.getAction())) {
			handleStart(intent);
		}
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is used without a null check; with START_NOT_STICKY the system does not
		// restart the service with a null intent.
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			// The index defaults to 0, and play maps any invalid index to the first track.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
			// stop() releases the player and broadcasts Stopped. stopSelf then ends the started
			// state, but a bound client keeps the service alive.
			stopSelf();
		} else if (ACTION_NEXT.equals(action)) {
			// At the end of the play order (without ALL_TRACKS) nothing changes.
			if (playlist != null && playlist.next(AdvanceSource.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			// previous() decides whether there is a track to go back to; when it returns false,
			// nothing changes.
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player and, if it was active, broadcasts Stopped before the service is
		// destroyed.
		stop();
		super.onDestroy();
	}

	/**
	 * The START action (the screens bind with it): with auto resume on, a stopped player plays the
	 * playlist's current track from <code>startPosition</code>.
	 */
	private void handleStart(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// Needs auto resume on, no track loaded or playing, and a valid current index. Otherwise a
		// bind changes only the player type.
		if (autoResume && state == PlayerState.Stopped && playlist != null
				&& playlist.isValidIndex(playlist.getCurrentIndex())) {
			playTrack(playlist.getCurrentIndex());
		}
	}

	/**
	 * Plays the track at the index (the first track for an index outside the playlist). When that
	 * track is already loaded it goes on: a paused player resumes from its position.
	 */
	private void play(int trackIndex) {
		if (playlist == null || playlist.getCount() == 0) {
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			trackIndex = 0;
		}

		// Example: with the same item at index 3, a Paused player resumes; a Playing or Preparing
		// one only updates the current index. A different item, or a Stopped player, restarts
		// through playTrack.
		if (state != PlayerState.Stopped && AudioItem.areSame(playlist.getItem(trackIndex), currentItem)) {
			playlist.setCurrentIndex(trackIndex);
			if (state == PlayerState.Paused) {
				resume();
			}
		} else {
			playTrack(trackIndex);
		}
	}

	/**
	 * Makes the track at the index the playlist's current one and starts preparing it in a new
	 * player. Assets are opened from the playlist's folder, other tracks by their uri.
	 */
	private void playTrack(int trackIndex) {
		// playlist is not null-checked here; every caller checks it first.
		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}
		playlist.setCurrentIndex(trackIndex);

		// The old player is released before currentItem changes, so its late callbacks fail the
		// mediaPlayer != player checks.
		releasePlayer();
		currentItem = playlist.getItem(trackIndex);
		// Both broadcasts go out before preparing starts, so receivers see the new track while the
		// state is still the old one; Preparing follows below.
		sendAudioBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		sendAudioBroadcast(textIntent);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		// Listeners are set before this state change and data sources after it, so any setup
		// failure below goes from Preparing to Stopped through fail().
		setState(PlayerState.Preparing);

		try {
			if (currentItem.isAsset()) {
				// Example: folder "music" and uri "a.mp3" open music/a.mp3 from the assets.
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// MediaPlayer no longer needs the descriptor once setDataSource has returned.
					afd.close();
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Returns at once; playback begins in onPrepared, or onError reports the failure.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			fail();
		}
	}

	/** Continues a paused track: at once when prepared, else once preparing ends. */
	private void resume() {
		// When the track isn't prepared yet, returning to Preparing lets onPrepared start playback
		// when it arrives.
		if (prepared) {
			player.start();
			setState(PlayerState.Playing);
		} else {
			setState(PlayerState.Preparing);
		}
	}

	/** Pauses a playing track, or keeps a preparing one from starting when it is ready. */
	private void pause() {
		// Stopped and Paused states are left as they are.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		} else if (state == PlayerState.Preparing) {
			// No player call here: the player is still preparing, and onPrepared checks the state
			// before starting.
			setState(PlayerState.Paused);
		}
	}

	/** Stops and releases the player. */
	private void stop() {
		releasePlayer();
		// Only a real change is broadcast, so stopping twice sends a single Stopped.
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even when there was no player, so getCurrentPosition and getDuration return -1
		// afterwards.
		prepared = false;
	}

	/** Stops after a failed track and broadcasts the error. */
	private void fail() {
		// stop() runs first, so receivers see Stopped before ERROR; the message still names
		// currentItem, which stop() keeps.
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getNowPlayingText()));
		sendAudioBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Ignores callbacks from a player that playTrack has already released.
		if (mediaPlayer != player) {
			return;
		}
		prepared = true;
		// Example: startPosition 30000 seeks to 30 s before starting, and the seek later
		// broadcasts POSITION_CHANGED; zero or a negative value starts at the beginning.
		if (startPosition > 0) {
			player.seekTo(startPosition);
		}
		startPosition = 0;

		// A track paused while preparing stays paused.
		if (state == PlayerState.Preparing) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * Goes on by the playlist's repeat mode and play order: ONE_TRACK plays the track again,
	 * ALL_TRACKS plays the next one and wraps around, OFF plays the next one and stops after the
	 * last.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}
		// Playlist.next chooses the next track; false means playback ends here.
		if (playlist != null && playlist.next(AdvanceSource.COMPLETION)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Errors from an earlier player are swallowed.
		if (mediaPlayer == player) {
			fail();
		}
		// Handled: no completion follows.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		if (mediaPlayer == player) {
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			// Reports where the player actually landed, which may differ from the requested
			// position.
			intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
			sendAudioBroadcast(intent);
		}
	}

	/** Sets the state, keeps the playlist's copy in step and broadcasts it. */
	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// A playlist handed in later gets only the changes after that point, because
			// setPlaylist copies no state.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendAudioBroadcast(intent);
	}

	private void sendAudioBroadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a playlist; the loaded track, if any, goes on playing. */
	public void setPlaylist(Playlist playlist) {
		// The new playlist's playerState is not updated until the next setState, and its current
		// index need not match currentItem.
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** True while a track is preparing, playing or paused. */
	public boolean isActive() {
		return state != PlayerState.Stopped;
	}

	/** True when the loaded track comes over the network. */
	public boolean isStreaming() {
		// A REMOTE item with an http uri, or a STREAM with any uri.
		return currentItem != null && (currentItem.isRemote() || currentItem.type.isLiveStream());
	}

	/** The play position in milliseconds, or -1 before the track is prepared. */
	public int getCurrentPosition() {
		return player != null && prepared ? player.getCurrentPosition() : -1;
	}

	/** The length of the track in milliseconds, or -1 when not known. */
	public int getDuration() {
		return player != null && prepared ? player.getDuration() : -1;
	}

	/**
	 * Seeks the prepared track; before the track is prepared, the position is kept as the start
	 * position. A POSITION_CHANGED broadcast follows the seek.
	 */
	public void seekTo(int position) {
		// Before preparing finishes, the value goes to startPosition, which onPrepared applies
		// once; a later call before then overrides it.
		if (player != null && prepared) {
			player.seekTo(position);
		} else {
			startPosition = position;
		}
	}

	/** The title of the loaded track, or the "no track" text. */
	public String getNowPlayingText() {
		// A null or empty title both fall back to the no_track string.
		if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
			return currentItem.title;
		}
		return getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		// Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
