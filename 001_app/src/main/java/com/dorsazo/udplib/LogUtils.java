package com.dorsazo.udplib;

import android.util.Log;

/** Log lines of the live link under one tag. */
final class LogUtils {
    private static final String TAG = "udplib";

    private LogUtils() {
    }

    static void d(String msg) {
        Log.d(TAG, msg);
    }

    static void e(String msg) {
        Log.e(TAG, msg);
    }
}
