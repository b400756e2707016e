package com.cyrevik.kholafa2;

/**
 * When an interstitial ad runs the action it was shown for.
 */
public class ActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_ERROR = 2;
    public static final int ON_DISMISS = 3;
}
