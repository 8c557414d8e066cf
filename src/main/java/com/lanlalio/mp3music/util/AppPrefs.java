/*
 * Gathers helpers that read the app's default preferences and its stored wallpaper file. It also
 * acts on one song through the media library's content provider: deleting its row, writing its
 * title and path back, marking it as the ringtone, and sharing it. Songs are addressed by their
 * library _id, except in setAsRingtone, which first looks the id up from the file path. Every
 * provider call runs on the caller's thread.
 */
package com.lanlalio.mp3music.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.model.Song;

import java.io.File;

/**
 * The app's preferences, and the changes a song's options make in the media library.
 */
public class AppPrefs {

    private static final Uri SONGS_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /**
     * The one preference store shared by PlaybackService's history and ArtUtils.getHistorySongs.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The wallpaper image kept in the app's files, or null when none was stored. */
    public static Bitmap getWallpaperBitmap(Context context) {
        File file = new File(context.getFilesDir(), "wallpaper");
        // decodeFile returns null as well when the file exists but cannot be decoded.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void removeSongFromLibrary(Context context, long songId) {
        // The id is bound as an argument instead of being joined into the where clause.
        context.getContentResolver().delete(SONGS_URI, "_id = ?",
                new String[]{String.valueOf(songId)});
    }

    /**
     * Writes back the two fields Song lets callers change, title and path, to the row with the
     * song's id.
     */
    public static void updateSong(Context context, Song song) {
        ContentValues values = new ContentValues();
        values.put("title", song.getTitle());
        values.put("_data", song.getPath());
        context.getContentResolver().update(SONGS_URI, values, "_id = ?",
                new String[]{String.valueOf(song.getId())});
    }

    /** Marks the library's song at path as a ringtone and makes it the phone's ringtone. */
    public static void setAsRingtone(Context context, String path) {
        long id = -1;
        // Exact path match. try-with-resources closes the cursor, and a null cursor leaves id at
        // -1.
        try (Cursor c = context.getContentResolver().query(SONGS_URI, new String[]{"_id"},
                "_data = ?", new String[]{path}, null)) {
            if (c != null && c.moveToFirst()) {
                id = c.getLong(0);
            }
        }
        // -1 means no library row holds that path.
        if (id < 0) {
            ToastUtil.show(context, R.string.msg_set_ringtone_failed, Toast.LENGTH_SHORT);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        Uri uri = ContentUris.withAppendedId(SONGS_URI, id);
        // The row is flagged first, and then the same content uri becomes the default ringtone.
        context.getContentResolver().update(uri, values, null, null);
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        ToastUtil.show(context, R.string.msg_set_ringtone_success, Toast.LENGTH_SHORT);
    }

    public static void shareSong(Context context, Song song) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        // The stream is the song's content uri built from its id, not its file path.
        intent.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(SONGS_URI, song.getId()));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }
}
