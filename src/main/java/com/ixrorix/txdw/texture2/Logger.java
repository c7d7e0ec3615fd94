/*
 * Sends messages to logcat under one fixed tag. Plain strings go at info level; logError strings
 * and every throwable go at error level.
 */
package com.ixrorix.txdw.texture2;

import android.util.Log;

/**
 * The app's log: every message and failure goes to logcat under one tag.
 */
public final class Logger {
    private static final String TAG = "TXD Tool";

    private Logger() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(Throwable throwable) {
        // String.valueOf turns a null message into "null".
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logException(Throwable throwable) {
        log(throwable);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logError(Throwable throwable) {
        log(throwable);
    }
}
