/*
 * Drives the row context menu of both screens to set a track as ringtone, notification or alarm
 * sound, answering each step as a user and the host would: the write-settings confirm and settings
 * screen, then the storage rationale and runtime permission request. Grants are simulated through
 * the AppOps shadow and the shadow application. Outcomes are read from RingtoneManager's default
 * uri, the MediaStore row it points to, the copied file, the SetRingtoneService broadcasts, and
 * the screen's private pendingType field, which must be -1 whenever a step is refused. A last test
 * starts SetRingtoneService directly with an asset that does not exist.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row's context menu sets its track as the ringtone, notification or alarm sound, through the
 * write-settings and storage permission steps, and SetRingtoneService makes the copy the default.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String PACKAGE = "com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku";
	/**
	 * SetRingtoneService's broadcast actions and extras are this prefix plus a name.
	 */
	private static final String SERVICE = PACKAGE + ".SetRingtoneService.";
	private final Host host = new Host();

	/** The host's part: the system settings grant is the WRITE_SETTINGS app op (default until granted). */
	private void allowWriteSettings(boolean allowed) {
		// Sets the mode for this process's uid and package; MODE_DEFAULT counts as not granted.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE,
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
	}

	/** Launches a screen and waits for its track list (297818 shows it once expanded from the radio stand-in). */
	private Activity launch(Class<? extends Activity> screen) {
		Activity activity = host.launch(screen).get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Polls until the adapter exists and holds a row, since the radio list fills only after
		// its playlist is ready.
		host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		return activity;
	}

	private static String rowTitle(Activity activity, int row) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		// Returns "" for a row not yet laid out, so a waitFor can poll it without failing.
		return row < list.getChildCount() ? ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString() : "";
	}

	/** Long-clicks a row, as a user opens its context menu, and returns the menu's list. */
	private static ListView openRowMenu(Activity activity, int row) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		// The long click must be handled; the menu shows as a framework AlertDialog, not the
		// support one the confirm dialogs use.
		assertTrue(list.getChildAt(row).performLongClick());
		return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** The position of the menu entry with the title, or -1. */
	private static int indexOf(ListView menu, int entry) {
		// Entries are matched by their string resource text; -1 lets a test check that an entry is
		// absent.
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getContext().getString(entry).equals(menu.getItemAtPosition(i).toString())) {
				return i;
			}
		}
		return -1;
	}

	private void choose(ListView menu, int entry) {
		// An index of -1 makes performItemClick return false, so a missing entry fails here.
		assertTrue(shadowOf(menu).performItemClick(indexOf(menu, entry)));
		host.deliver();
	}

	private void chooseFromRowMenu(Activity activity, int row, int entry) {
		choose(openRowMenu(activity, row), entry);
	}

	/** Presses a button of the showing confirm dialog (0: cancels it, as back does) after checking its message. */
	private void answerConfirm(Activity activity, int message, int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		if (button == 0) {
			dialog.cancel();
		} else {
			dialog.getButton(button).performClick();
		}
		host.deliver();
	}

	/** The actions SetRingtoneService broadcast so far. */
	private List<String> serviceBroadcasts() {
		List<String> result = new ArrayList<>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			// Only actions under the SetRingtoneService prefix count, so other broadcasts are left
			// out.
			if (intent.getAction() != null && intent.getAction().startsWith(SERVICE)) {
				result.add(intent.getAction());
			}
		}
		return result;
	}

	private static void assertNothingPending(Activity activity) {
		// Reads the screen's private pendingType field; -1 means no ringtone request is waiting on
		// a permission step.
		assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingType"));
	}

	@Test
	public void notificationSoundIsSetFromTheRowMenuOnceTheHostGrantsSettingsAndStorage() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(false);
		Audio297815 activity = host.launch(Audio297815.class).get();
		// Row 1 is Middle tone; with write settings not allowed, choosing it opens the confirm
		// dialog first.
		chooseFromRowMenu(activity, 1, R.string.audio_context_menu_notification_sound);

		answerConfirm(activity, R.string.write_settings_permission_request, BUTTON_POSITIVE);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + PACKAGE, settings.getDataString());
		// The grant is given before returning RESULT_CANCELED, so the screen must check the grant
		// itself, not the result code, to go on.
		allowWriteSettings(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Storage permission is asked only after write settings is allowed.
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		host.deliver();

		// The default notification uri must point to a MediaStore row for Middle tone, flagged as
		// a notification and not a ringtone.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor entry = host.app.getContentResolver().query(sound, null, null, null, null)) {
			assertTrue(entry.moveToFirst());
			assertEquals("Middle tone", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
			assertEquals(0, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
			File copy = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			// The copy goes in the Notifications folder of external storage and matches the asset
			// byte for byte.
			assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
			try (InputStream asset = host.app.getAssets().open("Audio297815/tone_middle.wav")) {
				assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
			}
		}
		assertEquals(Arrays.asList(SERVICE + "RINGTONE_SET"), serviceBroadcasts());
	}

	@Test
	public void aRefusalOrCancelAtAnyStepSetsNothingAndClearsTheRequest() {
		Host.radio();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (Class<? extends Activity> screen : Arrays.asList(Audio297815.class, Audio297818.class)) {
			// Reset on each pass because the previous pass ended with the op allowed.
			allowWriteSettings(false);
			Activity activity = launch(screen);
			// The write-settings dialog: cancel, then back.
			chooseFromRowMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
			answerConfirm(activity, R.string.write_settings_permission_request, BUTTON_NEGATIVE);
			assertNothingPending(activity);
			chooseFromRowMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
			answerConfirm(activity, R.string.write_settings_permission_request, 0);
			assertNothingPending(activity);
			// Back from the settings screen without the grant.
			chooseFromRowMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
			answerConfirm(activity, R.string.write_settings_permission_request, BUTTON_POSITIVE);
			// Returning from settings without the grant must not go on to the storage request.
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
			assertNull(shadowOf(activity).getLastRequestedPermission());
			assertNothingPending(activity);
			// The storage rationale: cancel; then OK and the system's refusal.
			allowWriteSettings(true);
			// With the rationale flag set, the screen shows its own storage dialog before any
			// system request.
			shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
			chooseFromRowMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
			answerConfirm(activity, R.string.file_save_permission_request, BUTTON_NEGATIVE);
			assertNothingPending(activity);
			chooseFromRowMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
			answerConfirm(activity, R.string.file_save_permission_request, BUTTON_POSITIVE);
			PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[]{PackageManager.PERMISSION_DENIED});
			host.deliver();
			assertNothingPending(activity);
			// Cleared so the next screen's pass starts without the rationale.
			shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
		}
		assertEquals(new ArrayList<String>(), serviceBroadcasts());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void liveStreamsMissingStorageAndPhonelessRingtonesOnlyToast() {
		Host.radio();
		allowWriteSettings(true);
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity radio = launch(Audio297818.class);
		// Waits until row 1 holds the radio entry's title before opening its menu.
		host.waitFor(() -> rowTitle(radio, 1).equals("Stand-in Radio"));
		chooseFromRowMenu(radio, 1, R.string.audio_context_menu_alarm_sound);
		// A live stream only shows a toast, before any copy is attempted.
		assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

		// The phone goes away while the menu is open: the ringtone entry still there is refused,
		// and menus opened afterwards have none.
		ListView menu = openRowMenu(radio, 0);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		choose(menu, R.string.audio_context_menu_ringtone);
		assertEquals(radio.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// Menus built without a phone leave the ringtone entry out, so indexOf gives -1.
		assertEquals(-1, indexOf(openRowMenu(radio, 0), R.string.audio_context_menu_ringtone));

		// With storage removed, the notification choice only shows a toast; nothing reaches the
		// service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		chooseFromRowMenu(launch(Audio297815.class), 0, R.string.audio_context_menu_notification_sound);
		assertEquals("No storage is available to set the notification sound.", ShadowToast.getTextOfLatestToast());
		assertEquals(new ArrayList<String>(), serviceBroadcasts());
	}

	@Test
	public void serviceBroadcastsAnErrorForAMissingAsset() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An ASSET item naming a file not in the Audio297815 folder, with TYPE_ALARM as the
		// ringtone type.
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(AudioItem.TrackType.ASSET, "missing.wav", "Missing", ""))
				.putExtra(SERVICE + "AUDIO_FOLDER", "Audio297815")
				.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		host.deliver();
		List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
		Intent error = broadcasts.get(broadcasts.size() - 1);
		// The last broadcast must be ERROR, with a message naming the file, and no alarm sound is
		// set.
		assertEquals(SERVICE + "ERROR", error.getAction());
		assertTrue(error.getStringExtra(SERVICE + "ERROR_MESSAGE").contains("missing.wav"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}
}
