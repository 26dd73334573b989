package com.fennevio.biom.commanderlink.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used by the app's classes.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Logs msg at error level together with the throwable's stack trace.
     */
    public static void ex(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
