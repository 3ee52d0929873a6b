/*
 * Tests the settings screen opened from the launcher grid after the service has loaded config,
 * users and buses. One test checks the device number and version, saves the camera, card, hand and
 * location choices to PrefsHelper, and sees them read back on reopen; it also checks the
 * unuploaded-record count refreshing through EventBus events. The other uses a terminal without
 * location or face rows and checks that a user-type sync keeps the previous type when the stub
 * answers with an error. open must precede reopen, which starts whatever activity intent the grid
 * tap queued.
 */
package com.oblenix.base.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.R;
import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.base.bean.event.RefreshFaceCountEvent;
import com.oblenix.base.bean.event.StartHandUpAttEvent;
import com.oblenix.base.ui.view.CustomGridView;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.pickup.faze.AppHarness;
import com.oblenix.pickup.faze.FaceMainActivity;
import com.blankj.utilcode.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The user-sync endpoint whose requests SchoolServer.hits counts.
     */
    private static final String USERS = "terminal/issue/issuePersonnel";
    /**
     * Every opened settings screen, so tearDown can unregister each one from EventBus.
     */
    private final List<SettingActivity> screens = new ArrayList<>();
    private FaceMainActivity main;
    private SettingActivity screen;

    @After
    public void tearDown() {
        for (SettingActivity s : screens) {
            EventBus.getDefault().unregister(s);   // the screen never unregisters itself
        }
        AppHarness.tearDown();
    }

    /** Main screen, service done with config, users and buses, then the settings entry. */
    private void open(String serial) {
        AppHarness.serve(serial);
        main = AppHarness.launch();
        AppHarness.startService();
        // isHandAllUserNow going false is taken as the user sync having finished; all three
        // conditions must hold before the grid is tapped.
        AppHarness.waitFor(() -> PrefsHelper.getInstance().hasConfig() && !BaseApplication.getMainApp().isHandAllUserNow
                && !PrefsHelper.getInstance().getCarsByNew().isEmpty());
        // Grid row 2 queues the settings screen's intent.
        Ui.clickRow((CustomGridView) main.findViewById(R.id.grid), 2, R.id.menu_aciont_item);
        reopen();
    }

    private void reopen() {
        // Starts the intent the tap queued through AppHarness.start, so the harness closes this
        // screen at teardown.
        screen = AppHarness.start(SettingActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        screens.add(screen);
    }

    private String right(int row) {
        return Ui.text(screen.findViewById(row), R.id.tv_right_des);
    }

    private String title(int row) {
        return Ui.text(screen.findViewById(row), R.id.tv_title);
    }

    private int shown(int row) {
        return screen.findViewById(row).getVisibility();
    }

    /** Taps the row, then the sheet's first or second choice. */
    private void choose(int row, int action) {
        // Tapping rl_parent opens the row's choice sheet, whose button is then taken from the
        // latest dialog.
        AppHarness.click(screen.findViewById(row).findViewById(R.id.rl_parent));
        AppHarness.click(Ui.dialog().findViewById(action));
    }

    @Test
    public void showsDeviceAndVersionSavesChoicesAndRefreshesCounts() {
        open(SchoolServer.SN_FACE);
        assertEquals(SchoolServer.SN_FACE, right(R.id.setting_device_no));
        // A non-empty version keeps the suffix check below from passing on a bare " V".
        assertFalse(AppUtils.getAppVersionName().isEmpty());
        assertTrue(Ui.text(screen, R.id.tv_version).endsWith(" V" + AppUtils.getAppVersionName()));
        // A face terminal shows the hand row and the three face-sync rows.
        for (int row : new int[]{R.id.setting_tack_hand, R.id.setting_need_sys_face, R.id.setting_has_sys_face, R.id.setting_fail_sys_face}) {
            assertEquals(View.VISIBLE, shown(row));
        }
        assertEquals("后置摄像头", right(R.id.setting_camera_front_back));
        assertEquals("打开", right(R.id.setting_tack_card));
        assertEquals("关闭", right(R.id.setting_location));
        // action_1 selects the front camera, while action_2 turns card and hand off, as the
        // preferences below and the reopened rows confirm.
        choose(R.id.setting_camera_front_back, R.id.action_1);
        choose(R.id.setting_tack_card, R.id.action_2);
        choose(R.id.setting_tack_hand, R.id.action_2);
        AppHarness.click(screen.findViewById(R.id.setting_location).findViewById(R.id.rl_parent));
        // Row 0 of the location list picks the all-day bus, and the launcher's bar follows the
        // choice.
        Ui.clickRow((ListView) Ui.dialog().findViewById(R.id.list_data), 0, R.id.ll_parent);
        assertTrue(PrefsHelper.getInstance().getValue("key_camera_front_back", false));
        assertFalse(PrefsHelper.getInstance().getValue("key_card_tack", true));
        assertFalse(PrefsHelper.getInstance().getValue("key_hand_tack", true));
        assertEquals(SchoolServer.BUS_ALL_DAY, PrefsHelper.getInstance().getValue("key_car_beans_id", -1));
        assertEquals("1号校车", Ui.text(main, R.id.tv_location));

        // Finishing and reopening from the grid shows that each row is read back from the stored
        // preferences.
        screen.finish();
        Ui.clickRow((CustomGridView) main.findViewById(R.id.grid), 2, R.id.menu_aciont_item);
        reopen();
        assertEquals("前置摄像头", right(R.id.setting_camera_front_back));
        assertEquals("关闭", right(R.id.setting_tack_card));
        assertEquals("关闭", right(R.id.setting_tack_hand));
        assertEquals("1号校车", right(R.id.setting_location));
        // The location row's ll_location part is shown once a bus is chosen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setting_location).findViewById(R.id.ll_location).getVisibility());

        AppHarness.waitFor(() -> title(R.id.setting_unup_record).equals("未上传记录: 0"));
        assertEquals("在职教师: 1", title(R.id.setting_teacher_on_job));
        // A 500 answer keeps the saved record unuploaded, so the count can rise to 1.
        SchoolServer.answerStatus("terminal/attendance", 500);   // the service's timer uploads nothing
        // Saves an empty attendance record to the database.
        new AttendanceInfoBean().save();
        // The screen is subscribed on EventBus, so this event makes it recount.
        EventBus.getDefault().post(new RefreshFaceCountEvent());
        AppHarness.waitFor(() -> title(R.id.setting_unup_record).equals("未上传记录: 1"));
        // Restores normal answers so the next upload succeeds.
        SchoolServer.reset();
        EventBus.getDefault().post(new StartHandUpAttEvent());   // uploaded, then UpOKEvent
        AppHarness.waitFor(() -> title(R.id.setting_unup_record).equals("未上传记录: 0"));
    }

    @Test
    public void noLocationNoFaceTerminalAndUserTypeSyncRevertsOnFailure() {
        open(SchoolServer.SN_NO_LOCATION);
        // Without location the launcher's bar stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.tv_location).getVisibility());
        for (int row : new int[]{R.id.setting_tack_hand, R.id.setting_need_sys_face, R.id.setting_has_sys_face, R.id.setting_fail_sys_face}) {
            assertEquals(View.GONE, shown(row));
        }
        assertEquals("未开通，请联系服务商开通", right(R.id.setting_location));
        AppHarness.click(screen.findViewById(R.id.setting_location).findViewById(R.id.rl_parent));
        // With location not enabled the row opens no dialog.
        assertNull(Ui.dialog());

        assertEquals("校车学生", right(R.id.setting_user));
        // Baseline count, because open already synced users once.
        int asked = SchoolServer.hits(USERS);
        // action_2 switches to all students and starts a sync shown by a ProgressDialog.
        choose(R.id.setting_user, R.id.action_2);
        Dialog loading = Ui.dialog();
        assertTrue(loading instanceof ProgressDialog);
        // Waits for exactly one more user request and the progress dialog closing.
        AppHarness.waitFor(() -> SchoolServer.hits(USERS) == asked + 1 && !loading.isShowing());
        // All students is stored as 1; reading with a default of 2 keeps a missing key from
        // passing.
        assertEquals(1, PrefsHelper.getInstance().getValue("key_user_type", 2));
        assertEquals("全校学生", right(R.id.setting_user));

        SchoolServer.answerStatus(USERS, 500);
        // The switch back to bus students fails, so the stored type stays at 1.
        choose(R.id.setting_user, R.id.action_1);
        AppHarness.waitFor(() -> !loading.isShowing());
        assertEquals(1, PrefsHelper.getInstance().getValue("key_user_type", 2));
        assertEquals("全校学生", right(R.id.setting_user));
        // a failed sync that changed no type keeps it
        for (int button : new int[]{R.id.tv_getAll, R.id.tv_clear_getAll}) {
            // Each button triggers one more user sync, which also fails.
            AppHarness.click(screen.findViewById(button));
            AppHarness.waitFor(() -> !loading.isShowing());
            assertEquals(1, PrefsHelper.getInstance().getValue("key_user_type", 2));
            assertEquals("全校学生", right(R.id.setting_user));
        }
        // Four requests since the baseline: the successful switch, the failed switch, and the two
        // buttons.
        assertEquals(asked + 4, SchoolServer.hits(USERS));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));   // no input device
    }
}
