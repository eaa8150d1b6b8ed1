package rpc;

import android.util.Log;

/** Runs a task, logging what it throws before passing it on. */
public final class SafeRunnable implements Runnable {
    private final Runnable task;

    public SafeRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (RuntimeException | Error e) {
            Log.e("SafeRunnable", "Exception while executing runnable " + task, e);
            throw e;
        }
    }
}
