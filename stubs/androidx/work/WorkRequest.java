// Stands in for androidx.work.WorkRequest (WorkManager 2.x): the worker class, its repeat
// interval and its tags.
package androidx.work;

import java.util.HashSet;
import java.util.Set;

public abstract class WorkRequest {
    final Class<? extends ListenableWorker> workerClass;
    final long intervalMillis;
    final Set<String> tags;

    WorkRequest(Class<? extends ListenableWorker> workerClass, long intervalMillis, Set<String> tags) {
        this.workerClass = workerClass;
        this.intervalMillis = intervalMillis;
        this.tags = new HashSet<>(tags);
    }
}
