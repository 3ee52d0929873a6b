/*
 * Exercises the face store on pictures served by SchoolServer for the face terminal serial. synced
 * starts the server, launches the app and its service, waits until the activation check has run,
 * then initialises the store and reads one synced user from the database. download fetches that
 * user's face URL into the system download folder under the manager's system name and blocks until
 * the callback hands the file back. One test registers two pictures, then checks feature files and
 * counts through removal and clearing; the other checks that a uniform grey picture is refused.
 */
package com.oblenix.pickup.faze.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.bean.db.User;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.net.okgo.OkGo;
import com.oblenix.net.okgo.callback.FileCallback;
import com.oblenix.net.okgo.model.Response;
import com.oblenix.pickup.faze.AppHarness;
import com.oblenix.pickup.faze.faceserver.FaceServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.SchoolServer;

/** What lies behind the refused activation: the test starts where activation would have led. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceStoreTest {

    private final BaseApplication app = BaseApplication.getMainApp();
    private FaceServer store;

    @After
    public void tearDown() {
        AppHarness.tearDown();
    }

    /** Syncs the users through the service, waits for the refusal, then initialises the store. */
    private User synced(String column, String id) {
        AppHarness.serve(SchoolServer.SN_FACE);
        AppHarness.launch();
        AppHarness.startService();
        // The store is initialised only after the activation check, the same point FaceSyncTest
        // waits for before it checks the synced files.
        AppHarness.waitFor(() -> FaceActiveManager.getInstance().hasCheckInit);
        store = FaceServer.getInstance();
        assertTrue(store.init(app));
        assertTrue(app.isFaceInit);
        // The column name is spliced into the where clause, so callers pass a literal field; no
        // matching row gives null.
        return LitePal.where(column + "=?", id).findFirst(User.class);
    }

    /** Downloads the face picture as the download chain does. */
    private static File download(String id, User user) {
        // A one-element array lets the anonymous callback hand out its result, since inner classes
        // capture only effectively final locals.
        File[] got = new File[1];
        OkGo.<File>get(user.getFaceUrl()).execute(new FileCallback(ZMGFileUtil.getFaceSysDown(),
                ZmgFaceManager.getInstance().getSysName(id, user.getFaceUrl())) {
            @Override
            public void onSuccess(Response<File> response) {
                got[0] = response.body();
            }
        });
        // Polls until onSuccess has stored the file; only the wait bounds a download that never
        // succeeds.
        AppHarness.waitFor(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void downloadedFaceIsRegisteredCountedAndRemoved() {
        User teacher = synced("userId", SchoolServer.TEACHER);
        User pupil = LitePal.where("parentId=?", SchoolServer.PARENT_TWO_PUPILS).findFirst(User.class);
        ZmgFaceManager manager = ZmgFaceManager.getInstance();
        File picture = download(SchoolServer.TEACHER, teacher);
        // The asserted name is sys_, the id, then the picture name from the URL: t1001 with a
        // picture named teacher_wang.jpg gives sys_t1001_teacher_wang.jpg.
        assertEquals(new File(ZMGFileUtil.getFaceSysDown(), "sys_t1001_teacher_wang.jpg"), picture);

        assertTrue(manager.register(picture));
        // The pupil's picture is fetched under the parent's id, p2001, so its feature is named
        // after the parent.
        assertTrue(manager.register(download(SchoolServer.PARENT_TWO_PUPILS, pupil)));
        String name = manager.getSysNameNoJpg(SchoolServer.TEACHER, teacher.getFaceUrl());
        File feature = new File(store.getFaceServerFeatureDir(), name);
        assertTrue(feature.exists());
        assertTrue(new File(store.getFaceServerFeatureDir(), "sys_p2001_parent_zhang").exists());
        // Two registrations give two features.
        assertEquals(2, store.getFaceNumber(app));

        assertTrue(store.removeFaceFeature(name));
        assertFalse(feature.exists());
        assertEquals(1, store.getFaceNumber(app));
        // clearAllFaces reports how many it removed: the one left after the single removal.
        assertEquals(1, store.clearAllFaces(app));
        assertEquals(0, store.getFaceNumber(app));
        // The folder must be empty on disk, not only in the count.
        assertEquals(0, new File(store.getFaceServerFeatureDir()).list().length);
    }

    @Test
    public void blankPictureIsNotRegistered() {
        User pupil = synced("parentId", SchoolServer.PARENT_BLANK_FACE);
        File picture = download(SchoolServer.PARENT_BLANK_FACE, pupil);

        assertFalse(ZmgFaceManager.getInstance().register(picture));
        assertEquals(0, store.getFaceNumber(app));
        assertEquals(0, new File(store.getFaceServerFeatureDir()).list().length);
        // It was tried again turned by 270 degrees and then turned back.
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, without decoding the pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), size);
        // 240 by 320 is the size SchoolServer draws, so the file on disk still has its first
        // orientation.
        assertEquals(240, size.outWidth);
        assertEquals(320, size.outHeight);
    }
}
