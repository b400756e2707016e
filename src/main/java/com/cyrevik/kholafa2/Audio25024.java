/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps the list, seek bar, title and play/pause buttons in step with that
 * service's broadcasts. When the track resources can be expanded, the playlist comes from
 * Audio25024_PlaylistManager: it is loaded, expanded and saved through startService intents, and
 * the results arrive back as broadcasts. Otherwise the playlist is built straight from resource
 * arrays in onCreate. Shuffle and repeat modes persist in shared preferences. Ringtone,
 * notification and alarm sounds are set through a write-settings check, then a storage-permission
 * check, then SetRingtoneService. Track info is fetched by background tasks and shown in managed
 * dialogs. onStart binds the service and registers the receivers, and onStop undoes both, so every
 * binding and registration is paired within one start/stop cycle.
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

import com.cyrevik.kholafa2.AudioService.PlaybackState;
import com.cyrevik.kholafa2.Playlist.PlaylistOrder;
import com.cyrevik.kholafa2.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and mode buttons. It is also the
 * row-selection and context-menu listener handed to PlaylistAdapter in setupRecyclerAdapter, so
 * taps and long-presses on rows come back to onItemSelected and onCreateItemMenu.
 */
public class Audio25024 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuListener {
    
    //
    // Constants
    //

    private static final int SUBMENU_RINGTONE = 1;
    /**
     * Each SUBMENU_ value is used as a context-menu group id. The item id carries the playlist row
     * position instead, so onContextItemSelected switches on getGroupId() to choose the action and
     * uses getItemId() as the index into the playlist.
     */
    private static final int SUBMENU_NOTIFICATION_SOUND = 2;
    private static final int SUBMENU_ALARM_SOUND = 3;
    private static final int SUBMENU_SHARE = 4;

    private static final int SUBMENU_TRACK_INFO = 6;

    /**
     * These group ids cover the download, cache, play, pause and stop actions. They are dispatched
     * in the same switch in onContextItemSelected as the ringtone, share and track-info groups, so
     * their values must not collide with those groups.
     */
    private static final int SUBMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int SUBMENU_DOWNLOAD_ONLY = 12;
    private static final int SUBMENU_DELETE_CACHED_FILE = 13;
    private static final int SUBMENU_PLAY_TRACK = 14;
    private static final int SUBMENU_PLAY_TRACK_INTERNET = 15;
    private static final int SUBMENU_PAUSE_TRACK = 16;
    private static final int SUBMENU_STOP_TRACK = 17;
    private static final int SUBMENU_PLAY_TRACK_FROM_BEGINNING = 18;
    private static final int SUBMENU_DELETE_DOWNLOADED_FILE = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog
     * (3) starts the metadata fetch in onPrepareDialog, and the fetch result then shows the info
     * dialog (2).
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Each value is stored in pendingPermissionType and is also passed as the requestCode to
     * requestPermissions. That lets onRequestPermissionsResult tell which sound type to set once
     * storage access is granted.
     */
    private static final int PERMISSIONS_SET_AS_RINGTONE = 1;
    private static final int PERMISSIONS_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_SET_AS_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the permission codes 1 to 3 so the two callbacks cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    
    /**
     * File name the playlist manager is told to load from, save to and save after expanding. The
     * cache file name below is handed to the cache service through switchCache when it connects.
     */
    private static final String FILENAME_PLAYLIST = "Audio25024_playlist.json";
    private static final String FILENAME_CACHE = "Audio25024_cache.dat";
    /**
     * Names the shared-preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     * savePlaybackState uses getPreferences instead, which is a separate, activity-private file.
     */
    private static final String PREFS_KEY = "com.cyrevik.kholafa2.AudioActivity";

    //
    // Theme helper
    //
    
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    //
    // Configuration
    //
    
    private static boolean autoPlayOnStart = true;
    
    //
    // Internet and cache
    //

        private AudioService audioService;
        /**
         * serviceStarting is set before bindService is called, and serviceBound is set once
         * onServiceConnected runs. onStart skips binding when either flag is set. onStop unbinds
         * when either is set, so a bind that is still in flight is also released.
         */
        private boolean serviceBound = false;
        private boolean serviceStarting = false;
        /**
         * Null until onStart registers it, and reset to null in onStop after unregistering. The
         * null check in onStart therefore stops a second registration of the same receiver.
         */
        private AudioServiceReceiver audioServiceReceiver;

        /**
         * Refreshed from PodcastPreferences in every onStart.
         */
        private PlayerType playerType = PlayerType.STREAM;

        /**
         * Set only by cacheConnection. Every caller checks it for null and, when it is missing,
         * falls back to starting AudioCacheService with an intent.
         */
        private AudioCacheService audioCacheService;
        /**
         * Flipped by cacheConnection's connect and disconnect callbacks.
         */
        private boolean cacheConnected;
        /**
         * Cleared when the cache service disconnects.
         */
        private CacheLoader cacheLoader;

        /**
         * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, and
         * unregistered in onStop.
         */
        private SetRingtoneReceiver setRingtoneReceiver;

        /**
         * Receives the load, expand, save and error broadcasts from the playlist manager between
         * onStart and onStop. Broadcasts sent while the activity is stopped are not seen, which is
         * why onRestart asks the manager for its status again.
         */
        private PlaylistManagerReceiver playlistManagerReceiver;

        /**
         * Cancelled with interruption and cleared in onStop.
         */
        private CacheSyncTask cacheSyncTask;

    //
    // Playlist
    //

        private Playlist playlist;
        /**
         * True when Playlist.isExpandable accepts the track type and file arrays. It decides
         * whether the playlist comes from the manager (load, expand and save, with a refresh menu
         * item) or is built directly from resources. It survives recreation through the saved
         * bundle.
         */
        private boolean playlistExpandable;
        /**
         * One-shot auto-play request, seeded from autoPlayOnStart in onCreate. Whichever of
         * onServiceConnected or setupRecyclerAdapter first finds both a playlist and a bound
         * service consumes it and clears it, so auto-play fires at most once per instance.
         */
        private boolean pendingPlaybackSync;

    //
    // UI elements
    //

        private boolean retainingInstance;

        // The list
        protected RecyclerView recyclerView;
        /**
         * Used to save the first fully visible row in savePlaybackState and to scroll back to it
         * in setupRecyclerAdapter.
         */
        protected LinearLayoutManager layoutManager;

        // App bar
        private MenuItem refreshMenuItem;
        /**
         * Set when startRefreshAnimation is called before the options menu exists.
         * onCreateOptionsMenu then starts the spinner once it has found the refresh item. The flag
         * is saved across recreation.
         */
        private boolean startProgressWhenReady;
        /**
         * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is true
         * whenever the playlist is expandable.
         */
        private boolean needRefreshAction;

        // Progress bar and fragments
        private SeekBar seekBar;
        /**
         * These text views are looked up lazily by their setters and cached.
         */
        private TextView currentTimeView;
        private TextView totalTimeView;
        /**
         * Cleared in playTrackAt and onStop. updateSeekBar reads the now-playing text from the
         * service only while this field is null, so clearing it forces the title to be re-read.
         */
        private TextView trackTitleView;

        // Playback controls
        private ImageButton playButton, pauseButton;

    //
    // Track info
    //

        int trackInfoScrollY;
        /**
         * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState and
         * reapplied by a posted scroll in onPrepareDialog.
         */
        String trackInfoTitle;
        /**
         * The trackInfo strings are filled by the metadata callbacks, read by onPrepareDialog, and
         * saved in the bundle so an open info dialog can be refilled after recreation.
         */
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
         * scroll view.
         */
        View trackInfoView;
        /**
         * Item whose info is being fetched. It must be set before
         * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the
         * fetch. It is saved as a parcelable so a pending fetch can restart after recreation.
         */
        AudioItem pendingTrackInfoItem;
        /**
         * The running metadata task. It is cancelled by the progress dialog's cancel listener and
         * in onDestroy.
         */
        TrackInfoTask trackInfoTask;
        /**
         * URI of the last live-stream status page that failed to load, which isHtmlChanged checks
         * against. It is volatile so a value written in a task callback is visible to the main
         * thread.
         */
        volatile String lastBadHtml;

