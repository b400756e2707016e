/*
 * Runs AssetInfoTask, RemoteInfoTask and HtmlFetchTask with listeners that store their results in
 * fields, then lets StartedServices idle the main looper until the relevant field shows a result
 * has arrived. Tags are registered on the MediaMetadataRetriever shadow by data source, so the
 * source built here must equal what the task opens: the same descriptor, offset and length for an
 * asset, or the same URL with empty headers for a remote file. The status-page test serves pages
 * from an in-process HttpServer. It checks the parsed figures, then an empty page, then a stopped
 * server, and each failure yields its own status.
 */
package com.cyrevik.kholafa2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

/**
 * The track info tasks, run as the screens run them. The MediaMetadataRetriever shadow stands in
 * for the device's decoder, and a server on 127.0.0.1 for a live stream's server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StartedServices main = new StartedServices();
    /**
     * These fields are written only by the two listeners below and read by the until conditions
     * and the asserts.
     */
    private TrackInfo info;
    /**
     * A separate flag is needed because a failing remote read delivers null, so info alone cannot
     * show that the callback ran.
     */
    private boolean told;
    private IcyMetadata loaded;
    private String failedPage;
    private int failure;

    private final TrackInfoTask.InfoListener infoListener = new TrackInfoTask.InfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            info = trackInfo;
            told = true;
        }
    };

    private final HtmlFetchTask.Listener pageListener = new HtmlFetchTask.Listener() {
        @Override
        public void onPageLoaded(IcyMetadata metadata) {
            loaded = metadata;
        }

        @Override
        public void onPageError(String html, int status) {
            failedPage = html;
            failure = status;
        }
    };

    /**
     * No album is registered, and the asset case expects the task to report it as "" rather than
     * null.
     */
    private static void tags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    @Test
    public void theTagsOfAnAssetAndOfARemoteFileReachTheListener() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("audio/track1.wav");
        // The asset sits inside the package, so the data source is the package descriptor narrowed
        // by the asset's offset and length.
        tags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));

        new AssetInfoTask(infoListener).execute(afd);
        main.until(() -> told);

        assertEquals("Tone", info.title);
        assertEquals("Oscillator", info.artist);
        assertEquals("", info.album);
        assertEquals("2026", info.year);

        String url = "http://127.0.0.1:9/tone.mp3";
        tags(DataSource.toDataSource(url, new HashMap<String, String>()));
        // Resetting the flag keeps until from returning at once with the previous task's result.
        told = false;
        new RemoteInfoTask(infoListener).execute(url);
        main.until(() -> told);
        assertEquals("Oscillator", info.artist);

        // The shadow throws for this URL, so the task hands null to the listener.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:9/bad.mp3",
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        told = false;
        new RemoteInfoTask(infoListener).execute("http://127.0.0.1:9/bad.mp3");
        main.until(() -> told);
        assertNull(info);
    }

    @Test
    public void aLiveStreamsStatusPageGivesItsMetadataAndAFailingPageReportsIt() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String stream = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/7.html", exchange -> {
            // The fields in order are current, status, peak, max, unique and bitrate, and the
            // title is everything after the sixth comma, so "Part 2" stays inside it.
            byte[] body = "<html><body>12,1,40,100,30,128,Artist - Song, Part 2</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The server only serves /7.html, so a successful load shows the task fetches that
            // page at the host root whatever the stream path is.
            new HtmlFetchTask(pageListener).execute(stream + "/;stream.mp3");
            main.until(() -> loaded != null);
            assertEquals(12, loaded.currentListeners);
            assertEquals(1, loaded.status);
            assertEquals(40, loaded.peakListeners);
            assertEquals(100, loaded.maxListeners);
            assertEquals(30, loaded.uniqueListeners);
            assertEquals(128, loaded.bitrate);
            assertEquals("Artist - Song, Part 2", loaded.getTitle());

            server.removeContext("/7.html");
            // An empty 200 body replaces the page so the fetch succeeds but has nothing to parse.
            server.createContext("/7.html", exchange -> {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().close();
            });
            new HtmlFetchTask(pageListener).execute(stream + "/live");
            main.until(() -> failedPage != null);
            // The first argument of onPageError carries the requested stream URL, not page
            // content.
            assertEquals(stream + "/live", failedPage);
            assertEquals(HtmlFetchTask.STATUS_UNREADABLE, failure);
        } finally {
            server.stop(0);
        }

        // The server was stopped in the finally block, so this fetch cannot connect and reports
        // STATUS_UNREACHABLE.
        failedPage = null;
        new HtmlFetchTask(pageListener).execute(stream + "/live");
        main.until(() -> failedPage != null);
        assertEquals(HtmlFetchTask.STATUS_UNREACHABLE, failure);
    }
}
