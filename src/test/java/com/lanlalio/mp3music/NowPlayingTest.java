/*
 * Drives the now-playing panel through MainActivity. It covers expanding and collapsing the panel,
 * what it shows when the song changes, the like button, and the background colour or image taken
 * from preferences. It also covers the queue page and its per-song options. Panel moves are
 * animated, so each is followed by slide(), which draws frames until the panel settles.
 */
package com.lanlalio.mp3music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlalio.mp3music.util.ArtUtils;
import com.lanlalio.mp3music.util.MusicLibrary;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** The now-playing panel, its pages and the queue page. */
public class NowPlayingTest extends AppTest {

    private View panel() {
        return activity.findViewById(R.id.now_playing_layout);
    }

    private PanelState state() {
        return ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState();
    }

    /** Draws a second of frames, which moves the sliding panel. */
    private void slide() {
        // Each of 60 frames draws the whole window into a 1×1 bitmap and lets 16 ms pass, about a
        // second in all, and the tests expect the slide to have settled by then.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        host.run();
    }

    private void writeImage(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes an 8×8 PNG whose pixels keep the new bitmap's zero default.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void miniBarExpandsPanelAndBackCollapsesIt() {
        start();
        // While the panel is collapsed, the full player layout is fully transparent. Expanding
        // fades it in and hides the mini controls.
        assertEquals(0f, panel().findViewById(R.id.play_song_layout).getAlpha(), 0);
        click(R.id.ll_playback_control);
        slide();
        assertEquals(PanelState.EXPANDED, state());
        assertEquals(1f, panel().findViewById(R.id.play_song_layout).getAlpha(), 0);
        assertEquals(View.GONE, panel().findViewById(R.id.playback_controls_layout).getVisibility());
        // The panel's back button collapses it, and so does the system back key further down.
        click(R.id.btn_back);
        slide();
        assertEquals(PanelState.COLLAPSED, state());
        assertEquals(1f, panel().findViewById(R.id.playback_controls_layout).getAlpha(), 0);
        click(R.id.ll_playback_control);
        slide();
        activity.onBackPressed();
        slide();
        assertEquals(PanelState.COLLAPSED, state());
        // With an empty queue, the mini bar no longer expands the panel.
        MusicLibrary.playingList.clear();
        click(R.id.ll_playback_control);
        slide();
        assertEquals(PanelState.COLLAPSED, state());
    }

    @Test
    public void songChangeShowsArtTitleQueueAndLyrics() throws Exception {
        File art = new File(host.musicDir, "art.png");
        writeImage(art);
        ContentValues values = new ContentValues();
        values.put("album_id", 1);
        values.put("_data", art.getPath());
        // Registers art.png as album 1's art, which covers Charlie and Alpha but not Bravo.
        host.app.getContentResolver().insert(ArtUtils.getAlbumArtUri(1), values);
        try (FileOutputStream out = new FileOutputStream(new File(host.musicDir, "Alpha.lrc"))) {
            // The lyrics file is Alpha.lrc, beside Alpha.mp3, with one timed line at one second.
            out.write("[00:01.00]Hello sun".getBytes());
        }
        start();
        // Row 0 of the title-sorted list is Alpha, so the queue holds all three songs and plays
        // Alpha first.
        tap(0);
        assertEquals(View.VISIBLE, panel().findViewById(R.id.playback_song_thumbnail).getVisibility());
        assertEquals("Alpha", text(panel(), R.id.tv_queue_title).toString());
        assertEquals("3 songs in the queue", text(panel(), R.id.tv_queue_count).toString());
        assertNotNull(((ImageView) panel().findViewById(R.id.iv_queue_art)).getDrawable());
        assertEquals("Hello sun", text(panel(), R.id.tv_lyrics).toString());
        // Bravo is on album 2, which has no art, and has no .lrc file, so the thumbnail hides and
        // the no-lyrics text shows.
        click(R.id.btn_next_song);
        assertEquals(View.GONE, panel().findViewById(R.id.playback_song_thumbnail).getVisibility());
        assertEquals(str(R.string.no_lyrics), text(panel(), R.id.tv_lyrics).toString());
        assertEquals("Bravo", text(panel(), R.id.song_title).toString());
    }

