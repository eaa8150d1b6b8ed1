/*
 * The single starting status, at level 0, before any update arrives.
 */
package status;

/** No status yet. */
public final class EmptyStatus extends Status {
    public static final EmptyStatus INSTANCE = new EmptyStatus();

    private EmptyStatus() {
        super(0);
    }
}
