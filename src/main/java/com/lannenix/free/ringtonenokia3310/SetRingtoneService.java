package com.lannenix.free.ringtonenokia3310;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        int type = intent.getIntExtra("com.lannenix.free.ringtonenokia3310.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            directory.mkdirs();
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : item.hasWebUri() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(path)));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // A copy set before is registered anew.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri == null) {
                throw new IOException("The media store refused " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent out = new Intent("com.lannenix.free.ringtonenokia3310.SetRingtoneService." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(out);
    }
}
