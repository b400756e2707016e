package com.cyrevik.kholafa2;

import android.os.Environment;

/**
 * When the audio cache may work with files.
 */
public class CachePolicy {

    /** The cache lies on the shared storage, which must be mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept only while the storage they lie on is there. */
    public static boolean isCacheEnabled() {
        return isStorageAvailable();
    }

    /** Queued downloads start only when they have somewhere to go. */
    public static boolean isQueueEnabled() {
        return isCacheEnabled();
    }
}
