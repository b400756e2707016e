package com.cyrevik.kholafa2;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AudioCacheMap from a file in the app's storage and answers LOADED with it, or ERROR,
 * with the file name it was given. A file that doesn't exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cyrevik.kholafa2.extra.FILENAME");
        Intent broadcast = new Intent("com.cyrevik.kholafa2.AudioCacheLoader.broadcast.LOADED");
        try (InputStream in = openFileInput(fileName)) {
            broadcast.putExtra("com.cyrevik.kholafa2.extra.AUDIO_CACHE", AudioCacheMap.load(in));
        } catch (FileNotFoundException e) {
            broadcast.putExtra("com.cyrevik.kholafa2.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast.setAction("com.cyrevik.kholafa2.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.cyrevik.kholafa2.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
