package rpc;

/** Hands out a shared instance and takes it back. */
public interface InstancePool {
    Object acquire();

    void release(Object instance);
}
