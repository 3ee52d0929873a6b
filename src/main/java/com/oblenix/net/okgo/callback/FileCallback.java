/*
 * Downloads a response body into destFileDir/destFileName, acting as the Converter that Call.run
 * calls on a worker thread. If copying fails once the file exists, it records that file in
 * partFile so Call.run can hand it to onError.
 */
package com.oblenix.net.okgo.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载文件的回调，把响应体写入 destFileDir/destFileName
 */
public abstract class FileCallback extends AbsCallback<File> {

    private final String destFileDir;
    private final String destFileName;
    /**
     * Set only when a copy fails with the file already on disk.
     */
    private volatile File partFile;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(Response response) throws Throwable {
        File dir = new File(destFileDir);
        // Checking isDirectory first keeps mkdirs, which returns false for an existing folder,
        // from failing on a folder that is already there.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create folder " + dir);
        File file = new File(dir, destFileName);
        ResponseBody body = response.body();
        if (body == null) throw new IOException("response has no body");
        // FileOutputStream replaces any existing file of that name, and both streams are closed
        // before the catch block runs.
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Throwable t) {
            if (file.exists()) partFile = file;
            throw t;
        }
        return file;
    }

    /**
     * The file left behind by a failed convertResponse, or null.
     */
    public File getPartFile() {
        return partFile;
    }
}
