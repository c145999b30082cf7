package app.device;

import android.util.Log;

/**
 * Runs a task repeatedly with a delay between tries until it succeeds, is aborted or runs out of tries.
 * Note: a new run does not start while one is in progress that has neither succeeded nor been aborted.
 */
public final class Retrier {
    public final Runnable attemptAction;
    public final Runnable onSuccess;
    public final Runnable onFailure;

    public int retryDelay = 2000;
    public int maxTries = 3;
    public int tryCount;
    public boolean succeeded = false;
    public boolean aborted = false;

    public boolean running = false;


    public Retrier(Runnable attemptAction, Runnable onSuccess, Runnable onFailure) {
        this.attemptAction = attemptAction;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    public synchronized void markSucceeded() {
        succeeded = true;
        notify();
    }

    public void runWithRetries() {
        synchronized (this) {
            boolean doReturn = false;
            synchronized (this) {
                // A call during an active run only resets tryCount, giving that run a full set of
                // tries again, and returns at once.
                if (running && !succeeded && !aborted) {
                    tryCount = 0;
                    doReturn = true;
                } else {
                    succeeded = false;
                    aborted = false;
                    running = true;
                }
            }
            if (doReturn)
                return;

            tryCount = 0;
            // The count is incremented before the check, so with maxTries 3 the action runs at
            // most 3 times.
            while (tryCount++ < maxTries && !succeeded && !aborted) {
                Log.d("Retrier","Try# " + tryCount);

                attemptAction.run();
                try {
                    // wait for same time for possible success or next try
                    wait(retryDelay);
                } catch (Exception ignored) { }
            }

            if (succeeded) {
                if (onSuccess != null) {
                    onSuccess.run();
                }
            } else if (!aborted && onFailure != null) {
                onFailure.run();
            }

            // All flags are reset after the callbacks, so the next call starts a fresh run.
            running = false;
            aborted = false;
            succeeded = false;
        }
    }
}
