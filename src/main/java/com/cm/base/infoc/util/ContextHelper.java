/*
 * Keeps one static Context, replaced by each init call.
 */
package com.cm.base.infoc.util;

import android.content.Context;

public class ContextHelper {
    private static Context context;

    public static void init(Context context) {
        ContextHelper.context = context;
    }
}
