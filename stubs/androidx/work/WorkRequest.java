// Stands in for androidx.work.WorkRequest (WorkManager 2.x): the worker class and its repeat
// interval.
package androidx.work;

public abstract class WorkRequest {
    final Class<? extends ListenableWorker> workerClass;
    final long intervalMillis;

    WorkRequest(Class<? extends ListenableWorker> workerClass, long intervalMillis) {
        this.workerClass = workerClass;
        this.intervalMillis = intervalMillis;
    }
}
