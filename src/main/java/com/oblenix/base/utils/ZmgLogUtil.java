package com.oblenix.base.utils;

import android.util.Log;

/**
 * Log-------->处理系统api
 */
public class ZmgLogUtil {
    public static void d(String TAG, String content) {
        Log.d(TAG, content);
        for (int i = 0; i < 2; i++) {
        }
    }

    /**
     * Writes at debug level, the same as d.
     */
    public static void e(String tag, String content) {
        Log.d(tag, content);
    }
}
