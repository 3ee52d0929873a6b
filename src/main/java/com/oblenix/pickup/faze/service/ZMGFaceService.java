/*
 * Replaces the local user table with a server-sent teacher and student list, then, on face builds,
 * matches stored face feature files and downloaded face pictures against that list. handAllUser
 * rewrites the table in a cached background task. Its success callback posts a status event and
 * either starts sysFace or ends the run. sysFace builds the expected file names per person and
 * deletes the feature files and pictures nobody expects. It drops users whose feature file already
 * exists and passes the rest to ZmgFaceManager.downEx. The application flag isHandAllUserNow is
 * cleared on each success or failure path that ends the chain.
 */
package com.oblenix.pickup.faze.service;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.bean.ResponseAllUser;
import com.oblenix.base.bean.db.User;
import com.oblenix.base.bean.event.SysStatusEvent;
import com.oblenix.base.service.BaseService;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.base.utils.ZmgLogUtil;
import com.oblenix.pickup.faze.faceserver.FaceServer;
import com.oblenix.pickup.faze.manager.ZmgFaceManager;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class ZMGFaceService extends BaseService{

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "FaceService  onDestroy ");
    }

    @Override
    protected void handAllUser(ResponseAllUser responseAllUser) {
        // The database rewrite runs on ThreadUtils' cached pool so the caller is not blocked.
        // onSuccess or onFail below decides what follows.
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Integer>() {
            @Override
            public Integer doInBackground() throws Throwable {
                long time = System.currentTimeMillis();
                // The existing rows are read only to log how many there were. The table is always
                // fully replaced, never merged.
                List<User> users = LitePal.findAll(User.class);

                if (users != null && users.size() > 0) {
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 本地数据库有人员数量" + users.size() + " 人");
                    // Old rows are deleted before the new lists are saved, so a response with
                    // empty teacher and student lists leaves the table empty. sysFace then takes
                    // its branch that wipes every face.
                    LitePal.deleteAll(User.class);
                }

                if (responseAllUser.getTeacherList() != null && responseAllUser.getTeacherList().size() > 0) {
                    LitePal.saveAll(responseAllUser.getTeacherList());
                }

                if (responseAllUser.getStudentList() != null && responseAllUser.getStudentList().size() > 0) {
                    LitePal.saveAll(responseAllUser.getStudentList());
                }

                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员添加到数据库处理 花费时间 = " + (System.currentTimeMillis()-time) + " 毫秒" );
                // The returned value is not read by onSuccess.
                return -1;
            }

            @Override
            public void onSuccess(Integer result) {
                EventBus.getDefault().post(new SysStatusEvent(true, "下发成功"));

                // Only face builds go on to the second task, which clears the flag itself.
                // Otherwise the run ends here and the flag is cleared at once.
                if(BaseApplication.getMainApp().isFaceVersion){
                    sysFace();
                } else {
                    BaseApplication.getMainApp().isHandAllUserNow = false;
                }
            }

            @Override
            public void onFail(Throwable t) {
                super.onFail(t);
                EventBus.getDefault().post(new SysStatusEvent(false, "同步数据库失败"));
                // The flag is cleared even though the table may already be partly rewritten, so a
                // later push can start again.
                BaseApplication.getMainApp().isHandAllUserNow = false;
                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 报错 ");
                if (t!= null){
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 报错 " + t.getMessage());
                }
            }
        });
    }


    /**
     * 同步本地人脸特征与下载的人脸图片，返回仍需下载同步的人员
     */
    private void sysFace() {
        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 人脸是否初始化成功 isFaceInit = " + BaseApplication.getMainApp().isFaceInit);
        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 人脸是否初始化成功 当前线程 = " + Thread.currentThread().getName());

        // A second cached task, started after the table rewrite has finished, returns the users
        // whose face features still have to be fetched.
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<List<User>>() {
            @Override
            public List<User> doInBackground() throws Throwable {

                // The table is read back after handAllUser's save, so it holds exactly what the
                // server sent.
                List<User> users = LitePal.findAll(User.class);

                List<User> userList = new ArrayList<>();

                List<String> personIdList = new ArrayList<>();
                List<String> faceFileList = new ArrayList<>();
                List<String> faceImgNameList = new ArrayList<>();

                // The feature file names are listed once, before any deletion, and compared
                // against the expected names further down.
                List<String> faceServerFeatureDirAllFileNameList = FaceServer.getInstance().getFaceServerFeatureDirAllFileNameList();

                if (users != null && users.size() > 0) {
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 本地人员数量 = " + users.size());
                    long time = System.currentTimeMillis();
                    for (User user : users) {
                        if (!TextUtils.isEmpty(user.getFaceUrl())) {
                            // Base name of the picture URL without its extension, e.g.
                            // ".../img/ab12.png" gives "ab12"; a name with no '.' after the last
                            // '/' is kept whole.
                            String faceName = user.getFaceUrl().substring(user.getFaceUrl().lastIndexOf("/") + 1,
                                    user.getFaceUrl().lastIndexOf(".") > user.getFaceUrl().lastIndexOf("/") ? user.getFaceUrl().lastIndexOf(".") : user.getFaceUrl().length());

                            // A row with a parent id is keyed by that id and counts only when
                            // studentStatus is 1. Any other row is keyed by userId and counts only
                            // when isOnJob is 1. Rows without a face URL are skipped entirely.
                            if (!TextUtils.isEmpty(user.getParentId())) {

                                // personIdList removes duplicates, so the first counted row for an
                                // id wins. For example, two rows with parent id "p7" yield one
                                // entry, taken from the earlier row.
                                if (!personIdList.contains("" + user.getParentId()) && user.getStudentStatus() == 1) {
                                    personIdList.add(user.getParentId());
                                    // For id "42" and URL ".../ab12.png", the expected feature
                                    // file is "sys_42_ab12" and the expected picture is
                                    // "sys_42_ab12.jpg". The user is added once per id, in the
                                    // same step.
                                    faceFileList.add("sys_" + user.getParentId() + "_" + faceName);
                                    faceImgNameList.add("sys_" + user.getParentId() + "_" + faceName + ".jpg");
                                    userList.add(user);
                                }
                            } else {
                                if (!personIdList.contains("" + user.getUserId()) && user.getIsOnJob() == 1) {
                                    personIdList.add(user.getUserId());
                                    faceFileList.add("sys_" + user.getUserId() + "_" + faceName);
                                    faceImgNameList.add("sys_" + user.getUserId() + "_" + faceName + ".jpg");
                                    userList.add(user);
                                }
                            }
                        }
                    }
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 判断需要同步的人脸花费时间 = " + (System.currentTimeMillis() - time));

                    time = System.currentTimeMillis();

                    // A feature file whose name is not expected is removed both from disk and from
                    // FaceServer's in-memory feature set, so the two stay in step.
                    for (String featureFileName : faceServerFeatureDirAllFileNameList) {
                        if (!faceFileList.contains(featureFileName)) {
                            ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 本地多余的人脸需要删除 = " + featureFileName);
                            boolean isOk = FileUtils.delete(FaceServer.getInstance().getFaceServerFeatureDir() + File.separator + featureFileName);
                            FaceServer.getInstance().removeFaceFeature(featureFileName);
                            ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 本地多余的人脸需要删除 删除是否成功 isOk = " + isOk);
                            ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 本地多余的人脸需要删除 删除是否成功 缓存还有多少人 = " + FaceServer.getInstance().getFaceNumber(BaseApplication.getMainApp()));
                        }
                    }
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 判断删除本地人脸特征文件夹花费时间 = " + (System.currentTimeMillis() - time));

                    // The download folder is cleaned the same way. Any file whose name is not one
                    // of the expected ".jpg" names is deleted.
                    File file = new File(ZMGFileUtil.getFaceSysDown());
                    File[] list = file.listFiles();

                    time = System.currentTimeMillis();
                    if (list.length > 0) {
                        for (File file1 : list) {
                            String fileName = file1.getName();
                            // A name without ".jpg" can never match the expected list, so such
                            // files are also caught by the check that follows.
                            if (!fileName.endsWith(".jpg")) {
                                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 本地多余下载图片需要删除  fileName = " + fileName);
                                FileUtils.delete(file1);
                            }
                            if (!faceImgNameList.contains(fileName)) {
                                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 本地多余下载图片需要删除  fileName = " + fileName);
                                FileUtils.delete(file1);
                            }
                        }
                    }
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 判断删除本地下载的人脸图片花费时间 = " + (System.currentTimeMillis() - time));
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 服务返回需要同步的人脸数量 = " + userList.size());

                    // Users are pruned only once the face engine is initialised. Otherwise every
                    // counted user is returned for download.
                    if (BaseApplication.getMainApp().isFaceInit) {
                        int downFaceImgCount = new File(ZMGFileUtil.getFaceSysDown()).listFiles().length;
                        int sysFaceImgCount = new File(FaceServer.getInstance().getFaceServerFeatureDir() + File.separator).listFiles().length;


                        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 本地已经存在下载的图片数量 downFaceImgCount = " + downFaceImgCount);
                        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 本地已经存在同步的图片数量 sysFaceImgCount = " + sysFaceImgCount);

                        // The pruning loop is skipped when both folders are empty, because no user
                        // could have an existing feature file.
                        if (downFaceImgCount > 0 || sysFaceImgCount > 0) {
                            time = System.currentTimeMillis();

                            // An explicit Iterator is used so that users can be removed while the
                            // list is walked without a ConcurrentModificationException.
                            Iterator<User> iterator = userList.iterator();
                            while (iterator.hasNext()) {
                                User next = iterator.next();

                                String userId;
                                // The same key choice as in the first loop is used: the parent id
                                // when present, else the user id.
                                if (TextUtils.isEmpty(next.getParentId())) {
                                    userId = next.getUserId();
                                } else {
                                    userId = next.getParentId();
                                }

                                File file1 = new File(ZMGFileUtil.getFaceSysDown() + File.separator + ZmgFaceManager.getInstance().getSysName(userId, next.getFaceUrl()));
                                // The feature path comes from ZmgFaceManager's name builder
                                // without the ".jpg" suffix. Only the existence of this file
                                // decides whether a user is dropped.
                                File file2 = new File(FaceServer.getInstance().getFaceServerFeatureDir() + File.separator + ZmgFaceManager.getInstance().getSysNameNoJpg(userId, next.getFaceUrl()));

                                if (file2.exists()) {
                                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 人脸特征库已经存在 = " + file2.getAbsolutePath());
                                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 人脸特征库已经存在 = " + next.getFaceUrl());
                                    iterator.remove();
                                }
                            }

                            ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 本地已经存在人脸判断同步花费 = " + (System.currentTimeMillis() - time));
                        }
                    }

                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 同步已下载之后 需要同步的人脸数量 = " + userList.size());
                } else {
                    // This branch is reached when the table is empty. Every feature file and
                    // downloaded picture is deleted, the in-memory faces are cleared, and the
                    // empty userList is returned.
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 本地人员数量 = " + users.size());
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 开始删除人脸信息  ");

                    FileUtils.deleteAllInDir(FaceServer.getInstance().getFaceServerFeatureDir());
                    FileUtils.deleteAllInDir(ZMGFileUtil.getFaceSysDown());

                    // clearAllFaces reports how many faces it removed, and that count is only
                    // logged.
                    int deleteCount = FaceServer.getInstance().clearAllFaces(BaseApplication.getMainApp());

                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 开始删除人脸信息 删除数量 deleteCount = " + deleteCount);
                }
                return userList;
            }

            @Override
            public void onSuccess(List<User> result) {
                // The flag is cleared before downEx starts, so the download runs after this sync
                // is marked finished.
                BaseApplication.getMainApp().isHandAllUserNow = false;
                EventBus.getDefault().post(new SysStatusEvent(true, ""));
                if (result != null && result.size() > 0) {
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 同步已下载之后 需要同步的人脸数量 = " + result.size() + " 当前线程 " + Thread.currentThread().getName());
                    // Only users still lacking a feature file are handed over. An empty result
                    // starts no download.
                    ZmgFaceManager.getInstance().downEx(result);
                }
            }

            @Override
            public void onFail(Throwable t) {
                super.onFail(t);
                // On failure no list is handed over, and the flag is cleared so the next push is
                // not blocked.
                BaseApplication.getMainApp().isHandAllUserNow = false;
                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 sysFace 报错 ");
                if (t!= null){
                    ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 sysFace 报错 " + t.getMessage());
                }
            }
        });
    }
}
