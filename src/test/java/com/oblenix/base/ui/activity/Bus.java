package com.oblenix.base.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.R;
import com.oblenix.base.bean.db.CardUser;
import com.oblenix.base.bean.db.User;
import com.oblenix.base.ui.view.cardcamera.CameraInterface;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.pickup.faze.AppHarness;
import com.oblenix.pickup.faze.FaceMainActivity;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Test helpers for the card and hand screens: the main screen, the camera, the reader, speech. */
final class Bus {
    /** Bound face terminal, users synced by the service, permissions granted; the main screen. */
    static FaceMainActivity mainScreen(String serial) {
        AppHarness.serve(serial);
        FaceMainActivity main = AppHarness.launch();
        AppHarness.startService();
        AppHarness.waitFor(() -> !LitePal.findAll(CardUser.class).isEmpty() && !LitePal.findAll(User.class).isEmpty()
                && !BaseApplication.getMainApp().isHandAllUserNow && PrefsHelper.getInstance().getCarLines() != null);
        AppHarness.grantAll();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        return main;
    }

    /** Taps the main screen's menu entry and starts the screen it asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(FaceMainActivity main, int entry) {
        GridView grid = main.findViewById(R.id.grid);
        Ui.started();   // what the main screen started before
        AppHarness.click(grid.getAdapter().getView(entry, null, grid).findViewById(R.id.menu_aciont_item));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            return (T) AppHarness.start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the camera view's surface exist, so the camera opens, and hands it one preview frame. */
    static void cameraFrame(View cameraView) {
        ShadowSurfaceView surface = Shadow.extract(cameraView);
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getFakeSurfaceHolder());
        }
        Camera camera = CameraInterface.getInstance(cameraView.getContext()).getmCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    /** A card reader named so types the card's printed number (as synced for that cpuNo) and Enter. */
    static void swipe(Activity screen, String reader, String cpuNo) {
        List<CardUser> cards = LitePal.where("cpuNo=?", cpuNo).find(CardUser.class);
        String number = cards.isEmpty() ? cpuNo : cards.get(0).getCardNum();
        for (char c : (number + "\n").toCharArray()) {
            int code = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.keyCodeFromString("KEYCODE_" + c);
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(action, code);
                shadowOf(event).setDevice(ShadowInputDevice.makeInputDeviceNamed(reader));
                screen.dispatchKeyEvent(event);
            }
        }
    }

    /** Everything the app has spoken so far. */
    static List<String> spoken() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowTextToSpeech.getLastTextToSpeechInstance() == null ? new ArrayList<>()
                : ((ShadowTextToSpeech) Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())).getSpokenTextList();
    }

    /** The shown view holding this text, after the screen has laid out. */
    static View find(View root, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A view in the list row of the pupil with this name. */
    static View inRow(Activity screen, String name, int id) {
        View row = find(screen.getWindow().getDecorView(), name);
        while (row.getId() != R.id.rl_student_parent) {
            row = (View) row.getParent();
        }
        return row.findViewById(id);
    }

    /** The device's JPEG encoder, which Robolectric lacks: the frame's luma as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] nv21 = real.getYuvData();
            int[] argb = new int[rect.width() * rect.height()];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = 0xff000000 | (nv21[i] & 0xff) * 0x010101;
            }
            return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }
}
