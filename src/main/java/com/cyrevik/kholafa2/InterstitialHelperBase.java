/*
 * Shows an interstitial and runs a caller-supplied action at the point chosen by getState():
 * before showing, after showing or a failed show, on error, or on dismiss. Subclasses supply
 * loading, the state and the actual showAd, and call onError or onDismissed from their ad
 * callbacks. Separately, static members keep one receiver for playback-state broadcasts. While
 * awaitingItem is set, that receiver captures the paused item into currentItem.
 */
package com.cyrevik.kholafa2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
   /**
    * Null means no receiver is registered; the register and unregister methods test this to avoid
    * double registration.
    */
   private static AudioServiceReceiver stateReceiver;
   static boolean awaitingItem,
      musicPaused;
   static AudioItem currentItem;
   static Context appContext;

   boolean enabled = true;

   private Runnable pendingAction;

   public static class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         if(intent != null) {
            final String action = intent.getAction();
            if("com.cyrevik.kholafa2.broadcast.STATE_CHANGED".equals(action)) {
               final String state = intent.getStringExtra("com.cyrevik.kholafa2.extra.STATE");
               switch(AudioService.PlaybackState.valueOf(state)) {
                  // Only the first Paused broadcast after awaitingItem is set stores an item,
                  // since the flag is then cleared; other states fall through untouched.
                  case Paused:
                     // Get the current audio item as soon as it is paused
                     if(awaitingItem) {
                        currentItem = intent.getParcelableExtra("com.cyrevik.kholafa2.extra.CURRENT_ITEM");
                        awaitingItem = false;
                     }
                     break;
               }
            }
         }
      }
   }

   static void registerStateReceiver(final Context context) {
      if(stateReceiver == null) {
         IntentFilter filter = new IntentFilter("com.cyrevik.kholafa2.broadcast.STATE_CHANGED");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         stateReceiver = new AudioServiceReceiver();
         // The receiver is bound to this context, and unregistering through one that did not
         // register it throws IllegalArgumentException, which is caught below.
         context.registerReceiver(stateReceiver, filter);
      }
   }

   static void unregisterStateReceiver(Context context) {
      if(stateReceiver != null) {
         try {
            context.unregisterReceiver(stateReceiver);
         } catch(IllegalArgumentException e) {
            new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
            e.printStackTrace();
         }
         // Cleared even if unregistering failed, so a later registerStateReceiver creates a fresh
         // receiver.
         stateReceiver = null;
      }
   }

   private void runPendingAction() {
      if(pendingAction != null) {
         pendingAction.run();
         // Cleared after running so the action runs at most once per show, however many callbacks
         // fire.
         pendingAction = null;
      }
   }

   protected abstract int getState();

   protected abstract void load();

   public final boolean show(final Activity activity, final Runnable action) {
      // Kept in a field so onError or onDismissed can run it later when the timing is deferred.
      pendingAction = action;
      if(getState() == ActionTiming.BEFORE_SHOW) {
         runPendingAction();
         AdHelper.afterInterstitial();
      }

      boolean shown = showAd(activity);
      // A failed show runs the action here whatever the timing. With BEFORE_SHOW the action
      // already ran and pendingAction is null, so only afterInterstitial is called again.
      if(shown == false || getState() == ActionTiming.AFTER_SHOW) {
         runPendingAction();
         AdHelper.afterInterstitial();
      }
      return shown;
   }

   protected abstract boolean canShow(Activity activity);

   protected void onClosed() {

   }

   protected final void onError() {
      // With ON_DISMISS timing, an error also runs the action.
      if(getState() == ActionTiming.ON_ERROR || getState() == ActionTiming.ON_DISMISS) {
         runPendingAction();
      }
      // Called for every error, whatever the timing.
      AdHelper.afterInterstitial();
   }

   protected abstract boolean isLoaded();

   protected final void onDismissed() {
      if(getState() == ActionTiming.ON_DISMISS) {
         runPendingAction();
      }
      AdHelper.afterInterstitial();
   }

   protected abstract boolean showAd(final Activity activity);
}
