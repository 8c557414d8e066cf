/*
 * Drives the app through AppTest's helpers and, after each user action, checks the result three
 * ways: the static fields of MusicLibrary, the saved preferences, and the icons and titles on
 * screen. Each test calls start() and usually taps a song row before using the controls, so that a
 * queue and a current song exist. Some tests write straight into MusicLibrary's static fields,
 * such as shuffleOrder or repeatOne, to make random or time-dependent behaviour predictable. Later
 * assertions read that same shared state.
 */
package com.lanlalio.mp3music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lanlalio.mp3music.receiver.MusicWidgetProvider;
import com.lanlalio.mp3music.util.MusicLibrary;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Playback through the service, its modes, and the panel's playback tools. */
public class PlaybackTest extends AppTest {

    /**
     * Takes the title shown in the playback controls layout as "the current song", so the checks
     * follow what the screen shows and not a MusicLibrary field.
     */
    private String playing() {
        return text(activity.findViewById(R.id.playback_controls_layout), R.id.playback_song_title)
                .toString();
    }

    @Test
    public void tapPlaysAndControlsFollow() {
        start();
        tap(1);
        assertTrue(MusicLibrary.isPlaying);
        assertEquals("Bravo", playing());
        assertEquals("Bobby", text(activity.findViewById(R.id.playback_controls_layout),
                R.id.playback_song_artist).toString());
        // The clicks alternate between the buttons with and without the _playback suffix, and each
        // check reads the icon of the other set, so the test proves both sets drive one player and
        // both stay in step.
        click(R.id.btn_play_pause_playback);
        assertFalse(MusicLibrary.isPlaying);
        assertEquals(R.drawable.ic_play, icon(R.id.iv_play_pause));
        click(R.id.btn_play_pause);
        assertTrue(MusicLibrary.isPlaying);
        assertEquals(R.drawable.ic_pause, icon(R.id.iv_play_pause_playback));
        click(R.id.btn_next_song_playback);
        assertEquals("Charlie", playing());
        // Playback was on Charlie, position 2, after next from Bravo; two previous steps go back
        // through Bravo to Alpha.
        click(R.id.btn_pre_song);
        click(R.id.btn_pre_song_playback);
        assertEquals("Alpha", playing());
    }

    @Test
    public void shuffleToggleOrderLeadsNextAndPrevious() {
        start();
        tap(0);
        click(R.id.btn_shuffle);
        assertTrue(prefs().getBoolean("pref_shuffle", false));
        assertEquals(R.drawable.ic_shuffle, icon(R.id.iv_shuffle));
        // Shuffling while song 0 plays with three songs leaves an order of the other two
        // positions, without the playing one.
        assertEquals(2, MusicLibrary.shuffleOrder.size());
        assertFalse(MusicLibrary.shuffleOrder.contains(0));
        // The drawn order is random, so it is replaced by a known one: next must follow it to
        // position 2 (Charlie), previous must return to Alpha, and next must reach Charlie again.
        MusicLibrary.shuffleOrder.clear();
        MusicLibrary.shuffleOrder.addAll(Arrays.asList(2, 1));
        click(R.id.btn_next_song);
        assertEquals("Charlie", playing());
        click(R.id.btn_pre_song);
        assertEquals("Alpha", playing());
        click(R.id.btn_next_song);
        assertEquals("Charlie", playing());
        click(R.id.btn_shuffle);
        assertEquals(R.drawable.ic_no_shuffle, icon(R.id.iv_shuffle));
    }

    @Test
    public void shuffleAllFromToolbar() {
        start();
        menu(R.id.menu_shuffle_all);
        // Shuffle-all must turn on both shuffle and playback, and its order must leave out the
        // song it started on.
        assertTrue(MusicLibrary.isShuffle && MusicLibrary.isPlaying);
        assertEquals(2, MusicLibrary.shuffleOrder.size());
        assertFalse(MusicLibrary.shuffleOrder.contains(MusicLibrary.songPosition));
    }

