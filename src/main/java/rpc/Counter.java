package rpc;

/** A counter that only goes up. */
public interface Counter {
    void increment();
}
