/*
 * Shows a list whose first row starts a new playlist and whose other rows are the media library's
 * playlists. Picking a playlist saves the song there at once through ArtUtils.savePlaylist. The
 * first row opens DialogUtil's input dialog instead, and the entered name is compared with the
 * playlists read when this dialog opened. A matching name goes to the target fragment's
 * overwritePlaylist with that playlist's id, and any other name goes to its addSongToPlaylist. The
 * song id travels in the fragment arguments.
 */
package com.lanlalio.mp3music.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.model.Playlist;
import com.lanlalio.mp3music.util.ArtUtils;
import com.lanlalio.mp3music.util.DialogUtil;
import com.lanlalio.mp3music.util.ToastUtil;

import java.util.List;

/**
 * Adds a song to an existing playlist, or to a new one named by the user; a new name that
 * already exists goes to the target fragment's overwritePlaylist.
 */
public class SongOptionsDialog extends DialogFragment {

    /**
     * Implemented by the target fragment, which decides what happens with a new or clashing
     * playlist name.
     */
    public interface SongOptionsListener {
        void overwritePlaylist(long id, String name, long songId);

        void addSongToPlaylist(String name, long songId);
    }

    /**
     * The id is kept in the arguments, so it is still there when the system re-creates the
     * fragment.
     */
    public static SongOptionsDialog newInstance(long songId) {
        Bundle args = new Bundle();
        args.putLong("song_id", songId);
        SongOptionsDialog dialog = new SongOptionsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final long songId = getArguments().getLong("song_id");
        final List<Playlist> playlists = ArtUtils.getPlaylists(context);
        // Cast when the dialog is built, so the target fragment must implement SongOptionsListener
        // or this line throws a ClassCastException.
        final SongOptionsListener listener = (SongOptionsListener) getTargetFragment();
        // One more slot than there are playlists: row 0 is the new-playlist entry and playlist i
        // sits in row i + 1.
        String[] items = new String[playlists.size() + 1];
        items[0] = getString(R.string.new_playlist);
        for (int i = 0; i < playlists.size(); i++) {
            items[i + 1] = playlists.get(i).getName();
        }
        return new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.add_to_playlist)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows above 0 map back to playlists.get(which - 1); for example, row 2 is
                        // the second playlist.
                        if (which > 0) {
                            ArtUtils.savePlaylist(context, playlists.get(which - 1).getName(), songId);
                            ToastUtil.show(context, R.string.msg_add_to_playlist, Toast.LENGTH_SHORT);
                            return;
                        }
                        DialogUtil.showInputDialog(context, getString(R.string.new_playlist),
                                getString(R.string.msg_playlist_name_empty),
                                new DialogUtil.OnTextEnteredListener() {
                                    @Override
                                    public void onTextEntered(String name) {
                                        for (Playlist playlist : playlists) {
                                            // Exact, case-sensitive match against the list as it
                                            // was when the dialog opened.
                                            if (playlist.getName().equals(name)) {
                                                listener.overwritePlaylist(playlist.getId(), name, songId);
                                                return;
                                            }
                                        }
                                        listener.addSongToPlaylist(name, songId);
                                    }
                                });
                    }
                })
                .create();
    }
}
