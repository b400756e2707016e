/*
 * Turns the first descriptor passed to the task into a TrackInfo in doInBackground, then hands
 * that result to the InfoListener in onPostExecute, which may receive null.
 */
package com.cyrevik.kholafa2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, through its AssetFileDescriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoListener listener;

    public AssetInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
