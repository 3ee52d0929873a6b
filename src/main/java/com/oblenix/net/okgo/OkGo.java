package com.oblenix.net.okgo;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.oblenix.net.okgo.cache.CacheMode;
import com.oblenix.net.okgo.request.GetRequest;
import com.oblenix.net.okgo.request.PostRequest;

import okhttp3.OkHttpClient;

/**
 * 网络请求的入口，保存全局的 OkHttpClient 和重试次数
 */
public class OkGo {

    private Application context;
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private OkHttpClient okHttpClient;
    // Kept as set by the app; this client has no cache, so requests always go to the network.
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    private long cacheTime = -1;
    // Extra attempts after an IOException; none unless set.
    private int retryCount = 0;

    private OkGo() {
    }

    private static class Holder {
        private static final OkGo INSTANCE = new OkGo();
    }

    public static OkGo getInstance() {
        return Holder.INSTANCE;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    /**
     * 必须在 Application 中调用
     */
    public OkGo init(Application app) {
        context = app;
        return this;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Main-thread handler that Callback methods are posted to.
     */
    public Handler getDelivery() {
        return delivery;
    }

    public synchronized OkGo setOkHttpClient(OkHttpClient client) {
        if (client == null) throw new IllegalArgumentException("okHttpClient == null");
        okHttpClient = client;
        return this;
    }

    /**
     * The client set by the app, or a default one built on first use.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) okHttpClient = new OkHttpClient();
        return okHttpClient;
    }

    public OkGo setCacheMode(CacheMode mode) {
        cacheMode = mode;
        return this;
    }

    public OkGo setCacheTime(long time) {
        cacheTime = time;
        return this;
    }

    public OkGo setRetryCount(int count) {
        if (count < 0) throw new IllegalArgumentException("retryCount must be >= 0");
        retryCount = count;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