    @Test
    public void repeatCyclesNoneAllOne() {
        start();
        // Expected icon after each click: one click gives repeat-all, two give repeat-one, three
        // return to no repeat. At i = 1 both preferences are true, so repeat-one is saved on top
        // of repeat_all. At i = 2 both are false.
        int[] icons = {R.drawable.ic_repeat_all, R.drawable.ic_repeat_one, R.drawable.ic_non_repeat};
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_repeat);
            assertEquals(icons[i], icon(R.id.iv_repeat));
            assertEquals(i < 2, prefs().getBoolean("pref_repeat_all", false));
            assertEquals(i == 1, prefs().getBoolean("pref_repeat_one", false));
        }
    }

    @Test
    public void playedSongsGoToFrontOfHistory() {
        start();
        tap(1);
        tap(0);
        tap(1);
        // History is saved as song ids, newest first, each with a trailing comma and each song
        // once: playing Bravo, Alpha, Bravo gives "bravo,alpha,".
        assertEquals(bravo + "," + alpha + ",", prefs().getString("pref_list_history", ""));
    }

    @Test
    public void sleepTimerPauses() {
        start();
        tap(0);
        // Repeat-one keeps playback going if the track reaches its end during the simulated
        // minutes, so only the timer can stop it.
        MusicLibrary.repeatOne = true;
        click(R.id.btn_timer);
        choose(host.app.getString(R.string.sleep_minutes, 5));
        // The two steps total 300, the five chosen minutes counted in seconds: playback must still
        // run at 290 and be paused at 300.
        host.advance(290);
        assertTrue(MusicLibrary.isPlaying);
        host.advance(10);
        assertFalse(MusicLibrary.isPlaying);
    }

    @Test
    public void equalizerPanelOrBuiltIn() {
        start();
        tap(0);
        // While Robolectric resolves every intent, the first click hands off to the system's
        // audio-effect panel.
        click(R.id.btn_equalizer);
        assertEquals("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL",
                shadowOf(activity).getNextStartedActivity().getAction());
        // From here startActivity throws when no activity matches, as on a device without such a
        // panel, so the next click takes the app's built-in equalizer path.
        shadowOf(host.app).checkActivities(true);
        click(R.id.btn_equalizer);
        // After that second click the activity holds an Equalizer in its field "equalizer"; the
        // level range is written into it before the third click opens the dialog.
        Equalizer equalizer = ReflectionHelpers.getField(activity, "equalizer");
        // A device's level range, which Robolectric's Equalizer lacks (0..0).
        ReflectionHelpers.callInstanceMethod(equalizer, "setParameter",
                ClassParameter.from(int.class, Equalizer.PARAM_LEVEL_RANGE),
                ClassParameter.from(byte[].class, ByteBuffer.allocate(4)
                        .order(ByteOrder.nativeOrder()).putShort((short) -1500)
                        .putShort((short) 1500).array()));
        click(R.id.btn_equalizer);
        // The first SeekBar in the dialog is taken as band 0.
        find(dialog().getWindow().getDecorView(), SeekBar.class).setProgress(500);
        // Progress counts up from the lowest level: -1500 + 500 = -1000 millibels.
        assertEquals(-1000, equalizer.getBandLevel((short) 0));
    }

    @Test
    public void volumeDialogChangesStream() {
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 5 so that both the slider's 8 and the down button's step to 7 are
        // visible changes.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(R.id.btn_volume);
        View view = dialog().getWindow().getDecorView();
        ((SeekBar) view.findViewById(R.id.seek_bar_volume)).setProgress(8);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(view, R.id.btn_volume_down);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void widgetShowsSongAndDrivesPlayback() {
        // Registers one widget of the app's provider with Robolectric's widget manager;
        // getViewFor(id) returns the views it last received.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        int id = widgets.createWidget(MusicWidgetProvider.class, R.layout.widget_music);
        start();
        tap(0);
        click(R.id.btn_shuffle);
        View widget = widgets.getViewFor(id);
        assertEquals("Alpha", text(widget, R.id.widget_title).toString());
        // getCreatedFromResId tells which drawable resource the widget's shuffle image was made
        // from.
        assertEquals(R.drawable.ic_shuffle, shadowOf(((ImageView) widget.findViewById(
                R.id.widget_shuffle)).getDrawable()).getCreatedFromResId());
        click(widget, R.id.widget_next);
        // The widget's next button must move the app to a new song, and the widget's title must
        // then match the app's title.
        assertEquals(playing(), text(widgets.getViewFor(id), R.id.widget_title).toString());
        click(widgets.getViewFor(id), R.id.widget_play_pause);
        assertFalse(MusicLibrary.isPlaying);
    }

    @Test
    public void restoresSavedQueueAndModes() {
        // Saved state: shuffle and repeat-all on, song_type 5 with song_list_id 1, and position 1.
        // From these the test expects the queue Alpha, Charlie, with position 1 picking Charlie.
        prefs().edit().putBoolean("pref_shuffle", true).putBoolean("pref_repeat_all", true)
                .putInt("song_type", 5).putLong("song_list_id", 1).putInt("song_pos", 1).apply();
        start();
        assertEquals(Arrays.asList(alpha, charlie), Arrays.asList(
                MusicLibrary.playingList.get(0).getId(), MusicLibrary.playingList.get(1).getId()));
        assertEquals("Charlie", playing());
        assertTrue(MusicLibrary.isShuffle && MusicLibrary.repeatAll);
        assertEquals(R.drawable.ic_repeat_all, icon(R.id.iv_repeat));
        // A tap after restoring must still start playback.
        tap(2);
        assertTrue(MusicLibrary.isPlaying);
    }
}
