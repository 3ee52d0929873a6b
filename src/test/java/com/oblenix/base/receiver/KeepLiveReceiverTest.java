/*
 * Checks the keep-alive path: while the main screen is alive, a screen-off broadcast starts the
 * one-pixel KeepLiveActivity and screen-on finishes it; once the main screen is destroyed,
 * screen-off starts nothing. The screen helper sends a broadcast, runs queued work and returns the
 * next activity Android was asked to start, or null. A second test sends a broadcast straight to
 * SysBroadcastReceiver and reads its log line.
 */
package com.oblenix.base.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.oblenix.base.CommenConstants;
import com.oblenix.base.ui.activity.KeepLiveActivity;
import com.oblenix.pickup.faze.AppHarness;
import com.oblenix.pickup.faze.FaceMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class KeepLiveReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent screen(String action) {
        app.sendBroadcast(new Intent(action));
        AppHarness.idle();
        // Null when the broadcast started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void screenOffStartsTheOnePixelActivityAndScreenOnFinishesIt() {
        // An unbound terminal is enough for the main screen to register its screen receiver.
        AppHarness.serve(SchoolServer.SN_UNBOUND);
        ActivityController<FaceMainActivity> main = Robolectric.buildActivity(FaceMainActivity.class).setup();
        // Drops the activities the main screen started during setup, so screen returns only what
        // the broadcast caused.
        shadowOf(app).clearNextStartedActivities();
        Intent started = screen(Intent.ACTION_SCREEN_OFF);
        assertEquals(KeepLiveActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<KeepLiveActivity> pixel = Robolectric.buildActivity(KeepLiveActivity.class, started).setup();
        // The keep-alive window is one pixel wide.
        assertEquals(1, pixel.get().getWindow().getAttributes().width);
        // Screen-on starts nothing new but finishes the one-pixel activity.
        assertNull(screen(Intent.ACTION_SCREEN_ON));
        assertTrue(pixel.get().isFinishing());
        pixel.destroy();

        main.destroy();   // the main screen takes its receiver with it
        assertNull(screen(Intent.ACTION_SCREEN_OFF));
        AppHarness.tearDown();
    }

    @Test
    public void sysBroadcastReceiverLogsABroadcastSentToIt() {
        // The explicit component delivers the broadcast to the manifest receiver whatever its
        // action.
        app.sendBroadcast(new Intent("any").setComponent(new ComponentName(app, SysBroadcastReceiver.class)));
        AppHarness.idle();
        assertEquals("SysBroadcastReceiver--系统监控收到消息", ShadowLog.getLogsForTag(CommenConstants.TAG_KEE_LIVE).get(0).msg);
    }
}
