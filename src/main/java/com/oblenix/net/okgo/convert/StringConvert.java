/*
 * Reads the whole response body into a String using OkHttp's string(); a response with no body
 * gives null.
 */
package com.oblenix.net.okgo.convert;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 把响应体转成字符串
 */
public class StringConvert implements Converter<String> {

    @Override
    public String convertResponse(Response response) throws Throwable {
        ResponseBody body = response.body();
        return body == null ? null : body.string();
    }
}
