/*
 * Tests the card-swipe screen, which is opened from the first menu entry of a bound face terminal
 * served by the stub school server. Bus helpers hand the camera one preview frame and type a
 * card's printed number as key events from a named input device. The tests then wait for
 * attendance rows and spoken text, and check the shown name, the speech, the saved photo, refused
 * cards, the upload and sync buttons, and two OssAndAttendanceManager checks. Native graphics and
 * the JpegYuvImage shadow let a real JPEG be written and decoded.
 */
package com.oblenix.base.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.oblenix.base.CommenConstants;
import com.oblenix.base.R;
import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.base.manager.OssAndAttendanceManager;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.pickup.faze.AppHarness;
import com.oblenix.pickup.faze.FaceMainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Bus.JpegYuvImage.class)
public class CardActivityTest {

    @After
    public void tearDown() {
        AppHarness.tearDown();
    }

    /**
     * Attendance rows are keyed by the member's user ID, so each test counts records per person.
     */
    private static List<AttendanceInfoBean> records(String memberId) {
        return LitePal.where("member_id=?", memberId).find(AttendanceInfoBean.class);
    }

    private static String text(CardActivity card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void pupilCardShowsSpeaksAndSavesPhoto() {
        CardActivity card = Bus.open(Bus.mainScreen(SchoolServer.SN_FACE), 0);
        // Without a frame, the photo step would have nothing to capture.
        Bus.cameraFrame(card.findViewById(R.id.cameraView));

        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));   // no input device: not the reader's
        // A reader named "USB RFID Reader" is accepted as a card reader.
        Bus.swipe(card, "USB RFID Reader", SchoolServer.CARD_PUPIL);
        AppHarness.waitFor(() -> records(SchoolServer.PUPIL).size() == 1 && !Bus.spoken().isEmpty());

