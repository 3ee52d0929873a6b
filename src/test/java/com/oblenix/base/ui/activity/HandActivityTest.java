/*
 * Tests the manual punch screen on a landscape 1280×800 layout. The screen is opened from the
 * second menu entry after the service has synced users, cards and lines from the stub school
 * server. Tests click rows through the Bus helpers to punch pupils in, with or without a photo,
 * refuse punches that must not count, switch lines, dial parents, open a face picture, and fetch
 * lines when none are cached. Each check waits for toasts or shown text, because loading and
 * saving finish after the click.
 */
package com.oblenix.base.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SchoolServer;

/**
 * The landscape size gives the list room to lay out, so the row helpers can find names that are
 * shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Bus.JpegYuvImage.class, qualifiers = "w1280dp-h800dp-land-mdpi")
public class HandActivityTest {

    @After
    public void tearDown() {
        AppHarness.tearDown();
    }

    private static List<AttendanceInfoBean> records(String memberId) {
        return LitePal.where("member_id=?", memberId).find(AttendanceInfoBean.class);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Polls until a shown view holds this exact text, since list rows appear only after the data
     * loads.
     */
    private static void shows(Activity screen, String text) {
        AppHarness.waitFor(() -> Bus.find(screen.getWindow().getDecorView(), text) != null);
    }

    /** The hand screen from the main screen, its list loaded, hand photo on or off. */
    private static HandActivity hand(boolean photo) {
        FaceMainActivity main = Bus.mainScreen(SchoolServer.SN_FACE);
        PrefsHelper.getInstance().putValue("key_hand_tack", photo);
        HandActivity hand = Bus.open(main, 1);
        shows(hand, "张小明");
        return hand;
    }

    @Test
    public void punchWithPhotoShowsTimeAndSavesRecord() {
        HandActivity hand = hand(true);
        View camera = hand.findViewById(R.id.cameraView);
        Bus.cameraFrame(camera);
        View root = hand.getWindow().getDecorView();
        // The first cached line, the all-day one, is shown by default with its 00:00 to 23:59
        // times.
        assertEquals("全天线路", text(root, R.id.tv_line));
        assertEquals("行驶时间: 00:00 - 23:59", text(root, R.id.tv_time));
        // "--" marks a pupil who has not punched yet.
        assertEquals("--", text(Bus.inRow(hand, "张小明", R.id.tv_student_time), R.id.tv_student_time));
        assertTrue(Bus.find(root, "学校东门") != null && Bus.find(root, "张小红") != null);
        hand.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));   // no input device

        AppHarness.click(Bus.inRow(hand, "张小明", R.id.tv_hand_card));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定为 张小明 手动打卡吗？", text(confirm.getWindow().getDecorView(), R.id.tv_name));
        // The confirm dialog reuses the live camera view by moving it into its own video frame.
        assertSame(camera, ((ViewGroup) confirm.findViewById(R.id.fl_video)).getChildAt(0));
        AppHarness.click(confirm.findViewById(R.id.tv_sure));
        AppHarness.waitFor(() -> "打卡成功".equals(AppHarness.toast()));

        // Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" clock time are the HH:mm part, which the
        // row shows after the punch.
        String now = records(SchoolServer.PUPIL).get(0).getClock_time().substring(11, 16);
        assertEquals(now, text(Bus.inRow(hand, "张小明", R.id.tv_student_time), R.id.tv_student_time));
        // Once the dialog closes, the camera view is back in the screen's own frame.
        assertSame(hand.findViewById(R.id.fl_parent), camera.getParent());
        String pic = records(SchoolServer.PUPIL).get(0).getPic();
        assertTrue(pic, pic.contains("/" + SchoolServer.PUPIL + "/"));
        assertTrue(new File(ZMGFileUtil.getRootPath() + pic).length() > 0);
        // Reopening the screen shows the same time, so the row reads it from saved records rather
        // than from memory.
        HandActivity again = AppHarness.start(HandActivity.class, new Intent(hand, HandActivity.class));
        shows(again, "张小明");
        assertEquals(now, text(Bus.inRow(again, "张小明", R.id.tv_student_time), R.id.tv_student_time));
    }

    @Test
    public void refusedPunchesSaveNothing() throws Exception {
        HandActivity hand = hand(false);
        // This pupil is not enrolled, so confirming gives a refusal toast and the row keeps "--".
        AppHarness.click(Bus.inRow(hand, "孙小雨", R.id.tv_hand_card));
        AppHarness.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        assertEquals("该学生未在读", AppHarness.toast());
        assertEquals("--", text(Bus.inRow(hand, "孙小雨", R.id.tv_student_time), R.id.tv_student_time));

        // Called straight on the manager with an empty photo path to check the refusal for a
        // teacher who has left.
        OssAndAttendanceManager.getInstance().actionHand(SchoolServer.TEACHER_LEFT, "");
        assertEquals("该老师已离职", AppHarness.toast());
        File photo = new File(ZMGFileUtil.getTackPicRoot(), "x.jpg");
        assertTrue(photo.createNewFile());
        // For an unknown user, the photo file passed in is deleted and no record is saved.
        OssAndAttendanceManager.getInstance().actionHand("nobody", photo.getPath());
        assertEquals("本地数据库查无此人", AppHarness.toast());
        assertFalse(photo.exists());
        assertTrue(LitePal.findAll(AttendanceInfoBean.class).isEmpty());
    }

    @Test
    public void lineDialogSavesLineOnlyWhenItsStationsLoad() {
        HandActivity hand = hand(false);
        // Choosing the early line loads its stations and pupils, and only then saves its ID, 12.
        pickLine(hand, "凌晨线路 03:00-03:00");
        shows(hand, "陈小刚");
        assertEquals("行驶时间: 03:00 - 03:00", text(hand.getWindow().getDecorView(), R.id.tv_time));
        assertEquals(12, PrefsHelper.getInstance().getValue("key_car_line_id", -1));

        pickLine(hand, "空线路 07:00-08:00");
        // An empty line gives its toast and clears the list.
        AppHarness.waitFor(() -> "线路学生信息为空".equals(AppHarness.toast()));
        assertNull(Bus.find(hand.getWindow().getDecorView(), "陈小刚"));
        // When loading stations fails, the failure toast shows and the saved line stays 12.
        SchoolServer.answerStatus(CommenConstants.URL_FINDBUSSTATIONS, 500);
        pickLine(hand, "全天线路 00:00-23:59");
        AppHarness.waitFor(() -> "获取路学生失败".equals(AppHarness.toast()));
        assertEquals(12, PrefsHelper.getInstance().getValue("key_car_line_id", -1));

        SchoolServer.reset();
        // A fresh screen starts on the saved early line and shows its pupil.
        HandActivity again = AppHarness.start(HandActivity.class, new Intent(hand, HandActivity.class));
        shows(again, "陈小刚");
    }

    /**
     * Opens the line dialog and clicks the row holding this text, which is the parent of the
     * matched TextView.
     */
    private static void pickLine(HandActivity hand, String row) {
        AppHarness.click(hand.getWindow().getDecorView().findViewById(R.id.tv_line));
        Dialog lines = ShadowDialog.getLatestDialog();
        AppHarness.click((View) Bus.find(lines.getWindow().getDecorView(), row).getParent());
    }

    @Test
    public void parentsListedFirstContactFirstAndDialed() {
        HandActivity hand = hand(false);
        AppHarness.click(Bus.inRow(hand, "张小明", R.id.ll_tel));
        AppHarness.waitFor(() -> Bus.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "张伟") != null);
        View contacts = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View first = (View) Bus.find(contacts, "张伟").getParent();
        // The first contact is labelled as such, and any other parent gets the other label.
        assertEquals("第一联系人", text(first, R.id.tv_contact));
        assertEquals("其他联系人", text((View) Bus.find(contacts, "刘丽").getParent(), R.id.tv_contact));
        AppHarness.click(first.findViewById(R.id.ll_contact));
        Intent dial = shadowOf(hand).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Clicking a contact opens the dialer with that parent's number.
        assertEquals("tel:13800000001", dial.getDataString());

        // A 200 code with no parents gives the "no contacts" toast instead of a dialog.
        SchoolServer.answerCode(CommenConstants.URL_FINDPARENTS, 200);
        AppHarness.click(Bus.inRow(hand, "张小红", R.id.ll_tel));
        AppHarness.waitFor(() -> "当前学生无联系人".equals(AppHarness.toast()));
    }

    @Test
    public void faceThumbnailOpensBigPicture() {
        HandActivity hand = hand(false);
        AppHarness.click(Bus.inRow(hand, "张小红", R.id.iv_logo));
        // A pupil without a face URL only gets a toast.
        assertEquals("用户头像为空", AppHarness.toast());
        AppHarness.click(Bus.inRow(hand, "张小明", R.id.iv_logo));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The big-picture screen receives the full URL, built from the server address plus the
        // face file path.
        assertEquals(SchoolServer.url() + "files/face/pupil_xiaoming.jpg", intent.getStringExtra("faceUrl"));

        BigImgActivity big = AppHarness.start(BigImgActivity.class, intent);
        AppHarness.waitFor(() -> ((ImageView) big.findViewById(R.id.iv_user)).getDrawable() != null);
    }

    @Test
    public void linesFromServerWhenNoneCachedAndTheirFailures() {
        FaceMainActivity main = Bus.mainScreen(SchoolServer.SN_FACE);
        // An empty cached list is treated as having no lines and gives a toast. A null cache makes
        // the screen fetch lines from the server.
        PrefsHelper.getInstance().setCarLines(new ArrayList<>());
        Bus.open(main, 1);
        assertEquals("无线路信息", AppHarness.toast());

        PrefsHelper.getInstance().setCarLines(null);
        // A 500 code from the lines endpoint gives the failure toast. After reset, the fetch
        // caches three lines and the list loads.
        SchoolServer.answerCode(CommenConstants.URL_TERMINALBUSPATH, 500);
        Bus.open(main, 1);
        AppHarness.waitFor(() -> "获取线路失败".equals(AppHarness.toast()));
        SchoolServer.reset();
        shows(Bus.open(main, 1), "张小明");
        assertEquals(3, PrefsHelper.getInstance().getCarLines().size());

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen shows its error panel.
        shadowOf(network).setActiveNetworkInfo(null);
        HandActivity offline = Bus.open(main, 1);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.ll_error).getVisibility());
    }
}
