/*
 * Opens the playlists screen from the main menu and works its rows with real touch events, so taps
 * and long presses pass through the RecyclerView's own touch handling. open() saves two playlists,
 * Road holding Alpha and Calm holding Bravo, before start(), and the screen then lists Calm first
 * and Road second. A long press brings up an options list, from which hold() picks an entry by its
 * text. Checks read both the rows on screen and the playlists stored through ArtUtils.
 */
package com.lanlalio.mp3music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanlalio.mp3music.util.ArtUtils;
import com.lanlalio.mp3music.util.MusicLibrary;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlists screen, opened from MainActivity's Playlists entry. */
public class PlaylistTest extends AppTest {

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /**
     * Reads every adapter position as a TextView row, so each playlist row is expected to be a
     * plain text view.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list(), i)).getText().toString());
        }
        return names;
    }

    private void open() {
        ArtUtils.savePlaylist(host.app, "Road", alpha);
        ArtUtils.savePlaylist(host.app, "Calm", bravo);
        start();
        menu(R.id.menu_playlists);
    }

    /** A finger on the row: a tap, or a press held for a second. */
    private void touch(int position, boolean hold) {
        View row = row(list(), position);
        // The touch lands at x = 10 and at the row's vertical middle, both in the list's own
        // coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        if (hold) {
            // Idling the main looper for a second lets the long-press timeout pass before the
            // finger lifts; without it the pair of events is a tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 10, y, 0));
        host.run();
    }

    private void hold(int position, int option) {
        touch(position, true);
        choose(str(option));
    }

    @Test
    public void listShowsNamesOrEmptyText() {
        start();
        menu(R.id.menu_playlists);
        assertEquals(str(R.string.no_have_playlist), text(activity.getWindow().getDecorView(),
                R.id.text_no_item));
        // With no playlists, the empty text is shown and the list is hidden.
        assertEquals(View.GONE, list().getVisibility());
        ArtUtils.savePlaylist(host.app, "Road", alpha);
        // The entry is chosen again so that the screen reads the playlist saved after it was first
        // opened.
        menu(R.id.menu_playlists);
        assertEquals(Arrays.asList("Road"), names());
    }

    @Test
    public void tapOpensSongsAndBackReturns() {
        open();
        // Row 1 is Road, because Calm is listed first.
        touch(1, false);
        assertEquals("Road", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Alpha"), titles(songList(false)));
        activity.onBackPressed();
        host.run();
        assertEquals(Arrays.asList("Calm", "Road"), names());
    }

    @Test
    public void playPlaysItsSongs() {
        open();
        hold(1, R.string.play);
        assertEquals(1, MusicLibrary.playingList.size());
        assertEquals(alpha, MusicLibrary.playingSongId);
        assertEquals(true, MusicLibrary.isPlaying);
    }

    @Test
    public void addsThePlayingQueue() {
        open();
        hold(0, R.string.add_queue_to_playlist);
        // Row 0 is Calm, which already held Bravo. The expected content keeps Bravo first and adds
        // Alpha and Charlie after it, with only one Bravo.
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), firstPlaylist());
    }

    @Test
    public void renameRefusesEmptyNameAndReportsFailure() {
        open();
        hold(1, R.string.rename);
        enter("");
        assertEquals(str(R.string.msg_song_title_empty), toast());
        hold(1, R.string.rename);
        enter("Trip");
        assertEquals(Arrays.asList("Calm", "Trip"), names());
        assertEquals("Trip", ArtUtils.getPlaylists(host.app).get(1).getName());
        // The playlist behind row 0 is deleted without refreshing the screen, so that row names a
        // playlist that is gone and renaming it must report failure.
        ArtUtils.deletePlaylist(host.app, ArtUtils.getPlaylists(host.app).get(0).getId());
        hold(0, R.string.rename);
        enter("Gone");
        assertEquals(str(R.string.msg_rename_playlist_failed), toast());
    }

    @Test
    public void deleteAfterConfirming() {
        open();
        // Row 0 is Calm, so after confirming only Road remains, both on screen and in storage.
        hold(0, R.string.delete);
        confirm();
        assertEquals(Arrays.asList("Road"), names());
        assertEquals(1, ArtUtils.getPlaylists(host.app).size());
    }
}
