/*
 * Every song query goes through readSongs, which asks for an id column plus the fixed SONG_COLUMNS
 * and turns each row into a Song; callers differ only in table, filter and sort order. Playlists
 * are read as id and name pairs and changed through the playlists table, while their contents live
 * in each playlist's members table. savePlaylist and addSongsToPlaylist append member rows with a
 * play_order one past the current count. getHistorySongs turns the id string kept by
 * PlaybackService into Songs in the stored order.
 */
package com.lanlalio.mp3music.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lanlalio.mp3music.model.Playlist;
import com.lanlalio.mp3music.model.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes songs and playlists in the device's media library.
 */
public class ArtUtils {

    private static final Uri SONGS_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri PLAYLISTS_URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    /**
     * Album covers are looked up under this uri by album id.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    /**
     * The order matters: readSongs places these after the id column, and the Song constructor
     * reads them by index.
     */
    private static final String[] SONG_COLUMNS = {"title", "artist", "album", "album_id", "_data",
            "date_added"};

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    /** All music matching the selection, which is used as given; null selects every song. */
    public static List<Song> querySongs(Context context, String selection) {
        // With a selection s the filter becomes "is_music != 0 AND s", so s must be a complete SQL
        // condition.
        String where = "is_music != 0" + (selection == null ? "" : " AND " + selection);
        return readSongs(context, SONGS_URI, "_id", where, null, "title");
    }

    public static List<Song> getSongsByListId(Context context, long playlistId) {
        // Member rows have their own _id, so the song id comes from audio_id; rows are sorted by
        // play_order to keep the playlist's order.
        return readSongs(context, MediaStore.Audio.Playlists.Members.getContentUri("external",
                playlistId), "audio_id", null, null, "play_order");
    }

    public static List<Song> getSongsInFolder(Context context, String path) {
        // The pattern path + "/%" also matches files in subfolders of path.
        return readSongs(context, SONGS_URI, "_id", "is_music != 0 AND _data LIKE ?",
                new String[]{path + "/%"}, "title");
    }

    public static List<Song> getRecentlyAddedSongs(Context context) {
        return readSongs(context, SONGS_URI, "_id", "is_music != 0", null, "date_added DESC");
    }

    /** The songs whose ids pref_list_history holds ("40,12,"), the most recent first. */
    public static List<Song> getHistorySongs(Context context) {
        String history = AppPrefs.getPreferences(context).getString("pref_list_history", "");
        List<Song> songs = new ArrayList<>();
        if (history.isEmpty()) {
            return songs;
        }
        // split drops the trailing empty piece, so "40,12," gives ["40", "12"].
        String[] ids = history.split(",");
        // One ? per id, with each id bound as an argument.
        String[] marks = new String[ids.length];
        Arrays.fill(marks, "?");
        List<Song> found = readSongs(context, SONGS_URI, "_id",
                "_id IN (" + TextUtils.join(",", marks) + ")", ids, null);
        // The IN query returns rows in no fixed order, so the ids are walked in stored order to
        // rebuild the sequence. Ids no longer in the library are skipped.
        for (String id : ids) {
            for (Song song : found) {
                if (String.valueOf(song.getId()).equals(id)) {
                    songs.add(song);
                }
            }
        }
        return songs;
    }

    public static List<Playlist> getPlaylists(Context context) {
        List<Playlist> playlists = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(PLAYLISTS_URI,
                new String[]{"_id", "name"}, null, null, "name")) {
            // Rows come sorted by name; a null cursor gives an empty list.
            while (c != null && c.moveToNext()) {
                playlists.add(new Playlist(c.getLong(0), c.getString(1)));
            }
        }
        return playlists;
    }

    /**
     * Returns the number of rows changed, which is 0 when no playlist has that id.
     */
    public static int renamePlaylist(Context context, long playlistId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return context.getContentResolver().update(PLAYLISTS_URI, values, "_id = ?",
                new String[]{String.valueOf(playlistId)});
    }

    public static int deletePlaylist(Context context, long playlistId) {
        return context.getContentResolver().delete(PLAYLISTS_URI, "_id = ?",
                new String[]{String.valueOf(playlistId)});
    }

    public static void clearPlaylist(Context context, long playlistId) {
        // Deletes every member row; the playlist row itself stays.
        context.getContentResolver().delete(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), null, null);
    }

    /** Adds the song to the end of the playlist called name, which is made when there is none. */
    public static void savePlaylist(Context context, String name, long songId) {
        long playlistId = -1;
        // Exact name match; when several playlists share the name, the last one in name order is
        // used.
        for (Playlist playlist : getPlaylists(context)) {
            if (playlist.getName().equals(name)) {
                playlistId = playlist.getId();
            }
        }
        if (playlistId < 0) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            // parseId takes the new playlist's id from the uri that insert returns.
            playlistId = ContentUris.parseId(context.getContentResolver().insert(PLAYLISTS_URI, values));
        }
        // The new song's play_order is one past the current count; a playlist of 3 songs gives it
        // order 4.
        addMember(context.getContentResolver(), playlistId, songId,
                getSongsByListId(context, playlistId).size() + 1);
    }

    /** Appends the songs that the playlist does not hold yet, after its last one. */
    public static void addSongsToPlaylist(Context context, List<Song> songs, long playlistId,
            int listType) {
        // contains uses Song.equals, so songs are compared by library id only.
        List<Song> members = getSongsByListId(context, playlistId);
        int order = members.size();
        for (Song song : songs) {
            if (!members.contains(song)) {
                // order starts at the member count and is raised before each insert, so new songs
                // follow the existing ones: with 2 members, two new songs get 3 and 4.
                addMember(context.getContentResolver(), playlistId, song.getId(), ++order);
            }
        }
    }

    private static void addMember(ContentResolver resolver, long playlistId, long songId,
            int order) {
        ContentValues values = new ContentValues();
        values.put("audio_id", songId);
        values.put("play_order", order);
        resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                values);
    }

    private static List<Song> readSongs(Context context, Uri uri, String idColumn,
            String selection, String[] args, String sortOrder) {
        List<Song> songs = new ArrayList<>();
        // Index 0 is the chosen id column and 1 to 6 are SONG_COLUMNS, matching the Song
        // constructor's order: title, artist, album, album_id, _data, date_added.
        String[] columns = new String[SONG_COLUMNS.length + 1];
        columns[0] = idColumn;
        System.arraycopy(SONG_COLUMNS, 0, columns, 1, SONG_COLUMNS.length);
        try (Cursor c = context.getContentResolver().query(uri, columns, selection, args,
                sortOrder)) {
            // A null cursor gives an empty list.
            while (c != null && c.moveToNext()) {
                songs.add(new Song(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getLong(4), c.getString(5), c.getLong(6)));
            }
        }
        return songs;
    }
}
