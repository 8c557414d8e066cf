/*
 * Holds the playback state as static fields that any screen or service reads and writes directly,
 * with no locking and no change notification. Shuffle mode keeps its own queue of playingList
 * indexes in shuffleOrder, and updateShuffle rebuilds that queue after the mode or the queue
 * changes.
 */
package com.lanlalio.mp3music.util;

import com.lanlalio.mp3music.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The playback state shared by the screens and the service: the playing queue, the index of the
 * playing song in it, and the shuffle and repeat modes.
 */
public class MusicLibrary {

    public static final List<Song> playingList = new ArrayList<>();
    /** Index in playingList of the playing song; -1 when none was chosen yet. */
    public static int songPosition = -1;
    /**
     * Id of the playing song; -1 means none.
     */
    public static long playingSongId = -1;
    /** The playingList indexes still to be played in shuffle mode, the next one first. */
    public static final List<Integer> shuffleOrder = new ArrayList<>();

    public static boolean isShuffle;
    public static boolean repeatAll;
    public static boolean repeatOne;
    public static boolean isPlaying;
    public static boolean isPaused;
    public static boolean customEqualizerEnabled = true;

    public static long songListId;
    public static int songType;
    public static String folderPath;

    public static void generateShuffleOrder() {
        // Rebuilds the order from scratch with every index from 0 to size-1 exactly once, in
        // random order. An empty playingList gives an empty order.
        shuffleOrder.clear();
        for (int i = 0; i < playingList.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** A fresh order without the playing song when shuffle is on, none when it is off. */
    public static void updateShuffle() {
        if (isShuffle) {
            generateShuffleOrder();
            // Integer.valueOf selects remove(Object), so this removes the playing index by value,
            // not the element at that position. With three songs and songPosition 1, the order
            // keeps 0 and 2. With songPosition -1 nothing is removed.
            shuffleOrder.remove(Integer.valueOf(songPosition));
        } else {
            shuffleOrder.clear();
        }
    }
}
