// Stand-in for the Luban image compression library, written for this project.
package top.zibin.luban;

import java.io.File;

/** Progress of one compression. Every call arrives on the main thread, onStart first. */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
