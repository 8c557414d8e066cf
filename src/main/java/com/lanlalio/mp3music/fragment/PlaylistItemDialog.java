/*
 * Offers four options for a long-pressed item. It passes the tapped row's index, along with the
 * item type given to newInstance, to the target fragment's onItemOptionSelected. The target must
 * be set and must be a BaseListFragment, or the cast in the click handler fails.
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
 * The options of a long-pressed list item, sent to the target BaseListFragment.
 */
public class PlaylistItemDialog extends DialogFragment {

    /**
     * Only TYPE_PLAYLIST is named here; any other type number is passed through as given.
     */
    public static final int TYPE_PLAYLIST = 2;
    public static final int OPTION_PLAY = 0;
    public static final int OPTION_ADD_QUEUE = 1;
    public static final int OPTION_RENAME = 2;
    public static final int OPTION_DELETE = 3;

    public static PlaylistItemDialog newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        PlaylistItemDialog dialog = new PlaylistItemDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The row order fixes the OPTION_ values, because which is passed on unchanged, so a
        // reorder here must be matched in those constants.
        String[] options = {getString(R.string.play), getString(R.string.add_queue_to_playlist),
                getString(R.string.rename), getString(R.string.delete)};
        return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((BaseListFragment) getTargetFragment())
                                .onItemOptionSelected(getArguments().getInt("type"), which);
                    }
                })
                .create();
    }
}
