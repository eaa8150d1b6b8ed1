/*
 * Checks how ThreadPriorityRunnable's integer mode changes what run and toString do. Each task
 * runs inline on the test thread through run(), so the priority the task reads and any log written
 * can be checked right after.
 */
package app.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.os.Process;
import android.util.Log;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThreadPriorityRunnableTest {
  @Test
  public void modesSetPriorityOrSwallowAndLogFailures() {
    // A one-element array, because the lambda cannot assign a local variable.
    int[] seen = new int[1];
    // Mode 1: the task sees background priority.
    new ThreadPriorityRunnable(() -> seen[0] = Process.getThreadPriority(Process.myTid()), 1).run();
    assertEquals(Process.THREAD_PRIORITY_BACKGROUND, seen[0]);
    // Mode 0, run on the same thread right after a mode-1 run, still sees default priority.
    new ThreadPriorityRunnable(() -> seen[0] = Process.getThreadPriority(Process.myTid()), 0).run();
    assertEquals(Process.THREAD_PRIORITY_DEFAULT, seen[0]);

    RuntimeException failure = new IllegalStateException("boom");
    // In mode 2 a RuntimeException is caught rather than rethrown, and it is logged once at ERROR
    // under "Executor" with the same exception object.
    new ThreadPriorityRunnable(() -> { throw failure; }, 2).run();
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Executor");
    assertEquals(1, logs.size());
    assertEquals(Log.ERROR, logs.get(0).type);
    assertEquals("Background execution failure.", logs.get(0).msg);
    assertSame(failure, logs.get(0).throwable);

    try {
      // An Error is not caught the way the RuntimeException was, and reaches the caller.
      new ThreadPriorityRunnable(() -> { throw new AssertionError("error"); }, 2).run();
      fail("an Error must propagate");
    } catch (AssertionError expected) {
      assertEquals("error", expected.getMessage());
    }
  }

  @Test
  public void onlyModeThreeDescribesTheTask() {
    Runnable task = new Runnable() {
      @Override public void run() {}
      @Override public String toString() { return "the task"; }
    };
    // Mode 3 returns the wrapped task's own toString; mode 2 does not.
    assertEquals("the task", new ThreadPriorityRunnable(task, 3).toString());
    assertNotEquals("the task", new ThreadPriorityRunnable(task, 2).toString());
  }
}
