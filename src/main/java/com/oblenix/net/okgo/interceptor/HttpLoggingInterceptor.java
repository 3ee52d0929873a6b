/*
 * OkHttp interceptor that writes each exchange to a java.util.logging Logger at a chosen level of
 * detail. intercept reads printLevel once per call, logs the request, times chain.proceed and then
 * logs the response; a failed exchange is logged and its IOException rethrown. At NONE the request
 * passes straight through with no logging work. Both settings are volatile, so they can be changed
 * from another thread while requests run.
 */
package com.oblenix.net.okgo.interceptor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * 打印请求和响应的日志，BODY 级别只打印文本类型的内容，响应体不会被读走
 */
public class HttpLoggingInterceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    // Longest response body printed; the rest is cut off in the log only.
    private static final long MAX_BODY_LOG = 1024 * 1024;

    public enum Level {
        NONE,       // 不打印
        BASIC,      // 请求行和响应行
        HEADERS,    // 加上请求头和响应头
        BODY        // 再加上文本内容
    }

    private final Logger logger;
    private volatile Level printLevel = Level.NONE;
    private volatile java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(Level level) {
        if (level == null) throw new IllegalArgumentException("level == null");
        printLevel = level;
    }

    public void setColorLevel(java.util.logging.Level level) {
        if (level == null) throw new IllegalArgumentException("level == null");
        colorLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Read once, so a concurrent setPrintLevel cannot change the level part way through one
        // exchange.
        Level level = printLevel;
        if (level == Level.NONE) return chain.proceed(request);

        // chain.connection() is null for an application interceptor, and the protocol is then
        // shown as HTTP/1.1.
        logRequest(request, chain.connection(), level);
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            log("<-- HTTP FAILED: " + e);
            throw e;
        }
        // The time covers everything after this interceptor in the chain, not only the network
        // transfer.
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        logResponse(response, tookMs, level);
        return response;
    }

    private void logRequest(Request request, Connection connection, Level level) throws IOException {
        Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
        log("--> " + request.method() + ' ' + request.url() + ' ' + protocol);
        if (level == Level.BASIC) return;

        RequestBody body = request.body();
        if (body != null) {
            if (body.contentType() != null) log("\tContent-Type: " + body.contentType());
            // -1 means the length is unknown, so that line is left out.
            if (body.contentLength() != -1) log("\tContent-Length: " + body.contentLength());
        }
        logHeaders(request.headers());
        // Only text-like bodies are copied; for example application/x-www-form-urlencoded passes,
        // while multipart/form-data and image/png do not.
        if (level == Level.BODY && body != null && isText(body.contentType())) {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            // The charset comes from the Content-Type, or UTF-8 if it names none.
            log("\tbody: " + buffer.readString(charset(body.contentType())));
        }
        log("--> END " + request.method());
    }

    private void logResponse(Response response, long tookMs, Level level) throws IOException {
        log("<-- " + response.code() + ' ' + response.message() + ' ' + response.request().url()
                + " (" + tookMs + "ms)");
        if (level == Level.BASIC) return;

        // The level is HEADERS or BODY from here on.
        logHeaders(response.headers());
        ResponseBody body = response.body();
        if (level == Level.BODY && body != null && isText(body.contentType())) {
            // peekBody reads a copy, so the caller still gets the whole body.
            log("\tbody: " + response.peekBody(MAX_BODY_LOG).string());
        }
        log("<-- END HTTP");
    }

    private void logHeaders(Headers headers) {
        for (int i = 0, n = headers.size(); i < n; i++) {
            log("\t" + headers.name(i) + ": " + headers.value(i));
        }
    }

    private static boolean isText(MediaType type) {
        if (type == null) return false;
        if ("text".equals(type.type())) return true;
        // Locale.US keeps lowercasing the same in every device language; for example
        // application/json;charset=utf-8 has subtype json and counts as text.
        String subtype = type.subtype().toLowerCase(Locale.US);
        return subtype.contains("json") || subtype.contains("xml") || subtype.contains("html")
                || subtype.contains("plain") || subtype.contains("x-www-form-urlencoded");
    }

    private static Charset charset(MediaType type) {
        return type == null ? UTF8 : type.charset(UTF8);
    }

    private void log(String message) {
        // Every line uses the one level set by setColorLevel, so nothing appears unless the logger
        // accepts that level.
        logger.log(colorLevel, message);
    }
}
