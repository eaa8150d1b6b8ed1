package status;

/** A status that is never replaced. */
public final class FinalStatus extends Status {
    public FinalStatus(int level) {
        super(level);
    }
}
