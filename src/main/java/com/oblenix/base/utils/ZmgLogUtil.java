/*
 * Static wrappers that forward a tag and message to android.util.Log.d.
 */
package com.oblenix.base.utils;

import android.util.Log;

/**
 * Log-------->处理系统api
 */
public class ZmgLogUtil {
    public static void d(String TAG, String content) {
        Log.d(TAG, content);
    }

    public static void e(String tag, String content) {
        Log.d(tag, content);
    }
}
