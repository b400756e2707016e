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

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's ItemSelectListener and ContextMenuListener, so a tap on a row arrives
 * at onItemSelected and row menus are built in onCreateItemMenu with the row position as each
 * entry's item id. View references are looked up lazily and cached in fields, the service
 * references and their bound flags are owned by the two ServiceConnection fields, and the
 * trackInfo fields carry the track info dialog's contents through onSaveInstanceState and
 * onCreate.
 */
public class Audio25027 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so its value is shared by every instance in the process; onCreate copies it into
     * needsPlaylistRefresh, which makes the first point where both the list and the service exist
     * start playback at track 0.
     */
    private static boolean firstRun = true;
    /**
     * -1 means not yet known; onCreate fills it from AppInfo.getSourceId, and both share paths
     * pass it to AppInfo.getSourceName for the fallback text when no track text is available.
     */
    int defaultStationId = -1;
    /**
     * These four flags are read twice: onCreateItemMenu adds the matching entry only when its flag
     * is set, and onContextItemSelected checks the flag again before acting on that group.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu makes the share item always show in the action bar with the
     * share icon; when false the item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * updateSeekBar looks this up on every call and onStop sets it to null; the Stopped branch of
     * AudioServiceReceiver looks it up again when it is null.
     */
    private SeekBar seekBar;
    /**
     * currentTimeView, totalTimeView, playButton and pauseButton are found on first use by their
     * setters, by updatePlayPauseButtons or by onCreate, and then reused; currentTimeView is also
     * the view the blinker toggles.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared after playTrack starts a track and in onStop; updateSeekBar sets the title from the
     * service only while this is null, so clearing it makes the next seek bar refresh pull the new
     * now-playing text.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The list the screen shows. After onServiceConnected finds the service holding an equal list,
     * this field points to the service's own object, so index and order changes made through
     * either are seen by the other.
     */
    private Playlist playlist;
    /**
     * Set in playlistServiceConnection and set to null only in onDestroy. Most callers test it for
     * null before sending intents built from its action getters and its class.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceStarting is set whenever bindService is called and cleared only in onStop, and
     * onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Filled by cacheServiceConnection. The cache actions in onContextItemSelected call it
     * directly when present and otherwise send AudioCache intents to AudioCacheService;
     * CacheStateTask changes no cache records while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so each registration pairs with one
     * unregistration per start and stop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate before anything else uses it; playTrack, onClick and the receivers call
     * getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Copied from firstRun in onCreate. It is acted on and cleared by refreshList when the service
     * is already bound, or by onServiceConnected when the list is already set, so the restart at
     * track 0 happens once both exist.
     */
    private boolean needsPlaylistRefresh;
    /**
     * The menu's refresh item, or null when the menu has not been created yet or
     * needsRefreshAction removed the item; showRefreshAction and hideRefreshAction swap its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
     * it is saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the list is expandable and saved
     * with the instance state.
     */
    private boolean needsRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. When it comes back true
     * from the saved state, onCreate loads the list with a max age of 0 instead of 86400000 ms.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog's scroll view; read from the live view in
     * onSaveInstanceState, reset to 0 for each new dialog, and applied by onPrepareDialog after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription are the strings the track info dialog shows;
     * setTrackInfoText fills them and onPrepareDialog hides each section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null means a lookup is pending. It is saved as a
     * parcelable, and its presence on restore stops onCreate from using the 86400000 ms max age.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it; cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated in onCreateDialog for id 2 and filled in onPrepareDialog; onSaveInstanceState reads
     * the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Whether the list is managed by Audio25027_PlaylistManager rather than built from resources;
     * it decides whether onStop saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * pendingRequestCode and pendingItemIndex hold a sound request, codes 1 to 3 for ringtone,
     * notification and alarm, across the permission dialogs and the system settings screen; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * in the bundle, reapplied in onCreate, and compared with the no_track string by the Stopped
     * and now-playing handling.
     */
    private String statusText;
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run applies blinkOn and then flips it, so successive ticks alternate visible
            // and invisible. Nothing happens until currentTimeView has been looked up.
            if (Audio25027.this.currentTimeView != null) {
                if (Audio25027.this.blinkOn) {
                    Audio25027.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio25027.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio25027.this.blinkOn = !Audio25027.this.blinkOn;
            }
        }
    });
    /**
     * Created with the activity, so its posts run on the thread that constructs the activity; the
     * lookup callbacks and showTrackInfo post through it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Static helper read only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheLoader pendingLoader;
    /**
     * The running cache reconciliation, cancelled and cleared in onStop.
     */
    private CacheStateTask cacheTask;
    /**
     * Re-read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused afterwards, with its text replaced for each
     * message.
     */
    private Toast toast = null;
    /**
     * activeColor tints the transport buttons, the title and time texts, and the indicators in
     * their on states; inactiveColor tints the indicators otherwise. Both start at the same value
     * until applyThemeColors sets them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Toolbar background color from onToolbarSwatchReady, also applied to the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * A status page uri that isNewHtml treats as already seen; a live stream whose uri equals it
     * skips the page fetch. Saved and restored under the LastBad7Html key; volatile makes writes
     * from other threads visible to readers on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Binds the activity to AudioService. onStart and playTrack pass it to bindService, and onStop
     * passes it to unbindService.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // audioService is set just above, so updateSeekBar can now read duration and position
            // from the service and start progressUpdater if it is playing.
            updateSeekBar();
            // A service found paused on connect makes the time label blink, as the Paused
            // broadcast does while bound.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: a service with no list or an empty one is given the activity's list; a
            // service already holding an equal list is kept and the activity adopts the service's
            // object so both share its current index and order; a service holding a different list
            // is left alone and the activity keeps its own.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Both handover branches reset resumeOffset to 0 and turn resume off.
                    audioService.resumeOffset = 0;
                    audioService.setResume(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.resumeOffset = 0;
                    audioService.setResume(false);
                    // The adapter is pointed at the adopted object so the rows reflect the
                    // service's current index.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // The first-run restart happens here when refreshList ran before the service was
                // bound and so left the flag set.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // The indicators are driven from the saved preferences, not from either list.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Binding to AudioCacheService; on connect it switches the service to the Audio25027_cache.dat
     * cache, on disconnect it drops pendingLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio25027_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Current phase of the blink; read and flipped only inside the blinker's runnable.
     */
    private boolean blinkOn = false;
    /**
     * Polls the service position once a second while it plays and mirrors it into the seek bar and
     * the current time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                // -1 from getPosition is passed to the seek bar unchanged while the label shows
                // 0:00; updateSeekBar maps the same case to progress 0.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                // Reposts itself only while the service reports playing, so a pause or stop ends
                // the loop; updateSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for an item: its title, then artist, album and year in parentheses as
     * far as each is non-empty, then its uri when hasPublicUri is true. Title Song with artist A
     * and year 2001 gives Song (A, 2001); with only a year it gives Song (2001). Without a title
     * the uri alone is used, or an empty string. Every path wraps the result in the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText;
        if (audioItem != null) {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Commas go only between parts that exist: the first present part is appended
                    // bare and each later one with a leading comma and space.
                    String additionalInfo = nowPlayingText + " (";
                    if (hasArtist) {
                        additionalInfo = additionalInfo + artist;
                        if (hasAlbum) {
                            additionalInfo = additionalInfo + ", " + album;
                        }
                        if (hasYear) {
                            additionalInfo = additionalInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        additionalInfo = additionalInfo + album;
                        if (hasYear) {
                            additionalInfo = additionalInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        additionalInfo = additionalInfo + year;
                    }

                    nowPlayingText = additionalInfo + ")";
                }

                if (audioItem.hasPublicUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * which is the request code 1, 2 or 3 for ringtone, notification or alarm, and position is the
     * playlist index. Both are stored first because the rationale dialog, the system permission
     * prompt and onRequestPermissionsResult all continue from the pending fields rather than from
     * the arguments.
     */
    private void requestSoundPermission(final int which, int position) {
        this.pendingRequestCode = which;
        this.pendingItemIndex = position;
        // Runs after write-settings access has been confirmed by canWriteSettings or
        // onActivityResult; this step covers external storage write access.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the user sees the
            // file_save_permission_request message first and the system prompt is raised only from
            // its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which here is the dialog button and shadows the outer request code, so
                        // the request below uses pendingRequestCode. Any other button clears the
                        // pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio25027.this.pendingRequestCode = -1;
                                Audio25027.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio25027.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio25027.this.pendingRequestCode);
                                return;
                        }

                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio25027.this.pendingRequestCode = -1;
                        Audio25027.this.pendingItemIndex = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The request code is the sound code itself, so onRequestPermissionsResult can
                // pick the sound type from it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }
        } else {
            // Request code 3 maps to TYPE_ALARM. The codes are not the sound types themselves.
            switch(which) {
                case 1:
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
            }

            // The request finished here, so nothing stays pending.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Asks Audio25027_PlaylistManager to load the saved list from Audio25027_playlist.json,
     * passing maxAgeMillis: onCreate passes 86400000 ms normally and 0 while a track info dialog
     * or lookup is being restored, and onRestart passes 86400000 ms. The answer comes as one of
     * the PlaylistManager broadcasts registered in onStart, and PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cyrevik.kholafa2.Audio25027.PlaylistManager.action.LOAD", null, this, Audio25027_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", "Audio25027_playlist.json");
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog strings from the item and, when present, stream metadata. The comparison is
     * by reference against IcyMetadata.empty(), so only that exact object and null count as no
     * metadata.
     */
    private void setTrackInfoText(AudioItem audioItem, IcyMetadata metadata) {
        if (metadata != null && metadata != IcyMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // With item title Radio and metadata title Song, the dialog title becomes Radio, a
            // blank line, then Song, joined with the platform line separator.
            if (metadata.getTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + newline + newline + metadata.getTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }

            // Any non-zero status counts as online. The status block lists current and unique
            // listeners, peak, maximum and bitrate, one per line.
            String status = metadata.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline);
            this.trackInfoShoutcast = status + newline + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked for every call, so onPrepareDialog, which runs inside
        // the following showDialog(2), hides those three sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Ends a lookup and displays its result. The task and item are cleared at once, so a later
     * save no longer records a pending lookup; the dialog swap is posted to handler, where
     * progress dialog 3 is removed, the strings are filled, the scroll resets to 0 and dialog 2 is
     * shown, with onPrepareDialog binding the strings to its views.
     */
    void showTrackInfo(final AudioItem audioItem, final IcyMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio25027.this.removeDialog(3);
                    Audio25027.this.setTrackInfoText(audioItem, metadata);
                    Audio25027.this.trackInfoScrollY = 0;
                    Audio25027.this.showingTrackInfo = true;
                    Audio25027.this.showDialog(2);
                    Audio25027.this.isNewHtml(audioItem.uri);
                }
            });
        }

    }

    /**
     * Applies an order to the activity's list and to the service's list, updates the indicator,
     * stores the order name under PLAYLIST_MODE in the shared AudioActivity preferences, and shows
     * the toast if one is given.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.order = order;
            // SHUFFLE reshuffles the activity's list on every call; switching to SEQUENTIAL only
            // changes the order field here.
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.order = order;
            // The service's list is reshuffled only when the activity has no list or hasSameOrder
            // reports that the two lists' orders differ.
            if (order == Playlist.PlaylistOrder.SHUFFLE && (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(order);
        SharedPreferences preferences = this.getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // loadShuffleMode reads this value back, so the shuffle button's toggle and the
                // options menu checkmarks follow it.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Only SHUFFLE uses activeColor, and it keeps whatever drawable the button has and only
     * changes its tint; every other value resets the shuffle drawable and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the repeat mode on the service and on the activity's list, updates the indicator, and
     * stores the mode name under REPEAT_MODE, which loadRepeatMode and the repeat button read
     * back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
     * active, ALL_TRACKS the plain icon tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The pause button is shown only when the caller reports playing and the activity's list is
     * the service's list; otherwise the play button is shown. Exactly one of the two is visible
     * once both have been found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlaybackActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Both buttons share actionClickListener, so that listener tells them apart by its which
     * argument; a cancel goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener actionClickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, actionClickListener).setNegativeButton(android.R.string.cancel, actionClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Empty and null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Shown when canWriteSettings is false. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult then resumes with requestSoundPermission
     * if access was granted. The pending fields stay set across that round trip; the other button
     * or a cancel clears them.
     */
    private void requestWriteSettingsPermission(final int which, int position) {
        this.pendingRequestCode = which;
        this.pendingItemIndex = position;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio25027.this.pendingRequestCode = -1;
                        Audio25027.this.pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyrevik.kholafa2"));
                        Audio25027.this.startActivityForResult(intent, 50);
                }

            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio25027.this.pendingRequestCode = -1;
                Audio25027.this.pendingItemIndex = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Puts a freshly loaded list into the service while keeping the service's current track.
     * Callers in PlaylistManagerReceiver assign the new list to playlist first, so matches
     * compares the service's list with the new list itself.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist internalPlaylist = this.audioService.getPlaylist();
            // With no list in the service, the new list is handed over directly below.
            if (internalPlaylist != null) {
                Playlist.sync();
                if (!internalPlaylist.matches(this.playlist)) {
                    AudioItem currentItem;
                    // A service holding a different list is not touched: the method returns before
                    // setPlaylist.
                    if (!internalPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's index is trusted only when its item there is the
                    // service's current item; otherwise the current item is searched in the new
                    // list, by item and then by uri. Example: internal index 3 holds another item,
                    // and the current item is found at 5 in the new list, which becomes its
                    // current index. A search that gives -1 leaves the new list's index as it was.
                    int index = internalPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(internalPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        currentItem = this.audioService.getCurrentItem();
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

                // The new list takes over the service's playback state, which savePlaybackState
                // later stores.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            // resumeOffset is reset with every handover from this method.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumeOffset = 0;
        }

    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops the blinking and leaves the time label visible, whichever phase the blinker was in.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * titleColor -1 means no color was supplied: activeColor is then taken from the toolbar
     * theme's text color when the theme attribute resolves, and otherwise keeps its current value.
     * inactiveColor starts equal to activeColor and is derived from it with getIconColor when a
     * toolbar theme exists.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, toolbarThemeId));
            }
        } else {
            this.activeColor = titleColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getSwatch(this, toolbarThemeId), this.activeColor);
        }

        // activeColor goes to play, pause, previous, next and the title and time texts;
        // inactiveColor goes to both indicators, which updateShuffleIndicator and
        // updateRepeatIndicator retint by mode when they next run.
        ImageView playImageButton = (ImageView)this.findViewById(R.id.play);
        ImageView pauseImageButton;
        if (playImageButton != null) {
            playImageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        pauseImageButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseImageButton != null) {
            pauseImageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }

        ImageView prevImageButton = (ImageView)this.findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageButton = (ImageView)this.findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }

    }

    /**
     * soundType must be a RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, since
     * getSoundTypeName throws for any other value. The checks run in order: external storage
     * mounted, a playlist, a valid index, not a live stream, and for ringtones a phone radio. The
     * sound itself is set by SetRingtoneService.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // A live stream is refused with the sound type's name in the message, and a
                    // ringtone is refused on a device without a phone radio; notification and
                    // alarm sounds skip the phone check.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the list's asset folder and the
                        // RingtoneManager type; SetRingtoneReceiver is registered for its
                        // RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.kholafa2.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyrevik.kholafa2.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        intent.putExtra("com.cyrevik.kholafa2.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * Starts playback of trackIndex in the activity's list. The item is read through the adapter,
     * so nothing is played when the list has no adapter yet or getItem returns null; otherwise the
     * list is handed to the service and a play intent carrying TRACK_INDEX is sent.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(trackIndex);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumeOffset = 0;
            this.audioService.setResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cyrevik.kholafa2.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing titleView makes the next updateSeekBar take the new track's now-playing
            // text from the service.
            this.titleView = null;
            // audioService stays set after onStop unbinds, so serviceBound, not audioService,
            // decides whether to bind again. onServiceConnected then refreshes the seek bar.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playlistServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * statusText is updated before the view lookup, so the text survives in the saved state even
     * when the layout lacks track_title.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }

    }

    /**
     * Builds a new list keyed Audio25027/playlist_242598_62321_25027 with the saved order and
     * repeat mode and asks the manager to expand it from the files, titles, descriptions and types
     * arrays and save it to Audio25027_playlist.json. The refresh spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.kholafa2.Audio25027.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio25027_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio25027/playlist_242598_62321_25027";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.order = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        // The intent carries only resource ids and the file name; the list itself travels through
        // this static setter.
        Audio25027_PlaylistManager.setPlaylist(newPlaylist);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25027_track_files);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25027_track_titles);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25027_track_descriptions);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25027_track_types);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", "Audio25027_playlist.json");
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Binds playlist to the list, creating the adapter with the audio_list_row_audio25027 row
     * layout the first time and swapping the list on later calls, then scrolls to the position
     * savePlaybackState stored under listIndex, 0 when none was stored.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio25027);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // This branch needs both the list and the service; when the service is not yet bound
            // the flag is left for onServiceConnected.
            if (this.needsPlaylistRefresh && this.playlist != null && this.audioService != null) {
                Playlist audioServicePlaylist = this.audioService.getPlaylist();
                boolean isSameAsPlaylist = this.playlist.isSameAs(audioServicePlaylist);
                // Restarts at the first track only when the service is stopped, or is paused on a
                // different list. A list that is playing is left alone. The flag is cleared either
                // way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameAsPlaylist) {
                    this.playTrack(0);
                }

                this.needsPlaylistRefresh = false;
            }
        }

    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, OFF when nothing was stored;
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     * The fallback chain below runs only when the preferences object is null: the activity list's
     * mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and final
     * fallback.
     */
    private Playlist.PlaylistOrder loadShuffleMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.order;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the list's scroll position and, when a list exists, its player state and current
     * index, in this activity's own preferences file, separate from the shared AudioActivity file
     * used for the modes. Nothing is stored before layoutManager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example when the list is empty; 0 is
            // stored then, so refreshList scrolls to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * True only when both exist and the service holds a list equal to the activity's by isSameAs.
     * User seeks, service-driven previous and next, and AudioServiceReceiver updates all act only
     * in this state.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite is consulted only on API 23 and later; older releases count as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu is not created yet, the request is remembered in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Also drops a request that was still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Re-fetches the seek bar and enables it only while the activity's list is the service's. With
     * a track loaded it sets the maximum to the duration, fills in the title when titleView is
     * null, shows position and total with TimeFormat, -1 becoming 0:00, and starts progressUpdater
     * while playing. Without a track the bar is enabled but reset to 0.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaybackActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int progress = this.audioService.getPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int total = this.audioService.getDuration();
                    if (total != -1) {
                        this.setTotalTimeText(TimeFormat.format(total));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is installed again on every refresh. User drags seek the service
                // only while playback is active, but the label follows the thumb either way;
                // changes made by progressUpdater have fromUser false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio25027.this.audioService != null) {
                            if (Audio25027.this.isPlaybackActive()) {
                                Audio25027.this.audioService.seekTo(progress);
                            }

                            Audio25027.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow the service state each time the bar is
                // refreshed.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }

        }
    }

    /**
     * Hands the current list to the manager through its static setter and asks it to write
     * Audio25027_playlist.json; onStop calls this only when the manager is neither saving nor
     * expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.kholafa2.Audio25027.PlaylistManager.action.SAVE", null, this, Audio25027_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", "Audio25027_playlist.json");
        Audio25027_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Entries use the group id for the action and the item id for the row position, which
     * onContextItemSelected reads back with getItemId. The track info entry is added only for a
     * real item, and the ringtone entry also needs a phone radio. An invalid position or a missing
     * list gives an empty menu.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio25027_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity classes come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is offered only when parentChecker finds the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is pending, the chain continues with the storage check;
     * if access is still missing, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestSoundPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip. Play, pause and stop go through the service when it is set;
     * previous and next go to the service only while playback is active and otherwise just move
     * the activity list's current index and redraw the rows; the two indicators cycle the saved
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int vid = view.getId();
            if (vid == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's list to the service and asks for its current
                    // index, 0 when there is no list, with player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumeOffset = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.cyrevik.kholafa2.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyrevik.kholafa2.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (vid == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                Intent intent;
                if (vid == R.id.prev) {
                    if (this.isPlaybackActive()) {
                        intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (vid == R.id.next) {
                    if (this.isPlaybackActive()) {
                        intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (vid == R.id.indicator_shuffle) {
                    // The toggle reads the saved preference rather than the list, so it stays in
                    // step with the checkmarks set in onPrepareOptionsMenu.
                    if (this.loadShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (vid == R.id.indicator_repeat) {
                    // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast naming the new mode.
                    Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * The item id is the row position set in onCreateItemMenu and the group id picks the action.
     * An id of -1 and unknown groups go to the superclass; every group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval = true;
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            switch(item.getGroupId()) {
                // Groups 1 to 3 run the permission chain: write-settings access first, then
                // storage access, then setAsSound. The group number doubles as the pending request
                // code.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Sharing a row uses buildNowPlayingText for that item; with an empty result the
                // source name from defaultStationId is used.
                case 4:
                    if (this.shareMenuEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                shareText = this.buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getSourceName(this, this.defaultStationId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                // Track info stores the item and shows progress dialog 3; onPrepareDialog for id 3
                // starts the lookup from trackInfoItem.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live item, with autoplay true for 11
                // and false for 12, either directly through the bound cache service or by a
                // DOWNLOAD intent when it is not bound.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cyrevik.kholafa2.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cyrevik.kholafa2.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.cyrevik.kholafa2.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cyrevik.kholafa2.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    this.playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row belongs to the list the service holds, and
                // they reset resumeOffset and resume before sending the intent.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
                        this.audioService.resumeOffset = 0;
                        this.audioService.setResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
                        this.audioService.resumeOffset = 0;
                        this.audioService.setResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Rewind to start: for the service's list the service seeks to 0, and whenever the
                // cache service is bound the row's cached position is set to 0. The rows are
                // redrawn unless the row's list is not the service's and the cache service is
                // unbound.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean notifyAdapter = true;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
                            this.audioService.resumeOffset = 0;
                            this.audioService.setResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getTrackUri(position), 0);
                            }
                        } else if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getTrackUri(position), 0);
                        } else {
                            notifyAdapter = false;
                        }

                        if (notifyAdapter) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting a cached file goes through the bound cache service, or an AudioCache
                // DELETE intent when it is not bound.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.cyrevik.kholafa2.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    retval = super.onContextItemSelected(item);
            }
        } else {
            retval = super.onContextItemSelected(item);
        }

        return retval;
    }

    /**
     * Builds the screen, restores the saved track info and menu state, and picks the list source:
     * built from resources at once when the list is not expandable, loaded through the manager
     * when it is, or left to a manager task already expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio25027_activity_title);
        // The music controls stub is inflated with the music_controls layout; if inflation returns
        // null the stub is hidden.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevImageButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setOnClickListener(this);
        }

        ImageButton nextImageButton = (ImageButton)this.findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used here and later without null checks, so the audio_main layout must
        // contain the recycler id.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultStationId == -1) {
            this.defaultStationId = AppInfo.getSourceId(this);
        }

        boolean multiSelectAdd = false;
        // A saved bundle restores the track info strings, the pending lookup item, the title text
        // and the menu flags, using the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // multiSelectAdd records that a lookup was pending when the state was saved.
            multiSelectAdd = this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.needsPlaylistRefresh = firstRun;
        // When the manager is not already expanding, the source is decided here; otherwise the
        // list is left to the manager's broadcast.
        if (!Audio25027_PlaylistManager.isExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio25027_track_types, R.array.Audio25027_track_files);
            if (this.playlistExpandable) {
                this.needsRefreshAction = true;
                // The 86400000 ms max age, 24 hours, is used unless the track info dialog is
                // showing or a lookup was pending, in which case 0 is passed.
                boolean expand = !this.showingTrackInfo && !multiSelectAdd;
                this.loadPlaylist(expand ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the files, titles,
                // descriptions and types arrays with the saved modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio25027/playlist_242598_62321_25027";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio25027_track_files, R.array.Audio25027_track_titles, R.array.Audio25027_track_descriptions, R.array.Audio25027_track_types);
                trackBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                trackBuilder.order = this.loadShuffleMode();
                trackBuilder.repeatMode = this.loadRepeatMode();
                trackBuilder.activityClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the saved values stand.
            // The spinner shows while the manager is still loading or expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = this.needsRefreshAction = Playlist.isExpandable(this, R.array.Audio25027_track_types, R.array.Audio25027_track_files);
            }

            if (Audio25027_PlaylistManager.isLoadingOrExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setup(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is read once here into lastRotation.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's colors.
        this.applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown during a
     * lookup; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Object dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the flag saved afterwards is
                // false.
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio25027.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio25027.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog(3) creates it afresh and onPrepareDialog starts a new
                // lookup. With no task running, a cancel does nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio25027.this.trackInfoTask != null) {
                            Audio25027.this.trackInfoTask.cancel(true);
                            Audio25027.this.trackInfoTask = null;
                            Audio25027.this.trackInfoItem = null;
                            Audio25027.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (Dialog)dialog;
    }

    /**
     * The refresh item is kept only while needsRefreshAction is set, and a spinner request made
     * before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needsRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup, allowing its thread to be interrupted, and drops the pending item
     * and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Items that leave retval false here go on to the superclass, including both shuffle items and
     * the repeat items when there is no list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch(item.getItemId()) {
            // goto_current_track only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            // Refresh first saves the scroll position and current track, then rebuilds the list
            // through expandPlaylist.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                retval = true;
                break;
            // Share text comes from the service's now-playing text when it has a track and that
            // text is neither empty nor the no_track string, with the current item's uri appended
            // when public; otherwise from the list's current item through buildNowPlayingText;
            // otherwise from the source name.
            case R.id.share:
                String shareText = "";
                boolean useLatestTrack = false;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    useLatestTrack = currentItem != null && currentItem.hasPublicUri();
                    if (useLatestTrack) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem playlistAudioItem = this.playlist.getCurrentItem();
                    shareText = this.buildNowPlayingText(playlistAudioItem);
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getSourceName(this, this.defaultStationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                retval = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                retval = true;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here stores the scroll position and current track each time the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For id 2 the saved strings are bound to the dialog; for id 3 a lookup for trackInfoItem
     * starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Binding happens only while showingTrackInfo is set. Each section, heading, divider
            // and text, is shown only when its string is non-empty and set to GONE otherwise; a
            // missing title shows track_has_no_title instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio25027.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch their status page unless its uri equals lastBadHtml; other items
            // read tags, from the app's assets for asset items and through RemoteInfoTask for the
            // rest. Each task is stored in trackInfoTask before it runs so a cancel can reach it.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (!this.isNewHtml(item.uri)) {
                        this.showTrackInfo(item, IcyMetadata.empty());
                    } else {
                        // The page listener receives the metadata; the callback below posts that
                        // call to handler.
                        final Audio25027StatusPageListener page = new Audio25027StatusPageListener(this, item);
                        HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
                            @Override
                            public final void onPageLoaded(final IcyMetadata metadata) {
                                // Results are posted to the handler, so showTrackInfo runs on the
                                // main thread whichever thread delivers them.
                                Audio25027.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        page.onPageLoaded(metadata);
                                    }
                                });
                            }

                            // The failing page is recorded, and the item shows without status.
                            @Override
                            public final void onPageError(String html, int status) {
                                page.onPageError(html, status);
                                Audio25027.this.showTrackInfo(item, null);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    // Lookups for streams that are not live end the fetch and show the tags with the
                    // item's own fields.
                    TrackInfoTask.InfoListener callback = new TrackInfoTask.InfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo result) {
                            Audio25027.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio25027.this.trackInfoTask = null;
                                    Audio25027.this.trackInfoItem = null;
                                    new Audio25027TrackInfoListener(Audio25027.this, item).onTrackInfo(result);
                                }
                            });
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;

                        try {
                            String path = item.uri;
                            String parentFolder = this.playlist != null ? this.playlist.assetFolder : Playlist.ASSET_FOLDER;
                            // Local tracks are read from assets, under the playlist folder when
                            // one is set. Example: folder "audio" and URL "a.mp3" give
                            // "audio/a.mp3". A fetch restored before the playlist has loaded
                            // again uses the folder every playlist starts with.
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                path = parentFolder + "/" + path;
                            }

                            // A failure to open the asset clears the lookup and shows the dialog
                            // with the item's own fields and empty metadata.
                            AssetFileDescriptor fd = this.getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio25027.this.showTrackInfo(item, IcyMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, the progress dialog is removed and an error toast
                // shown.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio25027.this.removeDialog(3);
                        Toast.makeText(Audio25027.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved preferences before the
     * menu shows; an unexpected repeat mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistOrder shuffleMode = this.loadShuffleMode();
                int id = shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int id;
                switch(repeatMode) {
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
                }

                MenuItem selectedItem = subMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are those sent by requestSoundPermission and map to ringtone, notification and
     * alarm for pendingItemIndex. A denial does nothing, and the pending fields are cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only an expandable list is refreshed on restart: a manager status EXPANDED rebuilds it,
     * SAVED reloads it with the 86400000 ms max age, and any other status leaves it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio25027_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is taken from the live view and written
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with the START action and player type 0 unless bound or binding,
     * registers the three receivers, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            intent = new Intent("com.cyrevik.kholafa2.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.kholafa2.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.kholafa2.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.kholafa2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.kholafa2.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.kholafa2.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.kholafa2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.kholafa2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.kholafa2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy, cancels cache
     * reconciliation, releases the binding, unregisters the receivers, and forgets the cached
     * title and seek bar views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio25027_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A binding still connecting, or lost with its service, is released too.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playlistServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls' color unchanged; the title color, -1 included, goes
     * to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout topLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main supplies the views looked up by id; only recycler is used without a null check.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with the current list in the background and reports whether it
     * changed any. activity is read without a null check, so it must be set before execute.
     */
    final class CacheStateTask extends AsyncTask {
        Audio25027 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean allowRemove = false;
            boolean allowEnqueue = false;
            boolean modified = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // allowRemove comes from CachePolicy.isCacheEnabled and allowEnqueue from
                // isQueueEnabled.
                allowRemove = CachePolicy.isCacheEnabled();
                allowEnqueue = CachePolicy.isQueueEnabled();
                AudioItem playingItem;
                int count;
                if (this.activity.audioService != null) {
                    // When the activity's list is not the service's, playingItem is
                    // AudioItem.empty() and isServicePlaylist is false, so no row is marked
                    // playing and PLAYING or STREAMING rows are set to STOPPED.
                    boolean isServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    if (isServicePlaylist) {
                        playingItem = this.activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    count = this.activity.playlist.size();

                    // Cancellation is checked before each row, so onStop can end the loop early.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playingItemMatches = item.isSameItem(playingItem);
                            if (this.activity.cacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A cached record stays marked downloaded only when allowRemove is
                                // true and its file exists on disk; otherwise it is marked not
                                // downloaded.
                                if (cacheItem.isCached) {
                                    boolean safeToRemove = allowRemove && this.activity.cacheService != null && url != null && url.length() > 0 && (new File(this.activity.cacheService.getFilePath(url))).exists();
                                    if (!safeToRemove) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With queueing allowed, a QUEUED row that is cacheable and not
                                // live is downloaded again; a PLAYING or STREAMING row that is not
                                // the service's current item goes to STOPPED.
                                if (allowEnqueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !playingItemMatches)) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current row is then marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves it as is.
                            if (isServicePlaylist && playingItemMatches) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        playingItem = this.activity.playlist.getItem(i);
                        if (playingItem != null) {
                            String url = playingItem.uri;
                            if (this.activity.cacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.isCached) {
                                    boolean safeToRemove = allowRemove && this.activity.cacheService != null && url != null && url.length() > 0 && (new File(this.activity.cacheService.getFilePath(url))).exists();
                                    if (!safeToRemove) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            if (!this.isCancelled() && modified && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces playlist, takes the saved
     * order and repeat mode, is synced into the service, and refreshes the rows and indicators;
     * NOT_LOADED starts an expansion; ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra;
            Playlist newPlaylist;
            Playlist.PlaylistOrder playlistOrder;
            boolean isSync;
            Playlist.RepeatMode repeatMode;
            if ("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSync is computed before playlist is replaced, so it compares the service's
                // list with the previous list: true when the service has none or holds that same
                // list.
                isSync = Audio25027.this.audioService != null && (Audio25027.this.audioService.getPlaylist() == null || Audio25027.this.audioService.getPlaylist().isSameAs(Audio25027.this.playlist));
                repeatMode = Audio25027.this.loadRepeatMode();
                playlistOrder = Audio25027.this.loadShuffleMode();
                newPlaylist = Audio25027_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Audio25027.this.playlist = newPlaylist;
                    Audio25027.this.playlist.repeatMode = repeatMode;
                    Audio25027.this.playlist.order = playlistOrder;
                    Audio25027.this.syncPlaylist(Audio25027.this.playlist);
                    Audio25027.this.refreshList();
                    Audio25027.this.updateShuffleIndicator(Audio25027.this.loadShuffleMode());
                    Audio25027.this.updateRepeatIndicator(Audio25027.this.loadRepeatMode());
                    // A loaded list is written back after its modes are applied; the expanded
                    // branch does not call this, since expandPlaylist already sent
                    // SAVE_AFTER_EXPANDING.
                    Audio25027.this.savePlaylist();
                    // The service gets the new list here even when syncPlaylist returned early, as
                    // long as it was following the old one.
                    if (isSync) {
                        Audio25027.this.audioService.setPlaylist(Audio25027.this.playlist);
                        Audio25027.this.audioService.resumeOffset = 0;
                    }

                    Audio25027.this.updateSeekBar();
                    if (Audio25027.this.audioService != null && Audio25027.this.isPlaybackActive() && Audio25027.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio25027.this.startBlinking();
                    }
                }
            } else if ("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio25027.this.expandPlaylist();
            } else if ("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isSync = Audio25027.this.audioService != null && (Audio25027.this.audioService.getPlaylist() == null || Audio25027.this.audioService.getPlaylist().isSameAs(Audio25027.this.playlist));
                repeatMode = Audio25027.this.loadRepeatMode();
                playlistOrder = Audio25027.this.loadShuffleMode();
                newPlaylist = Audio25027_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Audio25027.this.playlist = newPlaylist;
                    Audio25027.this.playlist.repeatMode = repeatMode;
                    Audio25027.this.playlist.order = playlistOrder;
                    Audio25027.this.syncPlaylist(Audio25027.this.playlist);
                    Audio25027.this.refreshList();
                    Audio25027.this.updateShuffleIndicator(Audio25027.this.loadShuffleMode());
                    Audio25027.this.updateRepeatIndicator(Audio25027.this.loadRepeatMode());
                    if (isSync) {
                        Audio25027.this.audioService.setPlaylist(Audio25027.this.playlist);
                        Audio25027.this.audioService.resumeOffset = 0;
                    }
                }

                // The spinner is hidden even when the manager had no list to return.
                Audio25027.this.hideRefreshAction();
            } else if (!"com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.ERROR".equals(action)) {
                    extra = intent.getStringExtra("com.cyrevik.kholafa2.PlaylistManager.extra.STATUS");
                    if (extra != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(extra);
                        switch(status) {
                            case ERROR_EXPANDING:
                                Audio25027.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.kholafa2.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.cyrevik.kholafa2.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Mirrors service broadcasts into the controls while the activity's list is the service's;
     * broadcasts arriving for another list are ignored, and TRACK_CHANGED gets no handling.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio25027.this.isPlaybackActive()) {
                String stateText;
                String nowPlayingText;
                if ("com.cyrevik.kholafa2.broadcast.STATE_CHANGED".equals(action)) {
                    stateText = intent.getStringExtra("com.cyrevik.kholafa2.extra.STATE");
                    intent.getIntExtra("com.cyrevik.kholafa2.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state string.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateText);
                    // Preparing shows the new title, the pause button and a zeroed position.
                    // Stopped zeroes the position, shows play and clears the title unless it
                    // already reads no_track. Playing refreshes the whole bar, which restarts
                    // progressUpdater. Paused shows play and blinks the time.
                    switch(audioState) {
                        case Preparing:
                            if (Audio25027.this.audioService != null) {
                                Audio25027.this.setTrackTitle(Audio25027.this.audioService.getNowPlayingText());
                            }

                            Audio25027.this.updatePlayPauseButtons(true);
                            Audio25027.this.stopBlinking();
                            if (Audio25027.this.seekBar != null) {
                                Audio25027.this.seekBar.setProgress(0);
                            }

                            Audio25027.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio25027.this.seekBar == null) {
                                Audio25027.this.seekBar = (SeekBar)Audio25027.this.findViewById(R.id.seekbar);
                            }

                            if (Audio25027.this.seekBar != null) {
                                Audio25027.this.seekBar.setProgress(0);
                            }

                            Audio25027.this.setCurrentTimeText("0:00");
                            Audio25027.this.updatePlayPauseButtons(false);
                            Audio25027.this.stopBlinking();
                            nowPlayingText = Audio25027.this.getString(R.string.no_track);
                            if (Audio25027.this.statusText != null && !Audio25027.this.statusText.equals(nowPlayingText)) {
                                Audio25027.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio25027.this.updateSeekBar();
                            Audio25027.this.updatePlayPauseButtons(true);
                            Audio25027.this.stopBlinking();
                            break;
                        case Paused:
                            Audio25027.this.updatePlayPauseButtons(false);
                            Audio25027.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = Audio25027.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cyrevik.kholafa2.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED moves the bar and label to SEEK_POSITION, 0 when the extra
                    // is missing.
                    if (Audio25027.this.seekBar != null) {
                        int position = intent.getIntExtra("com.cyrevik.kholafa2.extra.SEEK_POSITION", 0);
                        Audio25027.this.seekBar.setProgress(position);
                        Audio25027.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.cyrevik.kholafa2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes no_track. While the service is stopped, a
                    // non-empty text is replaced by an empty title unless the title already reads
                    // no_track, as in the Stopped branch.
                    stateText = intent.getStringExtra("com.cyrevik.kholafa2.extra.NOW_PLAYING_TEXT");
                    nowPlayingText = stateText;
                    if (stateText != null && stateText.length() != 0) {
                        if (Audio25027.this.audioService != null && Audio25027.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            String stopped = Audio25027.this.getString(R.string.no_track);
                            if (Audio25027.this.statusText != null && !Audio25027.this.statusText.equals(stopped)) {
                                nowPlayingText = "";
                            }
                        }
                    } else {
                        nowPlayingText = Audio25027.this.getString(R.string.no_track);
                    }

                    Audio25027.this.setTrackTitle(nowPlayingText);
                } else if (!"com.cyrevik.kholafa2.broadcast.TRACK_CHANGED".equals(action)) {
                    // An error message, when present, replaces the title.
                    if ("com.cyrevik.kholafa2.broadcast.ERROR".equals(action)) {
                        stateText = intent.getStringExtra("com.cyrevik.kholafa2.extra.ERROR_MESSAGE");
                        if (stateText != null) {
                            Audio25027.this.setTrackTitle(stateText);
                        }
                    }
                }
            }

        }
    }
}
