/*
 * Runs a screen listing audio tracks above a control bar and drives a player service by intents.
 * The playlist is built at once from four parallel string-array resources, or requested from a
 * playlist-manager service whose load and expand results return as broadcasts. The activity binds
 * to the player in onStart and unbinds in onStop; while bound it hands over its playlist, sends
 * playback actions and mirrors the player's state broadcasts in the seek bar, buttons and title.
 * Shuffle and repeat choices live in shared preferences and are copied into both playlists.
 * Per-track context entries set ringtones after permission steps, share, show fetched track info
 * and manage cached downloads.
 */
package com.cyrevik.kholafa2;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrevik.kholafa2.CacheItem.CacheState;
import com.cyrevik.kholafa2.Playlist.PlaylistOrder;
import com.cyrevik.kholafa2.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Displays an audio playlist with player controls.
 */
public class Audio25025 extends AndromoActivity implements View.OnClickListener,
       PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Ids for the two managed dialogs built in onCreateDialog and filled in onPrepareDialog: 3 is
    * the spinner shown while a track's info is fetched, 2 shows the result. Any other id falls
    * through to the superclass.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_TRACK_INFO_PROGRESS = 3;
   
   /** Audio player service. */
   private AudioService audioService;
   /**
    * Set only by cacheConnection; while null, the download and delete menu actions start
    * AudioCacheService with an intent instead of calling it directly, and cache-file checks report
    * false.
    */
   private AudioCacheService audioCacheService;
   /**
    * serviceBound is true from onServiceConnected until onStop or a disconnect; audioService
    * itself is only dropped in onDestroy, so most checks for a usable player test audioService
    * rather than this flag.
    */
   private boolean serviceBound = false, cacheServiceBound;
   /**
    * Set just before bindService so onStart and playTrackAt do not bind again while the connection
    * is still pending; onStop unbinds when either flag is set, because the bindService call made a
    * binding even before onServiceConnected arrives.
    */
   private boolean serviceStartRequested = false;
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false; 
   }
   
   @Override
   protected boolean isDetailActivity() {
      return false;
   }
   
   /**
    * Copied into pendingAutoPlay at each creation, so while it is true every new instance of the
    * screen tries to start the first track.
    */
   private static boolean autoStartEnabled=true;
   /**
    * Shared by all instances; isParentReachable asks it whether the current theme is the
    * "material" one.
    */
   private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected boolean isParentReachable() {
      return parentHelper.hasTheme(Audio25025.this, "material");
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio25025_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }
   
   /**
    * -1 means not resolved; onCreate fills it once from AppInfo.getSourceId, and the share actions
    * pass it to AppInfo.getSourceName for their fallback text.
    */
   int appTheme = -1;

   /** Receive broadcasts from the service. */
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Each receiver is created and registered in onStart only while its field is null, and
    * unregistered and set back to null in onStop, so a non-null field means currently registered.
    */
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Carry a ringtone request across the permission dialogs: the code is 1 for ringtone, 2 for
    * notification sound and 3 for alarm, matching the context-menu group ids, and the index is the
    * playlist row. -1 in both means nothing is pending; every refusal or completed request resets
    * both.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;

   /**
    * The currently selected playlist (of 1 or more tracks), either
    * dynamically created from a list of resources, or deserialized
    * from a JSON file.
    */
   private Playlist playlist;
   /**
    * Cleared when the cache service disconnects.
    */
   private CacheLoader cacheServiceProxy;
   /**
    * Background cache pass; onStop cancels it and drops the reference.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Created lazily by showToast and reused, so a new message replaces the text of the one already
    * on screen.
    */
   private Toast toast = null;

   private SeekBar seekBar;
   private TextView currentTimeView, totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton, pauseButton;
   /**
    * Start as a mostly opaque white; applyColorTheme replaces both, and the shuffle and repeat
    * indicators switch between them to show on and off.
    */
   private int accentColor=0xdfffffff, inactiveColor=0xdfffffff;
   private int toolbarColor;
   
   /**
    * needRefreshAction keeps the refresh item in the options menu and is set for expandable
    * playlists. startProgressWhenReady records a spinner request made before that menu item
    * existed; onCreateOptionsMenu honours it. Both survive recreation through the saved bundle.
    */
   private boolean needRefreshAction, startProgressWhenReady;
   /**
    * playlistExpandable means the list comes from the playlist manager rather than straight from
    * resources. pendingAutoPlay asks for the first track to start once both the playlist and the
    * player are available; onServiceConnected or refreshList, whichever finds both first, clears
    * it.
    */
   private boolean playlistExpandable, pendingAutoPlay;
   
   /**
    * Last text passed to setTrackTitle; kept across recreation and compared with the no_track
    * string to decide whether a stopped player should blank the title.
    */
   private String statusText;
   private boolean ringtoneEnabled=true, notificationEnabled=true, alarmEnabled=true,
      shareEnabled=true, shareMenuVisible=true;
   
   /**
    * Read from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   
   protected RecyclerView recyclerView;
   protected LinearLayoutManager linearLayoutManager;
   
   private MenuItem refreshMenuItem;
   
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingInstance;
   /**
    * Track-info dialog state. The strings are the dialog's contents and are saved in the bundle so
    * a recreated dialog shows the same text; trackInfoScrollY is the description's scroll offset.
    * pendingTrackInfoItem is the track whose info is being fetched and trackInfoTask the running
    * fetch; both are cleared when the fetch ends or is cancelled.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   AudioItem pendingTrackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * URI of the last live stream whose info page failed to load, so the next request for it skips
    * the fetch; volatile because fetch-task callbacks may write it from a thread other than the
    * one reading it.
    */
   volatile String lastBadHtml; 
   
   /**
    * Built with the activity on the main thread, so runnables that fetch callbacks post here run
    * on the UI thread where dialogs and toasts can be touched.
    */
   private final Handler handler = new Handler();
   
   /**
    * Builds the controls and list, restores track-info and refresh state from a saved bundle, then
    * obtains the playlist. When the playlist manager is idle the playlist is either loaded through
    * it (expandable case) or built immediately; when the manager is busy nothing is requested and
    * the list arrives later by broadcast.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setToolbarTitle(R.string.Audio25025_activity_title); 

      // The control bar lives in a stub; with the inflated id set to NO_ID the inflated root keeps
      // the id from its own layout instead of taking one from the stub.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Initialize controls.
      if (playButton == null) {
         // Buttons are looked up here and cached in fields; updateControlVisibility looks them up
         // again if still null. Every control routes to onClick, which dispatches on view id, and
         // each null check lets a layout leave a control out.
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      
      ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }
      ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Declares that adapter changes never resize the list itself, letting RecyclerView avoid
      // re-measuring on data changes.
      recyclerView.setHasFixedSize(true);
      
      // use a linear layout manager
      linearLayoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(linearLayoutManager);
      
      // Resolved once; a value other than -1 is kept.
      if (appTheme == -1) {
         appTheme = AppInfo.getSourceId(this);
      }
      // Keys here must match those written in onSaveInstanceState, including the "LastBad7Html"
      // spelling. A restored status text is pushed straight back into the title view.
      if (bundle != null) {
         showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         lastBadHtml = bundle.getString("LastBad7Html");
         pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
         trackInfoTitle = bundle.getString("TrackInfoTitle");
         trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         trackInfoArtist = bundle.getString("TrackInfoArtist");
         trackInfoYear = bundle.getString("TrackInfoYear");
         trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         trackInfoDescription = bundle.getString("TrackInfoDescription");
         trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         statusText = bundle.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }

      // Reset on every creation, including recreation after rotation.
      pendingAutoPlay = autoStartEnabled;
      // A busy manager means a load or expansion started earlier is still running; its result
      // broadcast will deliver the playlist, so none is requested here.
      if (!Audio25025_PlaylistManager.isLoadingOrExpanding(Audio25025.this)) {
         // Expandable playlists are loaded by the playlist manager,
         // others are built right away from the resources.
         playlistExpandable = Playlist.isExpandable(
            Audio25025.this, R.array.Audio25025_track_types, R.array.Audio25025_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // A maximum age of 0 is passed while a track-info dialog is showing or being fetched;
            // otherwise 86,400,000 ms, which is 24 hours. The loaded list arrives through the
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            long maxAge = showingTrackInfo || pendingTrackInfoItem != null? 0 : 86400000L;
            loadPlaylist(maxAge);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio25025.this);
            // The same key is given in expandPlaylist, so a list built here and one expanded by
            // the manager carry the same key.
            builder.key = "Audio25025/playlist_242598_62321_25025";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(Audio25025.this,
                     R.array.Audio25025_track_files, R.array.Audio25025_track_titles,
                     R.array.Audio25025_track_descriptions, R.array.Audio25025_track_types);
            resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
            // Order and repeat mode come from the saved preferences, so a newly built list starts
            // with the user's last choices; refreshList then attaches it to the adapter.
            resourceBuilder.order = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.activityClassName = getClass().getName();
            playlist = resourceBuilder.build();
            refreshList();
         }
      } else {
         // Only on a fresh start are these computed here; after recreation the restored bundle
         // values stand.
         if (bundle == null) {
            playlistExpandable = Playlist.isExpandable(
               Audio25025.this, R.array.Audio25025_track_types, R.array.Audio25025_track_files);
            needRefreshAction = playlistExpandable;
         }
         // Shows the spinner, or defers it until the menu exists, while an expansion is in
         // progress.
         if (Audio25025_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // Set volume control behavior.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Load ads into the content ad layout.
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.setup(Audio25025.this, adLayout);
      
      // Save display rotation.
      final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      // The current rotation is recorded in lastRotation.
      Display activeDisplay = windowManager.getDefaultDisplay();
      if (activeDisplay != null) {
         lastRotation = activeDisplay.getRotation();
      }
      
      // -1 tells applyColorTheme to take the text color from the toolbar theme, since no swatch
      // color is known yet.
      applyColorTheme(-1);
   } // end fun
   
   private int lastRotation = -1;

   /**
    * Connection to the player. On connect it takes the service from the binder, refreshes the seek
    * bar and reconciles playlists: an empty player receives this screen's playlist; a player
    * already holding the same tracks becomes the source, and this screen adopts its instance so
    * both share one current index and order; a player on some other playlist keeps it.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      /** Connect to the service. */
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder carries a reference to the service object; dereferencing it gives direct
         // method access to the player.
         audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
            updateSeekBar();
            // A paused player makes the elapsed time blink, as the Paused state broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               startTimeBlink();
            }

            // Sync to the player state.
            if (playlist != null && audioService != null) {
               Playlist currentPlaylist = audioService.getPlaylist();
               if (currentPlaylist == null || currentPlaylist.size() == 0) {
                  // Player has no playlist or is empty, set it to match ours.
                  audioService.setPlaylist(playlist);
                  // Clears the player's resume offset and resume flag for the handed-over list.
                  audioService.resumeOffset = 0;
                  audioService.setResume(false);
               } else if (playlist.isSameAs(currentPlaylist)) {
                  // Player has the same playlist/tracks as this screen.
                  playlist = currentPlaylist;
                  audioService.resumeOffset = 0;
                  audioService.setResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(currentPlaylist);
                  }
               }
               // Autoplay is consumed here when refreshList has not already done it; index 0 is
               // started regardless of the list's current index.
               if (pendingAutoPlay) {
                  playTrackAt(0);
                  pendingAutoPlay = false;
               }
            } // end if audioService/playlist are not null
            // Sync with the player state, in case the service was already going.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
      } // end fun onServiceConnected

      /** Disconnect from the service. */
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };
   
   /**
    * Connection to the cache service; on connect the service is switched to the cache file named
    * for this screen.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      /** Connect to the cache service. */
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
         cacheServiceBound = true;
         audioCacheService.switchCache("Audio25025_cache.dat");
      }

      /** Disconnect from the cache service. */
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Clears the flag and cacheServiceProxy; audioCacheService itself keeps its reference.
         cacheServiceBound = false;
         cacheServiceProxy = null;
      }
   };
   
   @Override
   protected Dialog onCreateDialog(int id) {
      // Builds the managed dialogs. The spinner's cancel listener stops the fetch, and the info
      // dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll position.
      Dialog dialog;
      
      switch (id) {
      case DIALOG_TRACK_INFO_PROGRESS:
         final ProgressDialog progress = new ProgressDialog(this);
         progress.setMessage(getString(com.cyrevik.kholafa2.R.string.getting_track_info));
         progress.setIndeterminate(true);
         progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               // Cancelling the task and clearing pendingTrackInfoItem means a late success
               // callback finds no pending item; removeDialog discards the spinner so the next
               // request builds a fresh one.
               if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(DIALOG_TRACK_INFO_PROGRESS);
               }
            }
         });
         dialog = progress;
         break;
      case DIALOG_TRACK_INFO:
         LayoutInflater inflater = LayoutInflater.from(this);
         // Inflated without a parent because the AlertDialog supplies its own container.
         this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int button) {
                  // Both closing paths clear the flag, so the saved state no longer records the
                  // dialog as open and onPrepareDialog will not refill it.
                  showingTrackInfo = false;
               }               
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }               
            })
            .create();
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }
      return dialog;
   }
     
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflates the options menu and trims it: share is pinned to the toolbar with an icon or
      // removed, and refresh is kept only when needRefreshAction is set. The kept refresh item is
      // stored so showRefreshAction can attach a spinner to it, and a spinner requested before the
      // menu existed is shown now.
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      
      if (this.shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }
   
   @Override
   protected void onDestroy() {
      // The fetch task is cancelled and the pending item cleared; the player reference is dropped
      // here rather than in onStop.
      super.onDestroy();
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
      case R.id.share: {
         // Share text prefers the player's now-playing text and, for a public track, its URI; with
         // no player track it describes the list's current item; with neither it names the app.
         // For now-playing text "Song A" and a public URI u, the result is the listening_to string
         // formatted with "Song A", then a space and u. The no_track placeholder is never used as
         // a title.
         String text = "";
         if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0
                  && !trackTitle.equals(getString(R.string.no_track))) {
               text = getString(R.string.listening_to, trackTitle);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasPublicUri()) {
               if (text.length() > 0) {
                  text = text + " ";
               }
               text = text + currentItem.uri;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildNowPlayingText(playlist.getCurrentItem());
         }
         String shareText = text.length() == 0
            ? getString(R.string.listening_to, AppInfo.getSourceName(Audio25025.this, appTheme))
            : text;
         Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
         startActivity(shareIntent);
         handled = true;
         break;
      }
      case R.id.stop:
         // Stop goes to the player as an intent carrying its stop action; nothing happens before
         // the player is connected.
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, Audio25025.this, audioService.getClass()));
         }
         handled = true;
         break;
      case R.id.refresh:
         // Saves the scroll position, then asks the manager to expand the list again; the spinner
         // shows until the expanded or error broadcast arrives.
         saveListPosition();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.shuffle_mode_on:
         // Shuffle items leave handled false, so the superclass also sees the item after the mode
         // is applied.
         setShuffleMode(PlaylistOrder.SHUFFLE, null);
         handled = false;
         break;
      case R.id.shuffle_mode_off:
         setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.repeat_mode_off:
         // Repeat items count as handled only when a playlist exists; without one they fall
         // through to the superclass untouched.
         if (playlist != null) {
            setRepeatMode(RepeatMode.OFF, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if (playlist != null) {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_all:
         if (playlist != null) {
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.goto_current_track:
         // Always answers with the no-current-track message.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      default:
         handled = false;
         break;
      }
      // The superclass is consulted only for items not handled above.
      return handled || super.onOptionsItemSelected(item);
   }
   
   /**
    * Maps one of the three RingtoneManager types to its user-facing label; any other value throws,
    * and callers pass only those three.
    */
   private String getSoundTypeName(int ringtoneType) {
      switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
         return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
         return getString(R.string.alarm_sound);
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
   }
   
   private void setAsSound(int itemIndex, int type) {
      // Checks run in order and the first failure shows a toast: external storage mounted, a
      // playlist present, a valid row, not a live stream, and for ringtones a telephony-capable
      // device. When all pass, SetRingtoneService receives the item, the playlist's asset folder
      // and the sound type, and reports back by broadcast.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem selectedItem = playlist.isValidIndex(itemIndex)?
               playlist.getItem(itemIndex) : null;
            if (selectedItem != null) {
               if (selectedItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(
                     R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
               } else if (!isTelephonyAvailable()
                  && type == RingtoneManager.TYPE_RINGTONE) {
                  // Ringtones are only set on devices with telephony.
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  final Intent intent = new Intent(this, SetRingtoneService.class);
                  // Extra keys are full-name strings that SetRingtoneService must read with
                  // exactly the same text.
                  intent.putExtra("com.cyrevik.kholafa2.SetRingtoneService.AUDIO_ITEM", selectedItem);
                  intent.putExtra("com.cyrevik.kholafa2.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                  intent.putExtra("com.cyrevik.kholafa2.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();            
         }
      } else {
         Toast.makeText(this, getString(
            R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
            Toast.LENGTH_LONG).show();
      }
   }
   
   /** Respond to clicks on the player controls. */
   @Override
   public void onClick(View v) {
      // Dispatches on view id. Prev and next go to the player only when it holds this screen's
      // tracks; otherwise they just move the current track in the local list.
      if (v != null) {
         final int viewId = v.getId();
         
         if (viewId == R.id.play) {
            if (audioService != null) {
               // Play hands the current playlist to the player every time, then asks it to play
               // the list's current index, or 0 without a playlist, with player type 0.
               audioService.setPlaylist(playlist);
               audioService.resumeOffset = 0;
               final Intent intent = new Intent(audioService.getPlayAction(), null, Audio25025.this, audioService.getClass());
               intent.putExtra("com.cyrevik.kholafa2.extra.TRACK_INDEX", 
                  playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.cyrevik.kholafa2.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (viewId == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, Audio25025.this, audioService.getClass()));
            }
         } else if (viewId == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, Audio25025.this, audioService.getClass()));
            }            
         } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getRewindAction(), null, Audio25025.this, audioService.getClass()));
            } else if (playlist != null) {
               // The local list's current index moves back one and the adapter redraws; nothing is
               // played.
               playlist.previous();
               // Refresh selected item display.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Audio25025.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getSkipAction(), null, Audio25025.this, audioService.getClass()));
            } else if (playlist != null) {
               // Like previous, the local current index advances, here with AdvanceMode.MANUAL,
               // and nothing is played.
               playlist.next(Playlist.AdvanceMode.MANUAL);
               // Refresh selected item display.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Audio25025.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL counts as
            // shuffled and turns shuffle off.
            if (this.getShuffleMode() == PlaylistOrder.SEQUENTIAL) {
               this.setShuffleMode(PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving the mode and
            // toasting the new state.
            final RepeatMode mode = this.getRepeatMode();
            switch (mode) {
            case OFF:
               // Repeat current track...
               setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               // Repeat all songs...
               setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               // Turn repeat off...
               setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      } // end if v not null   
   }
   
   private boolean isPlayingCurrentPlaylist() {
      // True only when the player exists and holds a playlist with the same tracks as this
      // screen's, as judged by isSameAs; most player controls and every state broadcast are gated
      // on it.
      return audioService != null && playlist != null
         && playlist.isSameAs(audioService.getPlaylist());
   }
   
   private boolean isNewHtml(String html) {
      // True for any non-null URI other than the last one whose page failed. After a failure for
      // stream s, isNewHtml(s) is false and the next request opens the dialog from empty metadata
      // without fetching; a null URI is never new.
      return html != null && !html.equals(lastBadHtml); 
   }
   
   /** Check whether the cached file for the given URI exists. */
   private boolean cacheFileExists(String uri) {
      // False when the cache service is not connected or the URI is empty; otherwise checks for a
      // file at the path the service gives for the URI.
      return audioCacheService != null && uri != null && uri.length() > 0
         && new File(audioCacheService.getFilePath(uri)).exists();
   }
   
   void showTrackInfo(final AudioItem item, final IcyMetadata metadata) {
      // Called from fetch callbacks, so task state is cleared at once and the dialog work is
      // posted to the UI thread. Stream metadata adds its title below the track title and a block
      // of status, listener counts and bitrate; artist, album and year are blanked.
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable(){
            @Override
            public void run() {
               removeDialog(DIALOG_TRACK_INFO_PROGRESS);
               final String lineSeparator = System.getProperty("line.separator");
               // Compared by reference with what IcyMetadata.empty() returns; null and that value
               // both show only the item's title.
               if (metadata == null || metadata == IcyMetadata.empty()) {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               } else {
                  if (metadata.getTitle().length() > 0) {
                     // For item title "Radio" and metadata title "Song", the title becomes
                     // "Radio", two line separators, then "Song".
                     trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle(); 
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // Any non-zero status reads as online, zero as offline.
                  final String status = (metadata.status != 0)? 
                     getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                  trackInfoShoutcast =
                     status + lineSeparator +
                     getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                     getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                     getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                     getString(R.string.metadata_bitrate, metadata.bitrate);
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A fresh dialog starts its description at the top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(item.uri);
            }
         });
      }
   }
   
   /** Ask the user for consent.  Run task later if approved. */
   private void handleSetSoundPermission(int requestCode, int itemIndex) {
      // Stores the request in the pending fields, then ensures storage write permission. Without
      // it, either an explanation dialog leads to the system request or the request is made at
      // once; the answer arrives in onRequestPermissionsResult with the same code. With permission
      // held, the action runs now: 1 ringtone, 2 notification, 3 alarm, any other code nothing.
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), 
               new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int button) {
                  switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                     // User agreed; onRequestPermissionsResult() runs the pending action.
                     ActivityCompat.requestPermissions(Audio25025.this,
                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingRequestCode);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     // User refused to grant permission.
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                     break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // User refused to grant permission.
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
      } else {
         // Permission has already been granted, so just
         // continue with the original operation.
         switch (requestCode) {
         case 1: 
            setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }
         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }            
   }
   
   /** Check if phone or other telephony support is available. */
   private boolean isTelephonyAvailable() {
      // A missing TelephonyManager counts as available; only a reported phone type of NONE
      // disables ringtone options.
      final TelephonyManager telephonyManager = 
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
   
   /** Build the context menu for a track. */
   @Override
   public final void onCreateItemMenu(final ContextMenu menu, final int position) {
      // Each entry's group id names the action and its item id is the row position, which
      // onContextItemSelected decodes. Track info appears only for a non-null item; ringtone needs
      // both its flag and telephony; notification, alarm and share follow their flags. Nothing is
      // added for an invalid position.
      if (playlist != null && playlist.isValidIndex(position)) {
         final AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && isTelephonyAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      } // end if playlist is not null
   } // end fun populateTrackMenu   
   
   @Override
   protected void onPause() {
      super.onPause();
      // The list position is stored on every pause so refreshList can scroll back to it later.
      saveListPosition();
      retainingInstance = false;
   }
   
   /** Fill in the track info dialogs before they are shown. */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // The info dialog gets its title, falling back to the no-title string, and shows artist,
      // album, year, stream and description each with heading and divider only when its text is
      // non-empty, hiding all three otherwise. The spinner instead starts the fetch for
      // pendingTrackInfoItem.
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView label;
            View heading, line;
            TextView text;
            
            label = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (label != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  label.setText(trackInfoTitle);
               } else {
                  label.setText(getString(R.string.track_has_no_title));
               }
            }
            
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) { heading.setVisibility(View.VISIBLE); }
               if (line != null) { line.setVisibility(View.VISIBLE); }
               if (text != null) {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) { heading.setVisibility(View.GONE); }
               if (line != null) { line.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }
            
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) { heading.setVisibility(View.VISIBLE); }
               if (line != null) { line.setVisibility(View.VISIBLE); }
               if (text != null) {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) { heading.setVisibility(View.GONE); }
               if (line != null) { line.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }
            
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) { heading.setVisibility(View.VISIBLE); }
               if (line != null) { line.setVisibility(View.VISIBLE); }
               if (text != null) {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) { heading.setVisibility(View.GONE); }
               if (line != null) { line.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }
            
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) { heading.setVisibility(View.VISIBLE); }
               if (line != null) { line.setVisibility(View.VISIBLE); }
               if (text != null) {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) { heading.setVisibility(View.GONE); }
               if (line != null) { line.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }
            
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) { heading.setVisibility(View.VISIBLE); }
               if (line != null) { line.setVisibility(View.VISIBLE); }
               if (text != null) {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Scrolling is posted so it runs after the new text is laid out; the offset
                     // is 0 for a fresh dialog and the saved one after recreation.
                     scrollView.post(new Runnable(){
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) { heading.setVisibility(View.GONE); }
               if (line != null) { line.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }
         }
      } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
         // Live streams use an HTML page fetch; other items read tags from an asset or a remote
         // file. Every failure path clears the task and pending item, removes the spinner and
         // toasts.
         AudioItem item = pendingTrackInfoItem;
         if (item != null) {
            // Start a task to load the tracks info.
            if (item.type.isLiveStream()) {
               // Only fetch the stream's page if it did not fail before.
               if (!isNewHtml(item.uri)) {
                  // This stream's page failed last time, so the dialog opens at once without
                  // stream details.
                  showTrackInfo(item, IcyMetadata.empty());
               } else {
                  pendingTrackInfoItem = item;
                  HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener(){
                     @Override
                     public void onPageError(final String html, final int status) {
                           // Recording the failed URI makes the next request for this stream skip
                           // the fetch.
                           lastBadHtml = item.uri;
                           // Error loading the page.
                           trackInfoTask = null;
                           pendingTrackInfoItem = null;
                           if (handler != null) {
                              handler.post(new Runnable(){
                                 @Override
                                 public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    Audio25025.this.showToast(getString(R.string.unable_to_get_track_info));
                                 }
                              });
                           }
                     }

                     @Override
                     public void onPageLoaded(final IcyMetadata metadata) {
                           // Success clears the remembered failure.
                           lastBadHtml = null;
                           // showTrackInfo posts its dialog work itself, so no extra posting is
                           // needed here.
                           showTrackInfo(item, metadata);
                     }
                  };
                  HtmlFetchTask task = new HtmlFetchTask(listener);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               }
            } else { // Not a streaming item, get metadata from file header.
               pendingTrackInfoItem = item;
               TrackInfoTask.InfoListener listener = new TrackInfoTask.InfoListener(){
                  @Override
                  public void onTrackInfo(final TrackInfo metadata) {
                     // A null result means the file's tags could not be read.
                     if (metadata == null) {
                        // Error loading file.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable(){
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                 Audio25025.this.showToast(getString(R.string.unable_to_get_track_info));
                              }
                           });
                        }
                     } else {
                        // Success.
                        if (handler != null) {
                           handler.post(new Runnable(){
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                 // The pending item is read when the runnable runs, not when the
                                 // callback fired, so a fetch cancelled in between ends with an
                                 // error toast rather than a dialog.
                                 AudioItem item = pendingTrackInfoItem;
                                 trackInfoTask = null;
                                 pendingTrackInfoItem = null;
                                 if (item != null) {
                                    // A tag title wins over the list title; missing artist, album
                                    // or year become empty strings so their sections are hidden.
                                    if (metadata.title != null && metadata.title.length() > 0) {
                                       trackInfoTitle = metadata.title;
                                    } else {
                                       trackInfoTitle = item.title;
                                    }
                                    trackInfoArtist = metadata.artist != null? metadata.artist : "";
                                    trackInfoAlbum = metadata.album != null? metadata.album : "";
                                    trackInfoYear = metadata.year != null? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                 } else {
                                    Audio25025.this.showToast(getString(R.string.unable_to_get_track_info));
                                 }
                              }
                           });
                        }
                     }
                  }
               };
               if (item.isAsset()) {
                  // Start a task to load the asset's metadata.
                  AssetInfoTask task = new AssetInfoTask(listener);
                  trackInfoTask = task;
                  try {
                     String filename = item.uri;
                     // Asset paths are relative to the playlist folder when one is set. For
                     // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A fetch restored
                     // before the playlist has loaded again uses the folder every playlist starts
                     // with.
                     final String folder = this.playlist != null ? this.playlist.assetFolder : Playlist.ASSET_FOLDER;
                     if (folder != null && !"".equals(folder)) {
                        filename = folder + "/" + filename;
                     }
                     // The descriptor goes to AssetInfoTask, which reads the tags in the
                     // background; a missing asset throws IOException and ends with the
                     // asset-specific toast.
                     final AssetFileDescriptor afd = getAssets().openFd(filename);
                     task.execute(new AssetFileDescriptor[]{afd});
                  } catch (final IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Runnable(){
                           @Override
                           public void run() {
                              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                              Audio25025.this.showToast(getString(R.string.unable_to_get_track_info_from_asset));
                           }
                        });
                     }
                  }
               } else {
                  // Start a task to load the stream's metadata.
                  RemoteInfoTask task = new RemoteInfoTask(listener);
                  // Remote files are fetched by URI in the background with the same listener.
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         } else {
            // No pending track info request.
            if (handler != null) {
               // Without a pending item there is nothing to fetch, so the spinner is removed and
               // an error shown.
               handler.post(new Runnable(){
                  @Override
                  public void run() {
                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                     Audio25025.this.showToast(getString(R.string.unable_to_get_track_info));
                  }
               });
            }
         }
      }
   } // end fun onPrepareDialog

   /** Prepare the Options menu before it is shown. */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Handle mode radio buttons.
      MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
      // Checks the radio item for the stored shuffle order, then the one for the stored repeat
      // mode, so the submenus open showing the current choice; an unmatched repeat value checks
      // Off.
      if (modeItem != null) {
         SubMenu submenu = modeItem.getSubMenu();
         if (submenu != null) {
            final PlaylistOrder order = this.getShuffleMode();
            modeItem = submenu.findItem(
               order == PlaylistOrder.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      // Handle repeat mode radio buttons.
      modeItem = menu.findItem(R.id.repeat_mode);
      if (modeItem != null) {
         SubMenu submenu = modeItem.getSubMenu();
         if (submenu != null) {
            final RepeatMode repeatMode = this.getRepeatMode(); 
            int id;
            switch (repeatMode) {
            case OFF:
               id = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               id = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               id = R.id.repeat_mode_all;
               break;
            default:
               id = R.id.repeat_mode_off;
               break;
            }
            modeItem = submenu.findItem(id);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      // Delegate to superclasses.
      return super.onPrepareOptionsMenu(menu);
   }
   
   /* Handle the result from the system's write settings screen. */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code requestWriteSettings uses for the system write-settings screen. If
      // writing is now allowed and a request is pending, it continues to the storage-permission
      // step; otherwise the pending request is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            // User granted permission from the system settings form.
            if (pendingRequestCode != -1 && pendingItemIndex != -1) {
               handleSetSoundPermission(pendingRequestCode, pendingItemIndex);
            }
         } else {
            // User refused to grant permission.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      }
      // Delegate to parent class.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /** Respond to permission/rejection using Android 6.0 (API 23) and higher. */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Codes 1 to 3 are the ringtone, notification and alarm requests made by
      // handleSetSoundPermission; each runs setAsSound with the pending row only when the first
      // result is granted. Pending state is cleared afterwards for every code, including those
      // passed to the superclass.
      switch (requestCode) {
      case 1: {
         // If request is cancelled, the result arrays are empty.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      }
      case 2: {
         // If request is cancelled, the result arrays are empty.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      }
      case 3: {
         // If request is cancelled, the result arrays are empty.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      }
      default: {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      } // end switch
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only manager-backed lists are restored here: an EXPANDED status expands again and SAVED
      // reloads with a 24-hour maximum age; other statuses leave the list as is.
      if (playlistExpandable) {
         AdHelper.onRestart();
         // Restore pending expansion, if one exists.
         final PlaylistStatus status = Audio25025_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is being kept across a configuration change.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   @Override
   public void onSaveInstanceState(Bundle bundle) {
      // Mirrors the restore in onCreate. The pending fetch item is saved only while one exists,
      // and the description scroll offset is read from the live dialog view and saved only while
      // the dialog is showing.
      super.onSaveInstanceState(bundle);
      if (pendingTrackInfoItem != null) {
         bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      bundle.putString("LastBad7Html", lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", trackInfoTitle); 
      bundle.putString("TrackInfoAlbum", trackInfoAlbum);
      bundle.putString("TrackInfoArtist", trackInfoArtist);
      bundle.putString("TrackInfoYear", trackInfoYear);
      bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      bundle.putBoolean("NeedRefreshAction", needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      bundle.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The player type comes from PodcastPreferences each time the screen starts.
      playerType = PodcastPreferences.getPlayerType(Audio25025.this);   
      // Bind to the service, which will start it if needed.
      if (!serviceBound && !serviceStartRequested) {
         serviceStartRequested = true;
         // The bind intent carries the START action and player type 0.
         final Intent intent = new Intent("com.cyrevik.kholafa2.audio.action.START", null, Audio25025.this, AudioService.class);
         intent.putExtra("com.cyrevik.kholafa2.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } 
      // Register for player service events.
      if (audioServiceReceiver == null) { 
        // Player broadcasts for state, now-playing text, position, track change and error;
        // AudioServiceReceiver acts on them only for this screen's playlist.
        IntentFilter receiverFilter = new IntentFilter("com.cyrevik.kholafa2.broadcast.STATE_CHANGED");
        receiverFilter.addAction("com.cyrevik.kholafa2.broadcast.NOW_PLAYING_TEXT_CHANGED");
        receiverFilter.addAction("com.cyrevik.kholafa2.broadcast.POSITION_CHANGED");
        receiverFilter.addAction("com.cyrevik.kholafa2.broadcast.TRACK_CHANGED");
        receiverFilter.addAction("com.cyrevik.kholafa2.broadcast.ERROR");
        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
           registerReceiver(audioServiceReceiver, receiverFilter);
        }
      }
      // Register for ringtone setting status.
      if (setRingtoneReceiver == null) { 
        IntentFilter receiverFilter = new IntentFilter("com.cyrevik.kholafa2.SetRingtoneService.RINGTONE_SET");
        receiverFilter.addAction("com.cyrevik.kholafa2.SetRingtoneService.ERROR");
        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null) {
           registerReceiver(setRingtoneReceiver, receiverFilter);
        }
      }         
      // Register for playlist loading/expanding status.
      if (playlistManagerReceiver == null) { 
        // Manager broadcasts for load, failed load, save, expand and error, handled by
        // PlaylistManagerReceiver.
        IntentFilter receiverFilter = new IntentFilter("com.cyrevik.kholafa2.Audio25025.PlaylistManager.broadcast.PLAYLIST_LOADED");
        receiverFilter.addAction("com.cyrevik.kholafa2.Audio25025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        receiverFilter.addAction("com.cyrevik.kholafa2.Audio25025.PlaylistManager.broadcast.PLAYLIST_SAVED");
        receiverFilter.addAction("com.cyrevik.kholafa2.Audio25025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        receiverFilter.addAction("com.cyrevik.kholafa2.Audio25025.PlaylistManager.broadcast.ERROR");
        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null) {
           registerReceiver(playlistManagerReceiver, receiverFilter);
        }
      }         
      // Initialize the seekbar.
      updateSeekBar();
   }   
   
   /** Save the playlist, unbind from the service and unregister the receivers. */
   @Override
   protected void onStop() {
      // For a manager-backed list the current list is saved unless the manager is already saving
      // or expanding. Then the cache pass is cancelled, the player unbound and every receiver
      // unregistered.
      super.onStop();
      if (playlistExpandable) {
         if (!Audio25025_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (serviceBound || serviceStartRequested) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStartRequested = false;
      }
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      trackTitleView = null;
      // With seekBar null, progressUpdater stops rescheduling, since it only acts while seekBar is
      // set; trackTitleView is looked up again on next use.
      seekBar = null; // so the handler does not try to update
      hideRefreshAction();
   }
   
   @Override
   protected void onToolbarSwatchReady(final int primaryColor, final int actionBarColor) {
      // -1 means the swatch gave no primary color, leaving the control bar background unchanged;
      // the controls are still recolored with the action bar color.
      if (primaryColor != -1) {
         toolbarColor = primaryColor;
         final LinearLayout controlLayout = (LinearLayout)this.findViewById(R.id.music_controls);         
         if (controlLayout != null) {
            controlLayout.setBackgroundColor(toolbarColor);
         }
      }
      this.applyColorTheme(actionBarColor);
      
    }
    
   /** Apply the actionbar's primary text color to player controls. */ 
   private void applyColorTheme(final int actionBarTextColor) {
      // With -1 the accent becomes the text color of the toolbar theme's swatch, or stays as it
      // was when no toolbar theme is set; otherwise the given color is used. The inactive color is
      // derived from the accent through the swatch's icon color. Playback buttons and time texts
      // take the accent; the shuffle and repeat indicators take the inactive color until their
      // update methods recolor them.
      int theColor = actionBarTextColor;
      if (actionBarTextColor == -1) {
         final int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (accentThemeId != 0) {
            this.accentColor = ThemeUtils.getTextColor(
               ThemeUtils.getSwatch(this, accentThemeId));
         }
      } else {
         this.accentColor = theColor;
      }
      this.inactiveColor = accentColor;
      // Dim the inactive color.
      final int secondaryThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (secondaryThemeId != 0) {
         this.inactiveColor = ThemeUtils.getIconColor(
            ThemeUtils.getSwatch(this, secondaryThemeId), accentColor);
      }
      ImageView imageView;
         
      // The play button is an ImageView so use color filter.
      imageView = (ImageView) this.findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
         
      // The pause button is an ImageView so use a color filter.
      imageView = (ImageView) this.findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      
      TextView textView;
      textView = (TextView) this.findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }
      textView = (TextView) this.findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }

      // The prev control is an ImageView so use a color filter.
      imageView = (ImageView) this.findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      // The next control is an ImageView so use a color filter.
      imageView = (ImageView) this.findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      // The shuffle indicator is an ImageView.
      imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      // The repeat indicator is an ImageView.
      imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) this.findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }      
   } // end fun

   @Override
   protected void onUserLeaveHint() {
   }
   
   /** Plays the track at the specified index within the list. */
   private void playTrackAt(int index) {
      // Mark as current index.
      if (playlist != null) {
         // The list's current index is set even when nothing can be played. Playing needs both an
         // adapter item at the index and a connected player; the player then receives the whole
         // playlist and a play action for that index.
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null? (AudioItem) adapter.getItem(index) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.resumeOffset = 0;
         audioService.setResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, Audio25025.this, audioService.getClass());
         intent.putExtra("com.cyrevik.kholafa2.extra.TRACK_INDEX", index);
         startService(intent);                  
         trackTitleView = null; // force lookup, since view may be recreated
         // If the player is not bound, the same play intent is used to bind, so onServiceConnected
         // later syncs the seek bar and playlist; otherwise the seek bar is refreshed now.
         if (!serviceBound) {
            serviceStartRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateSeekBar(); // update timeView text
         }
      }
   } // end fun
   
   private void setCurrentTimeText(String text) {
      // Both time views are looked up once and cached; a missing view is skipped.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }
   
   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }      
   }
   
   /**
    * Background pass that reconciles the cache entry of every track with files on disk and with
    * the player. The activity field must be set before execute, since every step reads through it.
    * The result says whether any entry changed, and onPostExecute redraws the list only then.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
      Audio25025 activity;
      
      @Override
      protected void onCancelled() {
      }

      @Override
      protected Object doInBackground(Object... params) {
         boolean changed = false;
         if (activity.playlist != null && activity.audioCacheService != null) {
            final boolean wifi = CachePolicy.isCacheEnabled();
            final boolean useQueue = CachePolicy.isQueueEnabled();
            if (activity.audioService != null) {
               // When the player holds another playlist, the compared item is an empty
               // placeholder, so no track here counts as the player's.
               final boolean isCurrent = activity.playlist.isSameAs(
                  activity.audioService.getPlaylist());
               final AudioItem currentItem = isCurrent?
                  activity.audioService.getCurrentItem() : AudioItem.empty();
               final int count = activity.playlist.size();
               for (int i = 0; i < count && !this.isCancelled(); i++) {
                  final AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     final String filename = item.uri;
                     final boolean matchesPlayerItem = item.isSameItem(currentItem);
                     if (activity.audioCacheService.contains(filename)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                        boolean exists = false;
                        // Entries marked cached are verified; wifi holds
                        // CachePolicy.isCacheEnabled(), so turning that policy off also marks them
                        // not downloaded.
                        if (cacheItem.isCached) {
                           // Remove completed entries whose file is missing or not on wifi.
                           exists = wifi && activity.cacheFileExists(filename);
                           if (!exists) {
                              activity.audioCacheService.setDownloaded(filename, false);
                              changed = true;
                           }
                        }
                        final CacheState state = cacheItem.state;
                        // Queued entries start downloading only with the queue policy on, and only
                        // for cacheable tracks that are not live streams.
                        if (useQueue && state == CacheState.QUEUED) {
                           // Queue the item for download.
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.download(item.uri, false, false);
                           }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                           // Stop items that are no longer played.
                           if (!isCurrent || !matchesPlayerItem) {
                              activity.audioCacheService.setState(filename, CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // Update the player item's state.
                     if (isCurrent && matchesPlayerItem) {
                        // The player's current track is marked STREAMING or PLAYING while playing
                        // and PAUSED while paused; a stopped player leaves its state unchanged.
                        // Every write sets changed, even if the state was already the same.
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setState(filename, CacheState.STREAMING);
                              changed = true;
                           } else {
                              activity.audioCacheService.setState(filename, CacheState.PLAYING);
                              changed = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setState(filename, CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               } // end for item
            } else {
               // Player is not available, so only check completed entries.
               final int count = activity.playlist.size();
               for (int i = 0; i < count && !this.isCancelled(); i++) {
                  final AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     final String filename = item.uri;
                     if (activity.audioCacheService.contains(filename)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                        boolean exists = false;
                        if (cacheItem.isCached) {
                           exists = wifi && activity.cacheFileExists(filename);
                           if (!exists) {
                              activity.audioCacheService.setDownloaded(filename, false);
                              changed = true;
                           }
                        }
                     }
                  }
               } // end for item
            }
         }
         return Boolean.valueOf(changed);
      } // end fun doInBackground
      
      @Override
      protected void onPostExecute(Object result) {
         final Boolean changed = (Boolean) result;
         // A cancelled task skips the redraw, as does a missing list view.
         if (!this.isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         
      } // end fun onPostExecute
      
   } // end sub-class

   private void showToast(String text) {
      // Null or empty text is ignored.
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(Audio25025.this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }
   
   private boolean canWriteSettings() {
      // Before Android 6.0 system settings need no runtime grant, so writing counts as allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }
   
   private void setRepeatMode(RepeatMode repeatMode, String message) {
      // Applied to the player, the screen's playlist and the indicator, then stored under
      // REPEAT_MODE; commit writes synchronously, so an immediate getRepeatMode reads the new
      // value.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);         
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      final SharedPreferences savedSettings = getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", Context.MODE_PRIVATE);
      if (savedSettings != null) {
         final SharedPreferences.Editor edit = savedSettings.edit();
         if (edit != null) {
            edit.putString("REPEAT_MODE", repeatMode.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }
   
   private RepeatMode getRepeatMode() {
      // The stored preference wins, defaulting to OFF when absent. Enum.valueOf never returns
      // null, so the playlist and player fallbacks apply only when getSharedPreferences gives
      // null, and an unrecognised stored name throws IllegalArgumentException.
      RepeatMode repeatMode = null;
      final SharedPreferences savedSettings = getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", Context.MODE_PRIVATE);
      if (savedSettings != null) {
         repeatMode = Playlist.RepeatMode.valueOf(savedSettings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = RepeatMode.OFF;
         }
      }
      return repeatMode;
   }
   
   private void updateRepeatIndicator(RepeatMode repeatMode) {
      // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent
      // color; OFF and anything else show the repeat icon in the inactive color.
      ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         switch (repeatMode) {
         case ONE_TRACK:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(
               ThemeUtils.getColor(Audio25025.this, R.attr.colorPrimary));
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case OFF:
         default:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }
   
   private PlaylistOrder getShuffleMode() {
      // Same scheme as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
      PlaylistOrder order = null;
      final SharedPreferences savedSettings = getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", Context.MODE_PRIVATE);
      if (savedSettings != null) {
         order = Playlist.PlaylistOrder.valueOf(savedSettings.getString(
            "PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
      }
      if (order == null) {
         if (playlist != null) {
            order = playlist.order;
         } else if (audioService != null) {
            order = audioService.getPlaylistOrder();
         } else {
            order = PlaylistOrder.SEQUENTIAL;
         }
      }
      return order;
   }
   
   private void setShuffleMode(PlaylistOrder order, String message) {
      // The local list is reshuffled whenever SHUFFLE is chosen. The player's list is reshuffled
      // only when there is no local list or hasSameOrder reports the two differ. The order is then
      // shown, stored and optionally toasted.
      if (playlist != null) {
         playlist.order = order;
         if (order == PlaylistOrder.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist currentPlaylist = audioService != null? audioService.getPlaylist() : null;
      if (currentPlaylist != null) {
         currentPlaylist.order = order;
         if (order == PlaylistOrder.SHUFFLE &&
             (playlist != null? !currentPlaylist.hasSameOrder(playlist) : true)) {
            currentPlaylist.shuffle();
         }
      }
      updateShuffleIndicator(order);
      final SharedPreferences savedSettings = getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", Context.MODE_PRIVATE);
      if (savedSettings != null) {
         final SharedPreferences.Editor edit = savedSettings.edit();
         if (edit != null) {
            edit.putString("PLAYLIST_MODE", order.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }
   
   private void updateShuffleIndicator(PlaylistOrder order) {
      // SHUFFLE only tints the current icon with the accent; SEQUENTIAL and anything else reset
      // the shuffle icon and tint it inactive.
      ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         switch (order) {
         case SHUFFLE:
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case SEQUENTIAL:
         default:
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }
   
   private void setTrackTitle(String text) {
      // Every title change is recorded in statusText, which is saved across recreation.
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }      
   
   private static String getEventName() {
      // Evaluates to "audio_event".
      return "Audio".toLowerCase() + "_event";
   }
   
   private void expandPlaylist() {
      // Asks the manager service to rebuild the list from the track resources. A shell playlist
      // with the key, build mode and stored order and repeat mode is handed over through the
      // manager's static setter, and the intent names the four resource arrays, the JSON file and
      // a request to save after expanding. The result returns as PLAYLIST_EXPANDED or an ERROR
      // broadcast; the spinner shows meanwhile.
      final Intent intent = new Intent("com.cyrevik.kholafa2.Audio25025.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio25025_PlaylistManager.class);
      final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = "Audio25025/playlist_242598_62321_25025";
      builder.buildMode = Playlist.BuildMode.AUTOMATIC;
      builder.order = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.activityClassName = getClass().getName();
      Audio25025_PlaylistManager.setPlaylist(builder.build());
      intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio25025_track_files);
      intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio25025_track_titles);
      intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio25025_track_descriptions);
      intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio25025_track_types);
      intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", "Audio25025_playlist.json");
      intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }
   
   private void loadPlaylist(long maxAge) {
      // Requests the saved list from the JSON file, limited to the given maximum age in
      // milliseconds; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
      // triggers an expansion.
      final Intent intent = new Intent("com.cyrevik.kholafa2.Audio25025.PlaylistManager.action.LOAD", null,
         Audio25025.this, Audio25025_PlaylistManager.class);
      intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", "Audio25025_playlist.json");
      intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }
   
   private void savePlaylist() {
      // Hands the current list to the manager through its static setter before starting the save,
      // so the service writes this instance.
      final Intent intent = new Intent("com.cyrevik.kholafa2.Audio25025.PlaylistManager.action.SAVE", null,
         Audio25025.this, Audio25025_PlaylistManager.class);
      intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", "Audio25025_playlist.json");
      Audio25025_PlaylistManager.setPlaylist(playlist);
      startService(intent);
   }
   
   /** Hand the given playlist to the player, keeping its current track where possible. */
   private void syncPlaylistWithService(Playlist newPlaylist) {
      // Does nothing without a player or a new list; a player with no list simply receives it.
      // When the player's list no longer matches this screen's field and holds different tracks
      // from the new one, it is left alone. Otherwise the player's current index is kept if it
      // still points at the playing item; if not, that item is sought in the new list by item,
      // then by URI. A player at index -1 playing X, with X at row 5 of the new list, makes row 5
      // current.
      if (audioService != null && newPlaylist != null) {
         Playlist currentPlaylist = audioService.getPlaylist();
         if (currentPlaylist != null) {
            Playlist.sync();
            if (!currentPlaylist.matches(playlist)) {
               if (!currentPlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int index = currentPlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes over the player's playback state.
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.resumeOffset = 0;
      }
   }
   
   private void refreshList() {
      // The adapter is created once, with this activity and the row layout; later calls only swap
      // the playlist. The saved scroll row is then restored, defaulting to 0.
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
               Audio25025.this, Audio25025.this, Audio25025.this, 
               playlist, R.layout.audio_list_row_audio25025));      
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences listPosition = Audio25025.this.getPreferences(MODE_PRIVATE);
         if (listPosition != null) {
            int position = listPosition.getInt("listIndex", 0);
            // Show the saved scroll position.
            if (linearLayoutManager != null) {
               linearLayoutManager.scrollToPosition(position);
            }
         }
         // The other place deferred autoplay is consumed, for when the player connected before the
         // playlist arrived.
         if (pendingAutoPlay && playlist != null && audioService != null) {
            final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Deferred autoplay starts the first track only if the player is stopped, or is
            // paused on a different playlist. The flag is cleared either way.
            if (audioService.isStopped() ||
               (audioService.isPaused() && !isSamePlaylist)) {
               playTrackAt(0);
            }
            pendingAutoPlay = false;
         }
      }
   }
   
   private void saveListPosition() {
      // Stores the first fully visible row, 0 when none is, plus the list's player state and
      // current track when a list exists. Nothing is stored without a layout manager.
      if (linearLayoutManager != null) {
         int index = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;
         }
         final SharedPreferences listPosition = getPreferences(MODE_PRIVATE);
         if (listPosition != null) {
            final SharedPreferences.Editor editor = listPosition.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }
   
   /** Show the user that audio list is refreshing. */
   private void showRefreshAction() {
      // Once the refresh item exists the spinner is attached and the deferred request cleared;
      // onCreateOptionsMenu shows any deferred one.
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         startProgressWhenReady = false;
      } else {
         // Menu has not been displayed yet, so show it later.
         startProgressWhenReady = true;
      }
   }
   
   /** Stop showing that the audio list is refreshing. */
   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      startProgressWhenReady = false;
   }
   
   /** Update the seekbar display. */
   private void updateSeekBar() {
      // Looked up on every call because onStop nulls it. The bar is enabled only while the player
      // holds this screen's tracks; its maximum is the track duration and a position of -1 shows
      // as 0. Progress polling starts only while playing, and user drags seek the player.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The title is set from the player only when the title view has not been looked up
               // yet, as after onStop or playTrackAt nulled it.
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               // Start the progress bar updates.
               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  this.setCurrentTimeText(TimeFormat.format(pos));
               } else {
                  seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTimeText(TimeFormat.format(duration));
               } else {
                  this.setTotalTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  // Starts the once-a-second progress loop; progressUpdater keeps rescheduling
                  // itself while the player plays.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {      
               // Service has no media, so set the progress position to zero.
               seekBar.setProgress(0);
            }
            // Implement seek handling.
            seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                     }
                  }
               }
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            // Enable control buttons for the current player state.
            updateControlVisibility(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }
   
   private void updateControlVisibility(final boolean isPlaying) {
      // The pause button shows only while playing this screen's playlist; in every other case play
      // shows instead.
      boolean enablePlayer = isPlaying && isPlayingCurrentPlaylist();
      // Toggle the play and pause buttons.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (enablePlayer) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (enablePlayer) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   /** Reset the seekbar and the current time text. */
   private void resetSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }
   
   /** Blink the current time text. */
   private void startTimeBlink() {
      // BlinkTimer calls titleBlinker's runnable, which toggles the elapsed-time view's
      // visibility.
      if (titleBlinker != null) {
         titleBlinker.start();
      }
   }
   
   /** Stop blinking and show the current time text. */
   private void stopTimeBlink() {
      // Needs the elapsed-time view already looked up; the view is left visible.
      if (titleBlinker != null && currentTimeView != null) {
         titleBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   
   /** Update the display with the elapsed time of the currently playing track. */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Runs once a second while playing; it stops when the player stops playing or onStop has
         // cleared seekBar.
         if (audioService != null) {
            // Update seekbar
            if (seekBar != null) {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  // Update time text.
                  Audio25025.this.setCurrentTimeText(
                     TimeFormat.format(pos));
               } else {
                  // The player does not have a current track, so reset values.
                  seekBar.setProgress(pos);
                  Audio25025.this.setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      } // end fun run
   };
   
   private BlinkTimer titleBlinker = new BlinkTimer(
      new Runnable() {
         @Override
         public void run() {
            // Each tick flips blinkOn and shows or hides the elapsed time, so two ticks make one
            // blink; nothing toggles until the view has been looked up.
            if (Audio25025.this.currentTimeView != null) {
               if (blinkOn) {
                  Audio25025.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio25025.this.currentTimeView.setVisibility(View.INVISIBLE);
               }
               blinkOn = !blinkOn;
            }
         }
      }
   );
   private boolean blinkOn=false;   

   private String buildNowPlayingText(final AudioItem item) {
      // Builds share text for one item. Title "Song" with artist "A" and year "1999" but no album
      // gives "Song (A, 1999)", and a public URI is appended after a space. An empty title is
      // replaced by the URI alone, without the artist part. The result is wrapped in the
      // listening_to string.
      String title = "", artistInfo = ""; 
      if (item != null) {
         title = item.title;
         if (title == null || title.length() == 0) {
            // Use the file's name instead.
            title = item.uri;
            if (title == null || title.length() == 0) {
               title = "";
            }
         } else { // Add artist, album, and/or year info.
            String artist = item.artist,
               album = item.album,
               year= item.year;
            boolean hasArtist = artist != null && artist.length() > 0,
               hasAlbum = album != null && album.length() > 0,
               hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               artistInfo = " (";
               if (hasArtist) {
                  artistInfo += artist;
                  if (hasAlbum) {
                     artistInfo += ", " + album;
                  }
                  if (hasYear) {
                     artistInfo += ", " + year;
                  }
               } else if (hasAlbum) {
                  artistInfo += album;
                  if (hasYear) {
                     artistInfo += ", " + year;
                  }
               } else if (hasYear) {
                  artistInfo += year;
               }
               artistInfo += ")";
            }
            title = title + artistInfo; 
            // Append the file name for files.
            if (item.hasPublicUri()) {
               String filename = item.uri;
               if (title.length() > 0) {
                  title = title + " " + filename;
               } else {
                  title = title + filename;
               }
            }
         }
      }
      return getString(R.string.listening_to, title);
   } // end fun
   
   /**
    * Registered in onStart for the ringtone service's success and error broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      public SetRingtoneReceiver() {
      }
      
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.cyrevik.kholafa2.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.cyrevik.kholafa2.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
   
   /**
    * Applies the manager's results. Loaded and expanded lists replace this screen's list, take the
    * stored order and repeat mode, are synced with the player and shown; isSamePlaylist is
    * computed first, against the old list, so a player holding the old version or no list also
    * receives the new one. A failed load starts an expansion, and an expansion error hides the
    * spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public PlaylistManagerReceiver() {
      }
      
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.cyrevik.kholafa2.Audio25025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // When audioService is null, isSamePlaylist is false.
            boolean isSamePlaylist = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            final RepeatMode repeatMode = Audio25025.this.getRepeatMode();
            final PlaylistOrder order = Audio25025.this.getShuffleMode();
            Playlist loadedPlaylist = Audio25025_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.order = order;
               syncPlaylistWithService(playlist);
               refreshList();
               updateShuffleIndicator(Audio25025.this.getShuffleMode());
               updateRepeatIndicator(Audio25025.this.getRepeatMode());
               // A loaded list is saved straight back through the manager; an expanded one is not,
               // since expandPlaylist already asked the manager to save after expanding.
               savePlaylist();
               if (isSamePlaylist) {
                  // The player was already playing the previous version, so bring it into sync.
                  audioService.setPlaylist(playlist);
                  audioService.resumeOffset = 0;
               }
               // The seek bar and blinking are refreshed for a loaded list only.
               updateSeekBar();
               if (audioService != null && isPlayingCurrentPlaylist()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startTimeBlink();
               }
            }
         } else if ("com.cyrevik.kholafa2.Audio25025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist again when no saved copy could be loaded.
            expandPlaylist();
         } else if ("com.cyrevik.kholafa2.Audio25025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isSamePlaylist = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            final RepeatMode repeatMode = Audio25025.this.getRepeatMode();
            final PlaylistOrder order = Audio25025.this.getShuffleMode();
            Playlist loadedPlaylist = Audio25025_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.order = order;
               syncPlaylistWithService(playlist);
               refreshList();
               updateShuffleIndicator(Audio25025.this.getShuffleMode());
               updateRepeatIndicator(Audio25025.this.getRepeatMode());
               // The player was already playing the previous version, so bring it into sync.
               if (isSamePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.resumeOffset = 0;
               }
            }
            // The spinner is hidden even when no expanded list was available.
            hideRefreshAction();
         } else if (!"com.cyrevik.kholafa2.Audio25025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.cyrevik.kholafa2.Audio25025.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.cyrevik.kholafa2.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // valueOf throws for a status name PlaylistStatus lacks; only ERROR_EXPANDING has
               // an effect.
               final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
               case ERROR_EXPANDING: {
                  hideRefreshAction();
                  break;
               }
               default:
                  break;
               }
            }
         }
      }
   } // end sub-class
   
   /**
    * Mirrors the player's broadcasts in the controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public AudioServiceReceiver() {
      }
      
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         // Only handle events for the currently-playing playlist.
         if (isPlayingCurrentPlaylist()) {            
            // Playing and Preparing show pause and stop blinking; Paused shows play and blinks;
            // Stopped zeroes progress and blanks the title unless it is unset or already reads
            // no_track.
            if ("com.cyrevik.kholafa2.broadcast.STATE_CHANGED".equals(action)) {
               final String stateText = intent.getStringExtra("com.cyrevik.kholafa2.extra.STATE");
               intent.getIntExtra("com.cyrevik.kholafa2.extra.PLAYER_TYPE", 0);
               // valueOf throws for a state name the enum lacks.
               switch (AudioService.PlaybackState.valueOf(stateText)) {
               case Playing: {
                  updateSeekBar();
                  // Hide the play button and show the pause button.
                  updateControlVisibility(true);
                  stopTimeBlink();
                  break;
               }
               case Paused: {
                  // Show the play button and hide the pause button.
                  updateControlVisibility(false);
                  // Blink the current time.
                  startTimeBlink();
                  break;
               }
               case Stopped: {
                  // Reset the seekbar progress.
                  resetSeekBar();
                  updateControlVisibility(false);
                  stopTimeBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               }
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updateControlVisibility(true);
                  stopTimeBlink();
                  // Reset the seekbar progress.
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  Audio25025.this.setCurrentTimeText("0:00");
                  break;
               }
               default:
                  break;
               }
               // Always refresh the list after a state change.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.cyrevik.kholafa2.broadcast.POSITION_CHANGED".equals(action)) {
               // Update seek bar and time text.
               if (seekBar != null) {
                  // A missing position extra counts as 0.
                  int newPosition = intent.getIntExtra("com.cyrevik.kholafa2.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(newPosition);
                  Audio25025.this.setCurrentTimeText(TimeFormat.format(newPosition));
               }
            } else if ("com.cyrevik.kholafa2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // Update the track title.
               String trackTitleText = intent.getStringExtra("com.cyrevik.kholafa2.extra.NOW_PLAYING_TEXT");
               // Empty text shows no_track; with the player stopped, real text is blanked unless
               // the title is unset or already reads no_track.
               if (trackTitleText == null || trackTitleText.length() == 0) {
                  trackTitleText = getString(R.string.no_track);
               } else {
                  // Do not display the title if the player is stopped.
                  if (audioService != null) {
                     if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                           trackTitleText = "";
                        }
                     }
                  }
               }          
               Audio25025.this.setTrackTitle(trackTitleText);
            } else if (!"com.cyrevik.kholafa2.broadcast.TRACK_CHANGED".equals(action)
                  && "com.cyrevik.kholafa2.broadcast.ERROR".equals(action)) {
               // Error messages replace the title; a missing message leaves it.
               String message = intent.getStringExtra("com.cyrevik.kholafa2.extra.ERROR_MESSAGE"); 
               if (message != null) {
                  Audio25025.this.setTrackTitle(message);
               }
            }
         }
      } // end fun onReceive      
   } // end sub-class
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public AudioCacheServiceReceiver() {
      }
      
      @Override
      public void onReceive(Context context, Intent intent) {
      } // end fun
      
   } // end sub-class

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // The menu item's id carries the row and its group id the action, as set by
      // onCreateItemMenu, with groups 11 to 19 handled the same way. Anything unrecognised goes to
      // the superclass.
      boolean isContextMenu = false;
      final int rowIndex = menuItem.getItemId();
      if (rowIndex != -1) {
         isContextMenu = true;
         final int groupId = menuItem.getGroupId();         
         switch (groupId) {
         // Ringtone, notification and alarm pass through write-settings approval first when
         // needed, then storage permission, before setAsSound runs: requestWriteSettings,
         // onActivityResult, handleSetSoundPermission, onRequestPermissionsResult.
         case 1: // Set Ringtone.
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  handleSetSoundPermission(1, rowIndex);
               } else {
                  requestWriteSettings(1, rowIndex);
               }
            }
            break;
         case 2: // Set Notification Sound.
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  handleSetSoundPermission(2, rowIndex);
               } else {
                  requestWriteSettings(2, rowIndex);
               }
            }
            break;
         case 3: // Set Alarm Sound.
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  handleSetSoundPermission(3, rowIndex);
               } else {
                  requestWriteSettings(3, rowIndex);
               }
            }
            break;
         case 4: // Share.
            if (shareEnabled) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem item = playlist.getItem(rowIndex);
                  if (item != null) {
                     String text = buildNowPlayingText(item);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getSourceName(Audio25025.this, appTheme));
                     }
                     shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  this.startActivity(shareIntent);
               }
            }
            break;
         // Track info only stores the item and opens the spinner; onPrepareDialog starts the
         // fetch.
         case 6: // Track Info.
            if (playlist != null) {
               AudioItem item = playlist.getItem(rowIndex);
               if (item != null) {
                  item.type.isLiveStream();
                  // Display the progress dialog.
                  pendingTrackInfoItem = item;
                  showDialog(DIALOG_TRACK_INFO_PROGRESS);
               }
            }
            break;
         // Downloads through the connected cache service when there is one, otherwise through an
         // intent to AudioCacheService; autoplay is true here and false for group 12. Live streams
         // and non-cacheable tracks are ignored.
         case 11: // Download (autoplay enabled).
            if (playlist != null) {
               AudioItem item = playlist.getItem(rowIndex);
               if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(item.uri, false, true);
                  } else {
                     final Intent intent = new Intent("com.cyrevik.kholafa2.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", item.uri);
                     intent.putExtra("com.cyrevik.kholafa2.extra.AUTOPLAY", true);
                     startService(intent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;
         case 12: // Download (autoplay disabled).
            if (playlist != null) {
               AudioItem item = playlist.getItem(rowIndex);
               if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(item.uri, false, false);
                  } else {
                     final Intent intent = new Intent("com.cyrevik.kholafa2.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", item.uri);
                     intent.putExtra("com.cyrevik.kholafa2.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         // Delete follows the same direct-or-intent rule.
         case 19: // Delete.
            if (playlist != null) {
               AudioItem item = playlist.getItem(rowIndex);
               if (item != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCachedFile(item.uri);
                  } else {
                     final Intent intent = new Intent("com.cyrevik.kholafa2.AudioCache.action.DELETE", null,
                        this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", item.uri);
                     startService(intent);
                  }
               }
            }
            break;
         case 13: // Stop (Clear Entry)
            // Cancelling needs a connected cache service; there is no intent fallback.
            if (playlist != null && audioCacheService != null) {
               AudioItem item = playlist.getItem(rowIndex);
               if (item != null) {
                  audioCacheService.cancelDownload(item.uri);
               }
            }
            break;
         // Groups 14 and 15 both play the row.
         case 14: // (Re)start playing.
            playTrackAt(rowIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case 15: // Play track.
            playTrackAt(rowIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case 16: // Pause.
            // Pause and stop act only when the row is the current track of the player's list.
            if (audioService != null && playlist != null) {
               boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(rowIndex);
               if (isCurrent) {
                  audioService.resumeOffset = 0;
                  audioService.setResume(false);
                  startService(new Intent(audioService.getPauseAction(), null, Audio25025.this, audioService.getClass()));
               }
            }
            break;
         case 17: // Stop.
            if (audioService != null && playlist != null) {
               boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(rowIndex);
               if (isCurrent) {
                  audioService.resumeOffset = 0;
                  audioService.setResume(false);
                  startService(new Intent(audioService.getStopAction(), null, Audio25025.this, audioService.getClass()));
               }
            }
            break;
         case 18: // Stop and move to beginning.
            // Rewinds the current track to 0 and zeroes its cache position; for another row only
            // the cache position is zeroed, which needs the cache service. The list is redrawn
            // when something changed.
            if (audioService != null && playlist != null) {
               boolean playerized = false;
               boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(rowIndex);
               if (isCurrent) {
                  audioService.resumeOffset = 0;
                  audioService.setResume(false);
                  audioService.seekTo(0);
                  // Sync the cache position, if it exists.
                  if (audioCacheService != null) {
                     audioCacheService.setPosition(playlist.getTrackUri(rowIndex), 0);
                  }
                  playerized = true;
               } else {
                  // Just change the cache position, if it exists.
                  if (audioCacheService != null) {
                     audioCacheService.setPosition(playlist.getTrackUri(rowIndex), 0);
                     playerized = true;
                  }
               }
               if (playerized) {
                  // Refresh the list view.
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         default:
            isContextMenu = false;
            break;
         }
      }
      return isContextMenu || super.onContextItemSelected(menuItem);
   }

   private void requestWriteSettings(int requestCode, int itemIndex) {
      // Stores the request, then explains and on OK opens the system write-settings screen with
      // request code 50; onActivityResult resumes from there. Any refusal clears the pending
      // request.
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int button) {
            switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
               // Display system's dialog, then wait for result.
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               // The "package:" URI names this app to the settings screen.
               intent.setData(Uri.parse("package:com.cyrevik.kholafa2"));
               startActivityForResult(intent, 50);
               break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
               // User refused to grant permission.
               pendingRequestCode = -1;
               pendingItemIndex = -1;
               break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            // User refused to grant permission.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      });
   }
   
   private void showConfirmDialog(String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share okListener, which tells them apart by button id; dismissing with back
      // goes to cancelListener.
      new AlertDialog.Builder(this).setMessage(message)
         .setPositiveButton(android.R.string.ok, okListener)
         .setNegativeButton(android.R.string.cancel, okListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   @Override
   public final void onItemSelected(final int position) {
      // Tapping a row plays it; negative positions are ignored.
      if (position >= 0) {
         playTrackAt(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }
   
} // end class
