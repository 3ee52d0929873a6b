// Plain stand-in for the face engine SDK, written for this project from its callers.
// It is not the vendor's code: activation is always refused, and "detection" only checks that the
// picture's luminance varies.
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import java.util.List;

/**
 * Static calls handle activation; an instance is the engine itself (init, detectFaces,
 * extractFaceFeature). Instance calls are synchronized, so one engine may be shared.
 */
public class FaceEngine {

    // Side of the square grid of Y averages that makes a feature, so a feature is 16*16 bytes.
    private static final int FEATURE_GRID = 16;
    private static final int FEATURE_SIZE = FEATURE_GRID * FEATURE_GRID;
    // Below this standard deviation of the Y plane (0..255) the picture counts as blank.
    private static final double MIN_LUMA_DEVIATION = 10.0;
    // One standard deviation of a grid cell becomes this many byte steps in the feature.
    private static final double FEATURE_SCALE = 40.0;

    private boolean initialised = false;

    /**
     * Online activation needs the vendor's licence server, which the stand-in cannot reach, so it
     * is always refused whatever the keys.
     */
    public static int activeOnline(Context context, String appId, String sdkKey) {
        return ErrorInfo.MERR_ASF_ACTIVATION_FAIL;
    }

    /**
     * There is never an activation file, so info is left as it is.
     */
    public static int getActiveFileInfo(Context context, ActiveFileInfo info) {
        return ErrorInfo.MERR_ASF_NOT_ACTIVATED;
    }

    /**
     * Sets the engine up. Activation is not checked.
     */
    public synchronized int init(Context context) {
        if (context == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        initialised = true;
        return ErrorInfo.MOK;
    }

    /**
     * Clears faceInfoList and adds one face covering the whole frame when the Y plane varies
     * enough; a blank or uniform picture adds none. Returns MOK in both cases.
     */
    public synchronized int detectFaces(byte[] nv21, int width, int height, List<FaceInfo> faceInfoList) {
        if (!initialised) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        if (!isNv21(nv21, width, height) || faceInfoList == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        faceInfoList.clear();
        int frameSize = width * height;
        double sum = 0;
        double sumSq = 0;
        for (int i = 0; i < frameSize; i++) {
            int y = nv21[i] & 0xff;
            sum += y;
            sumSq += (double) y * y;
        }
        double mean = sum / frameSize;
        double deviation = Math.sqrt(Math.max(0, sumSq / frameSize - mean * mean));
        if (deviation >= MIN_LUMA_DEVIATION) {
            faceInfoList.add(new FaceInfo(new Rect(0, 0, width, height)));
        }
        return ErrorInfo.MOK;
    }

    /**
     * Fills feature with FEATURE_SIZE bytes: the face rectangle's Y plane averaged over a
     * FEATURE_GRID square grid, each cell normalised by the grid's mean and standard deviation.
     */
    public synchronized int extractFaceFeature(byte[] nv21, int width, int height, FaceInfo faceInfo, FaceFeature feature) {
        if (!initialised) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        if (!isNv21(nv21, width, height) || faceInfo == null || feature == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        Rect rect = faceInfo.getRect();
        if (rect.isEmpty() || rect.left < 0 || rect.top < 0 || rect.right > width || rect.bottom > height) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        double[] cells = new double[FEATURE_SIZE];
        for (int gy = 0; gy < FEATURE_GRID; gy++) {
            // Each cell spans at least one pixel, so rectangles smaller than the grid still work.
            int y0 = rect.top + gy * rect.height() / FEATURE_GRID;
            int y1 = Math.max(y0 + 1, rect.top + (gy + 1) * rect.height() / FEATURE_GRID);
            for (int gx = 0; gx < FEATURE_GRID; gx++) {
                int x0 = rect.left + gx * rect.width() / FEATURE_GRID;
                int x1 = Math.max(x0 + 1, rect.left + (gx + 1) * rect.width() / FEATURE_GRID);
                long sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        sum += nv21[y * width + x] & 0xff;
                    }
                }
                cells[gy * FEATURE_GRID + gx] = (double) sum / ((y1 - y0) * (x1 - x0));
            }
        }
        double mean = 0;
        for (double c : cells) {
            mean += c;
        }
        mean /= FEATURE_SIZE;
        double var = 0;
        for (double c : cells) {
            var += (c - mean) * (c - mean);
        }
        double deviation = Math.sqrt(var / FEATURE_SIZE);
        byte[] data = new byte[FEATURE_SIZE];
        for (int i = 0; i < FEATURE_SIZE; i++) {
            double z = deviation > 0 ? (cells[i] - mean) / deviation : 0;
            data[i] = (byte) Math.max(-127, Math.min(127, Math.round(z * FEATURE_SCALE)));
        }
        feature.setFeatureData(data);
        return ErrorInfo.MOK;
    }

    // NV21 needs even sides and a Y plane followed by a VU plane half its size.
    private static boolean isNv21(byte[] data, int width, int height) {
        return data != null && width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0
                && data.length >= (long) width * height * 3 / 2;
    }
}
