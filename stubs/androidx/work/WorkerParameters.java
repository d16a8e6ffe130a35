// Stands in for androidx.work.WorkerParameters (WorkManager 2.x): what a worker is created
// with; nothing in the app reads it.
package androidx.work;

public final class WorkerParameters {
}
