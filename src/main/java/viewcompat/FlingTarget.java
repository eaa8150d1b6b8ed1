package viewcompat;

/** A view that flings by a velocity the caller computed. */
public interface FlingTarget {
    boolean startFling(float velocity);

    void stopFling();

    float getScaledScrollFactor();
}
