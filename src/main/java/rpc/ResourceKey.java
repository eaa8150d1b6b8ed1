package rpc;

/** A shared resource: how its instance is made and closed. */
public interface ResourceKey {
    Object create();

    void close(Object instance);
}
