/*
 * Builds the widget's RemoteViews from MusicLibrary's static playback state and pushes them to
 * every placed instance. The system calls onUpdate on its own schedule, and PlaybackService calls
 * update after each change so the title, icons and button follow the player. Button taps become
 * PendingIntents that start PlaybackService with an action, so the widget never talks to the
 * player directly.
 */
package com.lanlalio.mp3music.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.service.PlaybackService;
import com.lanlalio.mp3music.util.MusicLibrary;

/**
 * The home-screen widget: the current song, its play/pause, next and previous buttons, and the
 * shuffle and repeat modes.
 */
public class MusicWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        // Every widget id gets the same views, since all of them show the one player.
        manager.updateAppWidget(widgetIds, buildViews(context));
    }

    public static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Finds all instances of this provider itself, so it works without the ids the system
        // passes to onUpdate.
        manager.updateAppWidget(manager.getAppWidgetIds(
                new ComponentName(context, MusicWidgetProvider.class)), buildViews(context));
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);
        int position = MusicLibrary.songPosition;
        // Falls back to the app name when songPosition is outside playingList, for example -1, or
        // an index past the end after the list shrank.
        views.setTextViewText(R.id.widget_title,
                position >= 0 && position < MusicLibrary.playingList.size()
                        ? MusicLibrary.playingList.get(position).getTitle()
                        : context.getString(R.string.app_name));
        views.setImageViewResource(R.id.widget_play_pause,
                MusicLibrary.isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
        views.setImageViewResource(R.id.widget_shuffle,
                MusicLibrary.isShuffle ? R.drawable.ic_shuffle : R.drawable.ic_no_shuffle);
        // Repeat one wins over repeat all when both are set.
        views.setImageViewResource(R.id.widget_repeat, MusicLibrary.repeatOne
                ? R.drawable.ic_repeat_one
                : MusicLibrary.repeatAll ? R.drawable.ic_repeat_all : R.drawable.ic_non_repeat);
        // The button sends the opposite of the current state, so the views must be rebuilt after
        // every play or pause to keep it right.
        views.setOnClickPendingIntent(R.id.widget_play_pause, command(context,
                MusicLibrary.isPlaying ? PlaybackService.ACTION_PAUSE : PlaybackService.ACTION_PLAY));
        views.setOnClickPendingIntent(R.id.widget_next,
                command(context, PlaybackService.ACTION_NEXT));
        views.setOnClickPendingIntent(R.id.widget_previous,
                command(context, PlaybackService.ACTION_PREVIOUS));
        return views;
    }

    private static PendingIntent command(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class).setAction(action);
        // The action's hash is the request code, giving one PendingIntent per action.
        // FLAG_UPDATE_CURRENT refreshes an existing one, and FLAG_IMMUTABLE keeps anyone who sends
        // it from changing the intent.
        return PendingIntent.getService(context, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
