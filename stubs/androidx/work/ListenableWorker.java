// Stands in for androidx.work.ListenableWorker (WorkManager 2.x): the base of workers, with
// the Result a run ends in.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context appContext;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public static final class Result {
        private final String kind;

        private Result(String kind) {
            this.kind = kind;
        }

        public static Result success() {
            return new Result("SUCCESS");
        }

        public static Result failure() {
            return new Result("FAILURE");
        }

        public static Result retry() {
            return new Result("RETRY");
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Result && ((Result) o).kind.equals(kind);
        }

        @Override
        public int hashCode() {
            return kind.hashCode();
        }

        @Override
        public String toString() {
            return kind;
        }
    }
}
