/*
 * Runs an audio playlist screen. It shows tracks in a RecyclerView, drives a bound AudioService
 * through start-service intents for play, pause, stop, skip and seek, and mirrors the service's
 * broadcasts into the play/pause buttons, seek bar and title line. The playlist comes in one of
 * two ways: built straight from resource arrays, or, when it is expandable, loaded, expanded and
 * saved by Audio25026_PlaylistManager, whose answers arrive as broadcasts and are passed to the
 * service through syncServicePlaylist. Shuffle and repeat modes are kept in shared preferences and
 * applied again whenever a new list arrives. A long-press menu can set a track as ringtone,
 * notification or alarm sound after write-settings and storage permission steps, share it, or open
 * a track info dialog filled by background fetch tasks. Service binding and the receivers live
 * between onStart and onStop, so most code checks for a null service before using it.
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

import java.io.File;
import java.io.IOException;

/**
 * Registered in onCreate as the click listener for the transport and mode buttons. It is also
 * handed to each PlaylistAdapter as both the item-select and the context-menu listener, so list
 * taps arrive in onItemSelected and long-presses in onCreateItemMenu.
 */
public class Audio25026 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemSelectListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so the value holds for every instance of this screen. onCreate copies it into
     * pendingPlaylistRefresh, and that flag can start track 0 once both a playlist and the bound
     * service are present.
     */
    private static boolean autoPlayEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether a material theme is in use.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset from it. It stays null until that
     * dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it,
     * onCreate restores it (0 when absent), and onPrepareDialog posts the scrollTo so it runs
     * after the new description text has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog, filled by showTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate. In onPrepareDialog a null or empty value hides that section's heading,
     * rule and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showDialog(3); it is
     * cleared when a result or error arrives or the progress dialog is cancelled. It is parcelled
     * on save, so a recreated screen can tell that a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it. It is null while no fetch runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Status-page URI checked by isDifferentFromLastHtml: a live stream whose URI equals it skips
     * the HTML fetch and opens the dialog without listener figures. Volatile, so a write from any
     * thread is seen by the UI thread. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource list needs the playlist manager.
     * It gates the load, expand and save traffic in onCreate, onRestart and onStop, and the bundle
     * carries it across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once a playlist and the service meet. Either onServiceConnected or
     * refreshList consumes it, whichever sees both first, and each clears it after acting, so it
     * fires at most once per onCreate.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance;
    /**
     * Phase of the time-label blink, flipped on every tick of progressBlinker.
     */
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, present only while refreshActionPending is set. It is null before the
     * options menu exists, which is why startRefreshAnimation may have to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the menu existed. onCreateOptionsMenu acts on it,
     * and the bundle keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set to true only when the playlist is
     * expandable.
     */
    private boolean refreshActionPending;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancel. onPrepareDialog
     * fills the dialog only while it is set, and a restored true value makes onCreate load the
     * playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance, and the manager's loaded or expanded list replaces it in PlaylistManagerReceiver.
     * refreshList points the adapter at it again after each replacement.
     */
    private Playlist playlist;
    private CacheLoader cacheHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set by serviceConnection from the binder's service reference and cleared in onDestroy. It is
     * null before binding, so every caller checks it first.
     */
    private AudioService audioService;
    /**
     * Null until a cache connection delivers the service. When it is null, the download and delete
     * actions fall back to start-service intents, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set back to null in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Views looked up lazily. trackTitleView is set to null by playTrackAt and onStop so that the
     * next lookup also sets the title text again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio25026.CacheSyncTask cacheSyncTask;
    /**
     * -1 until onCreate asks AppInfo for the source id. The fallback share text uses it.
     */
    int appNameResId = -1;
    /**
     * Keeps a sound request alive across the write-settings screen and the permission dialog.
     * onActivityResult resumes the request only when this field and pendingItemIndex both differ
     * from -1.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index of the track to set as a sound; -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already
     * showing.
     */
    private Toast toast = null;
    /**
     * Starting tints, an ARGB white with alpha 0xdf. applyToolbarColors replaces both from the
     * theme or the toolbar swatch. accentColor marks active modes and the transport controls;
     * iconColor marks inactive modes.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    private String statusText;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested marks a bindService
     * call still waiting for its connection, so onStart does not bind twice and onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Menu toggles, all true here. onCreateItemMenu checks them when building the long-press menu
     * and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private int toolbarColor;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread.
     * Fetch results posted here therefore touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private ServiceConnection cacheConnection =
        new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                cacheService =
                    ((AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get());
                cacheBound = true;
                cacheService.switchCache("Audio25026_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                cacheBound = false;
                cacheHolder = null;
            }
    };

    /**
     * Connection that onStart and playTrackAt use to bind AudioService. The cast expects the
     * binder to be a ServiceBinder holding a reference to the service.
     */
    private ServiceConnection serviceConnection =
        new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
                Audio25026.this.serviceBound = true;
                // Seek bar, title and buttons are refreshed first so they show whatever the
                // service is already playing. A paused service also starts the time label
                // blinking.
                updateSeekBar();
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // Reconciles the two lists. If the service already holds a non-empty list that
                // isSameAs this one, the screen adopts the service's instance and turns resume
                // off. If the service holds no list or an empty one, it receives this list. A
                // different non-empty service list is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.resumeOffset = 0;
                            audioService.setResume(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistadapter != null) {
                                playlistadapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                        audioService.setResume(false);
                    }
                    // Auto-play that refreshList could not run, because no service was bound yet,
                    // runs here.
                    if (pendingPlaylistRefresh) {
                        playTrackAt(0);
                        pendingPlaylistRefresh = false;
                    }
                }
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                serviceBound = false;
            }
    };

    private BlinkTimer progressBlinker;
    private Runnable progressUpdater;

    /**
     * Builds both repeating runnables in the constructor because they capture this instance's
     * fields. Neither runs until startBlinking or updateSeekBar schedules it.
     */
    public Audio25026() {
        // Each tick flips the current-time label between visible and invisible, so the time
        // flashes on a paused track. stopBlinking ends the ticks and forces the label visible
        // again.
        progressBlinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the service position once and schedules itself again 1000 ms later only while the
        // service is playing, so the chain ends by itself after a pause or stop. A position of -1
        // shows 0:00.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormat.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for an item. It is the title followed by a parenthesised list of
     * artist, album and year, each included only when non-empty, plus the URI when it is public.
     * With no title it uses the URI alone. Example: title Song, artist A, no album, year 1999
     * gives "Song (A, 1999)". The result is always passed through the listening_to string, which
     * receives an empty string when the item is null.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            s = audioItem.title;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            if (s != null && s.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Present parts are joined with ", " in the order artist, album, year. With no
                // artist, album and year alone give "(Album, 1999)", and a year alone gives
                // "(1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                // The public URI is appended only in the titled branch, after a space. The
                // untitled branch already consists of the URI.
                if (audioItem.hasPublicUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                } else {
                    s = "";
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * The request is 1 for a ringtone, 2 for a notification and 3 for an alarm. Both are stored
     * first, so the permission result callback can finish the job later.
     */
    private void setSoundWithPermission(int request, int index) {
        // Both values are stored before branching, so the rationale dialog's positive button and
        // the system permission callback act on the same request. The positive button reuses
        // pendingRequestCode as the permission request code, and onRequestPermissionsResult maps
        // that code back to a sound type.
        pendingRequestCode = request;
        pendingItemIndex = index;
        // This branch runs only while the storage permission is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown first when the system says one is due. Otherwise the permission
            // is requested straight away, with the request number as the code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int l) {
                        // Only the positive button goes on to request the permission; every other
                        // way out clears the pending request.
                        switch (l) {
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio25026.this, (new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }), pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                        return;
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, (new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }), request);
            }
        } else {
            // Maps the request to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other code sets nothing but still
            // clears the pending state.
            switch (request) {
                case 1:
                    setSoundType(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundType(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after the direct path because setSoundType has already run here and nothing
            // else waits on the stored request.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing a maximum age in
     * milliseconds. onCreate passes 86400000 (24 hours) or 0, and onRestart passes 0x5265c00,
     * which is also 86400000. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes the receiver call expandPlaylist.
     */
    private void loadPlaylistIfStale(long l) {
        Intent intent = new Intent("com.cyrevik.kholafa2.Audio25026.PlaylistManager.action.LOAD", null, this, Audio25026_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", "Audio25026_playlist.json");
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Completes a track info fetch. It clears the fetch state at once, then on the handler's
     * thread closes the progress dialog (id 3), fills the dialog texts and opens dialog 2. Artist,
     * album and year are blanked on every call, and the description is taken from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final IcyMetadata icymetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    // IcyMetadata.empty() is compared by identity. It is what onPrepareDialog
                    // passes when a stream URI matches lastBadHtml, and, like null, it produces no
                    // status section.
                    if (icymetadata != null && icymetadata != IcyMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream title goes below the item title after a blank line.
                        // Example: item title Radio X with stream title Song gives "Radio X", two
                        // line breaks, then "Song".
                        if (icymetadata.getTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + icymetadata.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String status;
                        // A non-zero status counts as online. The current and unique listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        if (icymetadata.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = status + newline
                                + getString(R.string.metadata_current_listeners, icymetadata.currentListeners, icymetadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, icymetadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, icymetadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, icymetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The scroll offset is reset so a fresh dialog opens at the top.
                    // onSaveInstanceState later overwrites it with the live offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(audioItem.uri);
                }

            });
        }
    }

    /**
     * Applies an order to both the screen's list and the service's list, updates the indicator,
     * stores the order under PLAYLIST_MODE and shows the optional toast. The options menu passes
     * null, and a null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playlistorder, String s) {
        if (playlist != null) {
            playlist.order = playlistorder;
            if (playlistorder == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = playlistorder;
            if (playlistorder == Playlist.PlaylistOrder.SHUFFLE) {
                // The service list is shuffled only when there is no screen list or hasSameOrder
                // reports that it differs from the screen list just shuffled. A service list that
                // already reports the same order is not shuffled into yet another sequence.
                boolean flag;
                if (playlist != null) {
                    flag = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    flag = true;
                }
                if (flag) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistorder);
        // The stored mode lives in the shared "com.cyrevik.kholafa2.AudioActivity" file, not in
        // per-activity preferences, so getShuffleMode reads the same value back. commit() writes
        // it synchronously.
        SharedPreferences sharedpreferences = getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistorder.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * SHUFFLE only tints the current drawable with accentColor. SEQUENTIAL and any other order
     * reset the shuffle icon and tint it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistorder) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            switch (playlistorder) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service first, then to the screen list, the indicator, and the
     * REPEAT_MODE preference that getRepeatMode reads back. Unlike setShuffleMode, it does not
     * reorder either list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon with accentColor, ALL_TRACKS shows the plain icon
     * with accentColor, and OFF or any unlisted mode shows the plain icon with iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int i = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    imageview.setColorFilter(i);
                    imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        } else {
            return;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. Back or a tap outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows pause instead of play only when the caller says playing and this screen's list is the
     * one the service holds. Playback of another list therefore leaves the play button visible
     * here. The buttons are swapped with GONE, so only one takes up space.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean showPause;
        if (flag && isPlaybackActive()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a cache service, a non-empty URI, and a file present at the path the cache
     * service maps that URI to. CacheSyncTask uses it to find downloads whose files have gone.
     */
    private boolean isCachedFileAvailable(String s) {
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getFilePath(s)).exists();
    }

    /**
     * True for a non-null URI other than lastBadHtml. A null URI gives false, so in
     * onPrepareDialog such an item takes the empty-metadata path.
     */
    private boolean isDifferentFromLastHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. It stores the request, explains why the
     * permission is needed, and on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult then checks the permission again and continues through
     * setSoundWithPermission, which may still ask for storage access.
     */
    private void requestWriteSettingsThenSet(int request, int index) {
        pendingRequestCode = request;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k) {
                switch (k) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyrevik.kholafa2"));
                        startActivityForResult(intent, 50);
                        return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }

        });
    }

    /** Hands the given playlist to the service, keeping the service's current track where both lists match. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers pass the playlist field itself as newPlaylist, so matches and isSameAs are
        // both asked about the same list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that is a different playlist altogether is kept: the method
                    // returns before setPlaylist, and the service is not touched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is used only when the item at that index is the
                    // one the service is playing. Otherwise the playing item is looked up in the
                    // new list, first by item and then by URI. Example: the service's index is 4,
                    // but item 4 is not the one playing, which sits at position 2 of the new list,
                    // so 2 is used. An index that is not valid for the new list is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service holds a list, whether or not
                // the index was moved.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service holds no list, or its list matches, or it is the same
            // playlist. resumeOffset is zeroed on each hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.resumeOffset = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor from the argument. For -1 it takes the toolbar theme swatch's text color
     * instead, keeping the previous value when the theme attribute resolves to 0. iconColor is
     * then taken from the swatch, falling back to accentColor. Play, pause, previous, next, the
     * title and both time labels get the accent color. The shuffle and repeat indicators get
     * iconColor until their update methods tint them by mode.
     */
    private void applyToolbarColors(int i) {
        int j;
        int k;
        int l;
        if (i == -1) {
            j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (j != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, j));
            }
        } else {
            accentColor = i;
        }
        iconColor = accentColor;
        k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (k != 0) {
            iconColor = ThemeUtils.getIconColor(ThemeUtils.getSwatch(this, k), accentColor);
        }
        l = accentColor;
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(l, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(l, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(l);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(l);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(l, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(l, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(l);
        }
    }

    /**
     * The type is a RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * External storage must be mounted. Live streams are refused. A ringtone is refused on devices
     * without telephony. Success is reported later by SetRingtoneService's broadcasts.
     */
    private void setSoundType(int index, int type) {
        // The index comes from pendingItemIndex or from a menu item id. An invalid index leads to
        // the could-not-get-item toast rather than an exception. The checks run in order: storage,
        // playlist, item, live stream, phone. The first one that fails shows its long toast and
        // stops the method.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(index)) {
                    audioitem = playlist.getItem(index);
                } else {
                    audioitem = null;
                }
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        // getSoundTypeName throws for any other type, so only those three may reach
                        // this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else
                    if (!hasPhoneFeature() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.kholafa2.SetRingtoneService.AUDIO_ITEM", audioitem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and caches it. onStop does not clear this cache, unlike the title
     * view and the seek bar.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Makes index i current in the screen list and checks that the adapter holds an item there. It
     * then hands the list to the service with resume turned off and starts the play action with
     * TRACK_INDEX i. It relies on recyclerView having been set in onCreate. Without a bound
     * service only the list index changes.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (playlistadapter != null) {
            audioitem = (AudioItem) playlistadapter.getItem(i);
        } else {
            audioitem = null;
        }
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumeOffset = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.kholafa2.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar look it up again and set
            // the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // The connection callback then updates the seek bar. When already bound, it is
                // updated here at once.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Gives the string "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any type other than RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            default:
                throw new IllegalArgumentException("Invalid type: " + i);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
    }

    /**
     * statusText is recorded even when the view is missing. The bundle keeps the title across
     * recreation, and the receivers compare it with the no_track text.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Rebuilds the list from resources through the playlist manager. A builder carrying the stored
     * shuffle and repeat modes is handed over statically, and then the EXPAND intent names the
     * resource arrays and asks for a save afterwards. The spinner starts here and stops when
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.kholafa2.Audio25026.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio25026_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.key = "Audio25026/playlist_242598_62321_25026";
        playlistbuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
        playlistbuilder.order = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.activityClassName = getClass().getName();
        // Set before startService, so the list is in place before the intent is sent.
        Audio25026_PlaylistManager.setPlaylist(playlistbuilder.build());
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25026_track_files);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25026_track_titles);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25026_track_descriptions);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25026_track_types);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", "Audio25026_playlist.json");
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the listIndex row saved by savePlaylistState, or to 0 if none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio25026));
            } else {
                PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistadapter != null) {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                int i = sharedpreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }
            // Pending auto-play starts track 0 when the service is stopped, or when it is paused
            // on a different list. && binds tighter than ||, so a stopped service starts even if
            // it holds this list. The flag is cleared whether or not playback starts.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. Enum.valueOf throws
     * on an unknown name instead of returning null, so the playlist and service fallbacks run only
     * when getSharedPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else
            if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    /**
     * Works like getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default. Callers compare
     * the result only with SEQUENTIAL, so any other stored order counts as shuffle on.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder playlistorder = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            playlistorder = Playlist.PlaylistOrder.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (playlistorder == null) {
            if (playlist != null) {
                playlistorder = playlist.order;
            } else
            if (audioService != null) {
                playlistorder = audioService.getPlaylistOrder();
            } else {
                playlistorder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playlistorder;
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, with -1 stored as 0,
     * for refreshList to scroll back to. It also stores the list's player state and current index.
     * It runs on pause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and this screen's list isSameAs the service's list; a
     * null playlist gives false. The prev and next buttons, the seek listener and every broadcast
     * in AudioServiceReceiver depend on it.
     */
    private boolean isPlaybackActive() {
        boolean flag = false;
        if (audioService != null) {
            if (playlist == null) {
                return flag;
            }
            flag = playlist.isSameAs(audioService.getPlaylist());
        }
        return flag;
    }

    /**
     * Below Android 6.0 (API 23) the write-settings grant is implied; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = Settings.System.canWrite(this);
        }
        return flag;
    }

    /**
     * A missing manager is treated as having a phone.
     */
    private boolean hasPhoneFeature() {
        // A device reporting PHONE_TYPE_NONE is the only case that gives false.
        boolean flag = true;
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            flag = false;
        }
        return flag;
    }

    /**
     * Swaps the refresh item for the refresh_progress layout. If the menu has not been built yet,
     * it records the request for onCreateOptionsMenu instead.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred start, so a spinner requested before
     * the menu existed does not appear later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing without the time label. Forcing the label visible keeps the blink from stopping
     * on its hidden phase.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and the current-time label, as the Stopped state needs.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar on each call and enables it only when this screen's list is the one
     * the service holds. It then sets duration, position and total time, sets the now-playing
     * title if the title view was dropped, and starts the one-second polling while playing. A
     * duration or position of -1 shows 0:00. The change listener is attached again on each call,
     * replacing the previous one.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
            seekBar.setEnabled(false);
            return;
        }
        if (!isPlaybackActive()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int i = audioService.getPosition();
            if (i != -1) {
                seekBar.setProgress(i);
                setCurrentTimeText(TimeFormat.format(i));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int j = audioService.getDuration();
            if (j != -1) {
                setTotalTimeText(TimeFormat.format(j));
            } else {
                setTotalTimeText("0:00");
            }
            // Each call posts a new poll. progressUpdater then keeps scheduling itself for as long
            // as the service plays.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // flag is true only for a user drag. setProgress calls from the poller or from
            // broadcasts skip this block, so they never seek. A drag while another list plays
            // updates the label but does not seek.
            @Override
            public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
                if (flag && audioService != null) {
                    if (isPlaybackActive()) {
                        audioService.seekTo(i);
                    }
                    setCurrentTimeText(TimeFormat.format(i));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current list statically to the manager, then asks it to write
     * Audio25026_playlist.json. PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.kholafa2.Audio25026.PlaylistManager.action.SAVE", null, this, Audio25026_PlaylistManager.class);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", "Audio25026_playlist.json");
        Audio25026_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Indicators follow the stored preferences rather than the list fields; both mode setters
     * write the preference.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A negative position is ignored.
     */
    @Override
    public final void onItemSelected(int i) {
        if (i >= 0) {
            playTrackAt(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the playlist index that
     * onContextItemSelected reads back. An invalid index adds nothing. A null item still gets the
     * sound and share entries under a generic header, but no info entry. Ringtone also needs a
     * phone.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneFeature()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio25026_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen counts as reachable only with a material theme.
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
     * Code 50 returns from the write-settings screen started by requestWriteSettingsThenSet. The
     * result code is ignored: the grant itself is checked again, and a refusal clears the pending
     * request. Every code also goes on to the superclass.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play hands the screen list to the service and plays its current
     * index, or index 0 without a list. Pause and stop send their actions only while bound.
     * Previous and next move the service when it is playing this list; otherwise they only move
     * the list's selection and redraw it, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumeOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j;
                    if (playlist != null) {
                        j = playlist.getCurrentIndex();
                    } else {
                        j = 0;
                    }
                    intent.putExtra("com.cyrevik.kholafa2.extra.TRACK_INDEX", j);
                    intent.putExtra("com.cyrevik.kholafa2.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else
            if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else
            if (i == R.id.prev) {
                // isPlaybackActive implies a non-null audioService, so the rewind intent can use
                // it directly.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (i == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (i == R.id.indicator_shuffle) {
                // Any stored order other than SEQUENTIAL counts as on, so a tap switches shuffle
                // off.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (i == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (repeatmode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist index that onCreateItemMenu stored; an id of -1 goes to the
     * superclass. Groups not listed also go to the superclass, and only then can the method return
     * false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        boolean handled = true;
        int i = menuitem.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(menuitem);
        }
        switch (menuitem.getGroupId()) {
            default:
                handled = super.onContextItemSelected(menuitem);
                break;

            case 1:
                // Each sound entry goes straight to the storage step when settings may be written;
                // otherwise it goes through the write-settings screen first, and onActivityResult
                // rejoins the storage step with the stored request.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, i);
                    } else {
                        requestWriteSettingsThenSet(1, i);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, i);
                    } else {
                        requestWriteSettingsThenSet(2, i);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, i);
                    } else {
                        requestWriteSettingsThenSet(3, i);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is stored for onPrepareDialog, which starts the fetch when
                        // dialog 3 is shown. onCreateDialog builds that progress dialog.
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            String s = getNowPlayingText(audioitem);
                            if (s.length() == 0) {
                                // An empty text is replaced by listening_to with the app's source
                                // name.
                                s = getString(R.string.listening_to, AppInfo.getSourceName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 14:
                playTrackAt(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause, stop and rewind act on the service only for the track it is playing from
                // this same list. Rewind can also zero the cached position of any other track when
                // a cache service is bound, and it redraws the list only if it changed something.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.resumeOffset = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.resumeOffset = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.resumeOffset = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getTrackUri(i), 0);
                        }
                        rewound = true;
                    } else
                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getTrackUri(i), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem autoplayItem = playlist.getItem(i);
                    // Download entries are limited to cacheable items that are not live streams.
                    // Without a bound cache service the request goes out as a DOWNLOAD intent,
                    // with AUTOPLAY true here and false for group 12.
                    if (autoplayItem != null && autoplayItem.isCacheable() && !autoplayItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(autoplayItem.uri, false, true);
                        } else {
                            Intent autoplayIntent = new Intent("com.cyrevik.kholafa2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            autoplayIntent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", autoplayItem.uri);
                            autoplayIntent.putExtra("com.cyrevik.kholafa2.extra.AUTOPLAY", true);
                            startService(autoplayIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(i);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.cyrevik.kholafa2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.cyrevik.kholafa2.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; unlike download and delete, it has no
                // intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(i);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(i);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.cyrevik.kholafa2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
        }
        return handled;
    }

    /**
     * Inflates the controls stub, wires the click listeners, and sets up the list. It then
     * restores dialog, spinner and title state from the bundle and obtains a playlist. An
     * expandable list is requested from the manager unless a load or expansion is already running.
     * A plain list is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio25026_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not resize it, so it can
        // skip a full relayout on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getSourceId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            boolean showingInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring the info dialog even if the dialog was not
            // showing yet.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved title is shown straight away, before the service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingPlaylistRefresh = autoPlayEnabled;
        if (!Audio25026_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio25026_track_types, R.array.Audio25026_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;
                // 86400000 ms is 24 hours. While the info dialog is showing or being restored, 0
                // is passed instead.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.key = "Audio25026/playlist_242598_62321_25026";
                Playlist.PlaylistBuilder resourceBuilder = playlistbuilder.fromResources(this, R.array.Audio25026_track_files, R.array.Audio25026_track_titles, R.array.Audio25026_track_descriptions, R.array.Audio25026_track_types);
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start still has to learn whether the list is
            // expandable for the refresh item; a restored bundle has already supplied that.
            if (bundle == null) {
                refreshActionPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio25026_track_types, R.array.Audio25026_track_files);
            }
            if (Audio25026_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the theme's toolbar color. onToolbarSwatchReady may later repaint with a
        // concrete color.
        applyToolbarColors(-1);
    }

    /**
     * Id 2 builds the track info dialog; closing it with OK or cancel clears showingTrackInfo. Id
     * 3 leaves the switch and builds an indeterminate progress dialog. Cancelling it while a fetch
     * runs stops the fetch and removes the dialog, so the next showDialog(3) creates it again.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {

            default:
                return super.onCreateDialog(i);

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int j) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }

                }).create();

            case 3:
                break;
        }
        ProgressDialog progressdialog = new ProgressDialog(this);
        progressdialog.setMessage(getString(R.string.getting_track_info));
        progressdialog.setIndeterminate(true);
        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                // With no fetch running, cancel only dismisses the dialog, and the managed
                // instance is kept.
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    removeDialog(3);
                }
            }

        });
        return progressdialog;
    }

    /**
     * Share is pinned to the action bar with its icon when enabled, and removed otherwise. The
     * refresh item stays only for an expandable list, and a spinner deferred by
     * startRefreshAnimation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * A running fetch is cancelled, and the pending item and the service reference are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text, unless that is the no_track text,
     * plus a public URI. Without a service track it uses the list's current item. Empty text falls
     * back to the app's source name. The shuffle entries return false, so the superclass also sees
     * them. The repeat entries go to the superclass when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.hasPublicUri()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = s.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getSourceName(this, appNameResId))
                        : s;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before the list is rebuilt, so refreshList can return to
                // it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For id 2 it fills the info dialog from the stored texts while showingTrackInfo is set. For
     * id 3 it starts the fetch for pendingTrackInfoItem: the HTML status for live streams, asset
     * tags for bundled files, and remote tags otherwise. Results come back through showTrackInfo
     * or the track info listener. A missing item or an unreadable asset removes the progress
     * dialog and shows an error toast.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted, so the scroll applies after the description has been laid
                            // out and the saved offset can be reached.
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
        } else
        if (i == 3) {
            final AudioItem audioitem = pendingTrackInfoItem;
            if (audioitem != null) {
                if (audioitem.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml is not fetched again. The dialog opens
                    // with IcyMetadata.empty(), so it has no listener section.
                    if (isDifferentFromLastHtml(audioitem.uri)) {
                        pendingTrackInfoItem = audioitem;
                        final Audio25026StatusPageListener page = new Audio25026StatusPageListener(this, audioitem);
                        HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {

                            @Override
                            public void onPageLoaded(IcyMetadata result) {
                                page.onPageLoaded(result);
                            }

                            // The failing page is recorded, and the item shows without status.
                            @Override
                            public void onPageError(String html, int status) {
                                page.onPageError(html, status);
                                showTrackInfo(audioitem, null);
                            }

                        };
                        HtmlFetchTask htmlfetchtask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlfetchtask;
                        htmlfetchtask.execute(new String[] {
                            audioitem.uri
                        });
                    } else {
                        showTrackInfo(audioitem, IcyMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioitem;
                    TrackInfoTask.InfoListener infoListener = new TrackInfoTask.InfoListener() {

                        // The fetch is over; the tags go to the dialog with the item's own fields.
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            new Audio25026TrackInfoListener(Audio25026.this, audioitem).onTrackInfo(result);
                        }

                    };
                    // Bundled files are read through the asset manager's file descriptor; any
                    // other non-stream item is fetched by URI.
                    if (audioitem.isAsset()) {
                        AssetInfoTask assetinfotask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetinfotask;
                        try {
                            String path = audioitem.uri;
                            String folder = playlist != null ? playlist.assetFolder : Playlist.ASSET_FOLDER;
                            // A non-empty playlist folder is prefixed to the asset path: folder
                            // "f" and URI "a.mp3" give "f/a.mp3". A fetch restored before the
                            // playlist has loaded again uses the folder every playlist starts with.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetinfotask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        } catch (IOException ioexception) {
                            // The failure is posted to the handler like a normal result, so the
                            // progress dialog is removed on the handler's thread.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }

                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteinfotask = new RemoteInfoTask(infoListener);
                        trackInfoTask = remoteinfotask;
                        remoteinfotask.execute(new String[] {
                            audioitem.uri
                        });
                    }
                }
            } else
            if (handler != null) {
                // With no stored item, the progress dialog is closed with an error toast.
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                        showToast(getString(R.string.error_could_not_get_selected_item));
                    }

                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown. Any
     * repeat mode not listed checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                int i;
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    i = R.id.shuffle_mode_off;
                } else {
                    i = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(i);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int j;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode) {
                    default:
                        j = R.id.repeat_mode_off;
                        break;

                    case OFF:
                        j = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        j = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        j = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(j);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound requests from setSoundWithPermission. A grant sets the sound for
     * pendingItemIndex; a denial or an empty result does nothing. The pending request is cleared
     * for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int grantResults[]) {
        switch (i) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(i, as, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Acts only for expandable lists. An EXPANDED status runs the expansion again; a SAVED one
     * reloads the file if it is younger than 0x5265c00 ms, which is 86400000, or 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus playliststatus = Audio25026_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(0x5265c00L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match the reads in onCreate. The info dialog's scroll offset is read from the live
     * view only while the dialog is shown; otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        bundle.putBoolean("NeedRefreshAction", refreshActionPending);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START action, only once thanks to the two bind flags. It
     * registers receivers for service state, ringtone results and playlist manager results.
     * updateSeekBar then draws the bar from whatever service reference exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.cyrevik.kholafa2.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.kholafa2.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.cyrevik.kholafa2.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.cyrevik.kholafa2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.cyrevik.kholafa2.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.cyrevik.kholafa2.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.cyrevik.kholafa2.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.cyrevik.kholafa2.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cyrevik.kholafa2.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * cache sync, unbinds, unregisters the receivers, and drops the cached title and seek bar
     * views so the next start looks them up again. Finally the spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio25026_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * i is a background color for the controls bar and is skipped when -1. j goes to
     * applyToolbarColors, where -1 again means deriving the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(j);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyrevik.kholafa2.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.kholafa2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's answers. LOADED and EXPANDED adopt the new list with the stored
         * modes, sync it to the service, redraw, and update the indicators. Only LOADED also saves
         * the list again and refreshes the seek bar. NOT_LOADED falls back to expanding from
         * resources. An ERROR whose status is ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncService = true;
            String action = intent.getAction();
            if ("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The direct setPlaylist below is skipped when there is no service, or when the
                // service holds a list that is not the same as the old screen list. The test runs
                // before playlist is replaced. When it passes, audioService is non-null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.PlaylistOrder playlistorder = getShuffleMode();
                Playlist loaded = Audio25026_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.order = playlistorder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                    updateSeekBar();
                    // A paused service that holds this list starts the time label blinking again.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.PlaylistOrder playlistorder = getShuffleMode();
                Playlist expanded = Audio25026_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.order = playlistorder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.cyrevik.kholafa2.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws on a status name it does not know.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(stringExtra);
                    switch (playliststatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless this screen's list is the one in the service.
         * STATE_CHANGED sets the title, buttons, seek bar and blinking for each state and redraws
         * the list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED updates the title,
         * and ERROR shows its message as the title. TRACK_CHANGED has no branch that acts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.cyrevik.kholafa2.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.cyrevik.kholafa2.extra.STATE");
                    intent.getIntExtra("com.cyrevik.kholafa2.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a state name it does not know, and on a null extra.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked, unless it already shows the no_track
                            // text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cyrevik.kholafa2.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int intExtra = intent.getIntExtra("com.cyrevik.kholafa2.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(intExtra);
                        setCurrentTimeText(TimeFormat.format(intExtra));
                    }
                } else if ("com.cyrevik.kholafa2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.cyrevik.kholafa2.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track text. A non-empty text is blanked when
                    // the service has stopped and the title shows something other than no_track,
                    // so a stopped player shows no track name.
                    if (stringExtra != null && stringExtra.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            stringExtra = "";
                        }
                    } else {
                        stringExtra = getString(R.string.no_track);
                    }
                    setTrackTitle(stringExtra);
                } else if (!"com.cyrevik.kholafa2.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cyrevik.kholafa2.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.cyrevik.kholafa2.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * player. It returns whether any record changed, so onPostExecute can redraw the list. The
     * audio field must point at the activity before execute, and the loops stop early once the
     * task is cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio25026 audio;

        @Override
        protected final Object doInBackground(Object[] aobj) {
            boolean changed;
            // Without a playlist or a cache service nothing is touched and false is returned.
            if (audio.playlist != null && audio.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queueEnabled = CachePolicy.isQueueEnabled();
                if (audio.audioService != null) {
                    boolean sameList = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and sameList also keeps the current-track branch below from running.
                    AudioItem currentItem = sameList ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int i = audio.playlist.size();
                    changed = false;
                    for (int j = 0; j < i && !isCancelled(); j++) {
                        AudioItem currentTrackItem = audio.playlist.getItem(j);
                        if (currentTrackItem != null) {
                            String url = currentTrackItem.uri;
                            boolean isCurrent = currentTrackItem.isSameItem(currentItem);
                            if (audio.cacheService.contains(url)) {
                                CacheItem cacheitem = audio.cacheService.getItem(url);
                                // A record marked cached is reset to not downloaded when caching
                                // is off or its file is gone.
                                if (cacheitem.isCached && !(cacheEnabled && audio.isCachedFileAvailable(url))) {
                                    audio.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // Queued entries are restarted only when queueing is enabled and
                                // the item is cacheable and not a live stream. A PLAYING or
                                // STREAMING record for any track other than the service's current
                                // one from this list drops to STOPPED.
                                if (queueEnabled && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (currentTrackItem.isCacheable() && !currentTrackItem.type.isLiveStream()) {
                                        audio.cacheService.download(currentTrackItem.uri, false, false);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    audio.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record then follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A player in any other
                            // state leaves the record as set above.
                            if (sameList && isCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the cached-file check runs.
                    int k = audio.playlist.size();
                    changed = false;
                    for (int l = 0; l < k && !isCancelled(); l++) {
                        AudioItem item = audio.playlist.getItem(l);
                        if (item != null) {
                            String s = item.uri;
                            if (audio.cacheService.contains(s) && audio.cacheService.getItem(s).isCached && !(cacheEnabled && audio.isCachedFileAvailable(s))) {
                                audio.cacheService.setDownloaded(s, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (audio.playlist != null) {
                    AudioCacheService service = audio.cacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a pass that finished without being cancelled, changed
         * something, and ran while the list view exists.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean)obj;
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
