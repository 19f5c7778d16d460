/*
 * Static wrappers over android.util.Log, all under the tag infoc, with debug as a public flag any
 * caller can flip at run time.
 */
package com.cm.base.infoc.util;

import android.util.Log;

/**
 * 日志工具：log只在调试时输出，error与logException总是输出
 */
public class Logger {
    private static final String TAG = "infoc";

    public static boolean debug = false;

    public static void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
    }
}
