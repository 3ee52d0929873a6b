/*
 * Checks that MainNewActivity's three fixed menu views follow the launcher's gating: the unbound
 * notice before config, a permission request before permissions, then one screen per tap, plus the
 * back-key hint. The screen is built with its own controller, while the launcher is launched only
 * so its queued service can fetch the config.
 */
package com.oblenix.base.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.oblenix.base.R;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.pickup.faze.AppHarness;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class MainNewActivityTest {
    private static final int[] MENUS = {R.id.menu_aciont_card, R.id.menu_aciont_hand, R.id.menu_aciont_setting};
    /**
     * Kept so tearDown can destroy this screen, which AppHarness did not start and so will not
     * close.
     */
    private ActivityController<MainNewActivity> controller;

    @After
    public void tearDown() {
        // Destroyed before the harness stops the stub server.
        controller.destroy();
        AppHarness.tearDown();
    }

    @Test
    public void fixedMenuViewsNeedConfigAndPermissions() {
        AppHarness.serve(SchoolServer.SN_BUS);
        controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        MainNewActivity screen = controller.get();
        Ui.started();
        for (int id : MENUS) {   // no config yet
            AppHarness.click(screen.findViewById(id));
            Ui.assertUnregistered(SchoolServer.SN_BUS);
        }

        AppHarness.launch();   // the launcher's service fetches the config
        // startService reads the next queued service intent, so it must follow the launch above.
        AppHarness.startService();
        AppHarness.waitFor(() -> PrefsHelper.getInstance().hasConfig());
        // Drains the launch's activity intent so the emptiness check below counts only menu taps.
        Ui.started();
        AppHarness.click(screen.findViewById(R.id.menu_aciont_card));
        Ui.denyAll(screen);
        AppHarness.click(screen.findViewById(R.id.menu_aciont_hand));
        Ui.denyAll(screen);
        assertTrue(Ui.started().isEmpty());

        AppHarness.grantAll();
        for (int id : MENUS) {
            AppHarness.click(screen.findViewById(id));
        }
        // The names come back sorted, so one start per view is checked regardless of tap order.
        assertEquals(Arrays.asList(CardActivity.class.getName(), HandActivity.class.getName(),
                SettingActivity.class.getName()), Ui.started());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));   // no input device
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    }
}
