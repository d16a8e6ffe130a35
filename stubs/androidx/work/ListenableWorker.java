// Stands in for androidx.work.ListenableWorker (WorkManager 2.x): the base of workers, with
// the Result a run ends in.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context appContext;

    /**
     * The parameters are dropped here; WorkManager's worker keeps them for getId and getInputData.
     */
    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public static final class Result {
        private static final Result SUCCESS = new Result("SUCCESS");
        private static final Result RETRY = new Result("RETRY");
        private final String kind;

        private Result(String kind) {
            this.kind = kind;
        }

        public static Result success() {
            return SUCCESS;
        }

        public static Result retry() {
            return RETRY;
        }

        @Override
        public String toString() {
            return kind;
        }
    }
}
