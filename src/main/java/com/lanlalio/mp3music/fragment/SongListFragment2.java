/*
 * Shows the shared playing list with a song-options dialog per row and an ad banner, and handles
 * playback, rename, delete, ringtone and playlist actions. The list is MusicLibrary.playingList
 * itself, so any change to the library list also changes what the adapter shows. Tapping a row
 * goes to playSong, which updates the MusicLibrary state and starts playback. It also stores the
 * previous and new rows so notifyPlaybackChanged can redraw just those two rows. Tapping a row's
 * options button stores selectedPosition and opens a PlaylistOptionsDialog, and every listener
 * callback then acts on the song at that row.
 */
package com.lanlalio.mp3music.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.activity.MainActivity;
import com.lanlalio.mp3music.adapter.SongAdapter;
import com.lanlalio.mp3music.listener.OnPositionListener;
import com.lanlalio.mp3music.model.Song;
import com.lanlalio.mp3music.controller.PlaybackControls;
import com.lanlalio.mp3music.util.AppPrefs;
import com.lanlalio.mp3music.util.ArtUtils;
import com.lanlalio.mp3music.util.DebugLog;
import com.lanlalio.mp3music.util.DialogUtil;
import com.lanlalio.mp3music.util.MusicLibrary;
import com.lanlalio.mp3music.util.ToastUtil;
import com.lanlalio.ringdroid.RingdroidEditActivity;

import java.io.File;
import java.util.List;

/**
 * Shows the song list with playback, song options and an ad banner.
 */
public class SongListFragment2 extends Fragment implements SongOptionsDialog.SongOptionsListener, PlaylistOptionsDialog.PlaylistOptionsListener {
    /**
     * Row whose options dialog was opened last, read by every option callback. It is 0 until the
     * first options tap.
     */
    private int selectedPosition = 0;

    /**
     * Row of the song that was playing before playSong last switched songs. A value of -1 tells
     * notifyPlaybackChanged to refresh the whole list.
     */
    private int lastPlayingPosition = -1;
    /**
     * Adapter index of the song playSong last switched to. Refreshed together with
     * lastPlayingPosition.
     */
    private int lastSelectedPosition = -1;
    private List<Song> songs;

    private SongAdapter songAdapter;

    public static SongListFragment2 newInstance() {
        return new SongListFragment2();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList(view);
        setupAdView(view);
    }

    private void setupList(View view) {
        // This is the same list object as MusicLibrary.playingList, so removals in deleteSong also
        // change this list and the adapter.
        songs = MusicLibrary.playingList;
        songAdapter = new SongAdapter(getContext(), songs, new OnPositionListener() {
            @Override
            public void onItemClick(int position) {
                playSong(position);
            }
        });

        songAdapter.setOnSongClickListener(new SongAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(int position) {
                selectedPosition = position;

                // The dialog gets the song title and this fragment as its target, with request
                // code 256.
                PlaylistOptionsDialog playlistOptionsDialog = PlaylistOptionsDialog.newInstance(songs.get(position).getTitle(), true);
                playlistOptionsDialog.setTargetFragment(SongListFragment2.this, 256);
                FragmentManager fragmentManager = getFragmentManager();
                playlistOptionsDialog.show(fragmentManager, null);
            }
        });

