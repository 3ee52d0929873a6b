/*
 * Base of the request builders: it holds the url, the ordered params and the converter, and each
 * setter returns the subclass type R so calls can be chained. Subclasses turn this state into an
 * OkHttp request in generateRequest. adapt and execute wrap this request in a new Call each time,
 * so the same Request can be run again.
 */
package com.oblenix.net.okgo.request.base;

import com.oblenix.net.okgo.adapter.AdapterParam;
import com.oblenix.net.okgo.adapter.Call;
import com.oblenix.net.okgo.adapter.CallAdapter;
import com.oblenix.net.okgo.callback.Callback;
import com.oblenix.net.okgo.convert.Converter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 所有请求的基类，T 是转换后的数据类型，R 是子类自身，用于链式调用
 */
@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {

    protected final String url;
    // Insertion order is kept; setting a key again replaces its value.
    protected final Map<String, String> params = new LinkedHashMap<>();
    private Converter<T> converter;

    public Request(String url) {
        this.url = url;
    }

    public R params(String key, String value) {
        // A null key or value is skipped without error, and any earlier value for that key stays
        // in place.
        if (key != null && value != null) params.put(key, value);
        return (R) this;
    }

    public R params(String key, int value) {
        return params(key, String.valueOf(value));
    }

    public R converter(Converter<T> converter) {
        this.converter = converter;
        return (R) this;
    }

    public Converter<T> getConverter() {
        return converter;
    }

    /**
     * Builds the OkHttp request from the url and params.
     */
    public abstract okhttp3.Request generateRequest();

    public <E> E adapt(CallAdapter<T, E> adapter) {
        // The Call uses getConverter, so a converter must be set first; otherwise the result is an
        // error Response with IllegalStateException.
        return adapter.adapt(new Call<T>(this), new AdapterParam());
    }

    /**
     * 异步执行，回调在主线程，callback 自己就是转换器
     */
    public void execute(Callback<T> callback) {
        new Call<T>(this).execute(callback);
    }
}
