/*
 * Drives the activity's context-menu entries that make a list tone the phone's ringtone,
 * notification sound or alarm sound. It checks the permission prompts, the MediaStore rows and the
 * system defaults that result. Every test starts with external storage mounted and a started
 * activity. allowWriteSettings sets the WRITE_SETTINGS app-op in the Robolectric shadow, so the
 * activity sees that permission as allowed or refused. Entries are picked per row through
 * Phone.entry: in these tests entry 1 leads to the ringtone, entry 2 to the notification sound and
 * entry 3 to the alarm. Success is read from RingtoneManager defaults and MediaStore queries.
 * Refusal is read from toasts and from no service having been started.
 */
package com.lannenix.free.ringtonenokia3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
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
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private Phone phone;
    private Audio163192 activity;

    @Before
    public void start() throws Exception {
        // Storage is mounted before the activity starts, so the storage check passes by default.
        // refusalsSetNothing unmounts it to reach the refusal path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone = new Phone();
        activity = phone.<Audio163192>start().get();
    }

    /**
     * MODE_ERRORED stands for a refused settings permission. The mode is set for this process's
     * uid and the activity's package.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneEntryAsksForSettingsThenStorageThenSetsTheTone() throws Exception {
        // With settings refused, choosing the ringtone entry on row 0 shows a dialog. Its positive
        // button starts the system write-settings screen for a result.
        allowWriteSettings(false);
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 0), 1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.pump();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The permission is granted before the result is delivered, so the activity moves on to
        // the second step, requesting WRITE_EXTERNAL_STORAGE.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Grants storage and reports the grant with request code 1. The pump then lets the tone be
        // copied and set.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        phone.pump();

        // The new default ringtone must point to a MediaStore row in the Ringtones folder, named
        // after the asset and flagged IS_RINGTONE.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        try (Cursor sound = activity.getContentResolver().query(ringtone, new String[]{
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(sound.moveToFirst());
            assertEquals("Ringtones", sound.getString(0));
            assertEquals("classic_ring.wav", sound.getString(1));
            assertEquals(1, sound.getInt(2));
        }
        // The copy must report as many bytes as the asset's length, so the whole file was written
        // and not just part of it.
        try (InputStream copy = activity.getContentResolver().openInputStream(ringtone)) {
            assertEquals(activity.getAssets().openFd("classic_ring.wav").getLength(), copy.available());
        }
    }

    /**
     * Returns the RELATIVE_PATH of the current default sound of the given type, or null when the
     * query finds no row.
     */
    private String folderOfDefault(int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        try (Cursor row = activity.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void notificationAndAlarmSoundsGoToTheirOwnFolders() {
        allowWriteSettings(true);
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 1 is set as the notification sound and row 2 as the alarm. Each lands in its own
        // folder, and the ringtone default stays unset because neither entry touches it.
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 1), 2));
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 2), 3));
        phone.pump();
        assertEquals("Notifications", folderOfDefault(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Alarms", folderOfDefault(RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aToneThatCannotBeReadSendsErrorAndLeavesNoMediaStoreEntry() throws Exception {
        allowWriteSettings(true);
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Saves a playlist whose only tone is a file path that does not exist, then starts a fresh
        // Phone so the new activity loads that playlist.
        Phone.savePlaylist(activity, Phone.tone("/sdcard/gone/gone_tone.wav", "Gone", AudioItem.TrackType.FILE));
        Phone gone = new Phone();
        Audio163192 app = gone.<Audio163192>start().get();
        // Entry 2 asks for that unreadable tone to be the notification sound.
        app.onContextItemSelected(Phone.entry(Phone.contextMenu(app, 0), 2));
        gone.pump();

        // The newest recorded broadcast must be the set-ringtone service's ERROR action.
        Intent sent = shadowOf(phone.app).getBroadcastIntents().get(shadowOf(phone.app).getBroadcastIntents().size() - 1);
        assertEquals("com.lannenix.free.ringtonenokia3310.SetRingtoneService.ERROR", sent.getAction());
        // No row named gone_tone.wav may be left in MediaStore, and the notification default stays
        // unset, so a failed copy leaves nothing behind.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"gone_tone.wav"}, null)) {
            assertEquals(0, rows.getCount());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsSetNothing() throws Exception {
        allowWriteSettings(true);
        // Storage has not been granted here. Reporting a denial with code 2 must not start any
        // service.
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 0), 2));
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(phone.app).peekNextStartedService());

        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted but storage unmounted, the notification entry stops at a
        // toast that names the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 0), 2));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With phone type NONE, the ringtone entry, number 1, is left out of the menu, so entry
        // returns null.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Phone.entry(Phone.contextMenu(activity, 0), 1));
        assertNull(shadowOf(phone.app).peekNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A STREAM tone cannot be set. On a fresh activity, the alarm entry shows the live-stream
        // toast and starts no service.
        Phone.savePlaylist(activity, Phone.tone("http://127.0.0.1:1/live", "Live", AudioItem.TrackType.STREAM));
        Audio163192 streams = new Phone().<Audio163192>start().get();
        streams.onContextItemSelected(Phone.entry(Phone.contextMenu(streams, 0), 3));
        assertEquals(streams.getString(R.string.unable_to_set_live_stream, streams.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(phone.app).peekNextStartedService());
    }
}
