/*
 * Shows one song list, picked by a type code (playlist, album, artist, folder, recently added,
 * history or all songs), in a RecyclerView and turns user actions into changes of the shared
 * playback state kept in MusicLibrary's static fields. The factory methods store type, title and
 * list id, onCreate reads them, and onViewCreated builds the adapter and starts LoadSongsTask,
 * which fills the one songs list the adapter shows. Tapping a row goes through playSongAt to
 * PrepareSongTask or PlaybackControls. A row's options button records selectedPosition and opens
 * PlaylistOptionsDialog, whose callbacks all act on songs.get(selectedPosition). Sort order, grid
 * or list view, shuffle and history live in SharedPreferences.
 */
package com.lanlalio.mp3music.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.activity.MainActivity;
import com.lanlalio.mp3music.adapter.SongAdapter;
import com.lanlalio.mp3music.listener.OnPositionListener;
import com.lanlalio.mp3music.model.Song;
import com.lanlalio.mp3music.controller.PlaybackControls;
import com.lanlalio.mp3music.util.AppPrefs;
import com.lanlalio.mp3music.util.ArtUtils;
import com.lanlalio.mp3music.util.DialogUtil;
import com.lanlalio.mp3music.util.MusicLibrary;
import com.lanlalio.mp3music.util.ToastUtil;
import com.lanlalio.mp3music.view.ProgressDialogFactory;
import com.lanlalio.ringdroid.RingdroidEditActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The two option dialogs reach this fragment through setTargetFragment, with request codes 256 and
 * 257, and call back through the listener interfaces it implements.
 */
