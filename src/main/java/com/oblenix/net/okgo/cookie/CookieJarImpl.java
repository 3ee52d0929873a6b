/*
 * Connects OkHttp's CookieJar hooks to a CookieStore: cookies from each response are saved under
 * its url, and cookies for a request are loaded for its url. Both methods lock this jar, so calls
 * through it never overlap.
 */
package com.oblenix.net.okgo.cookie;

import com.oblenix.net.okgo.cookie.store.CookieStore;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * 把 OkHttp 的 cookie 交给 CookieStore 保存和读取
 */
public class CookieJarImpl implements CookieJar {

    private final CookieStore cookieStore;

    public CookieJarImpl(CookieStore cookieStore) {
        if (cookieStore == null) throw new IllegalArgumentException("cookieStore == null");
        this.cookieStore = cookieStore;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cookieStore.saveCookie(url, cookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        return cookieStore.loadCookie(url);
    }
}
