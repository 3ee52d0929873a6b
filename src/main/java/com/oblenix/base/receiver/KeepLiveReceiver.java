package com.oblenix.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oblenix.base.manager.KeepLiveManager;

public class KeepLiveReceiver extends BroadcastReceiver {
    //保活广播接收器，处理关屏和开屏
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only screen off and screen on are handled; other actions are ignored. Comparing from the
        // constant side avoids a NullPointerException when the action is null.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Log.d("KeepLiveActivity", "开启KeepLiveActivity - KeepLiveReceiver");
            // Screen off opens the keep-alive activity, and screen on closes it again.
            KeepLiveManager.getInstance().startKeepLiveActivity(context);
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Log.d("KeepLiveActivity", "关闭透明Activity - KeepLiveReceiver");
            KeepLiveManager.getInstance().finishKeepLiveActivity();
        }
    }
}
