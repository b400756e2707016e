/*
 * Drives AudioCacheService with the action intents a screen would start it with, against an
 * HttpServer on a free loopback port. The server's three paths answer with a complete MP3 body, an
 * HTML body, or a body that stalls halfway until the release latch opens. Each test starts the
 * service, waits through StartedServices for a cache state or a broadcast, and then checks the
 * STATUS_CHANGE order, the extras of the result broadcasts and the cached files on disk.
 * Broadcasts pile up in the application shadow for the whole test, so later checks count them or
 * pick them by position.
 */
package com.cyrevik.kholafa2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.cyrevik.kholafa2.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService started with the intents the screens send; downloads come from a server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Extras and actions are built as a prefix plus a name such as FROM_URI or DOWNLOAD; the cache
     * broadcasts use their own prefix, not the one for actions.
     */
    private static final String EXTRA = "com.cyrevik.kholafa2.extra.";
    private static final String ACTION = "com.cyrevik.kholafa2.AudioCache.action.";
    private static final String BROADCAST = "com.cyrevik.kholafa2.AudioCache.broadcast.";
    /**
     * The body of /a.mp3 and the bytes each half of /slow.mp3 sends; a finished download must hold
     * exactly these five bytes.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    private final StartedServices services = new StartedServices();
    /**
     * Holds /slow.mp3 after its first half; it is opened by the cancel test and again in tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which base then reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // Status 200, but with an HTML content type and, with length 0, a chunked body that closes
        // empty; the cache ends this one in ERROR despite the 200.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 selects a chunked response, so the first five bytes can be flushed while
            // the length is still open; that flush is what lets the cache reach DOWNLOADING.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                // The await result is ignored: after ten seconds the second half is sent anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a handler still waiting in /slow.mp3 finish before the
        // server is stopped with no grace period.
        release.countDown();
        server.stop(0);
    }

    /**
     * Every start sends FROM_URI and AUTOPLAY true, and the first test checks that AUTOPLAY comes
     * back on the DOWNLOADED broadcast. Checks such as ALREADY_IN_CACHE read broadcasts straight
     * after this returns, without waiting, so they depend on deliver having passed the intent on.
     */
    private void start(String action, String uri) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        app.startService(intent);
        services.deliver();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * The cache names a file in its broadcasts by the source URI in the FILE extra, so this gives
     * one download's status sequence in the order sent.
     */
    private List<String> states(String id) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts(BROADCAST + "STATUS_CHANGE")) {
            if (id.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return states;
    }

    private AudioCacheService cache() {
        return services.get(AudioCacheService.class);
    }

    /**
     * Waits for ERROR as well as DOWNLOADED so that failing URIs also return; handing back the URI
     * lets calls nest inside getState.
     */
    private String download(String uri) {
        start("DOWNLOAD", uri);
        services.until(() -> cache().getState(uri) == CacheState.DOWNLOADED || cache().getState(uri) == CacheState.ERROR);
        return uri;
    }

    @Test
    public void aDownloadLandsInTheCacheOnceAndRefusedAnswersEndInError() throws Exception {
        String uri = download(base + "/a.mp3");

        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        Intent downloaded = broadcasts(BROADCAST + "DOWNLOADED").get(0);
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertTrue(path.startsWith(cache().getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().isDownloaded(uri));

        // A second DOWNLOAD of a cached URI is answered with ALREADY_IN_CACHE pointing at the same
        // path, instead of a new download.
        start("DOWNLOAD", uri);
        assertEquals(path, broadcasts(BROADCAST + "ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));

        assertEquals(CacheState.ERROR, cache().getState(download(base + "/page.mp3")));
        // /missing.mp3 has no context on the server, so it is answered 404, and the cache ends in
        // ERROR with nothing stored.
        assertEquals(CacheState.ERROR, cache().getState(download(base + "/missing.mp3")));
        assertFalse(cache().isDownloaded(base + "/missing.mp3"));
    }

    @Test
    public void cancellingARunningDownloadEndsItCancelled() {
        String uri = base + "/slow.mp3";
        start("DOWNLOAD", uri);
        // This is reached only once the flushed first half has arrived, while the handler is held
        // on the latch.
        services.until(() -> cache().getState(uri) == CacheState.DOWNLOADING);

        cache().cancelDownload(uri);
        services.deliver();
        // The latch opens only after the cancel has been delivered, so the cancel lands
        // mid-transfer.
        release.countDown();

        services.until(() -> cache().getState(uri) == CacheState.CANCELLED);
        assertFalse(cache().isDownloaded(uri));
        // A partial download lives beside its target as the path plus .part, and a cancel leaves
        // neither file behind.
        assertFalse(new File(cache().getFilePath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = download(base + "/a.mp3");
        String path = cache().getFilePath(uri);

        start("DELETE", uri);
        services.until(() -> !broadcasts(BROADCAST + "DELETED").isEmpty());

        assertEquals(uri, broadcasts(BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(cache().isDownloaded(uri));
        // After a delete, the entry stays known to the cache but goes back to READY.
        assertEquals(CacheState.READY, cache().getState(uri));

        // A delete that ends after the service is gone.
        download(uri);
        PausedExecutorService deleter = new PausedExecutorService();
        // AsyncTask work now queues in the paused executor, so the delete's background part waits
        // until runAll, which comes after services.finish.
        ShadowPausedAsyncTask.overrideExecutor(deleter);
        start("DELETE", uri);
        services.finish();
        deleter.runAll();
        // Idling the main looper delivers whatever the finished task posted back; that still
        // removes the file and sends a second DELETED.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(2, broadcasts(BROADCAST + "DELETED").size());
    }

    @Test
    public void theMapIsSavedAndLoadedAndSwitchCacheMovesBetweenFiles() {
        String uri = download(base + "/a.mp3");
        Intent save = new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(EXTRA + "FILENAME", "a.dat");
        app.startService(save);
        services.until(() -> !broadcasts(BROADCAST + "SAVED").isEmpty());

        Intent load = new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(EXTRA + "FILENAME", "a.dat");
        app.startService(load);
        services.until(() -> !broadcasts(BROADCAST + "LOADED").isEmpty());
        assertTrue(cache().isDownloaded(uri));

        cache().switchCache("b.dat");
        // switchCache sends LOADED with the new file name, and the map in that file does not know
        // the URI.
        services.until(() -> broadcasts(BROADCAST + "LOADED").size() == 2);
        assertEquals("b.dat", broadcasts(BROADCAST + "LOADED").get(1).getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache().contains(uri));

        cache().switchCache("a.dat");
        services.until(() -> broadcasts(BROADCAST + "LOADED").size() == 3);
        // Three SAVED broadcasts are the explicit SAVE_CACHE plus one per switch, so each switch
        // saves the map it leaves before loading the other.
        assertEquals(3, broadcasts(BROADCAST + "SAVED").size());
        assertTrue(cache().isDownloaded(uri));
    }
}
