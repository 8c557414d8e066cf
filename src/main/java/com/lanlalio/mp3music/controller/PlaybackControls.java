/*
 * Turns each player command into an intent carrying an action and starts PlaybackService with it.
 * startService creates the service if it is not running and then delivers the intent, so the
 * commands work either way.
 */
package com.lanlalio.mp3music.controller;

import android.content.Context;
import android.content.Intent;

import com.lanlalio.mp3music.service.PlaybackService;

/**
 * Sends the player's commands to PlaybackService, which acts on the shared MusicLibrary state.
 */
public class PlaybackControls {

    public static void play(Context context) {
        send(context, PlaybackService.ACTION_PLAY);
    }

    public static void pause(Context context) {
        send(context, PlaybackService.ACTION_PAUSE);
    }

    public static void next(Context context) {
        send(context, PlaybackService.ACTION_NEXT);
    }

    public static void previous(Context context) {
        send(context, PlaybackService.ACTION_PREVIOUS);
    }

    /**
     * The id of the list to shuffle travels as the song_list_id extra.
     */
    public static void startShuffle(Context context, long songListId) {
        context.startService(new Intent(context, PlaybackService.class)
                .setAction(PlaybackService.ACTION_SHUFFLE)
                .putExtra("song_list_id", songListId));
    }

    private static void send(Context context, String action) {
        context.startService(new Intent(context, PlaybackService.class).setAction(action));
    }
}
