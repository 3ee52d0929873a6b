// Stand-in for the Luban image compression library, written for this project.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Compresses one image file off the main thread.
 *
 * <p>The image is decoded with a power-of-two inSampleSize, halved while its longer side is
 * above {@value #MAX_SIDE} pixels, turned upright by its EXIF orientation, and written as a JPEG
 * of quality {@value #QUALITY} into the target folder under the name the rename listener gives.
 * A file not larger than {@code ignoreBy} KB is handed back as it is. The listener is called on
 * the main thread: onStart before any work, then onSuccess or onError.
 */
public final class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;
    private static final int DEFAULT_IGNORE_KB = 100;
    private static final String DEFAULT_DIR = "luban_disk_cache";

    /** One worker, so that several large photos are never held in memory at once. */
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "luban-compress");
        t.setDaemon(true);
        return t;
    });

    private Luban() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private File source;
        private OnRenameListener renameListener;
        private OnCompressListener compressListener;
        private int ignoreKb = DEFAULT_IGNORE_KB;
        private String targetDir;

        Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder load(File file) {
            this.source = file;
            return this;
        }

        public Builder setRenameListener(OnRenameListener listener) {
            this.renameListener = listener;
            return this;
        }

        /** Files of at most {@code kb} kilobytes are not compressed. */
        public Builder ignoreBy(int kb) {
            this.ignoreKb = kb;
            return this;
        }

        public Builder setTargetDir(String dir) {
            this.targetDir = dir;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.compressListener = listener;
            return this;
        }

        /** Starts the compression; the result arrives through the compress listener. */
        public void launch() {
            final File file = source;
            final OnRenameListener rename = renameListener;
            final OnCompressListener listener = compressListener;
            final int ignore = ignoreKb;
            final File dir = TextUtils.isEmpty(targetDir)
                    ? new File(context.getCacheDir(), DEFAULT_DIR) : new File(targetDir);
            Runnable work = () -> {
                try {
                    File result = compress(file, dir, rename, ignore);
                    onMain(() -> {
                        if (listener != null) listener.onSuccess(result);
                    });
                } catch (Throwable e) {
                    onMain(() -> {
                        if (listener != null) listener.onError(e);
                    });
                }
            };
            if (listener == null) {
                WORKER.execute(work);
                return;
            }
            // onStart runs before the work is queued, so it always comes first.
            onMain(() -> {
                listener.onStart();
                WORKER.execute(work);
            });
        }

        private void onMain(Runnable r) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                mainHandler.post(r);
            }
        }
    }

    static File compress(File source, File dir, OnRenameListener rename, int ignoreKb) throws IOException {
        if (source == null) throw new FileNotFoundException("no image loaded");
        if (!source.isFile()) throw new FileNotFoundException(source.getPath());
        if (source.length() <= ignoreKb * 1024L) return source;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(source, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not a decodable image: " + source.getPath());
        }
        int longer = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (longer / sample > MAX_SIDE) sample *= 2;

        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = decode(source, options);
        if (bitmap == null) throw new IOException("not a decodable image: " + source.getPath());
        bitmap = upright(bitmap, orientation(source));

        String name = rename != null ? rename.rename(source.getPath()) : null;
        if (TextUtils.isEmpty(name)) {
            name = System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ".jpg";
        }
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File target = new File(dir, name);
        // Written beside the target first, so that a target equal to the source is replaced only
        // once the new file is complete.
        File partial = new File(dir, name + ".part");
        try (OutputStream out = new FileOutputStream(partial)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                throw new IOException("JPEG encoding failed for " + source.getPath());
            }
        } catch (IOException e) {
            partial.delete();
            throw e;
        } finally {
            bitmap.recycle();
        }
        if (target.exists() && !target.delete()) {
            partial.delete();
            throw new IOException("cannot replace " + target);
        }
        if (!partial.renameTo(target)) {
            partial.delete();
            throw new IOException("cannot write " + target);
        }
        return target;
    }

    /** Reads through a plain buffered stream that this code opens and closes itself. */
    private static Bitmap decode(File source, BitmapFactory.Options options) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(source))) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static int orientation(File source) {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(source))) {
                    return new ExifInterface(in)
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                }
            }
            return new ExifInterface(source.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private static Bitmap upright(Bitmap bitmap, int orientation) {
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            default: return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }
}