        RecyclerView listMusics = (RecyclerView) view.findViewById(R.id.rv_list_songs);
        listMusics.setLayoutManager(new LinearLayoutManager(getActivity()));
        listMusics.setAdapter(songAdapter);
    }

    private void setupAdView(View view) {
        final AdView adView = (AdView) view.findViewById(R.id.adView);
        // The banner's visibility follows the ad's load result: it is shown when an ad loads and
        // set to GONE when loading fails.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void confirmDeleteSong(final Song song) {
        // The playing song is matched by id and refused before any dialog appears.
        if (MusicLibrary.playingSongId == song.getId()) {
            ToastUtil.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }

        DialogUtil.showConfirmDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_song), new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm() {
                deleteSong(song);
            }
        });
    }

    private void deleteSong(Song song) {
        File file = new File(song.getPath());

        if (file.exists()) {
            // If the delete call returns false, nothing else happens and no message is shown.
            boolean isDeleted = file.delete();

            if (isDeleted) {
                AppPrefs.removeSongFromLibrary(getActivity(), song.getId());

                //Remove song in music library
                for (int i = 0; i < MusicLibrary.playingList.size(); i++) {
                    if (song.getId() == MusicLibrary.playingList.get(i).getId()) {
                        // Integer.valueOf makes this remove(Object), which removes the value equal
                        // to the last index rather than the item at an index. With 10 songs it
                        // removes the value 9, so the values left still fit the shortened list. It
                        // runs before the song is removed because it reads the size before the
                        // list shrinks.
                        MusicLibrary.shuffleOrder.remove(Integer.valueOf(MusicLibrary.playingList.size() - 1));
                        MusicLibrary.playingList.remove(song);

                        //prev music of current song was delete, we must -1 to get true next music
                        if (i < MusicLibrary.songPosition) {
                            // Example: with the playing song at index 5 and index 2 deleted,
                            // songPosition becomes 4 and still points at the same song.
                            --MusicLibrary.songPosition;
                        }
                        break;
                    }
                }

                ((MainActivity) getActivity()).onSongUpdated(song, true);

                // Because songs is the same list as playingList, the removed row disappears with
                // this refresh.
                songAdapter.notifyDataSetChanged();
                ToastUtil.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            }
        } else {
            // If the file is already gone, its library entry is still dropped but the failure
            // message is shown.
            AppPrefs.removeSongFromLibrary(getActivity(), song.getId());
            ToastUtil.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    private void renameSong(final Song song) {
        DialogUtil.showInputDialog(getActivity(), getString(R.string.rename), getString(R.string.msg_song_title_empty), new DialogUtil.OnTextEnteredListener() {
            @Override
            public void onTextEntered(String newTitle) {
                String srcPath = song.getPath();
                // The extension with its dot: "/music/a.mp3" gives ".mp3" and a dest of
                // "/music/" + newTitle + ".mp3".
                String extension = srcPath.substring(srcPath.lastIndexOf("."));
                String destPath = srcPath.substring(0, srcPath.lastIndexOf("/")) + "/" + newTitle + extension;

                File srcFile = new File(srcPath);
                File destFile = new File(destPath);
                // renameTo returns false when the move fails, and in that case the song object and
                // stored data are left as they were.
                boolean isRename = srcFile.renameTo(destFile);

                if (isRename) {
                    song.setTitle(newTitle);
                    song.setPath(destPath);

                    // This relies on selectedPosition still being the renamed song's row, which
                    // holds when the rename comes through onRename.
                    songAdapter.notifyItemChanged(selectedPosition);
                    AppPrefs.updateSong(getActivity(), song);

                    for (int i = 0; i < MusicLibrary.playingList.size(); i++) {
                        if (song.getId() == MusicLibrary.playingList.get(i).getId()) {
                            // The entry is replaced by id match, and onSongUpdated is called only
                            // when a match is found.
                            MusicLibrary.playingList.set(i, song);

                            ((MainActivity) getActivity()).onSongUpdated(song, false);
                            break;
                        }
                    }

                    ToastUtil.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                } else {
                    ToastUtil.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                }
            }
        });
    }

    public void notifySongChanged() {
        // The adapter is null until onViewCreated has run, so earlier calls do nothing.
        if (songAdapter != null) {
            DebugLog.debug("xxxx  notifySongChanged");
            songAdapter.notifyDataSetChanged();
        }
    }
    public void notifyPlaybackChanged() {
        if (songAdapter != null) {
            // After a switch in playSong, only the old and new rows are redrawn. For example,
            // playing row 2 and tapping row 7 redraws rows 2 and 7. The reset to -1 makes any
            // later call without a new switch refresh the whole list.
            if (lastPlayingPosition >= 0) {

                DebugLog.debug("xxxx  notifySongChanged2 aaaaaaa");
                songAdapter.notifyItemChanged(lastPlayingPosition);
                songAdapter.notifyItemChanged(lastSelectedPosition);
                lastPlayingPosition = -1;
            }
            else {
                DebugLog.debug("xxxx  notifySongChanged2");
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    public void scrollToPlayingSong() {
        // Scrolls to the first row whose id matches the playing song, and does nothing if no row
        // matches.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == MusicLibrary.playingSongId) {
                songAdapter.scrollToPosition(i);
                break;
            }
        }
    }

    private void playSong(int position) {
        if (!MusicLibrary.playingList.isEmpty() && !(position >= 0 && position <= MusicLibrary.playingList.size())) {
            return;
        }

        // There are three outcomes: a different song switches playback, the same song while paused
        // resumes it, and the same song while playing does nothing.
        if (songs.get(position).getId() != MusicLibrary.playingSongId) {
            //store position for NotifyChange
            int oldPos = 0;
            // Finds the row of the song playing now so notifyPlaybackChanged can redraw just that
            // row. If no row matches, lastPlayingPosition keeps its old value.
            for (Song song : songs) {
                if (MusicLibrary.playingSongId == song.getId()) {
                    //store the last playing position
                    lastPlayingPosition = oldPos;
                    break;
                }
                oldPos++;
            }

            lastSelectedPosition = position; // store the last selected position

            // These writes come after the loop, because the loop searches for the old
            // playingSongId. Updating it first would make lastPlayingPosition point at the new
            // row.
            MusicLibrary.isPaused = false;
            MusicLibrary.songPosition = position;
            MusicLibrary.playingSongId = songs.get(position).getId();
            PlaybackControls.play(getActivity());
        } else if (MusicLibrary.isPaused){
            // resume paused playback
            PlaybackControls.play(getActivity());
        }
    }

    @Override
    public void onPlay() {
    }

    @Override
    public void onPlayNext() {
    }

    @Override
    public void onAddToPlaylist() {
        // Opens a second dialog for the selected song's id with request code 257 and this fragment
        // as its target.
        SongOptionsDialog songOptionsDialog = SongOptionsDialog.newInstance(songs.get(selectedPosition).getId());
        songOptionsDialog.setTargetFragment(this, 257);
        FragmentManager fragmentManager = getFragmentManager();
        songOptionsDialog.show(fragmentManager, null);
    }

    @Override
    public void onSetAsRingtone() {
        Song song = songs.get(selectedPosition);
        AppPrefs.setAsRingtone(getActivity(), song.getPath());
    }

    @Override
    public void onShare() {
        Song song = songs.get(selectedPosition);
        AppPrefs.shareSong(getActivity(), song);
    }

    @Override
    public void onShowDetails() {
        Song song = songs.get(selectedPosition);
        String message = String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getPath());

        DialogUtil.showMessageDialog(getActivity(), song.getTitle(), message, null);
    }

    @Override
    public void onRename() {
        Song selectedSong = songs.get(selectedPosition);
        renameSong(selectedSong);
    }

    @Override
    public void onDelete() {
        Song selectedSong = songs.get(selectedPosition);
        confirmDeleteSong(selectedSong);
    }

    // Opens the ringtone editor for the selected song
    @Override
    public void onCutRingtone() {
        // Playback is paused before the editor opens, and the pause is skipped when it is already
        // paused.
        if (!MusicLibrary.isPaused) {
            PlaybackControls.pause(getActivity());
        }

        String songPath = songs.get(selectedPosition).getPath();

        try {
            // Start editor
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", songPath);
            // The editor gets the song path in the "file_name" extra and is started with request
            // code 32.
            startActivityForResult(intent, 32);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void overwritePlaylist(final long playlistId, final String playlistName, final long songId) {
        DialogUtil.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite), new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // This runs only after the user confirms: clearPlaylist is called with the
                // existing id first, then savePlaylist with the name and song id.
                ArtUtils.clearPlaylist(getActivity(), playlistId);
                ArtUtils.savePlaylist(getActivity(), playlistName, songId);
            }
        });
    }

    @Override
    public void addSongToPlaylist(String playlistName, long songId) {
        // Unlike overwritePlaylist, this saves at once without a confirmation dialog.
        ArtUtils.savePlaylist(getActivity(), playlistName, songId);
    }
}
