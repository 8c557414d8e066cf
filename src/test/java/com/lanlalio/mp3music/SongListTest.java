/*
 * Exercises the song list, each song's options, search, sorting, list and grid views, history and
 * the ringtone editor. The library holds Alpha, Bravo and Charlie, in title order. option() opens
 * the options of a row in songList(false) and picks an entry by its text. Results are read from
 * MusicLibrary's static queue, the songs stored through ArtUtils, files in host.musicDir, toasts
 * and started intents. Several tests first tap a song so that a queue and a playing song exist,
 * because play next, add to queue and delete treat queued or playing songs differently.
 */
package com.lanlalio.mp3music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlalio.mp3music.util.ArtUtils;
import com.lanlalio.mp3music.util.MusicLibrary;
import com.lanlalio.ringdroid.RingdroidEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

/** The song list screens, a song's options, search and the ringtone editor. */
public class SongListTest extends AppTest {

    private void option(int position, int option) {
        option(songList(false), position, option);
    }

    @Test
    public void tapPlaysListAndResumesPausedSong() {
        start();
        tap(0);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), names(MusicLibrary.playingList));
        click(R.id.btn_play_pause);
        // Tapping the paused song again must resume that same song.
        tap(0);
        assertTrue(MusicLibrary.isPlaying);
        assertEquals(alpha, MusicLibrary.playingSongId);
    }

    @Test
    public void playNextShiftsQueueAndShuffleOrder() {
        start();
        tap(0);
        // Play next on Charlie (position 2) puts it right after the playing Alpha. The shuffle
        // order follows the move: position 2 becomes 1 and position 1 (Bravo) becomes 2, so [2, 1]
        // turns into [1, 2].
        MusicLibrary.shuffleOrder.addAll(Arrays.asList(2, 1));
        option(2, R.string.play_next);
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), names(MusicLibrary.playingList));
        assertEquals(Arrays.asList(1, 2), MusicLibrary.shuffleOrder);
        assertEquals(str(R.string.msg_play_next), toast());
    }

    @Test
    public void addToQueueRefusesQueuedAndPlayingSongs() {
        start();
        tap(0);
        // Alpha is playing and Bravo is already queued, so both are refused, each with its own
        // message.
        option(0, R.string.add_to_queue);
        assertEquals(str(R.string.msg_not_add_play_next), toast());
        option(1, R.string.add_to_queue);
        assertEquals(str(R.string.msg_song_in_queue), toast());
        // Delta is added to the library after start, and the songs entry is chosen again to reload
        // the list so that row 3 exists. Delta must then be appended as queue entry 3.
        host.addSong("Delta", "Dee", 3);
        menu(R.id.menu_songs);
        option(3, R.string.add_to_queue);
        assertEquals("Delta", MusicLibrary.playingList.get(3).getTitle());
        assertEquals(str(R.string.msg_add_to_queue), toast());
    }

    @Test
    public void addToNewExistingOrOverwrittenPlaylist() {
        start();
        option(0, R.string.add_to_playlist);
        // Alpha goes into a new playlist, Road, and Bravo is then added to the existing Road.
        // Creating Road again asks for confirmation, and confirming replaces its content with
        // Charlie alone.
        choose(str(R.string.new_playlist));
        enter("Road");
        option(1, R.string.add_to_playlist);
        choose("Road");
        assertEquals(Arrays.asList("Alpha", "Bravo"), firstPlaylist());
        option(2, R.string.add_to_playlist);
        choose(str(R.string.new_playlist));
        enter("Road");
        confirm();
        assertEquals(Arrays.asList("Charlie"), firstPlaylist());
    }

    @Test
    public void shareSendsTheSong() {
        start();
        option(1, R.string.share);
        // The started intent wraps the send intent in EXTRA_INTENT, as Intent.createChooser does.
        // Its stream is the song's media uri, built from its id.
        Intent send = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, bravo),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsRingtone() {
        start();
        option(1, R.string.set_as_ringtone);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, bravo),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void detailsShowArtistAlbumAndPath() {
        start();
        option(1, R.string.details);
        // The expected message gives artist, album and file path on separate lines.
        assertEquals("Artist: Bobby\nAlbum: Album 2\nPath: " + new File(host.musicDir, "Bravo.mp3"),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void renameRefusesEmptyNameAndRenamesFile() {
        start();
        option(0, R.string.rename);
        // A name of one space is refused like an empty one.
        enter(" ");
        assertEquals(str(R.string.msg_song_title_empty), toast());
        option(0, R.string.rename);
        // Renaming renames the file as well. Queried songs come back in title order with Zulu
        // last, while the row on screen keeps its place at 0.
        enter("Zulu");
        assertTrue(new File(host.musicDir, "Zulu.mp3").exists());
        assertEquals(Arrays.asList("Bravo", "Charlie", "Zulu"), names(ArtUtils.querySongs(host.app, null)));
        assertEquals("Zulu", titles(songList(false)).get(0));
    }

    @Test
    public void deleteRefusesPlayingSongAndDropsMissingFile() {
        start();
        tap(0);
        // Alpha is playing, so deleting it is refused. Bravo is then removed from disk, from the
        // list and from the queue.
        option(0, R.string.delete);
        assertEquals(str(R.string.msg_delete_playing_song), toast());
        option(1, R.string.delete);
        confirm();
        assertFalse(new File(host.musicDir, "Bravo.mp3").exists());
        assertEquals(Arrays.asList("Alpha", "Charlie"), titles(songList(false)));
        assertEquals(Arrays.asList("Alpha", "Charlie"), names(MusicLibrary.playingList));
        // Charlie's file is removed beforehand. Deleting row 1, now Charlie, reports failure, but
        // its library entry is still dropped, leaving only Alpha.
        new File(host.musicDir, "Charlie.mp3").delete();
        option(1, R.string.delete);
        confirm();
        assertEquals(str(R.string.msg_delete_song_failed), toast());
        assertEquals(Arrays.asList("Alpha"), names(ArtUtils.querySongs(host.app, null)));
    }

    @Test
    public void cutRingtoneOpensEditorOnFile() {
        start();
        option(1, R.string.cut_ringtone);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), intent.getComponent().getClassName());
        // The editor is handed the song's file path in the "file_name" extra.
        assertEquals(new File(host.musicDir, "Bravo.mp3").getPath(), intent.getStringExtra("file_name"));
    }

    @Test
    public void editorCutsFramesAndAddsRingtone() {
        File song = new File(host.musicDir, "Bravo.mp3");
        RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class,
                new Intent(Intent.ACTION_EDIT).putExtra("file_name", song.getPath())).setup().get();
        ((EditText) editor.findViewById(R.id.edit_start)).setText("2");
        ((EditText) editor.findViewById(R.id.edit_end)).setText("1");
        // A start of 2 with an end of 1 must be refused before anything is written.
        click(editor.findViewById(android.R.id.content), R.id.btn_save_ringtone);
        assertEquals(str(R.string.msg_ringtone_end_before_start), toast());
        ((EditText) editor.findViewById(R.id.edit_end)).setText("3");
        click(editor.findViewById(android.R.id.content), R.id.btn_save_ringtone);
        // The cut is saved beside the song under the song's name plus _ringtone.
        File ringtone = new File(host.musicDir, "Bravo_ringtone.mp3");
        assertEquals(38 * 417, ringtone.length());
        // The activity's result carries the uri of the new library row, which must be flagged
        // is_ringtone and point at the saved file.
        Uri uri = shadowOf(editor).getResultIntent().getData();
        assertEquals(1, host.app.getContentResolver().query(uri, null,
                "is_ringtone = 1 AND _data = ?", new String[]{ringtone.getPath()}, null).getCount());
    }

    @Test
    public void searchFindsByTitleOrArtistAndPlays() {
        start();
        menu(R.id.action_search);
        ((EditText) activity.findViewById(R.id.edit_search)).setText("bob");
        host.run();
        RecyclerView results = (RecyclerView) activity.findViewById(R.id.rv_search_results);
        assertEquals(Arrays.asList("Bravo"), titles(results));
        row(results, 0).performClick();
        host.run();
        assertEquals(bravo, MusicLibrary.playingSongId);
        assertTrue(MusicLibrary.isPlaying);
    }

    @Test
    public void sortsByTitleOrDateBothWays() {
        start();
        int[] sorts = {R.id.menu_sort_by_za, R.id.menu_sort_order_time_asc,
                R.id.menu_sort_order_time_desc, R.id.menu_sort_by_az};
        // Oldest first gives Charlie, Alpha, Bravo, so the songs were added to the library in that
        // order. Newest first reverses it.
        String[][] orders = {{"Charlie", "Bravo", "Alpha"}, {"Charlie", "Alpha", "Bravo"},
                {"Bravo", "Alpha", "Charlie"}, {"Alpha", "Bravo", "Charlie"}};
        for (int i = 0; i < sorts.length; i++) {
            menu(sorts[i]);
            assertEquals(Arrays.asList(orders[i]), titles(songList(false)));
        }
    }

    @Test
    public void gridAndListViews() {
        start();
        menu(R.id.menu_view_grid);
        // Grid view lays out three columns.
        assertEquals(3, ((GridLayoutManager) songList(false).getLayoutManager()).getSpanCount());
        assertFalse(prefs().getBoolean("pref_is_grid", true));
        menu(R.id.menu_view_list);
        assertFalse(songList(false).getLayoutManager() instanceof GridLayoutManager);
        assertTrue(prefs().getBoolean("pref_is_grid", false));
    }

    @Test
    public void deleteHistory() {
        start();
        menu(R.id.action_delete);
        // With no history, delete only shows this message. After a play, deleting from the history
        // screen saves an empty string instead of removing the key.
        assertEquals(str(R.string.msg_no_history), toast());
        tap(0);
        menu(R.id.menu_history);
        menu(R.id.action_delete);
        confirm();
        assertEquals("", prefs().getString("pref_list_history", null));
        assertEquals(str(R.string.msg_delete_history_success), toast());
    }
}
