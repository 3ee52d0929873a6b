package com.oblenix.base.utils;

import com.blankj.utilcode.util.NetworkUtils;

public class ZmgNetUtil {

    // 判断网络是否可用
    public static boolean isNetOk() {
        // True only when a network is connected. This does not prove the server can be reached.
        return NetworkUtils.isConnected();
    }

}
