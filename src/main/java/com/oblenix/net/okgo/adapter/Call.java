/*
 * Wraps one Request so it can run on the calling thread or on the OkHttp client's dispatcher
 * threads, turning the raw HTTP reply into a Response through a Converter. Both execute forms go
 * through run, which builds the OkHttp request, sends it through executeWithRetry and closes the
 * raw response in every case. rawCall and canceled are shared between the worker thread and
 * cancel, so a cancel from another thread reaches the attempt in flight or stops the next retry.
 */
package com.oblenix.net.okgo.adapter;

import android.os.Handler;

import com.oblenix.net.okgo.OkGo;
import com.oblenix.net.okgo.callback.Callback;
import com.oblenix.net.okgo.callback.FileCallback;
import com.oblenix.net.okgo.convert.Converter;
import com.oblenix.net.okgo.model.Response;
import com.oblenix.net.okgo.request.base.Request;

import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * 对一次请求的封装，可以同步或异步执行，失败时按 OkGo 的重试次数重连
 */
public class Call<T> {

    private final Request<T, ? extends Request> request;
    /**
     * Replaced on each retry, so cancel reaches whichever attempt is current.
     */
    private volatile okhttp3.Call rawCall;
    private volatile boolean canceled;

    public Call(Request<T, ? extends Request> request) {
        this.request = request;
    }

    /**
     * 同步执行，用请求上设置的转换器
     */
    public Response<T> execute() {
        return run(request.getConverter());
    }

    /**
     * 异步执行，callback 既是转换器也接收结果，所有回调都在主线程
     */
    public void execute(final Callback<T> callback) {
        final Handler delivery = OkGo.getInstance().getDelivery();
        delivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart(request);
            }
        });
        // onStart is posted, not run, so the network work on the dispatcher pool can begin before
        // onStart fires.
        OkGo.getInstance().getOkHttpClient().dispatcher().executorService().execute(new Runnable() {
            @Override
            public void run() {
                final Response<T> response = Call.this.run(callback);
                delivery.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            callback.onSuccess(response);
                        } else {
                            callback.onError(response);
                        }
                        callback.onFinish();
                    }
                });
            }
        });
    }

    /**
     * Stops the running attempt and any retry.
     */
    public void cancel() {
        canceled = true;
        okhttp3.Call call = rawCall;
        if (call != null) call.cancel();
    }

    @SuppressWarnings("unchecked")
    private Response<T> run(Converter<T> converter) {
        okhttp3.Response raw = null;
        try {
            if (converter == null) throw new IllegalStateException("no converter set");
            raw = executeWithRetry(request.generateRequest());
            // A non-2xx status becomes an error without calling the converter; for example a 404
            // Not Found gives the exception text "HTTP 404 Not Found" and code() 404.
            if (!raw.isSuccessful()) {
                return Response.error(null, new Exception("HTTP " + raw.code() + " " + raw.message()), raw);
            }
            return Response.success(converter.convertResponse(raw), raw);
        } catch (Throwable t) {
            // A download that failed half way hands its partly written file to onError.
            T part = converter instanceof FileCallback ? (T) ((FileCallback) converter).getPartFile() : null;
            return Response.error(part, t, raw);
        } finally {
            // Closing here frees the connection, so a converter has to finish reading the body
            // before it returns.
            if (raw != null) raw.close();
        }
    }

    private okhttp3.Response executeWithRetry(okhttp3.Request req) throws IOException {
        OkHttpClient client = OkGo.getInstance().getOkHttpClient();
        int retries = OkGo.getInstance().getRetryCount();
        // With retryCount 2, attempts 0, 1 and 2 run, so at most three calls are made and the
        // third IOException is rethrown.
        for (int attempt = 0; ; attempt++) {
            okhttp3.Call call = client.newCall(req);
            rawCall = call;
            // Covers a cancel that arrived between attempts, before rawCall pointed at this new
            // call.
            if (canceled) call.cancel();
            try {
                return call.execute();
            } catch (IOException e) {
                // Only IOException leads to a retry; any other exception leaves the loop at once.
                if (canceled || attempt >= retries) throw e;
            }
        }
    }
}
