package com.oblenix.net.okgo.model;

/**
 * 一次请求的结果：成功时带转换后的数据，失败时带异常
 */
public final class Response<T> {

    private final T body;
    private final Throwable exception;
    private final okhttp3.Response rawResponse;

    private Response(T body, Throwable exception, okhttp3.Response rawResponse) {
        this.body = body;
        this.exception = exception;
        this.rawResponse = rawResponse;
    }

    public static <T> Response<T> success(T body, okhttp3.Response rawResponse) {
        return new Response<>(body, null, rawResponse);
    }

    /**
     * body is usually null; a failed download passes its partly written file.
     */
    public static <T> Response<T> error(T body, Throwable exception, okhttp3.Response rawResponse) {
        return new Response<>(body, exception, rawResponse);
    }

    public T body() {
        return body;
    }

    /**
     * HTTP status, or -1 when no response arrived.
     */
    public int code() {
        return rawResponse == null ? -1 : rawResponse.code();
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * The OkHttp response; its body is already read and closed.
     */
    public okhttp3.Response getRawResponse() {
        return rawResponse;
    }
}
