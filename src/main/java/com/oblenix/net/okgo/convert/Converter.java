/*
 * Turns a raw OkHttp response into a typed value; any Throwable may propagate.
 */
package com.oblenix.net.okgo.convert;

import okhttp3.Response;

/**
 * 转换器，用来进行传输数据的转换
 */
public interface Converter<T> {

    T convertResponse(Response response) throws Throwable;
}
