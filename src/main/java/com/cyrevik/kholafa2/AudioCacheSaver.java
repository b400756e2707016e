package com.cyrevik.kholafa2;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap it is given to a file in the app's storage, and answers SAVED or ERROR
 * with the file name it was given.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cyrevik.kholafa2.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.cyrevik.kholafa2.extra.AUDIO_CACHE");
        String result = "ERROR";
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.save(out);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.cyrevik.kholafa2.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.cyrevik.kholafa2.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
