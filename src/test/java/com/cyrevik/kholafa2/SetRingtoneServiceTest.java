/*
 * Starts SetRingtoneService with extras under a shared key prefix, then uses StartedServices to
 * deliver the intent and idle the main looper until the service broadcasts, and reads the first
 * broadcast action as the outcome. For each of the ringtone, notification and alarm types it
 * checks three things: the type's default sound returns the asset's exact bytes, the matching
 * MediaStore flag is set, and the stored path lies under that type's standard folder. A missing
 * asset must end in the error action instead.
 */
package com.cyrevik.kholafa2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;

/**
 * SetRingtoneService started as the screens start it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Extras and broadcast actions both use this prefix, so it must match the names the service
     * reads and sends.
     */
    private static final String BASE = "com.cyrevik.kholafa2.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final StartedServices services = new StartedServices();

    private String set(String asset, int type) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(BASE + "AUDIO_ITEM", new AudioItem(asset, "Tone", "", AudioItem.TrackType.ASSET));
        intent.putExtra(BASE + "AUDIO_FOLDER", "audio");
        intent.putExtra(BASE + "RINGTONE_TYPE", type);
        // Clearing earlier broadcasts makes get(0) the reply to this start; without it, the second
        // type's loop would read the first type's action.
        shadowOf(app).clearBroadcastIntents();
        app.startService(intent);
        // Fails with a timeout after ten seconds if the service never broadcasts.
        services.until(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        return shadowOf(app).getBroadcastIntents().get(0).getAction();
    }

    @Test
    public void eachTypesDefaultSoundEndsUpAtTheCopiedTrack() throws Exception {
        byte[] track;
        try (InputStream in = app.getAssets().open("audio/track2.wav")) {
            track = in.readAllBytes();
        }
        // These three arrays are parallel. For example, i = 2 pairs TYPE_ALARM with IS_ALARM and
        // DIRECTORY_ALARMS.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals(BASE + "RINGTONE_SET", set("track2.wav", types[i]));

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(track, in.readAllBytes());
            }
            // The projection order fixes column 0 as the type's flag and column 1 as the file
            // path.
            try (Cursor row = app.getContentResolver().query(sound, new String[] {flags[i],
                    MediaStore.MediaColumns.DATA}, null, null, null)) {
                row.moveToFirst();
                assertEquals(1, row.getInt(0));
                // On failure, the path is shown as the message; for alarms it must contain
                // "/Alarms/track2".
                assertTrue(row.getString(1), row.getString(1).contains("/" + folders[i] + "/track2"));
            }
        }
    }

    @Test
    public void aMissingAssetEndsInError() {
        // The asset folder holds no missing.wav, so the error broadcast is what ends the wait.
        assertEquals(BASE + "ERROR", set("missing.wav", RingtoneManager.TYPE_ALARM));
    }
}
