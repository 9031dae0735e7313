/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * the asset folder and the RingtoneManager type from the extras, and maps the type to a public
 * directory. setSound then copies the sound, registers it and makes it the default. Any
 * IOException, SecurityException or IllegalArgumentException becomes an error broadcast. It
 * carries the exception's message, or its toString when the message is null.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (an asset
 * of the playlist's folder, a file on the web or on the device) into the public directory of
 * that sound type, registers the copy with the MediaStore and makes it the default. Broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.RINGTONE_TYPE";
	private static final String EXTRA_ERROR_MESSAGE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.ERROR_MESSAGE";

	private static final String BROADCAST_RINGTONE_SET = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means TYPE_RINGTONE. Every type other than ringtone or notification
		// is filed under the alarms directory.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			default: // RingtoneManager.TYPE_ALARM
				directory = Environment.DIRECTORY_ALARMS;
				break;
		}
		try {
			setSound(item, folder, type, directory);
			Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
			// An intent filter matches only if it lists every category of the intent, so receivers
			// must declare CATEGORY_DEFAULT.
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(broadcast);
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			e.printStackTrace();
			sendError(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	/**
	 * Copies the track into the public directory (an Environment.DIRECTORY_* name), registers the
	 * copy with the MediaStore and makes it the default of the type.
	 */
	private void setSound(AudioItem item, String folder, int type, String directory) throws IOException {
		// The name comes from the last path segment of the uri: a uri ending in /tones/bell.mp3
		// gives bell.mp3. With no segment, the track title is used instead.
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null || fileName.length() == 0) {
			fileName = item.title;
		}
		// The type is guessed from the file extension and is null when the extension is unknown.
		String mimeType = URLConnection.guessContentTypeFromName(fileName);
		InputStream in;
		// Assets are opened relative to the playlist folder: folder sounds and uri bell.mp3 open
		// sounds/bell.mp3. Items that are neither assets nor remote are read from the file path of
		// their uri.
		if (item.isAsset()) {
			in = getAssets().open(folder + "/" + item.uri);
		} else if (item.isRemote()) {
			URLConnection connection = new URL(item.uri).openConnection();
			in = connection.getInputStream();
			// The server's Content-Type is used only when the name gave no type.
			if (mimeType == null) {
				mimeType = connection.getContentType();
			}
		} else {
			in = new FileInputStream(Uri.parse(item.uri).getPath());
		}
		ContentValues values = new ContentValues();
		// An empty or null title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// For the three RingtoneManager types, exactly one of these flags is true. IS_MUSIC is
		// false, so the copy isn't marked as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri soundUri;
		OutputStream out;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the MediaStore creates the file in the public directory, and
				// the copy is written through its entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// This writes through the entry's content uri, so no file path is needed.
				out = soundUri != null ? resolver.openOutputStream(soundUri) : null;
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The result of mkdirs is ignored, and a directory that already exists is fine.
				dir.mkdirs();
				String path = new File(dir, fileName).getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				// An entry left by an earlier copy of the same file is replaced.
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
				resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
				soundUri = resolver.insert(contentUri, values);
				// FileOutputStream overwrites any file of the same name in the directory.
				out = soundUri != null ? new FileOutputStream(path) : null;
			}
			// Either null is turned into an IOException, which onHandleIntent reports as an error
			// broadcast.
			if (soundUri == null || out == null) {
				throw new IOException("Unable to register " + fileName);
			}
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Copies in 8 KiB chunks until read returns -1 at the end of the input.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} catch (IOException e) {
				// A partial copy is not left registered.
				resolver.delete(soundUri, null, null);
				throw e;
			} finally {
				// The output is closed on every path, including after the entry is deleted. The
				// input is closed by the outer finally, so both streams are always released.
				out.close();
			}
		} finally {
			in.close();
		}
		// This runs only after a complete copy with both streams closed. If any earlier step
		// throws, the current default is left unchanged.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
	}

	/**
	 * Broadcasts ERROR with the default category and the message under ERROR_MESSAGE.
	 */
	private void sendError(String message) {
		Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(broadcast);
	}
}
