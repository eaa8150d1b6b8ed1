/*
 * Runs a pool's scheduled destroy: under the SharedResources lock it closes a released instance
 * only while no holder has taken it back, drops its entry and stops the destroyer once none is
 * left.
 */
package rpc;

/**
 * Kind 3: destroys a released shared instance, unless it was taken again meanwhile, and stops the
 * destroyer once no instance is left.
 */
public final class TaggedRunnable implements Runnable {
    private final SharedResources cache;
    private final PoolEntry entry;
    private final ResourceKey key;
    private final Object instance;
    private final int kind;

    public TaggedRunnable(SharedResources cache, PoolEntry entry, ResourceKey key, Object instance, int kind) {
        this.cache = cache;
        this.entry = entry;
        this.key = key;
        this.instance = instance;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 3) {
            throw new IllegalStateException("kind " + kind);
        }
        // The pool's lock, so a concurrent acquire can't raise refCount between this check and the
        // close.
        synchronized (cache) {
            if (entry.refCount == 0) {
                try {
                    key.close(instance);
                } finally {
                    cache.entries.remove(key);
                    if (cache.entries.isEmpty()) {
                        cache.destroyer.shutdown();
                        cache.destroyer = null;
                    }
                }
            }
        }
    }
}
