package com.oblenix.base.manager.work;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Always returns success, so WorkManager never retries this work or records it as failed.
 */
public class DownloadWorker extends Worker {

    // 继承worker创建的是普通任务
    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // 通过WorkManager#enqueue()方法会将当前任务交由系统进行调度
        // 系统会调用doWork()方法执行任务，在doWork()方法中执行自己的逻辑操作
        // 该方法会运行在子线程
        downloadImage();
        // 当任务执行完毕后需要通过Result来告知WorkManager任务的执行结果
        return Result.success();

    }

    private void downloadImage() {
        Log.d("任务","");
    }

}
