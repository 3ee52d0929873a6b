/*
 * Drives the terminal's background service against the stub school server and checks what it
 * stores: the terminal config in preferences, users and cards in the LitePal tables, and bus lines
 * and buses in the preference cache. Every test calls start, which serves a serial, captures
 * posted events into log, launches the app and starts the service. The work runs off the test
 * thread, so each check polls with AppHarness.waitFor. The count of SysStatusEvents serves as a
 * sync counter: the n-th event ends the n-th user sync.
 */
package com.oblenix.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.bean.BusCarBean;
import com.oblenix.base.bean.CarLineBean;
import com.oblenix.base.bean.TerminalConfig;
import com.oblenix.base.bean.db.CardUser;
import com.oblenix.base.bean.db.User;
import com.oblenix.base.bean.event.GetBusNewEvent;
import com.oblenix.base.bean.event.StartGetAllUserEvent;
import com.oblenix.base.bean.event.SysStatusEvent;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.pickup.faze.AppHarness;
import com.oblenix.pickup.faze.service.ZMGFaceService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import stubserver.SchoolServer;

/** Jobs 2, 3 and 4: config, users and cards, lines and buses, as the launcher's service fetches them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSyncTest {

    /**
     * Event capture shared with awaitSync; start sets it, so it is null until a test has called
     * start.
     */
    private AppHarness.EventLog log;

    /**
     * Runs after every test, including failed ones, so each test begins from the harness state
     * that tearDown leaves.
     */
    @After
    public void tearDown() {
        AppHarness.tearDown();
    }

    /**
     * The order matters: the serial is served before anything runs, and events() is taken before
     * launch, so events posted while the app starts can appear in log.
     */
    private ZMGFaceService start(String serial) {
        AppHarness.serve(serial);
        log = AppHarness.events();
        AppHarness.launch();
        return AppHarness.startService();
    }

    /** Waits for the n-th user sync to end and its card table to hold the expected rows. */
    private void awaitSync(int n, int cards) {
        // All three conditions must hold together. For example, awaitSync(1, 9) needs the first
        // SysStatusEvent, the busy flag cleared and nine card rows. Waiting for the flag matters
        // because a new sync request that arrives while the flag is still set starts no sync.
        AppHarness.waitFor(() -> log.of(SysStatusEvent.class).size() == n
                && !BaseApplication.getMainApp().isHandAllUserNow && LitePal.findAll(CardUser.class).size() == cards);
    }

    private static TreeSet<String> userIds() {
        // The sorted set lets the test compare IDs without regard to row order, and it merges
        // repeated IDs, so a row count has to be checked separately.
        TreeSet<String> ids = new TreeSet<>();
        for (User u : LitePal.findAll(User.class)) {
            ids.add(u.getUserId());
        }
        return ids;
    }

    @Test
    public void boundSerialStoresConfigAndStartsSyncs() {
        // Collects everything the "ZMG-JOE-" logger writes while the service binds and syncs, so
        // the text can be searched afterwards.
        ByteArrayOutputStream httpLog = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(httpLog, new SimpleFormatter());
        Logger.getLogger("ZMG-JOE-").addHandler(handler);
        start(SchoolServer.SN_BUS);
        AppHarness.waitFor(() -> PrefsHelper.getInstance().hasConfig());

        TerminalConfig config = PrefsHelper.getInstance().getTerminalConfig();
        assertEquals(SchoolServer.SN_BUS, config.getDeviceSn());
        assertEquals(SchoolServer.SCHOOL_ID, config.getSchoolId());
        // Each of the three fetches (users, bus lines, positions) must happen exactly once after a
        // single start.
        AppHarness.waitFor(() -> SchoolServer.hits(CommenConstants.URL_FIDALLPADUSER_NEW) == 1
                && SchoolServer.hits(CommenConstants.URL_TERMINALBUSPATH) == 1
                && SchoolServer.hits(CommenConstants.URL_FINDPOSITIONPATH) == 1);
        // StreamHandler buffers its output, so it is flushed before the text is read. The handler
        // is then removed so it does not keep collecting in later tests.
        handler.flush();
        Logger.getLogger("ZMG-JOE-").removeHandler(handler);
        assertFalse(httpLog.toString(), httpLog.toString().contains("bindFlag"));   // no bodies in a release build's log
    }

    @Test
    public void usersAndCardsFollowUserType() {
        start(SchoolServer.SN_BUS);
        // With the default user type, the first sync leaves nine card rows.
        awaitSync(1, 9);
        // type 2 (the default): teachers and the pupils who ride a bus
        assertEquals(new TreeSet<>(List.of("s3001", "s3002", "s3003", "s3005", SchoolServer.TEACHER,
                SchoolServer.TEACHER_LEFT)), userIds());
        assertTrue(log.of(SysStatusEvent.class).get(0).isOk());
        // A stopped card is still stored. It keeps its owner and has status 2, so the card screen
        // can refuse it with its own reason.
        CardUser stopped = LitePal.where("cpuNo=?", SchoolServer.CARD_STOPPED).findFirst(CardUser.class);
        assertEquals(SchoolServer.PUPIL, stopped.getUserId());
        assertEquals(2, stopped.getStatus());

        // the settings screen switches to the whole school and asks for a sync
        PrefsHelper.getInstance().putValue("key_user_type", 1);
        // Posting this event starts the second sync, which reads the new type 1.
        EventBus.getDefault().post(new StartGetAllUserEvent());
        // The whole-school sync adds the pupil who does not ride a bus, raising the card rows from
        // nine to ten.
        awaitSync(2, 10);
        assertTrue(userIds().contains(SchoolServer.PUPIL_NOT_RIDING));
        // The teacher is in both syncs, yet only one row is expected, so the second sync must not
        // append duplicate users.
        assertEquals(1, LitePal.where("userId=?", SchoolServer.TEACHER).find(User.class).size());
        assertTrue(log.of(SysStatusEvent.class).get(1).isOk());
    }

    /** Reads the cache when GetBusNewEvent arrives, as the main screen's location bar does. */
    public static class BusReader {
        /**
         * Sizes of the bus cache, read inside the subscriber, so each entry shows the cache as it
         * was when the event arrived.
         */
        final List<Integer> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(GetBusNewEvent event) {
            seen.add(PrefsHelper.getInstance().getCarsByNew().size());
        }
    }

    @Test
    public void linesAndBusesAreCached() throws InterruptedException {
        BusReader reader = new BusReader();
        // Registered before the service starts, so the first GetBusNewEvent is not missed.
        EventBus.getDefault().register(reader);
        ZMGFaceService service;
        try {
            service = start(SchoolServer.SN_BUS);
            AppHarness.waitFor(() -> !reader.seen.isEmpty() && PrefsHelper.getInstance().getCarLines() != null);
        } finally {
            // Unregistered in finally, so a failed wait does not leave this subscriber on the
            // default bus for later tests.
            EventBus.getDefault().unregister(reader);
        }
        // Exactly one event is expected, and the cache already held four buses when it was
        // delivered.
        assertEquals(List.of(4), reader.seen);
        List<CarLineBean> lines = PrefsHelper.getInstance().getCarLines();
        assertEquals(List.of(SchoolServer.LINE_ALL_DAY, SchoolServer.LINE_EARLY, SchoolServer.LINE_EMPTY),
                List.of(lines.get(0).getPathId(), lines.get(1).getPathId(), lines.get(2).getPathId()));
        BusCarBean bus = PrefsHelper.getInstance().getCarsByNew().get(0);
        assertEquals(SchoolServer.BUS_ALL_DAY, bus.getBusId());
        assertEquals("凌晨线路", bus.getBusPath().get(1).getPathName());

        // empty bodies for the next fetch keep both caches
        awaitSync(1, 9);   // else the restart finds the first user sync still running and starts none
        // From now on, both endpoints answer 200 with an empty body.
        SchoolServer.answerStatus(CommenConstants.URL_TERMINALBUSPATH, 200);
        SchoolServer.answerStatus(CommenConstants.URL_FINDPOSITIONPATH, 200);
        // Calls the service as the launcher would on a second start (start ID 2), which fetches
        // users, lines and buses again.
        service.onStartCommand(null, 0, 2);
        awaitSync(2, 9);
        AppHarness.waitFor(() -> SchoolServer.hits(CommenConstants.URL_FINDPOSITIONPATH) == 2);
        // The wait above only shows that the request reached the server. The pause and idle let
        // the app handle the empty reply before the checks, otherwise the checks could pass before
        // anything was processed.
        Thread.sleep(300);
        AppHarness.idle();
        // The empty reply leaves the earlier three lines and four buses in place.
        assertEquals(3, PrefsHelper.getInstance().getCarLines().size());
        assertEquals(4, PrefsHelper.getInstance().getCarsByNew().size());
    }

    @Test
    public void unboundOrUnknownSerialClearsConfig() {
        ZMGFaceService service = start(SchoolServer.SN_BUS);
        AppHarness.waitFor(() -> PrefsHelper.getInstance().hasConfig());
        awaitSync(1, 9);
        // the launcher starts the service again after the terminal's binding changed at the server
        for (String serial : new String[]{SchoolServer.SN_UNBOUND, SchoolServer.SN_BUS, SchoolServer.SN_UNKNOWN}) {
            ZMGFileUtil.setDeviceId(serial);
            service.onStartCommand(null, 0, 2);
            // The wait holds only when config exists for SN_BUS and is absent for both other
            // serials.
            AppHarness.waitFor(() -> PrefsHelper.getInstance().hasConfig() == serial.equals(SchoolServer.SN_BUS));
        }
        // Rebinding to SN_BUS started a second user sync, and the card table still holds nine
        // rows.
        awaitSync(2, 9);
        EventBus.getDefault().post(new StartGetAllUserEvent());
        // The refusal is read straight after the post with no wait, so the test expects it to be
        // posted before post returns.
        SysStatusEvent refused = log.of(SysStatusEvent.class).get(2);
        assertEquals("无配置信息", refused.getMsg());
        assertFalse(refused.isOk());
        // Only the two real syncs reached the users endpoint; the refused request sent nothing.
        assertEquals(2, SchoolServer.hits(CommenConstants.URL_FIDALLPADUSER_NEW));
    }

    @Test
    public void failedSyncReportsAndClearsFlag() {
        start(SchoolServer.SN_BUS);
        awaitSync(1, 9);
        // Three failure modes follow, each as its own sync: an HTTP 500, a 500 code inside the
        // body, and a 200 with an empty body. In every case the card rows must stay at nine.
        SchoolServer.answerStatus(CommenConstants.URL_FIDALLPADUSER_NEW, 500);
        EventBus.getDefault().post(new StartGetAllUserEvent());
        awaitSync(2, 9);
        // Clears the previous override before the next one is set.
        SchoolServer.reset();
        SchoolServer.answerCode(CommenConstants.URL_FIDALLPADUSER_NEW, 500);
        EventBus.getDefault().post(new StartGetAllUserEvent());
        awaitSync(3, 9);
        SchoolServer.reset();
        SchoolServer.answerStatus(CommenConstants.URL_FIDALLPADUSER_NEW, 200);   // an empty body
        EventBus.getDefault().post(new StartGetAllUserEvent());
        awaitSync(4, 9);

        // Events two to four are the three failed syncs; the first was the good sync at start.
        for (SysStatusEvent failed : log.of(SysStatusEvent.class).subList(1, 4)) {
            assertFalse(failed.isOk());
            assertEquals("获取用户信息失败", failed.getMsg());
        }
        // After three failed syncs, the user table is expected to still hold 8 rows.
        assertEquals(8, LitePal.findAll(User.class).size());
        SchoolServer.reset();
        // With the stub back to normal, a fifth sync succeeds, so none of the failures left the
        // busy flag stuck.
        EventBus.getDefault().post(new StartGetAllUserEvent());
        awaitSync(5, 9);
        assertTrue(log.of(SysStatusEvent.class).get(4).isOk());
    }
}
