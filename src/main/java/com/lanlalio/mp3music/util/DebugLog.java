/*
 * Sends debug and error messages to Android's log under one tag.
 */
package com.lanlalio.mp3music.util;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "Mp3Music";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
