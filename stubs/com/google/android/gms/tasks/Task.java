// Stands in for Google Play services' Task: runs its work on a background thread and calls the
// listeners on the main thread, whether they were added before or after completion.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<T>> successes = new ArrayList<>();
    private final List<OnFailureListener> failures = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception error;

    /**
     * Unlike Play services, whose Task is abstract and comes from an API call, this one is built
     * directly and starts its own thread that runs the work at once.
     */
    public Task(final Callable<T> work) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    complete(work.call(), null);
                } catch (Exception e) {
                    complete(null, e);
                }
            }
        }).start();
    }

    private synchronized void complete(T value, Exception e) {
        result = value;
        error = e;
        done = true;
        for (OnSuccessListener<T> l : successes) deliver(l);
        for (OnFailureListener l : failures) deliver(l);
    }

    private void deliver(final OnSuccessListener<T> l) {
        if (error != null) return;
        final T value = result;
        main.post(new Runnable() {
            @Override
            public void run() {
                l.onSuccess(value);
            }
        });
    }

    private void deliver(final OnFailureListener l) {
        if (error == null) return;
        final Exception e = error;
        main.post(new Runnable() {
            @Override
            public void run() {
                l.onFailure(e);
            }
        });
    }

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (done) deliver(listener); else successes.add(listener);
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        if (done) deliver(listener); else failures.add(listener);
        return this;
    }
}
