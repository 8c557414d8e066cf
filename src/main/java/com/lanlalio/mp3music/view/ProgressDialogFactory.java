/*
 * Builds, without showing it, a ProgressDialog with the message that the user can't cancel, so the
 * caller must show and dismiss it.
 */
package com.lanlalio.mp3music.view;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogFactory {

    public static ProgressDialog create(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }
}
