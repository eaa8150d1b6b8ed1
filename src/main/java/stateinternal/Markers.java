package stateinternal;

public final class Markers {
    private Markers() {
    }

    /** Stored in place of null. */
    public static final Object NULL = new Object();
}
