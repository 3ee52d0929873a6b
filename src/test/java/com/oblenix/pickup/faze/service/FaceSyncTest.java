/*
 * Drives the user sync against SchoolServer with the face terminal serial. sync points the app at
 * that serial, launches the app and starts the service. The first test checks that activation is
 * refused with code 101 and that no face picture is requested, downloaded or counted. The second
 * seeds the feature and download folders with small files, syncs, and expects only files for
 * people still listed, with names as the app writes them, to survive. It then restarts the server
 * with an empty school, posts a fresh sync request and expects both folders to end up empty.
 */
package com.oblenix.pickup.faze.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblenix.base.BaseApplication;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.bean.event.StartGetAllUserEvent;
import com.oblenix.base.bean.event.SysStatusEvent;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.pickup.faze.AppHarness;
import com.oblenix.pickup.faze.faceserver.FaceServer;
import com.oblenix.pickup.faze.manager.FaceActiveManager;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class FaceSyncTest {

    @After
    public void tearDown() {
        AppHarness.tearDown();
    }

    private static void sync() {
        AppHarness.serve(SchoolServer.SN_FACE);
        AppHarness.launch();
        AppHarness.startService();
    }

    @Test
    public void faceSyncStopsAtRefusedActivation() {
        sync();
        AppHarness.waitFor(() -> AppHarness.toast() != null);
        assertEquals("人脸激活失败activeCode=101", AppHarness.toast());
        assertTrue(FaceActiveManager.getInstance().hasCheckInit);
        assertFalse(BaseApplication.getMainApp().isFaceActive);
        // hits also counts every path under files/face, so zero means no face picture was
        // requested at all.
        assertEquals(0, SchoolServer.hits("files/face"));
        assertEquals(0, new File(ZMGFileUtil.getFaceSysDown()).list().length);
        assertEquals(0, FaceServer.getInstance().getFaceNumber(BaseApplication.getMainApp()));
    }

    @Test
    public void syncPrunesFacesOfPeopleNoLongerListed() throws Exception {
        // Both prefixes end in the separator so file names can be appended directly.
        String feature = FaceServer.getInstance().getFaceServerFeatureDir() + File.separator;
        String down = ZMGFileUtil.getFaceSysDown() + File.separator;
        String[] kept = {feature + "sys_t1001_teacher_wang", down + "sys_t1001_teacher_wang.jpg",
                feature + "sys_p2001_parent_zhang", down + "sys_p2001_parent_zhang.jpg"};
        // t1002 has left, p2005's only pupil is not enrolled, s3001 is keyed by its parents.
        String[] gone = {feature + "sys_t1002_teacher_wang", feature + "sys_p2005_x",
                feature + "sys_s3001_pupil_xiaoming", down + "sys_t1002_x.jpg", down + "sys_p2001_parent_zhang.png"};
        // Every file gets the same three bytes; only the names and folders differ between kept and
        // gone.
        for (String path : kept) {
            Files.write(Paths.get(path), new byte[]{1, 2, 3});
        }
        for (String path : gone) {
            Files.write(Paths.get(path), new byte[]{1, 2, 3});
        }
        // Five feature files are written, two kept and three gone, and all five are counted
        // without being decoded.
        assertEquals(5, FaceServer.getInstance().getFaceNumber(BaseApplication.getMainApp()));

        sync();
        AppHarness.waitFor(() -> FaceActiveManager.getInstance().hasCheckInit);
        for (String path : kept) {
            assertTrue(path, new File(path).exists());
        }
        // Among the downloads, the test expects sys_t1002_x.jpg to go with the departed teacher,
        // and the .png twin of a kept .jpg name to go as well.
        for (String path : gone) {
            assertFalse(path, new File(path).exists());
        }
        // Only the two kept feature files remain.
        assertEquals(2, FaceServer.getInstance().getFaceNumber(BaseApplication.getMainApp()));

        // The server now lists nobody: everything goes.
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                SchoolServer.class.getResourceAsStream("/school.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject school = data.getAsJsonArray("schools").get(0).getAsJsonObject();
        // Both lists are replaced with empty arrays; the rest of the sample data stays as read.
        school.add("teachers", new JsonArray());
        school.add("pupils", new JsonArray());
        Path empty = Files.createTempFile("school", ".json");
        Files.write(empty, data.toString().getBytes(StandardCharsets.UTF_8));
        // start stops the running server and reads the file fully before it returns, so the
        // temporary file can be deleted on the next line.
        CommenConstants.URL_BASE_1 = SchoolServer.start(empty);
        Files.delete(empty);
        // The log is opened before the post so the status event that ends the sync cannot be
        // missed.
        AppHarness.EventLog log = AppHarness.events();
        EventBus.getDefault().post(new StartGetAllUserEvent());
        // A SysStatusEvent whose message is empty is the signal this test waits for before
        // checking the folders.
        AppHarness.waitFor(() -> log.of(SysStatusEvent.class).stream().anyMatch(e -> e.getMsg().isEmpty()));
        assertEquals(0, new File(feature).list().length);
        assertEquals(0, new File(down).list().length);
        assertEquals(0, FaceServer.getInstance().getFaceNumber(BaseApplication.getMainApp()));
    }
}
