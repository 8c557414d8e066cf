/*
 * A started-only service that owns one static MediaPlayer and moves MusicLibrary's songPosition in
 * response to actions from the widget and the screens. Every song change goes through load, which
 * prepares playingList[songPosition] synchronously and records playingSongId, and then either
 * starts the player or leaves it paused. Each path ends in notifyChanged, so the broadcast and the
 * widget see the same flags. In shuffle mode, next takes indexes from MusicLibrary.shuffleOrder
 * and pushes the old index onto shuffleHistory; previous undoes this by popping the history and
 * putting the index back at the front of the order. The service's only private state is the loaded
 * song id and that history.
 */
package com.lanlalio.mp3music.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.lanlalio.mp3music.model.Song;
import com.lanlalio.mp3music.receiver.MusicWidgetProvider;
import com.lanlalio.mp3music.util.AppPrefs;
import com.lanlalio.mp3music.util.DebugLog;
import com.lanlalio.mp3music.util.MusicLibrary;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Plays MusicLibrary.playingList[songPosition] and keeps MusicLibrary's isPlaying and isPaused.
 * Each change is broadcast as ACTION_PLAYBACK_CHANGED (to MainActivity) and shown by the widget.
 */
public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener {

    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    /**
     * Reads a song_list_id extra and starts a fresh shuffled run from the first index of the new
     * order.
     */
    public static final String ACTION_SHUFFLE = "action_shuffle";
    /** Prepares the current song without playing it. */
    public static final String ACTION_INIT = "action_init_player";
    public static final String ACTION_PLAYBACK_CHANGED = "com.lanlalio.mp3music.PLAYBACK_CHANGED";
    /**
     * Boolean extra: true when a song was (re)loaded, false when only the playing state changed.
     */
    public static final String EXTRA_SONG_CHANGED = "song_changed";
    public static final int MSG_REPEAT_ONE = 10;

    /** Message MSG_REPEAT_ONE with a Boolean obj turns repeat one on or off. */
    public static Handler handler;
    /**
     * Static so getAudioSessionId works without a binding; null before onCreate and after
     * onDestroy.
     */
    private static MediaPlayer player;

    /**
     * Id of the song actually prepared in player, or -1 when none is or preparing failed.
     * ACTION_PLAY compares it with playingSongId to choose between resuming and reloading.
     */
    private long loadedSongId = -1;
    /** The queue indexes played before in shuffle mode, the last one first. */
    private final Deque<Integer> shuffleHistory = new ArrayDeque<>();

    /**
     * Returns 0 when the service currently has no player.
     */
    public static int getAudioSessionId() {
        return player == null ? 0 : player.getAudioSessionId();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        // Built on the main looper, so a MSG_REPEAT_ONE sent from any thread changes looping
        // there; handler stays null until the service is created.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_REPEAT_ONE) {
                    // A looping player restarts the song by itself rather than reporting
                    // completion.
                    player.setLooping((Boolean) msg.obj);
                }
                return true;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with no intent, or an intent without an action, matches no case and does
        // nothing.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        switch (action) {
            case ACTION_INIT:
                load(false);
                break;
            case ACTION_PLAY:
                // A paused song resumes; otherwise the screens have just chosen the song to play.
                if (MusicLibrary.isPaused && loadedSongId == MusicLibrary.playingSongId) {
                    start(false);
                } else {
                    // A newly chosen song starts a new shuffle run, so the old history must not
                    // lead previous back into the earlier run.
                    shuffleHistory.clear();
                    MusicLibrary.updateShuffle();
                    load(true);
                }
                break;
            case ACTION_PAUSE:
                // Guarded because MediaPlayer.pause is not valid in every state, for example right
                // after prepare.
                if (player.isPlaying()) {
                    player.pause();
                }
                setPlaying(false);
                notifyChanged(false);
                break;
            case ACTION_NEXT:
                next(false);
                break;
            case ACTION_PREVIOUS:
                previous();
                break;
            case ACTION_SHUFFLE:
                // The 0 default applies when the extra is missing.
                MusicLibrary.songListId = intent.getLongExtra("song_list_id", 0);
                MusicLibrary.generateShuffleOrder();
                if (!MusicLibrary.shuffleOrder.isEmpty()) {
                    shuffleHistory.clear();
                    // The first index is taken out of the order, so later next calls continue with
                    // the rest.
                    MusicLibrary.songPosition = MusicLibrary.shuffleOrder.remove(0);
                    load(true);
                }
                break;
        }
        // The system does not re-create the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /** At a song's end: repeat one, the shuffle order, repeat all, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // start(false) plays the finished song again and reports it as the same song.
        if (MusicLibrary.repeatOne) {
            start(false);
        } else {
            next(true);
        }
    }

    /**
     * atEnd is true only when called from onCompletion. Only then does running out of songs stop
     * playback; a user's next wraps around instead.
     */
    private void next(boolean atEnd) {
        int size = MusicLibrary.playingList.size();
        int position = MusicLibrary.songPosition;
        if (size == 0) {
            return;
        }
        if (MusicLibrary.isShuffle) {
            // An empty order at a song's end stops playback unless repeat all is on; otherwise
            // updateShuffle is called before taking the next index.
            if (MusicLibrary.shuffleOrder.isEmpty()) {
                if (atEnd && !MusicLibrary.repeatAll) {
                    stop();
                    return;
                }
                MusicLibrary.updateShuffle();
            }
            // Checked again because the order can still be empty here. In that case position does
            // not change and the current song is loaded again.
            if (!MusicLibrary.shuffleOrder.isEmpty()) {
                shuffleHistory.push(position);
                position = MusicLibrary.shuffleOrder.remove(0);
            }
        } else if (position + 1 < size) {
            // Example with 3 songs: position 1 becomes 2 here. From 2, a song ending without
            // repeat all stops below, and any other case wraps to 0.
            position++;
        } else if (atEnd && !MusicLibrary.repeatAll) {
            stop();
            return;
        } else {
            position = 0;
        }
        MusicLibrary.songPosition = position;
        load(true);
    }

    private void previous() {
        int size = MusicLibrary.playingList.size();
        if (size == 0) {
            return;
        }
        if (MusicLibrary.isShuffle && !shuffleHistory.isEmpty()) {
            // The current index goes back to the front of the order, so the next call to next
            // returns to it.
            MusicLibrary.shuffleOrder.add(0, MusicLibrary.songPosition);
            // Clamped because the list may have shrunk since the index was pushed.
            MusicLibrary.songPosition = Math.min(shuffleHistory.pop(), size - 1);
        } else {
            // Without history it steps back one, wrapping from 0 to the last song; with 5 songs, 0
            // becomes 4.
            MusicLibrary.songPosition = MusicLibrary.songPosition > 0
                    ? MusicLibrary.songPosition - 1 : size - 1;
        }
        load(true);
    }

    /**
     * With play false the song is left prepared and marked paused, so a later ACTION_PLAY resumes
     * it.
     */
    private void load(boolean play) {
        if (MusicLibrary.songPosition < 0
                || MusicLibrary.songPosition >= MusicLibrary.playingList.size()) {
            return;
        }
        Song song = MusicLibrary.playingList.get(MusicLibrary.songPosition);
        // Set before preparing, so even a file that fails to load becomes the current song for the
        // screens.
        MusicLibrary.playingSongId = song.getId();
        try {
            // reset returns the player to its idle state, which setDataSource needs no matter what
            // was loaded before.
            player.reset();
            player.setDataSource(song.getPath());
            // A synchronous prepare: it returns once the file is ready or throws.
            player.prepare();
            player.setLooping(MusicLibrary.repeatOne);
            loadedSongId = song.getId();
        } catch (IOException | RuntimeException e) {
            // Reached on an IOException or on a RuntimeException such as IllegalStateException
            // from the player. The song is then reported as changed but not playing.
            DebugLog.logError("Cannot play " + song.getPath() + ": " + e);
            // -1 makes the next ACTION_PLAY reload the song instead of resuming a player that
            // holds nothing.
            loadedSongId = -1;
            setPlaying(false);
            notifyChanged(true);
            return;
        }
        if (play) {
            start(true);
        } else {
            setPlaying(false);
            notifyChanged(true);
        }
    }

    private void start(boolean songChanged) {
        player.start();
        setPlaying(true);
        // Every start, including a resume, moves the song to the front of the history.
        addToHistory(loadedSongId);
        notifyChanged(songChanged);
    }

    /**
     * Only reached from next at a song's end, where the player has already finished, so only the
     * flags and listeners change.
     */
    private void stop() {
        setPlaying(false);
        notifyChanged(false);
    }

    private void setPlaying(boolean playing) {
        MusicLibrary.isPlaying = playing;
        // The two flags always stay opposite, so after a stop the song counts as paused and
        // ACTION_PLAY resumes it.
        MusicLibrary.isPaused = !playing;
    }

    /** pref_list_history holds ids like "40,12,", the last played first; a resumed song is first. */
    private void addToHistory(long songId) {
        SharedPreferences prefs = AppPrefs.getPreferences(this);
        String id = songId + ",";
        // Example: with "12,40,7," and id 40, the padded ",12,40,7," becomes ",12,7,". The leading
        // comma makes ",40," match only a whole id, so an id of 4 never matches 40.
        String others = ("," + prefs.getString("pref_list_history", "")).replace("," + id, ",");
        // substring(1) drops the padding comma, giving "40,12,7,"; an empty history gives just
        // "40,".
        prefs.edit().putString("pref_list_history", id + others.substring(1)).apply();
    }

    private void notifyChanged(boolean songChanged) {
        // setPackage limits the broadcast to receivers in this app.
        sendBroadcast(new Intent(ACTION_PLAYBACK_CHANGED).setPackage(getPackageName())
                .putExtra(EXTRA_SONG_CHANGED, songChanged));
        MusicWidgetProvider.update(this);
    }

    @Override
    public void onDestroy() {
        // release frees the player's resources; nulling the field makes getAudioSessionId return
        // 0.
        player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
