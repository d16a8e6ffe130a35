// Stands in for androidx.work.WorkManager (WorkManager 2.x), not served on Maven Central.
// Each enqueued periodic request runs its worker at once and again at each interval, timed
// by a Handler on the main looper so a Robolectric test can advance the clock. There is one
// WorkManager per application, which keeps the names of its unique work.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class WorkManager {
    private static WorkManager instance;
    private final Context context;
    private final Set<String> uniqueNames = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private WorkManager(Context context) {
        this.context = context;
    }

    public static WorkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WorkManager(context.getApplicationContext());
        }
        return instance;
    }

    // KEEP: work already enqueued under this name stays, and the request is dropped.
    public void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy,
                                          PeriodicWorkRequest request) {
        if (uniqueNames.add(uniqueWorkName)) {
            enqueue(request);
        }
    }

    public void enqueue(WorkRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                runWorker(request);
                handler.postDelayed(this, request.intervalMillis);
            }
        });
    }

    // A new worker instance for every run, as WorkManager does.
    private void runWorker(WorkRequest request) {
        try {
            ListenableWorker worker = request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters());
            ((Worker) worker).doWork();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create worker " + request.workerClass, e);
        }
    }
}
