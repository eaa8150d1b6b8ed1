package status;

/** A starting status, replaced by whatever comes next. */
public final class InitialStatus extends Status {
    public InitialStatus(int level) {
        super(level);
    }
}
