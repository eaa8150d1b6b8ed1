package rpc;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** The shared instances by resource, and the thread that destroys released ones; also their lock. */
public final class SharedResources {
    public static final SharedResources INSTANCE = new SharedResources();

    public final Map<ResourceKey, PoolEntry> entries = new IdentityHashMap<>();
    /** Where the destroyer comes from: Executors' single-thread scheduler. */
    public final Class<Executors> executorFactory = Executors.class;
    public ScheduledExecutorService destroyer;
}
