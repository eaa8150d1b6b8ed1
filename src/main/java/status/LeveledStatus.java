package status;

/** A status replaced only by one of a higher level. */
public final class LeveledStatus extends Status {
    public LeveledStatus(int level) {
        super(level);
    }
}
