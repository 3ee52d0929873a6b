package com.oblenix.base.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.oblenix.base.CommenConstants;
import com.oblenix.base.receiver.KeepLiveReceiver;
import com.oblenix.base.ui.activity.KeepLiveActivity;
import com.oblenix.base.utils.ZmgLogUtil;

import java.lang.ref.WeakReference;

/**
 * Keep-alive: while the screen is off a one-pixel KeepLiveActivity stays in front.
 */
public class KeepLiveManager {

    private volatile static KeepLiveManager instance;

    public static KeepLiveManager getInstance() {
        if (instance == null) {
            synchronized (KeepLiveManager.class) {
                if (instance == null) {
                    instance = new KeepLiveManager();
                }
            }
        }
        return instance;
    }

    private KeepLiveReceiver keepLiveReceiver;
    // Held weakly so a finished activity is never kept alive by the manager.
    private WeakReference<Activity> keepLiveActivity;

    private KeepLiveManager() {
    }

    /**
     * Registers the screen off/on receiver on the application context; a second call does nothing.
     */
    public synchronized void registerKeepLiveReceiver(Context context) {
        if (keepLiveReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        keepLiveReceiver = new KeepLiveReceiver();
        context.getApplicationContext().registerReceiver(keepLiveReceiver, filter);
        ZmgLogUtil.d(CommenConstants.TAG_KEE_LIVE, "注册保活广播");
    }

    /**
     * Unregisters the receiver if it is registered.
     */
    public synchronized void unregisterKeepLiveReceiver(Context context) {
        if (keepLiveReceiver == null) {
            return;
        }
        context.getApplicationContext().unregisterReceiver(keepLiveReceiver);
        keepLiveReceiver = null;
        ZmgLogUtil.d(CommenConstants.TAG_KEE_LIVE, "注销保活广播");
    }

    public void startKeepLiveActivity(Context context) {
        Intent intent = new Intent(context, KeepLiveActivity.class);
        // Outside an activity a new task is required.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Finishes the running KeepLiveActivity, if any.
     */
    public void finishKeepLiveActivity() {
        Activity activity = keepLiveActivity == null ? null : keepLiveActivity.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        keepLiveActivity = null;
    }

    /**
     * Called by KeepLiveActivity in onCreate.
     */
    public void setKeepLiveActivity(Activity activity) {
        keepLiveActivity = new WeakReference<>(activity);
    }

    /**
     * Called by KeepLiveActivity in onDestroy; a newer instance stays registered.
     */
    public void clearKeepLiveActivity(Activity activity) {
        if (keepLiveActivity != null && keepLiveActivity.get() == activity) {
            keepLiveActivity = null;
        }
    }
}