    //
    // State and lifecycle
    //

        int fallbackSourceId = -1;
        /**
         * The sound type (1 to 3) and playlist row waiting on a permission step. -1 in either
         * field means nothing is pending. They are set before any dialog or request is shown, and
         * cleared on completion, cancel or denial.
         */
        private int pendingPermissionType = -1;
        private int pendingPermissionItem = -1;
        /**
         * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers
         * clear it, and it is saved across recreation.
         */
        boolean showingTrackInfo;
        /**
         * A single Toast reused by showToast.
         */
        private Toast toast = null;
        /**
         * Kept even when the title view is missing, so onSaveInstanceState can store it and
         * onCreate can restore it.
         */
        private String statusText; // Text of the current status
        /**
         * Set only by onToolbarSwatchReady when a swatch is reported.
         */
        private int toolbarSwatchColor;
        /**
         * Starting tint only. applyThemeColors replaces it at the end of onCreate and again when
         * the toolbar swatch arrives. iconColor is derived from it there.
         */
        private int themeColor = 0xdfffffff;
        private int iconColor = 0xdfffffff;

        /**
         * These flags gate both which context-menu items onCreateItemMenu adds and whether
         * onContextItemSelected acts on them. The share-menu flag controls the app-bar share
         * action instead.
         */
        private boolean ringtoneEnabled = true;
        private boolean notificationEnabled = true;
        private boolean alarmEnabled = true;
        private boolean shareEnabled = true;
        private boolean shareMenuVisible = true;
        
    //
    // Blinker
    //

