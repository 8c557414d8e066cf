/*
 * Main screen: a list screen sits in content_layout under a toolbar, and NowPlayingFragment sits
 * in a sliding-up panel. On creation it restores the shared MusicLibrary queue and play modes from
 * the preferences, builds the views, registers for PlaybackService's ACTION_PLAYBACK_CHANGED
 * broadcasts and starts the service. Fragments call back into it: playSongs writes a new queue
 * into MusicLibrary and then asks the service to play. Each broadcast is passed on to
 * NowPlayingFragment and to the shown SongListFragment. Toolbar items swap the list screen, always
 * as the root of an emptied back stack.
 */
package com.lanlalio.mp3music.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.controller.PlaybackControls;
import com.lanlalio.mp3music.fragment.NowPlayingFragment;
import com.lanlalio.mp3music.fragment.PlaylistFragment;
import com.lanlalio.mp3music.fragment.SongListFragment;
import com.lanlalio.mp3music.model.Song;
import com.lanlalio.mp3music.service.PlaybackService;
import com.lanlalio.mp3music.util.AppPrefs;
import com.lanlalio.mp3music.util.ArtUtils;
import com.lanlalio.mp3music.util.MusicLibrary;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.List;

public class MainActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private SlidingUpPanelLayout slidingLayout;
    private NowPlayingFragment nowPlayingFragment;
    /**
     * Created on the first showEqualizer call and kept for the life of the activity, so levels set
     * in one dialog are shown the next time it opens.
     */
    private Equalizer equalizer;

    /**
     * A broadcast without EXTRA_SONG_CHANGED counts as false, so it only refreshes the panel
     * rather than reloading the song, queue and art.
     */
    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaybackChanged(intent.getBooleanExtra(PlaybackService.EXTRA_SONG_CHANGED, false));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is a process-wide singleton that outlives this activity, so it is set up only
        // once; onPlaybackChanged needs it ready to load album art.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
        // Runs before any fragment is added below, so the MusicLibrary queue, position and modes
        // are already in place when the fragments are created.
        restoreState();
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Panel movement is forwarded to NowPlayingFragment; the callbacks read the
        // nowPlayingFragment field when they fire, and that field is assigned further down in this
        // method.
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                nowPlayingFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState,
                    PanelState newState) {
                nowPlayingFragment.onPanelStateChanged(newState);
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        // Popping the back stack changes which fragment fills content_layout, so the toolbar title
        // is recomputed each time.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showTitle();
            }
        });
        // Only on a fresh start; after recreation the FragmentManager brings back the fragments it
        // had, and replacing them here would reset the shown screen. commitNow makes both
        // fragments exist before the lookup and the showTitle call just below.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(R.id.now_playing_layout, NowPlayingFragment.newInstance())
                    .replace(R.id.content_layout,
                            SongListFragment.newInstance(0, getString(R.string.songs), 0))
                    .commitNow();
        }
        nowPlayingFragment = (NowPlayingFragment) fm.findFragmentById(R.id.now_playing_layout);
        showTitle();
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity; RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
        registerReceiver(playbackReceiver, new IntentFilter(PlaybackService.ACTION_PLAYBACK_CHANGED),
                RECEIVER_NOT_EXPORTED);
        // Starts the service with an intent that carries no action, so it is started from launch
        // whether or not anything plays.
        startService(new Intent(this, PlaybackService.class));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(playbackReceiver);
        super.onDestroy();
    }

    /** Brings back the modes and the queue that the screens saved in the preferences. */
    private void restoreState() {
        SharedPreferences prefs = AppPrefs.getPreferences(this);
        // The three play modes are reloaded on every creation, but the queue only when
        // MusicLibrary.playingList is empty. The static list keeps its songs while the process
        // lives, so a recreated activity neither reloads nor duplicates it.
        MusicLibrary.isShuffle = prefs.getBoolean("pref_shuffle", false);
        MusicLibrary.repeatOne = prefs.getBoolean("pref_repeat_one", false);
        MusicLibrary.repeatAll = prefs.getBoolean("pref_repeat_all", false);
        if (!MusicLibrary.playingList.isEmpty()) {
            return;
        }
        // id is read as a playlist id for type 3 and as an artist or album id for types 4 and 5.
        long id = prefs.getLong("song_list_id", 0);
        MusicLibrary.songListId = id;
        MusicLibrary.folderPath = prefs.getString("path_folder", null);
        MusicLibrary.songType = prefs.getInt("song_type", 7);
        List<Song> songs;
        // Rebuilds the queue from the source it was saved from: 1 history, 2 recently added, 3 a
        // playlist, 4 an artist's songs, 5 an album's, 8 the saved folder. Any other type,
        // including the default 7, loads all songs.
        switch (MusicLibrary.songType) {
            case 1: songs = ArtUtils.getHistorySongs(this); break;
            case 2: songs = ArtUtils.getRecentlyAddedSongs(this); break;
            case 3: songs = ArtUtils.getSongsByListId(this, id); break;
            case 4: songs = ArtUtils.querySongs(this, SongListFragment.ARTIST_FILTER + id); break;
            case 5: songs = ArtUtils.querySongs(this, SongListFragment.ALBUM_FILTER + id); break;
            case 8: songs = ArtUtils.getSongsInFolder(this, MusicLibrary.folderPath); break;
            default: songs = ArtUtils.querySongs(this, null);
        }
        MusicLibrary.playingList.addAll(songs);
        int position = prefs.getInt("song_pos", -1);
        // A saved position at or past the end, as when the library has shrunk, becomes -1. For
        // example, a saved 12 with 10 songs restored gives -1, while a saved 3 stays 3. A negative
        // saved value passes through unchanged.
        MusicLibrary.songPosition = position < songs.size() ? position : -1;
        // With a valid position the song is marked current but paused, so restoring never starts
        // playback by itself.
        if (MusicLibrary.songPosition >= 0) {
            MusicLibrary.playingSongId = songs.get(MusicLibrary.songPosition).getId();
            MusicLibrary.isPaused = true;
        }
        // Runs only after both the queue and isShuffle have been restored above.
        MusicLibrary.updateShuffle();
    }

    /**
     * The screen currently in content_layout. It is null if none is there, in which case the
     * callers' instanceof checks fail and they do nothing.
     */
    private Fragment shownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /**
     * Screens other than these two types leave the toolbar title as it was.
     */
    private void showTitle() {
        Fragment fragment = shownFragment();
        if (fragment instanceof SongListFragment) {
            toolbar.setTitle(((SongListFragment) fragment).getTitle());
        } else if (fragment instanceof PlaylistFragment) {
            toolbar.setTitle(R.string.playlists);
        }
    }

    /**
     * Pops every back-stack entry first, so the new screen becomes the root and Back from it
     * leaves instead of returning to an older list. commitNow lets showTitle see the new fragment
     * at once.
     */
    private void show(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.content_layout, fragment).commitNow();
        showTitle();
    }

    /**
     * Navigation items replace the list screen, and Shuffle all is handed to a shown
     * SongListFragment. Any other item goes to that fragment's own handler, and is reported
     * unhandled when the shown screen is not a SongListFragment.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Fragment fragment = shownFragment();
        switch (item.getItemId()) {
            case R.id.menu_songs:
                // The first arguments 0, 2 and 1 line up with the song_type codes that
                // restoreState maps to all songs, recently added and history.
                show(SongListFragment.newInstance(0, getString(R.string.songs), 0));
                return true;
            case R.id.menu_recently_added:
                show(SongListFragment.newInstance(2, getString(R.string.recently_added), 0));
                return true;
            case R.id.menu_history:
                show(SongListFragment.newInstance(1, getString(R.string.history), 0));
                return true;
            case R.id.menu_playlists:
                show(PlaylistFragment.newInstance());
                return true;
            case R.id.menu_shuffle_all:
                if (fragment instanceof SongListFragment) {
                    ((SongListFragment) fragment).shuffleAll();
                }
                return true;
        }
        return fragment instanceof SongListFragment
                && ((SongListFragment) fragment).onMenuItemClick(item);
    }

    @Override
    public void onBackPressed() {
        // An expanded panel is collapsed first; in any other panel state, Back goes to the
        // fragment back stack or leaves the activity.
        if (slidingLayout.getPanelState() == PanelState.EXPANDED) {
            setPanelState(PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    public void setPanelState(PanelState state) {
        slidingLayout.setPanelState(state);
    }

    /**
     * Read from PlaybackService's static accessor, so no binding to the service is needed.
     */
    public int getAudioSessionId() {
        return PlaybackService.getAudioSessionId();
    }

    /** The built-in equalizer: a seek bar for each band of the player's session. */
    public void showEqualizer() {
        // The effect is created once, at priority 0, on the session id that PlaybackService
        // reports at that moment.
        if (equalizer == null) {
            // Starts flat; later openings show the levels set before.
            equalizer = new Equalizer(0, getAudioSessionId());
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                equalizer.setBandLevel(band, (short) 0);
            }
        }
        // Enabled on every opening and never disabled here, so the levels stay applied after the
        // dialog closes.
        equalizer.setEnabled(true);
        // A SeekBar runs from 0, while band levels in millibels can be negative, so each bar is
        // shifted by the lowest level. With a range of -1500 to 1500 the bar's max is 3000, level
        // 0 shows as progress 1500, and progress 2000 sets level 500.
        final short minLevel = equalizer.getBandLevelRange()[0];
        LinearLayout bands = new LinearLayout(this);
        bands.setOrientation(LinearLayout.VERTICAL);
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            // A final copy for the listener, since the loop variable keeps changing.
            final short bandIndex = band;
            SeekBar seekBar = new SeekBar(this);
            seekBar.setMax(equalizer.getBandLevelRange()[1] - minLevel);
            // Progress is set before the listener is attached, so this initial value is not
            // written back to the equalizer.
            seekBar.setProgress(equalizer.getBandLevel(band) - minLevel);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    equalizer.setBandLevel(bandIndex, (short) (progress + minLevel));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            bands.addView(seekBar);
        }
        // A new dialog and set of bars is built on each call; closing it drops the views but keeps
        // the equalizer.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.equalizer).setView(bands).show();
    }

    /** The songs become the queue and the one at position plays. */
    public void playSongs(List<Song> songs, int position) {
        // position must index songs, or the get below throws. The songs are copied into the shared
        // queue, so later changes to the caller's list do not touch it. All shared fields are set
        // before the play command is sent.
        MusicLibrary.playingList.clear();
        MusicLibrary.playingList.addAll(songs);
        MusicLibrary.songPosition = position;
        MusicLibrary.playingSongId = songs.get(position).getId();
        MusicLibrary.isPaused = false;
        PlaybackControls.play(this);
        refreshPlayingList();
    }

    /**
     * Tells NowPlayingFragment the queue changed and hands it the queue's song ids in order.
     */
    public void refreshPlayingList() {
        nowPlayingFragment.onPlaylistChanged();
        nowPlayingFragment.onQueueChanged(queueIds());
    }

    /** A song of the queue page was renamed, or deleted. */
    public void onSongUpdated(Song song, boolean deleted) {
        // Only a shown SongListFragment changes its rows; the panel is refreshed in every case.
        Fragment fragment = shownFragment();
        if (fragment instanceof SongListFragment) {
            if (deleted) {
                ((SongListFragment) fragment).removeSong(song);
            } else {
                ((SongListFragment) fragment).updateSong(song);
            }
        }
        refreshPlayingList();
    }

    /**
     * A state change without a new song only refreshes the panel. A new song updates the panel's
     * song, its queue, its background from the album art, and the list's highlight.
     */
    private void onPlaybackChanged(boolean songChanged) {
        if (!songChanged) {
            nowPlayingFragment.refreshAll();
            return;
        }
        nowPlayingFragment.onSongChanged();
        nowPlayingFragment.onQueueChanged(queueIds());
        int position = MusicLibrary.songPosition;
        // songPosition can be -1 or past the end of a shrunken queue, and then the background is
        // left as it was.
        if (position >= 0 && position < MusicLibrary.playingList.size()) {
            long albumId = MusicLibrary.playingList.get(position).getAlbumId();
            // The art is loaded synchronously from the album art URI that ArtUtils builds from the
            // album id.
            nowPlayingFragment.showBackground(ImageLoader.getInstance()
                    .loadImageSync(ArtUtils.getAlbumArtUri(albumId).toString()));
        }
        Fragment fragment = shownFragment();
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).highlightPlayingSong();
        }
    }

    /**
     * The queue's song ids in queue order; an empty queue gives an empty array.
     */
    private long[] queueIds() {
        long[] ids = new long[MusicLibrary.playingList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = MusicLibrary.playingList.get(i).getId();
        }
        return ids;
    }
}
