/*
 * Turns a Call into an Observable: each subscription runs call.execute synchronously on the
 * subscribing thread, then either emits the Response and completes or signals the Response's
 * exception. Disposing the subscription calls call.cancel, which stops the attempt in flight and
 * any retry.
 */
package com.oblenix.net.okrx2.adapter;

import com.oblenix.net.okgo.adapter.AdapterParam;
import com.oblenix.net.okgo.adapter.Call;
import com.oblenix.net.okgo.adapter.CallAdapter;
import com.oblenix.net.okgo.model.Response;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

/**
 * 把请求变成 Observable：订阅时同步执行，成功发出 Response 后结束，失败走 onError，取消订阅会取消请求
 */
public class ObservableResponse<T> implements CallAdapter<T, Observable<Response<T>>> {

    @Override
    public Observable<Response<T>> adapt(final Call<T> call, AdapterParam param) {
        return Observable.create(new ObservableOnSubscribe<Response<T>>() {
            @Override
            public void subscribe(ObservableEmitter<Response<T>> emitter) {
                // Set before execute, so disposing during the blocking call cancels the request
                // that is running.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        call.cancel();
                    }
                });
                // Blocks the subscribing thread until the request and its retries finish.
                Response<T> response = call.execute();
                if (response.isSuccessful()) {
                    emitter.onNext(response);
                    emitter.onComplete();
                } else {
                    // tryOnError: after disposal the error is dropped, not sent to the global handler.
                    emitter.tryOnError(response.getException());
                }
            }
        });
    }
}
