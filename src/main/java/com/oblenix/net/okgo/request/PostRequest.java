/*
 * Builds a POST request whose body is either the upJson string, sent as application/json, or a
 * form built from params in insertion order. The choice is made in generateRequest, so upJson can
 * be called before or after params.
 */
package com.oblenix.net.okgo.request;

import com.oblenix.net.okgo.request.base.Request;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Post 请求，默认以表单提交参数，调用 upJson 后改为提交 json
 */
public class PostRequest<T> extends Request<T, PostRequest<T>> {

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");

    private String json;

    public PostRequest(String url) {
        super(url);
    }

    /**
     * Sends the string as the body; params are then not sent.
     */
    public PostRequest<T> upJson(String json) {
        this.json = json;
        return this;
    }

    @Override
    public okhttp3.Request generateRequest() {
        if (url == null) throw new IllegalArgumentException("url == null");
        RequestBody body;
        // An empty string still counts as set and sends an empty JSON body.
        if (json != null) {
            body = RequestBody.create(MEDIA_TYPE_JSON, json);
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                form.add(e.getKey(), e.getValue());
            }
            // With no params the form is empty, and the POST goes out with a zero-length body.
            body = form.build();
        }
        return new okhttp3.Request.Builder().url(url).post(body).build();
    }
}
