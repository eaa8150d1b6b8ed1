package rpc;

import java.util.concurrent.ScheduledFuture;

/** A shared instance with its holders' count and the destroy scheduled once none is left. */
public final class PoolEntry {
    public final Object instance;
    public int refCount;
    public ScheduledFuture<?> destroyTask;

    public PoolEntry(Object instance) {
        this.instance = instance;
    }
}