public class SongListFragment extends Fragment
        implements Toolbar.OnMenuItemClickListener, SongOptionsDialog.SongOptionsListener,
                   PlaylistOptionsDialog.PlaylistOptionsListener {

    /**
     * Argument key for the list type code, read into musicListType.
     */
    public static final String MUSIC_LIST_KEY = "music_list";

    /**
     * Selection prefixes: the list id is appended, so songListId 42 gives "album_id = 42" for
     * ArtUtils.querySongs.
     */
    public static final String ALBUM_FILTER = "album_id = ";
    public static final String ARTIST_FILTER = "artist_id = ";
    private String title;

    /**
     * Picks the source in LoadSongsTask: 1, 2, 3, 4, 5 and 8 pick a source, and any other value,
     * including the default 0, loads all songs.
     */
    public int musicListType = 0;
    /**
     * Set by LoadSongsTask to the type code, or 7 for the all-songs case, then copied into
     * MusicLibrary.songType on play; playSongAt compares the two to tell whether the shared queue
     * came from this list.
     */
    private int songType = 0;
    /**
     * Playlist, album or artist id, depending on the type; also compared with
     * MusicLibrary.songListId in playSongAt.
     */
    private long songListId;
    /**
     * Index of the row whose options button was tapped last; every options callback and
     * renameSong's row refresh read it.
     */
    private int selectedPosition = 0;
    private SharedPreferences preferences;
    protected RecyclerView recyclerView;

    protected RecyclerView.LayoutManager layoutManager;
    protected SongAdapter adapter;
    protected List<Song> songs;

    /**
     * Set only by newInstanceWithPath as a plain field, not in the argument bundle; used by the
     * folder load (type 8) and copied into MusicLibrary.folderPath.
     */
    private String folderPath = null;

    private View emptyView;
    private View loadingLayout;

    /**
     * Read from "pref_is_grid"; true selects the linear layout in setupLayoutManager.
     */
    private boolean isList = false;
    /**
     * Column count from resources, applied only when setListView picks the grid; the grid built in
     * setupViews uses 2.
     */
    private int spanCount;

    public static SongListFragment newInstance(int type, String title, long listId) {
        SongListFragment songListFragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putInt(MUSIC_LIST_KEY, type);
        args.putString("title", title);
        args.putLong("song_list_id", listId);
        songListFragment.setArguments(args);
        return songListFragment;
    }

    public static SongListFragment newInstanceWithPath(int type, String title, long listId,
            String path) {
        SongListFragment songListFragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putInt(MUSIC_LIST_KEY, type);
        args.putString("title", title);
        args.putLong("song_list_id", listId);
        songListFragment.folderPath = path;
        songListFragment.setArguments(args);
        return songListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults, so type 0 loads all songs.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            songListId = getArguments().getLong("song_list_id");
            musicListType = getArguments().getInt(MUSIC_LIST_KEY);
        }
        preferences = AppPrefs.getPreferences(getActivity());
        // Restores the global shuffle flag each time the fragment is created.
        MusicLibrary.isShuffle = preferences.getBoolean("pref_shuffle", false);
        spanCount = getResources().getInteger(R.integer.num_of_cols);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before setupViews, because setupLayoutManager uses it.
        isList = preferences.getBoolean("pref_is_grid", false);
        setupViews(view);
    }

    private void refreshGridPreference() {
        isList = preferences.getBoolean("pref_is_grid", false);
    }

    public String getTitle() {
        return title;
    }

    /**
     * The thread pool executor lets this task run in parallel with other AsyncTasks rather than
     * queuing behind them; each run replaces the contents of songs.
     */
    public void loadSongs() {
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Matches by id, replaces only the first match and redraws that row; with no match nothing
     * changes.
     */
    public void updateSong(Song song) {
        for (int i = 0; i < songs.size(); i++) {
            if (song.getId() == songs.get(i).getId()) {
                songs.set(i, song);
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Removes the first element that Song.equals matches, then redraws the whole list.
     */
    public void removeSong(Song song) {
        songs.remove(song);
        adapter.notifyDataSetChanged();
    }

    /**
     * When a song with MusicLibrary.playingSongId is found, its index goes to
     * adapter.setPlayingPosition and the method returns; only when none matches is the whole list
     * redrawn.
     */
    public void scrollToPlayingSong() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == MusicLibrary.playingSongId) {
                adapter.setPlayingPosition(i);
                return;
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Same search as scrollToPlayingSong, but does nothing when no song matches.
     */
    public void highlightPlayingSong() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == MusicLibrary.playingSongId) {
                adapter.setPlayingPosition(i);
                break;
            }
        }
    }

    /**
     * Song.sortBy and Song.sortOrder are static, so they must be set before Collections.sort,
     * which orders by Song's compareTo, and they affect every later Song comparison.
     */
    public void sortSongs() {
        SharedPreferences prefs = AppPrefs.getPreferences(getActivity());
        Song.sortBy = prefs.getInt("pref_sort_by", 0);
        Song.sortOrder = prefs.getInt("pref_sort_order", 0);
        Collections.sort(songs);
        adapter.notifyDataSetChanged();
    }

    /**
     * songs and the adapter share one list instance, so LoadSongsTask filling songs and calling
     * notifyDataSetChanged is enough to show the rows.
     */
    protected void setupViews(View view) {
        emptyView = view.findViewById(R.id.text_no_item);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_list_songs);
        songs = new ArrayList<>();
        setupLayoutManager(isList);

        // A row tap goes to playSongAt with the adapter position.
        adapter = new SongAdapter(getContext(), songs, new OnPositionListener() {
            @Override
            public void onItemClick(int position) {
                playSongAt(position);
            }
        });

        adapter.setOnSongClickListener(new SongAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(int position) {
                // Stored before the dialog opens, so its callbacks find the same song.
                selectedPosition = position;
                PlaylistOptionsDialog dialog =
                        PlaylistOptionsDialog.newInstance(songs.get(position).getTitle(), false);
                // Request code 256 makes this fragment the dialog's target, which receives the
                // PlaylistOptionsListener callbacks.
                dialog.setTargetFragment(SongListFragment.this, 256);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        recyclerView.setAdapter(adapter);
        // Must be looked up before loadSongs, because onPreExecute shows the loading layout at
        // once on the main thread.
        loadingLayout = view.findViewById(R.id.loading_layout);

        loadSongs();
    }

    // A true flag selects the linear layout, false the two-column grid.
    private void setupLayoutManager(boolean isList) {
        if (isList) {
            layoutManager = new LinearLayoutManager(getActivity());
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Stores the flag under "pref_is_grid", swaps the layout manager, gives a grid the resource
     * column count instead of 2, and sets a new adapter over the same songs list with the same
     * listeners so every row rebinds.
     */
    public void setListView(boolean isList) {
        preferences.edit().putBoolean("pref_is_grid", isList).apply();
        setupLayoutManager(isList);
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayout = (GridLayoutManager) layoutManager;
            gridLayout.setSpanCount(spanCount);
        }

        adapter = new SongAdapter(getContext(), songs, new OnPositionListener() {
            @Override
            public void onItemClick(int position) {
                playSongAt(position);
            }
        });

        adapter.setOnSongClickListener(new SongAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(int position) {
                selectedPosition = position;
                PlaylistOptionsDialog dialog =
                        PlaylistOptionsDialog.newInstance(songs.get(position).getTitle(), false);
                dialog.setTargetFragment(SongListFragment.this, 256);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        recyclerView.setAdapter(adapter);
        // SharedPreferences.apply updates the in-memory values at once, so this read returns the
        // flag just stored.
        refreshGridPreference();
    }

    /**
     * The playing song is refused with a message; any other song needs confirmation before
     * deleteSong runs.
     */
    private void confirmDelete(final Song song) {
        if (MusicLibrary.playingSongId == song.getId()) {
            ToastUtil.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
        } else {
            DialogUtil.showConfirmDialog(getActivity(), getString(R.string.delete),
                    getString(R.string.msg_confirm_delete_song), new DialogUtil.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            deleteSong(song);
                        }
                    });
        }
    }

    /**
     * Changes state only when the file exists and File.delete returns true; a missing file is
     * dropped from the library prefs and reported as failed, and the row stays in songs.
     */
    private void deleteSong(Song song) {
        File deletedSong = new File(song.getPath());
        if (deletedSong.exists()) {
            if (deletedSong.delete()) {
                AppPrefs.removeSongFromLibrary(getActivity(), song.getId());
                for (int i = 0; i < MusicLibrary.playingList.size(); i++) {
                    if (song.getId() == MusicLibrary.playingList.get(i).getId()) {
                        // Drops the value equal to the last queue index from the shuffle order, so
                        // with 10 queued songs the value 9 goes, leaving only indices that fit the
                        // shorter queue.
                        MusicLibrary.shuffleOrder.remove(
                                Integer.valueOf(MusicLibrary.playingList.size() - 1));
                        MusicLibrary.playingList.remove(song);
                        // Keeps songPosition on the same song: playing index 5 and removing index
                        // 2 gives 4.
                        if (i < MusicLibrary.songPosition) {
                            MusicLibrary.songPosition--;
                        }
                        break;
                    }
                }
                ((MainActivity) getActivity()).refreshPlayingList();
                songs.remove(song);
                adapter.notifyDataSetChanged();
                ToastUtil.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            }
        } else {
            AppPrefs.removeSongFromLibrary(getActivity(), song.getId());
            ToastUtil.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    /**
     * Builds the new path from the old folder, the entered text and the old extension, so
     * "/music/a.mp3" with "b" becomes "/music/b.mp3".
     */
    private void renameSong(final Song song) {
        DialogUtil.showInputDialog(getActivity(), getString(R.string.rename),
                getString(R.string.msg_song_title_empty), new DialogUtil.OnTextEnteredListener() {
                    @Override
                    public void onTextEntered(String text) {
                        String oldFile = song.getPath();
                        String extension = oldFile.substring(oldFile.lastIndexOf("."));
                        String folderPath = oldFile.substring(0, oldFile.lastIndexOf("/"));
                        String newFilePath = folderPath + "/" + text + extension;

                        File f = new File(oldFile);
                        boolean success = f.renameTo(new File(newFilePath));
                        if (success) {
                            song.setTitle(text);
                            song.setPath(newFilePath);
                            // Redraws the row at selectedPosition, the row that opened the options
                            // dialog for this song.
                            adapter.notifyItemChanged(selectedPosition);
                            AppPrefs.updateSong(getActivity(), song);
                            // The queue holds Song objects, so the renamed song replaces its
                            // entry, matched by id, before the queue view refreshes.
                            for (int i = 0; i < MusicLibrary.playingList.size(); i++) {
                                if (song.getId() == MusicLibrary.playingList.get(i).getId()) {
                                    MusicLibrary.playingList.set(i, song);
                                    ((MainActivity) getActivity()).refreshPlayingList();
                                    break;
                                }
                            }
                            ToastUtil.show(getActivity(), R.string.msg_rename_success,
                                    Toast.LENGTH_LONG);
                        } else {
                            ToastUtil.show(getActivity(), R.string.msg_rename_failed,
                                    Toast.LENGTH_LONG);
                        }
                    }
                });
    }

    /**
     * Persists shuffle, copies this whole list into the queue and clears the old shuffle order
     * before PlaybackControls.startShuffle runs with this list's id.
     */
    public void shuffleAll() {
        MusicLibrary.isShuffle = true;
        preferences.edit().putBoolean("pref_shuffle", true).apply();
        MusicLibrary.playingList.clear();
        MusicLibrary.playingList.addAll(songs);
        MusicLibrary.shuffleOrder.clear();
        PlaybackControls.startShuffle(getActivity(), songListId);
        ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Positions outside 0 to size-1 are ignored. A tap on the current song acts only when paused,
     * and a tap on any other song goes through PrepareSongTask.
     */
    private void playSongAt(int position) {
        if (position < songs.size() && position >= 0) {
            if (songs.get(position).getId() == MusicLibrary.playingSongId) {
                if (MusicLibrary.isPaused) {
                    // A different songType or list id means the queue came from another list, so
                    // it is rebuilt from this one before resuming.
                    if (MusicLibrary.songType != songType
                        || songListId != MusicLibrary.songListId) {
                        MusicLibrary.playingList.clear();
                        MusicLibrary.playingList.addAll(songs);
                        MusicLibrary.songListId = songListId;
                        MusicLibrary.songPosition = position;
                        MusicLibrary.playingSongId = songs.get(position).getId();
                        MusicLibrary.songType = songType;
                        MusicLibrary.shuffleOrder.clear();
                        MusicLibrary.generateShuffleOrder();
                        // Integer.valueOf selects List.remove(Object), so the value equal to
                        // position is removed from the shuffle order, not the element at that
                        // index.
                        MusicLibrary.shuffleOrder.remove(Integer.valueOf(position));
                        ((MainActivity) getActivity()).refreshPlayingList();

                        /* Save current list music preference */
                        MusicLibrary.songListId = songListId;
                        MusicLibrary.folderPath = folderPath;
                        MusicLibrary.songType = songType;
                        // Saves list id, folder, position and type under the keys used for this
                        // state.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("song_list_id", MusicLibrary.songListId);
                        editor.putString("path_folder", MusicLibrary.folderPath);
                        editor.putInt("song_pos", MusicLibrary.songPosition);
                        editor.putInt("song_type", MusicLibrary.songType);
                        editor.apply();
                    }
                    PlaybackControls.play(getActivity());
                }
            } else {
                // Passes the tapped index as the task's only parameter.
                new PrepareSongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        position);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean consumed = true;
        // Returns true for each item handled here and false for others, so the caller can handle
        // them.
        switch (item.getItemId()) {
            case R.id.action_search:
                SearchFragment fragmentSearch = SearchFragment.newInstance();
                // Adds the search fragment over content_layout on the back stack, so Back returns
                // to this list.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.content_layout, fragmentSearch)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.menu_sort_by_az:
                // sortBy 0 serves the A-Z and Z-A items and sortBy 1 the two time items; order 0
                // or 1 picks the direction.
                saveSortOrder(0, 0);
                break;
            case R.id.menu_sort_by_za:
                saveSortOrder(0, 1);
                break;
            case R.id.menu_sort_order_time_asc:
                saveSortOrder(1, 0);
                break;
            case R.id.menu_sort_order_time_desc:
                saveSortOrder(1, 1);
                break;
            case R.id.menu_view_grid:
                // false selects the grid, true the linear list, as in setupLayoutManager.
                setListView(false);
                break;
            case R.id.menu_view_list:
                setListView(true);
                break;
            case R.id.action_delete:
                // An empty history string means there is nothing to delete, so only a message
                // shows.
                String history = preferences.getString("pref_list_history", "");
                if (history.equals("")) {
                    ToastUtil.show(getActivity(), R.string.msg_no_history, Toast.LENGTH_SHORT);
                } else {
                    deleteHistory();
                }
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    /**
     * Both values are applied before sortSongs reads them back; apply updates memory at once, so
     * the read sees them.
     */
    private void saveSortOrder(int sortBy, int order) {
        preferences.edit().putInt("pref_sort_by", sortBy).apply();
        preferences.edit().putInt("pref_sort_order", order).apply();
        sortSongs();
    }

    /**
     * On confirmation the history string is emptied and the list reloaded, so a history list shows
     * its empty view.
     */
    private void deleteHistory() {
        DialogUtil.showConfirmDialog(getActivity(), getString(R.string.delete_history),
                getString(R.string.msg_confirm_delete_history),
                new DialogUtil.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        preferences.edit().putString("pref_list_history", "").apply();
                        loadSongs();
                        ToastUtil.show(getActivity(), R.string.msg_delete_history_success,
                                Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * The playing song cannot be moved. Any other song is taken out of the queue, then put right
     * after the current song, with its new index placed first in the shuffle order so it plays
     * next in shuffle mode too.
     */
    @Override
    public void onPlayNext() {
        Song s = songs.get(selectedPosition);
        if (s.getId() == MusicLibrary.playingSongId) {
            ToastUtil.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
        } else {
            for (int j = 0; j < MusicLibrary.playingList.size(); j++) {
                if (MusicLibrary.playingList.get(j).getId() == s.getId()) {
                    // Removing an entry before the current song shifts it down one, so
                    // songPosition follows it.
                    if (j < MusicLibrary.songPosition) {
                        MusicLibrary.songPosition--;
                    }
                    MusicLibrary.shuffleOrder.remove(
                            Integer.valueOf(MusicLibrary.playingList.size() - 1));
                    MusicLibrary.playingList.remove(j);
                }
            }

            // Example: current index 2, so the song is inserted at 3 and shuffle values above 2
            // move up by one to keep pointing at the same songs.
            MusicLibrary.playingList.add(MusicLibrary.songPosition + 1, s);
            for (int i = 0; i < MusicLibrary.shuffleOrder.size(); i++) {
                Integer songPos = MusicLibrary.shuffleOrder.get(i);
                if (songPos > MusicLibrary.songPosition) {
                    MusicLibrary.shuffleOrder.set(i, songPos + 1);
                }
            }
            MusicLibrary.shuffleOrder.add(0, MusicLibrary.songPosition + 1);
            ((MainActivity) getActivity()).refreshPlayingList();
            ToastUtil.show(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Refuses the playing song and any song already queued (matched by id); otherwise appends it
     * and adds its new last index to the end of the shuffle order.
     */
    @Override
    public void onAddToQueue() {
        Song s = songs.get(selectedPosition);
        if (s.getId() != MusicLibrary.playingSongId) {
            for (int j = 0; j < MusicLibrary.playingList.size(); j++) {
                if (MusicLibrary.playingList.get(j).getId() == s.getId()) {
                    ToastUtil.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                    return;
                }
            }
            MusicLibrary.playingList.add(s);
            MusicLibrary.shuffleOrder.add(MusicLibrary.playingList.size() - 1);
            ((MainActivity) getActivity()).refreshPlayingList();
            ToastUtil.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastUtil.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens the playlist chooser with request code 257; its results come back through
     * overwritePlaylist and addSongToPlaylist.
     */
    @Override
    public void onAddToPlaylist() {
        Song s = songs.get(selectedPosition);
        SongOptionsDialog dialog = SongOptionsDialog.newInstance(s.getId());
        dialog.setTargetFragment(this, 257);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onShare() {
        AppPrefs.shareSong(getActivity(), songs.get(selectedPosition));
    }

    @Override
    public void onSetAsRingtone() {
        AppPrefs.setAsRingtone(getActivity(), songs.get(selectedPosition).getPath());
    }

    @Override
    public void onShowDetails() {
        Song song = songs.get(selectedPosition);
        // The labels are fixed English text, not string resources.
        String info = String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(),
                song.getAlbum(), song.getPath());
        DialogUtil.showMessageDialog(getActivity(), song.getTitle(), info, null);
    }

    @Override
    public void onRename() {
        renameSong(songs.get(selectedPosition));
    }

    @Override
    public void onDelete() {
        confirmDelete(songs.get(selectedPosition));
    }

    @Override
    public void onCutRingtone() {
        // Pauses playback first if it is running, then opens the ringtone editor with ACTION_EDIT
        // and the file path; a failure to start is only logged.
        if (!MusicLibrary.isPaused) {
            PlaybackControls.pause(getActivity());
        }
        String songPath = songs.get(selectedPosition).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", songPath);
            startActivityForResult(intent, 32);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    /**
     * Hides list and empty view while loading, queries on a worker thread, then shows the rows or
     * the empty view.
     */
    private class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {

        @Override
        protected void onPreExecute() {
            loadingLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected List<Song> doInBackground(Void... params) {
            List<Song> songList;
            // songType is written here on the worker thread and read later on the main thread by
            // playSongAt and PrepareSongTask.
            switch (musicListType) {
                case 3:
                    songType = 3;
                    songList = ArtUtils.getSongsByListId(getContext(), songListId);
                    break;
                case 5:
                    songType = 5;
                    songList = ArtUtils.querySongs(getContext(), ALBUM_FILTER + songListId);
                    break;
                case 4:
                    songType = 4;
                    songList = ArtUtils.querySongs(getContext(), ARTIST_FILTER + songListId);
                    break;
                case 8:
                    songType = 8;
                    songList = ArtUtils.getSongsInFolder(getContext(), folderPath);
                    break;
                case 2:
                    songType = 2;
                    songList = ArtUtils.getRecentlyAddedSongs(getContext());
                    break;
                case 1:
                    songType = 1;
                    songList = ArtUtils.getHistorySongs(getContext());
                    break;
                default:
                    songType = 7;
                    songList = ArtUtils.querySongs(getContext(), null);
                    break;
            }
            return songList;
        }

        @Override
        protected void onPostExecute(List<Song> list) {
            loadingLayout.setVisibility(View.GONE);
            // On null or empty results songs is not cleared and the list stays hidden from
            // onPreExecute, so only the empty view shows.
            if (null != list && !list.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                songs.clear();
                songs.addAll(list);
                adapter.notifyDataSetChanged();
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * After confirmation deletes the existing playlist by id and saves a new one under the same
     * name with the selected song id.
     */
    @Override
    public void overwritePlaylist(final long id, final String name, final long selectedId) {
        DialogUtil.showConfirmDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), new DialogUtil.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        ArtUtils.deletePlaylist(getActivity(), id);
                        ArtUtils.savePlaylist(getActivity(), name, selectedId);
                    }
                });
    }

    @Override
    public void addSongToPlaylist(String name, long songId) {
        ArtUtils.savePlaylist(getActivity(), name, songId);
    }

    /**
     * doInBackground only records the index; the progress dialog spans the trip to the worker
     * thread and back, and all state changes happen in onPostExecute.
     */
    private class PrepareSongTask extends AsyncTask<Integer, Void, Void> {

        ProgressDialog progressDialog;
        int songIndex = 0;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialogFactory.create(getActivity(), "Prepare song...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Kept in a field, because onPostExecute receives no parameters carrying it.
            songIndex = params[0];
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Sets the shared queue and playback state on the main thread, where the lists and the
            // queue page read them, before play.
            MusicLibrary.playingList.clear();
            MusicLibrary.playingList.addAll(songs);
            MusicLibrary.songListId = songListId;
            MusicLibrary.folderPath = folderPath;
            // Marks playback as running, so a later tap on this song in playSongAt does nothing
            // until it is paused.
            MusicLibrary.isPaused = false;
            MusicLibrary.songPosition = songIndex;
            MusicLibrary.playingSongId = songs.get(songIndex).getId();
            MusicLibrary.songType = songType;
            // Highlights the started row in this list's adapter.
            adapter.setPlayingPosition(songIndex);
            PlaybackControls.play(getActivity());
        }
    }
}
