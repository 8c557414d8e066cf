/*
 * Checks which songs, and in what order, the list screens show from the media provider that Host
 * fills. Covered are all songs, recently added and history, plus the album, artist and folder
 * lists opened directly as fragments.
 */
package com.lanlalio.mp3music;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lanlalio.mp3music.fragment.SongListFragment;

import org.junit.Test;

import java.util.Arrays;

/** The song lists that read the media library. */
public class LibraryTest extends AppTest {

    private void open(Fragment fragment) {
        // commitNow attaches the fragment before returning, and host.run then lets its loading
        // finish.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, fragment).commitNow();
        host.run();
    }

    @Test
    public void songsAndRecentlyAddedEntries() {
        start();
        // The songs list is sorted by title, not by the Charlie, Alpha, Bravo add order.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(songList(false)));
        menu(R.id.menu_recently_added);
        assertEquals("Recently added", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Recently added sorts by date_added, newest first: Bravo 3, Alpha 2, Charlie 1.
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), titles(songList(false)));
        menu(R.id.menu_songs);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(songList(false)));
    }

    @Test
    public void historyMostRecentFirstAndEmptyText() {
        start();
        menu(R.id.menu_history);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_item).getVisibility());
        // History is stored as comma-separated song ids with a trailing comma, and the list keeps
        // the stored order.
        prefs().edit().putString("pref_list_history", bravo + "," + charlie + ",").apply();
        menu(R.id.menu_history);
        assertEquals(Arrays.asList("Bravo", "Charlie"), titles(songList(false)));
    }

    @Test
    public void albumArtistAndFolder() {
        start();
        open(SongListFragment.newInstance(5, "Album", 1));
        assertEquals(Arrays.asList("Alpha", "Charlie"), titles(songList(false)));
        // Bobby's artist id is the length of the name, as Host sets it.
        open(SongListFragment.newInstance(4, "Artist", "Bobby".length()));
        assertEquals(Arrays.asList("Bravo"), titles(songList(false)));
        ContentValues values = new ContentValues();
        values.put("_data", "/elsewhere/Charlie.mp3");
        // Moving Charlie's path out of musicDir leaves only Alpha and Bravo in the folder list.
        host.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                "_id = ?", new String[]{String.valueOf(charlie)});
        open(SongListFragment.newInstanceWithPath(8, "Folder", 0, host.musicDir.getPath()));
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(songList(false)));
    }
}
