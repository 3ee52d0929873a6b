package com.oblenix.pickup.faze;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.utils.PrefsHelper;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.SchoolServer;

/**
 * The start command (see README): starts the school server replacement, gives the device a bound
 * serial, launches the app's launcher with the Application from the manifest, lets the service fetch
 * its config, users, lines and buses, then prints the main screen's texts and saves a screenshot to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness.serve(SchoolServer.SN_FACE);
        FaceMainActivity activity = AppHarness.launch();
        AppHarness.startService();
        AppHarness.waitFor(() -> PrefsHelper.getInstance().hasConfig()
                && !PrefsHelper.getInstance().getCarsByNew().isEmpty()
                && !BaseApplication.getMainApp().isHandAllUserNow);
        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen of " + PrefsHelper.getInstance().getTerminalConfig().getName() + ":");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
        AppHarness.tearDown();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
