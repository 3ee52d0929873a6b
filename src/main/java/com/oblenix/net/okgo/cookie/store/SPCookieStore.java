/*
 * Keeps cookies in memory per host and mirrors each host's set into SharedPreferences as a JSON
 * array string stored under the host name. The constructor loads every stored host and drops
 * expired or unreadable cookies. Each save, load or remove updates the map first and then calls
 * persist for that host, which rewrites or deletes that host's entry. Cookies are keyed by name,
 * domain and path, so a new cookie with the same three values replaces the old one.
 */
package com.oblenix.net.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * 把 cookie 按 host 保存在 SharedPreferences 中，每个 host 一条 json 文本
 */
public class SPCookieStore implements CookieStore {

    private static final String SP_NAME = "okgo_cookie";

    private final SharedPreferences prefs;
    // host -> (name|domain|path -> cookie), mirrors what is on disk
    private final Map<String, Map<String, Cookie>> cookies = new HashMap<>();

    public SPCookieStore(Context context) {
        prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Entries whose value is not a String are ignored.
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getValue() instanceof String) {
                cookies.put(e.getKey(), decode((String) e.getValue()));
            }
        }
    }

    @Override
    public synchronized void saveCookie(HttpUrl url, Cookie cookie) {
        // Cookies are filed under the request host, not under the cookie's domain, so a cookie
        // that a host sets for a parent domain is offered again only to that same host.
        put(url.host(), cookie);
        persist(url.host());
    }

    @Override
    public synchronized void saveCookie(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            put(url.host(), cookie);
        }
        // One write for the whole batch instead of one per cookie.
        persist(url.host());
    }

    /**
     * Cookies to send to url: unexpired ones of its host that match it. Expired ones are dropped.
     */
    @Override
    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        Map<String, Cookie> map = cookies.get(url.host());
        if (map == null) return result;
        boolean changed = false;
        // Expired cookies are removed through the iterator, so the map can change during the loop
        // without a ConcurrentModificationException.
        for (Iterator<Cookie> it = map.values().iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (isExpired(cookie)) {
                it.remove();
                changed = true;
            } else if (cookie.matches(url)) {
                // matches also checks the cookie's domain, path and secure flag against url, so a
                // live stored cookie can still be left out.
                result.add(cookie);
            }
        }
        // Writes back only when something expired, so a plain read does not touch the preference
        // file.
        if (changed) persist(url.host());
        return result;
    }

    /**
     * Everything stored for the host of url.
     */
    @Override
    public synchronized List<Cookie> getCookie(HttpUrl url) {
        Map<String, Cookie> map = cookies.get(url.host());
        // Returns a copy that can include expired cookies, unlike loadCookie.
        return map == null ? new ArrayList<Cookie>() : new ArrayList<>(map.values());
    }

    @Override
    public synchronized List<Cookie> getAllCookie() {
        List<Cookie> result = new ArrayList<>();
        for (Map<String, Cookie> map : cookies.values()) {
            result.addAll(map.values());
        }
        return result;
    }

    @Override
    public synchronized boolean removeCookie(HttpUrl url, Cookie cookie) {
        Map<String, Cookie> map = cookies.get(url.host());
        // The lookup uses the name|domain|path key, so a cookie with the same three values removes
        // the stored one even if its value differs.
        if (map == null || map.remove(token(cookie)) == null) return false;
        persist(url.host());
        return true;
    }

    @Override
    public synchronized boolean removeCookie(HttpUrl url) {
        if (cookies.remove(url.host()) == null) return false;
        prefs.edit().remove(url.host()).apply();
        return true;
    }

    @Override
    public synchronized boolean removeAllCookie() {
        cookies.clear();
        prefs.edit().clear().apply();
        return true;
    }

    private void put(String host, Cookie cookie) {
        Map<String, Cookie> map = cookies.get(host);
        if (map == null) {
            // LinkedHashMap keeps the order in which cookies were first saved; replacing a key
            // keeps its old position.
            map = new LinkedHashMap<>();
            cookies.put(host, map);
        }
        // A server expires a cookie by sending it again with a past date.
        if (isExpired(cookie)) {
            map.remove(token(cookie));
        } else {
            map.put(token(cookie), cookie);
        }
    }

    private void persist(String host) {
        Map<String, Cookie> map = cookies.get(host);
        // An emptied host, including one that put created just for an expired cookie, is removed
        // from the map and the preferences, so no empty arrays are stored.
        if (map == null || map.isEmpty()) {
            cookies.remove(host);
            prefs.edit().remove(host).apply();
        } else {
            prefs.edit().putString(host, encode(map.values())).apply();
        }
    }

    private static boolean isExpired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    private static String token(Cookie cookie) {
        // For example, name sid, domain example.com and path / give the key sid|example.com|/.
        return cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
    }

    private static String encode(Iterable<Cookie> list) {
        JSONArray array = new JSONArray();
        try {
            for (Cookie c : list) {
                JSONObject o = new JSONObject();
                o.put("name", c.name());
                o.put("value", c.value());
                o.put("domain", c.domain());
                o.put("path", c.path());
                o.put("expiresAt", c.expiresAt());
                o.put("persistent", c.persistent());
                o.put("secure", c.secure());
                o.put("httpOnly", c.httpOnly());
                o.put("hostOnly", c.hostOnly());
                array.put(o);
            }
        } catch (JSONException e) {
            // Rethrown unchecked so that callers need not handle JSONException.
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    private static Map<String, Cookie> decode(String text) {
        Map<String, Cookie> map = new LinkedHashMap<>();
        JSONArray array;
        try {
            array = new JSONArray(text);
        } catch (JSONException e) {
            // A corrupt host entry gives an empty map, so that host starts with no cookies, and
            // the old text stays on disk until the host is next persisted.
            return map;
        }
        for (int i = 0; i < array.length(); i++) {
            // An unreadable entry is dropped rather than failing the whole store.
            try {
                Cookie cookie = decodeOne(array.getJSONObject(i));
                // Expired cookies are left out here but stay in the stored text until the host is
                // next persisted.
                if (!isExpired(cookie)) map.put(token(cookie), cookie);
            } catch (JSONException | RuntimeException e) {
                // skip it
            }
        }
        return map;
    }

    private static Cookie decodeOne(JSONObject o) throws JSONException {
        Cookie.Builder b = new Cookie.Builder()
                .name(o.getString("name"))
                .value(o.getString("value"))
                .path(o.getString("path"));
        // Rebuilding with hostOnlyDomain or domain makes the restored cookie match the same hosts
        // as the one that was saved.
        if (o.getBoolean("hostOnly")) {
            b.hostOnlyDomain(o.getString("domain"));
        } else {
            b.domain(o.getString("domain"));
        }
        // Session cookies keep no expiry, so they stay non-persistent.
        if (o.optBoolean("persistent", true)) b.expiresAt(o.getLong("expiresAt"));
        // A missing secure or httpOnly key throws JSONException, and decode then skips that
        // cookie.
        if (o.getBoolean("secure")) b.secure();
        if (o.getBoolean("httpOnly")) b.httpOnly();
        return b.build();
    }
}
