package com.oblenix.pickup.faze;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;

import com.oblenix.base.CommenConstants;
import com.oblenix.base.inter.OnMultiClickListener;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.pickup.faze.service.ZMGFaceService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.SchoolServer;

/**
 * Joins the app as the system would under Robolectric: points it at the school server replacement,
 * gives the device a serial, launches the launcher, starts the service it asked for, and pumps the
 * main looper while background threads finish. tearDown destroys what was started.
 */
public final class AppHarness {

    private static final List<Runnable> teardown = new ArrayList<>();

    /** Manager singletons keep state between tests in one sandbox; each test starts them anew. */
    private static final String[] SINGLETONS = {
            "com.oblenix.base.manager.TtsManager", "com.oblenix.base.manager.LocationManager",
            "com.oblenix.base.manager.OssManager", "com.oblenix.base.manager.OssAndAttendanceManager",
            "com.oblenix.base.manager.KeepLiveManager", "com.oblenix.base.manager.ZmgBlueToothManager",
            "com.oblenix.base.ui.view.cardcamera.CameraInterface", "com.oblenix.pickup.faze.faceserver.FaceServer",
            "com.oblenix.pickup.faze.manager.FaceActiveManager", "com.oblenix.pickup.faze.manager.ZmgFaceManager"};

    public static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH_CONNECT"};

    public static void serve(String serial) {
        // utilcode keeps the first test's Application; a device has only one.
        Utils.init(RuntimeEnvironment.getApplication());
        // An exception that reaches the main thread's handler (RxJava hands it there) ends the app
        // on a device; here it ends the test.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            throw new AssertionError("app crashed", e);
        });
        String url = SchoolServer.start();
        CommenConstants.URL_BASE_1 = url;
        CommenConstants.URL_BASE_2 = url;
        ZMGFileUtil.setDeviceId(serial);
        for (String name : SINGLETONS) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType().getName().equals(name)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static FaceMainActivity launch() {
        FaceMainActivity main = start(FaceMainActivity.class, null);
        // The speech engine reports ready, as a device's does; Robolectric's never calls onInit.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return main;
    }

    /** Starts a screen as the system does for the intent; tearDown closes it. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        teardown.add(() -> controller.pause().stop().destroy());
        return controller.get();
    }

    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** A user's tap: past the 500 ms guard that every OnMultiClickListener shares (it reads real time). */
    public static void click(View view) {
        ReflectionHelpers.setStaticField(OnMultiClickListener.class, "lastClickTime", 0L);
        view.performClick();
        idle();
    }

    /** The text of the latest toast (utilcode's toasts carry it in their own view). */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts the service the launcher asked for. */
    public static ZMGFaceService startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<ZMGFaceService> controller = Robolectric.buildService(ZMGFaceService.class, intent).create().startCommand(0, 1);
        teardown.add(controller::destroy);
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while network and database threads work. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 750; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    public static EventLog events() {
        EventLog log = new EventLog();
        EventBus.getDefault().register(log);
        teardown.add(() -> EventBus.getDefault().unregister(log));
        return log;
    }

    public static void tearDown() {
        // Database work a sync left on utilcode's pool would otherwise write into the next test's database.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadUtils.getCachedPool();
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        Collections.reverse(teardown);
        for (Runnable runnable : teardown) {
            runnable.run();
        }
        teardown.clear();
        idle();
        SchoolServer.stop();
    }

    /** Every event the app posts, in order. */
    public static class EventLog {
        public final List<Object> events = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onEvent(Object event) {
            events.add(event);
        }

        @SuppressWarnings("unchecked")
        public <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<>();
            synchronized (events) {
                for (Object event : events) {
                    if (type.isInstance(event)) {
                        found.add((T) event);
                    }
                }
            }
            return found;
        }
    }
}
