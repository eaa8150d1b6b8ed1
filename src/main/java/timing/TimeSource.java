package timing;

/** Gives the current time. */
public interface TimeSource {
    long currentTimeMillis();
}
