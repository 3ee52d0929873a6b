package com.oblenix.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.oblenix.pickup.faze.AppHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import top.zibin.luban.OnCompressListener;

/**
 * Native graphics mode gives Bitmap a real JPEG encoder, so the photo file has real size and
 * content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZipImageUtilTest {

    @Test
    public void photoIsCompressedUnderItsOwnNameIntoTheFolder() throws Exception {
        // A 1600×1200 image of seeded random colours compresses poorly, so the quality-100 JPEG is
        // large and leaves the compressor room to shrink it.
        int[] pixels = new int[1600 * 1200];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // 0xff000000 makes every pixel fully opaque, and the random part supplies a 24-bit
            // colour.
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        File photo = new File(ZMGFileUtil.getTackPicRoot(), "0912345678.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(pixels, 1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // A one-element array lets the callback hand the file back from the anonymous class.
        File[] result = new File[1];
        ZipImageUtil.zipPic(photo.getPath(), ZMGFileUtil.getZipPicRoot(), new OnCompressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(File file) {
                result[0] = file;
            }

            @Override
            public void onError(Throwable e) {
                // Any compression error fails the test.
                throw new AssertionError(e);
            }
        });
        // waitFor pumps the main looper in 20 ms steps, up to 750 rounds, until the callback
        // fires.
        AppHarness.waitFor(() -> result[0] != null);

        // The output must land in the zip folder under the photo's own file name.
        assertEquals(new File(ZMGFileUtil.getZipPicRoot(), photo.getName()), result[0]);
        // The compressed copy must be smaller than the source photo.
        assertTrue(result[0].length() < photo.length());
    }
}
