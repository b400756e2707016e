/*
 * Runs the same tests against all four screen playlist managers. Each manager is an IntentService,
 * given as a class plus method references to its static accessors for the published playlist and
 * the stored status. Each intent is started through one ServiceController and the service's worker
 * looper is then idled, so onHandleIntent has finished and its last broadcast can be read back.
 * The tests cover LOAD with its failure statuses, EXPAND from the screen's resource arrays
 * followed by a save, SAVE, CANCEL, and the status helpers that read SharedPreferences.
 */
package com.cyrevik.kholafa2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The four playlist managers, each started with the intents its screen sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * {0} names each run after its screen, such as Audio25024.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(
                row("Audio25024", Audio25024_PlaylistManager.class, Audio25024_PlaylistManager::getPlaylist,
                        Audio25024_PlaylistManager::setPlaylist, Audio25024_PlaylistManager::getStatus,
                        Audio25024_PlaylistManager::isExpanding, Audio25024_PlaylistManager::isLoadingOrExpanding,
                        Audio25024_PlaylistManager::isSavingOrExpanding),
                row("Audio25025", Audio25025_PlaylistManager.class, Audio25025_PlaylistManager::getPlaylist,
                        Audio25025_PlaylistManager::setPlaylist, Audio25025_PlaylistManager::getStatus,
                        Audio25025_PlaylistManager::isExpanding, Audio25025_PlaylistManager::isLoadingOrExpanding,
                        Audio25025_PlaylistManager::isSavingOrExpanding),
                row("Audio25026", Audio25026_PlaylistManager.class, Audio25026_PlaylistManager::getPlaylist,
                        Audio25026_PlaylistManager::setPlaylist, Audio25026_PlaylistManager::getStatus,
                        Audio25026_PlaylistManager::isExpanding, Audio25026_PlaylistManager::isLoadingOrExpanding,
                        Audio25026_PlaylistManager::isSavingOrExpanding),
                row("Audio25027", Audio25027_PlaylistManager.class, Audio25027_PlaylistManager::getPlaylist,
                        Audio25027_PlaylistManager::setPlaylist, Audio25027_PlaylistManager::getStatus,
                        Audio25027_PlaylistManager::isExpanding, Audio25027_PlaylistManager::isLoadingOrExpanding,
                        Audio25027_PlaylistManager::isSavingOrExpanding));
    }

    /**
     * The array order must match the constructor's parameters, which the runner fills by position.
     */
    private static Object[] row(String screen, Class<? extends IntentService> manager, Supplier<Playlist> get,
            Consumer<Playlist> set, Function<ContextWrapper, PlaylistStatus> status,
            Function<ContextWrapper, Boolean> expanding, Function<ContextWrapper, Boolean> loadingOrExpanding,
            Function<ContextWrapper, Boolean> savingOrExpanding) {
        return new Object[] {screen, manager, get, set, status, expanding, loadingOrExpanding, savingOrExpanding};
    }

    /**
     * The extras share one prefix across managers; the actions, broadcasts and preferences file
     * carry the screen name.
     */
    private static final String EXTRA = "com.cyrevik.kholafa2.PlaylistManager.extra.";

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Supplier<Playlist> getPlaylist;
    private final Consumer<Playlist> setPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> getStatus;
    private final Function<ContextWrapper, Boolean> isExpanding;
    private final Function<ContextWrapper, Boolean> isLoadingOrExpanding;
    private final Function<ContextWrapper, Boolean> isSavingOrExpanding;
    private Application app;
    /**
     * Built on the first run and reused, so every later intent reaches the same instance and the
     * same worker looper.
     */
    private ServiceController<? extends IntentService> controller;
    private int startId;

    public PlaylistManagersTest(String screen, Class<? extends IntentService> manager, Supplier<Playlist> get,
            Consumer<Playlist> set, Function<ContextWrapper, PlaylistStatus> status,
            Function<ContextWrapper, Boolean> expanding, Function<ContextWrapper, Boolean> loadingOrExpanding,
            Function<ContextWrapper, Boolean> savingOrExpanding) {
        this.screen = screen;
        this.manager = manager;
        this.getPlaylist = get;
        this.setPlaylist = set;
        this.getStatus = status;
        this.isExpanding = expanding;
        this.isLoadingOrExpanding = loadingOrExpanding;
        this.isSavingOrExpanding = savingOrExpanding;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The published playlist is static, so it is cleared before each test to keep one test's
        // playlist from leaking into the next.
        setPlaylist.accept(null);
    }

    private Intent intent(String action) {
        return new Intent("com.cyrevik.kholafa2." + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    /** Starts the manager with the intent, as startService does, and waits for its worker. */
    private Intent run(Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(manager, intent).create();
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // mServiceLooper is IntentService's private worker looper; idling it runs onHandleIntent
        // on the queued intent before this returns.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // The newest broadcast of any action, or null when nothing has been sent yet.
        return lastBroadcast();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private String broadcast(String name) {
        return "com.cyrevik.kholafa2." + screen + ".PlaylistManager.broadcast." + name;
    }

    private Intent load(String fileName, long maxAge) {
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", fileName);
        // A maxAge of 0 leaves the extra out, rather than sending a zero limit.
        if (maxAge != 0) {
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        return load;
    }

    /** The empty playlist with the screen's key that the screen hands over before an EXPAND. */
    private Intent expand(String fileName) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = screen + "/playlist";
        // The empty playlist is published under the screen's key before the EXPAND is sent.
        setPlaylist.accept(builder.build());
        Intent expand = intent("EXPAND");
        // Resource ids are looked up by name, such as Audio25024_track_files, so each screen uses
        // its own arrays.
        expand.putExtra(EXTRA + "FILES_RES_ID", res("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", res("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res("types"));
        expand.putExtra(EXTRA + "FILENAME", fileName);
        // This makes the manager write fileName once expansion ends, which adds a PLAYLIST_SAVED
        // broadcast.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private int res(String kind) {
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    private Playlist saved(String fileName) throws Exception {
        // A one-track playlist, written through PlaylistLoader under fileName, so that LOAD has
        // something to read.
        Playlist playlist = new Playlist.PlaylistBuilder("saved", "Saved").expand(new String[] {"track1.wav"},
                new String[] {"Track 1"}, new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(playlist).save(app, fileName);
        return playlist;
    }

    @Test
    public void loadPublishesAFreshSavedPlaylistAndReportsWhyOthersAreNotLoaded() throws Exception {
        Playlist playlist = saved("list.json");

        Intent loaded = run(load("list.json", 0));
        assertEquals(broadcast("PLAYLIST_LOADED"), loaded.getAction());
        assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(playlist.isSameAs(getPlaylist.get()));

        // After sleeping 5 ms, the file is older than the 1 ms maxAge, so the same file now
        // reports STALE.
        Thread.sleep(5);
        Intent stale = run(load("list.json", 1));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Intent missing = run(load("none.json", 0));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // Text that is not a playlist, written where the manager looks up file names, ends in
        // ERROR_LOADING.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes("UTF-8"));
        Intent bad = run(load("bad.json", 0));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), bad.getAction());
        assertEquals("ERROR_LOADING", bad.getStringExtra(EXTRA + "STATUS"));

        // An empty file name is answered with the ERROR broadcast instead of PLAYLIST_NOT_LOADED,
        // though its status is still ERROR_LOADING.
        Intent unnamed = run(load("", 0));
        assertEquals(broadcast("ERROR"), unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandMakesTheTracksFromTheArraysWithTheFeedExpandedAndSavesThem() {
        run(expand("expanded.json"));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last two broadcasts are PLAYLIST_EXPANDED and then PLAYLIST_SAVED, in that order.
        assertEquals(broadcast("PLAYLIST_EXPANDED"), sent.get(sent.size() - 2).getAction());
        assertEquals(broadcast("PLAYLIST_SAVED"), sent.get(sent.size() - 1).getAction());
        Playlist expanded = getPlaylist.get();
        // The expanded playlist takes its id from the key of the empty playlist published before
        // the EXPAND.
        assertEquals(screen + "/playlist", expanded.id);
        assertEquals(4, expanded.size());
        assertEquals("Track 2", expanded.getItem(1).title);
        // Index 2 is titled Episode 1 rather than with a Track name, while index 3 carries the
        // description "The second episode." and keeps track4.wav as its source.
        assertEquals("Episode 1", expanded.getItem(2).title);
        assertEquals("The second episode.", expanded.getItem(3).description);
        assertEquals("track4.wav", expanded.getItem(3).uri);

        // Clearing the published playlist first shows that the following LOAD of the saved file
        // alone restores an equal playlist.
        setPlaylist.accept(null);
        assertEquals(broadcast("PLAYLIST_LOADED"), run(load("expanded.json", 0)).getAction());
        assertTrue(expanded.isSameAs(getPlaylist.get()));
    }

    @Test
    public void saveWritesThePublishedPlaylist() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder("published", "").expand(new String[] {"http://127.0.0.1/a.mp3"},
                new String[] {"A"}, new String[] {""}, new String[] {"remote"}).build();
        setPlaylist.accept(playlist);
        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", "published.json");

        Intent saved = run(save);

        assertEquals(broadcast("PLAYLIST_SAVED"), saved.getAction());
        // A fresh loader reads the file back, so the check covers what was written rather than the
        // object in memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "published.json");
        assertTrue(playlist.isSameAs(loader.readPlaylist(app)));
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() throws Exception {
        saved("list.json");
        // The CANCEL comes before any work, yet the next LOAD and the EXPAND after it both end
        // cancelled.
        run(intent("CANCEL"));

        Intent load = run(load("list.json", 0));
        assertEquals(broadcast("ERROR"), load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        // A cancelled load publishes nothing.
        assertNull(getPlaylist.get());

        run(expand("expanded.json"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("CANCELLED_EXPANDING", sent.get(sent.size() - 1).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion leaves in place the empty keyed playlist it was given.
        assertEquals(0, getPlaylist.get().size());
    }

    @Test
    public void theStatusHelpersReadTheStoredStatus() {
        // With nothing stored yet, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, getStatus.apply(app));

        run(load("", 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus.apply(app));
        assertFalse(isLoadingOrExpanding.apply(app));

        // Mode 0 is MODE_PRIVATE, and commit writes synchronously, so the helpers see EXPANDING at
        // once.
        app.getSharedPreferences("com.cyrevik.kholafa2." + screen + ".PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertTrue(isExpanding.apply(app));
        assertTrue(isLoadingOrExpanding.apply(app));
        // A stored EXPANDING counts as expanding, as loading-or-expanding and as
        // saving-or-expanding.
        assertTrue(isSavingOrExpanding.apply(app));
    }
}
