package com.oblenix.base.manager.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * A ListenableWorker reports its outcome through the returned future instead of a value returned
 * from a background thread.
 */
public class DownLoadSysWorker extends ListenableWorker {

    public DownLoadSysWorker(@NonNull Context appContext,
                             @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return null;
    }
}
