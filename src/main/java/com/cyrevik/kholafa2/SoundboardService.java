/*
 * A playback service built on AudioService that turns incoming intent actions into playback
 * commands. onStartCommand matches the action string against a fixed set of actions and calls the
 * inherited method for it, ignoring null intents and unknown actions. The get*Action methods
 * return the same strings, so they and the dispatch must stay in step. When a player finishes
 * preparing, the state becomes Playing and the notification gains a playing suffix. Playing while
 * already playing seeks to zero first, so a repeated play restarts the sound, and the playback
 * event hooks do nothing here.
 */
package com.cyrevik.kholafa2;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Provides basic play back capabilities for a sound board.
 */
public class SoundboardService extends AudioService
{
    @Override
    public IBinder onBind(final Intent intent)
    {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    final int getServiceType()
    {
        return 1;
    }

    @Override
    final int getNotificationType()
    {
        return 2;
    }

    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId
    )
    {
        // A null intent and an action that matches none of the branches both fall through without
        // any playback change.
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.cyrevik.kholafa2.soundboard.action.PLAY".equals(action))
            {
                // Of the branches, only this one, URL and PLAY_IF_PAUSED pass the intent on, so
                // their extras reach the base class.
                play(intent);
            }
            else if ("com.cyrevik.kholafa2.soundboard.action.PAUSE".equals(action))
            {
                pause(true);
            }
            else if ("com.cyrevik.kholafa2.soundboard.action.SKIP".equals(action))
            {
                skip();
            }
            else if ("com.cyrevik.kholafa2.soundboard.action.STOP".equals(action))
            {
                stop();
            }
            else if ("com.cyrevik.kholafa2.soundboard.action.REWIND".equals(action))
            {
                rewind();
            }
            else if ("com.cyrevik.kholafa2.soundboard.action.URL".equals(action))
            {
                playUrl(intent);
            }
            else if ("com.cyrevik.kholafa2.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.cyrevik.kholafa2.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }

        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        setPlaybackState(PlaybackState.Playing);
        // For example, if getNowPlayingText returns "Intro", the text becomes "Intro (" plus the
        // playing string plus ")".
        setNotificationText(getNowPlayingText() + " (" +
                getString(R.string.audio_notification_playing) + ")");
        // The state and text are set first so the refreshed notification shows them.
        updateNotification();
    }

    @Override
    public final String getPlayAction()
    {
        return "com.cyrevik.kholafa2.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.cyrevik.kholafa2.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.cyrevik.kholafa2.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.cyrevik.kholafa2.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.cyrevik.kholafa2.soundboard.action.REWIND";
    }
    @Override
    final void markPlaybackFinished()
    {
        // The mode changes to ACTIVE only when it is not ACTIVE already, controls is non-null and
        // request(3) returns true; in every other case nothing changes. The null check comes first
        // so request is never called on a null controls.
        if (loopMode != LoopMode.ACTIVE)
        {
            if ((controls != null) && controls.request(3))
            {
                loopMode = LoopMode.ACTIVE;
            }
        }
    }

    // Restarts the current sound from the beginning if it is already playing.
    @Override
    final void play(final Intent intent)
    {
        // The seek needs all three conditions; if the player does not report SEEK_TO support, play
        // goes ahead without rewinding.
        if ((playbackState == PlaybackState.Playing) && (mediaCommands != null) &&
                mediaCommands.supports(MediaCommands.CommandType.SEEK_TO))
        {
            mediaCommands.seekTo(0);
        }

        // Runs in every case, after the seek when one took place.
        super.play(intent);
    }

    /**
     * These playback event hooks are empty, so the events they receive cause no extra work in this
     * service.
     */
    @Override
    protected final void onPlaybackComplete()
    {

    }

    @Override
    protected final void onPlaybackError(String message)
    {

    }

    @Override
    protected final void onPlaybackStopped()
    {
    }

    @Override
    protected final void onPlaybackResumed()
    {

    }

    @Override
    protected final void onPlaybackProgress(String uri, long position)
    {

    }

    @Override
    protected final void onPlaybackBuffering()
    {

    }
}
