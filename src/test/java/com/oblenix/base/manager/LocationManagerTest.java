/*
 * Exercises bus-position sharing: GPS fixes become LocationUpNewBean rows, which are posted to the
 * saveBusPosition endpoint and deleted once accepted. start binds a bus terminal, runs the service
 * the launcher asked for and picks a bus with sharing on. fix moves the manager's private save and
 * post stamps back by reflection, because the manager reads real time, then simulates a GPS fix.
 * pending and settle observe the outcome through the row count and the stub server's received
 * positions. A last test checks isInDate's time-of-day comparison directly.
 */
package com.oblenix.base.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.oblenix.base.bean.TerminalConfig;
import com.oblenix.base.bean.db.LocationUpNewBean;
import com.oblenix.base.utils.PrefsHelper;
import com.oblenix.pickup.faze.AppHarness;
import com.oblenix.pickup.faze.service.ZMGFaceService;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    /**
     * Endpoint path used both to script the stub server's answers and to count its hits.
     */
    private static final String POST = "terminal/busPosition/saveBusPosition";

    @After
    public void tearDown() {
        AppHarness.tearDown();
    }

    /** Bound bus terminal, config and buses fetched by the service the launcher starts; bus 21 chosen, sharing on. */
    private ServiceController<ZMGFaceService> start() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before launch, since Android's location manager needs it to
        // deliver GPS updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHarness.serve(SchoolServer.SN_BUS);
        AppHarness.launch();
        // The launcher asked Android to start the service; its intent is taken from the shadow and
        // the service is built from it, so the test holds a controller that can destroy it later.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<ZMGFaceService> service = Robolectric.buildService(ZMGFaceService.class, intent).create().startCommand(0, 1);
        // The bus list must have arrived from the stub server before a bus can be chosen from it.
        AppHarness.waitFor(() -> !PrefsHelper.getInstance().getCarsByNew().isEmpty());
        PrefsHelper.getInstance().putValue("key_car_beans_id", SchoolServer.BUS_ALL_DAY);
        // The chosen bus id and the sharing switch are plain preference values read by the
        // manager.
        PrefsHelper.getInstance().putValue("key_car_location_switch", true);
        return service;
    }

    /** Moves the last save and post stamps back (the manager reads real time), then hands a GPS fix to Android's location manager. */
    private static void fix(long ageSeconds, double lat) {
        // Both stamps move back by the same amount, and the shifts add up while nothing resets
        // them: two fix(21) calls with no post in between leave the last post 42 s back.
        for (String name : new String[]{"lastToDb", "lastToServer"}) {
            try {
                Field field = LocationManager.class.getDeclaredField(name);
                field.setAccessible(true);
                // ageSeconds * 1000 converts seconds to the milliseconds the stamps hold.
                field.setLong(LocationManager.getInstance(), field.getLong(LocationManager.getInstance()) - ageSeconds * 1000);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Runs queued main-looper work over 3 s of virtual time before the fix is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(116.4);
        // Stamped with the current elapsed realtime so the fix is a fresh one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        android.location.LocationManager lm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        // Lets the manager handle the simulated fix and start any save or post before the caller
        // checks.
        AppHarness.idle();
    }

    /**
     * Rows still waiting to be posted; a row is deleted once the server accepts it.
     */
    private static int pending() {
        return LitePal.findAll(LocationUpNewBean.class).size();
    }

    private static void settle(int posted, int pending) {
        // Waits until both counts hold at once, as posting and deleting happen asynchronously.
        AppHarness.waitFor(() -> SchoolServer.positions().size() == posted && pending() == pending);
    }

    @Test
    public void fixesFromTheServiceClientAreSavedThrottledAndPosted() throws InterruptedException {
        ServiceController<ZMGFaceService> service = start();

        fix(0, 39.9);
        settle(1, 0);
        assertEquals("21", SchoolServer.positions().get(0).get("busId").getAsString());
        assertEquals("39.9", SchoolServer.positions().get(0).get("latitude").getAsString());
        // The post carries the bus chosen in start, the fix's latitude and the bus terminal's
        // serial.
        assertEquals(SchoolServer.SN_BUS, SchoolServer.positions().get(0).get("deviceNo").getAsString());

        fix(0, 39.8);    // within 20 s of the last point: dropped
        fix(21, 39.7);   // saved, but only 21 s since the last post
        settle(1, 1);
        // From here the endpoint refuses posts, so rows must survive a failed send.
        SchoolServer.answerCode(POST, 500);
        Thread.sleep(1000);   // rows are keyed by createTime, to the second
        fix(21, 39.6);   // 42 s since the last post: posted, refused, both rows stay
        // Waits for the refused post itself before checking that both rows are still pending.
        AppHarness.waitFor(() -> SchoolServer.hits(POST) == 2);
        settle(1, 2);

        SchoolServer.reset();
        PrefsHelper.getInstance().putValue("key_car_location_switch", false);
        fix(21, 39.5);   // sharing off: nothing saved, pending rows still sent
        settle(3, 0);

        service.destroy();
        // Destroying the service also turned the sharing switch off.
        assertFalse(PrefsHelper.getInstance().getValue("key_car_location_switch", true));
        // Sharing is switched back on so that only the stopped location client can explain why no
        // row appears.
        PrefsHelper.getInstance().putValue("key_car_location_switch", true);
        fix(31, 39.4);   // client stopped: no fix arrives
        assertEquals(0, pending());
        assertEquals(3, SchoolServer.hits(POST));
    }

    @Test
    public void noPointWhenUnboundLocationOffNoBusOrNoPathAndMainScreenSendsPending() {
        ServiceController<ZMGFaceService> service = start();
        PrefsHelper prefs = PrefsHelper.getInstance();
        TerminalConfig config = prefs.getTerminalConfig();
        config.setBindFlag(false);
        prefs.setTerminalConfig(config);
        fix(21, 1);
        config.setBindFlag(true);
        // The config is written back through the preferences each time so the manager reads the
        // change.
        config.setOpenLocalhost(false);
        prefs.setTerminalConfig(config);
        fix(21, 2);
        config.setOpenLocalhost(true);
        prefs.setTerminalConfig(config);
        prefs.putValue("key_car_beans_id", -1);
        fix(21, 3);
        prefs.putValue("key_car_beans_id", SchoolServer.BUS_NO_PATH);
        fix(21, 4);
        assertEquals(0, pending());
        assertEquals(0, SchoolServer.hits(POST));

        prefs.putValue("key_car_beans_id", SchoolServer.BUS_ALL_DAY);
        // A refused post leaves its row pending for the next sender.
        SchoolServer.answerCode(POST, 500);
        fix(21, 5);
        // The refused post must have happened before the server is reset for the main screen's
        // attempts.
        AppHarness.waitFor(() -> SchoolServer.hits(POST) == 1);
        SchoolServer.reset();
        SchoolServer.answerStatus(POST, 200);   // an empty body: the row stays
        AppHarness.launch();   // installCheck
        AppHarness.waitFor(() -> SchoolServer.hits(POST) == 2);
        SchoolServer.reset();
        AppHarness.launch();
        // With default answers the main screen's launch posts the pending row and it is deleted.
        settle(1, 0);
        service.destroy();
    }

    @Test
    public void isInDateComparesTimeOfDayWithinOneDay() {
        LocationManager lm = LocationManager.getInstance();
        // The whole day from midnight to 23:59:59 always holds now.
        assertTrue(lm.isInDate("00:00:00", "23:59:59"));
        // A range starting an hour from now does not hold now.
        assertFalse(lm.isInDate(hms(3600), hms(7200)));
        // a range past midnight that holds now is still never inside
        assertFalse(lm.isInDate(hms(-60), "00:00:00"));
        String now;
        boolean onBegin;
        boolean onEnd;
        // Repeated until the clock's second did not change during both checks, so now really is
        // the current time in both calls.
        do {
            now = hms(0);
            onBegin = lm.isInDate(now, "00:00:00");
            onEnd = lm.isInDate("23:59:59", now);
        } while (!now.equals(hms(0)));
        // A bound equal to now counts as inside: now as start with midnight as end, and now as end
        // with 23:59:59 as start.
        assertTrue(onBegin);
        assertTrue(onEnd);
    }

    private static String hms(int offsetSeconds) {
        // The time of day offset by offsetSeconds, wrapping past midnight; the 1000L keeps the
        // product a long.
        return new SimpleDateFormat("HH:mm:ss").format(new Date(new Date().getTime() + offsetSeconds * 1000L));
    }
}
