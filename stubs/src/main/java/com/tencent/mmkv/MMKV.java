// Stand-in for the MMKV key-value store, written for this project: a plain stand-in of the start-up
// only (the native library cannot load on this host).
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

public class MMKV {
    /** Loads a native library by name, for hosts where the system loader cannot. */
    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private MMKV() {
    }

    /** Creates {@code filesDir/mmkv} and returns its path. */
    public static String initialize(Context context) {
        return initialize(new File(context.getFilesDir(), "mmkv").getAbsolutePath(), null);
    }

    /** Creates {@code rootDir} and returns it; the loader is not called, since nothing native loads. */
    public static String initialize(String rootDir, LibLoader loader) {
        File dir = new File(rootDir);
        if (!dir.isDirectory()) dir.mkdirs();
        return rootDir;
    }
}
