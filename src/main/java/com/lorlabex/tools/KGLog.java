/*
 * Static wrappers that pass a tag and message straight to android.util.Log at info, debug or
 * warning level.
 */
package com.lorlabex.tools;

import android.util.Log;

/**
 * Logging over android.util.Log.
 */
public class KGLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }
}
