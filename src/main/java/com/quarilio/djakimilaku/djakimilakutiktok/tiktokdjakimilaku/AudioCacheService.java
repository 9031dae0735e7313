/*
 * Runs as an Android service that owns an in-memory audio cache map and exposes it through the
 * CacheListener methods, forwarding each call to the current map. Downloads are run by
 * FileDownloader, saving by AudioCacheSaver and loading by AudioCacheLoader. Each helper reports
 * back by broadcast to one of the three inner receivers, which update the map or the service's
 * state and re-announce the event under AudioCache actions. Loads and saves are tracked by file
 * name so that replies for other names are ignored. A request for a different cache file first
 * saves the open one and then loads the requested one when the saver replies. Status changes in
 * the map go out as a STATUS_CHANGE broadcast and also reach an optional listener; clients either
 * bind or send start commands.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheListener {
	/**
	 * Handles replies from AudioCacheLoader. Every branch acts only when the reply's file name
	 * equals loadingFilename, so replies to older or superseded loads are dropped. Each matching
	 * branch clears loading and loadingFilename so the same name can be loaded again.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					cacheFilename = filename;
					// The map carried in the broadcast replaces the current one outright; nothing
					// from the previous map is merged in. From now on cacheFilename names it, so
					// requestCache and onDestroy save under this name.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUDIO_CACHE");
					// If this load answers the queued request, the queue is cleared so the saver
					// receiver does not start the same load again.
					if (filename.equals(pendingFilename)) {
						pendingFilename = "";
					}
					// The new map needs its own listener; without it, status changes on the loaded
					// items would neither be broadcast nor reach the external listener. The wiring
					// is the same as in onCreate.
					cache.setListener(new Listener() {
						@Override
						public void onStatusChanged(String fileName, CacheState state) {
							broadcastStatus(fileName, state);
							if (listener != null) {
								listener.onStatusChanged(fileName, state);
							}
						}
					});
					// Re-announces the load under the AudioCache action, so clients only need to
					// listen to this service's broadcasts.
					Intent loaded = new Intent();
					loaded.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.broadcast.LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME", filename);
					sendBroadcast(loaded);
					loading = false;
					loadingFilename = "";
				}
			} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					sendCancelled(filename);
					loading = false;
					loadingFilename = "";
				}
			} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					sendError();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheSaver, matched on savingFilename in the same way as the
	 * loader. All three outcomes end the save the same way and then start any load queued by
	 * requestCache, so a cancelled or failed save still lets the switch to the requested file go
	 * ahead.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					Intent saved = new Intent();
					saved.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME", filename);
					sendBroadcast(saved);
					saving = false;
					savingFilename = "";
					// Example: with cacheFilename "a.dat", requestCache("b.dat") sets
					// pendingFilename to "b.dat" and saves "a.dat"; the SAVED reply for "a.dat"
					// arrives here and calls loadCache("b.dat").
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendCancelled(filename);
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendError();
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}

	}

	/**
	 * Mirrors FileDownloader progress into the map and re-broadcasts it. Events whose source URI
	 * is empty or not contained in the map are ignored, so downloads for unknown URIs leave the
	 * map untouched.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TO_PATH");
					cache.setStatus(fromUri, CacheState.DOWNLOADING);
					Intent downloading = new Intent();
					downloading.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI", fromUri);
					downloading.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TO_PATH", toPath);
					sendBroadcast(downloading);
				}
			}
			if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TO_PATH");
					// Availability is recorded before the DOWNLOADED status, so anything reacting
					// to the status change already finds the item available. AUTOPLAY is passed
					// through unchanged from the downloader's reply.
					cache.setAvailable(fromUri, true);
					cache.setStatus(fromUri, CacheState.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUTOPLAY", false);
					Intent downloaded = new Intent();
					downloaded.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.broadcast.DOWNLOADED");
					downloaded.addCategory(Intent.CATEGORY_DEFAULT);
					downloaded.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI", fromUri);
					downloaded.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TO_PATH", toPath);
					downloaded.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUTOPLAY", autoPlay);
					sendBroadcast(downloaded);
				}
			} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheState.CANCELLED);
				}
			} else if ("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.broadcast.ERROR".equals(action)) {
				// The variable first holds the source URI, which is used to find the item; only
				// after the item is marked ERROR is it reused for the downloader's message.
				String errorMessage = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI");
				if (errorMessage != null && errorMessage.length() > 0 && cache.contains(errorMessage)) {
					cache.setStatus(errorMessage, CacheState.ERROR);
					errorMessage = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.ERROR_MESSAGE");
					// When there is a message, the ERROR broadcast carries it in the FILE extra;
					// otherwise sendError sends the generic ERROR.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent error = new Intent();
						error.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILE", errorMessage);
						sendBroadcast(error);
					} else {
						sendError();
					}
				}
			}
		}
	}

	/**
	 * Optional external listener; it receives every status change from whichever map is current,
	 * right after the STATUS_CHANGE broadcast.
	 */
	private CacheListener.Listener listener;
	/**
	 * Name of the file the current map was loaded from. It is set only by a matching LOADED reply
	 * and is the save target when switching files or on destroy.
	 */
	private String cacheFilename = "";
	/**
	 * File name queued by requestCache while the open cache is being saved. It is loaded once that
	 * save ends and cleared when that load starts.
	 */
	private String pendingFilename = "";
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File name of the outstanding load. Replies for other names are ignored, and a second load of
	 * the same name is refused. It stays null until onCreate sets it; savingFilename plays the
	 * same role for saves.
	 */
	private String loadingFilename;
	private boolean loading;
	private AudioCacheSaverReceiver saverReceiver;
	private String savingFilename;
	private boolean saving;
	/**
	 * Must be an AudioCacheMap, because saveCache casts it in order to pass it as an intent extra.
	 */
	private CacheListener cache = new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler = new Handler();

	/**
	 * Hands the map to AudioCacheSaver, which replies by broadcast. An empty name or a name
	 * already being saved is skipped. A save under a different name starts even while another is
	 * running, and the newer name then takes over savingFilename.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME", filename);
			saving = true;
			savingFilename = filename;
			startService(intent);
		}
	}

	/**
	 * This and the other forwarding members pass the call to the current map. When the map is
	 * null, as after onDestroy, they return an empty item, an empty string, false or NONE instead.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public final void setListener(CacheListener.Listener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setStatusWithProgress(String uri, int progress, CacheState cacheState) {
		if (cache != null) {
			cache.setStatusWithProgress(uri, progress, cacheState);
		}
	}

	@Override
	public final void setStatus(String uri, CacheState cacheState) {
		if (cache != null) {
			cache.setStatus(uri, cacheState);
		}
	}

	@Override
	public final void setPath(String uri, String path) {
		if (cache != null) {
			cache.setPath(uri, path);
		}
	}

	@Override
	public final void setAvailable(String uri, boolean available) {
		if (cache != null) {
			cache.setAvailable(uri, available);
		}
	}

	/**
	 * Returns true when the item is already on disk or a download was started, and false for a
	 * null map, an empty URI or no network. The overwrite flag only decides whether the on-disk
	 * copy is checked; the downloader itself is always told OVERWRITE false.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Already downloaded: report it instead of fetching again
			if (!overwrite && cache.isCached(fromUri)) {
				String toPath = cache.getPath(fromUri);
				// A cache entry whose file is no longer on disk falls through to a fresh download.
				if ((new File(toPath)).exists()) {
					cache.setStatus(fromUri, CacheState.READY);
					Intent cached = new Intent();
					cached.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.broadcast.ALREADY_IN_CACHE");
					cached.addCategory(Intent.CATEGORY_DEFAULT);
					cached.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI", fromUri);
					cached.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TO_PATH", toPath);
					cached.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUTOPLAY", autoPlay);
					sendBroadcast(cached);
					return true;
				}
			}
			// The cache directory is created and the item is marked QUEUED and given its target
			// path before the downloader starts. The path sent is read back from the map, so the
			// map and the downloader agree on where the file goes.
			if (NetworkState.isConnected()) {
				cache.setStatus(fromUri, CacheState.QUEUED);
				(new File(cache.getCachePath())).mkdirs();
				String toPath = cache.generatePath(fromUri);
				cache.setPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI", fromUri);
				intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUTOPLAY", autoPlay);
				intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.OVERWRITE", false);
				// Responses typed text/html are listed as unacceptable, alongside an Accept header
				// that asks for audio.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Generic failure broadcast. The FILE extra is left empty, so receivers cannot tie it to a
	 * single item.
	 */
	final void sendError() {
		Intent intent = new Intent();
		intent.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * Sends the state as its enum name, so receivers must compare it against CacheState names.
	 */
	final void broadcastStatus(String filename, CacheState cacheState) {
		Intent intent = new Intent();
		intent.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.STATUS", cacheState.name());
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILE", filename);
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public final CacheState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public final String getPath(String uri) {
		return cache != null ? cache.getPath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public final String generatePath(String uri) {
		return cache != null ? cache.generatePath(uri) : "";
	}

	/**
	 * Starts AudioCacheLoader for the file and records it as loadingFilename so that the LOADED
	 * reply is accepted. An empty name or one already loading is refused; a running save does not
	 * hold the load back.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME", filename);
			loading = true;
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * filename must not be null, because length() is called on it unchecked.
	 */
	public final void requestCache(String filename) {
		// An empty name does nothing. With no cache open, the file is loaded at once; asking for
		// the file that is already open only clears any queued request.
		if (filename.length() > 0) {
			if (cacheFilename == null || cacheFilename.length() == 0) {
				loadCache(filename);
			} else {
				// Another cache is open: save it first, the requested one is loaded once saving ends
				if (!filename.equals(cacheFilename)) {
					pendingFilename = filename;
					saveCache(cacheFilename);
					// saveCache refuses a name already being saved, so repeated requests during
					// one save only replace the queued name.
					return;
				} else {
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * Only a running download is cancelled, by sending FileDownloader its CANCEL action for the
	 * URI; QUEUED and all other states are left alone. The result comes back as a CANCELLED
	 * broadcast that updates the item's status.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheState status = cache.getStatus(uri);
			if (status != CacheState.QUEUED) {
				if (status == CacheState.DOWNLOADING) {
					Intent intent = new Intent("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI", uri);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns false when the map is null, the name is empty, there is no network or the item isn't
	 * cached, and true otherwise. True means only that these checks passed; the file is deleted
	 * asynchronously and the outcome arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(final String filename) {
		boolean result = true;
		if (cache == null || filename == null || filename.length() <= 0 || !NetworkState.isConnected() || !cache.isCached(filename)) {
			result = false;
		} else {
			final String filePath = cache.getPath(filename);
			if (filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				if (file.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {

						@Override
						public final void onComplete(boolean success) {
							// After deletion the entry stays in the map, marked unavailable and
							// READY, so it can be downloaded again.
							if (success) {
								cache.setAvailable(filename, false);
								cache.setStatus(filename, CacheState.READY);
								Intent deleted = new Intent();
								deleted.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.broadcast.DELETED");
								deleted.addCategory(Intent.CATEGORY_DEFAULT);
								deleted.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI", filename);
								deleted.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.TO_PATH", filePath);
								sendBroadcast(deleted);
							} else {
								// Unlike sendError, this error carries a localized message naming
								// the path in ERROR_MESSAGE, plus the item in FILE.
								String errorMessage = getString(R.string.unable_to_delete_file, filePath);
								Intent error = new Intent();
								error.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.broadcast.ERROR");
								error.addCategory(Intent.CATEGORY_DEFAULT);
								error.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.ERROR_MESSAGE", errorMessage);
								error.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILE", filename);
								sendBroadcast(error);
							}
						}

					});
					deleteTask.execute(new String[]{filePath});
				} else {
					// When the file is already gone from disk, the entry is only reset, and no
					// DELETED broadcast is sent.
					cache.setAvailable(filename, false);
					cache.setStatus(filename, CacheState.READY);
				}
			}
		}
		return result;
	}

	final void sendCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a ServiceBinder wrapping this instance, through which they can call
		// its public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * From Android 13 the receivers are registered as not exported, so broadcasts from other apps
	 * don't reach them; older versions use the plain registration.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onCreate() {
		// A missing map or the AudioCacheMap.EMPTY constant is replaced with a fresh map before
		// the listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheListener.Listener() {
			@Override
			public void onStatusChanged(String uri, CacheState cacheState) {
				broadcastStatus(uri, cacheState);
				if (listener != null) {
					listener.onStatusChanged(uri, cacheState);
				}
			}
		});
		// Each receiver is created and registered only once, guarded by its null check. The saving
		// and loading state is reset together with its receiver, since nothing is in flight yet.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		// Saving and loading state is reset together with each receiver. This lets the saveCache
		// call below run for cacheFilename even if a save of that name was in progress.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		// Saves under cacheFilename; if no cache file was ever loaded, the name is empty and
		// saveCache does nothing. Afterwards the map is detached and dropped, so the forwarding
		// methods return their defaults.
		saveCache(cacheFilename);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// SAVE_CACHE and LOAD_CACHE fall back to a fixed default file name when FILENAME is
		// missing or empty. START and SET_ITEM do nothing here, and any other unknown action is
		// ignored. DOWNLOAD and DELETE pass their extras on, with OVERWRITE and AUTOPLAY
		// defaulting to false.
		String action = intent.getAction();
		if (!action.equals("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.action.START")) {
			if (action.equals("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					filename = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku_cache.dat";
				}
				saveCache(filename);
			} else if (action.equals("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					filename = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku_cache.dat";
				}
				loadCache(filename);
			} else if (!action.equals("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.action.DOWNLOAD")) {
					download(intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI"),
							intent.getBooleanExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.OVERWRITE", false),
							intent.getBooleanExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.AUTOPLAY", false));
				} else if (action.equals("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.AudioCache.action.DELETE")) {
					deleteItem(intent.getStringExtra("com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.extra.FROM_URI"));
				}
			}
		}
		// Not sticky: if the process is killed, the system does not recreate the service just to
		// resume it.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
}
