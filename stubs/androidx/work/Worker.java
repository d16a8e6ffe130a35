// Stands in for androidx.work.Worker (WorkManager 2.x): a worker whose doWork runs to the end
// and returns its Result.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {

    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();
}
