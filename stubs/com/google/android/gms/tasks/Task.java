// Stand-in for Google Play services Tasks: only tasks that are already complete and successful.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    private Task(TResult result) {
        this.result = result;
    }

    /** A task that has already succeeded with this result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    /** The task is already complete, so the listener is called right away on this thread. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
