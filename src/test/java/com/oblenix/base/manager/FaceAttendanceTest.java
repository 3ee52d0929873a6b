/*
 * Checks that face recognition of a teacher and of a parent with two pupils ends in spoken
 * greetings, show-user events, photos filed per person and one attendance row each. Each test runs
 * under Robolectric against the school stub server, and tearDown resets the harness afterwards.
 * The recognise helper writes a fake capture whose bytes are its own file name, hands it to
 * actionFace as a face page would, then blocks until the attendance table reaches a given total.
 * The test then compares the spoken texts, the event order, the filed bytes and each row's pic
 * path.
 */
package com.oblenix.base.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;


import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.base.bean.event.ActionShowUserEvent;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.pickup.faze.AppHarness;
import com.oblenix.pickup.faze.manager.FaceActiveManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class FaceAttendanceTest {

    /**
     * Runs after each test so the stub server and app state of one test do not leak into the next.
     */
    @After
    public void tearDown() {
        AppHarness.tearDown();
    }

    /** A face page's call for a recognised person, with a captured photo; waits for the records. */
    private static void recognise(String userId, String photo, int records) throws Exception {
        File pic = new File(ZMGFileUtil.getTackPicRoot(), photo);
        // The capture's bytes are its file name, so the filed copy can later be matched byte for
        // byte against the name alone.
        Files.write(pic.toPath(), photo.getBytes());
        OssAndAttendanceManager.getInstance().actionFace(userId, pic.getPath());
        // records is the running total for the whole test, not this call's share: the teacher
        // gives 1 row, the parent then brings it to 3, one row per pupil.
        AppHarness.waitFor(() -> LitePal.findAll(AttendanceInfoBean.class).size() == records);
        // The capture must have left the take-pic folder; its bytes are found again under the
        // filed path checked below.
        assertFalse(pic.exists());
    }

    @Test
    public void teacherAndParentOfTwoPupilsAreShownSpokenFiledAndRecorded() throws Exception {
        AppHarness.serve(SchoolServer.SN_FACE);
        AppHarness.launch();
        AppHarness.startService();
        // The photos stay in the upload folders: the object store hands out no credentials.
        SchoolServer.answerStatus("teacherPc/terminal/getOssAuthentication", 500);
        // Recognition starts only once the face manager has finished its check init; the TTS
        // shadow taken next is the last engine created up to this point.
        AppHarness.waitFor(() -> FaceActiveManager.getInstance().hasCheckInit);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The event log is opened before any recognition so that every show-user event is
        // recorded.
        AppHarness.EventLog log = AppHarness.events();

        recognise(SchoolServer.TEACHER, "t.jpg", 1);
        recognise(SchoolServer.PARENT_TWO_PUPILS, "p.jpg", 3);

        // One greeting for the teacher and one per pupil of the parent: three in all.
        AppHarness.waitFor(() -> tts.getSpokenTextList().size() == 3);
        assertEquals(Arrays.asList("王老师 您好", "一年级一班 张小明同学", "一年级2班 张小红"), tts.getSpokenTextList());
        assertEquals(Arrays.asList(SchoolServer.TEACHER, SchoolServer.PUPIL, SchoolServer.PUPIL_SIBLING),
                log.of(ActionShowUserEvent.class).stream().map(e -> e.getUser().getUserId()).collect(Collectors.toList()));
        // The filing folder is the current month as yyyyMM, e.g. 202405 in May 2024, so it is
        // computed from the same clock.
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        String[][] filed = {{SchoolServer.TEACHER, "t.jpg"}, {SchoolServer.PUPIL, "p.jpg"}, {SchoolServer.PUPIL_SIBLING, "p.jpg"}};
        for (String[] person : filed) {
            String pic = "terminal/" + month + "/" + person[0] + "/" + person[1];
            assertArrayEquals(person[1].getBytes(), Files.readAllBytes(Paths.get(ZMGFileUtil.getRootPath(), pic)));
            List<AttendanceInfoBean> rows = LitePal.where("member_id=?", person[0]).find(AttendanceInfoBean.class);
            assertEquals(1, rows.size());
            // The stored pic path is the filed path relative to the root with a leading slash.
            assertEquals("/" + pic, rows.get(0).getPic());
        }
    }
}