        assertEquals("一年级一班 张小明", text(card, R.id.tv_name_new));
        assertEquals(Arrays.asList("一年级一班 张小明同学"), Bus.spoken());
        String pic = records(SchoolServer.PUPIL).get(0).getPic();
        // The saved path is relative: it begins with "/terminal/" and includes the pupil's ID as a
        // folder, and the root path is added in front to open the file.
        assertTrue(pic, pic.startsWith("/terminal/") && pic.contains("/" + SchoolServer.PUPIL + "/"));
        Bitmap photo = BitmapFactory.decodeFile(ZMGFileUtil.getRootPath() + pic);
        // The saved photo is expected to be 480 wide and 640 high.
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // No file may be left in the take-pic folder once the record is saved.
        assertEquals(0, new File(ZMGFileUtil.getTackPicRoot()).list().length);
    }

    @Test
    public void teacherCardWithPhotoOffGreetsAndSavesNoPhoto() {
        FaceMainActivity main = Bus.mainScreen(SchoolServer.SN_FACE);
        // Set before the screen opens, so the screen starts with the camera frame hidden.
        PrefsHelper.getInstance().putValue("key_card_tack", false);
        CardActivity card = Bus.open(main, 0);
        assertEquals(View.GONE, card.findViewById(R.id.fl_camera).getVisibility());

        // A device named "Bluetooth keyboard" is also accepted as a reader.
        Bus.swipe(card, "Bluetooth keyboard", SchoolServer.CARD_TEACHER);
        AppHarness.waitFor(() -> records(SchoolServer.TEACHER).size() == 1 && !Bus.spoken().isEmpty());

        assertEquals("王芳", text(card, R.id.tv_name_new));
        assertEquals(Arrays.asList("王老师 您好"), Bus.spoken());
        // With photos off, the record stores an empty path instead of null.
        assertEquals("", records(SchoolServer.TEACHER).get(0).getPic());
    }

    @Test
    public void refusedCardsSpeakTheirReasonAndSaveNothing() {
        CardActivity card = Bus.open(Bus.mainScreen(SchoolServer.SN_FACE), 0);
        Bus.cameraFrame(card.findViewById(R.id.cameraView));
        // Unknown, stopped, duplicate, a teacher who left and a pupil not enrolled: each must be
        // refused.
        String[] cards = {SchoolServer.CARD_UNKNOWN, SchoolServer.CARD_STOPPED, SchoolServer.CARD_DUPLICATE,
                SchoolServer.CARD_TEACHER_LEFT, SchoolServer.CARD_PUPIL_NOT_ENROLLED};
        for (int i = 0; i < cards.length; i++) {
            // Each swipe adds one utterance, so the i-th card is done once i + 1 texts have been
            // spoken.
            int said = i + 1;
            Bus.swipe(card, "RFID", cards[i]);
            AppHarness.waitFor(() -> Bus.spoken().size() == said);
            assertEquals("该卡未授权", text(card, R.id.tv_name_new));
            if (i == 0) {
                // The unknown card's number is shown in lower case, and no photo is kept for it.
                assertEquals(SchoolServer.CARD_UNKNOWN.toLowerCase(), text(card, R.id.tv_car_number_new));
                assertEquals(0, new File(ZMGFileUtil.getTackPicRoot()).list().length);
            }
        }

        // The stopped and duplicate cards give their own reasons. The other three share the
        // generic refusal.
        assertEquals(Arrays.asList("该卡未授权", "该卡已停用", "卡号有重复", "该卡未授权", "该卡未授权"), Bus.spoken());
        assertTrue(LitePal.findAll(AttendanceInfoBean.class).isEmpty());
    }

    @Test
    public void uploadAndSyncButtonsReachTheService() {
        FaceMainActivity main = Bus.mainScreen(SchoolServer.SN_FACE);
        PrefsHelper.getInstance().putValue("key_card_tack", false);
        CardActivity card = Bus.open(main, 0);
        // With no pending records, the upload button only shows a toast.
        AppHarness.click(card.findViewById(R.id.tv_up_record));
        assertEquals("没有待上传数据", AppHarness.toast());
        Bus.swipe(card, "USB", SchoolServer.CARD_PUPIL);
        // The button's label counts the pending records, going from 0 to 1 after one swipe.
        AppHarness.waitFor(() -> records(SchoolServer.PUPIL).size() == 1 && text(card, R.id.tv_up_record).equals("上传记录(1)"));

        // A 500 from the attendance endpoint gives the failure toast and keeps the record pending.
        SchoolServer.answerStatus(CommenConstants.URL_SEND_STUDENT_ATTENDANCE, 500);
        AppHarness.click(card.findViewById(R.id.tv_up_record));
        AppHarness.waitFor(() -> "服务器提交异常".equals(AppHarness.toast()));
        SchoolServer.reset();
        AppHarness.click(card.findViewById(R.id.tv_up_record));
        AppHarness.waitFor(() -> "同步成功".equals(AppHarness.toast()));
        AppHarness.waitFor(() -> text(card, R.id.tv_up_record).equals("上传记录(0)"));
        // The stub received the pupil's member_id in the upload.
        assertEquals(SchoolServer.PUPIL, SchoolServer.attendance().get(0).get("member_id").getAsString());

        AppHarness.click(card.findViewById(R.id.tv_user_all));
        AppHarness.waitFor(() -> "下发成功".equals(AppHarness.toast()));
    }

    @Test
    public void checkSqlTimeAndFailedCardRecord() {
        Bus.mainScreen(SchoolServer.SN_FACE);
        OssAndAttendanceManager manager = OssAndAttendanceManager.getInstance();
        // checkSqlTime("0") is expected to be false before any record exists.
        assertFalse(manager.checkSqlTime("0"));

        manager.saveFaileAttendance(SchoolServer.CARD_UNKNOWN, "takePic/x.jpg");
        List<AttendanceInfoBean> failed = LitePal.where("cpuNo=? and type=3", SchoolServer.CARD_UNKNOWN).find(AttendanceInfoBean.class);
        // The stored path gains a leading slash.
        assertEquals("/takePic/x.jpg", failed.get(0).getPic());
        // The same check turns true once the failed-card record is saved.
        assertTrue(manager.checkSqlTime("0"));

        AttendanceInfoBean old = new AttendanceInfoBean();
        old.setMember_id(SchoolServer.TEACHER);
        // The record is dated 61 seconds ago in the "yyyy-MM-dd HH:mm:ss" form, and the test
        // expects checkSqlTime to return false for it.
        old.setCreate_time2(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new Date().getTime() - 61_000)));
        old.save();
        assertFalse(manager.checkSqlTime(SchoolServer.TEACHER));
    }
}
