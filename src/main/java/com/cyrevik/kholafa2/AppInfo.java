package com.cyrevik.kholafa2;

import android.content.Context;

/**
 * Names the app as the source of what it shares.
 */
public class AppInfo {
    /** The string resource of the app's name. */
    public static int getSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getSourceName(Context context, int sourceId) {
        return context.getString(sourceId);
    }
}
