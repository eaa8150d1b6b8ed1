package common;

/** Task tracing, off as PerfMark is by default: begin marks nothing, IMPL is the no-op tracer. */
public final class Tracer {
    public static final Object IMPL = new Object();

    private Tracer() {
    }

    public static void begin() {
    }
}
