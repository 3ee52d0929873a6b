/*
 * Declares hooks for one request's start, success, error, cache hit and finish, plus upload and
 * download progress; as a Converter it also turns the raw OkHttp response into T.
 */
package com.oblenix.net.okgo.callback;

import com.oblenix.net.okgo.convert.Converter;
import com.oblenix.net.okgo.model.Progress;
import com.oblenix.net.okgo.model.Response;
import com.oblenix.net.okgo.request.base.Request;

/**
 * 回调函数接口，获得到的数据可能来源于网络或者缓存，返回数据的可能出现错误，一切可能都已经封装到Response中
 */
public interface Callback<T> extends Converter<T> {

    void onStart(Request<T, ? extends Request> request);

    void onSuccess(Response<T> response);

    void onError(Response<T> response);

    void onCacheSuccess(Response<T> response);

    void onFinish();

    void uploadProgress(Progress progress);

    void downloadProgress(Progress progress);
}
