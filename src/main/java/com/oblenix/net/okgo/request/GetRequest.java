/*
 * Builds a GET request by adding each param to the url's query string in insertion order. A null
 * or unparsable url fails with IllegalArgumentException when generateRequest runs, not when the
 * request is created.
 */
package com.oblenix.net.okgo.request;

import com.oblenix.net.okgo.request.base.Request;

import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Get 请求，参数拼在 url 的查询串中
 */
public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    public okhttp3.Request generateRequest() {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) throw new IllegalArgumentException("bad url: " + url);
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // addQueryParameter percent-encodes the key and value, so plain text can be passed.
            builder.addQueryParameter(e.getKey(), e.getValue());
        }
        return new okhttp3.Request.Builder().url(builder.build()).get().build();
    }
}
