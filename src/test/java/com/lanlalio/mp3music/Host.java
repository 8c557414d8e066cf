/*
 * Sets up the device side for the UI tests. The constructor resets shared state and installs the
 * MediaStore content provider. addSong writes a short MP3 and registers it with both the library
 * and the media player shadow. run drives the main looper and delivers started service intents to
 * a single PlaybackService.
 */
package com.lanlalio.mp3music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.lanlalio.mp3music.activity.MainActivity;
import com.lanlalio.mp3music.service.PlaybackService;
import com.lanlalio.mp3music.util.MusicLibrary;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import mediastore.MediaStoreProvider;

/**
 * The host's part under Robolectric: the media library stand-in holding songs written as real
 * MP3 frames, the media player told of their length, and the services that the app starts run.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final File musicDir = new File(app.getFilesDir(), "Music");
    private ServiceController<PlaybackService> service;
    private int added;

    public Host() {
        // MusicLibrary's fields are static, so they are put back to their defaults here rather
        // than left as an earlier test set them.
        MusicLibrary.playingList.clear();
        MusicLibrary.shuffleOrder.clear();
        MusicLibrary.songPosition = -1;
        MusicLibrary.playingSongId = -1;
        MusicLibrary.isShuffle = MusicLibrary.repeatAll = MusicLibrary.repeatOne = false;
        MusicLibrary.isPlaying = MusicLibrary.isPaused = false;
        // The image loader is a singleton, and destroying it keeps an earlier test's configuration
        // from carrying over.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // AsyncTask background work runs on the calling thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Frame callbacks then run only as the looper clock moves, which run and advance control.
        ShadowChoreographer.setPaused(true);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        musicDir.mkdirs();
    }

    /** An MP3 of MPEG-1 layer III frames (128 kbit/s, 44.1 kHz), about the given seconds long. */
    public static byte[] mp3(int seconds) {
        // For 3 seconds, 3·44100/1152 = 114 frames after integer division, plus one, gives 115
        // frames of 417 bytes (47955 bytes). cut measures that as 115·1152/44100 ≈ 3.004 s.
        int frames = seconds * 44100 / 1152 + 1;
        byte[] data = new byte[frames * 417];
        // Only the first three bytes of each 417-byte frame are set; 417 is the length cut
        // computes for 128 kbit/s at 44.1 kHz without padding.
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
        }
        return data;
    }

    /** Writes the song's file, tells the media player of it and adds it to the library. */
    public long addSong(String title, String artist, long albumId) {
        File file = new File(musicDir, title + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mp3(3));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Registers a 3000 ms duration and no preparation delay for this path, matching the
        // 3-second file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        // The artist id is the name's length, 3 for Ann and 5 for Bobby, so tests open an artist's
        // list with "Bobby".length().
        values.put("artist_id", artist.length());
        values.put("album", "Album " + albumId);
        values.put("album_id", albumId);
        values.put("_data", file.getPath());
        // Counts up from 1 in add order, so later songs are newer.
        values.put("date_added", ++added);
        return ContentUris.parseId(app.getContentResolver().insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    public MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run();
        return activity;
    }

    /** Runs frames of the main looper and the services the app started, until both are idle. */
    public void run() {
        // Steps 20 ms at a time and stops after two steps in a row that start no service. A
        // started intent sets the count to -1, which the increment makes 0, so one service start
        // followed by nothing takes three steps.
        for (int quietFrames = 0; quietFrames < 2; quietFrames++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // The service is created on the first intent only, and later intents go to the
                // same instance's onStartCommand.
                if (service == null) {
                    service = Robolectric.buildService(PlaybackService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, 0);
                quietFrames = -1;
            }
        }
    }

    /** Lets the given seconds pass, then runs what is left. */
    public void advance(int seconds) {
        // Timed callbacks due within that span run before the quiet-step loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        run();
    }
}
