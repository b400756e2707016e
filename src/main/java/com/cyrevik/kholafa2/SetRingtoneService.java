package com.cyrevik.kholafa2;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: adds it to the MediaStore as
 * one, in the shared storage folder for that kind of sound, copies the track there, makes it the
 * default, and answers RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String BASE = "com.cyrevik.kholafa2.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(BASE + "AUDIO_ITEM");
        String folder = intent.getStringExtra(BASE + "AUDIO_FOLDER");
        int type = intent.getIntExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        Uri sound = null;
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            // Up to Android 9 the MediaStore is told the file's path; later it places the file
            // itself in the folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            } else {
                values.put(MediaStore.MediaColumns.DATA,
                        new File(Environment.getExternalStoragePublicDirectory(directory), name).getPath());
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
                    OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A track that could not be copied leaves no entry behind.
            if (sound != null) {
                getContentResolver().delete(sound, null, null);
            }
        }
        Intent broadcast = new Intent(BASE + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }
}
