/*
 * Drives the launcher screen under Robolectric against the SchoolServer stub. It covers menu taps
 * gated by config and permissions, the location bar's bus choice and sharing switch, the no-buses
 * notice, the double-back exit and the bus dialog's rows. Each test calls AppHarness.serve with a
 * device serial, then launch, and only then startService, which picks up the service intent the
 * launch queued. waitFor then pumps the main looper until the service's background work shows up
 * in PrefsHelper, whose stored values, with the main field, carry state between a test's steps.
 */
package com.oblenix.base.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.oblenix.base.R;
import com.oblenix.base.bean.BusCarBean;
import com.oblenix.base.ui.view.CustomGridView;
import com.oblenix.base.ui.view.dlg.CarMainLocationSelectDialog;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.pickup.faze.AppHarness;
import com.oblenix.pickup.faze.FaceMainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by each test from AppHarness.launch and read by the menu, chooser and assertBar helpers,
     * so those helpers must run after launch.
     */
    private FaceMainActivity main;

    @After
    public void tearDown() {
        // Waits for utilcode's pool to drain, closes started screens and services in reverse order
        // and stops the stub server, so no test sees another's data.
        AppHarness.tearDown();
    }

    /**
     * Taps grid row i by asking the adapter for that row's view and clicking its menu_aciont_item
     * child; row 2 opens settings, as SettingActivityTest relies on.
     */
    private void menu(int i) {
        Ui.clickRow((CustomGridView) main.findViewById(R.id.grid), i, R.id.menu_aciont_item);
    }

    @Test
    public void menuEntriesNeedConfigAndPermissions() {
        AppHarness.serve(SchoolServer.SN_BUS);
        main = AppHarness.launch();
        // Drains activity intents from the launch so the later emptiness check counts only menu
        // taps; service intents sit in a separate queue, so startService still finds its own.
        Ui.started();
        for (int i = 0; i < 3; i++) {   // no config yet
            menu(i);
            // Each entry shows the unbound notice with this serial; assertUnregistered closes it
            // so the next tap's notice is the latest dialog.
            Ui.assertUnregistered(SchoolServer.SN_BUS);
        }
        assertTrue(Ui.started().isEmpty());

        AppHarness.startService();
        AppHarness.waitFor(() -> PrefsHelper.getInstance().hasConfig());
        // With config but no permissions granted, a tap asks for permissions instead of starting a
        // screen; denyAll answers the newest request with everything denied.
        menu(1);
        Ui.denyAll(main);
        menu(0);
        Ui.denyAll(main);
        assertTrue(Ui.started().isEmpty());

        // Grants the harness's whole PERMISSIONS list, after which each tap starts its screen
        // directly.
        AppHarness.grantAll();
        for (int i = 0; i < 3; i++) {
            menu(i);
        }
        // Ui.started sorts the names, so this compares the set of three screens, one per tap, not
        // the tap order.
        assertEquals(java.util.Arrays.asList(CardActivity.class.getName(), HandActivity.class.getName(),
                SettingActivity.class.getName()), Ui.started());   // sorted
    }

    /**
     * Opens the bus chooser by tapping the bar and returns the list inside the newest dialog; each
     * call opens a fresh dialog.
     */
    private ListView chooser() {
        AppHarness.click(main.findViewById(R.id.tv_location));
        return Ui.dialog().findViewById(R.id.list_data);
    }

    /**
     * The bottom strip must be visible exactly when status is non-null, and only then are its text
     * and switch compared; the stored switch preference, read with default false, must match on in
     * every case.
     */
    private void assertBar(String bar, String status, boolean on) {
        assertEquals(bar, Ui.text(main, R.id.tv_location));
        assertEquals(status != null, main.findViewById(R.id.ll_boottom_maion).getVisibility() == View.VISIBLE);
        if (status != null) {
            assertEquals(status, Ui.text(main, R.id.tv_location_status));
            assertEquals(on, ((Switch) main.findViewById(R.id.sw_location_status)).isChecked());
        }
        assertEquals(on, PrefsHelper.getInstance().getValue("key_car_location_switch", false));
    }

    @Test
    public void locationBarChoosesBusAndSharing() {
        AppHarness.serve(SchoolServer.SN_BUS);
        main = AppHarness.launch();
        // The bar stays hidden until the service has saved the bus list.
        assertEquals(View.GONE, main.findViewById(R.id.tv_location).getVisibility());
        AppHarness.startService();
        AppHarness.waitFor(() -> !PrefsHelper.getInstance().getCarsByNew().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_location).getVisibility());
        // The placeholder text means no bus is chosen: no strip and sharing off.
        assertBar("请选择车辆", null, false);

        Ui.clickRow(chooser(), 0, R.id.ll_parent);   // 1号校车, its line runs all day
        // Picking a bus stores its id under key_car_beans_id and switches sharing on at once.
        assertEquals(SchoolServer.BUS_ALL_DAY, PrefsHelper.getInstance().getValue("key_car_beans_id", -1));
        assertBar("1号校车", "[ 1号校车 ] 位置共享中", true);
        ((Switch) main.findViewById(R.id.sw_location_status)).setChecked(false);
        // Turning the switch off flips both the stored preference and the status text, while the
        // chosen bus stays.
        assertBar("1号校车", "[ 1号校车 ] 位置共享已停止", false);

        Ui.clickRow(chooser(), 1, R.id.ll_parent);   // 2号校车, outside its line's time
        Dialog notice = Ui.dialog();
        assertEquals("当前时间未到2号校车行驶时间无法定位", Ui.text(notice, R.id.tv_time));
        ListView lines = notice.findViewById(R.id.list_data);
        // The notice lists exactly one line, labelled with its name and its start-end times.
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("凌晨线路 03:00:00-03:00:01",
                Ui.text(lines.getAdapter().getView(0, null, lines), R.id.tv_name));
        // tv_start in the notice begins sharing despite the time window.
        AppHarness.click(notice.findViewById(R.id.tv_start));
        assertBar("2号校车", "[ 2号校车 ] 位置共享中", true);
        Ui.clickRow(chooser(), 1, R.id.ll_parent);
        // Choosing the same bus again and pressing tv_stop keeps the bus but stops sharing.
        AppHarness.click(Ui.dialog().findViewById(R.id.tv_stop));
        assertBar("2号校车", "[ 2号校车 ] 位置共享已停止", false);

        Ui.clickRow(chooser(), 2, R.id.ll_parent);   // 3号校车 has no line
        assertEquals("未添加线路，请联系管理员\n添加及校车和线路", Ui.text(Ui.dialog(), R.id.tv_time));
        // Closed first so the chooser opened next is the dialog Ui.dialog returns.
        Ui.dialog().dismiss();
        ListView buses = chooser();
        // Row 4 is the entry that turns bus location off; its text ends in a space, and the
        // comparison keeps it.
        assertEquals("关闭校车定位功能 ", Ui.text(buses.getAdapter().getView(4, null, buses), R.id.tv_name));
        Ui.clickRow(buses, 4, R.id.ll_parent);
        // The id drops to -1; reading with a default of 0 keeps a missing key from passing.
        assertEquals(-1, PrefsHelper.getInstance().getValue("key_car_beans_id", 0));
        assertBar("请选择车辆", null, false);
    }

    @Test
    public void schoolWithoutBusesGetsTheNotice() {
        AppHarness.serve(SchoolServer.SN_NO_BUSES);
        main = AppHarness.launch();
        AppHarness.startService();
        // The bar appears once the service finishes even with no buses, so its visibility is the
        // signal to wait on.
        AppHarness.waitFor(() -> main.findViewById(R.id.tv_location).getVisibility() == View.VISIBLE);
        AppHarness.click(main.findViewById(R.id.tv_location));
        // Tapping it then shows the no-buses notice instead of a chooser list.
        assertEquals("未添加校车，请联系管理员\n添加及校车和线路", Ui.text(Ui.dialog(), R.id.tv_time));
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() {
        // No service is started; the back-key handling needs only the launched screen.
        AppHarness.serve(SchoolServer.SN_UNBOUND);
        main = AppHarness.launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // touchTime is MainActivity's private field, set by reflection; moving it 3500 ms back
        // puts the last press outside the three-second window.
        Ui.set(MainActivity.class, main, "touchTime", System.currentTimeMillis() - 3500);
        main.dispatchKeyEvent(back);   // too late: the hint again
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // This press comes within three seconds of the previous one, so the screen finishes.
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    /**
     * Counts TextViews in the tree that are on screen and show exactly this text, recursing
     * through ViewGroup children; a leaf view skips the loop because its instanceof test fails.
     */
    private static int shown(View root, String text) {
        int n = root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text) ? 1 : 0;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            n += shown(((ViewGroup) root).getChildAt(i), text);
        }
        return n;
    }

    @Test
    public void startLocationDialogListsEachBusAndTheOffEntryOnce() {
        AppHarness.serve(SchoolServer.SN_BUS);
        main = AppHarness.launch();
        AppHarness.startService();
        AppHarness.waitFor(() -> !PrefsHelper.getInstance().getCarsByNew().isEmpty());
        List<BusCarBean> buses = PrefsHelper.getInstance().getCarsByNew();
        // Built straight from the stored list rather than through the bar, so every stored entry
        // is drawn.
        CarMainLocationSelectDialog dialog = new CarMainLocationSelectDialog(main, buses);
        dialog.show();
        Bus.find(dialog.getWindow().getDecorView(), "");   // laid out
        // Five entries come back for this serial.
        assertEquals(5, buses.size());
        for (BusCarBean bus : buses) {
            // Each entry's label, its name and plate joined by a space, must be shown exactly
            // once, so a missing or repeated row fails.
            assertEquals(1, shown(dialog.getWindow().getDecorView(), bus.getBusName() + " " + bus.getLicencePlate()));
        }
        dialog.dismiss();
    }
}
