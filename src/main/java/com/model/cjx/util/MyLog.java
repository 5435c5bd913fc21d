/*
 * Routes error logs to Log.e only while debug is set; it starts on.
 */
package com.model.cjx.util;

import android.util.Log;

public class MyLog {

    private static boolean debug = true;

    public static void setDebug(boolean debug) {
        MyLog.debug = debug;
    }

    public static void e(String tag, String message) {
        if (debug) {
            Log.e(tag, message);
        }
    }
}
