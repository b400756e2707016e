/*
 * Runs each of the four audio screens, one run per class name, through Robolectric, with
 * StartedServices driving AudioService, and checks what a user sees and what the player does:
 * opening and autoplay, row taps, transport buttons, shuffle and repeat with their saved
 * preference, seeking, sharing, stopping, refreshing and reloading, track info dialogs, setting
 * sounds through permission prompts, and rotations. Helpers wrap the common steps: create builds
 * the activity, open also waits for playback, click and menu act and then give the services a
 * turn, and contextMenu long-presses a row and picks an item by title. Tests that need remote
 * items call savedPlaylist before open, so the screen starts from a saved file served by two local
 * HTTP servers.
 */
package com.cyrevik.kholafa2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of each audio screen, through the screen as Robolectric starts it, with its services
 * run as the system runs them and Device as the decoder.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The name pattern labels each run with the screen's class name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry is a simple class name in the app package, which create turns into an
        // activity class.
        return Arrays.asList(new Object[][] {{"Audio25024"}, {"Audio25025"}, {"Audio25026"}, {"Audio25027"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final StartedServices services = new StartedServices();
    /**
     * Reassigned on each create and kept so that tests can pause, destroy or recreate the running
     * screen.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Taken once in setUp from the services helper; the tests read playback state from it rather
     * than from the screen.
     */
    private AudioService player;
    /**
     * serve sets server and savedPlaylist sets badServer right after it, so tearDown stops both
     * whenever server is set.
     */
    private HttpServer server;
    private HttpServer badServer;
    /**
     * Counts requests for the bad status page, so the track info test can check that it is fetched
     * only once across two requests.
     */
    private final AtomicInteger badPageFetches = new AtomicInteger();

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The decoder and the AudioService registration are set up before any screen exists; later
        // assertions on player after screen actions rely on it being the service the screen uses.
        Device.decode();
        services.bindable(AudioService.class);
        player = services.get(AudioService.class);
    }

    @After
    public void tearDown() {
        services.finish();
        if (server != null) {
            server.stop(0);
            badServer.stop(0);
        }
    }

    private void idle() {
        // Runs only the main looper tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void create() throws Exception {
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Class.forName("com.cyrevik.kholafa2." + screen).asSubclass(Activity.class)).setup();
        activity = controller.get();
    }

    /** Opens the screen and lets its services work until the first track plays. */
    private void open() throws Exception {
        create();
        services.until(() -> player.isPlaying());
    }

    /** Serves a remote copy of track 2, a live stream's status page and nothing at /down. */
    private String serve() throws Exception {
        // Port 0 gives a free port, so the returned base URL carries the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.wav", exchange -> {
            byte[] body;
            // The remote file is the bytes of the bundled asset track2.wav, so it plays and reads
            // tags as that asset does.
            try (InputStream in = app.getAssets().open("audio/track2.wav")) {
                body = in.readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/7.html", exchange -> {
            // The track info test expects this page to show as 7 listeners (5 unique), and its
            // last field, Live Song, to appear under the stream's title.
            byte[] body = "<html><body>7,1,20,50,5,128,Live Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Saves the playlist the screen will load: an asset, a remote file, a live stream whose status
     * page is served, one whose status page is no status page, and an asset that isn't there.
     */
    private void savedPlaylist() throws Exception {
        // Rows 0 to 4 in the tests follow the array order below: the asset, the remote file, the
        // good stream, the stream on badServer, and missing.wav, which isn't among the assets.
        String base = serve();
        badServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        badServer.createContext("/7.html", exchange -> {
            badPageFetches.incrementAndGet();
            byte[] body = "<html><body>Not here</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        badServer.start();
        Device.tagUrl(base + "/remote.wav");
        // Neither server has a /live context; the stream status comes from /7.html on each host,
        // as the badPageFetches count in the track info test shows.
        Playlist playlist = new Playlist.PlaylistBuilder(screen + "/saved", "").expand(
                new String[] {"track1.wav", base + "/remote.wav", base + "/live",
                        "http://127.0.0.1:" + badServer.getAddress().getPort() + "/live", "missing.wav"},
                new String[] {"Track 1", "Remote", "Live", "Down", "Missing"},
                new String[] {"", "A remote file.", "A live stream.", "", ""},
                new String[] {"asset", "remote", "stream", "stream", "asset"}).build();
        // Saved as the screen's private file screen_playlist.json before open, so the screen
        // starts from this playlist.
        new Playlist.PlaylistLoader(playlist).save(app, screen + "_playlist.json");
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Waiting on a condition that is already true gives the services a turn to handle what the
        // click sent before the test checks the player or the screen.
        services.until(() -> true);
    }

    private void menu(int id) {
        // The same settling step as click, after choosing an options menu item.
        shadowOf(activity).clickMenuItem(id);
        services.until(() -> true);
    }

    private Menu optionsMenu() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Calling onPrepareOptionsMenu on Robolectric's menu brings its checked items up to the
        // current modes before the test reads them.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses a row and picks an item of its context menu by its title. */
    private void contextMenu(int row, String title) {
        contextMenu(row, title, () -> { });
    }

    private void contextMenu(int row, String title, Runnable whileOpen) {
        // Scrolling first gives the row a bound view holder; findViewHolderForAdapterPosition
        // returns null for a row that isn't laid out.
        list().scrollToPosition(row);
        idle();
        list().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        idle();
        // whileOpen runs after the long press and before an item is picked; the ringtone test uses
        // it to change the phone type once the menu is already open.
        whileOpen.run();
        // The context menu shows as an AlertDialog whose list entries are matched by their text.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                // Passing the child view, its position and its id works like a real tap, so the
                // menu's item listener fires.
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Fails with the missing title named rather than with a null pointer later.
        throw new AssertionError("no " + title + " in the menu");
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * A device prepares a managed dialog each time it shows it; Robolectric only when it creates
     * it. So the last one is closed and forgotten, as if new.
     */
    private void forgetTrackInfoDialog() {
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        // removeDialog drops the managed dialog kept under id 2, so the next request creates and
        // prepares it anew.
        activity.removeDialog(2);
    }

    /** Asks for a row's track info and waits for the dialog; its content. */
    private View trackInfo(int row) {
        // Cleared first, so the wait below can't be ended by a dialog left from an earlier row.
        forgetTrackInfoDialog();
        contextMenu(row, "Track info");
        services.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Being shown isn't enough; the wait also needs the title field, so a dialog without
            // R.id.title_text doesn't end it.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String field(View info, int id) {
        TextView view = (TextView) info.findViewById(id);
        // Hidden fields read as null, so a test can assert that a field isn't shown, as it does
        // for a live stream's artist.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void openShowsTheTitleControlsAndTracksAndStartsTheFirstTrack() throws Exception {
        open();

        // The expected title is looked up by name, the screen's class name plus _activity_title,
        // so one assertion fits all four screens.
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string",
                app.getPackageName())), activity.getTitle().toString());
        for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertTrue(shown(id));
        }
        // Four rows, Track 1, Track 2, Episode 1 and Episode 2, as this and the other tests' row
        // texts show; each row view is itself the TextView.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Track 1", ((TextView) list().getChildAt(0)).getText().toString());
        assertEquals("Episode 2", ((TextView) list().getChildAt(3)).getText().toString());
        assertEquals("track1.wav", player.getCurrentItem().uri);
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open();

        list().getChildAt(1).performClick();
        // Waits for the switch to track2.wav, not merely for playback, since track 1 was already
        // playing.
        services.until(() -> player.isPlaying() && "track2.wav".equals(player.getCurrentItem().uri));

        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // After 600 ms of clock the current time still reads 0:00, within the track's first
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndTheNoPlaylistToast() throws Exception {
        // create alone, without waiting for playback, so next is pressed before a playlist exists
        // and gives the no-playlist toast; the first track still starts afterwards.
        create();
        click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), toast());
        services.until(() -> player.isPlaying());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertTrue(shown(R.id.pause));
        // next from track 1 moves the title to Track 2, and prev brings the player back to
        // track1.wav.
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("track1.wav", player.getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatButtonsToastCheckTheMenusAndAreKept() throws Exception {
        open();

        // Each press toggles shuffle, shows a toast with the new state and checks the matching
        // options menu item.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, player.getPlaylistOrder());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        // Three presses cycle repeat through one track, all tracks and back to off; index i of the
        // three arrays gives that press's toast, checked item and mode.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], toast());
            assertTrue(optionsMenu().findItem(checked[i]).isChecked());
            assertEquals(modes[i], player.getRepeatMode());
        }

        // The menu choice is stored as the enum name under REPEAT_MODE in preferences named after
        // AudioActivity, a name every screen here shares.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.cyrevik.kholafa2.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // Destroying the screen and opening a new one checks that the chosen mode is shown checked
        // again in the new screen's menu.
        controller.pause().stop().destroy();
        open();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void draggingTheSeekBarSeeksAndThePausedTimeBlinks() throws Exception {
        open();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

        // Calls the listener directly with fromUser true, as a drag would; the player position
        // then equals the progress of 600, and the time still reads 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        idle();
        assertEquals(600, player.getPosition());
        assertEquals("0:00", text(R.id.time_current));

        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: hidden after 500 ms of clock, and shown again
        // after the next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        // After play resumes, the time stays visible at the point where it would have been hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        open();

        menu(R.id.share);
        // The menu shares the current track, while the context menu shares the long-pressed row,
        // so row 2 gives Episode 1 even though Track 1 is playing.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(2, "Share");
        assertEquals("Listening to Episode 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopFromTheMenuAndTheGoToCurrentTrackToast() throws Exception {
        open();

        // After stop, the title reads No track and the play button is back; going to the current
        // track then shows a toast that there is none.
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        menu(R.id.goto_current_track);
        assertEquals("There is no current track", toast());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistWhichTheNextStartLoads() throws Exception {
        open();
        // The saved file is deleted first, so a file found after refresh must have been written by
        // the refresh.
        app.deleteFile(screen + "_playlist.json");

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item carries an action view while the work runs; once it is removed the work
        // is over and the saved file must exist.
        assertNotNull(optionsMenu().findItem(R.id.refresh).getActionView());
        services.until(() -> optionsMenu().findItem(R.id.refresh).getActionView() == null);
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());

        controller.pause().stop().destroy();
        // Broadcasts are cleared so that only those sent during the next start are checked: a load
        // is expected and an expansion is not.
        shadowOf(app).clearBroadcastIntents();
        create();
        services.until(() -> list().getAdapter() != null);
        boolean loaded = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Actions are matched by their ending, leaving the prefix open.
            loaded |= broadcast.getAction().endsWith("PlaylistManager.broadcast.PLAYLIST_LOADED");
            assertFalse(broadcast.getAction().endsWith("PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        }
        assertTrue(loaded);
        assertEquals(4, list().getAdapter().getItemCount());
        assertTrue(player.isPlaying());
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStreamAndItsFailures() throws Exception {
        // savedPlaylist comes before open, so rows 0 to 4 are the five saved items.
        savedPlaylist();
        open();

        // The title is the tag's on some screens, the playlist's on others.
        View info = trackInfo(0);
        assertTrue(Arrays.asList("Tone 440 Hz", "Track 1").contains(field(info, R.id.title_text)));
        assertEquals("Kholafa", field(info, R.id.artist_text));
        assertEquals("Tones", field(info, R.id.album_text));
        assertEquals("2026", field(info, R.id.year_text));

        info = trackInfo(1);
        assertTrue(Arrays.asList("Tone 550 Hz", "Remote").contains(field(info, R.id.title_text)));
        assertEquals("Kholafa", field(info, R.id.artist_text));
        assertEquals("A remote file.", field(info, R.id.description_text));

        info = trackInfo(2);
        // A stream's title joins the playlist title and the song from its status page with a blank
        // line between them.
        assertEquals("Live\n\nLive Song", field(info, R.id.title_text));
        assertTrue(field(info, R.id.shoutcast_text).contains("7 listeners (5 unique)"));
        assertNull(field(info, R.id.artist_text));

        // A status page that can't be read shows the stream without its status, or says so, and
        // isn't fetched again.
        for (int ask = 0; ask < 2; ask++) {
            forgetTrackInfoDialog();
            // Reset so that a toast from the first pass isn't taken as the answer to the second.
            ShadowToast.reset();
            contextMenu(3, "Track info");
            services.until(() -> toast() != null || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            if (toast() == null) {
                assertEquals("Down", field(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
                assertNull(field(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.shoutcast_text));
            } else {
                assertEquals("Unable to get the track info", toast());
            }
        }
        assertEquals(1, badPageFetches.get());

        // An asset that isn't there is told of, or shows the playlist's title alone.
        forgetTrackInfoDialog();
        ShadowToast.reset();
        contextMenu(4, "Track info");
        services.until(() -> toast() != null || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        if (toast() == null) {
            assertEquals("Missing", field(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
        }
    }

    private void canWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid, which decides whether the app may
        // change system settings such as the default sounds.
        shadowOf((AppOpsManager) app.getSystemService(Activity.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void pickSound(int row, String title, int type) {
        contextMenu(row, title);
        // A default for that sound type appearing in the system settings marks the choice as done.
        services.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
    }

    @Test
    public void soundsFromTheContextMenuThroughThePermissionDialogsAndTheirRefusals() throws Exception {
        savedPlaylist();
        open();
        // Storage is mounted but neither permission is held, with the settings op errored and
        // external storage writes denied, so setting a ringtone walks through both prompts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        contextMenu(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Settings access is granted before the result comes back; the app then asks for storage
        // writes, which are granted and answered through onRequestPermissionsResult.
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        services.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        // The new ringtone's content must equal the asset track1.wav byte for byte.
        try (InputStream ringtone = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
                InputStream track = app.getAssets().open("audio/track1.wav")) {
            assertTrue(Arrays.equals(track.readAllBytes(), ringtone.readAllBytes()));
        }
        // With both permissions held, the other sounds are set directly; row 1 is the remote file.
        pickSound(1, "Set as notification sound", RingtoneManager.TYPE_NOTIFICATION);
        pickSound(0, "Set as alarm sound", RingtoneManager.TYPE_ALARM);

        // The refusals: a live stream as the alarm sound, a device that can't make calls for the
        // ringtone, and removed storage for the notification sound.
        contextMenu(2, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", toast());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Activity.TELEPHONY_SERVICE);
        // The phone type changes only after the long press, so it is checked when the item is
        // picked.
        contextMenu(0, "Set as ringtone", () -> shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE));
        assertEquals("This device can't make calls, so it has no ringtone", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, "Set as notification sound");
        assertEquals("Without external storage no track can be set as the notification sound", toast());
    }

    @Test
    public void aRotationKeepsAnOpenOrPendingTrackInfoDialogAndTheRefreshSpinner() throws Exception {
        open();
        // An open track info dialog must survive recreate and keep its content.
        trackInfo(0);

        controller.recreate();
        activity = controller.get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Kholafa", field(dialog.findViewById(R.id.scrollview), R.id.artist_text));
        dialog.dismiss();

        // A rotation while an asset's tags are read, with the playlist not loaded again yet. A
        // device restores the progress dialog, which Robolectric leaves to the test.
        services.until(() -> list().getChildCount() > 0);
        forgetTrackInfoDialog();
        // A paused executor holds the tag reading task, so the recreate happens while it is still
        // pending; runAll inside the wait lets it finish afterwards.
        PausedExecutorService tagReader = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tagReader);
        contextMenu(0, "Track info");
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        services.until(() -> {
            tagReader.runAll();
            return ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null;
        });
        assertEquals("Kholafa", field(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.artist_text));
        // Puts Robolectric's default AsyncTask executor back for the rest of the test.
        ShadowPausedAsyncTask.reset();
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The manager has begun to expand when the screen turns.
        app.getSharedPreferences("com.cyrevik.kholafa2." + screen + ".PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        controller.recreate();
        activity = controller.get();
        idle();
        assertNotNull(optionsMenu().findItem(R.id.refresh).getActionView());
        // The spinner must clear once the refresh work ends.
        services.until(() -> optionsMenu().findItem(R.id.refresh).getActionView() == null);
    }
}
