/*
 * Builds the app's AlertDialogs in one style: a confirm dialog with OK and cancel, a message
 * dialog with OK only, a text input dialog, and the sleep timer list. The first two share
 * messageDialog, which calls the listener only on OK. The sleep timer keeps its pending pause in
 * one static handler on the main looper, so a timer outlives the dialog and the screen that opened
 * it until it fires.
 */
package com.lanlalio.mp3music.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.controller.PlaybackControls;

public class DialogUtil {

    /**
     * Sleep timer choices in minutes; the list row and the delay are read by the same index.
     */
    private static final int[] SLEEP_MINUTES = {5, 15, 30, 45, 60, 90};
    /**
     * Static and shared by every sleep timer dialog, so it holds at most one pending pause.
     */
    private static final Handler sleepHandler = new Handler(Looper.getMainLooper());

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnTextEnteredListener {
        void onTextEntered(String text);
    }

    public static void showConfirmDialog(Context context, String title, String message,
            OnConfirmListener listener) {
        messageDialog(context, title, message, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** An empty text shows emptyMessage and does not reach the listener. */
    public static void showInputDialog(final Context context, String title,
            final String emptyMessage, final OnTextEnteredListener listener) {
        final EditText input = new EditText(context);
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name of only spaces counts as empty; the dialog closes on
                        // OK either way.
                        String text = input.getText().toString().trim();
                        if (text.isEmpty()) {
                            ToastUtil.showText(context, emptyMessage, Toast.LENGTH_SHORT);
                        } else {
                            listener.onTextEntered(text);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showMessageDialog(Context context, String title, String message,
            OnConfirmListener listener) {
        messageDialog(context, title, message, listener).show();
    }

    private static AlertDialog.Builder messageDialog(Context context, String title, String message,
            final OnConfirmListener listener) {
        return new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a null listener, OK just closes the dialog.
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                });
    }

    /** Playback pauses when the chosen minutes run out; a new choice replaces the old one. */
    public static void showSleepTimerDialog(Context context) {
        // The application context outlives the activity, so the delayed pause does not hold on to
        // a closed screen.
        final Context appContext = context.getApplicationContext();
        String[] items = new String[SLEEP_MINUTES.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = context.getString(R.string.sleep_minutes, SLEEP_MINUTES[i]);
        }
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.sleep_timer)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Drops any earlier timer before posting the new one.
                        sleepHandler.removeCallbacksAndMessages(null);
                        // The delay is minutes times 60000 as a long; choosing 90 gives 5,400,000
                        // ms.
                        sleepHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PlaybackControls.pause(appContext);
                            }
                        }, SLEEP_MINUTES[which] * 60000L);
                        ToastUtil.showText(appContext, appContext.getString(
                                R.string.msg_sleep_timer, SLEEP_MINUTES[which]),
                                Toast.LENGTH_SHORT);
                    }
                })
                .show();
    }
}
