/*
 * Base of the list screens. Once the view is made, subclasses set up their views and show a
 * loading state. Then loadPlaylists runs on the AsyncTask thread pool and showPlaylists runs on
 * the main thread afterwards, skipped if the fragment has been detached meanwhile.
 * PlaylistItemDialog reports the chosen option to onItemOptionSelected, which works through the
 * shared songs list: loadPlaylistSongs fills it to play, or the playing queue is copied into it
 * for onMoveItem to add.
 */
package com.lanlalio.mp3music.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.activity.MainActivity;
import com.lanlalio.mp3music.model.Song;
import com.lanlalio.mp3music.util.MusicLibrary;
import com.lanlalio.mp3music.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A list screen whose items are loaded off the main thread, and whose long-pressed item is acted
 * on through PlaylistItemDialog.
 */
public abstract class BaseListFragment extends Fragment {

    /** The songs of the long-pressed item, or the playing queue to be added to it. */
    protected List<Song> songs = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        showLoading();
        // THREAD_POOL_EXECUTOR lets several screens load at once instead of queuing behind
        // AsyncTask's default serial executor.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The option chosen in PlaylistItemDialog, opened for an item of the given type. */
    public void onItemOptionSelected(int itemType, int option) {
        // option is the dialog's row index, and the OPTION_ constants follow that row order.
        switch (option) {
            case PlaylistItemDialog.OPTION_PLAY:
                // Loaded on the calling thread, and playback starts at the first song; an empty
                // item only shows a message.
                loadPlaylistSongs();
                if (songs.isEmpty()) {
                    ToastUtil.show(getActivity(), R.string.msg_playlist_empty, Toast.LENGTH_SHORT);
                } else {
                    ((MainActivity) getActivity()).playSongs(songs, 0);
                }
                break;
            case PlaylistItemDialog.OPTION_ADD_QUEUE:
                // songs is replaced with a copy of the current queue, which onMoveItem then adds
                // to the long-pressed item.
                songs.clear();
                songs.addAll(MusicLibrary.playingList);
                onMoveItem();
                ToastUtil.show(getActivity(), R.string.msg_add_to_playlist, Toast.LENGTH_SHORT);
                break;
            case PlaylistItemDialog.OPTION_RENAME:
                // Only TYPE_PLAYLIST items use renamePlaylist, and every other type goes to
                // onRenameItem; Delete has no such split.
                if (itemType == PlaylistItemDialog.TYPE_PLAYLIST) {
                    renamePlaylist();
                } else {
                    onRenameItem();
                }
                break;
            case PlaylistItemDialog.OPTION_DELETE:
                deletePlaylist();
                break;
        }
    }

    protected abstract void setupViews(View view);

    protected abstract void showLoading();

    /** Runs off the main thread. */
    protected abstract void loadPlaylists();

    protected abstract void showPlaylists();

    /** Fills songs with the songs of the long-pressed item. */
    protected abstract void loadPlaylistSongs();

    /** Adds songs to the long-pressed item. */
    protected abstract void onMoveItem();

    public abstract void onRenameItem();

    public abstract void renamePlaylist();

    public abstract void deletePlaylist();

    private class LoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            loadPlaylists();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The load can finish after the fragment is detached, and then nothing is shown.
            if (isAdded()) {
                showPlaylists();
            }
        }
    }
}
