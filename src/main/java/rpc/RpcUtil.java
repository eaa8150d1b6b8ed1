/*
 * Makes thread factories that name each daemon thread from a format and a count.
 */
package rpc;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class RpcUtil {
    private RpcUtil() {
    }

    /** Daemon threads named by the format and a count from 0. */
    public static ThreadFactory threadFactory(String nameFormat) {
        // One count per factory: its first thread gets 0, the next 1.
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, String.format(nameFormat, count.getAndIncrement()));
            thread.setDaemon(true);
            return thread;
        };
    }
}
