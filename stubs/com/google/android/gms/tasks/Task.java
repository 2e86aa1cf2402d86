// Stand-in for Play services' Task, which comes with the cloud services this machine lacks: the
// stand-ins finish their work before they return a task, so a task is always complete; it failed
// when it holds an exception.
package com.google.android.gms.tasks;

public class Task {
    private final Exception exception;

    /**
     * A null exception makes a successful task.
     */
    public Task(Exception exception) {
        this.exception = exception;
    }

    public boolean isComplete() {
        // Always true here, while Play services' Task stays false until its work finishes.
        return true;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }
}
