/*
 * Shows a toast at once, from a string resource id or from literal text, with the caller's
 * duration such as Toast.LENGTH_SHORT.
 */
package com.lanlalio.mp3music.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, int messageId, int duration) {
        Toast.makeText(context, messageId, duration).show();
    }

    public static void showText(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
