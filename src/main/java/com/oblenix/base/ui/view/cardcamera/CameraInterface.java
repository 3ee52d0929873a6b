package com.oblenix.base.ui.view.cardcamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.oblenix.base.CommenConstants;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.base.utils.ZmgLogUtil;

/**
 * Holds the open card camera and its newest NV21 preview frame. CameraView opens and closes the
 * camera on the main thread; the capture code reads it from a worker thread.
 */
public class CameraInterface {

    private volatile static CameraInterface instance;

    /**
     * The context is not kept, so passing an activity does not leak it.
     */
    public static CameraInterface getInstance(Context context) {
        if (instance == null) {
            synchronized (CameraInterface.class) {
                if (instance == null) {
                    instance = new CameraInterface();
                }
            }
        }
        return instance;
    }

    private volatile Camera mCamera;
    private volatile byte[] nv21Take;
    // The holder the preview is shown on; only its destruction closes the camera.
    private SurfaceHolder previewHolder;

    // Without a callback buffer every frame is a new array, so keeping the reference is safe.
    private final Camera.PreviewCallback previewCallback = (data, camera) -> nv21Take = data;

    private CameraInterface() {
    }

    /**
     * The open camera, or null when no preview is running.
     */
    public Camera getmCamera() {
        return mCamera;
    }

    /**
     * The newest NV21 preview frame, sized to getParameters().getPreviewSize(), or null before the
     * first frame.
     */
    public byte[] getNv21Take() {
        return nv21Take;
    }

    /**
     * Opens the camera chosen in settings ("key_camera_front_back": true = front) and starts the
     * preview on the holder. A camera that is still open is released first.
     */
    public void doOpenCamera(SurfaceHolder holder) {
        releaseCamera();
        boolean front = PrefsHelper.getInstance().getValue("key_camera_front_back", false);
        Camera camera = null;
        try {
            camera = Camera.open(findCameraId(front));
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            camera.setPreviewCallback(previewCallback);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            mCamera = camera;
            previewHolder = holder;
        } catch (Exception e) {
            // Camera busy or missing: leave no camera open, the capture code then fails on its own.
            ZmgLogUtil.e(CommenConstants.TAG_FACE, "打开摄像头失败 " + e.getMessage());
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.release();
            }
        }
    }

    /**
     * Releases the camera if its preview is on this holder.
     */
    public void doStopCamera(SurfaceHolder holder) {
        if (holder == previewHolder) {
            releaseCamera();
        }
    }

    private void releaseCamera() {
        Camera camera = mCamera;
        mCamera = null;
        nv21Take = null;
        previewHolder = null;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }

    /**
     * First camera with the wanted facing, or camera 0 when there is none.
     */
    private static int findCameraId(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }
}
