/*
 * Starts the splash screen and checks that the first child of its root FrameLayout is a TextView
 * showing the app name.
 */
package com.oblenix.base.ui.activity;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oblenix.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void opensWithItsLayout() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        FrameLayout root = (FrameLayout) content.getChildAt(0);
        assertEquals(controller.get().getString(R.string.app_name), ((TextView) root.getChildAt(0)).getText().toString());
        controller.destroy();
    }
}
