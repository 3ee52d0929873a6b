package com.oblenix.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblenix.base.CommenConstants;
import com.oblenix.base.utils.ZmgLogUtil;

public class SysBroadcastReceiver extends BroadcastReceiver {
    public SysBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
       // Only logs that a broadcast arrived; the intent's action and extras are not read.
       ZmgLogUtil.d(CommenConstants.TAG_KEE_LIVE,"SysBroadcastReceiver--系统监控收到消息");
    }
}
