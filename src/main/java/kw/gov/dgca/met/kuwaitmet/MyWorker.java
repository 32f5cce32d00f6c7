/*
 * Defines a WorkManager job that runs on a background thread. Because doWork returns success every
 * time, WorkManager never retries a run.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    private static final String TAG = "MyWorker";

    public MyWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        // Only logs and reports success
        Log.d(TAG, "Performing long running task in scheduled job");
        return Result.success();
    }
}
