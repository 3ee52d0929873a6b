package com.oblenix.base.utils;

import com.blankj.utilcode.util.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ZmgNetUtil {

    // 判断网络是否可用
    public static boolean isNetOk() {
        // True only when a network is connected. This does not prove the server can be reached.
        return NetworkUtils.isConnected();
    }

    /**
     * Parses a server answer; an empty body or one that is not JSON (an error page, say) gives
     * null, which callers treat as a failed request.
     */
    public static <T> T parseBody(String body, Type type) {
        try {
            return new Gson().fromJson(body, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

}
