/*
 * Lists a song's options from the OPTIONS table and calls the matching PlaylistOptionsListener
 * method on the target fragment, which must implement that interface. For a song already in the
 * queue the first two entries are left out, so each shown row is an offset into OPTIONS. The
 * tapped entry is identified by its string resource id, not by its row.
 */
package com.lanlalio.mp3music.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lanlalio.mp3music.R;

/**
 * A song's options, sent to the target fragment. The queue's own songs are offered neither Play
 * next nor Add to queue.
 */
public class PlaylistOptionsDialog extends DialogFragment {

    /**
     * The table order is the display order; in_queue hides the first two entries, so those must
     * stay play_next and add_to_queue.
     */
    private static final int[] OPTIONS = {R.string.play_next, R.string.add_to_queue,
            R.string.add_to_playlist, R.string.share, R.string.set_as_ringtone, R.string.details,
            R.string.rename, R.string.delete, R.string.cut_ringtone};

    public interface PlaylistOptionsListener {
        default void onPlay() {
        }

        void onPlayNext();

        default void onAddToQueue() {
        }

        void onAddToPlaylist();

        void onShare();

        void onSetAsRingtone();

        void onShowDetails();

        void onRename();

        void onDelete();

        void onCutRingtone();
    }

    public static PlaylistOptionsDialog newInstance(String songTitle, boolean inQueue) {
        Bundle args = new Bundle();
        args.putString("title", songTitle);
        args.putBoolean("in_queue", inQueue);
        PlaylistOptionsDialog dialog = new PlaylistOptionsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // first is how many leading entries are hidden. For a queued song, row 0 maps to
        // OPTIONS[2], add_to_playlist, and 7 rows show instead of 9.
        final int first = getArguments().getBoolean("in_queue") ? 2 : 0;
        String[] items = new String[OPTIONS.length - first];
        for (int i = 0; i < items.length; i++) {
            items[i] = getString(OPTIONS[first + i]);
        }
        return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(getArguments().getString("title"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOption(OPTIONS[first + which]);
                    }
                })
                .create();
    }

    /**
     * Dispatching by resource id keeps each action tied to its label whatever the offset; anything
     * not matched above, which here can only be cut_ringtone, falls to the last branch.
     */
    private void onOption(int option) {
        PlaylistOptionsListener listener = (PlaylistOptionsListener) getTargetFragment();
        if (option == R.string.play_next) {
            listener.onPlayNext();
        } else if (option == R.string.add_to_queue) {
            listener.onAddToQueue();
        } else if (option == R.string.add_to_playlist) {
            listener.onAddToPlaylist();
        } else if (option == R.string.share) {
            listener.onShare();
        } else if (option == R.string.set_as_ringtone) {
            listener.onSetAsRingtone();
        } else if (option == R.string.details) {
            listener.onShowDetails();
        } else if (option == R.string.rename) {
            listener.onRename();
        } else if (option == R.string.delete) {
            listener.onDelete();
        } else {
            listener.onCutRingtone();
        }
    }
}
