/*
 * Stand-in for the device's media library (MediaStore, authority "media"), which the host gives
 * on a phone and Robolectric does not. An SQLite database behind a ContentProvider serving what
 * the app asks of audio/media, audio/playlists, audio/playlists/#/members and audio/albumart/#.
 * The host registers it: Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null name makes the database live in memory, so its rows last only as long as this
        // provider object, unlike the device's library.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " artist TEXT, album TEXT, album_id INTEGER, artist_id INTEGER, _data TEXT,"
                        + " date_added INTEGER, is_music INTEGER DEFAULT 1,"
                        + " is_ringtone INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT)");
                db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The table of a uri (after "audio"), and the row or playlist id it names, if any. */
    private static String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        // The volume segment (external or internal) is ignored, so both volumes share one set of
        // tables, unlike MediaStore.
        String table = path.get(2).equals("media") ? "audio" : path.get(2);
        if (path.size() > 4 && path.get(4).equals("members")) {
            return new String[]{"members", "playlist_id", path.get(3)};
        }
        if (path.size() > 3) {
            return new String[]{table, table.equals("albumart") ? "album_id" : "_id", path.get(3)};
        }
        return new String[]{table, null, null};
    }

    private static String where(String[] target, String selection) {
        if (target[1] == null) {
            return selection;
        }
        String id = target[1] + " = ?";
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    private static String[] args(String[] target, String[] selectionArgs) {
        if (target[1] == null) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = target[2];
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] target = target(uri);
        String table = target[0].equals("members")
                ? "members JOIN audio ON audio._id = members.audio_id" : target[0];
        return db.query(table, projection, where(target, selection), args(target, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] target = target(uri);
        if (target[0].equals("members")) {
            values.put("playlist_id", Long.parseLong(target[2]));
        }
        long id = db.insert(target[0], null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        return db.update(target[0], values, where(target, selection), args(target, selectionArgs));
    }

    /** Members of deleted playlists, and of deleted songs, go with them. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        int rows = db.delete(target[0], where(target, selection), args(target, selectionArgs));
        db.execSQL("DELETE FROM members WHERE playlist_id NOT IN (SELECT _id FROM playlists)"
                + " OR audio_id NOT IN (SELECT _id FROM audio)");
        return rows;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The mode argument is ignored and the file is always opened read-only, whereas the
            // real provider honours write modes.
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; MediaStore returns a MIME type for its uris.
        return null;
    }
}
