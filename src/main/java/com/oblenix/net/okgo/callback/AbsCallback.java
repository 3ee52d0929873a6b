/*
 * Gives the Callback hooks for start, error, cache success, finish and progress empty bodies, so a
 * subclass overrides only the events it uses and leaves onSuccess and convertResponse for itself.
 */
package com.oblenix.net.okgo.callback;

import com.oblenix.net.okgo.model.Progress;
import com.oblenix.net.okgo.model.Response;
import com.oblenix.net.okgo.request.base.Request;

/**
 * 空实现的回调，子类只需实现 onSuccess 和 convertResponse
 */
public abstract class AbsCallback<T> implements Callback<T> {

    @Override
    public void onStart(Request<T, ? extends Request> request) {
    }

    @Override
    public void onError(Response<T> response) {
    }

    @Override
    public void onCacheSuccess(Response<T> response) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void uploadProgress(Progress progress) {
    }

    @Override
    public void downloadProgress(Progress progress) {
    }
}
