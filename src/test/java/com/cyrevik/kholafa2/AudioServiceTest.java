/*
 * Binds AudioService or SoundboardService through Robolectric's ServiceController and gives it the
 * Audio25024 playlist from resources. It then sends play, pause, stop, skip and rewind as start
 * commands to that same controller. Each command is followed by idling the main looper, so prepare
 * and completion callbacks run before the assertions read the service, its private MediaPlayer
 * shadow, the last foreground notification and the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and
 * ERROR broadcasts. Track ends are reached by advancing the looper clock past the one-second
 * length set in setUp.
 */
package com.cyrevik.kholafa2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService and SoundboardService, bound and started with intents as the screens do. The
 * MediaPlayer shadow stands in for the device's decoder: every source plays for a second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.cyrevik.kholafa2.extra.";
    /**
     * These broadcasts use a prefix without AudioCache, unlike those of the cache service.
     */
    private static final String BROADCAST = "com.cyrevik.kholafa2.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    /**
     * Raised before every startCommand, so each command gets its own id, as the system would give
     * it.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every source reports a length of 1000 ms and no preparation delay, so a prepare
        // completes as soon as the looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * The service is created with the START action and then asked for its binder. serviceReference
     * on the ServiceBinder yields the instance, which is kept in service for the helpers.
     */
    private AudioService bind(Class<? extends AudioService> type) {
        Intent start = new Intent("com.cyrevik.kholafa2.audio.action.START", null, app, type);
        controller = Robolectric.buildService(type, start).create();
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
        return service;
    }

    private void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends the bare action; otherwise the track index and player type 0
        // travel as extras, as they do from the audio screen.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // Without this idle, preparing and starting the player would still be queued when the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio25024/playlist";
        return builder.fromResources(app, R.array.Audio25024_track_files, R.array.Audio25024_track_titles,
                R.array.Audio25024_track_descriptions, R.array.Audio25024_track_types).build();
    }

    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Expects at least one broadcast of that name; with none, get(-1) throws.
     */
    private Intent last(String name) {
        List<Intent> found = broadcasts(name);
        return found.get(found.size() - 1);
    }

    private ShadowMediaPlayer player() {
        // The player is a private field read by name, then wrapped in its shadow so its state can
        // be checked.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player"));
    }

    private void playToTheEnd() {
        // 1100 ms passes the 1000 ms length set in setUp, so the completion callback of the
        // current track runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void aBoundServicePlaysTheTrackItIsGivenAndShowsItInTheNotification() {
        bind(AudioService.class).setPlaylist(screenPlaylist());

        // Index 1 is the second track, so the texts read Track 2, and the notification adds the
        // state in brackets.
        start(service.getPlayAction(), 1);

        assertTrue(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals("Preparing", broadcasts("STATE_CHANGED").get(0).getStringExtra(EXTRA + "STATE"));
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals("Track 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 2 (Playing)", shadowOf(notification).getContentText());
        // While playing, the second notification action carries the pause intent.
        assertEquals(service.getPauseAction(), shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void pauseBroadcastsPausedWithTheCurrentItemAndPlayResumes() {
        bind(AudioService.class).setPlaylist(screenPlaylist());
        start(service.getPlayAction(), 0);

        start(service.getPauseAction(), -1);

        Intent paused = last("STATE_CHANGED");
        assertEquals("Paused", paused.getStringExtra(EXTRA + "STATE"));
        assertEquals(0, paused.getIntExtra(EXTRA + "PLAYER_TYPE", -1));
        // The paused broadcast carries the item as a parcelable AudioItem, together with player
        // type 0.
        assertEquals("track1.wav", ((AudioItem) paused.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());

        start(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    @Test
    public void nextPreviousAndATracksEndFollowTheRepeatMode() {
        bind(AudioService.class).setPlaylist(screenPlaylist());
        // Starting at index 2 (track3.wav), skip goes to track4.wav and rewind goes back to
        // track3.wav. A natural end under the default mode then advances to track4.wav and keeps
        // playing.
        start(service.getPlayAction(), 2);

        start(service.getSkipAction(), -1);
        assertEquals("track4.wav", service.getCurrentItem().uri);
        start(service.getRewindAction(), -1);
        assertEquals("track3.wav", service.getCurrentItem().uri);

        playToTheEnd();
        assertEquals("track4.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEnd();
        assertEquals("track4.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, the end of the fourth and last track wraps to track1.wav. With OFF,
        // starting index 3 and letting it end stops playback.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        assertEquals("track1.wav", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        start(service.getPlayAction(), 3);
        playToTheEnd();
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void aTracksEndWithTheScreensPlaylistNotYetThereStopsPlayback() {
        bind(AudioService.class).setPlaylist(screenPlaylist());
        start(service.getPlayAction(), 0);

        // The playlist is cleared before the track ends, so the completion handler has no next
        // item and playback stops.
        service.setPlaylist(null);
        playToTheEnd();

        assertTrue(service.isStopped());
    }

    @Test
    public void stopEndsPlaybackAndTheNotification() {
        bind(AudioService.class).setPlaylist(screenPlaylist());
        start(service.getPlayAction(), 0);

        start(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // A stop clears the track, reports position -1, empties the now-playing text and takes the
        // service out of the foreground.
        assertEquals(-1, service.getPosition());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSourceThatFailsBroadcastsAnError() {
        String url = "http://127.0.0.1:9/missing.mp3";
        // Setting this URL as the data source now throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no such file"));
        // A one-track playlist titled Missing, so the error message is "Unable to play " followed
        // by that title.
        Playlist playlist = new Playlist.PlaylistBuilder("remote", "").expand(new String[] {url},
                new String[] {"Missing"}, new String[] {""}, new String[] {"remote"}).build();
        bind(AudioService.class).setPlaylist(playlist);

        start(service.getPlayAction(), 0);

        assertEquals("Unable to play Missing", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void theSoundboardTakesEachOfItsActions() {
        bind(SoundboardService.class).setPlaylist(screenPlaylist());
        String action = "com.cyrevik.kholafa2.soundboard.action.";

        start(action + "PLAY", 0);
        assertTrue(service.isPlaying());
        // The soundboard reports player type 1, where the audio service reports 0.
        assertEquals(1, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", -1));
        assertEquals("Track 1 (Playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        // Half a second in, a PLAY of the same index starts the track again from position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        start(action + "PLAY", 0);
        assertEquals(0, service.getPosition());

        start(action + "PAUSE", -1);
        assertTrue(service.isPaused());
        start(action + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        start(action + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());

        start(action + "SKIP", -1);
        assertEquals("track2.wav", service.getCurrentItem().uri);
        start(action + "REWIND", -1);
        assertEquals("track1.wav", service.getCurrentItem().uri);

        String url = "http://127.0.0.1:9/sound.mp3";
        // The URL action takes its source from the intent data, which start() cannot set, so the
        // command is sent directly.
        Intent playUrl = new Intent(action + "URL", android.net.Uri.parse(url), app, SoundboardService.class);
        controller.withIntent(playUrl).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // Here a stop clears the current item as well as ending playback.
        start(action + "STOP", -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // The soundboard keeps the audio focus after a stop, so the next sound starts at once.
        assertEquals(AudioService.LoopMode.ACTIVE, service.loopMode);
    }
}
