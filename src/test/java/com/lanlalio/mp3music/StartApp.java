/*
 * Prints instead of asserting. It builds a Host with three songs and starts MainActivity, then
 * lists each row's title and artist from the song list. It then clicks the second row and prints
 * the song shown in the playback bar.
 */
package com.lanlalio.mp3music;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lanlalio.mp3music.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric with three songs in the media library, taps the second one and
 * prints what the main screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host host = new Host();
        host.addSong("Morning Light", "The Lanterns", 1);
        host.addSong("Blue River", "Ada Stone", 2);
        host.addSong("Paper Boats", "The Lanterns", 1);
        MainActivity activity = host.start();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_list_songs);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewByPosition returns only rows that are laid out, which all three rows here
            // are expected to be.
            View row = list.getLayoutManager().findViewByPosition(i);
            System.out.println("  " + text(row, R.id.tv_song_title) + " - "
                    + text(row, R.id.tv_song_artist));
        }
        list.getLayoutManager().findViewByPosition(1).performClick();
        host.run();
        System.out.println("Now playing: " + text(activity.findViewById(R.id.playback_controls_layout),
                R.id.playback_song_title) + " - " + text(activity.findViewById(
                R.id.playback_controls_layout), R.id.playback_song_artist));
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
