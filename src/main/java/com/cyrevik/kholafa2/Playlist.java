package com.cyrevik.kholafa2;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered tracks of a screen, with the current track, the play order and the repeat mode.
 * Tracks are indexed in list order; the play order only decides which track comes next.
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum BuildMode { AUTOMATIC }

    /**
     * MANUAL is the user asking for the next track; AUTOMATIC is a track's end.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Every playlist's asset tracks lie in this folder of the app's assets. */
    static final String ASSET_FOLDER = "audio";

    /** Playlist files are read and written under this lock. */
    private static final Object FILE_LOCK = new Object();

    /** Set by the screens' builders, so that a manager's expansion can read feeds in the assets. */
    private static Context appContext;

    public String id = "";
    public String name = "";
    public String activityClassName = "";
    public String assetFolder = ASSET_FOLDER;
    public String author = "";
    public String category = "";
    public String description = "";
    public String imageName = "";
    public String language = "";
    public String baseUrl = "";
    public String filePrefix = "";
    public String fileSuffix = "";
    public String defaultTrackType = "";
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The state of the player the last time it played this playlist. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** A permutation of the list indices: the order in which SHUFFLE plays them. */
    private List<Integer> shuffleOrder = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * Whether the screen's arrays hold a podcast feed, which must be expanded before it plays.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (!types[i].isEmpty() && AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PODCAST
                    && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until no playlist file is being read or written.
     */
    public static void sync() {
        synchronized (FILE_LOCK) {
            // Holding the lock once is enough: a running load or save has finished.
        }
    }

    private void add(AudioItem item) {
        shuffleOrder.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        return getItem(index).uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The list index at a place in the play order. */
    private int indexAt(int place) {
        return order == PlaylistOrder.SHUFFLE ? shuffleOrder.get(place) : place;
    }

    /** The place of a list index in the play order; -1 for none. */
    private int placeOf(int index) {
        return order == PlaylistOrder.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Moves to the next track in play order. At a track's end, ONE_TRACK stays on it, and the
     * last track ends the playlist unless it repeats ALL_TRACKS; the user's next always wraps.
     *
     * @return false when the playlist has ended and the current track is unchanged
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int place = placeOf(currentIndex) + 1;
        if (place >= items.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = 0;
        }
        currentIndex = indexAt(place);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int place = placeOf(currentIndex) - 1;
        if (place < 0) {
            place = items.size() - 1;
        }
        currentIndex = indexAt(place);
    }

    /**
     * Deals a new play order for SHUFFLE.
     */
    public void shuffle() {
        Collections.shuffle(shuffleOrder);
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && shuffleOrder.equals(other.shuffleOrder);
    }

    /**
     * The same playlist: the same id and the same tracks in the same list order.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist, playing in the same order.
     */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other);
    }

    /**
     * Makes a playlist from a screen's four parallel arrays, expanding each podcast feed into its
     * episodes. A screen builds with its Context; a manager expands with the id and name of the
     * playlist the screen handed it.
     */
    public static class PlaylistBuilder {
        public String key = "";
        public String name = "";
        public BuildMode buildMode = BuildMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName = "";
        public String author = "";
        public String category = "";
        public String description = "";
        public String imageName = "";
        public String language = "";
        public String baseUrl = "";
        public String filePrefix = "";
        public String fileSuffix = "";
        public String defaultTrackType = "";

        private final Playlist playlist = new Playlist();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String name) {
            this.key = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track for each entry, and one for each episode of an entry that is a podcast
         * feed: an http(s) URL, or a path in the asset folder. A feed that can't be read fails the
         * build.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && isRunning(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(types[i].isEmpty() ? defaultTrackType : types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        addEpisodes(files[i]);
                    } else {
                        playlist.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (isRunning()) {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                if (isRunning()) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        private void addEpisodes(String feed) throws IOException, XmlPullParserException {
            InputStream in = isUrl(feed)
                    ? new URL(feed).openStream()
                    : appContext.getAssets().open(playlist.assetFolder + "/" + feed);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem(null, "", "", null);
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("title".equals(tag)) {
                            episode.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if ("enclosure".equals(tag)) {
                            // An episode's file at a URL is downloadable; any other name is an
                            // asset beside the feed's tracks.
                            episode.uri = parser.getAttributeValue(null, "url");
                            episode.type = isUrl(episode.uri) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (episode != null && episode.uri != null) {
                            playlist.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                in.close();
            }
        }

        private static boolean isUrl(String location) {
            return location.startsWith("http://") || location.startsWith("https://");
        }

        /**
         * The playlist, or null when a feed failed or the build was cancelled.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            playlist.id = key;
            playlist.name = name;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.imageName = imageName;
            playlist.language = language;
            playlist.baseUrl = baseUrl;
            playlist.filePrefix = filePrefix;
            playlist.fileSuffix = fileSuffix;
            playlist.defaultTrackType = defaultTrackType;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Saves a playlist, with the time of saving, as JSON in the app's files, and reads it back.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a saved playlist. A file that isn't a saved playlist fails the loader; a cancel
         * while reading leaves it cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            synchronized (FILE_LOCK) {
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                if (isRunning()) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                if (isRunning()) {
                    state = LoaderState.FAILED;
                }
            }
        }

        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            byte[] data;
            try {
                data = toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            synchronized (FILE_LOCK) {
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            state = LoaderState.FINISHED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri).put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year)
                        .put("type", item.type.name()));
            }
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", p.id).put("name", p.name).put("activityClassName", p.activityClassName)
                    .put("assetFolder", p.assetFolder).put("author", p.author).put("category", p.category)
                    .put("description", p.description).put("imageName", p.imageName).put("language", p.language)
                    .put("baseUrl", p.baseUrl).put("filePrefix", p.filePrefix).put("fileSuffix", p.fileSuffix)
                    .put("defaultTrackType", p.defaultTrackType)
                    .put("order", p.order.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex)
                    .put("shuffleOrder", new JSONArray(p.shuffleOrder))
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                        track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.getString("artist");
                item.album = track.getString("album");
                item.year = track.getString("year");
                p.add(item);
            }
            p.id = json.getString("id");
            p.name = json.getString("name");
            p.activityClassName = json.getString("activityClassName");
            p.assetFolder = json.getString("assetFolder");
            p.author = json.getString("author");
            p.category = json.getString("category");
            p.description = json.getString("description");
            p.imageName = json.getString("imageName");
            p.language = json.getString("language");
            p.baseUrl = json.getString("baseUrl");
            p.filePrefix = json.getString("filePrefix");
            p.fileSuffix = json.getString("fileSuffix");
            p.defaultTrackType = json.getString("defaultTrackType");
            p.order = PlaylistOrder.valueOf(json.getString("order"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            JSONArray shuffleOrder = json.getJSONArray("shuffleOrder");
            p.shuffleOrder.clear();
            for (int i = 0; i < shuffleOrder.length(); i++) {
                p.shuffleOrder.add(shuffleOrder.getInt(i));
            }
            return p;
        }
    }
}
