/*
 * Names the player states that NowPlayingActivity reads to choose between pause, resume and a
 * fresh play.
 */
package com.lanmetra.thechurchapp;

/**
 * The MediaPlayer states that AudioPlayer mirrors, plus PlaybackCompleted while it keeps the
 * player for the next track.
 */
public enum AudioPlayerState
{
    Idle, Initialized, Preparing, Prepared, Started, Paused, Stopped, PlaybackCompleted, Seeking, Error, End
}
