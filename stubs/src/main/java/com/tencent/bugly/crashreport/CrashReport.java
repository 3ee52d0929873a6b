// Stand-in for the Bugly crash reporter, written for this project: a plain stand-in that reports
// nowhere.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public final class CrashReport {
    private CrashReport() {
    }

    /** Only logs that crash reporting was started; no crash is collected or sent. */
    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i("CrashReport", "crash reporting started (stand-in, reports nowhere), debug=" + debug);
    }
}
