/*
 * Wraps a task so that mode picks what happens around it: modes 0 and 1 set the calling thread's
 * priority first, mode 2 logs any Exception instead of letting it escape, and any other mode runs
 * the task alone.
 */
package app.executor;

import android.os.Process;

import android.util.Log;

/** Runs a task with the thread priority or error handling chosen by {@code mode}. */
public final class ThreadPriorityRunnable implements Runnable {
  public final Runnable task;
  public final int mode;

  public ThreadPriorityRunnable(final Runnable task, final int mode) {
    this.mode = mode;
    this.task = task;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        task.run();
        break;
      case 1:
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        task.run();
        break;
      case 2:
        try {
          task.run();
        } catch (Exception e) {
          Log.e("Executor", "Background execution failure.", e);
        }
        break;
      default:
        task.run();
    }
  }

  @Override
  public String toString() {
    switch (mode) {
      // Only mode 3 reports the wrapped task's own toString.
      case 3:
        return task.toString();

      default:
        return super.toString();
    }
  }
}
