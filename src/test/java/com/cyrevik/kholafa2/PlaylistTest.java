/*
 * Tests Playlist under Robolectric: moving with next and previous under each repeat mode,
 * shuffling and stepping back through a shuffle, comparing playlists, expanding a feed served by a
 * local HTTP server, and the loader's failure on a file that isn't a saved playlist. The first
 * three tests build their playlists with the playlist helper, which passes parallel arrays to
 * PlaylistBuilder.expand and then calls build; the feed test calls the builder directly.
 */
package com.cyrevik.kholafa2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application; the loader test writes its bad file into this app's private
     * storage.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist with the given id and a count of asset entries named track0.wav,
     * track1.wav and so on, each with empty text. For example, playlist("p", 3) holds track0.wav,
     * track1.wav and track2.wav.
     */
    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        String[] texts = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
            texts[i] = "";
            types[i] = "asset";
        }
        // The texts array is passed twice, so both text arguments of expand are empty for every
        // track.
        return new Playlist.PlaylistBuilder(id, "").expand(files, texts, texts, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("p", 3);
        // A fresh playlist has no current track, so the first automatic advance succeeds and lands
        // on index 0.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(2);
        // With repeat mode untouched, an automatic advance from the last index 2 fails and stays
        // put, while a manual one wraps to 0 and previous wraps back to 2.
        assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // Repeating one track makes an automatic advance replay index 2, yet a manual advance
        // still moves on and wraps to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // Repeating all tracks lets even an automatic advance wrap from the last index 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInANewOrder() {
        // Twenty identical tracks make a shuffle that matches the untouched sequential copy by
        // chance very unlikely.
        Playlist p = playlist("p", 20);
        Playlist same = playlist("p", 20);
        p.order = Playlist.PlaylistOrder.SHUFFLE;
        p.shuffle();
        assertFalse(p.hasSameOrder(same));

        Set<Integer> played = new HashSet<>();
        StringBuilder sequence = new StringBuilder();
        // The automatic advance returns false at the end of the shuffled order, which ends the
        // loop; 20 distinct indices in the set show that every track was reached.
        while (p.next(Playlist.AdvanceMode.AUTOMATIC)) {
            played.add(p.getCurrentIndex());
            sequence.append(p.getCurrentIndex()).append(' ');
        }
        assertEquals(20, played.size());
        // The shuffled sequence must not begin with the sequential run 0 to 4.
        assertFalse(sequence.toString().startsWith("0 1 2 3 4 "));
        // Nineteen steps back from the twentieth track must retrace the shuffled order to its
        // first entry, not fall back to index order.
        for (int i = 0; i < 19; i++) {
            p.previous();
        }
        assertEquals(sequence.toString().split(" ")[0], String.valueOf(p.getCurrentIndex()));

        // Back in sequential order, a manual advance from 4 goes to 5 and ignores the earlier
        // shuffle.
        p.order = Playlist.PlaylistOrder.SEQUENTIAL;
        p.setCurrentIndex(4);
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(5, p.getCurrentIndex());
    }

    @Test
    public void isSameAsComparesTheIdAndTheTracks() {
        Playlist p = playlist("p", 2);
        // Equal ids with equal track uris count as the same. A different id, a different track
        // count or one changed uri does not, and null gives false rather than an exception.
        assertTrue(p.isSameAs(playlist("p", 2)));
        assertFalse(p.isSameAs(playlist("q", 2)));
        assertFalse(p.isSameAs(playlist("p", 3)));
        Playlist other = playlist("p", 2);
        other.getItem(1).uri = "other.wav";
        assertFalse(p.isSameAs(other));
        assertFalse(p.isSameAs(null));
    }

    @Test
    public void aFeedAtAUrlExpandsIntoItsEpisodesAndAFailingFeedFailsTheBuild() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/feed.xml", exchange -> {
            // One item has an enclosure and one has none; only the first is expected to become a
            // track.
            byte[] body = ("<rss><channel><title>Show</title><item><title>One</title>"
                    + "<enclosure url=\"" + base + "/one.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No file</title></item></channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Playlist expanded = new Playlist.PlaylistBuilder("p", "").expand(
                    new String[] {base + "/feed.xml", "track1.wav"}, new String[] {"Feed", "Track 1"},
                    new String[] {"", ""}, new String[] {"podcast", "asset"}).build();
            // The feed expands into its single playable episode, titled One, followed by the
            // asset, so the list has two items.
            assertEquals(2, expanded.size());
            assertEquals("One", expanded.getItem(0).title);
            assertEquals(base + "/one.mp3", expanded.getItem(0).uri);
            assertTrue(expanded.getItem(0).isCacheable());
            assertTrue(expanded.getItem(1).isAsset());

            // No context is registered at /missing.xml, so the server answers with an error and
            // build returns null rather than a playlist without that entry.
            assertNull(new Playlist.PlaylistBuilder("p", "").expand(new String[] {base + "/missing.xml"},
                    new String[] {""}, new String[] {""}, new String[] {"podcast"}).build());
        } finally {
            // Stopped in finally with no delay, so a failing assertion doesn't leave the port
            // bound.
            server.stop(0);
        }
    }

    @Test
    public void aFileThatIsNoSavedPlaylistFailsTheLoader() throws Exception {
        // Mode 0 is the private file mode; the file is written under the name the loader opens.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open doesn't throw on content that isn't a saved playlist; the failure shows only
        // through hasFailed.
        loader.open(app, "bad.json");
        assertTrue(loader.hasFailed());
    }
}
