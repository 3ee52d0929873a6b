/*
 * Launches the main activity through the harness under Robolectric, then checks the application
 * and status manager types, that the menu grid holds exactly these three titles in order, and that
 * launching started the face service.
 */
package com.oblenix.pickup.faze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.R;
import com.oblenix.pickup.faze.manager.GetStatusManager;
import com.oblenix.pickup.faze.service.ZMGFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsMenuAndStartsService() {
        FaceMainActivity activity = AppHarness.launch();

        assertTrue(BaseApplication.getMainApp() instanceof FaceApplication);
        assertTrue(BaseApplication.getMainApp().baseGetStaute instanceof GetStatusManager);
        GridView grid = activity.findViewById(R.id.grid);
        String[] titles = {"刷卡", "手动打卡", "设置"};
        assertEquals(titles.length, grid.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // A null convertView leaves the adapter no view to reuse, so each title is read from
            // its own item view.
            TextView title = grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_menu_title);
            assertEquals(titles[i], title.getText().toString());
        }
        // Takes the oldest start request recorded on the application's shadow; if nothing was
        // started it is null and the next line throws.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ZMGFaceService.class.getName(), service.getComponent().getClassName());
    }
}
