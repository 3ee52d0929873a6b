/*
 * Activates the face engine online on a cached background thread and records the result in the
 * application's isFaceActive flag. On success or an "already activated" code it initialises
 * FaceServer, then logs the activation file details. The volatile isActiveNow is true from the
 * moment a request starts until the background work ends. The volatile hasCheckInit turns true
 * once a check has finished, whatever its outcome, and release() clears both. activeByBack runs
 * the same sequence and then calls the caller's callback after the background work returns.
 */
package com.oblenix.pickup.faze.manager;

import android.util.Log;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.inter.OnFaceInitFinishBack;
import com.oblenix.pickup.faze.faceserver.FaceServer;
import com.arcsoft.face.ActiveFileInfo;
import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;

public class FaceActiveManager {

    /**
     * Volatile together with the double-checked lock in getInstance makes sure other threads never
     * see a half-built instance.
     */
    private static volatile FaceActiveManager instance = null;

    public static FaceActiveManager getInstance() {

        if (instance == null) {
            synchronized (FaceActiveManager.class) {
                if (instance == null) {
                    instance = new FaceActiveManager();
                }
            }
        }
        return instance;
    }

    public volatile boolean isActiveNow = false;//是否正在人脸激活
    public volatile boolean hasCheckInit = false;//是否已完成激活检查

    /**
     * Only the two progress flags are cleared; the application's isFaceActive and FaceServer keep
     * their state.
     */
    public void release() {
        isActiveNow = false;
        hasCheckInit = false;
    }
    public void active() {
        // The flag is raised before the task is queued, so a caller polling isActiveNow sees true
        // at once rather than after the thread starts.
        isActiveNow = true;
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Object>() {
            @Override
            public Object doInBackground() throws Throwable {
                //在线激活引擎
                int activeCode = FaceEngine.activeOnline(BaseApplication.getMainApp(), "YOUR_APP_ID", "YOUR_SDK_KEY");
                // A fresh activation and an engine that is already activated are handled the same
                // way: the face is marked active and FaceServer is initialised.
                if (activeCode == ErrorInfo.MOK) {
                    Log.i("人脸识别-","激活成功-- ");
                    BaseApplication.getMainApp().isFaceActive = true;
                    FaceServer.getInstance().init(BaseApplication.getMainApp());
                } else if (activeCode == ErrorInfo.MERR_ASF_ALREADY_ACTIVATED) {
                    Log.i("人脸识别-","激活成功-已经- ");
                    BaseApplication.getMainApp().isFaceActive = true;
                    FaceServer.getInstance().init(BaseApplication.getMainApp());
                } else {
                    // Any other code shows a toast with the numeric code, marks the face inactive
                    // and skips FaceServer initialisation.
                    ToastUtils.showShort("人脸激活失败" + "activeCode=" + activeCode);
                    BaseApplication.getMainApp().isFaceActive = false;
                    Log.i("人脸识别-","激活失败-1 ");
                }
                // The activation file is queried whatever the activation result, but its details
                // are logged only when the query returns MOK.
                ActiveFileInfo activeFileInfo = new ActiveFileInfo();
                //获取激活文件信息
                int res = FaceEngine.getActiveFileInfo(BaseApplication.getMainApp(), activeFileInfo);
                if (res == ErrorInfo.MOK) {
                    Log.i("人脸识别-","激活信息- " + activeFileInfo.toString());
                }
                // These flags are set after every branch, so hasCheckInit means the check
                // finished, not that it succeeded; the outcome is in isFaceActive.
                hasCheckInit = true;
                isActiveNow = false;
                return null;
            }

            @Override
            public void onSuccess(Object result) {

            }
        } );
    }
    public void activeByBack(OnFaceInitFinishBack onFaceInitFinishBack) {
        isActiveNow = true;
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Object>() {
            @Override
            public Object doInBackground() throws Throwable {
                //在线激活引擎
                int activeCode = FaceEngine.activeOnline(BaseApplication.getMainApp(), "YOUR_APP_ID", "YOUR_SDK_KEY");
                if (activeCode == ErrorInfo.MOK) {
                    Log.i("人脸识别-","激活成功-- ");
                    BaseApplication.getMainApp().isFaceActive = true;
                    FaceServer.getInstance().init(BaseApplication.getMainApp());
                } else if (activeCode == ErrorInfo.MERR_ASF_ALREADY_ACTIVATED) {
                    Log.i("人脸识别-","激活成功-已经- ");
                    BaseApplication.getMainApp().isFaceActive = true;
                    FaceServer.getInstance().init(BaseApplication.getMainApp());
                } else {
                    ToastUtils.showShort("人脸激活失败" + "activeCode=" + activeCode);
                    BaseApplication.getMainApp().isFaceActive = false;
                    Log.i("人脸识别-","激活失败-1 ");
                }
                ActiveFileInfo activeFileInfo = new ActiveFileInfo();
                //获取激活文件信息
                int res = FaceEngine.getActiveFileInfo(BaseApplication.getMainApp(), activeFileInfo);
                if (res == ErrorInfo.MOK) {
                    Log.i("人脸识别-","激活信息- " + activeFileInfo.toString());
                }
                hasCheckInit = true;
                isActiveNow = false;
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                // finish is called whether activation succeeded or failed, so the callback should
                // read isFaceActive to learn the outcome.
                onFaceInitFinishBack.finish();
            }
        } );
    }
}
