// Stands in for androidx.work.ExistingPeriodicWorkPolicy (WorkManager 2.x): what a unique periodic
// work request does when work of that name is already enqueued.
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    // The enqueued work stays and the new request is dropped.
    KEEP
}
