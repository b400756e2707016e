/*
 * Plays a playlist's tracks one after another through a MediaPlayer that is rebuilt for each
 * track, driven by start intents, bound clients and audio-focus changes. startTrack releases the
 * old player, wires its listeners and prepares it asynchronously; the prepared callback seeks and
 * starts, completion advances the playlist or stops, and errors end in fail. Every state change
 * goes through setPlaybackState, which mirrors it into the playlist and broadcasts it inside the
 * app's package. Play, skip and rewind do nothing until setPlaylist has given the service a
 * playlist.
 */
package com.cyrevik.kholafa2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it on Android's MediaPlayer, one at a time, and
 * tells the screens what it does by broadcast. Its actions come as intents named by its
 * get...Action methods, so a subclass with its own action names gets its own intents.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from startTrack until the player's prepared callback; Stopped is the
     * starting state and the state after stop, fail or the playlist's end. The name goes out as
     * the STATE extra.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * ACTIVE while the service keeps the audio focus between sounds; IDLE otherwise.
     */
    enum LoopMode { IDLE, ACTIVE }

    private static final String ACTION_BASE = "com.cyrevik.kholafa2.audio.action.";
    private static final String BROADCAST_BASE = "com.cyrevik.kholafa2.broadcast.";
    private static final String EXTRA_BASE = "com.cyrevik.kholafa2.extra.";
    /**
     * One id serves both the channel created on Android O and later and every notification built.
     */
    private static final String CHANNEL_ID = "playback";

    /**
     * In this class it changes only through setPlaybackState, which keeps the playlist's copy and
     * the broadcast in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    LoopMode loopMode = LoopMode.IDLE;
    /**
     * Both are null until onCreate, so seeking, getDuration and focus handling need the service
     * created.
     */
    MediaCommands mediaCommands;
    AudioFocus controls;
    /** Where the next prepared track starts, in milliseconds, when resuming is on. */
    public int resumeOffset;

    private boolean resume;
    /**
     * Set by each pause: true keeps a regained audio focus from restarting what the user paused.
     */
    private boolean pausedByUser;
    /**
     * May be null; play, skip and rewind then return at once, and the repeat and order getters
     * answer OFF and SEQUENTIAL.
     */
    private Playlist playlist;
    /**
     * The item startTrack loaded; stop clears it, while fail and the playlist's end keep it, so
     * hasTrack and the title still answer after those.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between the player's prepared callback and the next releasePlayer; it guards
     * getPosition and seeking, which need a prepared player.
     */
    private boolean prepared;
    private String notificationText = "";

    /**
     * Seeking, for a track that can seek: a prepared track that isn't a live stream.
     */
    static class MediaCommands {
        enum CommandType { SEEK_TO }

        private final AudioService service;

        MediaCommands(AudioService service) {
            this.service = service;
        }

        /**
         * The answer comes from the service's state alone: prepared, with a current item that
         * isn't a live stream.
         */
        boolean supports(CommandType type) {
            return service.prepared && service.currentItem != null && !service.currentItem.type.isLiveStream();
        }

        /**
         * Checks nothing itself, so callers check supports first, as AudioService.seekTo does; it
         * then broadcasts the new position.
         */
        void seekTo(int position) {
            service.player.seekTo(position);
            service.onPlaybackProgress(service.currentItem.uri, position);
        }
    }

    /**
     * The audio focus: a loss pauses, and a regained focus resumes what a loss paused.
     */
    class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
        boolean request(int durationHint) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        }

        /**
         * AUDIOFOCUS_LOSS (-1) is caught first and counts as a user pause; the other negative
         * codes, the transient losses, pause with byUser false, and only that kind of pause is
         * undone by a gain. Example: LOSS_TRANSIENT (-2) pauses, then GAIN (1) finds Paused with
         * pausedByUser false and plays again.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pause(true);
            } else if (focusChange < 0) {
                pauseIfPlaying();
            } else if (isPaused() && !pausedByUser) {
                // An intent without TRACK_INDEX defaults to the current index, so play resumes the
                // paused track where it stopped.
                play(new Intent());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaCommands = new MediaCommands(this);
        controls = new AudioFocus();
        // Android O and later need an existing channel before the first notification; low
        // importance gives it no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The intent is null when the system restarts the service, and unknown actions are ignored.
     * Actions are compared with the get...Action values, so a subclass answers its own names.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // After the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /** The PLAYER_TYPE of this service's broadcasts. */
    int getServiceType() {
        return 0;
    }

    /** The id of this service's notification. */
    int getNotificationType() {
        return 1;
    }

    /**
     * These names also back the notification buttons through action, so a subclass that overrides
     * them gets buttons that reach itself.
     */
    public String getPlayAction() {
        return ACTION_BASE + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_BASE + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_BASE + "STOP";
    }

    /** Next track. */
    public String getSkipAction() {
        return ACTION_BASE + "SKIP";
    }

    /** Previous track. */
    public String getRewindAction() {
        return ACTION_BASE + "REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player; the next play compares the new playlist's
     * current item with currentItem to choose between resuming and starting over.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the next prepared track starts at resumeOffset. */
    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** Whether the track comes over the network rather than from the app. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title; empty with no track. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /** Milliseconds into the track; -1 with no prepared track. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds; -1 when unknown, as for a live stream. */
    public int getDuration() {
        // Also -1 while preparing or stopped, since supports needs a prepared track.
        return mediaCommands.supports(MediaCommands.CommandType.SEEK_TO) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek on a track that can't seek is dropped without notice.
        if (mediaCommands.supports(MediaCommands.CommandType.SEEK_TO)) {
            mediaCommands.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Playlist.next reads the mode at each advance, so the change applies from the current
        // track's end.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Plays the playlist's track at TRACK_INDEX, by default the current one. The current track,
     * when loaded, goes on from where it is.
     */
    void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", playlist.getCurrentIndex());
        // Same index, same item, already Paused or Playing: a paused track resumes and a playing
        // one is left alone. While Preparing this test fails, so the same track is prepared again
        // from its start.
        if (index == playlist.getCurrentIndex() && currentItem != null && currentItem.isSameItem(playlist.getItem(index))
                && (isPaused() || isPlaying())) {
            if (isPaused()) {
                requestFocus();
                player.start();
                setPlaybackState(PlaybackState.Playing);
                onPlaybackResumed();
            }
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            startTrack();
        } else if (playlist.next(Playlist.AdvanceMode.MANUAL)) {
            startTrack();
        }
    }

    /** Plays the URI in the intent's data as a playlist of its own. */
    void playUrl(Intent intent) {
        String uri = intent.getDataString();
        // The URI serves as id, name, file and title of a one-track REMOTE playlist that replaces
        // the current one.
        playlist = new Playlist.PlaylistBuilder(uri, uri).expand(new String[] {uri}, new String[] {uri},
                new String[] {""}, new String[] {AudioItem.TrackType.REMOTE.name()}).build();
        // A built playlist starts at index -1, so its only track is selected before starting it.
        playlist.setCurrentIndex(0);
        startTrack();
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /**
     * @param byUser false for a pause the service may undo itself when the audio focus returns
     */
    void pause(boolean byUser) {
        // Only a playing track pauses; while Preparing the call does nothing and the track still
        // starts once prepared.
        if (isPlaying()) {
            player.pause();
            pausedByUser = byUser;
            setPlaybackState(PlaybackState.Paused);
            setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
            // The notification stays, now with the paused text and a Play button, and the service
            // stays in the foreground.
            updateNotification();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(false);
        }
    }

    void stop() {
        releasePlayer();
        // Cleared before the state change, so the Stopped broadcast carries no item and the
        // now-playing text goes out empty.
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        markPlaybackFinished();
        onPlaybackStopped();
    }

    void skip() {
        // MANUAL always moves on, wrapping from the last track in play order to the first.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            startTrack();
        }
    }

    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            // previous wraps from the first track to the last, and the chosen track always
            // restarts from its beginning, even in a one-track playlist.
            playlist.previous();
            startTrack();
        }
    }

    /**
     * Called once the playlist has ended or been stopped: the focus is given back.
     */
    void markPlaybackFinished() {
        controls.abandon();
        loopMode = LoopMode.IDLE;
    }

    private void requestFocus() {
        // While loopMode is ACTIVE the focus is still held, so it is not asked for again.
        if (loopMode != LoopMode.ACTIVE) {
            controls.request(AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void startTrack() {
        // One player at a time: the old one is released and prepared reset before the next is
        // made.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        setPlaybackState(PlaybackState.Preparing);
        // The screens hear the new title and TRACK_CHANGED before the player exists, with the
        // state already Preparing.
        broadcastNowPlayingText();
        broadcast(new Intent(BROADCAST_BASE + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // Neither resume nor resumeOffset is reset here, so the offset applies to each
                // track prepared while resume is on.
                if (resume && resumeOffset > 0) {
                    mp.seekTo(resumeOffset);
                }
                requestFocus();
                mp.start();
                // Qualified because inside the listener the bare name would call this listener's
                // own onPrepared again.
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // AUTOMATIC keeps ONE_TRACK on the same index, so the track restarts here, and
                // wraps only under ALL_TRACKS. Example: three tracks, repeat OFF, at index 2: next
                // returns false and playback ends Stopped.
                if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                    startTrack();
                } else {
                    releasePlayer();
                    setPlaybackState(PlaybackState.Stopped);
                    markPlaybackFinished();
                    onPlaybackComplete();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    onPlaybackBuffering();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    onPlaybackResumed();
                }
                return false;
            }
        });
        try {
            if (currentItem.isAsset()) {
                // The asset lies at assetFolder/uri; openFd needs an uncompressed asset, and the
                // offset and length pick its slice of the package file.
                AssetFileDescriptor afd = getAssets().openFd(playlist.assetFolder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player no longer needs the descriptor once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void fail() {
        // fail leaves currentItem set, so the message still names the track.
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        Intent error = new Intent(BROADCAST_BASE + "ERROR");
        error.putExtra(EXTRA_BASE + "ERROR_MESSAGE", message);
        broadcast(error);
        markPlaybackFinished();
        // Its notification keeps the service in the foreground, showing the message and a Play
        // button.
        onPlaybackError(message);
    }

    private void releasePlayer() {
        // With no player it only resets prepared, so each path can call it without checking.
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * The player has prepared and started the current track.
     */
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        // For a new track this is the first updateNotification, which puts the service in the
        // foreground with a Pause button.
        updateNotification();
    }

    /** The playlist has played to its end. */
    protected void onPlaybackComplete() {
        stopForeground(true);
    }

    protected void onPlaybackError(String message) {
        setNotificationText(message);
        updateNotification();
    }

    protected void onPlaybackStopped() {
        stopForeground(true);
    }

    protected void onPlaybackResumed() {
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /** The track at the URI has moved to the position in milliseconds. */
    protected void onPlaybackProgress(String uri, long position) {
        Intent moved = new Intent(BROADCAST_BASE + "POSITION_CHANGED");
        // Narrowed to int for the extra; seekTo passes an int, so nothing is lost there.
        moved.putExtra(EXTRA_BASE + "SEEK_POSITION", (int) position);
        broadcast(moved);
    }

    protected void onPlaybackBuffering() {
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_buffering) + ")");
        updateNotification();
    }

    void setPlaybackState(PlaybackState state) {
        // Broadcasts on every call, even when the state is unchanged.
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent changed = new Intent(BROADCAST_BASE + "STATE_CHANGED");
        changed.putExtra(EXTRA_BASE + "STATE", state.name());
        // Lets receivers tell this service from a subclass that returns another getServiceType.
        changed.putExtra(EXTRA_BASE + "PLAYER_TYPE", getServiceType());
        changed.putExtra(EXTRA_BASE + "CURRENT_ITEM", currentItem);
        broadcast(changed);
    }

    private void broadcastNowPlayingText() {
        Intent text = new Intent(BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to this app's receivers; the DEFAULT category matches filters
        // that declare it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** The text the next updateNotification shows. */
    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification with the text last set and buttons for this service's own actions,
     * and keeps the service in the foreground while it does.
     */
    void updateNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), action(getRewindAction()));
        // The middle button follows the state at build time: Pause while playing, Play while
        // paused, preparing or stopped.
        if (isPlaying()) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause), action(getPauseAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play), action(getPlayAction()));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), action(getSkipAction()))
                .addAction(android.R.drawable.ic_delete, getString(R.string.audio_stop), action(getStopAction()));
        // The same id each time, so each call replaces the one notification.
        startForeground(getNotificationType(), builder.build());
    }

    private PendingIntent action(String action) {
        // Request code 0 for every button; the intents differ by action, so each gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT reuses an existing one. getClass sends a
        // subclass's buttons to the subclass.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