        private boolean blinkOn = false;
        /**
         * Each tick shows or hides the current-time text. It is started while playback is paused.
         * The Preparing, Playing and Stopped states stop it and force the text visible, so the
         * text never stays hidden after a pause ends.
         */
        private BlinkTimer blinker = new BlinkTimer(new Runnable() {

            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    
                    // The flag flips after the visibility is applied, so successive ticks
                    // alternate visible and invisible. If the view is not looked up yet, ticks do
                    // nothing and the phase does not change.
                    blinkOn = (!blinkOn);
                }
            }});

    //
    // General helpers
    //

	private final Handler mainHandler = new Handler();

    //
    // Configuration changes
    //

        private int lastRotation = -1;

	/**
	 * Builds the controls and the list, restores saved state, and gets a playlist by one of three
	 * routes: build it now from resources, ask the manager to load the saved file, or wait for a
	 * load or expansion the manager already has running.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio25024_activity_title);

        // Player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be absent, or already replaced when the layout is set up again. In that
        // case the buttons are looked up directly below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from their own layout.
            // onToolbarSwatchReady relies on that when it finds R.id.music_controls to colour the
            // background.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // The buttons may already be cached, and any missing one is simply not wired. Every button
        // routes to onClick, which tells them apart by view id.
        if (playButton == null) {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Wire up shuffle and repeat buttons
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row additions and removals do not change the RecyclerView's own size. The playlist is
        // replaced by swapping data in the adapter, not by re-laying out the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance. Share uses it for the source name when no track label can be
        // built.
        if (fallbackSourceId == -1) {
            fallbackSourceId = AppInfo.getSourceId(this);
        }

        boolean trackInfoPending = false;
        // Every key read here is written by onSaveInstanceState under the same name, including the
        // unusual "LastBad7Html". Renaming one side alone silently loses that value.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // We were showing or waiting for track info when we exited.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line straight away, before the service reconnects and sends
            // fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Do we have a playlist?
        pendingPlaybackSync = autoPlayOnStart;
        // The manager is idle, which is the normal case for a new instance. Expandability is
        // decided here: expandable lists are loaded from the saved file and arrive through a
        // broadcast, while fixed lists are built synchronously from the resource arrays.
        if (!Audio25024_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not loading or expanding (should be false on new instances)
            // Check whether the playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio25024_track_types, R.array.Audio25024_track_files);

            if (playlistExpandable) {
                // Expandable lists get the refresh action, which triggers a fresh expansion.
                needRefreshAction = true;

                // Load playlist.
                long maxAge = 24 * 60 * 60 * 1000; // 24h
                // The default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                if (showingTrackInfo || trackInfoPending) {
                    // Specify max playlist age 0 when we need to
                    // trigger an updated fetch.
                    maxAge = 0;
                }
                // The reply arrives as PLAYLIST_LOADED, which installs the list, or as
                // PLAYLIST_NOT_LOADED, which starts an expansion. Either way the list appears only
                // once playlistManagerReceiver is registered in onStart.
                loadPlaylistFile(maxAge);
            } else {
                // Not expandable.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key is used in expandPlaylist, so both routes produce playlists under
                // one identity. The shuffle and repeat modes come from the persisted preferences
                // rather than from defaults.
                builder.key = "Audio25024/playlist_242598_62321_25024";
                builder = builder.fromResources(this, R.array.Audio25024_track_files, R.array.Audio25024_track_titles,
                        R.array.Audio25024_track_descriptions, R.array.Audio25024_track_types);
                builder.buildMode = Playlist.BuildMode.AUTOMATIC;
                builder.order = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                // The playlist exists synchronously on this route, so the adapter can be attached
                // now. On the manager routes it is attached by the receiver.
                setupRecyclerAdapter();
            }
        } else {
            // A null bundle while the manager is busy means a fresh instance joining an ongoing
            // operation, so expandability must be recomputed. A restored instance already got
            // these flags from the bundle.
            if (savedInstanceState == null) {
                // Check whether the playlist can be expanded.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio25024_track_types, R.array.Audio25024_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Rejoins a running expansion visually. If the menu is not built yet, the spinner is
            // deferred through startProgressWhenReady.
            if (Audio25024_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Allows volume control in app.
        AdHelper.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            // Remember our current orientation
            lastRotation = d.getRotation();
        }

        // -1 means the colours are derived from the toolbar theme rather than passed in.
        applyThemeColors(-1);
	}
	
	/**
	 * Row taps arrive here from PlaylistAdapter. Negative indices are ignored. Any other index
	 * becomes the playlist's current index and starts playing through playTrackAt.
	 */
	@Override
	public void onItemSelected(int index) {
		if (index >= 0) {
			playTrackAt(index);
			
			String label = Audio25024.getEventName();
			String action = getActivityTitleForAnalytics();
		}
	}

    /**
     * All button clicks arrive here and are told apart by view id. A click with a null view is
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play always hands the activity's playlist to the service first, so a service
                // that was holding another list switches to this one. It then starts from the
                // current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumeOffset = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cyrevik.kholafa2.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyrevik.kholafa2.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String label = Audio25024.getEventName();
                    String action = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service as intents, and both are dropped while no
                // service is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service already holds this playlist, prev and next become rewind and
                // skip actions in the service. Otherwise only the local selection moves and the
                // rows are redrawn, and nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Not playing; just move the selection.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Not playing; just move the selection.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode rather than playlist.order, so it works
                // before any playlist exists. setShuffleMode then writes the new mode back.
                if (loadShuffleMode() == PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes.
                RepeatMode repeatMode = loadRepeatMode();
                // Each tap moves one step around the cycle OFF, then ONE_TRACK, then ALL_TRACKS,
                // then back to OFF, with a toast naming the new mode. Any other mode is left
                // unchanged.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the shareable "listening to" text for an item. With a title it is the title, then any
     * of album, artist and year in parentheses, then the URI if public. Without a title it is just
     * the URI. For example, title "Song", artist "Band" and year "1999" with no album give "Song
     * (Band, 1999)". The result is always passed through the listening_to format string, even when
     * the label is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                trackLabel = item.title;
                // Album, artist and year are joined with ", " in that fixed order, and only the
                // non-empty ones are included. An album alone gives " (Album)".
                if (hasAlbum || hasArtist || hasYear) {
                    if (hasAlbum) {
                        trackLabel += " (" + album;
                        if (hasArtist) {
                            trackLabel += ", " + artist;
                        }

                        if (hasYear) {
                            trackLabel += ", " + year;
                        }

                        trackLabel += ")";
                    } else if (hasArtist) {
                        trackLabel += " (" + artist;

                        if (hasYear) {
                            trackLabel += ", " + year;
                        }

                        trackLabel += ")";
                    } else if (hasYear) {
                        trackLabel += " (" + year + ")";
                    }
                }

                // The public URI is appended only on the titled branch, after a separating space.
                if (item.hasPublicUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else {
                // No title for this track.
                if (item.uri != null && item.uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }
	
	/**
	 * Plays the row at index. The playlist's current index is set first, so the selection moves
	 * even when no service is bound. The item is taken from the adapter, and a play intent
	 * carrying the index is sent only when both the item and the service exist.
	 */
	private void playTrackAt(int index) {
        // Save back to our playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }

        // An index the adapter has no item for ends here without contacting the service.
        if (track != null && audioService != null) {
            // Update the playlist.
            audioService.setPlaylist(playlist);
            // Both the resume offset and the resume flag are cleared, so an explicit row choice
            // starts fresh rather than resuming.
            audioService.resumeOffset = 0;

            audioService.setResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.kholafa2.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar read the new now-playing
            // text from the service.
            trackTitleView = null;
            // If the connection has dropped, binding with the same play intent reconnects.
            // serviceStarting keeps onStart from binding again and makes onStop unbind. When
            // already bound, the seek bar refreshes at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the seek bar.
                updateSeekBar();
            }
        }
    }
	
	/**
	 * The text is recorded in statusText before the view is touched, so the text survives even
	 * when the title view is not inflated.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * The view is looked up on first use and then reused. Without the view the text is dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
    /**
     * The view is looked up on first use and then reused.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private boolean isHtmlChanged(String html) {
        // This returns true only for a non-null URI that differs from the last failed page. For
        // example, after a failure on URI u, asking again for u returns false and empty info is
        // shown without a network fetch. A different URI, or any URI after a success, fetches
        // again.
        return html != null && !html.equals(lastBadHtml);
    }

	
	/**
	 * Starts a new playlist expansion.
	 */
	private void expandPlaylist() {
		// Starts a fresh expansion in the manager. An empty template playlist with this screen's
		// key and persisted modes is handed over through the manager's static setter, and the
		// intent carries the resource array ids and the save file. The result returns as
		// PLAYLIST_EXPANDED or as an ERROR broadcast, and the spinner shows until then.
		Intent intent = new Intent("com.cyrevik.kholafa2.Audio25024.PlaylistManager.action.EXPAND", 
                null, getApplicationContext(), Audio25024_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio25024/playlist_242598_62321_25024";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.order = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio25024_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio25024_track_files);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio25024_track_titles);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio25024_track_descriptions);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio25024_track_types);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // Asks the manager to write the expanded list to FILENAME_PLAYLIST itself, which is why
        // the EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		startRefreshAnimation();
	}


    /**
     * Loads our saved playlist.
     */
    private void loadPlaylistFile(long withMaxAgeMillis) {
        // Asks the manager to read FILENAME_PLAYLIST, giving the oldest acceptable age in
        // milliseconds, with 0 used to force a refetch. The result returns as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.cyrevik.kholafa2.Audio25024.PlaylistManager.action.LOAD", 
                null, this, Audio25024_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.MAX_AGE_MILLISECS", withMaxAgeMillis);
        startService(intent);
    }

    /**
     * Saves our current playlist.
     */
    private void savePlaylist() {
        // The intent carries only the file name. The playlist itself is handed over through the
        // manager's static setter just before the service is started.
        Intent intent = new Intent(
                "com.cyrevik.kholafa2.Audio25024.PlaylistManager.action.SAVE", 
                null,
                this, 
                Audio25024_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Audio25024_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

	
	/**
	 * Sets up the action bar refresh icon to show a progress spinner.
	 */
	private void startRefreshAnimation() {
		// The menu item may not exist yet, because the options menu is created after onCreate. In
		// that case the request is parked in startProgressWhenReady, and onCreateOptionsMenu calls
		// back here once it has the item.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Hides the spinner in the refresh icon and re-enables 
	 * the icon.
	 */
	private void stopRefreshAnimation() {
		// The parked flag is cleared too, so a spinner requested before the menu existed is not
		// started later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Starts a timer to continuously update the seek bar. (Used even when
	 * we can't seek.)
	 */
	private void updateSeekBar() {
		// Refreshes the seek bar from the service and installs its listener. The seek bar is
		// enabled only while the service holds this playlist. Its maximum is the track duration, a
		// position of -1 shows 0:00, and while playing a one-second refresh loop is started
		// through progressUpdater.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					
					// The service is asked for the title only after the cached title view was
					// cleared, by playTrackAt or onStop. This avoids overwriting newer status
					// text, such as an error message.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

                    // We're playing now; update the current time text.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
                    } else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
                    // Update the total time text.
					int total = audioService.getDuration();
					// A duration of -1 means none is known yet, and it shows as 0:00.
					if (total != -1) {
						setTotalTimeText(TimeFormat.format(total));
                    } else {
						setTotalTimeText("0:00");
					}

					// The refresh loop is scheduled only while playing. After a pause it stops on
					// its own, because progressUpdater reschedules itself only while isPlaying()
					// is true.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Allow seeking.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags are sent to the service. The setProgress calls from the
						// refresh loop and the broadcasts report fromUser false, so they cannot
						// loop back into seekTo. The time label follows the drag even when the
						// service holds another playlist.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
    						}
							setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
                });

				// Show the play or pause button.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
    }

	/**
	 * Update the enabled/disabled buttons to match play state
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing and while the service holds this playlist. In every
		// other case play is shown, so a service busy with another list still offers play here.
		boolean enable = (isPlaying && isPlayingThisPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enable) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enable) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
    private boolean isPlayingThisPlaylist() {
        // This compares the playlists only, so it is true whenever the bound service holds a list
        // that isSameAs this one, whether that list is playing, paused or stopped.
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
	
	/**
	 * Gives the user-facing name for a RingtoneManager type, used inside error toasts. Any type
	 * other than ringtone, notification or alarm throws IllegalArgumentException, and callers here
	 * pass only those three.
	 */
	private String getSetTypeLabel(int type) {
		String result = null;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}
	
	/**
	 * Final step of setting a sound. It checks that external storage is mounted, that the playlist
	 * and index are valid, and that the item is not a live stream, and it refuses ringtones on
	 * devices without telephony. It then hands the item, asset folder and type to
	 * SetRingtoneService. Each failed check shows its own toast instead.
	 */
	private void setItemAsRingtone(int itemIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// We'll need the selected ringtone file
				AudioItem item = null;
				// An index that is out of range leaves item null and leads to the
				// could-not-get-item toast.
				boolean canGetItem = playlist.isValidIndex(itemIndex);
				if (canGetItem) {
					item = playlist.getItem(itemIndex);
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), 
								Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
                    } else {
						// Go ahead and do the work in a service.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The service's result comes back as RINGTONE_SET or ERROR broadcasts,
						// which are handled by setRingtoneReceiver.
						intent.putExtra("com.cyrevik.kholafa2.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.cyrevik.kholafa2.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra("com.cyrevik.kholafa2.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
                } else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
            } else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();				
			}
        } else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds a row's long-press menu. The row position goes in as the item id of every entry and
	 * the group id names the action. Nothing is added for an invalid position. Track info is
	 * offered only when the row has an item.
	 */
	@Override
	public void onCreateItemMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(SUBMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// We can't set ringtones unless we have access to telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(SUBMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(SUBMENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(SUBMENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SUBMENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Dispatches context-menu choices by group id, and uses the item id as the playlist position.
	 * Menu items with id -1, or with an unknown group, fall through to the superclass.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isKnownItem = false;
        
        int position = item.getItemId();
        if (position != -1) {
            isKnownItem = true;
            switch (item.getGroupId()) {
                // The sound types run as a chain. If settings may be written, storage permission
                // is checked and the sound set. Otherwise the user is first sent to the
                // write-settings screen, and onActivityResult resumes the chain at the storage
                // step.
                case SUBMENU_RINGTONE: {
                    if (ringtoneEnabled) {
                        // 1. Do we have the WRITE_SETTINGS permission?
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            // 2. Check runtime permission
                            requestStoragePermission(PERMISSIONS_SET_AS_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_SET_AS_RINGTONE, position);
                        }
                    }
                    break;
                }

                case SUBMENU_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        // 1. Do we have the WRITE_SETTINGS permission?
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            // 2. Check runtime permission
                            requestStoragePermission(PERMISSIONS_SET_AS_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_SET_AS_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }

                case SUBMENU_ALARM_SOUND: {
                    if (alarmEnabled) {
                        // 1. Do we have the WRITE_SETTINGS permission?
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            // 2. Check runtime permission
                            requestStoragePermission(PERMISSIONS_SET_AS_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_SET_AS_ALARM_SOUND , position);
                        }
                    }
                    break;
                }

                case SUBMENU_SHARE: {
                    if (!shareEnabled) {
                        break;
                    }
                    // The share text comes from buildTrackLabel. The empty-text fallback uses the
                    // app's source name. If no text can be built, a toast explains why and nothing
                    // is launched.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String fullTitle = buildTrackLabel(track);
                            if (fullTitle.length() == 0) {
                                fullTitle = getString(R.string.listening_to, AppInfo.getSourceName(this, fallbackSourceId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, fullTitle);
                        } else {
                            Toast.makeText(this, 
                                    R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();				
                        }
                    } else {
                        Toast.makeText(this, 
                                R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();				
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }

                // Only the item is recorded here. Showing the progress dialog makes
                // onPrepareDialog start the actual metadata fetch for pendingTrackInfoItem.
                case SUBMENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download-and-play works only for cacheable, non-live items. A bound cache
                // service is called directly. Otherwise the cache service is started with a
                // DOWNLOAD intent whose AUTOPLAY extra is true, matching the third argument of the
                // direct call.
                case SUBMENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Internet resource
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // Start the service, then call into it
                                Intent intent = new Intent("com.cyrevik.kholafa2.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cyrevik.kholafa2.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            String label = Audio25024.getEventName();
                            String action = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as download-and-play, except the direct call and the intent both have
                // auto-play turned off.
                case SUBMENU_DOWNLOAD_ONLY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Internet resource
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                // Start the service, then call into it
                                Intent intent = new Intent("com.cyrevik.kholafa2.AudioCache.action.DOWNLOAD", 
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cyrevik.kholafa2.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // This deletes only when the cache service is already bound. The downloaded-file
                // entry below falls back to a DELETE intent.
                case SUBMENU_DELETE_CACHED_FILE: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;
                }
                case SUBMENU_DELETE_DOWNLOADED_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Start the service, then call into it
                                Intent intent = new Intent("com.cyrevik.kholafa2.AudioCache.action.DELETE", 
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case SUBMENU_PLAY_TRACK: {
                    playTrackAt(position);
                    String label = Audio25024.getEventName();
                    String action = getActivityTitleForAnalytics();
                    break;
                }
                case SUBMENU_PLAY_TRACK_FROM_BEGINNING: {
                    if (audioService != null && playlist != null) {
                        // A row counts as current only when the service holds this playlist and
                        // the row is its current index. The current track is rewound in place. Any
                        // other track only has its stored position reset to 0 in the cache
                        // service, and only when that service is bound.
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.resumeOffset = 0;
                            audioService.setResume(false);
                            audioService.seekTo(0);
     
                            // Also reset the cached playback position.
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getTrackUri(position), 0);
                            }
                            // Update the list.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getTrackUri(position), 0);
                            // Update the list.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }				
                    }
                    break;
                }
                // Playing from the internet takes the same path as a plain play. playTrackAt lets
                // the service decide how to reach the URI.
                case SUBMENU_PLAY_TRACK_INTERNET: {
                    playTrackAt(position);
                    String label = Audio25024.getEventName();
                    String action = getActivityTitleForAnalytics();
                    break;
                }
                case SUBMENU_PAUSE_TRACK: {
                    // Pause and stop act only on the row that is currently playing from this
                    // playlist. A long-press on any other row does nothing. The resume state is
                    // cleared before the intent is sent.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            // Pause this track.
                            audioService.resumeOffset = 0;
                            audioService.setResume(false);
                            startService(new Intent(audioService.getPauseAction(), 
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case SUBMENU_STOP_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            // Stop this track.
                            audioService.resumeOffset = 0;
                            audioService.setResume(false);
                            startService(new Intent(audioService.getStopAction(), 
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                default: {
                    // We might be a sub-menu
                    isKnownItem = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            isKnownItem = super.onContextItemSelected(item);
        }
        
        return isKnownItem;
	}

    /**
     * On API levels below 23 writing system settings needs no runtime grant, so the result is
     * always true there. From API 23 on it reflects the user's per-app toggle.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Writing settings needs a runtime check from Marshmallow on.
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending sound type and row, then explains the need for the permission. OK opens
     * the system write-settings screen for this app, and its return is handled in
     * onActivityResult. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int item) {
        // Save for when we return.
        pendingPermissionType = type;
        pendingPermissionItem = item;

        // Permission dialog handlers
        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Display the permission request, then try again to set the ringtone.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:com.cyrevik.kholafa2"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }

        };

        // Show an explanation for why we need this permission.
        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogOnClickListener, dialogOnCancelListener);
    }

    /**
     * Second step of the chain. If storage writing is already granted, the pending sound is set at
     * once and the pending fields are cleared. If not, the platform is asked for the permission
     * with the sound type as request code, after a rationale dialog when the platform asks for
     * one. The answer comes to onRequestPermissionsResult.
     */
    private void requestStoragePermission(int type, int item) {
        // Save for when we return.
        pendingPermissionType = type;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need this permission
                // and display a message box with the reasoning.
                // Permission dialog handlers
                DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Display the permission request, then try again to set the ringtone.
                                ActivityCompat.requestPermissions(Audio25024.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }

                };

                // Show an explanation for why we need this permission.
                showPermissionDialog(getString(R.string.file_save_permission_request), dialogOnClickListener, dialogOnCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission.
            switch (pendingPermissionType) {
                case PERMISSIONS_SET_AS_RINGTONE: {
                    setItemAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_SET_AS_NOTIFICATION_SOUND: {
                    setItemAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_SET_AS_ALARM_SOUND: {
                    setItemAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Callback with the result of a runtime permission request.
     *
     * @param requestCode  The request code passed to the permission request.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending sound type. An empty grantResults array means the
        // request was cancelled, and nothing is set. The pending fields are cleared afterwards on
        // every path, including requests passed to the superclass.
        switch (requestCode) {
            case PERMISSIONS_SET_AS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission was granted; now set the ringtone.
                    setItemAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_SET_AS_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission was granted; now set the notification sound.
                    setItemAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_SET_AS_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission was granted; now set the alarm sound.
                    setItemAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Responds to the return from the write settings screen.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult().
     * @param resultCode  The integer result code returned by the child activity.
     * @param data        An Intent, which can return result data to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used. canWriteSettings is checked again
        // instead, because the user's toggle is what matters. When it is now allowed and a request
        // is still pending, the chain continues at the storage step.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    // (Re-)start setting the ringtone.
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    // Didn't work; give up.
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside tap goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okOrThirdClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okOrThirdClickListener)
                .setNegativeButton(android.R.string.cancel, okOrThirdClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only a device reporting
        // PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, returns false.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Always returns "audio_event": "Audio" is lower-cased and "_event" is appended.
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    /**
     * Inflates the app bar. The share action is kept as an always-visible icon when
     * shareMenuVisible is set, and removed otherwise. The refresh item is kept and cached only for
     * expandable playlists, and a spinner parked before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
            // Set up the share action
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

        // Set up refresh action, if necessary.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the cached item sends later spinner requests to the parked flag rather than
            // to a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	
	
	/**
	 * Before the menu opens, the radio item in the shuffle and repeat submenus is checked to match
	 * the persisted modes, so the menu agrees with the indicator icons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				PlaylistOrder shuffleMode = loadShuffleMode();
                        
                int checkedItemId = (shuffleMode == PlaylistOrder.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubmenu.findItem(checkedItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				RepeatMode repeatMode = loadRepeatMode();
                        
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatModeItem = repeatSubmenu.findItem(checkedItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Handles the app-bar actions. For shuffle, the handled flag stays false, so the call still
	 * falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

        switch (item.getItemId()) {
			case R.id.share: {
				String fullTitle = "";
                String title;

                AudioService service = audioService;
                // When the service has a track, the share text is its now-playing text, unless
                // that text is empty or the no-track placeholder, followed by the current item's
                // public URI. Without a track it is the label of the playlist's current row, and
                // the source name is the last fallback.
                if (service != null && service.hasTrack()) {
                    title = service.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        fullTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (fullTitle.length() > 0) {
                            fullTitle += " ";
                        }
                        fullTitle += currentItem.uri;
                    }
                } else{
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        fullTitle = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (fullTitle.length() == 0) {
                    fullTitle = getString(R.string.listening_to, AppInfo.getSourceName(this, fallbackSourceId));
                }
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, fullTitle);
				startActivity(intent);
				handled = true;
				break;
			}
			
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

            // The list position and playback state are saved first, because the expansion replaces
            // the playlist when it finishes.
            case R.id.refresh: {
                // Refresh the playlist.
                savePlaybackState();
                expandPlaylist();

                String label = Audio25024.getEventName();
                String action = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
			
			case R.id.shuffle_mode_on: {
				setShuffleMode(PlaylistOrder.SHUFFLE, null);
				break;
			}
			
			case R.id.shuffle_mode_off: {
				setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
				break;
			}
			
			// Each repeat menu item needs a playlist. Without one it is neither applied nor marked
			// handled.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sets the shuffle mode (used from a number of areas)
	 */
	private void setShuffleMode(PlaylistOrder mode, String message) {
		
		// Sets the mode on this screen's playlist and, when shuffling, reshuffles it. The
		// service's playlist gets the same mode. It is reshuffled only when hasSameOrder reports
		// it differs from this list, so a service list that matches keeps the order just produced.
		// The mode is then persisted, and a non-empty message is toasted, which menu callers avoid
		// by passing null.
		if (playlist != null) {
			playlist.order = mode;
			
			if (mode == PlaylistOrder.SHUFFLE) {
				// Re-shuffle the playlist.
				playlist.shuffle();
            }
        }
		
		// If we're playing a different playlist, set its shuffle mode.
		Playlist otherPlaylist = null;
		
		AudioService service = audioService;						
		if (service != null) {
			otherPlaylist = service.getPlaylist();
		}
		
		if (otherPlaylist != null) {
			otherPlaylist.order = mode;

			// Do we need to shuffle the other playlist?
			if (mode == PlaylistOrder.SHUFFLE) {
				boolean samePlaylist = (playlist != null)
					? otherPlaylist.hasSameOrder(playlist) : false;
				if (!samePlaylist) {
					otherPlaylist.shuffle();
                }
            }
        }
		
		updateShuffleIcon(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored, and loadShuffleMode reads it back with valueOf. commit
				// writes synchronously, so the value is on disk before onPrepareOptionsMenu reads
				// it.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setRepeatMode(RepeatMode mode, String message) {
		
		// The service, this playlist, the indicator icon and the preferences all receive the new
		// mode. Each target that is missing is skipped, but the preference is always written.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Tints the repeat indicator. OFF shows the plain icon in iconColor, ONE_TRACK shows the
	 * repeat-one icon in themeColor, and ALL_TRACKS shows the plain icon in themeColor. The later
	 * setColorFilter call on the ALL_TRACKS path is the one that stays in effect.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
	}
	
	/**
	 * One Toast is created lazily and reused, so rapid mode taps replace its text instead of
	 * queueing a new toast per tap. Empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * SHUFFLE only re-tints the indicator with themeColor and keeps whatever drawable it already
	 * has. SEQUENTIAL and any other value reset the drawable and use iconColor.
	 */
	private void updateShuffleIcon(PlaylistOrder mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}

	}

    /**
     * Sets themeColor from the argument, or, when it is -1, from the text colour of the toolbar
     * theme's swatch. It then derives iconColor from that swatch and tints the controls. Transport
     * buttons and time texts get themeColor, while the shuffle and repeat indicators get iconColor
     * until their update methods tint them by mode.
     */
    private void applyThemeColors(int whichColor) {
        if (whichColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, so the previous themeColor is kept.
            if (themeResId != 0) {
                // Take the text color from the toolbar swatch.
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, themeResId));
            }
        } else {
            this.themeColor = whichColor;
        }

        // Set colours for icons; these depend on the toolbar swatch.
        this.iconColor = this.themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.iconColor = ThemeUtils.getIconColor(ThemeUtils.getSwatch(this, themeResId), this.themeColor);
        }

        // Set button and progress bar colors
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(themeColor);
        }

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(themeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(themeColor);
        }
    }

    /**
     * Supplies this screen's layout to the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Resource array of parent class names, returned to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activity counts as reachable only when the material theme is active.
     */
    @Override
    protected boolean isParentReachable() {
        boolean isMaterial = themeHelper.hasTheme(this, "material");
        return isMaterial;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called by the base activity once the toolbar colours are known. A swatch of -1 leaves the
     * controls background unchanged. The text colour is always passed to applyThemeColors, where
     * -1 again means the colour is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    /**
     * The activity title string doubles as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio25024_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Binds to AudioService, creating it if needed, and registers the three receivers. Each
     * receiver is registered only if it is not already, matching the unregistering in onStop.
     * updateSeekBar then runs last, using whatever service is already attached.
     */
    @Override
	protected void onStart() {
		super.onStart();

        // If we're not playing music, what is our preferred player type?
        playerType = PodcastPreferences.getPlayerType(this);
        
        // The bind uses the START action and player type 0. serviceStarting is set before
        // bindService so that onStop unbinds even if the connection has not arrived yet.
        if (!serviceBound && !serviceStarting) {
			// We need to bind to the audio service.

            serviceStarting = true;

            Intent intent = new Intent("com.cyrevik.kholafa2.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.kholafa2.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts are the path for state, title, position, track and error updates.
            // They are handled only while the activity is started.
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.kholafa2.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyrevik.kholafa2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyrevik.kholafa2.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyrevik.kholafa2.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyrevik.kholafa2.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register the receiver.
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.kholafa2.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyrevik.kholafa2.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                // Register the receiver.
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.kholafa2.Audio25024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyrevik.kholafa2.Audio25024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyrevik.kholafa2.Audio25024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyrevik.kholafa2.Audio25024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyrevik.kholafa2.Audio25024.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // Register the receiver.
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar(); // Sets up the playback timer if we're playing
	}
	

	
	/**
	 * Goes through our playlist and checks to see if anything has changed.
	 * If it has, we go through and update our file cache accordingly.
	 */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * The owning activity. It must be assigned before execute, because doInBackground reads
		 * the playlist and both services from its fields.
		 */
		Audio25024 activity;
				
		/**
		 * Reconciles the cache service's entries with the playlist and returns whether any entry
		 * changed. With the audio service bound, it also starts queued downloads, marks entries
		 * that are no longer playing as STOPPED, and records the current track as STREAMING,
		 * PLAYING or PAUSED. Without that service it only clears stale cached flags.
		 */
		@Override
		protected Object doInBackground(Object... params) {
            boolean playlistChanged = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			AudioCacheService cacheService = activity.audioCacheService;
			
			if (playlist != null && cacheService != null) {
				// The two policy flags are read once per run, so a policy change takes effect on
				// the next sync.
				boolean useCache = CachePolicy.isCacheEnabled();
				boolean useQueue = CachePolicy.isQueueEnabled();
				
				// Get the item for the currently-playing track, if any
				AudioItem currentItem = null;				
				boolean currentlyPlayingPlaylist = false;								
				if (audioService != null) {
					currentlyPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (currentlyPlayingPlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, the current item is the empty
						// placeholder rather than null, and thisIsCurrent is disregarded anyway
						// because currentlyPlayingPlaylist is false.
						currentItem = AudioItem.empty();
					}

                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked once per item, so onStop's cancel ends the loop
                        // at the next track rather than in the middle of one.
                        if (isCancelled()) {
                            // If we've been cancelled, cut our processing short.
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;

                            boolean thisIsCurrent = item.isSameItem(currentItem);

                            if (cacheService.contains(uriString)) {
                                CacheItem cachedItem = cacheService.getItem(uriString);

                                if (cachedItem.isCached) {
                                    // An entry stays marked cached only when caching is enabled
                                    // and its file still exists. For example, if the cached file
                                    // was deleted outside the app, the flag is cleared and the row
                                    // is redrawn.
                                    boolean uncache =
                                            !(useCache
                                                    && cacheService != null
                                                    && uriString != null
                                                    && uriString.length() > 0
                                                    && new File(cacheService.getFilePath(uriString)).exists());
                                    if (uncache) {
                                        // Remove the "cached" flag.
                                        cacheService.setDownloaded(uriString, false);
                                        playlistChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cachedItem.state;

                                // Queued entries start downloading only when queueing is allowed,
                                // and only for cacheable, non-live items. The download runs with
                                // auto-play off.
                                if (useQueue && state == CacheItem.CacheState.QUEUED) {
                                    // Pending; start downloading internet resources.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // An entry left marked PLAYING or STREAMING from an earlier
                                    // session is set to STOPPED unless it is the track now playing
                                    // from this list.
                                    if (!(currentlyPlayingPlaylist && thisIsCurrent)) {
                                        // No longer playing
                                        cacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: streaming or playing
                            // while playing, and paused while paused. A stopped service leaves the
                            // entry as it is.
                            if (currentlyPlayingPlaylist && thisIsCurrent) {
                                if (audioService.isPlaying()) {
                                    // Currently playing
                                    if (audioService.isStreaming()) {
                                        // Streaming as well.
                                        cacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        cacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    // Paused
                                    cacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            // If we've been cancelled, cut our processing short.
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;

                            // With no audio service bound, nothing can be current, so only the
                            // cached flags are checked.
                            if (cacheService.contains(uriString)) {
                                CacheItem cachedItem = cacheService.getItem(uriString);

                                if (cachedItem.isCached) {
                                    boolean uncache =
                                            !(useCache
                                                    && cacheService != null
                                                    && uriString != null
                                                    && uriString.length() > 0
                                                    && new File(cacheService.getFilePath(uriString)).exists());
                                    if (uncache) {
                                        // Remove the "cached" flag.
                                        cacheService.setDownloaded(uriString, false);
                                        playlistChanged = true;
                                    }
                                }

                                // Nothing is playing if we can't attach to the service
                            }
                        }
                    }
                }
            }

            // The flag is boxed for the Object-typed AsyncTask result and unboxed in
            // onPostExecute.
            return new Boolean(playlistChanged);
        }

		@Override
		protected void onCancelled() {
		}

        @Override
        protected void onPostExecute(Object playlistChangedFlag) {
            // The rows are redrawn only when the task was not cancelled and some entry changed.
            boolean playlistChanged = ((Boolean) playlistChangedFlag).booleanValue();
            if (!isCancelled()) {
				// Update the list.
	    		if (playlistChanged && activity.recyclerView != null) {
	    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	    	    	if (adapter != null) {
	    	    		adapter.notifyDataSetChanged();
	    	    	}
	    		}				
			}
		}

    }

	/**
	 * Stops recurring playback actions.
	 */
    @Override
    protected void onStop() {
        // Undoes onStart. It saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache sync, unbinds, unregisters all three receivers, drops
        // cached views and stops the spinner.
        super.onStop();
        
        if (playlistExpandable
                && !Audio25024_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags are cleared after unbinding so that the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
		
		// The next start looks these views up again, and a null title view makes updateSeekBar
		// re-read the now-playing text.
		trackTitleView = null;
        seekBar = null;

        // An expansion that is still running shows its spinner again in onCreate or
        // onCreateOptionsMenu, through isExpanding and the parked flag.
        stopRefreshAnimation();
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * playing track selected where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the playing track selected.
        // The receivers have already assigned the activity's playlist field to newPlaylist before
        // calling this. If the service's list does not match that field but is isSameAs
        // newPlaylist, the new list's current index is taken from the service list. When that
        // index is -1 or points at a different item than the one playing, the playing item is
        // looked up in newPlaylist by item, then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist currentOtherPlaylist = audioService.getPlaylist();
            if (currentOtherPlaylist != null) {
                Playlist.sync();
                if (!currentOtherPlaylist.matches(playlist)) {
                    if (!currentOtherPlaylist.isSameAs(newPlaylist)) {
                        // A service list with different tracks belongs to another screen, so it is
                        // left in place and nothing is handed over.
                        return;
                    }
                    int newTrackIndex = currentOtherPlaylist.getCurrentIndex();
                    if (newTrackIndex == -1
                            || !AudioItem.areSame(currentOtherPlaylist.getItem(newTrackIndex),
                                    audioService.getCurrentItem())) {
                        // Playing things aren't as we left them; guess where we should be.
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            newTrackIndex = newPlaylist.indexOf(playingItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // The index is applied only when it is valid. For example, a playing item
                    // found at index 3 selects row 3, while a lookup that returns -1 leaves the
                    // list's own index unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The playback state is copied so the rows reflect what the service is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumeOffset = 0;
        }
    }

    /**
     * Receive results from a playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	    /**
	     * Handles the manager's replies. LOADED and EXPANDED install the new list: they keep the
	     * persisted modes, sync the service, rebind the adapter and refresh the icons. LOADED also
	     * saves the list and refreshes the seek bar. NOT_LOADED starts an expansion. An ERROR
	     * broadcast stops the spinner only for ERROR_EXPANDING.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("com.cyrevik.kholafa2.Audio25024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// This is computed before the playlist field is replaced, so it describes the old
	    		// list. It is false without a service, or when the service holds a different list,
	    		// and true when the service holds no list at all.
	    		boolean currentlyPlayingPlaylist = true;
	    		if (audioService == null
	    				|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
	    			currentlyPlayingPlaylist = false;
	    		}
	    				
	    		// Use the repeat mode and shuffle mode from the old playlist.
	    		RepeatMode repeatMode = loadRepeatMode();
                PlaylistOrder shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio25024_PlaylistManager.getPlaylist();
	    		if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;

					syncServicePlaylist(playlist);

					setupRecyclerAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// The freshly loaded list is written back at once through the manager, with
					// the modes just applied.
					savePlaylist();

					if (currentlyPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;
					}

					updateSeekBar();

					// A service paused on this list gets the blinking time straight away, since no
					// Paused broadcast will arrive for a state that already holds.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						// Blink the time while paused.
						if (blinker != null) {
							blinker.start();
						}
					}
	    		}
	    	} else if ("com.cyrevik.kholafa2.Audio25024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// Try to get the current playlist.
	    		expandPlaylist();
	    	} else if ("com.cyrevik.kholafa2.Audio25024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentlyPlayingPlaylist = true;
	    		if (audioService == null
	    				|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
	    			currentlyPlayingPlaylist = false;
	    		}

	    		// Use the repeat mode and shuffle mode from the old playlist.
	    		RepeatMode repeatMode = loadRepeatMode();
                PlaylistOrder shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio25024_PlaylistManager.getPlaylist();
	    		if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;

					syncServicePlaylist(playlist);

					setupRecyclerAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (currentlyPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;
					}
	    		}
	    		
	    		// Stop the refresh icon
	    		stopRefreshAnimation();
	    	} else if ("com.cyrevik.kholafa2.Audio25024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    		// Nothing to do once saved.
	    	} else if ("com.cyrevik.kholafa2.Audio25024.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		String reasonString = intent.getStringExtra("com.cyrevik.kholafa2.PlaylistManager.extra.STATUS");
	    		if (reasonString != null) {
	    			// PlaylistStatus.valueOf throws IllegalArgumentException for a name it does
	    			// not know.
	    			PlaylistStatus reason = PlaylistStatus.valueOf(reasonString);
	    			switch (reason) {
	    				case ERROR_EXPANDING:
                            stopRefreshAnimation();
	    					break;

	    				default:
	    					break;
	    			}
                }
            }
        }
    }
	
	/**
	 * Responds to broadcasts from our audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * All broadcasts are ignored unless the bound service holds this playlist, so another
		 * screen's playback never moves this seek bar or title. A position update needs a seek bar
		 * already cached by updateSeekBar.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				
				if ("com.cyrevik.kholafa2.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.cyrevik.kholafa2.extra.SEEK_POSITION", 0);
	    				seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
	    			}

                } else if ("com.cyrevik.kholafa2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.cyrevik.kholafa2.extra.NOW_PLAYING_TEXT");
                    // An empty title shows the no-track placeholder. A real title that arrives
                    // while the service is stopped blanks the line instead, unless the line
                    // already shows the placeholder.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getPlaybackState() == PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }

                    setTrackTitle(title);
                } else if ("com.cyrevik.kholafa2.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.cyrevik.kholafa2.extra.STATE");
                    intent.getIntExtra("com.cyrevik.kholafa2.extra.PLAYER_TYPE", 0);
                    
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    
                    // Preparing and Playing show pause, stop the blinking and force the time
                    // visible. Paused shows play and starts the blinking. Stopped resets the bar
                    // and time to 0:00, shows play, and clears any title other than the
                    // placeholder.
                    switch (state) {
						case Preparing: {
							if (audioService != null) {
								String title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}
							updatePlayPauseButtons(true);
							
							if (blinker != null && currentTimeView != null) {
                                blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
								seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
							break;
						}
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);

                            // Blink the time while paused.
                            if (blinker != null) {
    						    blinker.start();
                            }
                            break;
						}
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
					    
                            updatePlayPauseButtons(false);
                            
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    
                    // Update the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                } else if ("com.cyrevik.kholafa2.broadcast.TRACK_CHANGED".equals(action)) {
                    
                } else if ("com.cyrevik.kholafa2.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title line, and a null message leaves it
                    // unchanged.
                    String message = intent.getStringExtra("com.cyrevik.kholafa2.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }

    }
	
    /**
     * Declared but never registered here, and its handler does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// No feedback is shown for either result.
			if ("com.cyrevik.kholafa2.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cyrevik.kholafa2.SetRingtoneService.ERROR".equals(action)) {
			}
    	}
    }

	/**
	 * Resuming needs no extra work, because binding and registration happen in onStart.
	 */
	@Override
	protected void onResume() {
		super.onResume();

    }

    /**
     * Restoring is done from the bundle in onCreate, so this only defers to the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Returning to a stopped screen re-checks the manager for expandable lists, since broadcasts
     * sent while stopped were missed. A finished expansion is fetched again through
     * expandPlaylist, and a saved file is reloaded with a one-day age limit. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdHelper.onRestart();

            // Reload if the expanded playlist is newer than we are...
            PlaylistStatus status = Audio25024_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 24h
                loadPlaylistFile(maxAge); // Reload our file to check for updates, probably
            }
        }
    }

    /**
     * Saves the list position when leaving the activity.
     */
    @Override
    protected void onPause() {
        // The list position and the player state are persisted on every pause, so they survive
        // even if the process is killed before onStop.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

	/**
	 * Leaving through Home needs no special handling.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stops recurring playback actions.
	 */
	@Override
	protected void onDestroy() {
		// Cancels a running metadata fetch so its callbacks no longer post into this instance, and
		// drops the service reference. Unbinding has already happened in onStop.
		super.onDestroy();

		if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
		
        audioService = null;
	}
    
    /**
     * The flag is set when the framework retains state across a configuration change, and cleared
     * again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
	 * scroll view only while the info dialog is showing. Otherwise the last known offset is kept
	 * in the field but not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Saves the playing status when we pause or are otherwise interrupted.
     */
    private void savePlaybackState() {
        // Saves the first fully visible row, or 0 when none is, for setupRecyclerAdapter to scroll
        // back to. It also saves the playlist's player state name and current index. These go to
        // the activity-private preferences, not the PREFS_KEY file.
        if (layoutManager != null) {
            int listScrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listScrollIndex == -1) {
                listScrollIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null && (editor = prefs.edit()) != null) {
                // Which track are we playing?
                editor.putInt("listIndex", listScrollIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

	/**
	 * Once we've reconnected to the service, we can tell our connection.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Adopts the bound service: the seek bar is refreshed and blinking starts if the service
		// is paused. When the service holds a non-empty list that isSameAs this one, the activity
		// switches to the service's object so both share one current index. Otherwise this
		// screen's list is handed to the service. A pending auto-play then starts row 0 once.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			
			// Pause?
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
                }
            }
            
            if (playlist != null && 
					audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					// Both have the same tracks. Use the service's playlist.
					if (playlist.isSameAs(newPlaylist)) {
						// The service's object replaces the activity's own list, so the adapter is
						// pointed at it as well. Otherwise the rows would show a list the service
						// never updates.
						playlist = newPlaylist;
						
						// Update the playlist.
						audioService.resumeOffset = 0;
						audioService.setResume(false);
						
						// Tell the adapter about the new playlist.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Update the playlist.
					audioService.setPlaylist(playlist);
					audioService.resumeOffset = 0;
			        
					audioService.setResume(false);
                }
                
                // This runs only when a playlist already exists. Otherwise setupRecyclerAdapter
                // consumes the flag once the playlist arrives.
                if (pendingPlaybackSync) {
                    playTrackAt(0);
                    pendingPlaybackSync = false;
                }
			}

			// sync the app icons to the new playlist
	    	updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy, and onStop still unbinds if serviceStarting is set.
            serviceBound = false;
		}
    };
    
	/**
	 * On connect, the cache service is pointed at this screen's cache file. Disconnecting clears
	 * the connected flag and the loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheConnected = true;
			
			audioCacheService.switchCache(FILENAME_CACHE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			cacheConnected = false;
			cacheLoader = null;
	    }
    };
    

    /**
     * Builds the managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and for saving the scroll offset, and both OK and cancel clear
     * showingTrackInfo. The progress dialog's cancel stops the running task and removes the
     * dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // Get layout inflater to inflate custom view in alert dialog.
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                
                dialog = new AlertDialog.Builder(Audio25024.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Remove our dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }   
        }
        
        return dialog;
    }

	/**
	 * Runs on every showDialog. For the info dialog it fills the title and shows each of the
	 * artist, album, year, stream-status and description sections only when its text is non-empty.
	 * For the progress dialog it starts the fetch for pendingTrackInfoItem, and with no item it
	 * just removes the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
    				TextView tv;
    				
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
    				if (tv != null) {
                        // An empty title shows the track-has-no-title text instead of a blank
                        // heading.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
    				// Heading, divider and text are shown or hidden together, so an empty field
    				// leaves no stray heading.
    				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
    				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
    				if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
    				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The scroll is posted so it runs after the new
                                        // description text has been laid out. The offset is 0 for
                                        // fresh info and the saved value after recreation.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Kick off a new metadata fetch.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get their status page fetched, unless that same URI failed last
                // time. In that case empty metadata is shown straight away.
                if (item.type.isLiveStream()) {
                    // Live stream. Get the status page...
                    if (isHtmlChanged(item.uri)) {

                        pendingTrackInfoItem = item;

                        // Both callbacks finish through showTrackInfo. A success clears the
                        // failure record, and a failure records the URI so isHtmlChanged skips it
                        // next time.
                        HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {

                            @Override
                            public void onPageLoaded(IcyMetadata metadata) {
                                    Audio25024.this.lastBadHtml = null;
                                    showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onPageError(String html, int status) {
                                    // Remember the page which failed, so it isn't fetched again.
                                    Audio25024.this.lastBadHtml = item.uri;
                                    // IcyMetadata.empty() is the value showTrackInfo recognises by
                                    // identity, and it leaves the stream-status section empty.
                                    showTrackInfo(item, IcyMetadata.empty());
                            }
                        };
                        
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, IcyMetadata.empty());
                    }
                } else {
                    // Either local asset or media item; read its tags.
                    pendingTrackInfoItem = item;

                    // Non-live items are read by AssetInfoTask or RemoteInfoTask, and both report
                    // through this listener.
                    TrackInfoTask.InfoListener listener = new TrackInfoTask.InfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Field and dialog updates are posted to mainHandler. It was created
                            // with the activity, so they run on the main thread whatever thread
                            // delivers onTrackInfo.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Tags that can't be read show the item's own title and description.
                            if (info == null && mainHandler != null) {
                                // With no readable tags, the item's own info is shown through a
                                // runnable posted to the main thread.
                                mainHandler.post(new Audio25024ShowItemInfo(Audio25024.this, item));
                            } else if (mainHandler != null) {
                                final String title = info.title;
                                final String album = info.album;
                                final String artist = info.artist;
                                final String year = info.year;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // An empty tag title falls back to the playlist title. The
                                        // stream section is cleared, and the description always
                                        // comes from the playlist item.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        // Display our Track Info dialog
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    
                    // Assets are opened through the asset manager and passed as a file descriptor.
                    if (item.isAsset()) {
                        // Local asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Prepend the asset folder, if any
                            String assetPath = item.uri;
                            // The asset folder is prefixed when present, for example "sounds" and
                            // "a.mp3" give "sounds/a.mp3". A fetch restored before the playlist
                            // has loaded again uses the folder every playlist starts with.
                            String resourceFolder = playlist != null ? playlist.assetFolder : Playlist.ASSET_FOLDER;
                            // Neither a null nor an empty folder gets a prefix.
                            if (resourceFolder != null && !"".equals(resourceFolder)) {
                                assetPath = resourceFolder + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened. The catch
                            // clears the task state and posts the error runnable so the progress
                            // dialog does not stay up.
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Remove our dialog, and say why
                            if (mainHandler != null) {
                                mainHandler.post(new Audio25024ShowTrackInfoError(Audio25024.this));
                            }
                        }
                    } else {
                        // Media resource
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        // Any non-asset item is fetched by URI in the background.
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Without a pending item there is nothing to fetch, so the progress
                            // dialog is removed. This is done through the handler so it runs after
                            // the current prepare call.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
		}
	}
    

    /**
     * Shows stream info from an HTML status fetch. The task state is cleared at once, and the UI
     * work is posted to the main thread: the progress dialog is removed, the fields are filled,
     * and the info dialog is shown. Artist, album and year are always cleared, since a stream page
     * supplies none of them.
     */
    void showTrackInfo(final AudioItem item, final IcyMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Remove our dialog
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty placeholder is recognised by identity, so it gives the plain title
                    // and no stream section.
                    if (metadata != null && metadata != IcyMetadata.empty()) {
                        // Use the shoutcast metadata values
                        String newline = System.getProperty("line.separator");
                        // A stream title is put below the playlist title after a blank line. For
                        // example, "Radio" and "News" give "Radio", an empty line, then "News".
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows as online, and 0 as offline. The stream section
                        // is five lines: status, current and unique listeners, peak, maximum, and
                        // bitrate.
                        String status = metadata.status != 0
                                ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = status + newline
                                + listeners + newline
                                + peakListeners + newline
                                + maxListeners + newline
                                + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Display our Track Info dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

	/**
	 * Points the existing adapter at the current playlist, or creates and attaches a new one. It
	 * then scrolls to the row saved by savePlaybackState. It also consumes a pending auto-play
	 * once both the playlist and the service exist.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() != null) {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		    	if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            } else {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio25024);
				recyclerView.setAdapter(adapter);
			}

            // Re-position the list.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listScrollIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listScrollIndex);
                }
            }
            
            // Are we playing? Are we primed to be playing?
            if (pendingPlaybackSync && playlist != null && audioService != null) {
                boolean matchesPreviewPlaylist = playlist.isSameAs(audioService.getPlaylist());
                
                // Row 0 is started only when the service is stopped, or paused on a different
                // list. A service already playing, or paused on this list, is left alone, yet the
                // flag is still consumed.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchesPreviewPlaylist)) {
                    playTrackAt(0);
                }
            	
            	pendingPlaybackSync = false;
            }
        }
    }

    /**
     * Returns the persisted repeat mode, with OFF when none is stored. The later fallbacks to the
     * playlist, the service and OFF apply only when getSharedPreferences returns null. valueOf
     * throws IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        // Try to get the saved repeat mode.
        SharedPreferences settings = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        String repeatString = null;
        if (settings != null) {
            repeatString = settings.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            RepeatMode value = RepeatMode.valueOf(repeatString);
            repeatMode = value;
        }

        // Default: off
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService
                        .getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the persisted shuffle order, with SEQUENTIAL when none is stored. As with repeat,
     * the playlist and service fallbacks are reached only when the preferences are null, and an
     * unknown stored name makes valueOf throw.
     */
    private PlaylistOrder loadShuffleMode() {
        PlaylistOrder shuffleMode = null;

        // Try to get the saved shuffle mode.
        SharedPreferences settings = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        String shuffleString = null;
        if (settings != null) {
            shuffleString = settings.getString("PLAYLIST_MODE",
                    PlaylistOrder.SEQUENTIAL.name());
            PlaylistOrder value = PlaylistOrder.valueOf(shuffleString);
            shuffleMode = value;
        }

        // Default: off
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.order;
            } else if (audioService != null) {
                shuffleMode = audioService
                        .getPlaylistOrder();
            } else {
                shuffleMode = PlaylistOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * One tick of the seek-bar refresh. Each tick reads the position and reschedules itself one
     * second later only while the service is still playing, so pausing or stopping ends the loop.
     * Without a cached seek bar the tick does nothing and does not reschedule.
     */
    private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
                    } else {
						// A position of -1 is passed on as is. ProgressBar clamps it to its
						// minimum, so the bar shows 0 while the label reads 0:00.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	/**
	 * Back uses the default behaviour, and playback continues in the service.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
    }

}
