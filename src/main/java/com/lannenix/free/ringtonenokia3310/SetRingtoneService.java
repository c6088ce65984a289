/*
 * Copies one tone into the shared ringtones, notifications or alarms folder chosen by the
 * requested RingtoneManager type, registers the copy in the media store as that kind of sound, and
 * makes it the default for that type. On Android Q and newer the media store creates the file and
 * supplies the output stream; before Q the file is written directly and its path is registered.
 * The broadcast action ends in RINGTONE_SET or, after any failure, ERROR.
 */
package com.lannenix.free.ringtonenokia3310;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a tone to the shared folder of its sound type, registers it with the media store and makes
 * it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.lannenix.free.ringtonenokia3310.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.SetRingtoneService.AUDIO_FOLDER");
        // Without a type the tone becomes the phone ringtone.
        int type = intent.getIntExtra("com.lannenix.free.ringtonenokia3310.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        Uri soundUri = null;
        try {
            // Any type other than alarm and notification goes to the ringtones folder.
            String directoryName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The copy keeps the last path segment of the tone's address, so tones/beep.mp3 gives
            // beep.mp3, and its mp3 extension gives the MIME type audio/mpeg.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name)));
            // Each flag is true only for its own type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder, and the copy is written into it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
                soundUri = getContentResolver().insert(contentUri, values);
                out = soundUri != null ? getContentResolver().openOutputStream(soundUri) : null;
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                directory.mkdirs();
                File file = new File(directory, name);
                // Before Q the file is opened before the media store insert, so a row is made only
                // once the file could be created.
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A copy registered before is registered anew.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{file.getAbsolutePath()});
                soundUri = getContentResolver().insert(contentUri, values);
            }
            // A null from insert or openOutputStream becomes an IOException, so the catch below
            // cleans up.
            if (soundUri == null || out == null) {
                throw new IOException("The media store refused " + name);
            }
            // Assets are looked up under the folder extra when it is non-empty, so folder tones
            // and uri beep.mp3 open tones/beep.mp3; web addresses are streamed and anything else
            // is read as a file path.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : item.hasWebUri() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // The default changes only after the whole tone has been copied.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
            // A failed copy leaves the media store as it was.
            if (soundUri != null) {
                // soundUri is null when insert failed or was never reached, so only a row made by
                // this call is deleted.
                getContentResolver().delete(soundUri, null, null);
            }
        }
        // The broadcast has no extras, so receivers learn only success or failure.
        Intent out = new Intent("com.lannenix.free.ringtonenokia3310.SetRingtoneService." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(out);
    }
}