    @Test
    public void likeAddsAndRemovesFavorite() {
        // The stored list already holds 9 followed by Alpha's id, which contains Alpha's id
        // without being it. Liking must append Alpha's own entry, and unliking must remove only
        // that entry. Without a tap, the button acts on Alpha.
        prefs().edit().putString("pref_list_favorites", "9" + alpha + ",").apply();
        start();
        assertEquals(R.drawable.ic_btn_like, icon(R.id.iv_like));
        click(R.id.btn_like);
        assertEquals("9" + alpha + "," + alpha + ",", prefs().getString("pref_list_favorites", ""));
        assertEquals(R.drawable.ic_btn_like_enable, icon(R.id.iv_like));
        click(R.id.btn_like);
        assertEquals("9" + alpha + ",", prefs().getString("pref_list_favorites", null));
        assertEquals(R.drawable.ic_btn_like, icon(R.id.iv_like));
    }

    private int backgroundColor() {
        return ((ColorDrawable) panel().findViewById(R.id.play_song_background).getBackground()).getColor();
    }

    @Test
    public void backgroundColorsWallpaperAndArt() throws Exception {
        // Each start() builds a new activity, so changed preferences are read again. With
        // pref_use_wallpaper true the background is a colour: first listColors[2] by position,
        // then the stored colour code once one is set.
        prefs().edit().putBoolean("pref_use_wallpaper", true).putInt("pref_color_position", 2).apply();
        start();
        assertEquals(host.app.getResources().getIntArray(R.array.listColors)[2], backgroundColor());
        prefs().edit().putString("pref_color_code", "#FF112233").apply();
        start();
        assertEquals(0xFF112233, backgroundColor());
        writeImage(new File(host.app.getFilesDir(), "wallpaper"));
        // With pref_use_wallpaper false and a file named wallpaper in the files folder, the
        // background becomes that image.
        prefs().edit().putBoolean("pref_use_wallpaper", false).putInt("pref_wallpaper", 0).apply();
        start();
        ImageView background = (ImageView) panel().findViewById(R.id.play_song_background);
        assertTrue(background.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void queuePageListsQueueAndPlaysTappedSong() {
        start();
        // After Alpha starts, the pager's page 2, the queue page, is shown.
        tap(0);
        ((ViewPager) panel().findViewById(R.id.view_pager)).setCurrentItem(2);
        host.run();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(songList(true)));
        // The ad view is hidden on the queue page.
        assertEquals(View.GONE, panel().findViewById(R.id.adView).getVisibility());
        row(songList(true), 2).performClick();
        host.run();
        assertEquals(charlie, MusicLibrary.playingSongId);
        // The playing song's row title is drawn in the accent colour.
        assertEquals(host.app.getColor(R.color.colorAccent),
                ((TextView) row(songList(true), 2).findViewById(R.id.tv_song_title))
                        .getCurrentTextColor());
    }

    @Test
    public void queuePageOptions() {
        start();
        tap(0);
        ((ViewPager) panel().findViewById(R.id.view_pager)).setCurrentItem(2);
        host.run();
        // A playlist named Road already exists, holding Alpha.
        ArtUtils.savePlaylist(host.app, "Road", alpha);
        option(songList(true), 2, R.string.add_to_playlist);
        choose(str(R.string.new_playlist));
        enter("Road");
        // enter confirms the new name, and this confirm answers the dialog that follows it. Road
        // then holds only Charlie, so the old list's songs were replaced.
        confirm();
        assertEquals(Arrays.asList("Charlie"), firstPlaylist());
        option(songList(true), 2, R.string.details);
        assertTrue(text(dialog().getWindow().getDecorView(), android.R.id.message).toString()
                .startsWith("Artist: Ann"));
        option(songList(true), 2, R.string.cut_ringtone);
        // Cutting a ringtone starts an activity with the song's path under file_name, the key
        // RingdroidEditActivity reads.
        assertEquals(new File(host.musicDir, "Charlie.mp3").getPath(),
                shadowOf(activity).getNextStartedActivity().getStringExtra("file_name"));
        option(songList(true), 1, R.string.rename);
        enter("Zulu");
        // Queue row 1 is Bravo. After the rename, the main list shows Zulu at that same row,
        // without resorting.
        assertEquals("Zulu", titles(songList(false)).get(1));
        option(songList(true), 2, R.string.delete);
        confirm();
        // Deleting Charlie removes it from both the queue and the main list.
        assertEquals(Arrays.asList("Alpha", "Zulu"), titles(songList(true)));
        assertEquals(Arrays.asList("Alpha", "Zulu"), titles(songList(false)));
        option(songList(true), 1, R.string.set_as_ringtone);
        // The renamed song keeps Bravo's id, and that id becomes the default ringtone.
        assertEquals(bravo, ContentUris.parseId(
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE)));
        option(songList(true), 1, R.string.share);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
