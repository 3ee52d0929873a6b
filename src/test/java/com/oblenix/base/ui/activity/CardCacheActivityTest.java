/*
 * Tests the Bluetooth card screen, which is started directly once the main screen is up with the
 * adapter on or off and a chosen set of paired devices. A paired, bonded reader makes the screen
 * wait for swipes and save attendance the same way as the card screen. When Bluetooth is off, the
 * screen asks to enable it and closes if the user refuses. When no usable reader is paired, it
 * shows a notice and a button that opens the system Bluetooth settings.
 */
package com.oblenix.base.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.oblenix.base.R;
import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.pickup.faze.AppHarness;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Bus.JpegYuvImage.class)
public class CardCacheActivityTest {

    @After
    public void tearDown() {
        AppHarness.tearDown();
    }

    /** The main screen is up, Bluetooth is on or off and these devices are paired. */
    private static CardCacheActivity open(boolean on, BluetoothDevice... paired) {
        Bus.mainScreen(SchoolServer.SN_FACE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        return AppHarness.start(CardCacheActivity.class, new Intent(RuntimeEnvironment.getApplication(), CardCacheActivity.class));
    }

    /**
     * Builds a shadow device with a given name and bond state, so tests can mix bonded and bonding
     * devices.
     */
    private static BluetoothDevice device(String address, String name, int bond) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bond);
        return device;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void pairedReaderWaitsThenSwipesAsTheCardScreen() {
        // A bonded device named "SYC Bluetooth" counts as a connected reader: the waiting panel
        // shows and the notice stays hidden.
        CardCacheActivity screen = open(true, device("00:11:22:33:44:55", "SYC Bluetooth", BluetoothDevice.BOND_BONDED));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_waiting).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_notice_lay).getVisibility());
        Bus.cameraFrame(screen.findViewById(R.id.cameraView));

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));   // no input device: not the reader's
        // The key events carry the paired device's name, which marks them as input from that
        // reader.
        Bus.swipe(screen, "SYC Bluetooth", SchoolServer.CARD_PUPIL);
        AppHarness.waitFor(() -> !LitePal.where("member_id=?", SchoolServer.PUPIL).find(AttendanceInfoBean.class).isEmpty());

        assertEquals("一年级一班 张小明", text(screen, R.id.tv_name_new));
        assertEquals(Collections.singletonList("一年级一班 张小明同学"), Bus.spoken());
        String pic = LitePal.where("member_id=?", SchoolServer.PUPIL).find(AttendanceInfoBean.class).get(0).getPic();
        assertTrue(pic, pic.contains("/" + SchoolServer.PUPIL + "/"));
    }

    @Test
    public void bluetoothOffAsksToEnableAndClosesWhenRefused() {
        CardCacheActivity screen = open(false);
        assertEquals("蓝牙尚未打开", text(screen, R.id.tv_notice_1));
        // With Bluetooth off, the screen starts the system enable request for a result.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

        // Cancelling that request finishes the screen.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noPairedReaderShowsNoticeAndSettingsButton() {
        // An "SYC Bluetooth" device that is still bonding and a bonded headset: the test expects
        // neither to count as a connected reader.
        CardCacheActivity screen = open(false, device("00:11:22:33:44:56", "SYC Bluetooth", BluetoothDevice.BOND_BONDING),
                device("00:11:22:33:44:57", "Headset", BluetoothDevice.BOND_BONDED));
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The adapter is switched on before the OK result arrives, so the screen finds Bluetooth
        // enabled when it handles the result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);

        assertEquals("尚未连接蓝牙刷卡设备", text(screen, R.id.tv_notice_1));
        // With no reader, the action panel stays hidden and only the notice and connect button are
        // offered.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_action_lay).getVisibility());
        AppHarness.click(screen.findViewById(R.id.btn_connect));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
