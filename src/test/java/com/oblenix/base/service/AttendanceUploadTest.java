/*
 * Each test launches a bound bus terminal and its service with Rx's computation scheduler replaced
 * by a TestScheduler, so the 15 s timer fires only when a test advances it. Records come from hand
 * punches, with or without a photo. upload fires the manual run and waits for it and its photo
 * chain to end. The stub server records the attendance posted, the stored objects and the hits per
 * path, which the tests compare with the rows left in LitePal and the status events logged.
 */
package com.oblenix.base.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.oblenix.base.BaseApplication;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.bean.OssBeans;
import com.oblenix.base.bean.db.AttendacePicBean;
import com.oblenix.base.bean.db.AttendanceInfoBean;
import com.oblenix.base.bean.event.StartHandUpAttEvent;
import com.oblenix.base.bean.event.SysStatusEvent;
import com.oblenix.base.bean.event.UpOKEvent;
import com.oblenix.base.bean.event.UpStatusRefreshEvent;
import com.oblenix.base.manager.OssAndAttendanceManager;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.pickup.faze.AppHarness;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.SchoolServer;

/** Jobs 5 and 6: attendance and photo upload by the launcher's service; the purge at start. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceUploadTest {

    /** Drives the service's 15 s upload timer. */
    private final TestScheduler ticks = new TestScheduler();
    /**
     * Opened in setUp before launch, so it holds every event from the start of the test.
     */
    private AppHarness.EventLog log;
    private BaseService service;

    @Before
    public void setUp() {
        // The handler is set before launch so the service's timer is built on ticks.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> ticks);
        AppHarness.serve(SchoolServer.SN_BUS);
        log = AppHarness.events();
        AppHarness.launch();
        service = AppHarness.startService();
        // Waits for the first status event and for the pass over all users to finish before tests
        // add records.
        AppHarness.waitFor(() -> !log.of(SysStatusEvent.class).isEmpty() && !BaseApplication.getMainApp().isHandAllUserNow);
        // Runs tasks already due at virtual time zero without moving the clock.
        ticks.triggerActions();
    }

    @After
    public void tearDown() {
        AppHarness.tearDown();
        // Put back after teardown so later test classes get the real computation scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(null);
    }

    /** A hand punch with a camera photo named after the person; returns the record's pic path. */
    private static String punch(String userId) throws Exception {
        File shot = new File(ZMGFileUtil.getTackPicRoot(), userId + ".jpg");
        // The photo's bytes are the user id, which the bucket check later compares.
        Files.write(shot.toPath(), userId.getBytes());
        OssAndAttendanceManager.getInstance().actionHand(userId, shot.getPath());
        // The newest row for this user, by descending id.
        return LitePal.where("member_id=?", userId).order("id desc").findFirst(AttendanceInfoBean.class).getPic();
    }

    /**
     * The upload button of the card screen: a manual run, awaited with its photo chain. The chain's
     * last pass may still be querying after the last row went, so its own busy flag is awaited.
     */
    private List<String> upload() throws Exception {
        // Count before the run, so only a new status event ends the wait.
        int runs = log.of(UpStatusRefreshEvent.class).size();
        Field busy = BaseService.class.getDeclaredField("isUpLoadOssImage");
        busy.setAccessible(true);
        // Marks the run as manual before the event that starts it.
        BaseApplication.getMainApp().isHandUpAtt = true;
        EventBus.getDefault().post(new StartHandUpAttEvent());
        AppHarness.waitFor(() -> {
            try {
                return log.of(UpStatusRefreshEvent.class).size() > runs && !busy.getBoolean(service);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The photo chain leaves no photo row behind, whether the put succeeded or was dropped.
        assertTrue(LitePal.findAll(AttendacePicBean.class).isEmpty());
        List<String> results = new ArrayList<>();
        // Every status event since setUp is returned, so each call's list also holds the earlier
        // manual runs.
        for (UpStatusRefreshEvent e : log.of(UpStatusRefreshEvent.class)) {
            results.add(e.isOk() + " " + e.getMsg());
        }
        return results;
    }

    private static List<String> sentMembers() {
        List<String> ids = new ArrayList<>();
        for (JsonObject record : SchoolServer.attendance()) {
            ids.add(record.get("member_id").getAsString());
        }
        return ids;
    }

    private static int records(String userId) {
        return LitePal.where("member_id=?", userId).find(AttendanceInfoBean.class).size();
    }

    private static int pending() {
        // Rows not yet accepted by the server.
        return LitePal.where("isUpload=0").find(AttendanceInfoBean.class).size();
    }

    @Test
    public void timerAndManualRunUploadPendingRecords() throws Exception {
        // An empty photo path gives a record without a photo.
        OssAndAttendanceManager.getInstance().actionHand(SchoolServer.PUPIL, "");
        ticks.advanceTimeBy(15, TimeUnit.SECONDS);
        AppHarness.waitFor(() -> log.of(UpOKEvent.class).size() == 1);
        assertEquals(List.of(SchoolServer.PUPIL), sentMembers());
        assertEquals(0, pending());
        // A timer run posts no status refresh events; only manual runs do.
        assertTrue(log.of(UpStatusRefreshEvent.class).isEmpty());

        OssAndAttendanceManager.getInstance().actionHand(SchoolServer.TEACHER, "");
        OssAndAttendanceManager.getInstance().actionHand(SchoolServer.PUPIL_SIBLING, "");
        // One manual run gives one result: success with a null message.
        assertEquals(List.of("true null"), upload());
        assertEquals(List.of(SchoolServer.PUPIL, SchoolServer.TEACHER, SchoolServer.PUPIL_SIBLING), sentMembers());
        assertEquals(0, pending());
        // One UpOKEvent per run, not per record: two records sent in the second run add only one.
        assertEquals(2, log.of(UpOKEvent.class).size());
    }

    @Test
    public void photoIsPutThenFileAndRowDeleted() throws Exception {
        String pic = punch(SchoolServer.PUPIL);
        // The record's pic path starts with a slash and is joined straight onto the root path.
        File file = new File(ZMGFileUtil.getRootPath() + pic);
        assertTrue(file.isFile());

        upload();
        // The object key is the pic path without its leading slash.
        assertArrayEquals(SchoolServer.PUPIL.getBytes(), SchoolServer.object(pic.substring(1)));
        assertFalse(file.exists());
        assertEquals(pic, SchoolServer.attendance().get(0).get("pic").getAsString());
    }

    @Test
    public void manualRunReportsRefusalAndMissingNetwork() throws Exception {
        OssAndAttendanceManager.getInstance().actionHand(SchoolServer.PUPIL, "");
        // A reply carrying code 500, then an HTTP 503, then an empty 200 body: each is reported as
        // the same failure.
        SchoolServer.answerCode(CommenConstants.URL_SEND_STUDENT_ATTENDANCE, 500);
        upload();
        SchoolServer.answerStatus(CommenConstants.URL_SEND_STUDENT_ATTENDANCE, 503);
        upload();
        SchoolServer.answerStatus(CommenConstants.URL_SEND_STUDENT_ATTENDANCE, 200);   // an empty body
        upload();
        ConnectivityManager network = (ConnectivityManager) BaseApplication.getMainApp()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the fourth run fails before any request, so hits stay at 3.
        shadowOf(network).setActiveNetworkInfo(null);

        // Four results, as the log keeps all four manual runs.
        assertEquals(List.of("false 服务器提交异常", "false 服务器提交异常", "false 服务器提交异常", "false 网络未连接"), upload());
        assertEquals(3, SchoolServer.hits(CommenConstants.URL_SEND_STUDENT_ATTENDANCE));
        assertTrue(SchoolServer.attendance().isEmpty());
        // The record stays pending after every failure.
        assertEquals(1, pending());
        assertTrue(log.of(UpOKEvent.class).isEmpty());
    }

    @Test
    public void credentialsAreReusedUntil20MinutesBeforeExpiry() throws Exception {
        punch(SchoolServer.PUPIL);
        upload();
        String second = punch(SchoolServer.TEACHER);
        upload();
        // Both uploads used one credentials fetch.
        assertEquals(1, SchoolServer.hits(CommenConstants.URL_GETACCREDIT));
        assertNotNull(SchoolServer.object(second));

        // the cached credentials now expire in a little over 20 minutes
        JsonObject cached = new Gson().toJsonTree(PrefsHelper.getInstance().getOssBean()).getAsJsonObject();
        // Expiry 20 min 30 s from now, in the format the cached bean holds.
        String soon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new Date().getTime() + 20 * 60_000 + 30_000));
        cached.addProperty("expiration", soon);
        PrefsHelper.getInstance().setOssBean(new Gson().fromJson(cached, OssBeans.class));
        String third = punch(SchoolServer.PUPIL_SIBLING);
        upload();
        // With that expiry the next upload fetched credentials again.
        assertEquals(2, SchoolServer.hits(CommenConstants.URL_GETACCREDIT));
        assertNotNull(SchoolServer.object(third));
        // The fresh credentials replaced the cached expiry.
        assertFalse(soon.equals(PrefsHelper.getInstance().getOssBean().getExpiration()));
    }

    @Test
    public void failedPutsCountRetriesAndFiveDropThePhoto() throws Exception {
        String pic = punch(SchoolServer.PUPIL);
        // Every put to the bucket is refused.
        SchoolServer.answerStatus(SchoolServer.BUCKET, 403);
        // The run still reports success even though the photo never arrives.
        assertEquals(List.of("true null"), upload());
        // Five attempts are made before the photo is dropped; its record is still uploaded.
        assertEquals(5, SchoolServer.hits(SchoolServer.BUCKET));
        assertNull(SchoolServer.object(pic));
        assertEquals(0, pending());
    }

    @Test
    public void startDeletesUploadedRecordsOfOtherDays() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone yesterday = TimeZone.getTimeZone("GMT-12:00");
        // GMT-12 and GMT+14 are 26 hours apart, so one instant falls on different dates: at 10:00
        // UTC it is 22:00 the day before in the first and 00:00 the day after in the second.
        TimeZone today = TimeZone.getTimeZone("GMT+14:00");
        try {
            TimeZone.setDefault(yesterday);
            OssAndAttendanceManager.getInstance().actionHand(SchoolServer.TEACHER, "");
            upload();
            TimeZone.setDefault(today);
            OssAndAttendanceManager.getInstance().actionHand(SchoolServer.PUPIL_SIBLING, "");
            upload();
            TimeZone.setDefault(yesterday);
            // Punched with yesterday's date and never uploaded, so it must survive the purge.
            OssAndAttendanceManager.getInstance().actionHand(SchoolServer.PUPIL, "");
            TimeZone.setDefault(today);

            // Runs the application start again, which purges old records.
            BaseApplication.getMainApp().onCreate();
            // The purge's checks are done once two success lines have been logged under that tag.
            AppHarness.waitFor(() -> ShadowLog.getLogsForTag("数据库校验").stream()
                    .filter(entry -> entry.msg.equals("onSuccess = ")).count() == 2);
        } finally {
            // Restored even when a step fails, so later tests keep the usual zone.
            TimeZone.setDefault(zone);
        }
        // uploaded on another day: gone; uploaded today, or still pending: kept
        assertEquals(List.of(0, 1, 1), List.of(records(SchoolServer.TEACHER), records(SchoolServer.PUPIL_SIBLING),
                records(SchoolServer.PUPIL)));
    }
}
