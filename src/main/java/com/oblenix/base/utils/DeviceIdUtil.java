package com.oblenix.base.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The device number the server knows this tablet by. It is kept in a file on the storage card
 * (ZMGFileUtil), so it survives a reinstall; the first call makes it from ANDROID_ID, or a random
 * id when there is none.
 */
public class DeviceIdUtil {

    public static synchronized String getDeviceId(Context context) {
        String deviceId = ZMGFileUtil.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
            }
            ZMGFileUtil.setDeviceId(deviceId);
        }
        return deviceId;
    }
}
